// Stand-in for Sable's ServerboundPunchSubLevelPacket (plain host stand-in; see README).
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A player punched a sub-level at a world point, in a direction. */
public class ServerboundPunchSubLevelPacket {
    /** Impulse of a punch, along its direction. */
    public static final double PUNCH_IMPULSE = 10.0;

    private final UUID subLevelId;
    private final Vector3dc worldPoint;
    private final Vector3dc direction;

    public ServerboundPunchSubLevelPacket(UUID subLevelId, Vector3dc worldPoint, Vector3dc direction) {
        this.subLevelId = subLevelId;
        this.worldPoint = worldPoint;
        this.direction = direction;
    }

    /** Applies the punch impulse to the sub-level: {@code applyImpulse(body, world point, impulse)}. */
    public void handle(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        for (ServerSubLevel sl : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (!sl.getUniqueId().equals(subLevelId)) continue;
            Vector3d impulse = new Vector3d(direction).normalize(PUNCH_IMPULSE);
            SubLevelPhysicsSystem.get(level).getPipeline().applyImpulse(sl, worldPoint, impulse);
        }
    }
}
