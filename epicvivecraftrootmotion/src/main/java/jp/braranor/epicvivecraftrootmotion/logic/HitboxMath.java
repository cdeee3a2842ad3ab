/*
 * Measures where one AABB box sits relative to another along a horizontal direction. The direction
 * is normalised, the centre-to-centre offset is split into forward and sideways parts, and each
 * box's half-extents projected onto those axes are subtracted to give surface gaps. A near-zero
 * direction yields an invalid Measurement with infinite distances, and liesOnPath then decides
 * whether the target counts as in the way.
 */
package jp.braranor.epicvivecraftrootmotion.logic;

import net.minecraft.world.phys.AABB;

public final class HitboxMath {

    private static final double EPSILON = 1.0E-9;

    private HitboxMath() {
    }

    public static Measurement measure(AABB player, AABB target, double directionX, double directionZ) {
        double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        // Guards the division below; a direction of (0,0) returns invalid, for which liesOnPath is
        // always false.
        if (length <= EPSILON) {
            return Measurement.invalid();
        }

        double forwardX = directionX / length;
        double forwardZ = directionZ / length;
        // The lateral axis is forward rotated a quarter turn. Only absolute projections onto it
        // are used, so the direction of the turn does not matter.
        double lateralX = -forwardZ;
        double lateralZ = forwardX;

        double playerCenterX = (player.f_82288_ + player.f_82291_) * 0.5;
        double playerCenterZ = (player.f_82290_ + player.f_82293_) * 0.5;
        double targetCenterX = (target.f_82288_ + target.f_82291_) * 0.5;
        double targetCenterZ = (target.f_82290_ + target.f_82293_) * 0.5;

        double deltaX = targetCenterX - playerCenterX;
        double deltaZ = targetCenterZ - playerCenterZ;

        double forwardCenter = deltaX * forwardX + deltaZ * forwardZ;
        double lateralDistance = Math.abs(deltaX * lateralX + deltaZ * lateralZ);

        double playerHalfX = (player.f_82291_ - player.f_82288_) * 0.5;
        double playerHalfZ = (player.f_82293_ - player.f_82290_) * 0.5;
        double targetHalfX = (target.f_82291_ - target.f_82288_) * 0.5;
        double targetHalfZ = (target.f_82293_ - target.f_82290_) * 0.5;

        // Box extents projected onto the forward and lateral axes.
        double playerForwardRadius =
                playerHalfX * Math.abs(forwardX) + playerHalfZ * Math.abs(forwardZ);
        double targetForwardRadius =
                targetHalfX * Math.abs(forwardX) + targetHalfZ * Math.abs(forwardZ);
        double playerLateralRadius =
                playerHalfX * Math.abs(lateralX) + playerHalfZ * Math.abs(lateralZ);
        double targetLateralRadius =
                targetHalfX * Math.abs(lateralX) + targetHalfZ * Math.abs(lateralZ);

        // Example: two 0.6-wide boxes with centres 1.0 apart straight along X have radii of 0.3
        // each, giving a gap of 0.4. Along a diagonal, each radius grows to about 0.42. A negative
        // gap means overlap on that axis.
        double forwardGap = forwardCenter - playerForwardRadius - targetForwardRadius;
        double lateralGap = lateralDistance - playerLateralRadius - targetLateralRadius;
        // The comparisons are strict, so boxes that only touch vertically do not overlap.
        boolean verticalOverlap = player.f_82292_ > target.f_82289_ && target.f_82292_ > player.f_82289_;

        return new Measurement(
                true,
                verticalOverlap,
                forwardCenter,
                forwardGap,
                lateralGap
        );
    }

    public record Measurement(
            boolean valid,
            boolean verticalOverlap,
            double forwardCenter,
            double surfaceGap,
            double lateralGap
    ) {
        public static Measurement invalid() {
            return new Measurement(
                    false,
                    false,
                    Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY
            );
        }

        /**
         * Requires the target to be centred strictly ahead; a negative lateralGap, meaning
         * sideways overlap, always passes the tolerance check.
         */
        public boolean liesOnPath(double maxLateralGap) {
            return valid
                    && verticalOverlap
                    && forwardCenter > 0.0
                    && lateralGap <= maxLateralGap;
        }
    }
}
