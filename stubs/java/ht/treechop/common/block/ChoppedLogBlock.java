// Stand-in for TreeChop's ChoppedLogBlock (small working replacement; see README): a partly chopped log whose block
// entity keeps the chop count and the original log.
package ht.treechop.common.block;

import ht.treechop.TreeChop;
import ht.treechop.api.IChoppableBlock;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ChoppedLogBlock extends Block implements EntityBlock, IChoppableBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public ChoppedLogBlock() {
        super(Properties.of().noOcclusion().sound(SoundType.WOOD));
        registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(WATERLOGGED); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MyEntity(pos, state); }

    /** A chopped log drops what the log it was made from drops. */
    @Override protected List<ItemStack> getPlainDrops(BlockState state, ServerLevel level, BlockEntity blockEntity) {
        return blockEntity instanceof MyEntity e && e.getOriginalState() != null
                ? Block.getDrops(e.getOriginalState(), level, e.getBlockPos(), null, null, ItemStack.EMPTY) : List.of();
    }

    /** A full log is 8 sixteenths wide each way; each chop takes one off (at least 1 is left). */
    @Override public int getRadius(Level level, BlockPos pos, BlockState state) {
        return level.getBlockEntity(pos) instanceof MyEntity e ? Math.max(1, 8 - e.getChops()) : 8;
    }

    /** The shape a log at pos gets when chopped: the horizontal sides open to the air (not occluded). */
    public static Shape getPlacementShape(Level level, BlockPos pos, BlockState state) {
        int open = 0;
        Direction[] sides = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        for (int i = 0; i < sides.length; i++)
            if (!level.getBlockState(pos.relative(sides[i])).canOcclude()) open |= 1 << i;
        return new Shape(open);
    }

    /** Bits 0..3: north, east, south, west side open. */
    public record Shape(int openSides) {}

    public static class MyEntity extends BlockEntity {
        private int chops, radius = 8, maxNumChops = 1;
        private double supportFactor = 1.0;
        private BlockState originalState;
        private Shape shape = new Shape(15);

        public MyEntity(BlockPos pos, BlockState state) { super(TreeChop.platform.getChoppedLogBlockEntity(), pos, state); }

        public int getChops() { return chops; }
        public void setChops(int chops) { this.chops = chops; }
        public BlockState getOriginalState() { return originalState; }
        public void setOriginalState(BlockState originalState) { this.originalState = originalState; }
        public void setShape(Shape shape) { this.shape = shape; }
        public void setParameters(int radius, int maxNumChops, double supportFactor) {
            this.radius = radius;
            this.maxNumChops = maxNumChops;
            this.supportFactor = supportFactor;
        }
    }
}
