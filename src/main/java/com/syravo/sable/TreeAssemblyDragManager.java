/*
 * Lets a player grab a tree physics sub-level by shift-right-clicking one of its tree blocks, then
 * hauls it toward a point in front of their eye until the drag ends. The shared state is a static
 * map from player UUID to DragSession, read and changed without locking. onRightClickBlock toggles
 * entries through tryStart and release. onServerTickPost checks every session once per server tick
 * and ends those that are invalid or out of range. onSablePhysicsTick replaces each live session's
 * free constraint on every physics step.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * "Grab and haul" tree dragging via Sable free constraints.
 *
 * <ul>
 *   <li>A shift right-click with the main hand on a tree-material block of one of our tree physics
 *       sub-levels starts a drag. We capture the plot-coord anchor of the clicked block.
 *   <li>Every physics tick a {@code FreeConstraint} is rebuilt that pulls the anchor toward a point
 *       in front of the player's eye, driven by linear and angular motors.
 *   <li>The drag ends when the player toggles again, leaves, dies, changes dimension, the sub-level
 *       disappears, or the anchor gets beyond the configured break range.
 * </ul>
 */
public final class TreeAssemblyDragManager {

    /**
     * Per-player drag state: the target sub-level's unique id, the dimension it started in, the
     * grab point in plot coordinates, and the current constraint handle. The handle is null until
     * the first physics step builds one, and again after removal or a failed rebuild.
     */
    private static final class DragSession {
        final UUID assemblyId;
        final String dimensionId;
        final Vector3d plotAnchor = new Vector3d();
        FreeConstraintHandle constraint = null;
        DragSession(UUID assemblyId, String dimensionId) {
            this.assemblyId = assemblyId;
            this.dimensionId = dimensionId;
        }
    }

    /**
     * Keyed by player UUID, so a player has at most one session at a time; put replaces any
     * previous entry.
     */
    private static final Map<UUID, DragSession> BY_PLAYER = new HashMap<>();

    private TreeAssemblyDragManager() {}

    /**
     * True as soon as tryStart stores a session, even before any constraint exists.
     */
    public static boolean isDragging(UUID playerId) {
        return BY_PLAYER.containsKey(playerId);
    }

    /**
     * Identity of the movement-speed debuff applied to the dragging player, so it can be stripped on
     * release without tracking the modifier instance.
     */
    private static final ResourceLocation DRAG_SLOW_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("draggeds_treechopper", "drag_haul_slow");

    /**
     * The session is removed first, and the speed modifier is stripped whether or not a session
     * existed, so calling this for a non-dragging player still clears a leftover debuff; the
     * constraint removal and logging run only when a session was found.
     */
    public static void release(ServerPlayer player) {
        DragSession s = BY_PLAYER.remove(player.getUUID());
        removeSlowModifier(player);
        if (s == null) return;
        removeConstraint(s);
        if (TreePhysicsConfig.DEBUG_LOG_TREE_DRAG.get()) {
            SyraVoSable.LOGGER.info("[treephysics:drag] release player={} assembly={}",
                    player.getUUID(), s.assemblyId);
        }
    }

    /**
     * Safe to call repeatedly: a null handle is a no-op, and any exception from remove is
     * swallowed so the handle is still cleared.
     */
    private static void removeConstraint(DragSession s) {
        if (s.constraint == null) return;
        try {
            s.constraint.remove();
        } catch (Throwable ignored) {
        }
        s.constraint = null;
    }

