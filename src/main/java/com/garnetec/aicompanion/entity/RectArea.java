/*
 * Holds an area as two clicked corner blocks in either order. It derives inclusive per-axis bounds
 * from them, a corner test, and a box for drawing.
 */
package com.garnetec.aicompanion.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * 杖で指定する矩形エリア。クリックした2点をそのまま持つ(順不同)。
 * min/max は両端を含む。
 */
public record RectArea(BlockPos pointA, BlockPos pointB) {

    /**
     * Bounds are computed on each call. Corners (5,64,2) and (1,70,9) give min (1,64,2) and max
     * (5,70,9), whichever one was clicked first.
     */
    public int minX() { return Math.min(pointA.getX(), pointB.getX()); }
    public int minY() { return Math.min(pointA.getY(), pointB.getY()); }
    public int minZ() { return Math.min(pointA.getZ(), pointB.getZ()); }
    public int maxX() { return Math.max(pointA.getX(), pointB.getX()); }
    public int maxY() { return Math.max(pointA.getY(), pointB.getY()); }
    public int maxZ() { return Math.max(pointA.getZ(), pointB.getZ()); }

    /** 指定座標がエリアの隅(クリックした2点のどちらか)か。 */
    public boolean matchesCorner(BlockPos pos) {
        return pointA.equals(pos) || pointB.equals(pos);
    }

    /** 描画用の外枠(max側はブロック1つ分広げる)。 */
    public AABB footprintAabb() {
        // Adding 1 to each max covers the whole last block, so a one-block area at (0,0,0) yields
        // a box from 0 to 1 on every axis.
        return new AABB(minX(), minY(), minZ(), maxX() + 1, maxY() + 1, maxZ() + 1);
    }
}
