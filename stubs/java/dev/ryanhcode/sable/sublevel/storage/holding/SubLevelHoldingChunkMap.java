// Stand-in for Sable's SubLevelHoldingChunkMap (plain host stand-in; see README).
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.joml.Vector3dc;

/** Saves a level's sub-levels into the chunks that hold them; "saving" records the id in {@link #saved}. */
public class SubLevelHoldingChunkMap {
    private final ServerLevel level;
    /** Stand-in hook: ids of the sub-levels saved, in order. */
    public final List<UUID> saved = new ArrayList<>();

    public SubLevelHoldingChunkMap(ServerLevel level) {
        this.level = level;
    }

    public void saveAll() {
        for (ServerSubLevel sl : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (sl.isRemoved()) continue;
            Vector3dc p = sl.logicalPose().position();
            moveAndSaveSubLevel(sl, new ChunkPos(BlockPos.containing(p.x(), p.y(), p.z())), saved);
        }
    }

    public void moveAndSaveSubLevel(ServerSubLevel subLevel, ChunkPos chunk, List<UUID> uuids) {
        uuids.add(subLevel.getUniqueId());
    }
}
