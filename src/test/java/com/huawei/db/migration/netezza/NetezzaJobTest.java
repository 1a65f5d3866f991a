/*
 * Converts small scripts through the command-line entry with the dialect fixed, and checks the
 * text of output/job.sql after all white space has been stripped. The assertions therefore test
 * token order and punctuation but not layout. Each call to convert makes fresh input and output
 * folders under the shared tool home. The error log is shared by every test of a run, so one test
 * records its length before converting and reads only what was added after that.
 */
package com.huawei.db.migration.netezza;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.JobTestSupport;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Netezza jobs run from the command-line entry: a bulk script and an NZPLSQL procedure; then the
 * column-store and keyword settings.
 */
public class NetezzaJobTest {

	/**
	 * Runs one job on one script with the given feature overrides and returns the output with all
	 * white space removed.
	 */
	private static String convert(Map<String, String> features, String task, String script) {
		Path in = JobTestSupport.newFolder("in");
		Path out = JobTestSupport.newFolder("out");
		JobTestSupport.write(in, "job.sql", script);
		JobTestSupport.run(features, null, in.toString(), out.toString(), "netezza", task);
		// With white space stripped, "DISTRIBUTE BY HASH" is matched as DISTRIBUTEBYHASH; a
		// missing output file makes read throw UncheckedIOException, which fails the test.
		return JobTestSupport.read(out.resolve("output/job.sql")).replaceAll("\\s+", "");
	}

	@Test
	public void bulkConvertsEachStatementAndLogsAFailureAtItsPosition() {
		// Of the seven statements, the fifth, a two-argument TRANSLATE, is passed through
		// unchanged and logged at query position 5, counting from 1, while the statements before
		// and after it are still converted.
		String out = convert(null, "bulk", "SET CATALOG sales;\n"
				+ "CREATE TABLE orders (id INTEGER, cust VARCHAR(40), d DATE) DISTRIBUTE ON (id) ORGANIZE ON (d);\n"
				+ "CREATE TABLE big AS SELECT id, ISNULL(cust, 'x') AS c FROM orders;\n"
				+ "SELECT NVL(cust) AS c, DATE_PART('year', DATE(d)) AS y FROM orders;\n"
				+ "SELECT TRANSLATE(cust, 'xy') FROM orders;\n"
				+ "SELECT cust, GROUP_CONCAT(id) AS ids, TRANSLATE(cust, 'ab', 'xyz') FROM orders GROUP BY cust;\n"
				+ "INSERT INTO big SELECT id, ISNULL(cust, 'y') FROM orders;\n");
		assertTrue(out.startsWith("SETCATALOGsales;"), out);
		assertTrue(out.contains("DISTRIBUTEBYHASH(id)/*ORGANIZEON(d)*/;"), out);
		assertTrue(out.contains("SELECTid,NVL(cust,'x')ASc"), out);
		assertTrue(out.contains("NVL(cust,NULL)ASc,DATE_PART('year',CAST(dASDATE))"), out);
		assertTrue(out.contains("SELECTTRANSLATE(cust,'xy')FROMorders;"), out);
		// Here the two lists differ in length, 'ab' and 'xyz': the output's second argument is
		// 'xyz' and its third is 'ab' padded by RPAD to LENGTH('xyz'), that is 3.
		assertTrue(out.contains("STRING_AGG(id,',')ASids,TRANSLATE(cust,'xyz',RPAD('ab',LENGTH('xyz'),''))"), out);
		assertTrue(out.contains("INSERTINTObigSELECTid,NVL(cust,'y')FROMorders;"), out);
		assertTrue(JobTestSupport.errorLog().contains("job.sql query position: 5"), JobTestSupport.errorLog());
	}

	@Test
	public void blogicTurnsTheProcedureIntoAFunctionAndConvertsItsStatements() {
		// The error log already holds lines from earlier tests in the same run, so its current
		// length marks where this job's entries begin; substring below reads only those.
		int logged = JobTestSupport.errorLog().length();
		String out = convert(null, "blogic", "CREATE OR REPLACE PROCEDURE load_orders(INTEGER)\n"
				+ "RETURNS INTEGER\nLANGUAGE NZPLSQL\nAS\nBEGIN_PROC\nDECLARE\n  n INTEGER;\nBEGIN\n"
				+ "  UPDATE big SET cust = TRANSLATE(cust, 'x');\n"
				+ "  FOR i IN 1..3 LOOP\n    INSERT INTO big SELECT id, ISNULL(cust, 'z') FROM orders WHERE id = i;\n"
				+ "  END LOOP;\n  RAISE NOTICE 'done %', n;\n  RETURN n;\nEND;\nEND_PROC;\n");
		// The procedure becomes a function: RETURNS becomes RETURN, and the declared n follows AS
		// directly; DECLARE, the _PROC markers and the language clause are dropped, and the text
		// ends with END; and a slash.
		assertTrue(out.startsWith("CREATEORREPLACEFUNCTIONload_orders(INTEGER)RETURNINTEGERASn"), out);
		assertTrue(out.contains("INSERTINTObigSELECTid,NVL(cust,'z')FROMordersWHEREid=i;"), out);
		assertTrue(out.contains("RAISENOTICE'done%',n;") && out.endsWith("END;/"), out);
		assertFalse(out.contains("DECLARE") || out.contains("_PROC") || out.contains("NZPLSQL"), out);
		String log = JobTestSupport.errorLog().substring(logged);
		// The two-argument TRANSLATE inside the body is logged at position 1, the procedure being
		// the file's only statement, and never at position 0.
		assertTrue(log.contains("job.sql query position: 1") && !log.contains("position: 0"), log);
	}

