/*
 * Drives the companion while its work mode is item search, gathering each target item until the
 * backpack holds the requested count. start resolves, for each target item, the blocks that yield
 * it. Each tick then works out which items are still short, walks back to the work resume anchor
 * if that lies outside the scan range, and pursues one target kind at a time: a dropped item
 * entity, a container holding a needed item, or a source block to break. With no target it rescans
 * a box around itself about every 60 ticks, or wanders in 8-block legs. Failed positions go into
 * giveUpUntilGameTime and both scans skip them until that game time passes; once nothing is short
 * it reports and stows.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ItemSearchEntry;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.pathfinding.CompanionAsyncPathNavigation;
import com.garnetec.aicompanion.entity.ai.pathfinding.debug.PathDebugLog;
import com.garnetec.aicompanion.protection.ProtectionAreaManager;
import com.garnetec.pathengine.core.BlockedReason;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * 働き方が「アイテム探索」の仕事。
 * 対象アイテムの入手元ブロックを半径32/縦16の範囲で走査し、
 * 落ちているアイテム・容器の中身・ブロック破壊のうち最も近いものから集める。
 */
public class AutoSearchWorkGoal extends Goal {
    /**
     * The scan box spans ±32 horizontally and ±16 vertically, i.e. 65×33×65 = 139,425 positions,
     * walked twice per rescan (once for source blocks, once for containers); the anchor check uses
     * the same radii.
     */
    private static final int SCAN_RADIUS_HORIZONTAL = 32;
    private static final int SCAN_RADIUS_VERTICAL = 16;
    /**
     * Only counted down while no block target is held; many failure and success paths force it to
     * 0 so the next tick rescans at once.
     */
    private static final int RESCAN_INTERVAL_TICKS = 60;
    private static final double MOVE_SPEED = 1.0;
    /** ターゲットが無い時に散策する一区間の距離 */
    private static final double WANDER_LEG_DISTANCE = 8.0;
    /** 直前の散策方向との内積がこれ未満の方向は引き返しとみなして避ける */
    private static final double WANDER_BACKTRACK_DOT_THRESHOLD = -0.5;
    /** 散策方向を選び直す最大回数 */
    private static final int WANDER_DIRECTION_PICK_ATTEMPTS = 8;
    /** 諦めた対象を避ける時間 (tick) */
    private static final int GIVE_UP_AVOID_TICKS = 400;
    /**
     * Used when navigation reports WEDGE_ESCAPE_UNRECOVERABLE, the longest avoidance of all.
     */
    private static final int WEDGE_GIVE_UP_AVOID_TICKS = 6000;
    /**
     * Applied for both GOAL_NO_NET_PROGRESS and WALK_TARGET_SUBMERGED.
     */
    private static final int SUBMERGED_GIVE_UP_AVOID_TICKS = 2400;
    /**
     * Applied for GOAL_UNREACHABLE_STUB, which also triggers the owner chat.
     */
    private static final int UNREACHABLE_GIVE_UP_AVOID_TICKS = 2400;
    /** 到達不能チャット通知の間隔 (tick) */
    private static final int UNREACHABLE_CHAT_COOLDOWN_TICKS = 1200;
    /**
     * Search budget passed to requestGoalApproach for both targets and the work anchor.
     */
    private static final int SEARCH_MAX_EXPANSIONS = 1500;
    /** 経路完了後も手が届かないまま、これだけ経過したら対象を諦める */
    private static final int REACHED_BUT_UNREACHABLE_GIVE_UP_TICKS = 40;
    /** 作業再開位置へ戻る移動を諦めるまでの tick 数 */
    private static final int ANCHOR_RETURN_GIVE_UP_TICKS = 600;
    /** 容器から取り出せる距離 */
    private static final double CONTAINER_REACH = 2.5;
    /** 容器への距離が縮まらないまま、これだけ経過したら諦める */
    private static final int CONTAINER_APPROACH_GIVE_UP_TICKS = 100;
    /** これ以上近づいたら「距離が縮まった」とみなす */
    private static final double CONTAINER_PROGRESS_EPSILON_SQR = 1.0;

    private final CompanionEntity mob;
    /**
     * Mining state for the current target block; reset whenever the block goes out of reach, and
     * on start and stop.
     */
    private final BlockBreakProgress breakProgress = new BlockBreakProgress();
    /** 一時的に避ける位置と、その期限の gameTime */
    private final Map<BlockPos, Long> giveUpUntilGameTime = new HashMap<>();
    /**
     * Filled in start and emptied in stop; matchesBlock reads it with getOrDefault, so an item
     * with no entry matches no block.
     */
    private Map<Item, Set<Block>> sourceBlocksByItem =
            Map.of();

