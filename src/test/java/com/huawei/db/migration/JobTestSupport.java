package com.huawei.db.migration;

import com.huawei.db.migration.clu.CLMigrationUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Runs the program as a user does, through CLMigrationUtility.main, in a temporary tool home that
 * holds a copy of the project's config folder and a log folder. Folders are made with mode 755,
 * as the secure-folder check asks.
 */
public final class JobTestSupport {

	public static final Path HOME = makeHome();

	/** The log folder: the one the build names, so that every logger of the run writes there. */
	public static final Path LOG = Paths.get(System.getProperty("LOGFILE_PATH"));

	private JobTestSupport() {
	}

	private static Path makeHome() {
		try {
			Path home = Files.createTempDirectory("dsc-home");
			copyTree(Paths.get("config"), home.resolve("config"));
			if (System.getProperty("LOGFILE_PATH") == null) {
				System.setProperty("LOGFILE_PATH", home.resolve("log").toString());
			}
			Files.createDirectories(Paths.get(System.getProperty("LOGFILE_PATH")));
			System.setProperty("config.dir", home.resolve("config").toString());
			return home;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}

	/** Makes a new empty folder of mode 755 under the tool home. */
	public static Path newFolder(String prefix) {
		try {
			Path dir = Files.createTempDirectory(HOME, prefix);
			Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
			return dir;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes a script file under the folder. */
	public static Path write(Path dir, String name, String content) {
		try {
			Path file = dir.resolve(name);
			Files.createDirectories(file.getParent());
			Files.write(file, content.getBytes(StandardCharsets.UTF_8));
			return file;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String read(Path file) {
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The text of dscError.log so far. */
	public static String errorLog() {
		Path log = LOG.resolve("dscError.log");
		return Files.exists(log) ? read(log) : "";
	}

	/**
	 * Runs main with the given arguments and overrides, and returns what it printed on the
	 * console.
	 */
	public static String run(Map<String, String> featureProp, Map<String, String> applicationProp, String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			CLMigrationUtility.main(args, featureProp == null ? null : new HashMap<>(featureProp),
					applicationProp == null ? null : new HashMap<>(applicationProp));
		} finally {
			System.setOut(old);
		}
		String text = console.toString();
		old.print(text);
		return text;
	}

	public static String run(String... args) {
		return run(null, null, args);
	}
}
