// Stand-in for Sable's PhysicsPipeline (plain host stand-in; see README).
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Plain rigid-body physics of one level: each body has a linear and an angular velocity; a step
 * applies the free constraints, moves every pose by its velocities and damps them. No gravity and
 * no collision.
 */
public class PhysicsPipeline {
    /** Velocity kept per step (0.05 s), so a kicked body comes to rest. */
    public static final double DAMPING = 0.9;

    private final Map<ServerSubLevel, RigidBodyHandle> bodies = new LinkedHashMap<>();
    private final List<FreeConstraintHandle> constraints = new ArrayList<>();

    /** Stand-in hook: creates the body of a sub-level. */
    public RigidBodyHandle add(ServerSubLevel subLevel) {
        return bodies.computeIfAbsent(subLevel, s -> new RigidBodyHandle(this, s));
    }

    /** Stand-in hook: the body of a sub-level, or null. */
    public RigidBodyHandle handle(ServerSubLevel subLevel) {
        return bodies.get(subLevel);
    }

    public void remove(ServerSubLevel subLevel) {
        bodies.remove(subLevel);
    }

    /** Bodies never sleep here, so there is nothing to wake. */
    public void wakeUp(ServerSubLevel subLevel) {
    }

    /** Applies a world-space impulse at a world-space point: dv = J/m, dw = (r x J)/I. */
    public void applyImpulse(PhysicsPipelineBody body, Vector3dc point, Vector3dc impulse) {
        RigidBodyHandle h = body instanceof ServerSubLevel sl ? bodies.get(sl) : null;
        if (h == null) return;
        double m = h.subLevel.getSelfMassTracker().getMass();
        if (m <= 0) return;
        Vector3d r = new Vector3d(point).sub(h.subLevel.logicalPose().position());
        h.linearVelocity.fma(1.0 / m, impulse);
        h.angularVelocity.fma(1.0 / h.subLevel.getSelfMassTracker().getInertia(), r.cross(impulse));
    }

    public void addLinearAndAngularVelocity(ServerSubLevel subLevel, Vector3dc linear, Vector3dc angular) {
        RigidBodyHandle h = bodies.get(subLevel);
        if (h == null) return;
        h.linearVelocity.add(linear);
        h.angularVelocity.add(angular);
    }

    public void resetVelocity(ServerSubLevel subLevel) {
        RigidBodyHandle h = bodies.get(subLevel);
        if (h == null) return;
        h.linearVelocity.zero();
        h.angularVelocity.zero();
    }

    public void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
    }

    public void readPose(ServerSubLevel subLevel, Pose3d out) {
        out.set(subLevel.logicalPose());
    }

    /** Adds a free constraint; only constraints to the world ({@code other == null}) are simulated. */
    public FreeConstraintHandle addConstraint(ServerSubLevel other, ServerSubLevel subLevel, FreeConstraintConfiguration config) {
        RigidBodyHandle h = bodies.get(subLevel);
        if (h == null) return null;
        FreeConstraintHandle c = new FreeConstraintHandle(constraints, h, config);
        constraints.add(c);
        return c;
    }

    /** Stand-in hook: one physics step of dt seconds. */
    public void step(double dt) {
        bodies.keySet().removeIf(ServerSubLevel::isRemoved);
        for (FreeConstraintHandle c : List.copyOf(constraints)) c.apply(dt);
        for (RigidBodyHandle h : bodies.values()) {
            Pose3d pose = h.subLevel.logicalPose();
            pose.position().fma(dt, h.linearVelocity);
            double w = h.angularVelocity.length();
            if (w > 0) {
                Vector3d axis = h.angularVelocity;
                pose.orientation().premul(new Quaterniond().fromAxisAngleRad(axis.x / w, axis.y / w, axis.z / w, w * dt)).normalize();
            }
            h.linearVelocity.mul(DAMPING);
            h.angularVelocity.mul(DAMPING);
            if (h.linearVelocity.lengthSquared() < 1e-4) h.linearVelocity.zero();
            if (h.angularVelocity.lengthSquared() < 1e-4) h.angularVelocity.zero();
        }
    }
}
