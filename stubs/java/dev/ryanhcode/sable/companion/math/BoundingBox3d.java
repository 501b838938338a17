// Stand-in for Sable's BoundingBox3d (plain host stand-in; see README).
package dev.ryanhcode.sable.companion.math;

/** Mutable double box. */
public class BoundingBox3d implements BoundingBox3dc {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }

    /** The space covered by the blocks of an inclusive block box. */
    public BoundingBox3d(BoundingBox3ic b) {
        this(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
    }

    /** Grows every side by the given amounts, in place. */
    public BoundingBox3d expand(double dx, double dy, double dz) {
        minX -= dx; minY -= dy; minZ -= dz;
        maxX += dx; maxY += dy; maxZ += dz;
        return this;
    }

    @Override public double minX() { return minX; }
    @Override public double minY() { return minY; }
    @Override public double minZ() { return minZ; }
    @Override public double maxX() { return maxX; }
    @Override public double maxY() { return maxY; }
    @Override public double maxZ() { return maxZ; }
}
