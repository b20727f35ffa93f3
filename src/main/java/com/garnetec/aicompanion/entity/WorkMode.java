/*
 * Lists the companion work modes; Snapshot saves the current mode by its constant name.
 */
package com.garnetec.aicompanion.entity;

public enum WorkMode {
    NONE,
    MINING,
    STORAGE,
    ITEM_SEARCH,
    BASE_SMELT,
    ORGANIZE
}
