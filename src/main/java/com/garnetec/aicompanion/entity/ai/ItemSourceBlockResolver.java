/*
 * Walks every registered block and computes the drops of its default state. It collects each block
 * whose drops include the given item, so an item nothing drops yields an empty set.
 */
package com.garnetec.aicompanion.entity.ai;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * アイテムの入手元ブロックを解決する。
 * 壊したときのドロップで判定するので、丸石なら石、原石なら鉱石が入手元になる。
 */
public final class ItemSourceBlockResolver {
    private ItemSourceBlockResolver() {
    }

    /** 壊すと item を落とすブロックの集合(無ければ空)。 */
    public static Set<Block> resolve(ServerLevel level, Item item) {
        Set<Block> out = new HashSet<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            // Drops are computed for the default state at the origin with no block entity. The
            // answer reflects that one call, not a block placed elsewhere in the world.
            for (ItemStack drop : Block.getDrops(block.defaultBlockState(), level, BlockPos.ZERO, null)) {
                if (drop.is(item)) {
                    out.add(block);
                    // One matching drop is enough, so the rest of this block's drops are skipped.
                    break;
                }
            }
        }
        return out;
    }
}
