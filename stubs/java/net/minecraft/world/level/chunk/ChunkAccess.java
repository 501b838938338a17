// Stand-in for Minecraft's ChunkAccess (plain host stand-in; see README): a 16x16 column view of a level.
package net.minecraft.world.level.chunk;

import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkAccess {
    protected final Level level;
    protected final ChunkPos chunkPos;

    public ChunkAccess(Level level, ChunkPos pos) { this.level = level; this.chunkPos = pos; }

    public ChunkPos getPos() { return chunkPos; }
    public Set<BlockPos> getBlockEntitiesPos() {
        return level.blockEntities().stream().map(be -> be.getBlockPos())
                .filter(p -> p.getX() >> 4 == chunkPos.x && p.getZ() >> 4 == chunkPos.z).collect(Collectors.toSet());
    }
}
