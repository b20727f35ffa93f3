// Stand-in for Minecraft's net.minecraft.world.Containers, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Spills a container's stacks into the world as item entities. */
public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        dropContents(level, pos.getX(), pos.getY(), pos.getZ(), container);
    }

    public static void dropContents(Level level, Entity entity, Container container) {
        dropContents(level, entity.getX(), entity.getY(), entity.getZ(), container);
    }

    private static void dropContents(Level level, double x, double y, double z, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                dropItemStack(level, x, y, z, stack.copy());
                container.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Adds the whole stack as one item entity with no motion; Minecraft's splits it into several
     * smaller item entities, each given a small random velocity.
     */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide) return;
        double px = x + 0.25 + level.random.nextDouble() * 0.5;
        double py = y + 0.25 + level.random.nextDouble() * 0.5;
        double pz = z + 0.25 + level.random.nextDouble() * 0.5;
        level.addFreshEntity(new ItemEntity(level, px, py, pz, stack));
    }
}
