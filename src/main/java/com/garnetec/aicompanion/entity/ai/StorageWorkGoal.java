/*
 * Runs storage work mode: while that mode is active and no craft order is, the companion walks to
 * the nearest chest found in its storage area, opens the lid, deposits non-food items after a
 * short delay, then closes the lid. tick drives a lid state machine through openedChestPos,
 * awaitingDeposit, lidCooldown and lidWatchdog. It falls back to wandering when there is nothing
 * to store, no area, no chest, or a recent failed deposit. The chest list is cached and refreshed
 * on an interval; stop clears it and closes any open lid.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.work.ChestDepositSupport;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * 倉庫モード: autonomously deposit the inventory's non-food items into chests
 * inside the designated 収納先指定エリア, nearest chest first.
 *   - yields while a craft order is active;
 *   - rescans the storage area's chests on a fixed interval;
 *   - notifies the owner when the area has no chest.
 */
public class StorageWorkGoal extends Goal {
    private static final int RESCAN_INTERVAL_TICKS = 30;
    private static final int DEPOSIT_FAIL_COOLDOWN_TICKS = 60;
    private static final double DEPOSIT_REACH = 2.5;
    private static final double MOVE_SPEED = 1.0;
    private static final int VISUALIZE_INTERVAL_TICKS = 10;
    private static final int NO_CHEST_NOTIFY_COOLDOWN_TICKS = 200;
    private static final int LID_OPEN_DELAY_TICKS = 8;
    private static final int LID_CLOSE_DELAY_TICKS = 10;
    /**
     * Caps how long a lid may stay open at 8 + 30 = 38 ticks, so a chest still closes if the
     * companion leaves it while a deposit is pending, for example by walking out of reach.
     */
    private static final int LID_WATCHDOG_TICKS = LID_OPEN_DELAY_TICKS + 30;

    private final CompanionEntity mob;
    /**
     * Holds the chest positions from the last area scan. Entries dropped after a failed deposit
     * stay out until the next rescan.
     */
    private final List<BlockPos> designatedChestPositions = new ArrayList<>();

    private int rescanCooldown;
    private int wanderCooldown;
    private int depositFailCooldown;
    private int visualizeCooldown;
    private int noChestNotifyCooldown;
    @Nullable
    private BlockPos targetChest;

    // Chest interaction state. A chest must visibly open before deposit, so we
    // open it when arriving, wait for the open to settle, deposit, wait a
    // little longer, then close.
    @Nullable
    private BlockPos openedChestPos;
    private int lidCooldown;
    private boolean awaitingDeposit;
    private int lidWatchdog;

    public StorageWorkGoal(CompanionEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return mob.isWorkModeActive()
                && mob.getWorkMode() == WorkMode.STORAGE
                && !mob.isCraftOrderActive();
    }

    @Override
    public boolean canContinueToUse() {
        // Mirrors canUse, so the goal stops as soon as the work mode changes or a craft order
        // starts, and stop then closes any open lid.
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Every counter in this goal counts single game ticks, so tick must run on each tick.
        return true;
    }

    @Override
    public void start() {
        clearCandidates();
        targetChest = null;
        rescanCooldown = 0;
        wanderCooldown = 0;
        depositFailCooldown = 0;
        visualizeCooldown = 0;
        noChestNotifyCooldown = 0;
        openedChestPos = null;
        lidCooldown = 0;
        awaitingDeposit = false;
        lidWatchdog = 0;
    }

    @Override
    public void stop() {
        clearCandidates();
        targetChest = null;
        if (mob.level() instanceof ServerLevel level) {
            closeOpenedChest(level);
        }
        mob.getNavigation().stop();
    }

    private void clearCandidates() {
        designatedChestPositions.clear();
    }

    private void removeCandidate(BlockPos pos) {
        designatedChestPositions.remove(pos);
    }

