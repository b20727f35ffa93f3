/*
 * Defines a payload with no fields that acts as a bare signal, told apart from other payloads only
 * by its type id.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SpawnCompanionPayload() implements CustomPacketPayload {

    public static final Type<SpawnCompanionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("aicompanion", "spawn_companion"));

    /**
     * The unit codec writes no bytes and decodes to this one instance, which works because all
     * instances of a record without components are equal.
     */
    public static final StreamCodec<ByteBuf, SpawnCompanionPayload> STREAM_CODEC =
            StreamCodec.unit(new SpawnCompanionPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
