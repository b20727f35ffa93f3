/*
 * Drives a companion's mining while its work mode is MINING and no procurement, craft order or
 * return-stow is running. Each server tick it first walks back to a resume anchor if one is set.
 * Otherwise it scans a 33×17×33 box for matching blocks and queues them, ordered by squared
 * distance plus a direction-continuity penalty. It then takes the first still-valid MINE_BLOCK
 * task from the mob's shared work queue, approaches it through the async navigation, and breaks it
 * once it is within reach and unobstructed. Navigation blocked reasons and stall counters decide
 * when a target, or every queued target within 4 blocks on each axis, goes into a game-time
 * avoidance map that matches() consults. Each broken block is counted against the target list, and
 * the work ends with an owner chat summary once every count is met.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.MiningTargetEntry;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.debug.WorkQueueLog;
import com.garnetec.aicompanion.entity.ai.pathfinding.CompanionAsyncPathNavigation;
import com.garnetec.aicompanion.entity.ai.pathfinding.debug.PathDebugLog;
import com.garnetec.aicompanion.entity.ai.work.WorkQueue;
import com.garnetec.aicompanion.entity.ai.work.WorkTask;
import com.garnetec.aicompanion.protection.ProtectionAreaManager;
import com.garnetec.pathengine.core.BlockedReason;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * 鉱石採掘モードの Goal。
 *
 * <p>周囲をスキャンして採掘対象をワークキューへ距離順に積み、先頭から順に接近・採掘する。
 * 到達できない対象は一定時間回避リストに入れ、スキャン対象から外す。
 */
public class MiningWorkGoal extends Goal {

    /**
     * Half-width of the scanned box on X and Z, giving 33 blocks per axis; the anchor arrival
     * check reuses it as a circular radius.
     */
    private static final int SCAN_RADIUS_HORIZONTAL = 16;
    private static final int SCAN_RADIUS_VERTICAL = 8;
    /**
     * Checked with a post-decrement, so after a scan the next one comes on the 31st idle tick: the
     * values 30 down to 1 fail, and 0 passes.
     */
    private static final int RESCAN_INTERVAL_TICKS = 30;
    /**
     * Passed unchanged to every requestGoalApproach and to the wander moveTo.
     */
    private static final double MOVE_SPEED = 1.0;
    /** 同じブロックにこれ以降行かない猶予 (20tps = 20s)。 */
    private static final int GIVE_UP_AVOID_TICKS = 400;
    /** 脱出不能な挟まりで見限ったクラスタの回避期間 (5 分)。 */
    private static final int WEDGE_GIVE_UP_AVOID_TICKS = 6000;
    /** クラスタ判定の各軸の半径。 */
    private static final int WEDGE_CLUSTER_RADIUS = 4;
    /** 進行不能・水没で見限ったクラスタの回避期間 (2 分)。 */
    private static final int SUBMERGED_GIVE_UP_AVOID_TICKS = 2400;
    /** エンジンが到達不能と判定したクラスタの回避期間 (2 分)。 */
    private static final int UNREACHABLE_GIVE_UP_AVOID_TICKS = 2400;
    /** 近い地点での到達不能アナウンスの最短間隔。 */
    private static final int UNREACHABLE_CHAT_COOLDOWN_TICKS = 1200;
    /** 直前の採掘方向から外れる候補へのペナルティ係数。 */
    private static final double CONTINUITY_PENALTY_WEIGHT = 4.0;
    /** 経路探索のノード上限。 */
    private static final int MINING_MAX_EXPANSIONS = 1500;
    /** 経路完了後も届かない状態がこの tick 数続いたら見限る。 */
    private static final int REACHED_BUT_UNREACHABLE_GIVE_UP_TICKS = 40;
    /** 位置が動かない状態がこの tick 数続いたら見限る。 */
    private static final int POSITION_STUCK_GIVE_UP_TICKS = 300;
    /** 作業アンカーへ歩いて戻る猶予 (30 秒)。超えたらアンカーを捨て通常スキャンへ戻る。 */
    private static final int ANCHOR_RETURN_GIVE_UP_TICKS = 600;

