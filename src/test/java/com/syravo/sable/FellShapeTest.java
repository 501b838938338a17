/*
 * Tests which blocks a fell takes, using trees built block by block. Trees over maxTreeSize stay
 * standing. With the canopy off, leaves either break with drops or turn into falling leaf piles.
 * Each ChopBaseMode handles buried trunk logs its own way. Snow lying on the tree and a root left
 * hanging are broken by the fall. The box helper lists every block of an inclusive cuboid, and
 * fill and count build on it.
 */
package com.syravo.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ordana.immersive_weathering.entities.FallingLayerEntity;
import com.syravo.sable.config.SableConfig;
import com.syravo.sable.config.SableConfigHolder;
import com.syravo.sable.config.SableConfigModel.ChopBaseMode;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class FellShapeTest extends TreeWorld {
    private static final SableConfig CONFIG = SableConfigHolder.INSTANCE;

    @Test
    void aTreeOverMaxTreeSizeStandsAndOneAtTheCapFells() {
        // The tree has 4098 blocks. Breaking the base leaves 4097, over the cap of 4096, so it
        // stands. Breaking the next log leaves exactly 4096, so it fells.
        CONFIG.maxTreeSize(4096);
        // A giant: 12 logs and a 25 x 25 crown grown layer by layer from the top, 4098 blocks in all.
        ground(0, 0, 4);
        fill(new BlockPos(0, 64, 0), new BlockPos(0, 75, 0), Blocks.OAK_LOG);
        int leaves = 4098 - 12;
        // Leaves fill air in 25 × 25 layers from y = 77 down until all 4086 are placed. That is
        // 625 per layer, so the last layer is only partly filled.
        for (int y = 77; leaves > 0; y--) {
            for (BlockPos p : box(new BlockPos(-12, y, -12), new BlockPos(12, y, 12))) {
                if (leaves > 0 && level.getBlockState(p).isAir()) {
                    level.setBlock(p, Blocks.OAK_LEAVES.defaultBlockState(), 2);
                    leaves--;
                }
            }
        }
        BlockPos base = new BlockPos(0, 64, 0);
        ServerPlayer player = player(base);

        assertTrue(player.gameMode.destroyBlock(base));
        tick(1);
        assertEquals(0, subLevels().size(), "4097 blocks: over the cap");
        // The top log, at y = 75, is still in place, so nothing of the tree moved.
        assertTrue(level.getBlockState(new BlockPos(0, 75, 0)).is(Blocks.OAK_LOG));

        assertTrue(player.gameMode.destroyBlock(base.offset(0, 1, 0)));
        tick(1);
        List<ServerSubLevel> subs = subLevels();
        assertEquals(1, subs.size(), "4096 blocks: at the cap");
        assertEquals(4096, plotBlocks(subs.getFirst()).size());
    }

    @Test
    void withoutTheCanopyTheLeavesBreakWithDropsOrFallAsLeafPiles() {
        CONFIG.keepCanopyAttached(false);
        List<BlockPos> leafDrops = new ArrayList<>();
        // Records the position of every oak leaf drop event, so leaves broken with loot can be
        // counted.
        Consumer<BlockDropsEvent> listener = e -> {
            if (e.getState().is(Blocks.OAK_LEAVES)) {
                leafDrops.add(e.getPos());
            }
        };
        NeoForge.EVENT_BUS.addListener(BlockDropsEvent.class, listener);
        try {
            BlockPos dropping = new BlockPos(0, 64, 0);
            BlockPos piling = new BlockPos(40, 64, 0);
            oak(dropping);
            oak(piling);
            long leaves = count(new BlockPos(-2, 64, -2), new BlockPos(2, 69, 2), Blocks.OAK_LEAVES);

            assertTrue(player(dropping).gameMode.destroyBlock(dropping));
            tick(1);
            List<ServerSubLevel> subs = subLevels();
            assertEquals(1, subs.size());
            List<BlockPos> cells = plotBlocks(subs.getFirst());
            // The body holds only the four logs left above the broken base, and no leaves.
            assertEquals(List.of(4L, 0L), List.of(count(cells, Blocks.OAK_LOG), count(cells, Blocks.OAK_LEAVES)));
            assertEquals(0, count(new BlockPos(-2, 64, -2), new BlockPos(2, 69, 2), Blocks.OAK_LEAVES));
            // Each leaf counted before the fell produced exactly one drop event.
            assertEquals(leaves, leafDrops.size());

            // With leaf piles on, the same leaves raise no drop events; instead, one Immersive
            // Weathering falling layer entity is spawned per leaf.
            CONFIG.useImmersiveWeatheringLeafPiles(true);
            leafDrops.clear();
            assertTrue(player(piling).gameMode.destroyBlock(piling));
            tick(1);
            assertEquals(2, subLevels().size());
            assertEquals(0, count(new BlockPos(38, 64, -2), new BlockPos(42, 69, 2), Blocks.OAK_LEAVES));
            assertEquals(0, leafDrops.size());
            assertEquals(leaves, level.otherEntities().stream().filter(e -> e instanceof FallingLayerEntity).count());
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    /** A 2 x 2 dark oak whose two lowest layers are buried in dirt; the player breaks one log a little above the ground. */
    @ParameterizedTest
    @EnumSource(ChopBaseMode.class)
    void chopBaseModeDecidesWhatBecomesOfTheBuriedLogs(ChopBaseMode mode) {
        // Runs once for each ChopBaseMode. Four trunks of 9 logs start at y = 62, making 36 logs,
        // and the cut at y = 65 takes one of them.
        CONFIG.chopBaseMode(mode);
        ground(0, 0, 5);
        fill(new BlockPos(-1, 61, -1), new BlockPos(2, 61, 2), Blocks.DIRT);
        for (BlockPos column : box(new BlockPos(0, 62, 0), new BlockPos(1, 62, 1))) {
            tree(column, 9, Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_LEAVES);
        }
        BlockPos cut = new BlockPos(1, 65, 1);

        assertTrue(player(cut).gameMode.destroyBlock(cut));
        tick(1);

        List<ServerSubLevel> dark = subLevels();
        assertEquals(1, dark.size());
        long body = count(plotBlocks(dark.getFirst()), Blocks.DARK_OAK_LOG);
        long stump = count(new BlockPos(0, 62, 0), new BlockPos(1, 63, 1), Blocks.DARK_OAK_LOG);
        // The cut log's own drop is subtracted, leaving only logs broken because they were buried.
        long broken = drops(Blocks.DARK_OAK_LOG) - 1;
        // Of the 35 logs left, 8 are buried (two layers of four). They stay as a stump, break with
        // drops, or go with the body, which then holds 27 or 35.
        List<Long> expected = switch (mode) {
            case LOWEST_VISIBLE -> List.of(27L, 8L, 0L);
            case LOWEST_VISIBLE_BREAK_BURIED -> List.of(27L, 0L, 8L);
            case LOWEST_ANY -> List.of(35L, 0L, 0L);
        };
        assertEquals(expected, List.of(body, stump, broken), "logs in the body, left buried, broken with drops");

        // A single column buried three logs deep, cut at its lowest visible log: the part above falls whole.
        BlockPos column = new BlockPos(20, 61, 0);
        ground(20, 0, 4);
        level.setBlock(column.offset(0, -1, 0), Blocks.DIRT.defaultBlockState(), 2);
        // A 10-log oak from y = 61. The cut at y = 64 leaves the three logs below in the ground,
        // and the six above fall with all the leaves: 10 - 3 - 1 = 6.
        tree(column, 10, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        long leaves = count(new BlockPos(18, 66, -2), new BlockPos(22, 71, 2), Blocks.OAK_LEAVES);

        assertTrue(player(column.offset(0, 3, 0)).gameMode.destroyBlock(column.offset(0, 3, 0)));
        tick(1);

        List<ServerSubLevel> fallen = subLevels();
        fallen.removeAll(dark);
        assertEquals(1, fallen.size());
        List<BlockPos> cells = plotBlocks(fallen.getFirst());
        assertEquals(List.of(6L, leaves), List.of(count(cells, Blocks.OAK_LOG), count(cells, Blocks.OAK_LEAVES)));
        assertEquals(3, count(column, column.offset(0, 2, 0), Blocks.OAK_LOG), "the buried stump stands");
    }

    /** A snowed-on oak at a cliff edge, with a root jutting out of the cliff face under its lowest log. */
    @Test
    void theFallBreaksTheSnowOnTheTreeAndTheRootLeftFloatingOverTheCliff() {
        BlockPos base = new BlockPos(0, 64, 0);
        ground(-4, 0, 4);
        tree(base, 5, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        BlockPos root = new BlockPos(1, 63, 0);
        level.setBlock(root, Blocks.OAK_LOG.defaultBlockState(), 2);
        // Each column is scanned down from y = 75 to y = 63; snow goes on the top solid block,
        // whether that is leaves, a log or the ground.
        for (int x = -8; x <= 2; x++) {
            for (int z = -4; z <= 4; z++) {
                int y = 75;
                while (y > 63 && level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                    y--;
                }
                if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                    level.setBlock(new BlockPos(x, y + 1, z), Blocks.SNOW.defaultBlockState(), 2);
                }
            }
        }
        // Only snow at y = 64, the layer on the ground, is counted, so snow resting on the tree is
        // left out.
        long snowOnGround = count(new BlockPos(-8, 64, -4), new BlockPos(2, 64, 4), Blocks.SNOW);

        assertTrue(player(base).gameMode.destroyBlock(base));
        tick(1);

        assertEquals(1, subLevels().size());
        // After the fall no snow remains above the ground layer, so all snow on the tree was
        // broken.
        assertEquals(snowOnGround, count(new BlockPos(-8, 64, -4), new BlockPos(2, 75, 4), Blocks.SNOW));
        assertTrue(level.getBlockState(root).isAir());
        // Two logs are dropped: the one the player broke and the root left hanging.
        assertEquals(2, drops(Blocks.OAK_LOG), "the broken log's and the root's");
    }

    /**
     * Both corners are inclusive; positions are listed with x outermost, then y, then z.
     */
    private List<BlockPos> box(BlockPos from, BlockPos to) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = from.getX(); x <= to.getX(); x++) {
            for (int y = from.getY(); y <= to.getY(); y++) {
                for (int z = from.getZ(); z <= to.getZ(); z++) {
                    out.add(new BlockPos(x, y, z));
                }
            }
        }
        return out;
    }

    private void fill(BlockPos from, BlockPos to, Block block) {
        box(from, to).forEach(p -> level.setBlock(p, block.defaultBlockState(), 2));
    }

    private long count(BlockPos from, BlockPos to, Block block) {
        return count(box(from, to), block);
    }
}
