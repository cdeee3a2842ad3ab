package jp.braranor.epicvivecraftrootmotion.mixin;

import jp.braranor.epicvivecraftrootmotion.RootMotionContext;
import jp.braranor.epicvivecraftrootmotion.RootMotionLog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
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

/**
 * Player-only Root Motion patch for Vivecraft.
 *
 * <p>While VR is running and the local player's horizontal delta is near zero, this Mixin sets a
 * small horizontal marker delta during {@code ActionAnimation.move} so the requested XZ root
 * movement is not gated out. After the call the original XZ delta is restored and the result is
 * logged.</p>
 */
@Mixin(value = ActionAnimation.class, remap = false)
public abstract class ActionAnimationRootMotionMixin {
	/** Horizontal delta per axis at or below which the gate is considered closed. */
	@Unique
	private static final double EPIC_VR_GATE_THRESHOLD = 1.0E-2D;
	/** Magnitude of the single-axis marker delta used to open the gate. */
	@Unique
	private static final double EPIC_VR_MARKER = 0.0115D;
	/**
	 * Compared against the squared horizontal length, so this matches a length of about 3.2e-5.
	 */
	@Unique
	private static final double EPIC_VR_EPSILON = 1.0E-9D;
	/**
	 * Carries one call's state from HEAD through STORE to RETURN; per-thread, so calls on other
	 * threads never share it.
	 */
	@Unique
	private static final ThreadLocal<RootMotionContext> EPIC_VR_CONTEXT = new ThreadLocal<>();

	/**
	 * Captures the local player's state before the move.
	 */
	@Inject(method = "move", at = @At("HEAD"), require = 0)
	private void epicVivecraft$beginRootMotion(final LivingEntityPatch<?> entityPatch,
			final AssetAccessor<? extends DynamicAnimation> animationAccessor,
			final CallbackInfo callbackInfo) {
		// Clear first so state left by a call that never reached RETURN cannot be reused here.
		EPIC_VR_CONTEXT.remove();
		if (!VRState.VR_RUNNING) {
			return;
		}
		if (!(entityPatch.getOriginal() instanceof final LocalPlayer player)) {
			return;
		}
		if (Minecraft.m_91087_().f_91074_ != player) {
			return;
		}

		final RootMotionContext context = new RootMotionContext();
		context.player = player;
		// Kept so RETURN can put back the horizontal delta the marker overwrote.
		context.originalDelta = player.m_20184_();
		context.playerBefore = player.m_20182_();
		// A failure here only disables roomChange logging; the patch still runs.
		try {
			final VRPlayer vrPlayer = VRPlayer.get();
			context.roomOriginBefore = vrPlayer == null ? null : vrPlayer.roomOrigin;
		} catch (final RuntimeException exception) {
			context.roomOriginBefore = null;
		}
		EPIC_VR_CONTEXT.set(context);
	}

	/**
	 * Opens the horizontal gate with a marker delta when a horizontal movement is requested.
	 */
	@ModifyVariable(method = "move", at = @At("STORE"), ordinal = 0, require = 0)
	private Vec3 epicVivecraft$openVivecraftHorizontalGate(final Vec3 requestedMovement) {
		// The value is always returned unchanged; only the player's delta is altered.
		final RootMotionContext context = EPIC_VR_CONTEXT.get();
		if (context == null || context.player == null || requestedMovement == null) {
			return requestedMovement;
		}
		context.requested = requestedMovement;
		final double requestedHorizontalSqr = requestedMovement.f_82479_ * requestedMovement.f_82479_
				+ requestedMovement.f_82481_ * requestedMovement.f_82481_;
		if (requestedHorizontalSqr <= EPIC_VR_EPSILON) {
			return requestedMovement;
		}

		final Vec3 currentDelta = context.player.m_20184_();
		// The gate counts as closed only if both horizontal parts are within 0.01, e.g. (0.005, y,
		// 0.02) gets no marker.
		if (Math.abs(currentDelta.f_82479_) > EPIC_VR_GATE_THRESHOLD
				|| Math.abs(currentDelta.f_82481_) > EPIC_VR_GATE_THRESHOLD) {
			return requestedMovement;
		}

		// The marker keeps the current vertical delta so only horizontal motion is affected.
		final Vec3 marker = epicVivecraft$makeGateMarker(requestedMovement, currentDelta.f_82480_);
		// Set a small horizontal delta so the requested XZ movement passes the gate.
		context.player.m_20256_(marker);
		context.marker = marker;
		context.markerApplied = true;
		return requestedMovement;
	}

	/**
	 * Restores the original horizontal delta and logs the result.
	 */
	@Inject(method = "move", at = @At("RETURN"), require = 0)
	private void epicVivecraft$finishRootMotion(final LivingEntityPatch<?> entityPatch,
			final AssetAccessor<? extends DynamicAnimation> animationAccessor,
			final CallbackInfo callbackInfo) {
		final RootMotionContext context = EPIC_VR_CONTEXT.get();
		// Clear before restoring or logging so the context cannot leak into a later call.
		EPIC_VR_CONTEXT.remove();
		// Nothing to restore or log unless a marker was set, so only patched calls are logged.
		if (context == null || context.player == null || !context.markerApplied) {
			return;
		}

		final LocalPlayer player = context.player;
		final Vec3 deltaAfterMove = player.m_20184_();
		// Restore the original XZ delta while keeping the vertical delta after the move.
		player.m_20334_(context.originalDelta.f_82479_, deltaAfterMove.f_82480_, context.originalDelta.f_82481_);

		// Position change across the move, logged as the movement actually applied.
		final Vec3 actual = player.m_20182_().m_82546_(context.playerBefore);
		Vec3 roomChange = null;
		try {
			final VRPlayer vrPlayer = VRPlayer.get();
			if (vrPlayer != null && vrPlayer.roomOrigin != null && context.roomOriginBefore != null) {
				roomChange = vrPlayer.roomOrigin.m_82546_(context.roomOriginBefore);
			}
		} catch (final RuntimeException ignored) {
			// Logging must never affect gameplay.
		}
		RootMotionLog.patched(context.requested, actual, context.marker, roomChange);
	}

	/**
	 * Marks the dominant horizontal axis with the request's sign; ties go to X. (-0.3, y, 0.1)
	 * gives (-0.0115, v, 0); (0.2, y, -0.5) gives (0, v, -0.0115).
	 */
	@Unique
	private static Vec3 epicVivecraft$makeGateMarker(final Vec3 requestedMovement, final double verticalDelta) {
		double markerX = 0.0D;
		double markerZ = 0.0D;
		if (Math.abs(requestedMovement.f_82479_) >= Math.abs(requestedMovement.f_82481_)) {
			markerX = Math.copySign(EPIC_VR_MARKER, requestedMovement.f_82479_);
		} else {
			markerZ = Math.copySign(EPIC_VR_MARKER, requestedMovement.f_82481_);
		}
		return new Vec3(markerX, verticalDelta, markerZ);
	}
}
