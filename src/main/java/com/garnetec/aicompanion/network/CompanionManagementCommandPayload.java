/*
 * Defines a payload that names a companion by UUID and carries one CommandIntent for it. The
 * intent travels as its enum ordinal in a VarInt, and decoding indexes CommandIntent.values() with
 * that number.
 */
package com.garnetec.aicompanion.network;

import com.garnetec.aicompanion.command.CommandIntent;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CompanionManagementCommandPayload(UUID targetId, CommandIntent intent) implements CustomPacketPayload {
    public static final Type<CompanionManagementCommandPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "companion_management_command"));

    /**
     * Because the ordinal is the wire value, reordering or inserting CommandIntent constants
     * changes what existing numbers decode to, so both ends must share the same enum order.
     */
    public static final StreamCodec<ByteBuf, CompanionManagementCommandPayload> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    CompanionManagementCommandPayload::targetId,
                    ByteBufCodecs.idMapper(id -> CommandIntent.values()[id], Enum::ordinal),
                    CompanionManagementCommandPayload::intent,
                    CompanionManagementCommandPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
