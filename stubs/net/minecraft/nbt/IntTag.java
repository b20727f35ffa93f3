// Stand-in for Minecraft's net.minecraft.nbt.IntTag, written for this project (aicompanion); not Mojang's code.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private IntTag(int data) {
        super(data);
    }

    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }
}
