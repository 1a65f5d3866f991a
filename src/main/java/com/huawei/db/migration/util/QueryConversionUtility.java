package com.huawei.db.migration.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.replacer.ReplacerMap;

/**
 * Shared string, pattern and SQL helpers used by every converter.
 */
public class QueryConversionUtility {

	private static final Logger logger = LogManager.getLogger(QueryConversionUtility.class);

	/**
	 * Prefix of the keys that getSingleQuoteMap, getDoubleQuoteMap, getSingleDoubleQuoteMap and
	 * replacementQuoteComment put in their maps: "##QUOTE##" + n + "#".
	 */
	private static final String QUOTE_KEY = "##QUOTE##";

	/**
	 * Prefix of the block comment keys of replacementQuoteComment: "##COMMENT##" + n + "#".
	 */
	private static final String COMMENT_KEY = "##COMMENT##";

	/**
	 * Prefix of the window keys of doReplaceOverStr: "##OVER##" + n + "#".
	 */
	private static final String OVER_KEY = "##OVER##";

	private static final String SINGLE_QUOTED = "'[^']*+(?:''[^']*+)*'";

	private static final String DOUBLE_QUOTED = "\"[^\"]*+(?:\"\"[^\"]*+)*\"";

	/**
	 * Groups: 1 single-quoted literal, 2 double-quoted name, 3 block comment, 4 line comment. The
	 * leftmost of them wins, so a quote inside a comment or a comment mark inside a literal is
	 * taken as part of the enclosing one.
	 */
	private static final Pattern QUOTE_OR_COMMENT = Pattern.compile("(" + SINGLE_QUOTED + ")|(" + DOUBLE_QUOTED
			+ ")|(/\\*.*?\\*/)|(--[^\\r\\n]*)", Pattern.DOTALL);

	/**
	 * A quoted text; an opening quote without its closing one runs to the end.
	 */
	private static final Pattern QUOTED_TO_END = Pattern.compile("'[^']*+(?:''[^']*+)*'?|\"[^\"]*+(?:\"\"[^\"]*+)*\"?");

