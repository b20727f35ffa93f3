/*
 * Declares a payload with no fields: its codec writes zero bytes, so the registered type id alone
 * carries the message.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CompanionListRequestPayload() implements CustomPacketPayload {
    public static final Type<CompanionListRequestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "companion_list_request"));

    /**
     * StreamCodec.unit always decodes to this one shared instance; records with no components are
     * all equal, so any instance encodes.
     */
    public static final StreamCodec<ByteBuf, CompanionListRequestPayload> STREAM_CODEC =
            StreamCodec.unit(new CompanionListRequestPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
