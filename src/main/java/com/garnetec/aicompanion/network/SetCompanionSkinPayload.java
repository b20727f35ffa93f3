/*
 * Defines a payload that assigns a skin id string to the companion with the given UUID.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetCompanionSkinPayload(UUID targetId, String skinId) implements CustomPacketPayload {
    /**
     * Public so that CompanionListResponsePayload.Meta can reuse it, which keeps the skin id limit
     * the same in both payloads; longer ids fail to encode.
     */
    public static final int MAX_SKIN_ID_LENGTH = 96;

    public static final Type<SetCompanionSkinPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "set_companion_skin"));

    public static final StreamCodec<ByteBuf, SetCompanionSkinPayload> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    SetCompanionSkinPayload::targetId,
                    ByteBufCodecs.stringUtf8(MAX_SKIN_ID_LENGTH),
                    SetCompanionSkinPayload::skinId,
                    SetCompanionSkinPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
