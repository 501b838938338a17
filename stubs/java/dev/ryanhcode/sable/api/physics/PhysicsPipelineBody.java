// Stand-in for Sable's PhysicsPipelineBody (plain host stand-in; see README).
package dev.ryanhcode.sable.api.physics;

/** Something the physics pipeline moves (here: a {@code ServerSubLevel}). */
public interface PhysicsPipelineBody {
}