    @Override
    public void tick() {
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }
        // Lid handling runs before every early return below, so an open chest still closes while
        // the companion wanders or has nothing left to store. The watchdog is checked first. After
        // a deposit, lidCooldown counts down here and closes the lid.
        if (openedChestPos != null) {
            if (lidWatchdog-- <= 0) {
                closeOpenedChest(level); // chest left open too long
            } else if (!awaitingDeposit && lidCooldown-- <= 0) {
                closeOpenedChest(level); // lid open time elapsed → close
            }
        }

        maybeVisualizeRange(level);

        if (!hasDepositableItem()) {
            wander(level); // nothing to store — wander
            return;
        }

        // Without a storage area, or with no chest in it, notify the owner and wander.
        if (mob.getStorageArea() == null) {
            notifyNoChestInArea(level);
            wander(level);
            return;
        }

        // An empty cache forces a rescan on each tick that reaches here, so a chest placed into an
        // empty area is found on the next tick. Otherwise scans repeat every 30 ticks.
        if (rescanCooldown-- <= 0 || designatedChestPositions.isEmpty()) {
            rescanCooldown = RESCAN_INTERVAL_TICKS;
            rescanChests(level);
        }

        if (designatedChestPositions.isEmpty()) {
            notifyNoChestInArea(level);
            wander(level);
            return;
        }

        if (depositFailCooldown > 0) {
            depositFailCooldown--;
            wander(level); // recently failed — back off and wander
            return;
        }

        // The target persists across ticks and is re-picked only when it is cleared or its
        // position is no longer loaded.
        if (targetChest == null || !level.isLoaded(targetChest)) {
            targetChest = nearestChest();
        }
        if (targetChest == null) {
            wander(level);
            return;
        }