    /**
     * Shared owner of the navigation, work queue, mining targets and progress counters that this
     * goal reads and updates.
     */
    private final CompanionEntity mob;
    /**
     * Keeps break progress for the current target across ticks; it is reset whenever the target
     * falls out of direct reach, unless the mob is taking an air break.
     */
    private final BlockBreakProgress breakProgress = new BlockBreakProgress();
    /** 現在このゴールが採掘対象として扱っているブロック座標。null なら未着手。 */
    @Nullable
    private BlockPos targetPos;
    /**
     * Counts down only on ticks with no target; dequeueHead sets it to 0 so the next idle tick
     * rescans at once.
     */
    private int rescanCooldown;
    /**
     * Counts down only on idle ticks with an empty queue.
     */
    private int wanderCooldown;

    /** 直前に選んだ対象への方向。スキャン時の並び替えで同じ方向の対象を優先する。 */
    @Nullable
    private Vec3 lastPickDirection;

    /** 回避中のブロック座標と回避終了の gameTime (期限切れになるまで対象にしない)。 */
    private final Map<BlockPos, Long> giveUpUntilGameTime = new HashMap<>();

    /**
     * Consecutive ticks where navigation is finished or stuck but the target is still not directly
     * reachable; it resets on reach, on a possible wedge, or while a path is active.
     */
    private int reachedButUnreachableTicks;
    /** 作業アンカーへ戻り始めてからの経過 tick 数。 */
    private int anchorReturnTicks;
    /** 直近の到達不能アナウンスの gameTime。 */
    private long lastUnreachableChatGameTime = 0L;
    /** 直近の到達不能アナウンス地点。cooldown 中でも遠い場所なら再告知する。 */
    @Nullable private BlockPos lastUnreachableChatPos;

    /**
     * Claiming MOVE and LOOK keeps other goals that use those flags from running alongside this
     * one.
     */
    public MiningWorkGoal(CompanionEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // canContinueToUse returns the same value, so the goal stops as soon as any of these other
        // activities starts or the mode changes.
        return mob.isWorkModeActive()
                && mob.getWorkMode() == WorkMode.MINING
                && !mob.isProcurementActive()
                && !mob.isCraftOrderActive()
                && !mob.isReturnStowActive();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        // The avoidance map and chat cooldown are cleared here, so blocks given up during a
        // previous run become candidates again, and rescanCooldown 0 makes the first idle tick
        // scan.
        this.targetPos = null;
        this.rescanCooldown = 0;
        this.wanderCooldown = 0;
        this.lastPickDirection = null;
        this.breakProgress.reset();
        this.giveUpUntilGameTime.clear();
        this.reachedButUnreachableTicks = 0;
        this.anchorReturnTicks = 0;
        this.lastUnreachableChatGameTime = 0L;
        this.lastUnreachableChatPos = null;
        mob.setBreakingGoalBlock(false);
    }

    @Override
    public void stop() {
        // The queue and the avoidance map are left as they are; only navigation, break state and
        // the approach distance are cleared.
        this.targetPos = null;
        mob.getNavigation().stop();
        this.breakProgress.reset();
        mob.setBreakingGoalBlock(false);
        mob.setWorkApproachDistanceSq(0.0);
    }