    @Nullable
    private BlockPos targetBlockPos;
    /**
     * Kept as a UUID and resolved through the level every tick, so a despawned or picked-up item
     * is noticed at once.
     */
    @Nullable
    private UUID targetEntityId;
    /** ターゲットとして保持しているコンテナ座標 */
    @Nullable
    private BlockPos targetContainerPos;
    /** コンテナへの距離が縮まらなかった tick 数 */
    private int containerApproachTicks;
    /** これまでに最も近づいたコンテナへの距離の二乗 */
    private double containerApproachBestDistSqr = Double.MAX_VALUE;
    /**
     * Read with a post-decrement, so a value of 60 lets 60 ticks pass before the 61st tick
     * rescans.
     */
    private int rescanCooldown;

    /**
     * Only used to report the remaining distance while a wander leg is in progress.
     */
    @Nullable
    private Vec3 wanderDestination;
    /** 直前の散策方向 */
    @Nullable
    private Vec3 lastWanderDirection;
    /**
     * Counts consecutive moveTowards calls whose path has finished yet the target is still not
     * reachable; tick resets it once the target is within reach.
     */
    private int reachedButUnreachableTicks;
    /**
     * Counts only the ticks spent walking back to the anchor, not ticks spent on targets.
     */
    private int anchorReturnTicks;
    /**
     * Together with lastUnreachableChatPos, throttles the unreachable chat in
     * maybeSendUnreachableChat.
     */
    private long lastUnreachableChatGameTime = 0L;
    @Nullable
    private BlockPos lastUnreachableChatPos;

    public AutoSearchWorkGoal(CompanionEntity mob) {
        this.mob = mob;
        // Claiming MOVE and LOOK keeps other goals that use those flags from steering or turning
        // the companion at the same time.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Procurement, craft orders and return-stow all stop this goal, so any of them takes
        // precedence over item search.
        return mob.isWorkModeActive()
                && mob.getWorkMode() == WorkMode.ITEM_SEARCH
                && !mob.getItemSearchTargets().isEmpty()
                && !mob.isProcurementActive()
                && !mob.isCraftOrderActive()
                && !mob.isReturnStowActive();
    }

    @Override
    public boolean canContinueToUse() {
        // Uses the same conditions, so the goal stops on the tick any of them changes, such as the
        // work mode or the target list.
        return this.canUse();
    }

    @Override
    public void start() {
        // 各対象アイテムの入手元ブロックを解決しておく
        Map<Item, Set<Block>> resolved = new HashMap<>();
        // Source blocks are only resolved on the server; elsewhere the map stays empty and no
        // block ever matches.
        if (mob.level() instanceof ServerLevel serverLevel) {
            for (ItemSearchEntry entry : mob.getItemSearchTargets()) {
                resolved.put(entry.item(), ItemSourceBlockResolver.resolve(
                        serverLevel, entry.item()));
            }
        }
        this.sourceBlocksByItem = resolved;
        this.targetBlockPos = null;
        this.targetEntityId = null;
        this.targetContainerPos = null;
        this.containerApproachTicks = 0;
        this.containerApproachBestDistSqr = Double.MAX_VALUE;
        this.rescanCooldown = 0;
        this.wanderDestination = null;
        this.lastWanderDirection = null;
        this.breakProgress.reset();
        // Clearing the avoidance map means positions given up in an earlier run are tried again.
        this.giveUpUntilGameTime.clear();
        this.reachedButUnreachableTicks = 0;
        this.anchorReturnTicks = 0;
        this.lastUnreachableChatGameTime = 0L;
        this.lastUnreachableChatPos = null;
        mob.setBreakingGoalBlock(false);
    }

    @Override
    public void stop() {
        // Clears targets and source blocks, but leaves the avoidance map in place until the next
        // start.
        this.targetBlockPos = null;
        this.targetEntityId = null;
        this.targetContainerPos = null;
        this.containerApproachTicks = 0;
        this.containerApproachBestDistSqr = Double.MAX_VALUE;
        this.sourceBlocksByItem = Map.of();
        mob.getNavigation().stop();
        this.breakProgress.reset();
        mob.setBreakingGoalBlock(false);
        mob.setWorkApproachDistanceSq(0.0D);
    }

