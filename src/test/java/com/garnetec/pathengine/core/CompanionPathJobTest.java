/*
 * Runs CompanionPathJob synchronously over small hand-built block boxes and checks the path it
 * returns. floor lays stone at y=0 with air above, and the tests add walls or lava with fill and
 * set. plan builds the cache and calls the job on the test thread, and positions and types turn
 * the nodes into lists to compare. The cases cover a straight walk, digging against detouring
 * against a partial path, keeping clear of lava, and the expansion budget cutting the search
 * short.
 */
package com.garnetec.pathengine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.pathengine.core.CompanionPathNode.NodeType;
import com.garnetec.pathengine.core.cache.BlockStateCache;
import com.garnetec.pathengine.core.cache.BlockStateCacheBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class CompanionPathJobTest {

    /** A floor of stone at y=0 under air, the box's ends and sides closed (outside the box is blocked). */
    private static BlockStateCacheBuilder floor(int maxX, int maxY, int maxZ) {
        // Only the y=0 layer is made solid; the builder leaves every other cell as air, so
        // floor(8, 2, 4) is a 9x3x5 box with two air layers.
        return new BlockStateCacheBuilder(new BlockPos(0, 0, 0), new BlockPos(maxX, maxY, maxZ))
            .fill(new BlockPos(0, 0, 0), new BlockPos(maxX, 0, maxZ), BlockStateCacheBuilder.SOLID_CELL);
    }

    /** As CompanionAsyncPathNavigation builds the job: partial paths on, placing on, exact goal. */
    private static CompanionPath plan(BlockStateCacheBuilder cache, BlockPos start, BlockPos goal, int maxExpansions,
            boolean hasJunkBlock, boolean allowBreaking) throws InterruptedException {
        // call runs the search on this thread, so each test sees the finished path and any
        // InterruptedException simply passes up.
        return new CompanionPathJob(cache.build(), start, goal, maxExpansions, hasJunkBlock, true, allowBreaking, true, 0.0D)
            .call();
    }

    private static List<BlockPos> line(int fromX, int toX, int y, int z) {
        List<BlockPos> out = new ArrayList<>();
        // Both ends are inclusive: line(1, 6, 1, 2) gives six positions.
        for (int x = fromX; x <= toX; x++) out.add(new BlockPos(x, y, z));
        return out;
    }

    private static List<BlockPos> positions(CompanionPath path) {
        return path.nodes().stream().map(CompanionPathNode::pos).toList();
    }

    private static List<NodeType> types(CompanionPath path) {
        return path.nodes().stream().map(CompanionPathNode::type).toList();
    }

    @Test
    void walksAFloorStraightFromTheStartToTheGoal() throws InterruptedException {
        // Start and goal stand at y=1, on the floor. The path includes the start cell, so six
        // nodes cover x=1 to 6.
        CompanionPath path = plan(floor(8, 2, 4), new BlockPos(1, 1, 2), new BlockPos(6, 1, 2), 1000, false, true);

        assertTrue(path.reachedGoal());
        assertEquals(line(1, 6, 1, 2), positions(path));
        assertEquals(List.of(NodeType.WALK, NodeType.WALK, NodeType.WALK, NodeType.WALK, NodeType.WALK, NodeType.WALK),
            types(path));
    }

    @Test
    void aWallIsDugOnlyWhenBreakingIsAllowedElseWalkedAroundOrApproached() throws InterruptedException {
        BlockPos start = new BlockPos(1, 1, 2);
        BlockPos goal = new BlockPos(7, 1, 2);
        // The wall fills x=4 across every z and up to y=3, the top of the box, so there is no way
        // over it or round it.
        BlockStateCacheBuilder closed = floor(8, 3, 4)
            .fill(new BlockPos(4, 1, 0), new BlockPos(4, 3, 4), BlockStateCacheBuilder.SOLID_CELL);

        // breaking allowed: straight through, one BREAK step into the wall
        CompanionPath dug = plan(closed, start, goal, 1000, false, true);
        assertTrue(dug.reachedGoal());
        assertEquals(line(1, 7, 1, 2), positions(dug));
        // Index 3 is x=4, the wall column, because the path starts at x=1.
        assertEquals(NodeType.BREAK, dug.nodes().get(3).type());
        assertEquals(1, types(dug).stream().filter(t -> t != NodeType.WALK).count());

        // no breaking and no way round: partial path to the cell nearest the goal
        CompanionPath partial = plan(closed, start, goal, 1000, false, false);
        assertFalse(partial.reachedGoal());
        // The path stops at x=3, the reachable cell nearest the goal, directly in front of the
        // wall.
        assertEquals(line(1, 3, 1, 2), positions(partial));

        // no breaking, a gap at z=0: round the wall, walking only
        CompanionPath around = plan(closed.fill(new BlockPos(4, 1, 0), new BlockPos(4, 3, 0), BlockStateCacheBuilder.AIR_CELL),
            start, goal, 1000, false, false);
        assertTrue(around.reachedGoal());
        // Eleven nodes is the shortest one-cell-per-step walk: 3 steps along x and 2 along z to
        // reach (4,1,0), then the same again to the goal, which makes 10 moves.
        assertEquals(11, around.nodes().size());
        assertTrue(positions(around).contains(new BlockPos(4, 1, 0)));
        assertEquals(goal, around.nodes().get(10).pos());
        assertTrue(types(around).stream().allMatch(t -> t == NodeType.WALK));
    }

    @Test
    void neverBridgesOverLavaNorDigsNextToIt() throws InterruptedException {
        // a lava pool across the floor: with a junk block a bridge would be shorter, yet the path walks round it
        BlockStateCacheBuilder pool = floor(6, 2, 4)
            .fill(new BlockPos(3, 0, 1), new BlockPos(3, 0, 3), BlockStateCache.LAVA);
        CompanionPath round = plan(pool, new BlockPos(1, 1, 2), new BlockPos(5, 1, 2), 1000, true, true);
        assertTrue(round.reachedGoal());
        // Nine nodes: 2 steps along x and 2 along z to reach x=3 at z=0 or z=4, then 4 more steps
        // to (5,1,2), which makes 8 moves.
        assertEquals(9, round.nodes().size());
        assertTrue(types(round).stream().allMatch(t -> t == NodeType.WALK));
        assertTrue(positions(round).stream().noneMatch(p -> p.getX() == 3 && p.getZ() >= 1 && p.getZ() <= 3));

        // a wall with lava above its middle: digging there is refused, the dig moves one column aside
        BlockStateCacheBuilder wall = floor(8, 3, 4)
            .fill(new BlockPos(4, 1, 0), new BlockPos(4, 3, 4), BlockStateCacheBuilder.SOLID_CELL)
            .set(new BlockPos(4, 3, 2), BlockStateCache.LAVA);
        CompanionPath dug = plan(wall, new BlockPos(1, 1, 2), new BlockPos(7, 1, 2), 1000, false, true);
        assertTrue(dug.reachedGoal());
        // Nine nodes, because the dig is one column off: 3+1 moves to reach (4,1,1) or (4,1,3),
        // then 3+1 more to the goal.
        assertEquals(9, dug.nodes().size());
        List<BlockPos> broken = dug.nodes().stream().filter(n -> n.type() != NodeType.WALK).map(CompanionPathNode::pos).toList();
        assertEquals(1, broken.size());
        // Either neighbour column is accepted, because the test does not fix which side the search
        // picks.
        assertTrue(broken.get(0).equals(new BlockPos(4, 1, 1)) || broken.get(0).equals(new BlockPos(4, 1, 3)), broken.toString());
    }

    @Test
    void theExpansionBudgetStopsWithAPartialPath() throws InterruptedException {
        // The corridor is 21 cells long. Start and goal sit in the middle row at z=1, at opposite
        // ends.
        BlockStateCacheBuilder corridor = floor(20, 2, 2);
        BlockPos start = new BlockPos(0, 1, 1);
        BlockPos goal = new BlockPos(20, 1, 1);

        CompanionPath cut = plan(corridor, start, goal, 5, false, true);
        assertFalse(cut.reachedGoal());
        // A budget of 5 yields the start plus five cells, x=0 to 5.
        assertEquals(line(0, 5, 1, 1), positions(cut));

        // 21 expansions are enough for the 20-step corridor.
        assertTrue(plan(corridor, start, goal, 21, false, true).reachedGoal());
    }
}
