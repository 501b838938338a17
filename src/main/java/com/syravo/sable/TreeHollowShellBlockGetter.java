/*
 * Presents a block view in which one position shows a substituted state, takes its fluid from that
 * state and has no block entity, while all other positions and the height queries pass through to
 * the wrapped getter.
 */
package com.syravo.sable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Wraps a {@link BlockGetter} so that a single position reports {@code overrideState} (and no block
 * entity); all other queries delegate to the wrapped getter.
 */
final class TreeHollowShellBlockGetter implements BlockGetter {

    private final BlockGetter delegate;
    private final BlockPos overridePos;
    private final BlockState overrideState;

    TreeHollowShellBlockGetter(BlockGetter delegate, BlockPos overridePos, BlockState overrideState) {
        this.delegate = delegate;
        // An immutable copy is kept so a mutable position passed in cannot later move the
        // override.
        this.overridePos = overridePos.immutable();
        this.overrideState = overrideState;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // equals compares coordinates, so a mutable position at the same spot also gets the
        // override.
        return pos.equals(overridePos) ? overrideState : delegate.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return pos.equals(overridePos) ? overrideState.getFluidState() : delegate.getFluidState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Even if the wrapped getter has a block entity here, none is reported.
        return pos.equals(overridePos) ? null : delegate.getBlockEntity(pos);
    }

    @Override
    public int getHeight() {
        return delegate.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return delegate.getMinBuildHeight();
    }
}