	/**
	 * A q-quoted literal such as q'[it's]', whose inner quotes need no doubling.
	 */
	private static final Pattern Q_QUOTED = Pattern.compile(
			"(?<![\\w'])n?q'(?:\\[.*?\\]|\\{.*?\\}|\\(.*?\\)|<.*?>|([^\\s])(?:(?!\\1).)*\\1)'",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern LEADING_CMNTS = Pattern.compile("^\\s*#S#\\d+#E#(?:\\s*#S#\\d+#E#)*",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern TRAILING_CMNTS = Pattern.compile("#S#\\d+#E#(?:\\s*#S#\\d+#E#)*\\s*$",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern CMNT_MARKER = Pattern.compile("#S#\\d+#E#", Pattern.CASE_INSENSITIVE);

	private static final Pattern OVER_START = Pattern.compile("(?<!\\w)over\\s*\\(", Pattern.CASE_INSENSITIVE);

	private static final Pattern OPERATOR_WORD = Pattern.compile("(?<!\\w)(?:eq|gt|lt|le|ge|ne)(?!\\w)",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern COLUMN_ALIAS = Pattern.compile(
			"^(.*?[\\w)\"'\\]])(?:\\s+as)?\\s+(\"[^\"]*\"|[\\w$#]+)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern NOT_AN_ALIAS = Pattern.compile("end|and|or|not|null|distinct|is|in|like|as|then"
			+ "|else|when|case", Pattern.CASE_INSENSITIVE);

	private static final int DEFAULT_RANGE = 1048576;

	private static final long DEFAULT_TIMEOUT_HOURS = 4L;

	/**
	 * Longest statement that is converted (MaxSqlLen), set by MigrationService at start-up.
	 */
	private static volatile int range = DEFAULT_RANGE;

	// ---- console and text ----

	/**
	 * Prints a message line on the console.
	 *
	 * @param message the text
	 */
	public static void printConsoleMessage(String message) {
		System.out.println(message);
	}

	/**
	 * Prints progress text without a line end, so the next "\r" text overwrites it; the line is ended
	 * when newLine is true.
	 *
	 * @param message the text
	 * @param newLine true to end the line
	 */
	public static void printConsoleMessage(String message, boolean newLine) {
		System.out.print(message);
		if (newLine) {
			System.out.println();
		}
		System.out.flush();
	}

	/**
	 * Lower-cases with the root locale; null stays null.
	 *
	 * @param input the text
	 * @return the lower-case text
	 */
	public static String toLower(String input) {
		return input == null ? null : input.toLowerCase(Locale.ROOT);
	}

	/**
	 * Upper-cases with the root locale; null stays null.
	 *
	 * @param input the text
	 * @return the upper-case text
	 */
	public static String toUpper(String input) {
		return input == null ? null : input.toUpperCase(Locale.ROOT);
	}

	/**
	 * Tells whether the text contains the fragment, ignoring case. Null never contains anything.
	 *
	 * @param input the text
	 * @param fragment the fragment
	 * @return true when found
	 */
	public static boolean containsCheck(String input, String fragment) {
		return StringUtils.containsIgnoreCase(input, fragment);
	}

	/**
	 * Tells whether the collection holds the value, ignoring case and surrounding spaces.
	 *
	 * @param values the collection
	 * @param value the value
	 * @return true when held
	 */
	public static boolean containsCheckCollec(Set<String> values, String value) {
		if (values == null || value == null) {
			return false;
		}
		for (String item : values) {
			if (item != null && item.trim().equalsIgnoreCase(value.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares two texts ignoring case.
	 *
	 * @param first the first text
	 * @param second the second text
	 * @return true when equal
	 */
	public static boolean equalCheck(String first, String second) {
		return StringUtils.equalsIgnoreCase(first, second);
	}

	/**
	 * Tells whether the regex occurs as a whole word, ignoring case: no word character may touch
	 * the match on either side.
	 *
	 * @param input the text
	 * @param regex the word or regex
	 * @return true when found
	 */
	public static boolean isExactMatch(String input, String regex) {
		if (input == null || regex == null) {
			return false;
		}
		return compile("(?<!\\w)(?:" + regex + ")(?!\\w)").matcher(input).find();
	}

	/**
	 * Tells whether the literal text occurs as a whole word, ignoring case.
	 *
	 * @param input the text
	 * @param word the literal word
	 * @return true when found
	 */
	public static boolean isContainsExactMatch(String input, String word) {
		if (input == null || word == null || word.isEmpty()) {
			return false;
		}
		return compile(wordBounded(word)).matcher(input).find();
	}

	/**
	 * Replaces the matches of a regex, ignoring case. The replacement is literal text; a "\$" in it
	 * stands for "$", as names escaped for a regex are passed here too. Null stays null.
	 *
	 * @param input the text
	 * @param regex the regex
	 * @param replacement the replacement text
	 * @param firstOnly true to replace only the first match
	 * @return the new text
	 */
	public static String replace(String input, String regex, String replacement, boolean firstOnly) {
		if (input == null) {
			return null;
		}
		Matcher matcher = compile(regex).matcher(input);
		String literal = literalReplacement(replacement);
		return firstOnly ? matcher.replaceFirst(literal) : matcher.replaceAll(literal);
	}

	/**
	 * Replaces every match of a regex, ignoring case, by literal text (see replace).
	 *
	 * @param input the text
	 * @param regex the regex
	 * @param replacement the replacement text
	 * @return the new text
	 */
	public static String replaceAll(String input, String regex, String replacement) {
		return replace(input, regex, replacement, false);
	}

	/**
	 * Puts the statement on one line: line breaks and tabs outside quoted text become spaces, and
	 * the result is trimmed.
	 *
	 * @param input the text
	 * @return the one-line text
	 */
	public static String canonicalizeString(String input) {
		if (input == null) {
			return null;
		}
		return outsideQuotes(input, "[\\r\\n\\t\\f]", " ").trim();
	}

	/**
	 * Collapses every run of white space outside quoted text into one space and trims the result.
	 *
	 * @param input the text
	 * @return the text with single spaces
	 */
	public static String doRemoveExtraSpace(String input) {
		if (input == null) {
			return null;
		}
		return outsideQuotes(input, "\\s+", " ").trim();
	}

	/**
	 * Escapes the regex metacharacters of a text, so it can be put into a regex as literal text.
	 *
	 * @param input the text
	 * @return the escaped text
	 */
	public static String santizePattern(String input) {
		if (input == null) {
			return null;
		}
		return input.replaceAll("[\\\\\\[\\]{}()<>*+\\-=!?^$|.]", "\\\\$0");
	}

	/**
	 * Counts the non-overlapping occurrences of a substring.
	 *
	 * @param input the text
	 * @param sub the substring
	 * @return the count
	 */
	public static int countOccurrencesOfSubstring(String input, String sub) {
		return StringUtils.countMatches(input, sub);
	}

	/**
	 * Counts the elements equal to the word, ignoring case and surrounding spaces.
	 *
	 * @param list the elements
	 * @param word the word
	 * @return the count
	 */
	public static int strFreqInList(List<String> list, String word) {
		int count = 0;
		for (String item : list) {
			if (item != null && word != null && item.trim().equalsIgnoreCase(word.trim())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Splits at every occurrence of the literal separator, ignoring case; trailing empty pieces are
	 * dropped as String.split does.
	 *
	 * @param input the text
	 * @param separator the separator
	 * @return the pieces
	 */
	public static String[] doGetArrSplit(String input, String separator) {
		return Pattern.compile(Pattern.quote(separator), Pattern.CASE_INSENSITIVE).split(input);
	}

	/**
	 * Joins the elements with commas.
	 *
	 * @param list the elements
	 * @return the joined text
	 */
	public static String doGetStrFrmListWithComma(List<String> list) {
		return String.join(",", list);
	}

	/**
	 * Joins the elements with the separator.
	 *
	 * @param list the elements
	 * @param separator the separator
	 * @return the joined text
	 */
	public static String doGetStrFrmListWithSeparator(List<String> list, String separator) {
		return String.join(separator, list);
	}

	/**
	 * Joins the elements with the separator.
	 *
	 * @param array the elements
	 * @param separator the separator
	 * @return the joined text
	 */
	public static String doGetStrFrmArray(String[] array, String separator) {
		return String.join(separator, array);
	}

	/**
	 * Splits a comma list into a new modifiable list.
	 *
	 * @param input the comma list
	 * @param trim true to trim each element
	 * @return the elements
	 */
	public static List<String> getLstFrmStringWithComma(String input, boolean trim) {
		List<String> list = new ArrayList<>(10);
		for (String item : input.split(",")) {
			list.add(trim ? item.trim() : item);
		}
		return list;
	}

	/**
	 * Trims every element of the array in place.
	 *
	 * @param array the elements
	 * @return the same array
	 */
	public static String[] trimElementsInArray(String[] array) {
		for (int iIndex = 0; iIndex < array.length; iIndex++) {
			if (array[iIndex] != null) {
				array[iIndex] = array[iIndex].trim();
			}
		}
		return array;
	}

	/**
	 * Takes the alias off each select item: "a AS x" and "a x" give "a", "f(b) x" gives "f(b)".
	 * An item whose last word is a keyword such as END keeps its text.
	 *
	 * @param columns the select items
	 * @return the items without their aliases
	 */
	public static List<String> getColList(List<String> columns) {
		List<String> list = new ArrayList<>(columns.size());
		for (String column : columns) {
			String item = column.trim();
			Matcher matcher = COLUMN_ALIAS.matcher(item);
			if (matcher.find() && !NOT_AN_ALIAS.matcher(matcher.group(2)).matches()
					&& !matcher.group(1).trim().matches("(?is).*(?<!\\w)(?:as|distinct|all|unique)")) {
				item = matcher.group(1).trim();
			}
			list.add(item);
		}
		return list;
	}

	/**
	 * Joins the elements from the given index on with commas.
	 *
	 * @param from the first index taken
	 * @param list the elements
	 * @return the joined text, empty when nothing is left
	 */
	public static String getColumnsFromList(int from, List<String> list) {
		if (from >= list.size()) {
			return "";
		}
		return String.join(",", list.subList(from, list.size()));
	}

	// ---- settings and run control ----

	/**
	 * Tells whether the target database is gaussdbt (TargetDB, ignoring case).
	 *
	 * @return true for gaussdbt
	 */
	public static boolean isGaus100() {
		return "gaussdbt".equalsIgnoreCase(ApplicationProperty.getStringProperty("TargetDB").trim());
	}

	/**
	 * Sets the longest statement length that is converted (MaxSqlLen).
	 *
	 * @param maxLength the length
	 */
	public static void setRange(int maxLength) {
		range = maxLength;
	}

	/**
	 * Returns the longest statement length that is converted (MaxSqlLen).
	 *
	 * @return the length
	 */
	public static int getRange() {
		return range;
	}

	/**
	 * Returns the worker thread count: application key threadCount, or the number of available
	 * processors when it is empty or not a positive number.
	 *
	 * @return the thread count, at least 1
	 */
	public static int doGetAppThreadCnt() {
		String value = ApplicationPropertyLoader.getStringProperty("threadCount").trim();
		if (value.matches("\\d{1,6}") && Integer.parseInt(value) > 0) {
			return Integer.parseInt(value);
		}
		return Math.max(1, Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Returns the longest wait for the conversion in hours: application key timeoutHours, or 4 when
	 * it is empty or not a positive number.
	 *
	 * @return the timeout in hours
	 */
	public static long getApplicationTimeout() {
		String value = ApplicationPropertyLoader.getStringProperty("timeoutHours").trim();
		if (value.matches("\\d{1,9}") && Long.parseLong(value) > 0) {
			return Long.parseLong(value);
		}
		return DEFAULT_TIMEOUT_HOURS;
	}

	/**
	 * Tells whether a statement is to be converted: it is not longer than MaxSqlLen and holds some
	 * SQL outside quoted text and comment markers (a lone literal, a lone marker or ";" is not).
	 *
	 * @param input the statement
	 * @return true when it is to be converted
	 */
	public static boolean preQueryValidator(String input) {
		if (input == null || input.trim().isEmpty()) {
			return false;
		}
		if (input.length() > getRange()) {
			logger.warn(MessageLoader.getMessage("queryTooLong"), getRange());
			return false;
		}
		String sqlPart = QUOTE_OR_COMMENT.matcher(input).replaceAll(" ");
		sqlPart = CMNT_MARKER.matcher(sqlPart).replaceAll(" ");
		return sqlPart.matches("(?s).*\\w.*");
	}

	/**
	 * Returns the statement unchanged when it can be converted. A statement with a quoted text that
	 * is never closed cannot be masked safely; it comes back with an "Unsupported" comment in front.
	 *
	 * @param input the statement
	 * @return the statement, changed only when unsupported
	 */
	public static String supportedValidator(String input) {
		String rest = Q_QUOTED.matcher(input).replaceAll(" ");
		rest = QUOTE_OR_COMMENT.matcher(rest).replaceAll(" ");
		if (rest.indexOf('\'') != -1) {
			return unsupported(input, "quoted text is not closed");
		}
		return input;
	}

	/**
	 * Tells whether a statement is not excluded by a pattern: true when the pattern is empty or is
	 * not found (ignoring case).
	 *
	 * @param excludePattern the exclude regex, may be null or empty
	 * @param input the statement
	 * @return true when not excluded
	 */
	public static boolean excludePatternValidation(String excludePattern, String input) {
		if (excludePattern == null || excludePattern.trim().isEmpty()) {
			return true;
		}
		return !Pattern.compile(excludePattern, Pattern.CASE_INSENSITIVE).matcher(input).find();
	}

	/**
	 * Returns the statement unchanged when the unsupported-construct regex is not found; otherwise
	 * the statement with an "Unsupported" comment naming the construct in front.
	 *
	 * @param input the statement
	 * @param regex the regex of unsupported constructs
	 * @return the statement, changed only when a construct is found
	 */
	public static String isExcludePatternFound(String input, String regex) {
		Matcher matcher = compile(regex).matcher(input);
		if (matcher.find()) {
			return unsupported(input, matcher.group().trim());
		}
		return input;
	}

	/**
	 * Cancels the tasks still running after the wait and empties the list.
	 *
	 * @param futureList the futures of the submitted tasks
	 */
	public static void clearFutureList(ArrayList<Future<?>> futureList) {
		for (Future<?> future : futureList) {
			if (!future.isDone()) {
				future.cancel(true);
			}
		}
		futureList.clear();
	}

	// ---- regex and placeholders ----

	/**
	 * Finds a literal text, ignoring case, from an index on. Where the text starts or ends with a
	 * word character, no word character may touch it there, so "TRIM" is not found in "LTRIM".
	 *
	 * @param input the text
	 * @param word the literal text
	 * @param fromIndex where the search starts
	 * @return the start index, or -1
	 */
	public static int getIndex(String input, String word, int fromIndex) {
		if (input == null || word == null || word.isEmpty() || fromIndex > input.length()) {
			return -1;
		}
		Matcher matcher = compile(wordBounded(word)).matcher(input);
		return matcher.find(Math.max(0, fromIndex)) ? matcher.start() : -1;
	}

	/**
	 * Returns where a group of the first match of a regex starts.
	 *
	 * @param input the text
	 * @param regex the regex
	 * @param group the group number
	 * @return the start index, or -1
	 */
	public static int getStartIndex(String input, String regex, int group) {
		Matcher matcher = compile(regex).matcher(input);
		return matcher.find() ? matcher.start(group) : -1;
	}

	/**
	 * Returns the index just after the last whole-word occurrence of a literal text, ignoring case.
	 *
	 * @param input the text
	 * @param word the literal text
	 * @return the end index of the last occurrence, or -1
	 */
	public static int getLastIndex(String input, String word) {
		Matcher matcher = compile(wordBounded(word)).matcher(input);
		int end = -1;
		while (matcher.find()) {
			end = matcher.end();
		}
		return end;
	}

	/**
	 * Returns a group of the first match of a regex.
	 *
	 * @param input the text
	 * @param regex the regex
	 * @param group the group number
	 * @return the group text, or null when nothing matches
	 */
	public static String finderGroup(String input, String regex, int group) {
		if (input == null) {
			return null;
		}
		Matcher matcher = compile(regex).matcher(input);
		return matcher.find() ? matcher.group(group) : null;
	}

	/**
	 * Returns the first match of a regex (note the order: regex first).
	 *
	 * @param regex the regex
	 * @param input the text
	 * @return the matched text, or "" when nothing matches
	 */
	public static String doGetPatternMatch(String regex, String input) {
		Matcher matcher = compile(regex).matcher(input);
		return matcher.find() ? matcher.group() : "";
	}

	/**
	 * Adds a group of every match of a regex to the list.
	 *
	 * @param input the text
	 * @param regex the regex
	 * @param group the group number
	 * @param list the list added to
	 * @return the same list
	 */
	public static List<String> getMatchedGrpsInLst(String input, String regex, int group, List<String> list) {
		List<String> result = list == null ? new ArrayList<>(10) : list;
		Matcher matcher = compile(regex).matcher(input);
		while (matcher.find()) {
			if (matcher.group(group) != null) {
				result.add(matcher.group(group));
			}
		}
		return result;
	}

	/**
	 * Returns the distinct values of a group over every match of a regex.
	 *
	 * @param input the text
	 * @param regex the regex
	 * @param group the group number
	 * @return the values in order of first match
	 */
	public static Set<String> getUniqueMatchedGrpsInSet(String input, String regex, int group) {
		return new LinkedHashSet<>(getMatchedGrpsInLst(input, regex, group, new ArrayList<>(10)));
	}

	/**
	 * Rewrites one group in every match of a regex: with keepGroup the group becomes prefix + group +
	 * suffix (e.g. "/*", "*&#47;" comments it), without it the group is replaced by prefix + suffix.
	 * The rest of each match stays. A match where the group took no part stays as it is.
	 *
	 * @param input the text
	 * @param regex the regex
	 * @param prefix text put before
	 * @param suffix text put after, or the replacement
	 * @param group the group number
	 * @param keepGroup true to keep the group text between prefix and suffix
	 * @return the new text
	 */
	public static String doReplaceSpecificGrp(String input, String regex, String prefix, String suffix, int group,
			boolean keepGroup) {
		return rewriteGroup(input, compile(regex).matcher(input), group,
				matcher -> prefix + (keepGroup ? matcher.group(group) : "") + suffix);
	}

	/**
	 * Comments a group in every match of a regex: the group becomes "/*" + group + "*&#47;".
	 *
	 * @param input the text
	 * @param regex the regex
	 * @param group the group number
	 * @return the new text
	 */
	public static String doCommentSpecificGrp(String input, String regex, int group) {
		return doReplaceSpecificGrp(input, regex, "/*", "*/", group, true);
	}

	/**
	 * Comments a group in every match of a regex like doCommentSpecificGrp, first dropping comment
	 * marks inside the group so the new comment is not closed early.
	 *
	 * @param input the text
	 * @param regex the regex
	 * @param group the group number
	 * @return the new text
	 */
	public static String doCommentPatternGrp(String input, String regex, int group) {
		return rewriteGroup(input, compile(regex).matcher(input), group,
				matcher -> "/*" + matcher.group(group).replace("/*", " ").replace("*/", " ") + "*/");
	}

	/**
	 * Replaces every whole-word match of a regex, ignoring case, by literal text (note the order:
	 * regex, replacement, text).
	 *
	 * @param regex the word or regex
	 * @param replacement the replacement text
	 * @param input the text
	 * @return the new text
	 */
	public static String doReplaceExactStr(String regex, String replacement, String input) {
		return replaceAll(input, "(?<!\\w)(?:" + regex + ")(?!\\w)", replacement);
	}

	/**
	 * Replaces every match of a regex by the value of a key of jsons/&lt;db&gt;.properties; the value
	 * is a regex replacement, so $0, $1 ... refer to the match. A missing or empty key changes
	 * nothing.
	 *
	 * @param input the text
	 * @param regex the regex
	 * @param propertyKey the key of the replacement
	 * @return the new text
	 */
	public static String doReplaceKeyword(String input, String regex, String propertyKey) {
		String replacement = DBPropertyLoader.getStringProperty(propertyKey);
		if (replacement.isEmpty()) {
			return input;
		}
		return compile(regex).matcher(input).replaceAll(replacement);
	}

	/**
	 * Replaces every match of a regex by the jsons/&lt;db&gt;.properties value whose key is the match
	 * itself: upper-cased, spaces dropped next to signs and single elsewhere, each number written
	 * as #. Each # of the value takes the numbers back in order, so with "GRAPHIC(#)=NCHAR(#)"
	 * "graphic ( 10 )" becomes "NCHAR(10)". Spaces around the match are kept; a match without a key
	 * stays.
	 *
	 * @param input the text
	 * @param regex the regex
	 * @return the new text
	 */
	public static String doReplaceKeywords(String input, String regex) {
		return rewriteGroup(input, compile(regex).matcher(input), 0, matcher -> {
			String found = matcher.group();
			String key = toUpper(found.trim()).replaceAll("\\s*([^\\w\\s])\\s*", "$1").replaceAll("\\s+", " ");
			List<String> numbers = getMatchedGrpsInLst(key, "\\d+", 0, new ArrayList<>(2));
			String value = DBPropertyLoader.getStringProperty(key.replaceAll("\\d+", "#"));
			if (value.isEmpty() || found.trim().isEmpty()) {
				return null;
			}
			StringBuilder replacement = new StringBuilder();
			int numIdx = 0;
			for (char ch : value.toCharArray()) {
				if (ch == '#' && numIdx < numbers.size()) {
					replacement.append(numbers.get(numIdx++));
				} else {
					replacement.append(ch);
				}
			}
			int lead = found.indexOf(found.trim());
			return found.substring(0, lead) + replacement + found.substring(lead + found.trim().length());
		});
	}

	/**
	 * Turns the word operators found by the regex into symbols: EQ =, NE &lt;&gt;, GT &gt;, LT &lt;,
	 * GE &gt;=, LE &lt;=. The text around the word in each match stays.
	 *
	 * @param input the text
	 * @param regex the regex whose matches hold one word operator
	 * @return the new text
	 */
	public static String doReplaceOperators(String input, String regex) {
		Matcher matcher = compile(regex).matcher(input);
		StringBuilder sb = new StringBuilder(input.length());
		int last = 0;
		while (matcher.find()) {
			Matcher word = OPERATOR_WORD.matcher(matcher.group());
			if (!word.find()) {
				continue;
			}
			String symbol;
			switch (toLower(word.group())) {
				case "eq":
					symbol = "=";
					break;
				case "ne":
					symbol = "<>";
					break;
				case "gt":
					symbol = ">";
					break;
				case "lt":
					symbol = "<";
					break;
				case "ge":
					symbol = ">=";
					break;
				default:
					symbol = "<=";
					break;
			}
			sb.append(input, last, matcher.start() + word.start()).append(symbol);
			last = matcher.start() + word.end();
		}
		return sb.append(input.substring(last)).toString();
	}

	/**
	 * Puts the values of a placeholder map back: every match of the regex (its group 1 when it has
	 * one) that is a key of the map is replaced by its value. Other matches stay. Placeholders
	 * inside restored values are restored too.
	 *
	 * @param input the text
	 * @param map placeholder to original text
	 * @param regex the placeholder regex, e.g. "(##QUOTE##\\d+#)"
	 * @return the restored text
	 */
	public static String getRplFromMap(String input, Map<String, String> map, String regex) {
		if (input == null || map == null || map.isEmpty()) {
			return input;
		}
		Pattern pattern = Pattern.compile(regex);
		String output = input;
		for (int pass = 0; pass <= map.size(); pass++) {
			Matcher matcher = pattern.matcher(output);
			StringBuilder sb = new StringBuilder(output.length() + 32);
			int last = 0;
			boolean changed = false;
			while (matcher.find()) {
				String key = matcher.groupCount() >= 1 && matcher.group(1) != null ? matcher.group(1) : matcher.group();
				String value = map.get(key);
				if (value != null) {
					int start = key.equals(matcher.group()) ? matcher.start() : matcher.start(1);
					sb.append(output, last, start).append(value);
					last = start + key.length();
					changed = true;
				}
			}
			if (!changed) {
				break;
			}
			output = sb.append(output.substring(last)).toString();
		}
		return output;
	}

	/**
	 * Replaces every key of the map found as a whole name, ignoring case, by its value, e.g. a
	 * global temporary table "s.t" by "t".
	 *
	 * @param input the text
	 * @param map name to replacement
	 * @return the new text
	 */
	public static String doRplFromMap(String input, Map<String, String> map) {
		String output = input;
		for (String key : longestFirst(map)) {
			output = replaceAll(output, "(?<![\\w.])" + santizePattern(key) + "(?!\\w)", map.get(key));
		}
		return output;
	}

	/**
	 * Masks single-quoted literals: each becomes "##QUOTE##n#" and is put in the map. Comments are
	 * skipped, so a quote inside one is left alone. n starts at the map size and never repeats a
	 * key of the map or of the text.
	 *
	 * @param input the text
	 * @param map placeholder to literal, added to
	 * @return the masked text
	 */
	public static String getSingleQuoteMap(String input, Map<String, String> map) {
		return maskQuotes(input, map, true, false, null);
	}

	/**
	 * Masks double-quoted names as "##QUOTE##n#", like getSingleQuoteMap.
	 *
	 * @param input the text
	 * @param map placeholder to name, added to
	 * @return the masked text
	 */
	public static String getDoubleQuoteMap(String input, Map<String, String> map) {
		return maskQuotes(input, map, false, true, null);
	}

	/**
	 * Masks single-quoted literals and double-quoted names as "##QUOTE##n#", like
	 * getSingleQuoteMap.
	 *
	 * @param input the text
	 * @param map placeholder to quoted text, added to
	 * @return the masked text
	 */
	public static String getSingleDoubleQuoteMap(String input, Map<String, String> map) {
		return maskQuotes(input, map, true, true, null);
	}

	/**
	 * Masks every match of a regex as prefix + n + "#" (e.g. "##COMMENT##0#", "~#~~#~~0#"), when the
	 * text contains the gate text (ignoring case). The regex is used ignoring case with "." matching
	 * line ends.
	 *
	 * @param input the text
	 * @param map placeholder to matched text, added to
	 * @param gate text that must occur for anything to be masked
	 * @param regex the regex of the parts to mask
	 * @param prefix the placeholder prefix
	 * @return the masked text
	 */
	public static String getSingleOrDoubleQuoteMap(String input, Map<String, String> map, String gate, String regex,
			String prefix) {
		if (input == null || !containsCheck(input, gate)) {
			return input;
		}
		return rewriteGroup(input, compile(regex).matcher(input), 0,
				matcher -> matcher.group().isEmpty() ? null : maskMatch(matcher, map, prefix, input));
	}

	/**
	 * Masks quoted text as "##QUOTE##n#" in quoteMap and block comments as "##COMMENT##n#" in
	 * commentMap, in one pass, so a quote inside a comment and a comment mark inside a literal are
	 * read correctly. Line comments are left as they are.
	 *
	 * @param input the text
	 * @param quoteMap placeholder to quoted text, added to
	 * @param commentMap placeholder to comment, added to
	 * @return the masked text
	 */
	public static String replacementQuoteComment(String input, Map<String, String> quoteMap,
			Map<String, String> commentMap) {
		return maskQuotes(input, quoteMap, true, true, commentMap);
	}

	/**
	 * Returns the "#S#n#E#" comment markers at the start of the text, trimmed, or "".
	 *
	 * @param input the text
	 * @return the leading markers
	 */
	public static String doGetStartCmnts(String input) {
		Matcher matcher = LEADING_CMNTS.matcher(input);
		return matcher.find() ? matcher.group().trim() : "";
	}

	/**
	 * Returns the "#S#n#E#" comment markers at the end of the text, trimmed, or "".
	 *
	 * @param input the text
	 * @return the trailing markers
	 */
	public static String doGetEndCmnts(String input) {
		Matcher matcher = TRAILING_CMNTS.matcher(input);
		return matcher.find() ? matcher.group().trim() : "";
	}

	/**
	 * Masks the bracketed window of every OVER (...) as "##OVER##n#" (OVER itself stays), so
	 * operators and keywords inside it are not read as part of the statement.
	 *
	 * @param input the text
	 * @param overMap placeholder to window text, added to
	 * @return the masked text
	 */
	public static String doReplaceOverStr(String input, Map<String, String> overMap) {
		String output = input;
		Matcher matcher = OVER_START.matcher(output);
		int from = 0;
		while (matcher.find(from)) {
			int open = matcher.end() - 1;
			String window = doGetReplaceString(output.substring(open));
			if (window.isEmpty()) {
				break;
			}
			String key = nextKey(OVER_KEY, overMap, output);
			overMap.put(key, window);
			output = output.substring(0, open) + key + output.substring(open + window.length());
			from = open + key.length();
			matcher = OVER_START.matcher(output);
		}
		return output;
	}

	/**
	 * Puts placeholders back by plain text replacement of every key of the map, longest key
	 * first. While the prefix of the keys is still found, values holding further placeholders are
	 * expanded too.
	 *
	 * @param input the text
	 * @param map placeholder to original text
	 * @param prefix the prefix the placeholders share
	 * @return the restored text
	 */
	public static String doReplaceFunctionVariables(String input, Map<String, String> map, String prefix) {
		if (input == null || map == null || map.isEmpty()) {
			return input;
		}
		List<String> keys = longestFirst(map);
		String output = input;
		for (int pass = 0; pass <= map.size(); pass++) {
			String before = output;
			for (String key : keys) {
				output = output.replace(key, map.get(key));
			}
			if (output.equals(before) || !output.contains(prefix)) {
				break;
			}
		}
		return output;
	}

	/**
	 * Replaces every occurrence of a text by the placeholder prefix + counter + "__" and records
	 * it in the map.
	 *
	 * @param input the text
	 * @param sub the text to hide
	 * @param counter the placeholder number
	 * @param map placeholder to hidden text, added to
	 * @param prefix the placeholder prefix, e.g. "##SUBQUERY##"
	 * @return the new text
	 */
	public static String replaceQueryWithCommonPattern(String input, String sub, int counter, Map<String, String> map,
			String prefix) {
		String key = prefix + counter + "__";
		map.put(key, sub);
		return input.replace(sub, key);
	}

	/**
	 * Escapes the characters of a name that a regex would read as operators ("." and "$").
	 *
	 * @param input the name
	 * @return the escaped name
	 */
	public static String preChkForRegex(String input) {
		return input.replace(".", "\\.").replace("$", "\\$");
	}

	/**
	 * Returns the text from its start up to the bracket that closes its first "(", or "" when that
	 * bracket is missing.
	 *
	 * @param input the text
	 * @return the text up to the closing bracket
	 */
	public static String doGetReplaceString(String input) {
		return QueryUtilityExt.doGetStringFromGivenIndex(0, input);
	}

	// ---- private helpers ----

	private static Pattern compile(String regex) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/**
	 * Quotes a literal and bounds it by non-word characters where it starts or ends with a word
	 * character.
	 */
	private static String wordBounded(String word) {
		String regex = Pattern.quote(word);
		if (Character.isLetterOrDigit(word.charAt(0)) || word.charAt(0) == '_') {
			regex = "(?<!\\w)" + regex;
		}
		char lastCh = word.charAt(word.length() - 1);
		if (Character.isLetterOrDigit(lastCh) || lastCh == '_') {
			regex = regex + "(?!\\w)";
		}
		return regex;
	}

	/**
	 * Replaces one group in every match of the matcher over input by what rewrite gives for the
	 * match; the rest of each match stays. A match where the group took no part, or for which
	 * rewrite gives null, stays as it is.
	 */
	private static String rewriteGroup(String input, Matcher matcher, int group, Function<Matcher, String> rewrite) {
		StringBuilder sb = new StringBuilder(input.length() + 16);
		int last = 0;
		while (matcher.find()) {
			String rpl = matcher.group(group) == null ? null : rewrite.apply(matcher);
			if (rpl != null) {
				sb.append(input, last, matcher.start(group)).append(rpl);
				last = matcher.end(group);
			}
		}
		return sb.append(input.substring(last)).toString();
	}

	private static String literalReplacement(String replacement) {
		return Matcher.quoteReplacement(replacement.replace("\\$", "$"));
	}

	private static List<String> longestFirst(Map<String, String> map) {
		List<String> keys = new ArrayList<>(map.keySet());
		keys.sort((first, second) -> second.length() - first.length());
		return keys;
	}

	/**
	 * Returns prefix + n + "#" with n from the map size on, skipping keys already in the map or in
	 * the text, so nested maskings never share a placeholder.
	 */
	private static String nextKey(String prefix, Map<String, String> map, String text) {
		int counter = map.size();
		String key = prefix + counter + "#";
		while (map.containsKey(key) || text.contains(key)) {
			counter++;
			key = prefix + counter + "#";
		}
		return key;
	}

	private static String maskQuotes(String input, Map<String, String> quoteMap, boolean single, boolean dbl,
			Map<String, String> commentMap) {
		if (input == null) {
			return null;
		}
		return rewriteGroup(input, QUOTE_OR_COMMENT.matcher(input), 0, matcher -> {
			if (single && matcher.group(1) != null || dbl && matcher.group(2) != null) {
				return maskMatch(matcher, quoteMap, QUOTE_KEY, input);
			}
			if (commentMap != null && matcher.group(3) != null) {
				return maskMatch(matcher, commentMap, COMMENT_KEY, input);
			}
			return null;
		});
	}

	/** The match goes in the map under a new key (see nextKey), which is returned to stand for it. */
	private static String maskMatch(Matcher matcher, Map<String, String> map, String prefix, String input) {
		String key = nextKey(prefix, map, input);
		map.put(key, matcher.group());
		return key;
	}

	/**
	 * Replaces the regex by the replacement only outside quoted text.
	 */
	private static String outsideQuotes(String input, String regex, String replacement) {
		Matcher matcher = QUOTED_TO_END.matcher(input);
		StringBuilder sb = new StringBuilder(input.length());
		int last = 0;
		while (matcher.find()) {
			sb.append(input.substring(last, matcher.start()).replaceAll(regex, replacement)).append(matcher.group());
			last = matcher.end();
		}
		return sb.append(input.substring(last).replaceAll(regex, replacement)).toString();
	}

	private static String unsupported(String input, String reason) {
		return "/* Unsupported: " + reason.replace("*/", "* /") + " */ " + input;
	}

	// ---- SQL structure begin ----
	private static final Pattern WORD_PAT = Pattern.compile("(?<![\\w$#.])([A-Za-z_][\\w$#]*)(?![\\w$#])");

	private static final String NON_COLUMN_WORDS = "(?i)(?:CASE|WHEN|THEN|ELSE|END|AND|OR|NOT|NULL|IS|IN|LIKE|BETWEEN|AS"
			+ "|DISTINCT|ALL|UNIQUE|LEVEL|ROWNUM|SYSDATE|SYSTIMESTAMP|CURRENT_DATE|CURRENT_TIMESTAMP|LOCALTIMESTAMP"
			+ "|DBTIMEZONE|SESSIONTIMEZONE|TRUE|FALSE|INTERVAL|DATE|TIMESTAMP|ESCAPE)";

	private static final Pattern AS_ALIAS_PAT = Pattern.compile("(?i)(?<=[\\s)\"'])AS\\s+(\"[^\"]*\"|[\\w$#]+)\\s*$");

	private static final Pattern BARE_ALIAS_PAT = Pattern.compile("(?s)^(.*\\S)\\s+(\"[^\"]*\"|[A-Za-z_][\\w$#]*)$");

	private static final Pattern SCHEMA_QUERY_PAT = Pattern.compile(
			"(?i)(?<![\\w$#])as\\s*(?:#S#\\d+#E#\\s*)*(\\(\\s*(?:#S#\\d+#E#\\s*)*)?(?=(?:select|with)(?![\\w$#]))");

	private static final Pattern WITH_DATA_PAT = Pattern.compile(
			"(?i)\\s+(?:with\\s+(?:(?:no\\s+)?data|read\\s+only|(?:local\\s+|cascaded\\s+)?check\\s+option)|distribute\\s+on)(?![\\w$#])");

	private static final Pattern SET_OPERATOR_PAT = Pattern.compile(
			"(?i)(?<![\\w$#])(?:union(?:\\s+all|\\s+distinct)?|minus|intersect|except)(?![\\w$#])");

	private static final Pattern TABLE_NAME_PAT = Pattern.compile(
			"(?i)(?<![\\w$#])(?:table|into|update|from)\\s+(?:#S#\\d+#E#\\s*)*(?:if\\s+(?:not\\s+)?exists\\s+)?"
					+ "((?:\"[^\"]*\"|[\\w$#]+)(?:\\s*\\.\\s*(?:\"[^\"]*\"|[\\w$#]+))*)");

	private static final Pattern FROM_PAT = Pattern.compile("(?i)(?<![\\w$#])from(?![\\w$#])");

	private static final Pattern FROM_END_PAT = Pattern.compile(
			"(?i)(?<![\\w$#])(?:where|start\\s+with|connect\\s+by|group\\s+by|order\\s+(?:siblings\\s+)?by|having"
					+ "|union|minus|intersect|except|limit|for\\s+update)(?![\\w$#])|;|~#~");

	private static final Pattern TRUNC_PAT = Pattern.compile("(?i)(?<![\\w$#.])trunc\\s*\\(");

	private static final Pattern DATE_ARG_PAT = Pattern.compile(
			"(?i)(?<![\\w$#])(?:sysdate|systimestamp|current_date|current_timestamp|localtimestamp|to_date"
					+ "|to_timestamp|add_months|last_day|date)(?![\\w$#])");

	private static final Pattern UNSUPPORTED_EXCEPTION_PAT = Pattern.compile(
			"(?i)(?<![\\w$#])WHEN\\s+(?:[\\w$#]+\\s+OR\\s+)*(?:INVALID_NUMBER|VALUE_ERROR|CURSOR_ALREADY_OPEN"
					+ "|INVALID_CURSOR|LOGIN_DENIED|NOT_LOGGED_ON|PROGRAM_ERROR|STORAGE_ERROR|TIMEOUT_ON_RESOURCE"
					+ "|ROWTYPE_MISMATCH|COLLECTION_IS_NULL|SUBSCRIPT_BEYOND_COUNT|SUBSCRIPT_OUTSIDE_LIMIT"
					+ "|SYS_INVALID_ROWID|ACCESS_INTO_NULL|SELF_IS_NULL|ZERO_DIVIDE)(?![\\w$#])");

	private static final Pattern STORE_AS_PAT = Pattern.compile(
			"(?i)\\s+AS(?:\\s+(?:SECUREFILE|BASICFILE))?(?:\\s+(?!(?:PARTITION|TABLESPACE|COMPRESS|NOCOMPRESS)"
					+ "(?![\\w$#]))[A-Za-z_\"][\\w$#\"]*)?\\s*");

	/**
	 * Target keywords that must be quoted when used as a column: always after a qualifier, and
	 * otherwise where a clause boundary follows.
	 */
	private static final Pattern KEYWORD_COLUMN_PAT = Pattern.compile(
			"(?i)(?<=\\.)(limit|function|left|right|xmin|xmax|maxvalue)(?![\\w$#\"(])"
					+ "|(?<![\\w$#\".])(limit|function|left|right|xmin|xmax)(?![\\w$#\"])(?=\\s*(?:[,;=<>!)]|$"
					+ "|(?:from|as|is|in|and|or|then|not|like|between)(?![\\w$#])))");

	/**
	 * Returns a copy of the text of the same length in which quoted literals and identifiers are
	 * blanked. With nested set, everything inside brackets is blanked as well, leaving the outer
	 * brackets, so regular expressions only see the top level.
	 */
	private static String blankOut(String text, boolean nested) {
		char[] out = text.toCharArray();
		int depth = 0;
		char quote = 0;
		for (int i = 0; i < out.length; i++) {
			char c = out[i];
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					out[i] = ' ';
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(') {
				depth++;
				if (nested && depth > 1) {
					out[i] = ' ';
				}
			} else if (c == ')') {
				if (nested && depth > 1) {
					out[i] = ' ';
				}
				depth = Math.max(0, depth - 1);
			} else if (nested && depth > 0) {
				out[i] = ' ';
			}
		}
		return new String(out);
	}

	/** Index of the bracket closing the one at open in blanked text, or -1. */
	private static int closingBracket(String blanked, int open) {
		int depth = 0;
		for (int i = open; i < blanked.length(); i++) {
			char c = blanked.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/** Splits at the commas outside brackets and quotes; the parts are trimmed. */
	private static List<String> splitTopLevel(String text) {
		List<String> parts = new ArrayList<>(10);
		String masked = blankOut(text, true);
		int start = 0;
		for (int i = 0; i <= masked.length(); i++) {
			if (i == masked.length() || masked.charAt(i) == ',') {
				parts.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		return parts;
	}

	/**
	 * The name a select item is known by: its alias after AS or as a last bare word, the item
	 * itself when it is a plain (qualified) name or *, or null for an expression without alias.
	 */
	private static String doGetAlias(String column) {
		String col = column.replaceAll("(?i)#S#\\d+#E#", " ").trim();
		String masked = blankOut(col, true);
		Matcher asMatch = AS_ALIAS_PAT.matcher(masked);
		if (asMatch.find()) {
			return col.substring(asMatch.start(1), asMatch.end(1));
		}
		col = col.replaceFirst("(?i)^(?:DISTINCT|ALL|UNIQUE)\\s+", "");
		masked = blankOut(col, true);
		if (col.matches("[\\w$#.\"*]+")) {
			return col;
		}
		Matcher bare = BARE_ALIAS_PAT.matcher(masked);
		if (bare.find()) {
			String before = bare.group(1);
			String alias = col.substring(bare.start(2), bare.end(2));
			if (!alias.matches(NON_COLUMN_WORDS) && !before.matches("(?s).*[-+*/|=<>,(%^&:!]")
					&& !before.matches("(?is).*(?<![\\w$#])(?:AND|OR|NOT|IS|IN|LIKE|WHEN|THEN|ELSE|CASE|BETWEEN"
							+ "|DISTINCT|INTERVAL|AS|BY|ALL|UNIQUE|SELECT)")) {
				return alias;
			}
		}
		return null;
	}

	/**
	 * Alias of each select item (see doGetAlias); an expression without alias is named
	 * columnaliasN after its 1-based position.
	 */
	public static List<String> doGetAliasList(List<String> columns) {
		return doGetAliasList(columns, null);
	}

	/**
	 * As doGetAliasList(List), but unnamed expressions that are among addedColumns (columns
	 * added only for the conversion) are named aggColumnaliasN, so they can be left out later.
	 */
	public static List<String> doGetAliasList(List<String> columns, List<String> addedColumns) {
		List<String> aliases = new ArrayList<>(columns.size());
		for (int i = 0; i < columns.size(); i++) {
			String alias = doGetAlias(columns.get(i));
			if (alias == null) {
				boolean added = addedColumns != null && addedColumns.contains(columns.get(i));
				alias = (added ? "aggColumnalias" : "columnalias") + (i + 1);
			}
			aliases.add(alias);
		}
		return aliases;
	}

	/**
	 * Pattern whose group 1 is a whole-word, unqualified use of the given alias or column.
	 */
	public static String doGetAliasPattern(String aliasName) {
		return "(?i)(?<![\\w$#.\"])(" + Pattern.quote(aliasName.trim()) + ")(?![\\w$#\"]|\\s*\\()";
	}

	/**
	 * With dotRemoval, each comma-separated column loses the text up to its first dot ("t.a"
	 * gives "a"). Without it, a bare _COLUMN__ placeholder gets "AS ColumnAliasN". Leading and
	 * trailing #S#n#E# markers are kept around each column.
	 */
	public static String doRemDotOrAppendAlias(String columnNames, boolean dotRemoval) {
		if (columnNames == null) {
			return "";
		}
		StringBuilder formCols = new StringBuilder();
		int aliasCnt = 1;
		List<String> columns = splitTopLevel(columnNames);
		for (int i = 0; i < columns.size(); i++) {
			String col = columns.get(i);
			String cmntAtStart = null;
			String cmntAtEnd = null;
			if (col.contains("#S#")) {
				if (col.startsWith("#S#")) {
					cmntAtStart = doGetStartCmnts(col);
				}
				if (col.endsWith("#E#")) {
					cmntAtEnd = doGetEndCmnts(col);
				}
				col = col.replaceAll("(?i)#S#\\d+#E#", "").trim();
			}
			if (cmntAtStart != null) {
				formCols.append(cmntAtStart).append(" ");
			}
			if (dotRemoval) {
				int dotIndex = col.indexOf('.') + 1;
				if (dotIndex < col.length()) {
					formCols.append(col.substring(dotIndex));
				}
			} else if (!col.contains(" ") && col.startsWith("_COLUMN__")) {
				formCols.append(col).append(" AS ColumnAlias").append(aliasCnt++);
			} else {
				formCols.append(col);
			}
			if (cmntAtEnd != null) {
				formCols.append(" ").append(cmntAtEnd);
			}
			if (i + 1 < columns.size()) {
				formCols.append(",");
			}
		}
		return formCols.toString();
	}

	/** Removes the table alias qualifier, e.g. "e.sal" with alias e gives "sal". */
	public static String doSplitcolNameDotALias(String column, String tableAlias) {
		if (column == null || tableAlias == null || tableAlias.trim().isEmpty()) {
			return column;
		}
		return column.replaceAll("(?i)(?<![\\w$#.\"])" + Pattern.quote(tableAlias.trim())
				+ "\\s*\\.\\s*(?=[\\w\"$#*])", "");
	}

	/**
	 * Select items of the first top-level SELECT. An expression without alias gets its
	 * generated name " columnaliasN" appended, matching doGetAliasList.
	 */
	public static List<String> doGetColumnNameList(String query) {
		String qry = query.trim();
		String masked = blankOut(qry, false);
		if (qry.startsWith("(") && closingBracket(masked, 0) == qry.length() - 1) {
			qry = qry.substring(1, qry.length() - 1);
		}
		masked = blankOut(qry, true);
		List<String> columns = new ArrayList<>(10);
		Matcher select = Pattern.compile("(?i)(?<![\\w$#])select(?![\\w$#])")
				.matcher(masked);
		if (!select.find()) {
			return columns;
		}
		Matcher from = FROM_PAT.matcher(masked);
		int end = from.find(select.end()) ? from.start() : qry.length();
		List<String> items = splitTopLevel(qry.substring(select.end(), end));
		for (int i = 0; i < items.size(); i++) {
			String col = items.get(i);
			if (!col.isEmpty() && doGetAlias(col) == null) {
				col = col + " columnalias" + (i + 1);
			}
			columns.add(col);
		}
		return columns;
	}

	/**
	 * The column for the recursive part of a CONNECT BY conversion: with a single table every
	 * column name in it is qualified with joinAlias; the alias, when the column ends with it, is
	 * kept after it.
	 */
	public static String doGetColumnNameWithAlias(String column, String alias, String joinAlias,
			boolean multiTblFlag) {
		String col = column.trim();
		String aliasPart = "";
		String aliasName = alias == null ? "" : alias.trim();
		if (!aliasName.isEmpty() && !aliasName.equalsIgnoreCase(col)
				&& col.matches("(?is).*\\s" + Pattern.quote(aliasName))) {
			aliasPart = " " + aliasName;
			col = col.substring(0, col.length() - aliasName.length()).trim();
		}
		if (!multiTblFlag) {
			String masked = blankOut(col, false);
			Matcher word = WORD_PAT.matcher(masked);
			StringBuilder sb = new StringBuilder();
			int prev = 0;
			while (word.find()) {
				String rest = masked.substring(word.end());
				if (!word.group(1).matches(NON_COLUMN_WORDS) && !rest.matches("(?s)\\s*[(.].*")) {
					sb.append(col, prev, word.start()).append(joinAlias).append(".");
					prev = word.start();
				}
			}
			col = sb.append(col.substring(prev)).toString();
		}
		return col + aliasPart;
	}

	/**
	 * The operand text without its trailing alias: "a + b total" with last operand " b total"
	 * gives "a + b".
	 */
	public static String doGetColumnValue(String columnValue, String lastOperand) {
		String[] words = lastOperand.trim().split("\\s+");
		String alias = words[words.length - 1];
		int aliasIndex = columnValue.lastIndexOf(alias);
		if (aliasIndex <= 0) {
			return columnValue.trim();
		}
		return columnValue.substring(0, aliasIndex).trim();
	}

	/** The comma-separated items inside the first bracket, e.g. the column list of an INSERT. */
	public static String[] doGetColArr(String text) {
		String masked = blankOut(text, false);
		int open = masked.indexOf('(');
		String inner = text;
		if (open >= 0) {
			int close = closingBracket(masked, open);
			inner = close < 0 ? text.substring(open + 1) : text.substring(open + 1, close);
		}
		return splitTopLevel(inner).toArray(new String[0]);
	}

	/**
	 * Name of the table a statement works on (after TABLE, INTO, UPDATE or FROM), spaces around
	 * dots removed; "" when there is none.
	 */
	public static String getTableName(String query) {
		Matcher matcher = TABLE_NAME_PAT.matcher(blankOut(query, false));
		if (matcher.find()) {
			return query.substring(matcher.start(1), matcher.end(1)).replaceAll("\\s*\\.\\s*", ".");
		}
		return "";
	}

	/**
	 * The FROM clause of the top-level query: the table list up to the next clause, e.g. "emp e"
	 * or "a x JOIN b y ON x.id = y.id"; "" without FROM.
	 */
	public static String doGetTableName(String query) {
		String masked = blankOut(query, true);
		Matcher from = FROM_PAT.matcher(masked);
		if (!from.find()) {
			return "";
		}
		Matcher end = FROM_END_PAT.matcher(masked);
		int endIndex = end.find(from.end()) ? end.start() : query.length();
		return query.substring(from.end(), endIndex).trim();
	}

	/** Key of a SET table: quotes removed, spaces around dots removed, upper case. */
	public static String doGetSetTableName(String tableName) {
		return tableName.replace("\"", "").replaceAll("\\s*\\.\\s*", ".").trim().toUpperCase(Locale.ROOT);
	}

	/** True when both names give the same SET table key. */
	public static boolean setTableContain(String setTable, String tableName) {
		return doGetSetTableName(setTable).equals(doGetSetTableName(tableName));
	}

	/** The text from the first match of the pattern to the end; "" without a match. */
	public static String doGetSpecficClause(String query, String pattern) {
		Matcher matcher = Pattern.compile(pattern).matcher(query);
		return matcher.find() ? query.substring(matcher.start()) : "";
	}

	/**
	 * For a top-level GROUP BY: {query, the GROUP BY clause text, its element list}; otherwise
	 * {query}.
	 */
	public static String[] getGroupByElements(String query) {
		String masked = blankOut(query, true);
		Matcher group = Pattern.compile("(?i)(?<![\\w$#])group\\s+by(?![\\w$#])")
				.matcher(masked);
		if (!group.find()) {
			return new String[] {query};
		}
		Matcher end = Pattern.compile("(?i)(?<![\\w$#])(?:having|qualify"
				+ "|order\\s+by|union|minus|intersect|except|limit)(?![\\w$#])|;").matcher(masked);
		int endIndex = end.find(group.end()) ? end.start() : query.length();
		return new String[] {query, query.substring(group.start(), endIndex),
				query.substring(group.end(), endIndex).trim()};
	}

	/** Columns of the top-level ORDER BY, without ASC/DESC/NULLS and positional numbers. */
	public static List<String> doGetOrderByClauseList(String query) {
		List<String> columns = new ArrayList<>(10);
		String masked = blankOut(query, true);
		Matcher order = Pattern.compile("(?i)(?<![\\w$#])order\\s+(?:siblings\\s+)?by(?![\\w$#])").matcher(masked);
		if (!order.find()) {
			return columns;
		}
		Matcher end = Pattern.compile("(?i)(?<![\\w$#])(?:limit|for\\s+update|union|minus|intersect|except)(?![\\w$#])|;|~#~")
				.matcher(masked);
		int endIndex = end.find(order.end()) ? end.start() : query.length();
		for (String col : splitTopLevel(query.substring(order.end(), endIndex))) {
			col = col.replaceAll("(?i)#S#\\d+#E#", " ")
					.replaceAll("(?i)(?:\\s+(?:ASC|DESC))?(?:\\s+NULLS\\s+(?:FIRST|LAST))?\\s*$", "").trim();
			if (!col.isEmpty() && !col.matches("\\d+")) {
				columns.add(col);
			}
		}
		return columns;
	}

	/** The column names used in a CASE expression, once each, without keywords and functions. */
	public static List<String> doGetVarsInCaseStmt(String caseStmt) {
		Set<String> vars = new LinkedHashSet<>();
		String masked = blankOut(caseStmt, false);
		Matcher matcher = Pattern
				.compile("(?<![\\w$#.])([A-Za-z_][\\w$#]*(?:\\.[A-Za-z_][\\w$#]*)*)(?![\\w$#.])").matcher(masked);
		while (matcher.find()) {
			String name = matcher.group(1);
			if (!name.matches(NON_COLUMN_WORDS) && !masked.substring(matcher.end()).matches("(?s)\\s*\\(.*")) {
				vars.add(name);
			}
		}
		return new ArrayList<>(vars);
	}

	/** Group 1 of every match, once each, as the alternation "(a|b)"; "()" without a match. */
	public static String getLvVariableList(String input, String pattern) {
		Set<String> vars = new LinkedHashSet<>();
		Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(input);
		while (matcher.find()) {
			vars.add(matcher.groupCount() > 0 ? matcher.group(1) : matcher.group());
		}
		return "(" + String.join("|", vars) + ")";
	}

	/**
	 * Every bracketed subquery "( select ... )", brackets included, outer ones before the ones
	 * nested in them.
	 */
	public static List<String> getSubQueryList(String input) {
		List<String> subQueries = new ArrayList<>(10);
		String masked = blankOut(input, false);
		Matcher matcher = Pattern.compile("(?i)\\(\\s*(?:#S#\\d+#E#\\s*)*select(?![\\w$#])").matcher(masked);
		while (matcher.find()) {
			int close = closingBracket(masked, matcher.start());
			if (close > 0) {
				subQueries.add(input.substring(matcher.start(), close + 1));
			}
		}
		return subQueries;
	}

	/**
	 * Splits a query at its top-level UNION [ALL], MINUS, INTERSECT and EXCEPT. Each part is put
	 * in unionMap under "#n#part" (n counts from start) with the operator that follows it as
	 * value ("" for the last). Returns whether the query had such an operator.
	 */
	public static boolean unionSplitter(String query, Map<String, String> unionMap, int start) {
		Matcher matcher = SET_OPERATOR_PAT.matcher(blankOut(query, true));
		int count = start;
		int prev = 0;
		boolean found = false;
		while (matcher.find()) {
			found = true;
			unionMap.put("#" + count++ + "#" + query.substring(prev, matcher.start()).trim(), matcher.group());
			prev = matcher.end();
		}
		if (found) {
			unionMap.put("#" + count + "#" + query.substring(prev).trim(), "");
		}
		return found;
	}

	/**
	 * Splits a query with the splitter pattern: each token of the replacement map gets the text
	 * of its group. When the finder does not match and keepWhole is set, outterquery is the whole
	 * query and innerquery is "".
	 */
	public static IReplacerMap doGetInrOutrQry(String query, IQuerySplitterPatternsBO splitterPattern,
			boolean keepWhole) {
		IReplacerMap splitMap = new ReplacerMap();
		Matcher matcher = null;
		if (splitterPattern.getFinderPattern() != null && !splitterPattern.getFinderPattern().isEmpty()) {
			matcher = Pattern.compile(splitterPattern.getFinderPattern(),
					Pattern.CASE_INSENSITIVE).matcher(query);
		}
		if (matcher != null && matcher.find() && splitterPattern.getReplacementMapAtt() != null) {
			for (Map.Entry<String, String> token : splitterPattern.getReplacementMapAtt().entrySet()) {
				String value = matcher.group(Integer.parseInt(token.getValue().trim()));
				splitMap.put(token.getKey(), value == null ? "" : value);
			}
		} else if (keepWhole) {
			splitMap.put("outterquery", query);
			splitMap.put("innerquery", "");
		}
		return splitMap;
	}

	/**
	 * The patterns for a query: all of them when the query matches keywordPattern, otherwise all
	 * but those whose name matches namePattern.
	 */
	public static List<IQueryPatternsBO> getMajorPatterns(List<IQueryPatternsBO> patterns, String query,
			String keywordPattern, String namePattern) {
		List<IQueryPatternsBO> major = new ArrayList<>(patterns.size());
		boolean keywordFound = Pattern.compile(keywordPattern, Pattern.CASE_INSENSITIVE).matcher(query).find();
		Pattern names = Pattern.compile(namePattern,
				Pattern.CASE_INSENSITIVE);
		for (IQueryPatternsBO pattern : patterns) {
			if (keywordFound || pattern.getName() == null || !names.matcher(pattern.getName()).find()) {
				major.add(pattern);
			}
		}
		return major;
	}

	/**
	 * End of an unbracketed query: ';', "~#~", WITH [NO] DATA, WITH READ ONLY, WITH CHECK OPTION,
	 * DISTRIBUTE ON or an unmatched ')' at its level.
	 */
	private static int endOfQuery(String blanked, int start) {
		int depth = 0;
		Matcher withData = WITH_DATA_PAT.matcher(blanked);
		for (int i = start; i < blanked.length(); i++) {
			char c = blanked.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (depth == 0) {
					return i;
				}
				depth--;
			} else if (depth == 0 && (c == ';' || blanked.startsWith("~#~", i)
					|| (Character.isWhitespace(c) && withData.region(i, blanked.length()).lookingAt()))) {
				return i;
			}
		}
		return blanked.length();
	}

	/**
	 * Cuts the queries out of a schema statement (the SELECT or WITH after AS, bracketed or up to
	 * the statement end). Each is put in queryMap under "##QUERY##n#", n counting from
	 * startCount, and the key takes its place in the returned text.
	 */
	public static String doGetSchemaQueries(String statement, Map<String, String> queryMap, int startCount) {
		String masked = blankOut(statement, false);
		Matcher matcher = SCHEMA_QUERY_PAT.matcher(masked);
		StringBuilder out = new StringBuilder();
		int count = startCount;
		int prev = 0;
		int from = 0;
		while (from < masked.length() && matcher.find(from)) {
			int queryStart = matcher.end();
			int queryEnd;
			if (matcher.group(1) != null) {
				int open = matcher.start(1);
				queryStart = open + 1;
				queryEnd = closingBracket(masked, open);
				if (queryEnd < 0) {
					queryEnd = masked.length();
				}
			} else {
				queryEnd = endOfQuery(masked, queryStart);
				while (queryEnd > queryStart && Character.isWhitespace(statement.charAt(queryEnd - 1))) {
					queryEnd--;
				}
			}
			String key = "##QUERY##" + count++ + "#";
			queryMap.put(key, statement.substring(queryStart, queryEnd).trim());
			out.append(statement, prev, queryStart).append(key);
			prev = queryEnd;
			from = Math.max(queryEnd, queryStart + 1);
		}
		return out.append(statement.substring(prev)).toString();
	}

	/**
	 * Converts each query cut out by doGetSchemaQueries with the given query service and returns
	 * the placeholders mapped to the converted queries. A ';' the service adds to a query that
	 * had none is dropped, since the statement around the placeholder keeps its own.
	 */
	public static Map<String, String> doMigrateSchemaQueries(String fileName, List<IQueryPatternsBO> queryPatterns,
			List<IQuerySplitterPatternsBO> splitterPatterns, Map<String, String> queryMap,
			IMigrationTaskService queryService) {
		Map<String, String> converted = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : queryMap.entrySet()) {
			String query = entry.getValue();
			String output = queryService.handleMigrationTask(query, fileName, queryPatterns, splitterPatterns);
			if (output == null) {
				output = query;
			}
			output = output.trim();
			if (!query.trim().endsWith(";") && output.endsWith(";")) {
				output = output.substring(0, output.length() - 1).trim();
			}
			converted.put(entry.getKey(), output);
		}
		return converted;
	}

	/**
	 * The text inside the first bracket pair, e.g. "UNIQUE (a, b)" gives "a, b"; the text itself
	 * when it has no bracket.
	 */
	public static String removeParenthesis(String text) {
		String masked = blankOut(text, false);
		int open = masked.indexOf('(');
		if (open < 0) {
			return text;
		}
		int close = closingBracket(masked, open);
		return close < 0 ? text.substring(open + 1) : text.substring(open + 1, close);
	}

	/** Opening minus closing brackets outside quotes; 0 when they balance. */
	public static int doChkBracketCnt(String text) {
		String masked = blankOut(text, false);
		int count = 0;
		for (int i = 0; i < masked.length(); i++) {
			if (masked.charAt(i) == '(') {
				count++;
			} else if (masked.charAt(i) == ')') {
				count--;
			}
		}
		return count;
	}

	/** Drops the brackets that have no partner, e.g. "(rank() over (order by a)" gives "rank() over (order by a)". */
	public static String doCorrectBrackets(String text) {
		String masked = blankOut(text, false);
		boolean[] drop = new boolean[text.length()];
		Deque<Integer> open = new ArrayDeque<>();
		for (int i = 0; i < masked.length(); i++) {
			if (masked.charAt(i) == '(') {
				open.push(i);
			} else if (masked.charAt(i) == ')') {
				if (open.isEmpty()) {
					drop[i] = true;
				} else {
					open.pop();
				}
			}
		}
		for (int index : open) {
			drop[index] = true;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			if (!drop[i]) {
				sb.append(text.charAt(i));
			}
		}
		return sb.toString().trim();
	}

	/** Puts a space between the ')' at closeIndex and an AS written right after it. */
	public static String doPutSpaceBeforeAs(int closeIndex, String input, int startIndex) {
		if (startIndex < 0 || startIndex > closeIndex || closeIndex + 1 >= input.length()) {
			return input;
		}
		String rest = input.substring(closeIndex + 1);
		if (rest.matches("(?is)as(?![\\w$#]).*")) {
			return input.substring(0, closeIndex + 1) + " " + rest;
		}
		return input;
	}

	/** Double-quotes (upper case) column names that are keywords in the target, e.g. t.limit. */
	public static String doPutQuoteOnKeyword(String input) {
		Matcher matcher = KEYWORD_COLUMN_PAT.matcher(blankOut(input, false));
		StringBuilder sb = new StringBuilder();
		int prev = 0;
		while (matcher.find()) {
			sb.append(input, prev, matcher.start()).append('"')
					.append(input.substring(matcher.start(), matcher.end()).toUpperCase(Locale.ROOT))
					.append('"');
			prev = matcher.end();
		}
		return sb.append(input.substring(prev)).toString();
	}

	/** TABLE(collection) in a FROM list becomes unnest(collection). */
	public static String doChangeTableToUnnest(String input) {
		return input.replaceAll("(?i)((?:(?<![\\w$#])from|,|(?<![\\w$#])join)\\s*(?:#S#\\d+#E#\\s*)*)table\\s*\\(",
				"$1unnest(");
	}

	/** CREATE BITMAP INDEX becomes CREATE INDEX. */
	public static String changeBitmapIndex(String input) {
		return input.replaceAll("(?i)(?<![\\w$#])(create\\s+)bitmap\\s+(index)(?![\\w$#])", "$1$2");
	}

	/** The date_trunc unit for a TRUNC format literal, or null for an unknown format. */
	private static String truncUnit(String format) {
		String fmt = format.replace("'", "").trim().toUpperCase(Locale.ROOT);
		if (fmt.matches("S?YYYY|YYY|YY|Y|S?YEAR")) {
			return "year";
		} else if (fmt.equals("Q")) {
			return "quarter";
		} else if (fmt.matches("MONTH|MON|MM|RM")) {
			return "month";
		} else if (fmt.matches("WW|IW|W|DAY|DY|D")) {
			return "week";
		} else if (fmt.matches("DDD|DD|J")) {
			return "day";
		} else if (fmt.matches("HH|HH12|HH24")) {
			return "hour";
		} else if (fmt.equals("MI")) {
			return "minute";
		}
		return null;
	}

	/**
	 * TRUNC of a date becomes date_trunc: TRUNC(d, 'MM') gives date_trunc('month', d), and
	 * TRUNC of a date expression without format truncates to the day. Numeric TRUNC stays.
	 */
	public static String doReplaceTrunc(String input) {
		String masked = blankOut(input, false);
		Matcher matcher = TRUNC_PAT.matcher(masked);
		StringBuilder sb = new StringBuilder();
		int prev = 0;
		int from = 0;
		while (matcher.find(from)) {
			from = matcher.end();
			int open = matcher.end() - 1;
			int close = closingBracket(masked, open);
			if (close < 0) {
				break;
			}
			List<String> args = splitTopLevel(input.substring(open + 1, close));
			String unit = null;
			if (args.size() == 2 && args.get(1).matches("'[^']*'")) {
				unit = truncUnit(args.get(1));
			} else if (args.size() == 1 && DATE_ARG_PAT.matcher(blankOut(args.get(0), false)).find()) {
				unit = "day";
			}
			if (unit != null && matcher.start() >= prev) {
				sb.append(input, prev, matcher.start()).append("date_trunc('").append(unit).append("', ")
						.append(args.get(0)).append(")");
				prev = close + 1;
				from = close + 1;
			}
		}
		return sb.append(input.substring(prev)).toString();
	}

	/** Comments out an exception block that handles an exception the target does not know. */
	public static String doReplaceUnsupportedException(String exceptionBlock) {
		if (UNSUPPORTED_EXCEPTION_PAT.matcher(blankOut(exceptionBlock, false)).find()) {
			return "/*" + exceptionBlock + "*/";
		}
		return exceptionBlock;
	}

	/**
	 * Each handler matched by the pattern (group 1 its statements, optional group 2 a comment
	 * marker) becomes a WHEN OTHERS handler that runs them only under the given condition and
	 * raises the error again otherwise.
	 */
	public static String doHandleDupValOnIndex(String exceptionBlock, String pattern, String condition) {
		Matcher matcher = Pattern.compile(pattern).matcher(exceptionBlock);
		StringBuilder sb = new StringBuilder();
		int prev = 0;
		while (matcher.find()) {
			sb.append(exceptionBlock, prev, matcher.start()).append("WHEN OTHERS THEN IF").append(condition)
					.append("THEN ").append(matcher.group(1).trim()).append(" ELSE RAISE; END IF; ");
			if (matcher.groupCount() > 1 && matcher.group(2) != null) {
				sb.append(matcher.group(2)).append(" ");
			}
			prev = matcher.end();
		}
		return sb.append(exceptionBlock.substring(prev)).toString();
	}

	/**
	 * Comments out each LOB storage clause found by the pattern, together with the AS part that
	 * follows STORE (segment name and bracketed parameters).
	 */
	public static String doCommentStoreClause(String input, String pattern) {
		String masked = blankOut(input, false);
		Matcher matcher = Pattern.compile(pattern).matcher(masked);
		StringBuilder sb = new StringBuilder();
		int prev = 0;
		while (matcher.find()) {
			int end = matcher.end();
			Matcher storeAs = STORE_AS_PAT.matcher(masked).region(end, masked.length());
			if (storeAs.lookingAt()) {
				end = storeAs.end();
				if (end < masked.length() && masked.charAt(end) == '(') {
					int close = closingBracket(masked, end);
					end = close < 0 ? end : close + 1;
				}
			}
			String clause = input.substring(matcher.start(), end);
			int trimmedEnd = matcher.start() + clause.replaceAll("\\s+$", "").length();
			sb.append(input, prev, matcher.start()).append("/*").append(input, matcher.start(), trimmedEnd)
					.append("*/");
			prev = trimmedEnd;
		}
		return sb.append(input.substring(prev)).toString();
	}
	// ---- SQL structure end ----
}
