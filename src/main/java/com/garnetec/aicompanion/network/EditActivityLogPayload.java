/*
 * Defines a payload that points at one activity log entry of one companion: the companion by UUID
 * and the entry by an int id.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EditActivityLogPayload(UUID targetId, int entryId) implements CustomPacketPayload {
    public static final Type<EditActivityLogPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "edit_activity_log"));

    /**
     * entryId is written as a VarInt, the same encoding LogEntry.id uses in
     * CompanionListResponsePayload, so ids up to 127 take one byte and negative ids take five.
     */
    public static final StreamCodec<ByteBuf, EditActivityLogPayload> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    EditActivityLogPayload::targetId,
                    ByteBufCodecs.VAR_INT,
                    EditActivityLogPayload::entryId,
                    EditActivityLogPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
