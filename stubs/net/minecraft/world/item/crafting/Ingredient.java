// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a recipe cell accepts: listed items and/or item tags. Equal when built from the same items and tags. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private final List<Object> values;

    private Ingredient(List<Object> values) {
        this.values = values;
    }

    public static Ingredient of(ItemLike... items) {
        List<Object> values = new ArrayList<>();
        for (ItemLike item : items) {
            values.add(item.asItem());
        }
        return values.isEmpty() ? EMPTY : new Ingredient(List.copyOf(values));
    }

    public static Ingredient of(ItemStack... stacks) {
        List<Object> values = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                values.add(stack.getItem());
            }
        }
        return values.isEmpty() ? EMPTY : new Ingredient(List.copyOf(values));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(tag));
    }

    /** The accepted items, one stack each: listed items first, then each tag's items in registry order. */
    public ItemStack[] getItems() {
        // Builds a new array on every call, while the game caches it after the first, so edits to
        // returned stacks never reach later calls here.
        Set<Item> items = new LinkedHashSet<>();
        for (Object value : values) {
            if (value instanceof Item item) {
                items.add(item);
            } else {
                @SuppressWarnings("unchecked")
                TagKey<Item> tag = (TagKey<Item>) value;
                BuiltInRegistries.ITEM.stream().filter(it -> BuiltInRegistries.ITEM.isInTag(tag, it)).forEach(items::add);
            }
        }
        return items.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (isEmpty()) {
            return stack.isEmpty();
        }
        for (Object value : values) {
            if (value instanceof Item item) {
                if (stack.is(item)) {
                    return true;
                }
            } else {
                @SuppressWarnings("unchecked")
                TagKey<Item> tag = (TagKey<Item>) value;
                if (!stack.isEmpty() && stack.is(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Ingredient" + values;
    }
}
