/*
 * Defines a rename payload: the target entity's int id and the requested new name.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RenameCompanionPayload(int targetEntityId, String newName) implements CustomPacketPayload {
    /**
     * Name cap in characters, enforced by the string codec on both encode and decode; the list
     * response allows display names up to 64.
     */
    public static final int MAX_NAME_LENGTH = 32;

    public static final Type<RenameCompanionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "rename_companion"));

    public static final StreamCodec<ByteBuf, RenameCompanionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    RenameCompanionPayload::targetEntityId,
                    ByteBufCodecs.stringUtf8(MAX_NAME_LENGTH),
                    RenameCompanionPayload::newName,
                    RenameCompanionPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
