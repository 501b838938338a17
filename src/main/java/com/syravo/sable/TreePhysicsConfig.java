package com.syravo.sable;

import com.syravo.sable.config.SableConfig;
import com.syravo.sable.config.SableConfigHolder;
import com.syravo.sable.config.SableConfigModel;

/**
 * Tuning constants for tree assembly and physics guards.
 */
public final class TreePhysicsConfig {

    private TreePhysicsConfig() {
    }

    /** Connected-block cap for Sable assemblies. */
    static final int SABLE_CONNECTED_ASSEMBLY_CAP = 256_000;

    /** Mass-break fell is disabled. */
    static boolean isMassBreakFell() {
        return false;
    }

    /** Topple fell is always used. */
    static boolean isToppleFell() {
        return true;
    }

    // ─── Assembly ─────────────────────

    static boolean useInstantPreAssemble() {
        return true;
    }

    // ─── Break feel ──────────────────────────────────────────────────────────

    /** Apply chop break kick impulses. */
    static boolean useBreakKick() {
        return true;
    }

    // ─── Branch mode ──────────────────────────────────────────────────────────

    /** Chop base mode from the config. */
    static SableConfigModel.ChopBaseMode chopBaseMode() {
        return SableConfigHolder.INSTANCE.chopBaseMode();
    }

    /** Whether the guaranteed topple is enabled. */
    static boolean guaranteedToppleEnabled() {
        return SableConfigHolder.INSTANCE.fallFeel.toppleTowardPlayer();
    }

    /** Linear speed of the guaranteed topple, scaled by topple strength. */
    static double guaranteedToppleSpeed() {
        return 0.5 * SableConfigHolder.INSTANCE.fallFeel.toppleStrength();
    }

    /** Angular speed of the guaranteed topple, scaled by topple strength. */
    static double guaranteedToppleSpin() {
        return 0.4 * SableConfigHolder.INSTANCE.fallFeel.toppleStrength();
    }

    // ─── Config-bridging helpers ──────────────────────────────────────────────
    // bool/int_/dbl read the config on every get; cBool/cInt/cDbl wrap fixed values.

    private static BoolCfg bool(java.util.function.BooleanSupplier s) { return s::getAsBoolean; }
    private static IntCfg  int_(java.util.function.IntSupplier s)     { return s::getAsInt; }
    private static DblCfg  dbl(java.util.function.DoubleSupplier s)   { return s::getAsDouble; }
    private static BoolCfg cBool(boolean v) { return () -> v; }
    private static IntCfg  cInt(int v)      { return () -> v; }
    private static DblCfg  cDbl(double v)   { return () -> v; }

    public static final BoolCfg ENABLED                                  = bool(() -> SableConfigHolder.INSTANCE.enabled());
    public static final BoolCfg TREECHOP_INSTANT_FELL_PRE_ASSEMBLE_WHEN_SAFE = bool(TreePhysicsConfig::useInstantPreAssemble);
    /** Whether pre-assembled blocks grant their drops to the player. */
    public static final BoolCfg TREECHOP_PRE_ASSEMBLE_GRANT_BLOCK_DROPS_TO_PLAYER =
            cBool(false);
    /** Skip assembly passes while a delayed split is active. */
    public static final BoolCfg TREECHOP_DELAYED_SPLIT_SKIP_ASSEMBLY_PASSES = cBool(true);
    /** Return held logs to the player when a delayed fell aborts. */
    public static final BoolCfg TREECHOP_DELAYED_FELL_REFUND_LOGS_ON_ABORT = cBool(true);
    /** Move the chop visual onto the lowest log. */
    public static final BoolCfg TREECHOP_CONSOLIDATE_CHOP_VISUAL_TO_LOWEST_LOG = cBool(true);
    /** Hold the fell until moving debris has come to rest. */
    public static final BoolCfg TREECHOP_VELOCITY_GATE_FELL_ENABLED = cBool(false);

