// Stand-in for Sable's ClientboundSableSnapshotDualPacket (plain host stand-in; see README).
package dev.ryanhcode.sable.network.packets;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Poses of sub-levels (by packed plot chunk) for the client's interpolation at a tick. */
public class ClientboundSableSnapshotDualPacket {
    private final int interpolationTick;
    private final List<Entry> entries;

    public ClientboundSableSnapshotDualPacket(int interpolationTick, List<Entry> entries) {
        this.interpolationTick = interpolationTick;
        this.entries = entries;
    }

    public record Entry(long plotCoordinate, Pose3d pose) {
    }

    /** Sable's own handling: counts the packet, then queues each known sub-level's pose. */
    public void handleClient(Level level, PacketReceiveMode mode) {
        if (!(SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer container)) return;
        container.getInterpolation().sableHandledPackets++;
        for (Entry e : entries) {
            if (container.getSubLevel(ChunkPos.getX(e.plotCoordinate()), ChunkPos.getZ(e.plotCoordinate())) instanceof ClientSubLevel sl) {
                container.getInterpolation().receiveSnapshot(sl, interpolationTick, e.pose(), mode);
            }
        }
    }
}
