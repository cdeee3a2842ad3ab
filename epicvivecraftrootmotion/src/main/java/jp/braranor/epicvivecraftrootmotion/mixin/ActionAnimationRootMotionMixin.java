/*
 * Hooks Epic Fight's ActionAnimation.move so that, while Vivecraft VR runs for the client's own
 * LocalPlayer, root motion stops short of mobs and the player keeps a horizontal velocity. The
 * HEAD hook stores the player's state in a thread-local RootMotionContext. The STORE hook on the
 * first Vec3 local clamps that vector against the nearest mob on the path, may send a push
 * request, and may write a small marker velocity. The RETURN hook restores the saved horizontal
 * velocity, logs the deltas and clears the context, so the three hooks rely on running in that
 * order within one call on one thread.
 */
package jp.braranor.epicvivecraftrootmotion.mixin;

import java.util.List;

import jp.braranor.epicvivecraftrootmotion.EpicVivecraftRootMotion;
import jp.braranor.epicvivecraftrootmotion.RootMotionContext;
import jp.braranor.epicvivecraftrootmotion.RootMotionLog;
import jp.braranor.epicvivecraftrootmotion.config.RootMotionConfig;
import jp.braranor.epicvivecraftrootmotion.logic.HitboxMath;
import jp.braranor.epicvivecraftrootmotion.network.RootMotionNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.vivecraft.client_vr.VRState;
import org.vivecraft.client_vr.gameplay.VRPlayer;

import yesman.epicfight.api.animation.types.ActionAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@Mixin(value = ActionAnimation.class, remap = false)
public abstract class ActionAnimationRootMotionMixin {

    /**
     * A player whose horizontal velocity on either axis is above this gets no marker.
     */
    @Unique private static final double EPIC_VR_GATE_THRESHOLD = 0.01;
    /**
     * The marker's size on one axis, slightly larger than EPIC_VR_GATE_THRESHOLD.
     */
    @Unique private static final double EPIC_VR_MARKER = 0.0115;
    @Unique private static final double EPIC_VR_EPSILON = 1.0E-9;
    @Unique private static final double EPIC_VR_GUARD_EPSILON = 1.0E-8;
    /**
     * Passed to liesOnPath, so mobs whose hitboxes miss the path sideways by up to this much still
     * count.
     */
    @Unique private static final double EPIC_VR_LATERAL_TOLERANCE = 0.15;

    @Unique
    private static final ThreadLocal<RootMotionContext> EPIC_VR_CONTEXT =
            new ThreadLocal<>();

    /**
     * Shared by every call: the tick and mob id of the last push request sent. Only an immediate
     * repeat for the same mob in the same tick is suppressed.
     */
    @Unique private static int epicVivecraft$lastPushTick = Integer.MIN_VALUE;
    @Unique private static int epicVivecraft$lastPushTarget = Integer.MIN_VALUE;
    /**
     * One-shot flags, so each of these info messages is logged once per run.
     */
    @Unique private static boolean epicVivecraft$guardActiveLogged;
    @Unique private static boolean epicVivecraft$firstPushLogged;
    @Unique private static boolean epicVivecraft$firstStopLogged;

    /**
     * With require = 0, a missing injection point does not stop loading; the hook is then simply
     * absent.
     */
    @Inject(
            method = "move",
            at = @At("HEAD"),
            require = 0
    )
    private void epicVivecraft$beginRootMotion(
            LivingEntityPatch<?> entitypatch,
            AssetAccessor<? extends DynamicAnimation> animation,
            CallbackInfo callback
    ) {
        // Clears any context left by an earlier call that never reached RETURN, for example one
        // that threw, so stale state is not reused.
        EPIC_VR_CONTEXT.remove();

        if (!VRState.VR_RUNNING) {
            return;
        }

        if (!(entitypatch.getOriginal() instanceof LocalPlayer player)) {
            return;
        }

        if (Minecraft.m_91087_().f_91074_ != player) {
            return;
        }

        RootMotionContext context = new RootMotionContext();
        context.player = player;
        context.originalDelta = player.m_20184_();
        context.playerBefore = player.m_20182_();

        // A failing VRPlayer lookup only loses the room-origin comparison that is logged at
        // RETURN.
        try {
            VRPlayer vrPlayer = VRPlayer.get();
            context.roomOriginBefore = vrPlayer == null ? null : vrPlayer.roomOrigin;
        } catch (RuntimeException ignored) {
            context.roomOriginBefore = null;
        }

        EPIC_VR_CONTEXT.set(context);
    }

