// Stand-in for Sable's MassTracker (plain host stand-in; see README).
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Mass of a sub-level's plot blocks (leaves 0.2, other see-through blocks such as plants none, anything else 1.0), read live. */
public class MassTracker implements MassData {
    private final ServerSubLevel subLevel;

    public MassTracker(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** Returns {mass, com x, com y, com z, inertia about the centre of mass}. */
    private double[] compute() {
        double m = 0, x = 0, y = 0, z = 0, sq = 0;
        BlockPos c = subLevel.getPlot().getCenterBlock(); // sums relative to the centre keep precision
        for (BlockPos p : subLevel.getPlot().blocks()) {
            BlockState s = subLevel.getLevel().getBlockState(p);
            double w = s.is(BlockTags.LEAVES) ? 0.2 : s.canOcclude() ? 1.0 : 0.0;
            double px = p.getX() - c.getX() + 0.5, py = p.getY() - c.getY() + 0.5, pz = p.getZ() - c.getZ() + 0.5;
            m += w;
            x += w * px; y += w * py; z += w * pz;
            sq += w * (px * px + py * py + pz * pz);
        }
        if (m <= 0) return new double[] {0, 0, 0, 0, 0};
        x /= m; y /= m; z /= m;
        // scalar inertia: 2/3 of the mean squared distance from the centre, plus each cube's own 1/6
        double spread = Math.max(0, sq - m * (x * x + y * y + z * z));
        return new double[] {m, x + c.getX(), y + c.getY(), z + c.getZ(), spread * 2.0 / 3.0 + m / 6.0};
    }

    @Override
    public boolean isInvalid() {
        return getMass() <= 0;
    }

    @Override
    public double getMass() {
        return compute()[0];
    }

    @Override
    public Vector3dc getCenterOfMass() {
        double[] c = compute();
        return c[0] > 0 ? new Vector3d(c[1], c[2], c[3]) : null;
    }

    /** Stand-in hook: scalar moment of inertia about the centre of mass (0 when empty). */
    public double getInertia() {
        return compute()[4];
    }
}
