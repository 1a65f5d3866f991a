/*
 * Unit tests for the string-rewriting helpers behind the job: OracleUtility's static and instance
 * methods, and the map-driven functions of OracleMapHelper and OracleMapHelperExt. Each test
 * passes a small fragment and compares the exact result. The map helpers read named entries from a
 * ReplacerMap, write their result back under another name, and return false when they cannot
 * rewrite. Some helpers read or write static state that later calls see: feature flags, the
 * package-name map and the global temporary table map.
 */
package com.huawei.db.migration.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.JobTestSupport;
import com.huawei.db.migration.replacer.ReplacerMap;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.FeatureLoaderExtended;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OracleUtilityTest {

	/**
	 * A single instance serves the non-static helpers.
	 */
	private final OracleUtility util = new OracleUtility();

	@BeforeAll
	static void loadFeatures() throws Exception {
		// Reading HOME runs JobTestSupport's static initialisation before any feature file is
		// loaded. The toString result itself is unused.
		JobTestSupport.HOME.toString();
		FeatureLoader.loadProperty("features-oracle");
	}

	@Test
	void sequencesAndNextCurrVal() {
		// NOMAXVALUE and NOCYCLE are split into two words. Sequence pseudo-columns become function
		// calls, with the schema kept inside the quoted name and the spaces around the dot
		// allowed.
		assertEquals("CREATE SEQUENCE s NO MAXVALUE NO CYCLE;", OracleUtility.doChangeSequence("CREATE SEQUENCE s NOMAXVALUE NOCYCLE;"));
		assertEquals("VALUES (NEXTVAL('hr.s'), CURRVAL('s2'))", OracleUtility.doChangeNextCurrVal("VALUES (hr.s.NEXTVAL, s2 . currval)"));
	}

	@Test
	void partitionsAndTablespaces() {
		// Only the TABLESPACE inside the partition list is commented out. The table-level one
		// before PARTITION BY is kept.
		assertEquals("t TABLESPACE u PARTITION BY RANGE(a)(PARTITION p VALUES LESS THAN(9) /*TABLESPACE x*/);",
				OracleUtility.doCommentTableSpace("t TABLESPACE u PARTITION BY RANGE(a)(PARTITION p VALUES LESS THAN(9) TABLESPACE x);"));
		assertEquals("PARTITION BY RANGE(a) /*SUBPARTITION BY HASH(b) SUBPARTITIONS 4*/ (PARTITION p VALUES LESS THAN(9)/*(SUBPARTITION s)*/);",
				OracleUtility.doCommentSubPartClause("PARTITION BY RANGE(a) SUBPARTITION BY HASH(b) SUBPARTITIONS 4 (PARTITION p VALUES LESS THAN(9)(SUBPARTITION s));"));
		String list = "CREATE TABLE t(a int) PARTITION BY LIST(a)(PARTITION p VALUES(1));";
		// The reluctant group runs from PARTITION BY LIST up to the first semicolon or the end of
		// input, and the semicolon stays outside the comment.
		String pattern = "(?i)(?<!\\w)(partition\\s+by\\s+list\\s*\\(.*?)(;|$)";
		// The flag is global, so it is set to false again after the two checks that need true.
		// With false, doCommentPartition returns its input unchanged.
		FeatureLoaderExtended.setProperty("RemoveListPartition", "true");
		assertEquals("CREATE TABLE t(a int) /*PARTITION BY LIST(a)(PARTITION p VALUES(1))*/;",
				OracleUtility.doCommentPartition(list, pattern, "RemoveListPartition"));
		assertEquals("/*ALTER TABLE t ADD PARTITION q VALUES (2)*/;",
				OracleUtility.doCmntAlterTblPartition("ALTER TABLE t ADD PARTITION q VALUES (2);", "RemoveListPartition"));
		FeatureLoaderExtended.setProperty("RemoveListPartition", "false");
		assertEquals(list, OracleUtility.doCommentPartition(list, pattern, "RemoveListPartition"));
	}

	@Test
	void plsqlTypesHeadersAndDeclarations() {
		assertEquals("a INTEGER := 0; b TEXT; c BYTEA;", OracleUtility.doChangeDataType("a BINARY_INTEGER := 0; b LONG; c RAW(16);"));
		assertEquals("d DATE := CURRENT_TIMESTAMP; u TEXT DEFAULT CURRENT_USER;",
				OracleUtility.doChangeDefaultFunctions("d DATE := SYSTIMESTAMP; u TEXT DEFAULT USER;"));
		// IN OUT NOCOPY becomes INOUT, DETERMINISTIC becomes IMMUTABLE, and PARALLEL_ENABLE is
		// commented out.
		assertEquals("FUNCTION f(p INOUT NUMBER) RETURN NUMBER IMMUTABLE /* PARALLEL_ENABLE */ IS",
				util.doRplParallelEnable(util.doMigrateHeaderStmt("FUNCTION f(p IN OUT NOCOPY NUMBER) RETURN NUMBER DETERMINISTIC PARALLEL_ENABLE IS")));
		// The initialisations removed from the declarations are appended to afterBegin. The
		// constructor with values becomes an ARRAY literal and the empty constructor becomes '{}'.
		StringBuffer afterBegin = new StringBuffer();
		assertEquals(" TYPE ta IS VARRAY(5) OF NUMBER; v ta; w ta;",
				util.doMigrateDeclareStmt(" TYPE ta IS VARRAY(5) OF NUMBER; v ta := ta(1, 2); w ta := ta();", afterBegin));
		assertEquals("v := ARRAY[1, 2]; w := '{}'; ", afterBegin.toString());
		// A package variable is registered under hr.pk.cnt, with a value whose last part is its
		// type. With the "HR." prefix, pk.cnt%TYPE resolves to NUMBER(5), and the unregistered
		// emp.id%TYPE stays.
		OracleMigrationService.addPackageNameMap("hr.pk.cnt", "hr-pk-NUMBER(5)");
		assertEquals("a NUMBER(5), b emp.id%TYPE", util.doRplPercentageType("a pk.cnt%TYPE, b emp.id%TYPE", "HR."));
	}

	@Test
	void functionRewrites() {
		// The two-argument REPLACE gets '' as a third argument, the three-argument one is
		// unchanged, and TO_CLOB becomes a CAST to CLOB.
		assertEquals("OR REPLACE VIEW v AS SELECT REPLACE(a, 'x', ''), REPLACE(a, 'x', 'y'), CAST(b AS CLOB)",
				util.doReplaceClob(util.doModifyReplaceFunction("OR REPLACE VIEW v AS SELECT REPLACE(a, 'x'), REPLACE(a, 'x', 'y'), TO_CLOB(b)")));
		String lastDay = "(?i).*?(?<!\\.|\\w|#)(LAST_DAY\\s*\\()";
		// Only one-argument, unqualified LAST_DAY calls are prefixed, including the nested one.
		// The two-argument call and x.LAST_DAY stay unchanged.
		assertEquals("MIG_ORA_EXT.LAST_DAY(MIG_ORA_EXT.LAST_DAY(d)), LAST_DAY(a, b), x.LAST_DAY(d)",
				util.doAddSchemaInFunctionNme("LAST_DAY(LAST_DAY(d)), LAST_DAY(a, b), x.LAST_DAY(d)", lastDay, "LAST_DAY", 1, 1, "LAST_DAY"));
		// The USERENV inside the quoted literal is not prefixed.
		assertEquals("MIG_ORA_EXT.USERENV('LANG'), 'USERENV(1)'", OracleUtility.doAddSchemaInUserEnvFun("USERENV('LANG'), 'USERENV(1)'",
				"(?i)(?<!\\.|\\w|#)(USERENV\\s*\\()", "USERENV", 1, 1, "USERENV"));
		// DBMS_LOB.SUBSTR(c, 10, 5) becomes SUBSTR(c, 5, 10), with the amount and offset swapped.
		// getlength becomes LENGTH, CREATETEMPORARY becomes an empty-string assignment, and both
		// APPEND forms become ||.
		assertEquals("x := SUBSTR(c, 5, 10) || LENGTH(c); c := ''; c := c || 'a'; y := (c || d);",
				util.appendFunction(util.tempFunctionCursor(util.stringFunctions(
						"x := DBMS_LOB.SUBSTR(c, 10, 5) || dbms_lob.getlength(c); DBMS_LOB.CREATETEMPORARY(c, TRUE); "
								+ "DBMS_LOB.APPEND(c, 'a'); y := DBMS_LOB.APPEND(c, d);")), "blogic"));
		// The ratio becomes the value divided by its partition sum, with NULLIF turning a zero sum
		// into NULL. A query with GROUP BY ROLLUP is returned unchanged.
		assertEquals("SELECT (CAST(a AS NUMERIC) / NULLIF(SUM(a) OVER (PARTITION BY d), 0)) r FROM t",
				OracleUtility.doCheckRatioToReport("SELECT RATIO_TO_REPORT(a) OVER (PARTITION BY d) r FROM t"));
		String rollup = "SELECT RATIO_TO_REPORT(a) OVER () FROM t GROUP BY ROLLUP(d)";
		assertEquals(rollup, OracleUtility.doCheckRatioToReport(rollup));
	}

	@Test
	void insertAllAndFirstAreSplit() {
		// For INSERT FIRST, each branch's condition is ANDed with "IS NOT TRUE" for every earlier
		// condition, so at most one branch takes a row, and ELSE gets the negation of all of them.
		// VALUES becomes the select list, read from the source query aliased MIG_INS_SRC.
		ReplacerMap map = new ReplacerMap();
		map.put("intoclause", "WHEN x > 1 THEN INTO t1 VALUES (x) WHEN y < 2 THEN INTO t2 (c) VALUES (y) ELSE INTO t3");
		map.put("selectquery", "SELECT x, y FROM s;");
		assertTrue(new OracleMapHelperExt().insertFirstFn(map));
		String src = " FROM (SELECT x, y FROM s) MIG_INS_SRC WHERE ";
		assertEquals("INSERT INTO t1 SELECT x" + src + "(x > 1); INSERT INTO t2 (c) SELECT y" + src + "(y < 2) AND (x > 1) IS NOT TRUE; "
				+ "INSERT INTO t3 SELECT *" + src + "(x > 1) IS NOT TRUE AND (y < 2) IS NOT TRUE;", map.get("insertstmts"));
		// The literal holding a comma and an open parenthesis stays one value. This source query
		// has no semicolon, and neither has the result.
		map.put("intoclause", "INTO t1 (a) VALUES (x) INTO t2 VALUES (y, 'a,(b')");
		map.put("selectquery", "SELECT x, y FROM s");
		assertTrue(new OracleMapHelperExt().insertAllFn(map));
		assertEquals("INSERT INTO t1 (a) SELECT x FROM (SELECT x, y FROM s) MIG_INS_SRC; INSERT INTO t2 SELECT y, 'a,(b' FROM (SELECT x, y FROM s) MIG_INS_SRC",
				map.get("insertstmts"));
		// An into clause that does not start with INTO makes insertAllFn return false.
		map.put("intoclause", "t1 VALUES (x)");
		assertFalse(new OracleMapHelperExt().insertAllFn(map));
	}

	@Test
	void schemaKeywords() {
		// The statement loses its schema and becomes LOCAL TEMPORARY. hr.tmp is recorded against
		// tmp in the global temp map, which the next assertion reads.
		assertEquals("CREATE LOCAL TEMPORARY TABLE tmp (a int);", OracleMapHelperExt.doChangeGlobalTmpTbl("CREATE GLOBAL TEMPORARY TABLE hr.tmp (a int);"));
		assertEquals("tmp", OracleMigrationService.getGlobalTempMap().get("hr.tmp"));
		// Both the inline REFERENCES and the table-level FOREIGN KEY are commented out, and an
		// ALTER that only adds a foreign key is commented out whole.
		assertEquals("CREATE TABLE c (p int /*REFERENCES p(id)*//*, CONSTRAINT f FOREIGN KEY (p) REFERENCES p (id) ENABLE*/);",
				OracleMapHelperExt.doCommentForeignKey("CREATE TABLE c (p int REFERENCES p(id), CONSTRAINT f FOREIGN KEY (p) REFERENCES p (id) ENABLE);"));
		assertEquals("/*ALTER TABLE c ADD FOREIGN KEY (p) REFERENCES p*/;", OracleMapHelperExt.doCommentForeignKey("ALTER TABLE c ADD FOREIGN KEY (p) REFERENCES p;"));
		assertEquals("CREATE TABLE t (a int)  ;", OracleMapHelperExt.doRmvResultCache("CREATE TABLE t (a int) RESULT_CACHE (MODE DEFAULT);"));
	}

	@Test
	void distinctWindowAggregatesAndBulkCollect() {
		ReplacerMap map = new ReplacerMap();
		// COUNT(DISTINCT) over a partition becomes the sum of the ascending and descending
		// DENSE_RANK, minus 1, minus a NULL indicator. For e = 1, 1, 2, a row with e = 1 gets 1 +
		// 2 - 1 - 0 = 2. MAX(DISTINCT) simply drops DISTINCT.
		map.put("aliascolumnname", "COUNT(DISTINCT e) OVER (PARTITION BY d) c, MAX(DISTINCT e) OVER () m");
		assertTrue(new OracleMapHelper().distinctAnalyticFn(map));
		assertEquals("(DENSE_RANK() OVER (PARTITION BY d ORDER BY e) + DENSE_RANK() OVER (PARTITION BY d ORDER BY e DESC) - 1 - "
				+ "MAX(CASE WHEN e IS NULL THEN 1 ELSE 0 END) OVER (PARTITION BY d)) c, MAX(e) OVER () m", map.get("aliascolumnname"));
		// A window that has ORDER BY cannot take the rewrite, so the function returns false.
		map.put("aliascolumnname", "COUNT(DISTINCT e) OVER (ORDER BY d)");
		assertFalse(new OracleMapHelper().distinctAnalyticFn(map));
		map.put("columns", "a, b");
		map.put("collection", "v_list");
		map.put("fromclause", "FROM t;");
		// The bulk collect becomes a DELETE of the collection table, then an INSERT that adds a
		// ROW_NUMBER column, with the semicolon taken from the FROM clause.
		assertTrue(new OracleMapHelper().bulkCollectFn(map));
		assertEquals("DELETE FROM v_list; INSERT INTO v_list SELECT a, b, ROW_NUMBER() OVER () FROM t;", map.get("bulkcollect"));
	}
}
