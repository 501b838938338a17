// Stand-in for Minecraft's EntityBlock (plain host stand-in; see README): blocks with a block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** Called by the level when a state of this block is set where none of this block was. */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
