/*
 * Spawns an Immersive Weathering falling leaf-pile entity in place of a broken leaf, reaching that
 * mod only through reflection so it stays optional. ensureReflection resolves the pile-lookup
 * helper, the entity's static fall method and the pile block's LAYERS and AGE properties once,
 * under a class lock, and caches them in static fields gated by reflectTried and reflectOk.
 * tryConsumeLeafAsFallingPile calls it first, maps the leaf state to a pile block, picks a layer
 * count and age, then invokes fall. A failure at any stage is logged or skipped and reported as
 * false.
 */
package com.syravo.sable;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.ModList;

/**
 * When Immersive Weathering is present, spawns its {@code FallingLayerEntity} leaf-pile entities for leaves,
 * looked up through reflection.
 */
public final class ImmersiveWeatheringTreeCompat {

    static final String MOD_ID = "immersive_weathering";

    private static final String WEATHERING_HELPER = "com.ordana.immersive_weathering.util.WeatheringHelper";
    private static final String FALLING_LAYER_ENTITY = "com.ordana.immersive_weathering.entities.FallingLayerEntity";
    private static final String LEAF_PILE_BLOCK = "com.ordana.immersive_weathering.blocks.LeafPileBlock";

    /**
     * reflectTried is set before any lookup, so an absent mod or a failed lookup is never retried;
     * reflectOk becomes true only once all four handles resolved. The plain statics below are
     * written inside the lock before the volatile write to reflectOk, so a thread that reads
     * reflectOk as true also sees them.
     */
    private static volatile boolean reflectTried;
    private static volatile boolean reflectOk;
    private static Method getFallenLeafPile;
    private static Method fallingLayerFall;
    private static IntegerProperty leafPileLayersProp;
    private static IntegerProperty leafPileAgeProp;

    /**
     * Caps debug lines per block id; the counter keeps rising past the cap but nothing more is
     * logged.
     */
    private static final int UNMAPPED_LEAF_DEBUG_MAX_PER_BLOCK_ID = 4;
    private static final ConcurrentHashMap<String, AtomicInteger> unmappedLeafDebugCounts = new ConcurrentHashMap<>();

    private ImmersiveWeatheringTreeCompat() {
    }

    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    private static void ensureReflection() {
        // Double-checked locking: the volatile read skips the lock after the first attempt, and
        // the second check stops two racing threads from both running the lookups.
        if (reflectTried) {
            return;
        }
        synchronized (ImmersiveWeatheringTreeCompat.class) {
            if (reflectTried) {
                return;
            }
            // Set before the isLoaded check, so with the mod absent later calls return at once
            // without querying ModList again.
            reflectTried = true;
            if (!isLoaded()) {
                return;
            }
            try {
                Class<?> helperClass = Class.forName(WEATHERING_HELPER);
                getFallenLeafPile = helperClass.getMethod("getFallenLeafPile", BlockState.class);
                Class<?> fallingClass = Class.forName(FALLING_LAYER_ENTITY);
                fallingLayerFall = fallingClass.getMethod("fall", Level.class, BlockPos.class, BlockState.class);
                Class<?> leafPileClass = Class.forName(LEAF_PILE_BLOCK);
                // get(null) reads static fields; a value that is not an IntegerProperty throws
                // ClassCastException, which the catch below handles.
                leafPileLayersProp = (IntegerProperty) leafPileClass.getField("LAYERS").get(null);
                leafPileAgeProp = (IntegerProperty) leafPileClass.getField("AGE").get(null);
                reflectOk = true;
            } catch (Throwable t) {
                SyraVoSable.LOGGER.warn(
                    "Immersive Weathering present but leaf-pile reflection failed: {}", t.toString());
            }
        }
    }

