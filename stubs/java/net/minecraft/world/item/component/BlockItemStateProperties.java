// Stand-in for Minecraft's BlockItemStateProperties (plain host stand-in; see README).
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    /** A copy that also holds the state's value of that property, by name. */
    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, BlockState state) {
        Map<String, String> m = new LinkedHashMap<>(properties);
        m.put(property.getName(), property.getName(state.getValue(property)));
        return new BlockItemStateProperties(Map.copyOf(m));
    }
}
