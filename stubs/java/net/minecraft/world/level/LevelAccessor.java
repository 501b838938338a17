// Stand-in for Minecraft's LevelAccessor (plain host stand-in; see README).
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();
}
