// Stand-in for Minecraft's ServerPlayerGameMode (plain host stand-in; see README): game mode, and the player's
// block breaking, placing and right-clicking with the NeoForge events fired where NeoForge fires them.
package net.minecraft.server.level;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        return true;
    }

    /** BreakEvent (cancel = kept); else playerWillDestroy, the cell set to its fluid (flags 3), and drops unless creative. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        state = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        if (removed && !gameModeForPlayer.isCreative()) Block.dropResources(state, level, pos, be, player, player.getMainHandItem().copy());
        return removed;
    }

    /** Sets the state and posts EntityPlaceEvent; undone if cancelled. */
    public boolean placeBlock(BlockPos pos, BlockState state) { return placeBlocks(Map.of(pos, state)); }

    /** Stand-in hook: sets several states at once and posts one EntityMultiPlaceEvent (EntityPlaceEvent for one); undone if cancelled. */
    public boolean placeBlocks(Map<BlockPos, BlockState> states) {
        ServerLevel level = player.serverLevel();
        List<BlockSnapshot> snapshots = new ArrayList<>();
        states.forEach((pos, state) -> {
            snapshots.add(BlockSnapshot.create(level.dimension(), level, pos));
            level.setBlock(pos, state, Block.UPDATE_ALL);
        });
        BlockEvent.EntityPlaceEvent event = snapshots.size() == 1 ? new BlockEvent.EntityPlaceEvent(snapshots.getFirst(), player)
                : new BlockEvent.EntityMultiPlaceEvent(snapshots, player);
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) return true;
        snapshots.reversed().forEach(BlockSnapshot::restore);
        return false;
    }

    /** Posts RightClickBlock; true if it was cancelled (consumed). */
    public boolean useItemOn(InteractionHand hand, BlockPos pos) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos)).isCanceled();
    }
}
