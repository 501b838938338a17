// Stand-in for Sable's FreeConstraintHandle (plain host stand-in; see README).
package dev.ryanhcode.sable.api.physics.constraint.free;

import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.Pose3d;
import java.util.EnumMap;
import java.util.List;
import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A live free constraint holding a body point to a world goal. Each motor axis is a spring
 * (stiffness x offset) and damper (damping x velocity), its force capped by maxForce when asked.
 */
public class FreeConstraintHandle {
    private final List<FreeConstraintHandle> owner;
    private final RigidBodyHandle body;
    private final FreeConstraintConfiguration config;
    /** axis -> {target, stiffness, damping, force cap}. */
    private final EnumMap<ConstraintJointAxis, double[]> motors = new EnumMap<>(ConstraintJointAxis.class);

    public FreeConstraintHandle(List<FreeConstraintHandle> owner, RigidBodyHandle body, FreeConstraintConfiguration config) {
        this.owner = owner;
        this.body = body;
        this.config = config;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean useMaxForce, double maxForce) {
        motors.put(axis, new double[] {target, stiffness, damping, useMaxForce ? maxForce : Double.POSITIVE_INFINITY});
    }

    /** Stand-in hook: adds one step (dt seconds) of the motors' forces to the body's velocities. */
    public void apply(double dt) {
        if (!body.isValid()) {
            remove();
            return;
        }
        MassTracker mt = body.subLevel.getSelfMassTracker();
        double m = mt.getMass(), inertia = mt.getInertia();
        if (m <= 0) return;
        Pose3d pose = body.subLevel.logicalPose();
        Vector3d p = pose.transformPosition(config.plotPoint(), new Vector3d());
        Vector3d r = p.sub(pose.position(), new Vector3d());
        Vector3d pointVelocity = body.angularVelocity.cross(r, new Vector3d()).add(body.linearVelocity);
        Vector3d offset = p.sub(config.worldPoint(), new Vector3d());
        // rotation vector from the goal orientation to the current one
        AxisAngle4d aa = new AxisAngle4d(pose.orientation().mul(new Quaterniond(config.orientation()).conjugate(), new Quaterniond()));
        double angle = aa.angle > Math.PI ? aa.angle - 2 * Math.PI : aa.angle;
        Vector3d turn = new Vector3d(aa.x, aa.y, aa.z).mul(angle);
        Vector3d force = new Vector3d(), torque = new Vector3d();
        for (int i = 0; i < 3; i++) {
            force.setComponent(i, motor(ConstraintJointAxis.LINEAR.get(i), offset.get(i), pointVelocity.get(i), m, dt));
            torque.setComponent(i, motor(ConstraintJointAxis.ANGULAR.get(i), turn.get(i), body.angularVelocity.get(i), inertia, dt));
        }
        body.linearVelocity.fma(dt / m, force);
        body.angularVelocity.fma(dt / inertia, r.cross(force).add(torque));
    }

    private double motor(ConstraintJointAxis axis, double error, double velocity, double inertia, double dt) {
        double[] mo = motors.get(axis);
        if (mo == null) return 0;
        // gains per unit inertia, capped so one explicit step cannot overshoot
        double k = Math.min(mo[1] / inertia, 0.2 / (dt * dt)), c = Math.min(mo[2] / inertia, 0.5 / dt);
        double f = -(k * (error - mo[0]) + c * velocity) * inertia;
        return Math.max(-mo[3], Math.min(mo[3], f));
    }
}
