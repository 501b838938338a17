// Stand-in for owo-lib's ConfigWrapper (small working replacement over the real Jankson; see README).
package io.wispforest.owo.config;

import blue.endless.jankson.Jankson;
import blue.endless.jankson.JsonElement;
import blue.endless.jankson.JsonObject;
import io.wispforest.owo.config.annotation.Config;
import io.wispforest.owo.config.annotation.Nest;
import io.wispforest.owo.config.annotation.RangeConstraint;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public abstract class ConfigWrapper<C> {
	private final String name;
	private final Jankson jankson;
	private final Map<Option.Key, Option<?>> options = new LinkedHashMap<>();

	protected ConfigWrapper(Class<C> modelClass) {
		this(modelClass, null);
	}

	protected ConfigWrapper(Class<C> modelClass, Consumer<Jankson.Builder> janksonBuilder) {
		this.name = modelClass.getAnnotation(Config.class).name();
		Jankson.Builder builder = Jankson.builder();
		if (janksonBuilder != null) janksonBuilder.accept(builder);
		this.jankson = builder.build();
		try {
			collect(modelClass.getDeclaredConstructor().newInstance(), "");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot read config model " + modelClass.getName(), e);
		}
	}

	private void collect(Object model, String prefix) throws IllegalAccessException {
		for (Field f : model.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			if (f.isAnnotationPresent(Nest.class)) {
				collect(f.get(model), prefix + f.getName() + ".");
			} else {
				Option.Key key = new Option.Key(prefix + f.getName());
				options.put(key, new Option<>(this, key, f.get(model), f.getType(), f.getAnnotation(RangeConstraint.class)));
			}
		}
	}

	public String name() { return name; }

	/**
	 * Relative to the working directory in this stub, whereas owo-lib resolves the file inside the
	 * mod loader's config directory.
	 */
	public Path fileLocation() { return Path.of("config", name + ".json5"); }

	@SuppressWarnings("unchecked")
	public <T> Option<T> optionForKey(Option.Key key) { return (Option<T>) options.get(key); }

	public Map<Option.Key, Option<?>> allOptions() { return Collections.unmodifiableMap(options); }

	/** Reads stored values (missing or unreadable entries keep their defaults), then writes every value back. */
	public void load() {
		Path file = fileLocation();
		if (Files.exists(file)) {
			try {
				JsonObject root = jankson.load(file.toFile());
				for (Option<?> option : options.values()) {
					String[] parts = option.key().asString().split("\\.");
					JsonObject obj = root;
					for (int i = 0; i < parts.length - 1 && obj != null; i++) obj = obj.get(JsonObject.class, parts[i]);
					if (obj != null && obj.get(parts[parts.length - 1]) != null) option.read(obj.get(parts[parts.length - 1]));
				}
			} catch (Exception e) {
				// unreadable file: the defaults stay and are written back below
			}
		}
		save();
	}

	public void save() {
		JsonObject root = new JsonObject();
		for (Option<?> option : options.values()) {
			String[] parts = option.key().asString().split("\\.");
			JsonObject obj = root;
			for (int i = 0; i < parts.length - 1; i++) {
				JsonObject next = obj.get(JsonObject.class, parts[i]);
				if (next == null) obj.put(parts[i], next = new JsonObject());
				obj = next;
			}
			obj.put(parts[parts.length - 1], option.toJson());
		}
		try {
			Files.createDirectories(fileLocation().getParent());
			Files.writeString(fileLocation(), root.toJson(true, true));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
