/*
 * Holds the latest fuel item ids sent by the server for the client to read, along with a counter
 * that goes up only when the list actually changes, so readers can compare versions to know when
 * to rebuild.
 */
package com.garnetec.aicompanion.client;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * 从服务端接收到的可作燃料物品列表的客户端缓存。
 * 只缓存资源位置而非物品栈。
 */
public final class ClientFuelListCache {
    private static volatile List<ResourceLocation> fuels = List.of();
    private static volatile int version = 0;

    private ClientFuelListCache() {}

    public static void update(List<ResourceLocation> newFuels) {
        // An equal list is ignored, so the version does not move on repeated syncs.
        if (newFuels.equals(fuels)) {
            return;
        }
        fuels = List.copyOf(newFuels);
        version++;
    }

    public static List<ResourceLocation> getFuels() {
        return fuels;
    }

    public static int getVersion() {
        return version;
    }
}
