/*
 * Defines a payload holding a whole list of item ids for a fuel list, sent as one length-prefixed
 * list.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FuelListSyncPayload(List<ResourceLocation> fuels) implements CustomPacketPayload {
    public static final Type<FuelListSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "fuel_list_sync"));

    /**
     * The list codec caps the list at 64 ids; a longer list fails to encode or decode.
     */
    public static final StreamCodec<ByteBuf, FuelListSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list(64)),
                    FuelListSyncPayload::fuels,
                    FuelListSyncPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
