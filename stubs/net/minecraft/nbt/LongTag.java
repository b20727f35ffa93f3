// Stand-in for Minecraft's net.minecraft.nbt.LongTag, written for this project (aicompanion); not Mojang's code.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private LongTag(long data) {
        super(data);
    }

    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }
}
