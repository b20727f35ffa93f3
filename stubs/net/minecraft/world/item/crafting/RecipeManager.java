// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** The loaded recipes by id and by type. a new manager holds the stand-in's vanilla recipe data. */
public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    /** A manager holding the stand-in's vanilla recipes. */
    public RecipeManager() {
        replaceRecipes(VanillaRecipes.all());
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        for (RecipeHolder<?> holder : recipes) {
            byName.put(holder.id(), holder);
        }
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : byName.values()) {
            if (holder.value().getType() == type) {
                out.add((RecipeHolder<T>) holder);
            }
        }
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return new ArrayList<>(byType(type));
    }

    /** The first recipe of the type (by id) that matches the input. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
            Level level) {
        if (input.isEmpty()) {
            return Optional.empty();
        }
        return byType(type).stream()
                .sorted(Comparator.comparing(h -> h.id().toString()))
                .filter(h -> h.value().matches(input, level))
                .findFirst();
    }
}
