// Stand-in for Immersive Weathering's mod class (names reached by reflection; see README): registers a leaf pile
// for every leaves block.
package com.ordana.immersive_weathering;

import com.ordana.immersive_weathering.blocks.LeafPileBlock;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.LeavesBlock;
import net.neoforged.fml.common.Mod;

@Mod("immersive_weathering")
public class ImmersiveWeathering {
    private static boolean registered;

    /** immersive_weathering:[species]_leaf_pile for each registered [ns]:[species]_leaves leaves block. */
    public ImmersiveWeathering() {
        synchronized (ImmersiveWeathering.class) {
            if (registered) return;
            registered = true;
        }
        for (ResourceLocation id : List.copyOf(BuiltInRegistries.BLOCK.keySet()))
            if (id.getPath().endsWith("_leaves") && BuiltInRegistries.BLOCK.get(id) instanceof LeavesBlock)
                BuiltInRegistries.BLOCK.register(pileId(id), new LeafPileBlock());
    }

    /** The leaf pile id for a leaves block id. */
    public static ResourceLocation pileId(ResourceLocation leaves) {
        String path = leaves.getPath();
        return ResourceLocation.fromNamespaceAndPath("immersive_weathering", path.substring(0, path.length() - 7) + "_leaf_pile");
    }
}
