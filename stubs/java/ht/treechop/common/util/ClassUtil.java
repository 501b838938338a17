// Stand-in for TreeChop's ClassUtil (small working replacement; see README): a block's choppable behaviour.
package ht.treechop.common.util;

import ht.treechop.api.IChoppableBlock;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;

public final class ClassUtil {
    /** What a plain log (one in #minecraft:logs) does: full width, full support. */
    private static final IChoppableBlock PLAIN_LOG = new IChoppableBlock() {};

    private ClassUtil() {}

    /** The block itself if it is choppable (the chopped log), the plain-log behaviour for logs, else null. */
    public static IChoppableBlock getChoppableBlockUnchecked(Block block) {
        if (block instanceof IChoppableBlock c) return c;
        return block.defaultBlockState().is(BlockTags.LOGS) ? PLAIN_LOG : null;
    }

    public static IChoppableBlock getCylinderBlock(Block block) { return getChoppableBlockUnchecked(block); }
    public static IChoppableBlock getFellableBlock(Block block) { return getChoppableBlockUnchecked(block); }
}
