/*
 * Stores the latest pending flag positions and protection areas for the client to read. On update
 * both lists are replaced whole, and clear resets both to empty.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.protection.ProtectionArea;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * 保护区域与待定标记点的客户端缓存。
 */
public final class ClientProtectionAreaCache {
    private static volatile List<BlockPos> pendingFlags = List.of();
    private static volatile List<ProtectionArea> areas = List.of();

    private ClientProtectionAreaCache() {
    }

    /**
     * The lists are stored as given, without a copy; the two fields are written one after the
     * other.
     */
    public static void update(List<BlockPos> newPendingFlags, List<ProtectionArea> newAreas) {
        pendingFlags = newPendingFlags;
        areas = newAreas;
    }

    public static void clear() {
        pendingFlags = List.of();
        areas = List.of();
    }

    public static List<BlockPos> getPendingFlags() {
        return pendingFlags;
    }

    public static List<ProtectionArea> getAreas() {
        return areas;
    }
}