    @Override
    public void tick() {
        // All logic needs server block state and game time, so client-side ticks do nothing.
        if (!(mob.level() instanceof ServerLevel serverLevel)) return;

        // While the anchor walk returns true, scanning and mining are skipped for the whole tick.
        if (returnToWorkAnchorIfNeeded(serverLevel)) return;

        // 前 tick の採掘先が消えていたらキューの先頭を捨てる。
        if (targetPos != null && !matches(serverLevel, targetPos)) {
            // dequeueHead nulls targetPos, so the block below picks a new target in this same
            // tick.
            dequeueHead(serverLevel, WorkQueueLog.Reason.DROP_GONE);
        }

        if (targetPos == null) {
            if (rescanCooldown-- <= 0) {
                rescanCooldown = RESCAN_INTERVAL_TICKS;
                scanAndEnqueue(serverLevel);
            }
            // Runs even when no scan happened, so tasks already in the queue are still taken.
            targetPos = pullValidHead(serverLevel);
            if (targetPos == null) {
                // With nothing to mine, the breaking flag and approach distance are cleared before
                // wandering.
                mob.setWorkApproachDistanceSq(0.0);
                mob.setBreakingGoalBlock(false);
                wander(serverLevel);
                return;
            }
        }

        BlockPos pos = targetPos;

        // The squared distance is between integer block positions. For example, reach 4.5 gives
        // 20.25, so an offset of (4,2,0), which is 20, counts as in range.
        double reach = mob.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        double distSqr = mob.blockPosition().distSqr(pos);
        // 射程内で、かつ対象まで遮るものが無いときだけ直接採掘できるとみなす。
        boolean reachable = distSqr <= reach * reach
                && TerrainShapingHelper.hasClearPathTo(serverLevel, mob, pos);
        if (reachable) {
            reachedButUnreachableTicks = 0;
        }

        if (!reachable) {
            // Out of reach means the next break starts from zero, except during an air break,
            // which keeps progress.
            if (!mob.isTakingAirBreak()) breakProgress.reset();
            mob.setWorkApproachDistanceSq(distSqr);
            // This cast requires the mob's navigation to be a CompanionAsyncPathNavigation.
            CompanionAsyncPathNavigation nav = (CompanionAsyncPathNavigation) mob.getNavigation();
            mob.setBreakingGoalBlock(false);

            // 直前の経路計画でエンジンが記録した失敗理由。
            BlockedReason blocked = nav.consumeLastBlockedReason();
            // MISSING_TOOL is tested before the wedge check, so it abandons work even when the mob
            // is possibly wedged.
            if (blocked == BlockedReason.MISSING_TOOL) {
                ToolRequirementHelper.abandonWorkForMissingTool(mob);
                return;
            }
            // 脱出不能な挟まりはクラスタ単位で長期回避する。
            if (blocked == BlockedReason.WEDGE_ESCAPE_UNRECOVERABLE) {
                abandonWedgeCluster(serverLevel, pos);
                return;
            }
            // 到達不能と判定された対象はクラスタ単位で見限り、持ち主に告知する。
            if (blocked == BlockedReason.GOAL_UNREACHABLE_STUB) {
                abandonUnreachableGoal(serverLevel, pos);
                return;
            }
            // 進行しない・水没した対象はクラスタ単位で回避する。
            if (blocked == BlockedReason.GOAL_NO_NET_PROGRESS
                    || blocked == BlockedReason.WALK_TARGET_SUBMERGED) {
                abandonSubmergedCluster(serverLevel, pos);
                return;
            }
            // 挟まりかけの間は失敗理由を無視し、見限りカウントも進めない。
            boolean potentiallyWedged = nav.isPotentiallyWedged();
            // Clearing the reason here keeps approachTarget from dropping the head while a wedge
            // may still resolve.
            if (blocked != null && potentiallyWedged) blocked = null;

            // 経路完了後も届かない、または位置が動かない状態が続いたら回避して先頭を捨てる。
            if (potentiallyWedged) {
                reachedButUnreachableTicks = 0;
            } else if ((nav.isDone() && !nav.isPathPending()) || nav.isPositionStuck()) {
                reachedButUnreachableTicks++;
                int limit = nav.isPositionStuck() ? POSITION_STUCK_GIVE_UP_TICKS : REACHED_BUT_UNREACHABLE_GIVE_UP_TICKS;
                if (reachedButUnreachableTicks >= limit) {
                    giveUpUntilGameTime.put(pos, serverLevel.getGameTime() + GIVE_UP_AVOID_TICKS);
                    dequeueHead(serverLevel, WorkQueueLog.Reason.DROP_UNREACHABLE);
                    mob.setWorkApproachDistanceSq(0.0);
                    reachedButUnreachableTicks = 0;
                    return;
                }
            } else {
                reachedButUnreachableTicks = 0;
            }
            // The approach is requested on every unreachable tick; a non-null blocked value here
            // makes approachTarget give the target up.
            approachTarget(serverLevel, nav, pos, blocked);
            return;
        }

        // 直接届く位置に着いたら、接地中なら現在の経路を止める。
        if (mob.onGround() && mob.getNavigation().isInProgress()) mob.getNavigation().stop();
        // 水中で直接届いたときは古い水関連の失敗理由を捨てる。
        if (mob.isInWater() && mob.getNavigation() instanceof CompanionAsyncPathNavigation waterNav) {
            waterNav.discardStaleWaterBlockedReason();
        }
        mob.setBreakingGoalBlock(true);
        mob.setWorkApproachDistanceSq(0.0);
        // Aims at the block centre, as the approach and anchor code also do.
        mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // 破壊完了後は getBlockState が air を返すため、集計用に事前取得する。
        Block blockBeforeBreak =
                serverLevel.getBlockState(pos).getBlock();
        // Any result other than the three handled below leaves the target in place, so breaking
        // continues on the next tick.
        BlockBreakProgress.Result result = breakProgress.tick(serverLevel, mob, pos);

        if (result == BlockBreakProgress.Result.MISSING_TOOL) {
            ToolRequirementHelper.abandonWorkForMissingTool(mob);
            return;
        }
        if (result == BlockBreakProgress.Result.STALLED) {
            // 壊せず止まったブロックは一時的に回避する。
            giveUpUntilGameTime.put(pos, serverLevel.getGameTime() + GIVE_UP_AVOID_TICKS);
            // Unlike the cluster give-ups, only this one block is avoided, for 400 ticks.
            dequeueHead(serverLevel, WorkQueueLog.Reason.DROP_STALLED);
        } else if (result == BlockBreakProgress.Result.BROKEN) {
            // The head is polled before counting, so a finished target never stays queued.
            dequeueHead(serverLevel, WorkQueueLog.Reason.DONE);
            // 目標リストがあれば採掘数を集計し、全目標に達したら報告して作業を終える。
            List<MiningTargetEntry> multiTargets = mob.getMiningTargets();
            if (!multiTargets.isEmpty()) {
                // Progress is keyed by the block read before breaking and goes up by exactly one
                // per broken block.
                mob.setMiningProgress(blockBeforeBreak, mob.getMiningProgress(blockBeforeBreak) + 1);
                // 目標リストに含まれるブロックだけを採掘ログに記録する。
                if (multiTargets.stream().anyMatch(e -> e.block() == blockBeforeBreak)) {
                    mob.recordActivity(ActivityLog.Kind.MINED,
                            BuiltInRegistries.BLOCK
                                    .getKey(blockBeforeBreak).toString(), 1);
                }
                boolean allDone = true;
                for (MiningTargetEntry e : multiTargets) {
                    // Example: with targets iron x8 and coal x4, progress of 8 and 3 stops at coal
                    // and leaves allDone false.
                    if (mob.getMiningProgress(e.block()) < e.count()) { allDone = false; break; }
                }
                if (allDone) {
                    // 全目標達成: 鉱石ごとに完了を履歴へ記録する。
                    for (MiningTargetEntry e : multiTargets) {
                        mob.recordActivity(ActivityLog.Kind.MINE_DONE,
                                BuiltInRegistries.BLOCK
                                        .getKey(e.block()).toString(), e.count());
                    }
                    // The chat summary is sent before finishExplorerWorkWithStow hands control
                    // off.
                    mob.sendOwnerChat("[コンパニオン] " + buildMiningSummary(multiTargets) + "を採り終えました");
                    mob.finishExplorerWorkWithStow();
                }
            }
        }
    }

