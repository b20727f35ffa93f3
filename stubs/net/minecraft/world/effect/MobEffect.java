// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * A status effect. Subclasses (made in MobEffects) heal or act per tick; attribute effects list their modifiers,
 * which the living entity adds while the effect runs (addAttributeModifiers) and removes when it ends.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final List<AttributeTemplate> attributeModifiers = new ArrayList<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Whether applyEffectTick runs on this tick of the effect (duration counts down). */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /** Acts on the entity; false ends the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
        attributeModifiers.add(new AttributeTemplate(attribute, id, amount, operation));
        return this;
    }

    /** The modifiers this effect gives at the amplifier (amount x (amplifier + 1)). */
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> output) {
        for (AttributeTemplate t : attributeModifiers) {
            output.accept(t.attribute(), new AttributeModifier(t.id(), t.amount() * (amplifier + 1), t.operation()));
        }
    }

    /** Adds this effect's modifiers (transient) to the entity's attributes. */
    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        createModifiers(amplifier, (attribute, modifier) -> {
            AttributeInstance instance = attributes.getInstance(attribute);
            if (instance != null) {
                instance.removeModifier(modifier.id());
                instance.addTransientModifier(modifier);
            }
        });
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        for (AttributeTemplate t : attributeModifiers) {
            AttributeInstance instance = attributes.getInstance(t.attribute());
            if (instance != null) {
                instance.removeModifier(t.id());
            }
        }
    }

    public String getDescriptionId() {
        return "effect." + String.valueOf(BuiltInRegistries.MOB_EFFECT.getKey(this)).replace(':', '.');
    }

    private record AttributeTemplate(Holder<Attribute> attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
    }
}