    // Velocity gate — require fall wood, total fell size, and debris stillness.
    /** Minimum log count before the velocity gate may release. */
    public static final IntCfg TREECHOP_VELOCITY_GATE_MIN_LOGS = cInt(12);
    /** Minimum total treechop targets before the velocity gate may release. */
    public static final IntCfg TREECHOP_VELOCITY_GATE_MIN_TOTAL_TARGETS = cInt(48);
    /** Linear speed at or below which a body counts as at rest. */
    public static final DblCfg TREECHOP_VELOCITY_GATE_REST_LINEAR_SPEED = cDbl(0.25);
    /** Angular speed at or below which a body counts as at rest. */
    public static final DblCfg TREECHOP_VELOCITY_GATE_REST_ANGULAR_SPEED = cDbl(0.30);
    /** Consecutive ticks at rest before the fell begins. */
    public static final IntCfg TREECHOP_VELOCITY_GATE_STABLE_TICKS = cInt(15);
    /** Short chat status while holding for velocity gate. */
    public static final BoolCfg TREECHOP_VELOCITY_GATE_NOTIFY_CHAT = cBool(false);
    /** Delayed treechop fell. */
    public static final BoolCfg TREECHOP_DELAYED_FELL_ENABLED = bool(() -> false);
    /** Minimum held wood logs required before the delayed fell may start. */
    public static final IntCfg TREECHOP_DELAYED_FELL_MIN_LOGS = cInt(12);
    /** Maximum held logs per section in a delayed fell. */
    public static final IntCfg TREECHOP_DELAYED_FELL_MAX_LOGS_PER_SECTION = cInt(12);
    /** Minimum structural chops before a delayed fell is routed to a split. */
    public static final IntCfg TREECHOP_DELAYED_FELL_MIN_STRUCTURAL_SPLIT_CHOPS = cInt(2);
    /** Minimum log fraction [0–1] required for split routing. */
    public static final DblCfg TREECHOP_DELAYED_FELL_MIN_SPLIT_LOG_FRACTION = cDbl(0.05);
    /** Run Sable physics on the final delayed-fell batch. */
    public static final BoolCfg TREECHOP_DELAYED_FELL_FINAL_RUN_SABLE_PHYSICS = cBool(true);
    /** Assemble the canopy before the mass break in a delayed fell. */
    public static final BoolCfg TREECHOP_DELAYED_FELL_ASSEMBLE_BEFORE_MASS_BREAK = cBool(true);
    /** Mass-break detached parts when splitting a delayed fell. */
    public static final BoolCfg TREECHOP_DELAYED_FELL_SPLIT_MASS_BREAK_DETACHED = cBool(true);
    /** Split mass-break uses the normal block-break pipeline. */
    public static final BoolCfg TREECHOP_DELAYED_FELL_SPLIT_USE_NORMAL_BREAK_PIPELINE = cBool(true);
    /** Timeout for delayed-fell sessions, in ticks. */
    public static final IntCfg TREECHOP_DELAYED_FELL_SESSION_TIMEOUT_TICKS = cInt(12_000);
    /** Optional chat progress for the delayed fell. */
    public static final BoolCfg TREECHOP_DELAYED_FELL_NOTIFY_CHAT = cBool(false);
    /** Debug trace of delayed-fell sessions. */
    public static final BoolCfg TREECHOP_DELAYED_FELL_SESSION_TRACE_LOG = cBool(false);

    /** true: only player block breaks queue assemblies. */
    public static final BoolCfg TREE_PHYSICS_ONLY_ON_PLAYER_BLOCK_BREAK = bool(() -> SableConfigHolder.INSTANCE.onlyFellOnPlayerBreak());
    /** Only structural breaks trigger tree physics. */
    public static final BoolCfg TREE_PHYSICS_STRUCTURAL_BREAK_ONLY    = cBool(true);
    /** Break all foliage before physics unless the canopy stays attached. */
    public static final BoolCfg TREE_ASSEMBLY_BREAK_ALL_FOLIAGE_BEFORE_PHYSICS = bool(() -> !SableConfigHolder.INSTANCE.keepCanopyAttached());
    /** Whether foliage broken during assembly drops items. */
    public static final BoolCfg TREE_ASSEMBLY_FOLIAGE_BREAK_DROPS = cBool(true);
    /** Pre-assembly leaf destructions per server tick. */
    public static final IntCfg TREE_ASSEMBLY_FOLIAGE_BREAKS_PER_TICK = cInt(0);
    /** Exclude foliage from the physics body unless the canopy stays attached. */
    public static final BoolCfg TREE_ASSEMBLY_EXCLUDE_FOLIAGE_FROM_PHYSICS_BODY = bool(() -> !SableConfigHolder.INSTANCE.keepCanopyAttached());
    /** Spawn Immersive Weathering leaf piles. */
    public static final BoolCfg USE_IMMERSIVE_WEATHERING_LEAF_PILES  = bool(() -> SableConfigHolder.INSTANCE.useImmersiveWeatheringLeafPiles());
    /** Budget of Immersive Weathering leaf piles per fall. */
    public static final IntCfg TREE_PHYSICS_IMMERSIVE_WEATHERING_LEAF_FALL_BUDGET = cInt(512);
    /** Break leaves on contact while the canopy stays attached. */
    public static final BoolCfg TREE_LEAF_CONTACT_BREAK_ENABLED =
            bool(() -> SableConfigHolder.INSTANCE.keepCanopyAttached());
    public static final IntCfg TREE_LEAF_CONTACT_BREAKS_PER_TICK = cInt(16);
    public static final IntCfg TREE_LEAF_CONTACT_SCAN_EVERY_N_PHYSICS_TICKS = cInt(1);
    public static final DblCfg TREE_LEAF_CONTACT_MIN_BODY_TRANSLATION_BLOCKS = cDbl(0.15);
    public static final DblCfg TREE_LEAF_CONTACT_MIN_BODY_ROTATION_DEGREES = cDbl(1.5);
    public static final IntCfg TREE_LEAF_CONTACT_GRACE_PHYSICS_TICKS = cInt(6);
    /** Radius around trunk anchors to clear leftover leaves. */
    public static final IntCfg TREE_ANCHOR_LEAF_CLEANUP_RADIUS =
            cInt(0);
    /** Remove bulk foliage silently. */
    public static final BoolCfg TREE_BULK_FOLIAGE_SILENT_REMOVAL = cBool(false);
    /** Play at most one destroy level event per tick during bulk foliage removal. */
    public static final BoolCfg TREE_BULK_FOLIAGE_PLAY_ONE_DESTROY_LEVEL_EVENT_PER_TICK = cBool(true);
    /** Block breaks per server tick when dissolving undersized clusters. */
    public static final IntCfg TREE_UNDERSIZED_DISSOLVE_BREAKS_PER_TICK =
            cInt(4);
    /** Dissolved logs use the normal destroy path. */
    public static final BoolCfg TREE_DISSOLVE_LOGS_USE_NORMAL_DESTROY = cBool(true);

