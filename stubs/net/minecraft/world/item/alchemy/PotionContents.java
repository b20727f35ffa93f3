// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The POTION_CONTENTS of a stack: a base potion plus custom effects. */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor,
        List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of());
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    /** Hands a fresh copy of each effect to the consumer (e.g. LivingEntity::addEffect). */
    public void forEachEffect(Consumer<MobEffectInstance> action) {
        for (MobEffectInstance effect : getAllEffects()) {
            action.accept(new MobEffectInstance(effect));
        }
    }

    /**
     * Writes a flat compound with numbered custom_effect_ keys; the game encodes this component
     * through a codec with a single list of custom effects, so the two formats do not match.
     */
    public Tag save() {
        CompoundTag tag = new CompoundTag();
        potion.ifPresent(p -> tag.putString("potion", String.valueOf(BuiltInRegistries.POTION.getKey(p.value()))));
        customColor.ifPresent(c -> tag.putInt("custom_color", c));
        for (int i = 0; i < customEffects.size(); i++) {
            tag.put("custom_effect_" + i, customEffects.get(i).save());
        }
        return tag;
    }

    public static PotionContents load(Tag tag) {
        if (!(tag instanceof CompoundTag c)) {
            return EMPTY;
        }
        Optional<Holder<Potion>> potion = Optional.empty();
        ResourceLocation id = c.contains("potion") ? ResourceLocation.tryParse(c.getString("potion")) : null;
        if (id != null && BuiltInRegistries.POTION.containsKey(id)) {
            potion = Optional.of(BuiltInRegistries.POTION.wrapAsHolder(BuiltInRegistries.POTION.get(id)));
        }
        Optional<Integer> color = c.contains("custom_color") ? Optional.of(c.getInt("custom_color")) : Optional.empty();
        List<MobEffectInstance> effects = new ArrayList<>();
        for (int i = 0; c.contains("custom_effect_" + i); i++) {
            MobEffectInstance effect = MobEffectInstance.load(c.getCompound("custom_effect_" + i));
            if (effect != null) {
                effects.add(effect);
            }
        }
        return new PotionContents(potion, color, List.copyOf(effects));
    }
}
