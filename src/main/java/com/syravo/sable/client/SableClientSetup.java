/*
 * Registers, for the client only, a config screen factory that builds an owo ConfigScreen over the
 * shared SableConfigHolder.INSTANCE, passing along the parent screen it was opened from.
 */
package com.syravo.sable.client;

import com.syravo.sable.config.SableConfigHolder;

import io.wispforest.owo.config.ui.ConfigScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-only mod entry; registers the config screen.
 */
@Mod(value = "draggeds_treechopper", dist = Dist.CLIENT)
public class SableClientSetup {
	public SableClientSetup(ModContainer modContainer) {
		modContainer.registerExtensionPoint(IConfigScreenFactory.class,
			(container, parent) -> ConfigScreen.create(SableConfigHolder.INSTANCE, parent));
	}
}
