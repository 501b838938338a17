package com.syravo.sable;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Block-break style drops for blocks removed from a Sable plot.
 */
public final class TreeAssemblyPlotBlockDrops {
    private TreeAssemblyPlotBlockDrops() {}

    /**
     * Builds {@link BlockItemStateProperties} holding every property value of the given {@link BlockState}.
     */
    private static BlockItemStateProperties propertiesFromBlockState(BlockState sourceState) {
        BlockItemStateProperties props = BlockItemStateProperties.EMPTY;
        for (Property<?> p : sourceState.getProperties()) {
            props = props.with(p, sourceState);
        }
        return props;
    }

    /**
     * Copies the broken block's state onto a dropped stack whose item is that block's own block item.
     */
    static void mergeBlockStateOntoMatchingBlockItem(ItemStack stack, BlockState sourceState) {
        if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == sourceState.getBlock()) {
            stack.set(DataComponents.BLOCK_STATE, propertiesFromBlockState(sourceState));
        }
    }

    /**
     * @param plotBlockEntity block entity of the broken block, or {@code null}
     */
    public static void dropStacksLikeBlockBreak(
            ServerLevel level,
            BlockPos worldPos,
            BlockState brokenState,
            @Nullable BlockEntity plotBlockEntity
    ) {
        List<ItemStack> drops = Block.getDrops(
                brokenState,
                level,
                worldPos,
                plotBlockEntity,
                null,
                ItemStack.EMPTY
        );
        for (ItemStack stack : drops) {
            mergeBlockStateOntoMatchingBlockItem(stack, brokenState);
            if (!stack.isEmpty()) {
                Block.popResource(level, worldPos, stack);
            }
        }
        brokenState.spawnAfterBreak(level, worldPos, ItemStack.EMPTY, false);
    }
}
