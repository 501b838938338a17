// Stand-in for Minecraft's Block (plain host stand-in; see README): states, plain loot, drops through BlockDropsEvent.
package net.minecraft.world.level.block;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_ALL = 3, UPDATE_LIMIT = 512;
    private static final List<BlockState> ALL_STATES = new ArrayList<>();

    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;
    private Item item;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        createBlockStateDefinition(builder);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>(List.of(new LinkedHashMap<>()));
        for (Property<?> p : builder.properties()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos)
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            combos = next;
        }
        synchronized (ALL_STATES) {
            for (Map<Property<?>, Comparable<?>> c : combos) {
                BlockState s = new BlockState(this, c);
                ALL_STATES.add(s);
                states.put(s.getValues(), s);
            }
        }
        defaultState = states.get(combos.getFirst());
    }

    /** Subclasses add their properties here (called from the constructor). */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }
    /** Stand-in hook (used by BlockState.setValue): the state of this block with exactly these values, or null. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) { return states.get(values); }

    public static int getId(BlockState state) {
        synchronized (ALL_STATES) { return ALL_STATES.indexOf(state); }
    }

    public boolean canBeReplaced(BlockState state) { return properties.replaceable; }
    /**
     * Any waterlogged state gives water, but Minecraft's base Block always gives an empty fluid
     * and only waterloggable subclasses check the property.
     */
    public FluidState getFluidState(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED) ? FluidState.WATER : FluidState.EMPTY;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** One block item per registered block, made (and registered under the block's id) on first use. */
    @Override public synchronized Item asItem() {
        // Makes and registers a BlockItem on first call, whereas Minecraft's asItem only looks up
        // an existing item and gives air when the block has none.
        if (item == null) {
            item = new BlockItem(this);
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
            if (id != null) BuiltInRegistries.ITEM.register(id, item);
        }
        return item;
    }

    /** Break effect and game event, like a player starting to destroy the block. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Recorded with no player, while Minecraft passes the player so that the breaker is left
        // out of this event.
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, getId(state));
        level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(player, state));
        return state;
    }

    /** Stand-in hook: the plain loot of a state and its block entity (default: the block's own item unless made with noLootTable()). */
    protected List<ItemStack> getPlainDrops(BlockState state, ServerLevel level, BlockEntity blockEntity) {
        return properties.noLoot ? List.of() : List.of(new ItemStack(this));
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        // Ignores pos, entity and tool, where Minecraft rolls the block's loot table with them.
        return new ArrayList<>(state.getBlock().getPlainDrops(state, level, blockEntity));
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, level.getBlockEntity(pos), null, ItemStack.EMPTY);
    }

    /** Item entities for the drops, posted in a BlockDropsEvent; added to the level unless it is cancelled. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        List<ItemEntity> items = new ArrayList<>();
        for (ItemStack stack : getDrops(state, server, pos, blockEntity, entity, tool))
            if (!stack.isEmpty()) items.add(itemAt(server, pos, stack));
        BlockDropsEvent event = NeoForge.EVENT_BUS.post(new BlockDropsEvent(server, pos, state, blockEntity, items, entity, tool));
        if (event.isCanceled()) return;
        event.getDrops().forEach(server::addFreshEntity);
        state.spawnAfterBreak(server, pos, tool, true);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // No block-drops game rule check here, unlike Minecraft's popResource.
        if (level instanceof ServerLevel && !stack.isEmpty()) level.addFreshEntity(itemAt(level, pos, stack));
    }

    private static ItemEntity itemAt(Level level, BlockPos pos, ItemStack stack) {
        double x = pos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.375 + (level.random.nextDouble() - 0.5) * 0.5;
        double z = pos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        ItemEntity e = new ItemEntity(level, x, y, z, stack);
        e.setDefaultPickUpDelay();
        return e;
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
