/*
 * Decides which logs of a chopped tree count as its base and trims buried trunk cells according to
 * the configured chop base mode. isLogVisible accepts a structural log with at least one loaded
 * face neighbour that is air or non-occluding. The column helpers use it to find the lowest
 * exposed log per (x, z) column. Cells below that log are either just dropped from the cluster or
 * also broken in the world with drops. selectChopCounterBottom picks the bottom chop cell of a
 * pillar and prefers visible cells only in LOWEST_VISIBLE mode.
 */
package com.syravo.sable;

import com.syravo.sable.config.SableConfigModel;

import ht.treechop.common.block.ChoppedLogBlock;
import ht.treechop.common.chop.ChopUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Structural log cells only: chop base selection uses {@link #isLogVisible} alongside
 * {@link #isTrunkChopCell(ServerLevel, BlockPos)}.
 */
public final class TreeLogVisibility {

    private TreeLogVisibility() {
    }

    /**
     * True if at least one face neighbor is air or non-occluding block.
     * Unloaded neighbor cells are ignored (treated as "not yet determinable").
     */
    public static boolean isLogVisible(ServerLevel level, BlockPos pos) {
        // Reads through the tree-physics query helper and rejects non-structural cells first, so a
        // non-log is never visible. A log whose neighbours are all unloaded or occluding returns
        // false.
        BlockState self = TreeSableBlockQueries.blockStateForTreePhysics(level, pos);
        if (!TreeClusterPhysics.isStructuralTreeBlock(level, pos, self)) {
            return false;
        }
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        for (Direction dir : Direction.values()) {
            neighbor.setWithOffset(pos, dir);
            if (!level.isLoaded(neighbor)) {
                continue;
            }
            BlockState neigh = level.getBlockState(neighbor);
            if (neigh.isAir()) {
                return true;
            }
            if (!neigh.canOcclude()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowest Y among visible trunk cells in the given (x,z) column of {@code columnCells}.
     */
    @Nullable
    public static BlockPos lowestVisibleTrunkInColumn(ServerLevel level, int x, int z, Iterable<BlockPos> columnCells) {
        // Filters the whole iterable down to one column on each call; on equal Y the first cell
        // found wins, because only a strictly lower Y replaces best.
        BlockPos best = null;
        for (BlockPos p : columnCells) {
            if (p.getX() != x || p.getZ() != z) {
                continue;
            }
            if (!isLogVisible(level, p)) {
                continue;
            }
            if (best == null || p.getY() < best.getY()) {
                best = p.immutable();
            }
        }
        return best;
    }

    /**
     * Remove buried trunk cells that sit below the lowest visible log in each (x,z) column,
     * breaking them with drops for {@link SableConfigModel.ChopBaseMode#LOWEST_VISIBLE_BREAK_BURIED}.
     * Mutates {@code cluster} in place. No-op for {@link SableConfigModel.ChopBaseMode#LOWEST_ANY}.
     */
    public static void applyChopBaseModeToCluster(ServerLevel level, Set<BlockPos> cluster) {
        // LOWEST_ANY and an empty cluster return without change. Every other mode excludes buried
        // cells, and only LOWEST_VISIBLE_BREAK_BURIED also breaks them in the world.
        SableConfigModel.ChopBaseMode mode = TreePhysicsConfig.chopBaseMode();
        if (mode == SableConfigModel.ChopBaseMode.LOWEST_ANY || cluster.isEmpty()) {
            return;
        }

        HashSet<Long> columns = new HashSet<>();
        for (BlockPos p : cluster) {
            columns.add(columnKey(p.getX(), p.getZ()));
        }

        ArrayList<BlockPos> toRemove = new ArrayList<>();
        for (long key : columns) {
            int x = unpackColumnX(key);
            int z = unpackColumnZ(key);
            BlockPos lowestVisible = lowestVisibleTrunkInColumn(level, x, z, cluster);
            // Columns with no visible log are left untouched, so a fully buried column keeps all
            // its cells.
            if (lowestVisible == null) {
                continue;
            }
            // Example: a column with structural cells at Y 60 to 70 whose lowest visible log is at
            // 63 loses 60, 61 and 62. Non-structural cells below the cutoff stay in the cluster.
            int cutoffY = lowestVisible.getY();
            for (BlockPos p : cluster) {
                if (p.getX() != x || p.getZ() != z) {
                    continue;
                }
                if (p.getY() >= cutoffY) {
                    continue;
                }
                BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
                if (!TreeClusterPhysics.isStructuralTreeBlock(level, p, st)) {
                    continue;
                }
                toRemove.add(p);
            }
        }
        if (mode == SableConfigModel.ChopBaseMode.LOWEST_VISIBLE_BREAK_BURIED) {
            for (BlockPos p : toRemove) {
                breakBuriedLogWithDrops(level, p, TreeSableBlockQueries.blockStateForTreePhysics(level, p));
            }
        }
        // Removal waits until every column is processed, because the column loops iterate cluster
        // directly.
        cluster.removeAll(toRemove);
        if (TreePhysicsDebug.isAssembly() && !toRemove.isEmpty()) {
            TreePhysicsDebug.assembly("chopBaseMode={} excluded/broke {} buried trunk cells below visible base",
                    mode, toRemove.size());
        }
    }

    /**
     * Returns the lowest trunk chop cell of the pillar, or null if it has none. In LOWEST_VISIBLE
     * mode a visible trunk cell is preferred. If none is visible, or in any other mode, the
     * fallback takes the lowest Y, with ties broken by smaller X, then smaller Z.
     */
    public static BlockPos selectChopCounterBottom(ServerLevel level, List<BlockPos> pillarColumn) {
        SableConfigModel.ChopBaseMode mode = TreePhysicsConfig.chopBaseMode();
        if (mode == SableConfigModel.ChopBaseMode.LOWEST_VISIBLE) {
            BlockPos visible = null;
            for (BlockPos p : pillarColumn) {
                if (!isTrunkChopCell(level, p)) {
                    continue;
                }
                if (!isLogVisible(level, p)) {
                    continue;
                }
                if (visible == null || p.getY() < visible.getY()) {
                    visible = p;
                }
            }
            if (visible != null) {
                return visible;
            }
        }
        return pillarColumn.stream()
                .filter(p -> isTrunkChopCell(level, p))
                .min(Comparator.<BlockPos>comparingInt(p -> p.getY())
                        .thenComparingInt(p -> p.getX())
                        .thenComparingInt(p -> p.getZ()))
                .orElse(null);
    }

    /**
     * Reads the raw world state, not the tree-physics helper; chopped logs count even when the log
     * check would reject them.
     */
    private static boolean isTrunkChopCell(ServerLevel level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        return st.getBlock() instanceof ChoppedLogBlock || ChopUtil.isBlockALog(level, p, st);
    }

    /**
     * Each step has its own try, so failing drops or effects still let the block be replaced by
     * its fluid's legacy block. That leaves water where the log was waterlogged and air otherwise.
     */
    private static void breakBuriedLogWithDrops(ServerLevel level, BlockPos pos, BlockState state) {
        try {
            List<ItemStack> drops = Block.getDrops(state, level, pos, null, null, ItemStack.EMPTY);
            for (ItemStack stack : drops) {
                if (!stack.isEmpty()) {
                    Block.popResource(level, pos, stack);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            SoundType sound = state.getSoundType();
            level.playSound(null, pos, sound.getBreakSound(), SoundSource.BLOCKS,
                    sound.getVolume() * 0.5f, sound.getPitch());
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        } catch (Throwable ignored) {
        }
        try {
            level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        } catch (Throwable ignored) {
        }
    }

    private static long columnKey(int x, int z) {
        // x fills the high 32 bits and z the low 32; the mask stops a negative z from
        // sign-extending over x. Example: x = -1, z = -2 packs to 0xFFFFFFFF_FFFFFFFE and unpacks
        // back to -1 and -2.
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }

    /**
     * The arithmetic shift restores the sign of x, while the int cast in unpackColumnZ keeps only
     * the low 32 bits.
     */
    private static int unpackColumnX(long key) {
        return (int) (key >> 32);
    }

    private static int unpackColumnZ(long key) {
        return (int) key;
    }
}
