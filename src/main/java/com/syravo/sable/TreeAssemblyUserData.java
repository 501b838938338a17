package com.syravo.sable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/** User-data tag keys and accessors for tree-physics assemblies on Sable sub-levels. */
public final class TreeAssemblyUserData {
    public static final String ASSEMBLY_CREATED_GAME_TIME = SyraVoSable.MODID + ":assembly_created_game_tick";
    public static final String ASSEMBLY_ANCHOR_WORLD = "assembly_anchor_world";
    public static final String ASSEMBLY_ANCHOR_PLOT = "assembly_anchor_plot";
    /**
     * {@link UUID} of the player who broke the tree this assembly came from.
     */
    public static final String ASSEMBLY_OWNER_PLAYER = SyraVoSable.MODID + ":assembly_owner_player";
    /**
     * Boolean flag set while the assembly is being torn down.
     */
    public static final String ASSEMBLY_DISSOLVE_IN_PROGRESS = SyraVoSable.MODID + ":dissolve_in_progress";
    public static final String ASSEMBLY_STRUCTURAL_BASELINE_COUNT = SyraVoSable.MODID + ":assembly_structural_baseline_count";
    public static final String ASSEMBLY_BASELINE_BBOX_DY = SyraVoSable.MODID + ":assembly_baseline_bbox_dy";
    public static final String ASSEMBLY_BASELINE_BBOX_THICK = SyraVoSable.MODID + ":assembly_baseline_bbox_thick";

    private TreeAssemblyUserData() {}

    /**
     * Returns true when the sub-level carries the tree-physics cluster marker.
     */
    public static boolean isOurTreePhysicsCluster(ServerSubLevel sl) {
        CompoundTag t = sl.getUserDataTag();
        return t != null && t.getBoolean(SyraVoSable.TREE_CLUSTER_USERDATA);
    }

    /**
     * Returns true if this assembly has been marked for teardown ({@link #ASSEMBLY_DISSOLVE_IN_PROGRESS}).
     */
    public static boolean isDissolveInProgress(ServerSubLevel sl) {
        CompoundTag t = sl.getUserDataTag();
        return t != null && t.getBoolean(ASSEMBLY_DISSOLVE_IN_PROGRESS);
    }

    /**
     * Sets the {@link #ASSEMBLY_DISSOLVE_IN_PROGRESS} flag, creating the user-data tag if absent.
     */
    public static void markDissolveInProgress(ServerSubLevel sl) {
        CompoundTag t = sl.getUserDataTag();
        if (t == null) {
            t = new CompoundTag();
        }
        t.putBoolean(ASSEMBLY_DISSOLVE_IN_PROGRESS, true);
        sl.setUserDataTag(t);
    }

    /**
     * @return {@link UUID} of the player who broke the tree this assembly originated from, or
     *         {@code null} if none is stored.
     */
    @Nullable
    public static UUID getAssemblyOwnerPlayer(ServerSubLevel sl) {
        CompoundTag t = sl.getUserDataTag();
        if (t == null || !t.hasUUID(ASSEMBLY_OWNER_PLAYER)) {
            return null;
        }
        return t.getUUID(ASSEMBLY_OWNER_PLAYER);
    }
}
