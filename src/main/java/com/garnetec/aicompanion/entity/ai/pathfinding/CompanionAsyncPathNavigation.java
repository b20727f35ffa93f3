package com.garnetec.aicompanion.entity.ai.pathfinding;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.BlockBreakProgress;
import com.garnetec.aicompanion.entity.ai.TerrainShapingHelper;
import com.garnetec.aicompanion.entity.ai.pathfinding.debug.PathDebugLog;
import com.garnetec.pathengine.core.BlockedReason;
import com.garnetec.pathengine.core.CompanionPath;
import com.garnetec.pathengine.core.CompanionPathJob;
import com.garnetec.pathengine.core.CompanionPathNode;
import com.garnetec.pathengine.core.cache.BlockStateCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Vanilla {@link GroundPathNavigation} replacement for companions.
 *
 * <p>Built on {@code CompanionPathJob} + {@code CompanionPathExecutor} — paths
 * are planned asynchronously on a worker pool against a captured block cache,
 * and the planner may include mining / placing / pillar-up / bridging steps.</p>
 *
 * <p>The class also hosts the pit-escape and wedge-escape heuristics — when the
 * companion's position survives {@link #POSITION_STUCK_THRESHOLD_TICKS} server
 * ticks we walk it toward the cheapest opening and break an obstructing block
 * as a last-ditch escape.</p>
 */
public class CompanionAsyncPathNavigation extends GroundPathNavigation {

    // ----- A* configuration ----- //

    private static final int CACHE_HORIZONTAL_RADIUS = 32;
    private static final int CACHE_VERTICAL_RADIUS = 16;

    /** Default A* expansion budget for a path request. */
    private static final int MAX_EXPANSIONS = 1000;
    /** Minimum ticks between successive path requests (anti-spam). */
    private static final int MIN_REQUEST_INTERVAL_TICKS = 10;
    /** Distance² the goal must shift before we re-roll the path even if a previous request was active. */
    private static final double GOAL_CHANGED_DISTANCE_SQ = 4.0D;

    // ----- Stuck / no-progress / useless-partial detectors ----- //

    private static final int NO_PROGRESS_STREAK_THRESHOLD = 6;
    private static final double NO_PROGRESS_IMPROVEMENT_EPS = 1.0D;
    private static final int UNREACHABLE_PARTIAL_STREAK_THRESHOLD = 4;
    private static final int UNREACHABLE_GOAL_COOLDOWN_TICKS = 400;

    private static final int GOAL_NET_PROGRESS_TIMEOUT_TICKS = 600;
    private static final double GOAL_NET_PROGRESS_EPS = 4.0D;
    /** Fast-timeout when the companion is in water at or below a goal that is not in fluid. */
    private static final int GOAL_NET_PROGRESS_WATER_TIMEOUT_TICKS = 100;

    /**
     * This is not 1.05, so the 1.05-gated trackers ignore entity moves.
     */
    private static final double ENTITY_GOAL_REACH_RADIUS = 1.50D;

    // ----- Pit / wedge escape ----- //

    private static final int PIT_ESCAPE_THRESHOLD_TICKS = 60;
    private static final int PIT_ESCAPE_STEP_COOLDOWN_TICKS = 10;
    /** Grace before cheap defensive wedge escape walks the mob out of a cube the A* planner left too tight. */
    private static final int WEDGE_ESCAPE_EXTRA_TICKS = 40;
    private static final int WEDGE_PREARM_STUCK_TICKS = 8;
    private static final int WEDGE_ESCAPE_MAX_ATTEMPTS = 4;
    private static final int WEDGE_MOVE_HOLD_TICKS = 12;
    /** After a bridge runs out, suppress re-planning for this many ticks. */
    private static final int POST_BRIDGE_COOLDOWN_TICKS = 20;
    /**
     * 64 squared is 8 blocks.
     */
    private static final double MAJOR_GOAL_CHANGE_DISTANCE_SQ = 64.0D;

    // ----- Position-stuck ----- //

    private static final int POSITION_STUCK_THRESHOLD_TICKS = 60;

    private final CompanionPathExecutor executor = new CompanionPathExecutor();
    private int pitStuckTicks;
    private int wedgeStuckTicks;
    private int wedgeEscapeAttempts;
    private int wedgeMoveHoldTicks;
    private int wedgeEscapeCooldownTicks;
    private int pillarStepCooldownTicks;
    private int postBridgeCooldownTicks;
    /**
     * Holds blocks placed by pit-escape pillar-up, in placement order. They are removed once the
     * mob is grounded elsewhere.
     */
    private final List<BlockPos> pillarPositions = new ArrayList<>();
    private final BlockBreakProgress pitBreakProgress = new BlockBreakProgress(true);

