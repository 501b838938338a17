/*
 * Breaks leaves of moving tree physics bodies where they press into world terrain, and crushes
 * world leaves lying under the body's logs. A post-physics-tick callback walks every tree-cluster
 * sub-level in the level and keeps one BodyState per body UUID in a static map. Every N ticks it
 * rebuilds, when needed, plot-space caches of leaf and structural-log cells. It then projects each
 * cached cell through the body's current logical pose into world space and tests the world blocks
 * there. Leaf hits are collected first and applied after the scan, and state for vanished bodies
 * of this dimension is pruned at the end.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Mid-flight destruction of leaves whose projected plot voxels touch real world terrain.
 *
 * <p>Every N physics ticks, for each cached leaf block in the plot, project its body-local
 * position to world space using the body's current pose, then check the actual world block at
 * that position and its 6 face neighbors. If there's a real (non-leaf, non-fluid,
 * non-replaceable) block there, the leaf breaks where it is.
 *
 * <p>At most {@link TreePhysicsConfig#TREE_LEAF_CONTACT_BREAKS_PER_TICK} leaves break per scan;
 * each scan iterates over the cached leaf list, NOT the 3D plot region. The leaf list is rebuilt
 * once it is {@link #LEAF_CACHE_REFRESH_PHYSICS_TICKS} scans old or when it is empty.
 */
public final class TreeLeafContactBreaker {

    /**
     * Counted in scans, not physics ticks: leafCacheAgeTicks only increments on ticks that pass
     * the scan-interval check. With scans every 5 ticks, a cache is rebuilt after 60 scans, which
     * is 300 physics ticks.
     */
    private static final int LEAF_CACHE_REFRESH_PHYSICS_TICKS = 60;

    /**
     * Per-body state keyed by sub-level UUID and shared across all levels; entries carry their
     * dimension so the prune at the end of a tick only touches bodies of the level being ticked.
     */
    private static final Map<UUID, BodyState> STATE = new HashMap<>();

    private TreeLeafContactBreaker() {
    }

    /**
     * Drops every body's state; the next tick re-creates entries with counters at zero, so grace
     * periods and initial poses are captured anew.
     */
    public static void clearAll() {
        STATE.clear();
    }

    /**
     * Runs once per physics step for one level. The gates run in order: config switches, then
     * level and container, then per-body filters, then the scan interval. This way the costly
     * cache and projection work happens only on scan ticks of moving, non-dissolving tree bodies.
     */
    public static void onSablePostPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        if (!TreePhysicsConfig.ENABLED.get())
            return;
        if (!TreePhysicsConfig.TREE_LEAF_CONTACT_BREAK_ENABLED.get())
            return;

