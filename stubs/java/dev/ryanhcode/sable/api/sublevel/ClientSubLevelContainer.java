// Stand-in for Sable's ClientSubLevelContainer (plain host stand-in; see README).
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.packets.PacketReceiveMode;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;

/** The client's sub-levels, by plot chunk, and the interpolation that receives their poses. */
public class ClientSubLevelContainer extends SubLevelContainer {
    private final Map<Long, ClientSubLevel> subLevels = new HashMap<>();
    private final Interpolation interpolation = new Interpolation();

    ClientSubLevelContainer() {
    }

    /** Stand-in hook: the client learns of a sub-level whose plot is at that chunk. */
    public ClientSubLevel addSubLevel(int plotChunkX, int plotChunkZ) {
        return subLevels.computeIfAbsent(ChunkPos.asLong(plotChunkX, plotChunkZ), k -> new ClientSubLevel());
    }

    @Override
    public ClientSubLevel getSubLevel(int plotChunkX, int plotChunkZ) {
        return subLevels.get(ChunkPos.asLong(plotChunkX, plotChunkZ));
    }

    public Interpolation getInterpolation() {
        return interpolation;
    }

    /** Records the pose snapshots it receives (nothing is rendered). */
    public static class Interpolation {
        public record Snapshot(ClientSubLevel subLevel, int tick, Pose3d pose, PacketReceiveMode mode) {
        }

        /** Stand-in hook: every snapshot received, in order. */
        public final List<Snapshot> snapshots = new ArrayList<>();
        /** Stand-in hook: packets handled by Sable's own snapshot handler. */
        public int sableHandledPackets;

        public void receiveSnapshot(ClientSubLevel subLevel, int tick, Pose3d pose, PacketReceiveMode mode) {
            snapshots.add(new Snapshot(subLevel, tick, new Pose3d(pose), mode));
        }
    }
}
