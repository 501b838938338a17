/*
 * Mod entry point that wires the tree-physics features together at construction. It first touches
 * the config holder. It then registers each handler class on the NeoForge game bus and hooks two
 * Sable physics-tick callbacks. Last, it initializes the optional compatibility modules.
 */
package com.syravo.sable;

import com.syravo.sable.config.SableConfigHolder;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.platform.SableEventPlatform;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(SyraVoSable.MODID)
public class SyraVoSable {

    public static final String MODID = "draggeds_treechopper";

    /** User-data key marking a sub-level as one of this mod's tree physics clusters. */
    public static final String TREE_CLUSTER_USERDATA = MODID + ":tree_physics_cluster";

    public static final Logger LOGGER = LogUtils.getLogger();

    public SyraVoSable(final IEventBus modEventBus, final ModContainer modContainer) {
        SableConfigHolder.INSTANCE.enabled();

        // Passing a Class object subscribes only that class's static @SubscribeEvent methods, so
        // these handlers keep their state in static fields.
        NeoForge.EVENT_BUS.register(TreePhysicsEventHandler.class);
        NeoForge.EVENT_BUS.register(PlayerPlacedLogTracker.class);
        NeoForge.EVENT_BUS.register(TreeAssemblyRuntimeHandler.class);
        NeoForge.EVENT_BUS.register(TreeAssemblyPendingDropQueue.class);
        NeoForge.EVENT_BUS.register(TreeAssemblyDragManager.class);
        NeoForge.EVENT_BUS.register(TreeAssemblyVoxelBreakQueue.class);
        NeoForge.EVENT_BUS.register(CreateSawmillTreeBridge.class);
        // Sable physics-tick hooks.
        SableEventPlatform.INSTANCE.onPhysicsTick(TreeAssemblyDragManager::onSablePhysicsTick);
        // This callback runs after each Sable physics step, while the drag callback is tied to the
        // step itself.
        SableEventPlatform.INSTANCE.onPostPhysicsTick(TreeLeafContactBreaker::onSablePostPhysicsTick);

        // Optional integration modules.
        ModCompat.ensureInitialized();
        TreeChopCompat.registerOnGameBus();
    }
}
