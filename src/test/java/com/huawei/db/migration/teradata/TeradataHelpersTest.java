/*
 * Calls single conversion helpers with small inputs and compares their exact results: short
 * keywords, table operators, DELETE ALL, transactions around WITH DATA, date formats, casts,
 * current date and time, NAMED and TITLE aliases, and PARTITION BY comments. It also covers insert
 * checks, tables named only in a WHERE clause, and the per-file set table lookups of
 * TeradataMigrationService.
 */
package com.huawei.db.migration.teradata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.replacer.ReplacerMap;
import com.huawei.db.migration.services.TeradataMigrationService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TeradataHelpersTest {

	private final TeradataUtility util = new TeradataUtility();

	@Test
	void shortKeywordsTableOperatorsAndDeletes() {
		// The first pattern checks that the statement starts with CT, optionally after $-tokens,
		// and only then does the second replace each standalone CT; the replacement ends in a
		// space, hence two spaces before t. In the next case ct is not the leading word, so the
		// text stays as it is.
		assertEquals("CREATE table  t (a INT);", util.doReplaceShortKeyword("CT t (a INT);",
				"(?i)^((\\$.*?\\s+)|(\\$\\{.*?\\}\\s+))*CT(?!\\w).*", "(?i)(?<!\\w|\\$)CT(?!\\w)", "CREATE table "));
		assertEquals("SELECT ct FROM t;", util.doReplaceShortKeyword("SELECT ct FROM t;",
				"(?i)^((\\$.*?\\s+)|(\\$\\{.*?\\}\\s+))*CT(?!\\w).*", "(?i)(?<!\\w|\\$)CT(?!\\w)", "CREATE table "));
		// Only the call f(a, (1)) is kept: the TABLE wrapper and the RETURNS list go, and the
		// nested brackets in the arguments do not end the call early.
		assertEquals("SELECT * FROM f(a, (1)) AS x;",
				util.doTableOperatorReplacement("SELECT * FROM TABLE (f(a, (1)) RETURNS (c INT)) AS x;"));
		assertEquals("TRUNCATE TABLE db.t;", util.doChangeDeleteToTruncate("DELETE FROM db.t ALL;"));
		assertEquals("DELETE FROM t WHERE a = 1;", util.doChangeDeleteToTruncate("DELETE FROM t WHERE a = 1;"));
		String twoStmts = "CREATE TABLE t AS (SELECT a FROM s) WITH DATA; CREATE INDEX ON t (a);";
		// The second argument is the source statement. When it has WITH DATA, START TRANSACTION
		// and COMMIT are added on their own lines, joined by the platform line separator;
		// otherwise the text is returned unchanged.
		assertEquals("START TRANSACTION;" + System.lineSeparator() + twoStmts + System.lineSeparator() + "COMMIT;",
				TeradataUtility.doAddTransactionForWithData(twoStmts, "CREATE TABLE t AS (SEL a FROM s) WITH DATA INDEX (a);"));
		assertEquals("SELECT 1;", TeradataUtility.doAddTransactionForWithData("SELECT 1;", "SELECT 1;"));
	}

	@Test
	void dateFormatsCastsAndCurrentDate() {
		TeradataDateFormatUtility query = new TeradataDateFormatUtility("query");
		// DATE with FORMAT becomes TO_DATE and a lone FORMAT becomes TO_CHAR, with MMM mapped to
		// Mon; in "schema" mode a non-date format such as X(5) is left alone.
		assertEquals("SELECT TO_DATE(d, 'YYYYMMDD'), TO_CHAR(upper(n), 'DD-Mon-YYYY') FROM t",
				query.changeDateFormatFns("SELECT d (DATE, FORMAT 'YYYYMMDD'), upper(n) (FORMAT 'DD-MMM-YYYY') FROM t"));
		assertEquals("c (FORMAT 'X(5)')", new TeradataDateFormatUtility("schema").changeDateFormatFns("c (FORMAT 'X(5)')"));
		assertEquals("WHERE CAST(t.d AS DATE) > CAST('2020-01-01' AS DATE) AND x IN (DATE)",
				query.dateTypeCasting("WHERE t.d (DATE) > '2020-01-01' (DATE) AND x IN (DATE)"));
		assertEquals("WHERE d = CAST('${RUN_DT}' AS DATE)", query.dateTypeCastDollar("WHERE d = '${RUN_DT}' (DATE)"));
		// Bare DATE becomes CURRENT_DATE, while DATE inside CAST or quotes stays;
		// TeradataTimeUtility handles TIME the same way.
		assertEquals("SELECT CURRENT_DATE, CAST(x AS DATE), 'DATE' FROM t WHERE d > CURRENT_DATE - 1",
				query.doUserEnvironmentDate("SELECT DATE, CAST(x AS DATE), 'DATE' FROM t WHERE d > DATE - 1"));
		assertEquals("SELECT CURRENT_TIME, CAST(t AS TIME(0))", TeradataTimeUtility.doUserEnvironmentTime("SELECT TIME, CAST(t AS TIME(0))"));
		// A literal day count becomes an INTERVAL literal, while ${N} is joined to ' DAY' and cast
		// to INTERVAL.
		assertEquals("WHERE d > CURRENT_DATE - INTERVAL '7 DAY' OR d < CURRENT_DATE - CAST(${N} || ' DAY' AS INTERVAL)",
				TeradataDateFormatUtility.doDateSubtractionForDlsql("WHERE d > CURRENT_DATE - 7 OR d < CURRENT_DATE - ${N}"));
		assertEquals("SELECT EXTRACT(YEAR ~DT~SB~PTRN~ d), SUBSTRING(s ~FRM~SB~PTRN~ 2 FOR 3) FROM t",
				query.getFrom("SELECT EXTRACT(YEAR FROM d), SUBSTRING(s FROM 2 FOR 3) FROM t"));
		assertEquals("trim(b)", new FindFormatUtility().doFindFormatFunction("select a, trim(b)"));
	}

	@Test
	void namedTitleAndPartitionComments() {
		Map<String, String> quotes = new HashMap<>();
		quotes.put("##QUOTE##1#", "'Total'");
		TitleNamedUtility titles = new TitleNamedUtility();
		// TITLE arrives as a quote marker that the map resolves, and the text becomes a
		// double-quoted alias; when the item already has AS, the TITLE is dropped.
		assertEquals("SELECT a AS n, b AS \"Total\" FROM t", titles.doChangeNamedAlias("SELECT a (NAMED n), b (TITLE ##QUOTE##1#) FROM t", quotes));
		assertEquals("SELECT b AS x FROM t QUALIFY r = 1",
				titles.doChangeNamedAlias("SELECT b AS x (TITLE ##QUOTE##1#) FROM t QUALIFY r = 1", quotes));

		Map<String, String> comments = new LinkedHashMap<>();
		String create = "CREATE TABLE t (a INT, d DATE) PRIMARY INDEX (a) PARTITION BY RANGE_N(d BETWEEN DATE '2020-01-01' AND DATE '2020-12-31' EACH INTERVAL '1' MONTH);";
		assertEquals("CREATE TABLE t (a INT, d DATE) PRIMARY INDEX (a) /*#PCMNT1#*/ ;",
				TeradataPartitionByComment.doHandleCommentPartition(create, comments, "Schema"));
		assertTrue(comments.get("/*#PCMNT1#*/").startsWith("/* PARTITION BY RANGE_N(d BETWEEN"));
		String over = "SELECT ROW_NUMBER() OVER (PARTITION BY a ORDER BY b) FROM t;";
		assertEquals(over, TeradataPartitionByComment.doHandleCommentPartition(over, comments, "Query"));
	}

	@Test
	void setTableInsertsAndTablesOnlyInWhere() {
		assertTrue(TeradataUtilityExt.checkForValidInsertQry("INSERT INTO t (a) SELECT a FROM s;"));
		assertFalse(TeradataUtilityExt.checkForValidInsertQry("INSERT INTO t VALUES (1, 'select');"));
		ReplacerMap map = new ReplacerMap();
		map.put("tables", "db.t1 a");
		map.put("wherecondition", "WHERE a.id = t2.id AND t2.x = 'q.z' AND db.t1.c = 1;");
		map.put("sqlquery", "UPDATE db.t1 a SET c = t2.c WHERE a.id = t2.id;");
		// t2 is in the WHERE clause but not in tables, so the check reports true and stores the
		// table list and "from t2" as table1 and table2; db.t1.c and the quoted 'q.z' do not add
		// tables.
		assertTrue(new TeradataUtilityExt().tableChkInWhereClause(map));
		assertEquals("db.t1 a", map.get("table1"));
		assertEquals("from t2", map.get("table2"));
	}

	@Test
	void setTablesAreKeptPerFileAndVolatileByFileName() {
		// Non-volatile set tables are found from any file and in any case. Volatile ones are
		// looked up by file path, "-" and the upper-cased name, and the temp-table check only
		// matches in the same file.
		TeradataMigrationService.addSetTableNameColListToMap("/in/a.sql", false, "db.cust", Arrays.asList("id", "n"));
		TeradataMigrationService.addSetTableNameColListToMap("/in/a.sql", true, "vt", Arrays.asList("k#~#0"));
		TeradataMigrationService.addSetTempTblsMap("/in/a.sql", "vt");
		assertEquals(Arrays.asList("id", "n"), TeradataMigrationService.getSetTableColumns("/in/b.sql", false, "DB.CUST"));
		assertEquals(Arrays.asList("k#~#0"), TeradataMigrationService.getSetTableColumns("/in/a.sql", false, "/in/a.sql-VT"));
		assertTrue(TeradataMigrationService.chkContainsTempTbl("/in/a.sql", "VT"));
		assertFalse(TeradataMigrationService.chkContainsTempTbl("/in/b.sql", "vt"));
		assertTrue(TeradataMigrationService.getSetTableColumns("/in/a.sql", true, "none").isEmpty());
	}
}
