// Stand-in for Minecraft's SoundType (plain host stand-in; see README).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType EMPTY = of("intentionally_empty", 1f, 1f), WOOD = of("wood", 1f, 1f),
            GRASS = of("grass", 1f, 1f), STONE = of("stone", 1f, 1f), GRAVEL = of("gravel", 1f, 1f),
            SNOW = of("snow", 1f, 1f), POWDER_SNOW = of("powder_snow", 1f, 1f), VINE = of("vine", 1f, 1f),
            WOOL = of("wool", 1f, 1f);

    private final float volume, pitch;
    /**
     * Only a break sound, whereas Minecraft's SoundType also holds step, place, hit and fall
     * sounds.
     */
    private final SoundEvent breakSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound) { this.volume = volume; this.pitch = pitch; this.breakSound = breakSound; }

    private static SoundType of(String name, float volume, float pitch) {
        return new SoundType(volume, pitch, SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + ".break")));
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
}
