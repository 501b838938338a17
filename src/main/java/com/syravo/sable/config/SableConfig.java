/*
 * Typed access layer over SableConfigModel: each Option field is looked up by a Keys entry, each
 * getter returns its value() and each setter calls set(). Options in the fallFeel and debug groups
 * are reached through the inner FallFeel_ and Debug_ objects, which read the outer instance's
 * Option fields rather than holding their own. Instances come only from createAndLoad, which loads
 * stored values before returning.
 */
package com.syravo.sable.config;

import blue.endless.jankson.Jankson;

import io.wispforest.owo.config.ConfigWrapper;
import io.wispforest.owo.config.Option;

import java.util.function.Consumer;

public class SableConfig extends ConfigWrapper<SableConfigModel> {
	/**
	 * Must stay declared above the Option fields, because instance initializers run in textual
	 * order and optionForKey would otherwise receive null keys.
	 */
	public final Keys keys = new Keys();

	/**
	 * These initializers run after the ConfigWrapper constructor returns, so the lookups see what
	 * the superclass set up from SableConfigModel.
	 */
	private final Option<Boolean>
		enabled                       = this.optionForKey(this.keys.enabled),
		onlyFellNaturalTrees          = this.optionForKey(this.keys.onlyFellNaturalTrees),
		onlyFellOnPlayerBreak         = this.optionForKey(this.keys.onlyFellOnPlayerBreak),
		separateTouchingTreeSpecies   = this.optionForKey(this.keys.separateTouchingTreeSpecies),
		wholeTreeHarvestOnBreak       = this.optionForKey(this.keys.wholeTreeHarvestOnBreak),
		dragEnabled                   = this.optionForKey(this.keys.dragEnabled),
		dragSlowsPlayer               = this.optionForKey(this.keys.dragSlowsPlayer),
		keepCanopyAttached            = this.optionForKey(this.keys.keepCanopyAttached),
		useImmersiveWeatheringLeafPiles = this.optionForKey(this.keys.useImmersiveWeatheringLeafPiles),
		fallFeel_toppleTowardPlayer   = this.optionForKey(this.keys.fallFeel_toppleTowardPlayer),
		fallFeel_naturalDissolveEnabled = this.optionForKey(this.keys.fallFeel_naturalDissolveEnabled),
		debug_debugLogging            = this.optionForKey(this.keys.debug_debugLogging);

	/**
	 * Integer option unboxed by maxTreeSize(); the model constrains it to the range 4096 to
	 * 256000.
	 */
	private final Option<Integer> maxTreeSize = this.optionForKey(this.keys.maxTreeSize);

	private final Option<SableConfigModel.ChopBaseMode> chopBaseMode = this.optionForKey(this.keys.chopBaseMode);

	private final Option<Double> fallFeel_toppleStrength = this.optionForKey(this.keys.fallFeel_toppleStrength);

	private SableConfig() {
		super(SableConfigModel.class);
	}

	/**
	 * Same as the no-argument constructor, but hands a Jankson.Builder customiser to the
	 * superclass.
	 */
	private SableConfig(Consumer<Jankson.Builder> janksonBuilder) {
		super(SableConfigModel.class, janksonBuilder);
	}

	/**
	 * Constructors are private, so this is how an instance is obtained; load() runs before the
	 * wrapper is returned, so callers get stored values where they exist.
	 */
	public static SableConfig createAndLoad() {
		var wrapper = new SableConfig();
		wrapper.load();
		return wrapper;
	}

	public static SableConfig createAndLoad(Consumer<Jankson.Builder> janksonBuilder) {
		var wrapper = new SableConfig(janksonBuilder);
		wrapper.load();
		return wrapper;
	}

	/**
	 * Each getter/setter pair maps one top-level model field through its Option, and setters go
	 * through Option.set rather than writing the model directly.
	 */
	public boolean enabled() {
		return this.enabled.value();
	}

	public void enabled(boolean value) {
		this.enabled.set(value);
	}

	public boolean onlyFellNaturalTrees() {
		return this.onlyFellNaturalTrees.value();
	}

	public void onlyFellNaturalTrees(boolean value) {
		this.onlyFellNaturalTrees.set(value);
	}

	public boolean onlyFellOnPlayerBreak() {
		return this.onlyFellOnPlayerBreak.value();
	}

	public void onlyFellOnPlayerBreak(boolean value) {
		this.onlyFellOnPlayerBreak.set(value);
	}

	public boolean separateTouchingTreeSpecies() {
		return this.separateTouchingTreeSpecies.value();
	}

	public void separateTouchingTreeSpecies(boolean value) {
		this.separateTouchingTreeSpecies.set(value);
	}

	public int maxTreeSize() {
		return this.maxTreeSize.value();
	}

	public void maxTreeSize(int value) {
		this.maxTreeSize.set(value);
	}

	public boolean wholeTreeHarvestOnBreak() {
		return this.wholeTreeHarvestOnBreak.value();
	}