    /** Delay assembly after a break. */
    public static final BoolCfg TREE_ASSEMBLY_DELAY_AFTER_BREAK_ENABLED = cBool(false);
    /** Only delay player structural batches. */
    public static final BoolCfg TREE_ASSEMBLY_DELAY_PLAYER_STRUCTURAL_BATCH_ONLY = cBool(true);
    /** Baseline delay ticks. */
    public static final IntCfg TREE_ASSEMBLY_DELAY_BASE_TICKS = cInt(2);
    public static final DblCfg TREE_ASSEMBLY_DELAY_PER_SQRT_ESTIMATED_BLOCKS = cDbl(0.18);
    public static final IntCfg TREE_ASSEMBLY_DELAY_MIN_TICKS = cInt(0);
    public static final IntCfg TREE_ASSEMBLY_DELAY_MAX_TICKS = cInt(100);
    /** Maximum number of queued delayed jobs. */
    public static final IntCfg TREE_ASSEMBLY_DELAY_MAX_QUEUED_JOBS                   = cInt(48);
    /** Assembly jobs run per tick, immediate and delayed. */
    public static final IntCfg TREE_ASSEMBLY_MAX_IMMEDIATE_JOBS_PER_TICK = cInt(1);
    public static final IntCfg TREE_ASSEMBLY_MAX_DELAYED_JOBS_PER_TICK  = cInt(4);
    /** Break snow above an assembled cluster. */
    public static final BoolCfg BREAK_SNOW_ABOVE_ASSEMBLED_CLUSTER = cBool(true);
    public static final BoolCfg NON_PLAYER_TREE_PHYSICS_REQUIRES_STRUCTURAL_BROKEN_BLOCK = cBool(true);
    public static final IntCfg MAX_GATHER_SEEDS_PER_ASSEMBLY_PASS = cInt(320);
    public static final IntCfg MAX_GATHER_ATTEMPTS_PER_ASSEMBLY_PASS = cInt(128);
    // ─── Debug ──────────────────────────────────────────
    /** Master debug logging switch. */
    public static final BoolCfg DEBUG_LOGGING         = bool(() -> SableConfigHolder.INSTANCE.debug.debugLogging());
    /** Per-break enqueue logging. */
    public static final BoolCfg DEBUG_LOG_BREAK_ENQUEUE = cBool(false);
    /** Assembly pass logging. */
    public static final BoolCfg DEBUG_LOG_ASSEMBLY    = cBool(false);
    /** Strand split logging. */
    public static final BoolCfg DEBUG_LOG_STRAND_SPLIT = cBool(false);
    /** Delayed treechop fell logging. */
    public static final BoolCfg DEBUG_LOG_TREECHOP_DELAYED_FELL = cBool(false);
    /** Physics logging. */
    public static final BoolCfg DEBUG_LOG_PHYSICS     = cBool(false);
    /** Chop counter logging. */
    public static final BoolCfg DEBUG_LOG_CHOP_COUNTER = cBool(false);
    /** Treechop velocity gate logging. */
    public static final BoolCfg DEBUG_LOG_VELOCITY_GATE = cBool(false);
    /** Interval in ticks between velocity gate samples. */
    public static final IntCfg  DEBUG_VELOCITY_GATE_SAMPLE_INTERVAL_TICKS = cInt(20);
    /** Very verbose assembly logging. */
    public static final BoolCfg DEBUG_DEEP_TREE_ASSEMBLY = cBool(false);

