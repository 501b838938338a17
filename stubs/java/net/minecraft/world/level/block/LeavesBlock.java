// Stand-in for Minecraft's LeavesBlock (plain host stand-in; see README): distance and persistent; rarely drops its sapling.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LeavesBlock extends Block {
    public static final IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    private final Block sapling;

    public LeavesBlock(Block sapling, Properties properties) {
        super(properties);
        this.sapling = sapling;
        registerDefaultState(defaultBlockState().setValue(DISTANCE, 7).setValue(PERSISTENT, false));
    }

    /**
     * No WATERLOGGED property, unlike Minecraft's leaves.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(DISTANCE, PERSISTENT); }

    @Override protected List<ItemStack> getPlainDrops(BlockState state, ServerLevel level, BlockEntity blockEntity) {
        // A flat 5% sapling chance, while Minecraft's leaf loot also yields sticks and, for oak
        // and dark oak, apples.
        return level.getRandom().nextFloat() < 0.05f ? List.of(new ItemStack(sapling)) : List.of();
    }
}
