/*
 * Checks GaussSQLQueryFormatter.format on whole strings. Keywords are upper-cased and clauses go
 * on their own indented lines, commas lead the column lines, and a subquery nests one level
 * deeper. Quoted text, comments, %type and %rowcount, ${...} variables and q'[...]' literals pass
 * through unchanged.
 */
package com.huawei.db.migration.sqlformatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.db.migration.JobTestSupport;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GaussSQLQueryFormatterTest {

	/** Sets the log folder before the formatter's loggers start. */
	private static final Path HOME = JobTestSupport.HOME;

	@Test
	void queryGetsClausesOnTheirOwnLinesAndKeepsQuotesAndComments() {
		String sql = "select e.id, nvl(e.name, 'a;b') from emp e -- c\n"
				+ "where e.id in (select id from t) and e.n between 1 and 5 or e.x <> 2;";
		assertEquals("SELECT\n        e.id\n        ,nvl( e.name ,'a;b' )\n    FROM\n        emp e -- c\n\n"
				+ "    WHERE\n        e.id IN (\n            SELECT\n                    id\n                FROM\n"
				+ "                    t\n        )\n        AND e.n BETWEEN 1 AND 5\n        OR e.x <> 2 ;",
				GaussSQLQueryFormatter.format(sql));
	}

	@Test
	void attributesVariablesAndQQuotesStayWhole() {
		assertEquals("SELECT\n        c%type\n    FROM\n        ${DB}.t\n    WHERE\n        n = q'[it's]'\n"
				+ "        AND c = sql%rowcount ;",
				GaussSQLQueryFormatter.format("select c%type from ${DB}.t where n = q'[it's]' and c = sql%rowcount;"));
	}

	@Test
	void plsqlBlockIsIndentedByItsKeywords() {
		// Inside a procedure the indent follows BEGIN and IF, and each END line drops back to
		// column zero with a blank line before it; the expected text fixes this layout exactly.
		String sql = "CREATE OR REPLACE PROCEDURE p IS\nBEGIN\nIF x > 0 THEN\nUPDATE t SET c = 1;\nEND IF;\nEND;\n/";
		assertEquals("CREATE OR REPLACE PROCEDURE p IS\n    BEGIN\n        IF\n            x > 0 THEN UPDATE\n"
				+ "                t\n            SET\n                c = 1 ;\n            \nEND IF ;\n\nEND ;\n/",
				GaussSQLQueryFormatter.format(sql));
	}
}
