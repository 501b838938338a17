/*
 * Declares the stored settings. Each public field's initializer is its default, RangeConstraint
 * bounds numeric values, and SectionHeader groups the fields that follow it. Each Nest field
 * becomes a dotted key group that SableConfig reads through its inner objects.
 */
package com.syravo.sable.config;

import io.wispforest.owo.config.annotation.Config;
import io.wispforest.owo.config.annotation.Nest;
import io.wispforest.owo.config.annotation.RangeConstraint;
import io.wispforest.owo.config.annotation.SectionHeader;

@Config(name = "draggeds_treechopper", wrapperName = "SableConfig")
public class SableConfigModel {
	public enum ChopBaseMode {
		LOWEST_VISIBLE,
		LOWEST_ANY,
		LOWEST_VISIBLE_BREAK_BURIED
	}

	public boolean enabled = true;

	public boolean onlyFellNaturalTrees = true;

	public boolean onlyFellOnPlayerBreak = true;

	public boolean separateTouchingTreeSpecies = true;

	/**
	 * Default 192 * 1024 = 196608, inside the 4096 to 256000 range.
	 */
	@RangeConstraint(min = 4096, max = 256_000)
	public int maxTreeSize = 192 * 1024;

	@SectionHeader("harvest")
	public boolean wholeTreeHarvestOnBreak = false;

	public boolean dragEnabled = true;

	public boolean dragSlowsPlayer = true;

	public ChopBaseMode chopBaseMode = ChopBaseMode.LOWEST_VISIBLE;

	@SectionHeader("leaves")
	public boolean keepCanopyAttached = true;

	public boolean useImmersiveWeatheringLeafPiles = false;

	@Nest
	public FallFeel fallFeel = new FallFeel();

	@Nest
	public Debug debug = new Debug();

	public static class FallFeel {
		public boolean toppleTowardPlayer = true;

		/**
		 * Values are constrained to 0.25 through 3.0; the default 1.0 lies inside that range.
		 */
		@RangeConstraint(min = 0.25, max = 3.0)
		public double toppleStrength = 1.0;

		public boolean naturalDissolveEnabled = false;
	}

	public static class Debug {
		public boolean debugLogging = false;
	}
}
