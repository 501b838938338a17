/*
 * Groups tree blocks by wood family so that cutting one tree does not carry along a touching tree
 * of another species. A block's family comes from its registry id: its namespace, plus its path
 * with a stripped_ prefix and one known suffix removed, compared by familyKeysCompatible. Config
 * flags widen this to namespace-only, cross-namespace and birch/aspen matches. Both public methods
 * collect wood ids into a woodKeys set as they scan, so each accepted structural block widens what
 * later blocks may match, and visit order can change the outcome. When
 * SPLIT_GATHER_LEAVES_BY_WOOD_FAMILY is off, both pass their input through.
 */
package com.syravo.sable;

import ht.treechop.common.chop.ChopUtil;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Filters gathered tree clusters so only stems/foliage connected to the wood family of the cut blocks are kept,
 * which avoids merging touching trees of different species through shared foliage.
 */
public final class TreeWoodLeafFamilyConnectivity {

	/**
	 * Checked in array order and only the first hit is cut, e.g. "stripped_spruce_log" becomes
	 * "spruce"; "_logs" is listed separately because "oak_logs" does not end with "_log".
	 */
	private static final String[] LOG_PATH_SUFFIXES = {
			"_log", "_logs", "_stem", "_wood", "_hyphae", "_trunk", "_block", "_planks", "_bark", "_roots", "_root"
	};

	/**
	 * Suffixes for grouping foliage so a species doesn't match unrelated leaf blocks in the same namespace.
	 */
	private static final String[] LEAF_PATH_SUFFIXES = {
			"_leaves", "_leaf", "_foliage", "_needles", "_needle", "_sapling"
	};

	private TreeWoodLeafFamilyConnectivity() {}

