/*
 * Reads and writes a flat key = value settings file in the Forge config directory and publishes
 * the result as an immutable Values record through a volatile field. load() writes defaults when
 * the file is absent; otherwise it parses the file through read(), which clamps each number into a
 * fixed range and falls back to the default on missing or malformed entries. A file whose
 * config_version is below CONFIG_VERSION is migrated and rewritten. Readers call get() at any time
 * and see one whole snapshot, the old one or the new one.
 */
package jp.braranor.epicvivecraftrootmotion.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.braranor.epicvivecraftrootmotion.EpicVivecraftRootMotion;

import net.minecraftforge.fml.loading.FMLPaths;

public final class RootMotionConfig {

    private static final String FILE_NAME = "epicvivecraftrootmotion-common.toml";
    /**
     * Written into every saved file; files whose version reads lower than this are migrated by
     * read().
     */
    private static final int CONFIG_VERSION = 2;
    /**
     * Version-1 defaults: during migration, a stored value equal to one of these within EPSILON
     * counts as untouched and is replaced.
     */
    private static final double OLD_STOP_DEFAULT = 0.3;
    private static final double OLD_PUSH_TRIGGER_DEFAULT = 0.5;
    private static final double EPSILON = 1.0E-9;

    /**
     * Volatile so a snapshot swapped in by load() on one thread is visible to readers on other
     * threads without locking.
     */
    private static volatile Values values = Values.defaults();

    private RootMotionConfig() {
    }

    public static Values get() {
        return values;
    }

    /**
     * Synchronized so concurrent loads cannot interleave the create, read and rewrite steps on the
     * same file.
     */
    public static synchronized void load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        // Starts from defaults, so a failure anywhere below still leaves a complete Values to
        // publish.
        Values loaded = Values.defaults();

        try {
            Files.createDirectories(file.getParent());

            if (Files.notExists(file)) {
                // Uses CREATE_NEW, so this path never overwrites a file that appeared in the
                // meantime; it throws instead.
                writeValues(file, loaded, false);
            } else {
                ReadResult result = read(file);
                loaded = result.values();
                if (result.migrated()) {
                    // The rewrite uses the built-in template, so the file gains the current
                    // config_version and any missing keys, while unknown keys and the user's own
                    // comments are dropped.
                    writeValues(file, loaded, true);
                    EpicVivecraftRootMotion.LOGGER.info(
                            "Migrated {} defaults: player_stop_distance={} and push_trigger_distance={}",
                            FILE_NAME,
                            loaded.playerStopDistance(),
                            loaded.pushTriggerDistance()
                    );
                }
            }
        } catch (Exception exception) {
            EpicVivecraftRootMotion.LOGGER.error(
                    "Failed to load {}. Built-in defaults will be used.",
                    FILE_NAME,
                    exception
            );
        }

