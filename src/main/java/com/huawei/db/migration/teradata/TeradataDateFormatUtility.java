package com.huawei.db.migration.teradata;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Teradata date conversions: FORMAT phrases, "(type)" casts, the DATE keyword as the current
 * date, date subtraction with DSQL and the FROM of date functions.
 */
public class TeradataDateFormatUtility {

	/**
	 * "(DATE, FORMAT 'f')" or "(DATE FORMAT 'f')"; group 1 is the format literal.
	 */
	private static final Pattern DATE_FORMAT = Pattern.compile("(?i)^\\(\\s*date\\s*,?\\s*format\\s*('[^']*')\\s*\\)");

	/**
	 * "(FORMAT 'f')", optionally with a character type before it; group 1 is the format literal.
	 */
	private static final Pattern CHAR_FORMAT = Pattern.compile("(?i)^\\(\\s*(?:(?:var)?char\\s*(?:\\(\\s*\\d+\\s*\\))?\\s*,\\s*)?"
			+ "format\\s*('[^']*')\\s*\\)(?:\\s*\\(\\s*(?:var)?char\\s*(?:\\(\\s*\\d+\\s*\\))?\\s*\\))?");

	/**
	 * Group 1 is the operand (literal, or a qualified name not starting with $) and group 2 the
	 * type of a Teradata "operand (type)" cast.
	 */
	private static final Pattern TYPE_CAST = Pattern.compile("(?i)('[^'$]*'|(?<![\\w$.{}])[a-z_]\\w*(?:\\.\\w+)*)\\s*"
			+ "\\(\\s*((?:date|time|timestamp)(?:\\s*\\(\\s*\\d\\s*\\))?|integer|int|bigint|smallint|byteint|"
			+ "(?:var)?char\\s*\\(\\s*\\d+\\s*\\)|decimal\\s*\\(\\s*\\d+\\s*(?:,\\s*\\d+\\s*)?\\))\\s*\\)");

	/**
	 * As TYPE_CAST for a DSQL operand: $name, ${name}, or a literal holding one.
	 */
	private static final Pattern DOLLAR_CAST = Pattern.compile("(?i)('[^']*\\$[^']*'|\\$\\{\\s*\\w+\\s*\\}|\\$\\w+)\\s*"
			+ "\\(\\s*((?:date|time|timestamp)(?:\\s*\\(\\s*\\d\\s*\\))?|integer|int|bigint|smallint)\\s*\\)");

	/**
	 * Words that cannot be the operand of a "(type)" cast.
	 */
	private static final Pattern NOT_OPERAND = Pattern.compile("(?i)in|as|values|index|and|or|not|exists|"
			+ "select|where|from|on|returns|table|view|cast|period");

	/**
	 * Words and signs after which a bare DATE or TIME is a value, not a type.
	 */
	private static final Pattern VALUE_CONTEXT = Pattern.compile("(?is).*(?:(?<!\\w)(?:select|sel|where|and|or|"
			+ "then|else|when|between|default|set|return|values)|[,=<>+\\-(])\\s*$");

	private static final Pattern DATE_SUB_NUM = Pattern.compile("(?i)(?<!\\w)CURRENT_DATE\\s*-\\s*(\\d+)(?![\\w.])");

	private static final Pattern DATE_SUB_VAR = Pattern.compile("(?i)(?<!\\w)CURRENT_DATE\\s*-\\s*(?:\\(\\s*"
			+ "((?:\\$\\s*\\{\\s*\\w+\\s*\\})|[a-z_]\\w*)\\s*\\)|((?:\\$\\s*\\{\\s*\\w+\\s*\\})|[a-z_]\\w*))(?![\\w.(])");

	private static final Pattern EXTRACT_FROM = Pattern.compile("(?i)((?<!\\w)extract\\s*\\(\\s*\\w+\\s+)from(?!\\w)");

	private static final Pattern SUBSTR_FROM = Pattern.compile("(?i)(?<!\\w)(?:substring|substr|trim)\\s*\\(");

	/**
	 * "query" or "schema": in a schema statement a bare "(FORMAT 'f')" is a column attribute and
	 * stays.
	 */
	private final String mode;

	public TeradataDateFormatUtility() {
		this("query");
	}

	public TeradataDateFormatUtility(String mode) {
		this.mode = mode;
	}

	/**
	 * "x (DATE, FORMAT 'f')" becomes "TO_DATE(x, 'f')" and, in queries, "x (FORMAT 'f')" becomes
	 * "TO_CHAR(x, 'f')". The operand is the word, literal or call right before the bracket.
	 */
	public String changeDateFormatFns(String input) {
		StringBuilder out = new StringBuilder(input.length());
		int last = 0;
		int idx = input.indexOf('(');
		while (idx >= 0) {
			String rest = input.substring(idx);
			Matcher dateMatcher = DATE_FORMAT.matcher(rest);
			Matcher charMatcher = CHAR_FORMAT.matcher(rest);
			String fn = null;
			Matcher found = null;
			if (dateMatcher.find()) {
				fn = "TO_DATE";
				found = dateMatcher;
			} else if (!"schema".equalsIgnoreCase(mode) && charMatcher.find()) {
				fn = "TO_CHAR";
				found = charMatcher;
			}
			String operand = fn == null ? "" : operandBefore(input.substring(last, idx));
			if (!operand.isEmpty()) {
				String head = input.substring(last, idx);
				int opStart = head.lastIndexOf(operand);
				out.append(head, 0, opStart).append(fn).append('(').append(operand).append(", ")
						.append(toGaussFormat(found.group(1))).append(')');
				last = idx + found.end();
				idx = input.indexOf('(', last);
			} else {
				idx = input.indexOf('(', idx + 1);
			}
		}
		out.append(input.substring(last));
		return out.toString();
	}

