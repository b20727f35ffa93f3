// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(false, () -> Blocks.AIR.defaultBlockState()));
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(false, () -> Blocks.WATER.defaultBlockState()));
    public static final Fluid WATER = register("water", new Fluid(true, () -> Blocks.WATER.defaultBlockState()));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(false, () -> Blocks.LAVA.defaultBlockState()));
    public static final Fluid LAVA = register("lava", new Fluid(true, () -> Blocks.LAVA.defaultBlockState()));

    static {
        // Minecraft fills the water and lava fluid tags from data-pack tag files when tags load;
        // this stub binds them once, when the class initializes.
        BuiltInRegistries.FLUID.bindTag(FluidTags.WATER, WATER, FLOWING_WATER);
        BuiltInRegistries.FLUID.bindTag(FluidTags.LAVA, LAVA, FLOWING_LAVA);
    }

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }

    static boolean sameKind(Fluid a, Fluid b) {
        return (a == WATER || a == FLOWING_WATER) && (b == WATER || b == FLOWING_WATER)
                || (a == LAVA || a == FLOWING_LAVA) && (b == LAVA || b == FLOWING_LAVA);
    }
}