    @Override
    public void tick() {
        if (!(mob.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Recomputed every tick from the inventory, so items that leave the backpack reopen the
        // search.
        List<Item> unmetItems = unmetItems();
        if (unmetItems.isEmpty()) {
            // 全て集め終えたら報告して作業を終える
            reportCompletionAndReturn();
            return;
        }
        // The anchor return takes priority over every target; while it moves, no target is
        // pursued.
        if (returnToWorkAnchorIfNeeded(serverLevel)) {
            return;
        }
        // 追跡中のアイテムエンティティへ向かう (消えていれば対象を外す)
        if (this.targetEntityId != null) {
            ItemEntity item = findTrackedItemEntity(serverLevel);
            if (item != null) {
                // Exact distance to the item entity, reported so other code can see how far the
                // work target is.
                mob.setWorkApproachDistanceSq(mob.position().distanceToSqr(item.position()));
                moveTowards(serverLevel, item.blockPosition());
                return;
            }
            // The entity is gone, removed or empty, so fall through to the other target kinds.
            this.targetEntityId = null;
        }
        // 対象の容器へ向かい、届けば取り出す
        if (this.targetContainerPos != null) {
            BlockPos containerPos = this.targetContainerPos;
            // Rechecked every tick: a container that was emptied, protected or avoided yields null
            // and the target is dropped below.
            IItemHandler handler = containerHandlerWithItem(
                    serverLevel, containerPos, unmetItems);
            if (handler != null) {
                // Squared distance between block coordinates; reach 2.5 gives 6.25, so an offset
                // of (2,1,0) = 5 can withdraw while (2,2,0) = 8 still walks.
                double distSqr = mob.blockPosition().distSqr(containerPos);
                if (distSqr > CONTAINER_REACH * CONTAINER_REACH) {
                    // 距離が縮まらない状態が続いたら容器を諦める
                    if (distSqr < this.containerApproachBestDistSqr - CONTAINER_PROGRESS_EPSILON_SQR) {
                        this.containerApproachBestDistSqr = distSqr;
                        this.containerApproachTicks = 0;
                    } else {
                        this.containerApproachTicks++;
                    }
                    // After 100 ticks without progress, the container is avoided for 400 ticks and
                    // a rescan is forced.
                    if (this.containerApproachTicks >= CONTAINER_APPROACH_GIVE_UP_TICKS) {
                        this.giveUpUntilGameTime.put(containerPos,
                                serverLevel.getGameTime() + GIVE_UP_AVOID_TICKS);
                        this.targetContainerPos = null;
                        this.containerApproachTicks = 0;
                        this.containerApproachBestDistSqr = Double.MAX_VALUE;
                        this.rescanCooldown = 0;
                        mob.setWorkApproachDistanceSq(0.0D);
                        return;
                    }
                    mob.setWorkApproachDistanceSq(distSqr);
                    // A new path is requested only when navigation is idle, so a path already
                    // being followed is not replaced every tick.
                    if (mob.getNavigation().isDone()) {
                        mob.getNavigation().moveTo(containerPos.getX() + 0.5D,
                                containerPos.getY(), containerPos.getZ() + 0.5D,
                                MOVE_SPEED);
                    }
                    mob.getLookControl().setLookAt(containerPos.getX() + 0.5D,
                            containerPos.getY() + 0.5D, containerPos.getZ() + 0.5D);
                    return;
                }
                mob.setWorkApproachDistanceSq(0.0D);
                withdrawFromContainer(handler, unmetItems);
                // Target cleared and cooldown zeroed so the next tick looks for the next source
                // straight away.
                this.targetContainerPos = null;
                this.containerApproachTicks = 0;
                this.containerApproachBestDistSqr = Double.MAX_VALUE;
                this.rescanCooldown = 0;
                return;
            }
            // No handler means the container no longer qualifies, so tick falls through to block
            // targets in the same call.
            this.targetContainerPos = null;
            this.containerApproachTicks = 0;
            this.containerApproachBestDistSqr = Double.MAX_VALUE;
        }
        // The block may have been broken, replaced, protected, put on avoidance, or its item may
        // no longer be short.
        if (this.targetBlockPos != null
                && !matchesBlock(serverLevel, this.targetBlockPos, unmetItems)) {
            this.targetBlockPos = null; // 破壊・変更された Block
        }
        if (this.targetBlockPos == null) {
            if (this.rescanCooldown-- <= 0) {
                this.rescanCooldown = RESCAN_INTERVAL_TICKS;
                findNearestTarget(serverLevel, unmetItems);
            }
            // A container was chosen; it is handled from the next tick on.
            if (this.targetContainerPos != null) {
                return;
            }
            // Nothing was found, or the cooldown has not yet run out, so the companion wanders
            // instead.
            if (this.targetBlockPos == null && this.targetEntityId == null) {
                mob.setWorkApproachDistanceSq(0.0D);
                mob.setBreakingGoalBlock(false);
                // ターゲットが無い → 散策して探す
                wander(serverLevel);
                return;
            }
            // An item entity was chosen; it is handled from the next tick on.
            if (this.targetEntityId != null) {
                return;
            }
        }
        BlockPos pos = this.targetBlockPos;
        // Reach comes from the block interaction range attribute; for example 4.5 allows a squared
        // distance up to 20.25.
        double reach = mob.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        double distSqr = mob.blockPosition().distSqr(pos);
        // Too far, or not in clear line for breaking, means keep walking and drop any partial
        // mining progress.
        boolean interactionBlockedByTerrain = distSqr > reach * reach
                || !TerrainShapingHelper.hasClearPathTo(serverLevel, mob, pos);
        if (!interactionBlockedByTerrain) {
            this.reachedButUnreachableTicks = 0;
        }
        if (interactionBlockedByTerrain) {
            this.breakProgress.reset();
            mob.setWorkApproachDistanceSq(distSqr);
            moveTowards(serverLevel, pos);
            return;
        }
        // Once in reach on the ground, the path is stopped so the companion does not walk on while
        // mining.
        if (mob.onGround() && mob.getNavigation().isInProgress()) {
            mob.getNavigation().stop();
        }
        if (mob.isInWater() && mob.getNavigation() instanceof CompanionAsyncPathNavigation waterNav) {
            waterNav.discardStaleWaterBlockedReason();
        }
        mob.setBreakingGoalBlock(true);
        mob.setWorkApproachDistanceSq(0.0D);
        mob.getLookControl().setLookAt(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        BlockBreakProgress.Result breakResult = this.breakProgress.tick(serverLevel, mob, pos);
        if (breakResult == BlockBreakProgress.Result.MISSING_TOOL) {
            ToolRequirementHelper.abandonWorkForMissingTool(this.mob);
            return;
        }
        // A stalled break avoids the block for 400 ticks and forces a rescan for another target.
        if (breakResult == BlockBreakProgress.Result.STALLED) {
            this.giveUpUntilGameTime.put(pos, serverLevel.getGameTime() + GIVE_UP_AVOID_TICKS);
            this.targetBlockPos = null;
            this.rescanCooldown = 0;
        } else if (breakResult == BlockBreakProgress.Result.BROKEN) {
            this.targetBlockPos = null;
            this.rescanCooldown = 0;
        }
    }

    private void moveTowards(ServerLevel serverLevel, BlockPos pos) {
        // Casts the navigation to CompanionAsyncPathNavigation, so this class relies on the
        // companion using that navigation.
        CompanionAsyncPathNavigation nav = (CompanionAsyncPathNavigation) mob.getNavigation();
        mob.setBreakingGoalBlock(false);
        nav.requestGoalApproach(pos, 1.05D, SEARCH_MAX_EXPANSIONS, MOVE_SPEED);
        // The blocked reason is consumed here, so each reason is acted on only once.
        BlockedReason reason = nav.consumeLastBlockedReason();
        // 経路は完了したのに手が届かない状態が続いたら対象を諦める
        if (reason == null && nav.isDone()
                && !nav.isPathPending()
                && !nav.isPotentiallyWedged()) {
            this.reachedButUnreachableTicks++;
            if (this.reachedButUnreachableTicks >= REACHED_BUT_UNREACHABLE_GIVE_UP_TICKS) {
                this.giveUpUntilGameTime.put(pos, serverLevel.getGameTime() + GIVE_UP_AVOID_TICKS);
                this.targetBlockPos = null;
                this.targetEntityId = null;
                this.rescanCooldown = 0;
                this.reachedButUnreachableTicks = 0;
                return;
            }
        } else if (reason == null) {
            this.reachedButUnreachableTicks = 0;
        }
        if (reason == null) {
            mob.getLookControl().setLookAt(
                    pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        } else if (reason == BlockedReason.MISSING_TOOL) {
            ToolRequirementHelper.abandonWorkForMissingTool(this.mob);
        } else if (reason == BlockedReason.WEDGE_ESCAPE_UNRECOVERABLE) {
            this.giveUpUntilGameTime.put(pos, serverLevel.getGameTime() + WEDGE_GIVE_UP_AVOID_TICKS);
            nav.stop();
            this.targetBlockPos = null;
            this.targetEntityId = null;
            this.rescanCooldown = 0;
            this.reachedButUnreachableTicks = 0;
        } else if (reason == BlockedReason.GOAL_UNREACHABLE_STUB) {
            this.giveUpUntilGameTime.put(pos, serverLevel.getGameTime() + UNREACHABLE_GIVE_UP_AVOID_TICKS);
            maybeSendUnreachableChat(serverLevel, pos);
            nav.stop();
            this.targetBlockPos = null;
            this.targetEntityId = null;
            this.rescanCooldown = 0;
            this.reachedButUnreachableTicks = 0;
        } else if (reason == BlockedReason.GOAL_NO_NET_PROGRESS
                || reason == BlockedReason.WALK_TARGET_SUBMERGED) {
            this.giveUpUntilGameTime.put(pos, serverLevel.getGameTime() + SUBMERGED_GIVE_UP_AVOID_TICKS);
            nav.stop();
            this.targetBlockPos = null;
            this.targetEntityId = null;
            this.rescanCooldown = 0;
            this.reachedButUnreachableTicks = 0;
        } else if (nav.isPotentiallyWedged()) {
            // 挟まっている可能性がある間は対象を保持したまま様子を見る
            mob.getLookControl().setLookAt(
                    pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        } else {
            // Any other blocked reason avoids the target for 400 ticks and forces a rescan.
            this.giveUpUntilGameTime.put(pos, serverLevel.getGameTime() + GIVE_UP_AVOID_TICKS);
            this.targetBlockPos = null;
            this.targetEntityId = null;
            this.rescanCooldown = 0;
        }
    }

    /**
     * 到達できない対象を諦めたことを飼い主にチャットで伝える。
     * 前回の通知位置から近く、かつクールダウン中なら送らない。
     */
    private void maybeSendUnreachableChat(ServerLevel serverLevel, BlockPos pos) {
        long now = serverLevel.getGameTime();
        // 64.0 is 8 blocks squared; a new position 5 blocks from the last one (25) counts as near,
        // so within 1200 ticks no second chat is sent.
        boolean movedFar = this.lastUnreachableChatPos == null
                || this.lastUnreachableChatPos.distSqr(pos) > 64.0D;
        if (!movedFar && now - this.lastUnreachableChatGameTime < UNREACHABLE_CHAT_COOLDOWN_TICKS) {
            return;
        }
        this.lastUnreachableChatGameTime = now;
        this.lastUnreachableChatPos = pos.immutable();
        // The message depends on whether the companion carries junk blocks it could build with.
        boolean noJunk = TerrainShapingHelper.findJunkBlockStack(this.mob).isEmpty();
        this.mob.sendOwnerChat(noJunk
                ? "[コンパニオン] 足場にできるブロックが無くて、その先まで渡れません。別の対象を探します"
                : "[コンパニオン] 経路が途切れていて到達できないので、この対象は諦めます");
    }

    /**
     * 作業再開位置 ({@link CompanionEntity#getWorkResumeAnchor()}) が走査範囲外なら、そこへ戻る。
     * 範囲内に入った、読み込まれていない、時間切れ、経路が塞がれた場合は再開位置を消す。
     * @return この tick で戻る移動をした場合 true
     */
    private boolean returnToWorkAnchorIfNeeded(ServerLevel serverLevel) {
        BlockPos anchor = this.mob.getWorkResumeAnchor();
        if (anchor == null) {
            return false;
        }
        BlockPos self = this.mob.blockPosition();
        double dx = self.getX() - anchor.getX();
        double dz = self.getZ() - anchor.getZ();
        // Same cylinder as the scan: dx 20 and dz 25 give 400 + 625 = 1025 > 1024, so the anchor
        // counts as outside and the companion walks back.
        boolean withinScan = dx * dx + dz * dz <= SCAN_RADIUS_HORIZONTAL * SCAN_RADIUS_HORIZONTAL
                && Math.abs(self.getY() - anchor.getY()) <= SCAN_RADIUS_VERTICAL;
        // An unloaded anchor is cleared right away with the "unloaded" log, rather than walked to.
        if (!withinScan && serverLevel.isLoaded(anchor)) {
            // Pre-increment: on the 601st returning tick the anchor is dropped and normal
            // searching resumes in that same tick.
            if (++this.anchorReturnTicks > ANCHOR_RETURN_GIVE_UP_TICKS) {
                this.mob.clearWorkResumeAnchor();
                this.anchorReturnTicks = 0;
                this.mob.setWorkApproachDistanceSq(0.0D);
                PathDebugLog.logWorkAnchor(serverLevel.getGameTime(), this.mob,
                        "ITEM_SEARCH", anchor, "give-up");
                return false;
            }
            this.mob.setBreakingGoalBlock(false);
            this.mob.setWorkApproachDistanceSq(self.distSqr(anchor));
            CompanionAsyncPathNavigation nav = (CompanionAsyncPathNavigation) this.mob.getNavigation();
            nav.requestGoalApproach(anchor, 1.05D, SEARCH_MAX_EXPANSIONS, MOVE_SPEED);
            BlockedReason reason = nav.consumeLastBlockedReason();
            if (reason == BlockedReason.MISSING_TOOL) {
                ToolRequirementHelper.abandonWorkForMissingTool(this.mob);
                return true;
            }
            // Any blocked reason other than a missing tool gives up the anchor instead of
            // retrying.
            if (reason != null) {
                this.mob.clearWorkResumeAnchor();
                this.anchorReturnTicks = 0;
                this.mob.setWorkApproachDistanceSq(0.0D);
                PathDebugLog.logWorkAnchor(serverLevel.getGameTime(), this.mob,
                        "ITEM_SEARCH", anchor, "blocked-" + reason);
                return false;
            }
            this.mob.getLookControl().setLookAt(anchor.getX() + 0.5D, anchor.getY() + 0.5D,
                    anchor.getZ() + 0.5D);
            return true;
        }
        // Reached when the companion is back in scan range or the anchor is unloaded; the log
        // records which.
        this.mob.clearWorkResumeAnchor();
        this.anchorReturnTicks = 0;
        this.mob.setWorkApproachDistanceSq(0.0D);
        PathDebugLog.logWorkAnchor(serverLevel.getGameTime(), this.mob,
                "ITEM_SEARCH", anchor, withinScan ? "arrived" : "unloaded");
        return false;
    }

    @Nullable
    private ItemEntity findTrackedItemEntity(ServerLevel serverLevel) {
        if (this.targetEntityId == null) {
            return null;
        }
        // A removed entity or one holding an empty stack counts as gone.
        return serverLevel.getEntity(this.targetEntityId) instanceof ItemEntity item
                && !item.isRemoved() && !item.getItem().isEmpty() ? item : null;
    }

    private void wander(ServerLevel serverLevel) {
        // 移動中でも位置が動かなくなっていれば新しい散策先を選び直す
        boolean positionStuck = mob.getNavigation() instanceof CompanionAsyncPathNavigation nav && nav.isPositionStuck();
        if (!mob.getNavigation().isDone() && !positionStuck) {
            if (this.wanderDestination != null) {
                mob.setWorkApproachDistanceSq(mob.position().distanceToSqr(this.wanderDestination));
            }
            return;
        }
        if (positionStuck) {
            PathDebugLog.logWanderStuckOverride(serverLevel.getGameTime(), mob, mob.blockPosition());
        }
        mob.setWorkApproachDistanceSq(0.0D);
        Vec3 direction = pickWanderDirection();
        this.lastWanderDirection = direction;
        // The direction has no vertical part, so the destination keeps the current height, 8
        // blocks away horizontally.
        Vec3 destination = mob.position().add(direction.scale(WANDER_LEG_DISTANCE));
        this.wanderDestination = destination;
        mob.getNavigation().moveTo(destination.x, destination.y, destination.z, MOVE_SPEED);
    }

    /** 直前の方向へ引き返さないよう、ランダムな水平方向を選ぶ */
    private Vec3 pickWanderDirection() {
        int attempts = 0;
        Vec3 candidateDir;
        do {
            // Pitch 0 gives a horizontal unit vector at a random yaw.
            candidateDir = Vec3.directionFromRotation(0.0F, mob.getRandom().nextFloat() * 360.0F);
            attempts++;
        } while (this.lastWanderDirection != null
                && candidateDir.dot(this.lastWanderDirection) < WANDER_BACKTRACK_DOT_THRESHOLD
                && attempts < WANDER_DIRECTION_PICK_ATTEMPTS);
        return candidateDir;
    }

    private void findNearestTarget(ServerLevel serverLevel, List<Item> unmetItems) {
        // Drops expired avoidance entries before scanning; the checks compare against the game
        // time anyway.
        pruneExpiredAvoidance(serverLevel);
        BlockPos origin = mob.blockPosition();
        BlockPos bestBlock = null;
        double bestBlockDistSqr = Double.MAX_VALUE;

        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-SCAN_RADIUS_HORIZONTAL, -SCAN_RADIUS_VERTICAL,
                        -SCAN_RADIUS_HORIZONTAL),
                origin.offset(SCAN_RADIUS_HORIZONTAL, SCAN_RADIUS_VERTICAL, SCAN_RADIUS_HORIZONTAL))) {
            if (!matchesBlock(serverLevel, pos, unmetItems)) {
                continue;
            }
            double distSqr = origin.distSqr(pos);
            // Strict less-than keeps the first position found on equal distances.
            if (distSqr < bestBlockDistSqr) {
                bestBlockDistSqr = distSqr;
                // betweenClosed reuses one mutable position, so the result must be copied to be
                // kept.
                bestBlock = pos.immutable();
            }
        }

        // Covers the same block range as the block scan, for the entity query.
        AABB scanBox = AABB.encapsulatingFullBlocks(
                origin.offset(-SCAN_RADIUS_HORIZONTAL, -SCAN_RADIUS_VERTICAL, -SCAN_RADIUS_HORIZONTAL),
                origin.offset(SCAN_RADIUS_HORIZONTAL, SCAN_RADIUS_VERTICAL, SCAN_RADIUS_HORIZONTAL));
        ItemEntity bestEntity = null;
        double bestEntityDistSqr = Double.MAX_VALUE;
        for (ItemEntity itemEntity : serverLevel.getEntitiesOfClass(
                ItemEntity.class, scanBox,
                candidate -> !candidate.hasPickUpDelay()
                        && unmetItems.contains(candidate.getItem().getItem()))) {
            // Entity distance is measured from the companion's exact position, block and container
            // distances from its block position.
            double distSqr = mob.position().distanceToSqr(itemEntity.position());
            if (distSqr < bestEntityDistSqr) {
                bestEntityDistSqr = distSqr;
                bestEntity = itemEntity;
            }
        }

        BlockPos bestContainer = null;
        double bestContainerDistSqr = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-SCAN_RADIUS_HORIZONTAL, -SCAN_RADIUS_VERTICAL,
                        -SCAN_RADIUS_HORIZONTAL),
                origin.offset(SCAN_RADIUS_HORIZONTAL, SCAN_RADIUS_VERTICAL, SCAN_RADIUS_HORIZONTAL))) {
            if (containerHandlerWithItem(serverLevel, pos, unmetItems) == null) {
                continue;
            }
            double distSqr = origin.distSqr(pos);
            if (distSqr < bestContainerDistSqr) {
                bestContainerDistSqr = distSqr;
                bestContainer = pos.immutable();
            }
        }

