// Stand-in for NeoForge's BlockSnapshot (plain host stand-in; see README): a cell's state captured before a change.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level; this.pos = pos.immutable(); this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.getBlockState(pos));
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    /** The state at the position now. */
    public BlockState getCurrentState() { return level.getBlockState(pos); }
    /** Puts the captured state back. */
    public boolean restore() { return ((Level) level).setBlock(pos, state, Block.UPDATE_ALL); }
}
