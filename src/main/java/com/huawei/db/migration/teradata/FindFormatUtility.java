package com.huawei.db.migration.teradata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the function call that ends a text, for the "f(x)(DATE)" cast of the keyword replacer.
 */
public class FindFormatUtility {

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("SELECT", "AND", "OR", "NOT",
			"WHERE", "ON", "WHEN", "THEN", "ELSE", "IN", "AS", "BY", "FROM", "HAVING", "CASE", "RETURN", "EXISTS",
			"VALUES", "SET", "DISTINCT", "BETWEEN", "LIKE", "IS", "ALL", "ANY", "SOME", "UNION", "JOIN", "USING"));

	/**
	 * Returns the call at the end of the text, name included: "select a, trim(b)" gives
	 * "trim(b)". Without a closing bracket at the end the last word is returned.
	 */
	public String doFindFormatFunction(String input) {
		String text = input.trim();
		int end = text.length();
		int start = end;
		int bracket = -1;
		if (text.endsWith(")")) {
			int depth = 0;
			boolean quote = false;
			for (int i = end - 1; i >= 0; i--) {
				char c = text.charAt(i);
				if (c == '\'') {
					quote = !quote;
				} else if (!quote && c == ')') {
					depth++;
				} else if (!quote && c == '(' && --depth == 0) {
					start = i;
					break;
				}
			}
			if (depth != 0) {
				return text;
			}
			bracket = start;
			// The name may be separated from its bracket by spaces.
			while (start > 0 && Character.isWhitespace(text.charAt(start - 1))) {
				start--;
			}
		}
		while (start > 0 && isNameChar(text.charAt(start - 1))) {
			start--;
		}
		if (bracket >= 0 && start < bracket && isKeyword(text.substring(start, bracket).trim())) {
			start = bracket;
		}
		return text.substring(start, end);
	}

	private static boolean isKeyword(String word) {
		return KEYWORDS.contains(word.toUpperCase(Locale.ROOT));
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
	}

}
