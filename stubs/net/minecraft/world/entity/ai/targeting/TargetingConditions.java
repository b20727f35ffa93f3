// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

// Whether a looker may pick a target: alive, attackable (combat), within range, passes the selector, seen (unless ignored).
public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();

    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    @Nullable
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    public TargetingConditions copy() {
        TargetingConditions copy = new TargetingConditions(isCombat);
        copy.range = range;
        copy.checkLineOfSight = checkLineOfSight;
        copy.selector = selector;
        return copy;
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    /**
     * Ignored in this stub: range is never scaled by the target's visibility, which Minecraft does
     * unless this is called.
     */
    public TargetingConditions ignoreInvisibilityTesting() {
        return this;
    }

    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(@Nullable LivingEntity looker, LivingEntity target) {
        if (looker == target || !target.canBeSeenByAnyone()) {
            return false;
        }
        if (selector != null && !selector.test(target)) {
            return false;
        }
        if (looker == null) {
            return !isCombat || target.canBeSeenAsEnemy();
        }
        if (isCombat && (!looker.canAttack(target) || looker.level() != target.level())) {
            return false;
        }
        // Minecraft never lets this range fall below two blocks; this stub has no such floor.
        if (range > 0.0 && looker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > range * range) {
            return false;
        }
        if (checkLineOfSight && looker instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) {
            return false;
        }
        return true;
    }
}
