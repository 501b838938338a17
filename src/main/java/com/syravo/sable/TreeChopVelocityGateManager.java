/*
 * Keeps one "velocity gate" per player for a tree felled as a Sable physics sub-level.
 * registerGate stores the assembly id, a column footprint, the fell origin and the start time.
 * tickServer then samples the rigid body each call and counts consecutive at-rest samples after a
 * warmup; once the count reaches the configured stable ticks, the gate is ready. While a gate is
 * unready, the break listener cancels structural tree-block breaks in the assembly or footprint,
 * and the query methods let chopping code suppress work or redirect to the footprint's pillar.
 * tryClaimReadyGate consumes a ready gate. Gates are immutable records swapped with
 * compare-and-set map calls.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import ht.treechop.api.TreeData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.joml.Vector3d;

public final class TreeChopVelocityGateManager {

        /**
         * Keyed by player UUID, so registering again replaces the previous gate. Entries leave on
         * claim, clearGate, assembly clear, clearAllGates, or when tickServer finds the sub-level
         * gone.
         */
        private static final ConcurrentHashMap<UUID, Gate> BY_PLAYER = new ConcurrentHashMap<>();
        /**
         * Reused per thread so velocity reads do not allocate; a vector's contents are only valid
         * until the next read on the same thread.
         */
        private static final ThreadLocal<Vector3d> VEL_SCRATCH = ThreadLocal.withInitial(Vector3d::new);
        private static final ThreadLocal<Vector3d> ANG_SCRATCH = ThreadLocal.withInitial(Vector3d::new);

        /**
         * A footprint column runs from two blocks below its lowest target to 32 above its highest,
         * clamped to build height.
         */
        private static final int FOOTPRINT_EXTRA_BELOW = 2;
        private static final int FOOTPRINT_EXTRA_ABOVE = 32;

        /**
         * Ignore sampled "rest" snapshots for a few ticks after the gate is registered before the gate counts stable.
         */
        private static final int GATE_REST_COUNT_WARMUP_TICKS = 5;

        private TreeChopVelocityGateManager() {
        }

        /**
         * stableTicks is the run of consecutive at-rest samples and ready is recomputed from it on
         * each sample. notifiedReady keeps the READY log from repeating. The record is never
         * mutated; tickServer builds a new one each sample.
         */
        private record Gate(
                ResourceKey<Level> dimension,
                UUID subLevelId,
                Set<BlockPos> structuralFootprint,
                BlockPos fellOrigin,
                long registeredGameTime,
                int stableTicks,
                boolean ready,
                boolean notifiedReady
        ) {
        }

        static void clearAllGates() {
                BY_PLAYER.clear();
        }

        static void tickServer(MinecraftServer server) {
                // Both the master switch and the gate switch must be on, or no gate advances or
                // expires.
                if (!TreePhysicsConfig.ENABLED.get() || !TreePhysicsConfig.TREECHOP_VELOCITY_GATE_FELL_ENABLED.get()) {
                        return;
                }
                double rest = TreePhysicsConfig.TREECHOP_VELOCITY_GATE_REST_LINEAR_SPEED.get();
                double restAngular = TreePhysicsConfig.TREECHOP_VELOCITY_GATE_REST_ANGULAR_SPEED.get();
                int needStable = TreePhysicsConfig.TREECHOP_VELOCITY_GATE_STABLE_TICKS.get();
                // The sample interval only throttles debug logging and does not affect readiness.
                int sampleInterval = TreePhysicsDebug.velocityGateSampleInterval();
                for (ServerLevel level : server.getAllLevels()) {
                        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                        if (container == null) {
                                continue;
                        }
                        // Snapshot so we can safely replace/remove map entries during iteration (ready gates stay until claim or clear).
                        List<Map.Entry<UUID, Gate>> snapshot = new ArrayList<>(BY_PLAYER.entrySet());
                        // The snapshot is taken per level, and gates from other dimensions are
                        // skipped, so each gate is sampled once per call.
                        for (Map.Entry<UUID, Gate> e : snapshot) {
                                Gate g = e.getValue();
                                if (!g.dimension.equals(level.dimension())) {
                                        continue;
                                }
                                // The sub-level is found by a linear scan over the container,
                                // comparing unique ids.
                                ServerSubLevel sl = findSubLevel(container, g.subLevelId);
                                if (sl == null || sl.isRemoved() || !TreeAssemblyUserData.isOurTreePhysicsCluster(sl)) {
                                        TreePhysicsDebug.velocityGate(
                                                "gate removed: sub-level missing/removed/untagged player={} assembly={} slNull={} slRemoved={} ours={}",
                                                e.getKey(),
                                                g.subLevelId,
                                                sl == null,
                                                sl != null && sl.isRemoved(),
                                                sl != null && TreeAssemblyUserData.isOurTreePhysicsCluster(sl));
                                        // Two-argument remove deletes only if the entry is still
                                        // this gate, so a gate registered for the player meanwhile
                                        // survives.
                                        BY_PLAYER.remove(e.getKey(), g);
                                        continue;
                                }
                                long now = level.getGameTime();
                                // Age is measured in the level's game time since registration.
                                long ageTicks = now - g.registeredGameTime;
                                GateSampleSnapshot snap = sampleRigidBodyState(sl);
                                double speed = snap.linearSpeed();
                                int stable = g.stableTicks;
                                boolean pastWarmup = ageTicks >= GATE_REST_COUNT_WARMUP_TICKS;
                                // A NaN speed, from a missing or invalid rigid body, fails the <=
                                // test, so such samples never count as rest. A restAngular of zero
                                // or less skips the angular test.
                                boolean atRest = speed <= rest
                                                && (restAngular <= 0 || snap.angularSpeed() <= restAngular);
                                // Worked example, sampled every tick with needStable 20 and the
                                // body always at rest: ages 0 to 4 keep stable at 0, age 5 gives
                                // 1, and age 24 reaches 20 and turns ready. Any moving sample
                                // resets the count.
                                if (!pastWarmup) {
                                        stable = 0;
                                } else if (atRest) {
                                        stable++;
                                } else {
                                        stable = 0;
                                }
                                // Because ready is recomputed, a ready gate whose body moves again
                                // becomes unready. A needStable of 0 makes the gate ready on the
                                // first sample, even during warmup.
                                boolean ready = stable >= needStable;
                                boolean notifiedReady = g.notifiedReady;
                                if (ready && !notifiedReady) {
                                        notifiedReady = true;
                                        TreePhysicsDebug.velocityGate(
                                                        "gate READY player={} assembly={} ageTicks={} stable={}/{} restThreshold={} lastSpeed={} mass={} "
                                                                        + "rbValid={} pose=({}, {}, {})",
                                                        e.getKey(),
                                                        g.subLevelId,
                                                        ageTicks,
                                                        stable,
                                                        needStable,
                                                        fmt(rest),
                                                        fmt(speed),
                                                        fmt(snap.mass()),
                                                        snap.rigidBodyValid(),
                                                        fmt(snap.posX()),
                                                        fmt(snap.posY()),
                                                        fmt(snap.posZ()));
                                }
                                // The sampleInterval > 0 test keeps the modulo from dividing by
                                // zero; logging happens only while unready, at ages that are
                                // multiples of the interval.
                                if (TreePhysicsDebug.isVelocityGate()
                                                && !ready
                                                && sampleInterval > 0
                                                && ageTicks % sampleInterval == 0L) {
                                        TreePhysicsDebug.velocityGate(
                                                        "gate tick player={} assembly={} age={} |v|={} |\u03c9|={} mass={} rbValid={} pose=({}, {}, {}) "
                                                                        + "plotVol={} atRest={} stable={}/{} pastWarmup={}",
                                                        e.getKey(),
                                                        g.subLevelId,
                                                        ageTicks,
                                                        fmt(speed),
                                                        fmt(snap.angularSpeed()),
                                                        fmt(snap.mass()),
                                                        snap.rigidBodyValid(),
                                                        fmt(snap.posX()),
                                                        fmt(snap.posY()),
                                                        fmt(snap.posZ()),
                                                        snap.plotVolumeBlocks(),
                                                        atRest,
                                                        stable,
                                                        needStable,
                                                        pastWarmup);
                                }
                                Gate next = new Gate(
                                                g.dimension,
                                                g.subLevelId,
                                                g.structuralFootprint,
                                                g.fellOrigin,
                                                g.registeredGameTime,
                                                stable,
                                                ready,
                                                notifiedReady);
                                // Three-argument replace writes only if the entry is still g, so
                                // an update is dropped when the gate was claimed, cleared or
                                // re-registered during this pass.
                                BY_PLAYER.replace(e.getKey(), g, next);
                        }
                }
        }

        private static String fmt(double v) {
                // Infinities as well as NaN print as "NaN".
                if (!Double.isFinite(v)) {
                        return "NaN";
                }
                return String.format("%.3f", v);
        }

        private record GateSampleSnapshot(
                        boolean rigidBodyValid,
                        double linearSpeed,
                        double angularSpeed,
                        double mass,
                        double posX,
                        double posY,
                        double posZ,
                        long plotVolumeBlocks
        ) {
        }

        /**
         * Every value degrades instead of throwing. Speeds are NaN without a valid handle or when
         * a vector is non-finite, and mass is NaN when the tracker is missing, invalid or throws.
         * Volume is 0 when the bounding box read throws.
         */
        private static GateSampleSnapshot sampleRigidBodyState(ServerSubLevel sl) {
                RigidBodyHandle h = RigidBodyHandle.of(sl);
                boolean valid = h != null && h.isValid();
                double lin = Double.NaN;
                double ang = Double.NaN;
                if (valid) {
                        Vector3d v = VEL_SCRATCH.get();
                        h.getLinearVelocity(v);
                        lin = v.isFinite() ? v.length() : Double.NaN;
                        Vector3d w = ANG_SCRATCH.get();
                        h.getAngularVelocity(w);
                        ang = w.isFinite() ? w.length() : Double.NaN;
                }
                double mass = Double.NaN;
                try {
                        MassData mt = sl.getMassTracker();
                        if (mt != null && !mt.isInvalid()) {
                                mass = mt.getMass();
                        }
                } catch (Throwable ignored) {
                }
                Pose3d pose = sl.logicalPose();
                double px = pose.position().x();
                double py = pose.position().y();
                double pz = pose.position().z();
                long volume = 0L;
                try {
                        BoundingBox3ic bb = sl.getPlot().getBoundingBox();
                        // Bounds are inclusive, so a box from 0 to 3 on an axis spans 4 blocks; a
                        // 4 by 10 by 4 box gives 160.
                        long dx = bb.maxX() - bb.minX() + 1;
                        long dy = bb.maxY() - bb.minY() + 1;
                        long dz = bb.maxZ() - bb.minZ() + 1;
                        volume = dx * dy * dz;
                } catch (Throwable ignored) {
                }
                return new GateSampleSnapshot(valid, lin, ang, mass, px, py, pz, volume);
        }

        private static ServerSubLevel findSubLevel(ServerSubLevelContainer container, UUID id) {
                for (ServerSubLevel sl : container.getAllSubLevels()) {
                        if (sl.getUniqueId().equals(id)) {
                                return sl;
                        }
                }
                return null;
        }

        private static double readLinearSpeed(ServerSubLevel sl, double restThreshold) {
                RigidBodyHandle h = RigidBodyHandle.of(sl);
                if (h != null && h.isValid()) {
                        Vector3d v = VEL_SCRATCH.get();
                        h.getLinearVelocity(v);
                        if (!v.isFinite()) {
                                return restThreshold + 1.0;
                        }
                        return v.length();
                }
                return restThreshold + 1.0;
        }

        /**
         * The result is empty unless the gate feature is on, the player has an unready gate in
         * this dimension, and the tree's logs overlap its footprint. Otherwise it returns the
         * lowest footprint cell in the fell origin's column, else the lowest in the hint's column,
         * else the fell origin itself.
         */
        static Optional<BlockPos> pillarOriginForActiveGateTree(
                        ServerLevel level,
                        ServerPlayer player,
                        TreeData tree,
                        BlockPos fellOriginColumnHint) {
                if (!TreePhysicsConfig.TREECHOP_VELOCITY_GATE_FELL_ENABLED.get()) {
                        return Optional.empty();
                }
                Gate g = BY_PLAYER.get(player.getUUID());
                if (g == null || g.ready || !level.dimension().equals(g.dimension)) {
                        return Optional.empty();
                }
                boolean overlaps = tree.streamLogs().map(BlockPos::immutable).anyMatch(g.structuralFootprint::contains);
                if (!overlaps) {
                        return Optional.empty();
                }
                int ox = g.fellOrigin.getX();
                int oz = g.fellOrigin.getZ();
                // For example, with origin (10,64,5) and a footprint column at x 10, z 5 spanning
                // y 62 to 100, the result is (10,62,5).
                Optional<BlockPos> pillar = g.structuralFootprint.stream()
                                .filter(p -> p.getX() == ox && p.getZ() == oz)
                                .min(Comparator.comparingInt(Vec3i::getY));
                if (pillar.isPresent()) {
                        return pillar;
                }
                int hx = fellOriginColumnHint.getX();
                int hz = fellOriginColumnHint.getZ();
                return g.structuralFootprint.stream()
                                .filter(p -> p.getX() == hx && p.getZ() == hz)
                                .min(Comparator.comparingInt(Vec3i::getY))
                                .or(() -> Optional.of(g.fellOrigin));
        }

        private static long columnKey(BlockPos p) {
                // Packs x into the high 32 bits and z into the low 32. Masking z stops a negative
                // z from filling the high bits: x 1, z -1 gives 0x00000001FFFFFFFF.
                return (((long) p.getX()) << 32) | (p.getZ() & 0xFFFFFFFFL);
        }

        /**
         * Vertical slabs on tree columns mirroring the server fell intent (not a world-space AABB), extended a little
         * below and further above each column's span.
         */
        static Set<BlockPos> buildVerticalFootprintFromFellIntent(
                        ServerLevel level,
                        Set<BlockPos> fellTargetKeys,
                        BlockPos fellOrigin) {
                // Tracks the lowest and highest y per column over all fell targets plus the
                // origin. Positions outside build height are skipped, so an origin out of range
                // adds no column.
                HashMap<Long, int[]> colMinMax = new HashMap<>();
                Consumer<BlockPos> touch = target -> {
                        if (level.isOutsideBuildHeight(target)) {
                                return;
                        }
                        long k = columnKey(target);
                        // The array is seeded with the target's own y, so the min and max on the
                        // first touch leave it unchanged.
                        int[] mm = colMinMax.computeIfAbsent(k, col -> new int[] { target.getY(), target.getY() });
                        mm[0] = Math.min(mm[0], target.getY());
                        mm[1] = Math.max(mm[1], target.getY());
                };
                for (BlockPos p : fellTargetKeys) {
                        touch.accept(p);
                }
                touch.accept(fellOrigin.immutable());

                HashSet<BlockPos> out = new HashSet<>();
                BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
                for (Map.Entry<Long, int[]> e : colMinMax.entrySet()) {
                        long k = e.getKey();
                        // The arithmetic shift restores a negative x, and the int cast of the low
                        // bits restores a negative z, undoing columnKey.
                        int x = (int) (k >> 32);
                        int z = (int) (k & 0xFFFFFFFFL);
                        int lo = e.getValue()[0];
                        int hi = e.getValue()[1];
                        // Example: targets at y 64 to 70 in a column give cells 62 through 102,
                        // clamped to build limits. Max build height is exclusive, hence the -1.
                        int ymin = Math.max(level.getMinBuildHeight(), lo - FOOTPRINT_EXTRA_BELOW);
                        int ymax = Math.min(level.getMaxBuildHeight() - 1, hi + FOOTPRINT_EXTRA_ABOVE);
                        for (int y = ymin; y <= ymax; y++) {
                                m.set(x, y, z);
                                // immutable() is required because the mutable cursor is reused;
                                // adding it directly would put one changing object in the set.
                                out.add(m.immutable());
                        }
                }
                // The result is an unmodifiable copy, so the gate's footprint cannot change after
                // it is built.
                return Set.copyOf(out);
        }

        static void registerGate(
                        ServerLevel level,
                        ServerPlayer player,
                        UUID subLevelId,
                        BlockPos fellOrigin,
                        Set<BlockPos> movementFootprint) {
                // A new gate starts unready with zero stable samples at the current game time,
                // replacing any gate the player had. The footprint is stored as passed.
                BY_PLAYER.put(
                                player.getUUID(),
                                new Gate(
                                                level.dimension(),
                                                subLevelId,
                                                movementFootprint,
                                                fellOrigin.immutable(),
                                                level.getGameTime(),
                                                0,
                                                false,
                                                false));
                TreePhysicsDebug.velocityGate(
                                "gate REGISTER player={} assembly={} fellOrigin={} footprintCells={} dim={} gameTime={}",
                                player.getUUID(),
                                subLevelId,
                                fellOrigin,
                                movementFootprint.size(),
                                level.dimension().location(),
                                level.getGameTime());
        }

        static void clearGate(ServerPlayer player) {
                // Removes the player's gate whatever its state.
                BY_PLAYER.remove(player.getUUID());
        }

        /**
         * Removes any moving-fell velocity gate tied to this Sable assembly.
         */
        public static void clearGateForAssembly(UUID assemblyId) {
                if (assemblyId == null) {
                        return;
                }
                // Checks every player's gate, so all gates tied to the assembly are removed.
                BY_PLAYER.entrySet().removeIf(e -> assemblyId.equals(e.getValue().subLevelId));
        }

        private static Gate gate(ServerPlayer player) {
                return BY_PLAYER.get(player.getUUID());
        }

        /** Returns assembly id when the gate is ready and was consumed. */
        static Optional<UUID> tryClaimReadyGate(ServerPlayer player) {
                Gate g = gate(player);
                if (g == null || !g.ready) {
                        if (TreePhysicsDebug.isVelocityGate()) {
                                TreePhysicsDebug.velocityGate(
                                                "gate CLAIM denied player={} hasGate={} ready={} stableTicks={}",
                                                player.getUUID(),
                                                g != null,
                                                g != null && g.ready,
                                                g == null ? -1 : g.stableTicks);
                        }
                        return Optional.empty();
                }
                // The id is read before clearGate, which removes the player's entry
                // unconditionally; this removal is what makes the claim one-shot. The logged age
                // uses the player's current level time.
                UUID id = g.subLevelId;
                clearGate(player);
                TreePhysicsDebug.velocityGate(
                                "gate CLAIM ok player={} assembly={} ageTicks={}",
                                player.getUUID(),
                                id,
                                player.serverLevel().getGameTime() - g.registeredGameTime);
                return Optional.of(id);
        }

        /**
         * True after a moving fell gate is registered until the sub-level has been at rest long enough to be ready.
         */
        static boolean hasAwaitingMovingGate(ServerPlayer player) {
                Gate g = gate(player);
                // A ready gate that is still unclaimed reports false here.
                return g != null && !g.ready;
        }

        /**
         * True when the position lies in the footprint of the player's unready gate and the world block there is already air.
         */
        public static boolean suppressStaleAirChopApplyDuringVelocityGatePhaseOne(ServerLevel level, ServerPlayer player, BlockPos pos) {
                // Only the gate switch is checked here, not the master ENABLED switch that
                // tickServer and the break listener also require.
                if (!TreePhysicsConfig.TREECHOP_VELOCITY_GATE_FELL_ENABLED.get()) {
                        return false;
                }
                Gate g = gate(player);
                if (g == null || g.ready || !level.dimension().equals(g.dimension)) {
                        return false;
                }
                if (!g.structuralFootprint.contains(pos.immutable())) {
                        return false;
                }
                // True only when the main-level block at pos is air right now; any other block
                // there lets the chop apply.
                return level.getBlockState(pos).isAir();
        }

        /**
         * @return true when a structural tree block inside the footprint of the player's unready gate should not be enqueued
         */
        static boolean shouldSuppressBreakEnqueueForMovingGate(ServerLevel level, ServerPlayer player, BlockPos pos,
                        BlockState brokenState) {
                if (!TreePhysicsConfig.TREECHOP_VELOCITY_GATE_FELL_ENABLED.get()) {
                        return false;
                }
                Gate g = gate(player);
                if (g == null || g.ready || !level.dimension().equals(g.dimension)) {
                        return false;
                }
                if (!g.structuralFootprint.contains(pos.immutable())) {
                        return false;
                }
                // The decision rests on the broken state passed in, not on what the world holds at
                // pos.
                return TreeClusterPhysics.isStructuralTreeBlock(brokenState);
        }

        /**
         * Cancels breaks of structural tree blocks inside the moving assembly or its footprint while the gate is not ready.
         */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void onBlockBreakWhileGateMoving(BlockEvent.BreakEvent event) {
                // Runs at HIGH priority and leaves already-cancelled events alone. It acts only
                // for server levels and ServerPlayer breakers whose unready gate is in this
                // dimension.
                if (!TreePhysicsConfig.ENABLED.get() || !TreePhysicsConfig.TREECHOP_VELOCITY_GATE_FELL_ENABLED.get()) {
                        return;
                }
                if (event.isCanceled()) {
                        return;
                }
                if (!(event.getLevel() instanceof ServerLevel level)) {
                        return;
                }
                if (!(event.getPlayer() instanceof ServerPlayer sp)) {
                        return;
                }
                Gate g = gate(sp);
                if (g == null || g.ready || !level.dimension().equals(g.dimension)) {
                        return;
                }
                BlockPos pos = event.getPos();
                // Non-structural blocks, as judged by isStructuralTreeBlock, are never cancelled,
                // even inside the footprint.
                if (!TreeClusterPhysics.isStructuralTreeBlock(event.getState())) {
                        return;
                }
                if (shouldBlockBreak(level, sp, g, pos)) {
                        event.setCanceled(true);
                        // The two logged reasons are recomputed only for the message; the in-plot
                        // reason skips the tag check that shouldBlockBreak applies.
                        TreePhysicsDebug.velocityGate(
                                        "gate BLOCK-BREAK cancelled player={} assembly={} pos={} ready={} stable={} reasonInPlot={} reasonInFootprint={}",
                                        sp.getUUID(),
                                        g.subLevelId,
                                        pos,
                                        g.ready,
                                        g.stableTicks,
                                        Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel ssl
                                                        && ssl.getUniqueId().equals(g.subLevelId),
                                        g.structuralFootprint.contains(pos));
                }
        }

        private static boolean shouldBlockBreak(ServerLevel level, ServerPlayer sp, Gate g, BlockPos pos) {
                // A position counts when it lies in this gate's tagged assembly, or when it is in
                // the footprint even if no sub-level contains it.
                SubLevel contained = Sable.HELPER.getContaining(level, pos);
                if (contained instanceof ServerSubLevel ssl
                                && ssl.getUniqueId().equals(g.subLevelId)
                                && TreeAssemblyUserData.isOurTreePhysicsCluster(ssl)) {
                        return true;
                }
                if (g.structuralFootprint.contains(pos)) {
                        return true;
                }
                return false;
        }
}