    /** Warn when a punch linear impulse exceeds this. Debug only. */
    public static final DblCfg DEBUG_PHYSICS_WARN_PUNCH_LINEAR_IMPULSE = cDbl(48.0);
    /** Warn when a break impulse exceeds this before clamping. Debug only. */
    public static final DblCfg DEBUG_PHYSICS_WARN_BREAK_PRE_CLAMP_IMPULSE = cDbl(220.0);
    /** Warn when a body's linear speed exceeds this. Debug only. */
    public static final DblCfg DEBUG_PHYSICS_WARN_BODY_LINEAR_SPEED = cDbl(80.0);

    /** Block cap per tree cluster. */
    public static final IntCfg MAX_BLOCKS_PER_CLUSTER        = int_(() -> SableConfigHolder.INSTANCE.maxTreeSize());
    public static final IntCfg MIN_FLOATING_SUBSET_BLOCKS    = cInt(4);
    public static final IntCfg SEED_SCAN_RADIUS              = cInt(6);
    /** Gather seeds must lie within this Chebyshev distance of the break. */
    public static final IntCfg MAX_CHEBYSHEV_FROM_BREAK_FOR_GATHER_SEED = cInt(4);
    public static final BoolCfg TREE_GATHER_SEEDS_EXPAND_ONE_ADJACENT_TREE_LAYER = cBool(true);
    public static final BoolCfg GATHER_CLUSTER_MUST_CONNECT_TO_BREAK_ADJACENCY = cBool(false);
    public static final BoolCfg GATHER_BREAK_ADJACENCY_26_NEIGHBOR_SEEDS = cBool(true);
    public static final BoolCfg SPLIT_GATHER_LEAVES_BY_WOOD_FAMILY = bool(() -> SableConfigHolder.INSTANCE.separateTouchingTreeSpecies());
    /** Loose namespace matching for leaf wood families. */
    public static final BoolCfg LEAF_WOOD_FAMILY_LOOSE_NAMESPACE_MATCH = cBool(false);
    /** Let birch and aspen wood families mix. */
    public static final BoolCfg BIRCH_ASPEN_WOOD_FAMILY_MIX = cBool(true);
    /** Match wood and leaf families across namespaces. */
    public static final BoolCfg WOOD_LEAF_FAMILY_CROSS_NAMESPACE_MATCH = cBool(true);
    /** Maximum player-break Sable assemblies allowed at once. */
    public static final IntCfg  MAX_PLAYER_TREE_PHYSICS_ASSEMBLIES             = cInt(6);
    /** Corner links between tree voxels. */
    public static final BoolCfg TREE_VOXEL_CORNER_LINKS =
            cBool(true);
    /** Corner links between structural and foliage voxels. */
    public static final BoolCfg TREE_STRUCTURAL_FOLIAGE_VOXEL_CORNER_LINKS =
            cBool(true);
    /** Close corner-only gaps after gathering. */
    public static final BoolCfg TREE_POST_GATHER_CORNER_CLOSURE = cBool(true);
    /** Maximum assembly passes. */
    public static final IntCfg MAX_ASSEMBLY_PASSES = cInt(3);
    /** Cap assembly passes for tiny player batches. */
    public static final BoolCfg ASSEMBLY_CAP_PASSES_FOR_TINY_PLAYER_BATCH = cBool(true);
    public static final IntCfg ASSEMBLY_TINY_BATCH_MAX_REMOVALS = cInt(3);
    public static final IntCfg ASSEMBLY_TINY_BATCH_MAX_PASSES = cInt(1);
    public static final BoolCfg NATURAL_LOGS_ONLY             = bool(() -> SableConfigHolder.INSTANCE.onlyFellNaturalTrees());
    /** Hint blend radius. */
    public static final IntCfg  HINT_BLEND_RADIUS = cInt(-1);
    /** Split groves joined only by leaf bridges. */
    public static final BoolCfg SPLIT_LEAF_BRIDGE_GROVES =
            cBool(true);
    /** Stem partition uses face-adjacent structural links only. */
    public static final BoolCfg STEM_PARTITION_FACE_ADJACENT_STRUCTURAL_ONLY =
            cBool(true);
    /** Assemble the whole connected tree as one body. */
    public static final BoolCfg ASSEMBLE_WHOLE_CONNECTED_TREE =
            cBool(true);
    /** Separate canopies belonging to foreign trunks. */
    public static final BoolCfg SEPARATE_FOREIGN_TRUNK_CANOPIES =
            cBool(true);
    /** Only decay leaves that are floating. */
    public static final BoolCfg DECAY_LEAF_ONLY_FLOATING              = cBool(false);
    /** Touch radius used on enqueue. */
    public static final IntCfg  ENQUEUE_TOUCH_RADIUS = cInt(-1);
    /** Seed scan requires positions outside a Sable sub-level. */
    public static final BoolCfg SEED_SCAN_REQUIRE_OUTSIDE_SABLE_SUBLEVEL = cBool(false);
    /** Legacy six-face-only grounding. */
    public static final BoolCfg GROUNDING_LEGACY_SIX_FACE = cBool(false);
    /** Wide foundation footprint for grounding. */
    public static final BoolCfg GROUNDING_FOUNDATION_WIDE_FOOTPRINT = cBool(false);
    /** Same-Y horizontal brace for grounding. */
    public static final BoolCfg GROUNDING_SAME_Y_HORIZONTAL_BRACE = cBool(false);
    /** Assemble foundation-rooted tree pieces. */
    public static final BoolCfg ASSEMBLE_FOUNDATION_ROOTED_TREE_PIECES = cBool(true);
    /** Notify world neighbors after assembly. */
    public static final BoolCfg NOTIFY_WORLD_NEIGHBORS_AFTER_ASSEMBLY = cBool(true);
    /** Log clusters that hit the size cap. */
    public static final BoolCfg LOG_CLUSTER_TRUNCATED = cBool(true);
    /** Summarize cluster truncation warnings. */
    public static final BoolCfg SUMMARIZE_CLUSTER_TRUNCATION_WARNINGS = cBool(true);
    /** Abort the gather once a cluster grows too large. */
    public static final BoolCfg ABORT_GATHER_AFTER_CLUSTER_TOO_LARGE       = cBool(true);
    /** Break horizontal face leaf bridges. */
    public static final BoolCfg BREAK_HORIZONTAL_FACE_LEAF_BRIDGES = cBool(true);
    /** Retry an oversized gather with horizontal leaf bridges broken. */
    public static final BoolCfg TREE_GATHER_RETRY_TOO_MANY_WITH_HORIZONTAL_LEAF_BRIDGE_BREAK = cBool(true);
    /** Number of detailed debug logs for oversized clusters. */
    public static final IntCfg  CLUSTER_TOO_MANY_DETAILED_DEBUG_LOGS       = cInt(4);
    public static final BoolCfg HANDLE_EXPLOSIONS                          = cBool(true);
    public static final BoolCfg APPLY_BREAK_KICK              = bool(TreePhysicsConfig::useBreakKick);
    public static final DblCfg  HORIZONTAL_KICK_METERS_PER_SECOND = cDbl(0.42);
    public static final DblCfg  DOWNWARD_KICK_METERS_PER_SECOND    = cDbl(0.30);
    public static final DblCfg  TUMBLE_ANGULAR_VELOCITY            = cDbl(0.90);
    public static final DblCfg  ANGULAR_JITTER                  = cDbl(0.015);
    /** Height fraction of the break kick impulse point. */
    public static final DblCfg  BREAK_KICK_IMPULSE_HEIGHT_FRACTION  = cDbl(0.60);
    public static final DblCfg  BREAK_KICK_IMPULSE_EXTRA_HEIGHT_BLOCKS = cDbl(0.4);
    /** Offset of the break kick contact point toward the player, in blocks. */
    public static final DblCfg  BREAK_KICK_CONTACT_OFFSET_TOWARD_PLAYER_BLOCKS = cDbl(0.3);

