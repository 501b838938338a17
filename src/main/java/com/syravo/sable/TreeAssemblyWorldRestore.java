/*
 * Copies tree-material blocks from an assembly's embedded plot back into the server level at the
 * body's freshly read physics pose, in resumable batches. Each call checks the plot span and the
 * transformed plot center. It then scans the bounding box x, then y, then z, starting from a
 * cursor kept in a static map keyed by the sub-level UUID, and writes until the per-tick budget
 * runs out. On an incomplete result the caller must call again until complete is true; finishing
 * or aborting removes the cursor.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Server-side embedded-plot → world restore helpers. Writes the tree blocks of an assembly's plot back
 * into the level at the body's current pose, a bounded number of writes per call, keeping a per-assembly
 * cursor between calls.
 */
public final class TreeAssemblyWorldRestore {

    /** Upper bound on the horizontal plot span the restore will scan. */
    private static final int MAX_RESTORE_SPAN_XZ = 176;

    /** Upper bound on the vertical plot span the restore will scan. */
    private static final int MAX_RESTORE_SPAN_Y = 448;

    /**
     * Concurrent map from sub-level UUID to the next voxel to visit. An entry is written only when
     * a step stops on its budget, and removed on completion, on a span or center abort, or through
     * the clear methods.
     */
    private static final Map<UUID, RestoreProgress> PROGRESS = new ConcurrentHashMap<>();

    private TreeAssemblyWorldRestore() {}

    /** Result of a single step of {@link #placePlotTreeBlocksIntoWorldAtCurrentPoseStep}. */
    public record RestoreResult(boolean complete, int skippedUnloaded, boolean failed) {}

    /**
     * Holds the next plot position to visit plus both skip counters, so the totals reported at the
     * end cover the whole restore and not just the last step.
     */
    private record RestoreProgress(
            int x,
            int y,
            int z,
            int skippedUnloaded,
            int skippedSanity
    ) {}

    /** Drops in-flight cursor state for an assembly. */
    public static void clearProgress(UUID assemblyId) {
        PROGRESS.remove(assemblyId);
    }

    /** Drops every in-flight cursor. */
    public static void clearAllProgress() {
        PROGRESS.clear();
    }

    /**
     * Restore an embedded plot into the world using the body's <em>current</em> pipeline pose instead
     * of the cached {@code sl.logicalPose()}. Wrapped in a top-level {@code try/catch Throwable} so a
     * placement failure mid-restore can't escape and crash the server tick.
     */
    public static RestoreResult placePlotTreeBlocksIntoWorldAtCurrentPoseStep(
            ServerLevel level,
            ServerSubLevel sl,
            PhysicsPipeline pipeline,
            Pose3d poseScratch
    ) {
        try {
            return placePlotTreeBlocksIntoWorldAtCurrentPoseInner(level, sl, pipeline, poseScratch);
        } catch (Throwable t) {
            // Any throwable ends the restore as complete and failed with zero unloaded skips; this
            // path leaves any saved cursor in the map.
            TreePhysicsDebug.assembly("natural dissolve restore aborted after throwable: {}", t.toString());
            return new RestoreResult(true, 0, true);
        }
    }