        // All three targets are cleared first, so at most one of them is set when the scan ends.
        this.targetBlockPos = null;
        this.targetEntityId = null;
        this.targetContainerPos = null;
        this.containerApproachTicks = 0;
        this.containerApproachBestDistSqr = Double.MAX_VALUE;
        // On ties entities win, then containers, then blocks; entity 9, container 9, block 4 picks
        // the block, while entity 4, container 4, block 9 picks the entity.
        if (bestEntity != null && bestEntityDistSqr <= bestBlockDistSqr
                && bestEntityDistSqr <= bestContainerDistSqr) {
            this.targetEntityId = bestEntity.getUUID();
        } else if (bestContainer != null && bestContainerDistSqr <= bestBlockDistSqr) {
            this.targetContainerPos = bestContainer;
        } else if (bestBlock != null) {
            this.targetBlockPos = bestBlock;
        }
    }

    /**
     * その位置が必要なアイテムを入れた容器なら、その IItemHandler を返す。
     */
    @Nullable
    private IItemHandler containerHandlerWithItem(ServerLevel serverLevel, BlockPos pos, List<Item> unmetItems) {
        // Applies the same load, protection and avoidance filters as matchesBlock.
        if (!serverLevel.isLoaded(pos) || ProtectionAreaManager.isProtected(serverLevel, pos)) {
            return null;
        }
        Long avoidUntil = this.giveUpUntilGameTime.get(pos);
        if (avoidUntil != null && avoidUntil > serverLevel.getGameTime()) {
            return null;
        }
        // Queried with no side, and any block exposing an item handler counts as a container.
        var handler = serverLevel.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (handler == null) {
            return null;
        }
        // Returns on the first slot holding a short item; the handler is returned whole, not that
        // slot.
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (unmetItems.contains(handler.getStackInSlot(slot).getItem())) {
                return handler;
            }
        }
        return null;
    }

    /** 必要なアイテムを容器から持ち物へ、入る分だけ移す。 */
    private void withdrawFromContainer(IItemHandler handler, List<Item> unmetItems) {
        SimpleContainer inventory = mob.getInventory();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (!unmetItems.contains(handler.getStackInSlot(slot).getItem())) {
                continue;
            }
            // まず試しに取り出し、持ち物に入った数だけ実際に取り出す
            ItemStack simulated = handler.extractItem(slot, 64, true);
            if (simulated.isEmpty()) {
                continue;
            }
            // addItem works on a copy and returns what did not fit; if 64 are simulated and 24
            // come back, 40 are really extracted.
            ItemStack remainder = inventory.addItem(simulated.copy());
            int accepted = simulated.getCount() - remainder.getCount();
            if (accepted > 0) {
                handler.extractItem(slot, accepted, false);
            }
        }
    }

    /**
     * Sums every backpack stack of the item, across all slots.
     */
    private int backpackCount(Item item) {
        int total = 0;
        SimpleContainer inventory = mob.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private List<Item> unmetItems() {
        List<Item> result = new ArrayList<>();
        for (ItemSearchEntry entry : mob.getItemSearchTargets()) {
            // An entry is short while the backpack holds fewer than its count, so a count of 0 is
            // never short.
            if (backpackCount(entry.item()) < entry.count()) {
                result.add(entry.item());
            }
        }
        return result;
    }

    /** 完了を記録して飼い主に報告し、収納して作業を終える */
    private void reportCompletionAndReturn() {
        List<ItemSearchEntry> targets = mob.getItemSearchTargets();
        // Each target is logged with its requested count, not with the amount actually gathered.
        for (ItemSearchEntry done : targets) {
            mob.recordActivity(ActivityLog.Kind.SEARCH_DONE,
                    BuiltInRegistries.ITEM.getKey(done.item()).toString(),
                    done.count());
        }
        if (!targets.isEmpty()) {
            StringBuilder summary = new StringBuilder();
            for (int i = 0; i < targets.size(); i++) {
                if (i > 0) {
                    summary.append("、");
                }
                ItemSearchEntry entry = targets.get(i);
                summary.append(new ItemStack(entry.item()).getHoverName().getString())
                        .append("x").append(entry.count());
            }
            mob.sendOwnerChat("[コンパニオン] " + summary + "を集め終えました");
        }
        // Ends the work and stows; canUse then no longer holds once other code changes the mode or
        // targets.
        mob.finishExplorerWorkWithStow();
    }

    private boolean matchesBlock(ServerLevel serverLevel, BlockPos pos, List<Item> unmetItems) {
        // Rejects unloaded, protected, avoided and air positions before checking whether the block
        // yields any short item.
        if (!serverLevel.isLoaded(pos) || ProtectionAreaManager.isProtected(serverLevel, pos)) {
            return false;
        }
        Long avoidUntil = this.giveUpUntilGameTime.get(pos);
        if (avoidUntil != null && avoidUntil > serverLevel.getGameTime()) {
            return false;
        }
        BlockState state = serverLevel.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        Block block = state.getBlock();
        for (Item item : unmetItems) {
            if (sourceBlocksByItem.getOrDefault(item, Set.of()).contains(block)) {
                return true;
            }
        }
        return false;
    }

    private void pruneExpiredAvoidance(ServerLevel serverLevel) {
        long now = serverLevel.getGameTime();
        Iterator<Map.Entry<BlockPos, Long>> it = this.giveUpUntilGameTime.entrySet().iterator();
        while (it.hasNext()) {
            // Entries whose deadline is at or before now are removed, matching the strict
            // greater-than test used by the scans.
            if (it.next().getValue() <= now) {
                it.remove();
            }
        }
    }
}
