/*
 * Breaks a felled tree either through TreeChop's mass-break, reached via
 * TreeChopMassLogReflection, or, when that reflection is not ready, by destroying each log and
 * optionally each leaf with the player as breaker. Before either path runs, a choppable position
 * is picked as the mass-break origin where one exists.
 */
package com.syravo.sable;

import com.mojang.logging.LogUtils;

import ht.treechop.api.TreeData;
import ht.treechop.common.chop.ChopUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Executes a TreeChop fell through TreeChop's {@code breakLogs} / {@code breakLeaves}
 * machinery, falling back to per-block destroy when that is unavailable.
 */
final class TreeChopFellExecutor {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TreeChopFellExecutor() {
    }

    /**
     * The fallback destroys positions straight from the tree's streams without rechecking them.
     * destroyBlock on air returns false and removes nothing, so cells already cleared are
     * harmless.
     */
    static void applyFellSafe(
            ServerLevel level,
            ServerPlayer player,
            TreeData tree,
            boolean breakLeaves,
            BlockPos applyPos
    ) {
        BlockPos massBreakOrigin = massBreakOriginForTreeChop(level, tree, applyPos);
        if (!TreeChopMassLogReflection.ready()) {
            LOGGER.warn("TreeChop mass-break reflection not ready; per-block destroy fallback");
            tree.streamLogs().forEach(p -> level.destroyBlock(p, true, player));
            if (breakLeaves) {
                tree.streamLeaves().forEach(p -> level.destroyBlock(p, true, player));
            }
            return;
        }
        TreeChopMassLogReflection.massBreakTreeData(player, level, tree, breakLeaves, massBreakOrigin);
    }

    /**
     * Picks the origin for TreeChop's mass-break: {@code preferred} if it is choppable,
     * otherwise the first choppable log of the tree, otherwise {@code preferred}.
     */
    private static BlockPos massBreakOriginForTreeChop(ServerLevel level, TreeData tree, BlockPos preferred) {
        BlockState atPreferred = TreeSableBlockQueries.blockStateForTreePhysics(level, preferred);
        if (!atPreferred.isAir()) {
            // A throw from the choppability check counts as not choppable and falls through to the
            // log scan.
            try {
                if (ChopUtil.isBlockChoppable(level, preferred, atPreferred)) {
                    return preferred;
                }
            } catch (Throwable ignored) {
            }
        }
        // A throw anywhere in the log scan, including from the stream itself, ends the scan and
        // the preferred position is returned.
        try {
            for (BlockPos p : tree.streamLogs().map(BlockPos::immutable).toList()) {
                BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, p);
                if (st.isAir()) {
                    continue;
                }
                if (ChopUtil.isBlockChoppable(level, p, st)) {
                    return p;
                }
            }
        } catch (Throwable ignored) {
        }
        return preferred;
    }

}
