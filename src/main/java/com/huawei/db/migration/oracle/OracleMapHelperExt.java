package com.huawei.db.migration.oracle;

import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Multi-table INSERT mapper steps and schema keyword rewrites. insertAllFn and insertFirstFn read
 * the tokens intoclause (everything between INSERT ALL/FIRST and the source query: the INTO
 * clauses, with WHEN ... THEN and ELSE) and selectquery (the source query, ';' allowed), and write
 * insertstmts (one INSERT ... SELECT per INTO clause). doChangeGlobalTmpTbl reads the feature key
 * globalTempTable (GLOBAL keeps global temporary tables, anything else makes them LOCAL).
 */
public class OracleMapHelperExt {

	private static final Logger logger = LogManager.getLogger(OracleMapHelperExt.class);

	private static final Pattern INSERT_KEYWORDS = Pattern.compile("(?i)(?<![\\w$#])(WHEN|THEN|ELSE|INTO)(?![\\w$#])");

	private static final Pattern INTO_TARGET = Pattern.compile(
			"(?is)^\\s*((?:\"?[\\w$#]+\"?\\.)?\"?[\\w$#]+\"?)(?:\\s+(?!VALUES(?![\\w$#]))(?:\"[^\"]+\"|[\\w$#]+))?\\s*(.*)$");

	private static final Pattern GLOBAL_TEMP = Pattern.compile(
			"(?i)(?<!\\w)(CREATE\\s+)GLOBAL\\s+TEMPORARY(\\s+TABLE\\s+)(?:(\"?[\\w$#]+\"?)\\.)?(\"?[\\w$#]+\"?)");

	private static final Pattern FOREIGN_KEY_STMT = Pattern.compile(
			"(?is)^(\\s*(?:#S#\\d+#E#\\s*)*)(ALTER\\s+TABLE\\s.*?(?<!\\w)FOREIGN\\s+KEY(?!\\w).*?)(;?\\s*)$");

	private static final String FK_TAIL = "\\s*REFERENCES\\s+(?:\"?[\\w$#]+\"?\\.)?\"?[\\w$#]+\"?\\s*(?:\\([^()]*\\))?"
			+ "(?:\\s*ON\\s+DELETE\\s+(?:CASCADE|SET\\s+NULL))?"
			+ "(?:\\s*(?:ENABLE|DISABLE|VALIDATE|NOVALIDATE|RELY|NORELY|(?:NOT\\s+)?DEFERRABLE|INITIALLY\\s+\\w+)(?!\\w))*";

	private static final Pattern FOREIGN_KEY_CONS = Pattern.compile("(?i),\\s*(?:CONSTRAINT\\s+\"?[\\w$#]+\"?\\s+)?"
			+ "FOREIGN\\s+KEY\\s*\\([^()]*\\)" + FK_TAIL);

	private static final Pattern INLINE_REFERENCES = Pattern.compile("(?i)(?<![\\w*])(?:CONSTRAINT\\s+\"?[\\w$#]+\"?\\s+)?"
			+ "(?=REFERENCES(?!\\w))" + FK_TAIL);

	/** One INTO clause with the condition that guards it (null: none). */
	private static final class IntoClause {
		private final String condition;
		private final String text;

		private IntoClause(String condition, String text) {
			this.condition = condition;
			this.text = text;
		}
	}

	/** INSERT ALL: every INTO clause whose own WHEN holds (or that has none) gets the row. */
	public boolean insertAllFn(IReplacerMap parserMap) {
		return splitInsert(parserMap, false);
	}

	/** INSERT FIRST: a row goes only to the INTO clauses of the first WHEN that holds. */
	public boolean insertFirstFn(IReplacerMap parserMap) {
		return splitInsert(parserMap, true);
	}

