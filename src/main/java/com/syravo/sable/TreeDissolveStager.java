/*
 * Queues sets of block positions for removal and drains them a few blocks per server tick instead
 * of all at once. offer packs the positions into longs, drops a request that matches a job already
 * queued for the same level, shuffles the order with the level's random source and appends a job.
 * tick is expected to run every server tick, and it advances only the job at the head of the
 * queue. Once a job is drained, its set of removed positions goes to the neighbor notification.
 */
package com.syravo.sable;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Deferred removal of undersized carved-off components, spread across server ticks.
 */
public final class TreeDissolveStager {

    /**
     * Jobs run strictly first-in first-out, so a later job waits until every position of the job
     * before it has been taken.
     */
    private static final ConcurrentLinkedQueue<PendingDissolve> QUEUE = new ConcurrentLinkedQueue<>();

    private TreeDissolveStager() {
    }

    /** Drops all pending dissolve jobs. */
    public static void clearAll() {
        QUEUE.clear();
    }

    public static boolean hasWork() {
        return !QUEUE.isEmpty();
    }

    /**
     * @param perTick max blocks removed per server tick (≤0 caller should not offer).
     * @return true if enqueued (caller should defer all removal to {@link #tick}).
     */
    public static boolean offer(ServerLevel level, HashSet<BlockPos> positions, int perTick) {
        if (perTick <= 0 || positions.isEmpty()) {
            return false;
        }
        // Skip the request if an identical set of positions is already queued for this level.
        final LongOpenHashSet requested = new LongOpenHashSet(positions.size());
        for (BlockPos p : positions) {
            requested.add(p.asLong());
        }
        // The match is against each job's remaining positions, which shrink as tick consumes them.
        // Equal sizes plus one-way containment is enough because both collections hold distinct
        // positions.
        for (PendingDissolve job : QUEUE) {
            if (job.level == level
                    && job.remaining.size() == requested.size()
                    && samePositions(job.remaining, requested)) {
                return false;
            }
        }
        final LongArrayList list = new LongArrayList(requested);
        shuffleLongs(list, level);
        QUEUE.add(new PendingDissolve(level, list, perTick, new HashSet<>()));
        if (TreePhysicsDebug.isAssembly()) {
            TreePhysicsDebug.assembly(
                    "staggered undersized dissolve queued: blocks={} perTick={}",
                    list.size(),
                    perTick
            );
        }
        return true;
    }

    /**
     * Fisher–Yates shuffle, so removal order across ticks is random rather than following hash-set
     * order.
     */
    private static void shuffleLongs(LongArrayList list, ServerLevel level) {
        for (int i = list.size() - 1; i > 0; i--) {
            final int j = level.random.nextInt(i + 1);
            final long a = list.getLong(i);
            final long b = list.getLong(j);
            list.set(i, b);
            list.set(j, a);
        }
    }

    private static boolean samePositions(LongArrayList stored, LongOpenHashSet incoming) {
        for (int i = 0; i < stored.size(); i++) {
            if (!incoming.contains(stored.getLong(i))) {
                return false;
            }
        }
        return true;
    }

    public static void tick(MinecraftServer server) {
        // Only the head job advances: with two queued jobs, the second gets no removals until the
        // first is drained.
        final PendingDissolve job = QUEUE.peek();
        if (job == null) {
            return;
        }
        final ServerLevel level = server.getLevel(job.level.dimension());
        // A job whose level is not the server's current instance for that dimension is discarded
        // without removing anything or notifying neighbors.
        if (level == null || level != job.level) {
            QUEUE.poll();
            return;
        }

        int budget = job.perTick;
        // Optional single silent accent per tick, picked among the blocks removed this tick.
        final int n = Math.min(budget, job.remaining.size());
        // Holds every position of the job, pending and already removed, and is passed to the read
        // and removal checks so they can take the job's own cells into account.
        final HashSet<BlockPos> dissolveTrust = new HashSet<>(job.remaining.size() + job.removed.size());
        for (int i = 0; i < job.remaining.size(); i++) {
            dissolveTrust.add(BlockPos.of(job.remaining.getLong(i)));
        }
        dissolveTrust.addAll(job.removed);
        if (n > 0 && TreePhysicsConfig.TREE_BULK_FOLIAGE_SILENT_REMOVAL.get()) {
            for (int tries = 0; tries < Math.min(12, n); tries++) {
                // remaining is consumed from its end, so the last n entries are exactly the ones
                // popped below. For example, size 10 and n 4 give idx 6 to 9.
                final int idx = job.remaining.size() - 1 - level.random.nextInt(n);
                final BlockPos accentPos = BlockPos.of(job.remaining.getLong(idx));
                if (TreePhysicsLevelView.allowReadClusterLocal(level, accentPos, dissolveTrust)) {
                    final BlockState st = level.getBlockState(accentPos);
                    if (TreeClusterPhysics.isTreeMaterial(st) && !TreeClusterPhysics.isStructuralTreeBlock(st)) {
                        TreeClusterPhysics.playSilentBulkFoliageBreakAccent(level, accentPos, st);
                        break;
                    }
                }
            }
        }
        // Each popped position uses one unit of budget even when the read check or removal fails,
        // so a tick never handles more than perTick positions.
        while (budget-- > 0 && !job.remaining.isEmpty()) {
            final BlockPos p = BlockPos.of(job.remaining.removeLong(job.remaining.size() - 1));
            if (TreePhysicsLevelView.allowReadClusterLocal(level, p, dissolveTrust)
                    && TreeClusterPhysics.removeTreeMaterialCellForDissolve(level, p, dissolveTrust)) {
                // Only positions whose removal reported success are recorded, and this is the set
                // that the final neighbor notification receives.
                job.removed.add(p.immutable());
            }
        }
        if (job.remaining.isEmpty()) {
            QUEUE.poll();
            TreeClusterPhysics.notifyWorldNeighborsShell(level, job.removed);
        }
    }

    /**
     * tick mutates remaining in place, while removed starts empty and only grows.
     */
    private record PendingDissolve(
            ServerLevel level,
            LongArrayList remaining,
            int perTick,
            HashSet<BlockPos> removed
    ) {
    }
}
