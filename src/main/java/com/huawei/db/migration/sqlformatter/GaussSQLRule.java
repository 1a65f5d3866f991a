package com.huawei.db.migration.sqlformatter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Layout rules of the formatter: the indent unit, the keyword case and the function names (a "("
 * after a function name opens no new line). Also holds the keywords the parser marks as type 2.
 */
public class GaussSQLRule {

	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("ALL", "ALTER", "AND", "AS", "ASC",
			"BEGIN", "BETWEEN", "BODY", "BY", "CASE", "CLOSE", "COMMENT", "COMMIT", "CONSTRAINT", "CREATE", "CROSS",
			"CURSOR", "DECLARE", "DEFAULT", "DEFINE", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "ELSIF", "END",
			"EXCEPT", "EXCEPTION", "EXECUTE", "EXISTS", "EXIT", "FETCH", "FOR", "FOREIGN", "FROM", "FULL", "FUNCTION",
			"GRANT", "GROUP", "HAVING", "IF", "IN", "INDEX", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN",
			"KEY", "LEFT", "LIKE", "LOOP", "MERGE", "MINUS", "NOT", "NULL", "ON", "OPEN", "OR", "ORDER", "OUTER",
			"PACKAGE", "PRIMARY", "PROCEDURE", "RAISE", "REFERENCES", "REPLACE", "RETURN", "RETURNS", "RIGHT",
			"ROLLBACK", "SELECT", "SET", "SPOOL", "TABLE", "THEN", "TRIGGER", "TRUNCATE", "UNION", "UNIQUE", "UPDATE",
			"USING", "VALUES", "VIEW", "WHEN", "WHERE", "WHILE", "WITH"));

	/**
	 * Appended once per indent level after each inserted line break.
	 */
	String indentString = "    ";

	private int keywordCase;

	private final Set<String> functionNames = new HashSet<>();

	/**
	 * 1 upper-cases keywords, 2 lower-cases them, anything else keeps them as written.
	 */
	public int getDefaultCase() {
		return keywordCase;
	}

	public void setKeywordCase(int keywordCase) {
		this.keywordCase = keywordCase;
	}

	public void setFunctionNames(String[] names) {
		functionNames.clear();
		for (String name : names) {
			functionNames.add(name.toUpperCase(Locale.ROOT));
		}
	}

	public boolean isFunction(String name) {
		return name != null && functionNames.contains(name.toUpperCase(Locale.ROOT));
	}

	static boolean isKeyword(String word) {
		return KEYWORDS.contains(word.toUpperCase(Locale.ROOT));
	}
}
