// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads between the two sides of the one JVM: through the payload's STREAM_CODEC, then to the other side's
 * handler. A client-bound payload reaches a player only if that player is the client's (same UUID); others have no client here.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        NetworkRegistry.checkRegistered(payload, true);
        Player client = NetworkRegistry.getClientPlayer();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (client == null || server == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: not connected");
        }
        ServerPlayer sender = server.getPlayerList().getPlayer(client.getUUID());
        if (sender == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + ": the client's player is not on the server");
        }
        NetworkRegistry.deliver(payload, true, sender);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.checkRegistered(payload, false);
        Player client = NetworkRegistry.getClientPlayer();
        if (client != null && client.getUUID().equals(player.getUUID())) {
            NetworkRegistry.deliver(payload, false, client);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to all players: no server is running");
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendToPlayer(player, payload);
        }
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload) {
        for (Player player : level.players()) {
            if (player instanceof ServerPlayer serverPlayer) {
                sendToPlayer(serverPlayer, payload);
            }
        }
    }
}
