// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potions, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Vanilla potions the stand-in carries, registered in BuiltInRegistries.POTION. */
public final class Potions {
    /**
     * Only three potions exist in this stub, unlike the game's many, so other potion ids do not
     * resolve here.
     */
    public static final Holder<Potion> SWIFTNESS = register("swiftness",
            new Potion("swiftness", new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3600)));
    public static final Holder<Potion> HEALING = register("healing",
            new Potion("healing", new MobEffectInstance(MobEffects.HEAL, 1)));
    public static final Holder<Potion> REGENERATION = register("regeneration",
            new Potion("regeneration", new MobEffectInstance(MobEffects.REGENERATION, 900)));

    private Potions() {
    }

    private static Holder<Potion> register(String name, Potion potion) {
        Registry.register(BuiltInRegistries.POTION, ResourceLocation.withDefaultNamespace(name), potion);
        return BuiltInRegistries.POTION.wrapAsHolder(potion);
    }
}
