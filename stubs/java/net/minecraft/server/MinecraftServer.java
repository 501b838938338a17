// Stand-in for Minecraft's MinecraftServer (plain host stand-in; see README): levels by dimension, players,
// recipes, a task queue, and the tick that fires ServerTickEvent around the level ticks.
package net.minecraft.server;

import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = new RecipeManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Makes the overworld. */
    public MinecraftServer() { levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD)); }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public PlayerList getPlayerList() { return playerList; }
    public RecipeManager getRecipeManager() { return recipeManager; }

    /** Queued; run at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Stand-in hook: queued tasks, ServerTickEvent.Pre, each level's tick, ServerTickEvent.Post. */
    public void tickServer() {
        for (int n = tasks.size(); n > 0; n--) tasks.remove().run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : getAllLevels()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Stand-in hook: posts ServerStartedEvent. */
    public void startServer() { NeoForge.EVENT_BUS.post(new ServerStartedEvent(this)); }
    /** Stand-in hook: posts ServerStoppingEvent. */
    public void stopServer() { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this)); }
}
