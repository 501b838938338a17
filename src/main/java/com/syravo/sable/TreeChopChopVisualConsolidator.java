/*
 * Listens for TreeChop's finish-chop event and moves a tree's chop count onto one chopped log,
 * turning the other trunk cells back into plain wood. It runs only on a server level with a server
 * player, and only when both config flags are on. It asks the velocity-gate manager and then the
 * delayed-fell manager for a pillar origin that owns the tree. If one is found, chops are summed
 * over the whole trunk and written to the bottom of that pillar's column. Otherwise, for a tree
 * not yet felled, each (x,z) column is summed and written separately. Columns are keyed by a
 * packed long and widened into contiguous trunk runs by reading the world before anything is
 * written.
 */
package com.syravo.sable;

import com.mojang.logging.LogUtils;

import ht.treechop.TreeChop;
import ht.treechop.api.ChopEvent;
import ht.treechop.api.TreeData;
import ht.treechop.common.block.ChoppedLogBlock;
import ht.treechop.common.chop.ChopUtil;
import ht.treechop.common.util.ClassUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Collapses TreeChop's chop counts for a tree onto a single chopped log.
 * <p>
 * When {@link TreePhysicsConfig#TREECHOP_CONSOLIDATE_CHOP_VISUAL_TO_LOWEST_LOG} is on, after each finished chop the
 * total {@link ChopUtil#getNumChops} is computed and written to one bottom log, while the other trunk cells are
 * restored to their original wood state. Trees owned by an active gate or delayed-fell session are consolidated onto
 * that session's pillar column; other trees are consolidated per (x,z) column.
 *
 * @see TreePhysicsConfig#TREECHOP_CONSOLIDATE_CHOP_VISUAL_TO_LOWEST_LOG
 */
public final class TreeChopChopVisualConsolidator {

    /** Extra cells below the seed when slicing a column. */
    private static final int COLUMN_SLICE_EXTRA_BELOW = 2;
    /** Cells above the highest seed cell that a column slice may still include. */
    private static final int COLUMN_SLICE_EXTRA_ABOVE = 4;

    /**
     * Used only to warn when the consolidation step throws; every other message goes through
     * TreePhysicsDebug.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private TreeChopChopVisualConsolidator() {}

    /**
     * Lowest priority means that, once registered, this handler runs after any higher-priority
     * listeners for the same event, so it sees the chops they have already applied.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFinishChop(ChopEvent.FinishChopEvent event) {
        BlockPos struckPos = event.getChoppedBlockPos();
        boolean felled = event.getFelled();
        // Read before any check or write, so the debug lines can compare it with the count after
        // consolidation; -1 means no chopped-log entity at the struck position.
        int struckChopsBefore = readChopsAt(event.getLevel(), struckPos);

        // Both the master switch and the consolidation flag must be on; with either off,
        // TreeChop's own per-block counts are left as they are.
        if (!TreePhysicsConfig.ENABLED.get()
            || !TreePhysicsConfig.TREECHOP_CONSOLIDATE_CHOP_VISUAL_TO_LOWEST_LOG.get()) {
            TreePhysicsDebug.chopCounter(
                "FinishChop SKIP (consolidator disabled) pos={} felled={} struckChopsBefore={}",
                struckPos, felled, struckChopsBefore);
            return;
        }
        // Client-side levels stop here; the pattern also binds the ServerLevel that every later
        // world access uses.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            TreePhysicsDebug.chopCounter(
                "FinishChop SKIP (level not server) pos={} levelClass={}",
                struckPos, event.getLevel().getClass().getSimpleName());
            return;
        }
        // A null player also fails this instanceof test, which is why the log argument checks for
        // null before reading the class name.
        if (!(event.getPlayer() instanceof ServerPlayer sp)) {
            TreePhysicsDebug.chopCounter(
                "FinishChop SKIP (player not server) pos={} playerClass={}",
                struckPos, event.getPlayer() == null ? "null" : event.getPlayer().getClass().getSimpleName());
            return;
        }
        TreeData tree;
        // Any Throwable from the tree scan ends the handler quietly with only a debug line, so a
        // bad scan never reaches the event bus.
        try {
            tree = ChopUtil.getTree(level, struckPos);
        } catch (Throwable t) {
            TreePhysicsDebug.chopCounter(
                "FinishChop SKIP (ChopUtil.getTree threw) pos={} err={}",
                struckPos, t.toString());
            return;
        }
        // A tree whose log stream is empty has no cells to count or restore, so it is treated like
        // a missing tree.
        if (tree == null || tree.streamLogs().findFirst().isEmpty()) {
            TreePhysicsDebug.chopCounter(
                "FinishChop SKIP (tree null or no logs) pos={} treeNull={}",
                struckPos, tree == null);
            return;
        }
        // The count is used only in the debug line below.
        long treeLogCount = tree.streamLogs().count();
        // The gate session is tried first, and fromGate is captured before the fallback so the log
        // shows which manager supplied the pillar.
        Optional<BlockPos> sessionPillar =
            TreeChopVelocityGateManager.pillarOriginForActiveGateTree(level, sp, tree, struckPos);
        boolean fromGate = sessionPillar.isPresent();
        if (sessionPillar.isEmpty()) {
            // No gate session owns this tree; fall back to an active delayed-fell session's pillar origin.
            sessionPillar =
                TreeChopDelayedFellManager.pillarOriginForActiveDelayedSessionTree(level, sp, tree);
        }
        TreePhysicsDebug.chopCounter(
            "FinishChop pos={} felled={} struckChopsBefore={} treeLogs={} sessionPillar={} fromGate={}",
            struckPos, felled, struckChopsBefore, treeLogCount, sessionPillar.orElse(null), fromGate);

        // Anything thrown while rewriting blocks is caught and logged as a warning; blocks changed
        // before the failure stay changed.
        try {
            if (sessionPillar.isPresent()) {
                consolidateOntoSessionPillar(level, tree, sessionPillar.get());
                TreePhysicsDebug.chopCounter(
                    "FinishChop after session-pillar path pos={} newChops={}",
                    struckPos, readChopsAt(level, struckPos));
                return;
            }

            // Without an owning session, a felled tree gets no per-column pass, so only standing
            // trees are consolidated column by column.
            if (felled) {
                // Already-felled trees without a session skip the per-column pass.
                TreePhysicsDebug.chopCounter(
                    "FinishChop SKIP perColumn (already felled) pos={}", struckPos);
                return;
            }
            consolidatePerColumn(level, tree);
            TreePhysicsDebug.chopCounter(
                "FinishChop after per-column path pos={} newChops={}",
                struckPos, readChopsAt(level, struckPos));
        } catch (Throwable t) {
            LOGGER.warn("TreeChop consolidate chop visual failed: {}", t.toString());
        }
    }

    /**
     * Returns the chopped-log entity's chop count, or -1 when the position holds no such entity or
     * the read throws; callers use it only for logging.
     */
    private static int readChopsAt(Level level, BlockPos pos) {
        try {
            if (!(level.getBlockEntity(pos) instanceof ChoppedLogBlock.MyEntity me)) {
                return -1;
            }
            return me.getChops();
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Packs x into the high 32 bits and z into the low 32. The mask stops a negative z from
     * sign-extending over x: for x=1, z=-1 the key is 0x00000001_FFFFFFFF, and
     * unpackColumnX/unpackColumnZ recover 1 and -1.
     */
    private static long columnKey(BlockPos p) {
        return (((long) p.getX()) << 32) | (p.getZ() & 0xffffffffL);
    }

    /**
     * A cell counts as trunk if it is already a chopped log or if TreeChop classifies its state as
     * a log, so partly chopped cells stay inside a column.
     */
    private static boolean isTrunkChopCell(ServerLevel level, BlockPos p, BlockState st) {
        return st.getBlock() instanceof ChoppedLogBlock || ChopUtil.isBlockALog(level, p, st);
    }

    /**
     * Returns startY when the start is outside build height or is not trunk. Otherwise it steps
     * down while cells are trunk and never reads below the minimum build height. Example: trunk at
     * y=70, 69 and 68 with dirt at 67, starting at 70, gives 68.
     */
    private static int lowestTrunkYWalkingDown(ServerLevel level, int x, int z, int startY) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, startY, z);
        if (level.isOutsideBuildHeight(m)) {
            return startY;
        }
        BlockState st = level.getBlockState(m);
        if (!isTrunkChopCell(level, m, st)) {
            return startY;
        }
        int lowest = startY;
        while (m.getY() > level.getMinBuildHeight()) {
            m.move(Direction.DOWN);
            BlockState below = level.getBlockState(m);
            if (!isTrunkChopCell(level, m, below)) {
                break;
            }
            lowest = m.getY();
        }
        return lowest;
    }

    /** Collect tree log cells grouped by (x,z) column. */
    private static HashMap<Long, ArrayList<BlockPos>> buildLogsByColumn(TreeData tree) {
        ArrayList<BlockPos> logs = new ArrayList<>();
        // immutable() gives a fixed copy of each position, so stored positions stay correct even
        // if the stream hands out a reused mutable position.
        tree.streamLogs().forEach(pos -> logs.add(pos.immutable()));
        HashMap<Long, ArrayList<BlockPos>> byColumn = new HashMap<>();
        for (BlockPos p : logs) {
            byColumn.computeIfAbsent(columnKey(p), k -> new ArrayList<>()).add(p);
        }
        return byColumn;
    }

    /**
     * Each column is counted and written on its own, so a multi-column trunk ends up with one
     * chopped bottom log per column, each holding only that column's chops.
     */
    private static void consolidatePerColumn(ServerLevel level, TreeData tree) {
        HashMap<Long, ArrayList<BlockPos>> byColumn = buildLogsByColumn(tree);
        // Captured before expansion, because expansion replaces the map's contents and may drop
        // columns.
        final int rawColumnCount = byColumn.size();
        expandColumnVerticalSlices(level, byColumn);
        TreePhysicsDebug.chopCounter(
            "consolidatePerColumn rawColumns={} afterExpand={}", rawColumnCount, byColumn.size());
        for (ArrayList<BlockPos> column : byColumn.values()) {
            HashSet<BlockPos> colSet = new HashSet<>(column);
            final int raw = ChopUtil.getNumChops(level, colSet);
            // The first cell is only the fallback sample; computeMaxChopsCap samples the lowest
            // cell whenever the column is non-empty, which expansion guarantees.
            final int cap = computeMaxChopsCap(level, column, column.stream().findFirst().orElse(BlockPos.ZERO));
            // The cap is only logged; the raw count is applied unclamped.
            TreePhysicsDebug.chopCounter(
                "consolidatePerColumn column cells={} raw={} cap={} pass-through={} cells={}",
                colSet.size(), raw, cap, raw, colSet);
            applyConsolidatedChops(level, column, colSet, raw);
        }
    }

    /**
     * Adds the session's fell origin to its own column, so the pillar column exists even when the
     * tree scan found no log at that (x,z). Then it widens every column and counts chops over the
     * union of all cells, writing the total to the pillar's bottom log.
     */
    private static void consolidateOntoSessionPillar(ServerLevel level, TreeData tree, BlockPos fellOrigin) {
        HashMap<Long, ArrayList<BlockPos>> byColumn = buildLogsByColumn(tree);
        long pillarKey = columnKey(fellOrigin);
        byColumn.computeIfAbsent(pillarKey, k -> new ArrayList<>()).add(fellOrigin.immutable());
        expandColumnVerticalSlices(level, byColumn);
        HashSet<BlockPos> entireTreeTrunk = new HashSet<>();
        for (ArrayList<BlockPos> col : byColumn.values()) {
            entireTreeTrunk.addAll(col);
        }
        // A copy of the pillar column after expansion; it is empty if expansion dropped that
        // column because no trunk cell was found at the origin.
        ArrayList<BlockPos> pillarColumn =
            new ArrayList<>(byColumn.getOrDefault(pillarKey, new ArrayList<>()));
        final int totalChops;
        final int maxChopsCap;
        // One aggregate over every trunk cell, so chops spread across several columns all end up
        // on the single pillar log.
        totalChops = ChopUtil.getNumChops(level, entireTreeTrunk);
        maxChopsCap = computeMaxChopsCap(level, pillarColumn, fellOrigin);
        // Pass through the raw aggregate; the cap is only logged.
        if (TreePhysicsDebug.isTreechopDelayedFell()) {
            TreePhysicsDebug.treechopDelayed(
                "consolidator session-pillar rawChops={} clamped={} cap={} trunkCells={} pillarX={} pillarZ={}",
                totalChops, totalChops, maxChopsCap, entireTreeTrunk.size(), fellOrigin.getX(), fellOrigin.getZ());
        }
        applyConsolidatedChops(level, pillarColumn, entireTreeTrunk, totalChops);
    }

    /**
     * Samples the lowest cell of the column, or fellOrigin when the column is empty. For a chopped
     * log with a stored non-air original state, the maximum is computed from that original wood;
     * otherwise from the current state. Any exception yields 0, and the result is only logged.
     */
    private static int computeMaxChopsCap(ServerLevel level, ArrayList<BlockPos> pillarColumn, BlockPos fellOrigin) {
        BlockPos sample = pillarColumn.stream().min(Comparator.comparingInt(Vec3i::getY)).orElse(fellOrigin);
        try {
            BlockState st = level.getBlockState(sample);
            if (st.getBlock() instanceof ChoppedLogBlock
                && level.getBlockEntity(sample) instanceof ChoppedLogBlock.MyEntity me) {
                BlockState orig = me.getOriginalState();
                if (orig != null && !orig.isAir()) {
                    return ChopUtil.getMaxNumChops(level, sample, orig);
                }
            }
            return ChopUtil.getMaxNumChops(level, sample, st);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static int unpackColumnX(long key) {
        return (int) (key >> 32);
    }

    /**
     * The cast keeps the low 32 bits, which restores the signed z packed by columnKey.
     */
    private static int unpackColumnZ(long key) {
        return (int) key;
    }

    /**
     * Replace each (x,z) column with the contiguous run of trunk cells starting at the lowest trunk cell below the
     * seed, capped at {@link #COLUMN_SLICE_EXTRA_ABOVE} above the highest seed cell. Columns that end up empty are
     * dropped.
     */
    private static void expandColumnVerticalSlices(ServerLevel level, HashMap<Long, ArrayList<BlockPos>> byColumn) {
        // Results go into a new map first, then replace the caller's contents, so the caller's
        // reference sees the expanded columns.
        HashMap<Long, ArrayList<BlockPos>> expanded = new HashMap<>();
        for (Map.Entry<Long, ArrayList<BlockPos>> e : byColumn.entrySet()) {
            long key = e.getKey();
            int x = unpackColumnX(key);
            int z = unpackColumnZ(key);
            ArrayList<BlockPos> seed = e.getValue();
            if (seed.isEmpty()) {
                continue;
            }
            int minSeedY = seed.stream().mapToInt(Vec3i::getY).min().orElseThrow();
            // If the lowest seed cell is not trunk, this returns minSeedY itself, the walk below
            // stops at once, and the column is dropped.
            int lowestTrunk = lowestTrunkYWalkingDown(level, x, z, minSeedY);
            int sliceLowY =
                Math.max(level.getMinBuildHeight(), Math.min(lowestTrunk, minSeedY) - COLUMN_SLICE_EXTRA_BELOW);
            // Upper bound of the upward walk, clamped to the highest valid y. Example: seeds at
            // y=64..70 give ymax=74, so a trunk running up to 80 is sliced at 74.
            int ymax = Math.min(
                level.getMaxBuildHeight() - 1,
                seed.stream().mapToInt(Vec3i::getY).max().orElseThrow() + COLUMN_SLICE_EXTRA_ABOVE);
            ArrayList<BlockPos> col = new ArrayList<>();
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // Walk up from the lowest contiguous trunk cell until the first non-trunk cell.
            HashSet<BlockPos> seedSet = new HashSet<>(seed);
            int contiguousLow = lowestTrunk;
            // The walk stops at the first non-trunk cell, so trunk above a gap is left out even if
            // it was in the seed.
            for (int y = contiguousLow; y <= ymax; y++) {
                m.set(x, y, z);
                if (level.isOutsideBuildHeight(m)) {
                    break;
                }
                BlockState st = level.getBlockState(m);
                if (!isTrunkChopCell(level, m, st)) {
                    break;
                }
                col.add(m.immutable());
            }
            // Drop cells more than COLUMN_SLICE_EXTRA_ABOVE above the highest seed cell.
            if (!seedSet.isEmpty()) {
                final int seedMaxY =
                    seed.stream().mapToInt(Vec3i::getY).max().orElseThrow();
                col.removeIf(p -> p.getY() > seedMaxY + COLUMN_SLICE_EXTRA_ABOVE);
            }
            // Only columns with at least one trunk cell survive into the result.
            if (!col.isEmpty()) {
                expanded.put(key, col);
            }
        }
        byColumn.clear();
        byColumn.putAll(expanded);
    }

    private static void applyConsolidatedChops(
        ServerLevel level,
        ArrayList<BlockPos> pillarColumn,
        HashSet<BlockPos> entireTreeTrunk,
        int totalChops
    ) {
        // How the bottom cell is picked is left to TreeLogVisibility; a null result means nothing
        // in the world is changed.
        BlockPos bottom = TreeLogVisibility.selectChopCounterBottom(level, pillarColumn);
        if (bottom == null) {
            TreePhysicsDebug.chopCounter(
                "applyConsolidatedChops SKIP (no trunk-cell bottom) pillarColumn={}", pillarColumn);
            return;
        }
        // A zero or negative total writes nothing, so any chopped cells keep their own counts.
        if (totalChops <= 0) {
            TreePhysicsDebug.chopCounter(
                "applyConsolidatedChops SKIP (totalChops<=0) bottom={} totalChops={}", bottom, totalChops);
            return;
        }

        // Stops at the first chopped log other than the bottom; one such cell is enough to rule
        // out the no-op path.
        boolean anyOtherChopped = false;
        for (BlockPos p : entireTreeTrunk) {
            if (p.equals(bottom)) {
                continue;
            }
            BlockState st = level.getBlockState(p);
            if (st.getBlock() instanceof ChoppedLogBlock) {
                anyOtherChopped = true;
                break;
            }
        }

        // Idempotent fast-path: if the bottom is already a `ChoppedLogBlock` reporting
        // `totalChops` and no other trunk cell is currently a `ChoppedLogBlock`, there is
        // nothing to change.
        BlockState bottomState = level.getBlockState(bottom);
        boolean bottomIsChopped = bottomState.getBlock() instanceof ChoppedLogBlock;
        // Stays -1 when the bottom has no chopped-log entity, which can never equal a positive
        // totalChops.
        int existingBottomChops = -1;
        if (level.getBlockEntity(bottom) instanceof ChoppedLogBlock.MyEntity existing) {
            existingBottomChops = existing.getChops();
        }
        TreePhysicsDebug.chopCounter(
            "applyConsolidatedChops bottom={} bottomIsChopped={} existingBottomChops={} anyOtherChopped={} totalChops={} trunkCells={}",
            bottom, bottomIsChopped, existingBottomChops, anyOtherChopped, totalChops, entireTreeTrunk.size());
        if (!anyOtherChopped && bottomIsChopped && existingBottomChops == totalChops) {
            TreePhysicsDebug.chopCounter(
                "applyConsolidatedChops NO-OP (single chopped bottom already at totalChops={})", totalChops);
            return;
        }

        // Read before other cells are restored and before the bottom is replaced. Once the bottom
        // becomes the chopped block, its plain wood state could only be guessed through
        // ChopUtil.getLogState.
        BlockState originalForBottom = originalWoodForLog(level, bottom, bottomState);

        // Every other trunk cell is restored; cells that are plain logs pass through
        // restorePristineLog unchanged.
        for (BlockPos p : entireTreeTrunk) {
            if (p.equals(bottom)) {
                continue;
            }
            restorePristineLog(level, p);
        }

        // This check comes after the restoration loop, so if the platform block is not a
        // ChoppedLogBlock, only the restoration takes effect.
        Block choppedBlock = TreeChop.platform.getChoppedLogBlock();
        if (!(choppedBlock instanceof ChoppedLogBlock)) {
            return;
        }

        // A bottom that is already chopped keeps its block and entity; only a plain-wood bottom is
        // replaced, with waterlogging decided by neighbouring source blocks.
        BlockState placement = waterloggedPlacementState(level, bottom, choppedBlock);
        if (!bottomIsChopped) {
            level.setBlock(bottom, placement, Block.UPDATE_ALL);
        }

        // The entity is configured from the original wood: shape, original state, radius (8 when
        // the block has no cylinder form), support factor (1.0 when it has no fellable form) and
        // max chops. Only then is the total written. setChanged marks the entity dirty so the new
        // values are saved.
        if (level.getBlockEntity(bottom) instanceof ChoppedLogBlock.MyEntity entity) {
            entity.setShape(ChoppedLogBlock.getPlacementShape(level, bottom, originalForBottom));
            entity.setOriginalState(originalForBottom);
            int chopZeroRadius = Optional.ofNullable(ClassUtil.getCylinderBlock(originalForBottom.getBlock()))
                .map(slim -> slim.getRadius(level, bottom, originalForBottom))
                .orElse(8);
            double supportFactor = Optional.ofNullable(ClassUtil.getFellableBlock(originalForBottom.getBlock()))
                .map(f -> f.getSupportFactor(level, bottom, originalForBottom))
                .orElse(1.0d);
            int maxNumChops = ChopUtil.getMaxNumChops(level, bottom, originalForBottom);
            entity.setParameters(chopZeroRadius, maxNumChops, supportFactor);
            final int chopsBeforeWrite = entity.getChops();
            entity.setChops(totalChops);
            entity.setChanged();
            TreePhysicsDebug.chopCounter(
                "applyConsolidatedChops SET bottom={} maxNumChops={} chopsBeforeWrite={} setChops={} chopsAfterWrite={} originalBlock={}",
                bottom, maxNumChops, chopsBeforeWrite, totalChops, entity.getChops(),
                originalForBottom.getBlock().getDescriptionId());
        } else {
            // Reached when placement did not produce the expected entity; the other cells stay
            // restored, but no count is written.
            TreePhysicsDebug.chopCounter(
                "applyConsolidatedChops WARN bottom={} has no ChoppedLogBlock.MyEntity (setChops skipped)", bottom);
        }
    }

    /**
     * Recover the original wood state for a position that should hold a {@link ChoppedLogBlock}.
     *
     * <p>Order:
     * <ol>
     *   <li>The original state stored in the position's {@link ChoppedLogBlock.MyEntity}, if present and not air.
     *   <li>If the block at the position is not the chopped log block, {@code bottomState} itself.
     *   <li>Otherwise {@code ChopUtil.getLogState(...)}.
     * </ol>
     */
    private static BlockState originalWoodForLog(ServerLevel level, BlockPos bottom, BlockState bottomState) {
        if (level.getBlockEntity(bottom) instanceof ChoppedLogBlock.MyEntity e) {
            BlockState orig = e.getOriginalState();
            if (orig != null && !orig.isAir()) {
                return orig;
            }
        }
        if (!bottomState.getBlock().equals(TreeChop.platform.getChoppedLogBlock())) {
            return bottomState;
        }
        return ChopUtil.getLogState(level, bottom);
    }

    /**
     * Turns a chopped log back into its stored original wood; if the stored state is missing or
     * air, the cell is left alone without trying the fallback. A chopped-log block with no entity
     * falls back to ChopUtil.getLogState unless that is air. Any non-chopped cell is left
     * untouched.
     */
    private static void restorePristineLog(ServerLevel level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        if (level.getBlockEntity(p) instanceof ChoppedLogBlock.MyEntity e) {
            BlockState orig = e.getOriginalState();
            if (orig != null && !orig.isAir()) {
                level.setBlock(p, orig, Block.UPDATE_ALL);
            }
            return;
        }
        if (st.getBlock() instanceof ChoppedLogBlock) {
            BlockState fallback = ChopUtil.getLogState(level, p);
            if (!fallback.isAir()) {
                level.setBlock(p, fallback, Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Returns the chopped block's default state, with WATERLOGGED set only when the block has that
     * property. It is true when at least two of the north, east, south, west and up neighbours are
     * fluid sources; downward is not checked. Example: sources to the north and east give true, a
     * source only above gives false.
     */
    private static BlockState waterloggedPlacementState(ServerLevel level, BlockPos pos, Block choppedBlock) {
        BlockState state = choppedBlock.defaultBlockState();
        if (!state.hasProperty(ChoppedLogBlock.WATERLOGGED)) {
            return state;
        }
        Direction[] waterSourceDirections = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP
        };
        // limit(2) ends the scan after two matches, so count is at most 2 and the equality means
        // at least two sources.
        boolean waterlogged = Arrays.stream(waterSourceDirections)
            .filter(d -> level.getFluidState(pos.relative(d)).isSource())
            .limit(2)
            .count() == 2;
        return state.setValue(ChoppedLogBlock.WATERLOGGED, waterlogged);
    }
}
