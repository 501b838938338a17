package com.syravo.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import com.syravo.sable.config.SableConfigHolder;

import ht.treechop.TreeChop;

import io.wispforest.owo.config.Option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * A fresh stand-in server per test, with the mod loaded once for the run and every config option put back
 * afterwards; helpers to grow trees and tick.
 */
abstract class TreeWorld {
    protected MinecraftServer server;
    protected ServerLevel level;
    private final Map<Option<Object>, Object> storedOptions = new HashMap<>();

    @BeforeEach
    @SuppressWarnings("unchecked")
    void startServer() {
        SableConfigHolder.INSTANCE.allOptions().values()
                .forEach(option -> storedOptions.put((Option<Object>) option, option.value()));
        server = new MinecraftServer();
        server.startServer();
        level = server.getLevel(Level.OVERWORLD);
    }

    @AfterEach
    void stopServer() {
        server.stopServer();
        storedOptions.forEach(Option::set);
    }

    /** Dirt at y 62 and grass at y 63 in a square around (cx, cz). */
    protected void ground(int cx, int cz, int radius) {
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                level.setBlock(new BlockPos(x, 62, z), Blocks.DIRT.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
            }
        }
    }

    /** A natural tree: a trunk of {@code height} logs from {@code base} and a leaf crown round its top. */
    protected void tree(BlockPos base, int height, Block log, Block leaves) {
        for (int i = 0; i < height; i++) {
            level.setBlock(base.offset(0, i, 0), log.defaultBlockState(), 2);
        }
        int top = base.getY() + height - 1;
        for (int y = top - 2; y <= top + 1; y++) {
            int r = y < top ? 2 : 1;
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos p = new BlockPos(base.getX() + x, y, base.getZ() + z);
                    if (level.getBlockState(p).isAir()) {
                        int distance = Math.min(7, Math.max(1, Math.abs(x) + Math.abs(z) + Math.max(0, y - top)));
                        level.setBlock(p, leaves.defaultBlockState().setValue(LeavesBlock.DISTANCE, distance), 2);
                    }
                }
            }
        }
    }

    protected void oak(BlockPos base) {
        ground(base.getX(), base.getZ(), 4);
        tree(base, 5, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
    }

    /** A survival player standing 3 blocks east of {@code target}, looking west at it, with TreeChop chopping off. */
    protected ServerPlayer player(BlockPos target) {
        ServerPlayer player = new ServerPlayer(level, "Lumberjack");
        server.getPlayerList().addPlayer(player);
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        player.setPos(target.getX() + 3.5, target.getY(), target.getZ() + 0.5);
        player.setYRot(90);
        TreeChop.setChoppingEnabled(player.getUUID(), false);
        return player;
    }

    protected void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
        }
    }

    protected List<ServerSubLevel> subLevels() {
        return new ArrayList<>(SubLevelContainer.getContainer(level).getAllSubLevels());
    }

    /** Every cell the level holds a block in. */
    protected List<BlockPos> worldCells() {
        return level.storedPositions().stream().map(BlockPos::of).toList();
    }

    /** The non-air blocks a sub-level's plot holds. */
    protected List<BlockPos> plotBlocks(ServerSubLevel sub) {
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        List<BlockPos> out = new ArrayList<>();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!level.getBlockState(p).isAir()) {
                        out.add(p);
                    }
                }
            }
        }
        return out;
    }

    protected long count(List<BlockPos> cells, Block block) {
        return cells.stream().filter(p -> level.getBlockState(p).is(block)).count();
    }

    /** Items of {@code block} lying in the world as item entities. */
    protected long drops(Block block) {
        return level.itemEntities().stream()
                .filter(e -> e.getItem().getItem() == block.asItem())
                .mapToLong(e -> e.getItem().getCount())
                .sum();
    }
}
