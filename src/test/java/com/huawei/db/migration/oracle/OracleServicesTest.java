/*
 * Checks the JSON pattern lists that classify and find statements, and converts single statements
 * through the query and schema services directly instead of through the whole job. In the
 * statements, a #S#n#E# marker precedes a statement, and a ~#~n suffix follows it.
 */
package com.huawei.db.migration.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.JobTestSupport;
import com.huawei.db.migration.database.bo.IBulkSplitPatternsBO;
import com.huawei.db.migration.parser.GenericJSONParser;
import com.huawei.db.migration.util.ApplicationPropertyLoader;
import com.huawei.db.migration.util.DBPropertyLoader;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class OracleServicesTest {

	/**
	 * getJSONObject returns an untyped result, so the list is cast unchecked to the pattern type
	 * the tests read.
	 */
	@SuppressWarnings("unchecked")
	private static List<IBulkSplitPatternsBO> list(String name) {
		return (List<IBulkSplitPatternsBO>) new GenericJSONParser().getJSONObject(name);
	}

	@Test
	void bulkAndBlogicListsClassifyStatementsBehindCommentMarkers() {
		List<IBulkSplitPatternsBO> bulk = list("oracle-bulk");
		// The bulk list classifies by what follows the marker. A COMMENT ON gives "Comments", a
		// view gives "Schema with Query", a sequence gives "Schema", and a parenthesised SELECT
		// gives "Query". An anonymous block matches no entry and yields the empty string.
		assertEquals("Comments", QueryUtilityExt.findMigrationType(bulk, "", "#S#1#E# COMMENT ON TABLE t IS 'x';"));
		assertEquals("Schema with Query",
				QueryUtilityExt.findMigrationType(bulk, "", "#S#1#E# CREATE OR REPLACE VIEW v AS SELECT a FROM t;"));
		assertEquals("Schema", QueryUtilityExt.findMigrationType(bulk, "", "CREATE SEQUENCE s;"));
		assertEquals("Query", QueryUtilityExt.findMigrationType(bulk, "", "#S#2#E# (SELECT 1 FROM dual);"));
		assertEquals("", QueryUtilityExt.findMigrationType(bulk, "", "BEGIN NULL; END;"));
		assertEquals("Query", QueryUtilityExt.findMigrationType(list("oracle-blogic-splitter"), "", "x := 1;"));

		List<IBulkSplitPatternsBO> blogic = list("oracle-blogic");
		// The procedure holds one DML statement after a marker, inside an otherwise plain PL/SQL
		// body.
		String proc = "CREATE PROCEDURE p IS BEGIN x := 1;#S#1#E#UPDATE t SET a = 1; END;";
		// The first blogic entry's exclude pattern returns false for the procedure and true for
		// the FORCE view.
		assertFalse(QueryConversionUtility.excludePatternValidation(blogic.get(0).getExcludePattern(), proc));
		assertTrue(QueryConversionUtility.excludePatternValidation(blogic.get(0).getExcludePattern(),
				"CREATE OR REPLACE FORCE VIEW v AS SELECT 1 FROM dual;"));
		// The second entry's finder pattern, compiled case-insensitively, must find exactly the
		// one marked UPDATE. Its group 2 is the statement with its semicolon, and find returns
		// false afterwards.
		Matcher dml = Pattern.compile(blogic.get(1).getFinderPattern(), Pattern.CASE_INSENSITIVE).matcher(proc);
		assertTrue(dml.find());
		assertEquals("UPDATE t SET a = 1;", dml.group(2));
		assertFalse(dml.find());
	}

	@Test
	void stringFormsConvertOneStatementCarryingItsPosition() {
		// config.dir must be set before the loaders run. The application, feature, database and
		// message settings are then loaded in this order so that the services have their
		// configuration.
		System.setProperty("config.dir", JobTestSupport.HOME.resolve("config").toString());
		ApplicationPropertyLoader.loadProperty("application");
		FeatureLoader.loadProperty("features-oracle");
		DBPropertyLoader.loadProperty("oracle");
		MessageLoader.loadMessages();
		GenericJSONParser parser = new GenericJSONParser();
		// The ~#~7 suffix carries the statement's position. The query service removes it from the
		// result, and the MERGE target alias is dropped from SET.
		String merge = new OracleQueryMigrationService().handleMigrationTask(
				"MERGE INTO emp t USING src s ON (t.id = s.id) WHEN MATCHED THEN UPDATE SET t.nm = s.nm;~#~7", "f.sql",
				(List<?>) parser.getJSONObject("oracle-query"), (List<?>) parser.getJSONObject("oracle-query-splitter"));
		assertEquals("MERGE INTO emp t USING src s ON (t.id = s.id) WHEN MATCHED THEN UPDATE SET nm = s.nm ;", merge);
		// The schema service is called with null pattern lists. The oversized MAXVALUE is still
		// capped and the ~#~ suffix is removed.
		String sequence = new OracleSchemaMigrationService().handleMigrationTask(
				"CREATE SEQUENCE s1 MAXVALUE 99999999999999999999999;~#~8", "f.sql", null, null);
		assertTrue(sequence.contains("MAXVALUE 9223372036854775807") && !sequence.contains("~#~"), sequence);
	}
}
