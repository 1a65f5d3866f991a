package com.huawei.db.migration.splitter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.misc.Interval;

import com.huawei.db.migration.sqlformatter.GaussSQLParser;

/**
 * Splits a script into its statements: a statement ends at ';' or at a line holding only '/'.
 * Quotes (also Oracle q'[..]' and $tag$..$tag$) and comments never end a statement. In file mode
 * each statement, with the comments and blank lines before it, becomes a piece; in range mode the
 * first and last line of each statement are written instead.
 */
public class BulkStatementSplitter implements IStatementSplitter {

	@Override
	public void split(CharStream inputStream, Path outPath, boolean isFileSplitter, String charsetName) {
		String text = inputStream.size() == 0 ? "" : inputStream.getText(Interval.of(0, inputStream.size() - 1));
		List<int[]> stmts = scan(text);
		if (isFileSplitter) {
			int start = 0;
			for (int idx = 0; idx < stmts.size() || idx == 0; idx++) {
				// The last piece also takes whatever follows the last statement.
				int end = idx >= stmts.size() - 1 ? text.length() : stmts.get(idx)[0];
				Path piece = FileSplitterUtil.doGetSplittedPathName(inputStream.getSourceName(), outPath, idx);
				CustomFileWriter.writeContent(toLines(text.substring(start, end)), piece, charsetName, false);
				start = end;
			}
		} else {
			List<String> ranges = new ArrayList<>(stmts.size());
			for (int[] stmt : stmts) {
				ranges.add(stmt[1] + " " + stmt[2]);
			}
			CustomFileWriter.writeContent(ranges, outPath, charsetName, false);
			SplitterProgressUtil.getInstance().displayProgress();
		}
	}

	/**
	 * True where the statement starting at pos ends only at a '/' line, not at ';'.
	 */
	protected boolean isBlockStart(String text, int pos) {
		return false;
	}

	/**
	 * Each entry: end offset of the statement piece, first line and last line of its code.
	 */
	private List<int[]> scan(String text) {
		List<int[]> stmts = new ArrayList<>(10);
		int len = text.length();
		int line = 1;
		int startLine = 0;
		boolean block = false;
		int pos = 0;
		while (pos < len) {
			char ch = text.charAt(pos);
			int next = pos + 1;
			if (text.startsWith("--", pos)) {
				next = indexOrEnd(text, "\n", pos);
			} else if (text.startsWith("/*", pos)) {
				next = indexOrEnd(text, "*/", pos + 2) + 2;
			} else if (ch == '/' && isSlashLine(text, pos)) {
				next = indexOrEnd(text, "\n", pos) + 1;
				if (startLine > 0) {
					stmts.add(new int[] {Math.min(next, len), startLine, line});
					startLine = 0;
				} else if (!stmts.isEmpty()) {
					// A '/' after a statement already ended by ';' belongs to that statement.
					stmts.get(stmts.size() - 1)[0] = Math.min(next, len);
				}
			} else if (!Character.isWhitespace(ch)) {
				if (startLine == 0) {
					startLine = line;
					block = isBlockStart(text, pos);
				}
				int dollarEnd = ch == '$' ? GaussSQLParser.closeDollarQuote(text, pos) : -1;
				if (ch == '\'' || ch == '"') {
					next = GaussSQLParser.closeQuote(text, pos + 1, ch);
				} else if (dollarEnd > 0) {
					next = dollarEnd;
				} else if ((ch == 'q' || ch == 'Q') && pos + 2 < len && text.charAt(pos + 1) == '\''
						&& (pos == 0 || !Character.isLetterOrDigit(text.charAt(pos - 1)))) {
					next = GaussSQLParser.closeQQuote(text, pos + 1);
				} else if (ch == ';' && !block) {
					next = endOfTerminatorLine(text, pos + 1);
					stmts.add(new int[] {next, startLine, line});
					startLine = 0;
				}
			}
			next = Math.min(next, len);
			line += countLines(text, pos, next);
			pos = next;
		}
		if (startLine > 0) {
			stmts.add(new int[] {len, startLine, line});
		}
		return stmts;
	}

	private static int indexOrEnd(String text, String str, int from) {
		int idx = text.indexOf(str, from);
		return idx < 0 ? text.length() : idx;
	}

	private static boolean isSlashLine(String text, int pos) {
		int lineStart = text.lastIndexOf('\n', pos - 1) + 1;
		return text.substring(lineStart, indexOrEnd(text, "\n", pos)).trim().equals("/");
	}

	/**
	 * Blanks and comments after ';' stay with the statement, up to the line break; a block comment
	 * only when it closes on that line.
	 */
	private static int endOfTerminatorLine(String text, int from) {
		int idx = from;
		int lineEnd = indexOrEnd(text, "\n", from);
		while (idx < lineEnd) {
			if (Character.isWhitespace(text.charAt(idx))) {
				idx++;
			} else if (text.startsWith("--", idx)) {
				idx = lineEnd;
			} else if (text.startsWith("/*", idx) && text.indexOf("*/", idx + 2) >= 0
					&& text.indexOf("*/", idx + 2) < lineEnd) {
				idx = text.indexOf("*/", idx + 2) + 2;
			} else {
				return from;
			}
		}
		return Math.min(lineEnd + 1, text.length());
	}

	private static int countLines(String text, int from, int to) {
		int cnt = 0;
		for (int idx = from; idx < to; idx++) {
			if (text.charAt(idx) == '\n') {
				cnt++;
			}
		}
		return cnt;
	}

	private static List<String> toLines(String piece) {
		String body = piece.endsWith("\n") ? piece.substring(0, piece.length() - 1) : piece;
		return Arrays.asList(body.split("\n", -1));
	}
}
