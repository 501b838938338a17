/*
 * Converts server-side block breaks, fire burn-outs next to structural tree blocks and explosions
 * into per-level maps of queued tree breaks, then hands them to
 * TreeClusterPhysics.afterBlocksRemoved from the post-tick handler. Every event path funnels
 * through the six-argument maybeEnqueue, whose ordered filters decide whether a position lands in
 * PENDING. Each tick, the pre-tick handler clears the duplicate-break set. The post-tick handler
 * advances the stagers, drains due delayed jobs and swaps out PENDING. Each level's batch then
 * either runs within the immediate budget, waits one tick, or joins DELAYED_ASSEMBLIES for a chop
 * delay. Shared state is static and guarded by PENDING_LOCK or the deque's own monitor.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Turns block-break / neighbor / explosion events into deferred tree-physics jobs (processed once per server tick in
 * {@link #onServerTickPost}).
 *
 * <p><b>Suppression:</b> {@link #runWhileSuppressingPerBlockBreakEnqueue(Runnable)} stops normal break events from
 * enqueueing work while the given action runs.
 *
 * <p><b>Moving assemblies:</b> {@link TreePhysicsConfig#SKIP_ENQUEUE_BREAKS_INSIDE_OUR_TREE_SUBLEVEL} skips non-player
 * tree breaks inside one of our tree plots.
 *
 * <p><b>Velocity gate (TreeChop):</b> phase-1 footprints suppress player enqueue via
 * {@link TreeChopVelocityGateManager#shouldSuppressBreakEnqueueForMovingGate}.
 *
 * <p><b>Split manager:</b> {@link TreeChopDelayedFellManager#shouldSuppressSableEnqueueForSplitPhase} prevents enqueue
 * during the delayed-fell split phase.
 */
public final class TreePhysicsEventHandler {

    /**
     * Player breaks farther than this (squared distance) from the player are not enqueued.
     */
    private static final double MAX_PLAYER_BREAK_ENQUEUE_DISTANCE_SQ = 1024.0 * 1024.0;

    /**
     * Separate final monitor for PENDING, because the PENDING field itself is reassigned on every
     * flush and cannot serve as a stable lock.
     */
    private static final Object PENDING_LOCK = new Object();

    /**
     * Nesting depth for {@link #runWhileSuppressingPerBlockBreakEnqueue(Runnable)} (per thread).
     */
    private static final ThreadLocal<Integer> PER_BLOCK_BREAK_ENQUEUE_SUPPRESS_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Pending breaks per level, flushed each server tick.
     */
    private static Map<ServerLevel, Map<BlockPos, QueuedTreeBreak>> PENDING = new HashMap<>();

    /**
     * FIFO of level batches waiting for a future game tick; guarded by synchronizing on the deque
     * itself. Its front is only drained while due, so order of insertion matters.
     */
    private static final ArrayDeque<DelayedAssembly> DELAYED_ASSEMBLIES = new ArrayDeque<>();

    /** Keys of player breaks already enqueued this tick. */
    private static final ConcurrentSkipListSet<String> BREAK_ENQUEUE_DEDUPE = new ConcurrentSkipListSet<>();

    /**
     * One level's removals plus the game time at or after which drainDelayedAssemblies may run
     * them; executeAtTick is compared against the level's own getGameTime.
     */
    private record DelayedAssembly(ServerLevel level, Map<BlockPos, QueuedTreeBreak> removals, long executeAtTick) {
    }

    private TreePhysicsEventHandler() {
    }

    /**
     * Called at the start of each server tick so duplicate suppression does not leak across ticks.
     */
    static void resetBreakEnqueueDedupe() {
        // Without this clear, a key built from an older game time would stay in the set forever;
        // with it, the set only ever holds keys from the current tick.
        BREAK_ENQUEUE_DEDUPE.clear();
    }

