package com.garnetec.aicompanion.entity.ai.procure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.neoforged.neoforge.common.Tags;

/**
 * What the base smelting job smelts: raw metals and ore blocks (to ingots) and logs (to charcoal),
 * paired with their furnace result from the level's SMELTING recipes.
 */
public final class SmeltRecipeResolver {

    private SmeltRecipeResolver() {}

    /** OTHER = not smelted by the base job (results, fuels, everything else). */
    public enum Category { OTHER, LOG, ORE }

    /** One smeltable input in stock: its furnace result and how many are available. */
    public record PlanEntry(Item input, ItemStack result, int available) {}

    public static Category classify(Item item) {
        ItemStack stack = new ItemStack(item);
        if (stack.is(ItemTags.LOGS)) return Category.LOG;
        if (item == Items.RAW_IRON || item == Items.RAW_GOLD || item == Items.RAW_COPPER) return Category.ORE;
        if (item instanceof BlockItem blockItem && blockItem.getBlock().defaultBlockState().is(Tags.Blocks.ORES)) {
            return Category.ORE;
        }
        return Category.OTHER;
    }

    /**
     * One entry per stocked item (count > 0) the job smelts and a SMELTING recipe accepts; logs
     * only when {@code includeLogs}. Empty when nothing qualifies.
     */
    public static List<PlanEntry> buildPlan(ServerLevel level, Map<Item, Integer> stock, boolean includeLogs) {
        List<PlanEntry> plan = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : stock.entrySet()) {
            if (e.getValue() == null || e.getValue() <= 0) continue;
            Category category = classify(e.getKey());
            if (category == Category.OTHER) continue;
            if (category == Category.LOG && !includeLogs) continue;
            ItemStack result = smeltResult(level, e.getKey());
            if (result != null) plan.add(new PlanEntry(e.getKey(), result, e.getValue()));
        }
        return plan;
    }

    /** The furnace result for {@code input}, or null when no SMELTING recipe takes it. */
    @Nullable
    private static ItemStack smeltResult(ServerLevel level, Item input) {
        ItemStack probe = new ItemStack(input);
        for (RecipeHolder<SmeltingRecipe> holder : level.getRecipeManager().getAllRecipesFor(RecipeType.SMELTING)) {
            SmeltingRecipe recipe = holder.value();
            List<Ingredient> ingredients = recipe.getIngredients();
            if (ingredients.isEmpty() || !ingredients.get(0).test(probe)) continue;
            ItemStack result = recipe.getResultItem(level.registryAccess());
            if (!result.isEmpty()) return result.copy();
        }
        return null;
    }
}
