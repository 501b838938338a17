// Stand-in for Minecraft's LevelEvent (plain host stand-in; see README): the level-event id the mod sends.
package net.minecraft.world.level.block;

public class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;
}
