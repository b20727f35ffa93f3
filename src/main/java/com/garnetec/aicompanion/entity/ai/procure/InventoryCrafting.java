/*
 * Crafts items headlessly from a companion's SimpleContainer: tally helpers count items by exact
 * item or by tag, and each recipe checks every input count first, removes the inputs slot by slot
 * through consume or consumeTag, then inserts the output through addOrOverflow. Because inputs are
 * removed before the output is inserted, an INVENTORY_FULL result still leaves the inputs spent.
 * The ensure methods chain recipes, for example turning one log into planks and then the planks
 * into a crafting table. Stone and iron tool costs come from the per-kind switches, and the output
 * item comes from ToolCraftPlan.
 */
package com.garnetec.aicompanion.entity.ai.procure;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Headless crafting over the companion's inventory {@link SimpleContainer}, with no
 * {@code ServerLevel}/entity dependency.
 *
 * <p>Each recipe returns an {@link Result}: {@link Result#OK} on success, {@link Result#MISSING_MATERIAL}
 * when the inputs are not present, {@link Result#INVENTORY_FULL} when the output did not fit.
 */
public final class InventoryCrafting {

    /**
     * Only static members exist, so instances are never created.
     */
    private InventoryCrafting() {}

    /**
     * MISSING_MATERIAL is returned before any slot is changed, while INVENTORY_FULL is returned
     * after the inputs have already been removed.
     */
    public enum Result { OK, MISSING_MATERIAL, INVENTORY_FULL }

    /**
     * Sums stack sizes over every slot, so stacks of 64 and 10 give 74; an empty container gives
     * 0.
     */
    public static int count(SimpleContainer inv, Item item) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * Matches by tag membership, so different items in one tag add up: 3 oak planks and 2 birch
     * planks give 5.
     */
    public static int countTag(SimpleContainer inv, TagKey<Item> tag) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(tag)) n += s.getCount();
        }
        return n;
    }

    /**
     * A non-positive n is always satisfied, since count never goes below zero.
     */
    public static boolean has(SimpleContainer inv, Item item, int n) {
        return count(inv, item) >= n;
    }

    // ------------------------------------------------------------------
    // Universal converters
    // ------------------------------------------------------------------

    /**
     * N log-block items → 4N planks of each log's own wood type (vanilla:
     * {@code 1 log → 4 planks}). Consumes whatever log item is in the inventory (any wood).
     * The logs are consumed before the planks are added, so an overflow still uses them up.
     */
    public static Result logsToPlanks(SimpleContainer inv, int logsToConsume) {
        // A zero or negative request succeeds without touching the inventory.
        if (logsToConsume <= 0) return Result.OK;
        // This pre-check guarantees the loop below can remove the full amount, so logs are never
        // partly consumed and then reported missing.
        if (countTag(inv, ItemTags.LOGS) < logsToConsume) return Result.MISSING_MATERIAL;

        // Accumulate planks per resulting item so heterogeneous logs merge.
        Map<Item, Integer> planksToAdd = new HashMap<>();
        int remaining = logsToConsume;
        // Slots are drained in index order, so earlier log stacks are used up first.
        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(ItemTags.LOGS)) continue;
            // The plank type is read while the stack still holds logs, before shrink can empty it.
            Item planks = planksFor(s.getItem());
            int take = Math.min(remaining, s.getCount());
            s.shrink(take);
            remaining -= take;
            // Slot 0 with 3 oak logs and slot 1 with 2 spruce logs, asked for 4, give oak 12 and
            // spruce 4 (4 × 4 per log).
            planksToAdd.merge(planks, take * 4, Integer::sum);
            // An emptied slot is reset to the shared empty stack.
            if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
        }
        // Each plank type is added in turn; the first one that does not fit returns at once, so
        // later types are never added. HashMap order is unspecified, so which types land first can
        // vary.
        for (Map.Entry<Item, Integer> e : planksToAdd.entrySet()) {
            Result add = addOrOverflow(inv, new ItemStack(e.getKey(), e.getValue()));
            if (add != Result.OK) return add;
        }
        return Result.OK;
    }

    /** batches × (2 planks → 4 sticks). Any planks mixed. */
    public static Result planksToSticks(SimpleContainer inv, int batches) {
        if (batches <= 0) return Result.OK;
        // For 3 batches, 6 planks are taken and 12 sticks are produced.
        int planksNeeded = batches * 2;
        if (countTag(inv, ItemTags.PLANKS) < planksNeeded) return Result.MISSING_MATERIAL;
        consumeTag(inv, ItemTags.PLANKS, planksNeeded);
        return addOrOverflow(inv, new ItemStack(Items.STICK, batches * 4));
    }

    // ------------------------------------------------------------------
    // Station items
    // ------------------------------------------------------------------

    /** 4 any-planks → 1 crafting table. */
    public static Result craftCraftingTable(SimpleContainer inv) {
        // The count is checked before consumeTag, because consumeTag removes whatever is there
        // even if it is short.
        if (countTag(inv, ItemTags.PLANKS) < 4) return Result.MISSING_MATERIAL;
        consumeTag(inv, ItemTags.PLANKS, 4);
        return addOrOverflow(inv, new ItemStack(Items.CRAFTING_TABLE));
    }

    /** 1 furnace = 8 stone-crafting-materials (cobblestone, blackstone, cobbled deepslate). */
    public static Result craftFurnace(SimpleContainer inv) {
        // Any mix of items in the tag counts toward the 8, and consumeTag takes them in slot
        // order.
        if (countTag(inv, ItemTags.STONE_CRAFTING_MATERIALS) < 8) return Result.MISSING_MATERIAL;
        consumeTag(inv, ItemTags.STONE_CRAFTING_MATERIALS, 8);
        return addOrOverflow(inv, new ItemStack(Items.FURNACE));
    }

    /**
     * Ensure a crafting table is in the inventory: if absent, craft it from planks (or
     * planks from a log). Idempotent ({@code OK} when already present).
     */
    public static Result ensureCraftingTableItem(SimpleContainer inv) {
        // An existing table returns OK, and nothing is crafted.
        if (count(inv, Items.CRAFTING_TABLE) >= 1) return Result.OK;
        // Existing planks are preferred, so logs are only converted when fewer than 4 planks are
        // present.
        if (countTag(inv, ItemTags.PLANKS) >= 4) return craftCraftingTable(inv);
        if (countTag(inv, ItemTags.LOGS) >= 1) {
            // One log yields exactly the 4 planks a table needs. If those planks do not fit,
            // INVENTORY_FULL is returned and no table is attempted.
            Result rl = logsToPlanks(inv, 1);
            if (rl != Result.OK) return rl;
            return craftCraftingTable(inv);
        }
        return Result.MISSING_MATERIAL;
    }

    /** Ensure a furnace exists (craft from 8 stone-crafting-materials if present). Idempotent. */
    public static Result ensureFurnaceItem(SimpleContainer inv) {
        // Unlike the crafting table, there is no fallback chain here; without 8 stone materials
        // the result is MISSING_MATERIAL.
        if (count(inv, Items.FURNACE) >= 1) return Result.OK;
        return craftFurnace(inv);
    }

    /** Consume exactly {@code n} of {@code item} (no tag expansion). Returns true if consumed. */
    public static boolean consumeItem(SimpleContainer inv, Item item, int n) {
        // The check makes the removal all-or-nothing. An n of zero or less returns true with
        // nothing removed, because the consume loop never runs.
        if (count(inv, item) < n) return false;
        consume(inv, item, n);
        return true;
    }

    // ------------------------------------------------------------------
    // Tools
    // ------------------------------------------------------------------

    /** 1 wooden pickaxe = 3 any-planks + 2 sticks. */
    public static Result craftWoodenPickaxe(SimpleContainer inv) {
        // Both inputs are checked before either is removed, so a shortage of sticks cannot waste
        // planks.
        if (countTag(inv, ItemTags.PLANKS) < 3 || count(inv, Items.STICK) < 2) {
            return Result.MISSING_MATERIAL;
        }
        consumeTag(inv, ItemTags.PLANKS, 3);
        consume(inv, Items.STICK, 2);
        return addOrOverflow(inv, new ItemStack(Items.WOODEN_PICKAXE));
    }

    /** 1 stone tool = 3 cobblestone (pickaxe/axe), 2 (hoe) or 1 (shovel) + 2 sticks. */
    public static Result craftStoneTool(SimpleContainer inv, ToolCraftPlan.ToolKind kind) {
        // A shovel needs 1 cobblestone, a hoe 2, and a pickaxe or axe 3; every kind also needs 2
        // sticks. Only plain cobblestone is accepted, not the stone tag.
        int cobble = cobbleForKind(kind);
        if (count(inv, Items.COBBLESTONE) < cobble || count(inv, Items.STICK) < 2) {
            return Result.MISSING_MATERIAL;
        }
        consume(inv, Items.COBBLESTONE, cobble);
        consume(inv, Items.STICK, 2);
        // The output item is resolved from the kind through ToolCraftPlan.
        return addOrOverflow(inv, new ItemStack(ToolCraftPlan.stoneItemFor(kind)));
    }

    /** 1 iron tool = 3 iron ingots (pickaxe/axe), 2 (hoe) or 1 (shovel) + 2 sticks. */
    public static Result craftIronTool(SimpleContainer inv, ToolCraftPlan.ToolKind kind) {
        int ingots = ironIngotsForKind(kind);
        if (count(inv, Items.IRON_INGOT) < ingots || count(inv, Items.STICK) < 2) {
            return Result.MISSING_MATERIAL;
        }
        consume(inv, Items.IRON_INGOT, ingots);
        consume(inv, Items.STICK, 2);
        return addOrOverflow(inv, new ItemStack(ToolCraftPlan.ironItemFor(kind)));
    }

    /**
     * This exhaustive switch gives the ingot cost per tool kind, matching the cobblestone table
     * below.
     */
    private static int ironIngotsForKind(ToolCraftPlan.ToolKind kind) {
        return switch (kind) {
            case PICKAXE -> 3;
            case AXE -> 3;
            case SHOVEL -> 1;
            case HOE -> 2;
        };
    }

    private static int cobbleForKind(ToolCraftPlan.ToolKind kind) {
        return switch (kind) {
            case PICKAXE -> 3;
            case AXE -> 3;
            case SHOVEL -> 1;
            case HOE -> 2;
        };
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private static void consume(SimpleContainer inv, Item item, int n) {
        // This helper assumes the caller has already checked count. If there is too little, it
        // removes what exists and stops without reporting.
        int remaining = n;
        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack s = inv.getItem(i);
            // Matching is by exact item, so tagged relatives are not touched.
            if (s.isEmpty() || !s.is(item)) continue;
            int take = Math.min(remaining, s.getCount());
            s.shrink(take);
            remaining -= take;
            if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
        }
    }

    /**
     * This is the tag form of consume: it takes from any item in the tag, in slot order, which can
     * mix types such as oak and birch planks.
     */
    private static void consumeTag(SimpleContainer inv, TagKey<Item> tag, int n) {
        int remaining = n;
        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(tag)) continue;
            int take = Math.min(remaining, s.getCount());
            s.shrink(take);
            remaining -= take;
            if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
        }
    }

    /** Add {@code out}; report {@link Result#INVENTORY_FULL} if it doesn't fit. */
    private static Result addOrOverflow(SimpleContainer inv, ItemStack out) {
        // addItem returns the part that did not fit. A partial fit leaves the fitted part in the
        // inventory but still reports INVENTORY_FULL.
        ItemStack remainder = inv.addItem(out);
        return remainder.isEmpty() ? Result.OK : Result.INVENTORY_FULL;
    }

    /** Matching planks for any log/wood/stem/bamboo-block item; oak for anything else. */
    private static Item planksFor(Item log) {
        // Each wood family maps its log, stripped log, wood and stripped wood to its planks by
        // identity comparison.
        if (log == Items.OAK_LOG || log == Items.STRIPPED_OAK_LOG
                || log == Items.OAK_WOOD || log == Items.STRIPPED_OAK_WOOD) return Items.OAK_PLANKS;
        if (log == Items.SPRUCE_LOG || log == Items.STRIPPED_SPRUCE_LOG
                || log == Items.SPRUCE_WOOD || log == Items.STRIPPED_SPRUCE_WOOD) return Items.SPRUCE_PLANKS;
        if (log == Items.BIRCH_LOG || log == Items.STRIPPED_BIRCH_LOG
                || log == Items.BIRCH_WOOD || log == Items.STRIPPED_BIRCH_WOOD) return Items.BIRCH_PLANKS;
        if (log == Items.JUNGLE_LOG || log == Items.STRIPPED_JUNGLE_LOG
                || log == Items.JUNGLE_WOOD || log == Items.STRIPPED_JUNGLE_WOOD) return Items.JUNGLE_PLANKS;
        if (log == Items.ACACIA_LOG || log == Items.STRIPPED_ACACIA_LOG
                || log == Items.ACACIA_WOOD || log == Items.STRIPPED_ACACIA_WOOD) return Items.ACACIA_PLANKS;
        if (log == Items.DARK_OAK_LOG || log == Items.STRIPPED_DARK_OAK_LOG
                || log == Items.DARK_OAK_WOOD || log == Items.STRIPPED_DARK_OAK_WOOD) return Items.DARK_OAK_PLANKS;
        if (log == Items.MANGROVE_LOG || log == Items.STRIPPED_MANGROVE_LOG
                || log == Items.MANGROVE_WOOD || log == Items.STRIPPED_MANGROVE_WOOD) return Items.MANGROVE_PLANKS;
        if (log == Items.CHERRY_LOG || log == Items.STRIPPED_CHERRY_LOG
                || log == Items.CHERRY_WOOD || log == Items.STRIPPED_CHERRY_WOOD) return Items.CHERRY_PLANKS;
        if (log == Items.CRIMSON_STEM || log == Items.STRIPPED_CRIMSON_STEM
                || log == Items.CRIMSON_HYPHAE || log == Items.STRIPPED_CRIMSON_HYPHAE) return Items.CRIMSON_PLANKS;
        if (log == Items.WARPED_STEM || log == Items.STRIPPED_WARPED_STEM
                || log == Items.WARPED_HYPHAE || log == Items.STRIPPED_WARPED_HYPHAE) return Items.WARPED_PLANKS;
        // Bamboo has only the block and its stripped form.
        if (log == Items.BAMBOO_BLOCK || log == Items.STRIPPED_BAMBOO_BLOCK) return Items.BAMBOO_PLANKS;
        // Any other log-tagged item falls back to oak planks.
        return Items.OAK_PLANKS;
    }
}
