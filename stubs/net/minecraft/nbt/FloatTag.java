// Stand-in for Minecraft's net.minecraft.nbt.FloatTag, written for this project (aicompanion); not Mojang's code.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private FloatTag(float data) {
        super(data);
    }

    /**
     * Always a new tag, unlike Minecraft, which hands back one shared tag for 0.0f.
     */
    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }
}
