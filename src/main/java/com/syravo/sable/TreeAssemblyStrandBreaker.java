/*
 * Splits up tree assemblies once they have lost enough structure and then removes them. On a
 * staggered scan interval, tick() records a baseline count of structural blocks. Later scans
 * compare the current count against mass thresholds derived from that baseline and its
 * bounding-box size, and optionally check whether the structural blocks have split apart. When a
 * pop triggers, the structural cells are sorted farthest-from-anchor first and stored as a job in
 * the shared SHATTER map. Later ticks drain that job a budget of blocks at a time, and the last
 * drain runs straggler cleanup and tears down the sub-level.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3d;

/**
 * Split-pop for <b>tree assemblies</b>: once enough structural mass has gone missing from an assembly
 * compared to its recorded baseline (or its structural blocks have split into disconnected blobs),
 * the remaining structural blocks are shattered over several ticks, farthest from the anchor first,
 * and the assembly is then removed.
 */
public final class TreeAssemblyStrandBreaker {

	/**
	 * A reusable per-thread scratch vector for pose transforms. Callers overwrite it on each use,
	 * so no value may be kept across another call that also takes it.
	 */
	private static final ThreadLocal<Vector3d> TMP = ThreadLocal.withInitial(Vector3d::new);

	/** In-progress world removal; cleared on teardown / despawn / disable. */
	private static final ConcurrentHashMap<UUID, ShatterState> SHATTER = new ConcurrentHashMap<>();

	/**
	 * Holds a pending shatter: the packed plot cells in destruction order and a cursor. Each drain
	 * advances the cursor until it reaches the array length.
	 */
	private static final class ShatterState {
		final long[] orderedStructuralCells;
		int nextIndex;

		ShatterState(long[] orderedStructuralCells) {
			this.orderedStructuralCells = orderedStructuralCells;
			this.nextIndex = 0;
		}
	}

	/**
	 * Pairs a packed plot cell with its squared world-space distance to the anchor, used only for
	 * sorting.
	 */
	private record CellDist(long packed, double distSq) {}

	private TreeAssemblyStrandBreaker() {}

	/**
	 * Drops any pending shatter for one assembly. The next tick then evaluates that assembly from
	 * scratch instead of draining a job.
	 */
	public static void clearShatterJob(UUID assemblyId) {
		SHATTER.remove(assemblyId);
	}

	/**
	 * Removes jobs whose assembly id is not in the given set. This keeps the map from holding
	 * cursors for assemblies that no longer exist.
	 */
	public static void reconcileShatterJobs(Set<UUID> activeAssemblyIds) {
		SHATTER.keySet().removeIf(id -> !activeAssemblyIds.contains(id));
	}

	public static void clearAllShatterJobs() {
		SHATTER.clear();
	}

