/*
 * Registers the companion entity type, its spawn egg and four single-stack tool items through
 * deferred registers, then attaches those registers to the mod event bus in the constructor.
 * Entries exist only as holders until the registry events fire, so each one is built inside a
 * supplier. The spawn egg's supplier calls COMPANION.get(), which works only after the entity type
 * has been registered. The constructor also adds listeners that give the companion its attributes,
 * place the items in creative tabs and hook up the chunk loader.
 */
package com.garnetec.aicompanion;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.CompanionChunkLoader;
import com.garnetec.aicompanion.item.CompanionManagerItem;
import com.garnetec.aicompanion.item.OrganizeAreaWandItem;
import com.garnetec.aicompanion.item.ProtectionWandItem;
import com.garnetec.aicompanion.item.StorageAreaWandItem;
import com.garnetec.aicompanion.menu.ModMenuTypes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The id here must equal MOD_ID, because the event subscribers in the other files name the mod
 * through that constant.
 */
@Mod("aicompanion")
public class AICompanionMod {
    /**
     * Namespace for every registry name below; StarterKitHandler and the client subscribers also
     * use it as their modid.
     */
    public static final String MOD_ID = "aicompanion";

    /**
     * 该 mod 的实体类型注册器
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, MOD_ID);

    /**
     * 该 mod 的物品注册器
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, MOD_ID);

    /**
     * 伙伴实体的注册项
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CompanionEntity>> COMPANION =
            ENTITY_TYPES.register("companion", () ->
                    EntityType.Builder.of(CompanionEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.95f)
                            .clientTrackingRange(10)
                            .build("companion"));

    /**
     * 伙伴刷怪蛋注册项
     */
    public static final DeferredHolder<Item, SpawnEggItem> COMPANION_SPAWN_EGG =
            ITEMS.register("companion_spawn_egg", () ->
                    new SpawnEggItem(COMPANION.get(), 0x2E86AB, 0xF4F1DE, new Item.Properties()));

    /**
     * Companion Manager 工具注册项。
     */
    public static final DeferredHolder<Item, CompanionManagerItem> COMPANION_MANAGER =
            ITEMS.register("companion_manager", () ->
                    new CompanionManagerItem(new Item.Properties().stacksTo(1)));

    /**
     * Protection Wand 工具注册项。
     */
    public static final DeferredHolder<Item, ProtectionWandItem> PROTECTION_WAND =
            ITEMS.register("protection_wand", () ->
                    new ProtectionWandItem(new Item.Properties().stacksTo(1)));

    /**
     * 储物区域标记棒注册项。
     */
    public static final DeferredHolder<Item, StorageAreaWandItem> STORAGE_AREA_WAND =
            ITEMS.register("storage_area_wand", () ->
                    new StorageAreaWandItem(new Item.Properties().stacksTo(1)));

    /**
     * 自动整理区域标记棒注册项。
     */
    public static final DeferredHolder<Item, OrganizeAreaWandItem> ORGANIZE_AREA_WAND =
            ITEMS.register("organize_area_wand", () ->
                    new OrganizeAreaWandItem(new Item.Properties().stacksTo(1)));

    /**
     * The registers must be attached during construction so their entries are filled when the
     * registry events fire; if they were attached later, the holders would stay unbound and get()
     * would fail.
     */
    public AICompanionMod(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
        ITEMS.register(modEventBus);
        // Menu types use the same bus; ClientModEvents binds a screen to
        // ModMenuTypes.COMPANION_MENU.
        ModMenuTypes.register(modEventBus);

        // A living entity type needs an attribute map before one can be spawned, and
        // registerAttributes supplies it.
        modEventBus.addListener(this::registerAttributes);
        modEventBus.addListener(this::addToCreativeTab);
        // CompanionChunkLoader::register is added as a mod-bus listener, and its parameter type
        // decides which event it receives.
        modEventBus.addListener(CompanionChunkLoader::register);
    }

    private void registerAttributes(EntityAttributeCreationEvent event) {
        // Builds the attribute map from CompanionEntity's builder and binds it to the now-resolved
        // entity type.
        event.put(COMPANION.get(), CompanionEntity.createAttributes().build());
    }

    /**
     * Runs once for each creative tab being built, so every check compares the tab key and an item
     * is added only to its matching tab.
     */
    private void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(COMPANION_SPAWN_EGG.get());
        }
        // The tab keys differ, so at most one of the two branches runs for any event.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            // The order of accept calls sets the order in which the tools appear in the tab.
            event.accept(COMPANION_MANAGER.get());
            event.accept(PROTECTION_WAND.get());
            event.accept(STORAGE_AREA_WAND.get());
            event.accept(ORGANIZE_AREA_WAND.get());
        }
    }
}
