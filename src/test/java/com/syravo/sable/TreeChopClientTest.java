/*
 * Runs the mod alongside TreeChop, whose chopping turns a player's break into a chop count until
 * the tree falls. It checks that the mod's body takes the place of TreeChop's own fell, and that
 * TreeChop's fell still works when the mod is off or refuses the body. Further cases cover the
 * config screen opened from the mod list, client handling of snapshot packets, and the loader
 * context seen by a class in Quark's package. Players come from chopper, which turns chopping back
 * on after TreeWorld's player turned it off.
 */
package com.syravo.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravo.sable.config.SableConfig;
import com.syravo.sable.config.SableConfigHolder;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.PacketReceiveMode;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import ht.treechop.TreeChop;
import ht.treechop.common.block.ChoppedLogBlock;
import ht.treechop.common.chop.Chop;
import ht.treechop.common.chop.ChopUtil;
import ht.treechop.common.util.LevelUtil;

import io.wispforest.owo.config.ui.ConfigScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.violetmoon.quark.QuarkBootstrap;

class TreeChopClientTest extends TreeWorld {
    private static final BlockPos BASE = new BlockPos(0, 64, 0);

    @Test
    void choppingAnOakUntilTreeChopFellsItMakesOneBodyInsteadOfTreeChopsFell() {
        oak(BASE);
        ServerPlayer player = chopper(BASE);

        // Each chop short of the last leaves the log in place, so the loop count must equal
        // TreeChop's own figure for a five-log tree.
        assertEquals(ChopUtil.chopsNeeded(5), chopUntilFelled(player, BASE));
        tick(1);

        assertEquals(1, subLevels().size());
        List<BlockPos> cells = plotBlocks(subLevels().getFirst());
        assertEquals(4, count(cells, Blocks.OAK_LOG));
        // The chopped base at y 64 enters the body as TreeChop's chopped log block, beside the
        // four logs above it.
        assertEquals(1, count(cells, TreeChop.platform.getChoppedLogBlock()));
        for (int y = 64; y <= 68; y++) {
            assertTrue(level.getBlockState(new BlockPos(0, y, 0)).isAir());
        }
        // No item entities means that TreeChop's fell, which drops the logs, did not run.
        assertTrue(level.itemEntities().isEmpty());
    }

