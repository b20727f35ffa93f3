// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** Whether any enchantment on the stack carries the effect component (e.g. binding: PREVENT_ARMOR_CHANGE). */
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        for (Holder<Enchantment> enchantment : stack.getTagEnchantments().keySet()) {
            if (enchantment.value().effects().has(effect)) {
                return true;
            }
        }
        return false;
    }

}
