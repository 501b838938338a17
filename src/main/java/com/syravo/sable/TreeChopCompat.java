/*
 * Connects TreeChop's tree detection and its before-fell event to the tree-physics pipeline. A
 * per-cell lookup asks ChopUtil.getTree at a removed cell or, if the queued broken block was tree
 * material, at the first structural tree block found within Chebyshev distance at most 2; the seed
 * gatherer and the cluster-mask builder both go through it. The before-fell handler turns the
 * felled tree into a removals map, may cap oversize trees to the logs nearest the player, and,
 * when config and the wood-family check allow, pre-assembles the batch. It then cancels TreeChop's
 * fell and destroys leftover tree blocks with per-block enqueue suppressed.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import ht.treechop.api.ChopEvent;
import ht.treechop.api.FellData;
import ht.treechop.api.TreeData;
import ht.treechop.common.chop.ChopUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * TreeChop compatibility bridge.
 *
 * <p>Holds the touch-points that reach into TreeChop's {@code ht.treechop.*} surface:
 * <ul>
 *   <li>{@link #appendChopUtilGatherSeeds} / {@link #chopUtilClusterMaskForRemovals}
 *       - ask TreeChop's own {@code getTree} for the tree at (or next to) a removal
 *       cell and feed its logs/leaves into the seed set or cluster mask.</li>
 *   <li>{@link #onTreeChopBeforeFell} - the {@link ChopEvent.BeforeFellEvent}
 *       hook that pre-assembles the tree and cancels the fell once it is a body.</li>
 *   <li>{@link #registerOnGameBus()} - registers the TreeChop event handlers on
 *       the game bus.</li>
 * </ul>
 */
final class TreeChopCompat {
    private TreeChopCompat() {
    }

