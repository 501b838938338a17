// Stand-in for Minecraft's BaseFireBlock (plain host stand-in; see README).
package net.minecraft.world.level.block;

public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) { super(properties); }
}
