/*
 * Pairs an item with the count a companion is asked to find.
 */
package com.garnetec.aicompanion.entity;

import net.minecraft.world.item.Item;

public record ItemSearchEntry(Item item, int count) {
}