	public void wholeTreeHarvestOnBreak(boolean value) {
		this.wholeTreeHarvestOnBreak.set(value);
	}

	public boolean dragEnabled() {
		return this.dragEnabled.value();
	}

	public void dragEnabled(boolean value) {
		this.dragEnabled.set(value);
	}

	public boolean dragSlowsPlayer() {
		return this.dragSlowsPlayer.value();
	}

	public void dragSlowsPlayer(boolean value) {
		this.dragSlowsPlayer.set(value);
	}

	/**
	 * Returns one of the ChopBaseMode constants declared in SableConfigModel.
	 */
	public SableConfigModel.ChopBaseMode chopBaseMode() {
		return this.chopBaseMode.value();
	}

	public void chopBaseMode(SableConfigModel.ChopBaseMode value) {
		this.chopBaseMode.set(value);
	}

	public boolean keepCanopyAttached() {
		return this.keepCanopyAttached.value();
	}

	public void keepCanopyAttached(boolean value) {
		this.keepCanopyAttached.set(value);
	}

	public boolean useImmersiveWeatheringLeafPiles() {
		return this.useImmersiveWeatheringLeafPiles.value();
	}

	public void useImmersiveWeatheringLeafPiles(boolean value) {
		this.useImmersiveWeatheringLeafPiles.set(value);
	}

	/**
	 * FallFeel_ is a non-static inner class, so each SableConfig owns one instance bound to its
	 * own options through SableConfig.this.
	 */
	public final FallFeel_ fallFeel = new FallFeel_();

	public class FallFeel_ implements FallFeel {
		@Override
		public boolean toppleTowardPlayer() {
			return SableConfig.this.fallFeel_toppleTowardPlayer.value();
		}

		@Override
		public void toppleTowardPlayer(boolean value) {
			SableConfig.this.fallFeel_toppleTowardPlayer.set(value);
		}

		@Override
		public double toppleStrength() {
			return SableConfig.this.fallFeel_toppleStrength.value();
		}

		@Override
		public void toppleStrength(double value) {
			SableConfig.this.fallFeel_toppleStrength.set(value);
		}

		@Override
		public boolean naturalDissolveEnabled() {
			return SableConfig.this.fallFeel_naturalDissolveEnabled.value();
		}

		@Override
		public void naturalDissolveEnabled(boolean value) {
			SableConfig.this.fallFeel_naturalDissolveEnabled.set(value);
		}
	}

	/**
	 * Same pattern for the debug group, with a single option.
	 */
	public final Debug_ debug = new Debug_();

	public class Debug_ implements Debug {
		@Override
		public boolean debugLogging() {
			return SableConfig.this.debug_debugLogging.value();
		}

		@Override
		public void debugLogging(boolean value) {
			SableConfig.this.debug_debugLogging.set(value);
		}
	}

	/**
	 * Implemented by FallFeel_, so callers can hold the fallFeel group without the outer wrapper
	 * type.
	 */
	public interface FallFeel {
		boolean toppleTowardPlayer();

		void toppleTowardPlayer(boolean value);

		double toppleStrength();

		void toppleStrength(double value);

		boolean naturalDissolveEnabled();

		void naturalDissolveEnabled(boolean value);
	}

	public interface Debug {
		boolean debugLogging();

		void debugLogging(boolean value);
	}

	/**
	 * Key strings equal the model's field names; nested fields are written as the Nest field name,
	 * a dot, then the inner field name, and they must stay in step with SableConfigModel.
	 */
	public static class Keys {
		public final Option.Key
			enabled                         = new Option.Key("enabled"),
			onlyFellNaturalTrees            = new Option.Key("onlyFellNaturalTrees"),
			onlyFellOnPlayerBreak            = new Option.Key("onlyFellOnPlayerBreak"),
			separateTouchingTreeSpecies      = new Option.Key("separateTouchingTreeSpecies"),
			maxTreeSize                      = new Option.Key("maxTreeSize"),
			wholeTreeHarvestOnBreak         = new Option.Key("wholeTreeHarvestOnBreak"),
			dragEnabled                     = new Option.Key("dragEnabled"),
			dragSlowsPlayer                 = new Option.Key("dragSlowsPlayer"),
			chopBaseMode                    = new Option.Key("chopBaseMode"),
			keepCanopyAttached              = new Option.Key("keepCanopyAttached"),
			useImmersiveWeatheringLeafPiles = new Option.Key("useImmersiveWeatheringLeafPiles"),
			fallFeel_toppleTowardPlayer     = new Option.Key("fallFeel.toppleTowardPlayer"),
			fallFeel_toppleStrength         = new Option.Key("fallFeel.toppleStrength"),
			fallFeel_naturalDissolveEnabled = new Option.Key("fallFeel.naturalDissolveEnabled"),
			debug_debugLogging              = new Option.Key("debug.debugLogging");
	}
}
