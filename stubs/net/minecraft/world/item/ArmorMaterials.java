// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Holder;

/** Vanilla armour materials (boots, leggings, chestplate, helmet points) as holders, as in 1.21. */
public final class ArmorMaterials {
    public static final Holder<ArmorMaterial> IRON = material(2, 5, 6, 2, 9, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> GOLD = material(1, 3, 5, 2, 25, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> DIAMOND = material(3, 6, 8, 3, 10, 2.0F, 0.0F);

    private ArmorMaterials() {
    }

    private static Holder<ArmorMaterial> material(int boots, int leggings, int chestplate, int helmet, int enchantability,
            float toughness, float knockbackResistance) {
        return Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, leggings,
                ArmorItem.Type.CHESTPLATE, chestplate, ArmorItem.Type.HELMET, helmet), enchantability, toughness,
                knockbackResistance));
    }
}
