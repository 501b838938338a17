/*
 * Runs at the head of every Chop.apply and decides, in a fixed order, whether the chop goes ahead.
 * A chop the velocity gate flags for this player is cancelled first. Otherwise, a position with no
 * active mass-break, or with a non-air block, proceeds normally. An air position during mass-break
 * is cancelled when the tree probe finds no plot voxel there, and otherwise it is cancelled only
 * if harvesting the assembly voxel succeeds.
 */
package com.syravo.sable.mixin;

import com.syravo.sable.TreeChopSableMassBreakBridge;
import com.syravo.sable.TreeChopSableMassBreakState;
import com.syravo.sable.TreeChopVelocityGateManager;
import com.syravo.sable.TreePhysicsDebug;

import ht.treechop.common.chop.Chop;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips stale Chop application during velocity-gate phase 1 and during Sable mass-break; when the
 * world block is air during mass-break, the chop is redirected to the tree's plot voxel if there is one.
 */
@Mixin(Chop.class)
public class TreeChopChopApplyMixin {

    @Inject(method = "apply", at = @At("HEAD"), cancellable = true)
    private void draggedsTreechopper$skipStaleChopDuringSableMassFell(Level level, Player player, ItemStack stack, boolean allowReducedDrops, CallbackInfo ci) {
        // Client-side levels always pass through unchanged.
        if (!(level instanceof ServerLevel sl)) return;
        // The cast through Object lets the mixin call the target class's own getter on this
        // instance.
        BlockPos pos = ((Chop) (Object) this).getBlockPos();
        // Velocity gate phase 1: cancel chops the gate marks as stale air for this player.
        if (player instanceof ServerPlayer sp
            && TreeChopVelocityGateManager.suppressStaleAirChopApplyDuringVelocityGatePhaseOne(sl, sp, pos)) {
            TreePhysicsDebug.chopCounter("Chop#apply CANCEL (velocity-gate phase 1 stale-air) pos={} player={}", pos, sp.getScoreboardName());
            ci.cancel();
            return;
        }
        if (!TreeChopSableMassBreakState.activeFor(sl, pos)) {
            TreePhysicsDebug.chopCounter("Chop#apply PASS (no mass-break) pos={} air={}", pos, level.getBlockState(pos).isAir()); return;
        }
        // Non-air blocks fall through even during mass-break, so only air positions are redirected
        // to the plot.
        if (!level.getBlockState(pos).isAir()) {
            return;
        }
        if (!TreeChopSableMassBreakBridge.treePhysicsProbeHasTreeAt(sl, pos)) {
            TreePhysicsDebug.chopCounter("Chop#apply CANCEL (mass-break, air, no plot voxel) pos={}", pos);
            ci.cancel();
            return;
        }
        // If the harvest attempt returns false, the chop is not cancelled and the original apply
        // runs.
        if (TreeChopSableMassBreakBridge.tryHarvestOurAssemblyVoxelAtWorld(sl, pos, player, stack)) {
            TreePhysicsDebug.chopCounter("Chop#apply CANCEL (mass-break harvested plot voxel) pos={}", pos);
            ci.cancel();
        }
    }
}
