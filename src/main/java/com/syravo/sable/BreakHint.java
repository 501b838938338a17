/*
 * Describes an optional horizontal direction for a block break; the factories return unit vectors,
 * and NaN components mean no direction. fromPlayer points from the broken block toward the player,
 * falls back to the look direction, then to a random or +X direction. add merges two hints into
 * one normalized direction.
 */
package com.syravo.sable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Optional horizontal break direction. {@link #UNSPECIFIED} (NaN components) means no direction
 * was given.
 */
public record BreakHint(double dirX, double dirZ) {

    public static final BreakHint UNSPECIFIED = new BreakHint(Double.NaN, Double.NaN);

    /**
     * Only dirX is tested, because every hint built here is either all NaN or all finite.
     */
    public boolean isPlayerDirected() {
        return !Double.isNaN(dirX);
    }

    public static BreakHint fromPlayer(Player player, BlockPos brokenBlock) {
        Vec3 blockCenter = Vec3.atCenterOf(brokenBlock);
        Vec3 playerCenter = player.position().add(0, player.getBbHeight() * 0.5, 0);
        // Direction points from the broken block toward the player.
        Vec3 toward = playerCenter.subtract(blockCenter);
        // The vertical part is dropped, so a player standing straight above or below the block
        // gives a near-zero vector and takes the look-direction fallback.
        Vec3 horiz = new Vec3(toward.x, 0, toward.z);
        if (horiz.lengthSqr() < 1.0e-5) {
            Vec3 look = player.getLookAngle();
            horiz = new Vec3(look.x, 0, look.z);
            if (horiz.lengthSqr() < 1.0e-5) {
                // A server level supplies its random source; any other level gets a fixed +X.
                if (player.level() instanceof ServerLevel sl) {
                    return randomHorizontal(sl);
                }
                return new BreakHint(1, 0);
            }
            horiz = horiz.normalize();
            return new BreakHint(horiz.x, horiz.z);
        }
        horiz = horiz.normalize();
        return new BreakHint(horiz.x, horiz.z);
    }

    /** Random horizontal direction; {@code level} may be {@code null}, which gives +X. */
    public static BreakHint randomHorizontal(ServerLevel level) {
        if (level == null) {
            return new BreakHint(1, 0);
        }
        // nextFloat is in [0, 1), so the angle covers [0, 2π) and (cos, sin) is always unit
        // length.
        float angle = level.random.nextFloat() * (float) (Math.PI * 2);
        return new BreakHint(Math.cos(angle), Math.sin(angle));
    }

    public BreakHint add(BreakHint other) {
        // An unspecified hint acts as an identity, so merging it with X returns X unchanged.
        if (!other.isPlayerDirected()) {
            return this;
        }
        if (!isPlayerDirected()) {
            return other;
        }
        double x = this.dirX + other.dirX;
        double z = this.dirZ + other.dirZ;
        double len = Math.sqrt(x * x + z * z);
        // Opposite directions cancel: (1,0) plus (-1,0) has length 0 and gives UNSPECIFIED. (1,0)
        // plus (0,1) normalizes to about (0.707, 0.707).
        if (len < 1.0e-6) {
            return UNSPECIFIED;
        }
        return new BreakHint(x / len, z / len);
    }
}
