package com.syravo.sable;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Server-tick post-processing for tree-physics assemblies: runaway velocity clamping with
 * last-good pose restore, strand breaking, fall-through backstops and natural dissolve
 * (optionally postponed by a player guard), plus cleanup on server stop and before save.
 */
public final class TreeAssemblyRuntimeHandler {

    private TreeAssemblyRuntimeHandler() {
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        TreeAssemblyVoxelBreakQueue.clearAll();
        TreeLeafContactBreaker.clearAll();
        TreeAssemblyStrandBreaker.clearAllShatterJobs();
        TreeAssemblyPendingDropQueue.clearAll();
        TreeAssemblyDragManager.clearAll();
        CreateSawmillTreeBridge.clearAll();
        for (final ServerLevel level : event.getServer().getAllLevels()) {
            purgeAllOurTreeAssemblies(level);
            purgeUnpersistableSubLevelsForSave(level);
        }
        LAST_GOOD_POSE.clear();
        OUT_OF_RANGE_SINCE.clear();
        LAST_RUNAWAY_WARN_MS.clear();
        LAST_RESTORE_WARN_MS.clear();
    }

    /**
     * Reused pose and velocity scratch buffers, one set per thread, to avoid per-tick allocation.
     */
    private static final ThreadLocal<Pose3d> POSE_SCRATCH = ThreadLocal.withInitial(Pose3d::new);
    private static final ThreadLocal<Vector3d> LINEAR_SCRATCH = ThreadLocal.withInitial(Vector3d::new);
    private static final ThreadLocal<Vector3d> ANGULAR_SCRATCH = ThreadLocal.withInitial(Vector3d::new);

    private static UUID uidOf(final ServerSubLevel sl) {
        return sl.getUniqueId();
    }

    /**
     * Last-good pose recovery cache. Each assembly stores its most recent pose from a tick where
     * velocity stayed under {@link TreePhysicsConfig#RUNAWAY_VELOCITY_LINEAR_CAP} and
     * {@link TreePhysicsConfig#RUNAWAY_VELOCITY_ANGULAR_CAP}. When a runaway reading arrives,
     * the drifted pose is overwritten from this cache via {@link PhysicsPipeline#teleport}.
     * Keyed by sub-level UUID; cleaned when the assembly is removed.
     */
    private static final Map<UUID, Pose3d> LAST_GOOD_POSE = new ConcurrentHashMap<>();

    /**
     * Per-assembly throttle for runaway-velocity warnings: at most one warn per
     * {@link #RUNAWAY_WARN_THROTTLE_MS} per UUID.
     */
    private static final Map<UUID, Long> LAST_RUNAWAY_WARN_MS = new ConcurrentHashMap<>();
    /** The same throttle for the last-good-pose restore message. */
    private static final Map<UUID, Long> LAST_RESTORE_WARN_MS = new ConcurrentHashMap<>();

    /**
     * Per-assembly game time at which no player was found within the guard radius (player guard
     * state machine). Used together with {@link TreePhysicsConfig#TREE_ASSEMBLY_DECAY_PLAYER_GUARD_IDLE_TICKS}:
     * the assembly does not decay until no player has been in range for a full idle period.
     * Entries removed when the assembly is removed or when a player enters range.
     */
    private static final Map<UUID, Long> OUT_OF_RANGE_SINCE = new ConcurrentHashMap<>();

    /** Minimum ms between two consecutive runaway warns for the same assembly UUID. */
    private static final long RUNAWAY_WARN_THROTTLE_MS = 1_000L;

    @SubscribeEvent
    public static void onServerTickPost(final ServerTickEvent.Post event) {
        if (!TreePhysicsConfig.ENABLED.get()) {
            TreeAssemblyWorldRestore.clearAllProgress();
            TreeAssemblyPlayerCap.clearAll();
            TreeAssemblyStrandBreaker.clearAllShatterJobs();
            LAST_GOOD_POSE.clear();
            return;
        }
        final MinecraftServer server = event.getServer();
        final Pose3d poseScratch = POSE_SCRATCH.get();
        final Vector3d velScratch = LINEAR_SCRATCH.get();
        final Vector3d omegaScratch = ANGULAR_SCRATCH.get();
        for (final ServerLevel level : server.getAllLevels()) {
            tickLevel(level, poseScratch, velScratch, omegaScratch);
        }
    }

