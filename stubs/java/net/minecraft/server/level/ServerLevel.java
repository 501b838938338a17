// Stand-in for Minecraft's ServerLevel (plain host stand-in; see README): a level of the server, ticked by it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class ServerLevel extends Level {
    /** Stand-in hook: run by every server level after each tick's game-time step (Sable's physics step). */
    public static final List<Consumer<ServerLevel>> TICK_HOOKS = new CopyOnWriteArrayList<>();

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public List<ServerPlayer> players() { return players; }

    /** Stand-in hook: game time + 1, then each {@link #TICK_HOOKS} entry. */
    public void tick() {
        gameTime++;
        for (Consumer<ServerLevel> hook : TICK_HOOKS) hook.accept(this);
    }

    /** Stand-in hook: every non-air cell within radius goes in ExplosionEvent.Detonate, then each is destroyed with drops. */
    public void explode(BlockPos centre, float radius) {
        List<BlockPos> affected = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = centre.offset(dx, dy, dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !getBlockState(p).isAir()) affected.add(p);
                }
        ExplosionEvent.Detonate event = NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, affected));
        for (BlockPos p : List.copyOf(event.getAffectedBlocks())) destroyBlock(p, true);
    }
}
