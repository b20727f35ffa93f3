/*
 * Serializes two independent lists: single pending flag positions, and areas given by a min and a
 * max corner. Each list is length-prefixed and decoded separately, so the two lists need not match
 * in size.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 保护区 pending flag 位置与矩形区域边界的服务端→客户端同步.
 */
public record ProtectionAreaSyncPayload(List<BlockPos> pendingFlags, List<AreaData> areas) implements CustomPacketPayload {
    /**
     * Applies to each list on its own, allowing up to 4096 flags and 4096 areas in one payload.
     */
    private static final int MAX_ENTRIES = 4096;
    public static final Type<ProtectionAreaSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "protection_area_sync"));

    /**
     * Flags are written before areas, and decoding reads them back in that same order.
     */
    public static final StreamCodec<ByteBuf, ProtectionAreaSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)),
                    ProtectionAreaSyncPayload::pendingFlags,
                    AreaData.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)),
                    ProtectionAreaSyncPayload::areas,
                    ProtectionAreaSyncPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Each area is two BlockPos values, each packed into one long by BlockPos.STREAM_CODEC, with
     * min written first and then max.
     */
    public record AreaData(BlockPos min, BlockPos max) {
        public static final StreamCodec<ByteBuf, AreaData> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC,
                        AreaData::min,
                        BlockPos.STREAM_CODEC,
                        AreaData::max,
                        AreaData::new
                );
    }
}
