// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.GroundPathNavigation, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

// A* over standing cells (two free cells above a floor that blocks motion, or water): four horizontal moves, a step up of
// one block (a jump), drops of up to three blocks, swimming through water when the mob can float. Lava is avoided.
// When the target cannot be reached within the budget the path leads to the explored cell closest to it.
public class GroundPathNavigation extends PathNavigation {
    /**
     * Minecraft's walk evaluator also tries diagonal moves; this stub steps only along the four
     * axes, so its paths zigzag and cost more.
     */
    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Minecraft takes the drop limit from the mob's getMaxFallDistance, which can exceed three;
     * this stub fixes it at three blocks.
     */
    private static final int MAX_DROP = 3;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected Path findPath(BlockPos target, int accuracy) {
        BlockPos start = mob.blockPosition();
        if (!isStandable(start) && isStandable(start.above())) {
            start = start.above();
        }
        // Minecraft sizes the node budget as follow range times 16 with no floor; this stub adds a
        // minimum of 64 visited cells.
        int budget = Math.max(64, (int) (mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0));
        double reachSqr = (double) accuracy * accuracy;
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>();
        PriorityQueue<Object[]> open = new PriorityQueue<>((a, b) -> Double.compare((double) a[1], (double) b[1]));
        cost.put(start, 0.0);
        open.add(new Object[] {start, heuristic(start, target)});
        BlockPos best = start;
        double bestDistance = start.distSqr(target);
        boolean reached = start.distSqr(target) <= reachSqr;
        int visited = 0;
        while (!open.isEmpty() && !reached && visited < budget) {
            Object[] entry = open.poll();
            BlockPos current = (BlockPos) entry[0];
            visited++;
            double d = current.distSqr(target);
            if (d < bestDistance) {
                bestDistance = d;
                best = current;
            }
            if (d <= reachSqr) {
                best = current;
                reached = true;
                break;
            }
            double currentCost = cost.get(current);
            for (int[] dir : DIRECTIONS) {
                BlockPos next = neighbour(current, dir[0], dir[1]);
                if (next == null) {
                    continue;
                }
                double stepCost = 1.0 + Math.abs(next.getY() - current.getY()) + (isWater(next) ? 1.0 : 0.0);
                double newCost = currentCost + stepCost;
                Double known = cost.get(next);
                if (known == null || newCost < known) {
                    cost.put(next, newCost);
                    cameFrom.put(next, current);
                    open.add(new Object[] {next, newCost + heuristic(next, target)});
                }
            }
            if (canFloat && isWater(current)) {
                for (BlockPos vertical : new BlockPos[] {current.above(), current.below()}) {
                    if (isStandable(vertical) || isWater(vertical) && isFree(vertical)) {
                        double newCost = currentCost + 2.0;
                        Double known = cost.get(vertical);
                        if (known == null || newCost < known) {
                            cost.put(vertical, newCost);
                            cameFrom.put(vertical, current);
                            open.add(new Object[] {vertical, newCost + heuristic(vertical, target)});
                        }
                    }
                }
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (BlockPos at = best; at != null; at = cameFrom.get(at)) {
            nodes.add(new Node(at.getX(), at.getY(), at.getZ()));
        }
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }

    private static double heuristic(BlockPos from, BlockPos to) {
        return Math.sqrt(from.distSqr(to));
    }

    private BlockPos neighbour(BlockPos from, int dx, int dz) {
        BlockPos side = from.offset(dx, 0, dz);
        if (isStandable(side)) {
            return side;
        }
        if (blocks(side)) {
            BlockPos up = side.above();
            return isStandable(up) && isFree(from.above(2)) ? up : null;
        }
        if (!isFree(side)) {
            return null;
        }
        BlockPos down = side;
        for (int i = 0; i < MAX_DROP; i++) {
            down = down.below();
            if (blocks(down)) {
                return null;
            }
            if (isStandable(down)) {
                return down;
            }
        }
        return null;
    }

    private boolean blocks(BlockPos pos) {
        return level.getBlockState(pos).blocksMotion();
    }

    private boolean isFree(BlockPos pos) {
        return !blocks(pos) && !isLava(pos);
    }

    private boolean isLava(BlockPos pos) {
        FluidState fluid = level.getFluidState(pos);
        return !fluid.isEmpty() && !fluid.is(net.minecraft.tags.FluidTags.WATER);
    }

    private boolean isWater(BlockPos pos) {
        return level.getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER);
    }

    private boolean isStandable(BlockPos pos) {
        if (!isFree(pos) || !isFree(pos.above())) {
            return false;
        }
        BlockState floor = level.getBlockState(pos.below());
        return floor.blocksMotion() || isWater(pos) || canFloat && isWater(pos.below());
    }
}
