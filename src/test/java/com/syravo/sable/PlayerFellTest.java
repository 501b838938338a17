/*
 * Breaks a log as a survival player and checks the body made from the tree. It checks which logs
 * and leaves move into the sub-level's plot, what stays in the world, and that the body then
 * moves.
 */
package com.syravo.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class PlayerFellTest extends TreeWorld {
    @Test
    void survivalBreakOfTheLowestLogTurnsTheOakIntoATopplingBody() {
        BlockPos base = new BlockPos(0, 64, 0);
        oak(base);
        long leaves = count(worldCells(), Blocks.OAK_LEAVES);

        assertTrue(player(base).gameMode.destroyBlock(base));
        tick(1);

        List<ServerSubLevel> subs = subLevels();
        assertEquals(1, subs.size());
        ServerSubLevel body = subs.getFirst();
        List<BlockPos> cells = plotBlocks(body);
        // The base log at y 64 is broken, so the body holds the four logs at y 65 to 68 and every
        // oak leaf counted before.
        assertEquals(4, count(cells, Blocks.OAK_LOG));
        assertEquals(leaves, count(cells, Blocks.OAK_LEAVES));
        for (int y = 64; y <= 68; y++) {
            assertTrue(level.getBlockState(new BlockPos(0, y, 0)).isAir());
        }

        Pose3d before = new Pose3d(body.logicalPose());
        tick(20);
        Pose3d after = body.logicalPose();
        // Over 20 ticks the body must shift by more than 0.1 and its orientation quaternion's w
        // must change by more than 1e-3, so it topples rather than standing still.
        assertTrue(before.position().distance(after.position()) > 0.1);
        assertNotEquals(before.orientation().w(), after.orientation().w(), 1e-3);
    }

    @Test
    void aCutHalfwayUpABirchFellsTheTopWithItsCrownAndLeavesTheStump() {
        BlockPos base = new BlockPos(0, 64, 0);
        ground(0, 0, 4);
        tree(base, 10, Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES);
        long leaves = count(worldCells(), Blocks.BIRCH_LEAVES);
        // Logs run from y 64 to 73. The cut at y 69 leaves y 70 to 73, four logs, for the body,
        // and y 64 to 68 as the stump.
        BlockPos cut = base.offset(0, 5, 0);

        assertTrue(player(cut).gameMode.destroyBlock(cut));
        tick(1);

        assertEquals(1, subLevels().size());
        List<BlockPos> cells = plotBlocks(subLevels().getFirst());
        assertEquals(List.of(4L, leaves), List.of(count(cells, Blocks.BIRCH_LOG), count(cells, Blocks.BIRCH_LEAVES)));
        for (int y = 64; y <= 68; y++) {
            assertTrue(level.getBlockState(new BlockPos(0, y, 0)).is(Blocks.BIRCH_LOG));
        }
    }
}
