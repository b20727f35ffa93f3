/*
 * Drives a companion along a planned path one node per step, called once per server tick. tick
 * first advances the index when the feet match the current node or one of the next few. It then
 * dispatches on the node type: walking and swimming set a move target, digging breaks clearance
 * cells top-down, bridging places a block under the target, and pillaring places one underfoot and
 * waits to land. The index, the step tick counter and the acting/climbing flags are shared by all
 * handlers and reset whenever a node is passed or a path is set or cleared. A BLOCKED result
 * records its reason but leaves the path in place.
 */
package com.garnetec.aicompanion.entity.ai.pathfinding;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.BlockBreakProgress;
import com.garnetec.aicompanion.entity.ai.TerrainShapingHelper;
import com.garnetec.aicompanion.entity.ai.debug.SwimLog;
import com.garnetec.pathengine.core.BlockedReason;
import com.garnetec.pathengine.core.CompanionPath;
import com.garnetec.pathengine.core.CompanionPathNode;
import com.garnetec.pathengine.core.CompanionPathNode.NodeType;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

/**
 * 計画済み経路を毎 tick 1 ノードずつ追従する実行器。
 *
 * <p>歩行・水泳は MoveControl に目標を毎 tick 渡し、掘削は {@link BlockBreakProgress} で
 * 上のセルから順に壊し、橋渡しと足場積みは {@link TerrainShapingHelper} の公開ヘルパーで置く。
 * 進めなくなったら {@link Result#BLOCKED} と理由を返す(経路の破棄はナビゲーション側)。</p>
 */
public class CompanionPathExecutor {

    /** 歩行ノード 1 つに掛けてよい tick 数。 */
    private static final int WALK_STEP_TIMEOUT_TICKS = 60;
    /** 水泳ノード 1 つに掛けてよい tick 数。 */
    private static final int SWIM_STEP_TIMEOUT_TICKS = 100;
    /** 足場積み後に着地するまで待つ上限。 */
    private static final int CLIMB_TIMEOUT_TICKS = 40;
    /** 落下などで先のノードへ飛んだ場合に何ノード先まで照合するか。 */
    private static final int LOOKAHEAD_NODES = 3;
    /** 終点ノードで中央から許す水平のずれ。 */
    private static final double FINAL_NODE_CENTER_TOLERANCE = 0.2D;

    public enum Result {
        /** 経路が無い。 */
        IDLE,
        /** 次のノードへ移動中。 */
        MOVING,
        /** 掘削・設置・足場積みの途中。 */
        ACTING,
        /** この tick で最後のノードに着いた。 */
        FINISHED,
        /** 進めない。理由は {@link #blockedReason()}。 */
        BLOCKED
    }

    /** ブロックを置いた記録(ナビゲーションがデバッグログに出す)。 */
    public record PlacementEvent(NodeType nodeType, BlockPos plannedTarget, BlockPos mobPosAtPlacement,
            @Nullable NodeType previousNodeType) {
    }

    /**
     * A single break tracker serves every dig node. resetStep resets it whenever the index moves,
     * so partial progress is never resumed on another node.
     */
    private final BlockBreakProgress breakProgress = new BlockBreakProgress();

    @Nullable private CompanionPath path;
    /**
     * While a path is set the index is at least 1, so index - 1 always names the step's starting
     * node.
     */
    private int index;
    /**
     * Ticks spent on the current step, counted against the walk, swim or climb timeout. Digging
     * and bridging zero it, so time spent acting never counts toward the walk that follows.
     */
    private int stepTicks;
    /**
     * True while a dig is under way or after a pillar block is placed. abortBreak reads it to
     * decide whether break progress must be aborted in the world.
     */
    private boolean acting;
    /**
     * Once set, tickPillar only waits and places nothing. advanceReachedNodes ends the wait by
     * passing the node when the companion stands on it on the ground.
     */
    private boolean climbing;
    @Nullable private BlockedReason blockedReason;
    /**
     * Keeps only the latest placement until consumed; a newer placement overwrites one nobody has
     * read.
     */
    @Nullable private PlacementEvent lastPlacement;

    // clear() で破壊途中のひび表示を消すため、直近の tick の相手を覚えておく
    @Nullable private ServerLevel lastLevel;
    @Nullable private CompanionEntity lastMob;

