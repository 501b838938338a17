// Stand-in for Immersive Weathering's LeafPileBlock (names reached by reflection; see README): layers and age.
package com.ordana.immersive_weathering.blocks;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LeafPileBlock extends Block {
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 2);

    public LeafPileBlock() {
        super(Properties.of().noOcclusion().replaceable().noLootTable().sound(SoundType.GRASS));
        registerDefaultState(defaultBlockState().setValue(LAYERS, 1).setValue(AGE, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LAYERS, AGE); }
}
