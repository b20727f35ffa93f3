/*
 * Defines a craft order payload naming a target companion by UUID, the item by resource location,
 * a count and a display label, serialized in that field order.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CraftOrderPayload(UUID targetId, ResourceLocation itemId, int count, String label) implements CustomPacketPayload {
    /**
     * The codec writes count as a plain VarInt without consulting this constant.
     */
    public static final int MAX_COUNT = 64;
    /**
     * Caps label at 64 characters in both encoding and decoding.
     */
    private static final int MAX_LABEL_LENGTH = 64;

    public static final Type<CraftOrderPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "craft_order"));

    public static final StreamCodec<ByteBuf, CraftOrderPayload> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    CraftOrderPayload::targetId,
                    ResourceLocation.STREAM_CODEC,
                    CraftOrderPayload::itemId,
                    ByteBufCodecs.VAR_INT,
                    CraftOrderPayload::count,
                    ByteBufCodecs.stringUtf8(MAX_LABEL_LENGTH),
                    CraftOrderPayload::label,
                    CraftOrderPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
