package com.huawei.db.migration.teradata;

import com.huawei.db.migration.interfaces.IReplacerMap;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Teradata checks for the post-processing and the mapper: inserts that may get the SET table
 * rewrite, and tables that an UPDATE or DELETE uses only in its WHERE clause.
 */
public class TeradataUtilityExt {

	/**
	 * An insert with a select, ending in ";".
	 */
	private static final Pattern INSERT_SELECT = Pattern.compile("(?is)^.*?(?<!\\w)(?:insert|ins)\\s+(?:into\\s+)?"
			+ "[^;]*?(?<!\\w)(?:select|sel)(?!\\w)[^;]*;\\s*$");

	/**
	 * Group 1 is the qualifier of a qualified column such as "t2" in "t2.col" or "db.t2" in
	 * "db.t2.col"; function calls are not columns.
	 */
	private static final Pattern QUALIFIED_COL = Pattern.compile("(?<![\\w.$'])(?!\\d)((?:\\w+\\.)?\\w+)\\.\\w+(?![\\w.]|\\s*\\()");

	/**
	 * Tells whether a statement is an INSERT ... SELECT ending in ";", the only form the SET table
	 * rewrite applies to. Quoted text and comment markers are ignored.
	 */
	public static boolean checkForValidInsertQry(String query) {
		if (query == null) {
			return false;
		}
		String text = query.replaceAll("(?i)#S#\\d+#E#", "").replaceAll("'[^']*'", "''");
		return INSERT_SELECT.matcher(text).matches();
	}

	/**
	 * Teradata lets an UPDATE or DELETE refer in its WHERE clause to tables it does not list. The
	 * target stays in table1; those tables go to table2 ("from t2" for UPDATE, "t2" for DELETE).
	 * Reads "tables" and "wherecondition" (or "endquery").
	 * @return true when such a table was found
	 */
	public boolean tableChkInWhereClause(IReplacerMap parserMap) {
		String tables = parserMap.get("tables");
		String where = parserMap.get("wherecondition");
		if (where == null) {
			where = parserMap.get("endquery");
		}
		if (tables == null || where == null) {
			return false;
		}
		String target = tables.replaceAll("(?i)#S#\\d+#E#", "").replaceAll("(?i)(?<!\\w)as(?!\\w)", " ").trim();
		String[] parts = target.split("\\s+");
		Set<String> known = new LinkedHashSet<>();
		known.add(parts[0].toLowerCase(Locale.ROOT));
		known.add(parts[0].substring(parts[0].lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		if (parts.length > 1) {
			known.add(parts[parts.length - 1].toLowerCase(Locale.ROOT));
		}
		Set<String> others = new LinkedHashSet<>();
		Matcher matcher = QUALIFIED_COL.matcher(where.replaceAll("'[^']*'", "''"));
		while (matcher.find()) {
			String qualifier = matcher.group(1);
			if (!known.contains(qualifier.toLowerCase(Locale.ROOT))) {
				others.add(qualifier);
			}
		}
		if (others.isEmpty()) {
			return false;
		}
		String sql = parserMap.get("sqlquery");
		boolean isUpdate = sql != null && sql.replaceAll("(?i)#S#\\d+#E#", "").trim().matches("(?is)^upd(?:ate)?\\s.*");
		parserMap.put("table1", tables);
		parserMap.put("table2", (isUpdate ? "from " : "") + String.join(", ", others));
		return true;
	}

}
