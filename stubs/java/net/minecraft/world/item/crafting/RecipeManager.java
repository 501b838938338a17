// Stand-in for Minecraft's RecipeManager (plain host stand-in; see README): recipes other stand-ins add, by type.
package net.minecraft.world.item.crafting;

import java.util.*;

public class RecipeManager {
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new HashMap<>();

    /** Stand-in hook: adds a recipe of that type (Create's stand-in adds its cutting recipe). */
    public <T> void addRecipe(RecipeType<T> type, RecipeHolder<? extends T> recipe) {
        byType.computeIfAbsent(type, t -> new ArrayList<>()).add(recipe);
    }

    @SuppressWarnings("unchecked")
    public <T> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return List.copyOf((List<RecipeHolder<T>>) (List<?>) byType.getOrDefault(type, List.of()));
    }
}
