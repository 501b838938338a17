/*
 * Breaks leaf blocks in the level within a cube around each block of an assembled footprint,
 * dropping their items, and reports the count to assembly debug output. A non-positive configured
 * radius or an empty footprint turns the sweep off.
 */
package com.syravo.sable;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Removes leaf blocks left in the level around an assembled footprint.
 *
 * <p>Broken leaves drop their items (vanilla leaves tag, {@link ModBlockTags#C_LEAVES} or {@link LeavesBlock}).
 */
final class TreeAnchorLeafCleanup {

    private TreeAnchorLeafCleanup() {}

    /**
     * Breaks leaves within the configured radius (a cube) around each block of the assembled footprint.
     */
    static void sweepAroundAssembledFootprint(ServerLevel level, Set<BlockPos> structuralFootprint) {
        int radius = TreePhysicsConfig.TREE_ANCHOR_LEAF_CLEANUP_RADIUS.get();
        if (radius <= 0 || structuralFootprint.isEmpty()) {
            return;
        }
        // Cubes of neighbouring footprint blocks overlap heavily; radius 2 covers 5×5×5 = 125
        // positions each. This set ensures each position is examined once across the whole sweep.
        Set<BlockPos> processed = new HashSet<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int broken = 0;
        for (BlockPos foot : structuralFootprint) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        cursor.set(foot.getX() + dx, foot.getY() + dy, foot.getZ() + dz);
                        // Positions beyond the build height limits are skipped before any state
                        // lookup.
                        if (level.isOutsideBuildHeight(cursor)) {
                            continue;
                        }
                        BlockPos here = cursor.immutable();
                        if (!processed.add(here)) {
                            continue;
                        }
                        BlockState st = level.getBlockState(here);
                        if (!isLeafBlock(st)) {
                            continue;
                        }
                        // The true flag makes the broken block drop its items. Any leaf in range
                        // is broken, whether or not it was connected to the footprint.
                        level.destroyBlock(here, true);
                        broken++;
                    }
                }
            }
        }
        if (broken > 0 && TreePhysicsDebug.isAssembly()) {
            TreePhysicsDebug.assembly(
                    "anchor-leaf-cleanup broke {} world leaves around assembled footprint (radius={}, footprint={})",
                    broken,
                    radius,
                    structuralFootprint.size()
            );
        }
    }

    private static boolean isLeafBlock(BlockState state) {
        // Air is rejected first; a block counts as leaves if any one of the three tests holds.
        if (state.isAir()) {
            return false;
        }
        return state.is(BlockTags.LEAVES) || state.is(ModBlockTags.C_LEAVES) || state.getBlock() instanceof LeavesBlock;
    }
}
