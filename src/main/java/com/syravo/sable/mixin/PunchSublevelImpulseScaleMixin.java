/*
 * Adjusts the linear and angular impulse arguments of the first three applyImpulse calls inside
 * the punch packet's handle method, before they reach the physics pipeline. Each ordinal injector
 * hands off to one shared routine. That routine leaves bodies that are not our tree clusters
 * untouched, and for tree clusters it chooses by config: zero both vectors, pass them through with
 * optional logging, or scale them and cap each length. The ordinal is passed along only so the
 * diagnostics log can tell the three call sites apart.
 */
package com.syravo.sable.mixin;

import com.syravo.sable.TreeAssemblyUserData;
import com.syravo.sable.TreePhysicsConfig;
import com.syravo.sable.TreePhysicsImpulseDiagnostics;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.network.packets.tcp.ServerboundPunchSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Suppresses or scales and clamps Sable's punch {@code PhysicsPipeline#applyImpulse} calls when the
 * target is one of our tree-assembly physics clusters.
 */
@Mixin(ServerboundPunchSubLevelPacket.class)
public class PunchSublevelImpulseScaleMixin {

    /**
     * Args indices follow the target signature: 0 is the body, 1 the linear impulse, 2 the angular
     * impulse. Raw copies are taken before any change so the log records the original values.
     */
    private static void draggeds$rescaleImpulseArgs(Args args, int ordinal) {
        Object bodyArg = args.get(0);
        if (!(bodyArg instanceof PhysicsPipelineBody body)) return;

        if (!(body instanceof ServerSubLevel sl) || !TreeAssemblyUserData.isOurTreePhysicsCluster(sl)) return;

        Vector3dc linear = args.get(1);
        Vector3dc angular = args.get(2);

        Vector3d rawL = new Vector3d(linear);
        Vector3d rawA = new Vector3d(angular);

        // Suppression takes priority over scaling: when both flags are on, both impulses are
        // zeroed and the scale is logged as 0.
        if (TreePhysicsConfig.SUPPRESS_PUNCH_IMPULSE_ON_TREE_ASSEMBLIES.get()) {
            Vector3d zero = new Vector3d(0, 0, 0);
            args.set(1, zero);
            args.set(2, new Vector3d(0, 0, 0));
            TreePhysicsImpulseDiagnostics.logPunchApplyImpulse(sl, ordinal, rawL, rawA, 0.0, new Vector3d(zero), new Vector3d(0, 0, 0));
            return;
        }

        // With scaling off, the arguments stay as Sable passed them, and the log is written only
        // when verbose logging is requested or a positive warn threshold is configured.
        if (!TreePhysicsConfig.SCALE_TREE_ASSEMBLY_PUNCH_IMPULSE.get()) {
            double warnL = TreePhysicsConfig.DEBUG_PHYSICS_WARN_PUNCH_LINEAR_IMPULSE.get();
            if (TreePhysicsImpulseDiagnostics.wantVerbosePunchPhysicsLog() || warnL > 0) {
                TreePhysicsImpulseDiagnostics.logPunchApplyImpulse(sl, ordinal, rawL, rawA, 1.0, new Vector3d(rawL), new Vector3d(rawA));
            }
            return;
        }

        double scale = TreePhysicsConfig.TREE_ASSEMBLY_PUNCH_IMPULSE_SCALE.get();
        Vector3d l = new Vector3d(linear).mul(scale);
        Vector3d a = new Vector3d(angular).mul(scale);

        // A non-positive cap disables clamping. Worked example: scale 0.5 on linear (8,0,6),
        // length 10, gives (4,0,3), length 5; with a cap of 2 it becomes (1.6,0,1.2).
        double maxL = TreePhysicsConfig.TREE_ASSEMBLY_PUNCH_MAX_LINEAR_IMPULSE.get();
        if (maxL > 0) clampLength(l, maxL);

        double maxA = TreePhysicsConfig.TREE_ASSEMBLY_PUNCH_MAX_ANGULAR_IMPULSE.get();
        if (maxA > 0) clampLength(a, maxA);

        args.set(1, l);
        args.set(2, a);
        TreePhysicsImpulseDiagnostics.logPunchApplyImpulse(sl, ordinal, rawL, rawA, scale, l, a);
    }

    /**
     * Shrinks v in place to length maxLen while keeping its direction. Vectors with NaN or
     * infinite components, and vectors already within the cap, are left as they are.
     */
    private static void clampLength(Vector3d v, double maxLen) {
        if (!v.isFinite() || maxLen <= 0) return;
        double len = v.length();
        if (len > maxLen) {
            v.mul(maxLen / len);
        }
    }

    @ModifyArgs(
            method = "handle",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/physics/PhysicsPipeline;applyImpulse(Ldev/ryanhcode/sable/api/physics/PhysicsPipelineBody;Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;)V", remap = false, ordinal = 0),
            remap = false
    )
    private static void draggeds$scaleOrdinal0(Args args) {
        draggeds$rescaleImpulseArgs(args, 0);
    }

    @ModifyArgs(
            method = "handle",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/physics/PhysicsPipeline;applyImpulse(Ldev/ryanhcode/sable/api/physics/PhysicsPipelineBody;Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;)V", remap = false, ordinal = 1),
            remap = false
    )
    private static void draggeds$scaleOrdinal1(Args args) {
        draggeds$rescaleImpulseArgs(args, 1);
    }

    @ModifyArgs(
            method = "handle",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/physics/PhysicsPipeline;applyImpulse(Ldev/ryanhcode/sable/api/physics/PhysicsPipelineBody;Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;)V", remap = false, ordinal = 2),
            remap = false
    )
    private static void draggeds$scaleOrdinal2(Args args) {
        draggeds$rescaleImpulseArgs(args, 2);
    }
}
