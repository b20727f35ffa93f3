/*
 * Server-side event handlers for companions. Knockback is cancelled entirely while the companion
 * is blocking, and a successful shield block plays the shield sound at its position. Both handlers
 * ignore other entities and client-side events. Each writes to the debug log only when
 * ShieldDebugLog.ENABLED is set.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.debug.ShieldDebugLog;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

/** isBlocking 中は knockback を無効化し、盾で防いだ際にはブロック音を鳴らす。 */
@EventBusSubscriber(modid = "aicompanion")
public final class CompanionShieldEffects {

    private CompanionShieldEffects() {}

    @SubscribeEvent
    static void onKnockBack(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)) return;
        if (companion.level().isClientSide) return;
        if (!companion.isBlocking()) return;

        // The strength is read before cancelling, so the log records how much knockback was
        // absorbed.
        float originalStrength = event.getOriginalStrength();
        event.setCanceled(true);
        if (ShieldDebugLog.ENABLED) {
            ShieldDebugLog.logKnockbackCancelled(companion.level().getGameTime(), companion, originalStrength);
        }
    }

    @SubscribeEvent
    static void onShieldBlock(LivingShieldBlockEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)) return;
        // Only blocks that actually succeeded play a sound. Passing null as the player lets every
        // nearby player hear it.
        if (!event.getBlocked()) return;
        if (companion.level().isClientSide) return;

        // 盾のブロック音を pitch 0.8–1.2 のランダムで鳴らす。
        companion.level().playSound(null, companion.getX(), companion.getY(), companion.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
                1.0F, 0.8F + companion.level().getRandom().nextFloat() * 0.4F);

        if (ShieldDebugLog.ENABLED) {
            ShieldDebugLog.logBlockSound(companion.level().getGameTime(), companion);
        }
    }
}
