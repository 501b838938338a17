// Stand-in for Create's SawBlockEntity (names reached by reflection; see README).
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.AllBlockEntityTypes;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SawBlockEntity extends BlockEntity {
    /** The recipe type the saw cuts wood with. */
    public static final Supplier<RecipeType<?>> woodcuttingRecipeType = () -> CuttingRecipe.TYPE;

    public SawBlockEntity(BlockPos pos, BlockState state) { super(AllBlockEntityTypes.MECHANICAL_SAW.get(), pos, state); }
}
