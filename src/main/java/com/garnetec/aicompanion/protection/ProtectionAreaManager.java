/*
 * Links server actions to clients for protection areas. It looks up the per-level saved data,
 * applies flag toggles, answers containment checks and sends full snapshots. Each toggle is
 * followed by a broadcast to the whole dimension, and the per-player sync uses the same snapshot
 * builder, so both kinds of client receive identical data.
 */
package com.garnetec.aicompanion.protection;

import com.garnetec.aicompanion.network.ProtectionAreaSyncPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ProtectionAreaManager {
    private ProtectionAreaManager() {
    }

    public static ProtectionAreaSavedData.ToggleResult toggleFlag(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        ProtectionAreaSavedData data = ProtectionAreaSavedData.get(level);
        ProtectionAreaSavedData.ToggleResult result = data.toggleFlag(player.getUUID(), pos);
        // The broadcast runs after every toggle, whatever the result, so all clients in this
        // dimension show or drop the flag at once.
        syncToDimension(level);
        return result;
    }

    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        return ProtectionAreaSavedData.get(level).isProtected(pos);
    }

    public static void syncToDimension(ServerLevel level) {
        PacketDistributor.sendToPlayersInDimension(level, buildPayload(level));
    }

    public static void syncToPlayer(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, buildPayload(player.serverLevel()));
    }

    /**
     * Rebuilds a full snapshot on each call rather than a delta: every pending flag position, plus
     * each area reduced to its min and max corners.
     */
    private static ProtectionAreaSyncPayload buildPayload(ServerLevel level) {
        ProtectionAreaSavedData data = ProtectionAreaSavedData.get(level);
        List<BlockPos> pending = data.getPendingFlags();
        List<ProtectionAreaSyncPayload.AreaData> areas = data.getConfirmedAreas().stream()
            .map(area -> new ProtectionAreaSyncPayload.AreaData(
                new BlockPos(area.minX(), area.minY(), area.minZ()),
                new BlockPos(area.maxX(), area.maxY(), area.maxZ())))
            .toList();
        return new ProtectionAreaSyncPayload(pending, areas);
    }
}
