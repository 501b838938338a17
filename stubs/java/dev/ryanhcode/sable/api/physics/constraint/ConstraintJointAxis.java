// Stand-in for Sable's ConstraintJointAxis (plain host stand-in; see README).
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.List;

/** The six motor axes of a constraint; {@link #LINEAR} and {@link #ANGULAR} group them. */
public enum ConstraintJointAxis {
    LINEAR_X, LINEAR_Y, LINEAR_Z, ANGULAR_X, ANGULAR_Y, ANGULAR_Z;

    public static final List<ConstraintJointAxis> LINEAR = List.of(LINEAR_X, LINEAR_Y, LINEAR_Z);
    public static final List<ConstraintJointAxis> ANGULAR = List.of(ANGULAR_X, ANGULAR_Y, ANGULAR_Z);
}
