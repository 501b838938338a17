/*
 * Computes how many ticks to wait before assembling a tree after a batch of removals. The delay
 * grows with the square root of the removals' padded bounding-box volume, capped at the cluster
 * block limit, and is clamped to configured minimum and maximum ticks.
 */
package com.syravo.sable;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

public final class TreeAssemblyChopDelay {

    private TreeAssemblyChopDelay() {}

    /**
     * Returns ticks to wait before scheduling assembly for this removal batch. 0 means no delay.
     */
    public static int computeDelayTicks(ServerLevel level, Map<BlockPos, QueuedTreeBreak> removals) {
        if (!TreePhysicsConfig.TREE_ASSEMBLY_DELAY_AFTER_BREAK_ENABLED.get() || removals.isEmpty()) {
            return 0;
        }
        // With this option on, only batches containing at least one structural block broken by a
        // player get any delay.
        if (TreePhysicsConfig.TREE_ASSEMBLY_DELAY_PLAYER_STRUCTURAL_BATCH_ONLY.get()) {
            boolean any = false;
            for (QueuedTreeBreak q : removals.values()) {
                if (q.hasPlayer() && TreeClusterPhysics.isStructuralTreeBlock(q.brokenState())) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return 0;
            }
        }
        // For example, an estimate of 64 blocks gives a square root of 8. With a per-sqrt factor
        // of 1.5 and a base of 10, the delay is 10 + floor(12.0) = 22 before the min/max clamp.
        int est = estimateRemovalHullBlockCount(removals);
        double scaled = Math.sqrt(Math.max(1, est)) * TreePhysicsConfig.TREE_ASSEMBLY_DELAY_PER_SQRT_ESTIMATED_BLOCKS.get();
        int delay = TreePhysicsConfig.TREE_ASSEMBLY_DELAY_BASE_TICKS.get() + Mth.floor(scaled);
        return Mth.clamp(
                delay,
                TreePhysicsConfig.TREE_ASSEMBLY_DELAY_MIN_TICKS.get(),
                TreePhysicsConfig.TREE_ASSEMBLY_DELAY_MAX_TICKS.get()
        );
    }

    /**
     * Estimates size as the volume of the removals' bounding box, grown by the seed scan radius on
     * every side. For example, x 0..2, y 0..4, z 0..0 with pad 2 gives 7×9×5 = 315. Long
     * arithmetic keeps large boxes from overflowing before the result is capped at the cluster
     * block limit and raised to at least 8.
     */
    private static int estimateRemovalHullBlockCount(Map<BlockPos, ?> removals) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos p : removals.keySet()) {
            int x = p.getX();
            int y = p.getY();
            int z = p.getZ();
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        // Only an empty map leaves minX untouched, and it gets the minimum estimate of 8.
        if (minX == Integer.MAX_VALUE) {
            return 8;
        }
        int pad = TreePhysicsConfig.SEED_SCAN_RADIUS.get();
        long w = maxX - minX + 1 + 2L * pad;
        long h = maxY - minY + 1 + 2L * pad;
        long d = maxZ - minZ + 1 + 2L * pad;
        long vol = w * h * d;
        long cap = TreePhysicsConfig.MAX_BLOCKS_PER_CLUSTER.get();
        if (vol > cap) {
            vol = cap;
        }
        return (int) Mth.clamp(vol, 8L, cap);
    }
}
