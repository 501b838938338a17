/*
 * Tests what players can do with a felled tree body and what the body does on its own. Whole-tree
 * harvest takes two blocks a tick, lowest first, and drops them at the breaker's feet. A
 * sneak-click with drag on pulls the body toward a point ahead of the player's eye. A moving
 * canopy loses leaves on terrain, and its logs crush leaves in the world. Resting bodies dissolve
 * when the option is on and no one is near, dropping at the body when the owner has left or is
 * unknown. The helpers at the end turn plot positions into world positions through each body's
 * logical pose.
 */
package com.syravo.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravo.sable.config.SableConfigHolder;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class FallenTreeTest extends TreeWorld {
    private static final BlockPos BASE = new BlockPos(0, 64, 0);

    @Test
    void breakingAFallenTreeHarvestsItWholeLowestFirstToTheBreakersFeetOnlyWhenOn() {
        // The body is fully settled after fellOak's 80 ticks, so the plot list is stable before
        // any break.
        ServerPlayer player = fellOak();
        ServerSubLevel body = subLevels().getFirst();
        List<BlockPos> left = plotBlocks(body);
        BlockPos leaf = left.stream().filter(p -> level.getBlockState(p).is(Blocks.OAK_LEAVES)).findFirst()
                .orElseThrow();
        // Whole-tree harvest is off here, so breaking a leaf removes only that leaf.
        assertTrue(player.gameMode.destroyBlock(leaf));
        tick(1);
        left.remove(leaf);
        // List equality also checks order, so removing the leaf in place keeps the plot's
        // ordering.
        assertEquals(left, plotBlocks(body));

        SableConfigHolder.INSTANCE.wholeTreeHarvestOnBreak(true);
        // Moved before the break, because the drops are expected at this position.
        player.setPos(5.5, 64, 7.5);
        int before = level.itemEntities().size();
        // With harvest on the break returns false; the body is then taken apart over the following
        // ticks.
        assertFalse(player.gameMode.destroyBlock(left.getLast()));
        while (!left.isEmpty()) {
            tick(1);
            List<BlockPos> now = plotBlocks(body);
            // Two blocks go each tick. For example, 9 blocks become 7, then 5, 3, 1, and then
            // max(0, 1 - 2) = 0.
            assertEquals(Math.max(0, left.size() - 2), now.size());
            // `top` is the highest block taken this tick; every remaining block sits at or above
            // it, so the lowest blocks go first.
            int top = left.stream().filter(p -> !now.contains(p)).mapToInt(BlockPos::getY).max().orElseThrow();
            assertTrue(now.stream().allMatch(p -> p.getY() >= top));
            left = now;
        }
        // One more tick after the last block, so the empty body can be removed.
        tick(1);
        assertTrue(body.isRemoved());
        assertTrue(subLevels().isEmpty());
        List<ItemEntity> drops = level.itemEntities().subList(before, level.itemEntities().size());
        // Every harvested item sits at the breaker's feet, raised 0.1 above them.
        assertTrue(drops.stream().allMatch(e -> e.position().equals(new Vec3(5.5, 64.1, 7.5))));
        ItemEntity log = drops.stream().filter(e -> e.getItem().getItem() == Blocks.OAK_LOG.asItem()).findFirst()
                .orElseThrow();
        // The dropped log carries its block state with axis "y", whatever the body's rotation.
        assertEquals("y", log.getItem().get(DataComponents.BLOCK_STATE).properties().get("axis"));
    }

    @Test
    void sneakClickDragsAFallenTreeTowardTheLookPointUntilReleasedOrLeft() throws InterruptedException {
        ServerPlayer player = fellOak();
        ServerSubLevel body = subLevels().getFirst();
        BlockPos log = plotBlocks(body).stream().filter(p -> level.getBlockState(p).is(Blocks.OAK_LOG)).toList()
                .getLast();
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        player.setShiftKeyDown(true);

        // With drag off a sneak-click is not handled; after turning it on, the body still starts
        // more than 2 blocks from the target point.
        SableConfigHolder.INSTANCE.dragEnabled(false);
        assertFalse(player.gameMode.useItemOn(InteractionHand.MAIN_HAND, log));
        SableConfigHolder.INSTANCE.dragEnabled(true);
        assertTrue(pull(player, body, log) > 2);

        assertTrue(player.gameMode.useItemOn(InteractionHand.MAIN_HAND, log));
        // While the drag lasts the player's speed is below the normal 0.1; after 40 ticks the
        // clicked block sits at the target point.
        assertTrue(speed.getValue() < 0.1);
        tick(40);
        assertTrue(pull(player, body, log) < 0.1);

        // Real time passes before the second click, which ends the drag and restores the speed to
        // 0.1.
        Thread.sleep(300);
        assertTrue(player.gameMode.useItemOn(InteractionHand.MAIN_HAND, log));
        assertEquals(0.1, speed.getValue(), 1e-9);
        // After the release the body no longer follows, so stepping 3 blocks away leaves it more
        // than 2 from the target.
        player.setPos(player.getX() + 3, player.getY(), player.getZ());
        tick(20);
        assertTrue(pull(player, body, log) > 2);

        Thread.sleep(300);
        // With dragSlowsPlayer off a new drag leaves the speed at 0.1. Moving 20 blocks away then
        // ends the drag within one tick.
        SableConfigHolder.INSTANCE.dragSlowsPlayer(false);
        assertTrue(player.gameMode.useItemOn(InteractionHand.MAIN_HAND, log));
        assertEquals(0.1, speed.getValue(), 1e-9);
        assertTrue(TreeAssemblyDragManager.isDragging(player.getUUID()));
        player.setPos(player.getX() + 20, player.getY(), player.getZ());
        tick(1);
        assertFalse(TreeAssemblyDragManager.isDragging(player.getUUID()));
    }

    @Test
    void movingCanopyBreaksOnTerrainAndItsLogsCrushWorldLeaves() {
        oak(BASE);
        // A stone wall at x = 3, seven blocks tall, against the canopy's east edge; the player
        // stands past it at x = 6.5.
        for (int y = 64; y <= 70; y++) {
            for (int z = -3; z <= 3; z++) {
                level.setBlock(new BlockPos(3, y, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        ServerPlayer player = player(BASE);
        player.setPos(6.5, 64, 0.5);
        player.gameMode.destroyBlock(BASE);
        tick(1);
        ServerSubLevel body = subLevels().getFirst();
        long leaves = count(plotBlocks(body), Blocks.OAK_LEAVES);
        // A world leaf placed after the fell, next to the base the body falls from, so the body's
        // logs cross it.
        BlockPos worldLeaf = new BlockPos(1, 65, 0);
        level.setBlock(worldLeaf, Blocks.OAK_LEAVES.defaultBlockState(), 2);
        int before = level.itemEntities().size();
        // A second dimension's physics step runs beside this one's.
        ServerLevel nether = new ServerLevel(server, ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.withDefaultNamespace("the_nether")));
        for (int i = 0; i < 10; i++) {
            tick(1);
            nether.tick();
        }
        // The body has lost leaves, a sapling dropped at the wall (x = 2), and the world leaf is
        // gone.
        assertTrue(count(plotBlocks(body), Blocks.OAK_LEAVES) < leaves);
        List<ItemEntity> drops = level.itemEntities().subList(before, level.itemEntities().size());
        // leaf loot pops where the canopy met the wall (x = 2)
        assertTrue(drops.stream()
                .anyMatch(e -> e.getItem().getItem() == Blocks.OAK_SAPLING.asItem() && e.blockPosition().getX() == 2));
        assertTrue(level.getBlockState(worldLeaf).isAir());
    }

    @Test
    void restingBodiesDissolveOnlyWhenOnAndUnwatchedDroppingAtTheBodyForAGoneOrUnknownOwner() {
        BlockPos other = new BlockPos(20, 64, 0);
        oak(BASE);
        oak(other);
        // one body felled by a player who then leaves, one by a non-player breaker
        ServerPlayer owner = player(BASE);
        owner.gameMode.destroyBlock(BASE);
        // The owner leaves before the first tick, so the first body's owner is gone. The second
        // tree is broken by an anonymous entity, which is only allowed once onlyFellOnPlayerBreak
        // is off.
        server.getPlayerList().remove(owner);
        tick(1);
        SableConfigHolder.INSTANCE.onlyFellOnPlayerBreak(false);
        level.destroyBlock(other, true, new Entity(level) {});
        SableConfigHolder.INSTANCE.fallFeel.naturalDissolveEnabled(true);
        // 6590 ticks stops just short of tick 6600, when the bodies become due to dissolve.
        tick(6590);
        List<ServerSubLevel> bodies = subLevels();
        bodies.sort(Comparator.comparingDouble(b -> b.logicalPose().position().x()));
        int blocks = held();
        assertEquals(2, bodies.size());
        // due from tick 6600 (600 at rest + the guard window), but the switch is off
        SableConfigHolder.INSTANCE.fallFeel.naturalDissolveEnabled(false);
        tick(110);
        // 110 ticks pass the due tick with the switch off, and no body loses a block.
        assertEquals(blocks, held());

        SableConfigHolder.INSTANCE.fallFeel.naturalDissolveEnabled(true);
        // a passer-by within 64 blocks restarts the guard window
        ServerPlayer walker = player(other);
        // One tick is enough for the walker to be seen near the other body; walking off to x = 200
        // then starts a new window, so 100 ticks remove nothing.
        tick(1);
        walker.setPos(200, 64, 0);
        tick(100);
        assertEquals(blocks, held());

        // Cells taken before dissolving starts, so every drop can be matched to the body it came
        // from.
        Set<BlockPos> ownerGone = worldCells(bodies.get(0));
        Set<BlockPos> noOwner = worldCells(bodies.get(1));
        int before = level.itemEntities().size();
        for (int i = 0; i < 6040; i++) {
            long orphans = dropsIn(noOwner);
            tick(1);
            // The ownerless body gains at most one new item in its cells each tick.
            assertTrue(dropsIn(noOwner) - orphans <= 1);
        }
        assertTrue(bodies.stream().allMatch(ServerSubLevel::isRemoved));
        List<ItemEntity> drops = level.itemEntities().subList(before, level.itemEntities().size());
        // Drops land only in the bodies' own cells, and both the gone-owner body and the ownerless
        // one drop there.
        assertTrue(drops.stream().anyMatch(e -> ownerGone.contains(e.blockPosition())));
        assertTrue(drops.stream().anyMatch(e -> noOwner.contains(e.blockPosition())));
        assertTrue(drops.stream()
                .allMatch(e -> ownerGone.contains(e.blockPosition()) || noOwner.contains(e.blockPosition())));
    }

    /** An oak felled by a survival player's break of its lowest log, left to come to rest. */
    private ServerPlayer fellOak() {
        oak(BASE);
        ServerPlayer player = player(BASE);
        player.gameMode.destroyBlock(BASE);
        tick(80);
        return player;
    }

    /**
     * Items are matched by the block cell they are in, not by exact position.
     */
    private long dropsIn(Set<BlockPos> cells) {
        return level.itemEntities().stream().filter(e -> cells.contains(e.blockPosition())).count();
    }

    /** Blocks held by all bodies. */
    private int held() {
        return subLevels().stream().mapToInt(b -> plotBlocks(b).size()).sum();
    }

    /** The world cells the body's blocks now lie in. */
    private Set<BlockPos> worldCells(ServerSubLevel body) {
        Set<BlockPos> cells = new HashSet<>();
        for (BlockPos p : plotBlocks(body)) {
            Vector3d w = body.logicalPose()
                    .transformPosition(new Vector3d(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5));
            // Each block's centre, +0.5 on each axis, is moved into the world by the pose; the
            // cell containing it is kept.
            cells.add(BlockPos.containing(w.x, w.y, w.z));
        }
        return cells;
    }

    /** Distance from the clicked block's centre, as the body now lies, to 1.5 blocks ahead of the player's eye. */
    private double pull(ServerPlayer player, ServerSubLevel body, BlockPos clicked) {
        // `clicked` is a plot position, so the pose maps its centre into the world before
        // measuring.
        Vector3d anchor = body.logicalPose().transformPosition(
                new Vector3d(clicked.getX() + 0.5, clicked.getY() + 0.5, clicked.getZ() + 0.5));
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        return anchor.distance(eye.x + 1.5 * look.x, eye.y + 1.5 * look.y, eye.z + 1.5 * look.z);
    }
}