    private static void tickLevel(
        final ServerLevel level,
        final Pose3d poseScratch,
        final Vector3d velScratch,
        final Vector3d omegaScratch
    ) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        final SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
        final PhysicsPipeline pipeline = physics != null ? physics.getPipeline() : null;
        final long gameTime = level.getGameTime();
        for (final ServerSubLevel sl : container.getAllSubLevels()) {
            if (!TreeAssemblyUserData.isOurTreePhysicsCluster(sl) || sl.isRemoved()) {
                continue;
            }
            // world-collision failure backstops: an assembly that fell too far is force-dissolved
            if (forceDissolveIfBelowBuildHeight(level, sl, container, pipeline)) {
                continue;
            }
            if (forceDissolveIfFellThroughAnchor(level, sl, container, pipeline)) {
                continue;
            }

            // Read pose and velocity from the rigid body into the scratch buffers when it is available.
            final RigidBodyHandle handle = pipeline != null ? RigidBodyHandle.of(sl) : null;
            final boolean physicsHandleValid = handle != null && handle.isValid();
            double linSpeed = 0.0;
            double angSpeed = 0.0;
            if (physicsHandleValid) {
                pipeline.readPose(sl, poseScratch);
                handle.getLinearVelocity(velScratch);
                linSpeed = velScratch.length();
                handle.getAngularVelocity(omegaScratch);
                angSpeed = omegaScratch.length();

                final boolean clamped = clampRunawayVelocity(pipeline, sl, linSpeed, angSpeed);
                if (clamped) {
                    // Velocity got reset; restore the last known-good pose. OUT_OF_RANGE_SINCE is not cleared here.
                    restoreLastGoodPose(pipeline, sl);
                    // re-read so the rest of this tick sees the restored pose
                    pipeline.readPose(sl, poseScratch);
                    handle.getLinearVelocity(velScratch);
                    linSpeed = velScratch.length();
                    handle.getAngularVelocity(omegaScratch);
                    angSpeed = omegaScratch.length();
                } else {
                    recordLastGoodPose(sl, poseScratch);
                }
            } else {
                // Fallback: rigid-body handle not ready this tick — use the sub-level's logical pose.
                // Speeds stay 0.
                poseScratch.set(sl.logicalPose());
            }

            // strand break: try to break strands on this assembly.
            if (pipeline != null) {
                TreeAssemblyStrandBreaker.tick(level, sl, container, pipeline, poseScratch, gameTime, linSpeed, angSpeed);
            }

            // May schedule natural dissolve; the loop continues regardless.
            if (sl.isRemoved()) continue;
            if (physicsHandleValid && pipeline != null) dissolveOurTreeAssembly(level, sl, container, gameTime, linSpeed, angSpeed, pipeline, poseScratch, false);
        }
    }

    /**
     * Queues the drops of every tree-material block in the assembly's plot, placed at the
     * assembly's current world pose. The pose is read from the pipeline when possible, otherwise
     * the logical pose is used. Drops are routed to the owning player when configured.
     */
    private static void dropPlotLootAtPose(final ServerLevel level, final ServerSubLevel sl, final PhysicsPipeline pipeline) {
        try {
            final BoundingBox3ic bb = sl.getPlot().getBoundingBox();
            // Oversized plots are skipped
            if (bb.maxX() - bb.minX() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
                    || bb.maxZ() - bb.minZ() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
                    || bb.maxY() - bb.minY() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_Y) {
                return;
            }
            final BlockPos plotCenter = sl.getPlot().getCenterBlock();
            final EmbeddedPlotLevelAccessor plotWorld = sl.getPlot().getEmbeddedLevelAccessor();

            // Read the current pose; fall back to the logical pose if it is unavailable or not finite.
            final Pose3d pose = new Pose3d();
            boolean havePose = false;
            if (pipeline != null) {
                try {
                    pipeline.readPose(sl, pose);
                    havePose = pose.position().isFinite();
                } catch (final Throwable ignored) {
                }
            }
            if (!havePose) {
                pose.set(sl.logicalPose());
            }

            // Resolve the owner so drops can be routed to them.
            final UUID ownerId = TreeAssemblyUserData.getAssemblyOwnerPlayer(sl);
            final ServerPlayer ownerPlayer = ownerId == null
                    ? null : level.getServer().getPlayerList().getPlayer(ownerId);
            final boolean routeToPlayer = TreePhysicsConfig.NATURAL_DISSOLVE_DROPS_TO_PLAYER_FEET.get()
                    && ownerId != null;
            final BlockPos playerFallback = ownerPlayer != null
                    ? ownerPlayer.blockPosition() : null;

            final BlockPos.MutableBlockPos local =
                    new BlockPos.MutableBlockPos();
            final Vector3d transformed = new Vector3d();
            int dropped = 0;

            for (int x = bb.minX(); x <= bb.maxX(); x++) {
                for (int y = bb.minY(); y <= bb.maxY(); y++) {
                    for (int z = bb.minZ(); z <= bb.maxZ(); z++) {
                        TreePlotMath.mutPlotLocalFromWorld(local, x, y, z, plotCenter);
                        BlockState st;
                        try {
                            st = plotWorld.getBlockState(local);
                        } catch (final Throwable t) {
                            continue;
                        }
                        if (st.isAir()) continue;
                        if (!TreeClusterPhysics.isTreeMaterial(st)) continue;

                        // Plot block center -> world position at the current pose.
                        transformed.set(x + 0.5, y + 0.5, z + 0.5);
                        try {
                            pose.transformPosition(transformed, transformed);
                        } catch (final Throwable t) {
                            continue;
                        }
                        if (!Double.isFinite(transformed.x)
                                || !Double.isFinite(transformed.y)
                                || !Double.isFinite(transformed.z)) {
                            continue;
                        }
                        if (Math.abs(transformed.x) > Level.MAX_LEVEL_SIZE
                                || Math.abs(transformed.z) > Level.MAX_LEVEL_SIZE) {
                            // way beyond vanilla world, ignore
                            continue;
                        }
                        final BlockPos worldPos = BlockPos.containing(
                                transformed.x, transformed.y, transformed.z);
                        if (worldPos.getY() < level.getMinBuildHeight()
                                || worldPos.getY() >= level.getMaxBuildHeight()) {
                            continue;
                        }

                        BlockEntity be = null;
                        try {
                            if (st.hasBlockEntity()) {
                                be = plotWorld.getBlockEntity(local);
                            }
                        } catch (final Throwable ignored) {
                        }

                        final java.util.List<ItemStack> drops =
                                Block.getDrops(st, level, worldPos, be,
                                        null, ItemStack.EMPTY);
                        for (final ItemStack stack : drops) {
                            if (stack.isEmpty()) continue;
                            TreeAssemblyPlotBlockDrops.mergeBlockStateOntoMatchingBlockItem(stack, st);
                            // when routed to the player, prefer the online owner's position as fallback,
                            // otherwise the block's world position
                            final BlockPos fallback = routeToPlayer && playerFallback != null
                                    ? playerFallback : worldPos;
                            TreeAssemblyPendingDropQueue.enqueueForPlayer(routeToPlayer ? ownerId : null,
                                    stack, level.dimension(), fallback);
                            dropped++;
                        }
                    }
                }
            }
            TreePhysicsDebug.assembly(
                    "natural dissolve drop-loot DONE subLevel={} stacksQueued={} routedToPlayer={} ownerId={} ownerOnline={} playerFallback={} bbX=[{}..{}] bbY=[{}..{}] bbZ=[{}..{}]",
                    sl.getUniqueId(), dropped, routeToPlayer, ownerId, ownerPlayer != null, playerFallback,
                    bb.minX(), bb.maxX(), bb.minY(), bb.maxY(), bb.minZ(), bb.maxZ());
        } catch (final Throwable t) {
            SyraVoSable.LOGGER.warn(
                    "natural dissolve drop-loot failed sl={} err={}",
                    sl.getUniqueId(), t.toString());
        }
    }

    /**
     * Anchor fall-through backstop.
     *
     * <p>Uses the stored {@code assembly_anchor_world} tag to detect an assembly whose Y is more than
     * the configured tolerance below the anchor Y, and force-dissolves it. Does nothing when the
     * tolerance is not positive or the tag is missing.</p>
     *
     * @return true if dissolve was triggered
     */
    private static boolean forceDissolveIfFellThroughAnchor(
            final ServerLevel level,
            final ServerSubLevel sl,
            final ServerSubLevelContainer container,
            final PhysicsPipeline pipeline) {
        final int tol = TreePhysicsConfig.ANCHOR_FALL_THROUGH_BLOCK_TOLERANCE.get();
        if (tol <= 0) return false;
        final CompoundTag tag = sl.getUserDataTag();
        if (tag == null || !tag.contains(TreeAssemblyUserData.ASSEMBLY_ANCHOR_WORLD)) {
            return false;
        }
        final long packed = tag.getLong(TreeAssemblyUserData.ASSEMBLY_ANCHOR_WORLD);
        final int anchorY = BlockPos.of(packed).getY();
        double y;
        try {
            y = sl.logicalPose().position().y();
        } catch (final Throwable t) {
            return false;
        }
        if (!Double.isFinite(y)) {
            return false;
        }
        if (y >= anchorY - tol) {
            return false;
        }
        SyraVoSable.LOGGER.warn(
                "[treephysics] assembly fell more than {} blocks below anchor (poseY={} anchorY={}): "
                        + "force-dissolving assembly={} "
                        + "(Sable static-world collision did not catch it \u2014 hollowed cells or unregistered chunk sections)",
                tol,
                String.format("%.2f", y),
                anchorY,
                sl.getUniqueId());
        try {
            pipeline.resetVelocity(sl);
        } catch (final Throwable ignored) {
        }
        final Pose3d scratch = new Pose3d();
        dissolveOurTreeAssembly(level, sl, container, level.getGameTime(), 0.0, 0.0, pipeline, scratch, true);
        return true;
    }

    /**
     * Backstop: when the assembly's Y is below the level's min build height minus the configured
     * margin, reset its velocity and force-dissolve it.
     *
     * @return true if dissolve was triggered; the caller skips the rest of this tick's processing
     */
    private static boolean forceDissolveIfBelowBuildHeight(
            final ServerLevel level,
            final ServerSubLevel sl,
            final ServerSubLevelContainer container,
            final PhysicsPipeline pipeline) {
        if (!TreePhysicsConfig.FORCE_DISSOLVE_ON_BELOW_BUILD_HEIGHT.get()) {
            return false;
        }
        final double margin = TreePhysicsConfig.BELOW_BUILD_HEIGHT_DISSOLVE_MARGIN.get();
        final double threshold = level.getMinBuildHeight() - margin;

        double y;
        try {
            y = sl.logicalPose().position().y();
        } catch (final Throwable t) {
            return false;
        }
        if (!Double.isFinite(y)) {
            return false;
        }
        if (y >= threshold) {
            return false;
        }

        // assembly is below the build floor: force dissolve
        SyraVoSable.LOGGER.warn(
                "[treephysics] assembly fell below build height ({} < {}): "
                        + "force-dissolving assembly={} "
                        + "(Sable static-world collision did not stop it \u2014 likely chunk-section registration miss)",
                String.format("%.2f", y),
                String.format("%.2f", threshold),
                sl.getUniqueId());

        try {
            pipeline.resetVelocity(sl);
        } catch (final Throwable ignored) {
        }

        // scratch pose for the dissolve call
        final Pose3d scratch =
                new Pose3d();
        dissolveOurTreeAssembly(level, sl, container, level.getGameTime(),
                0.0, 0.0, pipeline, scratch, true);
        return true;
    }


    /**
     * Stores {@code snapshot} as the last known-good pose for this assembly when its velocity
     * stayed under the runaway thresholds. Copy is made into a fresh {@link Pose3d} only
     * when no entry exists yet — otherwise the existing instance is reused via in-place
     * {@link Pose3d#set(Pose3d)}.
     */
    private static void recordLastGoodPose(final ServerSubLevel sl, final Pose3d snapshot) {
        if (!TreePhysicsConfig.RUNAWAY_RESTORE_LAST_GOOD_POSE.get()) return;
        if (!snapshot.position().isFinite()) return;
        LAST_GOOD_POSE.compute(sl.getUniqueId(), (id, prev) -> {
            if (prev == null) {
                return new Pose3d(snapshot);
            }
            prev.set(snapshot);
            return prev;
        });
    }

    /**
     * Looks up the last known-good pose for this assembly and overwrites the drifted pose
     * via {@link PhysicsPipeline#teleport}. If no good pose was ever recorded, only the velocity
     * clamp applies and the assembly stays at its current position.
     */
    private static void restoreLastGoodPose(final PhysicsPipeline pipeline, final ServerSubLevel sl) {
        if (!TreePhysicsConfig.RUNAWAY_RESTORE_LAST_GOOD_POSE.get()) return;
        final Pose3d good = LAST_GOOD_POSE.get(sl.getUniqueId());
        if (good == null) {
            SyraVoSable.LOGGER.warn(
                    "[treephysics] runaway clamp: no last-good pose stored for assembly={}",
                    sl.getUniqueId());
            return;
        }
        try {
            pipeline.teleport(sl, good.position(), good.orientation());
            // log has its own stamp under the velocity warn's throttle interval
            final long now = System.currentTimeMillis();
            final Long last = LAST_RESTORE_WARN_MS.get(sl.getUniqueId());
            if (last == null || now - last > RUNAWAY_WARN_THROTTLE_MS) {
                LAST_RESTORE_WARN_MS.put(sl.getUniqueId(), now);
                SyraVoSable.LOGGER.warn(
                        "[treephysics] runaway clamp: restored assembly={} to last-good pose=({}, {}, {}) (throttled: 1/s per assembly)",
                        sl.getUniqueId(),
                        String.format("%.2f", good.position().x()),
                        String.format("%.2f", good.position().y()),
                        String.format("%.2f", good.position().z()));
            }
        } catch (final Throwable t) {
            SyraVoSable.LOGGER.warn(
                    "[treephysics] runaway pose restore failed assembly={} err={}",
                    sl.getUniqueId(), t.toString());
        }
    }

    /**
     * Resets assembly velocity when it exceeds the runaway caps or is not finite. Returns true when
     * the reset happened so the caller can route to {@link #restoreLastGoodPose}; returns false when
     * within caps or when the reset failed.
     */
    private static boolean clampRunawayVelocity(
        final PhysicsPipeline pipeline,
        final ServerSubLevel sl,
        final double linSpeed,
        final double angSpeed
    ) {
        final double linCap = TreePhysicsConfig.RUNAWAY_VELOCITY_LINEAR_CAP.get();
        final double angCap = TreePhysicsConfig.RUNAWAY_VELOCITY_ANGULAR_CAP.get();
        final boolean linHot = linCap > 0.0 && linSpeed > linCap;
        final boolean angHot = angCap > 0.0 && angSpeed > angCap;
        if (!linHot && !angHot && Double.isFinite(linSpeed) && Double.isFinite(angSpeed)) {
            return false;
        }
        try {
            pipeline.resetVelocity(sl);
        } catch (final Throwable t) {
            SyraVoSable.LOGGER.warn(
                    "runaway velocity clamp failed sl={} linSpeed={} angSpeed={} err={}",
                    sl.getUniqueId(), linSpeed, angSpeed, t.toString());
            return false;
        }
        final long now = System.currentTimeMillis();
        final UUID uid = sl.getUniqueId();
        final Long last = LAST_RUNAWAY_WARN_MS.get(uid);
        if (last == null || now - last > RUNAWAY_WARN_THROTTLE_MS) {
            SyraVoSable.LOGGER.warn(
                    "[treephysics] runaway velocity clamped assembly={} |v|={} (cap {}) |ω|={} (cap {}) (throttled: 1/s per assembly)",
                    uid,
                    String.format("%.3f", linSpeed),
                    String.format("%.3f", linCap),
                    String.format("%.3f", angSpeed),
                    String.format("%.3f", angCap));
            LAST_RUNAWAY_WARN_MS.put(uid, now);
        }
        return true;
    }

    /** Force-dissolves the tree assembly with the given id. Returns the dissolve result, false if not found. */
    public static boolean forceDissolveAssemblyById(final ServerLevel level, final UUID assemblyId) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            TreePhysicsDebug.assembly("forceDissolveAssemblyById ABORT no container assembly={}", assemblyId);
            return false;
        }
        for (final ServerSubLevel sl : container.getAllSubLevels()) {
            if (!sl.getUniqueId().equals(assemblyId)) continue;
            if (!TreeAssemblyUserData.isOurTreePhysicsCluster(sl) || sl.isRemoved()) continue;
            final SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
            final PhysicsPipeline pipeline = physics != null ? physics.getPipeline() : null;
            final Pose3d scratch = new Pose3d();
            final boolean ok = dissolveOurTreeAssembly(
                    level, sl, container, level.getGameTime(),
                    0.0, 0.0, pipeline, scratch, true);
            TreePhysicsDebug.assembly("forceDissolveAssemblyById result={} assembly={} pipelineNonNull={}",
                    ok, assemblyId, pipeline != null);
            return ok;
        }
        TreePhysicsDebug.assembly("forceDissolveAssemblyById MISS assembly={} (no matching ours/non-removed sublevel)",
                assemblyId);
        return false;
    }

    /**
     * Removes every non-removed sub-level on the level whose mass tracker cannot be persisted
     * (see {@link #hasPersistableMass}), so that saving does not fail on them.
     */
    public static void purgeUnpersistableSubLevelsForSave(final ServerLevel level) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        ArrayList<ServerSubLevel> invalid = null;
        for (final ServerSubLevel sl : container.getAllSubLevels()) {
            if (sl.isRemoved() || hasPersistableMass(sl)) continue;
            if (invalid == null) invalid = new ArrayList<>();
            invalid.add(sl);
        }
        if (invalid == null) return;
        for (final ServerSubLevel sl : invalid) {
            removeUnpersistableSubLevel(level, sl);
        }
    }

    /**
     * Removes one sub-level before world save: tree assemblies drop their loot (when the plot is
     * not empty) and are force-removed; other sub-levels are removed from physics and the container.
     */
    public static void removeUnpersistableSubLevel(final ServerLevel level, final ServerSubLevel sl) {
        if (sl == null || sl.isRemoved()) return;
        final UUID uid = sl.getUniqueId();
        final boolean ours = TreeAssemblyUserData.isOurTreePhysicsCluster(sl);
        TreePhysicsDebug.assembly("remove unpersistable sub-level={} ours={} "
                        + "(prevents Sable save NPE)",
                uid, ours);
        // Drop loot before destroying blocks, only when the plot still holds blocks.
        if (ours && !plotIsEmpty(sl)) {
            final SubLevelPhysicsSystem physicsSys = SubLevelPhysicsSystem.get(level);
            final PhysicsPipeline pipe = physicsSys != null ? physicsSys.getPipeline() : null;
            dropPlotLootAtPose(level, sl, pipe);
        }
        if (ours) {
            forceRemoveTreeAssembly(level, sl);
        } else {
            forceRemoveEmptySubLevel(level, sl);
        }
    }

    /**
     * Checks whether all plot blocks are air. Oversized plots and lookup failures report not empty.
     */
    private static boolean plotIsEmpty(final ServerSubLevel sl) {
        try {
            final LevelPlot plot = sl.getPlot();
            final BoundingBox3ic bb = plot.getBoundingBox();
            // Oversized plots are not scanned and count as not empty
            if (bb.maxX() - bb.minX() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
                    || bb.maxZ() - bb.minZ() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
                    || bb.maxY() - bb.minY() > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_Y) return false;
            final EmbeddedPlotLevelAccessor plotWorld = plot.getEmbeddedLevelAccessor();
            final BlockPos plotCenter = plot.getCenterBlock();
            final BlockPos.MutableBlockPos local =
                    new BlockPos.MutableBlockPos();
            for (int x = bb.minX(); x <= bb.maxX(); x++) {
                for (int y = bb.minY(); y <= bb.maxY(); y++) {
                    for (int z = bb.minZ(); z <= bb.maxZ(); z++) {
                        TreePlotMath.mutPlotLocalFromWorld(local, x, y, z, plotCenter);
                        if (!plotWorld.getBlockState(local).isAir()) return false;
                    }
                }
            }
            return true;
        } catch (final Throwable t) {
            return false;
        }
    }

    /** Force-removes every {@code ours && !removed} sub-level on the level (called at server stop). */
    static void purgeAllOurTreeAssemblies(final ServerLevel level) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        final ArrayList<ServerSubLevel> ours = new ArrayList<>();
        for (final ServerSubLevel sl : container.getAllSubLevels()) {
            if (TreeAssemblyUserData.isOurTreePhysicsCluster(sl) && !sl.isRemoved()) {
                ours.add(sl);
            }
        }
        for (final ServerSubLevel sl : ours) {
            forceRemoveTreeAssembly(level, sl);
        }
    }

    /** Whether the sub-level's mass tracker exists, has a center of mass and a positive mass. */
    public static boolean hasPersistableMass(final ServerSubLevel sl) {
        try {
            final MassTracker mt = sl.getSelfMassTracker();
            if (mt == null) return false;
            if (mt.getCenterOfMass() == null) return false;
            return mt.getMass() > 0.0;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Completely removes a tree assembly sub-level: destroys the plot blocks, removes the sub-level
     * from the Sable container and clears per-assembly state. Drops no loot and does not mark
     * dissolve in progress.
     */
    public static void forceRemoveTreeAssembly(final ServerLevel level, final ServerSubLevel sl) {
        if (sl == null || sl.isRemoved()) return;
        final UUID uid = sl.getUniqueId();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        try {
            sl.getPlot().destroyAllBlocks();
        } catch (final Throwable ignored) {
        }
        if (container != null) {
            try {
                container.removeSubLevel(sl, SubLevelRemovalReason.REMOVED);
            } catch (final Throwable t) {
                SyraVoSable.LOGGER.warn(
                        "forceRemoveTreeAssembly removeSubLevel failed assembly={} err={}",
                        uid, t.toString());
            }
        }
        clearAssemblyHooks(uid);
    }

    /**
     * Removes a sub-level that is not ours: first from the physics pipeline via
     * {@link PhysicsPipeline#remove}, then from the container via
     * {@link ServerSubLevelContainer#removeSubLevel}.
     */
    private static void forceRemoveEmptySubLevel(final ServerLevel level, final ServerSubLevel sl) {
        if (sl == null || sl.isRemoved()) return;
        final SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
        if (physics != null) {
            try {
                physics.getPipeline().remove(sl);
            } catch (final Throwable ignored) {
            }
        }
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            try {
                container.removeSubLevel(sl, SubLevelRemovalReason.REMOVED);
            } catch (final Throwable t) {
                SyraVoSable.LOGGER.warn(
                        "forceRemoveEmptySubLevel failed sub-level={} err={}",
                        sl.getUniqueId(), t.toString());
            }
        }
    }

    /** Clear every per-assembly transient state entry. Used on force-remove and on the dissolve fallback. */
    private static void clearAssemblyHooks(final UUID uid) {
        TreeAssemblyPlayerCap.onAssemblyDestroyed(uid);
        TreeAssemblyWorldRestore.clearProgress(uid);
        LAST_GOOD_POSE.remove(uid);
        OUT_OF_RANGE_SINCE.remove(uid);
        LAST_RUNAWAY_WARN_MS.remove(uid);
        LAST_RESTORE_WARN_MS.remove(uid);
        TreeChopVelocityGateManager.clearGateForAssembly(uid);
        TreeAssemblyStrandBreaker.clearShatterJob(uid);
    }

    /**
     * Hand-off once an assembly's voxel-break has completed: force-removes the sub-level.
     */
    public static void finalizeAfterVoxelBreak(final ServerLevel level, final ServerSubLevel sl) {
        forceRemoveTreeAssembly(level, sl);
    }

    /**
     * Executes assembly dissolve: when due (or forced), marks dissolve in progress and schedules a
     * harvest on {@link TreeAssemblyVoxelBreakQueue}. If scheduling fails, falls back to destroying
     * the plot blocks and removing the sub-level via {@link ServerSubLevelContainer#removeSubLevel}.
     * Returns true when dissolve was scheduled, already in progress, or the fallback succeeded.
     */
    private static boolean dissolveOurTreeAssembly(
        final ServerLevel level,
        final ServerSubLevel sl,
        final ServerSubLevelContainer container,
        final long gameTime,
        final double linearSpeedMetersPerSecond,
        final double angularSpeedRadPerSecond,
        final PhysicsPipeline pipeline,
        final Pose3d poseScratch,
        /*
         * Bypasses the natural-decay switch and the delay / speed / player guard gates.
         * The created-tick tag is still required.
         */
        final boolean forcedEviction
    ) {
        if (!forcedEviction && !TreePhysicsConfig.TREE_ASSEMBLY_NATURAL_DECAY_ENABLED.get()) {
            TreePhysicsDebug.assembly("dissolve SKIP natural decay disabled assembly={}",
                    sl.getUniqueId());
            return false;
        }
        final CompoundTag tag = sl.getUserDataTag();
        if (tag == null || !tag.contains(TreeAssemblyUserData.ASSEMBLY_CREATED_GAME_TIME)) {
            TreePhysicsDebug.assembly("dissolve SKIP no created-tick tag assembly={} forced={}",
                    sl.getUniqueId(), forcedEviction);
            return false;
        }
        final long created = tag.getLong(TreeAssemblyUserData.ASSEMBLY_CREATED_GAME_TIME);
        final long age = gameTime - created;
        if (age < 0L) {
            return false;
        }
        // Past the configured max lifetime, the gates below are skipped.
        final boolean forceMaxLifetime = age >= TreePhysicsConfig.TREE_ASSEMBLY_DECAY_MAX_LIFETIME_TICKS.get();
        if (!forcedEviction && !forceMaxLifetime) {
            if (age < TreePhysicsConfig.TREE_ASSEMBLY_DECAY_DELAY_TICKS.get()) {
                return false;
            }
            if (linearSpeedMetersPerSecond > TreePhysicsConfig.TREE_ASSEMBLY_DECAY_MAX_LINEAR_SPEED_MS.get()) {
                return false;
            }
            if (angularSpeedRadPerSecond > TreePhysicsConfig.TREE_ASSEMBLY_DECAY_MAX_ANGULAR_SPEED_RADS.get()) {
                return false;
            }

            // Player guard: postpone dissolve while any player is within the configured radius, and
            // until no player has been in range for the configured idle window.
            if (TreePhysicsConfig.TREE_ASSEMBLY_DECAY_PLAYER_GUARD_ENABLED.get()) {
                final double guardRadius = TreePhysicsConfig.TREE_ASSEMBLY_DECAY_PLAYER_GUARD_RADIUS.get();
                final double guardR2 = guardRadius * guardRadius;
                Vector3dc posVec;
                try {
                    posVec = sl.logicalPose().position();
                } catch (final Throwable t) {
                    posVec = null;
                }
                if (posVec != null) {
                    double nearestD2 = Double.MAX_VALUE;
                    for (final ServerPlayer p : level.players()) {
                        final double dx = p.getX() - posVec.x();
                        final double dy = p.getY() - posVec.y();
                        final double dz = p.getZ() - posVec.z();
                        final double d2 = dx * dx + dy * dy + dz * dz;
                        if (d2 < nearestD2) nearestD2 = d2;
                    }
                    if (nearestD2 <= guardR2) {
                        // Player inside radius: reset idle clock and postpone dissolve this tick.
                        OUT_OF_RANGE_SINCE.remove(uidOf(sl));
                        TreePhysicsDebug.assembly("dissolve POSTPONE: player within guard radius "
                                        + "assembly={} d={} radius={}",
                                sl.getUniqueId(), String.format("%.2f", Math.sqrt(nearestD2)), guardRadius);
                        return false;
                    }
                    final long idleTicks = TreePhysicsConfig.TREE_ASSEMBLY_DECAY_PLAYER_GUARD_IDLE_TICKS.get();
                    final Long since = OUT_OF_RANGE_SINCE.get(uidOf(sl));
                    if (since == null) {
                        OUT_OF_RANGE_SINCE.put(uidOf(sl), gameTime);
                        return false;
                    }
                    if (gameTime - since < idleTicks) {
                        TreePhysicsDebug.assembly("dissolve POSTPONE: no player in range only {} "
                                        + "ticks (need {}) assembly={}",
                                (gameTime - since), idleTicks, sl.getUniqueId());
                        return false;
                    }
                    // idle window satisfied — fall through to dissolve.
                }
                // posVec == null: pose lookup failed, fall through.
            }
        }

        final UUID uid = sl.getUniqueId();
        if (TreeAssemblyUserData.isDissolveInProgress(sl)) {
            return true;
        }
        TreePhysicsDebug.assembly(
                "tree assembly dissolve subLevel={} forcedEviction={} forcedByMaxLifetime={} ageTicks={} "
                        + "-> scheduling voxel-break dissolve",
                uid, forcedEviction, forceMaxLifetime, age);
        try {
            final UUID ownerId =
                    TreeAssemblyUserData.getAssemblyOwnerPlayer(sl);
            TreeAssemblyUserData
                    .markDissolveInProgress(sl);
            TreeAssemblyVoxelBreakQueue
                    .scheduleHarvest(level, sl, ownerId, level.dimension());
        } catch (final Throwable t) {
            // Fallback: if scheduling fails, destroy the plot blocks and remove the sub-level directly.
            SyraVoSable.LOGGER.warn(
                    "Tree assembly dissolve schedule failed for sub-level {}: {} \u2014 "
                            + "falling back to direct destroyAllBlocks",
                    uid, t.toString());
            try {
                sl.getPlot().destroyAllBlocks();
                container.removeSubLevel(sl, SubLevelRemovalReason.REMOVED);
            } catch (final Throwable t2) {
                SyraVoSable.LOGGER.warn(
                        "Tree assembly fallback dissolve failed for sub-level {}: {}",
                        uid, t2.toString());
                return false;
            }
            // The sub-level was removed directly, so clear its per-assembly state here.
            clearAssemblyHooks(uid);
        }
        return true;
    }

}
