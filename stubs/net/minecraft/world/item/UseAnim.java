// Stand-in for Minecraft's net.minecraft.world.item.UseAnim, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW
}
