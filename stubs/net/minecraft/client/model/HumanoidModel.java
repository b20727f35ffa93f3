// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * A humanoid model: head, hat, body, arms and legs taken from the baked root. setupAnim poses head and limbs; the
 * arm poses set the arms (ITEM lowers the held arm a little, BLOCK raises it across the body as with a shield).
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;

    public HumanoidModel(ModelPart root) {
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * ((float) Math.PI / 180F);
        head.xRot = headPitch * ((float) Math.PI / 180F);
        hat.copyFrom(head);
        float swing = (float) Math.cos(limbSwing * 0.6662F);
        rightArm.xRot = swing * 2.0F * limbSwingAmount * 0.5F;
        leftArm.xRot = -swing * 2.0F * limbSwingAmount * 0.5F;
        rightArm.yRot = 0.0F;
        leftArm.yRot = 0.0F;
        rightLeg.xRot = swing * 1.4F * limbSwingAmount;
        leftLeg.xRot = -swing * 1.4F * limbSwingAmount;
        poseArm(rightArm, rightArmPose, -1.0F);
        poseArm(leftArm, leftArmPose, 1.0F);
    }

    private static void poseArm(ModelPart arm, ArmPose pose, float side) {
        switch (pose) {
            case ITEM -> arm.xRot = arm.xRot * 0.5F - ((float) Math.PI / 10F);
            case BLOCK -> {
                arm.xRot = arm.xRot * 0.5F - 0.9424779F;
                arm.yRot = side * 0.5235988F;
            }
            default -> {
            }
        }
    }

    public enum ArmPose {
        EMPTY, ITEM, BLOCK
    }
}
