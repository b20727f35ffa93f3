/*
 * Checks the server's fuel list from end to end. Edits go out from the client as
 * EditFuelListPayload and the server answers the player in chat. Accepted changes reach
 * ClientFuelListCache and raise its version. A second test stops the server and builds a new one
 * from the same world save. Each test gets a fresh TestWorld and player from the field
 * initialisers, but the client singleton is static and is reset after each test.
 */
package com.garnetec.aicompanion.smelt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.client.ClientFuelListCache;
import com.garnetec.aicompanion.network.EditFuelListPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FuelListSavedDataTest {
    private static final ResourceLocation COAL = ResourceLocation.parse("minecraft:coal");
    private static final ResourceLocation CHARCOAL = ResourceLocation.parse("minecraft:charcoal");
    private static final ResourceLocation PLANKS = ResourceLocation.parse("minecraft:oak_planks");

    private final TestWorld world = new TestWorld();
    private final ServerPlayer player = world.login("Steve", 0.5, 0.5);

    @AfterEach
    void leave() {
        // Without this, the client joined in one test would carry into the next, because
        // getInstance keeps a single static instance.
        Minecraft.resetInstance();
    }

    private String edit(String id, boolean add) {
        // Cleared first so that read returns only the reply to this one edit.
        player.messages.clear();
        PacketDistributor.sendToServer(new EditFuelListPayload(ResourceLocation.parse(id), add));
        return TestWorld.read(player);
    }

    @Test
    void editsAddRemoveAndRefuseThenSyncToPlayers() {
        Minecraft.getInstance().joinWorld(player);
        FuelListSavedData fuels = FuelListSavedData.get(world.server);
        // A new world starts with charcoal and then coal, in that order.
        assertEquals(List.of(CHARCOAL, COAL), fuels.getFuels());
        int version = ClientFuelListCache.getVersion();

        assertTrue(edit("minecraft:oak_planks", true).contains("燃料に Oak Planks を追加しました"));
        assertEquals(List.of(CHARCOAL, COAL, PLANKS), fuels.getFuels());
        assertEquals(List.of(CHARCOAL, COAL, PLANKS), ClientFuelListCache.getFuels());
        // One accepted edit raises the client version by exactly one.
        assertEquals(version + 1, ClientFuelListCache.getVersion());

        assertTrue(edit("minecraft:coal", false).contains("Coal を燃料から外しました"));
        assertEquals(List.of(CHARCOAL, PLANKS), ClientFuelListCache.getFuels());

        assertTrue(edit("minecraft:stone", true).contains("それは燃料として使えません"));
        // Planks is already listed, so adding it a second time is refused.
        assertTrue(edit("minecraft:oak_planks", true).contains("追加できませんでした(登録済みか上限)"));
        assertTrue(edit("minecraft:coal", false).contains("そのアイテムは登録されていません"));
        assertTrue(edit("minecraft:no_such_item", true).contains("そのアイテムは見つかりません"));
        assertEquals(List.of(CHARCOAL, PLANKS), fuels.getFuels());
        // Only the two accepted edits raised the version; the four refused ones left it as it was.
        assertEquals(version + 2, ClientFuelListCache.getVersion());
    }

    @Test
    void fuelListSurvivesASaveAndReload() {
        FuelListSavedData fuels = FuelListSavedData.get(world.server);
        fuels.remove(COAL);
        fuels.add(PLANKS);
        // The list must outlive this stop, because the new server below is built from the same
        // world save.
        world.server.stopServer();

        MinecraftServer reloaded = new MinecraftServer(world.server.getWorldSave());
        // Removing coal and then appending planks gives charcoal followed by planks, and that
        // order holds after the reload.
        assertEquals(List.of(CHARCOAL, PLANKS), FuelListSavedData.get(reloaded).getFuels());
    }
}
