// Stand-in for Sable's main class and its HELPER (plain host stand-in; see README).
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    /** Look-ups between world positions and sub-levels. */
    public static final class Helper {
        private Helper() {
        }

        /** The sub-level whose plot area holds the position, or null. */
        public SubLevel getContaining(ServerLevel level, BlockPos pos) {
            for (ServerSubLevel sl : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (sl.getPlot().contains(pos.getX(), pos.getZ())) return sl;
            }
            return null;
        }

        /**
         * Calls back with each sub-level whose body has a block at the world point (mapped into its
         * plot through the inverse pose) and that block's plot-local position; returns the first
         * non-null answer. With {@code includeWorld} the level itself (null sub-level, world block
         * position) is asked first.
         */
        public <T> T runIncludingSubLevels(ServerLevel level, Vec3 worldPoint, boolean includeWorld, Object unused,
                                           BiFunction<SubLevel, BlockPos, T> callback) {
            if (includeWorld) {
                T r = callback.apply(null, BlockPos.containing(worldPoint.x, worldPoint.y, worldPoint.z));
                if (r != null) return r;
            }
            Vector3d p = new Vector3d();
            for (ServerSubLevel sl : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                sl.logicalPose().transformPositionInverse(p.set(worldPoint.x, worldPoint.y, worldPoint.z), p);
                BlockPos cell = BlockPos.containing(p.x, p.y, p.z);
                if (!sl.getPlot().blocks().contains(cell)) continue;
                BlockPos c = sl.getPlot().getCenterBlock();
                T r = callback.apply(sl, new BlockPos(cell.getX() - c.getX(), cell.getY() - c.getY(), cell.getZ() - c.getZ()));
                if (r != null) return r;
            }
            return null;
        }
    }
}
