/*
 * Handles tree-chop mass breaks for tree blocks held in Sable sub-levels. The first method reports
 * whether a world position holds tree material, judged by the state from the tree-physics block
 * query. The second takes a world position and an entity, breaks the matching voxel in a sub-level
 * plot tagged as a tree-physics cluster, and spawns its drops in the main level. A world-side copy
 * of that voxel is cleared too. The work runs inside a Sable callback given the sub-level and the
 * plot-local position.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class TreeChopSableMassBreakBridge {

	private TreeChopSableMassBreakBridge() {
	}

	public static boolean treePhysicsProbeHasTreeAt(ServerLevel level, BlockPos worldPos) {
		BlockState st = TreeSableBlockQueries.blockStateForTreePhysics(level, worldPos);
		return TreeClusterPhysics.isTreeMaterial(level, worldPos, st);
	}

	/**
	 * Returns true only when the callback returned Boolean.TRUE; any other result, including null
	 * when the callback produced none, becomes false through Objects.equals.
	 */
	public static boolean tryHarvestOurAssemblyVoxelAtWorld(ServerLevel level, BlockPos worldPos, Entity entity, ItemStack tool) {
		Boolean ok = Sable.HELPER.runIncludingSubLevels(level, worldPos.getCenter(), false, null, (sl, plotLocal) -> {
			if (!(sl instanceof ServerSubLevel ssl)) {
				return Boolean.FALSE;
			}
			if (!TreeAssemblyUserData.isOurTreePhysicsCluster(ssl)) {
				return Boolean.FALSE;
			}
			EmbeddedPlotLevelAccessor plotWorld = ssl.getPlot().getEmbeddedLevelAccessor();
			BlockPos plotPos = plotLocal.immutable();
			BlockState plotSt;
			// A plot read that throws is treated as "no voxel here" instead of failing the whole
			// break.
			try {
				plotSt = plotWorld.getBlockState(plotPos);
			} catch (Throwable t) {
				return Boolean.FALSE;
			}
			if (plotSt.isAir() || !TreeClusterPhysics.isTreeMaterial(plotSt)) {
				return Boolean.FALSE;
			}
			// The world fluid is read before any block is changed, so the world copy is later
			// replaced by the fluid that was there (air when none).
			FluidState worldFluid = level.getFluidState(worldPos);
			// playerWillDestroy gets the main level and world position rather than the plot, and
			// runs only for players.
			if (entity instanceof Player player) {
				plotSt.getBlock().playerWillDestroy(level, worldPos, plotSt, player);
			}
			// Fluid and block entity are read before setBlock, because replacing the block removes
			// its block entity and dropResources still needs it for the drops.
			FluidState plotFluid = plotWorld.getFluidState(plotPos);
			BlockEntity plotBe = plotSt.hasBlockEntity() ? plotWorld.getBlockEntity(plotPos) : null;
			// The voxel becomes its own fluid's legacy block, so a waterlogged log leaves water
			// behind.
			plotWorld.setBlock(plotPos, plotFluid.createLegacyBlock(), Block.UPDATE_ALL,
					Block.UPDATE_LIMIT);
			// Drops appear in the main level at the world position and are computed with the
			// breaking entity and tool.
			Block.dropResources(plotSt, level, worldPos, plotBe, entity, tool);
			// Only a world copy of the voxel is cleared; another main-level block there stays.
			if (level.getBlockState(worldPos) == plotSt) {
				level.setBlockAndUpdate(worldPos, worldFluid.createLegacyBlock());
			}
			TreePhysicsDebug.treechopDelayed("mass-break: harvested Sable plot voxel at world {}", worldPos);
			return Boolean.TRUE;
		});
		return Objects.equals(Boolean.TRUE, ok);
	}
}