    /**
     * Finds the TreeChop tree a removal belongs to. If the cell still holds a structural tree
     * block, getTree is asked there, any throw counts as no tree, and no neighbour scan runs.
     * Otherwise the scan runs only when the queued broken state was tree material. It walks shells
     * of growing Chebyshev radius, top layer first (dy from +cheb down), and tries each structural
     * neighbour until getTree returns non-null. A throw at one neighbour moves on to the next.
     */
    @Nullable
    static TreeData chopUtilTreeForRemovalCell(
            ServerLevel level,
            BlockPos r,
            QueuedTreeBreak qb
    ) {
        BlockState world = TreeSableBlockQueries.blockStateForTreePhysics(level, r);
        if (TreeClusterPhysics.isStructuralTreeBlock(level, r, world)) {
            try {
                return ChopUtil.getTree(level, r);
            } catch (Throwable ignored) {
                return null;
            }
        }
        if (!TreeClusterPhysics.isTreeMaterial(qb.brokenState())) {
            return null;
        }
        // The scan radius is capped at 2 whatever the config says. With SEED_SCAN_RADIUS 5 it
        // visits 26 cells in shell 1 and 98 in shell 2 (125 minus 27), and a value of 0 or less
        // skips the scan.
        int maxCheb = Math.min(2, TreePhysicsConfig.SEED_SCAN_RADIUS.get());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int cheb = 1; cheb <= maxCheb; cheb++) {
            for (int dy = cheb; dy >= -cheb; dy--) {
                for (int dx = -cheb; dx <= cheb; dx++) {
                    for (int dz = -cheb; dz <= cheb; dz++) {
                        // Skips cells inside the shell so each cell is tried once, at its own
                        // radius; (1,0,0) is visited at cheb 1 and skipped at cheb 2.
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != cheb) {
                            continue;
                        }
                        m.set(r.getX() + dx, r.getY() + dy, r.getZ() + dz);
                        if (level.isOutsideBuildHeight(m)) {
                            continue;
                        }
                        BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, m);
                        if (!TreeClusterPhysics.isStructuralTreeBlock(level, m, st)) {
                            continue;
                        }
                        try {
                            // Passes an immutable copy because m is overwritten for every
                            // neighbour.
                            TreeData t = ChopUtil.getTree(level, m.immutable());
                            if (t == null) {
                                continue;
                            }
                            return t;
                        } catch (Throwable ignored) {
                            // keep scanning the remaining neighbours
                        }
                    }
                }
            }
        }
        return null;
    }

    static void registerOnGameBus() {
        NeoForge.EVENT_BUS.register(TreeChopCompat.class);
        NeoForge.EVENT_BUS.register(TreeChopDelayedFellManager.class);
        NeoForge.EVENT_BUS.register(TreeChopVelocityGateManager.class);
        NeoForge.EVENT_BUS.register(TreeChopChopVisualConsolidator.class);
    }

    /**
     * Adds to seeds, in place, each log of the tree found for every in-height removal, if the log
     * passes all filters. It must be readable through TreePhysicsLevelView around that removal
     * within seedScanRadius, outside any Sable sub-level when that config is on, within
     * maxSeedCheb of some removal, and still non-air tree material. A negative maxSeedCheb turns
     * the distance filter off. Leaves are never seeded, and a log shared by several removals'
     * trees is stored once.
     */
    static void appendChopUtilGatherSeeds(
            ServerLevel level,
            Map<BlockPos, QueuedTreeBreak> removals,
            Set<BlockPos> seeds,
            int seedScanRadius,
            int maxSeedCheb
    ) {
        Set<BlockPos> removalKeys = removals.keySet();
        for (Map.Entry<BlockPos, QueuedTreeBreak> e : removals.entrySet()) {
            BlockPos removed = e.getKey();
            if (level.isOutsideBuildHeight(removed)) {
                continue;
            }
            TreeData tree = chopUtilTreeForRemovalCell(level, removed, e.getValue());
            if (tree == null) {
                continue;
            }
            // Immutable copies keep the set's keys fixed whatever kind of BlockPos the stream
            // yields.
            tree.streamLogs().map(BlockPos::immutable).forEach(logPos -> {
                if (!TreePhysicsLevelView.allowRead(level, logPos, removed, seedScanRadius)) {
                    return;
                }
                if (TreePhysicsConfig.SEED_SCAN_REQUIRE_OUTSIDE_SABLE_SUBLEVEL.get()) {
                    // A non-null containing sub-level means the log already sits inside a Sable
                    // body.
                    if (Sable.HELPER.getContaining(level, logPos) != null) {
                        return;
                    }
                }
                if (maxSeedCheb >= 0 && !TreeGrounding.withinChebyshevOfAnyRemoval(
                        logPos.getX(), logPos.getY(), logPos.getZ(), removalKeys, maxSeedCheb)) {
                    return;
                }
                BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, logPos);
                if (st.isAir() || !TreeClusterPhysics.isTreeMaterial(level, logPos, st)) {
                    return;
                }
                seeds.add(logPos);
            });
        }
    }

    /**
     * Unions the logs and leaves of each tree found at the removal cells. A removal with no tree
     * still adds its own cell when both its queued broken state and the block now there are tree
     * material. An empty union gives Optional.empty() rather than an empty set.
     */
    static Optional<Set<BlockPos>> chopUtilClusterMaskForRemovals(
            ServerLevel level,
            Map<BlockPos, QueuedTreeBreak> removals
    ) {
        HashSet<BlockPos> union = new HashSet<>();
        for (Map.Entry<BlockPos, QueuedTreeBreak> e : removals.entrySet()) {
            BlockPos r = e.getKey();
            if (level.isOutsideBuildHeight(r)) {
                continue;
            }
            BlockState broken = e.getValue().brokenState();
            TreeData tree = chopUtilTreeForRemovalCell(level, r, e.getValue());
            if (tree != null) {
                tree.streamLogs().map(BlockPos::immutable).forEach(union::add);
                tree.streamLeaves().map(BlockPos::immutable).forEach(union::add);
                continue;
            }
            // Reached only when no TreeChop tree was found for this cell.
            if (!TreeClusterPhysics.isTreeMaterial(broken)) {
                continue;
            }
            BlockState world = TreeSableBlockQueries.blockStateForTreePhysics(level, r);
            if (world.isAir() || !TreeClusterPhysics.isTreeMaterial(world)) {
                continue;
            }
            union.add(r);
        }
        if (union.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(union);
    }

    /**
     * At LOWEST priority every higher-priority handler sees the event first, and an event already
     * canceled is left untouched. Only a server level with a server player continues.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTreeChopBeforeFell(ChopEvent.BeforeFellEvent event) {
        if (!TreePhysicsConfig.ENABLED.get()) {
            return;
        }
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        FellData fell = event.getFellData();
        TreeData tree = fell.getTree();
        // Counts logs alone, so the large-tree threshold ignores leaves while targets.size() below
        // includes them.
        final int logCount = (int) tree.streamLogs().count();
        // Placed before every early return below, so the delayed-fell manager sees each fell that
        // reaches this point.
        TreeChopDelayedFellManager.clearDelayedSessionIfInstantFellOverlaps(player, tree);
        Set<BlockPos> targets = new HashSet<>();
        tree.streamLogs().map(BlockPos::immutable).forEach(targets::add);
        if (fell.getBreakLeaves()) {
            tree.streamLeaves().map(BlockPos::immutable).forEach(targets::add);
        }
        if (targets.isEmpty()) {
            return;
        }

        final int largeThreshold = TreePhysicsConfig.TREECHOP_LARGE_TREE_THRESHOLD.get();
        final int maxPerFell = TreePhysicsConfig.TREECHOP_MAX_LOGS_PER_FELL.get();

        // Oversize trees are capped to the logs nearest the player before pre-assembly.
        if (logCount >= largeThreshold && targets.size() > maxPerFell) {
            // Both conditions must hold. Example: with threshold 40 and max 30, a tree of 50 logs
            // and 30 leaves (80 targets) is cut to the 30 logs nearest the player plus the leaves
            // in their x,z columns, so the capped set may still exceed maxPerFell; a 39-log tree
            // is never capped.
            Set<BlockPos> capped = capTargetsNearestPlayer(targets, tree, player,
                    fell.getBreakLeaves(), maxPerFell);
            TreePhysicsDebug.treechopDelayed(
                    "BeforeFell -> oversize tree split: logCount={} threshold={} capped targets {} -> {}",
                    logCount, largeThreshold, targets.size(), capped.size());
            // Replace the rest of the handler's work with the capped set.
            targets = capped;
            if (targets.isEmpty()) {
                return;
            }
        }

        BlockPos origin = event.getChoppedBlockPos();
        // One hint built from the player and the chopped position is shared by every queued break.
        BreakHint hint = BreakHint.fromPlayer(player, origin);
        WorldBorder border = level.getWorldBorder();
        Map<BlockPos, QueuedTreeBreak> removals = new HashMap<>();
        for (BlockPos pos : targets) {
            // Targets outside the world border, air, or no longer tree material are left out of
            // the removals.
            if (!border.isWithinBounds(pos)) continue;
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, pos);
            if (st.isAir() || !TreeClusterPhysics.isTreeMaterial(level, pos, st)) continue;
            removals.put(pos, QueuedTreeBreak.create(hint, player, st));
        }
        if (removals.isEmpty()) {
            return;
        }

        // With the structural-only setting, a batch in which no queued break reports a structural
        // broken block is left to TreeChop's normal fell.
        if (TreePhysicsConfig.TREE_PHYSICS_STRUCTURAL_BREAK_ONLY.get()) {
            boolean anyStructural = false;
            for (QueuedTreeBreak q : removals.values()) {
                if (q.structuralBrokenBlock()) {
                    anyStructural = true;
                    break;
                }
            }
            if (!anyStructural) {
                return;
            }
        }

        TreePhysicsDebug.treechopDelayed(
                "BeforeFell -> topple pre-assemble player={} removals={}",
                player.getScoreboardName(), removals.size());
        // Pre-assembly needs both the config switch and the connectivity check on the removals.
        // When either fails, or assembly returns false, the event stays uncanceled and TreeChop's
        // own fell runs.
        if (TreePhysicsConfig.TREECHOP_INSTANT_FELL_PRE_ASSEMBLE_WHEN_SAFE.get()
                && TreeWoodLeafFamilyConnectivity.instantRemovalsSafeForPreAssembleWithTreeChopMassBreak(
                level, removals)) {
            boolean assembled = TreeClusterPhysics
                    .assembleDelayedFellBatchBeforeTreeChopMassBreak(level, removals, origin);
            if (assembled) {
                // Canceling stops TreeChop's own fell now that the tree is an assembled body; only
                // in this branch are leftover world blocks swept up.
                event.setCanceled(true);
                clearOrphanInstantFellTargetsAfterPreAssemble(level, player, removals, origin);
            } else {
                TreePhysicsDebug.treechopDelayed(
                        "topple pre-assemble returned false player={} removals={}",
                        player.getScoreboardName(), removals.size());
            }
        } else {
            TreePhysicsDebug.treechopDelayed(
                    "instant pre-assemble skipped: structural wood family gate (SPLIT_GATHER_LEAVES_BY_WOOD_FAMILY) removals={}",
                    removals.size());
        }
    }

    /**
     * After pre-assembly, removes tree blocks still present in the world at the fell targets or in the
     * chopped X,Z column. Runs with per-block break enqueue suppressed.
     */
    private static void clearOrphanInstantFellTargetsAfterPreAssemble(
            ServerLevel level,
            ServerPlayer player,
            Map<BlockPos, QueuedTreeBreak> removals,
            @Nullable BlockPos fellOriginColumn
    ) {
        if (removals.isEmpty()) {
            return;
        }
        WorldBorder border = level.getWorldBorder();
        // The destroyBlock calls inside run with per-block break enqueue suppressed, so cleared
        // blocks are not queued again as new removals.
        TreePhysicsEventHandler.runWhileSuppressingPerBlockBreakEnqueue(() -> {
            int cleared = 0;
            for (BlockPos pos : removals.keySet()) {
                if (!border.isWithinBounds(pos) || level.isOutsideBuildHeight(pos)) {
                    continue;
                }
                // Positions in unloaded chunks are skipped instead of read.
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || !TreeClusterPhysics.isTreeMaterial(level, pos, state)) {
                    continue;
                }
                // A failure at one position is logged and the sweep goes on with the rest.
                try {
                    cleared += clearWorldOrphanTreeBlockIfPresent(level, player, pos);
                } catch (Throwable t) {
                    SyraVoSable.LOGGER.warn(
                            "instant pre-assemble orphan clear failed at {}: {}", pos, t.toString());
                }
            }
            if (fellOriginColumn != null) {
                // The chopped column is swept after the fell targets, and its count adds to the
                // same total reported in the debug line.
                cleared += clearFellOriginChopColumnOrphans(level, player, border, fellOriginColumn, removals);
            }
            if (cleared > 0 && TreePhysicsDebug.isTreechopDelayedFell()) {
                TreePhysicsDebug.treechopDelayed(
                        "instant pre-assemble: cleared {} orphan fell target(s) (suppress enqueue; no second gather)",
                        cleared);
            }
        });
    }

    /**
     * Clears tree blocks in the chopped X,Z column, from 2 below the lowest removal
     * to 32 above the highest, clamped to the build height.
     */
    private static int clearFellOriginChopColumnOrphans(
            ServerLevel level,
            ServerPlayer player,
            WorldBorder border,
            BlockPos fellOriginColumn,
            Map<BlockPos, QueuedTreeBreak> removals
    ) {
        // Example: removals spanning y 64 to 80 give a scan from 62 to 112 before clamping. The
        // fell-origin Y fallback applies only to an empty removals map, which the caller rules out
        // by returning early.
        int minY = removals.keySet().stream().mapToInt(Vec3i::getY).min().orElse(
                fellOriginColumn.getY()) - 2;
        int maxY = removals.keySet().stream().mapToInt(Vec3i::getY).max().orElse(
                fellOriginColumn.getY()) + 32;
        minY = Math.max(minY, level.getMinBuildHeight());
        // getMaxBuildHeight is exclusive, so the top usable Y is one less.
        maxY = Math.min(maxY, level.getMaxBuildHeight() - 1);
        int x = fellOriginColumn.getX();
        int z = fellOriginColumn.getZ();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int cleared = 0;
        for (int y = minY; y <= maxY; y++) {
            m.set(x, y, z);
            if (!border.isWithinBounds(m) || level.isOutsideBuildHeight(m)) {
                continue;
            }
            if (!level.hasChunkAt(m)) {
                continue;
            }
            BlockState state = level.getBlockState(m);
            if (state.isAir() || !TreeClusterPhysics.isTreeMaterial(level, m, state)) {
                continue;
            }
            try {
                cleared += clearWorldOrphanTreeBlockIfPresent(level, player, m.immutable());
            } catch (Throwable t) {
                SyraVoSable.LOGGER.warn(
                        "pre-assemble fell-origin column orphan clear failed at {}: {}", m, t.toString());
            }
        }
        return cleared;
    }

    /**
     * Rereads the block so the check holds on its own. destroyBlock drops items with the player as
     * breaker and reports whether a block was removed, counted as 1 or 0 toward the callers'
     * totals.
     */
    private static int clearWorldOrphanTreeBlockIfPresent(ServerLevel level, ServerPlayer player, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !TreeClusterPhysics.isTreeMaterial(level, pos, state)) {
            return 0;
        }
        return level.destroyBlock(pos, true, player) ? 1 : 0;
    }

    /**
     * Finds the given assembly in the level's sub-level container and, if it is one of our
     * tree clusters and not removed, marks it as dissolving and schedules its voxel harvest
     * via {@link TreeAssemblyVoxelBreakQueue}.
     */
    private static void harvestAndDissolveVelocityGateAssembly(
            ServerLevel level,
            ServerPlayer player,
            UUID assemblyId
    ) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            TreePhysicsDebug.velocityGate(
                    "finale ABORT no sublevel container player={} assembly={}",
                    player.getUUID(), assemblyId);
            return;
        }
        // Scans every sub-level for the UUID. The first match decides the outcome and returns, so
        // leaving the loop means the assembly is not in this level's container.
        for (ServerSubLevel sl : container.getAllSubLevels()) {
            if (!sl.getUniqueId().equals(assemblyId)) {
                continue;
            }
            boolean ours = TreeAssemblyUserData.isOurTreePhysicsCluster(sl);
            if (!ours || sl.isRemoved()) {
                TreePhysicsDebug.velocityGate(
                        "finale skip: subLevel found but not harvestable assembly={} ours={} removed={}",
                        assemblyId, ours, sl.isRemoved());
                return;
            }
            TreePhysicsDebug.velocityGate(
                    "finale BEGIN player={} assembly={} pose=({}, {}, {}) playerPos={}",
                    player.getUUID(), assemblyId,
                    String.format("%.2f", sl.logicalPose().position().x()),
                    String.format("%.2f", sl.logicalPose().position().y()),
                    String.format("%.2f", sl.logicalPose().position().z()),
                    player.blockPosition());
            // Marks the sub-level as dissolving before its harvest is queued.
            TreeAssemblyUserData.markDissolveInProgress(sl);
            TreeAssemblyVoxelBreakQueue.scheduleHarvest(level, sl, player.getUUID(), level.dimension());
            TreePhysicsDebug.velocityGate(
                    "finale END (voxel-break scheduled) player={} assembly={}",
                    player.getUUID(), assemblyId);
            return;
        }
        TreePhysicsDebug.velocityGate(
                "finale MISS assembly={} not present in container (already dissolved or moved between dimensions) player={}",
                assemblyId, player.getUUID());
    }

    /**
     * Sorts the tree's logs by squared distance from the player's block position and keeps the
     * first maxLogs. List.sort is stable, so equal distances keep stream order. Leaves are added
     * only if requested, and only in x,z columns holding a kept log. A maxLogs of zero or less
     * keeps nothing, and the caller then returns.
     */
    private static Set<BlockPos> capTargetsNearestPlayer(
            Set<BlockPos> targets,
            TreeData tree,
            ServerPlayer player,
            boolean includeLeaves,
            int maxLogs
    ) {
        BlockPos pPos = player.blockPosition();
        List<BlockPos> logs = new ArrayList<>();
        tree.streamLogs().map(BlockPos::immutable).forEach(logs::add);
        logs.sort((a, b) -> {
            double da = a.distSqr(pPos);
            double db = b.distSqr(pPos);
            return Double.compare(da, db);
        });
        // Column key (x,z) so we know which XZ columns the kept logs occupy.
        // Leaves above / below a kept log's column ride along with it.
        Set<BlockPos> keptLogs = new HashSet<>(maxLogs * 2);
        Set<Long> keptColumns = new HashSet<>();
        int n = Math.min(maxLogs, logs.size());
        for (int i = 0; i < n; i++) {
            BlockPos p = logs.get(i);
            keptLogs.add(p);
            // Packs x into the high 32 bits and z, masked to unsigned, into the low 32, so each
            // column gets its own key; x=1, z=-1 gives 0x1FFFFFFFF.
            keptColumns.add(((long) p.getX() << 32) ^ ((long) p.getZ() & 0xFFFFFFFFL));
        }
        Set<BlockPos> result = new HashSet<>(keptLogs);
        if (includeLeaves) {
            tree.streamLeaves().map(BlockPos::immutable).forEach(leaf -> {
                long key = ((long) leaf.getX() << 32) ^ ((long) leaf.getZ() & 0xFFFFFFFFL);
                if (keptColumns.contains(key)) {
                    result.add(leaf);
                }
            });
        }
        return result;
    }
}