    @Nullable private BlockPos lastTickPosition;
    private int positionStuckTicks;

    @Nullable private Future<CompanionPath> pendingJob;
    @Nullable private BlockPos pendingGoal;
    private double pendingGoalReachRadius;
    @Nullable private BlockPos lastRequestedGoal;
    /**
     * Starting at the interval lets the first request pass the throttle.
     */
    private int ticksSinceLastRequest = MIN_REQUEST_INTERVAL_TICKS;
    private double speed = 1.0D;
    private boolean walkOnlyMode;

    private double bestGoalDistSqr = Double.MAX_VALUE;
    private int noProgressStreak;
    private int uselessPartialStreak;
    private int unreachableGoalCooldownTicks;

    private double bestSelfGoalDistSqr = Double.MAX_VALUE;
    private int selfNoProgressTicks;

    @Nullable private BlockedReason lastBlockedReason;

    public CompanionAsyncPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    // ----- moveTo overloads (all routed async) ----- //

    @Override
    public boolean moveTo(double x, double y, double z, double speed) {
        // This always returns true, even when the request was throttled or suppressed. Any path
        // arrives later through tick().
        this.speed = speed;
        this.walkOnlyMode = false;
        maybeRequestPath(BlockPos.containing(x, y, z), 0.0D, MAX_EXPANSIONS);
        return true;
    }

    @Override
    public boolean moveTo(Entity entity, double speed) {
        this.speed = speed;
        this.walkOnlyMode = false;
        maybeRequestPath(entity.blockPosition(), ENTITY_GOAL_REACH_RADIUS, MAX_EXPANSIONS);
        return true;
    }

    /**
     * Requests a path toward {@code goal} in walk-only mode: the planner may
     * still place blocks but will not break any.
     */
    public void requestWalkOnlyApproach(BlockPos goal, double goalReachRadius, double speed) {
        this.speed = speed;
        this.walkOnlyMode = true;
        maybeRequestPath(goal, goalReachRadius, MAX_EXPANSIONS);
    }

    public void requestGoalApproach(BlockPos goal, double goalReachRadius, int maxExpansions, double speed) {
        this.speed = speed;
        this.walkOnlyMode = false;
        maybeRequestPath(goal, goalReachRadius, maxExpansions);
    }

    @Override
    public void stop() {
        super.stop();
        if (pendingJob != null) {
            // The reference is cleared right after cancelling, so pollPendingJob never sees the
            // cancelled result.
            pendingJob.cancel(true);
            pendingJob = null;
        }
        pendingGoal = null;
        pendingGoalReachRadius = 0.0D;
        lastRequestedGoal = null;
        executor.clear();
        pitStuckTicks = 0;
        wedgeStuckTicks = 0;
        wedgeEscapeAttempts = 0;
        wedgeMoveHoldTicks = 0;
        wedgeEscapeCooldownTicks = 0;
        pillarStepCooldownTicks = 0;
        postBridgeCooldownTicks = 0;
        bestGoalDistSqr = Double.MAX_VALUE;
        noProgressStreak = 0;
        uselessPartialStreak = 0;
        unreachableGoalCooldownTicks = 0;
        bestSelfGoalDistSqr = Double.MAX_VALUE;
        selfNoProgressTicks = 0;
        lastBlockedReason = null;
        lastTickPosition = null;
        positionStuckTicks = 0;
        walkOnlyMode = false;
        if (mob instanceof CompanionEntity companion) {
            companion.setPlannedDescentActive(false);
        }
    }

    @Override
    public boolean isDone() {
        // Done only when no job is pending and the executor is idle. A request suppressed while
        // idle leaves this true right away.
        return !isPathPending() && !executor.isActive();
    }

    @Override
    public boolean isInProgress() {
        return !isDone();
    }

