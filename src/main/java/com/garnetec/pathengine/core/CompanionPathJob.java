/*
 * Plans a companion's route with A* over foot cells, reading only a BlockStateCache snapshot so
 * that it can run as a Callable away from the game thread. call() seeds the open queue with the
 * start cell, repeatedly polls the lowest f = g + straight-line distance, and asks expand() and
 * tryHorizontalStep() for successors whose costs come from the constants below; add() links each
 * successor to its parent. Outdated queue entries are not removed but skipped on poll by comparing
 * against bestG. When a polled cell is inside the reach radius, or the budget or queue runs out,
 * toPath() walks the parent chain back to build the CompanionPath.
 */
package com.garnetec.pathengine.core;

import com.garnetec.pathengine.core.CompanionPathNode.NodeType;
import com.garnetec.pathengine.core.cache.BlockStateCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * スナップショット上の足元セルを状態とする A* 探索。ワーカースレッドで走り、キャッシュだけを読む。
 *
 * <p>一歩の種類: 歩行(1 段上り、{@value #MAX_DROP} 段までの飛び降り)、水泳、
 * 掘削({@code allowBreaking} 時のみ)、橋渡しと足場積み({@code allowPlacing} かつ不要ブロック所持時のみ)。
 * 溶岩には入らず、溶岩に接するブロックは掘らない。</p>
 *
 * <p>展開数が {@code maxExpansions} に達するか候補が尽きたら、ゴールに最も近いセルまでの
 * 部分経路を返す(それが開始セルなら [start] だけ)。</p>
 */
public final class CompanionPathJob implements Callable<CompanionPath> {

    /**
     * expand() tries heights dy = 1, 0, -1, -2, -3 in each of the four horizontal directions, so
     * each expansion tests up to 20 horizontal steps.
     */
    private static final int MAX_DROP = 3;
    // 歩行が常に最安になるよう、加工を伴う一歩は割高にする
    private static final double WALK_COST = 1.0D;
    /**
     * A three-block drop costs 1.0 + 3 * 0.5 = 2.5, still less than a bridge step (4.0).
     */
    private static final double FALL_COST_PER_BLOCK = 0.5D;
    private static final double SWIM_COST = 2.0D;
    /**
     * Charged per solid cell in the step's clearance: a level step through two solid cells costs
     * 1.0 + 2 * 3.0 = 7.0.
     */
    private static final double BREAK_COST_PER_BLOCK = 3.0D;
    private static final double BRIDGE_COST = 3.0D;
    private static final double PILLAR_COST = 4.0D;
    /** 掘りながら 1 段上がる一歩の上乗せ(同じ高さを掘り抜ける時はそちらを優先する)。 */
    private static final double RISING_DIG_PENALTY = 4.0D;

    private final BlockStateCache cache;
    private final BlockPos start;
    private final BlockPos goal;
    private final int maxExpansions;
    private final boolean hasJunkBlock;
    private final boolean allowPartialPath;
    private final boolean allowBreaking;
    private final boolean allowPlacing;
    /**
     * Kept squared so it compares directly with distSq(); a radius of 1.5 gives 2.25, which
     * accepts face and edge neighbours of the goal (distSq 1 and 2) but not corner ones (3).
     */
    private final double goalReachRadiusSq;

    public CompanionPathJob(BlockStateCache cache, BlockPos start, BlockPos goal, int maxExpansions,
            boolean hasJunkBlock, boolean allowPartialPath, boolean allowBreaking, boolean allowPlacing,
            double goalReachRadius) {
        this.cache = cache;
        this.start = start.immutable();
        this.goal = goal.immutable();
        this.maxExpansions = maxExpansions;
        this.hasJunkBlock = hasJunkBlock;
        this.allowPartialPath = allowPartialPath;
        this.allowBreaking = allowBreaking;
        this.allowPlacing = allowPlacing;
        this.goalReachRadiusSq = goalReachRadius * goalReachRadius;
    }

    /** 探索ノード。改善されたら新しいノードを積み直し、古い方は取り出し時に捨てる。 */
    private static final class Node {
        final BlockPos pos;
        final NodeType type;
        final Node parent;
        /**
         * Accumulated step cost from the start; f is fixed at creation, so an improved route must
         * be pushed as a new Node.
         */
        final double g;
        final double f;

        Node(BlockPos pos, NodeType type, Node parent, double g, double h) {
            this.pos = pos;
            this.type = type;
            this.parent = parent;
            this.g = g;
            this.f = g + h;
        }
    }

    @Override
    public CompanionPath call() throws InterruptedException {
        // bestG holds the cheapest g pushed so far per packed position, and closed holds cells
        // already expanded.
        Map<Long, Double> bestG = new HashMap<>();
        Set<Long> closed = new HashSet<>();
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble((Node n) -> n.f));

        // The start cell's own type becomes the first node of every returned path.
        NodeType startType = cache.has(start, BlockStateCache.WATER) ? NodeType.SWIM : NodeType.WALK;
        Node startNode = new Node(start, startType, null, 0.0D, heuristic(start));
        open.add(startNode);
        bestG.put(key(start), 0.0D);
        Node nearest = startNode;
        // nearest starts at the start node, so a search that finds nothing better yields the
        // single-node partial path.
        long nearestDist = distSq(start);

        int expansions = 0;
        List<Node> successors = new ArrayList<>();
        // With maxExpansions at 0 the loop never runs and the result depends only on the start
        // cell.
        while (!open.isEmpty() && expansions < maxExpansions) {
            // Checked when expansions is a multiple of 64; an interrupt of the running thread ends
            // the search with InterruptedException instead of a path.
            if ((expansions & 63) == 0 && Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("path job cancelled");
            }
            Node current = open.poll();
            long currentKey = key(current.pos);
            // An entry whose g exceeds the recorded best is an outdated copy of a cell pushed
            // again more cheaply; bestG always has the key because every pushed node was recorded.
            if (closed.contains(currentKey) || current.g > bestG.get(currentKey)) {
                continue;
            }
            closed.add(currentKey);
            expansions++;
            // The goal test happens on poll, so the path ends at the first expanded cell within
            // the radius, not at the first one discovered.
            if (distSq(current.pos) <= goalReachRadiusSq) {
                return toPath(current, true);
            }

            successors.clear();
            expand(current, successors);
            for (Node next : successors) {
                long nextKey = key(next.pos);
                Double known = bestG.get(nextKey);
                // Drops a successor that is already expanded or that some earlier route reached at
                // equal or lower cost.
                if (closed.contains(nextKey) || (known != null && known <= next.g)) {
                    continue;
                }
                bestG.put(nextKey, next.g);
                open.add(next);
                long d = distSq(next.pos);
                // Updated on push rather than on poll, so a partial path may end at a cell that
                // was never expanded; among equally close cells the cheaper one wins.
                if (d < nearestDist || (d == nearestDist && next.g < nearest.g)) {
                    nearest = next;
                    nearestDist = d;
                }
            }
        }
        // 予算切れ: 見つけた中でゴールに最も近いセルまで(到達圏内まで見つけていればそれは到達扱い)
        boolean reached = nearestDist <= goalReachRadiusSq;
        // Without a reached goal and with partial paths disallowed the caller gets an empty path.
        return reached || allowPartialPath ? toPath(nearest, reached) : CompanionPath.empty();
    }

    // ----- 近傍生成 ----- //

    private void expand(Node current, List<Node> out) {
        BlockPos from = current.pos;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int dy = 1; dy >= -MAX_DROP; dy--) {
                tryHorizontalStep(current, from.offset(dir.getStepX(), dy, dir.getStepZ()), dy, out);
            }
        }
        // From water only the extra vertical swim moves are offered; pillaring and shaft digging
        // need a dry start cell.
        if (cache.has(from, BlockStateCache.WATER)) {
            // 水中は上下にも泳げる
            if (cache.has(from.above(), BlockStateCache.WATER)) add(out, current, from.above(), NodeType.SWIM, SWIM_COST);
            if (cache.has(from.below(), BlockStateCache.WATER)) add(out, current, from.below(), NodeType.SWIM, SWIM_COST);
            return;
        }
        // 足場積み: 頭上 2 セルが空いていれば足元に置いて 1 段上がる
        if (allowPlacing && hasJunkBlock
                && cache.has(from.above(), BlockStateCache.PASSABLE)
                && cache.has(from.above().above(), BlockStateCache.PASSABLE)) {
            // Both cells above must be passable because the companion's feet move into the first
            // and its head into the second.
            add(out, current, from.above(), NodeType.PILLAR_UP, WALK_COST + PILLAR_COST);
        }
        // 縦穴: 真下を掘り、その下に立てるなら 1 段下りる
        BlockPos below = from.below();
        // The cell under the dug block must have a solid top so the companion lands there rather
        // than falling further.
        if (allowBreaking && cache.has(below, BlockStateCache.BREAKABLE) && isSafeToDig(below)
                && cache.has(below.below(), BlockStateCache.SOLID_TOP)) {
            add(out, current, below, NodeType.DESCEND_SHAFT, WALK_COST + BREAK_COST_PER_BLOCK);
        }
    }

    private void tryHorizontalStep(Node current, BlockPos to, int dy, List<Node> out) {
        int broken = 0;
        // Cells come from the shared clearance shape: a level step checks two cells, a one-block
        // climb three (including the head cell above the start), and a drop of k blocks k + 2.
        // Passable or water cells are free; any other cell must be breakable and away from lava,
        // otherwise the step is abandoned.
        for (BlockPos cell : CompanionPathNode.clearance(current.pos, to)) {
            int flags = cache.flags(cell);
            if ((flags & (BlockStateCache.PASSABLE | BlockStateCache.WATER)) != 0) {
                continue;
            }
            if (!allowBreaking || (flags & BlockStateCache.BREAKABLE) == 0 || !isSafeToDig(cell)) {
                return;
            }
            broken++;
        }
        boolean waterTarget = cache.has(to, BlockStateCache.WATER);
        boolean floor = cache.has(to.below(), BlockStateCache.SOLID_TOP);
        // Falling adds cost only for drops; climbing one block costs the same as a level walk.
        double fall = dy < 0 ? -dy * FALL_COST_PER_BLOCK : 0.0D;
        if (broken > 0) {
            // 掘りながらの飛び降りや水中への掘り進みはしない
            if (dy < -1 || waterTarget || !floor) return;
            add(out, current, to, dy < 0 ? NodeType.DESCEND_STAIRCASE : NodeType.BREAK,
                WALK_COST + BREAK_COST_PER_BLOCK * broken + (dy > 0 ? RISING_DIG_PENALTY : 0.0D));
        } else if (waterTarget) {
            // A water target takes the swim cost plus any drop, with no floor needed.
            add(out, current, to, NodeType.SWIM, SWIM_COST + fall);
        } else if (floor) {
            // Walking needs only a solid top under the target; when no floor exists the level step
            // may still become a bridge.
            add(out, current, to, NodeType.WALK, WALK_COST + fall);
        } else if (dy == 0 && allowPlacing && hasJunkBlock && cache.has(to.below(), BlockStateCache.PASSABLE)) {
            // 1 マスの穴は足元に置いて渡る(水・溶岩の上には置かない)
            add(out, current, to, NodeType.BRIDGE, WALK_COST + BRIDGE_COST);
        }
    }

    /** 掘ると溶岩が流れ込むセル(6 方向のどこかが溶岩)は掘らない。 */
    private boolean isSafeToDig(BlockPos cell) {
        // All six neighbours are checked, so a block with lava above, below or beside it is
        // refused, and so is a lava cell itself.
        for (Direction d : Direction.values()) {
            if (cache.has(cell.relative(d), BlockStateCache.LAVA)) return false;
        }
        return !cache.has(cell, BlockStateCache.LAVA);
    }

    private void add(List<Node> out, Node parent, BlockPos pos, NodeType type, double cost) {
        // g accumulates from the parent, while h is computed fresh for the new position.
        out.add(new Node(pos, type, parent, parent.g + cost, heuristic(pos)));
    }

    // ----- 補助 ----- //

    private double heuristic(BlockPos pos) {
        // Straight-line distance to the goal, using the same squared distance that the reach test
        // and nearest tracking use.
        return Math.sqrt(distSq(pos));
    }

    private long distSq(BlockPos pos) {
        // Differences are taken as long so the squares and their sum cannot overflow int.
        long dx = pos.getX() - goal.getX();
        long dy = pos.getY() - goal.getY();
        long dz = pos.getZ() - goal.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static long key(BlockPos pos) {
        // Packs x into bits 38 to 63, z into bits 12 to 37 and y into bits 0 to 11, each masked as
        // two's complement; keys stay distinct only while x and z fit in 26 bits and y spans fewer
        // than 4096 values, e.g. y = -64 becomes 4032.
        return ((long) (pos.getX() & 0x3FFFFFF) << 38) | ((long) (pos.getZ() & 0x3FFFFFF) << 12) | (pos.getY() & 0xFFF);
    }

    private static CompanionPath toPath(Node end, boolean reachedGoal) {
        List<CompanionPathNode> nodes = new ArrayList<>();
        // The chain runs from the end cell back to the start node, whose parent is null; reversing
        // puts the start first.
        for (Node n = end; n != null; n = n.parent) {
            nodes.add(new CompanionPathNode(n.pos, n.type));
        }
        Collections.reverse(nodes);
        return new CompanionPath(nodes, reachedGoal);
    }
}
