/*
 * Turns tree blocks left standing after a batch of removals into falling Sable physics bodies.
 * afterBlocksRemoved gates the batch, then runs capped passes. Each pass scans near the removals
 * for tree-material seeds, gathers connected clusters, narrows them by masks, adjacency, wood
 * family and stem partition, strips foliage, and hands each piece to runChopAssemblyTail. The tail
 * builds and tags the sub-level, hollows the world copy and applies the break kick. Three
 * thread-locals carry state across these calls: a listener for new bodies, a flag forcing the
 * kick, and a flag read only during assembleBlocks.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import ht.treechop.common.chop.ChopUtil;
import ht.treechop.common.util.ClassUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Post-break flow: gather tree clusters near the removals, split them into pieces, assemble each {@link Sable} cluster
 * with {@link #tagTreeClusterAssembly(ServerSubLevel, BlockPos, BlockPos, UUID)}, then
 * {@link #applyBreakKick(ServerLevel, ServerSubLevel, BreakHint, int)}.
 */
public final class TreeClusterPhysics {

    /** Scaled chop kick never goes below this fraction of {@link #applyBreakKick} linear/spin/impulse terms. */
    private static final double MIN_EFFECTIVE_TOPPLE_SCALE = 0.42;

    /** While set, receives each tree sub-level created by {@link #runChopAssemblyTail} on this thread. */
    private static final ThreadLocal<Consumer<ServerSubLevel>> CHOP_ASSEMBLY_LISTENER =
            ThreadLocal.withInitial(() -> null);

    /**
     * Set by {@link #runVelocityGatePhaseOneAssembly} so {@link #applyBreakKick} runs even when break kicks are
     * disabled in the config.
     */
    private static final ThreadLocal<Boolean> VELOCITY_GATE_PHASE1_PREASSEMBLE =
            ThreadLocal.withInitial(() -> false);

    /**
     * Set only around the {@link SubLevelAssemblyHelper#assembleBlocks} call in {@link #runChopAssemblyTail}; read by
     * {@link #assembleBlocksShouldIgnoreContainingSubLevel()}.
     */
    private static final ThreadLocal<Boolean> ASSEMBLE_IGNORE_CONTAINING_SUBLEVEL =
            ThreadLocal.withInitial(() -> false);

    /** Mixin-facing predicate — see {@link #ASSEMBLE_IGNORE_CONTAINING_SUBLEVEL}. */
    public static boolean assembleBlocksShouldIgnoreContainingSubLevel() {
        // Only an explicit TRUE counts, so both the initial false and a value cleared by remove()
        // (which re-runs withInitial) read as false.
        return Boolean.TRUE.equals(ASSEMBLE_IGNORE_CONTAINING_SUBLEVEL.get());
    }

    private TreeClusterPhysics() {
    }

    /**
     * Runs {@code action} (typically {@link #afterBlocksRemoved}) and invokes {@code listener} for each new tree {@link ServerSubLevel}
     * from {@link #runChopAssemblyTail} on the same thread.
     */
    public static void runWhileCapturingChopAssemblies(Consumer<ServerSubLevel> listener, Runnable action) {
        // One listener per thread: a nested capture would replace and then remove the outer
        // listener, so it is refused with an exception before anything is set.
        if (CHOP_ASSEMBLY_LISTENER.get() != null) {
            throw new IllegalStateException("nested chop assembly listener");
        }
        CHOP_ASSEMBLY_LISTENER.set(listener);
        try {
            action.run();
        } finally {
            // remove() runs in finally, so the slot is cleared even if the action throws and later
            // chops on this thread are not reported to a stale listener.
            CHOP_ASSEMBLY_LISTENER.remove();
        }
    }

    /**
     * Read by applyBreakKick and debugPostAssembleSnapshot; true only while
     * runVelocityGatePhaseOneAssembly is running its action on this thread.
     */
    static boolean isVelocityGatePhaseOnePreassemble() {
        return Boolean.TRUE.equals(VELOCITY_GATE_PHASE1_PREASSEMBLE.get());
    }

    /**
     * Runs {@code action} with the velocity-gate phase-one flag set (see {@link #VELOCITY_GATE_PHASE1_PREASSEMBLE}).
     */
    public static void runVelocityGatePhaseOneAssembly(Runnable action) {
        // The flag is set before the action and removed in finally, so an exception inside the
        // action does not leave later kicks forced on.
        VELOCITY_GATE_PHASE1_PREASSEMBLE.set(true);
        try {
            action.run();
        } finally {
            VELOCITY_GATE_PHASE1_PREASSEMBLE.remove();
        }
    }

    /**
     * Entry point once a batch of removals is applied; returns without assembling when physics is
     * off, the map is empty, or one of the gates below rejects the batch.
     */
    public static void afterBlocksRemoved(ServerLevel level, Map<BlockPos, QueuedTreeBreak> removals) {
        if (!TreePhysicsConfig.ENABLED.get() || removals.isEmpty()) {
            return;
        }
        // The delayed-fell session gate for non-structural batches runs first, then the
        // structural-only gate, then the deferred split-phase gate; each returns with one debug
        // line and no world change.
        if (TreeChopDelayedFellManager.shouldSkipAssemblyForNonStructuralDuringDelayedSplit(removals)) {
            TreePhysicsDebug.assembly(
                    "afterBlocksRemoved skipped: non-structural batch while that player has a TreeChop delayed-fell split session "
                            + "(prevents grass/etc. from assembling the tree away)");
            return;
        }
        // In structural-only mode a single removal flagged structuralBrokenBlock lets the whole
        // batch through; a batch of only leaves or grass is ignored.
        if (TreePhysicsConfig.TREE_PHYSICS_STRUCTURAL_BREAK_ONLY.get()) {
            boolean hasStructuralBreak = false;
            for (QueuedTreeBreak qb : removals.values()) {
                if (qb.structuralBrokenBlock()) {
                    hasStructuralBreak = true;
                    break;
                }
            }
            if (!hasStructuralBreak) {
                TreePhysicsDebug.assembly("afterBlocksRemoved skipped: batch has no structural (log/stem) break");
                return;
            }
        }
        if (TreeChopDelayedFellManager.shouldDeferPhysicsAssemblyDuringTreeChopDelayedSplit(level, removals)) {
            TreePhysicsDebug.assembly("afterBlocksRemoved skipped: TreeChop delayed-fell split phase (finale pass is exempt)");
            return;
        }
        TreePhysicsDebug.assembly("afterBlocksRemoved dimension={} batchSize={}", level.dimension().location(), removals.size());
        // Example: 6 configured passes, a batch of 2 removals with a player, tiny-batch capping on
        // and a tiny cap of 1 gives maxPasses 1.
        int maxPasses = effectiveMaxAssemblyPassesForBatch(removals);
        if (TreePhysicsDebug.isAssembly() && maxPasses != TreePhysicsConfig.MAX_ASSEMBLY_PASSES.get()) {
            TreePhysicsDebug.assembly(
                    "assembly pass cap for this batch: {} (configured maxAssemblyPasses={})",
                    maxPasses,
                    TreePhysicsConfig.MAX_ASSEMBLY_PASSES.get());
        }
        // Each pass rescans the world as earlier passes left it, so blocks freed by one assembly
        // can seed the next; the loop stops at the first pass that reports nothing done.
        for (int pass = 0; pass < maxPasses; pass++) {
            if (!processAssemblyPass(level, removals, pass)) {
                TreePhysicsDebug.assembly("assembly stable after pass {} (nothing more assembled)", pass);
                break;
            }
            TreePhysicsDebug.assembly("assembly pass {} assembled something; may continue", pass);
        }
    }

    /**
     * One physics body for the whole cut tree: the live tree blocks of the removal batch are folded into one mass,
     * then {@link #runChopAssemblyTail} runs once.
     */
    static boolean assembleDelayedFellBatchBeforeTreeChopMassBreak(
            ServerLevel level,
            Map<BlockPos, QueuedTreeBreak> removals,
            BlockPos fellOrigin
    ) {
        // Returns false, meaning nothing was taken over, under the same enabled and
        // structural-only gates as afterBlocksRemoved; the delayed-fell session gates are not
        // applied here.
        if (!TreePhysicsConfig.ENABLED.get() || removals.isEmpty()) {
            return false;
        }
        if (TreePhysicsConfig.TREE_PHYSICS_STRUCTURAL_BREAK_ONLY.get()) {
            boolean hasStructuralBreak = false;
            for (QueuedTreeBreak qb : removals.values()) {
                if (qb.structuralBrokenBlock()) {
                    hasStructuralBreak = true;
                    break;
                }
            }
            if (!hasStructuralBreak) {
                return false;
            }
        }
        // No seed scan or gather runs here: the cluster starts as the removal positions that still
        // read as non-air tree material, skipping those outside build height.
        HashSet<BlockPos> cluster = new HashSet<>();
        for (Map.Entry<BlockPos, QueuedTreeBreak> e : removals.entrySet()) {
            BlockPos p = e.getKey();
            if (level.isOutsideBuildHeight(p)) {
                continue;
            }
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (!st.isAir() && isTreeMaterial(level, p, st)) {
                cluster.add(p);
            }
        }
        if (cluster.isEmpty()) {
            TreePhysicsDebug.assembly("delayed pre-mass-break assemble: no live tree blocks in batch");
            return false;
        }
        // The family filter gets every removal position as the cut, and its result is copied into
        // a new set so the later in-place steps can change it.
        cluster = new HashSet<>(TreeWoodLeafFamilyConnectivity.restrictGatheredClusterToCutWoodFamily(
                level,
                cluster,
                removals.keySet()));
        if (cluster.isEmpty()) {
            TreePhysicsDebug.assembly("delayed pre-mass-break assemble: empty after wood-family filter");
            return false;
        }
        // applyChopBaseModeToCluster works on the set in place, which is why emptiness is tested
        // again straight after it.
        TreeLogVisibility.applyChopBaseModeToCluster(level, cluster);
        if (cluster.isEmpty()) {
            TreePhysicsDebug.assembly("delayed pre-mass-break assemble: empty after chop-base buried-trunk filter");
            return false;
        }
        int maxBlocks = TreePhysicsConfig.MAX_BLOCKS_PER_CLUSTER.get();
        // With whole-tree assembly on, the cluster is flooded out to its connected tree up to
        // maxBlocks and grounded foreign trunks are pruned; otherwise only the removal blocks form
        // the body.
        if (TreePhysicsConfig.ASSEMBLE_WHOLE_CONNECTED_TREE.get()) {
            cluster = new HashSet<>(expandToFullConnectedTreeComponent(level, cluster, maxBlocks));
            if (cluster.isEmpty()) {
                TreePhysicsDebug.assembly("delayed pre-mass-break assemble: empty after connected-tree expansion");
                return false;
            }
            TreePhysicsDebug.assembly(
                    "delayed pre-mass-break assemble: expanded connected component size={}",
                    cluster.size());
        }
        // Logs and the tail use the fell origin when it survived the filters; otherwise any
        // cluster block is used, chosen by set iteration order.
        BlockPos seedForLogs = fellOrigin;
        if (!cluster.contains(fellOrigin)) {
            seedForLogs = cluster.iterator().next();
        }
        // A one-element list keeps the piece loop of processAssemblyPass while skipping
        // StemPartition, so the whole cut tree becomes a single body.
        List<Set<BlockPos>> pieces = List.of(new HashSet<>(cluster));
        TreePhysicsDebug.assembly(
                "delayed pre-mass-break assemble: liveCluster={} (single physics body, no stem partition)",
                cluster.size());
        // A negative blend radius means the seed scan radius is used; e.g. -1 with seedScanRadius
        // 5 gives hintR 5.
        int hintR = TreePhysicsConfig.HINT_BLEND_RADIUS.get();
        if (hintR < 0) {
            hintR = TreePhysicsConfig.SEED_SCAN_RADIUS.get();
        }
        boolean anyAssembled = false;
        boolean staggerPending = false;
        for (Set<BlockPos> piece : pieces) {
            if (piece.isEmpty()) {
                continue;
            }
            if (piece.size() > maxBlocks) {
                if (TreePhysicsConfig.LOG_CLUSTER_TRUNCATED.get()) {
                    SyraVoSable.LOGGER.warn(
                            "Delayed TreeChop pre-break piece from {} exceeds maxBlocksPerCluster ({}); skipping that piece",
                            seedForLogs,
                            maxBlocks
                    );
                }
                continue;
            }
            // Only the legacy six-face grounding test can veto a piece on this path; the
            // foundation-based split used in processAssemblyPass is not applied.
            if (TreePhysicsConfig.GROUNDING_LEGACY_SIX_FACE.get()
                    && TreeGrounding.isGroundedLegacySixFace(level, piece)) {
                TreePhysicsDebug.assembly(
                        "delayed pre-mass-break: skip piece (legacy six-face grounded) size={}",
                        piece.size());
                continue;
            }
            // The piece is copied so the list keeps it as built; the steps below remove blocks
            // from work in place.
            HashSet<BlockPos> work = new HashSet<>(piece);
            stripDetachedLeavesAndVinesNotConnectedToStructuralWood(level, work);
            // A piece with no structural wood left is broken in the world instead of assembled,
            // and the loop moves on without counting it.
            if (TreePhysicsConfig.DECAY_LEAF_ONLY_FLOATING.get()
                    && !clusterContainsStructuralTreeBlock(level, work)) {
                decayNonStructuralTreeMassInWorld(level, work);
                notifyWorldNeighborsShell(level, work);
                TreePhysicsDebug.assembly(
                        "delayed pre-mass-break: decayed leaf-only mass blocks={}",
                        work.size());
                continue;
            }
            // When the stager accepts the set, foliage is stripped over later ticks and
            // completeStagedChopAssembly builds the body; staggerPending makes this method still
            // report success.
            if (TreeAssemblyFoliageStager.offerChopStaggeredFoliageStrip(
                    level,
                    work,
                    seedForLogs,
                    removals,
                    hintR)) {
                staggerPending = true;
                continue;
            }
            // Drops are granted at the player for the standing cluster before foliage is broken
            // and the body is built, the same order completeStagedChopAssembly uses for the staged
            // path.
            TreeChopAssemblyDrops.grantDropsAtPlayerForStandingCluster(level, work, removals);
            breakAllFoliageBeforeSableAssembly(level, work);
            if (runChopAssemblyTail(level, work, seedForLogs, removals, hintR)) {
                anyAssembled = true;
            }
        }
        // True when a body was built, a leaf-only decay did not happen, or a staged strip is
        // pending; false tells the caller nothing was taken over.
        return anyAssembled || staggerPending;
    }

