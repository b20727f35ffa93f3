// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
