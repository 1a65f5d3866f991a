/*
 * End-to-end tests that write a source SQL script into a fresh input folder, run the migration job
 * on it, and search the converted file for expected fragments. The job arguments are the input
 * folder, the output folder, the source dialect, a mode ("bulk" or "blogic") and, for some tests,
 * the target "gaussdbt". Most tests go through convert, and the rest repeat its steps by hand so
 * they can pass a property map to the job. The converted text is compared after each whitespace
 * run is collapsed to one space, so expected fragments must use the converter's own spacing around
 * commas and parentheses.
 */
package com.huawei.db.migration.oracle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.JobTestSupport;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class OracleJobTest {

	/**
	 * Holds one statement per feature the bulk path handles: a line comment, a storage clause, a
	 * spatial column type, a sequence maximum above the 64-bit range, NVL/DECODE, ROWNUM, the (+)
	 * outer join, CONNECT BY, NEXTVAL, MERGE, ROLLUP, INSERT ALL and TRUNCATE. Two tests share it,
	 * one with the default target and one with gaussdbt.
	 */
	private static final String BULK = "-- employees\nCREATE TABLE emp (emp_id NUMBER(10) NOT NULL, emp_name VARCHAR2(100),\n"
			+ "hire_date DATE DEFAULT SYSDATE, dept_id NUMBER) STORAGE (INITIAL 64K);\n"
			+ "CREATE TABLE geo (id NUMBER, shape MDSYS.SDO_GEOMETRY);\n"
			+ "CREATE SEQUENCE emp_seq START WITH 1 MAXVALUE 99999999999999999999999 NOCACHE;\n"
			+ "CREATE OR REPLACE VIEW emp_v AS SELECT emp_id, NVL(emp_name, 'none') AS nm FROM emp;\n"
			+ "SELECT emp_id, DECODE(dept_id, 10, 'A', 'B') AS g, SYSDATE AS d FROM emp WHERE ROWNUM <= 10;\n"
			+ "SELECT e.emp_name, d.dept_name FROM emp e, dept d WHERE e.dept_id = d.dept_id(+);\n"
			+ "SELECT emp_id FROM emp START WITH emp_id = 1 CONNECT BY PRIOR emp_id = dept_id;\n"
			+ "INSERT INTO emp (emp_id, emp_name) VALUES (emp_seq.NEXTVAL, 'Smith');\n"
			+ "MERGE INTO emp t USING new_emp s ON (t.emp_id = s.emp_id)\nWHEN MATCHED THEN UPDATE SET t.emp_name = s.emp_name\n"
			+ "WHEN NOT MATCHED THEN INSERT (emp_id, emp_name) VALUES (s.emp_id, s.emp_name);\n"
			+ "SELECT dept_id, emp_name, COUNT(*) AS n FROM emp GROUP BY ROLLUP (dept_id, emp_name);\n"
			+ "INSERT ALL INTO emp_a (emp_id) VALUES (emp_id) INTO emp_b (emp_id) VALUES (emp_id) SELECT emp_id FROM emp;\n"
			+ "TRUNCATE emp;\n";

	/**
	 * Each call gets new folders, so files left by earlier tests are never read back. For example,
	 * convert("x.sql", s, "oracle", "bulk") runs the job with [inFolder, outFolder, "oracle",
	 * "bulk"] and returns the converted x.sql as a single line.
	 */
	private static String convert(String name, String script, String... args) {
		Path in = JobTestSupport.newFolder("orain");
		Path out = JobTestSupport.newFolder("oraout");
		JobTestSupport.write(in, name, script);
		// The two folder paths must come first, so the array is two longer than args and the
		// caller's arguments are copied in from index 2.
		String[] all = new String[args.length + 2];
		all[0] = in.toString();
		all[1] = out.toString();
		System.arraycopy(args, 0, all, 2, args.length);
		JobTestSupport.run(all);
		// The job writes each converted file under an "output" subfolder of the output folder,
		// keeping the input name. Collapsing whitespace lets multi-line output match one-line
		// fragments.
		return JobTestSupport.read(out.resolve("output").resolve(name)).replaceAll("\\s+", " ");
	}

	@Test
	void bulkConvertsEveryStatementAndLogsTheOneItCannot() {
		String out = convert("bulk.sql", BULK, "oracle", "bulk");
		// The expected fragments are: the line comment becomes a block comment, STORAGE is
		// commented out, MAXVALUE is capped at 9223372036854775807, ROWNUM <= 10 becomes limit 10,
		// (+) becomes LEFT OUTER JOIN, CONNECT BY becomes a recursive CTE, NEXTVAL becomes a
		// function call, the MERGE target alias is dropped in SET, ROLLUP is expanded with UNION
		// ALL, and INSERT ALL is split per target. The spatial type is kept as it is.
		for (String part : new String[] {"/* employees */", ") /*STORAGE (INITIAL 64K)*/ ;",
				"MAXVALUE 9223372036854775807 /*NOCACHE*/", "FROM emp limit 10 ;",
				"FROM emp e LEFT OUTER JOIN dept d ON e.dept_id = d.dept_id ;", "WITH RECURSIVE migora_cte AS (",
				"VALUES ( NEXTVAL ('emp_seq') ,'Smith' )", "WHEN MATCHED THEN UPDATE SET emp_name = s.emp_name",
				"FROM ( SELECT COUNT( * ) AS n ,dept_id ,emp_name FROM emp GROUP BY dept_id ,emp_name UNION ALL",
				") mig_grp_tab ;", "INSERT INTO emp_a (emp_id) SELECT emp_id FROM ( SELECT emp_id FROM emp ) MIG_INS_SRC ;",
				"INSERT INTO emp_b (emp_id) SELECT", "shape MDSYS.SDO_GEOMETRY", "TRUNCATE emp ;"}) {
			assertTrue(out.contains(part), part + " not in\n" + out);
		}
		// The spatial column type that is kept unconverted must also be reported in the error log
		// under its code.
		assertTrue(JobTestSupport.errorLog().contains("[DSC_ERR_002_002] MDSYS.SDO_GEOMETRY"));
	}

	@Test
	void bulkSplitsAMultiLineStatementThatFollowsAOneLineOne() {
		// The second SELECT spans two lines and follows a one-line SELECT. The expected "t ;
		// CREATE" shows that it is closed by its own semicolon and does not absorb the next
		// statement. The same fragment shows NOLOGGING turning the table into an UNLOGGED one.
		String out = convert("glue.sql", "SELECT 1 FROM t;\nSELECT\n2 FROM t;\n"
				+ "CREATE TABLE x (a NUMBER(10)) TABLESPACE users NOLOGGING;\n", "oracle", "bulk");
		assertTrue(out.contains("t ; CREATE UNLOGGED TABLE x"), out);
	}

	@Test
	void bulkForGaussdbtGoesThroughTheGauss100Preprocessor() {
		String out = convert("bulkt.sql", BULK, "oracle", "bulk", "gaussdbt");
		// With gaussdbt the storage clause is still commented out and TRUNCATE gains TABLE.
		// NEXTVAL, the (+) join and CONNECT BY stay in their source form, unlike in the default
		// bulk run.
		for (String part : new String[] {") /*STORAGE (INITIAL 64K)*/ ;", "TRUNCATE TABLE emp ;",
				"VALUES ( emp_seq.NEXTVAL ,'Smith' )", "e.dept_id = d.dept_id (+)", "CONNECT BY PRIOR emp_id = dept_id"}) {
			assertTrue(out.contains(part), part + " not in\n" + out);
		}
	}

	@Test
	void gaussdbtRewritesOnlyTheTruncatedTableTheConstantWordThePragmaSignTheHourAndTheSmallPctfree() {
		// Only the standalone word "constant" is commented out, and names that contain it are left
		// alone. The EXCEPTION_INIT code loses its minus sign. Both TRUNCATE statements gain
		// TABLE, while the COUNT query and its date literal between them stay unchanged.
		String out = convert("p.sql", "CREATE OR REPLACE PROCEDURE p_trunc IS\n c_max constant NUMBER := 10;\n"
				+ " v_constant_val NUMBER;\n v_emp_count NUMBER;\n e_x EXCEPTION;\n PRAGMA EXCEPTION_INIT(e_x, -20001);\n"
				+ "BEGIN\n TRUNCATE emp;\n SELECT COUNT(*) - 1 INTO v_emp_count FROM emp WHERE d > DATE '2020-01-01';\n"
				+ " TRUNCATE emp;\nEND;\n/\n", "oracle", "blogic", "gaussdbt");
		for (String part : new String[] {"c_max /* constant */ NUMBER := 10 ; v_constant_val NUMBER ; v_emp_count NUMBER ;",
				"EXCEPTION_INIT ( e_x ,20001 )", "TRUNCATE TABLE emp ; SELECT COUNT( * ) - 1 INTO v_emp_count FROM emp "
				+ "WHERE d > DATE '2020-01-01' ; TRUNCATE TABLE emp ;"}) {
			assertTrue(out.contains(part), part + " not in\n" + out);
		}
		// PCTFREE 5 is raised to 8 and PCTFREE 50 is kept. Each timestamp's dotted time becomes
		// colon-separated 24-hour time. With the first marker, 03 becomes 15 and 12 stays 12. With
		// the second marker, 12 becomes 00.
		String bulk = convert("t.sql", "CREATE TABLE pt (id NUMBER) PARTITION BY RANGE (id) (PARTITION p1 VALUES LESS THAN (10) "
				+ "PCTFREE 5, PARTITION p2 VALUES LESS THAN (20) PCTFREE 50);\n"
				+ "INSERT INTO ts VALUES (TIMESTAMP '2020-01-05 03.03.05.000000 \u4e0b\u5348');\n"
				+ "INSERT INTO ts VALUES (TIMESTAMP '2020-01-05 12.30.00.000000 \u4e0b\u5348');\n"
				+ "INSERT INTO ts VALUES (TIMESTAMP '2020-01-05 12.30.00.000000 \u4e0a\u5348');\n", "oracle", "bulk", "gaussdbt");
		for (String part : new String[] {"PCTFREE 8 ,PARTITION p2 VALUES LESS THAN (20) PCTFREE 50 ) ;",
				"'2020-01-05 15:03:05.000000'", "'2020-01-05 12:30:00.000000'", "'2020-01-05 00:30:00.000000'"}) {
			assertTrue(bulk.contains(part), part + " not in\n" + bulk);
		}
		// With supportPkgSplitDBT set to true, the package specification stays a package, and its
		// %TYPE declaration is kept instead of being split out.
		Path in = JobTestSupport.newFolder("orain");
		Path spec = JobTestSupport.newFolder("oraout");
		JobTestSupport.write(in, "pk.sql", "CREATE OR REPLACE PACKAGE pk AS\n v_id emp.id%TYPE;\nEND pk;\n/\n");
		// This overload takes a property map and a second argument, given here as null, before the
		// usual job arguments. The map applies only to this run.
		JobTestSupport.run(Collections.singletonMap("supportPkgSplitDBT", "true"), null, in.toString(), spec.toString(),
				"oracle", "bulk", "gaussdbt");
		String kept = JobTestSupport.read(spec.resolve("output/pk.sql")).replaceAll("\\s+", " ");
		assertTrue(kept.startsWith("CREATE OR REPLACE PACKAGE pk AS v_id emp.id%TYPE ;"), kept);
	}

	@Test
	void blogicSplitsPackagesConvertsEmbeddedDmlAndPostProcessesPackageVariables() {
		// The script has a package spec with a variable, a record type and a procedure
		// declaration, a body whose procedure runs MERGE and updates the variable, and a
		// standalone function that uses NEXTVAL and COMMIT.
		String script = "CREATE OR REPLACE PACKAGE emp_pkg AS\n  g_count NUMBER := 0;\n"
				+ "  TYPE rec_t IS RECORD (id NUMBER, name VARCHAR2(30));\n"
				+ "  PROCEDURE raise_sal(p_id IN NUMBER);\nEND emp_pkg;\n/\n"
				+ "CREATE OR REPLACE PACKAGE BODY emp_pkg AS\n  PROCEDURE raise_sal(p_id IN NUMBER) IS\n  r rec_t;\n  BEGIN\n"
				+ "    MERGE INTO emp t USING bonus b ON (t.emp_id = b.emp_id) WHEN MATCHED THEN UPDATE SET t.sal = b.sal;\n"
				+ "    g_count := g_count + 1;\n  END raise_sal;\nEND emp_pkg;\n/\n"
				+ "CREATE OR REPLACE FUNCTION emp_grade(p_id IN NUMBER) RETURN VARCHAR2 IS\n  v VARCHAR2(10);\nBEGIN\n"
				+ "  SELECT emp_seq.NEXTVAL INTO v FROM dual;\n  COMMIT;\n  RETURN v;\nEND emp_grade;\n/\n";
		String out = convert("pkg.sql", script, "oracle", "blogic");
		// The package becomes a schema and its variable is registered in MIG_PKG_VARIABLES. The
		// record type becomes a composite type named under the schema. The procedure reads the
		// variable into a local MIG_PV_VAL_DUMMY_ variable and writes it back through
		// MIG_FN_SET_PKG_VARIABLE. NEXTVAL becomes a function call, and COMMIT is commented out.
		for (String part : new String[] {"CREATE SCHEMA emp_pkg ;", "INSERT INTO MIG_ORA_EXT.MIG_PKG_VARIABLES",
				"emp_pkg.rec_t AS ( id NUMBER", "IS MIG_PV_VAL_DUMMY_G_COUNT NUMBER",
				"CREATE OR REPLACE PROCEDURE emp_pkg.raise_sal", "UPDATE SET sal = b.sal ;",
				"MIG_ORA_EXT.MIG_FN_SET_PKG_VARIABLE ( current_user ,'emp_pkg' ,'g_count' ,MIG_PV_VAL_DUMMY_G_COUNT )",
				"NEXTVAL ( 'emp_seq' ) INTO v",
				"/*COMMIT;*/"}) {
			assertTrue(out.contains(part), part + " not in\n" + out);
		}
		// Every package, spec and body alike, must have been split up, so no CREATE OR REPLACE
		// PACKAGE text may remain.
		assertFalse(out.contains("CREATE OR REPLACE PACKAGE"), out);
	}

	@Test
	void blogicKeepsTheRoutinesAfterAGrantAndWritesEachGrantOnce() {
		// One GRANT falls between the package spec and its body, and another follows the last
		// procedure. Routines on both sides of a grant must still be converted.
		String script = "CREATE OR REPLACE PACKAGE grt_pkg AS\n  FUNCTION f_one(p_id IN NUMBER) RETURN NUMBER;\nEND grt_pkg;\n/\n"
				+ "GRANT EXECUTE ON grt_pkg TO grt_user;\nCREATE OR REPLACE PACKAGE BODY grt_pkg AS\n"
				+ "  FUNCTION f_one(p_id IN NUMBER) RETURN NUMBER IS\n  BEGIN\n    RETURN p_id;\n  END f_one;\nEND grt_pkg;\n/\n"
				+ "CREATE OR REPLACE PROCEDURE grt_purge(p_days IN NUMBER) IS\nBEGIN\n"
				+ "  DELETE FROM log_t WHERE ts < SYSDATE - p_days;\nEND grt_purge;\n/\nGRANT EXECUTE ON grt_purge TO grt_user;\n";
		String out = convert("grant.sql", script, "oracle", "blogic");
		for (String once : new String[] {"CREATE OR REPLACE FUNCTION grt_pkg.f_one ( p_id IN NUMBER )",
				"CREATE OR REPLACE PROCEDURE grt_purge ( p_days IN NUMBER ) IS BEGIN DELETE FROM log_t",
				"GRANT EXECUTE ON FUNCTION grt_pkg.f_one ( NUMBER ) TO grt_user ;"}) {
			// Requiring indexOf to be non-negative and equal to lastIndexOf means the fragment
			// appears exactly once. The package-level grant becomes one grant per function, with
			// that function's argument types.
			assertTrue(out.indexOf(once) >= 0 && out.indexOf(once) == out.lastIndexOf(once), once + " not once in\n" + out);
		}
	}

	@Test
	void blogicKeepsLiteralsGrantsEachPackageToItsOwnUserAndDeclaresAnIndexByTypeOnce() {
		// The package grant names one user and the standalone function grant names another. The
		// function also contains a string literal with a concatenation.
		String script = "CREATE OR REPLACE PACKAGE p13 AS\n  TYPE num13_tab IS TABLE OF NUMBER INDEX BY PLS_INTEGER;\n"
				+ "  FUNCTION f1 (a IN NUMBER) RETURN NUMBER;\nEND p13;\n/\nCREATE OR REPLACE PACKAGE BODY p13 AS\n"
				+ "  FUNCTION f1 (a IN NUMBER) RETURN NUMBER\n  IS\n    v num13_tab;\n  BEGIN\n    RETURN a;\n  END f1;\n"
				+ "END p13;\n/\nGRANT EXECUTE ON p13 TO app13_user;\n/\nCREATE OR REPLACE FUNCTION f13 (a IN NUMBER) "
				+ "RETURN NUMBER\nIS\nBEGIN\n  DBMS_OUTPUT.PUT_LINE('Done. Raised ' || a);\n  RETURN a;\nEND;\n/\n"
				+ "GRANT EXECUTE ON f13 TO rpt13_user;\n/\n";
		String out = convert("p13.sql", script, "oracle", "blogic");
		// The INDEX BY table type becomes VARRAY(1024), and that declaration must appear only
		// once. The standalone function's grant is kept as written.
		for (String once : new String[] {"'Done. Raised '", "GRANT EXECUTE ON f13 TO rpt13_user ;",
				"GRANT EXECUTE ON FUNCTION p13.f1 ( NUMBER ) TO app13_user ;", "TYPE num13_tab IS VARRAY ( 1024 ) OF NUMBER ;"}) {
			assertTrue(out.indexOf(once) >= 0 && out.indexOf(once) == out.lastIndexOf(once), once + " not once in\n" + out);
		}
		// The per-function grant from the package must not be issued to the standalone function's
		// user, and no INDEX BY may remain anywhere.
		assertFalse(out.contains("( NUMBER ) TO rpt13_user") || out.contains("INDEX BY"), out);
	}

	@Test
	void splitMergeImplementationUsesTheAlternatePattern() {
		Path in = JobTestSupport.newFolder("mrgin");
		Path out = JobTestSupport.newFolder("mrgout");
		JobTestSupport.write(in, "m.sql", "MERGE INTO emp t USING new_emp s ON (t.id = s.id)\n"
				+ "WHEN MATCHED THEN UPDATE SET t.nm = s.nm WHEN NOT MATCHED THEN INSERT (id, nm) VALUES (s.id, s.nm);\n");
		// With mergeImplementation set to split, the MERGE becomes an UPDATE ... FROM for the
		// matched branch and an INSERT guarded by NOT EXISTS for the unmatched one.
		JobTestSupport.run(Collections.singletonMap("mergeImplementation", "split"), null, in.toString(), out.toString(),
				"oracle", "bulk");
		String merged = JobTestSupport.read(out.resolve("output/m.sql")).replaceAll("\\s+", " ");
		assertTrue(merged.contains("UPDATE emp t SET nm = s.nm FROM new_emp s WHERE ( t.id = s.id ) ;"), merged);
		assertTrue(merged.contains("WHERE NOT EXISTS ( SELECT 1 FROM emp t WHERE t.id = s.id )"), merged);
	}
	@Test
	void bulkReplacesEveryRowidAndQualifiesThePathOnlyInTheRecursiveMember() {
		// assertTimeoutPreemptively makes the test fail after 60 seconds if the conversion does
		// not finish, and otherwise returns the converted text. In the select list ROWID becomes
		// ctid aliased as rowid, and in WHERE it becomes plain ctid.
		String out = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> convert("rid.sql",
				"SELECT ROWID, id FROM emp WHERE ROWID = 'AAAx';\nSELECT id, SYS_CONNECT_BY_PATH(name, '/') p FROM org "
						+ "START WITH parent_id IS NULL CONNECT BY PRIOR id = parent_id;\n", "oracle", "bulk"));
		assertTrue(out.contains("SELECT ctid AS rowid ,id FROM emp WHERE ctid = 'AAAx' ;"), out);
		// In the CTE's first member SYS_CONNECT_BY_PATH becomes the separator concatenated with
		// the unqualified column, and LEVEL starts at 1.
		assertTrue(out.contains("SELECT id ,'/' || name p ,1 AS LEVEL FROM org WHERE"), out);
	}

	@Test
	void bulkKeepsAKeyAlterThatWasNotMergedIntoACreateTable() {
		// pk_t1 is created in the same script, so its ALTER's key constraint is moved into the
		// CREATE TABLE and the ALTER disappears. pk_t9 has no CREATE, so its ALTER is kept.
		String out = convert("pk.sql", "CREATE TABLE pk_t1 (id NUMBER, nm VARCHAR2(10));\n"
				+ "ALTER TABLE pk_t1 ADD CONSTRAINT pk_a PRIMARY KEY (id);\n"
				+ "ALTER TABLE pk_t9 ADD CONSTRAINT pk_b PRIMARY KEY (id);\n", "oracle", "bulk");
		assertTrue(out.contains("nm VARCHAR2 (10) ,CONSTRAINT pk_a PRIMARY KEY (id) ) ;"), out);
		assertFalse(out.contains("ALTER TABLE pk_t1"), out);
		assertTrue(out.contains("ALTER TABLE pk_t9 ADD CONSTRAINT pk_b PRIMARY KEY (id) ;"), out);
	}

	@Test
	void bulkCommentsATablespaceWithoutItsParenthesisAndRenamesOnlyAConstraintNamedAsItsTable() {
		// The TABLESPACE that belongs to USING INDEX sits inside the column list and is kept,
		// while PCTFREE after the closing parenthesis is commented out. Only the constraint whose
		// name equals its table name, ts_u, gets the _MIG suffix, and ts_t_pk keeps its name.
		String out = convert("ts.sql", "CREATE TABLE ts_t (id NUMBER, CONSTRAINT ts_t_pk PRIMARY KEY (id) USING INDEX "
				+ "TABLESPACE ix_ts) PCTFREE 10;\nCREATE TABLE ts_u (id NUMBER, CONSTRAINT ts_u UNIQUE (id));\n", "oracle", "bulk");
		assertTrue(out.contains("CONSTRAINT ts_t_pk PRIMARY KEY (id) USING INDEX TABLESPACE ix_ts ) /*PCTFREE 10*/ ;"), out);
		assertTrue(out.contains("CONSTRAINT ts_u_MIG UNIQUE (id) )"), out);
	}

	@Test
	void bulkKeepsRownumOnlyDmlAnUnmappedDblinkAndWhatFollowsATablespaceOrLobClauseAndDropsPurge() {
		// For ROWNUM in UPDATE and DELETE, the output matches (xc_node_id, ctid) against a limited
		// subquery. For example, ROWNUM < 3 becomes limit 3 - 1. The database link is kept, with
		// spaces around @. The commented TABLESPACE keeps the following line comment and SELECT.
		// PURGE is dropped from DROP TABLE, and PURGE RECYCLEBIN is commented out whole.
		String out = convert("keep.sql", "UPDATE emp SET sal = 1 WHERE ROWNUM <= 5;\nDELETE FROM emp WHERE ROWNUM < 3;\n"
				+ "SELECT * FROM emp@remote_db;\nCREATE TABLE t4 (a NUMBER) TABLESPACE users; -- note\nSELECT a FROM t4;\n"
				+ "DROP TABLE t1 PURGE;\nPURGE RECYCLEBIN;\nSELECT COUNT(*) FROM emp@remote_db;\n"
				+ "SELECT MAX(sal) AS top_sal FROM emp@remote_db WHERE deptno = 10;\n", "oracle", "bulk");
		for (String part : new String[] {"SET sal = 1 WHERE ( xc_node_id ,ctid ) = ( SELECT xc_node_id ,ctid FROM emp limit 5 ) ;",
				"DELETE FROM emp WHERE ( xc_node_id ,ctid ) IN ( SELECT xc_node_id ,ctid FROM emp limit 3 - 1 ) ;",
				"SELECT * FROM emp @ remote_db ;", ") /*TABLESPACE users*/ ; /* note */ SELECT a FROM t4 ;",
				"DROP TABLE t1 ;", "/*PURGE RECYCLEBIN;*/", "SELECT COUNT( * ) FROM emp @ remote_db ;",
				"SELECT MAX( sal ) AS top_sal FROM emp @ remote_db WHERE deptno = 10 ;"}) {
			assertTrue(out.contains(part), part + " not in\n" + out);
		}
		// With gaussdbt only CHUNK is commented out inside the LOB storage parentheses, and the
		// TABLESPACE after the LOB clause stays.
		String lob = convert("lob.sql", "CREATE TABLE d4 (id NUMBER, b CLOB) LOB (b) STORE AS SECUREFILE (CHUNK 8192) "
				+ "TABLESPACE users;\n", "oracle", "bulk", "gaussdbt");
		assertTrue(lob.contains("STORE AS SECUREFILE (/*CHUNK 8192*/) TABLESPACE users ;"), lob);
	}

	@Test
	void bulkTurnsARownumEqualToMoreThanOneIntoLimitZero() {
		// ROWNUM equal to a value above 1 can never match, so the condition is removed from WHERE
		// and limit 0 is added, after ORDER BY when there is one. equals checks the whole file,
		// including the trailing space left by the last newline.
		String out = convert("eq.sql", "SELECT * FROM emp WHERE rownum = 5;\n"
				+ "SELECT * FROM emp WHERE deptno = 10 AND rownum = 3 ORDER BY ename;\n", "oracle", "bulk");
		assertTrue(out.equals("SELECT * FROM emp limit 0 ; SELECT * FROM emp WHERE deptno = 10 ORDER BY ename limit 0 ; "), out);
	}

	@Test
	void bulkConvertsEachRownumOfFilesConvertedInParallel() {
		// 40 files of 25 statements each are converted in one job run, and every file's output is
		// checked separately.
		Path in = JobTestSupport.newFolder("thrin");
		Path out = JobTestSupport.newFolder("throut");
		for (int i = 0; i < 40; i++) {
			StringBuilder script = new StringBuilder();
			for (int j = 0; j < 25; j++) {
				// Even j produces "<= n" and odd j produces "< n", where n = i + j + 2. For
				// example, with i = 3, j = 4 gives ROWNUM <= 9, expected as "e4 limit 9 ;", and j
				// = 5 gives ROWNUM < 10, expected as "e5 limit 10 - 1 ;". Each file expects a
				// different limit for the same table, so a value carried over from another file's
				// conversion fails the check.
				script.append("SELECT NVL(name,'x') FROM e").append(j).append(" WHERE ROWNUM <").append(j % 2 == 0 ? "= " : " ")
						.append(i + j + 2).append(";\n");
			}
			JobTestSupport.write(in, "f" + i + ".sql", script.toString());
		}
		JobTestSupport.run(in.toString(), out.toString(), "oracle", "bulk");
		for (int i = 0; i < 40; i++) {
			String file = JobTestSupport.read(out.resolve("output/f" + i + ".sql")).replaceAll("\\s+", " ");
			for (int j = 0; j < 25; j++) {
				String part = "FROM e" + j + " limit " + (i + j + 2) + (j % 2 == 0 ? " ;" : " - 1 ;");
				assertTrue(file.contains(part), part + " not in f" + i + ".sql:\n" + file);
			}
		}
	}

	@Test
	void bulkKeepsLiteralsWholeAndEndsOnAssignedRowidsAndCommentsHoldingAClosingMarker() {
		// The literals '==', 'v := t.ROWID' and ones containing ~#~ must come out unchanged, while
		// the ROWID outside the literal still becomes ctid. The LOB clause is commented out whole
		// and NOLOGGING is dropped from it. The ROLLUP query keeps its aliases through the
		// rewrite. ROWIDTOCHAR(rowid) becomes ctid. ROWNUM over an ordered subquery becomes
		// ROW_NUMBER with the subquery's ORDER BY, qualified by its alias. TO_DATE's third
		// argument is commented out.
		String out = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> convert("lit.sql",
				"SELECT e.id FROM emp e, dept d WHERE e.dept_id = d.dept_id(+) AND orders_cnt > 1;\n"
						+ "SELECT op FROM t WHERE id = '==';\nUPDATE emp SET note = 'v := t.ROWID' WHERE ROWID = 'AAAx';\n"
						+ "CREATE TABLE t (c VARCHAR2(10) DEFAULT 'a~#~b', d NUMBER);\nSELECT 'x~#~y', c FROM t;\n"
						+ "CREATE TABLE z (id NUMBER, b CLOB) LOB (b) STORE AS SECUREFILE (NOCACHE NOLOGGING);\n"
						+ "SELECT a, SUM(s1) AS x1, SUM(s2) AS x2, SUM(s3) AS x3, SUM(s4) AS x4, SUM(s5) AS x5, SUM(s6) AS x6, "
						+ "SUM(s7) AS x7, SUM(s8) AS x8, SUM(s9) AS x9, RANK() OVER (ORDER BY a) AS rk FROM t GROUP BY ROLLUP(a);\n"
						+ "DELETE FROM emp WHERE ROWIDTOCHAR(rowid) = 'a';\n"
						+ "SELECT ROWNUM rn, x.* FROM (SELECT id, grade_id FROM t ORDER BY grade_id, id) x;\n"
						+ "SELECT TO_DATE(TRIM(c), 'YYYY-MM-DD', 'NLS_CALENDAR=GREGORIAN') FROM t;\n", "oracle", "bulk"));
		for (String part : new String[] {"LEFT OUTER JOIN dept d ON e.dept_id = d.dept_id WHERE orders_cnt > 1 ;",
				"WHERE id = '==' ;", "SET note = 'v := t.ROWID' WHERE ctid = 'AAAx' ;",
				"DEFAULT 'a~#~b' ,d NUMBER ) ; SELECT 'x~#~y' ,c FROM t ;",
				"CREATE TABLE z ( id NUMBER ,b CLOB ) /*LOB (b) STORE AS SECUREFILE (NOCACHE)*/ ;",
				"SELECT a ,x1 ,x2 ,x3 ,x4 ,x5 ,x6 ,x7 ,x8 ,x9 ,RANK ( ) OVER( ORDER BY a ) AS rk FROM (",
				"DELETE FROM emp WHERE ctid = 'a' ;", "ROW_NUMBER( ) OVER( ORDER BY x.grade_id ,x.id ) rn",
				"TO_DATE( TRIM( c ) ,'YYYY-MM-DD'/*,'NLS_CALENDAR=GREGORIAN'*/ )"}) {
			assertTrue(out.contains(part), part + " not in\n" + out);
		}
		// The block comment holds a quoted closing marker. The only checks are that the job
		// finishes within 30 seconds and that the SELECT text appears in the output.
		String comment = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> convert("cmt.sql",
				"/* start\n note '*/' here\n end */\nSELECT 1 FROM dual;\n", "oracle", "bulk"));
		assertTrue(comment.contains("SELECT 1 FROM dual;"), comment);
	}

	@Test
	void blogicKeepsHeadersNestedRoutinesAndJoinedTableNames() {
		// The expected fragments show the following. A variable whose name contains "position"
		// keeps its declaration. The view's schema prefix hr is added to every joined table. The
		// nested procedure becomes its own procedure qualified by the package name, and the outer
		// procedure calls it through that name. The ROWID parameter becomes VARCHAR2(32), and
		// sys_guid is qualified with MIG_ORA_EXT.
		String out = convert("keep.sql", "CREATE OR REPLACE PROCEDURE pos_p IS\n v_position NUMBER := 0;\nBEGIN\n"
				+ " v_position := 1;\nEND;\n/\nCREATE OR REPLACE VIEW hr.emp_v2 AS SELECT e.ename, d.dname FROM emp e "
				+ "LEFT JOIN dept d ON e.deptno = d.deptno LEFT JOIN dept d2 ON d2.deptno = e.deptno;\n/\n"
				+ "CREATE OR REPLACE PACKAGE BODY npkg AS\n PROCEDURE outer_p(p_id IN NUMBER) IS\n v NUMBER;\n"
				+ " PROCEDURE inner_p(x IN NUMBER) IS\n BEGIN\n v := x;\n END inner_p;\n BEGIN\n inner_p(p_id);\n"
				+ " END outer_p;END npkg;\n/\nCREATE OR REPLACE PROCEDURE upd_p(p_basis IN NUMBER, p_rid IN ROWID) IS\n"
				+ "BEGIN\n INSERT INTO t1 VALUES (sys_guid());\n INSERT INTO t2 VALUES (sys_guid());\nEND;\n/\n",
				"oracle", "blogic");
		for (String part : new String[] {"CREATE OR REPLACE PROCEDURE pos_p IS v_position NUMBER := 0 ; BEGIN",
				"FROM hr.emp e LEFT JOIN hr.dept d ON e.deptno = d.deptno LEFT JOIN hr.dept d2 ON d2.deptno = e.deptno ;",
				"CREATE OR REPLACE PROCEDURE npkg.inner_p ( x IN NUMBER ) IS BEGIN v := x ; END ; /",
				"CREATE OR REPLACE PROCEDURE npkg.outer_p ( p_id IN NUMBER ) IS v NUMBER ; BEGIN npkg.inner_p ( p_id ) ; END ; /",
				",p_rid IN VARCHAR2 ( 32 ) ) IS BEGIN INSERT INTO t1 VALUES ( MIG_ORA_EXT.sys_guid ( ) ) ;"}) {
			assertTrue(out.contains(part), part + " not in\n" + out);
		}
	}
}