    /**
     * Caps the number of assembly passes for small batches that include a player break, when configured.
     */
    private static int effectiveMaxAssemblyPassesForBatch(Map<BlockPos, QueuedTreeBreak> removals) {
        // The configured count is returned unless all three hold: tiny-batch capping is on, the
        // batch has no more removals than the tiny limit, and at least one removal was broken by a
        // player.
        int configured = TreePhysicsConfig.MAX_ASSEMBLY_PASSES.get();
        if (!TreePhysicsConfig.ASSEMBLY_CAP_PASSES_FOR_TINY_PLAYER_BATCH.get()) {
            return configured;
        }
        int tinyMaxRemovals = TreePhysicsConfig.ASSEMBLY_TINY_BATCH_MAX_REMOVALS.get();
        if (removals.size() > tinyMaxRemovals) {
            return configured;
        }
        boolean anyPlayer = false;
        for (QueuedTreeBreak q : removals.values()) {
            if (q.hasPlayer()) {
                anyPlayer = true;
                break;
            }
        }
        if (!anyPlayer) {
            return configured;
        }
        int tinyCap = TreePhysicsConfig.ASSEMBLY_TINY_BATCH_MAX_PASSES.get();
        // max(1, tinyCap) keeps at least one pass; e.g. configured 4 with tinyCap 0 gives min(4,
        // 1) = 1, while tinyCap 8 leaves 4.
        return Math.min(configured, Math.max(1, tinyCap));
    }

    /**
     * Max Chebyshev distance a gather seed may be from <em>any</em> removal in the batch, so seeds from distant
     * trunks do not become separate Sable assemblies.
     */
    private static int assemblySeedSanityChebyshevFromRemovals(int seedScanRadius, int maxSeedCheb) {
        // Worked values: radius 4 gives 32, raised to the 512 floor; radius 100 gives 800; radius
        // 0 or below uses 256, also raised to 512. A maxSeedCheb of 1000 lifts the result to 1000,
        // and anything past 4096 is clipped, so the result always lies in [512, 4096].
        int fromRadius = seedScanRadius <= 0 ? 256 : (seedScanRadius * 8);
        int combined = Math.max(512, fromRadius);
        if (maxSeedCheb >= 0) {
            combined = Math.max(combined, maxSeedCheb);
        }
        return Math.min(combined, 4096);
    }

