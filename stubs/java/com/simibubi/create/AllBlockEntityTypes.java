// Stand-in for Create's AllBlockEntityTypes (names reached by reflection; see README).
package com.simibubi.create;

import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AllBlockEntityTypes {
    private AllBlockEntityTypes() {}

    /** Empty until the Create mod class is constructed. */
    public static final Entry<BlockEntityType<SawBlockEntity>> MECHANICAL_SAW = new Entry<>();

    /** A registered entry (public, so its get() can be called by reflection). */
    public static final class Entry<T> {
        private volatile T value;

        public T get() { return value; }
        void set(T value) { this.value = value; }
    }
}
