/*
 * Registers the companion menu type under the aicompanion namespace; register must be given the
 * mod event bus, or the deferred entry is never created and COMPANION_MENU cannot be resolved by
 * CompanionMenu's constructor.
 */
package com.garnetec.aicompanion.menu;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenuTypes {
    private static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(BuiltInRegistries.MENU, "aicompanion");

    public static final DeferredHolder<MenuType<?>, MenuType<CompanionMenu>> COMPANION_MENU =
            MENU_TYPES.register("companion_menu", () -> IMenuTypeExtension.create((windowId, playerInventory, data) -> {
                // The opening data must start with the companion's entity id as a VarInt; the
                // client looks it up in its own level and throws if it is missing or not a
                // CompanionEntity.
                int entityId = data.readVarInt();
                Entity entity = playerInventory.player.level().getEntity(entityId);
                if (entity instanceof CompanionEntity companion) {
                    return new CompanionMenu(windowId, playerInventory, companion);
                }
                throw new IllegalStateException("Companion entity " + entityId + " not found on client");
            }));

    private ModMenuTypes() {
    }

    public static void register(IEventBus modEventBus) {
        MENU_TYPES.register(modEventBus);
    }
}
