/*
 * Checks which breaks turn a tree into a falling sub-level body, counting the bodies each break
 * adds. The cases are player-placed logs, placement marks forgotten on chunk unload, non-player
 * breaks, a log burning away, and two touching crowns. The config is the shared SableConfigHolder
 * instance, so each test flips an option only after its default-case checks. TreeWorld puts every
 * option back after each test.
 */
package com.syravo.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syravo.sable.config.SableConfig;
import com.syravo.sable.config.SableConfigHolder;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FellTriggerTest extends TreeWorld {
    private static final SableConfig CONFIG = SableConfigHolder.INSTANCE;

    /** Unloads the chunks the pillars stand in, since placed marks outlive the server. */
    @AfterEach
    void forgetPlacedMarks() {
        // The pillars stand at x 40 and x 80, which fall in chunk x 2 (40 / 16) and chunk x 5 (80
        // / 16).
        level.unloadChunk(2, 0);
        level.unloadChunk(5, 0);
    }

    /** Ground and a pillar of five oak logs placed by {@code player} from {@code base} up. */
    private void placedPillar(ServerPlayer player, BlockPos base) {
        ground(base.getX(), base.getZ(), 2);
        for (int i = 0; i < 5; i++) {
            // Placing through the player's game mode, not through setBlock as oak() does, is what
            // marks each log as player-placed.
            player.gameMode.placeBlock(base.offset(0, i, 0), Blocks.OAK_LOG.defaultBlockState());
        }
    }

    /** Runs {@code breaker}, ticks, and returns how many sub-levels it made. */
    private int fellsAfter(Runnable breaker) {
        // The result is a difference, so bodies from earlier steps in the same test are not
        // counted again; a break that makes no body gives 0.
        int before = subLevels().size();
        breaker.run();
        tick(3);
        return subLevels().size() - before;
    }

    @Test
    void playerPlacedLogsStandOnlyWhileOnlyFellNaturalTreesIsOn() {
        BlockPos natural = new BlockPos(0, 64, 0);
        BlockPos placed = new BlockPos(40, 64, 0);
        BlockPos placedToo = new BlockPos(80, 64, 0);
        oak(natural);
        ServerPlayer player = player(natural);
        placedPillar(player, placed);
        placedPillar(player, placedToo);

        // Breaking the base of a marked pillar fells nothing, and the four logs above it, y 65 to
        // 68, stay where they were.
        assertEquals(0, fellsAfter(() -> player.gameMode.destroyBlock(placed)));
        assertEquals(4, count(List.of(placed.offset(0, 1, 0), placed.offset(0, 2, 0), placed.offset(0, 3, 0), placed.offset(0, 4, 0)), Blocks.OAK_LOG));
        assertEquals(1, fellsAfter(() -> player.gameMode.destroyBlock(natural)));

        // The second pillar is used here because the first one's base is already gone; its logs
        // still carry their marks, so the body comes from the option alone.
        CONFIG.onlyFellNaturalTrees(false);
        assertEquals(1, fellsAfter(() -> player.gameMode.destroyBlock(placedToo)));
    }

    @Test
    void chunkUnloadForgetsThePlacedMarks() {
        BlockPos placed = new BlockPos(40, 64, 0);
        ServerPlayer player = player(placed);
        placedPillar(player, placed);
        // Chunk x 2 holds the pillar at x 40; reloading it drops the marks, so the pillar fells
        // like a natural tree.
        level.unloadChunk(2, 0);
        level.loadChunk(2, 0);

        assertEquals(1, fellsAfter(() -> player.gameMode.destroyBlock(placed)));
    }

    @Test
    void mobBreaksAndExplosionsFellOnlyWhenNotLimitedToPlayers() {
        // Bases 20 blocks apart keep the oaks' ground squares (radius 4) and crowns apart, so each
        // break touches one tree.
        BlockPos[] bases = {new BlockPos(0, 64, 0), new BlockPos(20, 64, 0), new BlockPos(40, 64, 0), new BlockPos(60, 64, 0)};
        for (BlockPos base : bases) {
            oak(base);
        }
        // A bare anonymous entity serves as a breaker that is not a player.
        Entity mob = new Entity(level) {};

        assertEquals(0, fellsAfter(() -> level.destroyBlock(bases[0], true, mob)));
        assertEquals(0, fellsAfter(() -> level.explode(bases[1], 1)));

        // The breaks after the switch use fresh oaks, since the first two have already lost a
        // block.
        CONFIG.onlyFellOnPlayerBreak(false);
        assertEquals(1, fellsAfter(() -> level.destroyBlock(bases[2], true, mob)));
        assertEquals(1, fellsAfter(() -> level.explode(bases[3], 1)));
    }

    @Test
    void aTrunkCellBurningAwayFellsTheTreeAboveItThoughOnlyFellOnPlayerBreakIsOn() {
        BlockPos base = new BlockPos(0, 64, 0);
        oak(base);
        BlockPos burnt = base.offset(0, 1, 0);
        // Fire sits beside the log at y 65 before that log turns to air with update flags 3, as a
        // block burning away does.
        level.setBlock(burnt.offset(1, 0, 0), Blocks.FIRE.defaultBlockState(), 3);

        assertEquals(1, fellsAfter(() -> level.setBlock(burnt, Blocks.AIR.defaultBlockState(), 3)));
        // The oak has logs at y 64 to 68; the body takes only the three above the burnt cell, y 66
        // to 68, and the base log stays standing.
        assertEquals(3, count(plotBlocks(subLevels().getFirst()), Blocks.OAK_LOG));
        assertEquals(Blocks.OAK_LOG, level.getBlockState(base).getBlock());
    }

    @Test
    void breakingAnOakWhoseCrownTouchesABirchFellsOnlyTheOak() {
        BlockPos oak = new BlockPos(0, 64, 0);
        BlockPos birch = new BlockPos(5, 64, 0);
        oak(oak);
        ground(birch.getX(), birch.getZ(), 4);
        // The oak's crown spans x -2 to 2 and the birch's spans x 3 to 7, so the two crowns meet.
        tree(birch, 5, Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES);
        List<BlockPos> world = worldCells();
        // Leaf counts are taken before the break so they can be compared with the body and with
        // what stays behind.
        long oakLeaves = count(world, Blocks.OAK_LEAVES);
        long birchLeaves = count(world, Blocks.BIRCH_LEAVES);

        assertEquals(1, fellsAfter(() -> player(oak).gameMode.destroyBlock(oak)));
        ServerSubLevel body = subLevels().getFirst();
        List<BlockPos> cells = plotBlocks(body);
        assertEquals(4, count(cells, Blocks.OAK_LOG));
        assertEquals(oakLeaves, count(cells, Blocks.OAK_LEAVES));
        assertEquals(0, count(cells, Blocks.BIRCH_LOG) + count(cells, Blocks.BIRCH_LEAVES));
        for (int y = 64; y <= 68; y++) {
            assertEquals(Blocks.BIRCH_LOG, level.getBlockState(new BlockPos(birch.getX(), y, birch.getZ())).getBlock());
        }
        // Plot cells are read through the same level, so they are removed here to count only the
        // birch leaves still standing in the world.
        world = worldCells().stream().filter(p -> !cells.contains(p)).toList();
        assertEquals(birchLeaves, count(world, Blocks.BIRCH_LEAVES));
    }
}