    private static RestoreResult placePlotTreeBlocksIntoWorldAtCurrentPoseInner(
            ServerLevel level,
            ServerSubLevel sl,
            PhysicsPipeline pipeline,
            Pose3d poseScratch
    ) {
        UUID id = sl.getUniqueId();
        // The pose is read fresh on every step, so blocks written in later steps follow the body
        // if it has moved between calls.
        pipeline.readPose(sl, poseScratch);

        EmbeddedPlotLevelAccessor plotWorld = sl.getPlot().getEmbeddedLevelAccessor();
        BoundingBox3ic bb = sl.getPlot().getBoundingBox();
        BlockPos plotCenter = sl.getPlot().getCenterBlock();
        // Bounds are inclusive, hence the +1: minX 10 and maxX 12 give a width of 3; an inverted
        // box gives zero or less and is rejected below.
        int width = bb.maxX() - bb.minX() + 1;
        int height = bb.maxY() - bb.minY() + 1;
        int depth = bb.maxZ() - bb.minZ() + 1;
        if (width <= 0 || height <= 0 || depth <= 0 || width > MAX_RESTORE_SPAN_XZ || depth > MAX_RESTORE_SPAN_XZ || height > MAX_RESTORE_SPAN_Y) {
            TreePhysicsDebug.assembly(
                    "natural dissolve restore aborted (plot span {}×{}×{} exceeds safe embedded restore cap)",
                    width,
                    height,
                    depth
            );
            PROGRESS.remove(id);
            return new RestoreResult(true, 0, true);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Vector3d tmp = new Vector3d();
        Vector3d anchorWorld = new Vector3d();
        // Center of the inclusive box in block space: minX 10, maxX 12 gives (10+12+1)*0.5 = 11.5,
        // the middle of the span from 10.0 to 13.0.
        double cx = (bb.minX() + bb.maxX() + 1) * 0.5;
        double cy = (bb.minY() + bb.maxY() + 1) * 0.5;
        double cz = (bb.minZ() + bb.maxZ() + 1) * 0.5;
        tmp.set(cx, cy, cz);
        poseScratch.transformPosition(tmp, anchorWorld);
        if (!Double.isFinite(anchorWorld.x) || !Double.isFinite(anchorWorld.y) || !Double.isFinite(anchorWorld.z)) {
            TreePhysicsDebug.assembly("natural dissolve restore aborted (non-finite transformed plot center)");
            PROGRESS.remove(id);
            return new RestoreResult(true, 0, true);
        }
        double maxDist = TreePhysicsConfig.NATURAL_DISSOLVE_RESTORE_MAX_DISTANCE_FROM_POSE.get();
        // Squared so each voxel is compared without a square root; a limit of 64 becomes 4096.
        double maxDistSq = maxDist * maxDist;
        int skippedUnloaded = 0;
        int skippedSanity = 0;

        // With no saved cursor the scan starts at the minimum corner with zero skip counts.
        RestoreProgress progress = PROGRESS.getOrDefault(id, new RestoreProgress(bb.minX(), bb.minY(), bb.minZ(), 0, 0));
        int x = progress.x();
        int y = progress.y();
        int z = progress.z();
        skippedUnloaded = progress.skippedUnloaded();
        skippedSanity = progress.skippedSanity();
        int writes = 0;
        int budget = TreePhysicsConfig.NATURAL_DISSOLVE_RESTORE_MAX_WRITES_PER_TICK.get();
        // The loops have no initializer so the first pass resumes at the saved y and z; the resets
        // after the inner loops make every later pass start at the box minimum.
        for (; x <= bb.maxX(); x++) {
            for (; y <= bb.maxY(); y++) {
                for (; z <= bb.maxZ(); z++) {
                    TreePlotMath.mutPlotLocalFromWorld(cursor, x, y, z, plotCenter);
                    BlockState st;
                    try {
                        st = plotWorld.getBlockState(cursor);
                    } catch (Throwable t) {
                        skippedSanity++;
                        continue;
                    }
                    // Air and non-tree blocks are passed over without counting as skips.
                    if (st.isAir() || !TreeClusterPhysics.isTreeMaterial(st)) {
                        continue;
                    }
                    // Voxel centers use +0.5 and are transformed in place before being floored to
                    // a block position.
                    tmp.set(x + 0.5, y + 0.5, z + 0.5);
                    poseScratch.transformPosition(tmp, tmp);
                    if (!Double.isFinite(tmp.x) || !Double.isFinite(tmp.y) || !Double.isFinite(tmp.z)) {
                        skippedSanity++;
                        continue;
                    }
                    // Drops any voxel that lands farther from the transformed plot center than the
                    // configured distance.
                    if (tmp.distanceSquared(anchorWorld) > maxDistSq) {
                        skippedSanity++;
                        continue;
                    }
                    BlockPos at = BlockPos.containing(tmp.x, tmp.y, tmp.z);
                    if (Math.abs(at.getX()) > Level.MAX_LEVEL_SIZE || Math.abs(at.getZ()) > Level.MAX_LEVEL_SIZE) {
                        skippedSanity++;
                        continue;
                    }
                    if (at.getY() < level.getMinBuildHeight() || at.getY() >= level.getMaxBuildHeight()) {
                        skippedSanity++;
                        continue;
                    }
                    if (!level.getWorldBorder().isWithinBounds(at)) {
                        skippedSanity++;
                        continue;
                    }
                    // Unloaded targets are counted apart from sanity skips because that count is
                    // returned to the caller.
                    if (!level.isLoaded(at)) {
                        skippedUnloaded++;
                        continue;
                    }
                    try {
                        level.setBlock(at, st, Block.UPDATE_ALL);
                        writes++;
                    } catch (Throwable t) {
                        skippedSanity++;
                    }
                    // Only successful writes count. With a budget of 1 each step writes one block
                    // and returns; a budget of 0 or less still lets one write through before
                    // stopping.
                    if (writes >= budget) {
                        // The cursor is saved one past the voxel just written so the next step
                        // does not write it again.
                        int[] next = advance(x, y, z, bb);
                        PROGRESS.put(id, new RestoreProgress(next[0], next[1], next[2], skippedUnloaded, skippedSanity));
                        return new RestoreResult(false, skippedUnloaded, false);
                    }
                }
                z = bb.minZ();
            }
            y = bb.minY();
        }
        PROGRESS.remove(id);
        if (skippedSanity > 0) {
            TreePhysicsDebug.assembly(
                    "natural dissolve restore skipped {} voxels (finite/distance/border/placement safety)",
                    skippedSanity
            );
        }
        return new RestoreResult(true, skippedUnloaded, false);
    }

    /** Increments the (x, y, z) tuple by advancing z → y → x in that priority. */
    private static int[] advance(int x, int y, int z, BoundingBox3ic bb) {
        int nz = z + 1;
        int ny = y;
        int nx = x;
        if (nz > bb.maxZ()) {
            nz = bb.minZ();
            ny++;
            if (ny > bb.maxY()) {
                ny = bb.minY();
                nx++;
            }
        }
        return new int[] { nx, ny, nz };
    }
}
