package com.garnetec.aicompanion;

import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.StandinModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Test fixture: the mod loaded on the stand-in host as FML loads it, a server with a stone floor at y=63
 * (x, z in -8..20) and player actions from the start a player uses. Paths are planned inline (deterministic ticks).
 */
public final class TestWorld {
    static {
        // Set before the mod loads, so the property is already in place whenever the mod reads it.
        System.setProperty("aicompanion.pathing.inline", "true");
        try {
            // Each JVM gets a fresh temporary game directory, so config files the tests write,
            // such as hud.properties, start empty.
            FMLPaths.GAMEDIR.set(Files.createTempDirectory("aicompanion-test"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Runs once per JVM, without the client side. ClientTestWorld adds the client side on top
        // of this.
        StandinModLoader.load(AICompanionMod.class, false);
    }

    public final MinecraftServer server = new MinecraftServer();
    /**
     * Field order matters here: server is initialised before level reads its overworld.
     */
    public final ServerLevel level = server.overworld();

    public TestWorld() {
        // Both corners are inclusive: 29 × 29 = 841 stone blocks.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-8, 63, -8), new BlockPos(20, 63, 20))) {
            level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        }
    }

    /** Logs a new player in at (x, 64, z): PlayerLoggedInEvent fires. */
    public ServerPlayer login(String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), name);
        // y = 64 stands the player on the stone floor at y = 63.
        player.setPos(x, 64, z);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A tamed companion of the owner, as the manager's "add" makes it, moved to (x, 64, z). */
    public CompanionEntity companion(ServerPlayer owner, double x, double z) {
        CompanionEntity companion = CompanionEntity.spawnTamedForOwner(owner);
        companion.setPos(x, 64, z);
        return companion;
    }

    /** The client sends a payload to the server as this player: through its codec to the handler. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // true sends the payload client-to-server, so it goes through the codec as the real packet
        // does.
        NetworkRegistry.deliver(payload, true, player);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Everything the player has read (chat and overlay), resolved to plain text. */
    public static String read(ServerPlayer player) {
        StringBuilder sb = new StringBuilder();
        // Each message ends with '\n', so a single message reads as "text\n".
        player.messages.forEach(m -> sb.append(m.getString()).append('\n'));
        return sb.toString();
    }
}
