// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterial, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item;

import java.util.Map;

/** Armour points per piece, toughness and knock-back resistance of one armour material. */
public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, float toughness,
        float knockbackResistance) {

    public int getDefense(ArmorItem.Type type) {
        return defense.getOrDefault(type, 0);
    }
}
