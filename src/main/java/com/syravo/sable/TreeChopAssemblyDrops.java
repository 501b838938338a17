package com.syravo.sable;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Drop-grant and refund helpers used by the TreeChop session boundaries.
 *
 * <ul>
 *   <li><b>Pre-assemble drop grant</b>
 *       ({@link #grantDropsAtPlayerForStandingCluster}) — hands the breaking player the drops of the
 *       standing cluster blocks before they become an embedded plot.</li>
 *   <li><b>Plot-bound drop grant at dissolve</b>
 *       ({@link #grantPlotDropsToPlayer}) — walks embedded-plot voxels, collects each voxel's drops
 *       with the player as context, drops or enqueues them, and strips the voxel from the plot.</li>
 *   <li><b>Session refund</b>
 *       ({@link #refundMissingSessionLogsAtPlayer}) — hands the player the drops of session-start logs
 *       that no longer count as structural.</li>
 * </ul>
 *
 * <p><b>Plot block iteration cap:</b> the bounding box span is capped at 176 horizontal /
 * 448 vertical; beyond the cap the plot helper logs and bails.
 */
final class TreeChopAssemblyDrops {

    private TreeChopAssemblyDrops() {}

    /**
     * Drops the standing-tree loot for every cluster block to the first breaking player before the
     * blocks become an embedded plot.
     */
    static void grantDropsAtPlayerForStandingCluster(
            ServerLevel level,
            Set<BlockPos> cluster,
            Map<BlockPos, QueuedTreeBreak> removals
    ) {
        // Never grant during velocity-gate phase one.
        if (TreeClusterPhysics.isVelocityGatePhaseOnePreassemble()) {
            return;
        }
        if (!TreePhysicsConfig.TREECHOP_PRE_ASSEMBLE_GRANT_BLOCK_DROPS_TO_PLAYER.get()) {
            return;
        }
        ServerPlayer player = firstBreakingServerPlayer(removals);
        if (player == null) {
            return; // No breaking player: nothing to grant.
        }
        ItemStack tool = player.getMainHandItem();
        for (BlockPos p : cluster) {
            if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, cluster)) {
                continue;
            }
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (st.isAir() || !TreeClusterPhysics.isTreeMaterial(level, p, st)) {
                continue;
            }
            BlockEntity be = level.getBlockEntity(p);
            for (ItemStack stack : Block.getDrops(st, level, p, be, player, tool)) {
                if (!stack.isEmpty()) {
                    player.drop(stack, false, false);
                }
            }
        }
    }

    /**
     * Drop-grant path for the natural-death dissolve. Walks every tree voxel in the assembly's
     * embedded plot, collects {@code Block.getDrops(...)} with the player as the loot context,
     * places each stack at the voxel's world position under the body's current pose (or the player's
     * position as fallback), calls {@code spawnAfterBreak}, and strips the voxel from the plot.
     *
     * <p>Route: {@link TreePhysicsConfig#NATURAL_DISSOLVE_DROPS_TO_PLAYER_FEET} picks between
     * enqueueing for the player and {@code Block.popResource} at the voxel's world position.
     */
    static void grantPlotDropsToPlayer(
            ServerLevel level,
            ServerSubLevel sl,
            ServerPlayer player
    ) {
        EmbeddedPlotLevelAccessor plotWorld = sl.getPlot().getEmbeddedLevelAccessor();
        BoundingBox3ic bb = sl.getPlot().getBoundingBox();
        BlockPos plotCenter = sl.getPlot().getCenterBlock();
        if (bb.maxX() - bb.minX() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
                || bb.maxZ() - bb.minZ() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
                || bb.maxY() - bb.minY() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_Y) {
            TreePhysicsDebug.velocityGate(
                    "grantPlotDrops SKIP: plot span exceeds embedded scan cap assembly={} span=({}, {}, {})",
                    sl.getUniqueId(), bb.maxX() - bb.minX(), bb.maxY() - bb.minY(), bb.maxZ() - bb.minZ());
            return;
        }
        Pose3d pose = readBodyPoseOrLogical(level, sl);
        BlockPos fallback = player.blockPosition();
        ItemStack tool = player.getMainHandItem();
        BlockPos.MutableBlockPos local = new BlockPos.MutableBlockPos();
        Vector3d transformed = new Vector3d();
        int voxelsHarvested = 0;
        int stacksDropped = 0;
        int fallbacks = 0;
        for (int x = bb.minX(); x <= bb.maxX(); x++) {
            for (int y = bb.minY(); y <= bb.maxY(); y++) {
                for (int z = bb.minZ(); z <= bb.maxZ(); z++) {
                    TreePlotMath.mutPlotLocalFromWorld(local, x, y, z, plotCenter);
                    BlockState st;
                    try {
                        st = plotWorld.getBlockState(local);
                    } catch (Throwable t) {
                        continue;
                    }
                    if (st.isAir() || !TreeClusterPhysics.isTreeMaterial(st)) {
                        continue;
                    }
                    BlockEntity be = null;
                    try {
                        if (st.hasBlockEntity()) {
                            be = plotWorld.getBlockEntity(local);
                        }
                    } catch (Throwable ignore) {
                        // Drop without block entity data.
                    }
                    BlockPos dropAt = popResourceWorldPosForVoxel(pose, x, y, z, fallback, transformed);
                    if (dropAt == fallback) {
                        fallbacks++;
                    }
                    voxelsHarvested++;
                    // Route: enqueue for the player or popResource at the voxel's world position.
                    boolean routeToFeet = TreePhysicsConfig.NATURAL_DISSOLVE_DROPS_TO_PLAYER_FEET.get();
                    List<ItemStack> drops = Block.getDrops(st, level, dropAt, be, player, tool);
                    for (ItemStack stack : drops) {
                        if (stack.isEmpty()) {
                            continue;
                        }
                        // Carry the voxel's block state onto a matching block item.
                        TreeAssemblyPlotBlockDrops.mergeBlockStateOntoMatchingBlockItem(stack, st);
                        if (routeToFeet) {
                            TreeAssemblyPendingDropQueue.enqueueForPlayer(
                                    player.getUUID(), stack, level.dimension(), fallback);
                        } else {
                            Block.popResource(level, dropAt, stack);
                        }
                        stacksDropped++;
                    }
                    st.spawnAfterBreak(level, dropAt, tool, false);
                    // Strip the voxel from the plot, leaving its fluid (if any) behind.
                    try {
                        plotWorld.setBlock(local, plotWorld.getFluidState(local).createLegacyBlock(), Block.UPDATE_ALL);
                    } catch (Throwable ignorePlotStrip) {
                    }
                }
            }
        }
        TreePhysicsDebug.velocityGate(
                "grantPlotDrops DONE assembly={} voxelsHarvested={} stacksDropped={} fallbackToPlayer={}",
                sl.getUniqueId(), voxelsHarvested, stacksDropped, fallbacks);
    }

    /**
     * Reads the body's current pose from the physics pipeline, falling back to the logical pose when
     * no pipeline is available, the read fails, or the position is non-finite.
     */
    private static Pose3d readBodyPoseOrLogical(ServerLevel level, ServerSubLevel sl) {
        Pose3d scratch = new Pose3d();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
            PhysicsPipeline pipeline = physics != null ? physics.getPipeline() : null;
            if (pipeline != null) {
                try {
                    pipeline.readPose(sl, scratch);
                    if (scratch.position().isFinite()) {
                        return scratch;
                    }
                } catch (Throwable ignore) {
                    // fall through to logical pose
                }
            }
        }
        scratch.set(sl.logicalPose());
        return scratch;
    }

    /**
     * Transforms a plot-local voxel center to world space and rounds to a {@link BlockPos} for use
     * as the {@code Block.popResource} origin. Uses the caller-reusable {@code scratch} vector to
     * avoid per-voxel allocation; falls back to the player position if the transform fails, produces
     * non-finite or out-of-world coords, or lands too far from the player.
     */
    private static BlockPos popResourceWorldPosForVoxel(
            Pose3d pose,
            int wx,
            int wy,
            int wz,
            BlockPos fallback,
            Vector3d scratch
    ) {
        scratch.set(wx + 0.5, wy + 0.5, wz + 0.5);
        try {
            pose.transformPosition(scratch, scratch);
        } catch (Throwable t) {
            return fallback;
        }
        if (!Double.isFinite(scratch.x) || !Double.isFinite(scratch.y) || !Double.isFinite(scratch.z)) {
            return fallback;
        }
        if (Math.abs(scratch.x) > Level.MAX_LEVEL_SIZE || Math.abs(scratch.z) > Level.MAX_LEVEL_SIZE) {
            return fallback;
        }
        BlockPos at = BlockPos.containing(scratch.x, scratch.y, scratch.z);
        // Reject results more than 384 blocks from the player.
        if (at.distSqr(fallback) > 384.0 * 384.0) {
            return fallback;
        }
        return at;
    }

    /**
     * Refunds drops for session-start log snapshots that no longer count as structural, using the
     * same {@link Block#getDrops} context as a normal chop break. Skips positions outside the build
     * height.
     */
    static void refundMissingSessionLogsAtPlayer(
            ServerLevel level,
            ServerPlayer player,
            Map<BlockPos, BlockState> logStatesAtSessionStart
    ) {
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_REFUND_LOGS_ON_ABORT.get()) {
            return;
        }
        ItemStack tool = player.getMainHandItem();
        for (Map.Entry<BlockPos, BlockState> e : logStatesAtSessionStart.entrySet()) {
            BlockPos p = e.getKey();
            BlockState was = e.getValue();
            if (level.isOutsideBuildHeight(p)) {
                continue;
            }
            BlockState now = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
            if (TreeChopDelayedFellManager.stillCountsAsSessionStructuralLog(level, p, now)) {
                continue;
            }
            BlockEntity be = level.getBlockEntity(p);
            for (ItemStack stack : Block.getDrops(was, level, p, be, player, tool)) {
                if (!stack.isEmpty()) {
                    player.drop(stack, false, false);
                }
            }
        }
    }

    private static ServerPlayer firstBreakingServerPlayer(Map<BlockPos, QueuedTreeBreak> removals) {
        for (QueuedTreeBreak q : removals.values()) {
            if (q.breakingPlayer() instanceof ServerPlayer sp) {
                return sp;
            }
        }
        return null;
    }
}