    /**
     * 作業アンカーが設定され、作業員がその周辺のスキャン範囲外にいて、アンカーがロード済みなら
     * 作業位置へ歩いて戻る。
     *
     * <p>返り値 true のとき呼び出し側はこの tick の処理を終える。到着・アンロード・見限り時は
     * アンカーを解除して false を返し、通常のスキャン挙動へ戻る。
     */
    private boolean returnToWorkAnchorIfNeeded(ServerLevel serverLevel) {
        // Does nothing until an anchor is set; all three exit paths clear it together with
        // anchorReturnTicks.
        BlockPos anchor = mob.getWorkResumeAnchor();
        if (anchor == null) return false;
        BlockPos self = mob.blockPosition();
        // 水平 16・垂直 8 のスキャン範囲内なら到着とみなす。
        double dx = self.getX() - anchor.getX();
        double dz = self.getZ() - anchor.getZ();
        // Example: dx=10 and dz=12 give 244 ≤ 256, so with a height difference of 8 or less this
        // counts as arrival; dx=dz=12 gives 288, so walking continues.
        boolean withinScan = dx * dx + dz * dz <= SCAN_RADIUS_HORIZONTAL * SCAN_RADIUS_HORIZONTAL
                && Math.abs(self.getY() - anchor.getY()) <= SCAN_RADIUS_VERTICAL;
        // アンカーがアンロード中なら戻らずアンカーを捨てる。
        boolean targetLoaded = serverLevel.isLoaded(anchor);
        if (withinScan || !targetLoaded) {
            mob.clearWorkResumeAnchor();
            anchorReturnTicks = 0;
            mob.setWorkApproachDistanceSq(0.0);
            PathDebugLog.logWorkAnchor(serverLevel.getGameTime(), mob, "MINING", anchor,
                    withinScan ? "arrived" : "unloaded");
            return false;
        }
        // 猶予を超えても着かなければ見限る。
        if (++anchorReturnTicks > ANCHOR_RETURN_GIVE_UP_TICKS) {
            mob.clearWorkResumeAnchor();
            anchorReturnTicks = 0;
            mob.setWorkApproachDistanceSq(0.0);
            PathDebugLog.logWorkAnchor(serverLevel.getGameTime(), mob, "MINING", anchor, "give-up");
            return false;
        }
        mob.setBreakingGoalBlock(false);
        mob.setWorkApproachDistanceSq(self.distSqr(anchor));
        CompanionAsyncPathNavigation anchorNav = (CompanionAsyncPathNavigation) mob.getNavigation();
        // Re-requested on every tick of the walk, with the same arrival argument 1.05 used for
        // mining targets.
        anchorNav.requestGoalApproach(anchor, 1.05, MINING_MAX_EXPANSIONS, MOVE_SPEED);
        // MISSING_TOOL returns true so the caller stops this tick after work is abandoned; every
        // other reason drops the anchor and returns false.
        BlockedReason anchorReason = anchorNav.consumeLastBlockedReason();
        if (anchorReason == BlockedReason.MISSING_TOOL) {
            ToolRequirementHelper.abandonWorkForMissingTool(mob);
            return true;
        }
        // その他の失敗理由があればアンカーを捨てて通常スキャンへ戻る。
        if (anchorReason != null) {
            mob.clearWorkResumeAnchor();
            anchorReturnTicks = 0;
            mob.setWorkApproachDistanceSq(0.0);
            PathDebugLog.logWorkAnchor(serverLevel.getGameTime(), mob, "MINING", anchor, "blocked-" + anchorReason);
            return false;
        }
        mob.getLookControl().setLookAt(anchor.getX() + 0.5, anchor.getY() + 0.5,
                anchor.getZ() + 0.5);
        return true;
    }