    /**
     * One gather + assembly attempt covering every seed derived from the current removal batch.
     * @return {@code true} if at least one Sable assembly was created this pass
     */
    private static boolean processAssemblyPass(
            ServerLevel level,
            Map<BlockPos, QueuedTreeBreak> removals,
            int passIndex
    ) {
        // A negative maxSeedCheb turns off the per-seed distance test in the scan below but still
        // feeds the sanity bound.
        int radius = TreePhysicsConfig.SEED_SCAN_RADIUS.get();
        int maxSeedCheb = TreePhysicsConfig.MAX_CHEBYSHEV_FROM_BREAK_FOR_GATHER_SEED.get();
        Set<BlockPos> seeds = new HashSet<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // For each removal the full cube of side 2r+1 minus its centre is probed; r = 3 means 342
        // cells per removal, so the cost grows with the cube of the radius times the batch size.
        for (BlockPos removed : removals.keySet()) {
            if (level.isOutsideBuildHeight(removed)) {
                continue;
            }
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        // The cursor is mutable and reused for every cell; only immutable() copies
                        // are stored in seeds.
                        cursor.set(removed.getX() + dx, removed.getY() + dy, removed.getZ() + dz);
                        if (!TreePhysicsLevelView.allowRead(level, cursor, removed, radius)) {
                            continue;
                        }
                        BlockState state = TreeSableBlockQueries.blockStateForTreePhysics(level, cursor);
                        if (!isTreeMaterial(level, cursor, state)) {
                            continue;
                        }
                        // Optionally skips blocks that already belong to a Sable sub-level, so an
                        // existing body does not seed a new assembly.
                        if (TreePhysicsConfig.SEED_SCAN_REQUIRE_OUTSIDE_SABLE_SUBLEVEL.get()
                                && Sable.HELPER.getContaining(level, cursor) != null) {
                            continue;
                        }
                        if (maxSeedCheb >= 0
                                && !TreeGrounding.withinChebyshevOfAnyRemoval(
                                        cursor.getX(),
                                        cursor.getY(),
                                        cursor.getZ(),
                                        removals.keySet(),
                                        maxSeedCheb)) {
                            continue;
                        }
                        seeds.add(cursor.immutable());
                    }
                }
            }
        }
        // Seeds from the ChopUtil compat and one adjacent tree layer join the same set before
        // masking, so the mask and sanity filter below apply to them as well.
        TreeChopCompat.appendChopUtilGatherSeeds(level, removals, seeds, radius, maxSeedCheb);
        TreeGrounding.expandGatherSeedsOneAdjacentTreeLayer(level, seeds, removals.keySet(), maxSeedCheb);
        Optional<Set<BlockPos>> chopUtilMask = TreeChopCompat.chopUtilClusterMaskForRemovals(level, removals);
        // When ChopUtil reports a tree for the removals, seeds outside that tree are dropped; the
        // lambda changes the seeds set in place.
        chopUtilMask.ifPresent(chopMask -> {
            int seedsBeforeMask = seeds.size();
            seeds.removeIf(p -> !chopMask.contains(p));
            if (TreePhysicsDebug.isAssembly() && seeds.size() != seedsBeforeMask) {
                TreePhysicsDebug.assembly("pass {} ChopUtil cluster mask filtered seeds {} -> {}", passIndex, seedsBeforeMask, seeds.size());
            }
            // If the mask removed every seed, removal positions inside the mask that still read as
            // non-air tree material become seeds, so the pass can still gather from the cut
            // itself.
            if (seeds.isEmpty()) {
                for (BlockPos r : removals.keySet()) {
                    if (!chopMask.contains(r)) {
                        continue;
                    }
                    BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, r);
                    if (!st.isAir() && isTreeMaterial(level, r, st)) {
                        seeds.add(r.immutable());
                    }
                }
                if (TreePhysicsDebug.isAssembly() && !seeds.isEmpty()) {
                    TreePhysicsDebug.assembly("pass {} ChopUtil mask reseeded from removal positions count={}", passIndex, seeds.size());
                }
                if (seeds.isEmpty()) {
                    SyraVoSable.LOGGER.warn(
                            "[treephysics:assembly] pass {} ChopUtil cluster mask removed every gather seed (mask size {}). "
                                    + "If this repeats: raise seedScanRadius or verify ChopUtil#getTree from anchors near breaks; "
                                    + "blocks may need #draggeds_treechopper:tree_physics_material (or #minecraft:logs / #c:logs) unless ChopUtil treats them as logs/leaves.",
                            passIndex,
                            chopMask.size());
                    TreePhysicsDebug.assembly("pass {} ChopUtil mask left zero seeds after reseed (maskSize={})", passIndex, chopMask.size());
                }
            }
        });
        // Seeds farther than the sanity bound from every removal are dropped; the bound is never
        // below 512 blocks, so this removes only far-off seeds such as ones a ChopUtil mask can
        // add.
        int sanityCheb = assemblySeedSanityChebyshevFromRemovals(radius, maxSeedCheb);
        if (sanityCheb > 0 && !removals.isEmpty()) {
            int beforeSanity = seeds.size();
            seeds.removeIf(p -> !TreeGrounding.withinChebyshevOfAnyRemoval(
                    p.getX(),
                    p.getY(),
                    p.getZ(),
                    removals.keySet(),
                    sanityCheb));
            if (TreePhysicsDebug.isAssembly() && seeds.size() != beforeSanity) {
                TreePhysicsDebug.assembly(
                        "pass {} sanity-filtered gather seeds {} -> {} (maxCheb {} from any removal; ChopUtil mask can include distant trees)",
                        passIndex, beforeSanity, seeds.size(), sanityCheb);
            }
        }
        int configuredSeedCap = TreePhysicsConfig.MAX_GATHER_SEEDS_PER_ASSEMBLY_PASS.get();
        // Implicit cap when the config is 0 or less: min(128, 32 + 2 x min(removals, 256)); 10
        // removals give 52, and 48 or more give 128.
        int seedCap = configuredSeedCap > 0
                ? configuredSeedCap
                : Math.min(128, 32 + Math.min(removals.size(), 256) * 2);
        // Over the cap, seeds are put nearest-break first and only the first seedCap are kept, so
        // the most distant seeds are the ones dropped.
        if (seeds.size() > seedCap) {
            int before = seeds.size();
            List<BlockPos> sortedSeeds = new ArrayList<>(seeds);
            sortGatherSeedsNearestBreakFirst(sortedSeeds, removals.keySet());
            seeds.clear();
            seeds.addAll(sortedSeeds.subList(0, seedCap));
            TreePhysicsDebug.assembly(
                    "pass {} capped gather seeds {} -> {} (nearest-break order; configuredCap={} implicit={})",
                    passIndex,
                    before,
                    seedCap,
                    configuredSeedCap,
                    configuredSeedCap <= 0
            );
        }
        if (seeds.isEmpty()) {
            TreePhysicsDebug.assembly("pass {} no gather seeds (no tree-material blocks within seedScanRadius of any removal)", passIndex);
            return false;
        }
        TreePhysicsDebug.assembly(
                "pass {} seeds={} seedScanRadius={} legacyGrounding={} wideFoundationFootprint={}",
                passIndex,
                seeds.size(),
                radius,
                TreePhysicsConfig.GROUNDING_LEGACY_SIX_FACE.get(),
                TreePhysicsConfig.GROUNDING_FOUNDATION_WIDE_FOOTPRINT.get()
        );
        int maxBlocks = TreePhysicsConfig.MAX_BLOCKS_PER_CLUSTER.get();
        int hintR = TreePhysicsConfig.HINT_BLEND_RADIUS.get();
        if (hintR < 0) {
            hintR = radius;
        }
        // Positions already covered by an earlier gather this pass; seeds inside this set are not gathered again.
        Set<BlockPos> handled = new HashSet<>();
        // The gather loop walks seeds nearest-break first, so clusters touching the cut are
        // gathered before blocks further out are marked handled.
        List<BlockPos> seedList = new ArrayList<>(seeds);
        sortGatherSeedsNearestBreakFirst(seedList, removals.keySet());
        boolean anyAssembly = false;
        /** Number of gathers this pass that exceeded {@link TreePhysicsConfig#MAX_BLOCKS_PER_CLUSTER}. */
        int tooManyAttempts = 0;
        BlockPos tooManySeedForMessage = null;
        /** Further gather seeds skipped after the first TOO_MANY_BLOCKS result. */
        int gathersSkippedDueToAbort = 0;
        /** {@code treephysics:assembly} per-seed TOO_MANY lines printed so far this pass (see {@link TreePhysicsConfig#CLUSTER_TOO_MANY_DETAILED_DEBUG_LOGS}). */
        int tooManyDebugLines = 0;
        /** Once true, skip further gathers in this pass. */
        boolean abortedPassForTooLarge = false;
        int gatherAttempts = 0;
        int configuredAttemptCap = TreePhysicsConfig.MAX_GATHER_ATTEMPTS_PER_ASSEMBLY_PASS.get();
        // Implicit attempt budget when the config is 0 or less: min(48, max(12, removals)); 5
        // removals give 12, 30 give 30, 100 give 48. Only gathers actually run count toward it,
        // not seeds skipped as handled.
        int gatherAttemptCap = configuredAttemptCap > 0
                ? configuredAttemptCap
                : Math.min(48, Math.max(12, removals.size()));
        for (BlockPos seed : seedList) {
            if (gatherAttemptCap > 0 && gatherAttempts >= gatherAttemptCap) {
                break;
            }
            // After the first oversized gather, the remaining seeds are only counted for the
            // summary warning; seeds already handled are not counted.
            if (abortedPassForTooLarge) {
                if (!handled.contains(seed)) {
                    gathersSkippedDueToAbort++;
                }
                continue;
            }
            if (handled.contains(seed)) {
                continue;
            }
            gatherAttempts++;
            // Gathers at most maxBlocks blocks from the seed; any state other than SUCCESS skips
            // the seed without marking it handled.
            SubLevelAssemblyHelper.GatherResult gathered = TreeGatherConnectivity.gatherConnectedBlocksWithTooManyRetry(level, seed, maxBlocks);
            if (gathered.assemblyState() != SubLevelAssemblyHelper.GatherResult.State.SUCCESS) {
                if (gathered.assemblyState() == SubLevelAssemblyHelper.GatherResult.State.TOO_MANY_BLOCKS) {
                    tooManyAttempts++;
                    if (tooManySeedForMessage == null) {
                        tooManySeedForMessage = seed;
                    }
                    if (TreePhysicsDebug.isAssembly()) {
                        // With a detail cap N, the first N oversize seeds are logged, then one
                        // suppression line, after which the counter is past N and nothing more
                        // prints; a cap of 0 prints none.
                        int detailCap = TreePhysicsConfig.CLUSTER_TOO_MANY_DETAILED_DEBUG_LOGS.get();
                        if (detailCap > 0) {
                            if (tooManyDebugLines < detailCap) {
                                TreePhysicsDebug.assembly(
                                        "gather from seed {} -> TOO_MANY_BLOCKS (explored={}, maxBlocksPerCluster={})",
                                        seed,
                                        gathered.checkedBlocks(),
                                        maxBlocks
                                );
                                tooManyDebugLines++;
                            } else if (tooManyDebugLines == detailCap) {
                                TreePhysicsDebug.assembly(
                                        "suppressing further TOO_MANY_BLOCKS per-seed lines this pass (cap={})",
                                        detailCap
                                );
                                tooManyDebugLines++;
                            }
                        }
                    }
                    // A single oversize gather ends gathering for the rest of this pass;
                    // assemblies already made earlier in the pass still count.
                    abortedPassForTooLarge = true;
                    if (TreePhysicsConfig.LOG_CLUSTER_TRUNCATED.get()
                            && !TreePhysicsConfig.SUMMARIZE_CLUSTER_TRUNCATION_WARNINGS.get()) {
                        SyraVoSable.LOGGER.warn(
                                "Tree cluster from {} exceeded maxBlocksPerCluster ({}); skipping Sable assembly",
                                seed,
                                maxBlocks
                        );
                    }
                } else {
                    TreePhysicsDebug.assembly("gather from seed {} -> {} (maxBlocksPerCluster={})", seed, gathered.assemblyState(), maxBlocks);
                }
                continue;
            }
            // The gather result is widened by corner closure, still capped at maxBlocks, before
            // any filtering.
            HashSet<BlockPos> rawCluster = new HashSet<>(TreeGatherConnectivity.expandTreeClusterCornerClosure(
                    level,
                    new HashSet<>(gathered.blocks()),
                    maxBlocks));
            // Clamps the cluster to the ChopUtil tree, so a gather that reached into a
            // neighbouring tree keeps only blocks of the cut tree.
            if (chopUtilMask.isPresent()) {
                Set<BlockPos> mask = chopUtilMask.get();
                int beforeClamp = rawCluster.size();
                rawCluster.removeIf(p -> !mask.contains(p));
                if (TreePhysicsDebug.isAssembly() && beforeClamp != rawCluster.size()) {
                    TreePhysicsDebug.assembly("pass {} seed {} ChopUtil mask clamped cluster {} -> {}", passIndex, seed, beforeClamp, rawCluster.size());
                }
            }
            if (rawCluster.isEmpty()) {
                // ChopUtil's mask excluded every gathered block; mark the seed handled and move on.
                if (TreePhysicsDebug.isAssembly()) {
                    TreePhysicsDebug.assembly("pass {} seed {} empty cluster after ChopUtil mask — skip", passIndex, seed);
                }
                handled.add(seed);
                continue;
            }
            // handled gets the masked raw cluster before the adjacency and family filters, so
            // blocks those filters drop are still not gathered again from another seed this pass.
            handled.addAll(rawCluster);
            // Drop blocks of the gathered cluster that are not adjacent to the breaks (see TreeGrounding).
            Set<BlockPos> cluster = TreeGrounding.maybeFilterClusterToBreakAdjacency(level, rawCluster, removals.keySet());
            // An empty result here leaves the gathered blocks marked handled, so this tree is not
            // retried from other seeds during the same pass.
            if (cluster.isEmpty()) {
                TreePhysicsDebug.assembly(
                        "pass {} seed {} adjacency filter dropped entire gather (raw size={}) — no block faces a removal",
                        passIndex, seed, rawCluster.size());
                continue;
            }
            if (TreePhysicsDebug.isAssembly() && cluster.size() < rawCluster.size()) {
                TreePhysicsDebug.assembly("pass {} seed {} adjacency filter {} -> {} blocks", passIndex, seed, rawCluster.size(), cluster.size());
            }
            // Keep only the wood family adjacent to the cut, plus that tree's leaves (see {@link TreeWoodLeafFamilyConnectivity}).
            cluster = TreeWoodLeafFamilyConnectivity.restrictGatheredClusterToCutWoodFamily(level, cluster, removals.keySet());
            if (cluster.isEmpty()) {
                TreePhysicsDebug.assembly("pass {} seed {} wood/leaf family filter removed entire cluster", passIndex, seed);
                continue;
            }
            // Split the cluster into stem pieces; each piece is assembled separately.
            List<Set<BlockPos>> pieces = StemPartition.partition(level, cluster, removals.keySet());
            TreePhysicsDebug.assembly("pass {} seed {} gathered cluster size={} stemPieces={}", passIndex, seed, cluster.size(), pieces.size());
            boolean anyPieceAssembled = false;
            for (Set<BlockPos> piece : pieces) {
                if (piece.isEmpty()) {
                    continue;
                }
                // A piece above maxBlocks is skipped whole, never truncated, with an optional
                // warning.
                if (piece.size() > maxBlocks) {
                    if (TreePhysicsConfig.LOG_CLUSTER_TRUNCATED.get()) {
                        SyraVoSable.LOGGER.warn(
                                "Split tree piece from {} exceeds maxBlocksPerCluster ({}); skipping that piece",
                                seed,
                                maxBlocks
                        );
                    }
                    continue;
                }
                Set<BlockPos> assembleSet;
                // Three ways to choose what to assemble: the whole connected tree with no
                // grounding test, the whole piece under legacy six-face grounding, or only the
                // blocks of the piece cut off from the foundation.
                if (TreePhysicsConfig.ASSEMBLE_WHOLE_CONNECTED_TREE.get()) {
                    assembleSet = expandToFullConnectedTreeComponent(level, new HashSet<>(piece), maxBlocks);
                    TreePhysicsDebug.assembly("whole connected tree seed={} piece={} expanded={}", seed, piece.size(), assembleSet.size());
                    // With natural-logs-only on, any player-placed block in the chosen set vetoes
                    // the piece, so player-built blocks joined to a tree stay in the world.
                    if (clusterContainsPlayerPlaced(level, assembleSet)) {
                        TreePhysicsDebug.assembly(
                                "skip piece (player-placed block in cluster) seed={} pieceSize={}",
                                seed,
                                piece.size());
                        continue;
                    }
                } else if (TreePhysicsConfig.GROUNDING_LEGACY_SIX_FACE.get()) {
                    if (TreeGrounding.isGroundedLegacySixFace(level, piece)) {
                        // A grounded piece is left standing unless foundation-rooted assembly is
                        // enabled, in which case the whole piece is assembled anyway.
                        if (!TreePhysicsConfig.ASSEMBLE_FOUNDATION_ROOTED_TREE_PIECES.get()) {
                            TreePhysicsDebug.assembly("skip piece (legacy six-face grounded) seed={} pieceSize={}", seed, piece.size());
                            continue;
                        }
                        TreePhysicsDebug.assembly("legacy six-face grounded but assembling whole piece seed={} pieceSize={}", seed, piece.size());
                    }
                    assembleSet = new HashSet<>(piece);
                    if (clusterContainsPlayerPlaced(level, assembleSet)) {
                        TreePhysicsDebug.assembly(
                                "skip piece (player-placed block in cluster) seed={} pieceSize={}",
                                seed,
                                piece.size());
                        continue;
                    }
                } else {
                    // Example: a 40-block piece where 12 blocks still reach the foundation gives
                    // assembleSet 28 and rooted 12; if all 40 are rooted the set is empty and the
                    // piece is skipped unless rooted pieces may be assembled.
                    assembleSet = TreeGrounding.blocksDisconnectedFromFoundation(level, piece);
                    int rooted = piece.size() - assembleSet.size();
                    if (assembleSet.isEmpty()) {
                        if (!TreePhysicsConfig.ASSEMBLE_FOUNDATION_ROOTED_TREE_PIECES.get()) {
                            TreePhysicsDebug.assembly(
                                    "skip piece (fully foundation-rooted) seed={} pieceSize={} rootedBlocks={}",
                                    seed,
                                    piece.size(),
                                    rooted);
                            continue;
                        }
                        assembleSet = new HashSet<>(piece);
                        TreePhysicsDebug.assembly(
                                "foundation-rooted piece: assembling whole cluster seed={} pieceSize={}",
                                seed,
                                piece.size());
                    } else {
                        TreePhysicsDebug.assembly(
                                "floating subset seed={} pieceTotal={} rooted={} assemble={}",
                                seed,
                                piece.size(),
                                rooted,
                                assembleSet.size());
                    }
                    if (clusterContainsPlayerPlaced(level, assembleSet)) {
                        TreePhysicsDebug.assembly(
                                "skip floating subset (player-placed in assembled set) seed={} assembleSize={}",
                                seed,
                                assembleSet.size());
                        continue;
                    }
                }
                // Subsets below the configured minimum are left in the world.
                int minBlocks = TreePhysicsConfig.MIN_FLOATING_SUBSET_BLOCKS.get();
                // With a minimum of 3, a 2-block floating subset is left in the world untouched.
                if (assembleSet.size() < minBlocks) {
                    TreePhysicsDebug.assembly(
                            "skip tiny subset (below minBlocks={}) seed={} assembleSize={} — leaving blocks in world",
                            minBlocks,
                            seed,
                            assembleSet.size());
                    continue;
                }
                // Detached foliage is stripped from assembleSet itself before the copy, so work
                // starts without it.
                stripDetachedLeavesAndVinesNotConnectedToStructuralWood(level, assembleSet);
                HashSet<BlockPos> work = new HashSet<>(assembleSet);
                TreeLogVisibility.applyChopBaseModeToCluster(level, work);
                if (work.isEmpty()) {
                    TreePhysicsDebug.assembly("skip piece after chop-base buried-trunk filter seed={}", seed);
                    continue;
                }
                // Leaf-only masses are broken instead of assembled but still mark the seed as
                // productive, which lets afterBlocksRemoved run another pass.
                if (TreePhysicsConfig.DECAY_LEAF_ONLY_FLOATING.get()
                        && !clusterContainsStructuralTreeBlock(level, work)) {
                    decayNonStructuralTreeMassInWorld(level, work);
                    notifyWorldNeighborsShell(level, work);
                    TreePhysicsDebug.assembly("decayed leaf-only floating mass seed={} blocks={}", seed, work.size());
                    anyPieceAssembled = true;
                    continue;
                }
                // A staged strip is not counted as an assembly in this pass; the body is built
                // later by completeStagedChopAssembly.
                if (TreeAssemblyFoliageStager.offerChopStaggeredFoliageStrip(
                        level,
                        work,
                        seed,
                        removals,
                        hintR)) {
                    continue;
                }
                // Foliage is broken in the world and removed from work before the tail, so the
                // physics body is built from what remains.
                breakAllFoliageBeforeSableAssembly(level, work);
                if (runChopAssemblyTail(level, work, seed, removals, hintR)) {
                    anyPieceAssembled = true;
                }
            }
            if (anyPieceAssembled) {
                anyAssembly = true;
            }
        }
        // Logged once per pass when gathering stopped because the attempt budget ran out.
        if (gatherAttemptCap > 0 && gatherAttempts >= gatherAttemptCap) {
            TreePhysicsDebug.assembly("pass {} gather-attempt budget reached (cap={})", passIndex, gatherAttemptCap);
        }
        // In summary mode one warning per pass replaces the per-seed warnings, giving the overflow
        // count, the first oversize seed and how many seeds went ungathered after the abort.
        if (tooManyAttempts > 0
                && TreePhysicsConfig.LOG_CLUSTER_TRUNCATED.get()
                && TreePhysicsConfig.SUMMARIZE_CLUSTER_TRUNCATION_WARNINGS.get()
                && tooManySeedForMessage != null) {
            SyraVoSable.LOGGER.warn(
                    "[treephysics] {} gather seed attempt(s) hit maxBlocksPerCluster cap ({}).{} First seed {} (dimension {}). "
                            + "Dense canopies+vines can merge forests — raise maxBlocksPerCluster, enable breakHorizontalFaceLeafLeafBridgesInGather, or widen cuts.",
                    tooManyAttempts,
                    maxBlocks,
                    gathersSkippedDueToAbort > 0
                            ? (" Skipped " + gathersSkippedDueToAbort + " gather seeds after first overflow.")
                            : "",
                    tooManySeedForMessage,
                    level.dimension().location()
            );
        }
        // True if any seed led to an assembly, a decay or a dissolve this pass; false makes
        // afterBlocksRemoved stop its pass loop.
        return anyAssembly;
    }

    /**
     * Finishes an assembly whose foliage was stripped in stages: assembles the remaining structural tree blocks with
     * the same tail as {@link #afterBlocksRemoved}.
     */
    static void completeStagedChopAssembly(
            ServerLevel level,
            HashSet<BlockPos> structural,
            BlockPos seed,
            Map<BlockPos, QueuedTreeBreak> removals,
            int hintR
    ) {
        // An empty set, or one emptied by the chop-base filter, ends here without drops or
        // warnings.
        if (structural.isEmpty()) {
            return;
        }
        TreeLogVisibility.applyChopBaseModeToCluster(level, structural);
        if (structural.isEmpty()) {
            return;
        }
        // The foliage was already staggered down to just these wood blocks; give the felled tree's drops at the
        // player before the logs are locked into the physics body.
        TreeChopAssemblyDrops.grantDropsAtPlayerForStandingCluster(level, structural, removals);
        // The tail can return false after emptying the set itself, for example in the log-only
        // strip, so the warning fires only when blocks remain.
        if (!runChopAssemblyTail(level, structural, seed, removals, hintR) && !structural.isEmpty()) {
            SyraVoSable.LOGGER.warn(
                    "[treephysics] Staged foliage strip finished but assembly tail did not create physics (seed={} blocks={})",
                    seed,
                    structural.size());
        }
    }

    /**
     * @return {@code true} if a Sable assembly was created
     */
    private static boolean runChopAssemblyTail(
            ServerLevel level,
            HashSet<BlockPos> work,
            BlockPos seed,
            Map<BlockPos, QueuedTreeBreak> removals,
            int hintR
    ) {
        // Steps run in a fixed order: log-only strip, size cap, leaf-only decay, undersized
        // dissolve, world-extent, coordinate and vicinity checks, and only then assembly; each
        // rejection returns before any sub-level exists.
        int maxBlocks = TreePhysicsConfig.MAX_BLOCKS_PER_CLUSTER.get();
        if (work.isEmpty()) {
            TreePhysicsDebug.assembly("skip piece (only foliage after pre-physics strip) seed={}", seed);
            return false;
        }
        // The log-only strip may remove every block, which is why emptiness is tested a second
        // time.
        ensureLogOnlyAssemblyWorldStrip(level, work);
        if (work.isEmpty()) {
            TreePhysicsDebug.assembly("skip piece (only foliage after log-only strip) seed={}", seed);
            return false;
        }
        if (work.size() > maxBlocks) {
            TreePhysicsDebug.assembly("skip assemble set too large seed={} size={} cap={}", seed, work.size(), maxBlocks);
            if (TreePhysicsConfig.LOG_CLUSTER_TRUNCATED.get()) {
                SyraVoSable.LOGGER.warn(
                        "Floating subset from {} exceeds maxBlocksPerCluster ({}); skipping that assembly",
                        seed,
                        maxBlocks
                );
            }
            return false;
        }
        // Decay and the undersized dissolve below return true although no sub-level is made, so
        // callers count them as progress.
        if (TreePhysicsConfig.DECAY_LEAF_ONLY_FLOATING.get()
                && !clusterContainsStructuralTreeBlock(level, work)) {
            decayNonStructuralTreeMassInWorld(level, work);
            notifyWorldNeighborsShell(level, work);
            TreePhysicsDebug.assembly("decayed leaf-only floating mass seed={} blocks={}", seed, work.size());
            return true;
        }
        if (work.size() < TreePhysicsConfig.MIN_BLOCKS_FOR_PHYSICS_CLUSTER.get()) {
            int dissolvePerTick = TreePhysicsConfig.TREE_UNDERSIZED_DISSOLVE_BREAKS_PER_TICK.get();
            // A staggered dissolve needs a positive per-tick rate and at least 2 blocks, and an
            // accepted offer returns false because the blocks are still in the world; otherwise
            // the set is dissolved now. Example: minimum 4, a 3-block set and rate 1 is queued; a
            // 1-block set is removed at once.
            if (dissolvePerTick > 0 && work.size() >= 2) {
                if (TreeDissolveStager.offer(level, new HashSet<>(work), dissolvePerTick)) {
                    TreePhysicsDebug.assembly(
                            "queued staggered undersized dissolve seed={} size={} (minBlocksForTreePhysicsAssembly={}) perTick={}",
                            seed,
                            work.size(),
                            TreePhysicsConfig.MIN_BLOCKS_FOR_PHYSICS_CLUSTER.get(),
                            dissolvePerTick
                    );
                    return false;
                }
            }
            dissolveTreeMaterialPositionsInWorld(level, work);
            TreePhysicsDebug.assembly(
                    "dissolved undersized physics cluster seed={} size={} (minBlocksForTreePhysicsAssembly={})",
                    seed,
                    work.size(),
                    TreePhysicsConfig.MIN_BLOCKS_FOR_PHYSICS_CLUSTER.get()
            );
            return true;
        }
        // These rejections happen before snow breaking, stale-body removal and assembly, so a
        // rejected set leaves all of those untouched.
        if (!assembleClusterWithinAllowedWorldExtents(level, work)) {
            TreePhysicsDebug.assembly("rejected assemble set (outside world border or build height) seed={}", seed);
            return false;
        }
        if (!clusterCoordsPlausibleForAssembly(work)) {
            TreePhysicsDebug.assembly(
                    "rejected assemble set (implausible coordinates — likely gather/sublevel probe glitch) seed={} size={}",
                    seed,
                    work.size());
            return false;
        }
        // Optional check against sets away from every removal; it is skipped when the removal map
        // is empty.
        if (TreePhysicsConfig.REJECT_CLUSTER_OUTSIDE_BREAK_VICINITY.get()
                && !removals.isEmpty()
                && !assembledClusterTouchesRemovalVicinity(work, removals.keySet())) {
            TreePhysicsDebug.assembly(
                    "rejected assemble set outside break padding bubble — likely glitched distant gather seed={}",
                    seed);
            return false;
        }
        BreakHint hint = blendHintsForCluster(level, work, removals, hintR);
        BlockPos anchor = pickAnchor(work);
        BoundingBox3i bounds = boundsFromCluster(work);
        // The owner is the first removal with a breaking player in map iteration order; a batch
        // with no player gives null, which also makes stale-body cleanup consider bodies of every
        // owner.
        @Nullable UUID assemblyOwner = null;
        for (QueuedTreeBreak qb : removals.values()) {
            if (qb.breakingPlayer() != null) {
                assemblyOwner = qb.breakingPlayer().getUUID();
                break;
            }
        }
        // Pad the assembly bounds by one block on every side.
        bounds.set(
                bounds.minX() - 1,
                bounds.minY() - 1,
                bounds.minZ() - 1,
                bounds.maxX() + 1,
                bounds.maxY() + 1,
                bounds.maxZ() + 1
        );
        // Snow resting on the cluster is broken with drops before assembly, while the cells below
        // it are still in the world.
        if (TreePhysicsConfig.BREAK_SNOW_ABOVE_ASSEMBLED_CLUSTER.get()) {
            breakLooseSnowDirectlyAboveCluster(level, work);
        }
        // Earlier tree bodies overlapping the padded bounds, widened further inside the helper,
        // are dissolved before the new body is made.
        removeStaleOurTreeAssembliesOverlappingBatch(level, bounds, assemblyOwner);
        // The flag is set only for the duration of this assembleBlocks call (see ASSEMBLE_IGNORE_CONTAINING_SUBLEVEL).
        ServerSubLevel subLevel;
        ASSEMBLE_IGNORE_CONTAINING_SUBLEVEL.set(true);
        try {
            subLevel = SubLevelAssemblyHelper.assembleBlocks(level, anchor, work, bounds);
        } finally {
            // Removed in finally, so an exception thrown by assembleBlocks cannot leave the flag
            // on for later assembly work on this thread.
            ASSEMBLE_IGNORE_CONTAINING_SUBLEVEL.remove();
        }
        TreePhysicsDebug.assembly(
                "ASSEMBLED blocks={} anchor={} hint=({}, {}) subLevelUid={}",
                work.size(),
                anchor,
                String.format("%.2f", hint.dirX()),
                String.format("%.2f", hint.dirZ()),
                subLevel.getUniqueId()
        );
        // The plot centre block is stored as the plot anchor and the first player breaker as
        // owner; the marker written here is what hollowDuplicateWorldShellAfterAssembly and
        // stale-body cleanup test for.
        tagTreeClusterAssembly(subLevel, anchor, subLevel.getPlot().getCenterBlock(), assemblyOwner);
        // Clear world copies of blocks that the new plot now holds.
        hollowDuplicateWorldShellAfterAssembly(level, work, subLevel);
        // The capture listener sees the sub-level after tagging and hollowing but before neighbour
        // updates and the kick.
        var chopListener = CHOP_ASSEMBLY_LISTENER.get();
        if (chopListener != null) {
            chopListener.accept(subLevel);
        }
        notifyWorldNeighborsShell(level, work);
        // The kick is scaled by the block count after all strips, so a heavily stripped tree is
        // kicked by its remaining wood.
        applyBreakKick(level, subLevel, hint, work.size());
        if (assemblyOwner != null) {
            TreeAssemblyPlayerCap.onAssemblyCreated(level, subLevel, assemblyOwner);
        }
        // Straggler cleanup runs around the anchor, the lowest block of the set, after the body
        // exists, so it only finds tree blocks left behind in the world.
        cleanupFloatingStragglersAfterAssembly(level, anchor);
        TreeAnchorLeafCleanup.sweepAroundAssembledFootprint(level, work);
        debugPostAssembleSnapshot(level, subLevel, work.size(), isVelocityGatePhaseOnePreassemble());
        return true;
    }

    /**
     * After a successful assembly, scans a box around the anchor for tree-material blocks that have no grounded
     * path below them (see {@link #hasGroundedTreePath}) and breaks them with drops.
     */
    private static void cleanupFloatingStragglersAfterAssembly(ServerLevel level, BlockPos anchor) {
        // Does nothing when disabled or when the radius is 0 or less.
        if (!TreePhysicsConfig.CLEANUP_FLOATING_STRAGGLERS_AFTER_ASSEMBLY.get()) {
            return;
        }
        int radius = TreePhysicsConfig.CLEANUP_FLOATING_STRAGGLERS_RADIUS.get();
        if (radius <= 0) {
            return;
        }
        int yBelow = TreePhysicsConfig.CLEANUP_FLOATING_STRAGGLERS_Y_BELOW.get();
        int yAbove = TreePhysicsConfig.CLEANUP_FLOATING_STRAGGLERS_Y_ABOVE.get();
        int maxCells = TreePhysicsConfig.CLEANUP_FLOATING_STRAGGLERS_MAX_CELLS.get();
        ArrayList<BlockPos> candidates = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int found = 0;
        // Candidates are collected first and broken afterwards, so breaking one cannot change the
        // grounding test for the rest. The scan covers (2r+1)^2 columns of yBelow+yAbove+1 cells
        // each; r = 4 with 8 below and 16 above is 81 x 25 = 2025 cells.
        scan:
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -yBelow; dy <= yAbove; dy++) {
                    m.set(anchor.getX() + dx, anchor.getY() + dy, anchor.getZ() + dz);
                    if (level.isOutsideBuildHeight(m) || !level.isLoaded(m)) {
                        continue;
                    }
                    BlockState st = level.getBlockState(m);
                    if (st.isAir() || !isTreeMaterial(level, m, st)) {
                        continue;
                    }
                    if (hasGroundedTreePath(level, m.immutable())) {
                        continue;
                    }
                    candidates.add(m.immutable());
                    // The limit is tested after adding, so a limit of 0 or 1 still yields one
                    // candidate; a limit of 50 stops the scan at the 50th floating block.
                    if (++found >= maxCells) {
                        break scan;
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        // Each block is checked again because earlier breaks in this loop can change later cells;
        // an exception on one block is swallowed so the others are still handled.
        for (BlockPos p : candidates) {
            try {
                if (!level.isLoaded(p)) {
                    continue;
                }
                BlockState st = level.getBlockState(p);
                if (st.isAir()) {
                    continue;
                }
                // Drops come from the current state before the cell is replaced by its own fluid,
                // so a waterlogged block leaves its water.
                Block.dropResources(st, level, p);
                level.setBlock(p, level.getFluidState(p).createLegacyBlock(), Block.UPDATE_ALL);
            } catch (Throwable ignored) {}
        }
        TreePhysicsDebug.assembly(
                "straggler cleanup: broke {} floating tree blocks within r={} of anchor={}",
                candidates.size(), radius, anchor);
    }

    /**
     * Probes straight down from {@code start}, passing through air and tree material. Returns true as soon as a
     * non-air, non-tree block is found. Returns false if the probe depth is exhausted or it leaves the build height
     * or loaded chunks.
     */
    private static boolean hasGroundedTreePath(ServerLevel level, BlockPos start) {
        // A depth of 0 or less reports every block as grounded, which turns straggler cleanup off.
        // Example with depth 6: a leaf above three logs and then dirt is grounded; a leaf above
        // six cells of air and leaves is not.
        int depth = TreePhysicsConfig.CLEANUP_FLOATING_STRAGGLERS_GROUND_PROBE_DEPTH.get();
        if (depth <= 0) {
            return true; // probe disabled
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        cursor.set(start);
        for (int i = 0; i < depth; i++) {
            cursor.move(Direction.DOWN);
            // Reaching an unloaded chunk or the build limit counts as not grounded.
            if (level.isOutsideBuildHeight(cursor) || !level.isLoaded(cursor)) {
                return false;
            }
            BlockState st = level.getBlockState(cursor);
            if (!st.isAir() && !isTreeMaterial(level, cursor, st)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs one diagnostic line describing the just-assembled Sable body (rigid body handle, mass, plot bounds, pose,
     * number of live tree bodies). Runs only when {@code treephysics:assembly} or {@code treephysics:velocitygate}
     * debugging is enabled.
     */
    private static void debugPostAssembleSnapshot(
            ServerLevel level,
            ServerSubLevel sl,
            int blocksAssembled,
            boolean velGatePhaseOne
    ) {
        if (!TreePhysicsDebug.isAssembly() && !TreePhysicsDebug.isVelocityGate()) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Each lookup is guarded, so a missing container, physics system or pipeline only shows as
        // false in the log line.
        SubLevelPhysicsSystem physics = container != null ? SubLevelPhysicsSystem.get(level) : null;
        PhysicsPipeline pipeline = physics != null ? physics.getPipeline() : null;
        RigidBodyHandle handle = pipeline != null ? RigidBodyHandle.of(sl) : null;
        boolean rbValid = handle != null && handle.isValid();
        // Mass stays NaN, and is printed as NaN, when the tracker is missing, invalid or throws.
        double mass = Double.NaN;
        try {
            MassData mt = sl.getMassTracker();
            if (mt != null && !mt.isInvalid()) {
                mass = mt.getMass();
            }
        } catch (Throwable ignored) {}
        Pose3d pose = sl.logicalPose();
        BoundingBox3ic bb = sl.getPlot().getBoundingBox();
        // The first extent is cast to long, so the whole product is computed in long; a 3 x 10 x 3
        // plot gives 90.
        long volume = (long) (bb.maxX() - bb.minX() + 1)
                * (bb.maxY() - bb.minY() + 1)
                * (bb.maxZ() - bb.minZ() + 1);
        // Counts live tree bodies across the whole level, not only those near the new body.
        long ourSubLevels = 0;
        if (container != null) {
            for (ServerSubLevel other : container.getAllSubLevels()) {
                if (TreeAssemblyUserData.isOurTreePhysicsCluster(other) && !other.isRemoved()) {
                    ourSubLevels++;
                }
            }
        }
        String msg = "POST-ASSEMBLE blocks={} subLevelUid={} velocityGatePhaseOne={} "
                + "rbHandleNonNull={} rbValid={} mass={} "
                + "plotBB=[{}..{} x {}..{} x {}..{}] plotVol={} "
                + "pose=({}, {}, {}) rot=({}, {}, {}, {}) "
                + "liveTreeBodies={}";
        Object[] args = {
                blocksAssembled,
                sl.getUniqueId(),
                velGatePhaseOne,
                handle != null,
                rbValid,
                String.format("%.3f", mass),
                bb.minX(), bb.maxX(), bb.minY(), bb.maxY(), bb.minZ(), bb.maxZ(),
                volume,
                String.format("%.2f", pose.position().x()),
                String.format("%.2f", pose.position().y()),
                String.format("%.2f", pose.position().z()),
                String.format("%.3f", pose.orientation().x()),
                String.format("%.3f", pose.orientation().y()),
                String.format("%.3f", pose.orientation().z()),
                String.format("%.3f", pose.orientation().w()),
                ourSubLevels,
        };
        // The velocity-gate channel takes precedence when both debug channels are on.
        if (TreePhysicsDebug.isVelocityGate()) {
            TreePhysicsDebug.velocityGate(msg, args);
        } else {
            TreePhysicsDebug.assembly(msg, args);
        }
    }

    /**
     * Rejects gathered clusters with a block farther (Chebyshev) from the cluster's mean position than
     * {@code max(768, 4 * maxBlocksPerCluster)}.
     */
    static boolean clusterCoordsPlausibleForAssembly(Set<BlockPos> cluster) {
        // An empty set is accepted as plausible; callers test emptiness on their own.
        if (cluster.isEmpty()) {
            return true;
        }
        long sx = 0;
        long sy = 0;
        long sz = 0;
        for (BlockPos p : cluster) {
            sx += p.getX();
            sy += p.getY();
            sz += p.getZ();
        }
        int n = cluster.size();
        // The mean uses long sums and integer division, which truncates toward zero; x values -1
        // and -2 give a mean of -1.
        int cx = (int) (sx / n);
        int cy = (int) (sy / n);
        int cz = (int) (sz / n);
        // Example: maxBlocksPerCluster 300 allows a Chebyshev distance of 1200 from the mean; 150
        // would still allow the 768 floor.
        int maxChebAllow = Math.max(768, TreePhysicsConfig.MAX_BLOCKS_PER_CLUSTER.get() * 4);
        for (BlockPos p : cluster) {
            int cheb = Math.max(Math.abs(p.getX() - cx), Math.max(Math.abs(p.getY() - cy), Math.abs(p.getZ() - cz)));
            if (cheb > maxChebAllow) {
                return false;
            }
        }
        return true;
    }

    private static boolean clusterContainsPlayerPlaced(ServerLevel level, Set<BlockPos> cluster) {
        // With natural-logs-only off, player-placed blocks never block an assembly.
        if (!TreePhysicsConfig.NATURAL_LOGS_ONLY.get()) {
            return false;
        }
        for (BlockPos p : cluster) {
            if (PlayerPlacedLogTracker.isPlayerPlaced(level, p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears world blocks of the assembled set that are still tree material in the world and whose plot copy is
     * also tree material, leaving the world cell's fluid.
     * <p>
     * Player-placed logs are <b>not</b> stripped.
     */
    private static void hollowDuplicateWorldShellAfterAssembly(
            ServerLevel level,
            HashSet<BlockPos> work,
            ServerSubLevel subLevel
    ) {
        // runChopAssemblyTail tags the sub-level just before calling this, so the marker check
        // passes on that path.
        if (!TreeAssemblyUserData.isOurTreePhysicsCluster(subLevel)) {
            return;
        }
        BlockPos center = subLevel.getPlot().getCenterBlock();
        EmbeddedPlotLevelAccessor plot = subLevel.getPlot().getEmbeddedLevelAccessor();
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (BlockPos p : work) {
            if (PlayerPlacedLogTracker.isPlayerPlaced(level, p)) {
                continue;
            }
            BlockState worldState = level.getBlockState(p);
            if (worldState.isAir() || !isTreeMaterial(level, p, worldState)) {
                continue;
            }
            // World positions are mapped into plot-local ones around the plot centre; a failed
            // plot lookup skips the block and leaves its world copy in place.
            TreePlotMath.mutPlotLocalFromWorld(mut, p.getX(), p.getY(), p.getZ(), center);
            BlockState plotSt;
            try {
                plotSt = plot.getBlockState(mut);
            } catch (Throwable ignored) {
                continue;
            }
            // A world cell is cleared only when both copies are tree material, so a cell whose
            // plot copy is air or something else keeps its world block.
            if (plotSt.isAir() || !isTreeMaterial(level, p, plotSt)) {
                continue;
            }
            // Replacing with the world state's own fluid keeps water where leaves were
            // waterlogged.
            level.setBlock(p, worldState.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        }
    }

    /**
     * Dissolves existing tree physics bodies whose bounds overlap the padded fell bounds (expanded by 6/12/6), or
     * whose bounds are not finite. When an owner is given, bodies of a different owner are left alone.
     */
    private static void removeStaleOurTreeAssembliesOverlappingBatch(
            ServerLevel level,
            BoundingBox3ic fellPaddedBounds,
            @Nullable UUID assemblyOwner
    ) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        // The padded fell bounds are copied into a double box and widened with expand(6, 12, 6)
        // before the overlap test.
        BoundingBox3d sweep = new BoundingBox3d(fellPaddedBounds);
        sweep.expand(6.0, 12.0, 6.0);
        HashSet<UUID> removed = new HashSet<>();
        for (ServerSubLevel sl : container.getAllSubLevels()) {
            if (!TreeAssemblyUserData.isOurTreePhysicsCluster(sl) || sl.isRemoved()) {
                continue;
            }
            // With an owner, only bodies of that owner or with no recorded owner are candidates;
            // with a null owner every tree body is.
            if (assemblyOwner != null) {
                UUID oldOwner = TreeAssemblyUserData.getAssemblyOwnerPlayer(sl);
                if (oldOwner != null && !oldOwner.equals(assemblyOwner)) {
                    continue;
                }
            }
            BoundingBox3dc gb = sl.boundingBox();
            // Bodies with non-finite bounds are dissolved without an overlap test, since no
            // intersection can be computed for them.
            if (!sableBoundingBoxFinite(gb)) {
                // The UUID set makes each body dissolve at most once per call.
                if (removed.add(sl.getUniqueId())) {
                    TreeAssemblyRuntimeHandler.forceDissolveAssemblyById(level, sl.getUniqueId());
                }
                continue;
            }
            if (!gb.intersects(sweep)) {
                continue;
            }
            if (removed.add(sl.getUniqueId())) {
                TreeAssemblyRuntimeHandler.forceDissolveAssemblyById(level, sl.getUniqueId());
            }
        }
    }

    /**
     * True only when all six bounds are finite; one NaN or infinity fails the whole box.
     */
    private static boolean sableBoundingBoxFinite(BoundingBox3dc b) {
        return Double.isFinite(b.minX()) && Double.isFinite(b.minY()) && Double.isFinite(b.minZ())
                && Double.isFinite(b.maxX()) && Double.isFinite(b.maxY()) && Double.isFinite(b.maxZ());
    }

    /**
     * Neighbor updates for the <em>shell</em> just outside the removed set (not for the plot cells of the tree).
     * Disabled by {@link TreePhysicsConfig#NOTIFY_WORLD_NEIGHBORS_AFTER_ASSEMBLY}.
     */
    static void notifyWorldNeighborsShell(ServerLevel level, Set<BlockPos> cluster) {
        if (!TreePhysicsConfig.NOTIFY_WORLD_NEIGHBORS_AFTER_ASSEMBLY.get()) {
            return;
        }
        // The shell is every face neighbour of a cluster block that is not itself in the cluster;
        // one block gives 6 cells, a 2-block column 10.
        Set<BlockPos> shell = new HashSet<>();
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        for (BlockPos p : cluster) {
            for (Direction d : Direction.values()) {
                n.setWithOffset(p, d);
                if (!cluster.contains(n)) {
                    shell.add(n.immutable());
                }
            }
        }
        // A shell cell is used only if allowRead passes against some cluster block within distance
        // 1; in the worst case this loop costs shell size times cluster size.
        for (BlockPos neighbor : shell) {
            boolean neighborOk = false;
            for (BlockPos p : cluster) {
                if (TreePhysicsLevelView.allowRead(level, neighbor, p, 1)) {
                    neighborOk = true;
                    break;
                }
            }
            if (!neighborOk) {
                continue;
            }
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, neighbor);
            // Air cells are skipped; the rest get updateNeighborsAt with their own block, so
            // blocks around each shell cell get a neighbour update.
            if (st.isAir()) {
                continue;
            }
            level.updateNeighborsAt(neighbor, st.getBlock());
        }
    }

    /**
     * Averages the player-directed hints of removals within hintChebyshev of any cluster block
     * into a unit horizontal direction. Example: hints (1,0) and (0,1) sum to (1,1) and normalise
     * to (0.707, 0.707); opposite hints (1,0) and (-1,0) cancel, and that case or no qualifying
     * hint falls back to a random horizontal hint.
     */
    private static BreakHint blendHintsForCluster(
            ServerLevel level,
            Set<BlockPos> cluster,
            Map<BlockPos, QueuedTreeBreak> removals,
            int hintChebyshev
    ) {
        double sx = 0;
        double sz = 0;
        int n = 0;
        for (Map.Entry<BlockPos, QueuedTreeBreak> e : removals.entrySet()) {
            if (!removalTouchesCluster(e.getKey(), cluster, hintChebyshev)) {
                continue;
            }
            BreakHint h = e.getValue().hint();
            if (h != null && h.isPlayerDirected()) {
                sx += h.dirX();
                sz += h.dirZ();
                n++;
            }
        }
        if (n > 0) {
            double len = Math.sqrt(sx * sx + sz * sz);
            if (len > 1.0e-6) {
                return new BreakHint(sx / len, sz / len);
            }
        }
        return BreakHint.randomHorizontal(level);
    }

    /**
     * A linear scan over the cluster, so blendHintsForCluster costs removals times cluster blocks.
     */
    private static boolean removalTouchesCluster(BlockPos removed, Set<BlockPos> cluster, int chebyshevDistance) {
        for (BlockPos p : cluster) {
            if (Math.abs(p.getX() - removed.getX()) <= chebyshevDistance
                    && Math.abs(p.getY() - removed.getY()) <= chebyshevDistance
                    && Math.abs(p.getZ() - removed.getZ()) <= chebyshevDistance) {
                return true;
            }
        }
        return false;
    }

    /** False when the mass tracker is missing, invalid or has no center of mass. */
    private static boolean bodyHasUsableCenterOfMass(ServerSubLevel subLevel) {
        // Any exception from the tracker is treated as having no usable centre of mass.
        try {
            MassData mt = subLevel.getMassTracker();
            return mt != null && !mt.isInvalid() && mt.getCenterOfMass() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Wakes the body, applies a mass-scaled impulse at a strike point partway up the plot, adds a
     * downward velocity and residual spin, optionally adds a fixed topple velocity and spin, then
     * logs every value.
     */
    private static void applyBreakKick(
            ServerLevel level,
            ServerSubLevel subLevel,
            BreakHint hint,
            int assemblingBlockCount
    ) {
        // Runs when break kicks are enabled in the config or while the velocity-gate phase-one
        // flag is set.
        if (!TreePhysicsConfig.APPLY_BREAK_KICK.get() && !isVelocityGatePhaseOnePreassemble()) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        if (!bodyHasUsableCenterOfMass(subLevel)) {
            TreePhysicsDebug.assembly("applyBreakKick SKIP assembly={} (null/invalid center of mass)", subLevel.getUniqueId());
            return;
        }
        double hx;
        double hz;
        // A hint that is not player-directed is replaced by a fresh random horizontal direction,
        // independent of the one blendHintsForCluster may have drawn.
        if (hint.isPlayerDirected()) {
            hx = hint.dirX();
            hz = hint.dirZ();
        } else {
            BreakHint r = BreakHint.randomHorizontal(level);
            hx = r.dirX();
            hz = r.dirZ();
        }
        double massScale = chopKickSqrtScaleFromBlockCount(
                TreePhysicsConfig.SCALE_BREAK_KICK_BY_CLUSTER_SQRT.get(),
                assemblingBlockCount);
        double initialKickScale = TreePhysicsConfig.INITIAL_CHOP_BREAK_KICK_SCALE.get();
        // The floor applies before the strength factor: mass scale 0.5 and initial scale 0.6 give
        // 0.3, raised to 0.42, then topple strength 2 gives 0.84; a negative strength counts as 0
        // and removes every scaled term.
        double toppleScale = Math.max(MIN_EFFECTIVE_TOPPLE_SCALE, massScale * initialKickScale);
        toppleScale *= Math.max(0.0, TreePhysicsConfig.TOPPLE_STRENGTH.get());

        double linearDown = TreePhysicsConfig.DOWNWARD_KICK_METERS_PER_SECOND.get();

        // The body is woken before any impulse or velocity is applied.
        pipeline.wakeUp(subLevel);

        // Topple impulse applied at a point partway up the plot column.
        LevelPlot plot = subLevel.getPlot();
        BoundingBox3ic bb = plot.getBoundingBox();
        Pose3d pose = subLevel.logicalPose();

        // Strike point: configured fraction of the column height plus extra blocks, clamped to the column.
        double height = (bb.maxY() - bb.minY()) + 1;
        // Example: plot Y 10..19 gives height 10; a fraction of 0.5 puts the strike at 15, zero
        // extra height keeps it, and the clamp to [10.5, 19.5] leaves 15. The fraction itself is
        // clamped to [0.12, 1].
        double frac = Mth.clamp(TreePhysicsConfig.BREAK_KICK_IMPULSE_HEIGHT_FRACTION.get(), 0.12, 1.0);
        double strikeY = bb.minY() + height * frac;
        strikeY += TreePhysicsConfig.BREAK_KICK_IMPULSE_EXTRA_HEIGHT_BLOCKS.get();
        strikeY = Mth.clamp(strikeY, bb.minY() + 0.5, bb.maxY() + 0.5);

        // Offset the contact point horizontally along the hint direction.
        double off = TreePhysicsConfig.BREAK_KICK_CONTACT_OFFSET_TOWARD_PLAYER_BLOCKS.get();
        // X and Z start at the plot centre and shift along the hint by the configured offset; X
        // 0..2 gives 1.5, and hint x 1 with offset 0.5 gives 2.0. The point is then moved from
        // plot space into the world by the logical pose.
        double cx = (bb.minX() + bb.maxX() + 1) * 0.5 + hx * off;
        double cz = (bb.minZ() + bb.maxZ() + 1) * 0.5 + hz * off;
        Vector3d worldHit = new Vector3d(cx + 0.5, strikeY + 0.5, cz + 0.5);
        pose.transformPosition(worldHit, worldHit);

        // Impulse scales with body mass; optionally clamped to a maximum length.
        double mass = 80.0;
        MassData massData = subLevel.getMassTracker();
        if (massData != null && !massData.isInvalid()) {
            mass = Math.max(1.0, massData.getMass());
        }
        double kick = TreePhysicsConfig.HORIZONTAL_KICK_METERS_PER_SECOND.get() * toppleScale;
        double impulseGain = TreePhysicsConfig.BREAK_KICK_IMPULSE_MASS_MULTIPLIER.get();
        double preClampImpulseLen = 0.0;
        Vector3d finalImpulse = new Vector3d(0.0);
        // A non-finite strike point skips the impulse but not the velocity and spin below;
        // finalImpulse then stays zero in the log.
        if (worldHit.isFinite()) {
            double wy = TreePhysicsConfig.BREAK_KICK_IMPULSE_DOWNWARD_DIR_BLEND.get();
            // The impulse points away from the hint with a downward part; hint (1,0) with a blend
            // of 0 gives (-1, 0, 0). If all three parts are zero it points straight down.
            Vector3d away = new Vector3d(-hx, -wy, -hz);
            if (away.lengthSquared() < 1.0e-10) {
                away.set(0.0, -1.0, 0.0);
            } else {
                away.normalize();
            }
            // Magnitude is kick x mass x gain: 2 m/s x 0.42 = 0.84, times mass 120 and gain 1,
            // gives 100.8 before the optional length cap.
            Vector3d impulse = away.mul(kick * mass * impulseGain, new Vector3d());
            preClampImpulseLen = impulse.length();
            double maxImpulse = TreePhysicsConfig.BREAK_KICK_MAX_WORLD_IMPULSE_LENGTH.get();
            if (maxImpulse > 0.0) {
                clampFiniteVectorLength(impulse, maxImpulse);
            }
            pipeline.applyImpulse(subLevel, worldHit, impulse);
            finalImpulse.set(impulse);
        }

        // Residual downward velocity and spin, each optionally clamped.
        Vector3d comLinear = new Vector3d(0.0, -linearDown * toppleScale, 0.0);
        // Downward speed is linearDown x toppleScale, e.g. 1.5 x 0.42 = 0.63 m/s; the pre-clamp
        // lengths are kept for the diagnostics.
        Vector3d omega = breakKickResidualOmega(level, hx, hz, toppleScale);
        double comPreClampLen = comLinear.length();
        double omegaPreClampLen = omega.length();
        double maxCom = TreePhysicsConfig.BREAK_KICK_MAX_COM_LINEAR_SPEED_ADDED.get();
        if (maxCom > 0.0) {
            clampFiniteVectorLength(comLinear, maxCom);
        }
        double maxOmega = TreePhysicsConfig.BREAK_KICK_MAX_RESIDUAL_ANGULAR_SPEED.get();
        if (maxOmega > 0.0) {
            clampFiniteVectorLength(omega, maxOmega);
        }
        // Velocity and spin are added to the body's current motion rather than replacing it.
        pipeline.addLinearAndAngularVelocity(subLevel, comLinear, omega);

        // Optional fixed topple velocity away from the hint, the way the impulse and spin tip the tree,
        // plus spin about the perpendicular axis.
        if (TreePhysicsConfig.BREAK_KICK_GUARANTEED_TOPPLE_ENABLED.get()) {
            double toppleSpeed = TreePhysicsConfig.BREAK_KICK_GUARANTEED_TOPPLE_SPEED.get();
            double toppleSpin = TreePhysicsConfig.BREAK_KICK_GUARANTEED_TOPPLE_SPIN.get();
            // (-hz, 0, hx) is the hint turned 90 degrees about Y; for hint (1, 0) the topple
            // velocity is (-speed, 0, 0) and the spin axis is (0, 0, 1).
            double perpX = -hz;
            double perpZ = hx;
            Vector3d extraLinear = new Vector3d(-hx * toppleSpeed, 0.0, -hz * toppleSpeed);
            Vector3d extraOmega = new Vector3d(perpX * toppleSpin, 0.0, perpZ * toppleSpin);
            pipeline.addLinearAndAngularVelocity(subLevel, extraLinear, extraOmega);
        }

        TreePhysicsImpulseDiagnostics.logBreakKick(
                level,
                subLevel,
                assemblingBlockCount,
                mass,
                toppleScale,
                kick,
                impulseGain,
                hint.isPlayerDirected(),
                hx,
                hz,
                preClampImpulseLen,
                finalImpulse,
                comPreClampLen,
                comLinear,
                omegaPreClampLen,
                omega
        );
    }

    /** Scale {@code v} down if its length exceeds {@code maxLen}; non-finite/zero-cap → no-op. */
    private static void clampFiniteVectorLength(Vector3d v, double maxLen) {
        // Example: (3, 4, 0) has length 5; with maxLen 2 it is scaled by 0.4 to (1.2, 1.6, 0).
        // Vectors already within the limit are left as they are.
        if (maxLen <= 0.0 || !v.isFinite()) {
            return;
        }
        double len = v.length();
        if (len > maxLen) {
            v.mul(maxLen / len);
        }
    }

    /**
     * Residual spin about the horizontal axis perpendicular to the hint, a fraction of
     * {@link TreePhysicsConfig#TUMBLE_ANGULAR_VELOCITY}, plus optional random jitter.
     */
    private static Vector3d breakKickResidualOmega(
            ServerLevel level,
            double hx,
            double hz,
            double toppleScale
    ) {
        double tumble = TreePhysicsConfig.TUMBLE_ANGULAR_VELOCITY.get();
        double jitter = TreePhysicsConfig.ANGULAR_JITTER.get();
        double frac = TreePhysicsConfig.BREAK_KICK_RESIDUAL_SPIN_FRACTION.get();
        // Example: tumble 2 rad/s, fraction 0.25 and toppleScale 0.42 give a spin of 0.21.
        double spin = tumble * frac * toppleScale;

        Vector3d horizUnit = new Vector3d(hx, 0.0, hz);
        // A near-zero hint falls back to +X, so the spin axis is always defined.
        if (horizUnit.lengthSquared() < 1.0e-8) {
            horizUnit.set(1.0, 0.0, 0.0);
        } else {
            horizUnit.normalize();
        }
        // The axis is the hint turned 90 degrees about Y; hint (0, 1) gives (-1, 0, 0). A spin of
        // 1e-6 or less zeroes it, leaving only jitter.
        Vector3d omega = new Vector3d(-horizUnit.z, 0.0, horizUnit.x);
        if (spin > 1.0e-6) {
            if (omega.lengthSquared() < 1.0e-8) {
                omega.set(0.0, spin, 0.0);
            } else {
                omega.normalize().mul(spin);
            }
        } else {
            omega.set(0.0, 0.0, 0.0);
        }
        // Jitter adds an independent uniform value in [-jitter, jitter] to each axis, drawn from
        // the level's random source.
        if (jitter > 1.0e-6) {
            RandomSource random = level.random;
            omega.add(
                    (random.nextDouble() - 0.5) * 2.0 * jitter,
                    (random.nextDouble() - 0.5) * 2.0 * jitter,
                    (random.nextDouble() - 0.5) * 2.0 * jitter
            );
        }
        return omega;
    }

    /**
     * Maps merged cluster size to a velocity multiplier \(\sqrt{n / refBlocks}\), clamped to [0.18, 1];
     * {@code refBlocks} is at least 4.
     */
    private static double chopKickSqrtScaleFromBlockCount(boolean scaleEnabled, int blockCount) {
        // Scaling disabled or a non-positive count gives the full kick, 1.0.
        if (!scaleEnabled || blockCount <= 0) {
            return 1.0;
        }
        double reference = TreePhysicsConfig.BREAK_KICK_SQRT_REFERENCE_BLOCKS.get();
        if (reference < 4.0) {
            reference = 4.0;
        }
        // Example with reference 64: 16 blocks give sqrt(0.25) = 0.5; 1 block gives 0.125, clamped
        // up to 0.18; 200 blocks exceed 1 and are clamped to 1.
        return Mth.clamp(Math.sqrt(blockCount / reference), 0.18, 1.0);
    }

    /**
     * Orders by Y, then X, then Z, so among seeds at equal distance the lower ones come first.
     */
    private static int compareSeeds(BlockPos a, BlockPos b) {
        int c = Integer.compare(a.getY(), b.getY());
        if (c != 0) {
            return c;
        }
        c = Integer.compare(a.getX(), b.getX());
        if (c != 0) {
            return c;
        }
        return Integer.compare(a.getZ(), b.getZ());
    }

    /** Tag-only tree material check ({@link ModBlockTags#TREE_PHYSICS_MATERIAL}). */
    static boolean isTreeMaterial(BlockState state) {
        return !state.isAir() && state.is(ModBlockTags.TREE_PHYSICS_MATERIAL);
    }

    /**
     * Tree material for physics gathering: tags, plus logs and leaves recognized through ChopUtil. When the world
     * cell at {@code pos} is air, ChopUtil is queried through a {@link TreeHollowShellBlockGetter} for {@code state}.
     */
    static boolean isTreeMaterial(@Nullable ServerLevel level, BlockPos pos, BlockState state) {
        // Tagged blocks count at once; only untagged, non-air states reach the ChopUtil checks.
        if (!state.isAir() && isTreeMaterial(state)) {
            return true;
        }
        if (level == null || state.isAir()) {
            return false;
        }
        try {
            // If the world cell is already air, the given state cannot be read back from the
            // world, so ChopUtil is queried through a TreeHollowShellBlockGetter built from the
            // level, position and that state.
            if (level.getBlockState(pos).isAir()) {
                return ChopUtil.isBlockChoppable(new TreeHollowShellBlockGetter(level, pos, state), pos, state)
                        || ChopUtil.isBlockLeaves(state);
            }
            return ChopUtil.isBlockALog(level, pos, state) || ChopUtil.isBlockLeaves(level, pos, state);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Hanging tree growth: vines, weeping/twisting vines, cave vines, blocks tagged
     * {@link ModBlockTags#HANGING_GROWTH_TREE_DECOR}, and ivy blocks by registry name.
     */
    static boolean isHangingGrowthTreeDecor(BlockState state) {
        if (state.is(Blocks.VINE)
                || state.is(Blocks.WEEPING_VINES)
                || state.is(Blocks.WEEPING_VINES_PLANT)
                || state.is(Blocks.TWISTING_VINES)
                || state.is(Blocks.TWISTING_VINES_PLANT)
                || state.is(BlockTags.CAVE_VINES)) {
            return true;
        }
        if (state.is(ModBlockTags.HANGING_GROWTH_TREE_DECOR)) {
            return true;
        }
        // Registry-name fallback: for example "mymod:ivy" and "mymod:wall_ivy" match, while
        // "mymod:ivy_block" does not.
        String id = state.getBlockHolder().getRegisteredName();
        return id.equals("immersive_weathering:ivy")
                || id.startsWith("immersive_weathering:ivy_")
                || id.endsWith(":ivy")
                || id.endsWith("_ivy");
    }

    /**
     * True if this block is tag tree material ({@link #isTreeMaterial(BlockState)}) that is neither hanging growth
     * nor leaves.
     */
    static boolean isStructuralTreeBlock(BlockState state) {
        // Hanging growth is rejected before the leaf tests, so a tagged vine is never structural.
        if (!isTreeMaterial(state) || isHangingGrowthTreeDecor(state)) {
            return false;
        }
        if (state.is(BlockTags.LEAVES)
                || state.is(ModBlockTags.C_LEAVES)
                || state.getBlock() instanceof LeavesBlock) {
            return false;
        }
        return true;
    }

    /**
     * Level-aware {@link #isStructuralTreeBlock(BlockState)}: uses {@link #isTreeMaterial(ServerLevel, BlockPos, BlockState)}
     * and also rejects blocks ChopUtil treats as leaves.
     */
    static boolean isStructuralTreeBlock(@Nullable ServerLevel level, BlockPos pos, BlockState state) {
        if (!isTreeMaterial(level, pos, state) || isHangingGrowthTreeDecor(state)) {
            return false;
        }
        if (state.is(BlockTags.LEAVES)
                || state.is(ModBlockTags.C_LEAVES)
                || state.getBlock() instanceof LeavesBlock) {
            return false;
        }
        try {
            // Without a level the ChopUtil leaf check is skipped; an exception from it counts as
            // structural.
            return level == null || !ChopUtil.isBlockLeaves(level, pos, state);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Structural check for <b>plot</b> samples: {@link #isTreeMaterialPlotVoxelSample}, not hanging growth, not
     * leaves (tags, {@link LeavesBlock}, or ChopUtil leaves).
     */
    static boolean isStructuralTreeBlockPlotVoxelSample(BlockState state) {
        if (!isTreeMaterialPlotVoxelSample(state) || isHangingGrowthTreeDecor(state)) {
            return false;
        }
        if (state.is(BlockTags.LEAVES)
                || state.is(ModBlockTags.C_LEAVES)
                || state.getBlock() instanceof LeavesBlock) {
            return false;
        }
        try {
            // An exception from the state-only leaf check counts as structural, as in the
            // level-aware overload.
            return !ChopUtil.isBlockLeaves(state);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Tree-material predicate for <b>sublevel plot</b> samples without a level: {@link #isTreeMaterial(BlockState)},
     * ChopUtil leaves, or a block with a registered choppable implementation.
     */
    static boolean isTreeMaterialPlotVoxelSample(BlockState state) {
        if (state.isAir()) {
            return false;
        }
        if (isTreeMaterial(state)) {
            return true;
        }
        try {
            if (ChopUtil.isBlockLeaves(state)) {
                return true;
            }
            // A block with a registered choppable implementation counts even without a tag;
            // exceptions count as not tree material.
            return ClassUtil.getChoppableBlockUnchecked(state.getBlock()) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Delegates to {@link TreeGatherConnectivity#allowTreeConnection}.
     */
    static boolean allowTreeConnection(
            @Nullable ServerLevel level,
            BlockPos originPos,
            BlockState originState,
            BlockPos candidatePos,
            BlockState candidateState,
            Direction directionFrom
    ) {
        // Adds no logic of its own; callers in this class reach the connectivity rule through this
        // name.
        return TreeGatherConnectivity.allowTreeConnection(
                level,
                originPos,
                originState,
                candidatePos,
                candidateState,
                directionFrom);
    }

    /**
     * The largest of the three axis gaps: (0,0,0) to (2,-5,1) is 5.
     */
    private static int chebyshevDistance(BlockPos a, BlockPos b) {
        return Math.max(
                Math.abs(a.getX() - b.getX()),
                Math.max(Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ()))
        );
    }

    /**
     * Returns Integer.MAX_VALUE for an empty set; the sort below does not call it that way.
     */
    private static int minChebyshevToAnyRemoval(BlockPos s, Set<BlockPos> removalPositions) {
        int best = Integer.MAX_VALUE;
        for (BlockPos r : removalPositions) {
            best = Math.min(best, chebyshevDistance(s, r));
        }
        return best;
    }

    /**
     * Nearest broken block first (Chebyshev), then {@link #compareSeeds} order, so seed caps keep the seeds closest
     * to the breaks.
     */
    private static void sortGatherSeedsNearestBreakFirst(List<BlockPos> seeds, Set<BlockPos> removalPositions) {
        // With one seed or no removals, plain position order from compareSeeds is used.
        if (seeds.size() <= 1 || removalPositions.isEmpty()) {
            seeds.sort(TreeClusterPhysics::compareSeeds);
            return;
        }
        // The distance is recomputed on every comparison, so sorting n seeds against r removals
        // costs about n log n times r checks. Example: removal at (0,0,0); seeds (2,5,0) and
        // (1,-3,0) are at 5 and 3, so the second sorts first.
        seeds.sort((a, b) -> {
            int da = minChebyshevToAnyRemoval(a, removalPositions);
            int db = minChebyshevToAnyRemoval(b, removalPositions);
            if (da != db) {
                return Integer.compare(da, db);
            }
            return compareSeeds(a, b);
        });
    }

    /**
     * Clears every non-wood tree-material block (leaves, vines, foliage decor) from {@code assembleSet} <b>before</b>
     * {@link SubLevelAssemblyHelper#assembleBlocks} copies the plot, when configured. Blocks tagged
     * {@link ModBlockTags#TREE_PHYSICS_NO_COLLISION} are always removed.
     */
    static void breakAllFoliageBeforeSableAssembly(ServerLevel level, Set<BlockPos> assembleSet) {
        if (assembleSet.isEmpty()) {
            return;
        }
        boolean foliageStripEnabled =
                TreePhysicsConfig.TREE_ASSEMBLY_BREAK_ALL_FOLIAGE_BEFORE_PHYSICS.get();
        ArrayList<BlockPos> foliage = new ArrayList<>();
        ArrayList<BlockPos> noCollision = new ArrayList<>();
        for (BlockPos p : assembleSet) {
            if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, assembleSet)) {
                continue;
            }
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            // No-collision tagged blocks are collected before the foliage test and skip it, so
            // they are never also listed as foliage.
            if (st.is(ModBlockTags.TREE_PHYSICS_NO_COLLISION)) {
                noCollision.add(p.immutable());
                continue;
            }
            // Foliage here is any tree material that is not structural, leaves and hanging growth
            // alike.
            if (foliageStripEnabled
                    && isTreeMaterial(level, p, st)
                    && !isStructuralTreeBlock(level, p, st)) {
                foliage.add(p.immutable());
            }
        }
        // No-collision blocks are removed from the working set and the world even when foliage stripping is off.
        if (!noCollision.isEmpty()) {
            for (BlockPos p : noCollision) {
                assembleSet.remove(p);
                try {
                    level.setBlock(p, level.getFluidState(p).createLegacyBlock(), Block.UPDATE_ALL);
                } catch (Throwable ignored) {}
            }
            if (TreePhysicsDebug.isAssembly()) {
                TreePhysicsDebug.assembly(
                        "pre-Sable no-collision strip: removed {} tagged blocks (e.g. RU branches)",
                        noCollision.size());
            }
        }
        if (!foliageStripEnabled) {
            return;
        }
        if (foliage.isEmpty()) {
            return;
        }
        // Foliage leaves the working set before it is broken, so the body is built only from what
        // remains.
        for (BlockPos p : foliage) {
            assembleSet.remove(p);
        }
        // The falling-pile budget applies per call; a budget of 0 breaks every foliage block by
        // the normal route.
        int iwBudget = TreePhysicsConfig.TREE_PHYSICS_IMMERSIVE_WEATHERING_LEAF_FALL_BUDGET.get();
        int iwSpawns = breakFoliageBatchWithOptionalIwFallingPile(
                level,
                foliage,
                assembleSet,
                level.random,
                iwBudget
        );
        notifyWorldNeighborsShell(level, new HashSet<>(foliage));
        if (TreePhysicsDebug.isAssembly()) {
            TreePhysicsDebug.assembly(
                    "pre-Sable foliage strip: broke {} non-wood blocks ({} IW falling piles)",
                    foliage.size(),
                    iwSpawns);
        }
    }

    /**
     * Log-only assembly: when configured, remove non-structural tree-material blocks from {@code work} and break them
     * in the world before the Sable body is built.
     */
    private static void ensureLogOnlyAssemblyWorldStrip(ServerLevel level, HashSet<BlockPos> work) {
        // A separate foliage pass with its own setting; it removes non-structural blocks still in
        // work, for instance when the pre-physics foliage strip is off.
        if (!TreePhysicsConfig.TREE_ASSEMBLY_EXCLUDE_FOLIAGE_FROM_PHYSICS_BODY.get()) {
            return;
        }
        if (work.isEmpty()) {
            return;
        }
        ArrayList<BlockPos> foliage = new ArrayList<>();
        for (BlockPos p : work) {
            if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, work)) {
                continue;
            }
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (!isTreeMaterial(level, p, st) || isStructuralTreeBlock(level, p, st)) {
                continue;
            }
            foliage.add(p.immutable());
        }
        if (foliage.isEmpty()) {
            return;
        }
        for (BlockPos p : foliage) {
            work.remove(p);
        }
        // The stripped positions form their own set, used for the read checks and the neighbour
        // shell.
        HashSet<BlockPos> trust = new HashSet<>(foliage);
        int iwBudget = TreePhysicsConfig.TREE_PHYSICS_IMMERSIVE_WEATHERING_LEAF_FALL_BUDGET.get();
        int iwSpawns = breakFoliageBatchWithOptionalIwFallingPile(
                level,
                foliage,
                trust,
                level.random,
                iwBudget
        );
        notifyWorldNeighborsShell(level, trust);
        if (TreePhysicsDebug.isAssembly()) {
            TreePhysicsDebug.assembly(
                    "log-only assembly strip: removed {} non-structural blocks from work ({} IW falling piles)",
                    foliage.size(),
                    iwSpawns);
        }
    }

    /**
     * Batch foliage removal: Immersive Weathering falling piles up to {@code iwBudget} spawns per call
     * (0 = none), else silent removal or {@link ServerLevel#destroyBlock(BlockPos, boolean)}, with drops as configured.
     *
     * @return number of IW falling-pile conversions this call
     */
    static int breakFoliageBatchWithOptionalIwFallingPile(
            ServerLevel level,
            Iterable<BlockPos> foliage,
            Set<BlockPos> readTrust,
            RandomSource rand,
            int iwBudget
    ) {
        // One drop setting covers the whole batch.
        boolean dropLoot =
                TreePhysicsConfig.TREE_ASSEMBLY_FOLIAGE_BREAK_DROPS.get();
        int iwSpawns = 0;
        for (BlockPos p : foliage) {
            if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, readTrust)) {
                continue;
            }
            // State is read and tested again for each block, since earlier breaks in the batch can
            // change cells; a block that is now structural or no longer tree material is left
            // alone.
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (!isTreeMaterial(level, p, st) || isStructuralTreeBlock(level, p, st)) {
                continue;
            }
            boolean consumed = false;
            // Example: budget 3 with 10 leaves turns at most three into falling piles; a failed
            // conversion uses no budget, and the rest are removed silently or destroyed.
            if (iwBudget > 0 && iwSpawns < iwBudget) {
                if (ImmersiveWeatheringTreeCompat.tryConsumeLeafAsFallingPile(level, p, st, rand)) {
                    iwSpawns++;
                    consumed = true;
                }
            }
            if (!consumed) {
                if (TreePhysicsConfig.TREE_BULK_FOLIAGE_SILENT_REMOVAL.get()) {
                    removeBlockWithoutDestroyWorldEffects(level, p, dropLoot);
                } else {
                    level.destroyBlock(p, dropLoot);
                }
            }
        }
        return iwSpawns;
    }

    /**
     * True if at least one readable block of {@code positions} is structural tree wood
     * ({@link #isStructuralTreeBlock(ServerLevel, BlockPos, BlockState)}).
     */
    static boolean clusterContainsStructuralTreeBlock(ServerLevel level, Set<BlockPos> positions) {
        // Returns on the first readable structural block; unreadable positions are ignored, so a
        // set whose only wood is unreadable reads as leaf-only.
        for (BlockPos p : positions) {
            if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, positions)) {
                continue;
            }
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (isStructuralTreeBlock(level, p, st)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breaks the non-structural tree blocks of {@code positions} in the live world without assembling a sub-level.
     */
    static void decayNonStructuralTreeMassInWorld(ServerLevel level, Set<BlockPos> positions) {
        // Only non-structural tree blocks are collected; wood in positions stays standing.
        ArrayList<BlockPos> foliage = new ArrayList<>();
        for (BlockPos p : positions) {
            if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, positions)) {
                continue;
            }
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (!isTreeMaterial(level, p, st) || isStructuralTreeBlock(level, p, st)) {
                continue;
            }
            foliage.add(p.immutable());
        }
        if (foliage.isEmpty()) {
            return;
        }
        // The whole of positions is used as the read set, so reads stay allowed across the entire
        // mass rather than only the foliage list.
        HashSet<BlockPos> trust = new HashSet<>(positions);
        breakFoliageBatchWithOptionalIwFallingPile(
                level,
                foliage,
                trust,
                level.random,
                TreePhysicsConfig.TREE_PHYSICS_IMMERSIVE_WEATHERING_LEAF_FALL_BUDGET.get());
    }

    /**
     * When configured, plays the block-destroy level event for one non-structural tree block removed silently.
     */
    static void playSilentBulkFoliageBreakAccent(ServerLevel level, BlockPos pos, BlockState state) {
        if (!TreePhysicsConfig.TREE_BULK_FOLIAGE_PLAY_ONE_DESTROY_LEVEL_EVENT_PER_TICK.get()) {
            return;
        }
        // The event plays only for non-air, non-structural tree material; wood and other blocks
        // pass without one.
        if (!state.isAir() && isTreeMaterial(level, pos, state) && !isStructuralTreeBlock(level, pos, state)) {
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        }
    }

    /**
     * Removes every readable tree-material block of {@code positions} from the world, then notifies the neighbor shell.
     */
    static void dissolveTreeMaterialPositionsInWorld(ServerLevel level, Set<BlockPos> positions) {
        // Each position is checked against the full set for read access and then removed;
        // structural and foliage blocks are both taken.
        for (BlockPos p : positions) {
            if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, positions)) {
                continue;
            }
            removeTreeMaterialCellForDissolve(level, p, positions);
        }
        notifyWorldNeighborsShell(level, positions);
    }

    /**
     * Removes one tree-material block with drops: wood by normal destroy or silent removal, foliage as an Immersive
     * Weathering falling pile if possible, else silent removal or normal destroy as configured.
     *
     * @return {@code true} if the block was handled
     */
    static boolean removeTreeMaterialCellForDissolve(
            ServerLevel level,
            BlockPos p,
            @Nullable Iterable<BlockPos> trustCluster
    ) {
        // With no trust set the chunk only needs to be loaded; otherwise the cluster-local read
        // rule applies.
        if (trustCluster == null) {
            if (!level.isLoaded(p)) {
                return false;
            }
        } else if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, trustCluster)) {
            return false;
        }
        BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
        if (!isTreeMaterial(level, p, st)) {
            return false;
        }
        // Wood always drops loot here, by normal destroy or silent removal; the destroyBlock
        // result is returned as it is.
        if (isStructuralTreeBlock(level, p, st)) {
            if (TreePhysicsConfig.TREE_DISSOLVE_LOGS_USE_NORMAL_DESTROY.get()) {
                return level.destroyBlock(p, true);
            }
            removeBlockWithoutDestroyWorldEffects(level, p, true);
            return true;
        }
        // Foliage first tries a falling pile with no budget limit, then falls back as in the bulk
        // strip but always with drops.
        if (ImmersiveWeatheringTreeCompat.tryConsumeLeafAsFallingPile(level, p, st, level.random)) {
            return true;
        }
        if (TreePhysicsConfig.TREE_BULK_FOLIAGE_SILENT_REMOVAL.get()) {
            removeBlockWithoutDestroyWorldEffects(level, p, true);
        } else {
            level.destroyBlock(p, true);
        }
        return true;
    }

    /**
     * Clears the block with {@link Level#setBlock} (leaving its fluid) without {@link ServerLevel#destroyBlock}'s
     * particles and sounds. {@link Block#dropResources} runs when {@code dropLoot} is true.
     */
    static void removeBlockWithoutDestroyWorldEffects(Level level, BlockPos pos, boolean dropLoot) {
        // On a server level the state comes from the tree-physics query, on any other level from
        // the plain block state.
        BlockState blockState =
                level instanceof ServerLevel server
                        ? TreeSableBlockQueries.blockStateForTreePhysics(server, pos)
                        : level.getBlockState(pos);
        if (blockState.isAir()) {
            return;
        }
        // The fluid is read before the block is replaced, so a waterlogged block turns into its
        // water.
        FluidState fluidState = level.getFluidState(pos);
        if (dropLoot) {
            // Loot uses the block entity when present, no breaking entity and an empty tool.
            BlockEntity blockEntity = blockState.hasBlockEntity() ? level.getBlockEntity(pos) : null;
            Block.dropResources(blockState, level, pos, blockEntity, null, ItemStack.EMPTY);
        }
        level.setBlock(pos, fluidState.createLegacyBlock(), Block.UPDATE_ALL);
    }

    /**
     * Breaks snow or powder snow in the cell directly above each cluster block (when that cell is not itself part of
     * the cluster).
     */
    private static void breakLooseSnowDirectlyAboveCluster(ServerLevel level, Set<BlockPos> cluster) {
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        HashSet<Long> cleared = new HashSet<>();
        for (BlockPos p : cluster) {
            above.set(p.getX(), p.getY() + 1, p.getZ());
            // Cells above that are unreadable or belong to the cluster are skipped, so the tree's
            // own upper blocks are not broken here.
            if (!TreePhysicsLevelView.allowRead(level, above, p, 1)) {
                continue;
            }
            if (cluster.contains(above)) {
                continue;
            }
            if (!cleared.add(above.asLong())) {
                continue;
            }
            BlockState cap = TreeSableBlockQueries.blockStateForTreePhysics(level, above);
            // Blocks in the snow tag, plus powder snow, resting on the cluster are destroyed with
            // drops.
            if (cap.is(BlockTags.SNOW) || cap.is(Blocks.POWDER_SNOW)) {
                level.destroyBlock(above.immutable(), true);
            }
        }
    }

    /**
     * True if every cluster block lies within the build height and inside the world border.
     */
    static boolean assembleClusterWithinAllowedWorldExtents(ServerLevel level, Set<BlockPos> cluster) {
        int minBuild = level.getMinBuildHeight();
        int maxBuild = level.getMaxBuildHeight();
        WorldBorder border = level.getWorldBorder();
        // Border edges are floored and the max side is made exclusive: a max X of 100.0 or 100.5
        // both give 99 as the last allowed column.
        int minXB = Mth.floor(border.getMinX());
        int maxXB = Mth.floor(border.getMaxX()) - 1;
        int minZB = Mth.floor(border.getMinZ());
        int maxZB = Mth.floor(border.getMaxZ()) - 1;
        for (BlockPos p : cluster) {
            // The top build height is exclusive: with a max build height of 320, y 319 passes and
            // y 320 fails.
            if (p.getY() < minBuild || p.getY() >= maxBuild) {
                return false;
            }
            if (!border.isWithinBounds(p)) {
                return false;
            }
            int x = p.getX();
            int z = p.getZ();
            if (x < minXB || x > maxXB || z < minZB || z > maxZB) {
                return false;
            }
        }
        return true;
    }

    /**
     * Post-gather sanity check that the assembled cluster is near the removals; delegates to {@link TreeGrounding}.
     */
    static boolean assembledClusterTouchesRemovalVicinity(Set<BlockPos> cluster, Iterable<BlockPos> removals) {
        return TreeGrounding.assembledClusterTouchesRemovalVicinity(cluster, removals);
    }

    /**
     * Writes the tree-cluster marker, world/plot anchors, creation game tick and optional owner into the
     * sub-level's user data tag.
     */
    static void tagTreeClusterAssembly(
            ServerSubLevel subLevel,
            BlockPos worldAnchor,
            BlockPos plotAnchor,
            @Nullable UUID ownerPlayer
    ) {
        // A missing tag is replaced by a new one; these keys are written into whichever tag is
        // used and it is set back on the sub-level.
        CompoundTag tag = subLevel.getUserDataTag();
        if (tag == null) {
            tag = new CompoundTag();
        }
        tag.putBoolean(SyraVoSable.TREE_CLUSTER_USERDATA, true);
        tag.putLong(TreeAssemblyUserData.ASSEMBLY_ANCHOR_WORLD, worldAnchor.asLong());
        tag.putLong(TreeAssemblyUserData.ASSEMBLY_ANCHOR_PLOT, plotAnchor.asLong());
        // The creation time is the game time of the sub-level's own level.
        tag.putLong(TreeAssemblyUserData.ASSEMBLY_CREATED_GAME_TIME, subLevel.getLevel().getGameTime());
        if (ownerPlayer != null) {
            tag.putUUID(TreeAssemblyUserData.ASSEMBLY_OWNER_PLAYER, ownerPlayer);
        }
        subLevel.setUserDataTag(tag);
    }

    /**
     * Floods outward from {@code cluster} through connected tree material (26-neighborhood, gated by
     * {@link TreeGatherConnectivity#allowTreeConnection}) up to {@code maxBlocks}, then prunes foreign trunks.
     */
    static Set<BlockPos> expandToFullConnectedTreeComponent(
            ServerLevel level,
            Set<BlockPos> cluster,
            int maxBlocks
    ) {
        // An empty input returns the same set object rather than a copy.
        if (cluster.isEmpty()) {
            return cluster;
        }
        Set<BlockPos> seedCluster = new HashSet<>(cluster);
        HashSet<BlockPos> out = new HashSet<>(cluster);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(cluster);
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        boolean hitCap = false;
        // Breadth-first from every input block at once; it stops when the queue empties or out
        // reaches maxBlocks, so before pruning the result has at most max(maxBlocks, input size)
        // blocks.
        while (!queue.isEmpty() && out.size() < maxBlocks) {
            BlockPos pos = queue.removeFirst();
            BlockState originState = TreeSableBlockQueries.blockStateForTreePhysics(level, pos);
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
                        BlockPos key = nb.immutable();
                        if (out.contains(key)) {
                            continue;
                        }
                        BlockState candState = TreeSableBlockQueries.blockStateForTreePhysics(level, nb);
                        if (!isTreeMaterial(level, nb, candState)) {
                            continue;
                        }
                        int absTotal = Math.abs(ox) + Math.abs(oy) + Math.abs(oz);
                        // Only face moves carry a Direction; edge and corner moves pass null to
                        // allowTreeConnection.
                        Direction dir = absTotal == 1 ? Direction.fromDelta(ox, oy, oz) : null;
                        if (!TreeGatherConnectivity.allowTreeConnection(level, pos, originState, nb, candState, dir)) {
                            continue;
                        }
                        out.add(key);
                        queue.add(key);
                        // The cap leaves all four loops through the hitCap flag.
                        if (out.size() >= maxBlocks) {
                            hitCap = true;
                            break;
                        }
                    }
                    if (hitCap) {
                        break;
                    }
                }
                if (hitCap) {
                    break;
                }
            }
            if (hitCap) {
                break;
            }
        }
        // Pruning compares the flooded component with the original input, which supplies the seed
        // logs for our trunk.
        return pruneForeignTrunkCanopies(level, out, seedCluster);
    }

    /**
     * A connected component can reach multiple neighboring trees. Our trunk is the log component reached from the
     * seed logs (or the lowest log). Foreign log components that rest on ground are excluded together with the
     * leaves nearer to them; ungrounded foreign log components are kept as part of our trunk.
     */
    static Set<BlockPos> pruneForeignTrunkCanopies(
            ServerLevel level,
            Set<BlockPos> component,
            Set<BlockPos> seedCluster
    ) {
        // Off by setting or when the component has fewer than 2 blocks.
        if (!TreePhysicsConfig.SEPARATE_FOREIGN_TRUNK_CANOPIES.get() || component.size() < 2) {
            return component;
        }
        HashSet<BlockPos> logs = new HashSet<>();
        HashSet<BlockPos> leaves = new HashSet<>();
        // Every non-structural block, vines included, is treated as a leaf in the labelling below.
        for (BlockPos p : component) {
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (isStructuralTreeBlock(level, p, st)) {
                logs.add(p);
            } else {
                leaves.add(p);
            }
        }
        if (logs.isEmpty()) {
            return component;
        }
        HashSet<BlockPos> ourSeedLogs = new HashSet<>();
        for (BlockPos p : seedCluster) {
            if (logs.contains(p)) {
                ourSeedLogs.add(p);
            }
        }
        if (ourSeedLogs.isEmpty()) {
            // No seed block is a log: use the lowest log as our trunk seed.
            BlockPos lowest = null;
            // Ties on Y go to the lower X, then the lower Z, the same order pickAnchor uses.
            for (BlockPos p : logs) {
                if (lowest == null
                        || p.getY() < lowest.getY()
                        || (p.getY() == lowest.getY()
                        && (p.getX() < lowest.getX()
                        || (p.getX() == lowest.getX() && p.getZ() < lowest.getZ())))) {
                    lowest = p;
                }
            }
            if (lowest != null) {
                ourSeedLogs.add(lowest);
            }
        }
        // Our trunk is every log 26-connected to a seed log through other logs of the component.
        HashSet<BlockPos> ourTrunk = floodAdjacentWithin(ourSeedLogs, logs);
        HashSet<BlockPos> foreignLogs = new HashSet<>();
        for (BlockPos p : logs) {
            if (!ourTrunk.contains(p)) {
                foreignLogs.add(p);
            }
        }
        if (foreignLogs.isEmpty()) {
            return component;
        }
        HashSet<BlockPos> groundedForeign = new HashSet<>();
        HashSet<BlockPos> visitedForeign = new HashSet<>();
        for (BlockPos seed : foreignLogs) {
            if (visitedForeign.contains(seed)) {
                continue;
            }
            HashSet<BlockPos> logComponent = floodAdjacentWithin(Set.of(seed), foreignLogs);
            visitedForeign.addAll(logComponent);
            // Each connected foreign log group is tested on its own: grounded groups stay foreign,
            // floating ones join our trunk and fall with it.
            if (foreignLogComponentIsGrounded(level, logComponent, component)) {
                groundedForeign.addAll(logComponent);
            } else {
                ourTrunk.addAll(logComponent);
            }
        }
        if (groundedForeign.isEmpty()) {
            return component;
        }
        // Label each leaf by the nearest trunk, expanding one leaf ring at a time from the logs.
        HashMap<BlockPos, Boolean> leafOurs = new HashMap<>();
        // Ring 0: leaves touching a log take that log's side, and our side wins when a leaf
        // touches logs of both.
        for (BlockPos log : logs) {
            boolean ours = ourTrunk.contains(log);
            for (BlockPos n : adjacentLeavesOf(log, leaves)) {
                Boolean prev = leafOurs.get(n);
                if (prev == null) {
                    leafOurs.put(n, ours);
                } else if (!prev && ours) {
                    leafOurs.put(n, true);
                }
            }
        }
        ArrayList<BlockPos> frontier = new ArrayList<>(leafOurs.keySet());
        // Each round labels unlabelled leaves touching the last ring; labels set in earlier rounds
        // do not change. Example: in a row our log, L1, L2, L3, foreign log, ring 0 labels L1 ours
        // and L3 foreign, and the next round reaches L2 from both sides and gives it to our trunk.
        while (!frontier.isEmpty()) {
            HashMap<BlockPos, Boolean> next = new HashMap<>();
            for (BlockPos leaf : frontier) {
                boolean ours = leafOurs.get(leaf);
                for (BlockPos n : adjacentLeavesOf(leaf, leaves)) {
                    if (leafOurs.containsKey(n)) continue;
                    Boolean prev = next.get(n);
                    if (prev == null) {
                        next.put(n, ours);
                    } else if (!prev && ours) {
                        // Tie-break: equal distance to both sides goes to our trunk.
                        next.put(n, true);
                    }
                }
            }
            leafOurs.putAll(next);
            frontier = new ArrayList<>(next.keySet());
        }
        HashSet<BlockPos> keep = new HashSet<>(ourTrunk);
        for (BlockPos leaf : leaves) {
            Boolean ours = leafOurs.get(leaf);
            // Leaves that no log reaches through other leaves stay unlabelled and are kept; only
            // leaves labelled foreign are dropped, together with the grounded foreign logs.
            if (ours == null || ours) keep.add(leaf);
        }
        TreePhysicsDebug.assembly(
                "separated foreign trunks: component={} ourTrunkLogs={} totalLogs={} kept={} dropped={}",
                component.size(),
                ourTrunk.size(),
                logs.size(),
                keep.size(),
                component.size() - keep.size()
        );
        return keep;
    }

    /**
     * True if any log of the component sits on a loaded, solid, non-replaceable, non-leaf, non-tree block outside
     * the whole component.
     */
    private static boolean foreignLogComponentIsGrounded(
            ServerLevel level,
            Set<BlockPos> logComponent,
            Set<BlockPos> wholeComponent
    ) {
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        for (BlockPos log : logComponent) {
            below.set(log.getX(), log.getY() - 1, log.getZ());
            // The cell below is skipped when it is in the component or unloaded, so only support
            // from outside the component counts.
            if (wholeComponent.contains(below) || !level.isLoaded(below)) {
                continue;
            }
            BlockState st = level.getBlockState(below);
            // Support must be non-air, free of fluid, not replaceable, not leaves by tag or class,
            // and not tree material; a log on dirt qualifies, one on water, short grass or another
            // log does not.
            if (!st.isAir()
                    && st.getFluidState().isEmpty()
                    && !st.canBeReplaced()
                    && !st.is(BlockTags.LEAVES)
                    && !st.is(ModBlockTags.C_LEAVES)
                    && !(st.getBlock() instanceof LeavesBlock)
                    && !isTreeMaterial(level, below.immutable(), st)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A 26-connected flood confined to domain; seeds outside domain are ignored, and an empty seed
     * set gives an empty result.
     */
    private static HashSet<BlockPos> floodAdjacentWithin(Set<BlockPos> seeds, Set<BlockPos> domain) {
        HashSet<BlockPos> reached = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        for (BlockPos s : seeds) {
            if (domain.contains(s) && reached.add(s)) {
                queue.add(s);
            }
        }
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (ox == 0 && oy == 0 && oz == 0) continue;
                        nb.set(pos.getX() + ox, pos.getY() + oy, pos.getZ() + oz);
                        BlockPos key = nb.immutable();
                        if (domain.contains(key) && reached.add(key)) queue.add(key);
                    }
                }
            }
        }
        return reached;
    }

    /** Adjacent leaf positions of {@code pos} that exist in {@code leaves} (Moore 26). Faces + edges + corners. */
    private static ArrayList<BlockPos> adjacentLeavesOf(BlockPos pos, Set<BlockPos> leaves) {
        // Returns up to 26 positions; the starting capacity of 8 is only a sizing hint.
        ArrayList<BlockPos> out = new ArrayList<>(8);
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int oz = -1; oz <= 1; oz++) {
                    if (ox == 0 && oy == 0 && oz == 0) continue;
                    nb.set(pos.getX() + ox, pos.getY() + oy, pos.getZ() + oz);
                    BlockPos key = nb.immutable();
                    if (leaves.contains(key)) out.add(key);
                }
            }
        }
        return out;
    }

    /**
     * Breaks and removes non-structural tree blocks of the cluster that are not tree-connected to any structural
     * wood of the cluster.
     */
    static void stripDetachedLeavesAndVinesNotConnectedToStructuralWood(ServerLevel level, Set<BlockPos> clusterWorldPos) {
        // Off by setting or for an empty set.
        if (!TreePhysicsConfig.STRIP_UNCONNECTED_LEAF_VINE_BEFORE_ASSEMBLY.get() || clusterWorldPos.isEmpty()) {
            return;
        }
        Set<BlockPos> reached = new HashSet<>(Math.min(clusterWorldPos.size(), 768));
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Every readable structural block of the cluster seeds one shared flood.
        for (BlockPos p : clusterWorldPos) {
            if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, clusterWorldPos)) {
                continue;
            }
            BlockState self = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (!isStructuralTreeBlock(level, p, self)) {
                continue;
            }
            if (!reached.add(p)) {
                continue;
            }
            queue.add(p);
        }
        if (reached.isEmpty()) {
            // No wood in this piece: nothing to anchor foliage to, so leave it as it is.
            return;
        }
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            BlockState originState = TreeSableBlockQueries.blockStateForTreePhysics(level, pos);
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        if (ox == 0 && oy == 0 && oz == 0) {
                            continue;
                        }
                        int absTotal = Math.abs(ox) + Math.abs(oy) + Math.abs(oz);
                        neighbor.set(pos.getX() + ox, pos.getY() + oy, pos.getZ() + oz);
                        // The flood never leaves the cluster and follows only links
                        // allowTreeConnection permits; face moves pass a Direction, edges and
                        // corners null.
                        if (!clusterWorldPos.contains(neighbor)) {
                            continue;
                        }
                        BlockPos np = neighbor.immutable();
                        if (reached.contains(np)) {
                            continue;
                        }
                        if (!TreePhysicsLevelView.allowRead(level, np, pos, 1)) {
                            continue;
                        }
                        BlockState neighborState = TreeSableBlockQueries.blockStateForTreePhysics(level, np);
                        Direction dir = absTotal == 1 ? Direction.fromDelta(ox, oy, oz) : null;
                        if (!allowTreeConnection(level, pos, originState, np, neighborState, dir)) {
                            continue;
                        }
                        reached.add(np);
                        queue.add(np);
                    }
                }
            }
        }
        // Unreached blocks that are tree material but not structural are erased, while unreached
        // wood stays; a leaf clump with no permitted chain of links back to any wood of the
        // cluster is removed.
        ArrayList<BlockPos> toErase = new ArrayList<>();
        for (BlockPos p : clusterWorldPos) {
            if (reached.contains(p) || !TreePhysicsLevelView.allowReadClusterLocal(level, p, clusterWorldPos)) {
                continue;
            }
            BlockState state = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (!isTreeMaterial(level, p, state) || isStructuralTreeBlock(level, p, state)) {
                continue;
            }
            toErase.add(p.immutable());
        }
        if (toErase.isEmpty()) {
            return;
        }
        HashSet<BlockPos> trust = new HashSet<>(clusterWorldPos);
        breakFoliageBatchWithOptionalIwFallingPile(
                level,
                toErase,
                trust,
                level.random,
                TreePhysicsConfig.TREE_PHYSICS_IMMERSIVE_WEATHERING_LEAF_FALL_BUDGET.get()
        );
        // Positions are removed from the caller's set after breaking, so the later steps work
        // without them.
        for (BlockPos p : toErase) {
            clusterWorldPos.remove(p);
        }
        notifyWorldNeighborsShell(level, new HashSet<>(toErase));
    }

    /**
     * Expects a non-empty set; an empty one would give a box of Integer.MAX_VALUE minimums and
     * Integer.MIN_VALUE maximums.
     */
    private static BoundingBox3i boundsFromCluster(Set<BlockPos> positions) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos p : positions) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        return new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Picks the lowest block, breaking ties by lower X and then lower Z, or BlockPos.ZERO for an
     * empty set; (5,64,2) and (3,64,9) at the same Y give (3,64,9).
     */
    static BlockPos pickAnchor(Set<BlockPos> cluster) {
        BlockPos best = null;
        for (BlockPos p : cluster) {
            if (best == null) {
                best = p;
                continue;
            }
            if (p.getY() < best.getY()) {
                best = p;
            } else if (p.getY() == best.getY()) {
                if (p.getX() < best.getX()) {
                    best = p;
                } else if (p.getX() == best.getX() && p.getZ() < best.getZ()) {
                    best = p;
                }
            }
        }
        return best == null ? BlockPos.ZERO : best;
    }
}
