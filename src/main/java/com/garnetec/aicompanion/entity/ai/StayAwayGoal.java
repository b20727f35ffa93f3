/*
 * Moves the companion away from its owner while a retreat request stays set, for at most 100
 * ticks. start captures the owner and the countdown, tick keeps repathing to a point six blocks
 * further from the owner, and stop clears the request, so each request runs the goal once.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * One-shot retreat. While a retreat is requested, moves away from the owner
 * for up to {@link #DURATION_TICKS} or until the request is cleared, then
 * clears the request and ends.
 */
public class StayAwayGoal extends Goal {
    private static final int DURATION_TICKS = 100;
    private static final double RETREAT_DISTANCE = 6.0;

    private final CompanionEntity mob;
    private final double speedModifier;
    @Nullable
    private LivingEntity owner;
    private int remainingTicks;

    public StayAwayGoal(CompanionEntity mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return mob.isRetreatRequested() && mob.getOwner() != null;
    }

    @Override
    public boolean canContinueToUse() {
        // The goal ends when the countdown hits zero or the request is cleared elsewhere; stop
        // clears the request in both cases.
        return remainingTicks > 0 && mob.isRetreatRequested();
    }

    @Override
    public void start() {
        this.owner = mob.getOwner();
        this.remainingTicks = DURATION_TICKS;
    }

    @Override
    public void tick() {
        remainingTicks--;
        if (owner == null) {
            return;
        }
        // Repaths when the remaining count is a multiple of ten, or at once when the last path has
        // finished.
        if (remainingTicks % 10 == 0 || mob.getNavigation().isDone()) {
            Vec3 away = pickAwayPosition();
            mob.getNavigation().moveTo(away.x, away.y, away.z, speedModifier);
        }
    }

    @Override
    public void stop() {
        mob.clearRetreatRequest();
        mob.getNavigation().stop();
        owner = null;
    }

    private Vec3 pickAwayPosition() {
        // The vector points from owner to companion and keeps its vertical part. For example, a
        // companion at (3,64,4) and an owner at (0,64,0) give (3,0,4), which is scaled to
        // (3.6,0,4.8), so the target is (6.6,64,8.8).
        Vec3 direction = mob.position().subtract(owner.position());
        if (direction.lengthSqr() < 1.0E-4) {
            // Standing on the owner: pick a random horizontal direction.
            RandomSource random = mob.getRandom();
            direction = new Vec3(random.nextDouble() - 0.5, 0.0, random.nextDouble() - 0.5);
        }
        direction = direction.normalize().scale(RETREAT_DISTANCE);
        return mob.position().add(direction);
    }
}