    /**
     * {@link CompanionAsyncPathNavigation#requestGoalApproach} で現在の採掘対象へ
     * 接近する。失敗理由が残っていれば対象を一時回避してキューの先頭を捨てる。
     */
    private void approachTarget(ServerLevel serverLevel, CompanionAsyncPathNavigation nav,
            BlockPos pos, @Nullable BlockedReason blocked) {
        // The request is made even when blocked is non-null, right before the target is given up.
        nav.requestGoalApproach(pos, 1.05, MINING_MAX_EXPANSIONS, MOVE_SPEED);
        if (blocked == null) {
            mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            return;
        }
        // Only reasons not handled in tick reach this point, since the cluster reasons return
        // earlier and a wedge clears blocked.
        giveUpUntilGameTime.put(pos, serverLevel.getGameTime() + GIVE_UP_AVOID_TICKS);
        dequeueHead(serverLevel, WorkQueueLog.Reason.DROP_UNREACHABLE);
        mob.setWorkApproachDistanceSq(0.0);
    }

    /**
     * 脱出不能な挟まりで失敗した対象と、その周辺にあるキュー内の採掘対象をまとめて
     * {@link #WEDGE_GIVE_UP_AVOID_TICKS} 回避し、キューの先頭を捨てる。
     */
    private void abandonWedgeCluster(ServerLevel serverLevel, BlockPos pos) {
        // 6000 ticks, the longest of the avoidance periods.
        long until = serverLevel.getGameTime() + WEDGE_GIVE_UP_AVOID_TICKS;
        giveUpUntilGameTime.put(pos.immutable(), until);
        // 周辺の採掘対象もまとめて回避する。
        for (WorkTask task : mob.getWorkQueue().snapshot()) {
            if (task.kind() == WorkTask.Kind.MINE_BLOCK && withinWedgeCluster(pos, task.pos())) {
                giveUpUntilGameTime.put(task.pos().immutable(), until);
            }
        }
        mob.getNavigation().stop();
        dequeueHead(serverLevel, WorkQueueLog.Reason.DROP_UNREACHABLE);
        mob.setWorkApproachDistanceSq(0.0);
        reachedButUnreachableTicks = 0;
    }

