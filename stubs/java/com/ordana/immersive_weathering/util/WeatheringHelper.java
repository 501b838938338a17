// Stand-in for Immersive Weathering's WeatheringHelper (names reached by reflection; see README).
package com.ordana.immersive_weathering.util;

import com.ordana.immersive_weathering.ImmersiveWeathering;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class WeatheringHelper {
    private WeatheringHelper() {}

    /** The leaf pile registered for this leaves block, if any. */
    public static Optional<Block> getFallenLeafPile(BlockState leaves) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(leaves.getBlock());
        if (id == null || !id.getPath().endsWith("_leaves")) return Optional.empty();
        return Optional.ofNullable(BuiltInRegistries.BLOCK.get(ImmersiveWeathering.pileId(id)));
    }
}
