// Stand-in for TreeChop's ChopEvent (small working replacement; see README): posted on NeoForge.EVENT_BUS.
package ht.treechop.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ChopEvent extends Event {
    private final Level level;
    private final Player player;
    private final BlockPos choppedBlockPos;

    protected ChopEvent(Level level, Player player, BlockPos choppedBlockPos) {
        this.level = level;
        this.player = player;
        this.choppedBlockPos = choppedBlockPos;
    }

    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public BlockPos getChoppedBlockPos() { return choppedBlockPos; }

    /** The chop has reached what the tree needs; cancelling keeps the tree standing. */
    public static class BeforeFellEvent extends ChopEvent implements ICancellableEvent {
        private final FellData fellData;

        public BeforeFellEvent(Level level, Player player, BlockPos choppedBlockPos, FellData fellData) {
            super(level, player, choppedBlockPos);
            this.fellData = fellData;
        }

        public FellData getFellData() { return fellData; }
    }

    /** A chop is done; felled = the tree was felled by it. */
    public static class FinishChopEvent extends ChopEvent {
        private final boolean felled;

        public FinishChopEvent(Level level, Player player, BlockPos choppedBlockPos, boolean felled) {
            super(level, player, choppedBlockPos);
            this.felled = felled;
        }

        public boolean getFelled() { return felled; }
    }
}
