/*
 * Maps each of the four tool kinds to its stone and iron item. Both switches are exhaustive
 * without a default, so a new kind will not compile until both methods handle it.
 */
package com.garnetec.aicompanion.entity.ai.procure;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** The tool kinds the companion can craft for itself, and the stone / iron item of each. */
public final class ToolCraftPlan {

    private ToolCraftPlan() {}

    public enum ToolKind { PICKAXE, AXE, SHOVEL, HOE }

    /**
     * Returns an item for every kind, never null.
     */
    public static Item stoneItemFor(ToolKind kind) {
        return switch (kind) {
            case PICKAXE -> Items.STONE_PICKAXE;
            case AXE -> Items.STONE_AXE;
            case SHOVEL -> Items.STONE_SHOVEL;
            case HOE -> Items.STONE_HOE;
        };
    }

    public static Item ironItemFor(ToolKind kind) {
        return switch (kind) {
            case PICKAXE -> Items.IRON_PICKAXE;
            case AXE -> Items.IRON_AXE;
            case SHOVEL -> Items.IRON_SHOVEL;
            case HOE -> Items.IRON_HOE;
        };
    }
}