    /** 新しい経路に差し替える。ノード 0 は開始セルなのでノード 1 から追う。 */
    public void setPath(CompanionPath path) {
        // abortBreak must run before resetStep clears acting, because it reads that flag to decide
        // whether the crack shown in the world needs removing.
        abortBreak();
        this.path = path;
        this.index = 1;
        resetStep();
        this.blockedReason = null;
    }

    /** 経路を捨てる。破壊途中ならそれも中断する。 */
    public void clear() {
        abortBreak();
        this.path = null;
        // Index 0 with a null path makes isActive false.
        this.index = 0;
        resetStep();
        this.blockedReason = null;
    }

    public boolean isActive() {
        // Once the index moves past the last node the path counts as finished, even though it is
        // not cleared.
        return path != null && index < path.nodes().size();
    }

    /** 複数 tick かかる地形加工(掘削・設置・足場積み)の途中か。 */
    public boolean isExecutingAction() {
        return isActive() && (acting || climbing);
    }

    /** 足場積みで持ち上がった後、着地待ちの間。 */
    public boolean isClimbingOut() {
        return isActive() && climbing;
    }

    public boolean isExecutingBridge() {
        return currentNodeType() == NodeType.BRIDGE;
    }

    public boolean isExecutingDescent() {
        NodeType type = currentNodeType();
        return type == NodeType.DESCEND_SHAFT || type == NodeType.DESCEND_STAIRCASE;
    }

    @Nullable
    public NodeType currentNodeType() {
        return isActive() ? path.nodes().get(index).type() : null;
    }

    @Nullable
    public BlockedReason blockedReason() {
        return blockedReason;
    }

    /** 直近の設置記録を返して消す。 */
    @Nullable
    public PlacementEvent consumeLastPlacement() {
        PlacementEvent event = lastPlacement;
        lastPlacement = null;
        return event;
    }

    public Result tick(ServerLevel level, CompanionEntity mob, double speed) {
        // Recorded on every call, even when idle, so a later setPath or clear has a level and mob
        // to abort a break with.
        this.lastLevel = level;
        this.lastMob = mob;
        if (!isActive()) {
            return Result.IDLE;
        }
        // Advancing first means the handlers below work on the node still ahead after this tick's
        // movement. Passing the last node here is the only way to get FINISHED.
        advanceReachedNodes(mob);
        if (!isActive()) {
            return Result.FINISHED;
        }
        List<CompanionPathNode> nodes = path.nodes();
        CompanionPathNode node = nodes.get(index);
        // The previous node is the step's starting cell; dig uses it to shape the clearance and
        // pillar uses it as the place to stand.
        CompanionPathNode previous = nodes.get(index - 1);
        return switch (node.type()) {
            case WALK, SWIM -> moveToward(level, mob, node.pos(), node.type(), speed);
            case BREAK, DESCEND_SHAFT, DESCEND_STAIRCASE -> tickDig(level, mob, previous, node, speed);
            case BRIDGE -> tickBridge(level, mob, previous, node, speed);
            case PILLAR_UP -> tickPillar(level, mob, previous, node, speed);
        };
    }

    // ----- ノード到達 ----- //

    /** 足元が現在(か少し先)のノードと一致したら進める。足場積みは着地するまで進めない。 */
    private void advanceReachedNodes(CompanionEntity mob) {
        BlockPos feet = mob.blockPosition();
        List<CompanionPathNode> nodes = path.nodes();
        // With LOOKAHEAD_NODES 3 and index 4 on a ten-node path, only nodes 4 to 6 can match. A
        // companion that ends up further ahead does not advance.
        int end = Math.min(index + LOOKAHEAD_NODES, nodes.size());
        for (int i = index; i < end; i++) {
            CompanionPathNode node = nodes.get(i);
            if (!node.pos().equals(feet)) {
                continue;
            }
            // 終点はセルに入っただけでなく中央付近まで寄る(足元のアイテムを拾える位置で止まる)
            if (i == nodes.size() - 1 && node.type() == NodeType.WALK && !nearCenter(mob, node.pos())) {
                // The index may jump forward to the last node here but does not pass it, so tick
                // keeps steering toward the cell center.
                index = i;
                return;
            }
            if (node.type() == NodeType.PILLAR_UP && !mob.onGround()) {
                // 跳躍の頂点で先の足場積みセルに触れても進めない(着地するのは手前のセル)
                if (i != index) {
                    continue;
                }
                // Airborne in the current pillar cell means the placed block lifted the companion.
                // Setting climbing makes tickPillar wait for the landing instead of placing again.
                climbing = true;
                return;
            }
            // Passing a node resets the step counter, flags and break tracker, so no timeout or
            // dig carries into the next node.
            index = i + 1;
            resetStep();
            return;
        }
    }

