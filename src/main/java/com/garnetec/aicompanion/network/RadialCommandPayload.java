/*
 * Defines a payload that sends one CommandIntent to an entity identified by its int network entity
 * id rather than by a UUID.
 */
package com.garnetec.aicompanion.network;

import com.garnetec.aicompanion.command.CommandIntent;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RadialCommandPayload(int targetEntityId, CommandIntent intent) implements CustomPacketPayload {
    public static final Type<RadialCommandPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "radial_command"));

    /**
     * The target id is a VarInt and the intent is its ordinal; decoding looks the ordinal up in
     * CommandIntent.values(), so the enum's declaration order is part of the wire format.
     */
    public static final StreamCodec<ByteBuf, RadialCommandPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    RadialCommandPayload::targetEntityId,
                    ByteBufCodecs.idMapper(id -> CommandIntent.values()[id], Enum::ordinal),
                    RadialCommandPayload::intent,
                    RadialCommandPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
