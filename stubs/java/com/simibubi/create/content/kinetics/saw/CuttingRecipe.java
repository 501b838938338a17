// Stand-in for Create's cutting recipe (names reached by reflection; see README): one ingredient to one output.
package com.simibubi.create.content.kinetics.saw;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

public class CuttingRecipe {
    public static final RecipeType<CuttingRecipe> TYPE = RecipeType.simple(ResourceLocation.fromNamespaceAndPath("create", "cutting"));

    private final Ingredient ingredient;
    private final ItemStack result;

    public CuttingRecipe(Ingredient ingredient, ItemStack result) {
        this.ingredient = ingredient;
        this.result = result;
    }

    public List<Ingredient> getIngredients() { return List.of(ingredient); }
    /** The outputs (all certain here). */
    public List<ItemStack> rollResults(RandomSource random) { return List.of(result.copy()); }
}
