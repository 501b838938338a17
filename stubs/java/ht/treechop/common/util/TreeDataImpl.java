// Stand-in for TreeChop's TreeDataImpl (small working replacement; see README).
package ht.treechop.common.util;

import ht.treechop.api.TreeData;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class TreeDataImpl implements TreeData {
    private Set<BlockPos> logs = new HashSet<>();
    private Set<BlockPos> leaves = new HashSet<>();

    public TreeDataImpl(Level level) { }

    public static TreeDataImpl empty(Level level) { return new TreeDataImpl(level); }

    public void setLogBlocks(Set<BlockPos> logs) { this.logs = logs; }
    public void setLeaves(Set<BlockPos> leaves) { this.leaves = leaves; }
    @Override public Stream<BlockPos> streamLogs() { return logs.stream(); }
    @Override public Stream<BlockPos> streamLeaves() { return leaves.stream(); }
}