    private void maybeRequestPath(BlockPos goal, double goalReachRadius, int maxExpansions) {
        pollPendingJob();
        // The goal counts as changed only beyond two blocks: a shift of (2,0,1) gives 5 > 4 and
        // resets the trackers, while (2,0,0) gives exactly 4 and does not.
        boolean goalChanged = lastRequestedGoal == null
            || lastRequestedGoal.distSqr(goal) > GOAL_CHANGED_DISTANCE_SQ;

        // Reset all stuck / progress trackers on goal change (the unreachable cooldown only on a major change).
        if (goalChanged) {
            bestGoalDistSqr = Double.MAX_VALUE;
            noProgressStreak = 0;
            uselessPartialStreak = 0;
            // A shift of more than 8 blocks (64 squared) also lifts the unreachable cooldown. A
            // null previous goal counts as major too, so the gate below cannot block a first
            // request.
            if (lastRequestedGoal == null || lastRequestedGoal.distSqr(goal) > MAJOR_GOAL_CHANGE_DISTANCE_SQ) {
                unreachableGoalCooldownTicks = 0;
            }
            bestSelfGoalDistSqr = Double.MAX_VALUE;
            selfNoProgressTicks = 0;
            positionStuckTicks = 0;
            lastTickPosition = null;
            wedgeStuckTicks = 0;
            wedgeEscapeAttempts = 0;
            wedgeMoveHoldTicks = 0;
            wedgeEscapeCooldownTicks = 0;
        }

        boolean alreadyWorking = isPathPending() || executor.isActive();
        boolean stubbornStub = uselessPartialStreak >= 2;
        // Throttling applies only to an unchanged goal while a job is pending, the executor is
        // active, or the last two results were stubs. An idle mob with a non-stub history may
        // re-request on every call.
        if (!goalChanged && (alreadyWorking || stubbornStub) && ticksSinceLastRequest < MIN_REQUEST_INTERVAL_TICKS) {
            return;
        }
        if (unreachableGoalCooldownTicks > 0
                && (lastRequestedGoal == null || lastRequestedGoal.distSqr(goal) <= MAJOR_GOAL_CHANGE_DISTANCE_SQ)) {
            return;
        }
        // Right after a bridge completes, a re-plan could start from a stale position
        // and insert a spurious pillar-up, so hold re-plans for a short cooldown
        // unless the goal moved far.
        if (postBridgeCooldownTicks > 0
                && (lastRequestedGoal == null || lastRequestedGoal.distSqr(goal) <= MAJOR_GOAL_CHANGE_DISTANCE_SQ)) {
            return;
        }
        // A goal shift of more than two blocks already zeroed wedgeMoveHoldTicks above, so in
        // practice this gate only holds re-plans toward the same goal while the direct walk-out
        // runs.
        if (wedgeMoveHoldTicks > 0
                && (lastRequestedGoal == null || lastRequestedGoal.distSqr(goal) <= MAJOR_GOAL_CHANGE_DISTANCE_SQ)) {
            return;
        }

        // Never re-plan toward the same goal while executing a multi-tick action or
        // climbing out, so the in-flight node is not thrown away mid-action.
        if (!goalChanged && (executor.isExecutingAction() || executor.isClimbingOut())) {
            return;
        }

        ticksSinceLastRequest = 0;
        lastRequestedGoal = goal.immutable();
        requestPathAsync(goal, goalReachRadius, maxExpansions);
    }

    /**
     * These public overloads bypass every gate in maybeRequestPath and leave lastRequestedGoal
     * unchanged. They use whatever walkOnlyMode and speed the last request set.
     */
    public void requestPathAsync(BlockPos goal) {
        requestPathAsync(goal, 0.0D, MAX_EXPANSIONS);
    }

    public void requestPathAsync(BlockPos goal, double goalReachRadius) {
        requestPathAsync(goal, goalReachRadius, MAX_EXPANSIONS);
    }

    public void requestPathAsync(BlockPos goal, double goalReachRadius, int maxExpansions) {
        // Outside a server level nothing is planned.
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Replacing pendingJob drops any result from the old job.
        if (pendingJob != null && !pendingJob.isDone()) {
            pendingJob.cancel(true);
        }

        BlockPos start = this.mob.blockPosition();
        // The job plans against this snapshot around the start position. World changes after
        // capture are not seen by it.
        BlockStateCache cache = BlockStateCache.capture(serverLevel, start,
            CACHE_HORIZONTAL_RADIUS, CACHE_VERTICAL_RADIUS);

        // Honour inventory: a placement node in the path only emits if the mob
        // has a junk block, so the planner cannot emit doomed bridges.
        boolean hasJunkBlock = mob instanceof CompanionEntity companion
            && !TerrainShapingHelper.findJunkBlockStack(companion).isEmpty();

        if (mob instanceof CompanionEntity logCompanion) {
            PathDebugLog.logRequest(serverLevel.getGameTime(), logCompanion, start, goal,
                CACHE_HORIZONTAL_RADIUS, CACHE_VERTICAL_RADIUS, hasJunkBlock, walkOnlyMode);
        }

        // Walk-only mode disables breaking only; placing stays allowed.
        boolean allowBreaking = !walkOnlyMode;
        boolean allowPlacing = true;
        CompanionPathJob job = new CompanionPathJob(
            cache, start, goal, maxExpansions, hasJunkBlock, true,
            allowBreaking, allowPlacing, goalReachRadius);
        pendingJob = PathingThreadPool.submit(job);
        pendingGoal = goal.immutable();
        pendingGoalReachRadius = goalReachRadius;
    }

