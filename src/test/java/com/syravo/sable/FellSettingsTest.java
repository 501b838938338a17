/*
 * Tests how config options change felling. Toppling away from the player adds 0.5 × strength to
 * the new body's velocity. A player's seventh body starts dissolving their oldest. Disabling the
 * mod drops a queued break for good. Debug logging controls the "[treephysics:" lines on standard
 * error. Stopping the server removes the mod's bodies. Each tree in a test stands 30 or 40 blocks
 * from the others, so their bodies don't meet, and fellVelocity reads only the body that was just
 * created.
 */
package com.syravo.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravo.sable.config.SableConfig;
import com.syravo.sable.config.SableConfigHolder;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class FellSettingsTest extends TreeWorld {
    private static final SableConfig CONFIG = SableConfigHolder.INSTANCE;

    /** Fells an oak at {@code base} (player 3 blocks east) and returns the new body's velocity before any physics step. */
    private Vector3d fellVelocity(BlockPos base) {
        oak(base);
        List<ServerSubLevel> before = subLevels();
        assertTrue(player(base).gameMode.destroyBlock(base));
        tick(1);
        List<ServerSubLevel> subs = subLevels();
        // Bodies that existed before the break are removed, leaving just the new one.
        subs.removeAll(before);
        assertEquals(1, subs.size());
        return RigidBodyHandle.of(subs.getFirst()).getLinearVelocity(new Vector3d());
    }

    @Test
    void guaranteedToppleAddsSpeedAwayFromThePlayerOnlyWhenOnAndScalesWithStrength() {
        // The default strength is 1.0, so turning topple-toward-player off removes 0.5 from the x
        // speed.
        Vector3d on = fellVelocity(new BlockPos(0, 64, 0));
        CONFIG.fallFeel.toppleTowardPlayer(false);
        Vector3d off = fellVelocity(new BlockPos(40, 64, 0));
        // The player stands east (+x); the kick tips the tree west, and the guaranteed topple adds
        // 0.5 * strength that way too.
        assertEquals(-0.5, on.x - off.x, 1e-6);
        assertTrue(off.x <= 0, "no push toward the player: " + off);

        CONFIG.fallFeel.toppleTowardPlayer(true);
        // At strength 3.0 the topple adds 1.5, so `strong.x` falls more than 0.5 below `on.x`.
        CONFIG.fallFeel.toppleStrength(3.0);
        Vector3d strong = fellVelocity(new BlockPos(80, 64, 0));
        assertTrue(strong.x < on.x - 0.5, on + " vs " + strong);
    }

    @Test
    void aPlayersSeventhTreeDissolvesTheirOldestBody() {
        ServerPlayer player = null;
        ServerSubLevel first = null;
        // Seven oaks 30 blocks apart, felled by the same player, who is moved 3 blocks east of
        // each base. The first body is checked to be owned by that player.
        for (int i = 0; i < 7; i++) {
            BlockPos base = new BlockPos(i * 30, 64, 0);
            oak(base);
            if (player == null) {
                player = player(base);
            } else {
                player.setPos(base.getX() + 3.5, base.getY(), base.getZ() + 0.5);
            }
            assertTrue(player.gameMode.destroyBlock(base));
            tick(1);
            if (first == null) {
                first = subLevels().getFirst();
                assertEquals(player.getUUID(), TreeAssemblyUserData.getAssemblyOwnerPlayer(first));
            }
            assertEquals(i + 1, subLevels().size());
            // The oldest body starts dissolving only on the seventh fell (i == 6); after 60 ticks
            // it is gone, leaving 6.
            assertEquals(i == 6, TreeAssemblyUserData.isDissolveInProgress(first));
        }
        tick(60);
        assertTrue(first.isRemoved());
        assertFalse(subLevels().contains(first));
        assertEquals(6, subLevels().size());
    }

    @Test
    void disablingDropsQueuedWorkAndReEnablingFellsAgain() {
        BlockPos base = new BlockPos(0, 64, 0);
        oak(base);
        ServerPlayer player = player(base);
        assertTrue(player.gameMode.destroyBlock(base));
        // Disabled before any tick runs, so the break queued by destroyBlock is dropped, and
        // turning the mod back on must not revive it.
        CONFIG.enabled(false);
        tick(3);
        assertTrue(subLevels().isEmpty());

        CONFIG.enabled(true);
        tick(3);
        assertTrue(subLevels().isEmpty(), "the dropped break must not come back");

        // A later break of the next log up (y = 65) fells as usual.
        assertTrue(player.gameMode.destroyBlock(base.offset(0, 1, 0)));
        tick(1);
        assertEquals(1, subLevels().size());
    }

    @Test
    void debugLoggingGatesTheTreePhysicsLines() {
        assertFalse(fellLog(new BlockPos(0, 64, 0)).contains("[treephysics:"));
        CONFIG.debug.debugLogging(true);
        String log = fellLog(new BlockPos(40, 64, 0));
        assertTrue(log.contains("[treephysics:break]"), log);
        assertTrue(log.contains("[treephysics:assembly] ASSEMBLED"), log);
    }

    private String fellLog(BlockPos base) {
        oak(base);
        ServerPlayer player = player(base);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard error is captured during the break and two ticks, then restored in finally even
        // if an assertion fails.
        System.setErr(new PrintStream(out, true));
        try {
            assertTrue(player.gameMode.destroyBlock(base));
            tick(2);
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    void serverStoppingRemovesTheModsBodies() {
        BlockPos base = new BlockPos(0, 64, 0);
        oak(base);
        assertTrue(player(base).gameMode.destroyBlock(base));
        tick(1);
        ServerSubLevel body = subLevels().getFirst();
        assertFalse(plotBlocks(body).isEmpty());

        server.stopServer();
        // Stopping the server removes the body from the list and empties its plot.
        assertTrue(body.isRemoved());
        assertTrue(subLevels().isEmpty());
        assertTrue(plotBlocks(body).isEmpty());
    }
}
