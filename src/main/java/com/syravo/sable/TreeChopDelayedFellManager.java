/*
 * Keeps at most one delayed tree-fell session per player and finishes the fell only after the
 * player has cut the tree into small enough pieces. beginOrReplaceSession records the tree's logs,
 * a per-column trunk footprint and the block states in it, and merges into the current session
 * when the new tree overlaps it. Break events inside the footprint raise the session's chop tally
 * and may mass-break pieces cut off from the anchor, while the drop and physics gates read the
 * same map. tickServer expires, aborts or completes sessions, and executeDelayedFell runs the
 * final fell once readiness holds.
 */
package com.syravo.sable;

import ht.treechop.api.FellData;
import ht.treechop.api.TreeData;
import ht.treechop.common.block.ChoppedLogBlock;
import ht.treechop.common.chop.ChopUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Delayed full-fell sessions: a single TreeChop fell runs once enough structural split chops are done and every
 * face-connected component of remaining logs has at most {@code treechopDelayedFellMaxLogsPerSection} logs.
 * <p>
 * During the delayed phase we:
 * <ul>
 *   <li>Tally structural split chops and mass-break detached split components on {@link BlockEvent.BreakEvent}</li>
 *   <li>Suppress drops for blocks in the session footprint that still count as structural logs</li>
 * </ul>
 */
public final class TreeChopDelayedFellManager {

    /**
     * Session per player UUID. beginOrReplaceSession overwrites an entry; tickServer removes
     * entries through its iterator, and clearAllSessions, the instant-fell path and the
     * disabled-config branch drop them. Every gate below starts by looking the player up here, so
     * a player with no entry is never affected.
     */
    private static final ConcurrentHashMap<UUID, Session> BY_PLAYER = new ConcurrentHashMap<>();
    /** Depth guard for split-phase mass-break of detached components. */
    private static final ThreadLocal<Integer> SPLIT_MASS_BREAK_DEPTH = ThreadLocal.withInitial(() -> 0);

    /** Extra cells scanned below each column's lowest log for {@link #buildStructuralFootprintForSession}. */
    private static final int SESSION_FOOTPRINT_EXTRA_BELOW = 2;
    /** Extra cells scanned above each column's highest log for the session footprint. */
    private static final int SESSION_FOOTPRINT_EXTRA_ABOVE = 32;

    /**
     * Only static members, so instances are never created.
     */
    private TreeChopDelayedFellManager() {}

    /** Packs X and Z into one key for grouping cells by column. */
    private static long sessionColumnKey(BlockPos p) {
        // X goes in the high 32 bits and Z, masked to its unsigned low 32 bits, in the low ones,
        // so a negative Z cannot sign-extend over X. For example x=1, z=-1 gives
        // 0x00000001FFFFFFFF. Y is ignored, so every cell of one column gets the same key.
        return (long) p.getX() << 32 | p.getZ() & 0xffffffffL;
    }

    /**
     * Per log column, scans from a little below the lowest log to well above the highest and keeps the cells
     * that count as trunk.
     *
     * @param streamLogs structural logs from {@link TreeData#streamLogs()} — included so the footprint always covers
     *     the live tree.
     */
    static Set<BlockPos> buildStructuralFootprintForSession(
        ServerLevel level,
        TreeData tree,
        BlockPos fellOrigin,
        Set<BlockPos> streamLogs
    ) {
        // Seeds start from the caller's snapshot plus the fell origin, so the origin's column is
        // scanned even when the origin is not among the logs.
        HashSet<BlockPos> seeds = new HashSet<>(streamLogs);
        seeds.add(fellOrigin.immutable());
        try {
            // Re-queries the tree and adds any further logs; if the query throws, the snapshot and
            // origin alone seed the scan.
            tree.streamLogs().map(BlockPos::immutable).forEach(seeds::add);
        } catch (Throwable ignored) {
            // keep streamLogs snapshot if re-query fails
        }
        HashMap<Long, ArrayList<BlockPos>> byColumn = new HashMap<>();
        for (BlockPos p : seeds) {
            // Seeds outside the build height are dropped before grouping, so they never open a
            // column.
            if (level.isOutsideBuildHeight(p)) {
                continue;
            }
            // Groups seeds by X/Z so each column is scanned once, however many logs it holds.
            byColumn.computeIfAbsent(sessionColumnKey(p), key -> new ArrayList<>()).add(p.immutable());
        }
        HashSet<BlockPos> out = new HashSet<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (ArrayList<BlockPos> col : byColumn.values()) {
            if (col.isEmpty()) {
                continue;
            }
            // Every cell in a column shares X and Z, so the first entry supplies both.
            int x = col.get(0).getX();
            int z = col.get(0).getZ();
            int minY = col.stream().mapToInt(Vec3i::getY).min().orElse(fellOrigin.getY());
            int maxY = col.stream().mapToInt(Vec3i::getY).max().orElse(fellOrigin.getY());
            // Worked example: logs in a column at Y 64 to 70 give a scan from 62 to 102, clamped
            // to the world's lowest build height and to one below the max build height, since that
            // bound is exclusive.
            int ymin = Math.max(level.getMinBuildHeight(), minY - SESSION_FOOTPRINT_EXTRA_BELOW);
            int ymax = Math.min(level.getMaxBuildHeight() - 1, maxY + SESSION_FOOTPRINT_EXTRA_ABOVE);
            // Every cell in the range is tested afresh, so gaps between logs and cells above the
            // top log join the footprint when they pass the trunk test. A seed that no longer
            // passes is left out.
            for (int y = ymin; y <= ymax; y++) {
                // One mutable position is reused for the whole scan, so a copy is made before it
                // is stored.
                m.set(x, y, z);
                if (level.isOutsideBuildHeight(m)) {
                    continue;
                }
                BlockState st = level.getBlockState(m);
                if (isSessionFootprintTrunkCell(level, m, st)) {
                    out.add(m.immutable());
                }
            }
        }
        // The result is an unmodifiable copy, which the session then shares with its readiness,
        // tally and gate checks.
        return Set.copyOf(out);
    }