    private static boolean nearCenter(CompanionEntity mob, BlockPos pos) {
        // With tolerance 0.2, x = 10.65 in cell x 10 is 0.15 from the center 10.5 and passes,
        // while 10.75 does not. Height is not checked.
        return Math.abs(mob.getX() - (pos.getX() + 0.5D)) <= FINAL_NODE_CENTER_TOLERANCE
            && Math.abs(mob.getZ() - (pos.getZ() + 0.5D)) <= FINAL_NODE_CENTER_TOLERANCE;
    }

    // ----- ノード種別ごとの処理 ----- //

    private Result moveToward(ServerLevel level, CompanionEntity mob, BlockPos target, NodeType type, double speed) {
        boolean swim = type == NodeType.SWIM;
        // 乾いているはずの歩行先が流体で埋まった
        if (!swim && !level.getFluidState(target).isEmpty()) {
            return blocked(BlockedReason.WALK_TARGET_SUBMERGED);
        }
        // The counter rises before the check, so a walk step fails on its 61st tick and a swim
        // step on its 101st.
        stepTicks++;
        if (stepTicks > (swim ? SWIM_STEP_TIMEOUT_TICKS : WALK_STEP_TIMEOUT_TICKS)) {
            if (swim) {
                SwimLog.logSwimBlocked(mob, target, BlockedReason.SWIM_STUCK_TIMEOUT);
                return blocked(BlockedReason.SWIM_STUCK_TIMEOUT);
            }
            return blocked(BlockedReason.STUCK_TIMEOUT);
        }
        // 目標は 1 tick しか効かないので毎 tick 渡し直す
        mob.getMoveControl().setWantedPosition(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, speed);
        // Swim pitch is driven only while actually in water; otherwise the move control alone
        // steers.
        if (swim && mob.isInWater()) {
            mob.markSwimDriving();
            mob.setSwimPitch(pitchToward(mob, target));
        }
        return Result.MOVING;
    }

    /** 行く手のセルを上から順に壊し、空いたら歩いて(落ちて)入る。 */
    private Result tickDig(ServerLevel level, CompanionEntity mob, CompanionPathNode previous,
            CompanionPathNode node, double speed) {
        // Clearance cells come top-down, so the first one needing work is the highest. One cell is
        // worked per tick, and the companion walks in only when every cell is clear.
        for (BlockPos cell : CompanionPathNode.clearance(previous.pos(), node.pos())) {
            if (TerrainShapingHelper.isPassable(level, cell)) {
                continue;
            }
            FluidState fluid = level.getFluidState(cell);
            // A non-passable cell holding fluid is never dug. Lava blocks the step, while any
            // other fluid is skipped over.
            if (!fluid.isEmpty()) {
                if (fluid.is(FluidTags.LAVA)) {
                    return blocked(BlockedReason.WALK_TARGET_SUBMERGED);
                }
                continue;
            }
            acting = true;
            // Zeroed on each dig tick so digging time never counts toward the walk timeout.
            stepTicks = 0;
            mob.getLookControl().setLookAt(cell.getX() + 0.5D, cell.getY() + 0.5D, cell.getZ() + 0.5D);
            BlockBreakProgress.Result result = breakProgress.tick(level, mob, cell);
            if (result == BlockBreakProgress.Result.MISSING_TOOL) {
                // acting is dropped before reporting failure, so a later setPath or clear only
                // resets the tracker instead of aborting in the world.
                acting = false;
                return blocked(BlockedReason.MISSING_TOOL);
            }
            if (result == BlockBreakProgress.Result.STALLED) {
                acting = false;
                return blocked(BlockedReason.STUCK_TIMEOUT);
            }
            return Result.ACTING;
        }
        // With everything clear the node is entered as a plain walk. That walk also applies the
        // submerged-target check and the walk timeout.
        acting = false;
        return moveToward(level, mob, node.pos(), NodeType.WALK, speed);
    }

