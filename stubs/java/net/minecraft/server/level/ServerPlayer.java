// Stand-in for Minecraft's ServerPlayer (plain host stand-in; see README).
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    /** Not yet in the player list: {@code server.getPlayerList().addPlayer(player)} adds it. */
    public ServerPlayer(ServerLevel level, String name) { super(level, name); }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public boolean isCreative() { return gameMode.getGameModeForPlayer().isCreative(); }
}
