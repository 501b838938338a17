// Stand-in for Minecraft's StateDefinition (plain host stand-in; see README): only the builder blocks declare properties with.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    private StateDefinition() {}

    public static final class Builder<O, S> {
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder<O, S> add(Property<?>... props) { Collections.addAll(properties, props); return this; }
        /** Stand-in hook: the properties added, in order. */
        public List<Property<?>> properties() { return properties; }
    }
}
