/*
 * Appends timestamped lines to a log file in the game directory's logs folder, opening it lazily,
 * emptying any existing file on first open and writing a two-line header before the first message.
 * patched formats one movement record and writes only the first 400 such calls. write serializes
 * all file access on a single lock and sends IO failures to the mod logger instead of throwing.
 */
package jp.braranor.epicvivecraftrootmotion;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

/** Limited file logging for empirical verification. */
public final class RootMotionLog {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final Object LOCK = new Object();
	private static final AtomicInteger ENTRIES = new AtomicInteger();
	private static final int MAX_ENTRIES = 400;
	/**
	 * Guarded by LOCK and null until the first write opens the file.
	 */
	private static BufferedWriter writer;
	private static boolean headerWritten;

	private RootMotionLog() {
	}

	public static void patched(final Vec3 requested, final Vec3 actual, final Vec3 marker, final Vec3 roomChange) {
		// The counter also rises for dropped calls, so the index shows how many records were
		// skipped.
		final int index = ENTRIES.incrementAndGet();
		if (index > MAX_ENTRIES) {
			return;
		}
		write(String.format(Locale.ROOT, "PATCH #%d requested=%s actual=%s marker=%s roomChange=%s",
				index, vector(requested), vector(actual), vector(marker), vector(roomChange)));
	}

	public static void write(final String message) {
		synchronized (LOCK) {
			try {
				// Opening inside the lock keeps two threads from opening the file twice.
				ensureOpen();
				if (!headerWritten) {
					writer.write("# Epic Vivecraft Root Motion Compat 0.2.0-phase1");
					writer.newLine();
					writer.write("# PATCH means Vivecraft's horizontal movement gate was opened for Epic Fight root motion.");
					writer.newLine();
					headerWritten = true;
				}
				writer.write('[' + LocalDateTime.now().format(TIME) + "] " + message);
				writer.newLine();
				// Each line is flushed at once, so entries reach the disk without closing the
				// writer.
				writer.flush();
			} catch (final IOException exception) {
				// If opening failed, writer stays null and the next write tries again.
				EpicVivecraftRootMotion.LOGGER.error("Could not write root-motion verification log", exception);
			}
		}
	}

	private static void ensureOpen() throws IOException {
		if (writer != null) {
			return;
		}
		final Path logs = FMLPaths.GAMEDIR.get().resolve("logs");
		Files.createDirectories(logs);
		final Path file = logs.resolve("epic_vivecraft_root_motion.log");
		writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
	}

	private static String vector(final Vec3 value) {
		if (value == null) {
			return "null";
		}
		// Locale.ROOT keeps a dot as the decimal separator, giving output such as
		// (0.011500,0.000000,-0.250000).
		return String.format(Locale.ROOT, "(%.6f,%.6f,%.6f)", value.f_82479_, value.f_82480_, value.f_82481_);
	}
}
