/*
 * Handles a ranged-combat companion that needs to retreat. It first walks back to the owner, and
 * once it is within 6 blocks of the owner, or has no owner, it steps away from its current target.
 * The owner is captured once in start. Movement is re-planned on a 10-tick cadence or whenever
 * navigation finishes, while the look control tracks the threat every tick. The goal ends after
 * 400 ticks or once a retreat is no longer needed, and stop logs "timeout" if a retreat is still
 * needed and "rearmed" otherwise.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.debug.RangedCombatLog;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class RangedAmmoRetreatGoal extends Goal {
    /**
     * Squared distance, so "near the owner" means within 6 blocks.
     */
    private static final double OWNER_NEAR_DIST_SQR = 36.0D;
    private static final double RETREAT_STEP = 8.0D;
    private static final int REPATH_INTERVAL_TICKS = 10;
    /**
     * Hard cap of 400 ticks, enforced by canContinueToUse, so the retreat cannot run forever even
     * while a retreat is still flagged.
     */
    private static final int MAX_DURATION_TICKS = 400;

    private final CompanionEntity mob;
    private final double speedModifier;
    @Nullable
    private LivingEntity owner;
    private int ticks;

    public RangedAmmoRetreatGoal(CompanionEntity mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return this.mob.isRangedCombat() && this.mob.isRangedRetreatNeeded();
    }

    @Override
    public boolean canContinueToUse() {
        return this.ticks < MAX_DURATION_TICKS
                && this.mob.isRangedCombat()
                && this.mob.isRangedRetreatNeeded();
    }

    @Override
    public void start() {
        this.ticks = 0;
        // The owner is read only here, so a later owner change is not seen until the goal
        // restarts.
        this.owner = this.mob.getOwner();
        RangedCombatLog.logRetreat(this.mob.level().getGameTime(), this.mob, "START",
                this.owner != null ? "owner=" + this.owner.getName().getString() : "no_owner");
    }

    @Override
    public void stop() {
        RangedCombatLog.logRetreat(this.mob.level().getGameTime(), this.mob, "END",
                this.mob.isRangedRetreatNeeded() ? "timeout" : "rearmed");
        this.owner = null;
        this.mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        this.ticks++;

        LivingEntity threat = this.mob.getTarget();
        if (threat != null && threat.isAlive()) {
            this.mob.getLookControl().setLookAt(threat, 30.0F, 30.0F);
        }

        // ticks is incremented before this check, so re-planning happens on ticks 1, 11, 21 and so
        // on. Between those ticks it only happens when the current path has finished.
        if (this.ticks % REPATH_INTERVAL_TICKS != 1 && !this.mob.getNavigation().isDone()) {
            return;
        }

        // 主人と合流を優先する。
        if (this.owner != null && this.owner.isAlive()
                && this.mob.distanceToSqr(this.owner) > OWNER_NEAR_DIST_SQR) {
            this.mob.getNavigation().moveTo(this.owner, this.speedModifier);
            return;
        }

        // 主人の近くにいる（または主人がいない）なら、脅威から距離を取る方向に踏み出す。
        if (threat != null && threat.isAlive()) {
            Vec3 awayVec = this.mob.position().subtract(threat.position());
            // When the mob and the threat share a position, the difference has no usable
            // direction. A random horizontal direction is used instead so the step still moves
            // somewhere.
            if (awayVec.lengthSqr() < 0.0001D) {
                awayVec = new Vec3(this.mob.getRandom().nextDouble() - 0.5D, 0.0D,
                        this.mob.getRandom().nextDouble() - 0.5D);
            }
            // Example: mob at (0,64,0) and threat at (3,64,4) gives away (-3,0,-4), normalized
            // (-0.6,0,-0.8), so dest = (-4.8,64,-6.4), 8 blocks away.
            Vec3 dest = this.mob.position().add(awayVec.normalize().scale(RETREAT_STEP));
            this.mob.getNavigation().moveTo(dest.x, dest.y, dest.z, this.speedModifier);
        }
    }
}
