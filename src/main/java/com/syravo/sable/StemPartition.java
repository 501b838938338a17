/*
 * Splits one tree cluster into several block sets when its structural blocks form more than one
 * stem group. Structural blocks are first joined in a union-find over their 26 neighbours. A
 * breadth-first flood from every stem then hands each non-structural block to the first stem that
 * reaches it, and marks blocks reached by a second stem as contended. Contended and unreached
 * blocks are settled one at a time by neighbour votes, then a walk through tree material, then
 * Manhattan distance. A block-state cache, one mutable cursor and the union-find are shared by the
 * helpers throughout a single call.
 */
package com.syravo.sable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Splits a structural cluster into groves by stem connectivity of the structural blocks, and assigns non-structural
 * blocks (leaves, foliage fillers, etc.) to those groves using {@link TreeClusterPhysics#allowTreeConnection}.
 */
public final class StemPartition {

    /** Leaf ownership value for blocks reached from more than one stem. */
    private static final long CONTENTION_MARKER = Long.MIN_VALUE;

    private StemPartition() {}

    /**
     * Returns the cluster itself as a one-element list whenever no split applies: fewer than two
     * blocks, both split options off, at most one structural block, or a single stem group.
     * Otherwise each returned set holds one stem group's structural blocks plus the non-structural
     * blocks assigned to it. removalSites only matters when breaking vote ties.
     */
    public static List<Set<BlockPos>> partition(
            ServerLevel level,
            Set<BlockPos> cluster,
            Set<BlockPos> removalSites
    ) {
        if (cluster.size() < 2) {
            return List.of(cluster);
        }
        boolean leafBridge = TreePhysicsConfig.SPLIT_LEAF_BRIDGE_GROVES.get();
        boolean faceStem = TreePhysicsConfig.STEM_PARTITION_FACE_ADJACENT_STRUCTURAL_ONLY.get();
        if (!leafBridge && !faceStem) {
            return List.of(cluster);
        }

        // Caches every state read during this call, so repeated neighbour lookups read the level
        // once per position. The initial capacity is capped at 8192, so a huge cluster does not
        // preallocate a huge table.
        Map<BlockPos, BlockState> stateCache = new HashMap<>(Math.min(cluster.size() * 2, 8192));

        List<BlockPos> structural = new ArrayList<>();
        for (BlockPos p : cluster) {
            if (TreeClusterPhysics.isStructuralTreeBlock(level, p, state(level, p, stateCache))) {
                structural.add(p);
            }
        }
        if (structural.size() <= 1) {
            return List.of(cluster);
        }

        UnionFind uf = new UnionFind();
        BlockPos.MutableBlockPos reusable = new BlockPos.MutableBlockPos();
        for (BlockPos p : structural) {
            uf.add(p);
        }
        for (BlockPos pos : structural) {
            BlockState originState = state(level, pos, stateCache);
            // Two structural blocks join one stem only if both are in the cluster and the topology
            // check accepts the pair. The faceStem flag is handed to that check unchanged.
            neighborsInCluster(cluster, reusable, pos, (nbr, dir) -> {
                if (!TreeClusterPhysics.isStructuralTreeBlock(level, nbr, state(level, nbr, stateCache))) {
                    return;
                }
                BlockState candState = state(level, nbr, stateCache);
                if (!TreeStructuralConnectivity.structuralStemAdjacentForTopology(
                        level, pos, originState, nbr, candState, dir, faceStem)) {
                    return;
                }
                uf.union(pos, nbr);
            });
        }

        // Root positions are packed into longs so groups can be counted and used as map keys. For
        // example, two trunks joined only through leaves never get unioned, so they give a count
        // of 2 and the split goes ahead.
        Set<Long> distinctStemRoots = new HashSet<>();
        for (BlockPos p : structural) {
            distinctStemRoots.add(rootKey(uf.find(p)));
        }
        if (distinctStemRoots.size() <= 1) {
            return List.of(cluster);
        }

        // Maps each non-structural position either to its owning root key or to CONTENTION_MARKER.
        // Positions the flood never reached are absent.
        Map<BlockPos, Long> leafOwnership = propagateLeaves(level, cluster, structural, uf, reusable, stateCache);

        Map<Long, Set<BlockPos>> stemOnlyStructural = new HashMap<>();
        for (BlockPos p : structural) {
            stemOnlyStructural.computeIfAbsent(rootKey(uf.find(p)), k -> new HashSet<>()).add(p);
        }

        // Shards start as copies of the structural groups. Adding leaves to them therefore leaves
        // stemOnlyStructural untouched, so the centroid and Manhattan fallbacks see structural
        // blocks only.
        Map<Long, Set<BlockPos>> shards = new HashMap<>();
        for (var e : stemOnlyStructural.entrySet()) {
            shards.put(e.getKey(), new HashSet<>(e.getValue()));
        }

        // Structural blocks are already placed. Every other block goes to its single owner, or
        // through the fallback chain when it was unreached or contended.
        for (BlockPos p : cluster) {
            if (TreeClusterPhysics.isStructuralTreeBlock(level, p, state(level, p, stateCache))) {
                continue;
            }
            Long ow = leafOwnership.get(p);
            if (ow != null && ow != CONTENTION_MARKER) {
                shards.computeIfAbsent(ow, k -> new HashSet<>()).add(p);
                continue;
            }
            assignUnresolvedLeaf(level, cluster, p, shards, stemOnlyStructural, removalSites, uf, reusable, stateCache);
        }

        List<Set<BlockPos>> out = new ArrayList<>();
        for (Set<BlockPos> set : shards.values()) {
            if (!set.isEmpty()) {
                out.add(set);
            }
        }
        // Shard sizes are printed in output order; for example, three shards of 40, 12 and 7
        // blocks print as 40,12,7.
        if (TreePhysicsDebug.isAssembly() && out.size() > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < out.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(out.get(i).size());
            }
            TreePhysicsDebug.assembly(
                    "stem partition leaf-bridge split -> {} shards [block counts: {}] stemGroups={}",
                    out.size(),
                    sb,
                    distinctStemRoots.size()
            );
        }
        return out.isEmpty() ? List.of(cluster) : out;
    }

    /**
     * Runs a multi-source breadth-first flood. Every structural block is queued up front, tagged
     * with its stem root, so ownership spreads outward from all stems in step. A non-structural
     * neighbour is claimed and queued by the first stem to reach it. A later stem reaching an
     * already-claimed block only switches its owner to CONTENTION_MARKER and does not queue it
     * again. Every step must pass allowTreeConnection, and the flood never enters a structural
     * block of another stem.
     */
    private static Map<BlockPos, Long> propagateLeaves(
            ServerLevel level,
            Set<BlockPos> cluster,
            List<BlockPos> structuralStarts,
            UnionFind uf,
            BlockPos.MutableBlockPos reusable,
            Map<BlockPos, BlockState> stateCache
    ) {
        Map<BlockPos, Long> leafOwner = new HashMap<>();
        Set<BlockPos> structVisited = new HashSet<>();
        Queue<BlockStem> queue = new ArrayDeque<>();
        for (BlockPos p : structuralStarts) {
            long r = rootKey(uf.find(p));
            // Seeding structVisited with every start keeps a structural block from being queued a
            // second time.
            if (structVisited.add(p)) {
                queue.add(new BlockStem(p, r));
            }
        }
        while (!queue.isEmpty()) {
            BlockStem e = queue.remove();
            BlockPos pos = e.pos();
            long stemRoot = e.stem();
            BlockState origin = state(level, pos, stateCache);
            neighborsInCluster(cluster, reusable, pos, (nbr, dir) -> {
                BlockState st = state(level, nbr, stateCache);
                if (!TreeClusterPhysics.allowTreeConnection(level, pos, origin, nbr, st, dir)) {
                    return;
                }
                if (TreeClusterPhysics.isStructuralTreeBlock(level, nbr, st)) {
                    long nStem = rootKey(uf.find(nbr));
                    if (nStem != stemRoot) {
                        return;
                    }
                    if (structVisited.add(nbr)) {
                        queue.add(new BlockStem(nbr, stemRoot));
                    }
                    return;
                }
                BlockPos imm = nbr.immutable();
                Long prev = leafOwner.get(imm);
                if (prev == null) {
                    leafOwner.put(imm, stemRoot);
                    queue.add(new BlockStem(imm, stemRoot));
                } else if (prev != CONTENTION_MARKER && prev != stemRoot) {
                    leafOwner.put(imm, CONTENTION_MARKER);
                }
            });
        }
        return leafOwner;
    }

    /**
     * Queue entry that pairs a position with the root key of the stem that reached it.
     */
    private record BlockStem(BlockPos pos, long stem) {}

    @FunctionalInterface
    private interface NeighborConsumer {
        void accept(BlockPos pos, Direction dir);
    }

    /**
     * Settles one block that the flood left unowned or contended. Each adjacent structural block
     * the leaf may connect to casts one vote for its stem. If no vote is cast, a breadth-first
     * walk to the nearest reachable structural block decides. Failing that, the stem with the
     * closest structural block by Manhattan distance wins. A 0 from every step leaves the block
     * out of all shards.
     */
    private static void assignUnresolvedLeaf(
            ServerLevel level,
            Set<BlockPos> cluster,
            BlockPos leaf,
            Map<Long, Set<BlockPos>> shards,
            Map<Long, Set<BlockPos>> stemOnlyStructural,
            Set<BlockPos> removalSites,
            UnionFind uf,
            BlockPos.MutableBlockPos reusable,
            Map<BlockPos, BlockState> stateCache
    ) {
        BlockState leafSt = state(level, leaf, stateCache);
        Map<Long, Integer> votes = new HashMap<>();
        neighborsInCluster(cluster, reusable, leaf, (nbr, dir) -> {
            BlockState nSt = state(level, nbr, stateCache);
            if (!TreeClusterPhysics.allowTreeConnection(level, leaf, leafSt, nbr, nSt, dir)) {
                return;
            }
            if (TreeClusterPhysics.isStructuralTreeBlock(level, nbr, nSt)) {
                votes.merge(rootKey(uf.find(nbr)), 1, Integer::sum);
            }
        });
        // For example, votes {A=2, B=1} pick A, while {A=2, B=2} go to whichever stem's centroid
        // lies nearer a removal site.
        long stem = tieBreakStems(votes, removalSites, stemOnlyStructural);
        if (stem == 0L) {
            stem = leafBreadthFirstToStructural(level, cluster, leaf, uf, reusable, stateCache);
        }
        if (stem == 0L) {
            stem = nearestStemManhattan(leaf, stemOnlyStructural);
        }
        if (stem != 0L) {
            shards.computeIfAbsent(stem, k -> new HashSet<>()).add(leaf);
        }
    }

    /**
     * Scans every structural block of every stem. Only a strictly smaller distance replaces the
     * best, so ties keep the first block found. For example, leaf (0,0,0) and block (2,-1,3) are
     * 2+1+3=6 apart. An empty map returns 0.
     */
    private static long nearestStemManhattan(BlockPos leaf, Map<Long, Set<BlockPos>> stemOnlyStructural) {
        long bestKey = 0L;
        int bestD = Integer.MAX_VALUE;
        for (var e : stemOnlyStructural.entrySet()) {
            for (BlockPos s : e.getValue()) {
                int md = Math.abs(s.getX() - leaf.getX()) + Math.abs(s.getY() - leaf.getY()) + Math.abs(s.getZ() - leaf.getZ());
                if (md < bestD) {
                    bestD = md;
                    bestKey = e.getKey();
                }
            }
        }
        return bestKey;
    }

    /**
     * Picks the stem with the most votes. Among equal counts, the one whose structural centroid is
     * nearest any removal site wins. When both counts and gaps are equal, the first entry in map
     * iteration order is kept. No votes gives 0, and a single stem is returned without computing
     * distances.
     */
    private static long tieBreakStems(
            Map<Long, Integer> votes,
            Set<BlockPos> removalSites,
            Map<Long, Set<BlockPos>> stemOnlyStructural
    ) {
        if (votes.isEmpty()) {
            return 0L;
        }
        if (votes.size() == 1) {
            return votes.keySet().iterator().next();
        }
        long bestStem = 0L;
        int bestVotes = -1;
        double bestCentroidGap = Double.MAX_VALUE;
        for (var e : votes.entrySet()) {
            long stem = e.getKey();
            int v = e.getValue();
            Set<BlockPos> structOnly = stemOnlyStructural.getOrDefault(stem, Set.of());
            double centroidGap = centroidMinDistanceToRemovals(structOnly, removalSites);
            if (v > bestVotes) {
                bestVotes = v;
                bestStem = stem;
                bestCentroidGap = centroidGap;
            } else if (v == bestVotes && centroidGap < bestCentroidGap) {
                bestStem = stem;
                bestCentroidGap = centroidGap;
            }
        }
        return bestStem;
    }

    /**
     * Distances are measured between block centres, hence the +0.5 on both sides. For example,
     * blocks (0,0,0) and (2,0,0) average to (1.5,0.5,0.5); a removal at (1,3,0) has centre
     * (1.5,3.5,0.5), giving 3.0. Empty input returns Double.MAX_VALUE, so such a stem never wins a
     * tie on distance against a finite gap.
     */
    private static double centroidMinDistanceToRemovals(Set<BlockPos> blocks, Set<BlockPos> removalSites) {
        if (blocks.isEmpty() || removalSites.isEmpty()) {
            return Double.MAX_VALUE;
        }
        double cx = 0;
        double cy = 0;
        double cz = 0;
        int n = 0;
        for (BlockPos p : blocks) {
            cx += p.getX() + 0.5;
            cy += p.getY() + 0.5;
            cz += p.getZ() + 0.5;
            n++;
        }
        cx /= n;
        cy /= n;
        cz /= n;
        double best = Double.MAX_VALUE;
        for (BlockPos r : removalSites) {
            double dx = cx - r.getX() - 0.5;
            double dy = cy - r.getY() - 0.5;
            double dz = cz - r.getZ() - 0.5;
            best = Math.min(best, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return best;
    }

    /**
     * Walks outward from start over all 26 neighbours and returns the stem root of the first
     * structural block reached through an allowed connection. The structural test comes first, so
     * a structural block ends the walk before the tree-material test applies. Only tree-material
     * blocks are expanded further, while the start is expanded regardless. Returns 0 when the walk
     * runs out.
     */
    private static long leafBreadthFirstToStructural(
            ServerLevel level,
            Set<BlockPos> cluster,
            BlockPos start,
            UnionFind uf,
            BlockPos.MutableBlockPos reusable,
            Map<BlockPos, BlockState> stateCache
    ) {
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        q.add(start.immutable());
        seen.add(start.immutable());
        while (!q.isEmpty()) {
            BlockPos cur = q.remove();
            BlockState curState = state(level, cur, stateCache);
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (ox == 0 && oy == 0 && oz == 0) {
                            continue;
                        }
                        int sum = Math.abs(ox) + Math.abs(oy) + Math.abs(oz);
                        reusable.set(cur.getX() + ox, cur.getY() + oy, cur.getZ() + oz);
                        if (!cluster.contains(reusable)) {
                            continue;
                        }
                        BlockPos nPos = reusable.immutable();
                        BlockState nState = state(level, nPos, stateCache);
                        Direction dir = sum == 1 ? Direction.fromDelta(ox, oy, oz) : null;
                        if (!TreeClusterPhysics.allowTreeConnection(level, cur, curState, nPos, nState, dir)) {
                            continue;
                        }
                        if (TreeClusterPhysics.isStructuralTreeBlock(level, nPos, nState)) {
                            return rootKey(uf.find(nPos));
                        }
                        if (TreeClusterPhysics.isTreeMaterial(level, nPos, nState)) {
                            if (seen.add(nPos)) {
                                q.add(nPos);
                            }
                        }
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * A key stored here must not change afterwards. That is why neighbour positions reach this
     * method as immutable copies rather than as the shared cursor.
     */
    private static BlockState state(ServerLevel level, BlockPos pos, Map<BlockPos, BlockState> cache) {
        return cache.computeIfAbsent(pos, level::getBlockState);
    }

    /**
     * Visits up to 26 neighbours that belong to the cluster. The shared cursor is used only for
     * the membership test, and each consumer gets an immutable copy it can keep.
     */
    private static void neighborsInCluster(Set<BlockPos> cluster, BlockPos.MutableBlockPos reusable, BlockPos pos, NeighborConsumer consumer) {
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int oz = -1; oz <= 1; oz++) {
                    if (ox == 0 && oy == 0 && oz == 0) {
                        continue;
                    }
                    int sum = Math.abs(ox) + Math.abs(oy) + Math.abs(oz);
                    reusable.set(pos.getX() + ox, pos.getY() + oy, pos.getZ() + oz);
                    if (!cluster.contains(reusable)) {
                        continue;
                    }
                    Direction dir = sum == 1 ? Direction.fromDelta(ox, oy, oz) : null;
                    consumer.accept(reusable.immutable(), dir);
                }
            }
        }
    }

    /**
     * Packs the root position into a long, so equal roots give equal keys.
     */
    private static long rootKey(BlockPos rootPos) {
        return rootPos.asLong();
    }

    /**
     * Disjoint-set over positions with path compression and no union by rank.
     */
    private static final class UnionFind {
        private final Map<BlockPos, BlockPos> parent = new HashMap<>();

        void add(BlockPos p) {
            parent.putIfAbsent(p, p);
        }

        /**
         * An unknown position becomes its own root on first lookup. Each lookup rewrites the
         * visited chain to point straight at the root.
         */
        BlockPos find(BlockPos p) {
            BlockPos par = parent.get(p);
            if (par == null) {
                parent.put(p, p);
                return p;
            }
            if (!par.equals(p)) {
                par = find(par);
                parent.put(p, par);
            }
            return par;
        }

        /**
         * Links a's root under b's root; pairs already joined are left alone.
         */
        void union(BlockPos a, BlockPos b) {
            BlockPos ra = find(a);
            BlockPos rb = find(b);
            if (!ra.equals(rb)) {
                parent.put(ra, rb);
            }
        }
    }
}
