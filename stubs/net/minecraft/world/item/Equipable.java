// Stand-in for Minecraft's net.minecraft.world.item.Equipable, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;

/** An item worn in one equipment slot (armour on its slot, a shield in the off hand). */
public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    @Nullable
    static Equipable get(ItemStack stack) {
        return stack.getItem() instanceof Equipable equipable ? equipable : null;
    }
}