	/**
	 * Each INTO becomes "INSERT INTO t (cols) SELECT values FROM (source) MIG_INS_SRC WHERE ...;".
	 * A FIRST clause adds "(earlier) IS NOT TRUE" for each earlier WHEN; ELSE takes rows no WHEN
	 * matched.
	 */
	private boolean splitInsert(IReplacerMap parserMap, boolean first) {
		String intoClause = parserMap.get("intoclause");
		String select = parserMap.get("selectquery");
		if (intoClause == null || select == null || select.trim().isEmpty()) {
			return false;
		}
		String source = select.trim();
		boolean semicolon = source.endsWith(";");
		source = semicolon ? source.substring(0, source.length() - 1).trim() : source;
		List<IntoClause> clauses = parseIntoClauses(intoClause);
		if (clauses.isEmpty()) {
			logger.debug("No INTO clause found in {}", intoClause);
			return false;
		}
		List<String> conditions = new ArrayList<>();
		for (IntoClause clause : clauses) {
			if (clause.condition != null && !"ELSE".equals(clause.condition) && !conditions.contains(clause.condition)) {
				conditions.add(clause.condition);
			}
		}
		StringBuilder out = new StringBuilder();
		for (IntoClause clause : clauses) {
			Matcher target = INTO_TARGET.matcher(clause.text);
			if (!target.find()) {
				return false;
			}
			String rest = target.group(2).trim();
			String columns = "";
			if (rest.startsWith("(")) {
				int close = OracleUtility.closeIdx(rest, 0);
				if (close < 0) {
					return false;
				}
				columns = " " + rest.substring(0, close + 1);
				rest = rest.substring(close + 1).trim();
			}
			String values = "*";
			Matcher valuesMatcher = Pattern.compile("(?i)^VALUES\\s*\\(").matcher(rest);
			if (valuesMatcher.find()) {
				int close = OracleUtility.closeIdx(rest, valuesMatcher.end() - 1);
				if (close < 0) {
					return false;
				}
				values = rest.substring(valuesMatcher.end(), close).trim();
			} else if (!rest.isEmpty()) {
				return false;
			}
			out.append(out.length() == 0 ? "" : " ").append("INSERT INTO ").append(target.group(1)).append(columns)
					.append(" SELECT ").append(values).append(" FROM (").append(source).append(") MIG_INS_SRC");
			String where = getWhere(clause.condition, conditions, first);
			if (!where.isEmpty()) {
				out.append(" WHERE ").append(where);
			}
			out.append(';');
		}
		if (!semicolon) {
			out.setLength(out.length() - 1);
		}
		parserMap.put("insertstmts", out.toString());
		return true;
	}

	private static String getWhere(String condition, List<String> conditions, boolean first) {
		List<String> parts = new ArrayList<>();
		boolean isElse = "ELSE".equals(condition);
		if (condition != null && !isElse) {
			parts.add("(" + condition + ")");
		}
		if (isElse || first && condition != null) {
			for (String earlier : conditions) {
				if (earlier.equals(condition)) {
					break;
				}
				parts.add("(" + earlier + ") IS NOT TRUE");
			}
		}
		return String.join(" AND ", parts);
	}

	/** Splits at the top-level WHEN, THEN, ELSE and INTO keywords. */
	private static List<IntoClause> parseIntoClauses(String text) {
		List<int[]> keywords = new ArrayList<>();
		Matcher matcher = INSERT_KEYWORDS.matcher(text);
		while (matcher.find()) {
			if (isTopLevel(text, matcher.start())) {
				keywords.add(new int[] {matcher.start(), matcher.end()});
			}
		}
		List<IntoClause> clauses = new ArrayList<>();
		String condition = null;
		for (int i = 0; i < keywords.size(); i++) {
			int[] keyword = keywords.get(i);
			String word = text.substring(keyword[0], keyword[1]).toUpperCase();
			int end = i + 1 < keywords.size() ? keywords.get(i + 1)[0] : text.length();
			String body = text.substring(keyword[1], end).trim();
			if ("WHEN".equals(word)) {
				condition = body;
			} else if ("ELSE".equals(word)) {
				condition = "ELSE";
			} else if ("INTO".equals(word)) {
				clauses.add(new IntoClause(condition, body));
			}
		}
		return clauses;
	}