        ServerLevel level = physicsSystem.getLevel();
        if (level == null)
            return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null)
            return;

        // Read once per call so every body in this tick uses the same interval and break budget.
        final int scanEveryN = TreePhysicsConfig.TREE_LEAF_CONTACT_SCAN_EVERY_N_PHYSICS_TICKS.get();
        final int breaksPerTick = TreePhysicsConfig.TREE_LEAF_CONTACT_BREAKS_PER_TICK.get();

        // Scratch objects are allocated once per call and reused across all bodies and cells. The
        // mutable positions are overwritten on each use, so anything stored for later (hits,
        // broken sets) is built from immutable positions.
        Pose3d pose = new Pose3d();
        Vector3d scratch = new Vector3d();
        BlockPos.MutableBlockPos worldMut = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos worldNeighbor = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos local = new BlockPos.MutableBlockPos();

        for (ServerSubLevel sl : container.getAllSubLevels()) {
            if (sl == null || sl.isRemoved())
                continue;
            if (!TreeAssemblyUserData.isOurTreePhysicsCluster(sl))
                continue;
            // Don't fire leaf-contact breaks during dissolve: the disassembled leaf cluster
            // rests on the trunk and the surrounding ground, so leaf positions coincide with
            // real world blocks and would all count as false-positive contacts.
            if (TreeAssemblyUserData.isDissolveInProgress(sl))
                continue;

            UUID id = sl.getUniqueId();
            // tickCounter counts every physics tick the body has been seen, not just scans.
            // Example with scanEveryN = 4: counts 1, 2 and 3 skip, and 4 runs a scan.
            BodyState st = STATE.computeIfAbsent(id, k -> new BodyState(level.dimension()));
            st.tickCounter++;
            if (st.tickCounter % scanEveryN != 0)
                continue;

            LevelPlot plot;
            EmbeddedPlotLevelAccessor plotWorld;
            BlockPos plotCenter;
            try {
                // A plot that cannot be fetched skips this body for the tick without touching its
                // caches; the counter has already advanced.
                plot = sl.getPlot();
                plotWorld = plot.getEmbeddedLevelAccessor();
                plotCenter = plot.getCenterBlock();
            } catch (Throwable t) {
                continue;
            }

            // Rebuilt when never built, past the age limit, or empty, so a body with no leaves
            // rescans its whole bounding box on every scan tick. The log cache is only rebuilt
            // here, alongside the leaf cache.
            if (st.leafCache == null
                    || st.leafCacheAgeTicks >= LEAF_CACHE_REFRESH_PHYSICS_TICKS
                    || st.leafCache.isEmpty()) {
                refreshLeafCache(st, plot, plotWorld);
            }
            st.leafCacheAgeTicks++;
            if (st.leafCache == null || st.leafCache.isEmpty())
                continue;

            try {
                // pose is shared by all bodies, so it is overwritten from this body's logical pose
                // before any projection.
                pose.set(sl.logicalPose());
            } catch (Throwable ignored) {
                continue;
            }

            // Capture initial pose; only run scans after the body has translated or rotated
            // meaningfully from initial.
            if (!st.initialPoseCaptured && pose.position().isFinite()) {
                // The reference pose is the one seen on the first scan tick with a non-empty leaf
                // cache and a finite position, not the pose at body creation. A non-finite
                // position defers capture to a later scan.
                st.initialPos.set(pose.position().x(), pose.position().y(), pose.position().z());
                st.initialOrient.set(pose.orientation().x(), pose.orientation().y(),
                        pose.orientation().z(), pose.orientation().w());
                st.initialPoseCaptured = true;
            }
            // Grace is measured in physics ticks through tickCounter but only checked on scan
            // ticks. With grace 20 and scanEveryN 4, the first scan that can break anything is at
            // tick 24.
            int graceTicks = TreePhysicsConfig.TREE_LEAF_CONTACT_GRACE_PHYSICS_TICKS.get();
            if (st.tickCounter <= graceTicks) {
                continue;
            }
            double minTrans = TreePhysicsConfig.TREE_LEAF_CONTACT_MIN_BODY_TRANSLATION_BLOCKS.get();
            double minRotDeg = TreePhysicsConfig.TREE_LEAF_CONTACT_MIN_BODY_ROTATION_DEGREES.get();
            // If both thresholds are zero or less, the movement gate is off and every post-grace
            // scan proceeds. Otherwise, enough translation or enough rotation from the captured
            // pose lets the scan run.
            if (st.initialPoseCaptured && (minTrans > 0.0 || minRotDeg > 0.0)) {
                double dx = pose.position().x() - st.initialPos.x;
                double dy = pose.position().y() - st.initialPos.y;
                double dz = pose.position().z() - st.initialPos.z;
                // Straight-line displacement from the initial position; for example, a move of (3,
                // -4, 0) gives 5 blocks.
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                boolean translatedEnough = minTrans > 0.0 && dist >= minTrans;
                boolean rotatedEnough = false;
                if (minRotDeg > 0.0) {
                    double dot = st.initialOrient.x * pose.orientation().x()
                            + st.initialOrient.y * pose.orientation().y()
                            + st.initialOrient.z * pose.orientation().z()
                            + st.initialOrient.w * pose.orientation().w();
                    // q and -q are the same rotation, hence the absolute value. Clamping to 1
                    // keeps acos from returning NaN when rounding pushes the dot just above 1.
                    // Example: a dot of 0.9659 gives 2·acos(0.9659) ≈ 30 degrees.
                    double absDot = Math.min(1.0, Math.abs(dot));
                    double angleRad = 2.0 * Math.acos(absDot);
                    double angleDeg = Math.toDegrees(angleRad);
                    rotatedEnough = angleDeg >= minRotDeg;
                }
                if (!translatedEnough && !rotatedEnough) {
                    continue;
                }
            }

            // The budget caps leaf breaks per body per scan. Cells are checked in cache order (x,
            // then y, then z from the rebuild), so when many leaves touch at once the
            // lower-coordinate ones break first.
            int budget = breaksPerTick;
            int idx = 0;
            List<LeafHit> hits = null;
            for (BlockPos leafPlotPos : st.leafCache) {
                if (budget <= 0)
                    break;
                // Projects the cell centre, not its corner. A leaf at plot (10, 64, 10) becomes
                // (10.5, 64.5, 10.5) before transformPosition writes the world point back into
                // scratch.
                scratch.set(leafPlotPos.getX() + 0.5, leafPlotPos.getY() + 0.5, leafPlotPos.getZ() + 0.5);
                try {
                    pose.transformPosition(scratch, scratch);
                } catch (Throwable ignored) {
                    idx++;
                    continue;
                }
                // Non-finite or far-out positions skip only this cell; the horizontal bound keeps
                // the floor-to-int casts and world lookups off coordinates beyond the level's
                // size.
                if (!Double.isFinite(scratch.x) || !Double.isFinite(scratch.y) || !Double.isFinite(scratch.z)) {
                    idx++;
                    continue;
                }
                if (Math.abs(scratch.x) > Level.MAX_LEVEL_SIZE || Math.abs(scratch.z) > Level.MAX_LEVEL_SIZE) {
                    idx++;
                    continue;
                }
                int wx = (int) Math.floor(scratch.x);
                int wy = (int) Math.floor(scratch.y);
                int wz = (int) Math.floor(scratch.z);
                worldMut.set(wx, wy, wz);

                // Cached positions are plot coordinates, and the accessor is read at the position
                // TreePlotMath derives from them and plotCenter. The same conversion is used here,
                // in the apply loop, in the log pass and in refreshLeafCache.
                TreePlotMath.mutPlotLocalFromWorld(local, leafPlotPos.getX(), leafPlotPos.getY(),
                        leafPlotPos.getZ(), plotCenter);
                BlockState plotState;
                try {
                    plotState = plotWorld.getBlockState(local);
                } catch (Throwable t) {
                    idx++;
                    continue;
                }
                if (plotState.isAir() || !isLeafBlock(plotState)) {
                    // Stale cache entry; will refresh on next periodic rebuild.
                    idx++;
                    continue;
                }

                // Check the leaf's own world cell and its 6 face neighbors for a blocking
                // solid block.
                boolean touched = false;
                // The own cell is tested first and the six face neighbours only if it is clear, so
                // a leaf sitting against a wall face counts as touching.
                BlockState ownWorld = level.getBlockState(worldMut);
                if (isBlockingWorldBlock(ownWorld)) {
                    touched = true;
                }
                if (!touched) {
                    for (Direction d : Direction.values()) {
                        worldNeighbor.setWithOffset(worldMut, d);
                        BlockState neigh = level.getBlockState(worldNeighbor);
                        if (isBlockingWorldBlock(neigh)) {
                            touched = true;
                            break;
                        }
                    }
                }
                if (!touched) {
                    idx++;
                    continue;
                }
                if (hits == null)
                    hits = new ArrayList<>();
                // Stores the cache key for later removal, the floored world cell for drops and
                // effects, and the plot state for loot and sound. Nothing is changed during this
                // loop, because removing from leafCache while iterating it would throw
                // ConcurrentModificationException.
                hits.add(new LeafHit(leafPlotPos, BlockPos.containing(scratch.x, scratch.y, scratch.z), plotState));
                budget--;
                idx++;
            }

            if (hits != null && !hits.isEmpty()) {
                for (LeafHit hit : hits) {
                    TreePlotMath.mutPlotLocalFromWorld(local, hit.plotPos.getX(), hit.plotPos.getY(),
                            hit.plotPos.getZ(), plotCenter);
                    // Pop transformed leaf loot at the world impact cell.
                    try {
                        // Loot is rolled from the leaf's state at the world position with no block
                        // entity, no entity and an empty tool stack.
                        List<ItemStack> drops = Block.getDrops(hit.state, level, hit.worldPos, null, null, ItemStack.EMPTY);
                        for (ItemStack stack : drops) {
                            if (!stack.isEmpty()) {
                                Block.popResource(level, hit.worldPos, stack);
                            }
                        }
                    } catch (Throwable ignored) {
                        // best-effort
                    }
                    try {
                        SoundType sound = hit.state.getSoundType();
                        // Plays the break sound at half the block's volume and fires the standard
                        // destroy-particle event, both at the world cell where the leaf touched.
                        level.playSound(null, hit.worldPos, sound.getBreakSound(), SoundSource.BLOCKS,
                                sound.getVolume() * 0.5f, sound.getPitch());
                        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, hit.worldPos, Block.getId(hit.state));
                    } catch (Throwable ignored) {
                        // best-effort
                    }
                    try {
                        // Replaces the plot leaf with the block its fluid state implies, so a
                        // waterlogged leaf leaves water and a dry one leaves air. Each of the
                        // three steps has its own try, so a failure in drops or effects still
                        // removes the leaf.
                        plotWorld.setBlock(local, plotWorld.getFluidState(local).createLegacyBlock(), Block.UPDATE_ALL);
                    } catch (Throwable ignored) {
                        // best-effort
                    }
                }
                // Drop the broken cells from the cache now so we don't re-check them every scan
                // until the cache rebuild kicks in.
                st.leafCache.removeAll(hitPositions(hits));
                if (TreePhysicsDebug.isAssembly()) {
                    TreePhysicsDebug.assembly(
                            "leaf-contact-break body={} broke={} remainingLeafCache={}",
                            id, hits.size(), st.leafCache.size());
                }
            }

            // Leaves-under-logs: destroy up to budget world leaf blocks at each structural log's
            // projected cell and its 6 face neighbors.
            crushWorldLeavesUnderLogs(level, st, pose, plotWorld, plotCenter, breaksPerTick, scratch,
                    worldMut, worldNeighbor, local);
        }

        // Prune state for this level's bodies that no longer exist.
        if (!STATE.isEmpty()) {
            // Only entries of the current dimension are candidates. One survives if some
            // non-removed sub-level in this container has its UUID, and entries of other
            // dimensions wait for their own level's tick. The cost is entries times sub-levels.
            STATE.entrySet().removeIf(e -> {
                if (!e.getValue().dimension.equals(level.dimension())) {
                    return false;
                }
                for (ServerSubLevel sub : container.getAllSubLevels()) {
                    if (sub != null && !sub.isRemoved() && sub.getUniqueId().equals(e.getKey())) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    /**
     * Breaks real world leaf blocks in or beside the projected cell of each cached structural log,
     * using the same pose and projection as the leaf scan. Its budget equals breaksPerTick,
     * independent of how many plot leaves broke. World leaves are destroyed at once through
     * destroyBlock with drops rather than collected.
     */
    private static void crushWorldLeavesUnderLogs(ServerLevel level, BodyState st, Pose3d pose,
            EmbeddedPlotLevelAccessor plotWorld, BlockPos plotCenter, int budgetIn, Vector3d scratch,
            BlockPos.MutableBlockPos worldMut, BlockPos.MutableBlockPos worldNeighbor, BlockPos.MutableBlockPos local) {
        // Logs are cached only by refreshLeafCache, so this does nothing until a rebuild has found
        // logs.
        if (st.logCache == null || st.logCache.isEmpty() || budgetIn <= 0) {
            return;
        }
        int budget = budgetIn;
        // Remembers world cells already destroyed in this pass, since neighbouring logs share
        // neighbour cells. A failed destroy is not recorded and uses no budget.
        HashSet<BlockPos> broken = null;
        for (BlockPos logPlotPos : st.logCache) {
            if (budget <= 0) {
                break;
            }
            scratch.set(logPlotPos.getX() + 0.5, logPlotPos.getY() + 0.5, logPlotPos.getZ() + 0.5);
            try {
                pose.transformPosition(scratch, scratch);
            } catch (Throwable ignored) {
                continue;
            }
            if (!Double.isFinite(scratch.x) || !Double.isFinite(scratch.y) || !Double.isFinite(scratch.z)) {
                continue;
            }
            if (Math.abs(scratch.x) > Level.MAX_LEVEL_SIZE || Math.abs(scratch.z) > Level.MAX_LEVEL_SIZE) {
                continue;
            }
            int wx = (int) Math.floor(scratch.x);
            int wy = (int) Math.floor(scratch.y);
            int wz = (int) Math.floor(scratch.z);
            worldMut.set(wx, wy, wz);

            TreePlotMath.mutPlotLocalFromWorld(local, logPlotPos.getX(), logPlotPos.getY(),
                    logPlotPos.getZ(), plotCenter);
            BlockState plotState;
            try {
                plotState = plotWorld.getBlockState(local);
            } catch (Throwable t) {
                continue;
            }
            // Confirms the cell is still structural in the plot, so logs removed since the last
            // rebuild crush nothing.
            if (plotState.isAir() || !TreeClusterPhysics.isStructuralTreeBlockPlotVoxelSample(plotState)) {
                continue;
            }

            // i = 0 is the log's own world cell and i = 1..6 map to Direction.values() in order,
            // so the own cell is crushed before any neighbour while budget remains.
            for (int i = 0; i < 7 && budget > 0; i++) {
                if (i == 0) {
                    worldNeighbor.set(worldMut);
                } else {
                    worldNeighbor.setWithOffset(worldMut, Direction.values()[i - 1]);
                }
                BlockState worldState = level.getBlockState(worldNeighbor);
                if (!isLeafBlock(worldState)) {
                    continue;
                }
                BlockPos hitPos = worldNeighbor.immutable();
                if (broken != null && broken.contains(hitPos)) {
                    continue;
                }
                try {
                    level.destroyBlock(hitPos, true);
                } catch (Throwable ignored) {
                    continue;
                }
                if (broken == null) {
                    broken = new HashSet<>();
                }
                broken.add(hitPos);
                budget--;
            }
        }
    }

    /**
     * Maps hits back to their plot-space cache keys; BlockPos equality is by coordinates, so
     * removeAll matches the entries that produced the hits.
     */
    private static List<BlockPos> hitPositions(List<LeafHit> hits) {
        List<BlockPos> out = new ArrayList<>(hits.size());
        for (LeafHit h : hits) {
            out.add(h.plotPos);
        }
        return out;
    }

    /**
     * Scans the plot's inclusive bounding box and sorts every non-air cell into leaves or
     * structural logs, storing plot coordinates. A cell that passes both tests goes only to
     * leaves, because the leaf test runs first. It also resets the age so the refresh interval
     * restarts.
     */
    private static void refreshLeafCache(BodyState st, LevelPlot plot, EmbeddedPlotLevelAccessor plotWorld) {
        BoundingBox3ic bb;
        BlockPos plotCenter;
        try {
            bb = plot.getBoundingBox();
            plotCenter = plot.getCenterBlock();
        } catch (Throwable t) {
            st.leafCache = new ArrayDeque<>();
            st.leafCacheAgeTicks = 0;
            return;
        }
        // Spans are max minus min, so a box from 0 to 15 has span 15 and covers 16 cells. An
        // oversized plot gets empty caches instead of a scan, which leaves the body skipped at the
        // empty-cache check.
        int dx = bb.maxX() - bb.minX();
        int dz = bb.maxZ() - bb.minZ();
        int dy = bb.maxY() - bb.minY();
        if (dx > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
                || dz > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
                || dy > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_Y) {
            st.leafCache = new ArrayDeque<>();
            st.logCache = new ArrayDeque<>();
            st.leafCacheAgeTicks = 0;
            return;
        }
        Deque<BlockPos> leaves = new ArrayDeque<>();
        Deque<BlockPos> logs = new ArrayDeque<>();
        BlockPos.MutableBlockPos local = new BlockPos.MutableBlockPos();
        for (int x = bb.minX(); x <= bb.maxX(); x++) {
            for (int y = bb.minY(); y <= bb.maxY(); y++) {
                for (int z = bb.minZ(); z <= bb.maxZ(); z++) {
                    TreePlotMath.mutPlotLocalFromWorld(local, x, y, z, plotCenter);
                    BlockState plotSt;
                    try {
                        plotSt = plotWorld.getBlockState(local);
                    } catch (Throwable t) {
                        continue;
                    }
                    if (plotSt.isAir())
                        continue;
                    if (isLeafBlock(plotSt)) {
                        leaves.add(new BlockPos(x, y, z));
                    } else if (TreeClusterPhysics.isStructuralTreeBlockPlotVoxelSample(plotSt)) {
                        logs.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        st.leafCache = leaves;
        st.logCache = logs;
        st.leafCacheAgeTicks = 0;
    }

    /**
     * Accepts the vanilla leaves tag, the mod's common tag or any LeavesBlock subclass; used for
     * plot cells and, in the crush pass, for world cells.
     */
    private static boolean isLeafBlock(BlockState state) {
        if (state.isAir())
            return false;
        if (state.is(BlockTags.LEAVES))
            return true;
        // Also accept the common leaves tag.
        if (state.is(ModBlockTags.C_LEAVES))
            return true;
        return state.getBlock() instanceof LeavesBlock;
    }

    /**
     * A "solid wall" whose presence at a leaf's projected center means the leaf has actually
     * pushed into terrain rather than passing through it. Excludes air, fluids, replaceable
     * blocks, and leaves (so two trees overlapping intertwine freely).
     */
    private static boolean isBlockingWorldBlock(BlockState worldState) {
        if (worldState.isAir())
            return false;
        // Any non-empty fluid state excludes the block, so waterlogged solids do not count as
        // walls.
        if (!worldState.getFluidState().isEmpty())
            return false;
        // Replaceable blocks such as grass or snow layers do not count, so leaves sweeping over
        // ground cover survive.
        if (worldState.canBeReplaced())
            return false;
        if (worldState.is(BlockTags.LEAVES) || worldState.is(ModBlockTags.C_LEAVES)
                || worldState.getBlock() instanceof LeavesBlock)
            return false;
        return true;
    }

    /**
     * Mutable per-body bookkeeping. dimension is fixed at creation for pruning, tickCounter counts
     * every physics tick seen, and leafCacheAgeTicks counts scans since the last rebuild. The
     * initial pose fields are written once, when initialPoseCaptured turns true.
     */
    private static final class BodyState {
        final ResourceKey<Level> dimension;
        Deque<BlockPos> leafCache;
        Deque<BlockPos> logCache;
        int leafCacheAgeTicks;
        int tickCounter;
        final Vector3d initialPos = new Vector3d();
        final Quaterniond initialOrient = new Quaterniond();
        boolean initialPoseCaptured;

        BodyState(ResourceKey<Level> dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * One pending plot-leaf break from a scan: the plot-space cache key, the world cell for
     * effects, and the leaf state read at detection time.
     */
    private record LeafHit(BlockPos plotPos, BlockPos worldPos, BlockState state) {
    }
}
