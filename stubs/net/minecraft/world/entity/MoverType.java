// Stand-in for Minecraft's net.minecraft.world.entity.MoverType, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
