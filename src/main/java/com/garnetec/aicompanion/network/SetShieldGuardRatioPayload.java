/*
 * Defines a network payload that names an entity by UUID and carries one integer, written as the
 * UUID followed by a variable-length int and identified by its aicompanion-namespaced type id.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetShieldGuardRatioPayload(UUID targetId, int percent) implements CustomPacketPayload {

    public static final Type<SetShieldGuardRatioPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("aicompanion", "set_shield_guard_ratio"));

    /**
     * Argument order fixes the wire order: decoding reads the UUID, then the int, and hands both
     * to the record constructor.
     */
    public static final StreamCodec<ByteBuf, SetShieldGuardRatioPayload> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SetShieldGuardRatioPayload::targetId,
            ByteBufCodecs.VAR_INT, SetShieldGuardRatioPayload::percent,
            SetShieldGuardRatioPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