    /**
     * 進行しない・水没した対象とその周辺の採掘対象を {@link #SUBMERGED_GIVE_UP_AVOID_TICKS}
     * 回避し、キューの先頭を捨てる。
     */
    private void abandonSubmergedCluster(ServerLevel serverLevel, BlockPos pos) {
        // Same cluster rule as the wedge case, with a 2400-tick expiry.
        long until = serverLevel.getGameTime() + SUBMERGED_GIVE_UP_AVOID_TICKS;
        giveUpUntilGameTime.put(pos.immutable(), until);
        for (WorkTask task : mob.getWorkQueue().snapshot()) {
            if (task.kind() == WorkTask.Kind.MINE_BLOCK && withinWedgeCluster(pos, task.pos())) {
                giveUpUntilGameTime.put(task.pos().immutable(), until);
            }
        }
        mob.getNavigation().stop();
        dequeueHead(serverLevel, WorkQueueLog.Reason.DROP_UNREACHABLE);
        mob.setWorkApproachDistanceSq(0.0);
        reachedButUnreachableTicks = 0;
    }

    /**
     * エンジンが到達不能と判定した対象とその周辺の採掘対象を
     * {@link #UNREACHABLE_GIVE_UP_AVOID_TICKS} 回避し、持ち主に告知してキューの先頭を捨てる。
     */
    private void abandonUnreachableGoal(ServerLevel serverLevel, BlockPos pos) {
        long until = serverLevel.getGameTime() + UNREACHABLE_GIVE_UP_AVOID_TICKS;
        giveUpUntilGameTime.put(pos.immutable(), until);
        for (WorkTask task : mob.getWorkQueue().snapshot()) {
            if (task.kind() == WorkTask.Kind.MINE_BLOCK && withinWedgeCluster(pos, task.pos())) {
                giveUpUntilGameTime.put(task.pos().immutable(), until);
            }
        }
        // The owner is told before navigation stops and the head is dropped.
        maybeSendUnreachableChat(serverLevel, pos);
        mob.getNavigation().stop();
        dequeueHead(serverLevel, WorkQueueLog.Reason.DROP_UNREACHABLE);
        mob.setWorkApproachDistanceSq(0.0);
        reachedButUnreachableTicks = 0;
    }

    /**
     * 到達不能を持ち主に告知する。前回と近い地点ならクールダウン中は告知しない。
     * 足場にできるブロックを持っているかどうかで文面を変える。
     */
    private void maybeSendUnreachableChat(ServerLevel serverLevel, BlockPos pos) {
        long now = serverLevel.getGameTime();
        // 64.0 is 8 blocks squared. The first announcement always goes out because the position
        // starts null.
        boolean farFromLast = lastUnreachableChatPos == null
                || lastUnreachableChatPos.distSqr(pos) > 64.0;
        // Example: after an announcement at tick 1000 near the same spot, another is suppressed
        // until tick 2200, unless the new spot is more than 8 blocks away.
        if (farFromLast || now - lastUnreachableChatGameTime >= UNREACHABLE_CHAT_COOLDOWN_TICKS) {
            lastUnreachableChatGameTime = now;
            lastUnreachableChatPos = pos.immutable();
            // The wording depends on whether findJunkBlockStack finds a stack the mob could place
            // as footing.
            boolean noJunk = TerrainShapingHelper
                    .findJunkBlockStack(mob).isEmpty();
            mob.sendOwnerChat(noJunk
                    ? "[コンパニオン] 足場にできるブロックが無くて、その先まで渡れません。別の対象を探します"
                    : "[コンパニオン] 経路が途切れていて到達できないので、この対象は諦めます");
        }
    }