	public static void tick(
		ServerLevel level,
		ServerSubLevel sl,
		ServerSubLevelContainer container,
		PhysicsPipeline pipeline,
		Pose3d pose,
		long gameTime,
		double linearSpeedMetersPerSecond,
		double angularSpeedRadPerSecond
	) {
		// When the feature is disabled or the sub-level is already removed, any in-flight job is
		// discarded so it cannot resume later.
		if (!TreePhysicsConfig.TREE_STRAND_BREAK_ENABLED.get() || sl.isRemoved()) {
			SHATTER.remove(sl.getUniqueId());
			return;
		}
		CompoundTag tag = sl.getUserDataTag();
		// Only sub-levels carrying the creation-tick key are treated as tree assemblies; anything
		// else is ignored without touching SHATTER.
		if (tag == null || !tag.contains(TreeAssemblyUserData.ASSEMBLY_CREATED_GAME_TIME)) {
			return;
		}
		UUID uid = sl.getUniqueId();

		// A running job takes priority over every gate below (age, interval, speed), so a started
		// shatter always continues each tick until finished.
		ShatterState job = SHATTER.get(uid);
		if (job != null) {
			drainShatterJob(level, sl, container, pipeline, pose, job);
			return;
		}

		long created = tag.getLong(TreeAssemblyUserData.ASSEMBLY_CREATED_GAME_TIME);
		long age = gameTime - created;
		if (age < TreePhysicsConfig.TREE_STRAND_MIN_ASSEMBLY_AGE_TICKS.get()) {
			return;
		}
		int interval = TreePhysicsConfig.TREE_STRAND_SCAN_INTERVAL_TICKS.get();
		if (interval <= 0) {
			return;
		}
		// Adding the UUID's low bits spreads scans across ticks. For example, with interval 20 and
		// low bits 7, an assembly scans at gameTime 13, 33, 53 and so on. Another assembly with
		// different low bits lands on other ticks.
		long phase = gameTime + sl.getUniqueId().getLeastSignificantBits();
		if (phase % interval != 0L) {
			return;
		}

		EmbeddedPlotLevelAccessor plotWorld = sl.getPlot().getEmbeddedLevelAccessor();
		BoundingBox3ic bb = sl.getPlot().getBoundingBox();
		BlockPos plotCenter = sl.getPlot().getCenterBlock();
		int minX = bb.minX();
		int minY = bb.minY();
		int minZ = bb.minZ();
		int maxX = bb.maxX();
		int maxY = bb.maxY();
		int maxZ = bb.maxZ();
		int width = maxX - minX + 1;
		int height = maxY - minY + 1;
		int depth = maxZ - minZ + 1;
		// An inverted bounding box yields a non-positive extent and no scan is done.
		if (width <= 0 || height <= 0 || depth <= 0) {
			return;
		}
		// Plots wider or deeper than 176 or taller than 448 are skipped entirely, which bounds the
		// cost of the full-cuboid scans below.
		if (width > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ || depth > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_XZ
			|| height > TreePlotMath.MAX_PLOT_EMBEDDED_SPAN_Y) {
			return;
		}

		BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();

		// The first eligible scan only records the baseline count and the box height and
		// thickness, then returns. Popping can therefore only happen on a later scan.
		if (!tag.contains(TreeAssemblyUserData.ASSEMBLY_STRUCTURAL_BASELINE_COUNT)) {
			StructScan scan = scanStructuralTotalAndFirst(
				level, plotWorld, plotCenter, mut, minX, minY, minZ, maxX, maxY, maxZ
			);
			tag.putInt(TreeAssemblyUserData.ASSEMBLY_STRUCTURAL_BASELINE_COUNT, scan.total());
			tag.putInt(TreeAssemblyUserData.ASSEMBLY_BASELINE_BBOX_DY, height);
			tag.putInt(TreeAssemblyUserData.ASSEMBLY_BASELINE_BBOX_THICK, Math.max(width, depth));
			sl.setUserDataTag(tag);
			return;
		}
		// While the assembly moves or spins faster than the configured limits, evaluation is
		// deferred to a later scan.
		if (linearSpeedMetersPerSecond > TreePhysicsConfig.TREE_ASSEMBLY_DECAY_MAX_LINEAR_SPEED_MS.get()
			|| angularSpeedRadPerSecond > TreePhysicsConfig.TREE_ASSEMBLY_DECAY_MAX_ANGULAR_SPEED_RADS.get()) {
			return;
		}

		int baseline = tag.getInt(TreeAssemblyUserData.ASSEMBLY_STRUCTURAL_BASELINE_COUNT);
		// A baseline of 0 or 1 gives nothing meaningful to compare against, so such assemblies
		// never pop here.
		if (baseline <= 1) {
			return;
		}
		double frac = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_MAX_REMAINING_STRUCTURAL_FRACTION.get();
		// The remaining fraction must lie in roughly (0, 1]; values outside that range disable
		// popping rather than being clamped.
		if (frac < 1e-6 || frac > 1.000001) {
			return;
		}
		// Older tags without the stored box dimensions fall back to the current box, so the size
		// metric uses today's shape instead.
		int baselineDy = tag.contains(TreeAssemblyUserData.ASSEMBLY_BASELINE_BBOX_DY)
			? tag.getInt(TreeAssemblyUserData.ASSEMBLY_BASELINE_BBOX_DY) : height;
		int baselineThick = tag.contains(TreeAssemblyUserData.ASSEMBLY_BASELINE_BBOX_THICK)
			? tag.getInt(TreeAssemblyUserData.ASSEMBLY_BASELINE_BBOX_THICK)
			: Math.max(width, depth);
		int sizeRef = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_SIZE_REFERENCE_BLOCKS.get();
		// With a non-positive reference size the metric is 0, so minStructuralRemovedRequired uses
		// only its base fraction and floor.
		double sizeMetric = sizeRef > 0 ? baselineSizeMetric(baselineDy, baselineThick, sizeRef) : 0.0;
		int minRemoved = minStructuralRemovedRequired(baseline, sizeMetric);
		int maxRemain = dynamicMaxRemain(baseline, baselineDy, baselineThick, frac);
		if (maxRemain < 0) {
			return;
		}

		StructScan scan = scanStructuralTotalAndFirst(
			level, plotWorld, plotCenter, mut, minX, minY, minZ, maxX, maxY, maxZ
		);
		int total = scan.total();
		// No structural blocks left at all means the assembly is removed straight away, without a
		// shatter or straggler pass.
		if (total == 0) {
			removeAssembly(sl, container);
			return;
		}

		// Mass-based split-pop: enough of the baseline structural mass is gone and at least the
		// required minimum number of structural blocks has been removed.
		boolean massPop = total < baseline && total <= maxRemain && (baseline - total) >= minRemoved;

		// Topology-based split-pop: the structural blocks no longer form a single connected blob and
		// the part not reached from the first structural cell is at least the configured minimum.
		boolean topoPop = false;
		int topoReach = 0;
		int topoSecondary = 0;
		if (!massPop
			&& TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_ON_CONNECTIVITY_SPLIT.get()
			&& total >= TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_TOPO_MIN_TOTAL_STRUCTURAL.get()
			&& total > 1
			&& scan.firstPacked() != Long.MIN_VALUE) {
			// The BFS starts at the first structural cell in x, y, z scan order. Cells it cannot
			// reach count as the secondary part, so a split is detected whichever blob the seed
			// lands in.
			topoReach = bfsStructuralAssemblyConnectedSize(
				level, plotWorld, plotCenter, mut, minX, minY, minZ, maxX, maxY, maxZ,
				scan.firstPacked()
			);
			topoSecondary = total - topoReach;
			int minSecondary = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_TOPO_MIN_SECONDARY_STRUCTURAL.get();
			topoPop = topoReach < total && topoSecondary >= minSecondary;
		}

		if (!massPop && !topoPop) {
			return;
		}

		// A topology split alone does not pop while no structural mass has been removed since the baseline.
		if (topoPop && !massPop && total >= baseline) {
			TreePhysicsDebug.strand(
				"split-pop TOPO suppressed (no mass removed yet) subLevel={} baseline={} total={} reach={} secondary={}",
				uid, baseline, total, topoReach, topoSecondary
			);
			return;
		}

		if (topoPop) {
			TreePhysicsDebug.strand(
				"split-pop TOPO subLevel={} baseline={} total={} reach={} secondary={} minSecondary={} maxRemain={}",
				uid, baseline, total, topoReach, topoSecondary,
				TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_TOPO_MIN_SECONDARY_STRUCTURAL.get(), maxRemain
			);
		} else {
			TreePhysicsDebug.strand(
				"split-pop MASS subLevel={} baseline={} total={} removed={} maxRemain={} minRemoved={}",
				uid, baseline, total, baseline - total, maxRemain, minRemoved
			);
		}

		// The anchor decides which blocks shatter first: those farthest from it in world space go
		// first.
		BlockPos anchorWorld = resolveAnchorWorld(tag, minX, minY, minZ, maxX, maxY, maxZ, pose);
		long[] ordered = collectStructuralSortedFarFromAnchorFirst(
			level, plotWorld, plotCenter, mut, minX, minY, minZ, maxX, maxY, maxZ, anchorWorld, pose
		);
		// Every structural cell can be dropped from the ordering when its transformed position is
		// not finite. In that case teardown runs at once without creating a job.
		if (ordered.length == 0) {
			finishShatterAndTeardown(
				level,
				sl,
				container,
				plotWorld,
				minX,
				minY,
				minZ,
				maxX,
				maxY,
				maxZ,
				plotCenter,
				pose,
				mut,
				pipeline
			);
			return;
		}

		ShatterState st = new ShatterState(ordered);
		// Registering the job before draining means that if this first drain does not finish, the
		// next tick resumes it through the early job branch.
		SHATTER.put(uid, st);
		drainShatterJob(level, sl, container, pipeline, pose, st);
	}

