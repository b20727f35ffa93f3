// Stand-in for Minecraft's net.minecraft.nbt.ShortTag, written for this project (aicompanion); not Mojang's code.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private ShortTag(short data) {
        super(data);
    }

    public static ShortTag valueOf(short data) {
        return new ShortTag(data);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }
}
