// Stand-in for Minecraft's Property (plain host stand-in; see README).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) { this.name = name; this.type = type; this.values = List.copyOf(values); }

    public String getName() { return name; }
    public Class<T> getValueClass() { return type; }
    public Collection<T> getPossibleValues() { return values; }
    /** The name a value has in a state string, e.g. "y" or "7". */
    public String getName(T value) { return String.valueOf(value); }
    @Override public String toString() { return getClass().getSimpleName() + "{" + name + "=" + values + "}"; }
}
