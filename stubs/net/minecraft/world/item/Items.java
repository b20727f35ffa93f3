// Stand-in for Minecraft's net.minecraft.world.item.Items, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.food.Foods;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items the mod names and the stand-in's jobs use, registered in BuiltInRegistries.ITEM as
 * minecraft:<name>; the item tags are bound at the end of the static initialiser.
 */
public final class Items {
    /**
     * Only a subset of vanilla items is registered here, unlike vanilla Items, which registers
     * every item; AIR is also a plain BlockItem in this stub, whereas vanilla registers it as an
     * AirItem.
     */
    public static final Item AIR = registerBlock("air", Blocks.AIR);
    public static final Item STONE = registerBlock("stone", Blocks.STONE);
    public static final Item COBBLESTONE = registerBlock("cobblestone", Blocks.COBBLESTONE);
    public static final Item DIRT = registerBlock("dirt", Blocks.DIRT);
    public static final Item GRASS_BLOCK = registerBlock("grass_block", Blocks.GRASS_BLOCK);
    public static final Item SAND = registerBlock("sand", Blocks.SAND);
    public static final Item GRAVEL = registerBlock("gravel", Blocks.GRAVEL);
    public static final Item BEDROCK = registerBlock("bedrock", Blocks.BEDROCK);
    public static final Item IRON_ORE = registerBlock("iron_ore", Blocks.IRON_ORE);
    public static final Item COAL_ORE = registerBlock("coal_ore", Blocks.COAL_ORE);
    public static final Item COBBLED_DEEPSLATE = registerBlock("cobbled_deepslate", Blocks.COBBLED_DEEPSLATE);
    public static final Item BLACKSTONE = registerBlock("blackstone", Blocks.BLACKSTONE);
    public static final Item NETHERRACK = registerBlock("netherrack", Blocks.NETHERRACK);
    public static final Item OBSIDIAN = registerBlock("obsidian", Blocks.OBSIDIAN);
    public static final Item DEEPSLATE_COAL_ORE = registerBlock("deepslate_coal_ore", Blocks.DEEPSLATE_COAL_ORE);
    public static final Item DEEPSLATE_IRON_ORE = registerBlock("deepslate_iron_ore", Blocks.DEEPSLATE_IRON_ORE);
    public static final Item COPPER_ORE = registerBlock("copper_ore", Blocks.COPPER_ORE);
    public static final Item GOLD_ORE = registerBlock("gold_ore", Blocks.GOLD_ORE);
    public static final Item DIAMOND_ORE = registerBlock("diamond_ore", Blocks.DIAMOND_ORE);
    /**
     * Plain properties here, unlike vanilla, where ancient debris is fire resistant.
     */
    public static final Item ANCIENT_DEBRIS = registerBlock("ancient_debris", Blocks.ANCIENT_DEBRIS);
    public static final Item OAK_LOG = registerBlock("oak_log", Blocks.OAK_LOG);
    public static final Item OAK_WOOD = registerBlock("oak_wood", Blocks.OAK_WOOD);
    public static final Item STRIPPED_OAK_LOG = registerBlock("stripped_oak_log", Blocks.STRIPPED_OAK_LOG);
    public static final Item STRIPPED_OAK_WOOD = registerBlock("stripped_oak_wood", Blocks.STRIPPED_OAK_WOOD);
    public static final Item SPRUCE_LOG = registerBlock("spruce_log", Blocks.SPRUCE_LOG);
    public static final Item SPRUCE_WOOD = registerBlock("spruce_wood", Blocks.SPRUCE_WOOD);
    public static final Item STRIPPED_SPRUCE_LOG = registerBlock("stripped_spruce_log", Blocks.STRIPPED_SPRUCE_LOG);
    public static final Item STRIPPED_SPRUCE_WOOD = registerBlock("stripped_spruce_wood", Blocks.STRIPPED_SPRUCE_WOOD);
    public static final Item BIRCH_LOG = registerBlock("birch_log", Blocks.BIRCH_LOG);
    public static final Item BIRCH_WOOD = registerBlock("birch_wood", Blocks.BIRCH_WOOD);
    public static final Item STRIPPED_BIRCH_LOG = registerBlock("stripped_birch_log", Blocks.STRIPPED_BIRCH_LOG);
    public static final Item STRIPPED_BIRCH_WOOD = registerBlock("stripped_birch_wood", Blocks.STRIPPED_BIRCH_WOOD);
    public static final Item JUNGLE_LOG = registerBlock("jungle_log", Blocks.JUNGLE_LOG);
    public static final Item JUNGLE_WOOD = registerBlock("jungle_wood", Blocks.JUNGLE_WOOD);
    public static final Item STRIPPED_JUNGLE_LOG = registerBlock("stripped_jungle_log", Blocks.STRIPPED_JUNGLE_LOG);
    public static final Item STRIPPED_JUNGLE_WOOD = registerBlock("stripped_jungle_wood", Blocks.STRIPPED_JUNGLE_WOOD);
    public static final Item ACACIA_LOG = registerBlock("acacia_log", Blocks.ACACIA_LOG);
    public static final Item ACACIA_WOOD = registerBlock("acacia_wood", Blocks.ACACIA_WOOD);
    public static final Item STRIPPED_ACACIA_LOG = registerBlock("stripped_acacia_log", Blocks.STRIPPED_ACACIA_LOG);
    public static final Item STRIPPED_ACACIA_WOOD = registerBlock("stripped_acacia_wood", Blocks.STRIPPED_ACACIA_WOOD);
    public static final Item DARK_OAK_LOG = registerBlock("dark_oak_log", Blocks.DARK_OAK_LOG);
    public static final Item DARK_OAK_WOOD = registerBlock("dark_oak_wood", Blocks.DARK_OAK_WOOD);
    public static final Item STRIPPED_DARK_OAK_LOG = registerBlock("stripped_dark_oak_log", Blocks.STRIPPED_DARK_OAK_LOG);
    public static final Item STRIPPED_DARK_OAK_WOOD = registerBlock("stripped_dark_oak_wood", Blocks.STRIPPED_DARK_OAK_WOOD);
    public static final Item MANGROVE_LOG = registerBlock("mangrove_log", Blocks.MANGROVE_LOG);
    public static final Item MANGROVE_WOOD = registerBlock("mangrove_wood", Blocks.MANGROVE_WOOD);
    public static final Item STRIPPED_MANGROVE_LOG = registerBlock("stripped_mangrove_log", Blocks.STRIPPED_MANGROVE_LOG);
    public static final Item STRIPPED_MANGROVE_WOOD = registerBlock("stripped_mangrove_wood", Blocks.STRIPPED_MANGROVE_WOOD);
    public static final Item CHERRY_LOG = registerBlock("cherry_log", Blocks.CHERRY_LOG);
    public static final Item CHERRY_WOOD = registerBlock("cherry_wood", Blocks.CHERRY_WOOD);
    public static final Item STRIPPED_CHERRY_LOG = registerBlock("stripped_cherry_log", Blocks.STRIPPED_CHERRY_LOG);
    public static final Item STRIPPED_CHERRY_WOOD = registerBlock("stripped_cherry_wood", Blocks.STRIPPED_CHERRY_WOOD);
    public static final Item CRIMSON_STEM = registerBlock("crimson_stem", Blocks.CRIMSON_STEM);
    public static final Item CRIMSON_HYPHAE = registerBlock("crimson_hyphae", Blocks.CRIMSON_HYPHAE);
    public static final Item STRIPPED_CRIMSON_STEM = registerBlock("stripped_crimson_stem", Blocks.STRIPPED_CRIMSON_STEM);
    public static final Item STRIPPED_CRIMSON_HYPHAE = registerBlock("stripped_crimson_hyphae", Blocks.STRIPPED_CRIMSON_HYPHAE);
    public static final Item WARPED_STEM = registerBlock("warped_stem", Blocks.WARPED_STEM);
    public static final Item WARPED_HYPHAE = registerBlock("warped_hyphae", Blocks.WARPED_HYPHAE);
    public static final Item STRIPPED_WARPED_STEM = registerBlock("stripped_warped_stem", Blocks.STRIPPED_WARPED_STEM);
    public static final Item STRIPPED_WARPED_HYPHAE = registerBlock("stripped_warped_hyphae", Blocks.STRIPPED_WARPED_HYPHAE);
    public static final Item BAMBOO_BLOCK = registerBlock("bamboo_block", Blocks.BAMBOO_BLOCK);
    public static final Item STRIPPED_BAMBOO_BLOCK = registerBlock("stripped_bamboo_block", Blocks.STRIPPED_BAMBOO_BLOCK);
    public static final Item OAK_PLANKS = registerBlock("oak_planks", Blocks.OAK_PLANKS);
    public static final Item SPRUCE_PLANKS = registerBlock("spruce_planks", Blocks.SPRUCE_PLANKS);
    public static final Item BIRCH_PLANKS = registerBlock("birch_planks", Blocks.BIRCH_PLANKS);
    public static final Item JUNGLE_PLANKS = registerBlock("jungle_planks", Blocks.JUNGLE_PLANKS);
    public static final Item ACACIA_PLANKS = registerBlock("acacia_planks", Blocks.ACACIA_PLANKS);
    public static final Item DARK_OAK_PLANKS = registerBlock("dark_oak_planks", Blocks.DARK_OAK_PLANKS);
    public static final Item MANGROVE_PLANKS = registerBlock("mangrove_planks", Blocks.MANGROVE_PLANKS);
    public static final Item CHERRY_PLANKS = registerBlock("cherry_planks", Blocks.CHERRY_PLANKS);
    public static final Item BAMBOO_PLANKS = registerBlock("bamboo_planks", Blocks.BAMBOO_PLANKS);
    public static final Item CRIMSON_PLANKS = registerBlock("crimson_planks", Blocks.CRIMSON_PLANKS);
    public static final Item WARPED_PLANKS = registerBlock("warped_planks", Blocks.WARPED_PLANKS);
    public static final Item CHEST = registerBlock("chest", Blocks.CHEST);
    public static final Item FURNACE = registerBlock("furnace", Blocks.FURNACE);
    public static final Item CRAFTING_TABLE = registerBlock("crafting_table", Blocks.CRAFTING_TABLE);
    /**
     * TORCH is a plain BlockItem for the standing torch only, unlike vanilla, which registers a
     * StandingAndWallBlockItem covering both Blocks.TORCH and Blocks.WALL_TORCH; the static block
     * below adds the wall-torch mapping by hand.
     */
    public static final Item TORCH = registerBlock("torch", Blocks.TORCH);
    public static final Item COAL_BLOCK = registerBlock("coal_block", Blocks.COAL_BLOCK);
    public static final Item IRON_BLOCK = registerBlock("iron_block", Blocks.IRON_BLOCK);
    public static final Item TRAPPED_CHEST = registerBlock("trapped_chest", Blocks.TRAPPED_CHEST);
    public static final Item ENDER_CHEST = registerBlock("ender_chest", Blocks.ENDER_CHEST);
    public static final Item BARREL = registerBlock("barrel", Blocks.BARREL);
    public static final Item ANVIL = registerBlock("anvil", Blocks.ANVIL);
    public static final Item CHIPPED_ANVIL = registerBlock("chipped_anvil", Blocks.CHIPPED_ANVIL);
    public static final Item DAMAGED_ANVIL = registerBlock("damaged_anvil", Blocks.DAMAGED_ANVIL);
    public static final Item CARTOGRAPHY_TABLE = registerBlock("cartography_table", Blocks.CARTOGRAPHY_TABLE);
    public static final Item FLETCHING_TABLE = registerBlock("fletching_table", Blocks.FLETCHING_TABLE);
    public static final Item SMITHING_TABLE = registerBlock("smithing_table", Blocks.SMITHING_TABLE);
    public static final Item LOOM = registerBlock("loom", Blocks.LOOM);
    public static final Item GRINDSTONE = registerBlock("grindstone", Blocks.GRINDSTONE);
    public static final Item STONECUTTER = registerBlock("stonecutter", Blocks.STONECUTTER);
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(Foods.BREAD)));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(Foods.COOKED_BEEF)));
    /**
     * Only the stack size of 1 is set, unlike vanilla, which also gives the totem uncommon rarity.
     */
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ARROW = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item POTION = register("potion", new PotionItem(new Item.Properties().stacksTo(1)
            .component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item WOODEN_SWORD = register("wooden_sword", new SwordItem(Tiers.WOOD,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.WOOD, 3, -2.4F))));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new ShovelItem(Tiers.WOOD,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 1.5F, -3.0F))));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new PickaxeItem(Tiers.WOOD,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 1.0F, -2.8F))));
    public static final Item WOODEN_AXE = register("wooden_axe", new AxeItem(Tiers.WOOD,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 6.0F, -3.2F))));
    public static final Item WOODEN_HOE = register("wooden_hoe", new HoeItem(Tiers.WOOD,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 0.0F, -3.0F))));
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(Tiers.STONE,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F))));
    public static final Item STONE_SHOVEL = register("stone_shovel", new ShovelItem(Tiers.STONE,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.STONE, 1.5F, -3.0F))));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new PickaxeItem(Tiers.STONE,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.STONE, 1.0F, -2.8F))));
    public static final Item STONE_AXE = register("stone_axe", new AxeItem(Tiers.STONE,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.STONE, 7.0F, -3.2F))));
    public static final Item STONE_HOE = register("stone_hoe", new HoeItem(Tiers.STONE,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.STONE, -1.0F, -2.0F))));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(Tiers.IRON,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 1.5F, -3.0F))));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 1.0F, -2.8F))));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(Tiers.IRON,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 6.0F, -3.1F))));
    public static final Item IRON_HOE = register("iron_hoe", new HoeItem(Tiers.IRON,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, -2.0F, -1.0F))));
    public static final Item GOLDEN_SWORD = register("golden_sword", new SwordItem(Tiers.GOLD,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final Item GOLDEN_SHOVEL = register("golden_shovel", new ShovelItem(Tiers.GOLD,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 1.5F, -3.0F))));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new PickaxeItem(Tiers.GOLD,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 1.0F, -2.8F))));
    public static final Item GOLDEN_AXE = register("golden_axe", new AxeItem(Tiers.GOLD,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 6.0F, -3.0F))));
    public static final Item GOLDEN_HOE = register("golden_hoe", new HoeItem(Tiers.GOLD,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 0.0F, -3.0F))));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(Tiers.DIAMOND,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new ShovelItem(Tiers.DIAMOND,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.5F, -3.0F))));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.0F, -2.8F))));
    public static final Item DIAMOND_AXE = register("diamond_axe", new AxeItem(Tiers.DIAMOND,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 5.0F, -3.0F))));
    public static final Item DIAMOND_HOE = register("diamond_hoe", new HoeItem(Tiers.DIAMOND,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, -3.0F, 0.0F))));
    /**
     * None of the netherite tools here is fire resistant, unlike vanilla, where every netherite
     * tool has fireResistant in its properties.
     */
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", new ShovelItem(Tiers.NETHERITE,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.NETHERITE, 1.5F, -3.0F))));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new PickaxeItem(Tiers.NETHERITE,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.NETHERITE, 1.0F, -2.8F))));
    public static final Item NETHERITE_AXE = register("netherite_axe", new AxeItem(Tiers.NETHERITE,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.NETHERITE, 5.0F, -3.0F))));
    public static final Item NETHERITE_HOE = register("netherite_hoe", new HoeItem(Tiers.NETHERITE,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.NETHERITE, -4.0F, 0.0F))));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15))));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15))));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15))));
    public static final Item IRON_BOOTS = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15))));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7))));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7))));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7))));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7))));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33))));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33))));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33))));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33))));

    static {
        // In vanilla this wall-torch entry comes from the StandingAndWallBlockItem registration;
        // the stub puts it into BY_BLOCK directly so the wall torch still resolves to TORCH.
        Item.BY_BLOCK.put(Blocks.WALL_TORCH, TORCH);
        // Item tags are bound in code when this class loads, unlike vanilla, which fills them from
        // data-pack tag files when data is loaded.
        BuiltInRegistries.ITEM.bindTag(ItemTags.LOGS_THAT_BURN, OAK_LOG, OAK_WOOD, STRIPPED_OAK_LOG, STRIPPED_OAK_WOOD,
                SPRUCE_LOG, SPRUCE_WOOD, STRIPPED_SPRUCE_LOG, STRIPPED_SPRUCE_WOOD, BIRCH_LOG, BIRCH_WOOD, STRIPPED_BIRCH_LOG,
                STRIPPED_BIRCH_WOOD, JUNGLE_LOG, JUNGLE_WOOD, STRIPPED_JUNGLE_LOG, STRIPPED_JUNGLE_WOOD, ACACIA_LOG,
                ACACIA_WOOD, STRIPPED_ACACIA_LOG, STRIPPED_ACACIA_WOOD, DARK_OAK_LOG, DARK_OAK_WOOD, STRIPPED_DARK_OAK_LOG,
                STRIPPED_DARK_OAK_WOOD, MANGROVE_LOG, MANGROVE_WOOD, STRIPPED_MANGROVE_LOG, STRIPPED_MANGROVE_WOOD,
                CHERRY_LOG, CHERRY_WOOD, STRIPPED_CHERRY_LOG, STRIPPED_CHERRY_WOOD);
        BuiltInRegistries.ITEM.bindTag(ItemTags.LOGS, OAK_LOG, OAK_WOOD, STRIPPED_OAK_LOG, STRIPPED_OAK_WOOD, SPRUCE_LOG,
                SPRUCE_WOOD, STRIPPED_SPRUCE_LOG, STRIPPED_SPRUCE_WOOD, BIRCH_LOG, BIRCH_WOOD, STRIPPED_BIRCH_LOG,
                STRIPPED_BIRCH_WOOD, JUNGLE_LOG, JUNGLE_WOOD, STRIPPED_JUNGLE_LOG, STRIPPED_JUNGLE_WOOD, ACACIA_LOG,
                ACACIA_WOOD, STRIPPED_ACACIA_LOG, STRIPPED_ACACIA_WOOD, DARK_OAK_LOG, DARK_OAK_WOOD, STRIPPED_DARK_OAK_LOG,
                STRIPPED_DARK_OAK_WOOD, MANGROVE_LOG, MANGROVE_WOOD, STRIPPED_MANGROVE_LOG, STRIPPED_MANGROVE_WOOD,
                CHERRY_LOG, CHERRY_WOOD, STRIPPED_CHERRY_LOG, STRIPPED_CHERRY_WOOD, CRIMSON_STEM, CRIMSON_HYPHAE,
                STRIPPED_CRIMSON_STEM, STRIPPED_CRIMSON_HYPHAE, WARPED_STEM, WARPED_HYPHAE, STRIPPED_WARPED_STEM,
                STRIPPED_WARPED_HYPHAE);
        BuiltInRegistries.ITEM.bindTag(ItemTags.OAK_LOGS, OAK_LOG, OAK_WOOD, STRIPPED_OAK_LOG, STRIPPED_OAK_WOOD);
        BuiltInRegistries.ITEM.bindTag(ItemTags.SPRUCE_LOGS, SPRUCE_LOG, SPRUCE_WOOD, STRIPPED_SPRUCE_LOG, STRIPPED_SPRUCE_WOOD);
        BuiltInRegistries.ITEM.bindTag(ItemTags.BIRCH_LOGS, BIRCH_LOG, BIRCH_WOOD, STRIPPED_BIRCH_LOG, STRIPPED_BIRCH_WOOD);
        BuiltInRegistries.ITEM.bindTag(ItemTags.JUNGLE_LOGS, JUNGLE_LOG, JUNGLE_WOOD, STRIPPED_JUNGLE_LOG, STRIPPED_JUNGLE_WOOD);
        BuiltInRegistries.ITEM.bindTag(ItemTags.ACACIA_LOGS, ACACIA_LOG, ACACIA_WOOD, STRIPPED_ACACIA_LOG, STRIPPED_ACACIA_WOOD);
        BuiltInRegistries.ITEM.bindTag(ItemTags.DARK_OAK_LOGS, DARK_OAK_LOG, DARK_OAK_WOOD, STRIPPED_DARK_OAK_LOG,
                STRIPPED_DARK_OAK_WOOD);
        BuiltInRegistries.ITEM.bindTag(ItemTags.MANGROVE_LOGS, MANGROVE_LOG, MANGROVE_WOOD, STRIPPED_MANGROVE_LOG,
                STRIPPED_MANGROVE_WOOD);
        BuiltInRegistries.ITEM.bindTag(ItemTags.CHERRY_LOGS, CHERRY_LOG, CHERRY_WOOD, STRIPPED_CHERRY_LOG, STRIPPED_CHERRY_WOOD);
        BuiltInRegistries.ITEM.bindTag(ItemTags.CRIMSON_STEMS, CRIMSON_STEM, CRIMSON_HYPHAE, STRIPPED_CRIMSON_STEM,
                STRIPPED_CRIMSON_HYPHAE);
        BuiltInRegistries.ITEM.bindTag(ItemTags.WARPED_STEMS, WARPED_STEM, WARPED_HYPHAE, STRIPPED_WARPED_STEM,
                STRIPPED_WARPED_HYPHAE);
        BuiltInRegistries.ITEM.bindTag(ItemTags.BAMBOO_BLOCKS, BAMBOO_BLOCK, STRIPPED_BAMBOO_BLOCK);
        BuiltInRegistries.ITEM.bindTag(ItemTags.PLANKS, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS,
                DARK_OAK_PLANKS, MANGROVE_PLANKS, CHERRY_PLANKS, BAMBOO_PLANKS, CRIMSON_PLANKS, WARPED_PLANKS);
        BuiltInRegistries.ITEM.bindTag(ItemTags.STONE_CRAFTING_MATERIALS, COBBLESTONE, BLACKSTONE, COBBLED_DEEPSLATE);
        BuiltInRegistries.ITEM.bindTag(ItemTags.STONE_TOOL_MATERIALS, COBBLESTONE, BLACKSTONE, COBBLED_DEEPSLATE);
        BuiltInRegistries.ITEM.bindTag(ItemTags.COALS, COAL, CHARCOAL);
        // ARROWS holds only ARROW, unlike vanilla's tag, which also lists tipped and spectral
        // arrows.
        BuiltInRegistries.ITEM.bindTag(ItemTags.ARROWS, ARROW);
    }

    private Items() {
    }

    private static Item registerBlock(String name, Block block) {
        return register(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
