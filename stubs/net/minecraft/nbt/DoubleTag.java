// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag, written for this project (aicompanion); not Mojang's code.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private DoubleTag(double data) {
        super(data);
    }

    /**
     * Always a new tag, unlike Minecraft, which hands back one shared tag for 0.0.
     */
    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }
}
