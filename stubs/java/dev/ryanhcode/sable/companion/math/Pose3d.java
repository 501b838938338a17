// Stand-in for Sable's Pose3d (plain host stand-in; see README).
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A body pose: the plot-space point it turns about ({@code rotationPoint}), where that point is in
 * the world ({@code position}) and the body's orientation.
 */
public class Pose3d {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Pose3d() {
    }

    public Pose3d(Pose3d other) {
        set(other);
    }

    public Pose3d set(Pose3d other) {
        position.set(other.position);
        orientation.set(other.orientation);
        rotationPoint.set(other.rotationPoint);
        return this;
    }

    public Vector3d position() { return position; }
    public Quaterniond orientation() { return orientation; }
    public Vector3d rotationPoint() { return rotationPoint; }

    /** Plot space to world: {@code orientation * (src - rotationPoint) + position}; src may be dst. */
    public Vector3d transformPosition(Vector3dc src, Vector3d dst) {
        dst.set(src).sub(rotationPoint);
        orientation.transform(dst);
        return dst.add(position);
    }

    public Vector3d transformPosition(Vector3d v) {
        return transformPosition(v, v);
    }

    /** World to plot space (inverse of {@link #transformPosition(Vector3dc, Vector3d)}). */
    public Vector3d transformPositionInverse(Vector3dc src, Vector3d dst) {
        dst.set(src).sub(position);
        orientation.transformInverse(dst);
        return dst.add(rotationPoint);
    }

    @Override
    public String toString() {
        return "Pose3d{position=" + position + ", orientation=" + orientation + ", rotationPoint=" + rotationPoint + "}";
    }
}