        // Runs after the try, so whatever loaded holds when an exception hits becomes current: the
        // defaults, or the parsed values if only the rewrite failed.
        values = loaded;
        EpicVivecraftRootMotion.LOGGER.info(
                "Passthrough guard: enabled={}, stopDistance={}, pushEnabled={}, pushTrigger={}, pushDistance={}",
                loaded.enabled(),
                loaded.playerStopDistance(),
                loaded.pushEnabled(),
                loaded.pushTriggerDistance(),
                loaded.pushDistance()
        );
    }

    /**
     * A line-based parse rather than full TOML: section headers are skipped, so keys from every
     * section go into one flat map, and a later duplicate key overwrites an earlier one.
     */
    private static ReadResult read(Path file) throws IOException {
        Map<String, String> root = new HashMap<>();

        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()
                        || trimmed.startsWith("#")
                        || trimmed.startsWith("[")
                        || !trimmed.contains("=")) {
                    continue;
                }

                int separator = trimmed.indexOf('=');
                // Keys are lower-cased with Locale.ROOT, so matching ignores case and does not
                // depend on the system locale.
                String key = trimmed.substring(0, separator)
                        .trim()
                        .toLowerCase(Locale.ROOT);
                String value = trimmed.substring(separator + 1).trim();

                // Everything after the first '#' is dropped as an inline comment, and values are
                // used exactly as written, with no unquoting.
                int comment = value.indexOf('#');
                if (comment >= 0) {
                    value = value.substring(0, comment).trim();
                }

                root.put(key, value);
            }
        }

        Values defaults = Values.defaults();
        // A missing or unparsable version counts as 1; parsed values are clamped to
        // 1..CONFIG_VERSION, so for example 5 reads as 2.
        int readVersion = integer(root, "config_version", 1, 1, CONFIG_VERSION);

        double playerStopDistance = decimal(
                root,
                "player_stop_distance",
                defaults.playerStopDistance(),
                0.0,
                2.0
        );
        double pushTriggerDistance = decimal(
                root,
                "push_trigger_distance",
                defaults.pushTriggerDistance(),
                0.0,
                3.0
        );

        // Older files are always rewritten; untouched old defaults are replaced by the current ones.
        boolean migrated = false;
        // Example: a version-1 file with player_stop_distance = 0.3 gets 0.5, while 0.35 is kept
        // as a user choice; push_trigger_distance maps 0.5 to 0.7 in the same way.
        if (readVersion < CONFIG_VERSION) {
            if (approximately(playerStopDistance, OLD_STOP_DEFAULT)) {
                playerStopDistance = defaults.playerStopDistance();
            }
            if (approximately(pushTriggerDistance, OLD_PUSH_TRIGGER_DEFAULT)) {
                pushTriggerDistance = defaults.pushTriggerDistance();
            }
            migrated = true;
        }

        Values parsed = new Values(
                bool(root, "enabled", defaults.enabled()),
                playerStopDistance,
                bool(root, "push_enabled", defaults.pushEnabled()),
                pushTriggerDistance,
                decimal(root, "push_distance", defaults.pushDistance(), 0.0, 0.5),
                bool(root, "respect_knockback_resistance", defaults.respectKnockbackResistance()),
                decimal(
                        root,
                        "max_pushable_knockback_resistance",
                        defaults.maxPushableKnockbackResistance(),
                        0.0,
                        1.0
                )
        );

        return new ReadResult(parsed, migrated);
    }

    /**
     * The tolerance absorbs tiny parse differences; for example, 0.30000000001 still matches 0.3.
     */
    private static boolean approximately(double value, double target) {
        return Math.abs(value - target) <= EPSILON;
    }

    /**
     * Accepts only true or false in any letter case; anything else, such as yes or 1, gives the
     * fallback instead of an error.
     */
    private static boolean bool(Map<String, String> values, String key, boolean fallback) {
        String value = values.get(key);
        if (value == null) {
            return fallback;
        }
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return fallback;
    }

    /**
     * Out-of-range numbers are clamped, not rejected; text such as 1.5 fails parseInt and gives
     * the fallback.
     */
    private static int integer(
            Map<String, String> values,
            String key,
            int fallback,
            int minimum,
            int maximum
    ) {
        String value = values.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Math.max(minimum, Math.min(maximum, Integer.parseInt(value)));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * NaN and infinities give the fallback, and finite values are clamped; for example,
     * push_distance = 2 with range 0..0.5 reads as 0.5.
     */
    private static double decimal(
            Map<String, String> values,
            String key,
            double fallback,
            double minimum,
            double maximum
    ) {
        String value = values.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            double parsed = Double.parseDouble(value);
            if (!Double.isFinite(parsed)) {
                return fallback;
            }
            return Math.max(minimum, Math.min(maximum, parsed));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * replaceExisting truncates and overwrites the file during migration; otherwise CREATE_NEW
     * makes the write fail if the file already exists.
     */
    private static void writeValues(Path file, Values values, boolean replaceExisting)
            throws IOException {
        // Always stamps the current CONFIG_VERSION; each %s formats its value with its default
        // string form, so 0.05 is written as 0.05.
        String content = """
                # Epic Vivecraft Root Motion Compat
                # This file is used on both the client and dedicated server.
                config_version = %d

                [passthrough_guard]

                # Prevent forward root motion from passing through mobs.
                enabled = %s

                # Minimum hitbox-to-hitbox spacing kept between player and target.
                player_stop_distance = %s

                # Let the server move a nearby target slightly forward during root motion.
                push_enabled = %s

                # Start requesting a push when the hitbox gap is below this distance.
                push_trigger_distance = %s

                # Direct movement applied to the target per accepted request.
                push_distance = %s

                # Highly knockback-resistant mobs are not pushed; the player simply stops.
                respect_knockback_resistance = %s
                max_pushable_knockback_resistance = %s
                """.formatted(
                CONFIG_VERSION,
                values.enabled(),
                values.playerStopDistance(),
                values.pushEnabled(),
                values.pushTriggerDistance(),
                values.pushDistance(),
                values.respectKnockbackResistance(),
                values.maxPushableKnockbackResistance()
        );

        if (replaceExisting) {
            Files.writeString(
                    file,
                    content,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        } else {
            Files.writeString(
                    file,
                    content,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
            );
        }
    }

    /**
     * Parsed values, plus whether the file must be rewritten.
     */
    private record ReadResult(Values values, boolean migrated) {
    }

    /**
     * Snapshot of all settings. read() clamps playerStopDistance to 0..2, pushTriggerDistance to
     * 0..3, pushDistance to 0..0.5 and maxPushableKnockbackResistance to 0..1.
     */
    public record Values(
            boolean enabled,
            double playerStopDistance,
            boolean pushEnabled,
            double pushTriggerDistance,
            double pushDistance,
            boolean respectKnockbackResistance,
            double maxPushableKnockbackResistance
    ) {
        public static Values defaults() {
            return new Values(
                    true,
                    0.5,
                    true,
                    0.7,
                    0.05,
                    true,
                    0.9
            );
        }
    }
}