	private static boolean isTopLevel(String text, int idx) {
		return QueryConversionUtility.doChkBracketCnt(text.substring(0, idx)) == 0
				&& !OracleUtility.insideQuote(text, idx);
	}

	/**
	 * CREATE GLOBAL TEMPORARY TABLE becomes LOCAL TEMPORARY (unless globalTempTable is GLOBAL). A
	 * local temporary table cannot carry a schema, so s.t becomes t, and s.t -> t is recorded in
	 * the global temp map that later statements are rewritten with.
	 */
	public static String doChangeGlobalTmpTbl(String input) {
		Matcher matcher = GLOBAL_TEMP.matcher(input);
		if (!matcher.find()) {
			return input;
		}
		String scope = FeatureLoader.getStringProperty("globalTempTable");
		boolean global = "GLOBAL".equalsIgnoreCase(scope == null ? "" : scope.trim());
		String table = matcher.group(4);
		String name = table;
		if (!global && matcher.group(3) != null) {
			OracleMigrationService.addGlobalTempMap(matcher.group(3) + "." + table, table);
		} else if (matcher.group(3) != null) {
			name = matcher.group(3) + "." + table;
		}
		return input.substring(0, matcher.start()) + matcher.group(1) + (global ? "GLOBAL" : "LOCAL") + " TEMPORARY"
				+ matcher.group(2) + name + input.substring(matcher.end());
	}

	/**
	 * Foreign keys are commented: an ALTER TABLE adding one as a whole, table constraints with
	 * their comma, and inline REFERENCES clauses.
	 */
	public static String doCommentForeignKey(String input) {
		Matcher stmt = FOREIGN_KEY_STMT.matcher(input);
		if (stmt.find() && stmt.group(2).matches("(?is)ALTER\\s+TABLE\\s.*?(?<!\\w)ADD(?!\\w).*")) {
			return OracleUtility.comment(input, stmt.start(2), stmt.end(2));
		}
		String output = FOREIGN_KEY_CONS.matcher(input).replaceAll("/*$0*/");
		Matcher matcher = INLINE_REFERENCES.matcher(output);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			boolean commented = output.lastIndexOf("/*", matcher.start()) > output.lastIndexOf("*/", matcher.start());
			matcher.appendReplacement(sb, commented ? "$0" : "/*$0*/");
		}
		return matcher.appendTail(sb).toString();
	}

	/** RESULT_CACHE, with its (MODE ...) and RELIES_ON (...) parts, is removed. */
	public static String doRmvResultCache(String input) {
		return input.replaceAll("(?i)(?<![\\w*])RESULT_CACHE(?:\\s*\\(\\s*MODE\\s+\\w+\\s*\\))?"
				+ "(?:\\s*RELIES_ON\\s*\\([^)]*\\))?", " ");
	}

	/**
	 * GaussDB T keeps NOLOGGING. Otherwise CREATE TABLE ... NOLOGGING becomes CREATE UNLOGGED
	 * TABLE, NOLOGGING inside a CREATE TABLE's clauses is removed, and NOLOGGING elsewhere
	 * (indexes, ALTER, temporary tables) is commented.
	 */
	public static String doRplNoLogging(String input) {
		if (QueryConversionUtility.isGaus100()) {
			return input;
		}
		String output = input;
		Pattern createTable = Pattern.compile("(?i)(?<!\\w)CREATE\\s+TABLE(?!\\w)");
		Matcher noLogging = Pattern.compile("(?i)(?<![\\w*])NOLOGGING(?!\\w)").matcher(output);
		boolean tableLevel = false;
		while (!tableLevel && noLogging.find()) {
			tableLevel = isTopLevel(output, noLogging.start());
		}
		if (createTable.matcher(output).find()) {
			if (tableLevel) {
				output = createTable.matcher(output).replaceFirst("CREATE UNLOGGED TABLE");
			}
			return output.replaceAll("(?i)\\s*(?<![\\w*])NOLOGGING(?!\\w)", "");
		}
		return output.replaceAll("(?i)(?<![\\w*])NOLOGGING(?!\\w)", "/*NOLOGGING*/");
	}
}
