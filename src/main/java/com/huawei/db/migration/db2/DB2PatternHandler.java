package com.huawei.db.migration.db2;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationPatternHandler;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.replacer.ReplacerMap;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies the DB2 query patterns to a statement; an inner query found by the query splitter is
 * converted on its own and put back into its outer statement.
 */
public class DB2PatternHandler implements IMigrationPatternHandler {

	/**
	 * The splitter is used only when exactly one is given. A non-empty splitter map must carry an
	 * "innerquery" entry, or the query is rejected.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String doSplit(String in, List<?> queryPatterns, List<?> splitterPatterns, int position)
			throws MigrationServiceException {
		List<IQueryPatternsBO> patterns = (List<IQueryPatternsBO>) queryPatterns;
		List<IQuerySplitterPatternsBO> splitters = (List<IQuerySplitterPatternsBO>) splitterPatterns;

		if (splitters.size() == 1) {
			IQuerySplitterPatternsBO splitterPatternBO = splitters.get(0);
			IReplacerMap splitterQryMap = QueryConversionUtility.doGetInrOutrQry(in, splitterPatternBO, true);
			if (!splitterQryMap.isEmpty()) {
				String innerQry = splitterQryMap.get("innerquery");
				if (innerQry == null) {
					throw new MigrationServiceException("Invalid Query");
				}
				if (!innerQry.trim().isEmpty()) {
					splitterQryMap.put("innerquery", doApplyPatterns(innerQry, patterns));
					return splitterQryMap.doSqlReplacement(splitterPatternBO.getFinalReplacementPattern());
				}
			}
		}
		return doApplyPatterns(in, patterns);
	}

	/**
	 * The first pattern that its exclude pattern lets through and whose finder matches is applied:
	 * each token takes the text of its group (an unmatched group gives "") and the replacement
	 * pattern is filled with them. With no match the query comes back unchanged.
	 */
	private String doApplyPatterns(String query, List<IQueryPatternsBO> patterns) throws MigrationServiceException {
		for (IQueryPatternsBO patternBO : patterns) {
			if (!QueryConversionUtility.excludePatternValidation(patternBO.getExcludePattern(), query)) {
				continue;
			}
			Matcher matcher = Pattern.compile(patternBO.getFinderPattern(), Pattern.CASE_INSENSITIVE).matcher(query);
			if (matcher.find()) {
				IReplacerMap parserMap = new ReplacerMap();
				for (Map.Entry<String, String> token : patternBO.getReplacementMapAtt().entrySet()) {
					String group = matcher.group(Integer.parseInt(token.getValue().trim()));
					parserMap.put(token.getKey(), group == null ? "" : group);
				}
				return parserMap.doSqlReplacement(patternBO.getReplacementPattern());
			}
		}
		return query;
	}
}
