// Stand-in for Sable's RigidBodyHandle (plain host stand-in; see README).
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import org.joml.Vector3d;

/** A body in the physics pipeline: its world-frame linear (blocks/s) and angular (rad/s) velocity. */
public class RigidBodyHandle {
    public final PhysicsPipeline pipeline;
    public final ServerSubLevel subLevel;
    public final Vector3d linearVelocity = new Vector3d();
    public final Vector3d angularVelocity = new Vector3d();

    public RigidBodyHandle(PhysicsPipeline pipeline, ServerSubLevel subLevel) {
        this.pipeline = pipeline;
        this.subLevel = subLevel;
    }

    /** The body of a sub-level, or null when it is removed or has no body. */
    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        if (subLevel == null || subLevel.isRemoved()) return null;
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(subLevel.getLevel());
        return system == null ? null : system.getPipeline().handle(subLevel);
    }

    public boolean isValid() {
        return !subLevel.isRemoved() && pipeline.handle(subLevel) == this;
    }

    public Vector3d getLinearVelocity(Vector3d out) {
        return out.set(linearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d out) {
        return out.set(angularVelocity);
    }
}
