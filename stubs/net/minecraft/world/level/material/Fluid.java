// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid kind (empty, water, lava and their flowing forms); registered in BuiltInRegistries.FLUID by Fluids. */
public class Fluid {
    private final boolean source;
    private final Supplier<BlockState> legacyBlock;
    private final FluidState defaultState;

    public Fluid(boolean source, Supplier<BlockState> legacyBlock) {
        this.source = source;
        this.legacyBlock = legacyBlock;
        this.defaultState = new FluidState(this, source ? 8 : 7);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSource(FluidState state) {
        return source;
    }

    public boolean isSame(Fluid other) {
        return other == this || Fluids.sameKind(this, other);
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.isInTag(tag, this);
    }

    BlockState legacyBlock() {
        return legacyBlock.get();
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