    /** Mass multiplier for the break kick impulse. */
    public static final DblCfg  BREAK_KICK_IMPULSE_MASS_MULTIPLIER = cDbl(0.08);
    /** Cap on the break kick world impulse length. */
    public static final DblCfg  BREAK_KICK_MAX_WORLD_IMPULSE_LENGTH    = cDbl(55.0);
    /** Cap on linear speed a break kick may add. */
    public static final DblCfg  BREAK_KICK_MAX_COM_LINEAR_SPEED_ADDED  = cDbl(0.6);
    /** Cap on residual angular speed after a break kick. */
    public static final DblCfg  BREAK_KICK_MAX_RESIDUAL_ANGULAR_SPEED  = cDbl(1.1);

    /** Whether the guaranteed topple, away from the player like the break kick, is applied. */
    public static final BoolCfg  BREAK_KICK_GUARANTEED_TOPPLE_ENABLED = bool(TreePhysicsConfig::guaranteedToppleEnabled);
    /** Tip-over linear speed derived from {@link SableConfig.FallFeel_#toppleStrength()}. */
    public static final DblCfg   BREAK_KICK_GUARANTEED_TOPPLE_SPEED   = dbl(TreePhysicsConfig::guaranteedToppleSpeed);
    /** Tip-over angular speed derived from {@link SableConfig.FallFeel_#toppleStrength()}. */
    public static final DblCfg   BREAK_KICK_GUARANTEED_TOPPLE_SPIN    = dbl(TreePhysicsConfig::guaranteedToppleSpin);
    /** Blend of the impulse direction toward straight down. */
    public static final DblCfg   BREAK_KICK_IMPULSE_DOWNWARD_DIR_BLEND = cDbl(0.16);
    /** Fraction of the impulse kept as residual spin. */
    public static final DblCfg  BREAK_KICK_RESIDUAL_SPIN_FRACTION   = cDbl(0.45);
    /** Reject clusters outside the break vicinity. */
    public static final BoolCfg REJECT_CLUSTER_OUTSIDE_BREAK_VICINITY = cBool(false);
    /** Padding in blocks around tracked break points. */
    public static final IntCfg    BREAK_PADDING_BLOCKS = cInt(2048);
    /** Minimum blocks for a physics cluster. */
    public static final IntCfg    MIN_BLOCKS_FOR_PHYSICS_CLUSTER = cInt(1);
    /** Scale the break kick by the square root of the cluster size. */
    public static final BoolCfg SCALE_BREAK_KICK_BY_CLUSTER_SQRT = cBool(true);
    /** Reference block count for the square-root break kick scaling. */
    public static final DblCfg  BREAK_KICK_SQRT_REFERENCE_BLOCKS    = cDbl(64.0);
    /** Scale of the initial chop break kick. */
    public static final DblCfg  INITIAL_CHOP_BREAK_KICK_SCALE = cDbl(0.95);
    /** Topple strength from the fall-feel config. */
    public static final DblCfg   TOPPLE_STRENGTH           = dbl(() -> SableConfigHolder.INSTANCE.fallFeel.toppleStrength());
    /** Suppress punch impulses on tree assemblies. */
    public static final BoolCfg  SUPPRESS_PUNCH_IMPULSE_ON_TREE_ASSEMBLIES = cBool(true);
    /** Scale punch impulses on tree assemblies. */
    public static final BoolCfg  SCALE_TREE_ASSEMBLY_PUNCH_IMPULSE = cBool(true);
    public static final DblCfg   TREE_ASSEMBLY_PUNCH_IMPULSE_SCALE = cDbl(0.02);
    public static final DblCfg   TREE_ASSEMBLY_PUNCH_MAX_LINEAR_IMPULSE = cDbl(4.0);
    public static final DblCfg   TREE_ASSEMBLY_PUNCH_MAX_ANGULAR_IMPULSE = cDbl(1.5);
    /** Linear speed cap for runaway detection. */
    public static final DblCfg  RUNAWAY_VELOCITY_LINEAR_CAP      = cDbl(64.0);
    /** Blocks an anchor may fall through before it is treated as lost. */
    public static final IntCfg ANCHOR_FALL_THROUGH_BLOCK_TOLERANCE = cInt(24);
    /** Force dissolve when a body sinks below the build height. */
    public static final BoolCfg FORCE_DISSOLVE_ON_BELOW_BUILD_HEIGHT = cBool(true);
    /** Margin in blocks for the below-build-height dissolve check. */
    public static final IntCfg BELOW_BUILD_HEIGHT_DISSOLVE_MARGIN = cInt(8);
    /** Restore the last good pose on runaway. */
    public static final BoolCfg RUNAWAY_RESTORE_LAST_GOOD_POSE = cBool(true);
    /** Angular speed cap for runaway detection. */
    public static final DblCfg   RUNAWAY_VELOCITY_ANGULAR_CAP      = cDbl(32.0);
    /** Skip enqueueing breaks inside our own tree sub-levels. */
    public static final BoolCfg SKIP_ENQUEUE_BREAKS_INSIDE_OUR_TREE_SUBLEVEL      = cBool(true);

