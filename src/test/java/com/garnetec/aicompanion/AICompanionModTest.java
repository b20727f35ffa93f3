/*
 * Loads the mod and checks that everything it declares shows up where the game looks for it: the
 * entity, item and menu registries, the companion's default attributes, creative tab contents, the
 * chunk ticket controller, payload counts and the client key mapping, renderer and screen
 * registrations.
 */
package com.garnetec.aicompanion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.garnetec.aicompanion.menu.ModMenuTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.StandinModLoader;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class AICompanionModTest {

    @Test
    void loaderRegistersEverythingTheModDeclares() {
        // Constructing TestWorld runs its static setup first, which sets the game directory and
        // loads the mod with false; the load here then passes true, as ClientTestWorld does.
        new TestWorld();
        StandinModLoader loader = StandinModLoader.load(AICompanionMod.class, true);

        assertEquals(AICompanionMod.COMPANION.get(),
                BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("aicompanion:companion")));
        for (String item : List.of("companion_spawn_egg", "companion_manager", "protection_wand", "storage_area_wand",
                "organize_area_wand")) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("aicompanion", item)), item);
        }
        assertEquals(ModMenuTypes.COMPANION_MENU.get(), BuiltInRegistries.MENU.get(ResourceLocation.parse("aicompanion:companion_menu")));

        AttributeSupplier attributes = DefaultAttributes.getSupplier(AICompanionMod.COMPANION.get());
        // MAX_HEALTH of 20 and FOLLOW_RANGE of 32 are exact, while MOVEMENT_SPEED is compared
        // within 1e-9 because 0.30 is not exactly representable.
        assertEquals(20.0, attributes.getBaseValue(Attributes.MAX_HEALTH));
        assertEquals(0.30, attributes.getBaseValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(32.0, attributes.getBaseValue(Attributes.FOLLOW_RANGE));

        // The spawn egg must be the only stack the mod puts into the SPAWN_EGGS tab.
        assertEquals(List.of(AICompanionMod.COMPANION_SPAWN_EGG.get()),
                loader.getCreativeTabEntries().get(CreativeModeTabs.SPAWN_EGGS).stream().map(ItemStack::getItem).toList());
        assertEquals(4, loader.getCreativeTabEntries().get(CreativeModeTabs.TOOLS_AND_UTILITIES).size());
        assertEquals("aicompanion:companion_work_mode", loader.getTicketControllers().get(0).id().toString());
        // Exact payload counts for each argument value, so registering or removing any payload
        // changes one of them and fails the test.
        assertEquals(13, NetworkRegistry.getPayloadIds(true).size());
        assertEquals(3, NetworkRegistry.getPayloadIds(false).size());

        // other tests may have made a fresh client since loading: its options get the mod's keys from the mod bus again
        Minecraft.resetInstance();
        loader.getModBus().post(new RegisterKeyMappingsEvent());
        assertTrue(List.of(Minecraft.getInstance().options.keyMappings).stream()
                .anyMatch(k -> k.getName().equals("key.aicompanion.radial_menu")));
        assertTrue(EntityRenderers.isRegistered(AICompanionMod.COMPANION.get()));
        assertTrue(MenuScreens.isRegistered(ModMenuTypes.COMPANION_MENU.get()));
        // Resetting again keeps this client and its key mappings from leaking into later tests.
        Minecraft.resetInstance();
    }
}
