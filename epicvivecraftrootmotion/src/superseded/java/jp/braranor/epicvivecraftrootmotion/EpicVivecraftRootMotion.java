package jp.braranor.epicvivecraftrootmotion;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Minimal Forge entry point for the first-stage verification build.
 * The behavioral patch is implemented with Mixins.
 */
@Mod(EpicVivecraftRootMotion.MOD_ID)
public final class EpicVivecraftRootMotion {
	public static final String MOD_ID = "epicvivecraftrootmotion";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Only logs a line when Forge constructs the mod; all behaviour comes from the mixins.
	 */
	public EpicVivecraftRootMotion() {
		LOGGER.info("Epic Vivecraft Root Motion Compat Phase 1 loaded");
	}
}