	/**
	 * Computes the most structural blocks that may remain for a mass pop: baseline times fraction,
	 * divided by 1 + strictness times the size metric, floored. Example: baseline 100, fraction
	 * 0.5, strictness 1 and size metric 1.0 give 50 / 2 = 25. A strictness near zero or a
	 * non-positive reference size skips the division and returns floor(50) = 50.
	 */
	private static int dynamicMaxRemain(int baseline, int baselineDy, int baselineThick, double frac) {
		double raw = baseline * frac;
		double k = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_SIZE_STRICTNESS.get();
		if (k < 1e-9) {
			return (int) Math.floor(raw);
		}
		int ref = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_SIZE_REFERENCE_BLOCKS.get();
		if (ref <= 0) {
			return (int) Math.floor(raw);
		}
		double sizeMetric = baselineSizeMetric(baselineDy, baselineThick, ref);
		double divisor = 1.0 + k * sizeMetric;
		return (int) Math.floor(raw / divisor);
	}

	/**
	 * Takes the geometric mean of the baseline height and thickness, each clamped to at least 1,
	 * in units of the reference size. For example, height 16, thickness 4 and reference 8 give
	 * sqrt(64) / 8 = 1.0.
	 */
	private static double baselineSizeMetric(int baselineDy, int baselineThick, int refBlocks) {
		return Math.sqrt((double) Math.max(1, baselineDy) * Math.max(1, baselineThick)) / refBlocks;
	}

	/**
	 * Minimum structural blocks that must disappear from the flight vs baseline before mass split-pop
	 * is allowed — scales up with {@code sizeMetric}, with a floor of {@code min_removed_floor_blocks}
	 * (capped at a third of tiny baselines).
	 * <p>
	 * Scales relative to baseline mass, not only bbox, so a huge structurally-dense baseline keeps a
	 * large absolute removal requirement.
	 */
	private static int minStructuralRemovedRequired(int baseline, double sizeMetric) {
		// Worked example: base fraction 0.1, extra 0.05, size metric 1.0 and baseline 100 give eff
		// 0.15 and need ceil(15) = 15. With floor 8, the soft floor is min(8, max(1, 33)) = 8, so
		// the result is 15. For baseline 6 the soft floor drops to min(8, 2) = 2.
		double baseFrac = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_MIN_REMOVED_MASS_FRACTION.get();
		double extra = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_MIN_REMOVED_EXTRA_PER_SIZE_UNIT.get();
		int floor = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_MIN_REMOVED_FLOOR_BLOCKS.get();
		double eff = baseFrac + extra * sizeMetric;
		int need = (int) Math.ceil(baseline * eff);
		int softFloor = Math.min(floor, Math.max(1, baseline / 3));
		return Math.max(softFloor, need);
	}

	/**
	 * Uses a packed world position stored under the assembly tag when present. Otherwise it uses
	 * the block containing the centre of the box, whose half-block offset comes from the +1 on
	 * each max, carried into world space through the pose like the cells it is measured against.
	 */
	private static BlockPos resolveAnchorWorld(CompoundTag tag, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Pose3d pose) {
		if (tag.contains(TreeAssemblyUserData.ASSEMBLY_ANCHOR_WORLD)) {
			return BlockPos.of(tag.getLong(TreeAssemblyUserData.ASSEMBLY_ANCHOR_WORLD));
		}
		Vector3d centre = pose.transformPosition(new Vector3d(
			(minX + maxX + 1) * 0.5D,
			(minY + maxY + 1) * 0.5D,
			(minZ + maxZ + 1) * 0.5D
		));
		return BlockPos.containing(centre.x, centre.y, centre.z);
	}

