/*
 * Remembers, per dimension and chunk, the positions where players placed tree-material blocks, so
 * isPlayerPlaced can report them while the natural-logs-only option is on. onEntityPlace passes
 * each placement to tryMark, which adds the position to its chunk's set or clears an earlier mark
 * there. onChunkUnload drops a chunk's whole set, so marks last only while the chunk stays loaded.
 * TreeChop chopped intermediates are never counted, whether at placement or at query time.
 */
package com.syravo.sable;

import ht.treechop.common.block.ChoppedLogBlock;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jetbrains.annotations.Nullable;

public final class PlayerPlacedLogTracker {

    /**
     * The dimension is part of the key so equal chunk coordinates in different dimensions stay
     * separate; shifting by 4 turns block coordinates into chunk coordinates, for example x 17
     * gives 1 and x -1 gives -1.
     */
    private record ChunkKey(ResourceKey<Level> dimension, long chunkAsLong) {
        static ChunkKey of(ServerLevel level, BlockPos pos) {
            return new ChunkKey(level.dimension(), ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        }

        static ChunkKey of(ServerLevel level, ChunkPos chunkPos) {
            return new ChunkKey(level.dimension(), chunkPos.toLong());
        }
    }

    private static final Map<ChunkKey, LongOpenHashSet> BY_CHUNK = new ConcurrentHashMap<>();

    private PlayerPlacedLogTracker() {}

    static boolean isPlayerPlaced(ServerLevel level, BlockPos pos) {
        return isPlayerPlaced(level, pos, null);
    }

    /**
     * @param breakStateOrNull state of the block being broken, if known.
     */
    static boolean isPlayerPlaced(ServerLevel level, BlockPos pos, @Nullable BlockState breakStateOrNull) {
        // With the option off every position reads as not player-placed, and tryMark records
        // nothing.
        if (!TreePhysicsConfig.NATURAL_LOGS_ONLY.get()) {
            return false;
        }
        // Both the live state at pos and the supplied break state are checked; if either is a
        // chopped intermediate the answer is false before the set is consulted.
        BlockState probe = TreeSableBlockQueries.blockStateForTreePhysics(level, pos);
        if (isTreeChopChoppedIntermediate(probe)) {
            return false;
        }
        if (breakStateOrNull != null && isTreeChopChoppedIntermediate(breakStateOrNull)) {
            return false;
        }
        LongOpenHashSet set = BY_CHUNK.get(ChunkKey.of(level, pos));
        // Positions are stored as packed longs; a chunk with no set has no marks.
        return set != null && set.contains(pos.asLong());
    }

    /**
     * Leftover {@code ChoppedLogBlock} / TreeChop chopped intermediates are never counted as player-placed.
     */
    private static boolean isTreeChopChoppedIntermediate(BlockState state) {
        // Air never counts. The remaining checks run in order: the ChoppedLogBlock class, a
        // treechop id whose path contains "chopped", then a registered name from any namespace
        // containing chopped_log or choppedlog.
        if (state.isAir()) {
            return false;
        }
        if (state.getBlock() instanceof ChoppedLogBlock) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id != null && "treechop".equals(id.getNamespace()) && id.getPath().contains("chopped")) {
            return true;
        }
        String reg = state.getBlockHolder().getRegisteredName().toLowerCase(Locale.ROOT);
        if (reg.contains("chopped_log") || reg.contains("choppedlog")) {
            return true;
        }
        return reg.startsWith("treechop:") && reg.contains("chopped");
    }

    private static void clearPlayerPlacedMark(ServerLevel level, BlockPos pos) {
        ChunkKey key = ChunkKey.of(level, pos);
        LongOpenHashSet set = BY_CHUNK.get(key);
        if (set != null) {
            set.remove(pos.asLong());
        }
    }

    private static void tryMark(ServerLevel level, BlockPos pos, BlockState placed) {
        if (!TreePhysicsConfig.NATURAL_LOGS_ONLY.get()) {
            return;
        }
        // Placing a chopped intermediate or a non-tree block clears any earlier mark at that
        // position, so a replaced log does not stay marked.
        if (isTreeChopChoppedIntermediate(placed)) {
            clearPlayerPlacedMark(level, pos);
            return;
        }
        if (!TreeClusterPhysics.isTreeMaterial(placed)) {
            clearPlayerPlacedMark(level, pos);
            return;
        }
        BY_CHUNK.computeIfAbsent(ChunkKey.of(level, pos), k -> new LongOpenHashSet()).add(pos.asLong());
    }

    @SubscribeEvent
    public static void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) {
            return;
        }
        Entity entity = event.getEntity();
        // Placements by non-player entities are ignored.
        if (!(entity instanceof Player)) {
            return;
        }
        // Multi-block placements mark each replaced position using the state now in the world
        // there; the early return keeps the single-position path from running as well.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snap : multi.getReplacedBlockSnapshots()) {
                tryMark(sl, snap.getPos(), snap.getCurrentState());
            }
            return;
        }
        tryMark(sl, event.getPos(), event.getPlacedBlock());
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        LevelAccessor level = event.getLevel();
        // Only server-side unloads matter, since marks are keyed by ServerLevel dimensions.
        if (level.isClientSide()) {
            return;
        }
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        ChunkAccess chunk = event.getChunk();
        ChunkPos cp = chunk.getPos();
        // Removing the set discards its marks, so after a reload logs placed earlier read as
        // natural.
        BY_CHUNK.remove(ChunkKey.of(sl, cp));
    }
}
