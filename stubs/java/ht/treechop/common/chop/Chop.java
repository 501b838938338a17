// Stand-in for TreeChop's Chop (small working replacement; see README): some chops on one block.
package ht.treechop.common.chop;

import ht.treechop.TreeChop;
import ht.treechop.common.block.ChoppedLogBlock;
import ht.treechop.common.util.LevelUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Chop {
    private final BlockPos pos;
    private final int numChops;

    public Chop(BlockPos pos, int numChops) {
        this.pos = pos.immutable();
        this.numChops = numChops;
    }

    public BlockPos getBlockPos() { return pos; }

    /**
     * Felling: the block is harvested (drops unless the player is creative). Otherwise the log becomes a chopped log
     * (keeping the original state) and gets numChops more chops. Does nothing where there is no choppable block.
     */
    public void apply(Level level, Player player, ItemStack tool, boolean felling) {
        BlockState state = level.getBlockState(pos);
        if (!ChopUtil.isBlockChoppable(level, pos, state)) return;
        if (felling) {
            LevelUtil.harvestBlock(player, level, pos, tool, !(player instanceof ServerPlayer sp && sp.isCreative()));
            return;
        }
        if (!(level.getBlockEntity(pos) instanceof ChoppedLogBlock.MyEntity)) {
            BlockState chopped = TreeChop.platform.getChoppedLogBlock().defaultBlockState()
                    .setValue(ChoppedLogBlock.WATERLOGGED, state.getFluidState().isSource());
            level.setBlock(pos, chopped, Block.UPDATE_ALL);
            if (level.getBlockEntity(pos) instanceof ChoppedLogBlock.MyEntity e) {
                e.setOriginalState(state);
                e.setShape(ChoppedLogBlock.getPlacementShape(level, pos, state));
                e.setParameters(8, ChopUtil.getMaxNumChops(level, pos, state), 1.0);
            }
        }
        if (level.getBlockEntity(pos) instanceof ChoppedLogBlock.MyEntity e) {
            e.setChops(e.getChops() + numChops);
            e.setChanged();
        }
    }
}