	private static void drainShatterJob(
		ServerLevel level,
		ServerSubLevel sl,
		ServerSubLevelContainer container,
		PhysicsPipeline pipeline,
		Pose3d pose,
		ShatterState job
	) {
		EmbeddedPlotLevelAccessor plotWorld = sl.getPlot().getEmbeddedLevelAccessor();
		BoundingBox3ic bb = sl.getPlot().getBoundingBox();
		BlockPos plotCenter = sl.getPlot().getCenterBlock();
		int minX = bb.minX();
		int minY = bb.minY();
		int minZ = bb.minZ();
		int maxX = bb.maxX();
		int maxY = bb.maxY();
		int maxZ = bb.maxZ();
		BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();

		int remaining = job.orderedStructuralCells.length - job.nextIndex;
		// A non-positive per-tick setting means the whole job is destroyed in one tick.
		int budget = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_SHATTER_BLOCKS_PER_TICK.get();
		if (budget <= 0) {
			budget = remaining;
		} else {
			double frac = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_SHATTER_DYNAMIC_FRACTION.get();
			if (frac > 1.0e-9 && remaining > 0) {
				// The dynamic share lets large jobs finish in fewer ticks. For example, remaining
				// 100 with fraction 0.1 gives 10, which beats a base of 4; a cap of 8 would then
				// cut it to 8.
				int dynamic = (int) Math.ceil(remaining * frac);
				budget = Math.max(budget, dynamic);
			}
			int cap = TreePhysicsConfig.TREE_ASSEMBLY_SPLIT_POP_SHATTER_MAX_BLOCKS_PER_TICK.get();
			if (cap > 0) {
				budget = Math.min(budget, cap);
			}
		}
		budget = Math.min(budget, remaining);

		// Particles are requested only on the job's first drain call, and only for the first block
		// that is actually destroyed. Later blocks and later ticks break without the level event.
		boolean firstParticle = job.nextIndex == 0;
		int done = 0;
		while (done < budget && job.nextIndex < job.orderedStructuralCells.length) {
			long p = job.orderedStructuralCells[job.nextIndex++];
			int wx = BlockPos.getX(p);
			int wy = BlockPos.getY(p);
			int wz = BlockPos.getZ(p);
			// The cursor advances even when a cell cannot be destroyed, for example because it is
			// no longer structural or maps outside the world. Failed cells are never retried and
			// still count against the budget.
			if (destroyStructuralAtWorldCell(level, plotWorld, mut, wx, wy, wz, plotCenter, pose, firstParticle)) {
				firstParticle = false;
			}
			done++;
		}
		// Waking the body makes the physics pipeline process the changed plot on this tick rather
		// than leaving it asleep.
		pipeline.wakeUp(sl);

		if (job.nextIndex >= job.orderedStructuralCells.length) {
			TreePhysicsDebug.strand(
				"split-pop shatter complete subLevel={} structuralBlocks={}",
				sl.getUniqueId(),
				job.orderedStructuralCells.length
			);
			// The two-argument remove only clears the entry if it still maps to this job, so a job
			// stored anew under the same id is not dropped.
			SHATTER.remove(sl.getUniqueId(), job);
			finishShatterAndTeardown(
				level,
				sl,
				container,
				plotWorld,
				minX,
				minY,
				minZ,
				maxX,
				maxY,
				maxZ,
				plotCenter,
				pose,
				mut,
				pipeline
			);
		}
	}

	/**
	 * Runs the optional straggler pass over the same box before removal, because teardown destroys
	 * the whole plot and would otherwise leave no cells to clean up.
	 */
	private static void finishShatterAndTeardown(
		ServerLevel level,
		ServerSubLevel sl,
		ServerSubLevelContainer container,
		EmbeddedPlotLevelAccessor plotWorld,
		int minX,
		int minY,
		int minZ,
		int maxX,
		int maxY,
		int maxZ,
		BlockPos plotCenter,
		Pose3d pose,
		BlockPos.MutableBlockPos mut,
		PhysicsPipeline pipeline
	) {
		if (TreePhysicsConfig.TREE_ASSEMBLY_STRAGGLER_CLEANUP_ENABLED.get()) {
			stragglerCleanup(level, plotWorld, minX, minY, minZ, maxX, maxY, maxZ, plotCenter, pose, mut);
		}
		pipeline.wakeUp(sl);
		removeAssembly(sl, container);
	}

