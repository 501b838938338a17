// Stand-in for Sable's VoxelNeighborhoodState (plain host stand-in; see README).
package dev.ryanhcode.sable.physics.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class VoxelNeighborhoodState {
    private VoxelNeighborhoodState() {
    }

    /** Solid support: a full occluding block, or any non-air block that cannot be replaced. */
    public static boolean isSolid(ServerLevel level, BlockPos pos, BlockState state) {
        return state.canOcclude() || (!state.isAir() && !state.canBeReplaced());
    }
}
