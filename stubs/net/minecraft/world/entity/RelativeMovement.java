// Stand-in for Minecraft's net.minecraft.world.entity.RelativeMovement, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
