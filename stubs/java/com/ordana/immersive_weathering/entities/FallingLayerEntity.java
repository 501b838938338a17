// Stand-in for Immersive Weathering's FallingLayerEntity (names reached by reflection; see README): a falling
// layer block (a leaf pile) that replaces the block it falls from.
package com.ordana.immersive_weathering.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FallingLayerEntity extends net.minecraft.world.entity.Entity {
    public FallingLayerEntity(Level level) {
        super(level);
    }

    /** Clears pos (keeping its fluid) and adds an entity falling from there as state. */
    public static FallingLayerEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingLayerEntity entity = new FallingLayerEntity(level);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        level.addFreshEntity(entity);
        return entity;
    }
}
