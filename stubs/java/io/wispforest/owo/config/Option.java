// Stand-in for owo-lib's config Option (small working replacement over the real Jankson; see README).
package io.wispforest.owo.config;

import blue.endless.jankson.JsonElement;
import blue.endless.jankson.JsonPrimitive;
import io.wispforest.owo.config.annotation.RangeConstraint;

public final class Option<T> {
	public record Key(String asString) {}

	private final ConfigWrapper<?> wrapper;
	private final Key key;
	private final T defaultValue;
	private final Class<?> type;
	private final RangeConstraint range;
	private T value;

	Option(ConfigWrapper<?> wrapper, Key key, T defaultValue, Class<?> type, RangeConstraint range) {
		this.wrapper = wrapper; this.key = key; this.defaultValue = defaultValue; this.type = type; this.range = range;
		this.value = defaultValue;
	}

	public Key key() { return key; }
	public T defaultValue() { return defaultValue; }
	public T value() { return value; }

	/** Stores the value and saves the file; a value outside the @RangeConstraint leaves the option unchanged. */
	public void set(T value) {
		if (!fits(value)) return;
		this.value = value;
		wrapper.save();
	}

	private boolean fits(Object v) {
		return range == null || !(v instanceof Number n) || (n.doubleValue() >= range.min() && n.doubleValue() <= range.max());
	}

	/**
	 * Takes the stored JSON value if it fits the field type (otherwise the current value stays); a value outside
	 * the @RangeConstraint resets the option to its default.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void read(JsonElement e) {
		if (!(e instanceof JsonPrimitive p)) return;
		Object v = p.getValue();
		Object parsed = null;
		if (type == boolean.class || type == Boolean.class) { if (v instanceof Boolean) parsed = v; }
		else if (type == int.class || type == Integer.class) { if (v instanceof Number n) parsed = n.doubleValue(); }
		else if (type == double.class || type == Double.class) { if (v instanceof Number n) parsed = n.doubleValue(); }
		else if (type == String.class) { if (v instanceof String) parsed = v; }
		else if (type.isEnum() && v instanceof String s) {
			for (Object c : type.getEnumConstants()) if (((Enum) c).name().equals(s)) parsed = c;
		}
		if (parsed == null) return;
		if (type == int.class || type == Integer.class) parsed = (int) (double) (Double) parsed;
		this.value = fits(parsed) ? (T) parsed : defaultValue;
	}

	JsonElement toJson() {
		return new JsonPrimitive(value instanceof Enum<?> en ? en.name() : value);
	}
}
