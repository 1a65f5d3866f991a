package com.huawei.db.migration.teradata;

import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Comments out the Teradata PARTITION BY clause of a table definition (RANGE_N, CASE_N or a
 * column expression), which has no GaussDB counterpart in that form.
 */
public class TeradataPartitionByComment {

	private static final Pattern PARTITION_BY = Pattern.compile("(?i)(?<!\\w)partition\\s+by\\s*");

	private static final Pattern CREATE_TABLE = Pattern.compile("(?is)^\\s*(?:#S#\\d+#E#\\s*)*create\\s+"
			+ "(?:[\\w\\s]*?\\s)?table(?!\\w).*");

	/**
	 * For a schema statement creating a table, the PARTITION BY clause outside any bracket is
	 * replaced by a placeholder comment, and the placeholder is stored in multiCommentMap with the
	 * clause in a block comment as its value. The bulk handler puts the value back after the
	 * conversion, so the clause is neither converted nor lost.
	 * @param input statement
	 * @param multiCommentMap receives placeholder and comment, in order
	 * @param migType migration type of the statement
	 * @return the statement with placeholders
	 */
	public static String doHandleCommentPartition(String input, Map<String, String> multiCommentMap,
			String migType) {
		if (migType == null || !migType.startsWith("Schema") || !CREATE_TABLE.matcher(input).matches()) {
			return input;
		}
		StringBuilder out = new StringBuilder(input.length());
		Matcher matcher = PARTITION_BY.matcher(input);
		int last = 0;
		while (matcher.find(last)) {
			if (QueryConversionUtility.doChkBracketCnt(input.substring(0, matcher.start())) != 0) {
				out.append(input, last, matcher.end());
				last = matcher.end();
				continue;
			}
			int end = clauseEnd(input, matcher.end());
			String key = "/*#PCMNT" + (multiCommentMap.size() + 1) + "#*/";
			multiCommentMap.put(key, "/* " + input.substring(matcher.start(), end).trim() + " */");
			out.append(input, last, matcher.start()).append(key).append(' ');
			last = end;
		}
		out.append(input.substring(last));
		return out.toString();
	}

	/**
	 * End of the clause starting at start: a name followed by a bracketed list (RANGE_N(...)), a
	 * bracketed list, or a single name.
	 */
	private static int clauseEnd(String text, int start) {
		int pos = start;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
				|| text.charAt(pos) == '.')) {
			pos++;
		}
		int next = pos;
		while (next < text.length() && Character.isWhitespace(text.charAt(next))) {
			next++;
		}
		if (next < text.length() && text.charAt(next) == '(') {
			int close = TeradataUtility.closingBracket(text, next);
			return close < 0 ? text.length() : close + 1;
		}
		return pos;
	}

}
