// Stand-in for Sable's BoundingBox3ic (plain host stand-in; see README).
package dev.ryanhcode.sable.companion.math;

/** Read-only integer box, inclusive on both ends. */
public interface BoundingBox3ic {
    int minX();
    int minY();
    int minZ();
    int maxX();
    int maxY();
    int maxZ();
}
