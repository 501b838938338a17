package com.syravo.sable;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Tracks Create's mechanical saws and schedules a harvest through
 * {@link TreeAssemblyVoxelBreakQueue} for any tree cluster that has a
 * tree-material voxel inside a saw's cut box.
 *
 * <p>The cut box is a cube centred on the block in front of the saw
 * ({@code sawPos + facing}), with half-extent
 * {@link TreePhysicsConfig#CREATE_SAWMILL_CONTACT_RADIUS}.</p>
 */
public final class CreateSawmillTreeBridge {

    private CreateSawmillTreeBridge() {}

    private static final net.minecraft.resources.ResourceLocation SAW_BE_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("create", "mechanical_saw");

    private static volatile boolean inited = false;
    private static volatile boolean createPresent = false;
    private static volatile net.minecraft.world.level.block.entity.BlockEntityType<?> sawType = null;

    /** Assemblies already scheduled for harvest by a saw, so each is scheduled once. */
    private static final java.util.Set<UUID> SCHEDULED = new java.util.HashSet<>();

    /** Tick counter for the configurable scan interval. */
    private static int tickCounter = 0;

    /**
     * Tracked saw positions per dimension, populated by:
     *
     * <ul>
     *   <li>{@link #onServerStarted} — saws in chunks loaded at startup.</li>
     *   <li>{@link #onChunkLoad} — saws in newly loaded chunks.</li>
     *   <li>{@link #onBlockPlace} / {@link #onBlockBreak} — saws placed or
     *       broken while running.</li>
     * </ul>
     *
     * <p>The scan iterates this set instead of every loaded block entity in
     * the level.</p>
     */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
            java.util.Set<BlockPos>> SAW_POSITIONS = new java.util.HashMap<>();

    /** {@code create:mechanical_saw} block id. */
    private static final net.minecraft.resources.ResourceLocation SAW_BLOCK_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "create", "mechanical_saw");

    private static synchronized void init() {
        if (inited) return;
        inited = true;
        try {
            net.minecraft.core.Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> reg =
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE;
            int createBEs = 0;
            for (var key : reg.keySet()) {
                if ("create".equals(key.getNamespace())) createBEs++;
            }
            SyraVoSable.LOGGER.info("[treephysics:create] init: total BE types registered={} create-namespace={}",
                    reg.size(), createBEs);

            // Try the candidate ids in order.
            String[] candidates = { "mechanical_saw", "saw", "sawmill" };
            for (String c : candidates) {
                var rl = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("create", c);
                if (reg.containsKey(rl)) {
                    var t = reg.get(rl);
                    if (t != null) {
                        sawType = t;
                        createPresent = true;
                        SyraVoSable.LOGGER.info(
                                "[treephysics:create] sawmill bridge ENABLED (resolved id={})", rl);
                        return;
                    }
                }
            }
            // Fallback: if SawBlockEntity is on the classpath, resolve the
            // type through Create's AllBlockEntityTypes by reflection.
            try {
                Class<?> sawBeCls = Class.forName("com.simibubi.create.content.kinetics.saw.SawBlockEntity");
                for (var entry : reg.entrySet()) {
                    var rl = entry.getKey().location();
                    if (!"create".equals(rl.getNamespace())) continue;
                    var value = entry.getValue();
                }
                try {
                    Class<?> allBe = Class.forName("com.simibubi.create.AllBlockEntityTypes");
                    java.lang.reflect.Field f = allBe.getField("MECHANICAL_SAW");
                    Object entry = f.get(null);
                    if (entry != null) {
                        java.lang.reflect.Method getM = entry.getClass().getMethod("get");
                        Object beType = getM.invoke(entry);
                        if (beType instanceof net.minecraft.world.level.block.entity.BlockEntityType<?> bet) {
                            sawType = bet;
                            createPresent = true;
                            SyraVoSable.LOGGER.info(
                                    "[treephysics:create] sawmill bridge ENABLED via AllBlockEntityTypes.MECHANICAL_SAW");
                            return;
                        }
                    }
                } catch (Throwable t) {
                    SyraVoSable.LOGGER.info(
                            "[treephysics:create] AllBlockEntityTypes.MECHANICAL_SAW lookup failed: {}",
                            t.toString());
                }
                SyraVoSable.LOGGER.warn(
                        "[treephysics:create] saw block-entity type could NOT be resolved by id or by " +
                        "AllBlockEntityTypes — sawmill bridge disabled. " +
                        "SawBlockEntity class present={}", (sawBeCls != null));
            } catch (Throwable t) {
                SyraVoSable.LOGGER.info(
                        "[treephysics:create] SawBlockEntity class not on classpath — Create absent. err={}",
                        t.toString());
            }
        } catch (Throwable t) {
            SyraVoSable.LOGGER.warn(
                    "[treephysics:create] sawmill bridge init threw — disabled. err={}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent event) {
        init();
        if (!createPresent) {
            SyraVoSable.LOGGER.info("[treephysics:create] ServerStarted: Create absent, bridge stays disabled");
            return;
        }
        // Pre-populate the tracked set from the chunks already loaded in
        // each dimension.
        int total = 0;
        for (ServerLevel sl : event.getServer().getAllLevels()) {
            int count = scanLoadedChunksForSaws(sl);
            total += count;
            SyraVoSable.LOGGER.info(
                    "[treephysics:create] ServerStarted: scanned dim={} for existing saws (found {})",
                    sl.dimension().location(), count);
        }
        SyraVoSable.LOGGER.info(
                "[treephysics:create] ServerStarted scan total saws tracked: {}", total);
    }

    /**
     * Walk every ticking chunk in {@code sl} and add any matching saw block
     * entities. {@code ChunkMap.getChunks()} is called by reflection; on
     * failure the scan is skipped and chunk-load events fill the set.
     */
    private static int scanLoadedChunksForSaws(ServerLevel sl) {
        int count = 0;
        try {
            var chunkMap = sl.getChunkSource().chunkMap;
            java.lang.reflect.Method getChunksMethod =
                    chunkMap.getClass().getMethod("getChunks");
            getChunksMethod.setAccessible(true);
            @SuppressWarnings("unchecked")
            Iterable<net.minecraft.server.level.ChunkHolder> holders =
                    (Iterable<net.minecraft.server.level.ChunkHolder>) getChunksMethod.invoke(chunkMap);
            for (var chunkHolder : holders) {
                var chunk = chunkHolder.getTickingChunk();
                if (chunk == null) continue;
                for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                    var be = sl.getBlockEntity(pos);
                    if (be != null && be.getType() == sawType) {
                        SAW_POSITIONS.computeIfAbsent(
                                sl.dimension(), k -> new java.util.HashSet<>()).add(pos.immutable());
                        count++;
                    }
                }
            }
        } catch (Throwable t) {
            SyraVoSable.LOGGER.info(
                    "[treephysics:create] startup chunk scan failed ({}), waiting on ChunkEvent.Load",
                    t.toString());
        }
        return count;
    }

    @SubscribeEvent
    public static void onChunkLoad(net.neoforged.neoforge.event.level.ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        // Chunks can load before ServerStarted, so resolve the saw type lazily.
        if (sawType == null) {
            init();
        }
        if (sawType == null) return;
        try {
            for (BlockPos pos :
                    event.getChunk().getBlockEntitiesPos()) {
                var be = sl.getBlockEntity(pos);
                if (be != null && be.getType() == sawType) {
                    SAW_POSITIONS.computeIfAbsent(
                            sl.dimension(), k -> new java.util.HashSet<>()).add(pos.immutable());
                }
            }
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onServerTickPost(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Master switch, checked every tick before init() so a config
        // change mid-session stops the bridge.
        if (!TreePhysicsConfig.CREATE_SAWMILL_INTEGRATION_ENABLED.get()) return;
        if (!inited) init();
        if (!createPresent) return;
        if (sawType == null) return;
        // Only scan every CREATE_SAWMILL_SCAN_INTERVAL_TICKS ticks.
        tickCounter++;
        int interval = TreePhysicsConfig.CREATE_SAWMILL_SCAN_INTERVAL_TICKS.get();
        if (interval <= 0) interval = 1;
        if ((tickCounter % interval) != 0) return;
        var server = event.getServer();
        if (server == null) return;
        for (ServerLevel level : server.getAllLevels()) {
            scanLevel(level);
        }
    }

    /** Walk tracked saw BEs in {@code level}, dissolving any assembly
     *  whose plot voxels fall inside a saw's cut box. */
    private static void scanLevel(ServerLevel level) {
        var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        if (container == null) return;
        java.util.Set<BlockPos> saws = SAW_POSITIONS.get(level.dimension());
        if (saws == null || saws.isEmpty()) return;
        // Diagnostic: tracked saw count and live sub-level count.
        if (TreePhysicsDebug.isAssembly()) {
            TreePhysicsDebug.assembly(
                    "create-sawmill scan dim={} trackedSaws={} subLevels={}",
                    level.dimension().location(), saws.size(), container.getAllSubLevels().size());
        }
        // Iterate with an explicit iterator so positions that no longer
        // hold a saw can be removed during the loop.
        java.util.Iterator<BlockPos> it = saws.iterator();
        while (it.hasNext()) {
            var sawPos = it.next();
            if (!level.isLoaded(sawPos)) continue;
            var be = level.getBlockEntity(sawPos);
            if (be == null || be.getType() != sawType) {
                it.remove();
                continue;
            }
            processSaw(level, container, be);
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        var placed = event.getPlacedBlock();
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(placed.getBlock());
        if (!SAW_BLOCK_ID.equals(id)) return;
        SAW_POSITIONS.computeIfAbsent(sl.dimension(), k -> new java.util.HashSet<>())
                .add(event.getPos().immutable());
    }

    @SubscribeEvent
    public static void onBlockBreak(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(event.getState().getBlock());
        if (!SAW_BLOCK_ID.equals(id)) return;
        java.util.Set<BlockPos> set = SAW_POSITIONS.get(sl.dimension());
        if (set != null) set.remove(event.getPos());
    }

    /** If {@code saw} is cutting into a tree cluster, schedule its harvest. */
    private static void processSaw(ServerLevel level,
                                   dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer container,
                                   net.minecraft.world.level.block.entity.BlockEntity saw) {
        var sawPos = saw.getBlockPos();
        var st = saw.getBlockState();
        // Default to UP if the state has no FACING property.
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.UP;
        for (var p : st.getProperties()) {
            if (p instanceof net.minecraft.world.level.block.state.properties.DirectionProperty dp
                    && dp.getName().equalsIgnoreCase("facing")) {
                Object v = st.getValue(dp);
                if (v instanceof net.minecraft.core.Direction d) { facing = d; break; }
            }
        }

        // Cube of half-extent radius centred on the block in front of the saw.
        var cutPos = sawPos.relative(facing);
        double radius = TreePhysicsConfig.CREATE_SAWMILL_CONTACT_RADIUS.get();
        var cutBox = new net.minecraft.world.phys.AABB(
                cutPos.getX() + 0.5 - radius,
                cutPos.getY() + 0.5 - radius,
                cutPos.getZ() + 0.5 - radius,
                cutPos.getX() + 0.5 + radius,
                cutPos.getY() + 0.5 + radius,
                cutPos.getZ() + 0.5 + radius);
        if (TreePhysicsDebug.isAssembly()) {
            TreePhysicsDebug.assembly(
                    "create-sawmill processSaw at {} facing={} cutPos={} radius={} cutBox=({},{},{})..({},{},{})",
                    sawPos, facing, cutPos, radius,
                    cutBox.minX, cutBox.minY, cutBox.minZ,
                    cutBox.maxX, cutBox.maxY, cutBox.maxZ);
        }
        for (var sl : container.getAllSubLevels()) {
            if (sl.isRemoved()) continue;
            if (!TreeAssemblyUserData.isOurTreePhysicsCluster(sl)) continue;
            if (TreeAssemblyUserData.isDissolveInProgress(sl)) continue;
            if (SCHEDULED.contains(sl.getUniqueId())) continue;
            if (!anyPlotVoxelInsideCutBox(sl, cutBox)) continue;

            UUID owner = TreeAssemblyUserData.getAssemblyOwnerPlayer(sl);
            TreeAssemblyUserData.markDissolveInProgress(sl);
            TreeAssemblyVoxelBreakQueue.scheduleHarvest(level, sl, owner, level.dimension(), true);
            SCHEDULED.add(sl.getUniqueId());
            TreePhysicsDebug.assembly(
                    "create-sawmill: scheduled harvest assembly={} via saw at {} facing={}",
                    sl.getUniqueId(), sawPos, facing);
        }
    }

    /**
     * True if any tree-material voxel of {@code sl}, transformed by the
     * body's current logical pose, lies inside the world-space
     * {@code cutBox}. A bounding-sphere distance check rejects far-away
     * bodies before the voxel scan.
     */
    private static boolean anyPlotVoxelInsideCutBox(dev.ryanhcode.sable.sublevel.ServerSubLevel sl,
                                                    net.minecraft.world.phys.AABB cutBox) {
        try {
            BoundingBox3ic bb = sl.getPlot().getBoundingBox();
            int spanX = bb.maxX() - bb.minX() + 1;
            int spanZ = bb.maxZ() - bb.minZ() + 1;
            int spanY = bb.maxY() - bb.minY() + 1;
            double plotRadius = Math.sqrt(spanX * spanX + spanZ * spanZ + spanY * spanY) * 0.5;
            double maxReach = plotRadius + Math.max(
                    cutBox.maxX - cutBox.minX,
                    cutBox.maxY - cutBox.minY);
            org.joml.Vector3dc bodyPos =
                    sl.logicalPose().position();
            double cx = (cutBox.minX + cutBox.maxX) * 0.5;
            double cy = (cutBox.minY + cutBox.maxY) * 0.5;
            double cz = (cutBox.minZ + cutBox.maxZ) * 0.5;
            double dx = bodyPos.x() - cx;
            double dy = bodyPos.y() - cy;
            double dz = bodyPos.z() - cz;
            if ((dx * dx + dy * dy + dz * dz) > (maxReach * maxReach)) return false;

            // Shared scratch buffers across the entire voxel scan.
            BlockPos plotCenter = sl.getPlot().getCenterBlock();
            EmbeddedPlotLevelAccessor plotWorld = sl.getPlot().getEmbeddedLevelAccessor();
            dev.ryanhcode.sable.companion.math.Pose3d pose = new dev.ryanhcode.sable.companion.math.Pose3d();
            pose.set(sl.logicalPose());
            org.joml.Vector3d xform = new org.joml.Vector3d();
            BlockPos.MutableBlockPos local =
                    new BlockPos.MutableBlockPos();
            for (int x = bb.minX(); x <= bb.maxX(); x++)
                for (int y = bb.minY(); y <= bb.maxY(); y++)
                    for (int z = bb.minZ(); z <= bb.maxZ(); z++) {
                        TreePlotMath.mutPlotLocalFromWorld(local, x, y, z, plotCenter);
                        net.minecraft.world.level.block.state.BlockState st;
                        try { st = plotWorld.getBlockState(local); } catch (Throwable t) { continue; }
                        if (st.isAir() || !TreeClusterPhysics.isTreeMaterial(st)) continue;
                        // Transform the voxel centre in place, reusing the
                        // scratch vector instead of allocating per voxel.
                        xform.set(x + 0.5, y + 0.5, z + 0.5);
                        try { pose.transformPosition(xform, xform); } catch (Throwable ignored) { continue; }
                        if (!Double.isFinite(xform.x) || !Double.isFinite(xform.y) || !Double.isFinite(xform.z)) continue;
                        if (cutBox.contains(xform.x, xform.y, xform.z)) return true;
                    }
        } catch (Throwable ignored) {}
        return false;
    }

    public static void clearAll() {
        SCHEDULED.clear();
    }

    /**
     * Roll Create's woodcutting recipe output for {@code state}. Returns
     * the first non-empty result of a recipe whose first ingredient
     * matches the block's item, or null if Create is absent, no recipe
     * matches, or anything fails.
     *
     * <p>Reflective so SyraVoSable doesn't depend on Create at
     * compile time.</p>
     */
    public static List<ItemStack> rollSawmillDrops(ServerLevel level,
                                                   net.minecraft.world.level.block.state.BlockState state) {
        if (!inited) init();
        if (!createPresent) return null;
        try {
            // Resolve the woodcutting RecipeType via the
            // SawBlockEntity.woodcuttingRecipeType Supplier.
            Class<?> sawBeCls = Class.forName("com.simibubi.create.content.kinetics.saw.SawBlockEntity");
            java.lang.reflect.Field f = sawBeCls.getField("woodcuttingRecipeType");
            @SuppressWarnings("unchecked")
            java.util.function.Supplier<net.minecraft.world.item.crafting.RecipeType<?>> sup =
                    (java.util.function.Supplier<net.minecraft.world.item.crafting.RecipeType<?>>) f.get(null);
            net.minecraft.world.item.crafting.RecipeType<?> type = sup.get();
            if (type == null) return null;

            ItemStack input = new ItemStack(state.getBlock().asItem());
            if (input.isEmpty()) return null;
            net.minecraft.world.item.crafting.RecipeManager rm = level.getRecipeManager();
            List<?> all = rm.getAllRecipesFor(
                    (net.minecraft.world.item.crafting.RecipeType) type);
            for (Object holder : all) {
                try {
                    java.lang.reflect.Method valueM = holder.getClass().getMethod("value");
                    Object recipe = valueM.invoke(holder);
                    java.lang.reflect.Method ingM = recipe.getClass().getMethod("getIngredients");
                    List<net.minecraft.world.item.crafting.Ingredient> ings =
                            (List<net.minecraft.world.item.crafting.Ingredient>) ingM.invoke(recipe);
                    if (ings == null || ings.isEmpty()) continue;
                    if (!ings.get(0).test(input)) continue;
                    java.lang.reflect.Method rollM = recipe.getClass().getMethod("rollResults",
                            net.minecraft.util.RandomSource.class);
                    List<ItemStack> outs =
                            (List<ItemStack>) rollM.invoke(recipe, level.getRandom());
                    if (outs != null && !outs.isEmpty()) return outs;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** True iff this assembly id was scheduled via the Create bridge. */
    public static boolean wasScheduledByCreate(UUID assemblyId) {
        return SCHEDULED.contains(assemblyId);
    }
}
