// Stand-in for Minecraft's ClientLevel (plain host stand-in; see README): a client-side overworld.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() { super(Level.OVERWORLD, true); }
}
