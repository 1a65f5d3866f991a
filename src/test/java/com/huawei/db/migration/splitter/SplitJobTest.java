/*
 * Runs the whole conversion job twice on the same script for the blogic and bulk types, once with
 * split_input "false" and once with "true", and compares the two outputs. convert makes fresh in
 * and out folders, writes the script as sub/p.dsql and reads back output/sub/p.gsql. check then
 * compares the two results and walks the expected fragments through the split output.
 */
package com.huawei.db.migration.splitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.JobTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A split run must give the output of an unsplit run, with every comment back on its statement.
 */
class SplitJobTest {

	@Test
	void plsqlUnitsAreSplitAndMergedBack() {
		check("blogic", "-- proc one\nCREATE OR REPLACE PROCEDURE p1 IS\nBEGIN\n  -- inside p1\n"
				+ "  UPDATE t SET c = 'a;b'; /* after update */\nEND;\n/\n-- proc two\n"
				+ "CREATE OR REPLACE PROCEDURE p2 IS\nBEGIN\n  DELETE FROM t WHERE c = q'[x;y]'; -- inside p2\nEND;\n/\n",
				"proc one", "p1", "inside p1", "UPDATE", "a;b", "after update", "proc two", "p2", "DELETE", "x;y",
				"inside p2");
	}

	@Test
	void statementsAreSplitAndMergedBack() {
		check("bulk", "-- one\nselect a, -- in one\n b from t1;\n/* two */ insert into t2 values ('x;y'); -- after two\n"
				+ "select 1 from dual;\n-- tail\n", "one", "in one", "t1", "two", "x;y", "after two", "dual", "tail");
	}

	/**
	 * inOrder lists fragments that must appear in the split output at strictly rising positions;
	 * each search starts one past the previous hit, so a fragment that is moved or missing fails
	 * the test.
	 */
	private static void check(String type, String script, String... inOrder) {
		String whole = convert(type, script, "false");
		String split = convert(type, script, "true");
		// A comment after the last statement of a piece comes back in "--" form.
		assertEquals(whole, split.replaceAll("-- (\\w+)$", "/*  $1 */"));
		int last = -1;
		for (String part : inOrder) {
			int at = split.indexOf(part, last + 1);
			assertTrue(at > last, part + " out of place in\n" + split);
			last = at;
		}
	}

	private static String convert(String type, String script, String splitInput) {
		Path in = JobTestSupport.newFolder("in");
		Path out = JobTestSupport.newFolder("out");
		JobTestSupport.write(in, "sub/p.dsql", script);
		Map<String, String> appProp = new HashMap<>();
		appProp.put("split_input", splitInput);
		appProp.put("fileExtension", "dsql");
		JobTestSupport.run(null, appProp, in.toString(), out.toString(), "oracle", type);
		// The split run must leave no piece file such as p_sp_0.gsql in the output; only the
		// merged p.gsql is read.
		assertTrue(Files.notExists(out.resolve("output/sub/p_sp_0.gsql")));
		return JobTestSupport.read(out.resolve("output/sub/p.gsql"));
	}
}
