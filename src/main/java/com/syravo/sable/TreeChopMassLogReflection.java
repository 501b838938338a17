/*
 * Looks up TreeChop's fell helpers and TreeDataImpl factory by reflection once and caches the
 * Method handles. It uses them to mass-break a whole tree or an arbitrary set of log positions.
 * Both entry points call ensureInit first; if any lookup failed, calls return without breaking
 * anything. For a TreeData, its positions are pushed onto TreeChopSableMassBreakState and popped
 * in finally, so push and pop stay paired even when the invoked methods throw.
 */
package com.syravo.sable;

import com.mojang.logging.LogUtils;

import ht.treechop.api.TreeData;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * Calls TreeChop's {@code FellTreeResult.breakLogs} / {@code breakLeaves} reflectively.
 */
final class TreeChopMassLogReflection {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The Method fields are written inside the synchronized ensureInit and read only after calling
     * it, so the lock makes them visible to other threads.
     */
    private static volatile boolean initAttempted;
    private static volatile boolean initOk;
    private static Method breakLogs;
    private static Method breakLeaves;
    private static Method makeBlockBreaker;
    private static Method treeDataEmpty;
    private static Method treeDataSetLogBlocks;

    private TreeChopMassLogReflection() {
    }

    static boolean ready() {
        return ensureInit();
    }

    /**
     * Takes Object so reflectively built tree data from massBreakLogSubset fits too. Cells are
     * pushed only for a TreeData instance. One breaker from makeBlockBreaker serves both calls;
     * breakLogs gets the origin, breakLeaves does not. Failures are logged, not rethrown.
     */
    static void massBreakTreeData(
            ServerPlayer player,
            ServerLevel level,
            Object treeData,
            boolean doBreakLeaves,
            BlockPos origin
    ) {
        if (!ensureInit() || treeData == null) {
            return;
        }
        HashSet<BlockPos> cells = null;
        if (treeData instanceof TreeData td) {
            cells = new HashSet<>();
            td.streamLogs().map(BlockPos::immutable).forEach(cells::add);
            if (doBreakLeaves) {
                td.streamLeaves().map(BlockPos::immutable).forEach(cells::add);
            }
        }
        if (cells != null) {
            TreeChopSableMassBreakState.push(level, cells);
        }
        try {
            GameType gameType = player.gameMode.getGameModeForPlayer();
            Object breaker = makeBlockBreaker.invoke(null, player, level);
            breakLogs.invoke(null, player, level, treeData, gameType, breaker, origin);
            if (doBreakLeaves) {
                breakLeaves.invoke(null, player, level, treeData, gameType, breaker);
            }
        } catch (Throwable t) {
            LOGGER.warn("TreeChop mass break (reflection) failed: {}", t.toString());
        } finally {
            if (cells != null) {
                TreeChopSableMassBreakState.pop();
            }
        }
    }

    /**
     * Wraps an arbitrary log set in a fresh TreeDataImpl for the level and runs the whole-tree
     * path without leaves; an empty set returns at once.
     */
    static void massBreakLogSubset(
            ServerPlayer player,
            ServerLevel level,
            Set<BlockPos> worldLogs,
            BlockPos origin
    ) {
        if (!ensureInit() || worldLogs.isEmpty()) {
            return;
        }
        try {
            Object treeData = treeDataEmpty.invoke(null, level);
            treeDataSetLogBlocks.invoke(treeData, worldLogs);
            massBreakTreeData(player, level, treeData, false, origin);
        } catch (Throwable t) {
            LOGGER.warn("TreeChop subset mass break failed: {}", t.toString());
        }
    }

    /**
     * Lookups on FellTreeResult use getDeclaredMethod plus setAccessible, while TreeDataImpl uses
     * getMethod. Any single failure disables every path.
     */
    private static synchronized boolean ensureInit() {
        if (initAttempted) {
            return initOk;
        }
        // Set before the try, so a failed initialisation is never retried.
        initAttempted = true;
        try {
            Class<?> fell = Class.forName("ht.treechop.common.chop.FellTreeResult");
            Class<?> treeDataClass = Class.forName("ht.treechop.api.TreeData");
            breakLogs = fell.getDeclaredMethod(
                    "breakLogs",
                    ServerPlayer.class,
                    ServerLevel.class,
                    treeDataClass,
                    GameType.class,
                    Consumer.class,
                    BlockPos.class
            );
            breakLogs.setAccessible(true);
            breakLeaves = fell.getDeclaredMethod(
                    "breakLeaves",
                    ServerPlayer.class,
                    ServerLevel.class,
                    treeDataClass,
                    GameType.class,
                    Consumer.class
            );
            breakLeaves.setAccessible(true);
            makeBlockBreaker = fell.getDeclaredMethod(
                    "makeBlockBreaker",
                    ServerPlayer.class,
                    ServerLevel.class
            );
            makeBlockBreaker.setAccessible(true);
            Class<?> treeDataImpl = Class.forName("ht.treechop.common.util.TreeDataImpl");
            treeDataEmpty = treeDataImpl.getMethod("empty", Level.class);
            treeDataSetLogBlocks = treeDataImpl.getMethod("setLogBlocks", Set.class);
            initOk = true;
        } catch (Throwable t) {
            LOGGER.warn("TreeChop FellTreeResult reflection init failed (mass log break disabled): {}", t.toString());
            initOk = false;
        }
        return initOk;
    }
}
