// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** The enchantments on a stack with their levels (ENCHANTMENTS component). */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /**
     * Keeps insertion order and has no tooltip-visibility flag, unlike the game's class, which
     * uses an unordered hash map and compares that flag in equals.
     */
    private final Map<Holder<Enchantment>, Integer> enchantments;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) {
        this.enchantments = Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
    }

    public Set<Holder<Enchantment>> keySet() {
        return enchantments.keySet();
    }

    /**
     * Matches by enchantment value identity, where the game looks the holder up as a map key.
     */
    public int getLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) {
            if (e.getKey().value() == enchantment.value()) {
                return e.getValue();
            }
        }
        return 0;
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    /**
     * Writes id-to-level pairs; the game encodes this component through a codec instead.
     */
    public Tag save() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) {
            tag.putInt(String.valueOf(BuiltInRegistries.ENCHANTMENT.getKey(e.getKey().value())), e.getValue());
        }
        return tag;
    }

    public static ItemEnchantments load(Tag tag) {
        if (!(tag instanceof CompoundTag c)) {
            return EMPTY;
        }
        Mutable mutable = new Mutable(EMPTY);
        for (String key : c.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null && BuiltInRegistries.ENCHANTMENT.containsKey(id)) {
                mutable.set(BuiltInRegistries.ENCHANTMENT.wrapAsHolder(BuiltInRegistries.ENCHANTMENT.get(id)), c.getInt(key));
            }
        }
        return mutable.toImmutable();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && enchantments.equals(other.enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

        public Mutable(ItemEnchantments from) {
            for (Map.Entry<Holder<Enchantment>, Integer> e : from.enchantments.entrySet()) {
                set(e.getKey(), e.getValue());
            }
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            enchantments.keySet().removeIf(h -> h.value() == enchantment.value());
            if (level > 0) {
                enchantments.put(enchantment, Math.min(level, 255));
            }
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            int current = 0;
            for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) {
                if (e.getKey().value() == enchantment.value()) {
                    current = e.getValue();
                }
            }
            if (level > current) {
                set(enchantment, level);
            }
        }

        public ItemEnchantments toImmutable() {
            return enchantments.isEmpty() ? EMPTY : new ItemEnchantments(enchantments);
        }
    }
}