    /**
     * Logs, a few times per block id, that {@code WeatheringHelper#getFallenLeafPile} has no entry for
     * this leaf {@link BlockState}.
     */
    private static void logUnmappedFallenLeafPile(BlockState leafState) {
        if (!TreePhysicsDebug.isAssembly()) {
            return;
        }
        String id = leafState.getBlockHolder().getRegisteredName();
        AtomicInteger c = unmappedLeafDebugCounts.computeIfAbsent(id, k -> new AtomicInteger());
        // getAndIncrement returns the previous count, so calls 0 to 3 for a block id log and the
        // fifth call onward stays silent.
        int n = c.getAndIncrement();
        if (n >= UNMAPPED_LEAF_DEBUG_MAX_PER_BLOCK_ID) {
            return;
        }
        SyraVoSable.LOGGER.info(
            "[treephysics:assembly] Immersive Weathering: getFallenLeafPile empty for {} (IW has no falling-pile mapping for this BlockState; reflectionOk={}). "
                + "If package drift breaks integration, check WeatheringHelper class/package vs your IW version.",
            id,
            reflectOk);
    }

    /**
     * @return whether the leaf was handed to Immersive Weathering as a falling pile.
     */
    public static boolean tryConsumeLeafAsFallingPile(
        ServerLevel level, BlockPos pos, BlockState leafState, RandomSource random) {
        // Checked before ensureReflection, so with the option off the mod's classes are never
        // looked up.
        if (!TreePhysicsConfig.USE_IMMERSIVE_WEATHERING_LEAF_PILES.get()) {
            return false;
        }
        ensureReflection();
        if (!reflectOk) {
            if (TreePhysicsDebug.isAssembly()) {
                TreePhysicsDebug.assembly("IW pile skipped: reflection unavailable (isLoaded={} reflectTried={})",
                    isLoaded(), reflectTried);
            }
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            Optional<Block> opt = (Optional<Block>) getFallenLeafPile.invoke(null, leafState);
            // A null result is treated the same as an empty Optional.
            if (opt == null || opt.isEmpty()) {
                logUnmappedFallenLeafPile(leafState);
                return false;
            }
            Block pileBlock = opt.get();
            BlockState pileState = pileBlock.defaultBlockState();

            // Layers are drawn from [max(1, min), min(5, max)] of the allowed values; for values
            // 1..8 that is a random 1 to 5 inclusive. If that range is empty, for example with
            // values 6..8 giving lo 6 and hi 5, the smallest allowed value, 6, is used.
            if (leafPileLayersProp != null && pileState.hasProperty(leafPileLayersProp)) {
                Collection<Integer> layerValues = leafPileLayersProp.getPossibleValues();
                int min = layerValues.stream().min(Integer::compare).orElse(1);
                int max = layerValues.stream().max(Integer::compare).orElse(8);
                int hi = Math.min(5, max);
                int lo = Math.max(1, min);
                int layers = lo > hi
                    ? min
                    : Mth.randomBetweenInclusive(random, lo, hi);
                pileState = pileState.setValue(leafPileLayersProp, layers);
            }
            if (leafPileAgeProp != null && pileState.hasProperty(leafPileAgeProp)) {
                Collection<Integer> ages = leafPileAgeProp.getPossibleValues();
                // Age 1 is used when allowed, otherwise the smallest allowed age.
                int age = ages.contains(1) ? 1 : ages.stream().min(Integer::compare).orElse(1);
                pileState = pileState.setValue(leafPileAgeProp, age);
            }

            // fall is static, hence the null receiver; its result feeds only the debug line, and
            // true is returned whether or not it is null.
            Object spawned = fallingLayerFall.invoke(null, level, pos, pileState);
            if (TreePhysicsDebug.isAssembly()) {
                TreePhysicsDebug.assembly("IW pile spawned at {} from {} -> {} spawned={}",
                    pos, leafState.getBlockHolder().getRegisteredName(),
                    pileState.getBlockHolder().getRegisteredName(), spawned != null);
            }
            return true;
        } catch (Throwable t) {
            SyraVoSable.LOGGER.warn("Immersive Weathering falling leaf pile failed at {}: {}", pos, t.toString());
            return false;
        }
    }

}
