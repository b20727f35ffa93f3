/*
 * Defines a payload that names an entity by UUID and carries one integer radius, written as the
 * UUID followed by a variable-length int.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StartStorageWorkPayload(UUID targetId, int radius) implements CustomPacketPayload {

    public static final Type<StartStorageWorkPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("aicompanion", "start_storage_work"));

    /**
     * The codec puts no bounds on the radius, so the receiver gets exactly the int that was sent,
     * in UUID-then-radius order.
     */
    public static final StreamCodec<ByteBuf, StartStorageWorkPayload> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, StartStorageWorkPayload::targetId,
            ByteBufCodecs.VAR_INT, StartStorageWorkPayload::radius,
            StartStorageWorkPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