    public void tick() {
        pollPendingJob();
        ticksSinceLastRequest++;
        if (!(this.level instanceof ServerLevel serverLevel) || !(this.mob instanceof CompanionEntity companion)) {
            return;
        }

        // This uses the executor state from before this tick's step.
        boolean followShaping = executor.isExecutingAction()
            || !pillarPositions.isEmpty()
            || pillarStepCooldownTicks > 0;
        companion.setFollowTerrainShapingActive(followShaping);
        companion.setPlannedDescentActive(executor.isExecutingDescent());

        if (postBridgeCooldownTicks > 0) postBridgeCooldownTicks--;
        if (wedgeMoveHoldTicks > 0) wedgeMoveHoldTicks--;
        if (wedgeEscapeCooldownTicks > 0) wedgeEscapeCooldownTicks--;

        // Decay high-level goal cooldown (set when an unreachable stub was detected).
        if (unreachableGoalCooldownTicks > 0) unreachableGoalCooldownTicks--;

        // These are captured before executor.tick, which may advance or finish the node. That lets
        // a bridge's end be detected and a block be attributed to the node that caused it.
        boolean wasExecutingBridge = executor.isExecutingBridge();
        CompanionPathNode.NodeType nodeTypeBeforeTick = executor.currentNodeType();

        CompanionPathExecutor.Result result = executor.tick(serverLevel, companion, this.speed);

        if (result == CompanionPathExecutor.Result.BLOCKED) {
            // The reason is read before clear().
            lastBlockedReason = executor.blockedReason();
            if (nodeTypeBeforeTick != null) {
                PathDebugLog.logBlocked(serverLevel.getGameTime(), companion,
                    nodeTypeBeforeTick, lastBlockedReason, companion.blockPosition());
            }
            executor.clear();
        }

        CompanionPathExecutor.PlacementEvent placement = executor.consumeLastPlacement();
        if (placement != null) {
            PathDebugLog.logPlace(serverLevel.getGameTime(), companion,
                placement.nodeType(), placement.plannedTarget(),
                placement.mobPosAtPlacement(), placement.previousNodeType());
        }

        // Bridge finished this tick — start the cool-down so A* doesn't re-roll
        // from a stale position and insert a pillar.
        if (wasExecutingBridge && !executor.isExecutingBridge() && result != CompanionPathExecutor.Result.BLOCKED) {
            // No bridge cooldown starts when the bridge ended by blocking.
            postBridgeCooldownTicks = POST_BRIDGE_COOLDOWN_TICKS;
        }

        updatePositionStuckTracking(companion, nodeTypeBeforeTick);
        updateGoalNetProgress(companion);
        maybeEscapePit(serverLevel, companion);
        maybeEscapeWedge(serverLevel, companion);
    }

    /**
     * Counts how many consecutive ticks the mob has not moved a single block
     * while walking (or swimming). Compared with {@link #updateGoalNetProgress}
     * this works on a much shorter window and feeds the wedge escape.
     */
    private void updatePositionStuckTracking(CompanionEntity companion,
            @Nullable CompanionPathNode.NodeType nodeTypeBeforeTick) {
        // A null node type (idle) counts as movement. Any other node, or an air break, resets the
        // detector.
        boolean movementNode = nodeTypeBeforeTick == null
            || nodeTypeBeforeTick == CompanionPathNode.NodeType.WALK
            || nodeTypeBeforeTick == CompanionPathNode.NodeType.SWIM;
        boolean airBreak = companion.isTakingAirBreak();
        if (!movementNode || airBreak) {
            positionStuckTicks = 0;
            lastTickPosition = null;
            return;
        }
        BlockPos current = companion.blockPosition();
        // The first tick after a reset only records the position, so reaching 60 takes 61 ticks in
        // the same block, about 3 s.
        if (current.equals(lastTickPosition)) {
            positionStuckTicks++;
        } else {
            positionStuckTicks = 0;
            lastTickPosition = current.immutable();
        }
    }

    /**
     * Whether the position-stuck detector has fired — it only counts while the
     * executor is on a walk / swim node (or idle), so deliberate non-movement
     * work does not trip it.
     */
    public boolean isPositionStuck() {
        return positionStuckTicks >= POSITION_STUCK_THRESHOLD_TICKS;
    }

    public boolean isEscapingWedge() {
        return wedgeEscapeCooldownTicks > 0;
    }

    // ----- pit escape ----- //

