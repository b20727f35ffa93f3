/*
 * Binds the client-only visuals on the mod bus: CompanionRenderer for the companion entity type
 * and CompanionScreen for the companion menu type.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.menu.ModMenuTypes;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Dist.CLIENT means this class is loaded only on a client, so the renderer and screen classes are
 * never touched on a dedicated server.
 */
@EventBusSubscriber(modid = AICompanionMod.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModEvents {

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(AICompanionMod.COMPANION.get(), CompanionRenderer::new);
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // A new CompanionScreen is built each time the client opens a menu of this type.
        event.register(ModMenuTypes.COMPANION_MENU.get(),
                (menu, inventory, title) -> new CompanionScreen(menu, inventory, title));
    }
}
