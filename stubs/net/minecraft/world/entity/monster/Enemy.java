// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