    /**
     * Anti-stuck for pits / columns. We:
     * <ol>
     *   <li>First, attempt to clean up our OWN pillar if we're parked at floor level.</li>
     *   <li>Otherwise, after a stationary streak while fully enclosed, try a fresh
     *       pillar-up; if that fails too, break one block toward the cheapest escape
     *       and let the next tick walk into it.</li>
     * </ol>
     */
    private void maybeEscapePit(ServerLevel level, CompanionEntity companion) {
        if (!pillarPositions.isEmpty()) {
            tryCleanupPillars(level, companion);
        }
        if (pillarStepCooldownTicks > 0) {
            pillarStepCooldownTicks--;
        }

        // Pit escape acts only when nothing is planned or executing, and never during a goal-block
        // break.
        if (companion.isBreakingGoalBlock() || executor.isActive() || isPathPending()) {
            pitStuckTicks = 0;
            pillarStepCooldownTicks = 0;
            return;
        }
        if (companion.isInWater() || companion.isInLava() || companion.onClimbable()) {
            pitStuckTicks = 0;
            pillarStepCooldownTicks = 0;
            return;
        }
        if (!companion.onGround()) {
            // mid-air (tiny jump / pillar-fall window) doesn't accumulate stuck ticks.
            // BUT: if a pillar-fall is in progress (step-up cooldown still set), the
            // pit escape is actively working — preserve pitStuckTicks so the next
            // grounded tick can trigger an immediate follow-up if still enclosed.
            if (pillarStepCooldownTicks == 0) {
                pitStuckTicks = 0;
            }
            return;
        }

        if (!isFullyEnclosed(level, companion)) {
            pitStuckTicks = 0;
            pillarStepCooldownTicks = 0;
            return;
        }

        pitStuckTicks++;
        if (pitStuckTicks < PIT_ESCAPE_THRESHOLD_TICKS || pillarStepCooldownTicks > 0) {
            return;
        }

        BlockPos placed = TerrainShapingHelper.tryPillarUp(level, companion);
        if (placed != null) {
            pillarPositions.add(placed);
            // Keep enough pitStuckTicks so the next follow-up pillar fires after the
            // cooldown if the body is still stuck below the new platform.
            pitStuckTicks = PIT_ESCAPE_THRESHOLD_TICKS - 10;
            pillarStepCooldownTicks = PIT_ESCAPE_STEP_COOLDOWN_TICKS;
            PathDebugLog.logPitEscape(level.getGameTime(), companion,
                "pillar_up", companion.blockPosition());
            return;
        }
        Direction escape = TerrainShapingHelper.cheapestEscapeDirection(level, companion);
        if (escape != null) {
            breakOneBlockTowardsEscape(level, companion, escape);
            PathDebugLog.logPitEscape(level.getGameTime(), companion,
                "break_toward", companion.blockPosition());
        } else {
            PathDebugLog.logPitEscape(level.getGameTime(), companion,
                "no_escape_found", companion.blockPosition());
        }
        pitStuckTicks = PIT_ESCAPE_THRESHOLD_TICKS - 10;
        pillarStepCooldownTicks = PIT_ESCAPE_STEP_COOLDOWN_TICKS;
    }

