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
	public Class<?> clazz() { return type; }
	public RangeConstraint constraint() { return range; }

	/** Stores the value (numbers clamped into the @RangeConstraint) and saves the file. */
	public void set(T value) {
		this.value = checked(value);
		wrapper.save();
	}

	@SuppressWarnings("unchecked")
	private T checked(Object v) {
		if (range == null || !(v instanceof Number n)) return (T) v;
		double d = Math.max(range.min(), Math.min(range.max(), n.doubleValue()));
		return (T) (type == int.class || type == Integer.class ? (Object) (int) d : (Object) d);
	}

	/** Takes the stored JSON value if it fits the field type; otherwise the current value stays. */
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
		if (range == null && (type == int.class || type == Integer.class)) parsed = (int) (double) (Double) parsed;
		this.value = checked(parsed);
	}

	JsonElement toJson() {
		return new JsonPrimitive(value instanceof Enum<?> en ? en.name() : value);
	}
}
