package com.huawei.db.migration.sqlformatter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits SQL text into formatter tokens: whitespace runs (0), symbols (1), keywords (2), words
 * (3: identifiers with their dots, ${X} variables and %attributes, numbers, '..', ".." and
 * $tag$..$tag$ quoted text) and comments (5). A "--" comment keeps its line break, so text after
 * it never joins the comment.
 */
public class GaussSQLParser {

	static final int WHITESPACE = 0;
	static final int SYMBOL = 1;
	static final int KEYWORD = 2;
	static final int WORD = 3;
	static final int COMMENT = 5;

	private static final Pattern DOLLAR_TAG = Pattern.compile("\\$[A-Za-z_]*\\$");

	private static final String[] MULTI_SYMBOLS = {"<>", "!=", "||", "<<", ">>", "::"};

	public List<IGaussAbstractToken> parseSQL(String sql) {
		List<IGaussAbstractToken> tokens = new ArrayList<>();
		int len = sql.length();
		int pos = 0;
		while (pos < len) {
			char ch = sql.charAt(pos);
			int end;
			int type;
			if (Character.isWhitespace(ch)) {
				end = pos + 1;
				while (end < len && Character.isWhitespace(sql.charAt(end))) {
					end++;
				}
				type = WHITESPACE;
			} else if (sql.startsWith("--", pos)) {
				end = sql.indexOf('\n', pos);
				end = end < 0 ? len : end + 1;
				type = COMMENT;
			} else if (sql.startsWith("/*", pos)) {
				end = sql.indexOf("*/", pos + 2);
				end = end < 0 ? len : end + 2;
				type = COMMENT;
			} else if (ch == '\'' || ch == '"') {
				end = closeQuote(sql, pos + 1, ch);
				type = WORD;
			} else if (ch == '$' && closeDollarQuote(sql, pos) > 0) {
				end = closeDollarQuote(sql, pos);
				type = WORD;
			} else if (isWordChar(ch)) {
				end = pos;
				while (end < len && (isWordChar(sql.charAt(end)) || isAttribute(sql, end))) {
					int brace = sql.startsWith("${", end) ? sql.indexOf('}', end) : -1;
					end = brace > 0 ? brace + 1 : end + 1;
				}
				String word = sql.substring(pos, end);
				if (end < len && sql.charAt(end) == '\'' && word.equalsIgnoreCase("N")) {
					end = closeQuote(sql, end + 1, '\'');
				} else if (end + 1 < len && sql.charAt(end) == '\'' && word.equalsIgnoreCase("Q")) {
					end = closeQQuote(sql, end);
				}
				type = end == pos + word.length() && GaussSQLRule.isKeyword(word) ? KEYWORD : WORD;
			} else {
				end = pos + 1;
				for (String symbol : MULTI_SYMBOLS) {
					if (sql.startsWith(symbol, pos)) {
						end = pos + symbol.length();
					}
				}
				type = SYMBOL;
			}
			tokens.add(new GaussSQLToken(type, sql.substring(pos, end)));
			pos = end;
		}
		return tokens;
	}

	private static boolean isWordChar(char ch) {
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#' || ch == '.';
	}

	/**
	 * A "%" joining a word to the attribute after it, as in SQL%ROWCOUNT or t.c%TYPE.
	 */
	private static boolean isAttribute(String sql, int pos) {
		return sql.charAt(pos) == '%' && pos + 1 < sql.length() && Character.isLetter(sql.charAt(pos + 1));
	}

	/**
	 * Offset after the closing quote; a doubled quote stays inside the text.
	 */
	public static int closeQuote(String sql, int from, char quote) {
		int idx = sql.indexOf(quote, from);
		while (idx >= 0 && idx + 1 < sql.length() && sql.charAt(idx + 1) == quote) {
			idx = sql.indexOf(quote, idx + 2);
		}
		return idx < 0 ? sql.length() : idx + 1;
	}

	/**
	 * Offset after the closing $tag$ of a dollar-quoted text starting at pos, or -1 if none starts
	 * there.
	 */
	public static int closeDollarQuote(String sql, int pos) {
		Matcher tag = DOLLAR_TAG.matcher(sql).region(pos, sql.length());
		if (!tag.lookingAt()) {
			return -1;
		}
		int end = sql.indexOf(tag.group(), tag.end());
		return end < 0 ? sql.length() : end + tag.group().length();
	}

	/**
	 * Oracle q'[..]': the text ends at the closing delimiter followed by a quote.
	 */
	public static int closeQQuote(String sql, int quotePos) {
		char open = sql.charAt(quotePos + 1);
		int idx = "([{<".indexOf(open);
		char close = idx < 0 ? open : ")]}>".charAt(idx);
		int end = sql.indexOf(close + "'", quotePos + 2);
		return end < 0 ? sql.length() : end + 2;
	}
}
