// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectUtil, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    public static boolean hasDigSpeed(LivingEntity entity) {
        return entity.hasEffect(MobEffects.DIG_SPEED) || entity.hasEffect(MobEffects.CONDUIT_POWER);
    }

    /** The higher amplifier of haste and conduit power. */
    public static int getDigSpeedAmplification(LivingEntity entity) {
        int amplifier = 0;
        MobEffectInstance haste = entity.getEffect(MobEffects.DIG_SPEED);
        if (haste != null) {
            amplifier = haste.getAmplifier();
        }
        MobEffectInstance conduit = entity.getEffect(MobEffects.CONDUIT_POWER);
        if (conduit != null) {
            amplifier = Math.max(amplifier, conduit.getAmplifier());
        }
        return amplifier;
    }
}
