package com.huawei.db.migration.teradata;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the Teradata column attributes NAMED and TITLE of a select list. "(NAMED x)" becomes
 * "AS x"; a TITLE after an alias is dropped and a TITLE without one becomes the alias.
 */
public class TitleNamedUtility {

	/**
	 * Ids of the threads whose current query keeps its titles behind ~REM~OVE~ markers;
	 * TeradataMapHelper removes its own id when it reads the flag. The titles are not marked here
	 * (a marked title gave an invalid outer select for QUALIFY), so the set stays empty.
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

	/**
	 * Rewrites NAMED and TITLE. A bare title (no alias before it) becomes the alias, written as a
	 * double-quoted name made from the literal in quoteMap.
	 * @param input query with its literals masked as ##QUOTE##n#
	 * @param quoteMap the masked literals
	 * @return the rewritten query
	 */
	public String doChangeNamedAlias(String input, Map<String, String> quoteMap) {
		String output = NAMED_PAT.matcher(input).replaceAll(" AS $1");
		Matcher matcher = TITLE_PAT.matcher(output);
		StringBuffer sb = new StringBuffer(output.length());
		while (matcher.find()) {
			String alias = matcher.group(1);
			String replacement = alias != null ? alias : " AS " + titleAsName(quoteMap.get(matcher.group(2)));
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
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
