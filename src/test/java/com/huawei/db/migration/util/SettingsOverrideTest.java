/*
 * Checks that override settings reach a conversion job and that the feature and application
 * property loaders read values as a properties file gives them. The first test runs a bulk netezza
 * job through JobTestSupport with fileExtension overridden to txt and expects the .txt input to
 * appear under output; the second writes a properties file into the test home config folder and
 * reads it back through both loaders.
 */
package com.huawei.db.migration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.JobTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SettingsOverrideTest {

	@Test
	void applicationOverrideReachesJob() {
		Path in = JobTestSupport.newFolder("in");
		Path out = JobTestSupport.newFolder("out");
		JobTestSupport.write(in, "a.txt", "SELECT a FROM t;\n");
		JobTestSupport.run(null, Map.of("fileExtension", "txt"), in.toString(), out.toString(), "netezza", "bulk");
		assertTrue(Files.exists(out.resolve("output").resolve("a.txt")));
	}

	@Test
	void overridesAndFileAgree() throws Exception {
		Files.writeString(JobTestSupport.HOME.resolve("config").resolve("features-settingstest.properties"),
				"flag = TRUE\nword = x \n");
		FeatureLoader.loadProperty("features-settingstest");
		// Values are trimmed, TRUE counts in any case, and a missing key gives "".
		assertTrue(FeatureLoader.getBooleanProperty("flag"));
		assertEquals("x", FeatureLoaderExtended.getStringProperty("word"));
		assertEquals("", FeatureLoader.getStringProperty("missing"));
		FeatureLoaderExtended.setProperty("flag", "yes");
		// After the override, "yes" does not count as true.
		assertFalse(FeatureLoader.getBooleanProperty("flag"));

		ApplicationPropertyLoader.loadProperty("application");
		ApplicationProperty.setProperty("split_input", "True");
		assertTrue(ApplicationPropertyLoader.getBooleanProperty("split_input"));
		assertEquals("UTF-8", ApplicationProperty.getStringProperty("encodingFormat"));
	}
}
