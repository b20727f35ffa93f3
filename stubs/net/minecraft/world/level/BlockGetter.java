// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Something that answers block states, fluid states and block entities by position; with a ray cast over them. */
public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /** Walks the cells the segment from..to crosses, in order, and returns the first hit of a block or fluid shape. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        Direction missFace = Direction.getNearest(-dx, -dy, -dz);
        if (dx == 0 && dy == 0 && dz == 0) {
            return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
        }
        // Walks from the exact endpoint cells, while the game first stretches the segment by a
        // tiny margin at both ends, so rays starting or ending on a cell face can visit other
        // cells than in the game.
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        int cells = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
        for (int i = 0; i < cells; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            BlockHitResult blockHit = clipShape(context.getBlockShape(state, this, pos), from, to, pos);
            BlockHitResult fluidHit = clipShape(context.getFluidShape(getFluidState(pos), this, pos), from, to, pos);
            if (blockHit != null || fluidHit != null) {
                if (blockHit == null) return fluidHit;
                if (fluidHit == null) return blockHit;
                return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
            }
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
    }

    /** The nearest hit of the segment on the shape's boxes placed at pos, or null. */
    @Nullable
    static BlockHitResult clipShape(VoxelShape shape, Vec3 from, Vec3 to, BlockPos pos) {
        if (shape.isEmpty()) return null;
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos);
            // Tests and reports the start point itself; the game instead tests a point moved a
            // little along the ray and reports the hit there.
            if (box.contains(from)) {
                Direction face = Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z);
                return new BlockHitResult(from, face, pos, true);
            }
            Optional<Vec3> hit = box.clip(from, to);
            if (hit.isPresent()) {
                double d = from.distanceToSqr(hit.get());
                if (d < bestDist) {
                    bestDist = d;
                    best = new BlockHitResult(hit.get(), faceOf(box, hit.get(), to.x - from.x, to.y - from.y, to.z - from.z), pos, false);
                }
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 p, double dx, double dy, double dz) {
        double eps = 1.0E-7;
        if (dx > 0 && Math.abs(p.x - box.minX) < eps) return Direction.WEST;
        if (dx < 0 && Math.abs(p.x - box.maxX) < eps) return Direction.EAST;
        if (dy > 0 && Math.abs(p.y - box.minY) < eps) return Direction.DOWN;
        if (dy < 0 && Math.abs(p.y - box.maxY) < eps) return Direction.UP;
        if (dz > 0 && Math.abs(p.z - box.minZ) < eps) return Direction.NORTH;
        if (dz < 0 && Math.abs(p.z - box.maxZ) < eps) return Direction.SOUTH;
        return Direction.getNearest(-dx, -dy, -dz);
    }
}
