/*
 * Holds a protected area as two corner blocks in any order and derives inclusive per-axis bounds.
 * It offers a corner test, an inclusive containment test, and a box for drawing one block wider on
 * each max side.
 */
package com.garnetec.aicompanion.protection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public record ProtectionArea(BlockPos pointA, BlockPos pointB) {

    public int minX() { return Math.min(pointA.getX(), pointB.getX()); }
    public int minY() { return Math.min(pointA.getY(), pointB.getY()); }
    public int minZ() { return Math.min(pointA.getZ(), pointB.getZ()); }
    public int maxX() { return Math.max(pointA.getX(), pointB.getX()); }
    public int maxY() { return Math.max(pointA.getY(), pointB.getY()); }
    public int maxZ() { return Math.max(pointA.getZ(), pointB.getZ()); }

    public boolean matchesCorner(BlockPos pos) {
        return pointA.equals(pos) || pointB.equals(pos);
    }

    public boolean contains(BlockPos pos) {
        // Both ends are inside: for corners (0,0,0) and (2,5,2), (2,5,2) is contained and (3,5,2)
        // is not.
        return pos.getX() >= minX() && pos.getX() <= maxX()
            && pos.getY() >= minY() && pos.getY() <= maxY()
            && pos.getZ() >= minZ() && pos.getZ() <= maxZ();
    }

    public AABB footprintAabb() {
        // The +1 on each max covers the full last block, so the box matches exactly the cells
        // contains accepts.
        return new AABB(minX(), minY(), minZ(), maxX() + 1, maxY() + 1, maxZ() + 1);
    }
}