        BlockPos pos = targetChest;
        // Squared distance between block coordinates, compared with 2.5² = 6.25. An offset of
        // (2,1,1) gives 6 and is in reach; (2,0,2) gives 8 and is not.
        double distSqr = mob.blockPosition().distSqr(pos);
        if (distSqr > DEPOSIT_REACH * DEPOSIT_REACH) {
            mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, MOVE_SPEED);
            mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            return;
        }

        // In reach. If this isn't the chest we just opened, open it and wait for
        // the lid before depositing.
        if (openedChestPos == null || !openedChestPos.equals(pos)) {
            // Reaching a chest that is not the open one only opens it; the deposit waits for later
            // ticks.
            openChestLid(level, pos);
            return;
        }

        if (!awaitingDeposit) {
            // deposit done — the lid closes once lidCooldown runs out
            return;
        }
        // With lidCooldown set to 8 on opening, this returns for eight ticks and the deposit
        // happens on the ninth tick after the lid opened.
        if (lidCooldown-- > 0) {
            return;
        }

        // Lid open is visible; deposit now while it shows.
        boolean depositedAny = depositInto(level, pos);
        awaitingDeposit = false;
        lidCooldown = LID_CLOSE_DELAY_TICKS;
        if (!depositedAny) {
            // Nothing deposited: drop this chest from the candidate set so we
            // don't oscillate, and back off before trying again.
            removeCandidate(pos);
            // With the target cleared, nearestChest picks another candidate once the 60-tick
            // back-off ends. The dropped chest comes back on the next rescan.
            targetChest = null;
            depositFailCooldown = DEPOSIT_FAIL_COOLDOWN_TICKS;
        }
    }

    private void openChestLid(ServerLevel level, BlockPos pos) {
        setChestOpen(level, pos, true);
        openedChestPos = pos;
        lidCooldown = LID_OPEN_DELAY_TICKS;
        awaitingDeposit = true;
        lidWatchdog = LID_WATCHDOG_TICKS;
    }

    private void closeOpenedChest(ServerLevel level) {
        if (openedChestPos == null) {
            return;
        }
        setChestOpen(level, openedChestPos, false);
        openedChestPos = null;
    }

    private void setChestOpen(ServerLevel level, BlockPos pos, boolean open) {
        ChestDepositSupport.setChestOpen(level, pos, open);
    }

    private boolean hasDepositableItem() {
        return ChestDepositSupport.hasDepositableItem(mob);
    }

    private boolean depositInto(ServerLevel level, BlockPos pos) {
        return ChestDepositSupport.depositNonFood(level, mob, pos);
    }

    @Nullable
    private BlockPos nearestChest() {
        return nearestIn(designatedChestPositions);
    }

    @Nullable
    private BlockPos nearestIn(List<BlockPos> candidates) {
        BlockPos origin = mob.blockPosition();
        BlockPos best = null;
        // The strict comparison keeps the first-listed position on ties, and an empty list returns
        // null.
        double bestDistSqr = Double.MAX_VALUE;
        for (BlockPos pos : candidates) {
            double distSqr = origin.distSqr(pos);
            if (distSqr < bestDistSqr) {
                bestDistSqr = distSqr;
                best = pos;
            }
        }
        return best;
    }

    private void rescanChests(ServerLevel level) {
        clearCandidates();
        RectArea storageArea = mob.getStorageArea();
        if (storageArea == null) {
            return;
        }
        designatedChestPositions.addAll(ChestDepositSupport.scanAreaChests(level, storageArea));
    }

    private void notifyNoChestInArea(ServerLevel level) {
        // start sets this to 0, so the first miss sends the message at once. After that the
        // counter falls only on ticks that reach this path, so repeats are at least 200 such ticks
        // apart.
        if (noChestNotifyCooldown-- > 0) {
            return;
        }
        noChestNotifyCooldown = NO_CHEST_NOTIFY_COOLDOWN_TICKS;
        LivingEntity owner = mob.getOwner();
        if (owner instanceof ServerPlayer sp) {
            sp.sendSystemMessage(mob.ownerChatComponent("収納先指定エリアにチェストが見つからないため、自動収納を実行できません"));
        }
    }

    private void wander(ServerLevel level) {
        // The 60-tick cooldown resets even while a path is unfinished. A new destination is
        // therefore picked at most every 60 ticks, and only once the old path is done.
        if (wanderCooldown-- > 0) {
            return;
        }
        wanderCooldown = 60;
        if (!mob.getNavigation().isDone()) {
            return;
        }
        // Zero pitch and a random yaw give a horizontal unit vector, so the destination is 8
        // blocks away at the same height.
        var direction = Vec3.directionFromRotation(0, mob.getRandom().nextFloat() * 360.0F);
        var dest = mob.position().add(direction.scale(8));
        mob.getNavigation().moveTo(dest.x, dest.y, dest.z, MOVE_SPEED);
    }

    private void maybeVisualizeRange(ServerLevel level) {
        if (!mob.isVisualizeStorageRange()) {
            return;
        }
        if (visualizeCooldown-- > 0) {
            return;
        }
        visualizeCooldown = VISUALIZE_INTERVAL_TICKS;
        RectArea storageArea = mob.getStorageArea();
        if (storageArea != null) {
            visualizeArea(level, storageArea);
        }
    }

    private void visualizeArea(ServerLevel level, RectArea area) {
        int minX = area.minX();
        int maxX = area.maxX();
        int minZ = area.minZ();
        int maxZ = area.maxZ();
        // The outline is drawn only at pointA's height, with one particle at each block centre
        // along the four edges; corner blocks get two.
        double y = area.pointA().getY() + 0.1;

        for (int x = minX; x <= maxX; x++) {
            level.sendParticles(ParticleTypes.END_ROD, x + 0.5, y, minZ + 0.5, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, x + 0.5, y, maxZ + 0.5, 1, 0, 0, 0, 0);
        }
        for (int z = minZ; z <= maxZ; z++) {
            level.sendParticles(ParticleTypes.END_ROD, minX + 0.5, y, z + 0.5, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, maxX + 0.5, y, z + 0.5, 1, 0, 0, 0, 0);
        }
    }
}