    /** Strip leaf vines that are not connected before assembly. */
    public static final BoolCfg STRIP_UNCONNECTED_LEAF_VINE_BEFORE_ASSEMBLY       = cBool(false);
    /** Master switch for Sable tree body decay. */
    public static final BoolCfg TREE_ASSEMBLY_NATURAL_DECAY_ENABLED = bool(() -> SableConfigHolder.INSTANCE.fallFeel.naturalDissolveEnabled());
    /** Restore original blocks on natural dissolve. */
    public static final BoolCfg TREE_ASSEMBLY_NATURAL_DISSOLVE_RESTORE_BLOCKS         = cBool(false);
    /** Drop loot at the body's pose on natural dissolve. */
    public static final BoolCfg NATURAL_DISSOLVE_DROP_LOOT_AT_POSE                 = cBool(true);
    /** Maximum distance from the pose for a natural dissolve restore. */
    public static final DblCfg   NATURAL_DISSOLVE_RESTORE_MAX_DISTANCE_FROM_POSE =
            cDbl(384.0);
    /** Natural dissolve drops go to the player's feet. */
    public static final BoolCfg NATURAL_DISSOLVE_DROPS_TO_PLAYER_FEET              = cBool(true);
    /** Dissolve drops per server tick per assembly. */
    public static final IntCfg   ASSEMBLY_DISSOLVE_DROPS_PER_TICK                 = cInt(1);
    /** Maximum logs per treechop fell. */
    public static final IntCfg TREECHOP_MAX_LOGS_PER_FELL = cInt(40);
    /** Hold decay while a player is nearby. */
    public static final BoolCfg TREE_ASSEMBLY_DECAY_PLAYER_GUARD_ENABLED = cBool(true);
    public static final DblCfg TREE_ASSEMBLY_DECAY_PLAYER_GUARD_RADIUS = cDbl(64.0);
    public static final IntCfg TREE_ASSEMBLY_DECAY_PLAYER_GUARD_IDLE_TICKS = cInt(6000);
    /** Voxel breaks per server tick. */
    public static final IntCfg ASSEMBLY_VOXEL_BREAKS_PER_TICK = cInt(2);
    /** Breaking an assembly harvests the whole tree. */
    public static final BoolCfg BREAK_ON_ASSEMBLY_HARVESTS_WHOLE_TREE = bool(() -> SableConfigHolder.INSTANCE.wholeTreeHarvestOnBreak());

