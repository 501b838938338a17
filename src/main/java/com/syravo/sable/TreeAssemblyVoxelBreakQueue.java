/*
 * Scans a sub-level's plot once for tree blocks, stores their plot-grid coordinates lowest Y first
 * as a job in JOBS, and then drains those jobs from the server tick. For each block taken, the
 * handler maps it into the world through the sub-level's logical pose, rolls its drops, hands them
 * to the pending-drop queue under the job's player, plays break effects and clears the block
 * inside the plot. JOBS is the only state that scheduleHarvest and the tick handler share. A job
 * whose dimension, sub-level, pose or plot can no longer be read is dropped without teardown; a
 * job whose queue empties calls finalizeAfterVoxelBreak.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

/**
 * Breaks the tree blocks of an assembly's plot on the server thread, lowest first, with normal block-break
 * sounds and particles, and queues their drops through {@link TreeAssemblyPendingDropQueue}.
 * <p>
 * Caps up to {@link TreePhysicsConfig#ASSEMBLY_VOXEL_BREAKS_PER_TICK} block breaks per assembly per server tick.
 */
public final class TreeAssemblyVoxelBreakQueue {
    private TreeAssemblyVoxelBreakQueue() {}

    /**
     * Keyed by sub-level unique id, so each assembly has at most one job at a time.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();

    /**
     * Queue entries are plot-grid coordinates from the plot bounding box, not plot-local
     * positions; each one is turned into a plot-local position against the plot's center block
     * when it is broken.
     */
    private static final class Job {
        final UUID assemblyId;
        final ResourceKey<Level> dimension;
        final UUID playerId;
        final Deque<BlockPos> queue;
        /**
         * When set, drops come from {@link CreateSawmillTreeBridge#rollSawmillDrops}, falling back to the
         * block's loot drops when that yields nothing.
         */
        final boolean useCreateCuttingRecipe;

        Job(UUID assemblyId, ResourceKey<Level> dimension, UUID playerId, Deque<BlockPos> queue,
            boolean useCreateCuttingRecipe) {
            this.assemblyId = assemblyId;
            this.dimension = dimension;
            this.playerId = playerId;
            this.queue = queue;
            this.useCreateCuttingRecipe = useCreateCuttingRecipe;
        }
    }

    public static void scheduleHarvest(
            ServerLevel level,
            ServerSubLevel sl,
            UUID playerId,
            ResourceKey<Level> dim
    ) {
        // Uses block loot drops rather than sawmill drops.
        scheduleHarvest(level, sl, playerId, dim, false);
    }

