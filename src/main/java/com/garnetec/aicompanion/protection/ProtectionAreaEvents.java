/*
 * Sends the current protection flag and area snapshot to a player when they log in and when they
 * change dimension, so their client holds the data for the level they are now in.
 */
package com.garnetec.aicompanion.protection;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "aicompanion")
public final class ProtectionAreaEvents {
    private ProtectionAreaEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match limits syncing to server-side players, the only ones with a connection
        // to send on.
        if (event.getEntity() instanceof ServerPlayer player) {
            ProtectionAreaManager.syncToPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ProtectionAreaManager.syncToPlayer(player);
        }
    }
}