    /** Tree dragging. */
    public static final BoolCfg TREE_DRAG_ENABLED = bool(() -> SableConfigHolder.INSTANCE.dragEnabled());
    /** Chat status lines for tree dragging. */
    public static final BoolCfg TREE_DRAG_NOTIFY_CHAT = cBool(false);

    /** Clean up floating stragglers after assembly. */
    public static final BoolCfg CLEANUP_FLOATING_STRAGGLERS_AFTER_ASSEMBLY = cBool(true);
    /** Radius of the straggler cleanup. */
    public static final IntCfg   CLEANUP_FLOATING_STRAGGLERS_RADIUS          = cInt(3);
    /** Vertical extent of the straggler cleanup below and above. */
    public static final IntCfg   CLEANUP_FLOATING_STRAGGLERS_Y_BELOW        = cInt(2);
    public static final IntCfg   CLEANUP_FLOATING_STRAGGLERS_Y_ABOVE        = cInt(24);
    public static final IntCfg   CLEANUP_FLOATING_STRAGGLERS_MAX_CELLS      = cInt(512);
    /** Depth of the ground probe for straggler cleanup. */
    public static final IntCfg   CLEANUP_FLOATING_STRAGGLERS_GROUND_PROBE_DEPTH = cInt(96);

    /** Create sawmill integration. */
    public static final BoolCfg CREATE_SAWMILL_INTEGRATION_ENABLED = cBool(true);
    /** Ticks between sawmill scans. */
    public static final IntCfg  CREATE_SAWMILL_SCAN_INTERVAL_TICKS = cInt(4);
    public static final DblCfg  CREATE_SAWMILL_CONTACT_RADIUS      = cDbl(2.5);

    /** Linear stiffness and damping of the drag constraint. */
    public static final DblCfg   TREE_DRAG_LINEAR_STIFFNESS         = cDbl(240.0);
    public static final DblCfg   TREE_DRAG_LINEAR_DAMPING           = cDbl(30.0);
    /** Angular stiffness and damping of the drag constraint. */
    public static final DblCfg   TREE_DRAG_ANGULAR_STIFFNESS        = cDbl(0.0);
    public static final DblCfg   TREE_DRAG_ANGULAR_DAMPING          = cDbl(4.5);
    /** Force cap of the drag constraint. */
    public static final DblCfg   TREE_DRAG_MAX_FORCE                = cDbl(1500.0);
    public static final DblCfg   TREE_DRAG_ANCHOR_DISTANCE          = cDbl(1.5);
    /** Slow the player while hauling a tree. */
    public static final BoolCfg  TREE_DRAG_HAUL_PLAYER_SLOW_ENABLED = bool(() -> SableConfigHolder.INSTANCE.dragSlowsPlayer());
    public static final DblCfg   TREE_DRAG_HAUL_PLAYER_SLOW_AMOUNT  = cDbl(0.4);
    /** Min / max tether length while dragging. */
    public static final DblCfg   TREE_DRAG_MIN_TETHER               = cDbl(2.0);
    public static final DblCfg   TREE_DRAG_MAX_TETHER               = cDbl(6.0);
    /** Distance at which the drag breaks. */
    public static final DblCfg   TREE_DRAG_BREAK_RANGE              = cDbl(12.0);
    /** Tree drag logging. */
    public static final BoolCfg  DEBUG_LOG_TREE_DRAG                = cBool(false);

