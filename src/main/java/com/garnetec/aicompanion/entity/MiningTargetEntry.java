/*
 * Pairs a block with the count a companion is asked to mine.
 */
package com.garnetec.aicompanion.entity;

import net.minecraft.world.level.block.Block;

public record MiningTargetEntry(Block block, int count) {
}
