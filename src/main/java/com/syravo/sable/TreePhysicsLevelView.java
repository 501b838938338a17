package com.syravo.sable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Read gates for tree-physics world reads. Positions outside the build-height band are never readable.
 */
final class TreePhysicsLevelView {
    private TreePhysicsLevelView() {
    }

    /**
     * Same as {@link #allowRead(ServerLevel, BlockPos, BlockPos, int)} with no extra trust radius beyond anchor-only.
     */
    static boolean allowRead(ServerLevel level, BlockPos pos, @Nullable BlockPos anchor) {
        return allowRead(level, pos, anchor, 0);
    }

    /**
     * @param trustChebyshevFromAnchor if {@code pos} is not loaded but {@code anchor} is, allows reading {@code pos}
     *        when it is within this Chebyshev radius of {@code anchor}.
     */
    static boolean allowRead(ServerLevel level, BlockPos pos, @Nullable BlockPos anchor, int trustChebyshevFromAnchor) {
        if (level.isOutsideBuildHeight(pos)) {
            return false;
        }
        if (level.isLoaded(pos)) {
            return true;
        }
        if (anchor == null || level.isOutsideBuildHeight(anchor)) {
            return false;
        }
        if (!level.isLoaded(anchor)) {
            return true;
        }
        if (trustChebyshevFromAnchor <= 0) {
            return false;
        }
        return chebyshev(pos, anchor) <= trustChebyshevFromAnchor;
    }

    /** Allows an unloaded in-band {@code pos} when any non-null cluster anchor is itself not loaded. */
    static boolean allowReadClusterLocal(
        ServerLevel level,
        BlockPos pos,
        @Nullable Iterable<BlockPos> clusterAnchors
    ) {
        if (level.isOutsideBuildHeight(pos)) {
            return false;
        }
        if (level.isLoaded(pos)) {
            return true;
        }
        if (clusterAnchors == null) {
            return false;
        }
        for (BlockPos anchor : clusterAnchors) {
            if (anchor != null && !level.isLoaded(anchor)) {
                return true;
            }
        }
        return false;
    }

    private static int chebyshev(BlockPos a, BlockPos b) {
        return Math.max(
            Math.abs(a.getX() - b.getX()),
            Math.max(Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ()))
        );
    }
}
