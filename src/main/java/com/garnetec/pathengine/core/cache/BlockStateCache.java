/*
 * Turns a box of the world into one byte of flags per cell, so path planning can read block
 * properties away from the server thread. capture fills cells in Y, then Z, then X order, and
 * flags reads them back with the same layout, so the loop order and the index formula must change
 * together. Queries outside the box return 0, which reads as impassable, not standable and not
 * breakable.
 */
package com.garnetec.pathengine.core.cache;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * 経路計画用のブロック情報スナップショット(不変)。
 *
 * <p>サーバースレッドで {@link #capture} により箱の中の各セルの性質をフラグに落とし、
 * ワーカースレッドの A* はこの配列だけを読む。箱の外は「何も無い(通れず、立てず、掘れない)」扱い。</p>
 */
public final class BlockStateCache {

    /** 当たり判定が無く流体も無い(空気・草など)。 */
    public static final int PASSABLE = 1;
    /** 上面がしっかりしていて上に立てる。 */
    public static final int SOLID_TOP = 2;
    /** 水(当たり判定無し)。泳げる。 */
    public static final int WATER = 4;
    /** 溶岩。入らない・隣を掘らない。 */
    public static final int LAVA = 8;
    /** 空気でも流体でもなく、破壊不能でもない(ブロックエンティティ持ちは除く)。 */
    public static final int BREAKABLE = 16;

    private final int minX;
    private final int minY;
    private final int minZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final byte[] cells;

    /**
     * cells must hold sizeX * sizeY * sizeZ entries in the Y, Z, X layout that capture builds.
     */
    BlockStateCache(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ, byte[] cells) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = cells;
    }

    /** {@code center} を中心に水平 ±hRadius、垂直 ±vRadius の箱を取り込む。サーバースレッド専用。 */
    public static BlockStateCache capture(ServerLevel level, BlockPos center, int hRadius, int vRadius) {
        // hRadius 4 and vRadius 2 give a box 9 wide, 5 tall and 9 deep, 405 cells.
        int size = 2 * hRadius + 1;
        int height = 2 * vRadius + 1;
        byte[] cells = new byte[size * height * size];
        int i = 0;
        for (int y = center.getY() - vRadius; y <= center.getY() + vRadius; y++) {
            for (int z = center.getZ() - hRadius; z <= center.getZ() + hRadius; z++) {
                for (int x = center.getX() - hRadius; x <= center.getX() + hRadius; x++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // The five flags sum to at most 31, so every combination fits in a byte.
                    cells[i++] = (byte) flagsOf(level, pos, level.getBlockState(pos));
                }
            }
        }
        return new BlockStateCache(center.getX() - hRadius, center.getY() - vRadius, center.getZ() - hRadius,
            size, height, size, cells);
    }

    /** 実ブロックの性質をフラグに変換する(TerrainShapingHelper の判定と同じ基準)。 */
    static int flagsOf(ServerLevel level, BlockPos pos, BlockState state) {
        FluidState fluid = state.getFluidState();
        boolean noCollision = state.getCollisionShape(level, pos).isEmpty();
        int flags = 0;
        // Flags combine: water has no collision but holds a fluid, so it gets WATER, not PASSABLE;
        // a stone block gets SOLID_TOP and BREAKABLE.
        if (noCollision && fluid.isEmpty()) flags |= PASSABLE;
        if (state.isFaceSturdy(level, pos, Direction.UP)) flags |= SOLID_TOP;
        if (noCollision && fluid.is(FluidTags.WATER)) flags |= WATER;
        if (fluid.is(FluidTags.LAVA)) flags |= LAVA;
        // A destroy speed below zero marks unbreakable blocks such as bedrock. Any block with a
        // block entity, such as a chest, is also kept out of BREAKABLE.
        if (!state.isAir() && fluid.isEmpty() && state.getDestroySpeed(level, pos) >= 0
                && level.getBlockEntity(pos) == null) {
            flags |= BREAKABLE;
        }
        return flags;
    }

    public boolean contains(int x, int y, int z) {
        // Upper bounds are exclusive, since min plus size is one past the last captured cell.
        return x >= minX && y >= minY && z >= minZ
            && x < minX + sizeX && y < minY + sizeY && z < minZ + sizeZ;
    }

    /** セルのフラグ。箱の外は 0(通れず、立てず、掘れない)。 */
    public int flags(int x, int y, int z) {
        if (!contains(x, y, z)) return 0;
        // With sizeX and sizeZ 9, the cell at offset (2,1,3) from the minimum is at index
        // (1*9+3)*9+2 = 110.
        return cells[((y - minY) * sizeZ + (z - minZ)) * sizeX + (x - minX)];
    }

    public int flags(BlockPos pos) {
        return flags(pos.getX(), pos.getY(), pos.getZ());
    }

    public boolean has(BlockPos pos, int flag) {
        // True when any bit of flag is set, so flags ORed together ask whether any one of them
        // applies.
        return (flags(pos) & flag) != 0;
    }
}
