package com.garnetec.aicompanion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class StarterKitHandlerTest {

    @Test
    void firstLoginGivesTheKitOnce() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.login("Steve", 0.5, 0.5);
        assertEquals(1, player.getInventory().countItem(AICompanionMod.COMPANION_MANAGER.get()));
        assertEquals(1, player.getInventory().countItem(AICompanionMod.ORGANIZE_AREA_WAND.get()));
        assertTrue(TestWorld.read(player).contains("starter"), TestWorld.read(player));
        int before = player.messages.size();
        world.server.getPlayerList().placeNewPlayer(player);
        assertEquals(1, player.getInventory().countItem(AICompanionMod.COMPANION_MANAGER.get()));
        assertEquals(before, player.messages.size());
    }
}
