/*
 * Checks the starter kit handed out on login: a first login gives one manager, the wands and one
 * chat message, a repeated login gives nothing more, and a player whose inventory is full gets the
 * kit dropped as item entities beside them.
 */
package com.garnetec.aicompanion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class StarterKitHandlerTest {

    @Test
    void firstLoginGivesTheKitOnce() {
        TestWorld world = new TestWorld();
        ServerPlayer player = world.login("Steve", 0.5, 0.5);
        assertEquals(1, player.getInventory().countItem(AICompanionMod.COMPANION_MANAGER.get()));
        assertEquals(1, player.getInventory().countItem(AICompanionMod.ORGANIZE_AREA_WAND.get()));
        assertEquals("You received the AI Companion starter kit: the Companion Manager and three wands.\n", TestWorld.read(player));
        // Message count before the repeated placeNewPlayer; it must not grow, and the manager
        // count must stay at 1.
        int before = player.messages.size();
        world.server.getPlayerList().placeNewPlayer(player);
        assertEquals(1, player.getInventory().countItem(AICompanionMod.COMPANION_MANAGER.get()));
        assertEquals(before, player.messages.size());
    }

    @Test
    void fullInventoryDropsTheKitAtThePlayer() {
        TestWorld world = new TestWorld();
        ServerPlayer player = new ServerPlayer(world.server, world.level, UUID.randomUUID(), "Alex");
        player.setPos(3.5, 64, 3.5);
        // Full cobblestone stacks in every main slot leave no room for any kit item.
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            player.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        }
        world.server.getPlayerList().placeNewPlayer(player);
        List<ItemEntity> dropped = world.level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(3));
        // Four dropped entities match the kit named in the message: the manager plus three wands.
        assertEquals(4, dropped.size());
        assertTrue(dropped.stream().anyMatch(e -> e.getItem().is(AICompanionMod.COMPANION_MANAGER.get())));
    }
}
