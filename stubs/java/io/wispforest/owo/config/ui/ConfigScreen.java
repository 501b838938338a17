// Stand-in for owo-lib's ConfigScreen (plain screen, nothing rendered; see README).
package io.wispforest.owo.config.ui;

import io.wispforest.owo.config.ConfigWrapper;
import io.wispforest.owo.config.Option;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.List;

/**
 * Shows nothing in this stub, whereas owo-lib's screen builds editable option widgets from the
 * wrapper.
 */
public class ConfigScreen extends Screen {
	private final ConfigWrapper<?> wrapper;
	private final Screen parent;

	protected ConfigScreen(ConfigWrapper<?> wrapper, Screen parent) {
		super(Component.translatable("text.config." + wrapper.name() + ".title"));
		this.wrapper = wrapper;
		this.parent = parent;
	}

	public static ConfigScreen create(ConfigWrapper<?> wrapper, Screen parent) {
		return new ConfigScreen(wrapper, parent);
	}

	public ConfigWrapper<?> wrapper() { return wrapper; }
	public List<Option<?>> options() { return List.copyOf(wrapper.allOptions().values()); }
	public Screen parent() { return parent; }
}
