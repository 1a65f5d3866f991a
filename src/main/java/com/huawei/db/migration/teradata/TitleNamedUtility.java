package com.huawei.db.migration.teradata;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the Teradata column attributes NAMED and TITLE of a select list. "(NAMED x)" becomes
 * "AS x"; a TITLE after an alias is dropped, except in a QUALIFY query, where a one-word title is
 * kept as a quoted name behind a ~REM~OVE~ marker for TeradataMapHelper and the thread is listed
 * in LIST_THREAD.
 */
public class TitleNamedUtility {

	/**
	 * Ids of the threads whose current query had its titles marked; TeradataMapHelper removes its
	 * own id when it reads the flag.
	 */
	public static final Set<Integer> LIST_THREAD = ConcurrentHashMap.newKeySet();

	/**
	 * Group 1 is the name of "(NAMED name)".
	 */
	private static final Pattern NAMED_PAT = Pattern.compile("(?i)\\s*\\(\\s*named\\s+(\"[^\"]*\"|##QUOTE##\\d+#|\\w+)\\s*\\)");

	/**
	 * Group 1 is "AS alias" (absent for a bare title) and group 2 the title, a ##QUOTE##n#
	 * placeholder of a literal.
	 */
	private static final Pattern TITLE_PAT = Pattern.compile(
			"(?i)((?<!\\w)as\\s+(?:\"[^\"]*\"|\\w+))?\\s*\\(\\s*title\\s+(##QUOTE##\\d+#)\\s*\\)");

	private static final Pattern QUALIFY_PAT = Pattern.compile("(?i)(?<!\\w)qualify(?!\\w)");

	/**
	 * Rewrites NAMED and TITLE. A bare title (no alias before it) becomes the alias, written as a
	 * double-quoted name made from the literal in quoteMap.
	 * @param input query with its literals masked as ##QUOTE##n#
	 * @param quoteMap the masked literals
	 * @return the rewritten query
	 */
	public String doChangeNamedAlias(String input, Map<String, String> quoteMap) {
		String output = NAMED_PAT.matcher(input).replaceAll(" AS $1");
		boolean hasQualify = QUALIFY_PAT.matcher(output).find();
		Matcher matcher = TITLE_PAT.matcher(output);
		StringBuffer sb = new StringBuffer(output.length());
		boolean marked = false;
		while (matcher.find()) {
			String alias = matcher.group(1);
			String replacement;
			if (alias == null) {
				replacement = " AS " + titleAsName(quoteMap.get(matcher.group(2)));
			} else if (hasQualify && titleAsName(quoteMap.get(matcher.group(2))).matches("\"\\w*\"")) {
				replacement = alias + " ~REM~OVE~ " + titleAsName(quoteMap.get(matcher.group(2)));
				marked = true;
			} else {
				replacement = alias;
			}
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		if (marked) {
			LIST_THREAD.add((int) Thread.currentThread().getId());
		}
		return sb.toString();
	}

	private static String titleAsName(String literal) {
		String text = literal == null ? "" : literal.trim();
		if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
			text = text.substring(1, text.length() - 1);
		}
		return "\"" + text.replace("''", "'").replace("\"", "") + "\"";
	}

}
