// Stand-in for Sable's SubLevelPhysicsSystem (plain host stand-in; see README).
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import net.minecraft.server.level.ServerLevel;

/** The physics of one server level, stepped once per level tick. */
public class SubLevelPhysicsSystem {
    public static final double TIME_STEP = 0.05;

    private final ServerLevel level;
    private final PhysicsPipeline pipeline = new PhysicsPipeline();

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public static SubLevelPhysicsSystem get(ServerLevel level) {
        return SubLevelContainer.getContainer(level).physicsSystem();
    }

    public PhysicsPipeline getPipeline() { return pipeline; }
    public ServerLevel getLevel() { return level; }

    /** Stand-in hook: physics-tick callbacks, one pipeline step, post-physics-tick callbacks. */
    public void tick() {
        SableEventPlatform.INSTANCE.fire(false, this, TIME_STEP);
        pipeline.step(TIME_STEP);
        SableEventPlatform.INSTANCE.fire(true, this, TIME_STEP);
    }
}
