/*
 * Tests the guards the mod keeps on felled tree bodies, which are Sable sub-levels. A runaway
 * velocity is zeroed and the last good pose put back. A body that sinks too far below its anchor
 * or the world floor is dissolved. A Create saw that reaches a body cuts it into planks, whether
 * it is placed in play, present at server start or found on chunk load. A punch packet moves other
 * sub-levels but not the mod's trees. Saving removes a sub-level left with no mass and gives its
 * loot. Each test builds its trees through TreeWorld helpers, fells them through a player's block
 * break and advances the server with tick.
 */
package com.syravo.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.packets.tcp.ServerboundPunchSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import ht.treechop.TreeChop;
import ht.treechop.common.block.ChoppedLogBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class FallenTreeGuardTest extends TreeWorld {
    /**
     * Looked up by registry id when the class loads, so Create's saw must already be registered by
     * then.
     */
    private static final BlockState SAW = BuiltInRegistries.BLOCK
            .get(ResourceLocation.fromNamespaceAndPath("create", "mechanical_saw")).defaultBlockState();

    private static final BlockPos BASE = new BlockPos(0, 64, 0);

    /**
     * Set by fell, so later steps can place blocks and send packets as the player who felled the
     * tree.
     */
    private ServerPlayer lumberjack;

    private ServerSubLevel fallenOak() {
        oak(BASE);
        return fell(BASE);
    }

    /** Fells the tree at {@code base} and lets the body come to rest. */
    private ServerSubLevel fell(BlockPos base) {
        // Breaking the lowest log as a player starts the fell; the 60 ticks that follow let the
        // body settle.
        lumberjack = player(base);
        assertTrue(lumberjack.gameMode.destroyBlock(base));
        tick(60);
        List<ServerSubLevel> subs = subLevels();
        // Exactly one sub-level is expected, so the returned body is the tree that was just
        // felled.
        assertEquals(1, subs.size());
        return subs.getFirst();
    }

    private PhysicsPipeline pipeline() {
        return SubLevelPhysicsSystem.get(level).getPipeline();
    }

    /** A one-stone body made directly with Sable, not one of the mod's trees. */
    private ServerSubLevel rock() {
        BlockPos rock = new BlockPos(6, 70, 6);
        level.setBlock(rock, Blocks.STONE.defaultBlockState(), 3);
        // The bounding box has its minimum and maximum on the same block, so the body is that
        // single stone.
        return SubLevelAssemblyHelper.assembleBlocks(level, rock, List.of(rock), new BoundingBox3i(6, 70, 6, 6, 70, 6));
    }

    @Test
    void runawaySpeedIsResetAndTheLastGoodPoseRestored() {
        ServerSubLevel tree = fallenOak();
        // A copy of the resting pose, compared against the live pose after each kick.
        Pose3d rest = new Pose3d(tree.logicalPose());
        // Two kicks in turn: 100 blocks per tick along x, then an angular velocity of 40 about y.
        // Each must be undone within a single tick.
        Vector3d[][] kicks = {{new Vector3d(100, 0, 0), new Vector3d()}, {new Vector3d(), new Vector3d(0, 40, 0)}};
        for (Vector3d[] kick : kicks) {
            pipeline().addLinearAndAngularVelocity(tree, kick[0], kick[1]);
            tick(1);
            RigidBodyHandle body = RigidBodyHandle.of(tree);
            // Both lengths are non-negative, so a zero sum means both velocities were reset.
            assertEquals(0, body.linearVelocity.length() + body.angularVelocity.length());
            assertTrue(rest.position().equals(tree.logicalPose().position(), 1e-9));
            assertTrue(rest.orientation().equals(tree.logicalPose().orientation(), 1e-9));
        }
    }

    @Test
    void aBodyFallenFarBelowItsAnchorOrUnderTheWorldFloorIsDissolved() {
        ServerSubLevel tree = fallenOak();
        // The anchor is stored as a packed long in the body's user data; BlockPos.of unpacks it to
        // read its height.
        int anchorY = BlockPos.of(tree.getUserDataTag().getLong(TreeAssemblyUserData.ASSEMBLY_ANCHOR_WORLD)).getY();
        Pose3d pose = tree.logicalPose();
        // 23 blocks below the anchor must not start a dissolve; 25 below must, and the body must
        // be gone within 100 ticks.
        pipeline().teleport(tree, new Vector3d(pose.position()).setComponent(1, anchorY - 23), pose.orientation());
        tick(1);
        assertFalse(TreeAssemblyUserData.isDissolveInProgress(tree));
        pipeline().teleport(tree, new Vector3d(pose.position()).setComponent(1, anchorY - 25), pose.orientation());
        tick(100);
        assertTrue(tree.isRemoved());

        // A tree near the floor (min build height -64): 9 blocks under the floor is within 24 of its anchor.
        BlockPos low = new BlockPos(0, -60, 0);
        // Grass over dirt under the low base gives the tree ground to stand on just above the
        // floor.
        level.setBlock(low.offset(0, -1, 0), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        level.setBlock(low.offset(0, -2, 0), Blocks.DIRT.defaultBlockState(), 2);
        tree(low, 5, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        ServerSubLevel deep = fell(low);
        pose = deep.logicalPose();
        // At -71 the body is 7 blocks under the floor and still within 24 of its anchor near -60,
        // so it stays. At -73 it is 9 under the floor, and the floor rule alone removes it.
        pipeline().teleport(deep, new Vector3d(pose.position()).setComponent(1, -71), pose.orientation());
        tick(1);
        assertFalse(TreeAssemblyUserData.isDissolveInProgress(deep));
        pipeline().teleport(deep, new Vector3d(pose.position()).setComponent(1, -73), pose.orientation());
        tick(100);
        assertTrue(deep.isRemoved());
    }

    @Test
    void aPlacedSawCutsTheFallenTreeOnceIntoPlanks() {
        ServerSubLevel tree = fallenOak();
        // Logs in the body and loose logs already dropped, so the saw's output can be checked
        // against both.
        long logs = count(plotBlocks(tree), Blocks.OAK_LOG);
        long looseLogs = drops(Blocks.OAK_LOG);

        // A saw well away from the body must leave it alone; 20 ticks pass with no dissolve
        // started.
        assertTrue(lumberjack.gameMode.placeBlock(new BlockPos(8, 64, 8), SAW));
        tick(20);
        assertFalse(TreeAssemblyUserData.isDissolveInProgress(tree));
        // A saw placed at the stump's position reaches the fallen body.
        assertTrue(lumberjack.gameMode.placeBlock(BASE, SAW));
        tick(200);
        assertTrue(tree.isRemoved());
        // Each log in the body yields six planks, and no extra loose logs are dropped. With 5 logs
        // that is 30 planks.
        assertEquals(6 * logs, drops(Blocks.OAK_PLANKS));
        assertEquals(looseLogs, drops(Blocks.OAK_LOG));
    }

    @Test
    void aSawFoundAtServerStartOrChunkLoadCutsToo() {
        // Two rounds on a fresh server. In the first the saw is in place before start. In the
        // second it is placed after start and its chunk is reloaded, so the saw is only met by the
        // start-up scan or by the chunk-load scan.
        for (boolean atStart : new boolean[] {true, false}) {
            // With z = -1 the saw falls in chunk (0, -1), the chunk unloaded and reloaded below.
            BlockPos sawPos = new BlockPos(1, 64, atStart ? 1 : -1);
            server.stopServer();
            // The server and level fields are replaced, so later helpers in this round act on the
            // new world.
            server = new MinecraftServer();
            level = server.getLevel(Level.OVERWORLD);
            if (atStart) {
                level.setBlock(sawPos, SAW, 3);
            }
            server.startServer();
            if (!atStart) {
                level.setBlock(sawPos, SAW, 3);
                level.unloadChunk(0, -1);
                level.loadChunk(0, -1);
            }
            oak(BASE);
            assertTrue(player(BASE).gameMode.destroyBlock(BASE));
            tick(1);
            ServerSubLevel tree = subLevels().getFirst(); // the saw's box reaches the stump: cut at once
            tick(200);
            assertTrue(tree.isRemoved(), atStart ? "at start" : "at chunk load");
            assertTrue(drops(Blocks.OAK_PLANKS) > 0);
        }
    }

    @Test
    void aPunchMovesOtherSubLevelsButNotTheModsTrees() {
        ServerSubLevel tree = fallenOak();
        ServerSubLevel other = rock();

        for (ServerSubLevel sl : List.of(tree, other)) {
            Vector3d at = new Vector3d(sl.logicalPose().position()).add(0, 0.5, 0);
            // Each body is punched half a block above its pose position, pushing toward -x, as the
            // named player.
            new ServerboundPunchSubLevelPacket(sl.getUniqueId(), at, new Vector3d(-1, 0, 0)).handle(lumberjack);
        }
        // The tree must still be at rest after its punch, while the rock must be moving.
        assertEquals(0, RigidBodyHandle.of(tree).linearVelocity.length() + RigidBodyHandle.of(tree).angularVelocity.length());
        assertTrue(RigidBodyHandle.of(other).linearVelocity.length() > 0);
    }

    @Test
    void savingRemovesASubLevelLeftWithoutMassAndSavesTheTree() {
        ServerSubLevel tree = fallenOak();
        ServerSubLevel empty = rock();
        // Clears the rock's only block through its plot's level accessor, leaving a sub-level with
        // no mass.
        empty.getPlot().getEmbeddedLevelAccessor().setBlock(BlockPos.ZERO, Blocks.AIR.defaultBlockState(), 3);

        SubLevelHoldingChunkMap chunks = new SubLevelHoldingChunkMap(level);
        chunks.saveAll();
        // Only the tree's id is saved; the empty rock is removed rather than saved.
        assertEquals(List.of(tree.getUniqueId()), chunks.saved);
        assertTrue(empty.isRemoved());
        assertFalse(tree.isRemoved());

        // Left holding only a chopped log, which has no mass, the tree gives its loot and is removed instead of saved.
        for (BlockPos p : plotBlocks(tree)) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
        }
        BlockPos chopped = tree.getPlot().getCenterBlock();
        // A TreeChop chopped log whose original state is an oak log, so its loot is one oak log.
        level.setBlock(chopped, TreeChop.platform.getChoppedLogBlock().defaultBlockState(), 18);
        ((ChoppedLogBlock.MyEntity) level.getBlockEntity(chopped)).setOriginalState(Blocks.OAK_LOG.defaultBlockState());
        long logs = drops(Blocks.OAK_LOG);
        chunks.saved.clear();
        chunks.saveAll();
        // A tick passes after saving so the loot is in the world before the drop count is checked.
        tick(1);
        assertTrue(chunks.saved.isEmpty());
        assertTrue(tree.isRemoved());
        assertEquals(logs + 1, drops(Blocks.OAK_LOG));
    }
}
