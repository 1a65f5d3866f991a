/*
 * Calls static helpers of QueryConversionUtility directly and checks their exact results. They
 * cover splitting into outer and inner query, replacing schema subqueries with numbered markers
 * and converting them, and splitting on top-level UNION. The rest find table names, build alias
 * and column lists, and count and trim brackets. The pattern object comes from a dynamic proxy and
 * the task service from an anonymous class.
 */
package com.huawei.db.migration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.interfaces.IReplacerMap;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The SQL-structure rules of QueryConversionUtility.
 */
class QueryConversionUtilitySqlTest {

	/**
	 * The proxy answers getFinderPattern with the given regex and getReplacementMapAtt with group
	 * numbers, outterquery 1 and innerquery 2; every other method returns null.
	 */
	private static IQuerySplitterPatternsBO splitter(String finder) {
		Map<String, String> groups = new LinkedHashMap<>();
		groups.put("outterquery", "1");
		groups.put("innerquery", "2");
		return (IQuerySplitterPatternsBO) Proxy.newProxyInstance(IQueryPatternsBO.class.getClassLoader(),
				new Class<?>[] {IQueryPatternsBO.class, IQuerySplitterPatternsBO.class},
				(proxy, method, args) -> method.getName().equals("getFinderPattern") ? finder
						: method.getName().equals("getReplacementMapAtt") ? groups : null);
	}

	@Test
	void innerOuterSplitKeepsWholeQueryWhenNothingMatches() {
		IQuerySplitterPatternsBO insert = splitter("^([\\s\\S]*?insert\\s+into[\\s\\S]*?)((?:with|select)(?!\\w)[\\s\\S]*)$");
		// On a match, everything before the SELECT is outterquery and the rest innerquery; with no
		// match, the whole statement is outterquery and innerquery is empty.
		IReplacerMap split = QueryConversionUtility.doGetInrOutrQry("INSERT INTO t (a) SELECT a FROM s;", insert, true);
		assertEquals("INSERT INTO t (a) ", split.get("outterquery"));
		assertEquals("SELECT a FROM s;", split.get("innerquery"));
		split = QueryConversionUtility.doGetInrOutrQry("DELETE FROM t;", insert, true);
		assertEquals("DELETE FROM t;", split.get("outterquery"));
		assertEquals("", split.get("innerquery"));
	}

	@Test
	void schemaQueriesAreCutOutConvertedAndNumbered() {
		Map<String, String> queries = new LinkedHashMap<>();
		// The bracketed query after AS is stored under ##QUERY##n#, n being the counter passed in;
		// the ')' inside quotes does not end it. A view's query without brackets is cut up to the
		// final semicolon.
		String schema = QueryConversionUtility.doGetSchemaQueries(
				"CREATE TABLE t AS (SELECT a, ')' FROM s) WITH DATA;~#~3", queries, 0);
		assertEquals("CREATE TABLE t AS (##QUERY##0#) WITH DATA;~#~3", schema);
		schema = QueryConversionUtility.doGetSchemaQueries("CREATE VIEW v AS SELECT b FROM (SELECT 1 b) x;", queries, 1);
		assertEquals("CREATE VIEW v AS ##QUERY##1#;", schema);
		assertEquals("SELECT b FROM (SELECT 1 b) x", queries.get("##QUERY##1#"));

		IMigrationTaskService upper = new IMigrationTaskService() {
			public List<String> handleMigrationTask(List<String> q, String f, List<?> p, List<?> s) {
				return q;
			}

			public String handleMigrationTask(String q, String f, List<?> p, List<?> s) {
				return q.toUpperCase() + ";";
			}
		};
		// Each stored query goes through the String overload, and the semicolon that overload
		// appends is not in the stored result.
		Map<String, String> converted = QueryConversionUtility.doMigrateSchemaQueries("f", null, null, queries, upper);
		assertEquals("SELECT A, ')' FROM S", converted.get("##QUERY##0#"));
		assertEquals("SELECT B FROM (SELECT 1 B) X", converted.get("##QUERY##1#"));
	}

	@Test
	void unionSplitsOnlyAtTopLevel() {
		Map<String, String> parts = new LinkedHashMap<>();
		// Only a UNION outside brackets and quotes splits. Each part is keyed by #index# plus its
		// text, and its value is the operator that follows; with none, the result is false.
		assertTrue(QueryConversionUtility.unionSplitter(
				"select a from (select a from x union select b from y) t UNION ALL select 'minus' from z;", parts, 0));
		assertEquals(Arrays.asList("#0#select a from (select a from x union select b from y) t",
				"#1#select 'minus' from z;"), Arrays.asList(parts.keySet().toArray()));
		assertEquals("UNION ALL", parts.get("#0#select a from (select a from x union select b from y) t"));
		assertFalse(QueryConversionUtility.unionSplitter("select 'a union b' from t;", new LinkedHashMap<>(), 0));
	}

	@Test
	void tableNamesAreTakenFromTheRightClause() {
		// Spaces around the dot are dropped, a statement without a table gives "", the outer FROM
		// and its alias are found past subqueries, and setTableContain ignores case and double
		// quotes.
		assertEquals("s.emp", QueryConversionUtility.getTableName("CREATE TABLE s . emp (id INT);"));
		assertEquals("", QueryConversionUtility.getTableName("SELECT 1;"));
		assertEquals("emp e", QueryConversionUtility.doGetTableName(
				"select a, (select 1 from dual where 1 = 1) from emp e where a > 1 connect by prior a = b;"));
		assertTrue(QueryConversionUtility.setTableContain("DB.\"T1\"", "\"db\" . \"t1\""));
	}

	@Test
	void aliasesAndColumns() {
		// An item without an alias gets columnalias plus its 1-based position, e.g. a + b at
		// position 3 gives columnalias3, while a bare qualified column keeps its own name.
		assertEquals(Arrays.asList("x", "t.b", "columnalias3", "n", "columnalias5"), QueryConversionUtility
				.doGetAliasList(Arrays.asList("a AS x", "t.b", "a + b", "count(*) n", "CASE WHEN a THEN 1 END")));
		assertEquals(Arrays.asList("sal", "sal * 2 columnalias2"),
				QueryConversionUtility.doGetColumnNameList("(SELECT sal, sal * 2 FROM emp)"));
		assertEquals("j.sal * 2 + nvl(j.comm, 0) x",
				QueryConversionUtility.doGetColumnNameWithAlias("sal * 2 + nvl(comm, 0) x", "x", "j", false));
		assertEquals("sal", QueryConversionUtility.doSplitcolNameDotALias("e.sal", "e"));
	}

	@Test
	void bracketsAreCountedOutsideQuotes() {
		// Brackets inside quotes are not counted, so the first expression balances to 0 and the
		// second is left with 1 open. doCorrectBrackets drops an unmatched leading bracket, and
		// subqueries are listed outermost first.
		assertEquals(0, QueryConversionUtility.doChkBracketCnt("cast(a as char(10)) || ')'"));
		assertEquals(1, QueryConversionUtility.doChkBracketCnt("(a || b (CHAR(10))"));
		assertEquals("rank() over (order by a)", QueryConversionUtility.doCorrectBrackets("(rank() over (order by a)"));
		assertEquals("a, b", QueryConversionUtility.removeParenthesis("UNIQUE (a, b)"));
		assertEquals(Arrays.asList("(select a from (select b from t))", "(select b from t)"),
				QueryConversionUtility.getSubQueryList("select * from (select a from (select b from t)) x"));
	}
}
