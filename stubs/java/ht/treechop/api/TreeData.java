// Stand-in for TreeChop's TreeData (small working replacement; see README): a tree's log and leaves positions.
package ht.treechop.api;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;

public interface TreeData {
    Stream<BlockPos> streamLogs();
    Stream<BlockPos> streamLeaves();
}
