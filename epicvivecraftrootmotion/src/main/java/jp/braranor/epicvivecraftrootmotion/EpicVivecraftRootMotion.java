/*
 * Forge mod entry point. The constructor loads the config from disk, then calls
 * RootMotionNetwork.register() and logs a load message; LOGGER is shared with the config and mixin
 * code.
 */
package jp.braranor.epicvivecraftrootmotion;

import com.mojang.logging.LogUtils;

import jp.braranor.epicvivecraftrootmotion.config.RootMotionConfig;
import jp.braranor.epicvivecraftrootmotion.network.RootMotionNetwork;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(EpicVivecraftRootMotion.MOD_ID)
public final class EpicVivecraftRootMotion {

    public static final String MOD_ID = "epicvivecraftrootmotion";
    public static final Logger LOGGER = LogUtils.getLogger();

    public EpicVivecraftRootMotion() {
        RootMotionConfig.load();
        RootMotionNetwork.register();
        LOGGER.info("Epic Vivecraft Root Motion Compat 0.3.1 Hybrid Hotfix 1 loaded");
    }
}