    @ModifyVariable(
            method = "move",
            at = @At("STORE"),
            ordinal = 0,
            require = 0
    )
    private Vec3 epicVivecraft$openVivecraftHorizontalGate(Vec3 movementVector) {
        // No context means HEAD bailed out, so the vector passes through unchanged.
        RootMotionContext context = EPIC_VR_CONTEXT.get();
        if (context == null || context.player == null || movementVector == null) {
            return movementVector;
        }

        Vec3 requested = epicVivecraft$guardAgainstMobPassthrough(
                context.player,
                movementVector
        );
        context.requested = requested;

        // Movement that is purely vertical or zero needs no marker; for example, (0, -0.1, 0) is
        // returned untouched.
        if (requested.f_82479_ * requested.f_82479_
                + requested.f_82481_ * requested.f_82481_
                <= EPIC_VR_EPSILON) {
            return requested;
        }

        // When the player already moves horizontally, markerApplied stays false and RETURN
        // restores nothing.
        Vec3 before = context.player.m_20184_();
        if (Math.abs(before.f_82479_) > EPIC_VR_GATE_THRESHOLD
                || Math.abs(before.f_82481_) > EPIC_VR_GATE_THRESHOLD) {
            return requested;
        }

        // A tiny horizontal velocity keeps the player counted as moving; it is undone after move.
        Vec3 marker = epicVivecraft$makeGateMarker(requested, before.f_82480_);
        context.player.m_20256_(marker);
        context.marker = marker;
        context.markerApplied = true;

        return requested;
    }

    /**
     * Shortens only the horizontal part of the request so that the forward hitbox gap to the
     * nearest on-path live mob never drops below playerStopDistance. It may first ask the server
     * to push that mob. The vertical component is kept.
     */
    @Unique
    private static Vec3 epicVivecraft$guardAgainstMobPassthrough(
            LocalPlayer player,
            Vec3 movementVector
    ) {
        RootMotionConfig.Values config = RootMotionConfig.get();
        if (!config.enabled()) {
            return movementVector;
        }

        if (!epicVivecraft$guardActiveLogged) {
            epicVivecraft$guardActiveLogged = true;
            EpicVivecraftRootMotion.LOGGER.info(
                    "Passthrough guard mixin active: stopDistance={}, pushTrigger={}, pushDistance={}",
                    config.playerStopDistance(),
                    config.pushTriggerDistance(),
                    config.pushDistance()
            );
        }

        double requestedX = movementVector.f_82479_;
        double requestedZ = movementVector.f_82481_;
        double requestedLength =
                Math.sqrt(requestedX * requestedX + requestedZ * requestedZ);
        if (requestedLength <= EPIC_VR_GUARD_EPSILON) {
            return movementVector;
        }

        double directionX = requestedX / requestedLength;
        double directionZ = requestedZ / requestedLength;
        // Search reach is the movement plus the larger distance plus 0.3; for example, a request
        // of 0.2 with the defaults 0.5 and 0.7 gives 1.2.
        double detectionDistance =
                requestedLength + Math.max(config.playerStopDistance(), config.pushTriggerDistance()) + 0.3;

        AABB playerBox = player.m_20191_();
        // This is a coarse area built from the player box, the scaled direction and 0.2;
        // HitboxMath filters the candidates precisely below.
        AABB detectionBox = playerBox.m_82363_(
                        directionX * detectionDistance,
                        0.0,
                        directionZ * detectionDistance
                )
                .m_82400_(0.2);

        List<Mob> candidates = player.m_9236_().m_6443_(
                Mob.class,
                detectionBox,
                candidate -> candidate != null && candidate.m_6084_()
        );

        Mob closest = null;
        double closestGap = Double.POSITIVE_INFINITY;

        // Picks the on-path mob with the smallest forward surface gap; on a tie, the first one
        // found is kept.
        for (Mob candidate : candidates) {
            HitboxMath.Measurement measurement = HitboxMath.measure(
                    playerBox,
                    candidate.m_20191_(),
                    directionX,
                    directionZ
            );
            if (!measurement.liesOnPath(EPIC_VR_LATERAL_TOLERANCE)) {
                continue;
            }
            if (measurement.surfaceGap() < closestGap) {
                closest = candidate;
                closestGap = measurement.surfaceGap();
            }
        }

        if (closest == null) {
            return movementVector;
        }

        // A push request does not replace the clamp below. With the defaults (trigger 0.7, stop
        // 0.5), a mob at a gap of 0.6 gets a request while the player may still move 0.1.
        if (config.pushEnabled() && closestGap < config.pushTriggerDistance()) {
            int currentTick = player.f_19797_;
            int targetId = closest.m_19879_();
            if (currentTick != epicVivecraft$lastPushTick
                    || targetId != epicVivecraft$lastPushTarget) {
                epicVivecraft$lastPushTick = currentTick;
                epicVivecraft$lastPushTarget = targetId;
                RootMotionNetwork.sendPushRequest(
                        targetId,
                        directionX,
                        directionZ
                );
                if (!epicVivecraft$firstPushLogged) {
                    epicVivecraft$firstPushLogged = true;
                    EpicVivecraftRootMotion.LOGGER.info(
                            "First root-motion push request sent: targetId={}, hitboxGap={}",
                            targetId,
                            closestGap
                    );
                }
            }
        }

        // Example: a gap of 0.8 with stop 0.5 allows 0.3, so a 0.5 request is cut to 0.3 in the
        // same direction and a 0.2 request passes. A gap already below the stop distance allows 0.
        double allowedMovement = Math.max(0.0, closestGap - config.playerStopDistance());
        if (requestedLength <= allowedMovement) {
            return movementVector;
        }

        if (!epicVivecraft$firstStopLogged) {
            epicVivecraft$firstStopLogged = true;
            EpicVivecraftRootMotion.LOGGER.info(
                    "First root-motion clamp applied: requested={}, allowed={}, hitboxGap={}",
                    requestedLength,
                    allowedMovement,
                    closestGap
            );
        }

        return new Vec3(
                directionX * allowedMovement,
                movementVector.f_82480_,
                directionZ * allowedMovement
        );
    }

