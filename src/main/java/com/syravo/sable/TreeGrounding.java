/*
 * Decides which tree blocks near broken positions stay held by the ground and which come loose.
 * Seeds are grown one ring outward from removals, limited by Chebyshev distance. A gathered
 * cluster can be cut down to the part reachable from the break. A padded bounding-box test checks
 * that the cluster lies near the removals. Finally a flood from structural blocks with solid
 * support below or beside them marks what is rooted, and the rest of the piece is returned as
 * disconnected. Every flood walks the 26 surrounding cells and asks
 * TreeGatherConnectivity.allowTreeConnection before each step.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.physics.chunk.VoxelNeighborhoodState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Foundation checks for candidate clusters, removal geometry vicinity, seed expansion.
 */
final class TreeGrounding {

    private TreeGrounding() {}

    /**
     * Chebyshev distance (max axis delta) from {@code (x,y,z)} to any removal position &le; {@code maxCheb}.
     * When {@code maxCheb < 0}, seeding distance filter is disabled.
     */
    static boolean withinChebyshevOfAnyRemoval(int x, int y, int z, Iterable<BlockPos> removals, int maxCheb) {
        if (maxCheb < 0) {
            return true;
        }
        for (BlockPos r : removals) {
            int dx = Math.abs(x - r.getX());
            // Each axis is tested before the next delta is computed, so a removal is dropped as
            // soon as one axis is too far; with maxCheb 2, a removal 3 blocks away in x is skipped
            // without computing dy or dz.
            if (dx > maxCheb) {
                continue;
            }
            int dy = Math.abs(y - r.getY());
            if (dy > maxCheb) {
                continue;
            }
            int dz = Math.abs(z - r.getZ());
            if (dz <= maxCheb) {
                return true;
            }
        }
        // Reached when no removal is close enough, which includes an empty removals iterable.
        return false;
    }

