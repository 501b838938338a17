// Stand-in for Sable's ServerSubLevelContainer (plain host stand-in; see README).
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.level.ServerLevel;

/** The server sub-levels of a level, each in its own plot, and the level's physics system. */
public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final List<ServerSubLevel> subLevels = new ArrayList<>();
    private final SubLevelPhysicsSystem physics;
    private int nextPlot;

    ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
        this.physics = new SubLevelPhysicsSystem(level);
    }

    /** A copy, so callers may remove sub-levels while iterating. */
    public Collection<ServerSubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels);
    }

    @Override
    public ServerSubLevel getSubLevel(int plotChunkX, int plotChunkZ) {
        for (ServerSubLevel sl : subLevels) {
            if (sl.getPlot().contains(plotChunkX * 16 + 8, plotChunkZ * 16 + 8)) return sl;
        }
        return null;
    }

    /** Stand-in hook: a new empty sub-level in a fresh plot, with its physics body. */
    public ServerSubLevel allocateSubLevel() {
        ServerSubLevel sl = new ServerSubLevel(level, new LevelPlot(level, nextPlot++));
        subLevels.add(sl);
        physics.getPipeline().add(sl);
        return sl;
    }

    /** Marks the sub-level removed, clears its plot blocks and takes it out of physics. */
    public void removeSubLevel(ServerSubLevel subLevel, SubLevelRemovalReason reason) {
        if (!subLevels.remove(subLevel)) return;
        subLevel.markRemoved();
        subLevel.getPlot().destroyAllBlocks();
        physics.getPipeline().remove(subLevel);
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physics;
    }
}
