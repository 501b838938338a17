/*
 * Loads the config once, on class initialization, and shares that instance.
 */
package com.syravo.sable.config;

/**
 * Shared, loaded config instance.
 */
public final class SableConfigHolder {
	public static final SableConfig INSTANCE = SableConfig.createAndLoad();

	private SableConfigHolder() {
	}
}
