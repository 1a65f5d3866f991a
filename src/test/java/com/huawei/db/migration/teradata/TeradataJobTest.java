/*
 * Runs the full bulk conversion job over small scripts in fresh folders and checks the converted
 * text under output/. flat folds white space, so assertions ignore line layout but not the spacing
 * between tokens. Most tests go through convert, which writes one q.sql and returns its folded
 * output. Tests that need several files, feature flags or an environment file call
 * JobTestSupport.run directly.
 */
package com.huawei.db.migration.teradata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.JobTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TeradataJobTest {

	private static String flat(Path file) {
		return JobTestSupport.read(file).replaceAll("\\s+", " ");
	}

	/** Converts one bulk script and returns its output with white space folded. */
	private static String convert(String script) {
		Path in = JobTestSupport.newFolder("tdq");
		Path out = JobTestSupport.newFolder("tdq");
		JobTestSupport.write(in, "q.sql", script);
		JobTestSupport.run(in.toString(), out.toString(), "teradata", "bulk");
		return flat(out.resolve("output").resolve("q.sql"));
	}

	@Test
	void bulkScriptsWithSetTablesQualifyTopAndShortcuts() {
		Path in = JobTestSupport.newFolder("tdin");
		Path out = JobTestSupport.newFolder("tdout");
		JobTestSupport.write(in, "tables.sql", "CREATE SET TABLE db.cust ,NO FALLBACK\n(cust_id INTEGER NOT NULL,\n"
				+ "cust_name VARCHAR(50), join_dt DATE FORMAT 'YYYY-MM-DD')\nPRIMARY INDEX (cust_id);\n"
				+ "CREATE VOLATILE TABLE vt (order_id INTEGER, amount DECIMAL(12,2))\n"
				+ "PRIMARY INDEX (order_id) ON COMMIT PRESERVE ROWS;\n"
				+ "INSERT INTO db.cust (cust_id, cust_name, join_dt)\nSELECT cust_id, cust_name, join_dt FROM db.stage;\n"
				+ "LOCKING TABLE db.cust FOR ACCESS SELECT * FROM db.cust;\n");
		JobTestSupport.write(in, "queries.sql", "SELECT cust_id, amount FROM vt\n"
				+ "QUALIFY ROW_NUMBER() OVER (PARTITION BY cust_id ORDER BY amount DESC) = 1;\n"
				+ "SELECT TOP 10 cust_id, amount FROM vt ORDER BY amount DESC;\n"
				+ "SEL cust_id, ZEROIFNULL(amount) AS amt, NULLIFZERO(order_id) AS oid FROM vt;\n"
				+ "SELECT join_dt (FORMAT 'YYYYMMDD') AS jt, CAST(join_dt AS DATE FORMAT 'DD/MM/YYYY') AS jd\n"
				+ "FROM db.cust WHERE join_dt > DATE - 30 AND join_dt < DATE;\n"
				+ "SELECT a FROM t1 QUALIFY RANK() OVER (ORDER BY a) = 1 UNION ALL SELECT b FROM t2 QUALIFY RANK() OVER (ORDER BY b) = 1;\n"
				+ "INS INTO db.tgt (a) SEL a FROM db.src QUALIFY ROW_NUMBER() OVER (PARTITION BY a ORDER BY b) = 1;\n"
				+ "MERGE INTO db.tgt t USING db.src s ON (t.a = s.a) WHEN MATCHED THEN UPDATE SET t.b = s.b\n"
				+ "WHEN NOT MATCHED THEN INSERT (a, b) VALUES (s.a, s.b);\n"
				+ "UPD t1 FROM db.cust t1, vt t2 SET cust_name = 'X' WHERE t1.cust_id = t2.order_id;\n"
				+ "DEL t1 FROM db.cust t1, vt t2 WHERE t1.cust_id = t2.order_id;\n"
				+ "SELECT order_id, amount AS a, a + 1 AS b FROM vt;\n"
				+ "SELECT order_id AS o, EXTRACT(MONTH FROM join_dt) AS m FROM vt;\n");

		// With tdMigrateLOCKOption set to false, the LOCKING ... FOR ACCESS clause is expected to
		// come through as written.
		JobTestSupport.run(Collections.singletonMap("tdMigrateLOCKOption", "false"), null, in.toString(),
				out.toString(), "teradata", "bulk");

		String tables = flat(out.resolve("output").resolve("tables.sql"));
		// A set table's PRIMARY INDEX becomes DISTRIBUTE BY HASH and a volatile table becomes
		// LOCAL TEMPORARY. An INSERT into the set table gets MINUS SELECT of the same columns from
		// the target, so rows already there are not added twice.
		assertTrue(tables.contains("DISTRIBUTE BY HASH (cust_id)"), tables);
		assertTrue(tables.contains("LOCAL TEMPORARY TABLE vt"), tables);
		assertTrue(tables.contains("FROM db.stage ) MINUS SELECT cust_id ,cust_name ,join_dt FROM db.cust ;"), tables);
		assertTrue(tables.contains("LOCKING TABLE db.cust FOR ACCESS"), tables);
		assertTrue(JobTestSupport.errorLog().contains("DSC_ERR_003_011"));
		String queries = flat(out.resolve("output").resolve("queries.sql"));
		// QUALIFY becomes a subquery that exposes the window as ROW_NUM1, with an outer WHERE on
		// Q1; each UNION ALL branch gets its own wrapper, Q1 then Q2.
		assertTrue(queries.contains("OVER( PARTITION BY cust_id ORDER BY amount DESC ) AS ROW_NUM1 FROM vt ) Q1 WHERE Q1.ROW_NUM1 = 1"),
				queries);
		// TOP n becomes LIMIT n, ZEROIFNULL and NULLIFZERO become COALESCE and NULLIF with 0, and
		// aliases are double-quoted.
		assertTrue(queries.contains("ORDER BY amount DESC LIMIT 10 ;"), queries);
		assertTrue(queries.contains("SELECT cust_id ,COALESCE( amount ,0 ) AS \"amt\" ,NULLIF( order_id ,0 ) AS \"oid\""), queries);
		// A FORMAT phrase becomes TO_CHAR, CAST with FORMAT becomes TO_DATE, and bare DATE becomes
		// CURRENT_DATE.
		assertTrue(queries.contains("TO_CHAR( join_dt ,'YYYYMMDD' )"), queries);
		assertTrue(queries.contains("TO_DATE( join_dt ,'DD/MM/YYYY' )"), queries);
		assertTrue(queries.contains("join_dt > CURRENT_DATE - 30 AND join_dt < CURRENT_DATE ;"), queries);
		assertTrue(queries.contains("FROM t1 ) Q1 WHERE Q1.ROW_NUM1 = 1 UNION ALL SELECT b FROM ( SELECT b ,RANK ( ) OVER( ORDER BY b ) "
				+ "AS ROW_NUM1 FROM t2 ) Q2 WHERE Q2.ROW_NUM1 = 1 ;"), queries);
		assertTrue(queries.contains("INSERT INTO db.tgt (a) SELECT a FROM ( SELECT a ,ROW_NUMBER( )"), queries);
		// MERGE drops the target alias from the SET columns. UPD and DEL with a FROM list become
		// UPDATE ... FROM and DELETE ... USING.
		assertTrue(queries.contains("WHEN MATCHED THEN UPDATE SET b = s.b WHEN NOT MATCHED THEN INSERT ( a ,b ) VALUES"), queries);
		assertTrue(queries.contains("UPDATE db.cust t1 SET cust_name = 'X' FROM vt t2 WHERE t1.cust_id = t2.order_id ;"), queries);
		assertTrue(queries.contains("DELETE FROM db.cust t1 USING vt t2 WHERE t1.cust_id = t2.order_id ;"), queries);
		// An alias used by a later item of the same SELECT splits the statement: the items before
		// it stay, and the reference becomes '${a}' in a second SELECT.
		assertTrue(queries.contains("SELECT order_id ,amount AS \"a\" FROM vt ; SELECT '${a}' + 1 AS \"b\" ;"), queries);
		assertTrue(queries.endsWith("SELECT order_id AS \"o\" ,EXTRACT( MONTH FROM join_dt ) AS \"m\" FROM vt ; "), queries);
	}

	@Test
	void compressSampleCollectStatisticsAndSetTableFormat() {
		// COMPRESS is dropped from column definitions and COLLECT STATISTICS becomes ANALYZE table
		// (columns). An INSERT into a set table that names only some columns is padded in front
		// with NULL casts to the omitted columns' types.
		String b = convert("CREATE MULTISET TABLE stg.items (item_id INTEGER, code CHAR(5) COMPRESS 'XXXXX', qty SMALLINT COMPRESS,"
				+ " load_dt DATE COMPRESS) PRIMARY INDEX (item_id);\nSELECT item_id FROM stg.items SAMPLE 0.25;\n"
				+ "COLLECT STATISTICS COLUMN (item_id) ON stg.items;\n"
				+ "CREATE SET TABLE db.acct (acct_id INTEGER, balance DECIMAL(12,2) FORMAT 'ZZZ,ZZ9.99', opened DATE, status CHAR(1))"
				+ " PRIMARY INDEX (acct_id);\nINSERT INTO db.acct (acct_id, status) SELECT id, 'A' FROM db.src;\n");
		assertTrue(b.contains("item_id INTEGER ,code CHAR( 5 ) ,qty SMALLINT ,load_dt DATE ) DISTRIBUTE"), b);
		assertTrue(b.contains("FROM stg.items SAMPLE 0.25 ; ANALYZE stg.items (item_id) ;"), b);
		assertTrue(b.contains("SELECT NULL :: DECIMAL( 12 ,2 ) ,NULL :: DATE ,id ,'A' FROM db.src ) MINUS SELECT"), b);
	}

	@Test
	void bteqScriptCallingAnotherScriptWithRunFile() {
		Path in = JobTestSupport.newFolder("bteqin");
		Path out = JobTestSupport.newFolder("bteqout");
		Path ext = JobTestSupport.newFolder("bteqext");
		// The child script is outside the input folder and is reached through ${SCRIPTS}; the
		// env.properties file named by enviroment_file_path sets it.
		JobTestSupport.write(ext, "child.sql", "UPDATE db.cust SET cust_name = 'Y' WHERE cust_id = 1;\n");
		Path env = JobTestSupport.write(ext, "env.properties", "SCRIPTS=" + ext + "\n");
		JobTestSupport.write(in, "main.sql", ".LOGON tdpid/user,pwd;\nBT;\nDELETE FROM db.stage WHERE cust_id < 0;\n"
				+ ".IF ACTIVITYCOUNT = 0 THEN .GOTO SKIPLOAD;\nINSERT INTO db.stage (cust_id) SELECT cust_id FROM db.src;\n"
				+ ".LABEL SKIPLOAD\nET;\n.RUN FILE = ${SCRIPTS}/child.sql;\n.QUIT 0;\n");
		JobTestSupport.write(in, "other.sql", "SELECT 1;\n.RUN FILE ${SCRIPTS}/child.sql;\n");
		Map<String, String> features = Collections.singletonMap("enviroment_file_path", env.toString());

		JobTestSupport.run(features, null, in.toString(), out.toString(), "teradata", "bulk");

		String main = flat(out.resolve("output").resolve("main.sql"));
		// BT and ET become START TRANSACTION and COMMIT, and .GOTO and .LABEL become \goto and
		// \label.
		assertTrue(main.contains("START TRANSACTION ;"), main);
		assertTrue(main.contains("\\goto SKIPLOAD"), main);
		assertTrue(main.contains("\\label SKIPLOAD ; COMMIT ;"), main);
		String child = flat(out.resolve("output").resolve("child.sql"));
		// The child becomes a procedure named mig_td_runfile_ plus its file name, written to
		// output and not to the input folder. Every .RUN FILE, with or without "=", becomes a call
		// to it, and no RunFile-prefixed file is left behind.
		assertTrue(child.startsWith("CREATE OR REPLACE PROCEDURE mig_td_runfile_child() AS BEGIN UPDATE db.cust SET"), child);
		assertTrue(child.endsWith("END; / "), child);
		assertFalse(Files.exists(in.resolve("child.sql")));
		assertTrue(flat(out.resolve("output").resolve("other.sql")).endsWith("mig_td_runfile_child() ; "));
		assertFalse(Files.exists(out.resolve("output").resolve("RunFilechild.sql")));
	}

	@Test
	void runFileScriptsBecomeOneProcedureEachCalledInEveryForm() {
		Path in = JobTestSupport.newFolder("rfin");
		Path out = JobTestSupport.newFolder("rfout");
		Path ext = JobTestSupport.newFolder("rfext");
		// An absolute path inside the input folder puts the procedure under output/sub and must
		// leave the input file unchanged; post_load.sql, called from two scripts, may hold only
		// one PROCEDURE header.
		Path child = JobTestSupport.write(in, "sub/child.sql", "DELETE FROM t WHERE a = 1;\n");
		JobTestSupport.write(ext, "post_load.sql", "DELETE FROM stg.daily_sales WHERE amt = 0;\n");
		Path env = JobTestSupport.write(ext, "env.properties", "SCRIPTS=" + ext + "\n");
		JobTestSupport.write(in, "main.sql", "SELECT 1;\n.RUN FILE = " + child + ";\n");
		JobTestSupport.write(in, "load.sql", ".LOGON tdprod/etl_user,secret;\nSELECT COUNT(*) FROM stg.daily_sales;\n"
				+ ".RUN FILE = ${SCRIPTS}/post_load.sql;\n.QUIT 0;\n");
		JobTestSupport.write(in, "other.sql", "SELECT 2;\n.RUN FILE " + ext + "/post_load.sql;\n");

		JobTestSupport.run(Collections.singletonMap("enviroment_file_path", env.toString()), null, in.toString(),
				out.toString(), "teradata", "bulk");

		Path output = out.resolve("output");
		assertEquals("DELETE FROM t WHERE a = 1;\n", JobTestSupport.read(child));
		String proc = flat(output.resolve("sub").resolve("child.sql"));
		assertTrue(proc.startsWith("CREATE OR REPLACE PROCEDURE mig_td_runfile_child() AS BEGIN DELETE FROM t"), proc);
		String post = flat(output.resolve("post_load.sql"));
		assertTrue(post.startsWith("CREATE OR REPLACE PROCEDURE mig_td_runfile_post_load() AS BEGIN DELETE"), post);
		assertEquals(post.indexOf("PROCEDURE"), post.lastIndexOf("PROCEDURE"), post);
		assertFalse(Files.exists(output.resolve("RunFilepost_load.sql")));
		assertTrue(flat(output.resolve("main.sql")).endsWith("mig_td_runfile_child() ; "));
		assertTrue(flat(output.resolve("load.sql")).contains("mig_td_runfile_post_load() ; \\q 0"));
		assertTrue(flat(output.resolve("other.sql")).endsWith("mig_td_runfile_post_load() ; "));
		// With no environment file, the plain path becomes a \i include of the quoted path.
		String noEnv = convert(".RUN FILE /tmp/x/post_load.sql;\n");
		assertTrue(noEnv.contains("\\i '/tmp/x/post_load.sql'"), noEnv);
	}

	@Test
	void rollupKeepsItsQualify() {
		// With old RANK(expr) in QUALIFY, the ROLLUP is expanded into a grp_tab union, ranked by
		// RANK() OVER (ORDER BY total DESC) and filtered in an outer WHERE on RNK. With a
		// ROW_NUMBER() window, the ROLLUP stays and only the Q1 wrapper is added.
		String r = convert("SELECT dept, SUM(sal) AS total FROM emp GROUP BY ROLLUP(dept) QUALIFY RANK(SUM(sal)) <= 3;\n"
				+ "SELECT dept, SUM(sal) AS total FROM emp GROUP BY ROLLUP(dept) QUALIFY ROW_NUMBER() OVER (ORDER BY dept) = 1;\n");
		assertTrue(r.contains("RANK ( ) OVER( ORDER BY total DESC ) AS RNK FROM ( SELECT SUM (sal) AS total ,dept FROM emp GROUP BY dept"), r);
		assertTrue(r.contains("qlfy_tab ) grp_tab WHERE RNK <= 3 ;"), r);
		assertTrue(r.endsWith("AS ROW_NUM1 FROM emp GROUP BY ROLLUP (dept) ) Q1 WHERE Q1.ROW_NUM1 = 1 ; "), r);
	}

	@Test
	void rollupWithoutGroupingOrCubeBecomesItsGroupingSets() {
		// ROLLUP(dept) alone becomes a UNION ALL of the grouped query and the grand total with
		// NULL AS dept, wrapped as grp_tab and selected back by the original names.
		String r = convert("SELECT dept, SUM(sal) AS total FROM emp GROUP BY ROLLUP(dept);\n");
		assertEquals("SELECT dept ,total FROM ( SELECT SUM (sal) AS total ,dept FROM emp GROUP BY dept UNION ALL SELECT "
				+ "SUM (sal) AS total ,NULL AS dept FROM emp ) grp_tab ; ", r);
	}

	@Test
	void oldRankInQualifyBecomesDescendingWindow() {
		// RANK(x) means descending order: RANK(sal) gives ORDER BY sal DESC, and further arguments
		// follow with their own ASC.
		String k = convert("SELECT dept, sal FROM emp QUALIFY RANK(sal) <= 3;\n"
				+ "SELECT dept, SUM(sal) FROM emp GROUP BY dept QUALIFY RANK(SUM(sal), dept ASC) <= 3;\n");
		assertTrue(k.contains(",sal ,RANK ( ) OVER( ORDER BY sal DESC ) AS ROW_NUM1 FROM emp ) Q1 WHERE Q1.ROW_NUM1 <= 3 ;"), k);
		assertTrue(k.contains(",RANK ( ) OVER( ORDER BY SUM ( sal ) DESC ,dept ASC ) AS ROW_NUM1 FROM emp GROUP BY dept"), k);
	}

	@Test
	void cumulativeAndMovingFunctionsBecomeWindowsAndClausesAreOrdered() {
		String c = convert("SELECT store, CSUM(amount, sale_dt) FROM sales GROUP BY store;\n"
				+ "SELECT store, MDIFF(amount, 3, sale_dt) FROM sales;\n"
				+ "SELECT a FROM t QUALIFY ROW_NUMBER() OVER (ORDER BY a) = 1 WHERE b = 1;\n");
		// CSUM becomes a running sum ordered by sale_dt and partitioned by the former GROUP BY
		// column, which itself disappears. MDIFF(amount, 3, sale_dt) becomes amount minus
		// LAG(amount, 3). A QUALIFY written before WHERE ends up after it in the subquery.
		assertTrue(c.contains("sum (amount) over( partition BY store ORDER BY sale_dt ROWS UNBOUNDED PRECEDING ) FROM sales ;"), c);
		assertTrue(c.contains("amount - ( LAG( amount ,3 ,NULL ) over( ORDER BY sale_dt ) ) FROM sales ;"), c);
		assertTrue(c.contains("AS ROW_NUM1 FROM t WHERE b = 1 ) Q1 WHERE Q1.ROW_NUM1 = 1 ;"), c);
	}

	@Test
	void bulkKeepsEachStatementWholeAfterAnActivityCountAndEndsOnSwappedAliases() {
		// The run is stopped after 60 seconds, so a conversion that does not finish on this input
		// fails instead of blocking the build.
		String c = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> convert("DELETE FROM t1\n;INSERT INTO t1\n"
				+ "SELECT * FROM t2;\nSELECT CAST(x AS INTEGER) AS y, a - CAST(b AS TIMESTAMP) FROM t;\n"
				+ "UPDATE t1 SET c = 1 WHERE amount > 1.5;\nSELECT a AS b, b AS a FROM t WHERE a > 1;\n"
				+ "CREATE TABLE db1.t4 (id INT NOT NULL, order_id INT NOT NULL, CONSTRAINT u1 UNIQUE (id), "
				+ "CONSTRAINT u2 UNIQUE (order_id));\nSELECT (a + b) (FORMAT 'YYYY-MM-DD') FROM t1;\n"
				+ "SELECT a FROM t WHERE c = 'x order by y' QUALIFY ROW_NUMBER() OVER (ORDER BY a) = 1;\n"));
		// Each DELETE and INSERT is followed by a SELECT of "${row_count}" as ACTIVITYCOUNT1,
		// ACTIVITYCOUNT2 and so on, then COMMIT; the INSERT that starts right after the DELETE's
		// semicolon must stay whole. Only the first UNIQUE constraint is kept, the next is put in
		// a comment, and ORDER BY inside a string literal does not disturb the QUALIFY rewrite.
		for (String part : new String[] {"DELETE FROM t1 ; SELECT \"${row_count}\" AS \"ACTIVITYCOUNT1\" ; INSERT INTO t1 "
				+ "SELECT * FROM t2 ; SELECT \"${row_count}\" AS \"ACTIVITYCOUNT2\" ; COMMIT ;",
				"SELECT CAST( x AS INTEGER ) AS \"y\" ,a - CAST( b AS TIMESTAMP ) FROM t ;",
				"UPDATE t1 SET c = 1 WHERE amount > 1.5 ;", "SELECT a AS \"b\" FROM t WHERE b > 1 ;",
				",CONSTRAINT u1 UNIQUE (id) /*CONSTRAINT u2 UNIQUE (order_id)*/ ) DISTRIBUTE BY HASH (id) ;",
				"SELECT TO_CHAR( ( a + b ) ,'YYYY-MM-DD' ) FROM t1 ;",
				"FROM t WHERE c = 'x order by y' ) Q1 WHERE Q1.ROW_NUM1 = 1 ;"}) {
			assertTrue(c.contains(part), part + " not in\n" + c);
		}
	}
}
