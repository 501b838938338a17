// Stand-in for Minecraft's BlockBehaviour (plain host stand-in; see README): the block settings.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /**
     * These Properties hold only these flags and a sound, while Minecraft's also hold strength,
     * friction and more.
     */
    public static class Properties {
        public boolean replaceable, noOcclusion, air, noLoot;
        public SoundType sound = SoundType.STONE;

        public static Properties of() { return new Properties(); }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties noOcclusion() { noOcclusion = true; return this; }
        public Properties air() { air = true; return this; }
        public Properties noLootTable() { noLoot = true; return this; }
        public Properties sound(SoundType s) { sound = s; return this; }
    }
}