    // ─── Treechop cluster routing ─────────────────────────────────────────────
    /** Size at or above which a treechop tree counts as large. */
    public static final IntCfg    TREECHOP_LARGE_TREE_THRESHOLD           = cInt(80);

    /** Block writes per tick during a natural dissolve restore. */
    public static final IntCfg NATURAL_DISSOLVE_RESTORE_MAX_WRITES_PER_TICK = cInt(256);

    public static final IntCfg TREE_ASSEMBLY_DECAY_DELAY_TICKS = cInt(600);
    public static final IntCfg TREE_ASSEMBLY_DECAY_MAX_LIFETIME_TICKS = cInt(96_000);
    public static final DblCfg TREE_ASSEMBLY_DECAY_MAX_LINEAR_SPEED_MS = cDbl(0.06);
    public static final DblCfg TREE_ASSEMBLY_DECAY_MAX_ANGULAR_SPEED_RADS = cDbl(0.12);

    // ─── Strand split ─────────────────────────────────────────────────────────
    /** Strand detection for tree assemblies. */
    public static final BoolCfg TREE_STRAND_BREAK_ENABLED                   = cBool(false);
    /** Server ticks between strand scans per body. */
    public static final IntCfg  TREE_STRAND_SCAN_INTERVAL_TICKS             = cInt(12);
    /** Minimum assembly age in ticks before strand scanning. */
    public static final IntCfg  TREE_STRAND_MIN_ASSEMBLY_AGE_TICKS          = cInt(40);
    /** Maximum remaining structural fraction for a split pop. */
    public static final DblCfg  TREE_ASSEMBLY_SPLIT_POP_MAX_REMAINING_STRUCTURAL_FRACTION = cDbl(0.5);
    /** Split pop on a connectivity split. */
    public static final BoolCfg TREE_ASSEMBLY_SPLIT_POP_ON_CONNECTIVITY_SPLIT = cBool(false);
    /** Size strictness and reference size for split pops. */
    public static final DblCfg  TREE_ASSEMBLY_SPLIT_POP_SIZE_STRICTNESS = cDbl(0.32);
    public static final IntCfg  TREE_ASSEMBLY_SPLIT_POP_SIZE_REFERENCE_BLOCKS = cInt(12);
    /** Shatter pacing for split pops. */
    public static final IntCfg  TREE_ASSEMBLY_SPLIT_POP_SHATTER_BLOCKS_PER_TICK = cInt(24);
    public static final DblCfg  TREE_ASSEMBLY_SPLIT_POP_SHATTER_DYNAMIC_FRACTION = cDbl(0.14);
    public static final IntCfg  TREE_ASSEMBLY_SPLIT_POP_SHATTER_MAX_BLOCKS_PER_TICK = cInt(256);
    /** Straggler island cleanup on assemblies. */
    public static final BoolCfg TREE_ASSEMBLY_STRAGGLER_CLEANUP_ENABLED = cBool(false);
    public static final IntCfg  TREE_ASSEMBLY_STRAGGLER_MAX_ISLAND_SIZE = cInt(2);
    public static final IntCfg  TREE_ASSEMBLY_STRAGGLER_MIN_LARGEST_ISLAND_SIZE = cInt(5);
    /** Minimum removed mass for a split pop. */
    public static final DblCfg  TREE_ASSEMBLY_SPLIT_POP_MIN_REMOVED_MASS_FRACTION       = cDbl(0.08);
    public static final DblCfg  TREE_ASSEMBLY_SPLIT_POP_MIN_REMOVED_EXTRA_PER_SIZE_UNIT = cDbl(0.035);
    public static final IntCfg  TREE_ASSEMBLY_SPLIT_POP_MIN_REMOVED_FLOOR_BLOCKS        = cInt(1);
    /** Structural minimums for a topological split. */
    public static final IntCfg  TREE_ASSEMBLY_SPLIT_POP_TOPO_MIN_SECONDARY_STRUCTURAL      = cInt(3);
    public static final IntCfg  TREE_ASSEMBLY_SPLIT_POP_TOPO_MIN_TOTAL_STRUCTURAL          = cInt(6);

    public interface BoolCfg {
        boolean get();
    }

    public interface IntCfg {
        int get();
    }

    public interface DblCfg {
        double get();
    }
}