    /**
     * The existing modifier with the same id is removed first, so repeated calls never stack it.
     * -abs forces the configured amount negative, so 0.3 and -0.3 both give -0.3. With
     * ADD_MULTIPLIED_TOTAL the final speed is multiplied by 1 + (-0.3) = 0.7. The modifier is
     * transient, so it is not saved with the player.
     */
    private static void applySlowModifier(ServerPlayer player) {
        if (!TreePhysicsConfig.TREE_DRAG_HAUL_PLAYER_SLOW_ENABLED.get()) return;
        AttributeInstance inst = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return;
        inst.removeModifier(DRAG_SLOW_MODIFIER_ID);
        double slow = -Math.abs(TreePhysicsConfig.TREE_DRAG_HAUL_PLAYER_SLOW_AMOUNT.get());
        inst.addTransientModifier(new AttributeModifier(
                DRAG_SLOW_MODIFIER_ID,
                slow,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Removes by id only, so it is a no-op when the debuff was never applied or the feature is
     * disabled.
     */
    private static void removeSlowModifier(ServerPlayer player) {
        AttributeInstance inst = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return;
        inst.removeModifier(DRAG_SLOW_MODIFIER_ID);
    }

    /**
     * Attempt to start a drag on one of our tree physics sub-levels. Returns true when a session was
     * created.
     */
    public static boolean tryStart(ServerPlayer player, ServerLevel level, BlockPos clickWorldPos, ServerSubLevel sl) {
        if (!TreePhysicsConfig.TREE_DRAG_ENABLED.get()) return false;
        if (!TreeAssemblyUserData.isOurTreePhysicsCluster(sl)) return false;

        // The pipeline and rigid body are only checked for existence here; the actual constraint
        // is created on the next physics step.
        SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
        PhysicsPipeline pipeline = physics != null ? physics.getPipeline() : null;
        if (pipeline == null) return false;

        RigidBodyHandle handle = RigidBodyHandle.of(sl);
        if (handle == null || !handle.isValid()) return false;

        // The dimension is stored as a string so both tick handlers can compare it with the
        // player's current level.
        DragSession session = new DragSession(sl.getUniqueId(), level.dimension().location().toString());
        // plotAnchor is the center of the clicked block in the sub-level's plot coordinates.
        session.plotAnchor.set(
                clickWorldPos.getX() + 0.5,
                clickWorldPos.getY() + 0.5,
                clickWorldPos.getZ() + 0.5);
        // Any existing session for this player is replaced by the new one.
        BY_PLAYER.put(player.getUUID(), session);
        applySlowModifier(player);
        if (TreePhysicsConfig.DEBUG_LOG_TREE_DRAG.get()) {
            SyraVoSable.LOGGER.info(
                    "[treephysics:drag] start player={} assembly={} plotAnchor=({}, {}, {})",
                    player.getUUID(), session.assemblyId,
                    session.plotAnchor.x, session.plotAnchor.y, session.plotAnchor.z);
        }
        return true;
    }

    /**
     * Per-server-tick validation of drag sessions: ends sessions whose player, dimension or sub-level
     * is no longer valid, or whose anchor has moved beyond the break range from the player's eye.
     */
    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        // Cheap exit on ticks when nobody is dragging.
        if (BY_PLAYER.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // Compares squared distances to avoid a square root: a break range of 8 gives 64, so an
        // anchor 9 blocks from the eye (81) ends the drag.
        double rangeBreak = TreePhysicsConfig.TREE_DRAG_BREAK_RANGE.get();
        double rangeBreakSq = rangeBreak * rangeBreak;
        // An explicit iterator is used so it.remove can drop entries during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, DragSession>> it = BY_PLAYER.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, DragSession> e = it.next();
            DragSession s = e.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // For a player no longer in the player list, only the constraint is removed; there is
            // no player entity to strip the speed modifier from.
            if (player == null) {
                removeConstraint(s);
                it.remove();
                continue;
            }
            if (player.isRemoved() || !player.isAlive()) {
                endSession(player, s);
                it.remove();
                continue;
            }
            ServerLevel level = player.serverLevel();
            // Changing dimension ends the drag, since the sub-level lives in the original level.
            if (!level.dimension().location().toString().equals(s.dimensionId)) {
                endSession(player, s);
                it.remove();
                continue;
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                endSession(player, s);
                it.remove();
                continue;
            }
            ServerSubLevel sl = findSubLevel(container, s.assemblyId);
            if (sl == null || sl.isRemoved() || !TreeAssemblyUserData.isOurTreePhysicsCluster(sl)) {
                endSession(player, s);
                it.remove();
                continue;
            }

            // Anchor position in world space.
            double bx;
            double by;
            double bz;
            // If converting the anchor to world space throws, the session is kept unchanged and
            // checked again next tick.
            try {
                Vector3d worldAnchor = new Vector3d(s.plotAnchor.x, s.plotAnchor.y, s.plotAnchor.z);
                // Converts the plot-space anchor in place into world coordinates using the
                // sub-level's current pose.
                sl.logicalPose().transformPosition(worldAnchor);
                bx = worldAnchor.x;
                by = worldAnchor.y;
                bz = worldAnchor.z;
            } catch (Throwable t) {
                continue;
            }
            Vec3 eye = player.getEyePosition();
            double dx = bx - eye.x;
            double dy = by - eye.y;
            double dz = bz - eye.z;
            double distSq = dx * dx + dy * dy + dz * dz;
            // Only the range check here ends a session that otherwise passed every validity test.
            if (distSq > rangeBreakSq) {
                if (TreePhysicsConfig.DEBUG_LOG_TREE_DRAG.get()) {
                    SyraVoSable.LOGGER.info(
                            "[treephysics:drag] range break player={} assembly={} dist={} (limit={}) anchorWorld=({}, {}, {}) eye=({}, {}, {})",
                            e.getKey(), s.assemblyId,
                            String.format("%.2f", Math.sqrt(distSq)),
                            String.format("%.2f", rangeBreak),
                            String.format("%.2f", bx),
                            String.format("%.2f", by),
                            String.format("%.2f", bz),
                            String.format("%.2f", eye.x),
                            String.format("%.2f", eye.y),
                            String.format("%.2f", eye.z));
                }
                endSession(player, s);
                it.remove();
            }
        }
    }

    /**
     * Does not touch the map; each caller removes the entry through its iterator right after.
     */
    private static void endSession(ServerPlayer player, DragSession s) {
        removeSlowModifier(player);
        removeConstraint(s);
    }

    /**
     * Per-physics-step drag maintenance. Rebuilds a Sable free constraint pinning the cluster's
     * plot anchor to a point {@code TREE_DRAG_ANCHOR_DISTANCE} in front of the player's eye, with
     * motors on all linear and angular axes.
     */
    public static void onSablePhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        // Cheap exit when no drags are active, before any config or level lookups.
        if (BY_PLAYER.isEmpty()) return;
        if (!TreePhysicsConfig.ENABLED.get() || !TreePhysicsConfig.TREE_DRAG_ENABLED.get()) return;

        ServerLevel level = physicsSystem.getLevel();
        PhysicsPipeline pipeline = physicsSystem.getPipeline();
        if (pipeline == null) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;

        final double linStiff = TreePhysicsConfig.TREE_DRAG_LINEAR_STIFFNESS.get();
        final double linDamp = TreePhysicsConfig.TREE_DRAG_LINEAR_DAMPING.get();
        final double angStiff = TreePhysicsConfig.TREE_DRAG_ANGULAR_STIFFNESS.get();
        final double angDamp = TreePhysicsConfig.TREE_DRAG_ANGULAR_DAMPING.get();
        final double maxForce = TreePhysicsConfig.TREE_DRAG_MAX_FORCE.get();

        // Sessions are never removed here. A skipped session keeps whatever constraint it already
        // had until onServerTickPost ends it.
        for (Map.Entry<UUID, DragSession> e : BY_PLAYER.entrySet()) {
            DragSession s = e.getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(e.getKey());
            if (player == null || player.isRemoved() || !player.isAlive()) continue;
            // Only sessions started in this physics system's level are driven by this call.
            if (!level.dimension().location().toString().equals(s.dimensionId)) continue;

            ServerSubLevel sl = findSubLevel(container, s.assemblyId);
            if (sl == null || sl.isRemoved()) continue;
            if (!TreeAssemblyUserData.isOurTreePhysicsCluster(sl)) continue;
            RigidBodyHandle handle = RigidBodyHandle.of(sl);
            if (handle == null || !handle.isValid()) continue;

            // Wakes the body so a resting sub-level responds to the new constraint; failures are
            // ignored.
            try { pipeline.wakeUp(sl); } catch (Throwable ignored) {}

            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            // The goal lies along the look vector: eye (0, 64, 0), look (1, 0, 0) and distance 3
            // give (3, 64, 0).
            double anchorDist = TreePhysicsConfig.TREE_DRAG_ANCHOR_DISTANCE.get();
            Vector3d constraintGoal = new Vector3d(
                    eye.x + look.x * anchorDist,
                    eye.y + look.y * anchorDist,
                    eye.z + look.z * anchorDist);
            // Copied so the constraint configuration never shares the session's anchor vector.
            Vector3d constraintPosition = new Vector3d(
                    s.plotAnchor.x, s.plotAnchor.y, s.plotAnchor.z);

            // The old constraint is removed before a new one is added, so each session owns at
            // most one constraint at a time.
            if (s.constraint != null) {
                try { s.constraint.remove(); } catch (Throwable ignored) {}
                s.constraint = null;
            }
            try {
                // Goal is in world space and position is the anchor in the sub-level's plot space;
                // the rotation is identity.
                FreeConstraintConfiguration cfg =
                        new FreeConstraintConfiguration(
                                constraintGoal,
                                constraintPosition,
                                new Quaterniond());
                s.constraint = (FreeConstraintHandle)
                        pipeline.addConstraint(null, sl, cfg);
            } catch (Throwable t) {
                SyraVoSable.LOGGER.warn(
                        "[treephysics:drag] physicsTick addConstraint threw player={} err={}",
                        e.getKey(), t.toString());
                // On failure the handle stays null, so the next physics step tries again from
                // scratch.
                continue;
            }
            if (s.constraint == null) continue;
            // Every linear and angular axis gets a motor with target 0.0 and the configured
            // stiffness and damping, each capped at maxForce.
            try {
                for (ConstraintJointAxis axis : ConstraintJointAxis.LINEAR) {
                    s.constraint.setMotor(axis, 0.0, linStiff, linDamp, true, maxForce);
                }
                for (ConstraintJointAxis axis : ConstraintJointAxis.ANGULAR) {
                    s.constraint.setMotor(axis, 0.0, angStiff, angDamp, true, maxForce);
                }
            } catch (Throwable t) {
                // If motor setup fails, the constraint already added is kept.
                SyraVoSable.LOGGER.warn(
                        "[treephysics:drag] physicsTick setMotor threw player={} err={}",
                        e.getKey(), t.toString());
            }
        }
    }

    /**
     * Clears all drag sessions and debounce state.
     */
    public static void clearAll() {
        // Only forgets state; existing constraints and speed modifiers are not removed here.
        BY_PLAYER.clear();
        LAST_TOGGLE_MS.clear();
    }

    /**
     * Per-player time of the last drag toggle, used to debounce repeated right-clicks.
     */
    private static final Map<UUID, Long> LAST_TOGGLE_MS = new HashMap<>();
    /**
     * At most one toggle per player every 250 ms.
     */
    private static final long TOGGLE_DEBOUNCE_MS = 250L;

    /**
     * Handles the shift-right-click gesture, which both starts and releases a drag.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!TreePhysicsConfig.ENABLED.get()) return;
        if (!TreePhysicsConfig.TREE_DRAG_ENABLED.get()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only main-hand shift-click on a block is the grab/release gesture.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!player.isShiftKeyDown()) return;
        // Swallow clicks that arrive within the debounce window of the last toggle.
        long now = System.currentTimeMillis();
        Long last = LAST_TOGGLE_MS.get(player.getUUID());
        // With a last toggle at t=1000, a click at 1200 (200 < 250) is cancelled and ignored,
        // while a click at 1300 proceeds.
        if (last != null && now - last < TOGGLE_DEBOUNCE_MS) {
            event.setCanceled(true);
            return;
        }
        // Releasing does not depend on what was clicked: any qualifying shift-click ends an active
        // drag.
        if (isDragging(player.getUUID())) {
            release(player);
            LAST_TOGGLE_MS.put(player.getUUID(), now);
            event.setCanceled(true);
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        // Only blocks inside a sable sub-level can start a drag.
        if (!(Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel ssl)) return;
        if (!TreeAssemblyUserData.isOurTreePhysicsCluster(ssl)) return;
        // Read the clicked block through the tree-physics query rather than the raw level state.
        BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, pos);
        // Air and non-tree blocks do not start a drag.
        if (st.isAir() || !TreeClusterPhysics.isTreeMaterial(st)) return;

        // The debounce time is recorded and the event cancelled only when a drag actually starts;
        // a failed start leaves normal block interaction alone.
        if (tryStart(player, level, pos, ssl)) {
            LAST_TOGGLE_MS.put(player.getUUID(), now);
            event.setCanceled(true);
        }
    }

    /**
     * Linear scan over every sub-level in the container. It is called per session on each server
     * tick and each physics step, and returns null when the id is gone.
     */
    private static ServerSubLevel findSubLevel(ServerSubLevelContainer container, UUID id) {
        for (ServerSubLevel sl : container.getAllSubLevels()) {
            if (sl.getUniqueId().equals(id)) return sl;
        }
        return null;
    }

}
