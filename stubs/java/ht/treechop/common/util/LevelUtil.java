// Stand-in for TreeChop's LevelUtil (small working replacement; see README).
package ht.treechop.common.util;

import ht.treechop.common.block.ChoppedLogBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelUtil {
    private LevelUtil() {}

    /** Removes the block (keeping its fluid) and, if drop, drops its loot (a chopped log: its original log's) for the entity. */
    public static void harvestBlock(Entity entity, Level level, BlockPos pos, ItemStack tool, boolean drop) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        BlockEntity be = level.getBlockEntity(pos);
        BlockState lootState = be instanceof ChoppedLogBlock.MyEntity e && e.getOriginalState() != null ? e.getOriginalState() : state;
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        if (drop) Block.dropResources(lootState, level, pos, be, entity, tool);
    }
}
