// Stand-in data for this project (aicompanion): the vanilla Minecraft crafting and smelting recipes the stand-in carries
// (the real game loads them from its data pack). Not Mojang's code; new RecipeManager() loads them.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class VanillaRecipes {
    private VanillaRecipes() {
    }

    /**
     * Holds only the recipes added below; the game's data pack has many more, such as deepslate
     * ore smelting and blasting, so getRecipeFor finds nothing for other inputs.
     */
    static List<RecipeHolder<?>> all() {
        List<RecipeHolder<?>> out = new ArrayList<>();
        Ingredient planks = Ingredient.of(ItemTags.PLANKS);
        Ingredient stick = Ingredient.of(Items.STICK);

        planks(out, Items.OAK_PLANKS, ItemTags.OAK_LOGS, 4);
        planks(out, Items.SPRUCE_PLANKS, ItemTags.SPRUCE_LOGS, 4);
        planks(out, Items.BIRCH_PLANKS, ItemTags.BIRCH_LOGS, 4);
        planks(out, Items.JUNGLE_PLANKS, ItemTags.JUNGLE_LOGS, 4);
        planks(out, Items.ACACIA_PLANKS, ItemTags.ACACIA_LOGS, 4);
        planks(out, Items.DARK_OAK_PLANKS, ItemTags.DARK_OAK_LOGS, 4);
        planks(out, Items.MANGROVE_PLANKS, ItemTags.MANGROVE_LOGS, 4);
        planks(out, Items.CHERRY_PLANKS, ItemTags.CHERRY_LOGS, 4);
        planks(out, Items.CRIMSON_PLANKS, ItemTags.CRIMSON_STEMS, 4);
        planks(out, Items.WARPED_PLANKS, ItemTags.WARPED_STEMS, 4);
        planks(out, Items.BAMBOO_PLANKS, ItemTags.BAMBOO_BLOCKS, 2);

        shaped(out, "stick", Items.STICK, 4, Map.of('#', planks), "#", "#");
        shaped(out, "crafting_table", Items.CRAFTING_TABLE, 1, Map.of('#', planks), "##", "##");
        shaped(out, "chest", Items.CHEST, 1, Map.of('#', planks), "###", "# #", "###");
        shaped(out, "furnace", Items.FURNACE, 1, Map.of('#', Ingredient.of(ItemTags.STONE_CRAFTING_MATERIALS)),
                "###", "# #", "###");
        shaped(out, "torch", Items.TORCH, 4, Map.of('X', Ingredient.of(Items.COAL, Items.CHARCOAL), '#', stick), "X", "#");

        tools(out, "wooden", planks, stick);
        tools(out, "stone", Ingredient.of(ItemTags.STONE_TOOL_MATERIALS), stick);
        tools(out, "iron", Ingredient.of(Items.IRON_INGOT), stick);

        smelting(out, "iron_ingot_from_smelting_raw_iron", Ingredient.of(Items.RAW_IRON), Items.IRON_INGOT, 0.7F);
        smelting(out, "iron_ingot_from_smelting_iron_ore", Ingredient.of(Items.IRON_ORE), Items.IRON_INGOT, 0.7F);
        smelting(out, "coal_from_smelting_coal_ore", Ingredient.of(Items.COAL_ORE), Items.COAL, 0.1F);
        smelting(out, "charcoal", Ingredient.of(ItemTags.LOGS_THAT_BURN), Items.CHARCOAL, 0.15F);
        smelting(out, "stone", Ingredient.of(Items.COBBLESTONE), Items.STONE, 0.1F);
        return out;
    }

    private static void tools(List<RecipeHolder<?>> out, String material, Ingredient head, Ingredient stick) {
        Map<Character, Ingredient> keys = Map.of('X', head, '#', stick);
        shaped(out, material + "_pickaxe", item(material + "_pickaxe"), 1, keys, "XXX", " # ", " # ");
        shaped(out, material + "_axe", item(material + "_axe"), 1, keys, "XX", "X#", " #");
        shaped(out, material + "_shovel", item(material + "_shovel"), 1, keys, "X", "#", "#");
        shaped(out, material + "_hoe", item(material + "_hoe"), 1, keys, "XX", " #", " #");
        shaped(out, material + "_sword", item(material + "_sword"), 1, keys, "X", "X", "#");
    }

    private static Item item(String name) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(name));
    }

    private static void planks(List<RecipeHolder<?>> out, Item result, TagKey<Item> logs, int count) {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        ingredients.add(Ingredient.of(logs));
        String name = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(result).getPath();
        out.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(name),
                new ShapelessRecipe(new ItemStack(result, count), ingredients)));
    }

    private static void shaped(List<RecipeHolder<?>> out, String id, Item result, int count, Map<Character, Ingredient> keys,
            String... rows) {
        int width = rows[0].length();
        NonNullList<Ingredient> cells = NonNullList.create();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                cells.add(c == ' ' ? Ingredient.EMPTY : keys.get(c));
            }
        }
        out.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id),
                new ShapedRecipe(width, rows.length, cells, new ItemStack(result, count))));
    }

    private static void smelting(List<RecipeHolder<?>> out, String id, Ingredient input, Item result, float experience) {
        out.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id),
                new SmeltingRecipe(input, new ItemStack(result), experience, 200)));
    }
}
