// Stand-in for Minecraft's net.minecraft.tags.ItemTags, written for this project (aicompanion); not Mojang's code.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** The tag keys; which values carry them is bound where the values are made (bindTag). */
public final class ItemTags {
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> STONE_CRAFTING_MATERIALS = create("stone_crafting_materials");
    public static final TagKey<Item> STONE_TOOL_MATERIALS = create("stone_tool_materials");
    public static final TagKey<Item> LOGS_THAT_BURN = create("logs_that_burn");
    public static final TagKey<Item> OAK_LOGS = create("oak_logs");
    public static final TagKey<Item> BIRCH_LOGS = create("birch_logs");
    public static final TagKey<Item> SPRUCE_LOGS = create("spruce_logs");
    public static final TagKey<Item> JUNGLE_LOGS = create("jungle_logs");
    public static final TagKey<Item> ACACIA_LOGS = create("acacia_logs");
    public static final TagKey<Item> DARK_OAK_LOGS = create("dark_oak_logs");
    public static final TagKey<Item> MANGROVE_LOGS = create("mangrove_logs");
    public static final TagKey<Item> CHERRY_LOGS = create("cherry_logs");
    public static final TagKey<Item> CRIMSON_STEMS = create("crimson_stems");
    public static final TagKey<Item> WARPED_STEMS = create("warped_stems");
    public static final TagKey<Item> BAMBOO_BLOCKS = create("bamboo_blocks");
    public static final TagKey<Item> COALS = create("coals");
    public static final TagKey<Item> ARROWS = create("arrows");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }
}
