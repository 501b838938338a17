// Stand-in for Minecraft's DataComponentType (plain host stand-in; see README): a typed key of an item stack's data.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {}
