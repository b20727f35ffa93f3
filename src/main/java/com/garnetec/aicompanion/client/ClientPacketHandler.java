/*
 * Receives three kinds of server payload and copies their data into the client caches. Each
 * handler wraps its work in enqueueWork, so the cache updates run on the main client thread
 * instead of the network thread that received the packet.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.network.CompanionListResponsePayload;
import com.garnetec.aicompanion.network.FuelListSyncPayload;
import com.garnetec.aicompanion.network.ProtectionAreaSyncPayload;
import com.garnetec.aicompanion.protection.ProtectionArea;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 伙伴相关数据包的客户端处理器，将数据包分发到客户端缓存。
 */
public final class ClientPacketHandler {
    private ClientPacketHandler() {
    }

    public static void handle(CompanionListResponsePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> CompanionListClientCache.update(payload.companions()));
    }

    public static void handle(FuelListSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFuelListCache.update(payload.fuels()));
    }

    public static void handle(ProtectionAreaSyncPayload payload, IPayloadContext context) {
        // Each area entry in the payload is rebuilt as a ProtectionArea from its min and max
        // corners, and toList gives the cache an unmodifiable list.
        context.enqueueWork(() -> ClientProtectionAreaCache.update(payload.pendingFlags(), payload.areas().stream()
                .map(area -> new ProtectionArea(area.min(), area.max()))
                .toList()));
    }
}
