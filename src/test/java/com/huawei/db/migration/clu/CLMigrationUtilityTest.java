/*
 * Drives the command-line entry end to end through JobTestSupport.run and checks both the console
 * text and the files left in the output folder. Each test makes fresh input and output folders
 * under the shared temporary tool home, writes a script, and passes settings as
 * application-property overrides, feature-property overrides or a system property. The convert
 * helper fixes the dialect and the bulk task, so most tests vary only the overrides; one test
 * calls run directly with another dialect and task. Error codes are read from the console text,
 * and the error log through errorLog.
 */
package com.huawei.db.migration.clu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.JobTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The program-wide jobs started through CLMigrationUtility.main: version and help, argument
 * errors, the target_files choices, an input with no supported files, the overrides of a
 * calling program, perl mode, the formatted source and Teradata blogic.
 */
class CLMigrationUtilityTest {

	/**
	 * Two statements: the first carries a BYTEINT type and a DISTRIBUTE ON clause, and the second
	 * is plain, so a test can tell whether both statements reached the same output file.
	 */
	private static final String SCRIPT = "CREATE TABLE t1 (a BYTEINT) DISTRIBUTE ON (a);\nCREATE TABLE t2 (b INT);\n";

	/**
	 * Either map may be null, in which case run hands null for that map to main instead of a copy.
	 */
	private static String convert(Map<String, String> featureProp, Map<String, String> applicationProp, Path in,
			Path out) {
		return JobTestSupport.run(featureProp, applicationProp, in.toString(), out.toString(), "netezza", "bulk");
	}

	@Test
	void versionHelpAndArgumentErrors() {
		assertEquals("Version: GaussDB Tools DSC v2.0.0", JobTestSupport.run("--version").trim());
		assertTrue(JobTestSupport.run("-h").contains("    -O | --output-folder"));
		assertTrue(JobTestSupport.run("-x").startsWith("Please enter valid Input parameters"));
		assertTrue(JobTestSupport.run("a", "b").startsWith("The number of input arguments"));
		assertTrue(JobTestSupport.run().startsWith("The number of input arguments"));
	}

	@Test
	void targetFilesOnNonEmptyOutput() throws Exception {
		Path in = JobTestSupport.newFolder("in");
		JobTestSupport.write(in, "n.sql", SCRIPT);
		// Each pass uses a new output folder that already holds an earlier output file and an
		// unrelated file, so all three target_files modes start from the same state: cancel keeps
		// the old file and reports DSC_ERR_004_015, overwrite replaces the output but keeps
		// stray.txt, and delete clears the folder so stray.txt is gone.
		for (String mode : new String[] {"cancel", "delete", "overwrite"}) {
			Path out = JobTestSupport.newFolder("out");
			JobTestSupport.write(out, "output/n.sql", "old");
			JobTestSupport.write(out, "stray.txt", "keep");
			String console = convert(null, Map.of("target_files", mode), in, out);
			String result = JobTestSupport.read(out.resolve("output/n.sql"));
			assertEquals(mode.equals("cancel"), console.contains("[DSC_ERR_004_015]"), console);
			assertEquals(mode.equals("cancel"), result.equals("old"), result);
			assertEquals(!mode.equals("delete"), Files.exists(out.resolve("stray.txt")), mode);
		}
	}

	@Test
	void noSupportedFiles() {
		Path in = JobTestSupport.newFolder("in");
		JobTestSupport.write(in, "a.txt", SCRIPT);
		String console = convert(null, null, in, JobTestSupport.newFolder("out"));
		assertTrue(console.contains("[.txt] extensions are not supported."), console);
		assertTrue(console.contains("failed to start : [DSC_ERR_004_010]"), console);
	}

	@Test
	void featureOverrideReachesConversion() {
		Path in = JobTestSupport.newFolder("in");
		Path out = JobTestSupport.newFolder("out");
		JobTestSupport.write(in, "n.sql", SCRIPT);
		// run copies the feature map before passing it to main; the override's effect shows in the
		// converted text as an ORIENTATION clause.
		convert(Map.of("rowstoreToColumnstore", "true"), null, in, out);
		String result = JobTestSupport.read(out.resolve("output/n.sql"));
		assertTrue(result.toUpperCase().contains("ORIENTATION"), result);
	}

	@Test
	void perlSkipsSplitting() {
		Path in = JobTestSupport.newFolder("in");
		Path out = JobTestSupport.newFolder("out");
		JobTestSupport.write(in, "n.sql", SCRIPT);
		// The system property is cleared in finally so that later tests in the same JVM do not run
		// in perl mode, even when the assertion fails.
		System.setProperty("APPLICATION_LANG", "perl");
		try {
			// split_input is asked for, yet the console counts one valid file, both statements
			// land in the single output file and no work folder is made.
			String console = convert(null, Map.of("split_input", "true"), in, out);
			assertTrue(console.contains("valid files in input folder : 1"), console);
		} finally {
			System.clearProperty("APPLICATION_LANG");
		}
		String result = JobTestSupport.read(out.resolve("output/n.sql"));
		assertTrue(result.contains("t1") && result.contains("t2"), result);
		assertFalse(Files.exists(out.resolve("work")));
	}

	@Test
	void formattedSourceHoldsTheFormattedInput() {
		Path in = JobTestSupport.newFolder("in");
		Path out = JobTestSupport.newFolder("out");
		JobTestSupport.write(in, "q.sql", "-- first\nselect a, b from t1 where a = 1;\n");
		// The pattern allows any white space between tokens but fixes the upper-case keywords, the
		// leading comma before b and the space before the semicolon.
		convert(null, Map.of("formattedSourceRequired", "true"), in, out);
		String source = JobTestSupport.read(out.resolve("formattedSource/q.sql"));
		assertTrue(source.matches("(?s)-- first\\s+SELECT\\s+a\\s+,b\\s+FROM\\s+t1\\s+WHERE\\s+a = 1 ;\\s*"), source);
	}

	@Test
	void teradataBlogicFailsEachFile() {
		Path in = JobTestSupport.newFolder("in");
		Path out = JobTestSupport.newFolder("out");
		// Under this dialect and task the job fails for each file: the console points to the error
		// log, the log names getMigrationTaskService, and no output file is written.
		JobTestSupport.write(in, "p.sql", "REPLACE PROCEDURE p1() BEGIN UPDATE t SET a = 1; END;\n/\n");
		String console = JobTestSupport.run(in.toString(), out.toString(), "teradata", "blogic");
		assertTrue(console.contains("Error Log file path"), console);
		assertTrue(JobTestSupport.errorLog().contains("TeradataMigrationFactory.java:getMigrationTaskService"));
		assertFalse(Files.exists(out.resolve("output/p.sql")));
	}
}
