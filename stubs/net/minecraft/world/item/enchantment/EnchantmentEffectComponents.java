// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentEffectComponents, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.util.Unit;

/** Effect component types an enchantment may carry. */
public final class EnchantmentEffectComponents {
    public static final DataComponentType<Unit> PREVENT_EQUIPMENT_DROP =
            new DataComponentType<>("minecraft:prevent_equipment_drop", null, null);
    public static final DataComponentType<Unit> PREVENT_ARMOR_CHANGE =
            new DataComponentType<>("minecraft:prevent_armor_change", null, null);

    private EnchantmentEffectComponents() {
    }
}
