package com.huawei.db.migration.teradata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Teradata rewrites used by the bulk handler, the mapper and the keyword replacer: short
 * keywords, table operators, DELETE ALL and CREATE TABLE ... AS ... WITH DATA.
 */
public class TeradataUtility {

	private static final String MARKERS = "(?i)#S#\\d+#E#";

	/**
	 * Group 1 is the leading comment markers and group 2 the table of a DELETE without WHERE.
	 */
	private static final Pattern DELETE_ALL = Pattern.compile("(?is)^(\\s*(?:#S#\\d+#E#\\s*)*)"
			+ "(?:delete|del)\\s+(?:from\\s+)?([\\w$.{}\"]+)(?:\\s+all)?\\s*;\\s*$");

	private static final Pattern WITH_DATA = Pattern.compile("(?is).*?(?<!\\w)create\\s+.*?(?<!\\w)table(?!\\w)"
			+ ".*?(?<!\\w)as(?!\\w).*?(?<!\\w)with\\s+data(?!\\w).*");

	private static final Pattern TABLE_OPERATOR = Pattern.compile("(?i)((?<!\\w)(?:from|join)\\s+|,\\s*)"
			+ "table\\s*\\(");

	private static final Pattern RETURNS = Pattern.compile("(?is)\\s+returns\\s*(?:\\(.*\\)|[\\w$.]+)\\s*$");

	/**
	 * Replaces the first match of keyRegex with the replacement when the statement, without its
	 * comment markers, matches stmtRegex.
	 */
	public String doReplaceShortKeyword(String input, String stmtRegex, String keyRegex, String replacement) {
		String stmt = input.replaceAll(MARKERS, "").trim();
		if (Pattern.compile(stmtRegex, Pattern.DOTALL).matcher(stmt).matches()) {
			return input.replaceFirst(keyRegex, Matcher.quoteReplacement(replacement));
		}
		return input;
	}

	/**
	 * A table operator "FROM TABLE (f(x) RETURNS (...)) AS t" becomes the function call "FROM
	 * f(x) AS t"; its RETURNS clause is dropped.
	 */
	public String doTableOperatorReplacement(String input) {
		StringBuilder out = new StringBuilder(input.length());
		Matcher matcher = TABLE_OPERATOR.matcher(input);
		int last = 0;
		while (matcher.find(last)) {
			int open = matcher.end() - 1;
			int close = closingBracket(input, open);
			if (close < 0) {
				break;
			}
			String inner = RETURNS.matcher(input.substring(open + 1, close)).replaceFirst("").trim();
			out.append(input, last, matcher.start()).append(matcher.group(1)).append(inner);
			last = close + 1;
		}
		out.append(input.substring(last));
		return out.toString();
	}

	/**
	 * A DELETE without WHERE ("DELETE FROM t ALL;", "DELETE t;") becomes "TRUNCATE TABLE t;".
	 */
	public String doChangeDeleteToTruncate(String input) {
		Matcher matcher = DELETE_ALL.matcher(input);
		if (matcher.matches()) {
			return matcher.group(1) + "TRUNCATE TABLE " + matcher.group(2) + ";";
		}
		return input;
	}

	/**
	 * A CREATE TABLE ... AS ... WITH DATA whose conversion gave more than one statement (the
	 * table and, for instance, its index) runs them in one transaction, so the copied table is
	 * never seen without the rest.
	 */
	public static String doAddTransactionForWithData(String output, String input) {
		if (input == null || !WITH_DATA.matcher(input.replaceAll(MARKERS, "")).matches()) {
			return output;
		}
		String trimmed = output.trim();
		int first = trimmed.indexOf(';');
		if (first < 0 || first == trimmed.length() - 1 || !trimmed.endsWith(";")
				|| trimmed.matches("(?is)^START\\s+TRANSACTION.*")) {
			return output;
		}
		return "START TRANSACTION;" + System.lineSeparator() + trimmed + System.lineSeparator() + "COMMIT;";
	}

	/**
	 * Index of the bracket closing the one at open, quotes skipped; -1 when unbalanced.
	 */
	static int closingBracket(String text, int open) {
		int depth = 0;
		boolean quote = false;
		for (int i = open; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quote = !quote;
			} else if (!quote && c == '(') {
				depth++;
			} else if (!quote && c == ')' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

}
