/*
 * Hooks two entry points of the holding-chunk map's save path so that sub-levels without
 * persistable mass are dropped instead of written. Before a full saveAll, the runtime handler
 * purges such sub-levels for this map's level. For a single moveAndSaveSubLevel call, a sub-level
 * that fails the mass check is removed and the original move-and-save is cancelled.
 */
package com.syravo.sable.mixin;

import com.syravo.sable.TreeAssemblyRuntimeHandler;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards Sable's holding-chunk save path from saving sub-levels that have no persistable mass.
 */
@Mixin(value = SubLevelHoldingChunkMap.class, remap = false)
public abstract class SubLevelHoldingChunkMapSaveGuardMixin {

    @Shadow @Final private ServerLevel level;

    /**
     * Not cancellable: the purge runs first, then the normal saveAll continues with whatever
     * sub-levels remain.
     */
    @Inject(method = "saveAll", at = @At("HEAD"), remap = false)
    private void draggeds$purgeUnpersistableBeforeSaveAll(CallbackInfo ci) {
        TreeAssemblyRuntimeHandler.purgeUnpersistableSubLevelsForSave(this.level);
    }

    @Inject(
            method = "moveAndSaveSubLevel(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Lnet/minecraft/world/level/ChunkPos;Ljava/util/List;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void draggeds$skipUnpersistableSubLevelSave(
            ServerSubLevel subLevel,
            ChunkPos moveToChunk,
            List<?> uuids,
            CallbackInfo ci
    ) {
        // Null or already-removed sub-levels, and those with persistable mass, go through the
        // original method untouched.
        if (subLevel == null || subLevel.isRemoved()) return;
        if (TreeAssemblyRuntimeHandler.hasPersistableMass(subLevel)) return;

        // Remove the sub-level instead of saving it.
        TreeAssemblyRuntimeHandler.removeUnpersistableSubLevel(this.level, subLevel);
        ci.cancel();
    }
}
