package com.syravo.sable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per-player FIFO of {@link ItemStack}s pending world spawn as {@link ItemEntity}s.
 * Used by {@link TreeAssemblyVoxelBreakQueue}, which enqueues the drops of every broken tree block here.
 * <p>
 * On each server tick every player queue is drained and spawned at the player's feet, or at the fallback
 * position in the stored dimension while the player is offline. Orphan stacks are popped at most
 * {@link TreePhysicsConfig#ASSEMBLY_DISSOLVE_DROPS_PER_TICK} per tick.
 */
public final class TreeAssemblyPendingDropQueue {
    private static final Map<UUID, PlayerQueue> BY_PLAYER = new HashMap<>();

    /**
     * Stacks enqueued without a player UUID; drained on the server tick with {@link Block#popResource}
     * at their fallback position.
     */
    private static final Deque<OrphanStack> ORPHANS = new ArrayDeque<>();

    private TreeAssemblyPendingDropQueue() {}

    /**
     * @param playerId breaker UUID, or {@code null} when unknown
     * @param dim source world; used to resolve the {@link ServerLevel} when the player is offline
     * @param fallback drop position used for orphan stacks and while the player is offline
     */
    public static void enqueueForPlayer(
            UUID playerId,
            ItemStack stack,
            ResourceKey<Level> dim,
            BlockPos fallback
    ) {
        if (stack == null || stack.isEmpty()) {
            TreePhysicsDebug.assembly("drop-queue enqueue SKIP (empty stack) player={} dim={} fallback={}",
                    playerId, dim.location(), fallback);
            return;
        }
        if (playerId == null) {
            ORPHANS.add(new OrphanStack(dim, fallback, stack.copy()));
            TreePhysicsDebug.assembly("drop-queue enqueue ORPHAN dim={} fallback={} item={} count={} orphansSize={}",
                    dim.location(), fallback, stack.getItem().getDescriptionId(), stack.getCount(), ORPHANS.size());
            return;
        }
        PlayerQueue q = BY_PLAYER.computeIfAbsent(playerId, id -> new PlayerQueue(dim, fallback));
        q.stacks.add(stack.copy());
        TreePhysicsDebug.assembly("drop-queue enqueue PLAYER player={} item={} count={} queueSize={} dim={} fallback={}",
                playerId, stack.getItem().getDescriptionId(), stack.getCount(), q.stacks.size(),
                dim.location(), fallback);
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        int perTick = TreePhysicsConfig.ASSEMBLY_DISSOLVE_DROPS_PER_TICK.get();
        if (perTick <= 0) {
            perTick = 1;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        drainPlayerQueues(server, perTick);
        drainOrphans(server, perTick);
    }

    private static void drainPlayerQueues(MinecraftServer server, int perTick) {
        if (BY_PLAYER.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, PlayerQueue>> iter = BY_PLAYER.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, PlayerQueue> entry = iter.next();
            PlayerQueue q = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());

            int popped = 0;
            Vec3 dropPos = null;
            ServerLevel level = null;

            if (player != null) {
                level = player.serverLevel();
                BlockPos feet = player.blockPosition();
                dropPos = new Vec3(feet.getX() + 0.5, feet.getY() + 0.1, feet.getZ() + 0.5);
            } else {
                level = server.getLevel(q.dimension);
                if (level != null) {
                    dropPos = new Vec3(q.fallback.getX() + 0.5, q.fallback.getY() + 0.1, q.fallback.getZ() + 0.5);
                }
            }

            while (!q.stacks.isEmpty()) {
                ItemStack stack = q.stacks.poll();
                if (stack == null || stack.isEmpty()) {
                    continue;
                }
                if (level != null && dropPos != null) {
                    ItemEntity ent = new ItemEntity(level, dropPos.x, dropPos.y, dropPos.z, stack);
                    ent.setDeltaMovement(0.0, 0.05, 0.0);
                    ent.setDefaultPickUpDelay();
                    level.addFreshEntity(ent);
                    popped++;
                } else {
                    // No level to spawn into; the stack is discarded.
                    TreePhysicsDebug.assembly("drop-queue drain WARN no level for stack item={} count={}",
                            stack.getItem().getDescriptionId(), stack.getCount());
                }
            }
            if (popped > 0) {
                TreePhysicsDebug.assembly("drop-queue drain BURST player={} playerOnline={} spawned={} at=({}, {}, {})",
                        entry.getKey(), player != null, popped,
                        dropPos == null ? "?" : String.format("%.2f", dropPos.x),
                        dropPos == null ? "?" : String.format("%.2f", dropPos.y),
                        dropPos == null ? "?" : String.format("%.2f", dropPos.z));
            }
            if (q.stacks.isEmpty()) {
                iter.remove();
            }
        }
    }

    private static void drainOrphans(MinecraftServer server, int perTick) {
        int budget = perTick;
        while (budget > 0 && !ORPHANS.isEmpty()) {
            OrphanStack o = ORPHANS.poll();
            ServerLevel level = server.getLevel(o.dimension);
            if (level != null && o.stack != null && !o.stack.isEmpty()) {
                Block.popResource(level, o.fallback, o.stack);
            }
            budget--;
        }
    }

    public static void clearAll() {
        BY_PLAYER.clear();
        ORPHANS.clear();
    }

    private static final class PlayerQueue {
        final ResourceKey<Level> dimension;
        final BlockPos fallback;
        final Deque<ItemStack> stacks = new ArrayDeque<>();

        PlayerQueue(ResourceKey<Level> dimension, BlockPos fallback) {
            this.dimension = dimension;
            this.fallback = fallback.immutable();
        }
    }

    private record OrphanStack(ResourceKey<Level> dimension, BlockPos fallback, ItemStack stack) {}
}
