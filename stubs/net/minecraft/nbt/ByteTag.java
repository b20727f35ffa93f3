// Stand-in for Minecraft's net.minecraft.nbt.ByteTag, written for this project (aicompanion); not Mojang's code.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private ByteTag(byte data) {
        super(data);
    }

    public static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }
}
