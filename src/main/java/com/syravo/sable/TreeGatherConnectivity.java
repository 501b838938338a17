/*
 * Decides which nearby tree blocks count as connected when a tree is gathered into a cluster, and
 * can grow an already-gathered cluster through diagonal links. allowTreeConnection is the shared
 * rule: both blocks must be tree material and within one block of each other. Corner-only pairs go
 * through config-gated structural and foliage rules, and horizontal links between two leaf blocks
 * are cut while leaf-bridge breaking is on. gatherConnectedBlocksWithTooManyRetry hands that rule
 * to Sable's gather and, if the result is too large, repeats the gather once with a thread-local
 * flag forcing leaf-bridge breaking. expandTreeClusterCornerClosure floods over all 26 neighbors
 * with the same rule, capped at maxBlocks.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import ht.treechop.common.chop.ChopUtil;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Connectivity predicates for Sable {@link SubLevelAssemblyHelper#gatherConnectedBlocks}
 * and optional corner closure on the already-gathered cluster.
 */
final class TreeGatherConnectivity {
    /**
     * Thread-local, so forcing leaf-bridge breaking affects only connection checks made on the
     * retrying thread. It is true only inside the retry's try block.
     */
    private static final ThreadLocal<Boolean> GATHER_RETRY_HORIZONTAL_LEAF_LEAF_BREAK =
            ThreadLocal.withInitial(() -> false);

    private TreeGatherConnectivity() {
    }

