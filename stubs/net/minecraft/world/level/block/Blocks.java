// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.Tags;

/**
 * The vanilla blocks the mod and the jobs use, registered in BuiltInRegistries.BLOCK with their block tags.
 * Destroy times are vanilla's; drops(...) stands in for the loot tables (stone -> cobblestone, ores -> raw drops).
 */
public final class Blocks {
    /**
     * Only the blocks listed here are registered; other vanilla ids are absent from
     * BuiltInRegistries.BLOCK in this stub.
     */
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollission().noLootTable()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().drops(() -> Items.COBBLESTONE, 1, 1)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().strength(3.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().strength(0.4F).requiresCorrectToolForDrops()));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops()));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F)));
    /**
     * A plain block here, without the snowy property or the spreading of Minecraft's grass block.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F).drops(() -> Items.DIRT, 1, 1)));
    public static final Block SAND = register("sand", new FallingBlock(Properties.of().strength(0.5F)));
    /**
     * Gravel drops itself every time here, never the flint Minecraft gives by chance.
     */
    public static final Block GRAVEL = register("gravel", new FallingBlock(Properties.of().strength(0.6F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().strength(100.0F).noCollission().replaceable().noLootTable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().strength(100.0F).noCollission().replaceable().noLootTable().lightLevel(state -> 15)));
    /**
     * A plain block, with no age and no spreading or burning out, unlike Minecraft's fire.
     */
    public static final Block FIRE = register("fire", new Block(Properties.of().instabreak().noCollission().replaceable().noLootTable().lightLevel(state -> 15)));
    public static final Block COAL_BLOCK = register("coal_block", new Block(Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block COAL_ORE = register("coal_ore", new Block(Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops().drops(() -> Items.COAL, 1, 1)));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops().drops(() -> Items.COAL, 1, 1)));
    public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops().drops(() -> Items.RAW_IRON, 1, 1)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(Properties.of().strength(4.5F, 3.0F).requiresCorrectToolForDrops().drops(() -> Items.RAW_IRON, 1, 1)));
    public static final Block COPPER_ORE = register("copper_ore", new Block(Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops().drops(() -> Items.RAW_COPPER, 2, 5)));
    public static final Block GOLD_ORE = register("gold_ore", new Block(Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops().drops(() -> Items.RAW_GOLD, 1, 1)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Properties.of().strength(3.0F, 3.0F).requiresCorrectToolForDrops().drops(() -> Items.DIAMOND, 1, 1)));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(Properties.of().strength(30.0F, 1200.0F).requiresCorrectToolForDrops()));
    public static final Block OAK_LOG = register("oak_log", log());
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", log());
    public static final Block OAK_WOOD = register("oak_wood", log());
    public static final Block STRIPPED_OAK_WOOD = register("stripped_oak_wood", log());
    public static final Block SPRUCE_LOG = register("spruce_log", log());
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", log());
    public static final Block SPRUCE_WOOD = register("spruce_wood", log());
    public static final Block STRIPPED_SPRUCE_WOOD = register("stripped_spruce_wood", log());
    public static final Block BIRCH_LOG = register("birch_log", log());
    public static final Block STRIPPED_BIRCH_LOG = register("stripped_birch_log", log());
    public static final Block BIRCH_WOOD = register("birch_wood", log());
    public static final Block STRIPPED_BIRCH_WOOD = register("stripped_birch_wood", log());
    public static final Block JUNGLE_LOG = register("jungle_log", log());
    public static final Block STRIPPED_JUNGLE_LOG = register("stripped_jungle_log", log());
    public static final Block JUNGLE_WOOD = register("jungle_wood", log());
    public static final Block STRIPPED_JUNGLE_WOOD = register("stripped_jungle_wood", log());
    public static final Block ACACIA_LOG = register("acacia_log", log());
    public static final Block STRIPPED_ACACIA_LOG = register("stripped_acacia_log", log());
    public static final Block ACACIA_WOOD = register("acacia_wood", log());
    public static final Block STRIPPED_ACACIA_WOOD = register("stripped_acacia_wood", log());
    public static final Block DARK_OAK_LOG = register("dark_oak_log", log());
    public static final Block STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", log());
    public static final Block DARK_OAK_WOOD = register("dark_oak_wood", log());
    public static final Block STRIPPED_DARK_OAK_WOOD = register("stripped_dark_oak_wood", log());
    public static final Block MANGROVE_LOG = register("mangrove_log", log());
    public static final Block STRIPPED_MANGROVE_LOG = register("stripped_mangrove_log", log());
    public static final Block MANGROVE_WOOD = register("mangrove_wood", log());
    public static final Block STRIPPED_MANGROVE_WOOD = register("stripped_mangrove_wood", log());
    public static final Block CHERRY_LOG = register("cherry_log", log());
    public static final Block STRIPPED_CHERRY_LOG = register("stripped_cherry_log", log());
    public static final Block CHERRY_WOOD = register("cherry_wood", log());
    public static final Block STRIPPED_CHERRY_WOOD = register("stripped_cherry_wood", log());
    public static final Block CRIMSON_STEM = register("crimson_stem", log());
    public static final Block STRIPPED_CRIMSON_STEM = register("stripped_crimson_stem", log());
    public static final Block CRIMSON_HYPHAE = register("crimson_hyphae", log());
    public static final Block STRIPPED_CRIMSON_HYPHAE = register("stripped_crimson_hyphae", log());
    public static final Block WARPED_STEM = register("warped_stem", log());
    public static final Block STRIPPED_WARPED_STEM = register("stripped_warped_stem", log());
    public static final Block WARPED_HYPHAE = register("warped_hyphae", log());
    public static final Block STRIPPED_WARPED_HYPHAE = register("stripped_warped_hyphae", log());
    public static final Block BAMBOO_BLOCK = register("bamboo_block", log());
    public static final Block STRIPPED_BAMBOO_BLOCK = register("stripped_bamboo_block", log());
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block JUNGLE_PLANKS = register("jungle_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block ACACIA_PLANKS = register("acacia_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block MANGROVE_PLANKS = register("mangrove_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block CHERRY_PLANKS = register("cherry_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block CRIMSON_PLANKS = register("crimson_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block WARPED_PLANKS = register("warped_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block BAMBOO_PLANKS = register("bamboo_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(Properties.of().strength(2.5F)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops().lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F).noOcclusion()));
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock(Properties.of().strength(2.5F).noOcclusion()));
    /**
     * A plain block with no inventory; it drops itself, where Minecraft's ender chest drops
     * obsidian unless mined with silk touch.
     */
    public static final Block ENDER_CHEST = register("ender_chest", new Block(Properties.of().strength(22.5F, 600.0F).requiresCorrectToolForDrops().noOcclusion().lightLevel(state -> 7)));
    /**
     * A plain block here, so it has no block entity, inventory, facing or open state, unlike
     * Minecraft's barrel.
     */
    public static final Block BARREL = register("barrel", new Block(Properties.of().strength(2.5F)));
    public static final Block TORCH = register("torch", new TorchBlock(Properties.of().noCollission().instabreak().lightLevel(state -> 14)));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(Properties.of().noCollission().instabreak().lightLevel(state -> 14).drops(() -> Items.TORCH, 1, 1)));
    /**
     * These anvils fall but have no facing and take no damage on landing, unlike Minecraft's
     * anvils.
     */
    public static final Block ANVIL = register("anvil", new FallingBlock(Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops().noOcclusion()));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new FallingBlock(Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops().noOcclusion()));
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", new FallingBlock(Properties.of().strength(5.0F, 1200.0F).requiresCorrectToolForDrops().noOcclusion()));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(Properties.of().strength(2.5F)));
    public static final Block FLETCHING_TABLE = register("fletching_table", new Block(Properties.of().strength(2.5F)));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(Properties.of().strength(2.5F)));
    /**
     * The loom, grindstone and stonecutter are plain blocks here, without the facing property
     * Minecraft gives them.
     */
    public static final Block LOOM = register("loom", new Block(Properties.of().strength(2.5F)));
    public static final Block GRINDSTONE = register("grindstone", new Block(Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops().noOcclusion()));
    public static final Block STONECUTTER = register("stonecutter", new Block(Properties.of().strength(3.5F).requiresCorrectToolForDrops().noOcclusion()));

    static {
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE,
                STONE, COAL_BLOCK, IRON_BLOCK, COBBLESTONE, COBBLED_DEEPSLATE, BLACKSTONE, NETHERRACK, OBSIDIAN, COAL_ORE,
                DEEPSLATE_COAL_ORE, IRON_ORE, DEEPSLATE_IRON_ORE, COPPER_ORE, GOLD_ORE, DIAMOND_ORE, ANCIENT_DEBRIS, FURNACE,
                ENDER_CHEST, ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL, GRINDSTONE, STONECUTTER);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_AXE,
                OAK_LOG, STRIPPED_OAK_LOG, OAK_WOOD, STRIPPED_OAK_WOOD, SPRUCE_LOG, STRIPPED_SPRUCE_LOG, SPRUCE_WOOD,
                STRIPPED_SPRUCE_WOOD, BIRCH_LOG, STRIPPED_BIRCH_LOG, BIRCH_WOOD, STRIPPED_BIRCH_WOOD, JUNGLE_LOG,
                STRIPPED_JUNGLE_LOG, JUNGLE_WOOD, STRIPPED_JUNGLE_WOOD, ACACIA_LOG, STRIPPED_ACACIA_LOG, ACACIA_WOOD,
                STRIPPED_ACACIA_WOOD, DARK_OAK_LOG, STRIPPED_DARK_OAK_LOG, DARK_OAK_WOOD, STRIPPED_DARK_OAK_WOOD,
                MANGROVE_LOG, STRIPPED_MANGROVE_LOG, MANGROVE_WOOD, STRIPPED_MANGROVE_WOOD, CHERRY_LOG, STRIPPED_CHERRY_LOG,
                CHERRY_WOOD, STRIPPED_CHERRY_WOOD, CRIMSON_STEM, STRIPPED_CRIMSON_STEM, CRIMSON_HYPHAE,
                STRIPPED_CRIMSON_HYPHAE, WARPED_STEM, STRIPPED_WARPED_STEM, WARPED_HYPHAE, STRIPPED_WARPED_HYPHAE, OAK_PLANKS,
                SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS, MANGROVE_PLANKS, CHERRY_PLANKS,
                CRIMSON_PLANKS, WARPED_PLANKS, BAMBOO_PLANKS, CRAFTING_TABLE, CHEST, TRAPPED_CHEST, BARREL, CARTOGRAPHY_TABLE,
                FLETCHING_TABLE, SMITHING_TABLE, LOOM, BAMBOO_BLOCK, STRIPPED_BAMBOO_BLOCK);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_SHOVEL, DIRT, GRASS_BLOCK, SAND, GRAVEL);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.NEEDS_STONE_TOOL, IRON_BLOCK, IRON_ORE, DEEPSLATE_IRON_ORE, COPPER_ORE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.NEEDS_IRON_TOOL, GOLD_ORE, DIAMOND_ORE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.NEEDS_DIAMOND_TOOL, OBSIDIAN, ANCIENT_DEBRIS);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.LOGS,
                OAK_LOG, STRIPPED_OAK_LOG, OAK_WOOD, STRIPPED_OAK_WOOD, SPRUCE_LOG, STRIPPED_SPRUCE_LOG, SPRUCE_WOOD,
                STRIPPED_SPRUCE_WOOD, BIRCH_LOG, STRIPPED_BIRCH_LOG, BIRCH_WOOD, STRIPPED_BIRCH_WOOD, JUNGLE_LOG,
                STRIPPED_JUNGLE_LOG, JUNGLE_WOOD, STRIPPED_JUNGLE_WOOD, ACACIA_LOG, STRIPPED_ACACIA_LOG, ACACIA_WOOD,
                STRIPPED_ACACIA_WOOD, DARK_OAK_LOG, STRIPPED_DARK_OAK_LOG, DARK_OAK_WOOD, STRIPPED_DARK_OAK_WOOD,
                MANGROVE_LOG, STRIPPED_MANGROVE_LOG, MANGROVE_WOOD, STRIPPED_MANGROVE_WOOD, CHERRY_LOG, STRIPPED_CHERRY_LOG,
                CHERRY_WOOD, STRIPPED_CHERRY_WOOD, CRIMSON_STEM, STRIPPED_CRIMSON_STEM, CRIMSON_HYPHAE,
                STRIPPED_CRIMSON_HYPHAE, WARPED_STEM, STRIPPED_WARPED_STEM, WARPED_HYPHAE, STRIPPED_WARPED_HYPHAE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.PLANKS,
                OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS, MANGROVE_PLANKS,
                CHERRY_PLANKS, CRIMSON_PLANKS, WARPED_PLANKS, BAMBOO_PLANKS);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.FIRE, FIRE);
        BuiltInRegistries.BLOCK.bindTag(Tags.Blocks.ORES,
                COAL_ORE, DEEPSLATE_COAL_ORE, IRON_ORE, DEEPSLATE_IRON_ORE, COPPER_ORE, GOLD_ORE, DIAMOND_ORE,
                ANCIENT_DEBRIS);
    }

    private Blocks() {
    }

    private static Block log() {
        // Logs and wood are plain blocks here, without the axis property of Minecraft's pillar
        // blocks.
        return new Block(Properties.of().strength(2.0F));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
