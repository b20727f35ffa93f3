// Stand-in for Minecraft's net.minecraft.world.item.Tier, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item;

/** A tool material: durability, mining speed, attack bonus and which blocks it may harvest. */
public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    int getEnchantmentValue();

    /** 0 wood/gold, 1 stone, 2 iron, 3 diamond, 4 netherite: blocks tagged needs_stone/iron/diamond_tool need 1/2/3. */
    int getLevel();
}
