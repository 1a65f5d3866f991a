/*
 * Feeds scripts straight to BlogicStatementSplitter and BulkStatementSplitter, then checks the
 * piece files and the number that FileSplitterUtil records under the stream's source name.
 * Semicolons inside quotes, q-quotes and comments must not end a statement.
 */
package com.huawei.db.migration.splitter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.db.migration.JobTestSupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.antlr.v4.runtime.CharStreams;
import org.junit.jupiter.api.Test;

class StatementSplitterTest {

	/**
	 * Each entry is one expected piece and joined they form the input, so piece i must equal
	 * UNITS[i] exactly, with leading comments, the "/" line and the tail comment kept in the piece
	 * they touch.
	 */
	private static final String[] UNITS = {
		"-- head; comment\ninsert into t values ('a;b', \"c;d\", q'[e';f]'); /* x; */\n",
		"CREATE OR REPLACE PROCEDURE p IS\nBEGIN\n  x := 'y;'; -- in;\n  /* ; */ NULL;\nEND;\n/\n",
		"select 1 from dual;\n/\n",
		"DECLARE v number;\nBEGIN v := 1; END;\n/\n-- tail\n"};

	@Test
	void blogicPiecesRejoinToTheScript() throws IOException {
		Path dir = JobTestSupport.newFolder("split");
		String key = dir.resolve("in.sql").toString();
		new BlogicStatementSplitter().split(CharStreams.fromString(String.join("", UNITS), key),
				dir.resolve("s.sql"), true, "UTF-8");
		// The map holds the index of the last piece, not the count: four units give 3.
		assertEquals(UNITS.length - 1, FileSplitterUtil.getSplitFileMap().get(key));
		for (int i = 0; i < UNITS.length; i++) {
			assertEquals(UNITS[i], read(dir.resolve("s_sp_" + i + ".sql")));
		}
	}

	@Test
	void bulkSplitsAtEachSemicolonAndRecordsLineRanges() throws IOException {
		Path dir = JobTestSupport.newFolder("split");
		String script = "select ';' from a; select 2\n  from b;\n/\n\n/* c */ drop table c\n/\n";
		String key = dir.resolve("bulk.sql").toString();
		new BulkStatementSplitter().split(CharStreams.fromString(script, key), dir.resolve("b.sql"), true, "UTF-8");
		assertEquals(2, FileSplitterUtil.getSplitFileMap().get(key));
		assertEquals("select ';' from a;\n", read(dir.resolve("b_sp_0.sql")));
		assertEquals(" select 2\n  from b;\n/\n", read(dir.resolve("b_sp_1.sql")));

		SplitterProgressUtil.getInstance().setTotalFileCount(1);
		new BulkStatementSplitter().split(CharStreams.fromString(script, key), dir.resolve("r.sql"), false, "UTF-8");
		assertEquals("1 1\n1 2\n5 6\n", read(dir.resolve("r.sql")));
	}

	private static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}
}