    @Inject(
            method = "move",
            at = @At("RETURN"),
            require = 0
    )
    private void epicVivecraft$finishRootMotion(
            LivingEntityPatch<?> entitypatch,
            AssetAccessor<? extends DynamicAnimation> animation,
            CallbackInfo callback
    ) {
        // Removed before any early return, so the context never carries into the next call on this
        // thread.
        RootMotionContext context = EPIC_VR_CONTEXT.get();
        EPIC_VR_CONTEXT.remove();

        if (context == null
                || context.player == null
                || !context.markerApplied) {
            return;
        }

        LocalPlayer player = context.player;
        Vec3 after = player.m_20184_();
        // Puts back the horizontal velocity saved at HEAD but keeps the vertical value produced
        // during the move, which undoes the marker.
        player.m_20334_(
                context.originalDelta.f_82479_,
                after.f_82480_,
                context.originalDelta.f_82481_
        );

        // Position change across the move; roomDelta below stays null unless both room origins are
        // available.
        Vec3 playerDelta =
                player.m_20182_().m_82546_(context.playerBefore);

        Vec3 roomDelta = null;
        try {
            VRPlayer vrPlayer = VRPlayer.get();
            if (vrPlayer != null
                    && vrPlayer.roomOrigin != null
                    && context.roomOriginBefore != null) {
                roomDelta =
                        vrPlayer.roomOrigin.m_82546_(
                                context.roomOriginBefore
                        );
            }
        } catch (RuntimeException ignored) {
            roomDelta = null;
        }

        RootMotionLog.patched(
                context.requested,
                playerDelta,
                context.marker,
                roomDelta
        );
    }

    @Unique
    private static Vec3 epicVivecraft$makeGateMarker(
            Vec3 requested,
            double currentYVelocity
    ) {
        double markerX = 0.0;
        double markerZ = 0.0;

        // The marker goes on the dominant horizontal axis with the request's sign, and ties go to
        // X; for example, a request of (-0.3, y, 0.1) gives (-0.0115, currentYVelocity, 0).
        if (Math.abs(requested.f_82479_) >= Math.abs(requested.f_82481_)) {
            markerX = Math.copySign(EPIC_VR_MARKER, requested.f_82479_);
        } else {
            markerZ = Math.copySign(EPIC_VR_MARKER, requested.f_82481_);
        }

        return new Vec3(markerX, currentYVelocity, markerZ);
    }
}
