package com.syravo.sable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public record QueuedTreeBreak(BreakHint hint, @Nullable Player breakingPlayer, BlockState brokenState) {

    public static QueuedTreeBreak create(BreakHint hint, @Nullable Player breakingPlayer, BlockState brokenState) {
        return new QueuedTreeBreak(hint, breakingPlayer, brokenState);
    }

    /** Whether a {@link Player} caused this break. */
    public boolean hasPlayer() {
        return breakingPlayer != null;
    }

    /** Whether the broken block counts as a structural tree block. */
    public boolean structuralBrokenBlock() {
        return TreeClusterPhysics.isStructuralTreeBlock(brokenState);
    }

    /** Null when no player caused the break. */
    public @Nullable Player breakingPlayer() {
        return breakingPlayer;
    }
}
