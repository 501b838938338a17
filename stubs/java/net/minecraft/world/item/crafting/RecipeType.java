// Stand-in for Minecraft's RecipeType (plain host stand-in; see README).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeType<T>(ResourceLocation id) {
    public static <T> RecipeType<T> simple(ResourceLocation id) { return new RecipeType<>(id); }
}
