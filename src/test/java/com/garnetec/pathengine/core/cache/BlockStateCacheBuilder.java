/*
 * Builds a BlockStateCache for tests from a box of flag bytes. The constructor sizes the box from
 * inclusive corners and marks every cell as air. set and fill then overwrite cells and return the
 * builder so calls can chain. build hands the cache a copy of the cells, so one builder can yield
 * several caches.
 */
package com.garnetec.pathengine.core.cache;

import java.util.Arrays;

import net.minecraft.core.BlockPos;

/** Test helper: a box of cells (corners inclusive) filled with air, set by hand, then built into a {@link BlockStateCache}. */
public final class BlockStateCacheBuilder {
    public static final int AIR_CELL = BlockStateCache.PASSABLE;
    /**
     * A cell with a solid top that can also be broken.
     */
    public static final int SOLID_CELL = BlockStateCache.SOLID_TOP | BlockStateCache.BREAKABLE;

    private final int minX;
    private final int minY;
    private final int minZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final byte[] cells;

    public BlockStateCacheBuilder(BlockPos min, BlockPos max) {
        this.minX = min.getX();
        this.minY = min.getY();
        this.minZ = min.getZ();
        this.sizeX = max.getX() - minX + 1;
        this.sizeY = max.getY() - minY + 1;
        this.sizeZ = max.getZ() - minZ + 1;
        // Inclusive corners add one to each size: min 0 and max 8 give 9 cells.
        this.cells = new byte[sizeX * sizeY * sizeZ];
        Arrays.fill(cells, (byte) AIR_CELL);
    }

    public BlockStateCacheBuilder set(BlockPos pos, int flags) {
        // The index runs y first, then z, then x. In a 9x3x5 box, (1,1,2) maps to (1*5+2)*9+1 =
        // 64. The position must lie inside the box, and flags are narrowed to a byte.
        cells[((pos.getY() - minY) * sizeZ + (pos.getZ() - minZ)) * sizeX + (pos.getX() - minX)] = (byte) flags;
        return this;
    }

    public BlockStateCacheBuilder fill(BlockPos min, BlockPos max, int flags) {
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) set(pos, flags);
        return this;
    }

    public BlockStateCache build() {
        // Because of the copy, later set or fill calls on this builder do not change caches that
        // were already built.
        return new BlockStateCache(minX, minY, minZ, sizeX, sizeY, sizeZ, cells.clone());
    }
}
