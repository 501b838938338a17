/*
 * Decides which tree physics debug channels may log and writes their tagged lines, reading the
 * config values fresh on each call. The master DEBUG_LOGGING switch turns on every channel while
 * no per-channel toggle is set, and only the toggled ones once any is set. The deep tree assembly
 * flag also opens the assembly, treechop, physics, velocity gate and chop counter channels, even
 * with the master off. Each logging method works out its gate and hands it to logTagged, which
 * writes one info line or nothing.
 */
package com.syravo.sable;

public final class TreePhysicsDebug {

    private TreePhysicsDebug() {
    }

    public static boolean isEnabled() {
        // Also true when only the deep flag is on, even though channel() then returns false for
        // every toggle.
        return TreePhysicsConfig.DEBUG_LOGGING.get() || isDeep();
    }

    public static boolean isDeep() {
        return TreePhysicsConfig.DEBUG_DEEP_TREE_ASSEMBLY.get();
    }

    public static boolean isBreakEnqueue() {
        // Break enqueue and strand split have no deep override, so with only the deep flag on they
        // stay silent.
        return channel(TreePhysicsConfig.DEBUG_LOG_BREAK_ENQUEUE.get());
    }

    public static boolean isAssembly() {
        return channel(TreePhysicsConfig.DEBUG_LOG_ASSEMBLY.get()) || isDeep();
    }

    public static boolean isStrandSplit() {
        return channel(TreePhysicsConfig.DEBUG_LOG_STRAND_SPLIT.get());
    }

    public static boolean isTreechopDelayedFell() {
        return channel(TreePhysicsConfig.DEBUG_LOG_TREECHOP_DELAYED_FELL.get()) || isDeep();
    }

    public static boolean isPhysics() {
        return channel(TreePhysicsConfig.DEBUG_LOG_PHYSICS.get()) || isDeep();
    }

    public static boolean isVelocityGate() {
        return channel(TreePhysicsConfig.DEBUG_LOG_VELOCITY_GATE.get()) || isDeep();
    }

    public static boolean isChopCounter() {
        return channel(TreePhysicsConfig.DEBUG_LOG_CHOP_COUNTER.get()) || isDeep();
    }

    static int velocityGateSampleInterval() {
        // Clamped so a configured 0 or negative value gives 1, e.g. -5 becomes 1.
        return Math.max(1, TreePhysicsConfig.DEBUG_VELOCITY_GATE_SAMPLE_INTERVAL_TICKS.get());
    }

    /**
     * True when any channel is explicitly turned on (beyond {@link TreePhysicsConfig#DEBUG_LOGGING} master).
     */
    private static boolean anyChannelExplicitlyEnabled() {
        return TreePhysicsConfig.DEBUG_LOG_BREAK_ENQUEUE.get()
            || TreePhysicsConfig.DEBUG_LOG_ASSEMBLY.get()
            || TreePhysicsConfig.DEBUG_LOG_STRAND_SPLIT.get()
            || TreePhysicsConfig.DEBUG_LOG_TREECHOP_DELAYED_FELL.get()
            || TreePhysicsConfig.DEBUG_LOG_PHYSICS.get()
            || TreePhysicsConfig.DEBUG_LOG_VELOCITY_GATE.get()
            || TreePhysicsConfig.DEBUG_LOG_CHOP_COUNTER.get();
    }

    /**
     * When {@link TreePhysicsConfig#DEBUG_LOGGING} is on:
     * <ul>
     *   <li>All channels on if none of the {@code DEBUG_LOG_*} channel toggles are enabled</li>
     *   <li>Otherwise only channels whose toggle is {@code true}</li>
     * </ul>
     */
    private static boolean channel(boolean channelToggle) {
        if (!TreePhysicsConfig.DEBUG_LOGGING.get()) {
            return false;
        }
        // Example: master on and all toggles false gives true for every channel; master on with
        // only the physics toggle true gives true for physics and false for the rest.
        if (!anyChannelExplicitlyEnabled()) {
            return true;
        }
        return channelToggle;
    }

    static void breakEnqueue(String message, Object... args) {
        logTagged("break", isBreakEnqueue(), message, args);
    }

    static void assembly(String message, Object... args) {
        logTagged("assembly", isAssembly(), message, args);
    }

    static void strand(String message, Object... args) {
        logTagged("strand", isStrandSplit(), message, args);
    }

    static void treechopDelayed(String message, Object... args) {
        logTagged("treechop", isTreechopDelayedFell(), message, args);
    }

    static void physics(String message, Object... args) {
        logTagged("physics", isPhysics(), message, args);
    }

    static void velocityGate(String message, Object... args) {
        logTagged("velgate", isVelocityGate(), message, args);
    }

    /** Chop counter line on the chop channel. */
    public static void chopCounter(String message, Object... args) {
        logTagged("chop", isChopCounter(), message, args);
    }

    /**
     * The caller works out the gate and builds the varargs array before this runs, so a closed
     * gate skips only the concatenation and the logger call.
     */
    private static void logTagged(String tag, boolean gate, String message, Object... args) {
        if (!gate) {
            return;
        }
        // The tag and message become the logger's format string, with args passed as its
        // parameters.
        SyraVoSable.LOGGER.info("[treephysics:" + tag + "] " + message, args);
    }
}
