package com.syravo.sable.mixin;

import com.syravo.sable.TreeChopSableMassBreakBridge;
import com.syravo.sable.TreeChopSableMassBreakState;

import ht.treechop.common.util.LevelUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When TreeChop attempts to harvest at a block position during Sable mass-break, the world voxel
 * may already be air while the tree lives in a sub-level / plot. Intercept and harvest from Sable.
 */
@Mixin(LevelUtil.class)
public class TreeChopLevelUtilHarvestBlockMixin {

    @Inject(
            method = "harvestBlock",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void draggedsTreechopper$harvestSableBackedTreeDuringMassFell(Entity sourceEntity, Level level, BlockPos pos, ItemStack toolInHand, boolean allowReducedDrops, CallbackInfo ci) {
        if (!(level instanceof ServerLevel sl))
            return;
        if (!TreeChopSableMassBreakState.activeFor(sl, pos))
            return;
        if (!sl.getBlockState(pos).isAir())
            return;
        if (TreeChopSableMassBreakBridge.tryHarvestOurAssemblyVoxelAtWorld(sl, pos, sourceEntity, toolInHand)) {
            ci.cancel();
        }
    }
}
