// Stand-in for Sable's FreeConstraintConfiguration (plain host stand-in; see README).
package dev.ryanhcode.sable.api.physics.constraint.free;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * A free constraint between the world and a body: {@code worldPoint} is the goal in the world,
 * {@code plotPoint} the plot-space point on the body, {@code orientation} the goal orientation.
 */
public record FreeConstraintConfiguration(Vector3dc worldPoint, Vector3dc plotPoint, Quaterniondc orientation) {
}
