/*
 * Checks how RootMotionConfig reads the file that TestHost writes before constructing the mod:
 * unreadable values fall back to defaults, numbers are clamped, version-one files are migrated and
 * newer ones left alone, and a file that cannot be read gives built-in defaults.
 */
package jp.braranor.epicvivecraftrootmotion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import jp.braranor.epicvivecraftrootmotion.config.RootMotionConfig;

import org.junit.jupiter.api.Test;

class ConfigRulesTest {
    @Test
    void unreadableValuesGiveDefaultsAndNumbersAreClamped() throws Exception {
        // Expected per key: yes and the quoted "false" are unreadable booleans and keep true, far
        // and Infinity keep the defaults 0.05 and 0.9, -1 clamps to 0.0, 9 clamps to 3.0, and
        // False reads as false.
        new TestHost("config_version = 2\nenabled = yes\npush_enabled = \"false\"\npush_distance = far\n"
                + "player_stop_distance = -1\nmax_pushable_knockback_resistance = Infinity\n"
                + "respect_knockback_resistance = False\npush_trigger_distance = 9\n");
        assertEquals(new RootMotionConfig.Values(true, 0.0, true, 3.0, 0.05, false, 0.9), RootMotionConfig.get());
    }

    @Test
    void migrationKeepsEditedValuesAndNewerVersionsAreNotMigrated() throws Exception {
        // With no config_version the file counts as version one, so 0.5 becomes 0.7 while the
        // edited 0.35 stays.
        new TestHost("player_stop_distance = 0.35\npush_trigger_distance = 0.5\n");
        assertEquals(0.35, RootMotionConfig.get().playerStopDistance());
        assertEquals(0.7, RootMotionConfig.get().pushTriggerDistance());

        String newer = "config_version = 7\nplayer_stop_distance = 0.3\n";
        new TestHost(newer);
        assertEquals(0.3, RootMotionConfig.get().playerStopDistance());
        assertEquals(newer, Files.readString(TestHost.CONFIG));
    }

    @Test
    void unreadableFileLeavesBuiltInDefaults() throws Exception {
        new TestHost("enabled = false\n");
        Files.delete(TestHost.CONFIG);
        // A directory at the config path makes reading fail, and the expected defaults differ from
        // the enabled = false that the previous load produced.
        Files.createDirectory(TestHost.CONFIG);
        try {
            RootMotionConfig.load();
            assertEquals(RootMotionConfig.Values.defaults(), RootMotionConfig.get());
        } finally {
            Files.delete(TestHost.CONFIG);
        }
    }
}
