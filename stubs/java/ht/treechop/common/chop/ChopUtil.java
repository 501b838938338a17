// Stand-in for TreeChop's ChopUtil (small working replacement; see README): trees, log / leaves tests, chop counts,
// and the chop itself.
package ht.treechop.common.chop;

import ht.treechop.api.ChopEvent;
import ht.treechop.api.FellData;
import ht.treechop.api.TreeData;
import ht.treechop.common.block.ChoppedLogBlock;
import ht.treechop.common.util.TreeDataImpl;
import java.util.*;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

public final class ChopUtil {
    /** Most logs one tree can have (the flood fill stops there). */
    public static final int MAX_TREE_LOGS = 1024;
    /** Furthest (in leaf steps) a leaf may be from the tree's logs. */
    public static final int MAX_LEAF_DISTANCE = 6;

    private ChopUtil() {}

    /** Stand-in rule: a tree of n logs falls once it has ceil(n / 4) chops (at least 1). */
    public static int chopsNeeded(int logCount) { return Math.max(1, (logCount + 3) / 4); }

    private static boolean isLog(BlockState state) { return state.is(BlockTags.LOGS) || state.getBlock() instanceof ChoppedLogBlock; }

    public static boolean isBlockALog(Level level, BlockPos pos, BlockState state) { return isLog(state); }
    /** Reads nothing but the given state (so any getter will do). */
    public static boolean isBlockChoppable(BlockGetter level, BlockPos pos, BlockState state) { return isLog(state); }
    public static boolean isBlockLeaves(BlockState state) { return state.is(BlockTags.LEAVES) || state.getBlock() instanceof LeavesBlock; }
    public static boolean isBlockLeaves(Level level, BlockPos pos, BlockState state) { return isBlockLeaves(state); }

    /** The tree at pos: logs connected to it (26 neighbours), and leaves reachable from them within MAX_LEAF_DISTANCE steps. */
    public static TreeData getTree(Level level, BlockPos pos) {
        TreeDataImpl tree = TreeDataImpl.empty(level);
        if (!isLog(level.getBlockState(pos))) return tree;
        Set<BlockPos> logs = new LinkedHashSet<>(List.of(pos.immutable())), leaves = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(logs);
        while (!queue.isEmpty() && logs.size() < MAX_TREE_LOGS)
            for (BlockPos n : neighbours(queue.poll()))
                if (logs.size() < MAX_TREE_LOGS && isLog(level.getBlockState(n)) && logs.add(n)) queue.add(n);
        List<BlockPos> ring = new ArrayList<>(logs);
        for (int d = 0; d < MAX_LEAF_DISTANCE && !ring.isEmpty(); d++) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos p : ring)
                for (BlockPos n : neighbours(p))
                    if (!logs.contains(n) && isBlockLeaves(level.getBlockState(n)) && leaves.add(n)) next.add(n);
            ring = next;
        }
        tree.setLogBlocks(logs);
        tree.setLeaves(leaves);
        return tree;
    }

    private static List<BlockPos> neighbours(BlockPos p) {
        List<BlockPos> out = new ArrayList<>(26);
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    if (dx != 0 || dy != 0 || dz != 0) out.add(p.offset(dx, dy, dz));
        return out;
    }

    /** Total chops on those cells. */
    public static int getNumChops(Level level, Set<BlockPos> positions) {
        int sum = 0;
        for (BlockPos p : positions) if (level.getBlockEntity(p) instanceof ChoppedLogBlock.MyEntity e) sum += e.getChops();
        return sum;
    }

    /** Chops the tree at pos needs to fall (see chopsNeeded). */
    public static int getMaxNumChops(Level level, BlockPos pos, BlockState state) {
        return chopsNeeded((int) getTree(level, pos).streamLogs().count());
    }

    /** The original log at pos (a chopped log's original state), or air. */
    public static BlockState getLogState(Level level, BlockPos pos) {
        BlockState air = Blocks.AIR.defaultBlockState();
        if (level.getBlockEntity(pos) instanceof ChoppedLogBlock.MyEntity e) return e.getOriginalState() == null ? air : e.getOriginalState();
        BlockState state = level.getBlockState(pos);
        return isLog(state) ? state : air;
    }

    /**
     * One chop by a player at a choppable pos: if the tree's chops (this one included) reach chopsNeeded, BeforeFellEvent
     * is posted and, unless cancelled, the struck log is harvested and the tree's logs and leaves are broken; otherwise
     * (or when cancelled) the log takes the chop. FinishChopEvent follows.
     */
    public static void chop(ServerLevel level, ServerPlayer player, BlockPos pos, ItemStack tool) {
        TreeData tree = getTree(level, pos);
        Set<BlockPos> logs = new HashSet<>(tree.streamLogs().toList());
        boolean felled = false;
        if (getNumChops(level, logs) + 1 >= chopsNeeded(logs.size())) {
            ChopEvent.BeforeFellEvent event = NeoForge.EVENT_BUS.post(
                    new ChopEvent.BeforeFellEvent(level, player, pos, new FellData(tree, true)));
            if (!event.isCanceled()) {
                felled = true;
                new Chop(pos, 1).apply(level, player, tool, true);
                Consumer<BlockPos> breaker = FellTreeResult.makeBlockBreaker(player, level);
                FellData fell = event.getFellData();
                FellTreeResult.breakLogs(player, level, fell.getTree(), player.gameMode.getGameModeForPlayer(), breaker, pos);
                if (fell.getBreakLeaves()) FellTreeResult.breakLeaves(player, level, fell.getTree(), player.gameMode.getGameModeForPlayer(), breaker);
            }
        }
        if (!felled) new Chop(pos, 1).apply(level, player, tool, false);
        NeoForge.EVENT_BUS.post(new ChopEvent.FinishChopEvent(level, player, pos, felled));
    }
}
