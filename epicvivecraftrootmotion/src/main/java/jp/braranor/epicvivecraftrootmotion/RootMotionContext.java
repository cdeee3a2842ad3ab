package jp.braranor.epicvivecraftrootmotion;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** Mutable state shared between injections for one ActionAnimation.move call. */
public final class RootMotionContext {
	/**
	 * Set at HEAD only for the client's own player while VR is running.
	 */
	public LocalPlayer player;
	public Vec3 originalDelta;
	public Vec3 playerBefore;
	public Vec3 roomOriginBefore;
	public Vec3 requested;
	public Vec3 marker;
	/**
	 * True only once the marker replaced the delta; restore and logging depend on it.
	 */
	public boolean markerApplied;
}
