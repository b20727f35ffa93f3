// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** One block position of a path. */
public class Node {
    public final int x;
    public final int y;
    public final int z;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos asBlockPos() {
        return new BlockPos(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node n && n.x == x && n.y == y && n.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }
}