	/**
	 * "x (DATE)", "'2020-01-01' (DATE)" and the like become "CAST(x AS DATE)".
	 */
	public String dateTypeCasting(String input) {
		return replaceCast(input, TYPE_CAST);
	}

	/**
	 * As dateTypeCasting for DSQL operands: "'${D}' (DATE)" becomes "CAST('${D}' AS DATE)".
	 */
	public String dateTypeCastDollar(String input) {
		return replaceCast(input, DOLLAR_CAST);
	}

	/**
	 * DATE used as a value, such as "SELECT DATE" or "d = DATE - 1", becomes CURRENT_DATE.
	 */
	public String doUserEnvironmentDate(String input) {
		return replaceValueKeyword(input, "DATE", "CURRENT_DATE");
	}

	/**
	 * With DSQL, "CURRENT_DATE - 7" becomes "CURRENT_DATE - INTERVAL '7 DAY'" and "CURRENT_DATE -
	 * n" becomes "CURRENT_DATE - CAST(n || ' DAY' AS INTERVAL)".
	 */
	public static String doDateSubtractionForDlsql(String input) {
		String output = DATE_SUB_NUM.matcher(input).replaceAll("CURRENT_DATE - INTERVAL '$1 DAY'");
		Matcher matcher = DATE_SUB_VAR.matcher(output);
		StringBuffer sb = new StringBuffer(output.length());
		while (matcher.find()) {
			String var = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			String replacement = var.equalsIgnoreCase("INTERVAL") ? matcher.group()
					: "CURRENT_DATE - CAST(" + var + " || ' DAY' AS INTERVAL)";
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Hides the FROM inside EXTRACT, SUBSTRING and TRIM calls, so that only the FROM of the
	 * statement is seen as one. The bulk handler puts them back at its end.
	 */
	public String getFrom(String input) {
		String output = EXTRACT_FROM.matcher(input).replaceAll("$1~DT~SB~PTRN~");
		StringBuilder out = new StringBuilder(output.length());
		Matcher matcher = SUBSTR_FROM.matcher(output);
		int last = 0;
		while (matcher.find(last)) {
			int close = TeradataUtility.closingBracket(output, matcher.end() - 1);
			if (close < 0) {
				break;
			}
			out.append(output, last, matcher.end()).append(output.substring(matcher.end(), close)
					.replaceAll("(?i)(?<!\\w)from(?!\\w)", "~FRM~SB~PTRN~"));
			last = close;
		}
		out.append(output.substring(last));
		return out.toString();
	}

	private String replaceCast(String input, Pattern castPattern) {
		Matcher matcher = castPattern.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while (matcher.find()) {
			String operand = matcher.group(1);
			String replacement = NOT_OPERAND.matcher(operand).matches() ? matcher.group()
					: "CAST(" + operand + " AS " + matcher.group(2).replaceAll("\\s+", "").toUpperCase(Locale.ROOT) + ")";
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Replaces the keyword where it stands for a value: after a word or sign of VALUE_CONTEXT and
	 * not followed by a literal, a bracket or a word. Text in quotes is left alone.
	 */
	static String replaceValueKeyword(String input, String keyword, String replacement) {
		Matcher matcher = Pattern.compile("(?i)(?<![\\w$.])" + keyword + "(?![\\w$])").matcher(input);
		StringBuilder out = new StringBuilder(input.length());
		int last = 0;
		while (matcher.find()) {
			String before = input.substring(0, matcher.start());
			String after = input.substring(matcher.end()).trim();
			boolean inQuote = before.chars().filter(c -> c == '\'').count() % 2 == 1;
			boolean typeUse = after.startsWith("'") || after.startsWith("(") || after.matches("(?is)^(?:,\\s*)?(?:format|zone)(?!\\w).*")
					|| before.trim().endsWith("(") && after.startsWith(")");
			if (!inQuote && !typeUse && VALUE_CONTEXT.matcher(before).matches()) {
				out.append(input, last, matcher.start()).append(replacement);
				last = matcher.end();
			}
		}
		out.append(input.substring(last));
		return out.toString();
	}

	/**
	 * The word, quoted literal or call that ends the text; "" when there is none.
	 */
	private static String operandBefore(String head) {
		String text = head.replaceAll("\\s+$", "");
		if (text.endsWith("'")) {
			int open = text.lastIndexOf('\'', text.length() - 2);
			return open < 0 ? "" : text.substring(open);
		}
		if (text.isEmpty() || !(text.endsWith(")") || Character.isLetterOrDigit(text.charAt(text.length() - 1))
				|| text.endsWith("_") || text.endsWith("}"))) {
			return "";
		}
		String operand = new FindFormatUtility().doFindFormatFunction(text);
		return NOT_OPERAND.matcher(operand).matches() ? "" : operand;
	}

	/**
	 * Teradata format letters that differ: MMMM month name, MMM short month, E4 day name, E3 short
	 * day.
	 */
	private static String toGaussFormat(String format) {
		return format.replace("MMMM", "Month").replace("MMM", "Mon").replace("E4", "Day").replace("E3", "Dy");
	}


}
