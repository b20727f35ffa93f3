/*
 * Picks the arm poses for a companion from what it holds, so the player-shaped model draws held
 * items and raised shields. For each hand, an empty stack gives EMPTY, a stack in active use with
 * the BLOCK use animation gives BLOCK, and anything else gives ITEM. The main-hand and off-hand
 * poses are then mapped to the right and left arms by the companion's main arm, before the base
 * model's preparation runs.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

/**
 * Player-shaped model for companion mobs that also positions the arms for held items.
 */
public class CompanionHumanoidModel extends HumanoidModel<CompanionEntity> {
    public CompanionHumanoidModel(ModelPart root) {
        super(root);
    }

    @Override
    public void prepareMobModel(CompanionEntity entity, float limbSwing, float limbSwingAmount, float partialTick) {
        ArmPose mainPose = resolveArmPose(entity, InteractionHand.MAIN_HAND);
        ArmPose offPose = resolveArmPose(entity, InteractionHand.OFF_HAND);
        // A left-handed companion gets its main-hand pose on the left arm and its off-hand pose on
        // the right.
        if (entity.getMainArm() == HumanoidArm.RIGHT) {
            this.rightArmPose = mainPose;
            this.leftArmPose = offPose;
        } else {
            this.rightArmPose = offPose;
            this.leftArmPose = mainPose;
        }
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
    }

    private static ArmPose resolveArmPose(CompanionEntity entity, InteractionHand hand) {
        ItemStack stack = entity.getItemInHand(hand);
        if (stack.isEmpty()) {
            return ArmPose.EMPTY;
        }
        // All three conditions must hold for BLOCK, so holding a blocking item in a hand that is
        // not being used still gives ITEM.
        if (entity.getUsedItemHand() == hand && entity.getUseItemRemainingTicks() > 0
                && stack.getUseAnimation() == UseAnim.BLOCK) {
            return ArmPose.BLOCK;
        }
        return ArmPose.ITEM;
    }
}
