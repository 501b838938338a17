// Stand-in for Sable's SubLevelContainer (plain host stand-in; see README).
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The sub-levels of one level: a server container for a ServerLevel, a client one otherwise. */
public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) getContainer((Level) level);
    }

    public static synchronized SubLevelContainer getContainer(Level level) {
        SableEventPlatform.INSTANCE.getClass(); // makes sure the physics step is hooked into the level tick
        return CONTAINERS.computeIfAbsent(level, l -> l instanceof ServerLevel s ? new ServerSubLevelContainer(s) : new ClientSubLevelContainer());
    }

    /** The sub-level whose plot holds the given chunk, or null. */
    public abstract SubLevel getSubLevel(int plotChunkX, int plotChunkZ);
}
