/*
 * Defines a payload carrying one item id and a boolean flag that together describe a single change
 * to a fuel list.
 */
package com.garnetec.aicompanion.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EditFuelListPayload(ResourceLocation itemId, boolean add) implements CustomPacketPayload {
    public static final Type<EditFuelListPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("aicompanion", "edit_fuel_list"));

    /**
     * Layout is the namespaced item id string followed by one byte for add.
     */
    public static final StreamCodec<ByteBuf, EditFuelListPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC,
                    EditFuelListPayload::itemId,
                    ByteBufCodecs.BOOL,
                    EditFuelListPayload::add,
                    EditFuelListPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
