/*
 * Splits a chopped tree's block set into structural and foliage blocks, shrinks the caller's set
 * to structural only, and queues the foliage for removal a fixed number of blocks per server tick.
 * Jobs run one at a time in FIFO order, and only the head job advances on a tick. When a job's
 * foliage list runs out, tick calls completeStagedChopAssembly with the saved structural set.
 * Because tick does that, the caller must skip its own completion whenever the offer returns true.
 */
package com.syravo.sable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Staggers <em>foliage</em> removal before structural collapse physics so crowns can vanish gradually,
 * a configurable number of blocks per tick. Structural tree blocks are kept for the chop physics.
 */
public final class TreeAssemblyFoliageStager {

    private TreeAssemblyFoliageStager() {}

    /**
     * Foliage is shuffled once and consumed from the end. Removals is a copy taken at enqueue
     * time.
     */
    private record PendingChopAssembly(
            ServerLevel level,
            HashSet<BlockPos> structural,
            ArrayList<BlockPos> foliage,
            int perTick,
            boolean dropLoot,
            BlockPos seed,
            HashMap<BlockPos, QueuedTreeBreak> removals,
            int hintR
    ) {}

    private static final ConcurrentLinkedQueue<PendingChopAssembly> CHOP_QUEUE =
            new ConcurrentLinkedQueue<>();

    /**
     * Drops queued jobs without removing their foliage or completing their assemblies.
     */
    public static void clearAll() {
        CHOP_QUEUE.clear();
    }

    public static boolean hasWork() {
        return !CHOP_QUEUE.isEmpty();
    }

    /**
     * If staggered foliage strip applies, strips {@code work} to structural-only and enqueues. Returns true
     * when the caller should skip {@code completeStagedChopAssembly} for this assembly.
     */
    public static boolean offerChopStaggeredFoliageStrip(
            ServerLevel level,
            HashSet<BlockPos> work,
            BlockPos seed,
            Map<BlockPos, QueuedTreeBreak> removals,
            int hintR) {
        // Returning false means the caller's work set is untouched and it should complete the chop
        // itself.
        if (!TreePhysicsConfig.TREE_ASSEMBLY_BREAK_ALL_FOLIAGE_BEFORE_PHYSICS.get()) {
            return false;
        }
        int perTick = TreePhysicsConfig.TREE_ASSEMBLY_FOLIAGE_BREAKS_PER_TICK.get();
        if (perTick <= 0) {
            return false;
        }

        ArrayList<BlockPos> foliage = new ArrayList<>();
        HashSet<BlockPos> structural = new HashSet<>();

        // Positions that fail the cluster-local read check or are not tree material go into
        // neither set, so they vanish from work.
        for (BlockPos p : work) {
            if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, work)) {
                continue;
            }
            BlockState st = level.getBlockState(p);
            if (!TreeClusterPhysics.isTreeMaterial(st)) {
                continue;
            }
            if (TreeClusterPhysics.isStructuralTreeBlock(st)) {
                structural.add(p.immutable());
            } else {
                foliage.add(p.immutable());
            }
        }

        if (foliage.isEmpty()) {
            return false;
        }
        // Staggering needs both kinds. An all-foliage or all-structural set falls back to the
        // normal path with work unchanged.
        if (structural.isEmpty()) {
            return false;
        }

        // Randomises removal order so the crown thins out unevenly instead of in set-iteration
        // order.
        Collections.shuffle(foliage, new Random(level.random.nextLong()));

        // Work is edited in place, so the caller sees the structural-only set.
        work.clear();
        work.addAll(structural);

        // Removals is copied into a new map, so later changes to the caller's map do not reach the
        // job.
        CHOP_QUEUE.add(new PendingChopAssembly(
                level,
                structural,
                foliage,
                perTick,
                TreePhysicsConfig.TREE_ASSEMBLY_FOLIAGE_BREAK_DROPS.get(),
                seed,
                new HashMap<>(removals),
                hintR));

        if (TreePhysicsDebug.isAssembly()) {
            TreePhysicsDebug.assembly(
                    "staggered foliage strip queued: structural={} foliage={} perTick={}",
                    structural.size(),
                    foliage.size(),
                    perTick);
        }
        return true;
    }

    public static void tick(MinecraftServer server) {
        PendingChopAssembly job = CHOP_QUEUE.peek();
        if (job == null) {
            return;
        }
        // A job whose level is no longer loaded, or has been replaced by another instance, is
        // dropped without completing.
        ServerLevel level = server.getLevel(job.level.dimension());
        if (level == null || level != job.level) {
            CHOP_QUEUE.poll();
            return;
        }

        // The read check here trusts the union of the job's structural and foliage positions.
        HashSet<BlockPos> chopTrust = new HashSet<>(job.structural.size() + job.foliage.size());
        chopTrust.addAll(job.structural);
        chopTrust.addAll(job.foliage);

        int budget = job.perTick;

        // With silent removal, play one break accent among the blocks removed this tick.
        int n = Math.min(budget, job.foliage.size());
        if (n > 0 && TreePhysicsConfig.TREE_BULK_FOLIAGE_SILENT_REMOVAL.get()) {
            // Picks among the last n entries, exactly the ones popped this tick: with size 10 and
            // n = 4, nextInt gives 0..3, so the index is 9..6.
            int pickIdx = job.foliage.size() - 1 - level.random.nextInt(n);
            BlockPos accentPos = job.foliage.get(pickIdx);
            if (TreePhysicsLevelView.allowReadClusterLocal(level, accentPos, chopTrust)) {
                BlockState st = level.getBlockState(accentPos);
                TreeClusterPhysics.playSilentBulkFoliageBreakAccent(level, accentPos, st);
            }
        }

        // Caps falling-leaf piles per tick; a budget of 0 disables them.
        int iwBudget = TreePhysicsConfig.TREE_PHYSICS_IMMERSIVE_WEATHERING_LEAF_FALL_BUDGET.get();
        int iwSpawnsThisTick = 0;
        // Every popped position uses up budget, including ones skipped below.
        while (budget-- > 0 && !job.foliage.isEmpty()) {
            BlockPos p = job.foliage.remove(job.foliage.size() - 1);
            if (!TreePhysicsLevelView.allowReadClusterLocal(level, p, chopTrust)) {
                continue;
            }
            BlockState st = level.getBlockState(p);
            // Skips blocks that have changed since queuing and are no longer foliage.
            if (!TreeClusterPhysics.isTreeMaterial(st) || TreeClusterPhysics.isStructuralTreeBlock(st)) {
                continue;
            }
            // The compat call is reached only while pile budget remains, thanks to
            // short-circuiting.
            boolean usedIwPile = iwBudget > 0 && iwSpawnsThisTick < iwBudget
                    && ImmersiveWeatheringTreeCompat.tryConsumeLeafAsFallingPile(
                    level, p, st, level.random);
            if (usedIwPile) {
                iwSpawnsThisTick++;
                continue;
            }
            if (TreePhysicsConfig.TREE_BULK_FOLIAGE_SILENT_REMOVAL.get()) {
                TreeClusterPhysics.removeBlockWithoutDestroyWorldEffects(
                        level, p, job.dropLoot);
            } else {
                level.destroyBlock(p, job.dropLoot);
            }
        }

        // Completion runs once, on the tick that empties the foliage list, and the job is dequeued
        // before the physics stage starts.
        if (job.foliage.isEmpty()) {
            CHOP_QUEUE.poll();
            TreeClusterPhysics.completeStagedChopAssembly(
                    level, job.structural, job.seed, job.removals, job.hintR);
        }
    }
}
