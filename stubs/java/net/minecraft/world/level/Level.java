// Stand-in for Minecraft's Level (plain host stand-in; see README): sparse block storage, block entities, chunks
// loaded unless unloaded, entities, and effects (level events, sounds, game events) recorded instead of shown.
package net.minecraft.world.level;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final int MAX_LEVEL_SIZE = 30000000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create(0L);
    private final ResourceKey<Level> dimension;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final List<ItemEntity> itemEntities = new ArrayList<>();
    private final List<Entity> otherEntities = new ArrayList<>();
    protected long gameTime;

    /** Stand-in hooks: effects recorded in order (levelEvent: type, pos, data; playSound: sound, pos, source; gameEvent: event, pos, context). */
    public final List<Recorded> levelEvents = new ArrayList<>(), sounds = new ArrayList<>(), gameEvents = new ArrayList<>();
    public record Recorded(Object type, BlockPos pos, Object data) {}

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.isClientSide = isClientSide; }

    private static ResourceKey<Level> dimension(String name) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name)); }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public MinecraftServer getServer() { return null; }
    @Override public int getHeight() { return 384; }
    @Override public int getMinBuildHeight() { return -64; }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState()); }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }
    /** Stand-in hook: packed positions of every non-air cell. */
    public Set<Long> storedPositions() { return Collections.unmodifiableSet(blocks.keySet()); }
    /** Stand-in hook: every block entity of the level. */
    public Collection<BlockEntity> blockEntities() { return Collections.unmodifiableCollection(blockEntities.values()); }

    /** Stores the state, keeps the block entity in step, and with flag 1 notifies neighbours. False if unchanged or out of height. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        BlockEntity be = blockEntities.get(key);
        if (be != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            blockEntities.remove(key);
            be = null;
        }
        if (be != null) be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock eb && (be = eb.newBlockEntity(pos.immutable(), state)) != null) {
            be.setLevel(this);
            blockEntities.put(key, be);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /** Posts NeighborNotifyEvent for the state now at pos. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos.immutable(), getBlockState(pos)));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /** Break effect, removal (leaving the cell's fluid), then drops (BlockDropsEvent) and the game event. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (!(state.getBlock() instanceof BaseFireBlock)) levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        BlockEntity be = getBlockEntity(pos);
        boolean removed = setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        if (drop) Block.dropResources(state, this, pos, be, entity, ItemStack.EMPTY);
        if (removed) gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(entity, state));
        return removed;
    }

    public void levelEvent(int type, BlockPos pos, int data) { levelEvents.add(new Recorded(type, pos.immutable(), data)); }
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new Recorded(sound, pos.immutable(), source));
    }
    public void gameEvent(GameEvent event, BlockPos pos, GameEvent.Context context) { gameEvents.add(new Recorded(event, pos.immutable(), context)); }

    /** Item entities go to {@link #itemEntities()}, others to a plain list. */
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ItemEntity item) itemEntities.add(item); else otherEntities.add(entity);
        return true;
    }
    /** Stand-in hook: item entities added to this level, in order. */
    public List<ItemEntity> itemEntities() { return itemEntities; }
    /** Stand-in hook: other (non-player) entities added to this level. */
    public List<Entity> otherEntities() { return otherEntities; }

    public boolean hasChunk(int cx, int cz) { return !unloadedChunks.contains(ChunkPos.asLong(cx, cz)); }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunkAt(pos); }
    public LevelChunk getChunk(int cx, int cz) { return chunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new LevelChunk(this, new ChunkPos(cx, cz))); }

    /** Stand-in hook: unloads a chunk (posts ChunkEvent.Unload); its blocks are kept. */
    public void unloadChunk(int cx, int cz) {
        if (unloadedChunks.add(ChunkPos.asLong(cx, cz))) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(getChunk(cx, cz), this));
    }
    /** Stand-in hook: loads an unloaded chunk again (posts ChunkEvent.Load). */
    public void loadChunk(int cx, int cz) {
        if (unloadedChunks.remove(ChunkPos.asLong(cx, cz))) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(getChunk(cx, cz), this));
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
