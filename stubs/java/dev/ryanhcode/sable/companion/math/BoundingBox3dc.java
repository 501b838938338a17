// Stand-in for Sable's BoundingBox3dc (plain host stand-in; see README).
package dev.ryanhcode.sable.companion.math;

/** Read-only double box. */
public interface BoundingBox3dc {
    double minX();
    double minY();
    double minZ();
    double maxX();
    double maxY();
    double maxZ();

    /** True when the open interiors overlap on every axis. */
    default boolean intersects(BoundingBox3dc o) {
        return minX() < o.maxX() && maxX() > o.minX()
                && minY() < o.maxY() && maxY() > o.minY()
                && minZ() < o.maxZ() && maxZ() > o.minZ();
    }
}
