/*
 * Moves the companion's carried non-food items into chests inside its storage area while a
 * return-stow job is active in work mode. Each tick, tick manages the lid of any opened chest and
 * ends the run when there is nothing left to stow, no area, or the time budget has passed. It
 * rescans area chests every 30 ticks, nearest first, and walks to the nearest one that has not
 * failed. Within reach, it opens the lid, deposits after a short delay, and closes it later.
 * Chests that disappear, cannot be reached or accept nothing go into failedThisRun until the next
 * start. finishAndReport sets finished, logs the outcome, may message the owner and calls
 * finishReturnStow.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.entity.ai.debug.ReturnStowLog;
import com.garnetec.aicompanion.entity.ai.pathfinding.CompanionAsyncPathNavigation;
import com.garnetec.aicompanion.entity.ai.work.ChestDepositSupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;

public class ReturnStowWorkGoal extends Goal {
    /**
     * Base budget of 2400 ticks, extended in start by distance to the area.
     */
    private static final int RETURN_STOW_BUDGET_TICKS = 20 * 120;
    /**
     * Extra ticks granted per block of horizontal distance to the storage area.
     */
    private static final int BUDGET_PER_BLOCK = 20;
    /**
     * Upper bound of 12000 ticks on the extended budget.
     */
    private static final int MAX_RETURN_STOW_BUDGET_TICKS = 20 * 600;
    private static final int RESCAN_INTERVAL_TICKS = 30;
    /**
     * A chest is skipped after 400 consecutive ticks without approach progress.
     */
    private static final int PER_CHEST_APPROACH_GIVE_UP_TICKS = 20 * 20;
    /**
     * The squared distance must drop by more than 1 below the best value seen to count as progress
     * and reset approachTicks.
     */
    private static final double APPROACH_PROGRESS_EPSILON_SQ = 1.0D;

    /**
     * Compared squared (6.25) against block-to-block squared distance.
     */
    private static final double REACH = 2.5D;
    private static final double MOVE_SPEED = 1.0D;
    private static final int LID_OPEN_DELAY_TICKS = 8;
    private static final int LID_CLOSE_DELAY_TICKS = 10;
    /**
     * Totals 38 ticks. It closes the lid even if the deposit is still pending, so a lid is never
     * left open indefinitely.
     */
    private static final int LID_WATCHDOG_TICKS = LID_OPEN_DELAY_TICKS + LID_CLOSE_DELAY_TICKS + 20;

    private final CompanionEntity mob;
    private long budgetDeadlineGameTime;
    private long startedGameTime;
    private boolean finished;
    private int rescanCooldown;

    private final List<BlockPos> areaChests = new ArrayList<>();
    /**
     * Excluded from every rescan, so a failed chest is not retried within the same run. It is
     * cleared only by start.
     */
    private final Set<BlockPos> failedThisRun = new HashSet<>();
    @Nullable
    private BlockPos targetChest;
    private int approachTicks;
    /**
     * Best squared distance reached toward the current target. It is reset to MAX_VALUE whenever
     * the target changes so the first measurement counts as progress.
     */
    private double bestApproachDistSq = Double.MAX_VALUE;
    @Nullable
    private BlockPos openedChestPos;
    private int lidCooldown;
    /**
     * True between opening a lid and depositing. While set, the close delay in tick is not
     * applied, and only the watchdog can close the lid.
     */
    private boolean awaitingDeposit;
    private int lidWatchdog;
    private int depositedTotal;
    private int chestsUsed;

    public ReturnStowWorkGoal(CompanionEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return this.mob.isWorkModeActive()
                && this.mob.isReturnStowActive()
                && !this.mob.isProcurementActive()
                && !this.mob.isCraftOrderActive()
                && this.mob.level() instanceof ServerLevel;
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.finished = false;
        this.rescanCooldown = 0;
        this.areaChests.clear();
        this.failedThisRun.clear();
        this.targetChest = null;
        this.approachTicks = 0;
        this.bestApproachDistSq = Double.MAX_VALUE;
        this.openedChestPos = null;
        this.lidCooldown = 0;
        this.awaitingDeposit = false;
        this.lidWatchdog = 0;
        this.depositedTotal = 0;
        this.chestsUsed = 0;
        this.mob.getNavigation().stop();
        // canUse requires a ServerLevel, so the 0 fallback only guards the pattern match.
        long gt = this.mob.level() instanceof ServerLevel sl ? sl.getGameTime() : 0L;
        this.startedGameTime = gt;
        // 収納エリアまでの距離に応じて予算を延ばす（基本予算＋1ブロックあたり BUDGET_PER_BLOCK、上限あり）。
        RectArea area = this.mob.getStorageArea();
        long budget = RETURN_STOW_BUDGET_TICKS;
        double initialDist = 0.0D;
        if (area != null) {
            // Only horizontal distance to the rectangle counts. Example: 30 blocks away gives 2400
            // + 20*30 = 3000 ticks, and 490 blocks would give 12200, capped to 12000.
            initialDist = Math.sqrt(distSqToRect(this.mob.blockPosition(), area));
            budget = Math.min(budget + (long) (BUDGET_PER_BLOCK * initialDist), MAX_RETURN_STOW_BUDGET_TICKS);
        }
        this.budgetDeadlineGameTime = gt + budget;
        ReturnStowLog.logStep(gt, this.mob, "START",
                "storageArea=" + (area == null ? "null" : area.minX() + "," + area.minY() + "," + area.minZ()
                        + ".." + area.maxX() + "," + area.maxY() + "," + area.maxZ())
                        + " initialDist=" + String.format("%.1f", initialDist)
                        + " budgetTicks=" + budget
                        + " carriedStacks=" + this.carriedNonFoodStacks(),
                null);
    }

    @Override
    public void stop() {
        if (this.mob.level() instanceof ServerLevel level) {
            this.closeOpenedChest(level);
            // finished means finishAndReport already logged an outcome, so only an unfinished run
            // is reported here as preempted or aborted.
            if (!this.finished) {
                long gt = level.getGameTime();
                if (this.mob.isReturnStowActive()) {
                    // ジョブが残ったまま止まった＝他のゴールに割り込まれた。
                    ReturnStowLog.logStep(gt, this.mob, "PREEMPTED", "deposited=" + this.depositedTotal,
                            ReturnStowLog.Reason.PREEMPTED);
                } else {
                    // ジョブごと消えた＝外部からキャンセルされた。
                    ReturnStowLog.logOutcome(gt, this.mob, ReturnStowLog.Reason.ABORTED_EXTERNAL,
                            "deposited=" + this.depositedTotal + " chestsUsed=" + this.chestsUsed);
                }
            }
        }
        this.targetChest = null;
        // Reset on every exit path from approaching, and set again only while walking toward a
        // chest.
        this.mob.setWorkApproachDistanceSq(0.0D);
        this.mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (this.finished) {
            return;
        }
        if (!(this.mob.level() instanceof ServerLevel level)) {
            return;
        }
        long gt = level.getGameTime();

        if (this.openedChestPos != null) {
            // Post-decrement: the watchdog is checked before it counts down, and it closes the lid
            // once its ticks run out regardless of deposit state.
            if (this.lidWatchdog-- <= 0) {
                this.closeOpenedChest(level);
            } else if (!this.awaitingDeposit && this.lidCooldown-- <= 0) {
                this.closeOpenedChest(level);
            }
        }

        // Checked before the area and budget, so emptying the inventory always ends the run as
        // DONE_ALL_STOWED, or SKIPPED_NOTHING_TO_STOW if nothing was deposited.
        if (!ChestDepositSupport.hasDepositableItem(this.mob)) {
            this.finishAndReport(level, gt,
                    this.depositedTotal > 0 ? ReturnStowLog.Reason.DONE_ALL_STOWED
                            : ReturnStowLog.Reason.SKIPPED_NOTHING_TO_STOW);
            return;
        }
        RectArea area = this.mob.getStorageArea();
        if (area == null) {
            this.finishAndReport(level, gt, ReturnStowLog.Reason.SKIPPED_NO_AREA);
            return;
        }
        if (gt >= this.budgetDeadlineGameTime) {
            this.finishAndReport(level, gt, ReturnStowLog.Reason.ABORTED_BUDGET);
            return;
        }

        // The || short-circuits, so the cooldown decrements every tick. An empty list forces an
        // immediate rescan, and a still-empty result ends the run just below.
        if (this.rescanCooldown-- <= 0 || this.areaChests.isEmpty()) {
            this.rescanCooldown = RESCAN_INTERVAL_TICKS;
            this.areaChests.clear();
            for (BlockPos p : ChestDepositSupport.scanAreaChests(level, area)) {
                if (!this.failedThisRun.contains(p)) {
                    this.areaChests.add(p);
                }
            }
            // Sorted by squared distance from the mob's current block, so index 0 is the nearest
            // remaining chest.
            this.areaChests.sort(Comparator.comparingDouble(this.mob.blockPosition()::distSqr));
            ReturnStowLog.logStep(gt, this.mob, "SCAN",
                    "chestsFound=" + this.areaChests.size() + " failedSoFar=" + this.failedThisRun.size(), null);
        }
        if (this.areaChests.isEmpty()) {
            // If chests existed but all have failed, the run counts as partial rather than as
            // having no chest.
            this.finishAndReport(level, gt, this.failedThisRun.isEmpty()
                    ? ReturnStowLog.Reason.SKIPPED_NO_CHEST
                    : ReturnStowLog.Reason.DONE_PARTIAL_LEFTOVER);
            return;
        }

        // The target is kept across rescans even if another chest becomes nearer. It is re-picked
        // only when cleared, unloaded or failed.
        if (this.targetChest == null || !level.isLoaded(this.targetChest)
                || this.failedThisRun.contains(this.targetChest)) {
            this.targetChest = this.areaChests.get(0);
            this.approachTicks = 0;
            this.bestApproachDistSq = Double.MAX_VALUE;
        }
        BlockPos pos = this.targetChest;

        // No item-handler capability at the position means the container is gone, so the chest is
        // marked failed.
        if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null) {
            this.skipChest(gt, pos, ReturnStowLog.Reason.CHEST_CONTAINER_GONE, false);
            return;
        }

        double distSqr = this.mob.blockPosition().distSqr(pos);
        if (distSqr > REACH * REACH) {
            // Example: with a best of 100, a distance of 99.5 is not below 99, so it counts as a
            // tick without progress.
            if (distSqr < this.bestApproachDistSq - APPROACH_PROGRESS_EPSILON_SQ) {
                this.bestApproachDistSq = distSqr;
                this.approachTicks = 0;
            } else {
                this.approachTicks++;
            }
            CompanionAsyncPathNavigation nav = this.mob.getNavigation() instanceof CompanionAsyncPathNavigation asyncNav
                    ? asyncNav : null;
            // The stuck check is available only when the navigation is the async companion type.
            // Otherwise only the no-progress timeout applies.
            boolean positionStuck = nav != null && nav.isPositionStuck();
            if (positionStuck || this.approachTicks > PER_CHEST_APPROACH_GIVE_UP_TICKS) {
                this.skipChest(gt, pos, ReturnStowLog.Reason.CHEST_UNREACHABLE, positionStuck);
                return;
            }
            this.mob.setWorkApproachDistanceSq(distSqr);
            if (nav != null) {
                // Requested every tick while out of reach, aiming at the chest block itself.
                nav.requestWalkOnlyApproach(pos, 0.0D, MOVE_SPEED);
            } else {
                this.mob.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, MOVE_SPEED);
            }
            this.mob.getLookControl().setLookAt(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
            return;
        }

        this.mob.setWorkApproachDistanceSq(0.0D);
        this.mob.getNavigation().stop();
        this.mob.getLookControl().setLookAt(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);

        // A lid already open at this target means the open delay is running, the deposit is due,
        // or the lid is waiting to close.
        if (this.openedChestPos != null && this.openedChestPos.equals(pos)) {
            if (this.awaitingDeposit) {
                // Post-decrement: with an 8-tick delay set at opening, the deposit runs on the 9th
                // tick afterwards.
                if (this.lidCooldown-- > 0) {
                    return;
                }
                int beforeItems = this.carriedNonFoodItems();
                boolean depositedAny = ChestDepositSupport.depositNonFood(level, this.mob, pos);
                // The deposit call only reports whether anything moved, so the inserted count is
                // taken from the change in carried non-food items.
                int inserted = beforeItems - this.carriedNonFoodItems();
                this.awaitingDeposit = false;
                this.lidCooldown = LID_CLOSE_DELAY_TICKS;
                // Nothing moved into this chest, so it is skipped. Closing its lid happens inside
                // skipChest.
                if (!depositedAny) {
                    this.skipChest(gt, pos, ReturnStowLog.Reason.CHEST_FULL, false);
                    return;
                }
                this.depositedTotal += inserted;
                this.chestsUsed++;
                ReturnStowLog.logStep(gt, this.mob, "DEPOSIT",
                        "chest=" + ReturnStowLog.posStr(pos) + " inserted=" + inserted
                                + " remainingStacks=" + this.carriedNonFoodStacks(),
                        null);
                // Clearing the target lets the next tick pick the nearest listed chest again,
                // which may be this same chest if items remain. In that case it waits at the
                // return below until the lid closes, then reopens it.
                this.targetChest = null;
            }
            return;
        }

        // Closes any other chest first, so at most one lid is open at a time.
        this.closeOpenedChest(level);
        ChestDepositSupport.setChestOpen(level, pos, true);
        // Stored immutable so later changes to a mutable position cannot move the tracked lid.
        this.openedChestPos = pos.immutable();
        this.lidCooldown = LID_OPEN_DELAY_TICKS;
        this.awaitingDeposit = true;
        this.lidWatchdog = LID_WATCHDOG_TICKS;
    }

    private void skipChest(long gt, BlockPos pos, ReturnStowLog.Reason reason, boolean stuck) {
        if (this.mob.level() instanceof ServerLevel level) {
            this.closeOpenedChest(level);
        }
        // Removed from the current list and remembered so rescans in this run also skip it.
        this.failedThisRun.add(pos.immutable());
        this.areaChests.remove(pos);
        this.targetChest = null;
        this.approachTicks = 0;
        this.bestApproachDistSq = Double.MAX_VALUE;
        this.awaitingDeposit = false;
        this.mob.setWorkApproachDistanceSq(0.0D);
        ReturnStowLog.logStep(gt, this.mob, "CHEST_SKIP",
                "chest=" + ReturnStowLog.posStr(pos) + (stuck ? " stuck=true" : ""), reason);
    }

    private void finishAndReport(ServerLevel level, long gt, ReturnStowLog.Reason reason) {
        this.closeOpenedChest(level);
        int leftoverStacks = this.carriedNonFoodStacks();
        ReturnStowLog.logOutcome(gt, this.mob, reason,
                "deposited=" + this.depositedTotal + " chestsUsed=" + this.chestsUsed
                        + " leftoverStacks=" + leftoverStacks + " elapsedTicks=" + (gt - this.startedGameTime));
        // Only these four outcomes message the owner. All other reasons, including
        // DONE_ALL_STOWED, end silently.
        String note = switch (reason) {
            case SKIPPED_NO_AREA -> "[コンパニオン] 収納先が未設定のため、収納はスキップします";
            case SKIPPED_NO_CHEST -> "[コンパニオン] 収納先エリアにチェストが無いため、収納はスキップします";
            case DONE_PARTIAL_LEFTOVER -> "[コンパニオン] 収納先チェストに入れられなかった物があります。持ったまま戻ります";
            case ABORTED_BUDGET -> "[コンパニオン] 収納先まで辿り着けなかったため、持ったまま戻ります";
            default -> null;
        };
        if (note != null) {
            this.sendOwner(note);
        }
        // Makes tick return immediately and keeps stop from logging a second outcome.
        this.finished = true;
        this.targetChest = null;
        this.mob.setWorkApproachDistanceSq(0.0D);
        this.mob.getNavigation().stop();
        this.mob.finishReturnStow();
    }

    private void closeOpenedChest(ServerLevel level) {
        if (this.openedChestPos == null) {
            return;
        }
        ChestDepositSupport.setChestOpen(level, this.openedChestPos, false);
        this.openedChestPos = null;
    }

    private void sendOwner(String message) {
        LivingEntity owner = this.mob.getOwner();
        if (owner instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(this.mob.ownerChatComponent(message));
        }
    }

    /**
     * Horizontal squared distance from a block to the rectangle; Y is ignored. Each axis is 0 when
     * inside its range. Example: x=5 against minX 10 with z inside gives 25.
     */
    private static double distSqToRect(BlockPos p, RectArea a) {
        double dx = p.getX() < a.minX() ? a.minX() - p.getX() : (p.getX() > a.maxX() ? p.getX() - a.maxX() : 0);
        double dz = p.getZ() < a.minZ() ? a.minZ() - p.getZ() : (p.getZ() > a.maxZ() ? p.getZ() - a.maxZ() : 0);
        return dx * dx + dz * dz;
    }

    /**
     * Counts individual items, used to measure how many a deposit inserted.
     */
    private int carriedNonFoodItems() {
        SimpleContainer inv = this.mob.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && !this.mob.isFood(s)) {
                n += s.getCount();
            }
        }
        return n;
    }

    /**
     * Counts occupied non-food slots, used only in log output.
     */
    private int carriedNonFoodStacks() {
        SimpleContainer inv = this.mob.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && !this.mob.isFood(s)) {
                n++;
            }
        }
        return n;
    }
}
