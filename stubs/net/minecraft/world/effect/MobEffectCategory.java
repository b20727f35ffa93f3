// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
