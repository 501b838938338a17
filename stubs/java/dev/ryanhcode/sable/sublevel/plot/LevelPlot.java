// Stand-in for Sable's LevelPlot (plain host stand-in; see README).
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A reserved square of the same level, far from the world: plot {@code i} spans 4096 x 4096 blocks
 * around its centre block ({@code 20_000_000 + i * 4096}, 64, {@code 20_000_000}). Its blocks are
 * real blocks of the level ("plot space").
 */
public class LevelPlot {
    public static final int ORIGIN = 20_000_000;
    public static final int SIZE = 4096;

    private final ServerLevel level;
    private final BlockPos centre;
    /** Plot-space cells written through the accessor that may hold a block. */
    final Set<BlockPos> cells = new LinkedHashSet<>();
    private final EmbeddedPlotLevelAccessor accessor = new EmbeddedPlotLevelAccessor(this);

    public LevelPlot(ServerLevel level, int index) {
        this.level = level;
        this.centre = new BlockPos(ORIGIN + index * SIZE, 64, ORIGIN);
    }

    ServerLevel getLevel() { return level; }
    public BlockPos getCenterBlock() { return centre; }
    public EmbeddedPlotLevelAccessor getEmbeddedLevelAccessor() { return accessor; }

    /** Stand-in hook: whether the block column (x, z) lies in this plot's area. */
    public boolean contains(int x, int z) {
        return x >= centre.getX() - SIZE / 2 && x < centre.getX() + SIZE / 2
                && z >= centre.getZ() - SIZE / 2 && z < centre.getZ() + SIZE / 2;
    }

    /** Stand-in hook: the plot-space positions that hold a block now (a voxel: not air, not a bare fluid). */
    public Set<BlockPos> blocks() {
        cells.removeIf(p -> !isVoxel(level.getBlockState(p)));
        return cells;
    }

    static boolean isVoxel(BlockState s) {
        return !s.isAir() && !s.equals(s.getFluidState().createLegacyBlock());
    }

    /** Inclusive plot-space box of the blocks held; the centre cell alone when empty. */
    public BoundingBox3ic getBoundingBox() {
        BlockPos c = centre;
        BoundingBox3i box = null;
        for (BlockPos p : blocks()) {
            box = box == null ? new BoundingBox3i(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ())
                    : box.set(Math.min(box.minX(), p.getX()), Math.min(box.minY(), p.getY()), Math.min(box.minZ(), p.getZ()),
                            Math.max(box.maxX(), p.getX()), Math.max(box.maxY(), p.getY()), Math.max(box.maxZ(), p.getZ()));
        }
        return box != null ? box : new BoundingBox3i(c.getX(), c.getY(), c.getZ(), c.getX(), c.getY(), c.getZ());
    }

    /** Clears every plot block without drops or neighbour updates. */
    public void destroyAllBlocks() {
        for (BlockPos p : blocks()) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2 | 16);
        }
        cells.clear();
    }
}