	@Test
	public void bulkDistributeOnBecomesDistributeByHashInCtasAndWithHash() {
		String out = convert(null, "bulk", "CREATE TABLE c AS SELECT id FROM t DISTRIBUTE ON (id);\n"
				+ "CREATE TABLE h (oid INT) DISTRIBUTE ON HASH (oid);\n");
		// equals rather than contains checks that both the CTAS form and the ON HASH form become
		// DISTRIBUTE BY HASH and that nothing else is added.
		assertTrue(out.equals("CREATETABLEcASSELECTidFROMtDISTRIBUTEBYHASH(id);"
				+ "CREATETABLEh(oidINT)DISTRIBUTEBYHASH(oid);"), out);
	}

	@Test
	public void blogicKeepsLiteralsAndConvertsPowerInEveryProcedure() {
		// A shared header lets two procedures in one file differ only in name and body; the ** in
		// each must become ^, and the % inside the RAISE NOTICE text must stay as written.
		String proc = "() RETURNS INTEGER LANGUAGE NZPLSQL AS\nBEGIN_PROC\nDECLARE\n  n INTEGER;\nBEGIN\n";
		String out = convert(null, "blogic", "CREATE OR REPLACE PROCEDURE p1" + proc + "  n := 2 ** 3;\n"
				+ "  RAISE NOTICE 'procedure returns % rows', n;\n  RETURN n;\nEND;\nEND_PROC;\n"
				+ "CREATE OR REPLACE PROCEDURE p2" + proc + "  n := 2 ** 4;\n  RETURN n;\nEND;\nEND_PROC;\n");
		assertTrue(out.contains("RAISENOTICE'procedurereturns%rows',n;"), out);
		assertTrue(out.contains("n:=2^3;") && out.contains("n:=2^4;"), out);
	}

	@Test
	public void blogicKeepsTheQuotesOfAnExternalTableDelimiter() {
		String out = convert(null, "blogic", "CREATE OR REPLACE PROCEDURE sp_ext() RETURNS INTEGER LANGUAGE NZPLSQL AS\n"
				+ "BEGIN_PROC\nBEGIN\nCREATE EXTERNAL TABLE '/tmp/out.csv' USING (DELIMITER '|' NULLVALUE '' "
				+ "ENCODING 'internal' ESCAPECHAR '\\') AS SELECT id FROM emp;\nRETURN 0;\nEND;\nEND_PROC;\n");
		// The external table's query text, file path, delimiter, null value, encoding and escape
		// options come out as a list of quoted arguments, each keeping its quotes; the Java
		// literal '\\' is one backslash.
		assertTrue(out.contains("(NULL,'SELECTidFROMemp','/tmp/out.csv','|','','internal','\\',NULL);"), out);
	}

	@Test
	public void columnStoreAndKeywordSettingsShapeTheStatements() {
		String out = convert(Collections.singletonMap("rowstoreToColumnstore", "true"), "bulk",
				"CREATE TABLE t (id INTEGER PRIMARY KEY, b BLOB) DISTRIBUTE ON (id);\n"
						+ "SELECT rownum, amount value FROM t;\n");
		// The column-store setting adds WITH (ORIENTATION=column) before the distribution clause;
		// the same run comments out PRIMARY KEY, maps BLOB to BYTEA, quotes rownum and inserts AS
		// before the alias value.
		assertTrue(out.startsWith("CREATETABLEt(idINTEGER/*PRIMARYKEY*/,bBYTEA)WITH(ORIENTATION=column)"
				+ "DISTRIBUTEBYHASH(id);"), out);
		assertTrue(out.endsWith("SELECT\"rownum\",amountASvalueFROMt;"), out);
	}

	@Test
	public void bulkCastsADateLiteralAndKeepsLiteralsHoldingTheSuffixMark() {
		String out = convert(null, "bulk", "SELECT CURRENT_DATE - DATE '2020-01-01', to_char(d, 'YYYY') FROM t;\n"
				+ "CREATE TABLE t (c VARCHAR(10) DEFAULT 'a~#~b', d INT);\nSELECT 'x~#~y', c FROM t;\n");
		// The DATE literal subtracted from CURRENT_DATE is cast and wrapped in EXTRACT of the day,
		// while literals containing ~#~, in a default and in a select list, come through
		// unchanged.
		assertTrue(out.equals("SELECTEXTRACT('DAY'FROM(CURRENT_DATE-CAST('2020-01-01'ASDATE))),to_char(d,'YYYY')FROMt;"
				+ "CREATETABLEt(cVARCHAR(10)DEFAULT'a~#~b',dINT);SELECT'x~#~y',cFROMt;"), out);
	}
}
