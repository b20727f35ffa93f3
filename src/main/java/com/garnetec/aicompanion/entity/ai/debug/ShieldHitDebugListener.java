/*
 * Reads each shield block check on a living entity and, for companions only, writes a DAMAGE_HIT
 * line to ShieldDebugLog. The line holds the event's original block decision and the companion's
 * off-hand state. The event is only read and never changed.
 */
package com.garnetec.aicompanion.entity.ai.debug;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

/**
 * Диагностический слушатель {@link LivingShieldBlockEvent}'а: для компаньона пишет
 * в {@link ShieldDebugLog} исходное решение о блоке и состояние щита в момент удара.
 *
 * Работает только при {@link ShieldDebugLog#ENABLED}.
 */
@EventBusSubscriber(modid = "aicompanion")
public final class ShieldHitDebugListener {

    private ShieldHitDebugListener() {
    }

    @SubscribeEvent
    static void onShieldBlockCheck(LivingShieldBlockEvent event) {
        // Checked first, so when logging is off no equipment or damage data is read.
        if (!ShieldDebugLog.ENABLED) {
            return;
        }
        if (!(event.getEntity() instanceof CompanionEntity companion)) {
            return;
        }

        // Null when the damage source has no causing entity or when that entity is not a
        // LivingEntity. logDamageHit writes this case as attacker=null.
        LivingEntity attacker = event.getDamageSource().getEntity() instanceof LivingEntity living
                ? living : null;

        ItemStack offhand = companion.getItemBySlot(EquipmentSlot.OFFHAND);
        // Only the off-hand slot is checked, so a shield held in the main hand is reported as
        // false.
        boolean holdingShield = !offhand.isEmpty() && offhand.getItem() instanceof ShieldItem;

        // The tick is the world's game time, not the entity's tickCount. The using-item flag is
        // true only while the item in use is in the off hand.
        ShieldDebugLog.logDamageHit(
                companion.level().getGameTime(),
                companion,
                attacker,
                event.getOriginalBlock(),
                companion.isUsingItem() && companion.getUsedItemHand() == InteractionHand.OFF_HAND,
                companion.getUseItemRemainingTicks(),
                holdingShield);
    }
}
