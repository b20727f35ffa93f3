package com.garnetec.pathengine.core.cache;

import java.util.Arrays;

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

    /** よく使う組み合わせ(テストで箱を埋める用)。 */
    public static final int AIR_CELL = PASSABLE;
    public static final int SOLID_CELL = SOLID_TOP | BREAKABLE;
    public static final int UNBREAKABLE_CELL = SOLID_TOP;

    private final int minX;
    private final int minY;
    private final int minZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final byte[] cells;

    private BlockStateCache(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ, byte[] cells) {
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
        Builder builder = new Builder(center.offset(-hRadius, -vRadius, -hRadius), center.offset(hRadius, vRadius, hRadius));
        for (int y = builder.minY; y < builder.minY + builder.sizeY; y++) {
            for (int z = builder.minZ; z < builder.minZ + builder.sizeZ; z++) {
                for (int x = builder.minX; x < builder.minX + builder.sizeX; x++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    builder.cells[builder.index(x, y, z)] = (byte) flagsOf(level, pos, level.getBlockState(pos));
                }
            }
        }
        return builder.build();
    }

    /** 実ブロックの性質をフラグに変換する(TerrainShapingHelper の判定と同じ基準)。 */
    static int flagsOf(ServerLevel level, BlockPos pos, BlockState state) {
        FluidState fluid = state.getFluidState();
        boolean noCollision = state.getCollisionShape(level, pos).isEmpty();
        int flags = 0;
        if (noCollision && fluid.isEmpty()) flags |= PASSABLE;
        if (state.isFaceSturdy(level, pos, Direction.UP)) flags |= SOLID_TOP;
        if (noCollision && fluid.is(FluidTags.WATER)) flags |= WATER;
        if (fluid.is(FluidTags.LAVA)) flags |= LAVA;
        if (!state.isAir() && fluid.isEmpty() && state.getDestroySpeed(level, pos) >= 0
                && level.getBlockEntity(pos) == null) {
            flags |= BREAKABLE;
        }
        return flags;
    }

    /** テストや合成用: 最小角と最大角(両端含む)の箱を空気で埋めたビルダー。 */
    public static Builder builder(BlockPos min, BlockPos max) {
        return new Builder(min, max);
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && y >= minY && z >= minZ
            && x < minX + sizeX && y < minY + sizeY && z < minZ + sizeZ;
    }

    /** セルのフラグ。箱の外は 0(通れず、立てず、掘れない)。 */
    public int flags(int x, int y, int z) {
        if (!contains(x, y, z)) return 0;
        return cells[((y - minY) * sizeZ + (z - minZ)) * sizeX + (x - minX)];
    }

    public int flags(BlockPos pos) {
        return flags(pos.getX(), pos.getY(), pos.getZ());
    }

    public boolean has(BlockPos pos, int flag) {
        return (flags(pos) & flag) != 0;
    }

    /** 箱を組み立てる可変ビルダー。{@link #build()} で不変のキャッシュになる。 */
    public static final class Builder {
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;
        private final byte[] cells;

        private Builder(BlockPos a, BlockPos b) {
            this.minX = Math.min(a.getX(), b.getX());
            this.minY = Math.min(a.getY(), b.getY());
            this.minZ = Math.min(a.getZ(), b.getZ());
            this.sizeX = Math.abs(a.getX() - b.getX()) + 1;
            this.sizeY = Math.abs(a.getY() - b.getY()) + 1;
            this.sizeZ = Math.abs(a.getZ() - b.getZ()) + 1;
            this.cells = new byte[sizeX * sizeY * sizeZ];
            Arrays.fill(cells, (byte) AIR_CELL);
        }

        private int index(int x, int y, int z) {
            return ((y - minY) * sizeZ + (z - minZ)) * sizeX + (x - minX);
        }

        /** 1 セルを設定する。箱の外は無視。 */
        public Builder set(BlockPos pos, int flags) {
            int x = pos.getX(), y = pos.getY(), z = pos.getZ();
            if (x >= minX && y >= minY && z >= minZ && x < minX + sizeX && y < minY + sizeY && z < minZ + sizeZ) {
                cells[index(x, y, z)] = (byte) flags;
            }
            return this;
        }

        /** 2 角(両端含む)の直方体を設定する。 */
        public Builder fill(BlockPos a, BlockPos b, int flags) {
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                    for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
                        set(new BlockPos(x, y, z), flags);
                    }
                }
            }
            return this;
        }

        public BlockStateCache build() {
            return new BlockStateCache(minX, minY, minZ, sizeX, sizeY, sizeZ, cells.clone());
        }
    }
}
