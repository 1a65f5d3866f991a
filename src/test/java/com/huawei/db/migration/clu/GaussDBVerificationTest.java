/*
 * Runs target-database verification through GaussDBVerificationUtility directly rather than
 * through main, on an output folder that holds one statement that succeeds and one that fails, and
 * then checks dscVerify.log. The application properties and messages are loaded by hand because
 * main is not run, and configValidation is called before executeVerificationCmd.
 */
package com.huawei.db.migration.clu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.JobTestSupport;
import com.huawei.db.migration.util.ApplicationPropertyLoader;
import com.huawei.db.migration.util.MessageLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/**
 * Verification in the target database, through stubs/gsql on PATH against the local PostgreSQL
 * server that .ci/run starts: one statement of the converted script runs, the other fails.
 */
public class GaussDBVerificationTest {

	private static final String PASSWORD = "dsc-test";

	@Test
	public void verifyReportsTheFailingStatement() throws IOException {
		// The script is copied to the same relative path under the tool home, and REPLACE_EXISTING
		// keeps a second copy into the same home from failing.
		Path verify = Paths.get("scripts/verifyGaussPython/src/python/verify.py");
		Path copy = JobTestSupport.HOME.resolve(verify);
		Files.createDirectories(copy.getParent());
		Files.copy(verify, copy, StandardCopyOption.REPLACE_EXISTING);
		Path target = JobTestSupport.newFolder("verify");
		JobTestSupport.write(target, "output/emp.sql",
				"CREATE TABLE IF NOT EXISTS verify_ok (id INTEGER);\nSELECT name FROM no_such_table;\n");

		ApplicationPropertyLoader.loadProperty("application");
		MessageLoader.loadMessages();
		GaussDBVerificationUtility.configValidation(PASSWORD, "gaussdba", null);
		GaussDBVerificationUtility.executeVerificationCmd(target.toString(), "bulk", "gaussdba", true, null, PASSWORD);

		// Only the second statement may be reported, with its line number within the file, and the
		// first statement's table name must not appear at all.
		String log = JobTestSupport.read(JobTestSupport.LOG.resolve("dscVerify.log"));
		assertTrue(log.contains("FAILED output " + target.resolve("output/emp.sql")), log);
		assertTrue(log.contains("line 2: relation \"no_such_table\" does not exist"), log);
		assertTrue(!log.contains("verify_ok"), log);
	}
}
