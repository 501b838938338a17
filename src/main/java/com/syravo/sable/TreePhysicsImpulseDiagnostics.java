/*
 * Logs how large the punch and break-kick impulses applied to Sable sub-levels are. Each method
 * first reads a config warn threshold and, when it is positive and reached, writes a warn line to
 * the main logger whether or not debug is on. It then returns unless TreePhysicsDebug.isPhysics()
 * is true, in which case it writes a fuller line through TreePhysicsDebug.physics. The break-kick
 * path can also read the rigid body's live velocity into per-thread scratch vectors through
 * sampleBodySpeed. All numbers go through fmt for locale-independent five-significant-digit text.
 */
package com.syravo.sable;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Opt-in diagnostics for punch/break kick impulse magnitudes.
 * Full impulse lines require {@link TreePhysicsDebug#isPhysics()}; {@code warn} lines are emitted when the
 * matching config threshold is positive and reached.
 */
public final class TreePhysicsImpulseDiagnostics {
    /**
     * Per-thread scratch vectors let each velocity sample reuse storage instead of allocating.
     * Their contents are overwritten by sampleBodySpeed and are read only later in the same
     * logBreakKick call.
     */
    private static final ThreadLocal<Vector3d> LINEAR_SCRATCH = ThreadLocal.withInitial(Vector3d::new);
    private static final ThreadLocal<Vector3d> ANGULAR_SCRATCH = ThreadLocal.withInitial(Vector3d::new);

    private TreePhysicsImpulseDiagnostics() {
    }

    /**
     * Uses the same gate as the full impulse lines, so callers can skip gathering diagnostic
     * arguments when nothing would be printed.
     */
    public static boolean wantVerbosePunchPhysicsLog() {
        return TreePhysicsDebug.isPhysics();
    }

    public static void logPunchApplyImpulse(
        ServerSubLevel sl,
        int applyOrdinal,
        Vector3dc packetLinear,
        Vector3dc packetAngular,
        double punchImpulse,
        Vector3d outLinear,
        Vector3d outAngular
    ) {
        double warnJ = TreePhysicsConfig.DEBUG_PHYSICS_WARN_PUNCH_LINEAR_IMPULSE.get();
        double packetL = new Vector3d(packetLinear).length();
        double packetA = new Vector3d(packetAngular).length();
        double outL = outLinear.length();
        double outA = outAngular.length();
        UUID assemblyUuid = sl.getUniqueId();
        // The warning tests the output linear impulse, not the packet one, and a threshold of zero
        // or less turns it off. For example, warnJ = 50 and outL = 50 fires, because the test is
        // >=.
        if (warnJ > 0 && outL >= warnJ) {
            SyraVoSable.LOGGER.warn(
                "[treephysics:physics-warn] punch linear |J|={} >= {} (ordinal={} assembly={} scale={} packet|L|={} packet|A|={} out|A|={})",
                fmt(outL),
                warnJ,
                applyOrdinal,
                assemblyUuid,
                fmt(punchImpulse),
                fmt(packetL),
                fmt(packetA),
                fmt(outA)
            );
        }
        // The warn line above has already been written by this point, so threshold warnings still
        // appear when verbose physics logging is off.
        if (!TreePhysicsDebug.isPhysics()) {
            return;
        }
        TreePhysicsDebug.physics(
            "punch ordinal={} assembly={} scale={} packet|L|={} packet|A|={} out|L|={} out|A|={} (body |v| unavailable here; ModifyArgs runs before applyImpulse)",
            applyOrdinal,
            assemblyUuid,
            fmt(punchImpulse),
            fmt(packetL),
            fmt(packetA),
            fmt(outL),
            fmt(outA)
        );
    }

    public static void logBreakKick(
        ServerLevel level,
        ServerSubLevel sl,
        int assemblingBlocksCount,
        double clusterMass,
        double topplePushScale,
        double kickMps,
        double comImpulseGain,
        boolean horizontalKickLooksPlayerDirected,
        double dirX,
        double dirZ,
        double rawImpulseMagnitudeBeforeClamp,
        Vector3d appliedImpulse,
        double comDvBeforeClamp,
        Vector3d comDvAfter,
        double omegaDvBeforeClamp,
        Vector3d omegaDvAfter
    ) {
        // This warning compares the impulse magnitude from before clamping, while finalJ below is
        // the length of the impulse actually applied.
        double warnJ = TreePhysicsConfig.DEBUG_PHYSICS_WARN_BREAK_PRE_CLAMP_IMPULSE.get();
        double finalJ = appliedImpulse.length();
        UUID assemblyUuid = sl.getUniqueId();
        if (warnJ > 0 && rawImpulseMagnitudeBeforeClamp >= warnJ) {
            SyraVoSable.LOGGER.warn(
                "[treephysics:physics-warn] breakKick preClamp|J|={} >= {} (assembly={} blocks={} mass={} topple={} kick={} gain={} hintPlayer={})",
                fmt(rawImpulseMagnitudeBeforeClamp),
                warnJ,
                assemblyUuid,
                assemblingBlocksCount,
                fmt(clusterMass),
                fmt(topplePushScale),
                fmt(kickMps),
                fmt(comImpulseGain),
                horizontalKickLooksPlayerDirected
            );
        }
        boolean wantInfo = TreePhysicsDebug.isPhysics();
        double warnV = TreePhysicsConfig.DEBUG_PHYSICS_WARN_BODY_LINEAR_SPEED.get();
        // The body is sampled only if the verbose line or the speed warning needs it. Otherwise
        // speed stays 0.0 and the scratch vectors are neither written nor read, since both later
        // branches are then skipped.
        boolean wantVel = wantInfo || warnV > 0;
        Vector3d lin = LINEAR_SCRATCH.get();
        Vector3d ang = ANGULAR_SCRATCH.get();
        double speed = wantVel ? sampleBodySpeed(sl, lin, ang) : 0.0;
        // A missing handle or non-finite velocity gives speed 0.0, which can never reach a
        // positive warnV, so such reads never trigger this warning.
        if (warnV > 0 && speed >= warnV) {
            SyraVoSable.LOGGER.warn(
                "[treephysics:physics-warn] breakKick post-apply |v|={} >= {} (assembly={} dim={} gameTime={} |\u03c9|={})",
                fmt(speed),
                warnV,
                assemblyUuid,
                level.dimension().location(),
                level.getGameTime(),
                fmt(ang.length())
            );
        }
        if (!wantInfo) {
            return;
        }
        TreePhysicsDebug.physics(
            "breakKick assembly={} blocks={} mass={} topple={} kick={} gain={} hintPlayer={} dir=({},{}) preClamp|J|={} final|J|={} comPre|dv|={} com|dv|={} omegaPre|w|={} omega|w|={} post|v|={} post|\u03c9|={}",
            assemblyUuid,
            assemblingBlocksCount,
            fmt(clusterMass),
            fmt(topplePushScale),
            fmt(kickMps),
            fmt(comImpulseGain),
            horizontalKickLooksPlayerDirected,
            fmt(dirX),
            fmt(dirZ),
            fmt(rawImpulseMagnitudeBeforeClamp),
            fmt(finalJ),
            fmt(comDvBeforeClamp),
            fmt(comDvAfter.length()),
            fmt(omegaDvBeforeClamp),
            fmt(omegaDvAfter.length()),
            fmt(speed),
            fmt(ang.length())
        );
    }

    /**
     * Best-effort rigid body velocity read; returns 0 when the handle is missing/invalid (vectors zeroed)
     * or the read velocity is not finite.
     */
    private static double sampleBodySpeed(ServerSubLevel sl, Vector3d outLinear, Vector3d outAngular) {
        // When there is no handle, or it is invalid, both vectors are zeroed so later length()
        // calls print 0.
        RigidBodyHandle rb = RigidBodyHandle.of(sl);
        if (rb == null || !rb.isValid()) {
            outLinear.set(0.0, 0.0, 0.0);
            outAngular.set(0.0, 0.0, 0.0);
            return 0.0;
        }
        rb.getLinearVelocity(outLinear);
        rb.getAngularVelocity(outAngular);
        // Non-finite velocities make the speed 0, but the vectors keep what was read, so the
        // logged angular magnitude may still show NaN or Infinity.
        if (!outLinear.isFinite() || !outAngular.isFinite()) {
            return 0.0;
        }
        return outLinear.length();
    }

    private static String fmt(double v) {
        // %.5g keeps five significant digits, and Locale.ROOT forces '.' as the decimal mark. For
        // example, 1234.5678 prints as "1234.6" and 0.000012345 prints as "1.2345e-05".
        return String.format(Locale.ROOT, "%.5g", v);
    }
}
