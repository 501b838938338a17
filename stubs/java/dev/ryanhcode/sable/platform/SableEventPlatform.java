// Stand-in for Sable's SableEventPlatform (plain host stand-in; see README).
package dev.ryanhcode.sable.platform;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerLevel;

/** Physics-step callbacks; loading this class hooks the physics step into every level tick. */
public class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    static {
        ServerLevel.TICK_HOOKS.add(level -> SubLevelPhysicsSystem.get(level).tick());
    }

    @FunctionalInterface
    public interface PhysicsTickListener {
        void onTick(SubLevelPhysicsSystem system, double timeStep);
    }

    private final List<PhysicsTickListener> physicsTick = new CopyOnWriteArrayList<>();
    private final List<PhysicsTickListener> postPhysicsTick = new CopyOnWriteArrayList<>();

    public void onPhysicsTick(PhysicsTickListener listener) {
        physicsTick.add(listener);
    }

    public void onPostPhysicsTick(PhysicsTickListener listener) {
        postPhysicsTick.add(listener);
    }

    /** Stand-in hook: runs the physics-tick (post = false) or post-physics-tick (post = true) callbacks. */
    public void fire(boolean post, SubLevelPhysicsSystem system, double timeStep) {
        for (PhysicsTickListener l : post ? postPhysicsTick : physicsTick) l.onTick(system, timeStep);
    }
}
