// Stand-in for Minecraft's ChunkMap (plain host stand-in; see README).
package net.minecraft.server.level;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    /** Holders of the loaded chunks that hold blocks or block entities. */
    public Iterable<ChunkHolder> getChunks() {
        Set<Long> chunks = new LinkedHashSet<>();
        for (long p : level.storedPositions()) chunks.add(ChunkPos.asLong(BlockPos.getX(p) >> 4, BlockPos.getZ(p) >> 4));
        for (BlockEntity be : level.blockEntities()) chunks.add(new ChunkPos(be.getBlockPos()).toLong());
        List<ChunkHolder> out = new ArrayList<>();
        for (long c : chunks)
            if (level.hasChunk(ChunkPos.getX(c), ChunkPos.getZ(c))) out.add(new ChunkHolder(level.getChunk(ChunkPos.getX(c), ChunkPos.getZ(c))));
        return out;
    }
}
