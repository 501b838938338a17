// Stand-in for Sable's ServerSubLevel (plain host stand-in; see README).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;

/** A physics sub-level on the server: its plot, its pose (plot space to world), user data and mass. */
public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    private final ServerLevel level;
    private final LevelPlot plot;
    private final Pose3d pose = new Pose3d();
    private final MassTracker massTracker = new MassTracker(this);
    private CompoundTag userDataTag;
    private boolean removed;

    public ServerSubLevel(ServerLevel level, LevelPlot plot) {
        this.level = level;
        this.plot = plot;
    }

    public ServerLevel getLevel() { return level; }
    public LevelPlot getPlot() { return plot; }
    public boolean isRemoved() { return removed; }

    /** Stand-in hook: marks the sub-level removed (called by its container). */
    public void markRemoved() { removed = true; }

    /** The live pose, moved by the physics pipeline. */
    public Pose3d logicalPose() { return pose; }

    public CompoundTag getUserDataTag() { return userDataTag; }
    public void setUserDataTag(CompoundTag tag) { userDataTag = tag; }

    /** Mass of the plot's blocks, recomputed on every read. */
    public MassData getMassTracker() { return massTracker; }
    public MassTracker getSelfMassTracker() { return massTracker; }

    /** World-space box around the 8 corners of the plot box, placed by the pose. */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic b = plot.getBoundingBox();
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        Vector3d c = new Vector3d();
        for (int i = 0; i < 8; i++) {
            c.set((i & 1) == 0 ? b.minX() : b.maxX() + 1, (i & 2) == 0 ? b.minY() : b.maxY() + 1, (i & 4) == 0 ? b.minZ() : b.maxZ() + 1);
            pose.transformPosition(c);
            for (int a = 0; a < 3; a++) {
                lo[a] = Math.min(lo[a], c.get(a));
                hi[a] = Math.max(hi[a], c.get(a));
            }
        }
        return new BoundingBox3d(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
    }

    @Override
    public String toString() {
        return "ServerSubLevel{" + getUniqueId() + ", centre=" + plot.getCenterBlock() + ", removed=" + removed + "}";
    }
}
