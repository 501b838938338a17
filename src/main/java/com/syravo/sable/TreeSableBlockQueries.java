/*
 * Works out which block state tree physics should see at a world position by trying three sources
 * in order: the parent level, any Sable sub-level plot reached through runIncludingSubLevels, and
 * finally the containing sub-level when it is one of this mod's tree clusters. The first non-air
 * state wins; if none is found, the parent's air state is returned. The two predicate wrappers
 * classify that resolved state through TreeClusterPhysics. Conversions between plot-local and
 * world coordinates use long arithmetic and give null when the result leaves int range or the
 * horizontal world bound, so coordinates never wrap.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Reads raw block state with Sable sub-level fallback when the parent world is still AIR, and resolves
 * {@link TreeClusterPhysics#isTreeMaterial} / {@link TreeClusterPhysics#isStructuralTreeBlock} against that state.
 */
final class TreeSableBlockQueries {
    private TreeSableBlockQueries() {
    }

    /**
     * A non-air parent state returns at once, so sub-level contents are consulted only where the
     * parent world holds air.
     */
    static BlockState blockStateForTreePhysics(ServerLevel level, BlockPos worldPos) {
        BlockState direct = level.getBlockState(worldPos);
        if (!direct.isAir()) {
            return direct;
        }
        // The callback maps air and non-server sub-levels to null, so an air plot block never
        // counts as a hit.
        BlockState fromSub = Sable.HELPER.runIncludingSubLevels(level, worldPos.getCenter(), false, null, (sl, localPos) -> {
            if (sl instanceof ServerSubLevel ssl) {
                BlockState st = plotBlockStateSafe(level, ssl, localPos);
                return st.isAir() ? null : st;
            }
            return null;
        });
        if (fromSub != null && !fromSub.isAir()) {
            return fromSub;
        }

        // Fallback: if the point is inside one of our assembled tree plots that runIncludingSubLevels
        // did not resolve, read the plot directly.
        Object held = Sable.HELPER.getContaining(level, worldPos);
        // This direct plot read applies only to sub-levels tagged as this mod's tree clusters. Any
        // other containing sub-level falls through to the parent's air.
        if (held instanceof ServerSubLevel ssl && TreeAssemblyUserData.isOurTreePhysicsCluster(ssl)) {
            BlockPos plotLocal = worldMinusPlotCenterSafe(worldPos, ssl.getPlot().getCenterBlock());
            if (plotLocal != null) {
                try {
                    BlockState plotSt = ssl.getPlot().getEmbeddedLevelAccessor().getBlockState(plotLocal);
                    if (!plotSt.isAir()) {
                        return plotSt;
                    }
                } catch (Throwable ignored) {
                    // keep direct (AIR)
                }
            }
        }
        // At this point direct is the parent's air state.
        return direct;
    }

    static boolean isTreeMaterialAt(ServerLevel level, BlockPos worldPos) {
        BlockState st = blockStateForTreePhysics(level, worldPos);
        return TreeClusterPhysics.isTreeMaterial(level, worldPos, st);
    }

    static boolean isStructuralTreeBlockAt(ServerLevel level, BlockPos worldPos) {
        BlockState st = blockStateForTreePhysics(level, worldPos);
        return TreeClusterPhysics.isStructuralTreeBlock(level, worldPos, st);
    }

    private static BlockState plotBlockStateSafe(ServerLevel parentLevel, ServerSubLevel sl, BlockPos plotLocal) {
        LevelPlot plot = sl.getPlot();
        // The plot-local position is mapped back to world space so the parent chunk can be
        // checked. Out-of-range, above or below build height, or unloaded positions give air
        // without reading the plot.
        BlockPos worldProbe = plotPlusCenterWorldPos(plotLocal, plot.getCenterBlock());
        if (worldProbe == null || parentLevel.isOutsideBuildHeight(worldProbe)) {
            return Blocks.AIR.defaultBlockState();
        }
        ChunkPos chunkPos = new ChunkPos(worldProbe);
        // getChunkNow returns null rather than loading the chunk, so this probe never forces chunk
        // generation.
        LevelChunk loaded = parentLevel.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        if (loaded == null) {
            return Blocks.AIR.defaultBlockState();
        }
        try {
            return plot.getEmbeddedLevelAccessor().getBlockState(plotLocal);
        } catch (Throwable ignored) {
            return Blocks.AIR.defaultBlockState();
        }
    }

    @Nullable
    private static BlockPos plotPlusCenterWorldPos(BlockPos plotLocal, BlockPos center) {
        // Summing in long catches int overflow. For example, x = Integer.MAX_VALUE with a center x
        // of 1 gives 2147483648, which fitsAsBlockPos rejects, so the method returns null.
        long wx = (long) plotLocal.getX() + (long) center.getX();
        long wy = (long) plotLocal.getY() + (long) center.getY();
        long wz = (long) plotLocal.getZ() + (long) center.getZ();
        if (!fitsAsBlockPos(wx, wy, wz)) {
            return null;
        }
        return new BlockPos((int) wx, (int) wy, (int) wz);
    }

    @Nullable
    private static BlockPos worldMinusPlotCenterSafe(BlockPos world, BlockPos center) {
        long lx = (long) world.getX() - (long) center.getX();
        long ly = (long) world.getY() - (long) center.getY();
        long lz = (long) world.getZ() - (long) center.getZ();
        if (!fitsAsBlockPos(lx, ly, lz)) {
            return null;
        }
        return new BlockPos((int) lx, (int) ly, (int) lz);
    }

    private static boolean fitsAsBlockPos(long x, long y, long z) {
        // The first check rejects values that change when narrowed to int. X and Z must also lie
        // within ±Level.MAX_LEVEL_SIZE, while Y is only held to int range here.
        if (x != (int) x || y != (int) y || z != (int) z) {
            return false;
        }
        return x >= -Level.MAX_LEVEL_SIZE && x <= Level.MAX_LEVEL_SIZE
            && z >= -Level.MAX_LEVEL_SIZE && z <= Level.MAX_LEVEL_SIZE;
    }
}
