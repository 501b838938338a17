// Stand-in for TreeChop's FellData (small working replacement; see README): the tree to fell and whether leaves break.
package ht.treechop.api;

public class FellData {
    private final TreeData tree;
    private final boolean breakLeaves;

    public FellData(TreeData tree, boolean breakLeaves) {
        this.tree = tree;
        this.breakLeaves = breakLeaves;
    }

    public TreeData getTree() { return tree; }
    public boolean getBreakLeaves() { return breakLeaves; }
}
