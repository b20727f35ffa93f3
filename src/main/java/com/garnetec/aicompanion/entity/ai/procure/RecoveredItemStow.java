package com.garnetec.aicompanion.entity.ai.procure;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.world.item.ItemStack;

/**
 * Puts the item of a block the companion took back (a temporary crafting table or furnace) into
 * its backpack, or drops it at the companion's feet when the backpack is full.
 */
public final class RecoveredItemStow {

    private RecoveredItemStow() {}

    /** Where the recovered item went. */
    public enum Destination { INVENTORY, DROPPED, NOTHING }

    public static Destination stowBlock(CompanionEntity mob, ItemStack stack) {
        if (stack.isEmpty()) return Destination.NOTHING;
        ItemStack remainder = mob.getInventory().addItem(stack.copy());
        if (remainder.isEmpty()) return Destination.INVENTORY;
        mob.spawnAtLocation(remainder);
        return Destination.DROPPED;
    }
}