	private static long[] collectStructuralSortedFarFromAnchorFirst(
		ServerLevel level,
		EmbeddedPlotLevelAccessor plotWorld,
		BlockPos plotCenter,
		BlockPos.MutableBlockPos mut,
		int minX,
		int minY,
		int minZ,
		int maxX,
		int maxY,
		int maxZ,
		BlockPos anchorWorld,
		Pose3d pose
	) {
		// Positions are measured in world space through the pose, so "far from the anchor"
		// reflects where the tree currently sits, not its plot layout.
		Vector3d tmp = TMP.get();
		double ax = anchorWorld.getX() + 0.5D;
		double ay = anchorWorld.getY() + 0.5D;
		double az = anchorWorld.getZ() + 0.5D;
		ArrayList<CellDist> list = new ArrayList<>();
		for (int wx = minX; wx <= maxX; wx++) {
			for (int wy = minY; wy <= maxY; wy++) {
				for (int wz = minZ; wz <= maxZ; wz++) {
					if (!isStructural(level, plotWorld, plotCenter, mut, wx, wy, wz)) {
						continue;
					}
					tmp.set(wx + 0.5D, wy + 0.5D, wz + 0.5D);
					pose.transformPosition(tmp, tmp);
					// Cells whose transformed position is not finite are left out of the order and
					// are never shattered individually.
					if (!Double.isFinite(tmp.x()) || !Double.isFinite(tmp.y()) || !Double.isFinite(tmp.z())) {
						continue;
					}
					double dx = tmp.x() - ax;
					double dy = tmp.y() - ay;
					double dz = tmp.z() - az;
					double distSq = dx * dx + dy * dy + dz * dz;
					list.add(new CellDist(BlockPos.asLong(wx, wy, wz), distSq));
				}
			}
		}
		// Sorted by descending squared distance. Ties keep scan order because List.sort is stable.
		list.sort(Comparator.comparingDouble(CellDist::distSq).reversed());
		long[] out = new long[list.size()];
		for (int i = 0; i < list.size(); i++) {
			out[i] = list.get(i).packed();
		}
		return out;
	}

	/**
	 * After the main shatter, find small residual <b>tree material</b> islands and knock them out too.
	 * The largest island and islands above the configured size are left alone.
	 */
	private static void stragglerCleanup(
		ServerLevel level,
		EmbeddedPlotLevelAccessor plotWorld,
		int minX,
		int minY,
		int minZ,
		int maxX,
		int maxY,
		int maxZ,
		BlockPos plotCenter,
		Pose3d pose,
		BlockPos.MutableBlockPos mut
	) {
		// Cells are tree material that is either structural or not flagged persistent, as decided
		// by isStragglerConnectivityCell.
		int maxIsland = TreePhysicsConfig.TREE_ASSEMBLY_STRAGGLER_MAX_ISLAND_SIZE.get();
		int minLargest = TreePhysicsConfig.TREE_ASSEMBLY_STRAGGLER_MIN_LARGEST_ISLAND_SIZE.get();

		HashSet<Long> remaining = new HashSet<>();
		for (int wx = minX; wx <= maxX; wx++) {
			for (int wy = minY; wy <= maxY; wy++) {
				for (int wz = minZ; wz <= maxZ; wz++) {
					if (isStragglerConnectivityCell(level, plotWorld, plotCenter, mut, wx, wy, wz)) {
						remaining.add(BlockPos.asLong(wx, wy, wz));
					}
				}
			}
		}
		// With one or no cells there is no island to compare against, so nothing is removed.
		if (remaining.size() <= 1) {
			return;
		}

		boolean stemFaceAdjacentStructuralOnly = TreePhysicsConfig.STEM_PARTITION_FACE_ADJACENT_STRUCTURAL_ONLY.get();
		int largest = 0;
		ArrayList<ArrayList<Long>> components = new ArrayList<>();
		// Each BFS removes its cells from remaining, so every cell lands in exactly one component
		// and the loop ends once the set is empty.
		while (!remaining.isEmpty()) {
			long seed = remaining.iterator().next();
			ArrayList<Long> comp = new ArrayList<>();
			bfsTreeMaterialComponent(
				level, plotWorld, plotCenter, mut, minX, minY, minZ, maxX, maxY, maxZ, seed,
				remaining, comp, stemFaceAdjacentStructuralOnly
			);
			largest = Math.max(largest, comp.size());
			components.add(comp);
		}
		// If even the largest island is below the configured minimum, the whole cleanup is skipped
		// and every island stays.
		if (largest < minLargest) {
			return;
		}
		boolean firstFx = true;
		for (ArrayList<Long> comp : components) {
			if (comp.size() > maxIsland) {
				continue;
			}
			// Every component as large as the largest survives, so two equally sized biggest
			// islands are both kept.
			if (comp.size() >= largest) {
				continue;
			}
			for (long p : comp) {
				int wx = BlockPos.getX(p);
				int wy = BlockPos.getY(p);
				int wz = BlockPos.getZ(p);
				destroyTreeMaterialAtWorldCell(level, plotWorld, mut, wx, wy, wz, plotCenter, pose, firstFx);
				// Particles are only requested for the first block this cleanup tries to destroy,
				// whether or not that block actually broke.
				firstFx = false;
			}
		}
	}

	private static void bfsTreeMaterialComponent(
		ServerLevel level,
		EmbeddedPlotLevelAccessor plotWorld,
		BlockPos plotCenter,
		BlockPos.MutableBlockPos mut,
		int minX,
		int minY,
		int minZ,
		int maxX,
		int maxY,
		int maxZ,
		long seed,
		HashSet<Long> remaining,
		ArrayList<Long> outCells,
		boolean stemFaceAdjacentStructuralOnly
	) {
		ArrayDeque<Long> q = new ArrayDeque<>();
		q.add(seed);
		// A seed already taken by an earlier component yields an empty component instead of being
		// counted twice.
		if (!remaining.remove(seed)) {
			return;
		}
		outCells.add(seed);
		// The remaining set doubles as the visited set. A cell that no processed origin links to
		// stays in it and later seeds its own component.
		while (!q.isEmpty()) {
			long p = q.removeFirst();
			int x = BlockPos.getX(p);
			int y = BlockPos.getY(p);
			int z = BlockPos.getZ(p);
			enqueueStragglerAssemblyNeighbors(
				level, plotWorld, plotCenter, mut, minX, minY, minZ, maxX, maxY, maxZ,
				x, y, z, remaining, q, outCells, stemFaceAdjacentStructuralOnly
			);
		}
	}