    /**
     * Trunk cell for the session footprint: chopped logs, blocks TreeChop counts as a log, or structural tree blocks.
     */
    private static boolean isSessionFootprintTrunkCell(ServerLevel level, BlockPos p, BlockState st) {
        // Checked in order: chopped logs, then TreeChop's own log test (whose exceptions are
        // swallowed so the final check still runs), then the structural check that takes the level
        // and position.
        if (st.getBlock() instanceof ChoppedLogBlock) {
            return true;
        }
        try {
            if (ChopUtil.isBlockALog(level, p, st)) {
                return true;
            }
        } catch (Throwable ignored) {}
        return TreeClusterPhysics.isStructuralTreeBlock(level, p, st);
    }

    /**
     * Returns the session's fell origin when the tree's logs overlap the player's active session footprint in
     * this dimension.
     */
    static Optional<BlockPos> pillarOriginForActiveDelayedSessionTree(
        ServerLevel level,
        ServerPlayer player,
        TreeData tree
    ) {
        // With delayed fells turned off, no tree is treated as part of a session.
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_ENABLED.get()) {
            return Optional.empty();
        }
        Session s = BY_PLAYER.get(player.getUUID());
        // A session only applies in the dimension it was started in.
        if (s == null || !level.dimension().equals(s.dimension)) {
            return Optional.empty();
        }
        // One shared log is enough. For example, a tree of 12 logs with a single log in the
        // footprint still counts.
        boolean overlaps = tree
            .streamLogs()
            .map(BlockPos::immutable)
            .anyMatch(s.structuralFootprint::contains);
        if (!overlaps) {
            return Optional.empty();
        }
        // Returns the origin stored on the session, not a position taken from the given tree.
        return Optional.of(s.fellOrigin);
    }

    /** Drops all delayed-fell sessions. */
    static void clearAllSessions() {
        BY_PLAYER.clear();
    }

    /**
     * True when no queued removal is a structural break and some breaking player has an active delayed session.
     */
    static boolean shouldSkipAssemblyForNonStructuralDuringDelayedSplit(
        Map<BlockPos, QueuedTreeBreak> removals
    ) {
        // A single structural break anywhere in the batch rules out the skip, whichever players
        // broke the blocks.
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_ENABLED.get()) {
            return false;
        }
        for (QueuedTreeBreak qb : removals.values()) {
            if (qb.structuralBrokenBlock()) {
                return false;
            }
        }
        // Only after that first pass does any breaking player with a session allow the skip; an
        // empty batch returns false.
        for (QueuedTreeBreak qb : removals.values()) {
            if (
                qb.breakingPlayer() instanceof ServerPlayer sp &&
                    BY_PLAYER.containsKey(sp.getUUID())
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set while the final delayed fell runs {@link TreeClusterPhysics#afterBlocksRemoved}, so
     * {@link #shouldDeferPhysicsAssemblyDuringTreeChopDelayedSplit} does not defer that pass.
     */
    private static final ThreadLocal<Boolean> DELAYED_FELL_FINALE_AFTER_BLOCKS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * When {@link TreePhysicsConfig#TREECHOP_DELAYED_SPLIT_SKIP_ASSEMBLY_PASSES} is enabled, defers physics assembly
     * for a session player's batch that lies entirely in the footprint and includes a structural break.
     */
    static boolean shouldDeferPhysicsAssemblyDuringTreeChopDelayedSplit(
        ServerLevel level,
        Map<BlockPos, QueuedTreeBreak> removals
    ) {
        // Checks run in order: the skip-assembly setting, the finale flag set by
        // executeDelayedFell so its own final pass is never deferred, then the feature switch.
        if (!TreePhysicsConfig.TREECHOP_DELAYED_SPLIT_SKIP_ASSEMBLY_PASSES.get()) {
            return false;
        }
        if (Boolean.TRUE.equals(DELAYED_FELL_FINALE_AFTER_BLOCKS.get())) {
            return false;
        }
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_ENABLED.get()) {
            return false;
        }
        // Each breaking player is tried in turn. A player qualifies only with a session in this
        // dimension whose footprint holds every queued position; one position outside it skips
        // that player.
        for (QueuedTreeBreak qb : removals.values()) {
            if (!(qb.breakingPlayer() instanceof ServerPlayer sp)) {
                continue;
            }
            Session s = BY_PLAYER.get(sp.getUUID());
            if (s == null || !level.dimension().equals(s.dimension)) {
                continue;
            }
            if (
                !removals
                    .keySet()
                    .stream()
                    .allMatch(s.structuralFootprint::contains)
            ) {
                continue;
            }
            // This scan does not depend on the player, so the first qualifying player decides. For
            // example, three queued footprint cells with one structural break defer, while three
            // non-structural ones do not.
            boolean anyStructural = false;
            for (QueuedTreeBreak q : removals.values()) {
                if (q.structuralBrokenBlock()) {
                    anyStructural = true;
                    break;
                }
            }
            if (anyStructural) {
                return true;
            }
        }
        return false;
    }

    /** Whether this cell still counts as structural wood for session-log math (aligns with readiness / mass-break). */
    static boolean stillCountsAsSessionStructuralLog(
        ServerLevel level,
        BlockPos pos,
        BlockState state
    ) {
        // Air never counts, whatever the other checks would say.
        if (state.isAir()) {
            return false;
        }
        try {
            if (ChopUtil.isBlockALog(level, pos, state)) {
                return true;
            }
        } catch (Throwable ignored) {}
        // Unlike the footprint test, the fallback here looks only at the block state and does not
        // accept chopped logs on their own.
        return TreeClusterPhysics.isStructuralTreeBlock(state);
    }

    /**
     * Mutable state for one delayed fell. The tally fields change under a lock on the instance,
     * while the identity fields are fixed when a session is built or merged.
     */
    private static final class Session {
        final ResourceKey<Level> dimension;
        /**
         * Logs at session start or at the latest merge; used in overlap tests and in trace log
         * sizes.
         */
        final Set<BlockPos> originalLogs;
        /** Set at {@link #beginOrReplaceSession} — trunk cells around the tree's log columns, used for split/final-fell readiness and TreePhysics gates. */
        final Set<BlockPos> structuralFootprint;
        /** Footprint block states at session start; used to refund logs on abort. */
        final Map<BlockPos, BlockState> logStatesAtSessionStart;
        /**
         * Anchor for mass-breaks, origin for the pillar lookup and fell origin for the final break
         * and assembly.
         */
        final BlockPos fellOrigin;
        final boolean breakLeaves;
        /**
         * Carried across merges, so the number of split chops required stays tied to the first
         * tree of the chain.
         */
        final int initialLogCount;
        /** Structural log breaks tallied during the split phase. */
        int structuralSplitChopsDone;
        /**
         * Positions already tallied, so breaking the same cell again after it is replaced adds
         * nothing. A merge drops entries outside the new footprint.
         */
        final HashSet<BlockPos> structuralSplitPositionsTallied = new HashSet<>();
        final long startedGameTime;
        /**
         * Refreshed by each tallied chop and by a merge; the idle timeout in tickServer is
         * measured from it.
         */
        long lastActivityGameTime;

        /**
         * Stores the given collections as they are; callers pass immutable copies.
         */
        Session(
            ResourceKey<Level> dimension,
            Set<BlockPos> originalLogs,
            Set<BlockPos> structuralFootprint,
            Map<BlockPos, BlockState> logStatesAtSessionStart,
            BlockPos fellOrigin,
            boolean breakLeaves,
            int initialLogCount,
            long startedGameTime,
            long lastActivityGameTime
        ) {
            this.dimension = dimension;
            this.originalLogs = originalLogs;
            this.structuralFootprint = structuralFootprint;
            this.logStatesAtSessionStart = logStatesAtSessionStart;
            this.fellOrigin = fellOrigin;
            this.breakLeaves = breakLeaves;
            this.initialLogCount = initialLogCount;
            this.startedGameTime = startedGameTime;
            this.lastActivityGameTime = lastActivityGameTime;
        }
    }

    /**
     * Builds the tree's log set, its footprint and a state snapshot, then either merges into the
     * player's current session when the new tree overlaps its footprint or logs, or replaces it
     * with a fresh session.
     */
    static void beginOrReplaceSession(
        ServerLevel level,
        ServerPlayer player,
        FellData fell,
        TreeData tree,
        BlockPos origin,
        int logCount
    ) {
        UUID id = player.getUUID();
        Session old = BY_PLAYER.get(id);
        HashSet<BlockPos> logs = new HashSet<>();
        tree.streamLogs().map(BlockPos::immutable).forEach(logs::add);
        Set<BlockPos> footprint = buildStructuralFootprintForSession(
            level,
            tree,
            origin,
            logs
        );
        // The snapshot holds the block states from before any split chop; timeout and abort
        // refunds read from it.
        HashMap<BlockPos, BlockState> snap = new HashMap<>();
        for (BlockPos p : footprint) {
            if (level.isOutsideBuildHeight(p)) {
                continue;
            }
            snap.put(p.immutable(), level.getBlockState(p));
        }
        // A fresh session uses this time as both its start and its last activity; a merge uses it
        // only for last activity.
        long now = level.getGameTime();
        // Merge into the existing session when the new tree overlaps its footprint or logs (continued sectioning).
        if (old != null && level.dimension().equals(old.dimension) &&
            continuingSectionOverlapsNewTree(old, logs)) {
            TreePhysicsDebug.treechopDelayed(
                "session merge (same sectioning chain) player={} liveLogs={} splitsDone={} initialLogs={} origin={}",
                player.getScoreboardName(),
                logCount,
                old.structuralSplitChopsDone,
                old.initialLogCount,
                origin
            );
            sessionTrace(
                player,
                "MERGE delayed session liveLogs={} origin={} splitsDone={} initialLogs={}",
                logCount,
                origin,
                old.structuralSplitChopsDone,
                old.initialLogCount
            );
            // The merged session takes the new logs, footprint, snapshot, origin and leaf setting,
            // but keeps the old initial log count and start time.
            Session s = new Session(
                level.dimension(),
                Set.copyOf(logs),
                footprint,
                Map.copyOf(snap),
                origin.immutable(),
                fell.getBreakLeaves(),
                old.initialLogCount,
                old.startedGameTime,
                now
            );
            // The tally count is copied whole while the position set is pruned to the new
            // footprint. For example, 5 chops with 2 positions now outside give a count of 5 and a
            // set of 3.
            s.structuralSplitChopsDone = old.structuralSplitChopsDone;
            s.structuralSplitPositionsTallied.addAll(old.structuralSplitPositionsTallied);
            s.structuralSplitPositionsTallied.removeIf(p -> !footprint.contains(p));
            BY_PLAYER.put(id, s);
            int maxSec = TreePhysicsConfig.TREECHOP_DELAYED_FELL_MAX_LOGS_PER_SECTION.get();
            int need = requiredMinSplitChops(s.initialLogCount);
            TreePhysicsDebug.treechopDelayed(
                "session merged player={} liveLogs={} maxSection={} minSplitChopsRequired={} splitsDone={}",
                player.getScoreboardName(),
                logCount,
                maxSec,
                need,
                s.structuralSplitChopsDone
            );
            return;
        }
        // Otherwise start a fresh session, replacing any prior one.
        BY_PLAYER.remove(id);
        if (old != null) {
            TreePhysicsDebug.treechopDelayed(
                "replaced prior delayed-fell session (new BeforeFell) oldInitialLogs={}",
                old.initialLogCount
            );
            sessionTrace(
                player,
                "REPLACED delayed session oldLogs={} oldOrigin={} -> newLogs={} newOrigin={}",
                old.originalLogs.size(),
                old.fellOrigin,
                logCount,
                origin
            );
        } else {
            sessionTrace(
                player,
                "START delayed session logs={} origin={} dim={}",
                logCount,
                origin,
                level.dimension().location()
            );
        }
        // The caller's logCount, not the size of the log set, becomes the initial count that
        // drives the required split chops.
        Session s = new Session(
            level.dimension(),
            Set.copyOf(logs),
            footprint,
            Map.copyOf(snap),
            origin.immutable(),
            fell.getBreakLeaves(),
            logCount,
            now,
            now
        );
        BY_PLAYER.put(id, s);
        int maxSec = TreePhysicsConfig.TREECHOP_DELAYED_FELL_MAX_LOGS_PER_SECTION.get();
        int need = requiredMinSplitChops(logCount);
        TreePhysicsDebug.treechopDelayed(
            "session start player={} origin={} logs={} breakLeaves={} maxSection={} minSplitChopsRequired={}",
            player.getScoreboardName(),
            origin,
            logCount,
            s.breakLeaves,
            maxSec,
            need
        );
        // The start message goes to chat only for a fresh session; merges are only logged.
        chat(player, "started", logCount, need, maxSec);
    }

    /**
     * True when the tree overlaps the footprint or logs of the player's active session in this dimension, so
     * sectioning of that session continues.
     */
    static boolean continueDelayedSectioningForBelowMinLogTree(
        ServerLevel level,
        ServerPlayer player,
        TreeData tree
    ) {
        // A player without a session, or with one in another dimension, never continues
        // sectioning.
        Session s = BY_PLAYER.get(player.getUUID());
        if (s == null || !level.dimension().equals(s.dimension)) {
            return false;
        }
        HashSet<BlockPos> logs = new HashSet<>();
        tree.streamLogs().map(BlockPos::immutable).forEach(logs::add);
        return continuingSectionOverlapsNewTree(s, logs);
    }

    private static boolean continuingSectionOverlapsNewTree(
        Session old,
        Set<BlockPos> newLogs
    ) {
        // Stops at the first log found in either the old footprint or the old logs; an empty log
        // set gives false.
        for (BlockPos p : newLogs) {
            if (
                old.structuralFootprint.contains(p) || old.originalLogs.contains(p)
            ) {
                return true;
            }
        }
        return false;
    }

    static void tickServer(MinecraftServer server) {
        // With the feature turned off, every session is discarded without refunds or messages.
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_ENABLED.get()) {
            BY_PLAYER.clear();
            return;
        }
        // Iterates with an explicit iterator so sessions can be removed while walking the map.
        Iterator<Map.Entry<UUID, Session>> it = BY_PLAYER.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> e = it.next();
            Session s = e.getValue();
            // An unloaded dimension ends the session outright, with no refund.
            ServerLevel level = server.getLevel(s.dimension);
            if (level == null) {
                sessionTraceByUuid(
                    e.getKey(),
                    "REMOVE session dimension unloaded dim={}",
                    s.dimension.location()
                );
                it.remove();
                continue;
            }
            int timeoutTicks =
                TreePhysicsConfig.TREECHOP_DELAYED_FELL_SESSION_TIMEOUT_TICKS.get();
            // A timeout of zero or less turns expiry off. For example, timeout 1200, last activity
            // 1000, game time 2201: 1201 idle ticks exceed 1200, so the session expires.
            if (
                timeoutTicks > 0 &&
                    level.getGameTime() - s.lastActivityGameTime > timeoutTicks
            ) {
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                TreePhysicsDebug.treechopDelayed(
                    "session timeout player={}",
                    e.getKey()
                );
                // Refund and message need the player online; the session is removed either way.
                if (p != null) {
                    sessionTrace(
                        p,
                        "TIMEOUT splitsDone={} initialLogs={} idleTicks={}",
                        s.structuralSplitChopsDone,
                        s.initialLogCount,
                        level.getGameTime() - s.lastActivityGameTime
                    );
                    TreeChopAssemblyDrops.refundMissingSessionLogsAtPlayer(
                        level,
                        p,
                        s.logStatesAtSessionStart
                    );
                    chat(p, "timeout");
                }
                it.remove();
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // An offline, dead or elsewhere player keeps the session untouched; only the timeout
            // above can still end it.
            if (
                player == null ||
                !player.isAlive() ||
                !level.dimension().equals(player.level().dimension())
            ) {
                continue;
            }
            // Remaining logs come from the current world, not the snapshot, so burnt or decayed
            // logs no longer count.
            Set<BlockPos> remaining = remainingStructuralLogs(
                level,
                s.structuralFootprint
            );
            // With no structural log left, the player gets back the snapshot logs through the
            // refund call and the session ends.
            if (remaining.isEmpty()) {
                TreePhysicsDebug.treechopDelayed(
                    "session abort: no structural logs left (burned/decayed) player={}",
                    player.getScoreboardName()
                );
                sessionTrace(
                    player,
                    "ABORT gone footprintCells={} sampleNonStructural={}",
                    s.structuralFootprint.size(),
                    sampleMissingStructuralReasons(level, s.structuralFootprint, 6)
                );
                TreeChopAssemblyDrops.refundMissingSessionLogsAtPlayer(
                    level,
                    player,
                    s.logStatesAtSessionStart
                );
                chat(player, "aborted_gone");
                it.remove();
                continue;
            }
            // Not ready yet: the session stays and is checked again on the next call.
            if (!isReadyToMassFell(level, s, remaining)) {
                continue;
            }
            TreePhysicsDebug.treechopDelayed(
                "readiness met: executing TreeChop mass fell player={} remainingLogs={} splitsDone={}",
                player.getScoreboardName(),
                remaining.size(),
                s.structuralSplitChopsDone
            );
            sessionTrace(
                player,
                "EXEC mass fell remaining={} maxComp={} maxAllowed={} splitsDone={} splitsRequired={}",
                remaining.size(),
                maxFaceConnectedComponentSize(remaining, s.structuralFootprint),
                TreePhysicsConfig.TREECHOP_DELAYED_FELL_MAX_LOGS_PER_SECTION.get(),
                s.structuralSplitChopsDone,
                requiredMinSplitChops(s.initialLogCount)
            );
            // Removed before the fell runs, so break and drop events fired during the final fell
            // find no session and are neither tallied nor suppressed.
            it.remove();
            executeDelayedFell(level, player, s);
        }
    }

    /**
     * True when a broken cell in the player's session footprint still counts as structural wood, unless split
     * passes use the normal break pipeline.
     */
    static boolean shouldSuppressSableEnqueueForSplitPhase(
        ServerLevel level,
        ServerPlayer player,
        BlockPos pos,
        BlockState brokenState
    ) {
        // With split chops going through the normal break pipeline, nothing is suppressed.
        if (TreePhysicsConfig.TREECHOP_DELAYED_FELL_SPLIT_USE_NORMAL_BREAK_PIPELINE.get()) {
            return false;
        }
        Session s = BY_PLAYER.get(player.getUUID());
        if (s == null) {
            return false;
        }
        if (!level.dimension().equals(s.dimension)) {
            return false;
        }
        if (!s.structuralFootprint.contains(pos)) {
            return false;
        }
        // Tests the state passed in by the caller, not the block now in the world.
        return stillCountsAsSessionStructuralLog(level, pos, brokenState);
    }

    /**
     * Hide split-pass drops during an active session when the block at {@code pos} is in the footprint and still
     * counts as session structural wood. Any other state is left to normal Minecraft drops.
     */
    static boolean shouldSuppressSplitDrops(
        ServerPlayer player,
        BlockPos pos,
        BlockState brokenState
    ) {
        // Same gates as shouldSuppressSableEnqueueForSplitPhase, except the dimension comes from
        // the player's current level.
        if (TreePhysicsConfig.TREECHOP_DELAYED_FELL_SPLIT_USE_NORMAL_BREAK_PIPELINE.get()) {
            return false;
        }
        Session s = BY_PLAYER.get(player.getUUID());
        if (s == null) {
            return false;
        }
        if (
            !(player.level() instanceof ServerLevel sl) ||
                !sl.dimension().equals(s.dimension)
        ) {
            return false;
        }
        if (!s.structuralFootprint.contains(pos)) {
            return false;
        }
        return stillCountsAsSessionStructuralLog(sl, pos, brokenState);
    }

    /**
     * Counts a split chop when a session player breaks a footprint cell that still counts as
     * structural wood.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlockBreakSplitTally(BlockEvent.BreakEvent event) {
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_ENABLED.get()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer sp)) {
            return;
        }
        // Breaks made by a split mass-break run with depth above zero and are skipped, so they
        // neither add chops nor start another mass-break.
        if (SPLIT_MASS_BREAK_DEPTH.get() > 0) {
            return;
        }
        Session s = BY_PLAYER.get(sp.getUUID());
        if (s == null) {
            return;
        }
        if (!level.dimension().equals(s.dimension)) {
            return;
        }
        BlockPos pos = event.getPos();
        if (!s.structuralFootprint.contains(pos)) {
            return;
        }
        if (!stillCountsAsSessionStructuralLog(level, pos, event.getState())) {
            return;
        }
        BlockPos key = pos.immutable();
        // Locked on the session so the check for a new position, the count and the activity time
        // change together; a position already tallied returns without counting.
        synchronized (s) {
            if (!s.structuralSplitPositionsTallied.add(key)) {
                return;
            }
            s.structuralSplitChopsDone++;
            // A tallied chop resets the idle timeout.
            s.lastActivityGameTime = level.getGameTime();
        }
        TreePhysicsDebug.treechopDelayed(
            "split structural chop player={} pos={} splitsDone={}",
            sp.getScoreboardName(),
            pos,
            s.structuralSplitChopsDone
        );
        if (TreePhysicsConfig.TREECHOP_DELAYED_FELL_SPLIT_MASS_BREAK_DETACHED.get()) {
            UUID id = sp.getUUID();
            // Passes only the UUID, so the task looks the player and session up again when it
            // runs.
            level.getServer().execute(() -> massBreakDetachedSplitComponents(level, id));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBlockDropsSuppressSplit(BlockDropsEvent event) {
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_ENABLED.get()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        if (!(event.getBreaker() instanceof ServerPlayer sp)) {
            return;
        }
        // Empties the drop list, so the event's other handlers see no drops.
        if (shouldSuppressSplitDrops(sp, event.getPos(), event.getState())) {
            event.getDrops().clear();
        }
    }

    /**
     * Raises the depth for the runnable and lowers it in finally, so nested calls stack and an
     * exception cannot leave the guard stuck; the value never goes below zero.
     */
    private static void runWithSplitMassBreakDepth(Runnable r) {
        int d = SPLIT_MASS_BREAK_DEPTH.get() + 1;
        SPLIT_MASS_BREAK_DEPTH.set(d);
        try {
            r.run();
        } finally {
            SPLIT_MASS_BREAK_DEPTH.set(Math.max(0, d - 1));
        }
    }

    /**
     * Component that stays attached to the ground approximation: prefer {@link Session#fellOrigin}, else a still
     * log in the anchor column, else lowest remaining log.
     */
    private static BlockPos splitMassBreakAnchor(
        Session s,
        Set<BlockPos> still
    ) {
        // An empty set has no anchor, which stops the mass-break loop.
        if (still.isEmpty()) {
            return null;
        }
        if (still.contains(s.fellOrigin)) {
            return s.fellOrigin;
        }
        // Worked example: origin (10,64,5) already chopped, with logs left at (10,66,5) and
        // (10,70,5), gives (10,66,5). With none in that column, the lowest log anywhere is used.
        int ox = s.fellOrigin.getX();
        int oz = s.fellOrigin.getZ();
        Optional<BlockPos> column = still
            .stream()
            .filter(p -> p.getX() == ox && p.getZ() == oz)
            .min(Comparator.comparingInt(Vec3i::getY));
        if (column.isPresent()) {
            return column.get();
        }
        return still
            .stream()
            .min(Comparator.comparingInt(Vec3i::getY))
            .orElse(null);
    }

    /**
     * After each successful split pass, any face-connected component of remaining session logs that does not
     * contain the anchor {@link BlockPos} is treated as detached for this player and broken via TreeChop's
     * mass log break. Repeats for at most 12 passes while structural logs keep disappearing.
     */
    private static void massBreakDetachedSplitComponents(
        ServerLevel level,
        UUID playerId
    ) {
        // The setting is read again because the task may run after it was changed.
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_SPLIT_MASS_BREAK_DETACHED.get()) {
            return;
        }
        ServerPlayer sp = level
            .getServer()
            .getPlayerList()
            .getPlayer(playerId);
        Session s = BY_PLAYER.get(playerId);
        if (
            sp == null ||
                s == null ||
                !level.dimension().equals(s.dimension)
        ) {
            return;
        }
        // Without TreeChop's mass-break reflection ready, no split component is broken.
        if (!TreeChopMassLogReflection.ready()) {
            TreePhysicsDebug.treechopDelayed(
                "split mass-break skipped: TreeChop mass-log reflection not ready player={}",
                sp.getScoreboardName()
            );
            return;
        }
        int guard = 0;
        // At most 12 passes, each finding components afresh, since breaking one piece can leave
        // others cut off.
        while (guard++ < 12) {
            Set<BlockPos> still = remainingStructuralLogs(
                level,
                s.structuralFootprint
            );
            if (still.isEmpty()) {
                return;
            }
            int countBefore = still.size();
            BlockPos anchor = splitMassBreakAnchor(s, still);
            if (anchor == null) {
                return;
            }
            // Components are found with the same bridging rule the readiness check uses, so a
            // piece joined by a single cleared footprint cell stays attached.
            List<Set<BlockPos>> comps = sessionStructuralFaceComponents(
                still,
                s.structuralFootprint
            );
            ArrayList<Set<BlockPos>> detached = new ArrayList<>();
            for (Set<BlockPos> comp : comps) {
                if (!comp.contains(anchor)) {
                    detached.add(comp);
                }
            }
            if (detached.isEmpty()) {
                return;
            }
            for (Set<BlockPos> comp : detached) {
                if (comp.isEmpty()) {
                    continue;
                }
                // Any block of the component serves as the break origin; which one depends on set
                // iteration order.
                BlockPos origin = comp.iterator().next();
                TreePhysicsDebug.treechopDelayed(
                    "split mass-break detached component player={} blocks={}",
                    sp.getScoreboardName(),
                    comp.size()
                );
                // The depth guard keeps these breaks out of the tally, and per-block enqueue is
                // suppressed while TreeChop breaks the subset.
                runWithSplitMassBreakDepth(() ->
                    TreePhysicsEventHandler.runWhileSuppressingPerBlockBreakEnqueue(() ->
                        TreeChopMassLogReflection.massBreakLogSubset(
                            sp,
                            level,
                            comp,
                            origin
                        )
                    )
                );
            }
            Set<BlockPos> after = remainingStructuralLogs(
                level,
                s.structuralFootprint
            );
            // If a pass removed no structural log, breaking again would change nothing, so the
            // loop ends.
            if (after.size() >= countBefore) {
                TreePhysicsDebug.treechopDelayed(
                    "split mass-break: stopping (no structural progress) remaining={} detachedComponents={}",
                    after.size(),
                    detached.size()
                );
                return;
            }
        }
    }

    private static int requiredMinSplitChops(int initialLogCount) {
        // Worked example: 40 initial logs and a fraction of 0.25 give ceil(10.0) = 10; with a base
        // of 3 the result is 10.
        int fromFrac = (int) Math.ceil(
            initialLogCount *
                TreePhysicsConfig.TREECHOP_DELAYED_FELL_MIN_SPLIT_LOG_FRACTION.get()
        );
        int base = TreePhysicsConfig.TREECHOP_DELAYED_FELL_MIN_STRUCTURAL_SPLIT_CHOPS
            .get();
        // The outer max keeps the requirement at zero or above even if both settings are negative.
        return Math.max(0, Math.max(base, fromFrac));
    }

    private static boolean isReadyToMassFell(
        ServerLevel level,
        Session s,
        Set<BlockPos> remaining
    ) {
        int maxComp = maxFaceConnectedComponentSize(remaining, s.structuralFootprint);
        int maxAllowed =
            TreePhysicsConfig.TREECHOP_DELAYED_FELL_MAX_LOGS_PER_SECTION.get();
        int needSplits = requiredMinSplitChops(s.initialLogCount);
        // Both must hold. For example, components of 6 and 4 with a limit of 8 pass on size, but 9
        // chops done against 10 required still waits.
        boolean sizeOk = maxComp <= maxAllowed;
        boolean splitsOk = s.structuralSplitChopsDone >= needSplits;
        return sizeOk && splitsOk;
    }

    private static Set<BlockPos> remainingStructuralLogs(
        ServerLevel level,
        Set<BlockPos> sessionGrid
    ) {
        HashSet<BlockPos> out = new HashSet<>();
        for (BlockPos p : sessionGrid) {
            if (level.isOutsideBuildHeight(p)) {
                continue;
            }
            // States come from TreeSableBlockQueries rather than straight from the level, and each
            // footprint cell is judged by the session log rule.
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(
                level,
                p
            );
            if (stillCountsAsSessionStructuralLog(level, p, st)) {
                out.add(p);
            }
        }
        return out;
    }

    private static int maxFaceConnectedComponentSize(
        Set<BlockPos> nodes,
        Set<BlockPos> sessionGrid
    ) {
        // An empty set gives 0, which passes any size limit that is zero or above.
        if (nodes.isEmpty()) {
            return 0;
        }
        return sessionStructuralFaceComponents(nodes, sessionGrid)
            .stream()
            .mapToInt(Set::size)
            .max()
            .orElse(0);
    }

    /**
     * Face-connected components of {@code still}; a single footprint cell that is no longer structural may
     * bridge two structural cells on opposite sides.
     */
    private static List<Set<BlockPos>> sessionStructuralFaceComponents(
        Set<BlockPos> still,
        Set<BlockPos> sessionGrid
    ) {
        // Each cell is removed from the unseen set before it is queued, so it joins exactly one
        // component and is visited once.
        HashSet<BlockPos> unseen = new HashSet<>(still);
        ArrayList<Set<BlockPos>> out = new ArrayList<>();
        while (!unseen.isEmpty()) {
            BlockPos seed = unseen.iterator().next();
            ArrayDeque<BlockPos> q = new ArrayDeque<>();
            HashSet<BlockPos> comp = new HashSet<>();
            q.add(seed);
            unseen.remove(seed);
            while (!q.isEmpty()) {
                BlockPos p = q.removeFirst();
                comp.add(p);
                for (Direction d : Direction.values()) {
                    BlockPos n = p.relative(d);
                    if (unseen.remove(n)) {
                        q.add(n);
                    } else {
                        // When the face neighbour is not an unseen log, the cell one step further
                        // in that direction may still join through it. The middle cell must be in
                        // the footprint and no longer structural. For example, logs at Y 64 and 66
                        // around a cleared footprint cell at 65 form one component, while a gap of
                        // two cells splits them.
                        BlockPos bridge = n;
                        BlockPos far = bridge.relative(d);
                        if (
                            unseen.contains(far) &&
                            sessionGrid.contains(bridge) &&
                            !still.contains(bridge)
                        ) {
                            unseen.remove(far);
                            q.add(far);
                        }
                    }
                }
            }
            out.add(comp);
        }
        return out;
    }

    private static void executeDelayedFell(
        ServerLevel level,
        ServerPlayer player,
        Session s
    ) {
        // Recomputed at run time; if nothing structural is left, nothing is broken and no message
        // is sent.
        Set<BlockPos> still = remainingStructuralLogs(
            level,
            s.structuralFootprint
        );
        if (still.isEmpty()) {
            return;
        }

        WorldBorder border = level.getWorldBorder();
        BreakHint hint = BreakHint.fromPlayer(player, s.fellOrigin);
        HashSet<BlockPos> unionTargets = new HashSet<>();
        // Each component is handed to TreeChop as its own tree, and the union collects every log,
        // plus leaves when the session breaks leaves, that lies inside the world border.
        for (Set<BlockPos> comp : sessionStructuralFaceComponents(
            still,
            s.structuralFootprint
        )) {
            BlockPos seed = comp.iterator().next();
            TreeData tree = ChopUtil.getTree(level, seed);
            tree
                .streamLogs()
                .map(BlockPos::immutable)
                .forEach(p -> {
                    if (border.isWithinBounds(p)) {
                        unionTargets.add(p);
                    }
                });
            if (s.breakLeaves) {
                tree
                    .streamLeaves()
                    .map(BlockPos::immutable)
                    .forEach(p -> {
                        if (border.isWithinBounds(p)) {
                            unionTargets.add(p);
                        }
                    });
            }
        }

        // Removals are captured while the blocks are still standing, keeping only non-air tree
        // material, and each records the player and a break hint toward the fell origin.
        HashMap<BlockPos, QueuedTreeBreak> removals = new HashMap<>();
        for (BlockPos pos : unionTargets) {
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(
                level,
                pos
            );
            if (
                st.isAir() || !TreeClusterPhysics.isTreeMaterial(st)
            ) {
                continue;
            }
            removals.put(pos, QueuedTreeBreak.create(hint, player, st));
        }

        TreePhysicsDebug.treechopDelayed(
            "final mass fell unionTargets={} removalsQueued={} breakLeaves={}",
            unionTargets.size(),
            removals.size(),
            s.breakLeaves
        );

        // Physics runs only when the setting is on and there is at least one removal to hand over.
        boolean runSablePhysics =
            TreePhysicsConfig.TREECHOP_DELAYED_FELL_FINAL_RUN_SABLE_PHYSICS.get() &&
                !removals.isEmpty();

        boolean skipMassBreak = false;
        if (runSablePhysics &&
            TreePhysicsConfig.TREECHOP_DELAYED_FELL_ASSEMBLE_BEFORE_MASS_BREAK.get()) {
            TreePhysicsDebug.treechopDelayed(
                "before final mass fell: Sable assemble standing batch (treechopDelayedFellAssembleBeforeMassBreak) blocks={}",
                removals.size()
            );
            // A true result from the pre-assemble step replaces both the TreeChop mass break and
            // the later afterBlocksRemoved pass.
            skipMassBreak =
                TreeClusterPhysics.assembleDelayedFellBatchBeforeTreeChopMassBreak(
                    level,
                    removals,
                    s.fellOrigin
                );
        }

        if (!skipMassBreak) {
            TreePhysicsEventHandler.runWhileSuppressingPerBlockBreakEnqueue(
                () -> {
                    // Fells from any remaining log until none remain or a pass leaves the
                    // remaining set equal to the previous one, which ends the loop even when a
                    // fell removes nothing.
                    Set<BlockPos> last = null;
                    while (true) {
                        Set<BlockPos> pend = remainingStructuralLogs(
                            level,
                            s.structuralFootprint
                        );
                        // Stop once a fell leaves the remaining logs as they were.
                        if (pend.isEmpty() || pend.equals(last)) {
                            break;
                        }
                        last = pend;
                        BlockPos seed = pend.iterator().next();
                        TreeData t = ChopUtil.getTree(level, seed);
                        TreeChopFellExecutor.applyFellSafe(
                            level,
                            player,
                            t,
                            s.breakLeaves,
                            s.fellOrigin
                        );
                    }
                }
            );
        }

        // Sent whether or not the mass break or the physics pass ran.
        chat(player, "complete");

        if (runSablePhysics) {
            if (skipMassBreak) {
                TreePhysicsDebug.treechopDelayed(
                    "after final fell: skipped TreeChop mass break and finale afterBlocksRemoved (pre-assemble or stagger handled physics)"
                );
            } else {
                TreePhysicsDebug.treechopDelayed(
                    "after final fell: TreeClusterPhysics.afterBlocksRemoved batchSize={}",
                    removals.size()
                );
                try {
                    // The flag stops shouldDeferPhysicsAssemblyDuringTreeChopDelayedSplit from
                    // deferring this pass; remove resets the thread back to its FALSE initial
                    // value, even if the call throws.
                    DELAYED_FELL_FINALE_AFTER_BLOCKS.set(Boolean.TRUE);
                    TreeClusterPhysics.afterBlocksRemoved(
                        level,
                        removals
                    );
                } finally {
                    DELAYED_FELL_FINALE_AFTER_BLOCKS.remove();
                }
            }
        } else {
            TreePhysicsDebug.treechopDelayed(
                "after final fell: skipping Sable physics (treechopDelayedFellFinalRunSablePhysics=false or empty removals)"
            );
        }
    }

    private static void chat(
        ServerPlayer player,
        String suffix,
        Object... args
    ) {
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_NOTIFY_CHAT.get()) {
            return;
        }
        // The key is the mod id, a fixed prefix and the suffix; for example "started" gets the log
        // count, the required chops and the section limit as arguments.
        player.sendSystemMessage(
            Component.translatable(
                SyraVoSable.MODID + ".message.treechop_delayed_fell." + suffix,
                args
            )
        );
    }

    /**
     * Clears the player's delayed session when an instant fell's logs overlap its footprint, unless the tree
     * continues the same sectioning chain. Sessions for disjoint trees are kept.
     */
    static void clearDelayedSessionIfInstantFellOverlaps(
        ServerPlayer player,
        TreeData tree
    ) {
        // The new tree's logs are gathered before the session lookup and are used both for the
        // overlap test and for the logged count.
        HashSet<BlockPos> newLogs = new HashSet<>();
        tree.streamLogs().map(BlockPos::immutable).forEach(newLogs::add);
        final int newCount = newLogs.size();
        final Session cur = BY_PLAYER.get(player.getUUID());
        if (cur == null) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Continued sectioning of the same tree keeps the session.
        if (continueDelayedSectioningForBelowMinLogTree(level, player, tree)) {
            TreePhysicsDebug.treechopDelayed(
                "instant BeforeFell: keep delayed session (below-min tree still sectioning) player={} newLogs={}",
                player.getScoreboardName(),
                newCount
            );
            return;
        }
        // Overlap needs the same dimension and at least one new log inside the session footprint.
        final boolean overlaps = level.dimension().equals(cur.dimension)
            && newLogs.stream().anyMatch(cur.structuralFootprint::contains);
        sessionTrace(
            player,
            "instant BeforeFell newLogs={} overlapSession={} sessionLogs={} sessionOrigin={} sessionDim={}",
            newCount,
            overlaps,
            cur.originalLogs.size(),
            cur.fellOrigin,
            cur.dimension.location()
        );
        if (!overlaps) {
            TreePhysicsDebug.treechopDelayed(
                "instant BeforeFell: keep delayed session (disjoint trees) player={} newLogs={}",
                player.getScoreboardName(),
                newCount
            );
            return;
        }
        // The return value is checked because the entry may already be gone; the message is sent
        // only when a session was actually removed.
        final Session removed = BY_PLAYER.remove(player.getUUID());
        if (removed != null) {
            TreePhysicsDebug.treechopDelayed(
                "cleared delayed-fell session for instant fell (smaller tree) player={}",
                player.getScoreboardName()
            );
            sessionTrace(
                player,
                "CLEAR delayed session (instant overlaps) removedLogs={} origin={}",
                removed.originalLogs.size(),
                removed.fellOrigin
            );
            chat(player, "cleared_small_tree");
        }
    }

    // --- Optional session trace logging (`treechopDelayedFellSessionTraceLog`) ---

    private static void sessionTrace(
        ServerPlayer player,
        String fmt,
        Object... args
    ) {
        // Messages are formatted only when trace logging is on, so calls cost little otherwise.
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_SESSION_TRACE_LOG.get()) {
            return;
        }
        // Uses SLF4J placeholder formatting, so each {} in the format takes the next argument in
        // order.
        String detail =
            org.slf4j.helpers.MessageFormatter.arrayFormat(fmt, args).getMessage();
        SyraVoSable.LOGGER.info(
            "[treephysics:treechop-session] player={} {}",
            player.getScoreboardName(),
            detail
        );
    }

    private static void sessionTraceByUuid(
        UUID id,
        String fmt,
        Object... args
    ) {
        // Same format as sessionTrace, for sessions whose player is not online, keyed by UUID
        // instead of name.
        if (!TreePhysicsConfig.TREECHOP_DELAYED_FELL_SESSION_TRACE_LOG.get()) {
            return;
        }
        String detail =
            org.slf4j.helpers.MessageFormatter.arrayFormat(fmt, args).getMessage();
        SyraVoSable.LOGGER.info(
            "[treephysics:treechop-session] uuid={} {}",
            id,
            detail
        );
    }

    /**
     * When a footprint cell is not a session-log cell, return a short sample (position = block id) for logs.
     */
    private static String sampleMissingStructuralReasons(
        ServerLevel level,
        Set<BlockPos> footprint,
        int maxSamples
    ) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (BlockPos p : footprint) {
            // At most maxSamples entries. Out-of-world cells count toward the limit; cells that
            // still count as structural are skipped and do not.
            if (n >= maxSamples) {
                break;
            }
            if (level.isOutsideBuildHeight(p)) {
                sb.append(p).append("=OUT_OF_WORLD;");
                n++;
                continue;
            }
            BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(
                level,
                p
            );
            if (stillCountsAsSessionStructuralLog(level, p, st)) {
                continue;
            }
            // Each entry is the position, an equals sign and the block's registered name, ending
            // in a semicolon.
            sb.append(p).append('=').append(st.getBlockHolder().getRegisteredName()).append(';');
            n++;
        }
        // With no non-structural cell found, a fixed placeholder is returned instead of an empty
        // string.
        return sb.isEmpty() ? "(none sampled)" : sb.toString();
    }

}
