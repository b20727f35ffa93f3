// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid with its level (8 = source). */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return !isEmpty() && fluid.isSource(this);
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public float getOwnHeight() {
        return getAmount() / 9.0F;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    /** The block this fluid stands for (water -> water block, empty -> air). */
    public BlockState createLegacyBlock() {
        return fluid.legacyBlock();
    }

    @Override
    public String toString() {
        return fluid + "(" + amount + ")";
    }
}
