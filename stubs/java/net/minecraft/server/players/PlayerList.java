// Stand-in for Minecraft's PlayerList (plain host stand-in; see README).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {}

    /** Stand-in hook: the player joins (this list and its level's players()). */
    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().players().add(player);
    }
    /** The player leaves (this list and its level's players()). */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.serverLevel().players().remove(player);
    }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
}