    /**
     * 26-neighbor closure on an already-gathered cluster: flood from {@code cluster} but only using
     * {@link #allowTreeConnection(ServerLevel, BlockPos, BlockState, BlockPos, BlockState, Direction)} so
     * voxel-corner links (wood–wood, wood–foliage) can widen the region after face/chain gather.
     */
    static Set<BlockPos> expandTreeClusterCornerClosure(
            ServerLevel level,
            Set<BlockPos> cluster,
            int maxBlocks
    ) {
        // The input set itself, not a copy, is returned when the feature is off, the cluster is
        // empty, or it already fills maxBlocks.
        if (!TreePhysicsConfig.TREE_POST_GATHER_CORNER_CLOSURE.get() || cluster.isEmpty()) {
            return cluster;
        }
        if (cluster.size() >= maxBlocks) {
            return cluster;
        }
        final HashSet<BlockPos> out = new HashSet<>(cluster);
        // Every original member seeds the flood, so growth can start anywhere in the cluster.
        // Newly added blocks are queued in turn, which allows chains of diagonal links.
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>(cluster);
        final BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();

        while (!queue.isEmpty() && out.size() < maxBlocks) {
            final BlockPos pos = queue.removeFirst();
            final BlockState originState = TreeSableBlockQueries.blockStateForTreePhysics(level, pos);
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (ox == 0 && oy == 0 && oz == 0) {
                            continue;
                        }
                        nb.set(pos.getX() + ox, pos.getY() + oy, pos.getZ() + oz);
                        if (!TreePhysicsLevelView.allowRead(level, nb, pos, 1)) {
                            continue;
                        }
                        final BlockPos key = nb.immutable();
                        // Membership is checked before reading block state, so blocks already in
                        // the cluster are not tested again.
                        if (out.contains(key)) {
                            continue;
                        }
                        final BlockState candState = TreeSableBlockQueries.blockStateForTreePhysics(level, nb);
                        if (!TreeClusterPhysics.isTreeMaterial(level, nb, candState)) {
                            continue;
                        }
                        final int absTotal = Math.abs(ox) + Math.abs(oy) + Math.abs(oz);
                        // Only face neighbors get a direction. An edge pair (Manhattan 2)
                        // therefore skips the horizontal leaf check in allowTreeConnection, and a
                        // corner pair (Manhattan 3) goes to the corner rule.
                        final Direction dir = absTotal == 1 ? Direction.fromDelta(ox, oy, oz) : null;
                        if (!allowTreeConnection(level, pos, originState, nb, candState, dir)) {
                            continue;
                        }
                        // Checked before adding, so the result never exceeds maxBlocks. With
                        // maxBlocks 100 and 99 blocks, one more is added and the next accepted
                        // candidate returns early.
                        if (out.size() >= maxBlocks) {
                            return out;
                        }
                        out.add(key);
                        queue.add(key);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Connects two tree-material blocks within one block of each other (face, edge or corner).
     * Corner-only adjacency is decided by {@link #allowVoxelCornerTreeLink}; horizontal face links
     * between two leaf blocks are cut while leaf-bridge breaking is active.
     */
    static boolean allowTreeConnection(
            @Nullable ServerLevel level,
            BlockPos originPos,
            BlockState originState,
            BlockPos candidatePos,
            BlockState candidateState,
            Direction directionFrom
    ) {
        // With a level, the position-aware material test is used; without one, only the block
        // state is consulted.
        final boolean originOk = level != null
                ? TreeClusterPhysics.isTreeMaterial(level, originPos, originState)
                : TreeClusterPhysics.isTreeMaterial(originState);
        final boolean candOk = level != null
                ? TreeClusterPhysics.isTreeMaterial(level, candidatePos, candidateState)
                : TreeClusterPhysics.isTreeMaterial(candidateState);
        if (!originOk || !candOk) {
            return false;
        }

        final int dx = candidatePos.getX() - originPos.getX();
        final int dy = candidatePos.getY() - originPos.getY();
        final int dz = candidatePos.getZ() - originPos.getZ();
        // Chebyshev distance limits links to the 26 cells around the origin. For example, offset
        // (1, 1, 0) has Chebyshev 1 and Manhattan 2 and passes, while (2, 0, 0) is rejected.
        final int cheb = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        if (cheb > 1 || (dx == 0 && dy == 0 && dz == 0)) {
            return false;
        }

        final int manhattan = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
        // Manhattan 3 within Chebyshev 1 means the blocks share only a corner, as with offset (1,
        // -1, 1).
        if (manhattan == 3) {
            return allowVoxelCornerTreeLink(level, originPos, originState, candidatePos, candidateState);
        }

        Direction dir = directionFrom;
        // A missing direction is derived only for face offsets. An edge offset with no supplied
        // direction keeps null and connects once both blocks are tree material.
        if (dir == null && manhattan == 1) {
            dir = Direction.fromDelta(dx, dy, dz);
        }
        // With leaf-bridge breaking on, two leaves side by side horizontally do not connect while
        // vertical leaf stacks still do, so a wide canopy can fall apart into separate clusters.
        if (breakHorizontalLeafLeafActive()
                && dir != null
                && dir.getAxis().isHorizontal()
                && isLeavesForHorizontalBridge(level, originPos, originState)
                && isLeavesForHorizontalBridge(level, candidatePos, candidateState)) {
            return false;
        }

        return true;
    }

    /**
     * If the primary gather exceeds {@code maxBlocks}, optionally retry with horizontal leaf–leaf
     * bridges forced off so a wide canopy can split into smaller clusters.
     */
    static SubLevelAssemblyHelper.GatherResult gatherConnectedBlocksWithTooManyRetry(
            ServerLevel level,
            BlockPos seed,
            int maxBlocks
    ) {
        SubLevelAssemblyHelper.GatherResult gathered =
                SubLevelAssemblyHelper.gatherConnectedBlocks(
                        seed,
                        level,
                        maxBlocks,
                        (o, os, c, cs, d) -> allowTreeConnection(level, o, os, c, cs, d)
                );
        if (gathered.assemblyState() == SubLevelAssemblyHelper.GatherResult.State.TOO_MANY_BLOCKS
                && TreePhysicsConfig.TREE_GATHER_RETRY_TOO_MANY_WITH_HORIZONTAL_LEAF_BRIDGE_BREAK.get()) {
            // Set on this thread so the connection rule sees it when called here during the second
            // gather. The finally block resets it even if the gather throws, so later gathers on
            // this thread use the configured behavior.
            GATHER_RETRY_HORIZONTAL_LEAF_LEAF_BREAK.set(true);
            try {
                // The retry result replaces the first one even if it is also too many blocks.
                gathered =
                        SubLevelAssemblyHelper.gatherConnectedBlocks(
                                seed,
                                level,
                                maxBlocks,
                                (o, os, c, cs, d) -> allowTreeConnection(level, o, os, c, cs, d)
                        );
            } finally {
                GATHER_RETRY_HORIZONTAL_LEAF_LEAF_BREAK.set(false);
            }
        }
        return gathered;
    }

    private static boolean isLeavesForHorizontalBridge(
            @Nullable ServerLevel level,
            BlockPos pos,
            BlockState st
    ) {
        // The tag check comes first, so vanilla leaves are recognized without a level. Treechop is
        // consulted only when a level is present, and any error from it yields false.
        if (st.is(BlockTags.LEAVES)) {
            return true;
        }
        if (level != null) {
            try {
                return ChopUtil.isBlockLeaves(level, pos, st);
            } catch (Throwable ignored) {
                // Fail closed for Treechop leaf classification.
            }
        }
        return false;
    }

    /**
     * True for blocks treated as “leaf mass” in voxel-corner links (vanilla leaves, mod leaves, growth decor).
     */
    private static boolean isFoliageForVoxelCornerLink(
            @Nullable ServerLevel level,
            BlockPos pos,
            BlockState st
    ) {
        // Unlike the horizontal-bridge test, hanging growth decor also counts as foliage here.
        if (st.is(BlockTags.LEAVES) || TreeClusterPhysics.isHangingGrowthTreeDecor(st)) {
            return true;
        }
        if (level != null) {
            try {
                return ChopUtil.isBlockLeaves(level, pos, st);
            } catch (Throwable ignored) {
                // Fail closed.
            }
        }
        return false;
    }

    /**
     * Diagonal / corner-only adjacency:
     * <ul>
     *   <li>both sides {@linkplain TreeClusterPhysics#isStructuralTreeBlock structural};</li>
     *   <li>optional: structural wood corners foliage or foliage corners structural wood (no foliage–foliage).</li>
     * </ul>
     */
    private static boolean allowVoxelCornerTreeLink(
            @Nullable ServerLevel level,
            BlockPos posA,
            BlockState a,
            BlockPos posB,
            BlockState b
    ) {
        // Unless this flag is set, a corner-only pair never connects, whatever its materials.
        if (!TreePhysicsConfig.TREE_VOXEL_CORNER_LINKS.get()) {
            return false;
        }
        final boolean sa = level != null
                ? TreeClusterPhysics.isStructuralTreeBlock(level, posA, a)
                : TreeClusterPhysics.isStructuralTreeBlock(a);
        final boolean sb = level != null
                ? TreeClusterPhysics.isStructuralTreeBlock(level, posB, b)
                : TreeClusterPhysics.isStructuralTreeBlock(b);
        if (sa && sb) {
            return true;
        }
        // Foliage–foliage corners never connect: each accepted mixed case needs one structural
        // side, with the other side tested for foliage.
        if (!TreePhysicsConfig.TREE_STRUCTURAL_FOLIAGE_VOXEL_CORNER_LINKS.get()) {
            return false;
        }
        if (sa && isFoliageForVoxelCornerLink(level, posB, b)) {
            return true;
        }
        if (sb && isFoliageForVoxelCornerLink(level, posA, a)) {
            return true;
        }
        return false;
    }

    /** Primary horizontal leaf–leaf break, or second-pass gather after too-many-blocks. */
    private static boolean breakHorizontalLeafLeafActive() {
        // Boolean.TRUE.equals tolerates a null thread-local value. Either the config flag or the
        // retry flag turns on cutting.
        return TreePhysicsConfig.BREAK_HORIZONTAL_FACE_LEAF_BRIDGES.get()
                || Boolean.TRUE.equals(GATHER_RETRY_HORIZONTAL_LEAF_LEAF_BREAK.get());
    }
}
