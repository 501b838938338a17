// Stand-in for Minecraft's WorldBorder (plain host stand-in; see README): fixed at +-29999984.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * Minecraft's border can be resized and moved, but this one cannot.
 */
public class WorldBorder {
    public static final double MAX_SIZE = 29999984;

    public double getMinX() { return -MAX_SIZE; }
    public double getMaxX() { return MAX_SIZE; }
    public double getMinZ() { return -MAX_SIZE; }
    public double getMaxZ() { return MAX_SIZE; }
    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }
}