    /** 各軸の差がすべて {@link #WEDGE_CLUSTER_RADIUS} 以内なら同じクラスタとみなす。 */
    private static boolean withinWedgeCluster(BlockPos a, BlockPos b) {
        // A 9×9×9 cube: for example, (0,0,0) and (4,-4,3) are in the same cluster, while (5,0,0)
        // is not.
        return Math.abs(a.getX() - b.getX()) <= WEDGE_CLUSTER_RADIUS
                && Math.abs(a.getY() - b.getY()) <= WEDGE_CLUSTER_RADIUS
                && Math.abs(a.getZ() - b.getZ()) <= WEDGE_CLUSTER_RADIUS;
    }

    /** 対象が無いとき、一定間隔でランダムな方向へ 8 ブロック歩く。 */
    private void wander(ServerLevel serverLevel) {
        // Post-decrement with a reset to 60 gives 61 idle ticks between attempts, and the cooldown
        // restarts even when navigation is still busy.
        if (wanderCooldown-- > 0) return;
        wanderCooldown = 60;
        if (!mob.getNavigation().isDone()) return;
        // With zero pitch and a random yaw, this is a horizontal unit vector, so the target is 8
        // blocks away at the same height.
        Vec3 dir = Vec3.directionFromRotation(0.0F, mob.getRandom().nextFloat() * 360.0F);
        Vec3 target = mob.position().add(dir.scale(8.0));
        mob.getNavigation().moveTo(target.x, target.y, target.z, MOVE_SPEED);
    }


