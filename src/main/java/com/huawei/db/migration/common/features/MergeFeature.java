package com.huawei.db.migration.common.features;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MERGE step of the Oracle and Teradata mappers. It reads the parts of a MERGE statement from the
 * parser map (target, targetAlias, source, sourceAlias, onCondition, updateSet, updateWhere,
 * insertCols, insertValues, insertWhere) and puts back what the replacement patterns use: updateSet
 * without the target qualifier on the assigned columns, matchedClause and notMatchedClause for a
 * MERGE statement, and splitMerge, the same work as an UPDATE ... FROM followed by an INSERT ...
 * SELECT ... WHERE NOT EXISTS.
 */
public class MergeFeature {

	/**
	 * Returns false, leaving the map as it is, when the target, the source, the join condition or
	 * both branches are missing.
	 */
	public boolean mergeFn(Map<String, String> parserMap) {
		String target = get(parserMap, "target");
		String alias = get(parserMap, "targetAlias");
		String source = get(parserMap, "source") + suffix(" ", get(parserMap, "sourceAlias"));
		String onCondition = get(parserMap, "onCondition");
		String updateSet = get(parserMap, "updateSet");
		String insertValues = get(parserMap, "insertValues");
		if (target.isEmpty() || source.trim().isEmpty() || onCondition.isEmpty()
				|| (updateSet.isEmpty() && insertValues.isEmpty())) {
			return false;
		}
		String qualifier = Pattern.quote(alias.isEmpty() ? target : alias);
		updateSet = updateSet.replaceAll("(?i)(^|,)(\\s*)" + qualifier + "\\s*\\.\\s*(\"[^\"]+\"|\\w+)(\\s*=)", "$1$2$3$4");
		String targetWithAlias = target + suffix(" ", alias);
		String updateWhere = get(parserMap, "updateWhere");
		String insertCols = suffix(" ", wrap(get(parserMap, "insertCols")));
		String insertWhere = get(parserMap, "insertWhere");

		String matched = updateSet.isEmpty() ? ""
				: "WHEN MATCHED THEN UPDATE SET " + updateSet + suffix(" WHERE ", updateWhere);
		String notMatched = insertValues.isEmpty() ? ""
				: "WHEN NOT MATCHED THEN INSERT" + insertCols + " VALUES (" + insertValues + ")"
						+ suffix(" WHERE ", insertWhere);
		String update = updateSet.isEmpty() ? ""
				: "UPDATE " + targetWithAlias + " SET " + updateSet + " FROM " + source + " WHERE (" + onCondition
						+ ")" + suffix(" AND ", updateWhere);
		String insert = insertValues.isEmpty() ? ""
				: "INSERT INTO " + target + insertCols + " SELECT " + insertValues + " FROM " + source
						+ " WHERE NOT EXISTS (SELECT 1 FROM " + targetWithAlias + " WHERE " + onCondition + ")"
						+ suffix(" AND ", insertWhere);

		parserMap.put("updateSet", updateSet);
		parserMap.put("matchedClause", matched);
		parserMap.put("notMatchedClause", notMatched);
		parserMap.put("splitMerge", update + (update.isEmpty() || insert.isEmpty() ? "" : ";\n") + insert);
		return true;
	}

	private static String get(Map<String, String> parserMap, String token) {
		String value = parserMap.get(token);
		return value == null ? "" : value.trim();
	}

	private static String suffix(String prefix, String value) {
		return value.isEmpty() ? "" : prefix + value;
	}

	private static String wrap(String columns) {
		Matcher matcher = Pattern.compile("^\\((.*)\\)$", Pattern.DOTALL).matcher(columns);
		return columns.isEmpty() || matcher.matches() ? columns : "(" + columns + ")";
	}
}
