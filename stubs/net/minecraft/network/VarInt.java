// Stand-in for Minecraft's net.minecraft.network.VarInt, written for this project (aicompanion); not Mojang's code.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** 7 bits per byte, low group first, high bit set while more bytes follow; at most 5 bytes. */
public final class VarInt {
    private static final int MAX_BYTES = 5;

    private VarInt() {
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            if (shift >= MAX_BYTES * 7) {
                throw new IllegalStateException("VarInt too big");
            }
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }
}
