package com.syravo.sable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Dissolves older tree-physics assemblies when a player exceeds {@link TreePhysicsConfig#MAX_PLAYER_TREE_PHYSICS_ASSEMBLIES}.
 */
public final class TreeAssemblyPlayerCap {
    private static final Map<UUID, ArrayDeque<UUID>> PLAYER_ORDER = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> ASSEMBLY_OWNER = new ConcurrentHashMap<>();

    private TreeAssemblyPlayerCap() {}

    public static void clearAll() {
        PLAYER_ORDER.clear();
        ASSEMBLY_OWNER.clear();
    }

    /**
     * Records a new assembly for its breaking player and dissolves that player's oldest assemblies beyond
     * the cap. Does nothing when {@code breakingPlayer} is null or the cap is disabled.
     */
    public static void onAssemblyCreated(ServerLevel level, ServerSubLevel created, @Nullable UUID breakingPlayer) {
        if (breakingPlayer == null) {
            return;
        }
        int max = TreePhysicsConfig.MAX_PLAYER_TREE_PHYSICS_ASSEMBLIES.get();
        if (max <= 0) {
            return;
        }
        UUID assemblyId = created.getUniqueId();
        ASSEMBLY_OWNER.put(assemblyId, breakingPlayer);
        ArrayDeque<UUID> dq = PLAYER_ORDER.computeIfAbsent(breakingPlayer, k -> new ArrayDeque<>());
        synchronized (dq) {
            dq.addLast(assemblyId);
            while (dq.size() > max) {
                UUID victim = dq.pollFirst();
                if (victim == null) {
                    break;
                }
                if (victim.equals(assemblyId)) {
                    // The new assembly reached the front; restore it and stop.
                    dq.addFirst(assemblyId);
                    break;
                }
                // If the dissolve is rejected, keep the victim at the front and stop evicting.
                if (!TreeAssemblyRuntimeHandler.forceDissolveAssemblyById(level, victim)) {
                    dq.addFirst(victim);
                    break;
                }
            }
        }
    }

    public static void onAssemblyDestroyed(UUID assemblyId) {
        UUID owner = ASSEMBLY_OWNER.remove(assemblyId);
        if (owner == null) {
            return;
        }
        ArrayDeque<UUID> dq = PLAYER_ORDER.get(owner);
        if (dq == null) {
            return;
        }
        synchronized (dq) {
            Iterator<UUID> it = dq.iterator();
            while (it.hasNext()) {
                if (it.next().equals(assemblyId)) {
                    it.remove();
                    break;
                }
            }
            if (dq.isEmpty()) {
                PLAYER_ORDER.remove(owner, dq);
            }
        }
    }
}
