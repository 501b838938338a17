// Stand-in for Sable's MassData (plain host stand-in; see README).
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Vector3dc;

/** Mass properties of a body. */
public interface MassData {
    /** True when there is no mass (an empty plot). */
    boolean isInvalid();

    double getMass();

    /** Plot-space centre of mass, or null when there is no mass. */
    Vector3dc getCenterOfMass();
}