    /**
     * Returns the whole cluster when the flag is off. Otherwise it returns only the cluster blocks
     * reachable from blocks touching a removal, and an empty set when none touch.
     */
    static Set<BlockPos> maybeFilterClusterToBreakAdjacency(
            ServerLevel level, Set<BlockPos> cluster, Set<BlockPos> removalPositions) {
        if (!TreePhysicsConfig.GATHER_CLUSTER_MUST_CONNECT_TO_BREAK_ADJACENCY.get()) {
            return cluster;
        }
        Set<BlockPos> startFrontier = new HashSet<>();
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        // Two seeding modes: with the flag on, any cluster cell in the 3x3x3 box around a removal
        // starts the flood; otherwise only cluster cells sharing a face with a removal do.
        if (TreePhysicsConfig.GATHER_BREAK_ADJACENCY_26_NEIGHBOR_SEEDS.get()) {
            for (BlockPos r : removalPositions) {
                for (int ox = -1; ox <= 1; ox++) {
                    for (int oy = -1; oy <= 1; oy++) {
                        for (int oz = -1; oz <= 1; oz++) {
                            if (ox == 0 && oy == 0 && oz == 0) {
                                continue;
                            }
                            neighbor.set(r.getX() + ox, r.getY() + oy, r.getZ() + oz);
                            if (cluster.contains(neighbor)) {
                                // The mutable cursor is reused on every iteration, so an immutable
                                // copy is stored; storing the cursor itself would leave a set key
                                // that keeps changing.
                                startFrontier.add(neighbor.immutable());
                            }
                        }
                    }
                }
            }
        } else {
            for (BlockPos p : cluster) {
                for (Direction d : Direction.values()) {
                    neighbor.setWithOffset(p, d);
                    if (removalPositions.contains(neighbor)) {
                        startFrontier.add(p);
                        // One matching face is enough, so the remaining directions for this block
                        // are skipped.
                        break;
                    }
                }
            }
        }
        if (startFrontier.isEmpty()) {
            return Set.of();
        }
        Set<BlockPos> reachable = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>(startFrontier);
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            // A position can be queued several times before it is visited; this add check makes
            // each one expand only once.
            if (!reachable.add(cur)) {
                continue;
            }
            BlockState originState = TreeSableBlockQueries.blockStateForTreePhysics(level, cur);
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (ox == 0 && oy == 0 && oz == 0) {
                            continue;
                        }
                        int absTotal = Math.abs(ox) + Math.abs(oy) + Math.abs(oz);
                        neighbor.set(cur.getX() + ox, cur.getY() + oy, cur.getZ() + oz);
                        // Steps never leave the cluster, so the result is always a subset of it.
                        if (!cluster.contains(neighbor)) {
                            continue;
                        }
                        BlockPos nbr = neighbor.immutable();
                        if (reachable.contains(nbr)) {
                            continue;
                        }
                        BlockState candState = TreeSableBlockQueries.blockStateForTreePhysics(level, nbr);
                        // Only face steps (absTotal 1) get a Direction; edge and corner steps pass
                        // null, e.g. offset (1,1,0) gives null while (0,-1,0) gives DOWN.
                        Direction dir =
                                absTotal == 1 ? Direction.fromDelta(ox, oy, oz) : null;
                        if (!TreeGatherConnectivity.allowTreeConnection(
                                level, cur, originState, nbr, candState, dir)) {
                            continue;
                        }
                        queue.add(nbr);
                    }
                }
            }
        }
        return reachable;
    }

    /**
     * Compares bounding boxes only: the removals' box, grown by BREAK_PADDING_BLOCKS on every
     * side, must overlap the cluster's box. A cluster whose box overlaps counts even if none of
     * its blocks lies in the padded region.
     */
    static boolean assembledClusterTouchesRemovalVicinity(
            Set<BlockPos> cluster, Iterable<BlockPos> touchedRemovals) {
        int pad = TreePhysicsConfig.BREAK_PADDING_BLOCKS.get();
        int rMiX = Integer.MAX_VALUE;
        int rMaX = Integer.MIN_VALUE;
        int rMiY = Integer.MAX_VALUE;
        int rMaY = Integer.MIN_VALUE;
        int rMiZ = Integer.MAX_VALUE;
        int rMaZ = Integer.MIN_VALUE;
        boolean anyRemoval = false;
        for (BlockPos r : touchedRemovals) {
            anyRemoval = true;
            int x = r.getX();
            int y = r.getY();
            int z = r.getZ();
            rMiX = Math.min(rMiX, x);
            rMaX = Math.max(rMaX, x);
            rMiY = Math.min(rMiY, y);
            rMaY = Math.max(rMaY, y);
            rMiZ = Math.min(rMiZ, z);
            rMaZ = Math.max(rMaZ, z);
        }
        // With no removals to compare against, the cluster is treated as touching.
        if (!anyRemoval) {
            return true;
        }
        // E.g. removals spanning x 10..12 with pad 2 give a hull of x 8..14.
        int hullLoX = rMiX - pad;
        int hullHiX = rMaX + pad;
        int hullLoY = rMiY - pad;
        int hullHiY = rMaY + pad;
        int hullLoZ = rMiZ - pad;
        int hullHiZ = rMaZ + pad;
        int cMiX = Integer.MAX_VALUE;
        int cMaX = Integer.MIN_VALUE;
        int cMiY = Integer.MAX_VALUE;
        int cMaY = Integer.MIN_VALUE;
        int cMiZ = Integer.MAX_VALUE;
        int cMaZ = Integer.MIN_VALUE;
        // An empty cluster leaves cMiX at Integer.MAX_VALUE, so the overlap test fails for any
        // ordinary hull.
        for (BlockPos p : cluster) {
            int x = p.getX();
            int y = p.getY();
            int z = p.getZ();
            cMiX = Math.min(cMiX, x);
            cMaX = Math.max(cMaX, x);
            cMiY = Math.min(cMiY, y);
            cMaY = Math.max(cMaY, y);
            cMiZ = Math.min(cMiZ, z);
            cMaZ = Math.max(cMaZ, z);
        }
        return volumetricAabbOverlap(hullLoX, hullHiX, hullLoY, hullHiY, hullLoZ, hullHiZ, cMiX, cMaX, cMiY, cMaY, cMiZ, cMaZ);
    }

    private static boolean volumetricAabbOverlap(
            int ax0, int ax1, int ay0, int ay1, int az0, int az1, int bx0, int bx1, int by0, int by1, int bz0, int bz1) {
        // Bounds are inclusive, so boxes that only share an edge value, e.g. ax1 = 5 and bx0 = 5,
        // still overlap.
        return ax1 >= bx0 && ax0 <= bx1 && ay1 >= by0 && ay0 <= by1 && az1 >= bz0 && az0 <= bz1;
    }

    /**
     * Six-face check: any structural tree block touching a solid, non-leaf support neighbor
     * outside {@code cluster} counts as grounded.
     */
    static boolean isGroundedLegacySixFace(ServerLevel level, Set<BlockPos> cluster) {
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        for (BlockPos p : cluster) {
            BlockState self = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            // Only structural blocks can ground the cluster; the first supported one ends the
            // search with true.
            if (!TreeClusterPhysics.isStructuralTreeBlock(level, p, self)) {
                continue;
            }
            for (Direction d : Direction.values()) {
                n.setWithOffset(p, d);
                // Unloaded neighbors never count as support, and cluster members cannot hold up
                // the cluster themselves.
                if (!level.isLoaded(n) || cluster.contains(n)) {
                    continue;
                }
                BlockState neighbor = TreeSableBlockQueries.blockStateForTreePhysics(level, n);
                if (structuralSupportNeighbor(level, n, neighbor)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the blocks in {@code piece} that are not reachable (26-neighbor, through
     * {@link TreeGatherConnectivity#allowTreeConnection}) from any supported structural block.
     *
     * <p>A structural block is supported by a support block below it (optionally anywhere in the 3x3
     * footprint below), or, if enabled, by a same-Y horizontal ring brace at the lowest structural Y.
     */
    static Set<BlockPos> blocksDisconnectedFromFoundation(ServerLevel level, Set<BlockPos> piece) {
        Set<BlockPos> rooted = collectRootedByFoundationReachability(level, piece);
        Set<BlockPos> disconnect = new HashSet<>(piece.size());
        // The result is the complement of the rooted set within the piece.
        for (BlockPos p : piece) {
            if (!rooted.contains(p)) {
                disconnect.add(p);
            }
        }
        return disconnect;
    }

    /**
     * Runs in two phases: it seeds with structural blocks that have foundation support, then
     * floods through the piece using the connectivity rule.
     */
    private static Set<BlockPos> collectRootedByFoundationReachability(ServerLevel level, Set<BlockPos> piece) {
        // Only assume ring brace on logs sitting at the minimum structural Y inside this piece.
        int minStructuralY = Integer.MAX_VALUE;
        // If the piece has no structural block, minStructuralY stays Integer.MAX_VALUE, which
        // turns the ring brace off.
        for (BlockPos p : piece) {
            if (TreeClusterPhysics.isStructuralTreeBlock(level, p, TreeSableBlockQueries.blockStateForTreePhysics(level, p))) {
                minStructuralY = Math.min(minStructuralY, p.getY());
            }
        }
        // The initial capacity is capped at 1024 so a huge piece does not pre-allocate a huge
        // table.
        Set<BlockPos> rooted = new HashSet<>(Math.min(piece.size(), 1024));
        Queue<BlockPos> queue = new ArrayDeque<>();
        for (BlockPos p : piece) {
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (!TreeClusterPhysics.isStructuralTreeBlock(level, p, st)) {
                continue;
            }
            if (!hasStructuralFoundationSupport(level, piece, p, minStructuralY)) {
                continue;
            }
            if (rooted.add(p)) {
                queue.add(p);
            }
        }
        BlockPos.MutableBlockPos nbr = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            BlockPos p = queue.remove();
            BlockState originState = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (ox == 0 && oy == 0 && oz == 0) {
                            continue;
                        }
                        int absTotal = Math.abs(ox) + Math.abs(oy) + Math.abs(oz);
                        nbr.set(p.getX() + ox, p.getY() + oy, p.getZ() + oz);
                        // The flood may step onto any piece member, structural or not; only the
                        // seeds must be structural.
                        if (!piece.contains(nbr)) {
                            continue;
                        }
                        BlockPos nPos = nbr.immutable();
                        if (rooted.contains(nPos)) {
                            continue;
                        }
                        BlockState candState = TreeSableBlockQueries.blockStateForTreePhysics(level, nPos);
                        Direction dir =
                                absTotal == 1 ? Direction.fromDelta(ox, oy, oz) : null;
                        // The rooted.add inside the condition marks a block as visited when it is
                        // queued, so each position enters the queue at most once.
                        if (TreeGatherConnectivity.allowTreeConnection(level, p, originState, nPos, candState, dir)
                                && rooted.add(nPos)) {
                            queue.add(nPos);
                        }
                    }
                }
            }
        }
        return rooted;
    }

    /**
     * One additional layer of seeds: tree material in the 26 cells around each seed or removal
     * position, subject to the sublevel and distance filters.
     */
    static void expandGatherSeedsOneAdjacentTreeLayer(
            ServerLevel level, Set<BlockPos> seeds, Set<BlockPos> removals, int maxSeedCheb) {
        // When the flag is off, this does nothing; otherwise seeds is changed in place.
        if (!TreePhysicsConfig.TREE_GATHER_SEEDS_EXPAND_ONE_ADJACENT_TREE_LAYER.get()) {
            return;
        }
        // The loop walks a snapshot of seeds and removals because seeds grows inside it. Iterating
        // seeds directly would fail with ConcurrentModificationException, and new seeds are not
        // expanded again, which keeps the growth to one layer.
        ArrayList<BlockPos> bases = new ArrayList<>(seeds.size() + removals.size() * 4);
        bases.addAll(seeds);
        bases.addAll(removals);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (BlockPos base : bases) {
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (ox == 0 && oy == 0 && oz == 0) {
                            continue;
                        }
                        cursor.set(base.getX() + ox, base.getY() + oy, base.getZ() + oz);
                        // Cells the level view declines to read from this base are skipped.
                        if (!TreePhysicsLevelView.allowRead(level, cursor, base, 1)) {
                            continue;
                        }
                        BlockState state = TreeSableBlockQueries.blockStateForTreePhysics(level, cursor);
                        if (!TreeClusterPhysics.isTreeMaterial(level, cursor.immutable(), state)) {
                            continue;
                        }
                        // When configured, tree cells already inside a Sable sublevel are not
                        // seeded.
                        if (TreePhysicsConfig.SEED_SCAN_REQUIRE_OUTSIDE_SABLE_SUBLEVEL.get()
                                && Sable.HELPER.getContaining(level, cursor) != null) {
                            continue;
                        }
                        // A negative limit disables this filter. With limit 1, a neighbor two
                        // blocks from every removal is rejected even though its base was accepted.
                        if (maxSeedCheb >= 0
                                && !withinChebyshevOfAnyRemoval(
                                        cursor.getX(), cursor.getY(), cursor.getZ(), removals, maxSeedCheb)) {
                            continue;
                        }
                        seeds.add(cursor.immutable());
                    }
                }
            }
        }
    }

    /**
     * Vertical support below is checked first. The ring brace is a fallback, allowed only when its
     * flag is on and pos lies on the piece's lowest structural Y.
     */
    private static boolean hasStructuralFoundationSupport(
            ServerLevel level, Set<BlockPos> cluster, BlockPos pos, int minStructuralYInPiece) {
        if (hasStructuralFoundationBelowVertical(level, cluster, pos)) {
            return true;
        }
        if (!TreePhysicsConfig.GROUNDING_SAME_Y_HORIZONTAL_BRACE.get()) {
            return false;
        }
        // E.g. with logs at y 64..70, only the y 64 logs may be braced from the side.
        if (minStructuralYInPiece == Integer.MAX_VALUE || pos.getY() != minStructuralYInPiece) {
            return false;
        }
        return hasSameYHorizontalRingBrace(level, cluster, pos);
    }

    /** Checks the 8 horizontal neighbors at the same Y for a support block outside the cluster. */
    private static boolean hasSameYHorizontalRingBrace(ServerLevel level, Set<BlockPos> cluster, BlockPos pos) {
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        // Diagonals are included, so all 8 cells around pos at its own Y are checked.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                if (ox == 0 && oz == 0) {
                    continue;
                }
                n.set(pos.getX() + ox, pos.getY(), pos.getZ() + oz);
                if (!level.isLoaded(n) || cluster.contains(n)) {
                    continue;
                }
                BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, n);
                if (structuralSupportNeighbor(level, n, st)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Support block directly below, or optionally anywhere in the 3x3 footprint below. */
    private static boolean hasStructuralFoundationBelowVertical(ServerLevel level, Set<BlockPos> cluster, BlockPos pos) {
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        boolean wide = TreePhysicsConfig.GROUNDING_FOUNDATION_WIDE_FOOTPRINT.get();
        // In wide mode the 3x3 cells one level down are checked, so a log at (5,64,5) looks at x
        // 4..6, z 4..6, y 63; otherwise only (5,63,5) is checked.
        int dMin = wide ? -1 : 0;
        int dMax = wide ? 1 : 0;
        for (int dx = dMin; dx <= dMax; dx++) {
            for (int dz = dMin; dz <= dMax; dz++) {
                below.set(pos.getX() + dx, pos.getY() - 1, pos.getZ() + dz);
                // Cells inside the cluster are ignored, so a piece cannot rest on itself.
                if (!level.isLoaded(below) || cluster.contains(below)) {
                    continue;
                }
                BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, below);
                if (structuralSupportNeighbor(level, below, st)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean structuralSupportNeighbor(ServerLevel level, BlockPos pos, BlockState neighbor) {
        // Air, leaves and hanging growth decor are rejected before the solidity test from
        // VoxelNeighborhoodState is asked.
        if (neighbor.isAir()) {
            return false;
        }
        if (neighbor.is(BlockTags.LEAVES)) {
            return false;
        }
        if (TreeClusterPhysics.isHangingGrowthTreeDecor(neighbor)) {
            return false;
        }
        return VoxelNeighborhoodState.isSolid(level, pos, neighbor);
    }
}