    /**
     * Enclosed means no horizontal side has both the feet and head blocks passable. The space
     * overhead is not checked. Pit escape requires enclosure and the wedge gate forbids it, so the
     * two never act together.
     */
    private boolean isFullyEnclosed(ServerLevel level, CompanionEntity companion) {
        BlockPos feet = companion.blockPosition();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(dir);
            if (TerrainShapingHelper.isPassable(level, side)
                && TerrainShapingHelper.isPassable(level, side.above())) {
                return false;
            }
        }
        return true;
    }

    private void breakOneBlockTowardsEscape(ServerLevel level, CompanionEntity companion, Direction facing) {
        BlockPos feetFront = companion.blockPosition().relative(facing);
        BlockPos headFront = feetFront.above();
        BlockPos target;
        // The head block is preferred over the feet block. The progress tracker is shared with the
        // wedge fallback.
        if (TerrainShapingHelper.isBreakable(level, companion, headFront)) {
            target = headFront;
        } else if (TerrainShapingHelper.isBreakable(level, companion, feetFront)) {
            target = feetFront;
        } else {
            return;
        }
        pitBreakProgress.tick(level, companion, target);
    }

    // ----- wedge escape (long-stuck SAFE escape, not goal demolition) ----- //

    /**
     * Non-time conditions for the wedge escape: a 1.05 reach-radius request,
     * standing on ground, not in fluid or on a climbable, and not fully enclosed.
     */
    private boolean wedgeNonTimeGatePasses(ServerLevel level, CompanionEntity companion) {
        // This is an exact match on 1.05, so only callers that pass that literal radius arm the
        // wedge escape. moveTo(Entity) passes 1.50 and coordinate moveTo passes 0.0, so neither
        // can ever trigger it.
        return pendingGoalReachRadius == 1.05
            && companion.onGround()
            && !companion.isInWater()
            && !companion.isInLava()
            && !companion.onClimbable()
            && !isFullyEnclosed(level, companion);
    }

    /**
     * This pre-arms at 8 stuck ticks so callers can react before the full wedge escape. It stays
     * true for the whole escape window.
     */
    public boolean isPotentiallyWedged() {
        if (unreachableGoalCooldownTicks > 0) return false;
        if (isEscapingWedge()) return true;
        if (positionStuckTicks < WEDGE_PREARM_STUCK_TICKS) return false;
        return level instanceof ServerLevel sl
            && mob instanceof CompanionEntity c
            && wedgeNonTimeGatePasses(sl, c);
    }

    /**
     * Long-stuck SAFE wedge escape: once the position-stuck detector has fired
     * and a further {@link #WEDGE_ESCAPE_EXTRA_TICKS} have passed, we:
     * <ol>
     *   <li>Find the cheapest escape direction and use
     *       {@link net.minecraft.world.entity.ai.control.MoveControl} to walk
     *       two blocks that way directly, holding off re-plans briefly.</li>
     *   <li>Otherwise break one block toward the first direction with a
     *       breakable block as a last resort.</li>
     *   <li>Give up with {@link BlockedReason#WEDGE_ESCAPE_UNRECOVERABLE} after
     *       {@link #WEDGE_ESCAPE_MAX_ATTEMPTS} attempts or when nothing is breakable.</li>
     * </ol>
     */
    private void maybeEscapeWedge(ServerLevel level, CompanionEntity companion) {
        if (unreachableGoalCooldownTicks > 0) {
            wedgeStuckTicks = 0;
            return;
        }
        if (isPositionStuck() && wedgeNonTimeGatePasses(level, companion)) {
            // This is refreshed on every stuck tick, so isEscapingWedge stays true for 50 ticks
            // after the last one.
            wedgeEscapeCooldownTicks = WEDGE_ESCAPE_EXTRA_TICKS + 10;
            wedgeStuckTicks++;
            // The first wedge attempt comes about 100 ticks after the mob stops moving: 61 ticks
            // to trip isPositionStuck, then 40 more.
            if (wedgeStuckTicks < WEDGE_ESCAPE_EXTRA_TICKS) return;
            wedgeStuckTicks = 0;
            // Attempts reset only on a goal change or stop(). Once the cap is reached, every
            // further 40 stuck ticks re-reports WEDGE_ESCAPE_UNRECOVERABLE.
            if (wedgeEscapeAttempts >= WEDGE_ESCAPE_MAX_ATTEMPTS) {
                lastBlockedReason = BlockedReason.WEDGE_ESCAPE_UNRECOVERABLE;
                PathDebugLog.logWedgeEscape(level.getGameTime(), companion,
                    "no_escape_max_attempts", companion.blockPosition());
                return;
            }
            wedgeEscapeAttempts++;

            Direction opening = TerrainShapingHelper.cheapestEscapeDirection(level, companion);
            if (opening != null) {
                // Dropping the executor's path keeps executor.tick from acting on a node while the
                // direct move target is set. The hold blocks same-goal re-plans for 12 ticks.
                executor.clear();
                wedgeMoveHoldTicks = WEDGE_MOVE_HOLD_TICKS;
                // The target is two blocks out, centred on the block horizontally, at feet height.
                BlockPos step = companion.blockPosition().relative(opening, 2);
                this.mob.getMoveControl().setWantedPosition(
                    step.getX() + 0.5D, step.getY(), step.getZ() + 0.5D, this.speed);
                PathDebugLog.logWedgeEscape(level.getGameTime(), companion,
                    "walk_out:" + opening, companion.blockPosition());
                return;
            }

            Direction breakDir = firstBreakableEscapeDirection(level, companion);
            if (breakDir != null) {
                breakOneBlockTowardsEscape(level, companion, breakDir);
                PathDebugLog.logWedgeEscape(level.getGameTime(), companion,
                    "break_toward:" + breakDir, companion.blockPosition());
                return;
            }
            lastBlockedReason = BlockedReason.WEDGE_ESCAPE_UNRECOVERABLE;
            PathDebugLog.logWedgeEscape(level.getGameTime(), companion,
                "no_escape_unbreakable", companion.blockPosition());
            return;
        }
        wedgeStuckTicks = 0;
    }

    /**
     * Last-resort fallback for {@link #maybeEscapeWedge}: when
     * {@link TerrainShapingHelper#cheapestEscapeDirection} finds no opening,
     * scan the four horizontal directions for the first adjacent
     * {@link TerrainShapingHelper#isBreakable} block and return that
     * direction so the caller can break one block toward it (mirrors
     * {@link #breakOneBlockTowardsEscape}).
     *
     * @return a horizontal {@link Direction} with a breakable block immediately
     *         ahead (feet or head level), or {@code null} if all four sides are
     *         blocked by unbreakable blocks.
     */
    @Nullable
    private Direction firstBreakableEscapeDirection(ServerLevel level, CompanionEntity companion) {
        // Horizontal directions are scanned in Direction.Plane.HORIZONTAL order, with the head
        // checked before the feet, matching breakOneBlockTowardsEscape.
        BlockPos feet = companion.blockPosition();
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockPos feetFront = feet.relative(facing);
            if (TerrainShapingHelper.isBreakable(level, companion, feetFront.above())
                || TerrainShapingHelper.isBreakable(level, companion, feetFront)) {
                return facing;
            }
        }
        return null;
    }

    private void tryCleanupPillars(ServerLevel level, CompanionEntity companion) {
        if (!companion.onGround()) return;
        BlockPos below = companion.blockPosition().below();
        // Cleanup is skipped while the mob stands on one of its own pillar blocks, so the floor is
        // never removed from under it.
        if (pillarPositions.contains(below)) return;
        // Removal goes newest first. destroyBlock is called with drops off, and the block is added
        // to the inventory as an item instead.
        for (int i = pillarPositions.size() - 1; i >= 0; i--) {
            BlockPos pos = pillarPositions.get(i);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                ItemStack toReturn = new ItemStack(state.getBlock());
                level.destroyBlock(pos, false, companion);
                companion.getInventory().addItem(toReturn);
            }
        }
        // The list is cleared even if some entries were already air.
        pillarPositions.clear();
    }

    // ----- async lifecycle ----- //

    private void pollPendingJob() {
        // A cancelled job never reaches onPathReady, so the current executor path stays. A failed
        // job becomes an empty path, which clears the executor.
        if (pendingJob == null || !pendingJob.isDone()) {
            return;
        }
        try {
            CompanionPath path = pendingJob.get();
            onPathReady(path);
        } catch (CancellationException ignored) {
            // intentionally cancelled
        } catch (ExecutionException | InterruptedException exc) {
            // Failure inside the job or interruption — treat as no-path so the goal can fall back.
            onPathReady(CompanionPath.empty());
            // Restore the interrupt flag that the exception cleared.
            if (exc instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } finally {
            // onPathReady runs inside the try, before this finally clears pendingGoal, so
            // updateNoProgressTracking still sees the goal the finished job was planned for.
            // Clearing it any earlier would make every result skip no-progress tracking.
            pendingJob = null;
            pendingGoal = null;
        }
    }

    protected void onPathReady(CompanionPath path) {
        if (this.level instanceof ServerLevel serverLevel
                && mob instanceof CompanionEntity logCompanion) {
            PathDebugLog.logResult(serverLevel.getGameTime(), logCompanion, path);
        }
        // A dropped path also skips no-progress tracking.
        if (executor.isExecutingAction() || executor.isClimbingOut()) {
            // Mid-action: keep current execution and drop this path.
            return;
        }
        updateNoProgressTracking(path);
        // An empty path leaves the executor idle, so isDone turns true.
        if (path.isEmpty()) {
            executor.clear();
            return;
        }
        executor.setPath(path);
    }

    /**
     * Scores each finished path against the goal it was planned for. Stubs (at most one node) and
     * partials that stop improving feed separate streaks. A path that reaches the goal clears
     * both.
     */
    private void updateNoProgressTracking(CompanionPath path) {
        // Only non-walk-only requests with a 1.05 reach radius are tracked.
        if (pendingGoal == null
                || pendingGoalReachRadius != 1.05
                || walkOnlyMode) {
            return;
        }
        if (path.isEmpty()) {
            return;
        }
        if (path.reachedGoal()) {
            bestGoalDistSqr = Double.MAX_VALUE;
            noProgressStreak = 0;
            uselessPartialStreak = 0;
            return;
        }
        // A path of at most one node is a useless partial. It resets the improvement streak and
        // counts toward the unreachable stub.
        if (path.nodes().size() <= 1) {
            noProgressStreak = 0;
            bestGoalDistSqr = Double.MAX_VALUE;
            uselessPartialStreak++;
            // Four stubs in a row put the same goal, or any goal within 8 blocks of it, on a
            // 400-tick cooldown. During that time maybeRequestPath refuses it and the wedge escape
            // stays off.
            if (uselessPartialStreak >= UNREACHABLE_PARTIAL_STREAK_THRESHOLD) {
                lastBlockedReason = BlockedReason.GOAL_UNREACHABLE_STUB;
                unreachableGoalCooldownTicks = UNREACHABLE_GOAL_COOLDOWN_TICKS;
                uselessPartialStreak = 0;
                if (level instanceof ServerLevel sl && mob instanceof CompanionEntity c) {
                    boolean hasJunk = !TerrainShapingHelper.findJunkBlockStack(c).isEmpty();
                    PathDebugLog.logUnreachableStub(sl.getGameTime(), c,
                        pendingGoal, UNREACHABLE_PARTIAL_STREAK_THRESHOLD, hasJunk);
                }
            }
            return;
        }
        uselessPartialStreak = 0;
        List<CompanionPathNode> nodes = path.nodes();
        BlockPos lastPos = nodes.get(nodes.size() - 1).pos();
        double distSqr = lastPos.distSqr(pendingGoal);
        // Improvement must beat the best distance by more than 1 in squared units. With a best of
        // 100, 99.5 counts as no progress and 98.9 counts as progress. The first partial always
        // improves because the best starts at MAX_VALUE.
        if (distSqr < bestGoalDistSqr - NO_PROGRESS_IMPROVEMENT_EPS) {
            bestGoalDistSqr = distSqr;
            noProgressStreak = 0;
            return;
        }
        noProgressStreak++;
        // Six stalled partials only report NO_PROGRESS. No cooldown is set, so requests continue.
        if (noProgressStreak >= NO_PROGRESS_STREAK_THRESHOLD) {
            lastBlockedReason = BlockedReason.NO_PROGRESS;
            bestGoalDistSqr = Double.MAX_VALUE;
            noProgressStreak = 0;
        }
    }

    private void updateGoalNetProgress(CompanionEntity companion) {
        // This reads lastRequestedGoal because pendingGoal is already null once the job has been
        // polled. The exact 1.05 gate leaves these counters at rest for every other kind of move.
        if (lastRequestedGoal == null || pendingGoalReachRadius != 1.05) {
            bestSelfGoalDistSqr = Double.MAX_VALUE;
            selfNoProgressTicks = 0;
            return;
        }
        if (!executor.isActive() && !isPathPending()) {
            bestSelfGoalDistSqr = Double.MAX_VALUE;
            selfNoProgressTicks = 0;
            return;
        }
        double distSqr = companion.blockPosition().distSqr(lastRequestedGoal);
        // A net gain of more than 4 squared is needed: from a best of 100 the mob must reach below
        // 96 to reset the counter.
        if (distSqr < bestSelfGoalDistSqr - GOAL_NET_PROGRESS_EPS) {
            bestSelfGoalDistSqr = distSqr;
            selfNoProgressTicks = 0;
            return;
        }
        // 600 ticks is about 30 s at 20 ticks per second. The water case drops this to 100 ticks.
        int timeout = GOAL_NET_PROGRESS_TIMEOUT_TICKS;
        // In water at or below a goal that is not in fluid — cut idle timeout to 5 s.
        if (companion.isInWater()
                && companion.blockPosition().getY() <= lastRequestedGoal.getY()
                && companion.level().getFluidState(lastRequestedGoal).isEmpty()) {
            timeout = GOAL_NET_PROGRESS_WATER_TIMEOUT_TICKS;
        }
        selfNoProgressTicks++;
        if (selfNoProgressTicks >= timeout) {
            lastBlockedReason = BlockedReason.GOAL_NO_NET_PROGRESS;
            bestSelfGoalDistSqr = Double.MAX_VALUE;
            selfNoProgressTicks = 0;
        }
    }

    public boolean isPathPending() {
        return pendingJob != null && !pendingJob.isDone();
    }

    /**
     * Drop stale stuck-timeout blocked reasons when we are actually in water.
     * Other blocked reasons stay.
     */
    public void discardStaleWaterBlockedReason() {
        if (!mob.isInWater()) {
            return;
        }
        if (lastBlockedReason == BlockedReason.SWIM_STUCK_TIMEOUT
                || lastBlockedReason == BlockedReason.STUCK_TIMEOUT) {
            lastBlockedReason = null;
        }
    }

    /**
     * Returns and clears the most recent blocked reason, so callers can tell
     * why a step was abandoned and choose a recovery strategy.
     */
    @Nullable
    public BlockedReason consumeLastBlockedReason() {
        // Only one reason is held; a later write replaces an unconsumed earlier one.
        BlockedReason reason = lastBlockedReason;
        lastBlockedReason = null;
        return reason;
    }
}
