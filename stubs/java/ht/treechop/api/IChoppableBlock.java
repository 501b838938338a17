// Stand-in for TreeChop's choppable / cylinder / fellable block interfaces (small working replacement; see README).
package ht.treechop.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface IChoppableBlock {
    /** Half-width of the log in sixteenths (8 = a full block). */
    default int getRadius(Level level, BlockPos pos, BlockState state) { return 8; }
    /** How strongly the block holds the tree up (1 = fully). */
    default double getSupportFactor(Level level, BlockPos pos, BlockState state) { return 1.0; }
}
