/*
 * Drives bow combat for a companion by keeping it in a band around its target and firing when
 * allowed. Each tick, updateKiting picks one of three moves: back off when the target is closer
 * than 5 blocks, hold still when it is within 14 and visible, and approach otherwise. After that,
 * a shot is fired only if the 20-tick cooldown has run out, the target is within 14 blocks, and it
 * has been in sight for at least 5 consecutive ticks. The goal runs only in ranged mode, with
 * ammo, with a living target and with a bow in the main hand. Kite-state changes and no-shot
 * reasons are logged only when they change.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.debug.RangedCombatLog;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.phys.Vec3;

public class RangedBowAttackGoal extends Goal {
    /**
     * Used only to size the back-off step, which aims at about IDEAL_DIST + 1 from the target.
     */
    private static final double IDEAL_DIST = 10.0D;
    /** これより近いなら後退する。 */
    private static final double BACKOFF_DIST = 5.0D;
    /** これより遠いなら撃たずに接近する。 */
    private static final double MAX_DIST = 14.0D;
    /**
     * Cooldown set after each shot. Because of the decrement-then-check in tick, consecutive shots
     * are exactly 20 ticks apart.
     */
    private static final int ATTACK_INTERVAL_TICKS = 20;
    /**
     * Minimum number of consecutive ticks with line of sight before a shot is allowed.
     */
    private static final int MIN_SEE_TIME_TICKS = 5;

    private final CompanionEntity mob;
    private final double speedModifier;
    private int seeTime;
    /**
     * -1 means no cooldown pending, so the first shot only waits for sight time and range.
     */
    private int attackTime = -1;
    @Nullable
    private String lastKiteState;
    /** 直近に出力した「撃てない理由」。同じ理由が続く間はログを抑制する。 */
    @Nullable
    private String lastNoShotReason;

    public RangedBowAttackGoal(CompanionEntity mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean holdingBow() {
        return this.mob.getMainHandItem().getItem() instanceof BowItem;
    }

    @Override
    public boolean canUse() {
        if (!this.mob.isRangedCombat() || this.mob.isRangedOutOfAmmo()) {
            return false;
        }
        LivingEntity target = this.mob.getTarget();
        if (target == null || !target.isAlive()) {
            return false;
        }
        return this.holdingBow();
    }

    @Override
    public boolean canContinueToUse() {
        // Same test as canUse, so losing the bow, running out of ammo or losing the target ends
        // the goal on the next check.
        return this.canUse();
    }

    @Override
    public void start() {
        this.seeTime = 0;
        this.attackTime = -1;
        this.lastKiteState = null;
        this.lastNoShotReason = null;
        this.mob.setAggressive(true);
    }

    @Override
    public void stop() {
        this.seeTime = 0;
        this.attackTime = -1;
        this.lastKiteState = null;
        this.lastNoShotReason = null;
        this.mob.setAggressive(false);
        this.mob.getNavigation().stop();
        // Releases any item in use, such as a drawn bow, so it is not left held after the goal
        // ends.
        if (this.mob.isUsingItem()) {
            this.mob.stopUsingItem();
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = this.mob.getTarget();
        if (target == null) {
            return;
        }

        double distSq = this.mob.distanceToSqr(target);
        double dist = Math.sqrt(distSq);
        boolean canSee = this.mob.getSensing().hasLineOfSight(target);

        if (canSee) {
            // Only needs to reach MIN_SEE_TIME_TICKS. The cap at 25 keeps the counter bounded
            // during long sightings, and any tick without sight resets it to 0.
            this.seeTime = Math.min(this.seeTime + 1, 25);
        } else {
            this.seeTime = 0;
        }

        this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);

        // Kiting runs before the cooldown early-return, so movement keeps updating every tick even
        // while a shot is not yet allowed.
        this.updateKiting(target, dist, canSee);

        // Example: a shot sets 20. Ticks 1–19 afterwards decrement to 19..1 and return, and tick
        // 20 reaches 0 and may fire again.
        if (this.attackTime > 0) {
            this.attackTime--;
        }
        if (this.attackTime > 0) {
            return;
        }

        // 移動制御（updateKiting）はクールダウン中も走らせるが、射撃はクールダウン明け＋開けた視線＋射程内だけ。
        String noShotReason = this.resolveNoShotReason(dist, canSee);
        if (noShotReason != null) {
            // 理由が変わった時だけ1行出す。
            if (!noShotReason.equals(this.lastNoShotReason)) {
                // Logged only when the reason differs from the last one, so a steady state such as
                // OUT_OF_RANGE produces a single line.
                RangedCombatLog.logNoShot(this.mob.level().getGameTime(), this.mob, target, noShotReason, dist);
                this.lastNoShotReason = noShotReason;
            }
            return;
        }
        // Cleared on a successful shot so that the next no-shot reason, even a repeated one, is
        // logged again.
        this.lastNoShotReason = null;

        this.mob.performRangedAttack(target, 1.0F);
        this.attackTime = ATTACK_INTERVAL_TICKS;
    }

    /**
     * 撃てない理由を返す（撃てる場合は null）。
     */
    @Nullable
    private String resolveNoShotReason(double dist, boolean canSee) {
        // Checks run in this order, so an out-of-range target reports OUT_OF_RANGE even when it is
        // also not visible.
        if (dist > MAX_DIST) {
            return "OUT_OF_RANGE";
        }
        if (!canSee) {
            return "NO_LINE_OF_SIGHT";
        }
        if (this.seeTime < MIN_SEE_TIME_TICKS) {
            return "NOT_SEEN_LONG_ENOUGH";
        }
        return null;
    }

    private void updateKiting(LivingEntity target, double dist, boolean canSee) {
        String state;
        // Between 5 and 14 blocks without line of sight, and anywhere beyond 14, falls through to
        // APPROACH.
        if (dist < BACKOFF_DIST) {
            // 近すぎる → 目標と反対方向へ、およそ IDEAL_DIST+1 の距離まで後退する。
            Vec3 awayVec = this.mob.position().subtract(target.position());
            if (awayVec.lengthSqr() < 0.0001D) {
                awayVec = new Vec3(this.mob.getRandom().nextDouble() - 0.5D, 0.0D,
                        this.mob.getRandom().nextDouble() - 0.5D);
            }
            // Step length is IDEAL_DIST - dist + 1. For example, at dist 3 it steps 8 blocks
            // directly away, ending about 11 blocks from the target.
            Vec3 dest = this.mob.position().add(awayVec.normalize().scale(IDEAL_DIST - dist + 1.0D));
            this.mob.getNavigation().moveTo(dest.x, dest.y, dest.z, this.speedModifier);
            state = "BACK";
        } else if (!(dist > MAX_DIST) && canSee) {
            // 射程内かつ視線あり → その場で停止する。
            this.mob.getNavigation().stop();
            // The first branch takes distances under 5, so HOLD covers the 5–14 block band with
            // line of sight.
            state = "HOLD";
        } else {
            // 遠すぎる／視線なし → 目標へ接近する。
            this.mob.getNavigation().moveTo(target, this.speedModifier);
            state = "APPROACH";
        }
        // Only state changes are recorded, so repeating the same move every tick produces no
        // further log lines.
        if (!state.equals(this.lastKiteState)) {
            // 後退・接近は主要マーカーとしてログ対象。停止(HOLD)は状態遷移のみ記録（ログはしない）。
            if ("BACK".equals(state) || "APPROACH".equals(state)) {
                RangedCombatLog.logKite(this.mob.level().getGameTime(), this.mob, target, state, dist);
            }
            this.lastKiteState = state;
        }
    }
}