	private static void enqueueStragglerAssemblyNeighbors(
		ServerLevel level,
		EmbeddedPlotLevelAccessor plotWorld,
		BlockPos plotCenter,
		BlockPos.MutableBlockPos mut,
		int minX,
		int minY,
		int minZ,
		int maxX,
		int maxY,
		int maxZ,
		int x,
		int y,
		int z,
		HashSet<Long> remaining,
		ArrayDeque<Long> q,
		ArrayList<Long> outCells,
		boolean stemFaceAdjacentStructuralOnly
	) {
		BlockPos origin = BlockPos.containing(x, y, z);
		// The origin state is read once per origin, because mut is reused by the per-neighbour
		// checks below.
		BlockState originState = plotBlockState(plotWorld, plotCenter, mut, x, y, z);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dz = -1; dz <= 1; dz++) {
					if (dx == 0 && dy == 0 && dz == 0) {
						continue;
					}
					int nx = x + dx;
					int ny = y + dy;
					int nz = z + dz;
					// Neighbours outside the assembly box are never followed, even if the plot
					// holds blocks there.
					if (nx < minX || nx > maxX || ny < minY || ny > maxY || nz < minZ || nz > maxZ) {
						continue;
					}
					long np = BlockPos.asLong(nx, ny, nz);
					if (!remaining.contains(np) || !isStragglerConnectivityCell(level, plotWorld, plotCenter, mut, nx, ny, nz)) {
						continue;
					}
					BlockState candState = plotBlockState(plotWorld, plotCenter, mut, nx, ny, nz);
					BlockPos nPos = BlockPos.containing(nx, ny, nz);
					int manhattan = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
					// Only face neighbours (Manhattan distance 1) get a direction. Edge and corner
					// neighbours pass null to the link tests.
					Direction dir = manhattan == 1 ? Direction.fromDelta(dx, dy, dz) : null;
					boolean linked;
					// Structural-to-structural links use the same stem rule as the topology BFS.
					// Any pair involving non-structural material uses the general tree-connection
					// test.
					if (TreeClusterPhysics.isStructuralTreeBlockPlotVoxelSample(originState)
						&& TreeClusterPhysics.isStructuralTreeBlockPlotVoxelSample(candState)) {
						linked = TreeStructuralConnectivity.structuralStemAdjacentForTopology(
							origin, originState, nPos, candState, dir, stemFaceAdjacentStructuralOnly
						);
					} else {
						linked = TreeClusterPhysics.allowTreeConnection(level, origin, originState, nPos, candState, dir);
					}
					if (linked) {
						// Removing on link rather than on dequeue stops a cell from being queued
						// twice.
						remaining.remove(np);
						q.add(np);
						outCells.add(np);
					}
				}
			}
		}
	}

	private static boolean isStragglerConnectivityCell(
		ServerLevel level,
		EmbeddedPlotLevelAccessor plotWorld,
		BlockPos plotCenter,
		BlockPos.MutableBlockPos mut,
		int wx,
		int wy,
		int wz
	) {
		TreePlotMath.mutPlotLocalFromWorld(mut, wx, wy, wz, plotCenter);
		BlockState st;
		try {
			st = plotWorld.getBlockState(mut);
		} catch (Throwable t) {
			return false;
		}
		// Anything that is not tree material, or whose state cannot be read, is excluded from
		// straggler islands.
		if (!TreeClusterPhysics.isTreeMaterialPlotVoxelSample(st)) {
			return false;
		}
		if (TreeClusterPhysics.isStructuralTreeBlockPlotVoxelSample(st)) {
			return true;
		}
		// Non-structural material with the persistent flag set is excluded, so it never joins or
		// forms an island.
		if (st.hasProperty(BlockStateProperties.PERSISTENT) && st.getValue(BlockStateProperties.PERSISTENT)) {
			return false;
		}
		return true;
	}

	private static boolean destroyTreeMaterialAtWorldCell(
		ServerLevel level,
		EmbeddedPlotLevelAccessor plotWorld,
		BlockPos.MutableBlockPos plotMut,
		int wx,
		int wy,
		int wz,
		BlockPos plotCenter,
		Pose3d pose,
		boolean particles
	) {
		TreePlotMath.mutPlotLocalFromWorld(plotMut, wx, wy, wz, plotCenter);
		BlockState blockState;
		try {
			blockState = plotWorld.getBlockState(plotMut);
		} catch (Throwable t) {
			return false;
		}
		// Air and non-tree blocks are skipped, so a cell changed since the scan is left untouched.
		if (blockState.isAir() || !TreeClusterPhysics.isTreeMaterial(blockState)) {
			return false;
		}

		Vector3d tmp = TMP.get();
		tmp.set(wx + 0.5D, wy + 0.5D, wz + 0.5D);
		pose.transformPosition(tmp, tmp);
		if (!Double.isFinite(tmp.x()) || !Double.isFinite(tmp.y()) || !Double.isFinite(tmp.z())) {
			return false;
		}
		BlockPos worldPos = BlockPos.containing(tmp.x(), tmp.y(), tmp.z());
		// Cells whose world position falls beyond 30000000 horizontally, outside the level's build
		// height, or outside the world border are not destroyed or dropped.
		if (Math.abs(worldPos.getX()) > Level.MAX_LEVEL_SIZE || Math.abs(worldPos.getZ()) > Level.MAX_LEVEL_SIZE) {
			return false;
		}
		if (worldPos.getY() < level.getMinBuildHeight() || worldPos.getY() >= level.getMaxBuildHeight()) {
			return false;
		}
		if (!level.getWorldBorder().isWithinBounds(worldPos)) {
			return false;
		}

		FluidState fluidState = plotWorld.getFluidState(plotMut);
		boolean silent = TreePhysicsConfig.TREE_BULK_FOLIAGE_SILENT_REMOVAL.get();
		// The block entity is read before the block is replaced so the drop helper can still see
		// its contents.
		BlockEntity blockEntity = blockState.hasBlockEntity() ? plotWorld.getBlockEntity(plotMut) : null;
		// Replacing with the cell's fluid block keeps any fluid in place, so a waterlogged block
		// leaves its water behind.
		boolean destroyed = plotWorld.setBlock(plotMut, fluidState.createLegacyBlock(), Block.UPDATE_ALL, Block.UPDATE_LIMIT);
		// Effects, drops and the game event are only produced when the world position is loaded.
		// The plot block is removed either way.
		if (level.isLoaded(worldPos)) {
			// Fire blocks never emit the break event, even when particles are requested.
			if (particles && !silent && !(blockState.getBlock() instanceof BaseFireBlock)) {
				level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, worldPos, Block.getId(blockState));
			}
			TreeAssemblyPlotBlockDrops.dropStacksLikeBlockBreak(level, worldPos, blockState, blockEntity);
			if (destroyed) {
				level.gameEvent(GameEvent.BLOCK_DESTROY, worldPos, GameEvent.Context.of(null, blockState));
			}
		}
		return destroyed;
	}

	/**
	 * Holds the structural count and the packed position of the first structural cell, or
	 * Long.MIN_VALUE when there is none.
	 */
	private record StructScan(int total, long firstPacked) {}

	private static StructScan scanStructuralTotalAndFirst(
		ServerLevel level,
		EmbeddedPlotLevelAccessor plotWorld,
		BlockPos plotCenter,
		BlockPos.MutableBlockPos mut,
		int minX,
		int minY,
		int minZ,
		int maxX,
		int maxY,
		int maxZ
	) {
		int total = 0;
		// Long.MIN_VALUE marks that no structural cell has been found yet; tick() checks it before
		// starting the topology BFS.
		long first = Long.MIN_VALUE;
		for (int wx = minX; wx <= maxX; wx++) {
			for (int wy = minY; wy <= maxY; wy++) {
				for (int wz = minZ; wz <= maxZ; wz++) {
					if (isStructural(level, plotWorld, plotCenter, mut, wx, wy, wz)) {
						total++;
						if (first == Long.MIN_VALUE) {
							first = BlockPos.asLong(wx, wy, wz);
						}
					}
				}
			}
		}
		return new StructScan(total, first);
	}

	/**
	 * BFS over structural cells <b>within this assembly's cuboid only</b>, stepping to any of the 26
	 * neighbours that {@link TreeStructuralConnectivity#structuralStemAdjacentForTopology} links.
	 * Returns the size of the connected blob starting from {@code startPacked}.
	 */
	private static int bfsStructuralAssemblyConnectedSize(
		ServerLevel level,
		EmbeddedPlotLevelAccessor plotWorld,
		BlockPos plotCenter,
		BlockPos.MutableBlockPos mut,
		int minX,
		int minY,
		int minZ,
		int maxX,
		int maxY,
		int maxZ,
		long startPacked
	) {
		boolean stemFaceAdjacentStructuralOnly = TreePhysicsConfig.STEM_PARTITION_FACE_ADJACENT_STRUCTURAL_ONLY.get();
		// The initial set capacity is a quarter of the box volume, clamped between 32 and 16384,
		// to limit rehashing on big trees.
		int volume = (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
		int hint = Math.min(Math.max(32, volume / 4), 16384);
		ArrayDeque<Long> q = new ArrayDeque<>();
		HashSet<Long> vis = new HashSet<>(hint);
		q.add(startPacked);
		vis.add(startPacked);
		while (!q.isEmpty()) {
			long p = q.removeFirst();
			int x = BlockPos.getX(p);
			int y = BlockPos.getY(p);
			int z = BlockPos.getZ(p);
			BlockPos origin = BlockPos.containing(x, y, z);
			BlockState originState = plotBlockState(plotWorld, plotCenter, mut, x, y, z);
			// Any dequeued cell whose state is no longer structural is not expanded but stays
			// counted in the result.
			if (!TreeClusterPhysics.isStructuralTreeBlockPlotVoxelSample(originState)) {
				continue;
			}
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					for (int dz = -1; dz <= 1; dz++) {
						if (dx == 0 && dy == 0 && dz == 0) {
							continue;
						}
						int nx = x + dx;
						int ny = y + dy;
						int nz = z + dz;
						if (nx < minX || nx > maxX || ny < minY || ny > maxY || nz < minZ || nz > maxZ) {
							continue;
						}
						long np = BlockPos.asLong(nx, ny, nz);
						if (vis.contains(np)) {
							continue;
						}
						BlockState candState = plotBlockState(plotWorld, plotCenter, mut, nx, ny, nz);
						BlockPos nPos = BlockPos.containing(nx, ny, nz);
						if (!TreeClusterPhysics.isStructuralTreeBlockPlotVoxelSample(candState)) {
							continue;
						}
						int manhattan = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
						Direction dir = manhattan == 1 ? Direction.fromDelta(dx, dy, dz) : null;
						if (TreeStructuralConnectivity.structuralStemAdjacentForTopology(
							origin, originState, nPos, candState, dir, stemFaceAdjacentStructuralOnly
						)) {
							vis.add(np);
							q.add(np);
						}
					}
				}
			}
		}
		// Every visited cell was either the seed or passed the structural check, so this count is
		// directly comparable with the scan total.
		return vis.size();
	}

	private static BlockState plotBlockState(
		EmbeddedPlotLevelAccessor plotWorld,
		BlockPos plotCenter,
		BlockPos.MutableBlockPos mut,
		int wx,
		int wy,
		int wz
	) {
		TreePlotMath.mutPlotLocalFromWorld(mut, wx, wy, wz, plotCenter);
		try {
			return plotWorld.getBlockState(mut);
		} catch (Throwable t) {
			// An unreadable cell reads as air, so it is never structural and never linked.
			return Blocks.AIR.defaultBlockState();
		}
	}

	private static boolean isStructural(
		ServerLevel level,
		EmbeddedPlotLevelAccessor plotWorld,
		BlockPos plotCenter,
		BlockPos.MutableBlockPos mut,
		int wx,
		int wy,
		int wz
	) {
		TreePlotMath.mutPlotLocalFromWorld(mut, wx, wy, wz, plotCenter);
		try {
			BlockState st = plotWorld.getBlockState(mut);
			return TreeClusterPhysics.isStructuralTreeBlockPlotVoxelSample(st);
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean destroyStructuralAtWorldCell(
		ServerLevel level,
		EmbeddedPlotLevelAccessor plotWorld,
		BlockPos.MutableBlockPos plotMut,
		int wx,
		int wy,
		int wz,
		BlockPos plotCenter,
		Pose3d pose,
		boolean particles
	) {
		TreePlotMath.mutPlotLocalFromWorld(plotMut, wx, wy, wz, plotCenter);

		BlockState blockState;
		try {
			blockState = plotWorld.getBlockState(plotMut);
		} catch (Throwable t) {
			return false;
		}
		// Only cells that are still structural are destroyed; anything already broken or replaced
		// since the ordering is skipped.
		if (!TreeClusterPhysics.isStructuralTreeBlockPlotVoxelSample(blockState)) {
			return false;
		}

		Vector3d tmp = TMP.get();
		tmp.set(wx + 0.5D, wy + 0.5D, wz + 0.5D);
		pose.transformPosition(tmp, tmp);
		if (!Double.isFinite(tmp.x()) || !Double.isFinite(tmp.y()) || !Double.isFinite(tmp.z())) {
			return false;
		}
		BlockPos worldPos = BlockPos.containing(tmp.x(), tmp.y(), tmp.z());
		if (Math.abs(worldPos.getX()) > Level.MAX_LEVEL_SIZE || Math.abs(worldPos.getZ()) > Level.MAX_LEVEL_SIZE) {
			return false;
		}
		if (worldPos.getY() < level.getMinBuildHeight() || worldPos.getY() >= level.getMaxBuildHeight()) {
			return false;
		}
		if (!level.getWorldBorder().isWithinBounds(worldPos)) {
			return false;
		}

		// Mirrors destroyTreeMaterialAtWorldCell: fluid is preserved, the block entity is captured
		// first, and world effects require a loaded position. This variant has no fire exclusion
		// on the effect.
		FluidState fluidState = plotWorld.getFluidState(plotMut);
		boolean silent = TreePhysicsConfig.TREE_BULK_FOLIAGE_SILENT_REMOVAL.get();
		BlockEntity blockEntity = blockState.hasBlockEntity() ? plotWorld.getBlockEntity(plotMut) : null;
		boolean destroyed = plotWorld.setBlock(plotMut, fluidState.createLegacyBlock(), Block.UPDATE_ALL, Block.UPDATE_LIMIT);
		if (level.isLoaded(worldPos)) {
			if (particles && !silent) {
				level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, worldPos, Block.getId(blockState));
			}
			TreeAssemblyPlotBlockDrops.dropStacksLikeBlockBreak(level, worldPos, blockState, blockEntity);
			if (destroyed) {
				level.gameEvent(GameEvent.BLOCK_DESTROY, worldPos, GameEvent.Context.of(null, blockState));
			}
		}
		return destroyed;
	}

	private static void removeAssembly(ServerSubLevel sl, ServerSubLevelContainer container) {
		UUID uid = sl.getUniqueId();
		// The job is cleared before teardown so no later tick can try to drain into a removed
		// plot.
		SHATTER.remove(uid);
		try {
			sl.getPlot().destroyAllBlocks();
			// All plot blocks are destroyed before the sub-level is removed from the container.
			container.removeSubLevel(sl, SubLevelRemovalReason.REMOVED);
		} catch (Throwable t) {
			SyraVoSable.LOGGER.warn(
				"Tree assembly split-pop teardown failed for sub-level {}: {}", uid, t.toString()
			);
			// When teardown throws, the exception is logged and the player-cap and world-restore
			// hooks below are not called.
			return;
		}
		TreeAssemblyPlayerCap.onAssemblyDestroyed(uid);
		TreeAssemblyWorldRestore.clearProgress(uid);
	}
}
