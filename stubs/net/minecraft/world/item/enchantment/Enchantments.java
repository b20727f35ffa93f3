// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;

/**
 * Keys of the vanilla enchantments the stand-in carries. 1.21 loads enchantments from data; the stand-in registers
 * them in BuiltInRegistries.ENCHANTMENT when this class loads (holder: ENCHANTMENT.wrapAsHolder(ENCHANTMENT.get(key.location()))).
 */
public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> INFINITY = key("infinity");

    static {
        register(PROTECTION, DataComponentMap.EMPTY);
        register(BINDING_CURSE, DataComponentMap.builder()
                .set(EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE, Unit.INSTANCE).build());
        register(SHARPNESS, DataComponentMap.EMPTY);
        register(UNBREAKING, DataComponentMap.EMPTY);
        register(INFINITY, DataComponentMap.EMPTY);
    }

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    private static void register(ResourceKey<Enchantment> key, DataComponentMap effects) {
        Registry.register(BuiltInRegistries.ENCHANTMENT, key.location(), new Enchantment(effects));
    }
}
