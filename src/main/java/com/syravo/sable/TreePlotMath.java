package com.syravo.sable;

import net.minecraft.core.BlockPos;

/**
 * Plot-local block coordinates vs Sable world coordinates. Physics treats plot embedded space as
 * {@code local = world - plotCenterBlock}.
 */
final class TreePlotMath {
    /** Horizontal span cap for plot-local reads. */
    static final int MAX_PLOT_EMBEDDED_SPAN_XZ = 176;

    /** Vertical span for embedded tree plots. */
    static final int MAX_PLOT_EMBEDDED_SPAN_Y = 448;

    private TreePlotMath() {
    }

    static void mutPlotLocalFromWorld(
        BlockPos.MutableBlockPos out,
        int worldX,
        int worldY,
        int worldZ,
        BlockPos plotCenterBlock
    ) {
        out.set(
            worldX - plotCenterBlock.getX(),
            worldY - plotCenterBlock.getY(),
            worldZ - plotCenterBlock.getZ()
        );
    }
}
