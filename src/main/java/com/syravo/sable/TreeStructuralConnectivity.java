/*
 * Decides whether two structural tree blocks join as stems for topology passes. The two shorter
 * overloads both delegate to the full one: one passes a null level, and the other fills the
 * face-adjacent-only flag from config. The full method rejects any pair that is not structural at
 * both ends. In face-adjacent-only mode it answers only from whether an axis direction was
 * supplied; otherwise TreeClusterPhysics.allowTreeConnection decides.
 */
package com.syravo.sable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Decides whether two structural tree blocks count as adjacent stems for topology passes. */
final class TreeStructuralConnectivity {
    private TreeStructuralConnectivity() {
    }

    static boolean structuralStemAdjacentForTopology(
        BlockPos a,
        BlockState sa,
        BlockPos b,
        BlockState sb,
        @Nullable Direction axisDirOnlyAllowed,
        boolean stemFaceAdjacentStructuralOnly
    ) {
        // The level is passed as null, so the structural and connection checks run without world
        // context for this overload.
        return structuralStemAdjacentForTopology(
            null,
            a,
            sa,
            b,
            sb,
            axisDirOnlyAllowed,
            stemFaceAdjacentStructuralOnly
        );
    }

    /** Uses {@link TreePhysicsConfig#STEM_PARTITION_FACE_ADJACENT_STRUCTURAL_ONLY} for {@code stemFaceAdjacentStructuralOnly}. */
    static boolean structuralStemAdjacentForTopology(
        @Nullable ServerLevel level,
        BlockPos a,
        BlockState sa,
        BlockPos b,
        BlockState sb,
        @Nullable Direction axisDirOnlyAllowed
    ) {
        return structuralStemAdjacentForTopology(
            level,
            a,
            sa,
            b,
            sb,
            axisDirOnlyAllowed,
            TreePhysicsConfig.STEM_PARTITION_FACE_ADJACENT_STRUCTURAL_ONLY.get()
        );
    }

    static boolean structuralStemAdjacentForTopology(
        @Nullable ServerLevel level,
        BlockPos a,
        BlockState sa,
        BlockPos b,
        BlockState sb,
        @Nullable Direction axisDirOnlyAllowed,
        boolean stemFaceAdjacentStructuralOnly
    ) {
        // Both ends must be structural tree blocks: this helper is the rigid stem adjacency overlay.
        if (!TreeClusterPhysics.isStructuralTreeBlock(level, a, sa)
            || !TreeClusterPhysics.isStructuralTreeBlock(level, b, sb)) {
            return false;
        }
        // In this mode the two positions are never compared: a null axisDirOnlyAllowed yields
        // false even for two structural blocks, and any non-null direction yields true.
        if (stemFaceAdjacentStructuralOnly) {
            return axisDirOnlyAllowed != null;
        }
        // When the flag is off, the general tree connection rule decides, receiving the same
        // optional axis restriction.
        return TreeClusterPhysics.allowTreeConnection(level, a, sa, b, sb, axisDirOnlyAllowed);
    }
}