	/**
	 * Returns true only when each structural removal matches the wood seen in earlier entries, or
	 * TreeChop reports it as a log. The first structural entry seeds woodKeys unchecked, so map
	 * iteration order decides the reference species. Example: oak_log then birch_log gives
	 * families "oak" and "birch", which are unequal, and neither path starts with the other key
	 * plus "_", so TreeChop decides. With no structural entries at all the result is false.
	 */
	public static boolean instantRemovalsSafeForPreAssembleWithTreeChopMassBreak(
			ServerLevel level, Map<BlockPos, QueuedTreeBreak> removals) {
		if (!TreePhysicsConfig.SPLIT_GATHER_LEAVES_BY_WOOD_FAMILY.get()) {
			return true;
		}
		var woodKeys = new HashSet<ResourceLocation>();
		for (var e : removals.entrySet()) {
			var removal = e.getValue();
			// Removals not flagged as structural breaks, or whose broken state does not count as
			// structural, neither seed nor veto.
			if (!removal.structuralBrokenBlock()) {
				continue;
			}
			var state = removal.brokenState();
			if (!TreeClusterPhysics.isStructuralTreeBlock(level, e.getKey(), state)) {
				continue;
			}
			if (woodKeys.isEmpty()) {
				woodKeys.add(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
				continue;
			}
			if (!structuralMatchesWoodContext(state, woodKeys)) {
				// Any throwable from TreeChop, not only a negative answer, makes the whole removal
				// set incompatible.
				try {
					if (ChopUtil.isBlockALog(level, e.getKey(), state)) {
						woodKeys.add(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
						continue;
					}
				} catch (Throwable ex) {
					// TreeChop failure: treat the block as incompatible
				}
				return false;
			}
			// Matching blocks are added too, so a later variant can match through them rather than
			// only through the seed.
			woodKeys.add(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
		}
		// All removed structurals are mutually compatible — canopy may still span species; split in restrict.
		return !woodKeys.isEmpty();
	}

	/**
	 * Keeps blocks that connect (directly or through other kept blocks) to a structural block next to a removed
	 * position, and whose wood/leaf family matches the wood collected so far.
	 */
	public static Set<BlockPos> restrictGatheredClusterToCutWoodFamily(ServerLevel level, Set<BlockPos> cluster, Set<BlockPos> removalPositions) {
		// Returns the same cluster instance when disabled, too small, unseeded or unchanged;
		// otherwise it returns a new set that is always a subset of cluster.
		if (!TreePhysicsConfig.SPLIT_GATHER_LEAVES_BY_WOOD_FAMILY.get()) {
			return cluster;
		}
		if (cluster.size() < 2) {
			return cluster;
		}
		// Reused cursor; cluster.contains compares coordinates, and immutable() copies the
		// position before it is stored because the cursor keeps moving.
		var neighbor = new BlockPos.MutableBlockPos();
		var queue = new ArrayDeque<BlockPos>();
		var approved = new HashSet<BlockPos>(Math.min(cluster.size(), 512));
		var woodKeys = new HashSet<ResourceLocation>(8);

		// Seed from structural blocks in the cluster adjacent to the removed positions.
		for (var removed : removalPositions) {
			for (var d : Direction.values()) {
				neighbor.setWithOffset(removed, d);
				if (cluster.contains(neighbor)) {
					var nImm = neighbor.immutable();
					var st = TreeSableBlockQueries.blockStateForTreePhysics(level, nImm);
					// approved.add inside the condition drops a seed reached from two removed
					// positions and gates the queue and woodKeys updates.
					if (TreeClusterPhysics.isStructuralTreeBlock(level, nImm, st)
							&& approved.add(nImm)) {
						queue.add(nImm);
						woodKeys.add(BuiltInRegistries.BLOCK.getKey(st.getBlock()));
					}
				}
			}
		}
		// No structural block touches a removed position, so nothing anchors a split and the
		// cluster stays whole.
		if (approved.isEmpty()) {
			return cluster;
		}

		var nbr = new BlockPos.MutableBlockPos();
		// Breadth-first flood from the seeds that never leaves the cluster.
		while (!queue.isEmpty()) {
			var current = queue.removeFirst();
			var originState = TreeSableBlockQueries.blockStateForTreePhysics(level, current);
			for (Direction d : Direction.values()) {
				nbr.setWithOffset(current, d);
				if (!cluster.contains(nbr) || approved.contains(nbr)) {
					continue;
				}
				var nPos = nbr.immutable();
				var candState = TreeSableBlockQueries.blockStateForTreePhysics(level, nPos);
				// The link rule runs before any family test, so a block rejected from this side
				// may still be reached later from another neighbour.
				if (!TreeClusterPhysics.allowTreeConnection(level, current, originState, nPos, candState, d)) {
					continue;
				}
				// Structural candidates that pass join woodKeys, widening later matches; the
				// continue keeps them from ever being judged by the leaf rules.
				if (TreeClusterPhysics.isStructuralTreeBlock(level, nPos, candState)) {
					if (!structuralMatchesWoodContext(candState, woodKeys)) {
						continue;
					}
					if (approved.add(nPos)) {
						woodKeys.add(BuiltInRegistries.BLOCK.getKey(candState.getBlock()));
						queue.add(nPos);
					}
					continue;
				}
				// Foliage is approved and queued but adds no wood key, so leaves can carry the
				// flood on to further logs while those logs still face the structural check.
				if (TreeClusterPhysics.isTreeMaterial(level, nPos, candState)) {
					if (!nonStructuralMatchesWoodContext(candState, woodKeys)) {
						continue;
					}
					if (approved.add(nPos)) {
						queue.add(nPos);
					}
				}
			}
		}

		// approved is a subset of cluster, so equal size means nothing was dropped.
		if (approved.size() >= cluster.size()) {
			return cluster;
		}
		TreePhysicsDebug.assembly(
				"wood/leaf family filter {} -> {} blocks (removed cross-species canopy bridges)",
				cluster.size(),
				approved.size());
		return approved;
	}

	/**
	 * Loose mode accepts on namespace alone and returns there, skipping the cross-namespace pass.
	 * Otherwise a same-namespace family match is tried first, and other namespaces are tried only
	 * when WOOD_LEAF_FAMILY_CROSS_NAMESPACE_MATCH is on.
	 */
	private static boolean structuralMatchesWoodContext(BlockState structural, Set<ResourceLocation> woodKeys) {
		var id = BuiltInRegistries.BLOCK.getKey(structural.getBlock());
		if (TreePhysicsConfig.LEAF_WOOD_FAMILY_LOOSE_NAMESPACE_MATCH.get()) {
			// Loose mode: any wood key in the same namespace matches.
			for (var w : woodKeys) {
				if (id.getNamespace().equals(w.getNamespace())) {
					return true;
				}
			}
			return false;
		}
		var structuralFamily = familyKeyFromPath(id.getPath(), LOG_PATH_SUFFIXES);
		for (var w : woodKeys) {
			if (!id.getNamespace().equals(w.getNamespace())) {
				continue;
			}
			// Different logs are kept apart only when their family keys are not compatible
			// (spruce vs pine), while variants like spruce vs spruce_white_snow still match.
			var woodFamily = familyKeyFromPath(w.getPath(), LOG_PATH_SUFFIXES);
			if (familyKeysCompatible(structuralFamily, woodFamily, id.getPath(), w.getPath())) {
				return true;
			}
		}
		if (TreePhysicsConfig.WOOD_LEAF_FAMILY_CROSS_NAMESPACE_MATCH.get()) {
			// Fall back to other namespaces when no same-namespace match was found.
			for (var w : woodKeys) {
				if (id.getNamespace().equals(w.getNamespace())) {
					continue;
				}
				var woodFamily = familyKeyFromPath(w.getPath(), LOG_PATH_SUFFIXES);
				if (familyKeysCompatible(structuralFamily, woodFamily, id.getPath(), w.getPath())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Leaves are trimmed with LEAF_PATH_SUFFIXES and wood with LOG_PATH_SUFFIXES, so "oak_leaves"
	 * and "oak_log" both give "oak". The checks run in this order: hanging decor by namespace,
	 * loose namespace mode, same-namespace family, the birch/aspen bridge, then cross-namespace.
	 * An empty woodKeys always yields false.
	 */
	private static boolean nonStructuralMatchesWoodContext(BlockState foliage, Set<ResourceLocation> woodKeys) {
		// Hanging growth decor only needs a wood key from the same namespace.
		if (TreeClusterPhysics.isHangingGrowthTreeDecor(foliage)) {
			var id = BuiltInRegistries.BLOCK.getKey(foliage.getBlock());
			for (var w : woodKeys) {
				if (id.getNamespace().equals(w.getNamespace())) {
					return true;
				}
			}
			return false;
		}
		if (TreePhysicsConfig.LEAF_WOOD_FAMILY_LOOSE_NAMESPACE_MATCH.get()) {
			var id = BuiltInRegistries.BLOCK.getKey(foliage.getBlock());
			for (var w : woodKeys) {
				if (id.getNamespace().equals(w.getNamespace())) {
					return true;
				}
			}
			return false;
		}
		var leafId = BuiltInRegistries.BLOCK.getKey(foliage.getBlock());
		var leafFamily = familyKeyFromPath(leafId.getPath(), LEAF_PATH_SUFFIXES);
		for (var w : woodKeys) {
			if (!leafId.getNamespace().equals(w.getNamespace())) {
				continue;
			}
			var woodFamily = familyKeyFromPath(w.getPath(), LOG_PATH_SUFFIXES);
			if (familyKeysCompatible(leafFamily, woodFamily, leafId.getPath(), w.getPath())) {
				return true;
			}
		}
		if (TreePhysicsConfig.BIRCH_ASPEN_WOOD_FAMILY_MIX.get()
				&& birchAspenMixedForestBridge(woodKeys, leafFamily)) {
			return true;
		}
		if (TreePhysicsConfig.WOOD_LEAF_FAMILY_CROSS_NAMESPACE_MATCH.get()) {
			for (var w : woodKeys) {
				if (leafId.getNamespace().equals(w.getNamespace())) {
					continue;
				}
				var woodFamily = familyKeyFromPath(w.getPath(), LOG_PATH_SUFFIXES);
				if (familyKeysCompatible(leafFamily, woodFamily, leafId.getPath(), w.getPath())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Allows foliage to bridge between birch and aspen wood families only (birch wood with aspen leaves, or aspen
	 * wood with birch leaves).
	 */
	private static boolean birchAspenMixedForestBridge(Set<ResourceLocation> woodKeys, String leafFamily) {
		// Wood counts as birch only on an exact "birch" family but as aspen on any family
		// containing "aspen", and leaves are judged the same way. Example: woodKeys {birch_log}
		// with leaf "aspen_leaves" gives "birch" and "aspen", so the result is true.
		var birchWood = false;
		var aspenWood = false;
		for (var w : woodKeys) {
			var wf = familyKeyFromPath(w.getPath(), LOG_PATH_SUFFIXES);
			if ("birch".equals(wf)) {
				birchWood = true;
			}
			if (wf.contains("aspen")) {
				aspenWood = true;
			}
		}
		var leafFamilyLower = leafFamily.toLowerCase(Locale.ROOT);
		var aspenLeaf = leafFamilyLower.contains("aspen");
		var birchLeaf = "birch".equals(leafFamilyLower);
		if (birchWood && aspenLeaf) {
			return true;
		}
		if (aspenWood && birchLeaf) {
			return true;
		}
		return false;
	}

	/**
	 * Two family keys match when equal, or when either block path starts with the other's family key followed by
	 * an underscore.
	 */
	private static boolean familyKeysCompatible(String keyA, String keyB, String pathA, String pathB) {
		// Prefix matching is anchored at the path start, so "dark_oak_log" and "oak_log" (keys
		// "dark_oak" and "oak") do not match. The length check stops a one-letter key from
		// matching every path that begins with that letter and "_".
		if (keyA.equals(keyB)) {
			return true;
		}
		if (keyA.length() >= 2 && keyB.length() >= 2) {
			if (pathA.startsWith(keyB + "_") || pathB.startsWith(keyA + "_")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lowercases the path, drops a {@code stripped_} prefix and the first matching suffix.
	 */
	private static String familyKeyFromPath(String path, String[] suffixes) {
		// At most one suffix is removed, and a path ending in none of them is returned whole apart
		// from lowercasing and the prefix, so "palm_crown" stays "palm_crown".
		var lower = path.toLowerCase(Locale.ROOT);
		if (lower.startsWith("stripped_")) {
			lower = lower.substring("stripped_".length());
		}
		for (String suf : suffixes) {
			if (lower.endsWith(suf)) {
				return lower.substring(0, lower.length() - suf.length());
			}
		}
		return lower;
	}
}
