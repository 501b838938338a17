package com.syravo.sable.mixin;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.PacketReceiveMode;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Sable's client-side snapshot packet handling: each entry's pose is pushed straight
 * into the client interpolation buffer as a snapshot, and Sable's own handler is skipped.
 */
@Mixin(ClientboundSableSnapshotDualPacket.class)
public class ClientboundSableSnapshotDualPacketMixin {

    @Shadow @Final private int interpolationTick;
    @Shadow @Final private List<ClientboundSableSnapshotDualPacket.Entry> entries;

    @Inject(method = "handleClient(Lnet/minecraft/world/level/Level;Ldev/ryanhcode/sable/network/packets/PacketReceiveMode;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void draggeds$safelyHandleSnapshotEntries(Level level, PacketReceiveMode packetReceiveMode, CallbackInfo ci) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);

        // Only client containers are handled here; anything else falls through to Sable.
        if (container instanceof ClientSubLevelContainer clientContainer) {
            for (var entry : entries) {
                int cx = ChunkPos.getX(entry.plotCoordinate());
                int cz = ChunkPos.getZ(entry.plotCoordinate());

                var sl = container.getSubLevel(cx, cz);
                if (sl instanceof ClientSubLevel clientSubLevel) {
                    // Push the pose as an interpolation snapshot.
                    clientContainer.getInterpolation().receiveSnapshot(
                            clientSubLevel,
                            this.interpolationTick,
                            entry.pose(),
                            packetReceiveMode
                    );
                }
            }
            // Skip Sable's original handleClient().
            ci.cancel();
        }
    }
}
