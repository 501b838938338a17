// Stand-in for Minecraft's FluidState (plain host stand-in; see README): empty or a water source.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    /** Stand-in hooks: the two fluid states there are. */
    public static final FluidState EMPTY = new FluidState(false), WATER = new FluidState(true);
    private final boolean water;

    private FluidState(boolean water) { this.water = water; }

    public boolean isEmpty() { return !water; }
    public boolean isSource() { return water; }
    /** The block a cell holding only this fluid has: water, or air. */
    public BlockState createLegacyBlock() { return (water ? Blocks.WATER : Blocks.AIR).defaultBlockState(); }
    @Override public String toString() { return water ? "FluidState{water}" : "FluidState{empty}"; }
}