    /**
     * Suppress per-block break enqueue on the current thread while running {@code action}.
     */
    public static void runWhileSuppressingPerBlockBreakEnqueue(Runnable action) {
        // The depth is a counter rather than a flag so nested calls work: outer sets 1, inner sets
        // 2, inner's finally restores 1, outer's restores 0, and suppression lasts until the
        // outermost action returns.
        int d = PER_BLOCK_BREAK_ENQUEUE_SUPPRESS_DEPTH.get() + 1;
        PER_BLOCK_BREAK_ENQUEUE_SUPPRESS_DEPTH.set(d);
        try {
            action.run();
        } finally {
            // Restores the value computed on entry rather than decrementing the current one, so
            // the depth is back where it started even if the action throws; Math.max keeps it from
            // going below zero.
            PER_BLOCK_BREAK_ENQUEUE_SUPPRESS_DEPTH.set(Math.max(0, d - 1));
        }
    }

    private static boolean isPerBlockBreakEnqueueSuppressed() {
        return PER_BLOCK_BREAK_ENQUEUE_SUPPRESS_DEPTH.get() > 0;
    }

    /**
     * Secondary listener on block drops: enqueues tree work using a {@link BreakHint} (direction from the player, or
     * a random horizontal one for other breakers).
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBlockDrops(BlockDropsEvent event) {
        // Checked early to avoid building a hint; maybeEnqueue checks the same flag again for the
        // other callers.
        if (isPerBlockBreakEnqueueSuppressed()) {
            return;
        }
        if (event.isCanceled()) {
            return;
        }
        Entity breaker = event.getBreaker();
        // With the player-only setting on, drops from mobs, pistons or unknown causes (null
        // breaker) stop here before any hint is made.
        if (TreePhysicsConfig.TREE_PHYSICS_ONLY_ON_PLAYER_BLOCK_BREAK.get() && !(breaker instanceof Player)) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // A player breaker both directs the hint and passes the distance, velocity-gate,
            // dedupe and split-phase filters inside maybeEnqueue; otherwise the hint comes from
            // hintFromEntity and the player argument is null.
            Player playerForHint = breaker instanceof Player p ? p : null;
            BreakHint hint = playerForHint != null
                    ? BreakHint.fromPlayer(playerForHint, event.getPos())
                    : hintFromEntity(breaker, event.getPos());
            maybeEnqueue(serverLevel, event.getPos(), event.getState(), hint, playerForHint);
        }
    }

    /**
     * Primary player-break path: if the broken block is inside one of our tree-physics Sub-Levels and whole-tree
     * harvest is enabled, cancel the world break and schedule a harvest of the whole assembly.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreakIntercept(BlockEvent.BreakEvent event) {
        // This HIGHEST-priority listener runs before onBlockBreak; cancelling here makes the
        // LOWEST-priority listener's isCanceled check return, so a harvested assembly never also
        // produces a per-block enqueue.
        if (event.isCanceled()) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel sl) {
            Player player = event.getPlayer();
            if (!(player instanceof ServerPlayer sp)) {
                return;
            }
            if (!TreePhysicsConfig.ENABLED.get()) {
                return;
            }
            if (!TreePhysicsConfig.BREAK_ON_ASSEMBLY_HARVESTS_WHOLE_TREE.get()) {
                return;
            }
            BlockPos pos = event.getPos();
            // getContaining finds the Sub-Level whose plot covers this position; anything not a
            // ServerSubLevel, including null, leaves the vanilla break untouched.
            SubLevel held = Sable.HELPER.getContaining(sl, pos);
            if (!(held instanceof ServerSubLevel ssl)) {
                return;
            }
            if (!TreeAssemblyUserData.isOurTreePhysicsCluster(ssl)) {
                return;
            }
            TreePhysicsDebug.breakEnqueue(
                    "BreakEvent intercept FULL-TREE HARVEST player={} assembly={} pos={}",
                    sp.getScoreboardName(),
                    ssl.getUniqueId(),
                    pos);
            // Hands the whole assembly to the voxel break queue with the player's UUID and
            // dimension, so the harvest is credited and located without keeping the player object.
            TreeAssemblyVoxelBreakQueue.scheduleHarvest(sl, ssl, sp.getUUID(), sl.dimension());
            // The scheduled harvest replaces the vanilla break.
            event.setCanceled(true);
        }
    }

    /**
     * Runs at lowest priority and enqueues pending tree work from a player break.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (isPerBlockBreakEnqueueSuppressed()) {
            return;
        }
        if (event.isCanceled()) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            Player player = event.getPlayer();
            // Only player breaks go through this listener; a null player would leave nothing to
            // build a direction hint from.
            if (player == null) {
                return;
            }
            // Both this listener and onBlockDrops may enqueue the same break in one tick; the
            // dedupe key in maybeEnqueue lets only the first through.
            BreakHint hint = BreakHint.fromPlayer(player, event.getPos());
            maybeEnqueue(serverLevel, event.getPos(), event.getState(), hint, player);
        }
    }

    /**
     * Treats a block that has turned to air beside fire as a burn-out. It is enqueued only when
     * one of its 26 neighbours is fire and another is a structural tree block.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        // Skipping unloaded positions avoids reading block state there; the neighbour scans below
        // apply the same check to each cursor.
        if (!level.isLoaded(pos)) {
            return;
        }
        BlockState now = event.getState();
        if (!now.isAir()) {
            return;
        }
        if (!hasAdjacentFire(level, pos)) {
            return;
        }
        // The neighbour's state stands in for the broken state, because the notified position is
        // already air and carries no tree information.
        BlockState structuralNeighbor = findAdjacentStructuralTreeBlock(level, pos);
        if (structuralNeighbor == null) {
            return;
        }
        // Treat a block burning away next to a structural tree block as a structural break.
        maybeEnqueue(level, pos, structuralNeighbor, BreakHint.UNSPECIFIED, null, true);
    }

    /**
     * Enqueues every affected block of an explosion with no player and no direction.
     */
    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!TreePhysicsConfig.HANDLE_EXPLOSIONS.get()) {
            return;
        }
        // Explosions have no player, so with the player-only setting every position would be
        // rejected in maybeEnqueue anyway; returning here skips the whole loop.
        if (TreePhysicsConfig.TREE_PHYSICS_ONLY_ON_PLAYER_BLOCK_BREAK.get()) {
            return;
        }
        Level level = event.getLevel();
        if (level instanceof ServerLevel serverLevel) {
            for (BlockPos pos : event.getAffectedBlocks()) {
                // The state is read from the world at detonation time, before the explosion
                // removes the blocks, so tree material is still visible to the filters.
                maybeEnqueue(serverLevel, pos, serverLevel.getBlockState(pos), BreakHint.UNSPECIFIED, null);
            }
        }
    }

    /**
     * HIGHEST priority makes the dedupe reset run before any other tick-start work that might
     * trigger breaks.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTickPre(ServerTickEvent.Pre event) {
        resetBreakEnqueueDedupe();
    }

    /**
     * Flushes pending jobs under a per-tick immediate job budget.
     *
     * <p>Order: {@link TreeAssemblyFoliageStager#tick} and {@link TreeDissolveStager#tick} run first so they advance
     * even on ticks where {@link #PENDING} is empty. Due delayed assembly jobs run next.
     */
    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Disabling the feature drops every queued, staged and gated job instead of running them,
        // so re-enabling starts from an empty state.
        if (!TreePhysicsConfig.ENABLED.get()) {
            synchronized (PENDING_LOCK) {
                PENDING.clear();
                PENDING = new HashMap<>();
            }
            synchronized (DELAYED_ASSEMBLIES) {
                DELAYED_ASSEMBLIES.clear();
            }
            TreeAssemblyFoliageStager.clearAll();
            TreeDissolveStager.clearAll();
            TreeChopDelayedFellManager.clearAllSessions();
            TreeChopVelocityGateManager.clearAllGates();
            resetBreakEnqueueDedupe();
            return;
        }

        if (TreeAssemblyFoliageStager.hasWork()) {
            TreeAssemblyFoliageStager.tick(server);
        }
        if (TreeDissolveStager.hasWork()) {
            TreeDissolveStager.tick(server);
        }

        // Delayed jobs drain before this tick's pending batch is taken, so a batch deferred to
        // gameTime + 1 last tick is eligible now, ahead of newer work.
        drainDelayedAssemblies(server);

        List<Map.Entry<ServerLevel, Map<BlockPos, QueuedTreeBreak>>> batch;
        synchronized (PENDING_LOCK) {
            if (PENDING.isEmpty()) {
                return;
            }
            // Copies the entries and installs a fresh map while holding the lock; breaks enqueued
            // during the physics work below land in the new map and wait for the next tick.
            batch = new ArrayList<>(PENDING.entrySet());
            PENDING = new HashMap<>();
        }

        // The budget counts level batches, not blocks: with a budget of 2 and pending work in
        // three dimensions, the third dimension's batch is deferred.
        int immediateBudget = TreePhysicsConfig.TREE_ASSEMBLY_MAX_IMMEDIATE_JOBS_PER_TICK.get();
        int immediateUsed = 0;

        for (Map.Entry<ServerLevel, Map<BlockPos, QueuedTreeBreak>> e : batch) {
            ServerLevel level = e.getKey();
            Map<BlockPos, QueuedTreeBreak> removals = e.getValue();
            if (level == null || removals == null || removals.isEmpty()) {
                continue;
            }
            TreePhysicsDebug.breakEnqueue(
                    "tick flush dimension={} removals={}",
                    level.dimension().location(),
                    removals.size());

            if (immediateUsed >= immediateBudget) {
                synchronized (DELAYED_ASSEMBLIES) {
                    // Over-budget batches are re-queued for the next game tick and skip the delay
                    // cap check below.
                    DELAYED_ASSEMBLIES.addLast(
                            new DelayedAssembly(level, removals, level.getGameTime() + 1L));
                }
                continue;
            }

            // A positive delay (for example 20) sends the batch to the delayed queue to run at
            // gameTime + 20 instead of now; zero or less runs it immediately and uses budget.
            int delayTicks = TreeAssemblyChopDelay.computeDelayTicks(level, removals);
            if (delayTicks > 0) {
                long when = level.getGameTime() + delayTicks;
                synchronized (DELAYED_ASSEMBLIES) {
                    int cap = TreePhysicsConfig.TREE_ASSEMBLY_DELAY_MAX_QUEUED_JOBS.get();
                    // When the queue is full, the oldest jobs are run right away rather than
                    // discarded, so no removal is lost. With a cap of 3 and three jobs queued, the
                    // front job runs now and the new one is appended.
                    while (DELAYED_ASSEMBLIES.size() >= cap) {
                        DelayedAssembly oldest = DELAYED_ASSEMBLIES.removeFirst();
                        TreeClusterPhysics.afterBlocksRemoved(oldest.level, oldest.removals);
                    }
                    DELAYED_ASSEMBLIES.addLast(new DelayedAssembly(level, removals, when));
                }
                TreePhysicsDebug.breakEnqueue("assembly delayed {} ticks (execute at gameTime={}) dimension={}",
                        delayTicks,
                        when,
                        level.dimension().location());
                continue;
            }

            // Only immediately run batches count toward the budget; delayed ones cost nothing this
            // tick.
            TreeClusterPhysics.afterBlocksRemoved(level, removals);
            immediateUsed++;
        }
    }

    /**
     * Runs due jobs of DELAYED_ASSEMBLIES, oldest first, at most the per-tick delayed budget. A
     * budget of zero or less runs none.
     */
    private static void drainDelayedAssemblies(MinecraftServer server) {
        int budget = TreePhysicsConfig.TREE_ASSEMBLY_MAX_DELAYED_JOBS_PER_TICK.get();
        int guard = 0;
        // Every popped job counts toward the budget, including ones skipped because their level is
        // gone.
        while (guard++ < budget) {
            DelayedAssembly job;
            synchronized (DELAYED_ASSEMBLIES) {
                if (DELAYED_ASSEMBLIES.isEmpty()) {
                    return;
                }
                // Takes the first job that is due, passing over ones that are not yet due.
                // Delays differ per batch, so the deque is not sorted by executeAtTick.
                // The job is removed under the lock, but its physics runs outside it, so enqueue
                // paths that lock the deque are not blocked during the work.
                job = null;
                for (Iterator<DelayedAssembly> it = DELAYED_ASSEMBLIES.iterator(); it.hasNext(); ) {
                    DelayedAssembly d = it.next();
                    if (d.level.getGameTime() >= d.executeAtTick) {
                        job = d;
                        it.remove();
                        break;
                    }
                }
                if (job == null) {
                    return;
                }
            }
            // Identity check against the server's current level for that dimension; a job holding
            // a level the server no longer returns is dropped without running.
            if (server.getLevel(job.level.dimension()) != job.level) {
                continue;
            }
            TreeClusterPhysics.afterBlocksRemoved(job.level, job.removals);
        }
    }

    /**
     * Non-player breakers inside a server level get a random horizontal direction from that level;
     * a null breaker, or one in a non-server level, gets the unspecified hint.
     */
    private static BreakHint hintFromEntity(@Nullable Entity breaker, BlockPos pos) {
        if (breaker instanceof Player p) {
            return BreakHint.fromPlayer(p, pos);
        }
        if (breaker != null && breaker.level() instanceof ServerLevel sl) {
            return BreakHint.randomHorizontal(sl);
        }
        return BreakHint.UNSPECIFIED;
    }

    /**
     * Entry point for all non-fire paths; the fire flag false keeps every player and block-type
     * filter active.
     */
    private static void maybeEnqueue(
            ServerLevel level,
            BlockPos pos,
            BlockState brokenState,
            BreakHint hint,
            @Nullable Player breakingPlayer
    ) {
        maybeEnqueue(level, pos, brokenState, hint, breakingPlayer, false);
    }

    /**
     * True when the world is air at {@code pos} but one of our tree assemblies still holds tree material there, so a
     * second gather pass must not be enqueued.
     */
    private static boolean shouldSkipEnqueueWorldHollowButOurAssemblyHoldsTreeVoxel(ServerLevel level, BlockPos pos) {
        // A non-air world state means the world still shows the block, so the stale-break check
        // below applies instead.
        if (!level.getBlockState(pos).isAir()) {
            return false;
        }
        SubLevel held = Sable.HELPER.getContaining(level, pos);
        if (held instanceof ServerSubLevel ssl && TreeAssemblyUserData.isOurTreePhysicsCluster(ssl)) {
            // Queries the tree-physics view of the voxel, not the plain world state, which was
            // just found to be air.
            BlockState merged = TreeSableBlockQueries.blockStateForTreePhysics(level, pos);
            return TreeClusterPhysics.isTreeMaterial(level, pos, merged);
        }
        return false;
    }

    /**
     * True when the world still has the broken tree block at {@code pos} while one of our tree assemblies already holds
     * tree material at the same voxel (stale break).
     */
    private static boolean shouldSkipEnqueueStaleWorldTreeWhileOurAssemblyHoldsSameVoxel(
            ServerLevel level,
            BlockPos pos,
            BlockState brokenState
    ) {
        // Only breaks reported as tree material can be stale copies of an assembly voxel.
        if (!TreeClusterPhysics.isTreeMaterial(brokenState)) {
            return false;
        }
        BlockState worldState = level.getBlockState(pos);
        if (worldState.isAir()) {
            return false;
        }
        SubLevel held = Sable.HELPER.getContaining(level, pos);
        if (held instanceof ServerSubLevel ssl && TreeAssemblyUserData.isOurTreePhysicsCluster(ssl)) {
            BlockState merged = TreeSableBlockQueries.blockStateForTreePhysics(level, pos);
            if (!TreeClusterPhysics.isTreeMaterial(level, pos, merged)) {
                return false;
            }
            // Compares block types, not full states, so a world log differing from the broken
            // state only in properties still counts as the same stale block.
            return worldState.getBlock() == brokenState.getBlock();
        }
        return false;
    }

    private static void maybeEnqueue(
            ServerLevel level,
            BlockPos pos,
            BlockState brokenState,
            BreakHint hint,
            @Nullable Player breakingPlayer,
            boolean fromFire
    ) {
        // Repeated here because onNeighborNotify and onExplosionDetonate reach this method without
        // their own suppression check.
        if (isPerBlockBreakEnqueueSuppressed()) {
            return;
        }
        if (!TreePhysicsConfig.ENABLED.get()) {
            return;
        }
        // Fire-adjacent synthetic breaks have no player context; do not apply velocity-gate skip.
        if (!fromFire && breakingPlayer instanceof ServerPlayer sp
                && TreeChopVelocityGateManager.shouldSuppressBreakEnqueueForMovingGate(
                        level, sp, pos, brokenState)) {
            if (TreePhysicsDebug.isBreakEnqueue()) {
                TreePhysicsDebug.breakEnqueue(
                        "enqueue skipped: TreeChop velocity-gate phase 1 footprint at {}",
                        pos);
            }
            return;
        }
        // The limit applies to squared distance from the block centre; the constant's square root
        // is 1024 blocks.
        if (!fromFire && breakingPlayer != null
                && breakingPlayer.distanceToSqr(Vec3.atCenterOf(pos)) > MAX_PLAYER_BREAK_ENQUEUE_DISTANCE_SQ) {
            if (TreePhysicsDebug.isBreakEnqueue()) {
                TreePhysicsDebug.breakEnqueue(
                        "enqueue skipped: break at {} too far from player for tree physics (~1024 block max)",
                        pos);
            }
            return;
        }
        // Outside the fire path, only tree material or structural tree blocks can enqueue.
        if (!fromFire && !TreeClusterPhysics.isTreeMaterial(brokenState)
                && !TreeClusterPhysics.isStructuralTreeBlock(brokenState)) {
            return;
        }
        // The hollow and stale checks run for fire breaks too, since they depend only on the world
        // and assembly state at the position.
        if (shouldSkipEnqueueWorldHollowButOurAssemblyHoldsTreeVoxel(level, pos)) {
            TreePhysicsDebug.breakEnqueue(
                    "enqueue skipped: world air at {} but embedded plot still has tree (no second gather pass)",
                    pos);
            return;
        }
        if (shouldSkipEnqueueStaleWorldTreeWhileOurAssemblyHoldsSameVoxel(level, pos, brokenState)) {
            TreePhysicsDebug.breakEnqueue(
                    "enqueue skipped: world still has {} at {} but our assembly already holds that tree voxel (stale break)",
                    brokenState.getBlockHolder().getRegisteredName(),
                    pos);
            return;
        }
        // Player breaks are deduplicated per dimension, position, game time and block state.
        if (!fromFire && breakingPlayer != null) {
            // Built from dimension, packed position, current game time and block-state id, so only
            // a repeat of the same state at the same spot in the same tick is rejected; a
            // different state or a later tick passes.
            String dedupeKey = level.dimension().location() + "/" + pos.asLong() + "/"
                    + level.getGameTime() + "/" + Block.getId(brokenState);
            // add returns false when the key is already present; the check sits before the
            // split-phase test, so a duplicate never reaches it.
            if (!BREAK_ENQUEUE_DEDUPE.add(dedupeKey)) {
                return;
            }
        }
        if (!fromFire && breakingPlayer instanceof ServerPlayer sp
                && TreeChopDelayedFellManager.shouldSuppressSableEnqueueForSplitPhase(
                        level, sp, pos, brokenState)) {
            if (TreePhysicsDebug.isBreakEnqueue()) {
                TreePhysicsDebug.breakEnqueue(
                        "enqueue skipped: TreeChop delayed-fell split phase at {}",
                        pos);
            }
            return;
        }
        if (!fromFire && TreePhysicsConfig.TREE_PHYSICS_STRUCTURAL_BREAK_ONLY.get()
                && !TreeClusterPhysics.isStructuralTreeBlock(brokenState)) {
            if (TreePhysicsDebug.isBreakEnqueue() && TreeClusterPhysics.isTreeMaterial(brokenState)) {
                TreePhysicsDebug.breakEnqueue(
                        "enqueue skipped: structuralBreakOnly at {} ({})",
                        pos,
                        brokenState.getBlockHolder().getRegisteredName());
            }
            return;
        }
        if (!fromFire && TreePhysicsConfig.TREE_PHYSICS_ONLY_ON_PLAYER_BLOCK_BREAK.get() && breakingPlayer == null) {
            if (TreePhysicsDebug.isBreakEnqueue() && TreeClusterPhysics.isTreeMaterial(brokenState)) {
                TreePhysicsDebug.breakEnqueue(
                        "enqueue skipped: playerBreakOnly at {} ({})",
                        pos,
                        brokenState.getBlockHolder().getRegisteredName());
            }
            return;
        }
        if (!fromFire && TreePhysicsConfig.NON_PLAYER_TREE_PHYSICS_REQUIRES_STRUCTURAL_BROKEN_BLOCK.get()
                && breakingPlayer == null
                && !TreeClusterPhysics.isStructuralTreeBlock(brokenState)) {
            TreePhysicsDebug.breakEnqueue(
                    "enqueue skipped: non-player break of non-structural tree block at {} ({})",
                    pos,
                    brokenState.getBlockHolder().getRegisteredName());
            return;
        }
        // Non-player breaks of blocks already inside one of our tree assemblies do not spawn new jobs.
        if (isBreakInsideOurMovingTreeAssembly(level, pos, brokenState, breakingPlayer)) {
            TreePhysicsDebug.breakEnqueue(
                    "enqueue skipped: non-player tree break inside our Sable tree assembly at {}",
                    pos);
            return;
        }
        // Player-placed logs are excluded only when the natural-only setting is on; the debug line
        // fires only for tree material.
        if (TreePhysicsConfig.NATURAL_LOGS_ONLY.get()
                && PlayerPlacedLogTracker.isPlayerPlaced(level, pos, brokenState)) {
            if (TreeClusterPhysics.isTreeMaterial(brokenState)) {
                TreePhysicsDebug.breakEnqueue("enqueue skipped: naturalLogsOnly + player-placed at {} state={}",
                        pos,
                        brokenState.getBlockHolder().getRegisteredName());
            }
            return;
        }
        // Non-tree blocks such as leaves-adjacent dirt still enqueue if tree material lies within
        // the touch radius.
        if (!touchesTreePhysics(level, pos, brokenState)) {
            if (TreePhysicsDebug.isBreakEnqueue() && TreeClusterPhysics.isTreeMaterial(brokenState)) {
                TreePhysicsDebug.breakEnqueue(
                        "enqueue skipped: touchesTreePhysics=false for tree break at {} (adjust enqueueTouchRadius)",
                        pos);
            }
            return;
        }
        TreePhysicsDebug.breakEnqueue("enqueue pending break at {} block={} hintPlayerDirected={}",
                pos,
                brokenState.getBlockHolder().getRegisteredName(),
                hint.isPlayerDirected());
        // Keyed by an immutable copy because the caller's position may be mutable; a second break
        // at the same position before the flush replaces the earlier hint and player.
        synchronized (PENDING_LOCK) {
            PENDING.computeIfAbsent(level, k -> new HashMap<>())
                    .put(pos.immutable(), QueuedTreeBreak.create(hint, breakingPlayer, brokenState));
        }
    }

    /**
     * Scans all 26 neighbours, diagonals included, and returns on the first fire block; unloaded
     * neighbours are ignored rather than loaded.
     */
    private static boolean hasAdjacentFire(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    if (level.getBlockState(cursor).getBlock() instanceof BaseFireBlock) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans the same 26 neighbours as hasAdjacentFire, in x, then y, then z order from -1. It
     * returns the first structural state seen through the tree-physics view, or null if none.
     */
    @Nullable
    private static BlockState findAdjacentStructuralTreeBlock(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, cursor);
                    if (TreeClusterPhysics.isStructuralTreeBlock(st)) {
                        return st;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Broken tree material always touches; otherwise scans a cube around the centre for tree
     * material, skipping the centre and unloaded positions.
     */
    private static boolean touchesTreePhysics(ServerLevel level, BlockPos center, BlockState brokenState) {
        if (TreeClusterPhysics.isTreeMaterial(brokenState)) {
            return true;
        }
        int rCfg = TreePhysicsConfig.ENQUEUE_TOUCH_RADIUS.get();
        // A negative touch radius falls back to the seed scan radius. A radius of 0 scans only the
        // skipped centre and always yields false here; a radius of 2 checks 5 × 5 × 5 − 1 = 124
        // positions.
        if (rCfg < 0) {
            rCfg = TreePhysicsConfig.SEED_SCAN_RADIUS.get();
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -rCfg; dx <= rCfg; dx++) {
            for (int dy = -rCfg; dy <= rCfg; dy++) {
                for (int dz = -rCfg; dz <= rCfg; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    if (TreeSableBlockQueries.isTreeMaterialAt(level, cursor)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only for a non-player break of tree material inside one of our tree Sub-Levels and
     * within its plot bounds, with the skip setting on; any failed condition lets the enqueue
     * proceed.
     */
    private static boolean isBreakInsideOurMovingTreeAssembly(
            ServerLevel level,
            BlockPos pos,
            BlockState brokenState,
            @Nullable Player breakingPlayer
    ) {
        // Player breaks are never treated as inside an assembly here; they have their own filters
        // and the whole-tree intercept.
        if (breakingPlayer != null) {
            return false;
        }
        if (!TreePhysicsConfig.SKIP_ENQUEUE_BREAKS_INSIDE_OUR_TREE_SUBLEVEL.get()) {
            return false;
        }
        if (!TreeClusterPhysics.isTreeMaterial(brokenState)) {
            return false;
        }
        SubLevel contained = Sable.HELPER.getContaining(level, pos);
        if (contained instanceof ServerSubLevel serverSub) {
            if (!TreeAssemblyUserData.isOurTreePhysicsCluster(serverSub)) {
                return false;
            }
            // getContaining can match positions outside the plot's bounding box; those still enqueue.
            if (!plotWorldBoundsContain(serverSub, pos)) {
                if (TreePhysicsDebug.isBreakEnqueue()) {
                    BoundingBox3ic bb = serverSub.getPlot().getBoundingBox();
                    TreePhysicsDebug.breakEnqueue(
                            "getContaining matched our tree assembly but pos outside plot world BB (enqueue anyway) pos={} bb=[{} {} {}]..[{} {} {}]",
                            pos,
                            bb.minX(), bb.minY(), bb.minZ(),
                            bb.maxX(), bb.maxY(), bb.maxZ()
                    );
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Inclusive on both ends of each axis, so positions on the box's min or max faces count as
     * inside.
     */
    private static boolean plotWorldBoundsContain(ServerSubLevel sl, BlockPos pos) {
        BoundingBox3ic bb = sl.getPlot().getBoundingBox();
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        return x >= bb.minX() && x <= bb.maxX()
                && y >= bb.minY() && y <= bb.maxY()
                && z >= bb.minZ() && z <= bb.maxZ();
    }
}