    private void scanAndEnqueue(ServerLevel serverLevel) {
        // Expired entries are removed before scanning so the map does not keep growing across long
        // runs.
        pruneExpiredAvoidance(serverLevel);
        BlockPos center = mob.blockPosition();
        List<BlockPos> candidates = new ArrayList<>();
        // betweenClosed reuses one mutable position, so each match is copied with immutable()
        // before storing.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-SCAN_RADIUS_HORIZONTAL, -SCAN_RADIUS_VERTICAL, -SCAN_RADIUS_HORIZONTAL),
                center.offset(SCAN_RADIUS_HORIZONTAL, SCAN_RADIUS_VERTICAL, SCAN_RADIUS_HORIZONTAL))) {
            if (matches(serverLevel, pos)) candidates.add(pos.immutable());
        }
        if (candidates.isEmpty()) return;
        // 距離順。直前の採掘方向から外れる候補ほど後回しにする。
        candidates.sort(Comparator.comparingDouble(p ->
                center.distSqr(p) + continuityPenalty(center, p)));
        WorkQueue queue = mob.getWorkQueue();
        long now = serverLevel.getGameTime();
        for (BlockPos p : candidates) {
            WorkTask task = WorkTask.mineBlock(p, now);
            // Only accepted offers are logged; an offer the queue rejects is skipped silently.
            if (queue.offer(task)) {
                WorkQueueLog.logEnqueue(now, mob, task, queue.size());
            }
        }
    }

    /**
     * Peeks without removing a valid head, so the chosen target stays queued until dequeueHead
     * polls it; invalid and gone heads are polled and logged along the way.
     */
    private @Nullable BlockPos pullValidHead(ServerLevel serverLevel) {
        WorkQueue queue = mob.getWorkQueue();
        while (!queue.isEmpty()) {
            WorkTask head = queue.peek();
            if (head.kind() != WorkTask.Kind.MINE_BLOCK) {
                queue.pollHead();
                WorkQueueLog.logDequeue(serverLevel.getGameTime(), mob, head, WorkQueueLog.Reason.DROP_INVALID, queue.size());
                continue;
            }
            if (!matches(serverLevel, head.pos())) {
                queue.pollHead();
                WorkQueueLog.logDequeue(serverLevel.getGameTime(), mob, head, WorkQueueLog.Reason.DROP_GONE, queue.size());
                continue;
            }
            BlockPos pos = head.pos();
            Vec3 toward = Vec3.atCenterOf(pos).subtract(Vec3.atCenterOf(mob.blockPosition()));
            // When the target is the mob's own block, the vector is zero and the previous
            // direction is kept.
            if (toward.lengthSqr() > 1e-6) lastPickDirection = toward.normalize();
            return pos;
        }
        return null;
    }

    /**
     * Polls whatever task is at the head, on the rule that the head is the current target, and
     * forces a rescan on the next idle tick.
     */
    private void dequeueHead(ServerLevel serverLevel, WorkQueueLog.Reason reason) {
        WorkQueue queue = mob.getWorkQueue();
        WorkTask head = queue.pollHead();
        if (head != null) {
            WorkQueueLog.logDequeue(serverLevel.getGameTime(), mob, head, reason, queue.size());
        }
        this.targetPos = null;
        this.rescanCooldown = 0;
    }

    /**
     * 直前の採掘進行方向から外れる候補ほど加算ペナルティが大きい。
     * 直前採掘が無い (lastPickDirection == null) 場合は 0。
     */
    private double continuityPenalty(BlockPos center, BlockPos candidate) {
        // The penalty runs from 0 when aligned (cos 1) to 8 when opposite (cos -1).
        if (lastPickDirection == null) return 0.0;
        Vec3 toward = Vec3.atCenterOf(candidate).subtract(Vec3.atCenterOf(center));
        double len = toward.lengthSqr();
        if (len <= 1e-6) return 0.0;
        double cos = toward.normalize().dot(lastPickDirection);
        return (1.0 - cos) * CONTINUITY_PENALTY_WEIGHT;
    }

    /**
     * Uses ≤ now, matching matches(), which also treats an expiry equal to now as over.
     */
    private void pruneExpiredAvoidance(ServerLevel serverLevel) {
        long now = serverLevel.getGameTime();
        var it = giveUpUntilGameTime.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() <= now) it.remove();
        }
    }

    /**
     * 目標数到達時の成果物報告用に採掘対象の要約を作る (例: "鉄鉱石x8、石炭x4")。
     */
    private static String buildMiningSummary(List<MiningTargetEntry> targets) {
        // Entries keep list order and are joined with "、".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < targets.size(); i++) {
            if (i > 0) sb.append("、");
            MiningTargetEntry e = targets.get(i);
            // Each name is the item form's display name, followed by "x" and the target count.
            sb.append(new ItemStack(e.block().asItem()).getHoverName().getString())
                    .append("x").append(e.count());
        }
        return sb.toString();
    }

    /**
     * Load state comes first, so unloaded positions are rejected before the avoidance map,
     * protection or block state is checked.
     */
    private boolean matches(ServerLevel serverLevel, BlockPos pos) {
        if (!serverLevel.isLoaded(pos)) return false;
        Long until = giveUpUntilGameTime.get(pos);
        if (until != null && until > serverLevel.getGameTime()) return false;
        if (ProtectionAreaManager.isProtected(serverLevel, pos)) return false;
        BlockState state = serverLevel.getBlockState(pos);
        if (state.isAir()) return false;
        // 目標数採取: 目標リスト各行にマッチ、かつ未達 (採取済み < 個数) のときのみ対象。
        // 個数に達した鉱石は採らない。
        List<MiningTargetEntry> targets = mob.getMiningTargets();
        if (!targets.isEmpty()) {
            for (MiningTargetEntry e : targets) {
                if (state.is(e.block())) {
                    // The first entry whose block matches decides the result, so later duplicate
                    // entries for the same block are never consulted.
                    return mob.getMiningProgress(e.block()) < e.count();
                }
            }
            return false;
        }
        // A single target block is used only when the target list is empty.
        Block target = mob.getTargetBlock();
        if (target != null) {
            return state.is(target);
        }
        // 目標指定なしは鉱石タグ全般を対象にする。
        return state.is(Tags.Blocks.ORES);
    }
}
