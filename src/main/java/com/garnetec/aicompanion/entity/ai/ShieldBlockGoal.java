package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.debug.ShieldDebugLog;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

/**
 * Offhand shield guard. Outside ranged combat (遠距離), when the companion was
 * recently hit by a nearby attacker while at or below its guard health ratio,
 * it raises the shield worn in its offhand, faces the attacker and closes the
 * gap.
 *
 * The guard ends after a short time, when the attacker dies or leaves range,
 * on a combat hop, or when the shield is gone; a cooldown follows.
 */
public class ShieldBlockGoal extends Goal {
    private static final int MAX_BLOCK_DURATION_TICKS = 16;
    private static final int COOLDOWN_TICKS = 30;
    private static final double ATTACKER_RANGE = 5.0;
    // Only react when actually hit, recently (lastHurtByMob is sticky).
    private static final long RECENT_HURT_WINDOW_TICKS = 10L;
    // Keep the shielded companion walking toward the attacker until this close.
    private static final double APPROACH_STOP_DISTANCE = 2.0;
    private static final double APPROACH_SPEED = 1.0;

    private final CompanionEntity mob;
    @Nullable
    private LivingEntity attacker;
    private int blockTicks;
    private int cooldownTicks;
    private int repathCooldown;

    public ShieldBlockGoal(CompanionEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.isRangedCombat()) {
            return false;
        }
        if (cooldownTicks > 0) {
            // The cooldown counts down only while canUse is polled outside ranged combat, because
            // the ranged check returns first and freezes it.
            cooldownTicks--;
            return false;
        }
        // Don't start guarding mid-hop.
        if (mob.isCombatJumpActive()) {
            return false;
        }
        if (!isHoldingShield()) {
            return false;
        }
        // Take the shield up only when health is at or below the guard threshold
        // and something is attacking.
        if (mob.getHealthRatio() > mob.getShieldGuardHealthRatio()) {
            return false;
        }
        LivingEntity candidate = pickAttacker();
        if (candidate == null) {
            return false;
        }
        attacker = candidate;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Drop the guard on ranged mode, a dead or distant attacker, a hop,
        // timeout or a lost shield.
        return !mob.isRangedCombat()
                && attacker != null
                && attacker.isAlive()
                && !mob.isCombatJumpActive()
                && mob.distanceToSqr(attacker) <= ATTACKER_RANGE * ATTACKER_RANGE
                && blockTicks < MAX_BLOCK_DURATION_TICKS
                && isHoldingShield();
    }

    @Override
    public void start() {
        blockTicks = 0;
        repathCooldown = 0;
        if (attacker != null) {
            faceAttacker(attacker);
        }
        // Begin closing on the attacker immediately rather than holding still.
        updateApproach();
        mob.startUsingItem(InteractionHand.OFF_HAND);
        if (attacker != null) {
            ShieldDebugLog.logStart(mob.level().getGameTime(), mob, attacker);
        }
    }

    @Override
    public void tick() {
        // Counted before anything else, so a guard lasts at most 16 ticks and is then followed by
        // 30 ticks of cooldown.
        blockTicks++;
        if (attacker != null) {
            // Turn (body + head) to face the attacker while guarding,
            // overriding the MoveControl's auto facing.
            faceAttacker(attacker);
            mob.getLookControl().setLookAt(attacker, 30.0F, 30.0F);
            // Keep walking toward the attacker to close the gap.
            updateApproach();
        }
        // Re-assert the shield use if something cleared it.
        if (!mob.isUsingItem()) {
            mob.startUsingItem(InteractionHand.OFF_HAND);
        }
    }

    // Rotate this entity (and its head) to face a target
    // (yaw = atan2(dz, dx) - 90).
    private void faceAttacker(LivingEntity attacker) {
        float yaw = headYawTo(attacker);
        mob.setYRot(yaw);
        mob.yBodyRot = yaw;
        // The previous body rotation is set as well, so the turn snaps instead of being
        // interpolated from the old facing.
        mob.yBodyRotO = yaw;
        mob.setYHeadRot(yaw);
    }

    private float headYawTo(LivingEntity target) {
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        // Minecraft yaw 0 faces +Z. An attacker due +Z gives dx 0 and dz 1, so atan2 gives 90°,
        // minus 90 is yaw 0.
        return (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
    }

    // Navigate (re)toward the attacker while guarding, stopping once inside the
    // approach distance.
    private void updateApproach() {
        double stopSq = APPROACH_STOP_DISTANCE * APPROACH_STOP_DISTANCE;
        if (attacker != null && mob.distanceToSqr(attacker) > stopSq) {
            // Repaths at most every 10 ticks. Because start zeroes the counter, the first call
            // moves at once (0 decrements to -1).
            if (--repathCooldown <= 0) {
                repathCooldown = 10;
                mob.getNavigation().moveTo(attacker, APPROACH_SPEED);
            }
        } else {
            // Inside 2 blocks it stops and resets the counter, so leaving that range repaths on
            // the very next tick.
            mob.getNavigation().stop();
            repathCooldown = 0;
        }
    }

    @Override
    public void stop() {
        // Logged before attacker is cleared, because resolveStopReason reads attacker and
        // blockTicks.
        ShieldDebugLog.logStop(mob.level().getGameTime(), mob, resolveStopReason(), blockTicks);
        mob.stopUsingItem();
        cooldownTicks = COOLDOWN_TICKS;
        attacker = null;
    }

    /**
     * Order matters: a dead attacker wins over every other cause. Ranged mode or a combat hop
     * falls through to INTERRUPTED.
     */
    private ShieldDebugLog.StopReason resolveStopReason() {
        if (attacker == null || !attacker.isAlive()) {
            return ShieldDebugLog.StopReason.ATTACKER_DEAD;
        }
        if (!isHoldingShield()) {
            return ShieldDebugLog.StopReason.SHIELD_LOST;
        }
        if (mob.distanceToSqr(attacker) > ATTACKER_RANGE * ATTACKER_RANGE) {
            return ShieldDebugLog.StopReason.OUT_OF_RANGE;
        }
        if (blockTicks >= MAX_BLOCK_DURATION_TICKS) {
            return ShieldDebugLog.StopReason.TIMEOUT;
        }
        return ShieldDebugLog.StopReason.INTERRUPTED;
    }

    private boolean isHoldingShield() {
        ItemStack offhand = mob.getItemBySlot(EquipmentSlot.OFFHAND);
        return !offhand.isEmpty() && offhand.getItem() instanceof ShieldItem;
    }

    @Nullable
    private LivingEntity pickAttacker() {
        LivingEntity lastHurtBy = mob.getLastHurtByMob();
        // lastHurtByMob persists after the hit. Only a hit within the last 10 ticks, from at most
        // 5 blocks away, counts.
        if (lastHurtBy != null && lastHurtBy.isAlive()
                && mob.tickCount - mob.getLastHurtByMobTimestamp() <= RECENT_HURT_WINDOW_TICKS
                && mob.distanceToSqr(lastHurtBy) <= ATTACKER_RANGE * ATTACKER_RANGE) {
            return lastHurtBy;
        }
        return null;
    }
}
