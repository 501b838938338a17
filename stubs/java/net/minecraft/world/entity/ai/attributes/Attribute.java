// Stand-in for Minecraft's Attribute (plain host stand-in; see README).
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String descriptionId, double defaultValue) {}