    /**
     * A thick trunk of 80 (or 79) logs with two leaves sticking out of the crown; the outer one hangs on by a
     * horizontal leaf face only, so it is a fell target but never part of the body. Capped (80 logs, player at the
     * foot), it is not among the targets and stays; uncapped (79), it is broken with drops to the player.
     */
    @ParameterizedTest
    @ValueSource(ints = {79, 80})
    void aTreeOfEightyLogsIsCappedToTheTargetsNearestThePlayer(int logs) {
        ground(0, 0, 6);
        for (int dx = 0; dx < 2; dx++) {
            for (int dz = 0; dz < 2; dz++) {
                // Four trunks of 20 make 80 logs; for 79, the trunk at dx 1, dz 1 (dx + dz == 2)
                // gets 19.
                tree(BASE.offset(dx, 0, dz), dx + dz == 2 && logs == 79 ? 19 : 20, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
            }
        }
        // The trunks reach y 83, so the crown runs from y 81 to 84 and out to x 3. The leaf at x 4
        // touches the crown, and the stub at x 5 touches only that leaf.
        BlockPos stub = new BlockPos(5, 81, 0);
        level.setBlock(stub.offset(-1, 0, 0), Blocks.OAK_LEAVES.defaultBlockState(), 2);
        level.setBlock(stub, Blocks.OAK_LEAVES.defaultBlockState(), 2);
        // TreeChop's own tree search must see exactly the intended log count before any chopping.
        assertEquals(logs, ChopUtil.getTree(level, BASE).streamLogs().count());
        ServerPlayer player = chopper(BASE);
        List<Entity> breakers = new ArrayList<>();
        // Records who broke the stub, taken from the drop events fired for its position.
        Consumer<BlockDropsEvent> spy = e -> {
            if (e.getPos().equals(stub)) {
                breakers.add(e.getBreaker());
            }
        };
        NeoForge.EVENT_BUS.addListener(BlockDropsEvent.class, spy);
        try {
            chopUntilFelled(player, BASE);
        } finally {
            // The event bus is global, so the listener is removed even when chopping fails,
            // keeping it out of later tests.
            NeoForge.EVENT_BUS.unregister(spy);
        }

        assertEquals(1, subLevels().size());
        assertEquals(logs == 80, level.getBlockState(stub).is(Blocks.OAK_LEAVES));
        assertEquals(logs == 80 ? List.of() : List.of(player), breakers);
    }

    @Test
    void eachChopLeavesTheTreesChopCountOnItsBottomLog() {
        ground(0, 0, 4);
        tree(BASE, 12, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        ServerPlayer player = chopper(BASE);

        // Both breaks aim at logs above the base, at y 68 and y 66, but the chops are counted on
        // the bottom log at y 64, which becomes a chopped log. Two chops do not fell this 12-log
        // tree, so no body appears.
        player.gameMode.destroyBlock(new BlockPos(0, 68, 0));
        player.gameMode.destroyBlock(new BlockPos(0, 66, 0));

        assertTrue(subLevels().isEmpty());
        ChoppedLogBlock.MyEntity bottom = (ChoppedLogBlock.MyEntity) level.getBlockEntity(BASE);
        assertEquals(2, bottom.getChops());
        assertTrue(bottom.getOriginalState().is(Blocks.OAK_LOG));
        for (int y = 65; y <= 75; y++) {
            assertTrue(level.getBlockState(new BlockPos(0, y, 0)).is(Blocks.OAK_LOG), "y=" + y);
        }
    }

    @Test
    void withTheModOffTreeChopChopsAndFellsThroughItsOwnCodeWithTheMixinsWovenIn() {
        // Confirms the mixin handlers are merged into TreeChop's classes before the test relies on
        // what they do.
        assertTrue(wovenIn(Chop.class, "skipStaleChopDuringSableMassFell"));
        assertTrue(wovenIn(LevelUtil.class, "harvestSableBackedTreeDuringMassFell"));
        oak(BASE);
        ServerPlayer player = chopper(BASE);
        // With the mod off, the first break leaves one chop and the second lets TreeChop fell the
        // tree itself. The column from y 64 to the crown top at y 69 is cleared and five oak logs
        // drop.
        SableConfigHolder.INSTANCE.enabled(false);
        player.gameMode.destroyBlock(BASE);
        assertEquals(1, ((ChoppedLogBlock.MyEntity) level.getBlockEntity(BASE)).getChops());
        player.gameMode.destroyBlock(BASE);

        assertTrue(subLevels().isEmpty());
        for (int y = 64; y <= 69; y++) {
            assertTrue(level.getBlockState(new BlockPos(0, y, 0)).isAir());
        }
        assertEquals(5, drops(Blocks.OAK_LOG));
    }

    @Test
    void anOakTheModCannotAssembleAtTheWorldBorderIsLeftToTreeChopsFell() {
        // The crown reaches x = 29999984, outside the border, so the body is refused.
        BlockPos base = new BlockPos(29_999_982, 64, 0);
        oak(base);
        ServerPlayer player = chopper(base);
        // Two chops, then one tick; with no body made, TreeChop's fell clears y 64 to 68 and drops
        // all five logs.
        player.gameMode.destroyBlock(base);
        player.gameMode.destroyBlock(base);
        tick(1);

        assertTrue(subLevels().isEmpty());
        for (int y = 64; y <= 68; y++) {
            assertTrue(level.getBlockState(new BlockPos(base.getX(), y, 0)).isAir(), "y=" + y);
        }
        assertEquals(5, drops(Blocks.OAK_LOG));
    }

    @Test
    void theModListOpensTheConfigScreenOverTheStoredOptions() {
        SableConfig config = SableConfigHolder.INSTANCE;
        // A distinct value is stored before opening, so finding it among the screen's options
        // shows the screen reads this stored config.
        config.maxTreeSize(8192);
        ModContainer mod = ModList.get().getModContainerById(SyraVoSable.MODID).orElseThrow();
        Screen parent = new Screen(Component.literal("Mods")) {};
        Screen screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, parent);

        ConfigScreen configScreen = (ConfigScreen) screen;
        assertSame(parent, configScreen.parent());
        assertSame(config, configScreen.wrapper());
        assertTrue(configScreen.options().stream()
                .anyMatch(o -> o.key().asString().equals("maxTreeSize") && o.value().equals(8192)));
    }

    @Test
    void aSnapshotPacketFeedsKnownSubLevelPosesToTheClientInterpolationInsteadOfSable() {
        ClientLevel client = new ClientLevel();
        ClientSubLevelContainer container = (ClientSubLevelContainer) SubLevelContainer.getContainer(client);
        // The client knows one sub-level, at chunk (3, -2).
        ClientSubLevel known = container.addSubLevel(3, -2);
        Pose3d pose = new Pose3d();
        pose.position().set(1, 70, 2);

        // The packet for tick 7 has an entry for chunk (9, 9), which no client sub-level has, and
        // one for the known sub-level.
        new ClientboundSableSnapshotDualPacket(7, List.of(
                new ClientboundSableSnapshotDualPacket.Entry(ChunkPos.asLong(9, 9), new Pose3d()),
                new ClientboundSableSnapshotDualPacket.Entry(ChunkPos.asLong(3, -2), pose)))
                .handleClient(client, PacketReceiveMode.UDP);

        ClientSubLevelContainer.Interpolation interpolation = container.getInterpolation();
        // Only the known entry reaches the interpolation, and none of the packet is counted as
        // handled by Sable's own path.
        assertEquals(1, interpolation.snapshots.size());
        ClientSubLevelContainer.Interpolation.Snapshot snapshot = interpolation.snapshots.getFirst();
        assertSame(known, snapshot.subLevel());
        assertEquals(7, snapshot.tick());
        assertEquals(pose.position(), snapshot.pose().position());
        assertEquals(PacketReceiveMode.UDP, snapshot.mode());
        assertEquals(0, interpolation.sableHandledPackets);
    }

    @Test
    void quarkReadingTheLoaderContextWithNoActiveModGetsAPreferredContainer() throws Exception {
        // The run's list holds minecraft, which FML itself falls back to; other lists show the mixin's choice.
        Field instance = ModList.class.getDeclaredField("instance");
        // Reflection on ModList's static instance field lets the run's list be put back after
        // ModList.of replaces it.
        instance.setAccessible(true);
        ModList run = ModList.get();
        ModLoadingContext context = ModLoadingContext.get();
        try {
            ModList.of(List.of("quark", "sable", "zeta"));
            // With no active container, the Quark caller gets zeta from the first list and sable
            // from the second, while the context itself still reports none.
            assertEquals("zeta", QuarkBootstrap.activeContainer().getModId());
            assertNull(context.getActiveContainer());
            ModList.of(List.of("treechop", "sable"));
            assertEquals("sable", QuarkBootstrap.activeContainer().getModId());
            ModContainer active = ModList.get().getModContainerById("treechop").orElseThrow();
            context.setActiveContainer(active);
            // A container that really is active is returned as set.
            assertSame(active, QuarkBootstrap.activeContainer());
        } finally {
            // Clears the active container and restores the run's list, so later tests see the
            // loader as it was.
            context.setActiveContainer(null);
            instance.set(null, run);
        }
    }

    /** A survival player beside the target with TreeChop chopping on. */
    private ServerPlayer chopper(BlockPos target) {
        ServerPlayer player = player(target);
        // player() turns chopping off, so it is turned back on here.
        TreeChop.setChoppingEnabled(player.getUUID(), true);
        return player;
    }

    /** Chops the log at pos until a body appears; returns the number of chops. */
    private int chopUntilFelled(ServerPlayer player, BlockPos pos) {
        int chops = 0;
        // Stops at 64 chops so a tree that never becomes a body still ends the loop, and the
        // caller then sees 64. Each break must return false, because a chop does not remove the
        // log.
        while (subLevels().isEmpty() && chops < 64) {
            assertFalse(player.gameMode.destroyBlock(pos));
            chops++;
        }
        return chops;
    }

    private static boolean wovenIn(Class<?> target, String handler) {
        // Matches by name suffix, since a mixin handler merged into its target carries a prefixed
        // name.
        return Arrays.stream(target.getDeclaredMethods()).map(Method::getName).anyMatch(n -> n.endsWith(handler));
    }
}