    /** 行き先の下が穴なら不要ブロックを置き、それから渡る。 */
    private Result tickBridge(ServerLevel level, CompanionEntity mob, CompanionPathNode previous,
            CompanionPathNode node, double speed) {
        // A block is placed only while the floor under the target is not solid; once it is, the
        // step becomes a walk.
        if (!TerrainShapingHelper.isSolidFloor(level, node.pos().below())) {
            TerrainShapingHelper.StepResult result = TerrainShapingHelper.tryBridgeHorizontalGap(level, mob, node.pos());
            // Any outcome other than BROKE is reported as a stuck timeout.
            if (result != TerrainShapingHelper.StepResult.BROKE) {
                return blocked(BlockedReason.STUCK_TIMEOUT);
            }
            lastPlacement = new PlacementEvent(NodeType.BRIDGE, node.pos(), mob.blockPosition(), previous.type());
            // Resetting after the placement keeps the following walk from inheriting earlier
            // ticks.
            stepTicks = 0;
            return Result.ACTING;
        }
        return moveToward(level, mob, node.pos(), NodeType.WALK, speed);
    }

    /** 出発セルで足元にブロックを置いて 1 段上がり、着地を待つ。 */
    private Result tickPillar(ServerLevel level, CompanionEntity mob, CompanionPathNode previous,
            CompanionPathNode node, double speed) {
        BlockPos feet = mob.blockPosition();
        // If the companion lands back on the start cell instead of the pillar node, climbing stays
        // set and CLIMB_TIMEOUT_TICKS 40 ends the wait.
        if (climbing) {
            if (++stepTicks > CLIMB_TIMEOUT_TICKS) {
                return blocked(BlockedReason.STUCK_TIMEOUT);
            }
            return Result.ACTING;
        }
        if (!feet.equals(previous.pos())) {
            // 押されてずれたら出発セルへ戻ってから積む
            return moveToward(level, mob, previous.pos(), NodeType.WALK, speed);
        }
        // Only whether a block was placed is used from the diagnostic attempt.
        TerrainShapingHelper.PillarUpAttempt attempt = TerrainShapingHelper.tryPillarUpAtDiagnostic(level, mob, feet);
        if (attempt.placed() == null) {
            return blocked(BlockedReason.STUCK_TIMEOUT);
        }
        lastPlacement = new PlacementEvent(NodeType.PILLAR_UP, node.pos(), feet, previous.type());
        // Both flags mark a multi-tick action for isExecutingAction and make following ticks wait
        // rather than place again.
        climbing = true;
        acting = true;
        stepTicks = 0;
        return Result.ACTING;
    }

    // ----- 補助 ----- //

    private Result blocked(BlockedReason reason) {
        // Only records the reason; clearing or replacing the path is up to the caller. The reason
        // stays until setPath or clear.
        blockedReason = reason;
        return Result.BLOCKED;
    }

    /**
     * Called whenever the current node changes, as well as on setPath and clear.
     */
    private void resetStep() {
        stepTicks = 0;
        acting = false;
        climbing = false;
        breakProgress.reset();
    }

    private void abortBreak() {
        // Aborting in the world needs the level and mob from the last tick. Without them, or with
        // no action under way, only the tracker is reset.
        if (acting && lastLevel != null && lastMob != null) {
            breakProgress.abort(lastLevel, lastMob);
        } else {
            breakProgress.reset();
        }
    }

    /** 目標セル中心へ向かうピッチ(度、上向きが負)。 */
    private static float pitchToward(CompanionEntity mob, BlockPos target) {
        // For a target center 1 block higher and 1 block away horizontally, atan2 gives 45 degrees
        // and the result is -45, looking up.
        double dx = target.getX() + 0.5D - mob.getX();
        double dy = target.getY() + 0.5D - mob.getY();
        double dz = target.getZ() + 0.5D - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        return (float) -Math.toDegrees(Math.atan2(dy, horizontal));
    }
}
