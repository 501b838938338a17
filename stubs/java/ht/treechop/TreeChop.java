// Stand-in for TreeChop's mod class (small working replacement; see README): chops logs a player breaks.
package ht.treechop;

import ht.treechop.common.block.ChoppedLogBlock;
import ht.treechop.common.chop.ChopUtil;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

@Mod("treechop")
public class TreeChop {
    public static final Platform platform = new Platform();
    private static final Set<UUID> CHOPPING_OFF = ConcurrentHashMap.newKeySet();
    private static boolean listening;

    /** Registers the break listener on the game bus (once, however often the loader constructs this). */
    public TreeChop() {
        synchronized (TreeChop.class) {
            if (listening) return;
            listening = true;
        }
        NeoForge.EVENT_BUS.addListener(BlockEvent.BreakEvent.class, TreeChop::onBreak); // not called for cancelled breaks
    }

    /** Stand-in hook: turns chopping on or off for a player (default on). */
    public static void setChoppingEnabled(UUID player, boolean enabled) {
        if (enabled) CHOPPING_OFF.remove(player); else CHOPPING_OFF.add(player);
    }

    /** Stand-in hook: whether breaking a log chops it for this player. */
    public static boolean isChoppingEnabled(UUID player) { return !CHOPPING_OFF.contains(player); }

    private static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!isChoppingEnabled(player.getUUID()) || !ChopUtil.isBlockChoppable(level, event.getPos(), event.getState())) return;
        event.setCanceled(true);
        ChopUtil.chop(level, player, event.getPos().immutable(), player.getMainHandItem());
    }

    /** The chopped log block and its block entity type, registered as treechop:chopped_log. */
    public static final class Platform {
        private final ChoppedLogBlock choppedLog;
        private final BlockEntityType<ChoppedLogBlock.MyEntity> choppedLogEntity;

        private Platform() {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("treechop", "chopped_log");
            choppedLog = BuiltInRegistries.BLOCK.register(id, new ChoppedLogBlock());
            choppedLogEntity = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id, new BlockEntityType<>(ChoppedLogBlock.MyEntity::new, choppedLog));
        }

        public Block getChoppedLogBlock() { return choppedLog; }
        public BlockEntityType<ChoppedLogBlock.MyEntity> getChoppedLogBlockEntity() { return choppedLogEntity; }
    }
}
