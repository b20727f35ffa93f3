// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentMap;

/** An enchantment: its effect components (e.g. PREVENT_ARMOR_CHANGE for binding). */
public class Enchantment {
    private final DataComponentMap effects;

    public Enchantment(DataComponentMap effects) {
        this.effects = effects;
    }

    public DataComponentMap effects() {
        return effects;
    }
}
