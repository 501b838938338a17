// Stand-in for Sable's EmbeddedPlotLevelAccessor (plain host stand-in; see README).
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Reads and writes a plot in plot-local coordinates (plot space minus the centre block). */
public class EmbeddedPlotLevelAccessor {
    private final LevelPlot plot;

    EmbeddedPlotLevelAccessor(LevelPlot plot) {
        this.plot = plot;
    }

    private BlockPos toPlot(BlockPos local) {
        BlockPos c = plot.getCenterBlock();
        return new BlockPos(c.getX() + local.getX(), c.getY() + local.getY(), c.getZ() + local.getZ());
    }

    public BlockState getBlockState(BlockPos local) {
        return plot.getLevel().getBlockState(toPlot(local));
    }

    public FluidState getFluidState(BlockPos local) {
        return plot.getLevel().getFluidState(toPlot(local));
    }

    public BlockEntity getBlockEntity(BlockPos local) {
        return plot.getLevel().getBlockEntity(toPlot(local));
    }

    public boolean setBlock(BlockPos local, BlockState state, int flags) {
        return setBlock(local, state, flags, 512);
    }

    /** Writes a plot cell; true when the cell changed. Writing air (or a bare fluid) removes the voxel. */
    public boolean setBlock(BlockPos local, BlockState state, int flags, int recursionLeft) {
        BlockPos p = toPlot(local);
        boolean changed = plot.getLevel().setBlock(p, state, flags);
        if (LevelPlot.isVoxel(state)) plot.cells.add(p); else plot.cells.remove(p);
        return changed;
    }
}