    /**
     * @param useCreateCuttingRecipe {@code true} to take per-voxel drops from
     *     {@link CreateSawmillTreeBridge#rollSawmillDrops} instead of block loot
     */
    public static void scheduleHarvest(
            ServerLevel level,
            ServerSubLevel sl,
            UUID playerId,
            ResourceKey<Level> dim,
            boolean useCreateCuttingRecipe
    ) {
        UUID id = sl.getUniqueId();
        // A second request for an assembly that is already queued is ignored, so the first call's
        // player and drop mode stay in effect.
        if (JOBS.containsKey(id)) {
            return;
        }
        EmbeddedPlotLevelAccessor plotWorld;
        BoundingBox3ic bb;
        BlockPos plotCenter;
        // If the plot cannot be read, no job is created, and so finalizeAfterVoxelBreak is never
        // reached through this queue.
        try {
            plotWorld = sl.getPlot().getEmbeddedLevelAccessor();
            bb = sl.getPlot().getBoundingBox();
            plotCenter = sl.getPlot().getCenterBlock();
        } catch (Throwable t) {
            return;
        }
        // Bounds the scan below, which is inclusive on both ends: a box from 0 to 3 on every axis
        // visits 4 × 4 × 4 = 64 positions.
        if (bb.maxX() - bb.minX() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
                || bb.maxZ() - bb.minZ() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
                || bb.maxY() - bb.minY() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_Y) {
            return;
        }
        List<BlockPos> voxels = new ArrayList<>();
        BlockPos.MutableBlockPos local = new BlockPos.MutableBlockPos();
        for (int x = bb.minX(); x <= bb.maxX(); x++) {
            for (int y = bb.minY(); y <= bb.maxY(); y++) {
                for (int z = bb.minZ(); z <= bb.maxZ(); z++) {
                    // The mutable position is reused for every lookup, so a fresh BlockPos holding
                    // the grid coordinate is what gets stored.
                    TreePlotMath.mutPlotLocalFromWorld(local, x, y, z, plotCenter);
                    BlockState st;
                    try {
                        st = plotWorld.getBlockState(local);
                    } catch (Throwable t) {
                        continue;
                    }
                    if (!st.isAir() && TreeClusterPhysics.isTreeMaterial(st)) {
                        voxels.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        // A plot with no tree material schedules nothing and is never finalized here.
        if (voxels.isEmpty()) {
            return;
        }
        // List.sort is stable, so blocks on the same Y keep scan order, x first and then z.
        voxels.sort((a, b) -> Integer.compare(a.getY(), b.getY()));
        JOBS.put(id, new Job(id, dim, playerId, new ArrayDeque<>(voxels), useCreateCuttingRecipe));
        TreePhysicsDebug.assembly("voxel-break SCHEDULE assembly={} voxels={} player={} dim={}",
                id, voxels.size(), playerId, dim.location());
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) {
            return;
        }
        int perTick = TreePhysicsConfig.ASSEMBLY_VOXEL_BREAKS_PER_TICK.get();
        if (perTick <= 0) {
            perTick = 1;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        Iterator<Map.Entry<UUID, Job>> iter = JOBS.entrySet().iterator();
        // Pose and scratch vector are shared across every job in this tick and overwritten for
        // each one.
        Pose3d pose = new Pose3d();
        Vector3d xformScratch = new Vector3d();
        while (iter.hasNext()) {
            Map.Entry<UUID, Job> e = iter.next();
            Job job = e.getValue();
            ServerLevel level = server.getLevel(job.dimension);
            // Jobs that lose their level or sub-level are removed without calling the final
            // teardown.
            if (level == null) {
                iter.remove();
                continue;
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            ServerSubLevel sl = container == null ? null : find(container, job.assemblyId);
            if (sl == null || sl.isRemoved()) {
                iter.remove();
                continue;
            }
            try {
                pose.set(sl.logicalPose());
            } catch (Throwable ignored) {
                iter.remove();
                continue;
            }
            EmbeddedPlotLevelAccessor plotWorld;
            BlockPos plotCenter;
            try {
                plotWorld = sl.getPlot().getEmbeddedLevelAccessor();
                plotCenter = sl.getPlot().getCenterBlock();
            } catch (Throwable t) {
                iter.remove();
                continue;
            }
            int budget = perTick;
            BlockPos.MutableBlockPos local = new BlockPos.MutableBlockPos();
            int removed = 0;
            // Budget is only spent on blocks that pass the read and material checks below, so one
            // tick may pop many skipped positions as well as perTick broken ones.
            while (budget > 0 && !job.queue.isEmpty()) {
                BlockPos worldPlotPos = job.queue.pollFirst();
                if (worldPlotPos == null) {
                    break;
                }
                TreePlotMath.mutPlotLocalFromWorld(local, worldPlotPos.getX(), worldPlotPos.getY(), worldPlotPos.getZ(),
                        plotCenter);
                BlockState st;
                try {
                    st = plotWorld.getBlockState(local);
                } catch (Throwable t) {
                    continue;
                }
                // The block may have changed since it was scheduled, so it is checked again before
                // anything drops.
                if (st.isAir() || !TreeClusterPhysics.isTreeMaterial(st)) {
                    continue;
                }
                // Uses the block center so the transformed point lands inside the world block it
                // occupies; if the transform throws, the untransformed plot coordinates are kept.
                xformScratch.set(worldPlotPos.getX() + 0.5, worldPlotPos.getY() + 0.5, worldPlotPos.getZ() + 0.5);
                try {
                    pose.transformPosition(xformScratch, xformScratch);
                } catch (Throwable ignored) {
                }
                BlockPos worldPos;
                // Only X and Z are checked against the level size; Y is used as transformed.
                if (!Double.isFinite(xformScratch.x) || !Double.isFinite(xformScratch.y) || !Double.isFinite(xformScratch.z)
                        || Math.abs(xformScratch.x) >= Level.MAX_LEVEL_SIZE || Math.abs(xformScratch.z) >= Level.MAX_LEVEL_SIZE) {
                    // Fall back to a fixed position when the transformed point is unusable.
                    worldPos = new BlockPos(0, 64, 0);
                } else {
                    worldPos = BlockPos.containing(xformScratch.x, xformScratch.y, xformScratch.z);
                }
                try {
                    // Sawmill drops that are null or empty fall back to block loot, rolled with no
                    // block entity, no entity and an empty tool.
                    List<ItemStack> drops = null;
                    if (job.useCreateCuttingRecipe) {
                        drops = CreateSawmillTreeBridge.rollSawmillDrops(level, st);
                    }
                    if (drops == null || drops.isEmpty()) {
                        drops = Block.getDrops(
                                st, level, worldPos,
                                /* plotBE */ null,
                                /* entity */ null,
                                /* tool */ ItemStack.EMPTY);
                    }
                    for (ItemStack stack : drops) {
                        if (stack.isEmpty()) {
                            continue;
                        }
                        // Sawmill results are left unchanged; only loot drops get the broken
                        // block's state copied onto its own block item.
                        if (!job.useCreateCuttingRecipe) {
                            TreeAssemblyPlotBlockDrops.mergeBlockStateOntoMatchingBlockItem(stack, st);
                        }
                        // A null player id makes these stacks orphans, which the drop queue later
                        // pops at worldPos.
                        TreeAssemblyPendingDropQueue.enqueueForPlayer(job.playerId, stack, level.dimension(), worldPos);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    SoundType sound = st.getSoundType();
                    // A null player makes every nearby client hear the sound, which is played
                    // quieter and slightly lower than its normal break sound.
                    level.playSound(null, worldPos, sound.getBreakSound(), SoundSource.BLOCKS,
                            sound.getVolume() * 0.6f, sound.getPitch() * 0.95f);
                    level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, worldPos, Block.getId(st));
                } catch (Throwable ignored) {
                }
                try {
                    // Replaces the block with its fluid's block form, so a block with a fluid in
                    // it leaves that fluid and any other block leaves air.
                    plotWorld.setBlock(local, plotWorld.getFluidState(local).createLegacyBlock(), Block.UPDATE_ALL);
                } catch (Throwable ignored) {
                }
                // Counted even when the drop, effect or removal step threw, so a failing block
                // still uses up budget and is not retried.
                budget--;
                removed++;
            }
            if (removed > 0) {
                TreePhysicsDebug.assembly("voxel-break TICK assembly={} removed={} remaining={}",
                        job.assemblyId, removed, job.queue.size());
            }
            // Teardown runs on the same tick as the last break, and the job is then removed so it
            // is not finalized twice.
            if (job.queue.isEmpty()) {
                // All queued voxels are processed; hand the sub-level over for final teardown.
                TreePhysicsDebug.assembly("voxel-break DONE assembly={} -> final teardown", job.assemblyId);
                TreeAssemblyRuntimeHandler.finalizeAfterVoxelBreak(level, sl);
                iter.remove();
            }
        }
    }

    public static void clearAll() {
        JOBS.clear();
    }

    /**
     * Linear scan over every sub-level in the container, repeated for each job on each tick.
     */
    private static ServerSubLevel find(ServerSubLevelContainer c, UUID id) {
        for (ServerSubLevel sl : c.getAllSubLevels()) {
            if (sl.getUniqueId().equals(id)) {
                return sl;
            }
        }
        return null;
    }

    /**
     * Returns null when the level has no sub-level physics system.
     */
    private static PhysicsPipeline pipelineFor(ServerLevel level) {
        SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
        return physics == null ? null : physics.getPipeline();
    }
}
