// Stand-in for TreeChop's FellTreeResult (small working replacement; see README): breaks a felled tree's blocks.
package ht.treechop.common.chop;

import ht.treechop.api.TreeData;
import ht.treechop.common.util.LevelUtil;
import java.util.Comparator;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class FellTreeResult {
    private FellTreeResult() {}

    /** Harvests a block for the player with its main-hand tool; drops unless the player is creative. */
    static Consumer<BlockPos> makeBlockBreaker(ServerPlayer player, ServerLevel level) {
        return pos -> LevelUtil.harvestBlock(player, level, pos, player.getMainHandItem(), !player.isCreative());
    }

    /** Breaks the tree's logs through the breaker, nearest to origin first. */
    static void breakLogs(ServerPlayer player, ServerLevel level, TreeData tree, GameType gameType, Consumer<BlockPos> breaker, BlockPos origin) {
        tree.streamLogs().map(BlockPos::immutable).sorted(Comparator.comparingDouble(p -> p.distSqr(origin))).toList().forEach(breaker);
    }

    static void breakLeaves(ServerPlayer player, ServerLevel level, TreeData tree, GameType gameType, Consumer<BlockPos> breaker) {
        tree.streamLeaves().map(BlockPos::immutable).toList().forEach(breaker);
    }
}
