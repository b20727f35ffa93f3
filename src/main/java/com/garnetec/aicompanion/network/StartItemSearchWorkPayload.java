/*
 * Defines a payload that names an entity by UUID and carries a short list of item id and count
 * pairs. It is encoded as the UUID followed by a length-prefixed list of entries, and each entry
 * holds a resource location and a variable-length int.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StartItemSearchWorkPayload(UUID targetId, List<Entry> entries) implements CustomPacketPayload {

    /**
     * Each entry goes on the wire as the item's resource location, then its count as a
     * variable-length int.
     */
    public record Entry(ResourceLocation itemId, int count) {
        public static final StreamCodec<ByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, Entry::itemId,
            ByteBufCodecs.VAR_INT,         Entry::count,
            Entry::new);
    }

    /**
     * The list codec uses this cap on both encode and decode, so a list longer than five entries
     * fails instead of being sent or read; senders must trim to this size.
     */
    public static final int MAX_ENTRIES = 5;

    public static final Type<StartItemSearchWorkPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("aicompanion", "start_item_search_work"));

    public static final StreamCodec<ByteBuf, StartItemSearchWorkPayload> STREAM_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, StartItemSearchWorkPayload::targetId,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)), StartItemSearchWorkPayload::entries,
            StartItemSearchWorkPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
