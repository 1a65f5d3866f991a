package com.huawei.db.migration.oracle;

import com.huawei.db.migration.common.features.GroupingFeature;
import com.huawei.db.migration.common.handlers.CommentsHandler;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.PlaceHolderUtility;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mapper steps of the Oracle query patterns (OracleMapper). Tokens read (R) and written (W):
 * doColumnSplit R the token named by constraintInput (default aliascolumnname), W aliascolumnname;
 * doGrpingFn R/W the GroupingFeature tokens (aliascolumnname, sqlquery, grpelement, groupingfn,
 * from, havingClause, orderby, selectcomment; W groupFn, columnList); doDistinctAnalyticFn R/W
 * aliascolumnname; bulkCollect R columns, collection, fromclause ("FROM ..." to the end), W bulkcollect. One instance
 * serves one statement: doColumnSplit fills the maps doGrpingFn hands to GroupingFeature.
 */
public class OracleMapHelper {

	private static final Logger logger = LogManager.getLogger(OracleMapHelper.class);

	private static final Pattern DISTINCT_ANALYTIC = Pattern.compile(
			"(?i)(?<![\\w$#.])(COUNT|MIN|MAX)\\s*\\(\\s*DISTINCT\\s+");

	private static final Pattern ALIAS = Pattern.compile("(?is)^(.*?[\\w$#)\"'])\\s+(?:AS\\s+)?(\"[^\"]+\"|[\\w$#]+)$");

	/** Function placeholder (_COLUMN__...) to the expression it stands for. */
	private Map<String, String> replaceValMap = new LinkedHashMap<>(10);

	/** Select list alias to its column or placeholder. */
	private Map<String, String> aliasColumnMap = new LinkedHashMap<>(10);

	/**
	 * Splits the select list into columns, puts function and operator expressions behind
	 * placeholders and records alias to column; the placeholder list goes to aliascolumnname.
	 */
	public void doColumnSplit(IQueryPatternsBO mapper, IReplacerMap parserMap) {
		replaceValMap = new LinkedHashMap<>(10);
		aliasColumnMap = new LinkedHashMap<>(10);
		String input = mapper.getConstraintInput() == null ? "aliascolumnname" : mapper.getConstraintInput();
		String columns = parserMap.get(input);
		if (columns == null || columns.trim().equals("*") || columns.replace(" ", "").endsWith(".*")) {
			return;
		}
		Map<String, String> quoteMap = new LinkedHashMap<>(10);
		String masked = QueryConversionUtility.getSingleDoubleQuoteMap(columns, quoteMap);
		List<String> columnList = new ColumnSplitter().doGetAllColumns(masked);
		columnList = CommentsHandler.replacementForQuote(columnList, quoteMap, "(##QUOTE##\\d+#)");
		if (columnList.isEmpty()) {
			return;
		}
		String placeholders = new PlaceHolderUtility().doGetPlaceholderColumns(columnList, replaceValMap, false, true);
		parserMap.put("aliascolumnname", placeholders);
		for (String column : new ColumnSplitter().doGetAllColumns(placeholders)) {
			Matcher matcher = ALIAS.matcher(column.replaceAll("(?i)#S#\\d+#E#", "").trim());
			if (matcher.find() && !matcher.group(1).trim().equalsIgnoreCase("distinct")
					&& !matcher.group(1).trim().equalsIgnoreCase(matcher.group(2))) {
				aliasColumnMap.put(matcher.group(2), matcher.group(1).trim());
			}
		}
	}

	/** Grouping sets, ROLLUP and CUBE, done by GroupingFeature with this statement's maps. */
	public boolean doGrpingFn(IReplacerMap parserMap) {
		return new GroupingFeature().doGrpingFn(parserMap, replaceValMap, aliasColumnMap);
	}

	/**
	 * GaussDB has no DISTINCT in window aggregates. COUNT(DISTINCT x) OVER (w) becomes
	 * "(DENSE_RANK() OVER (w ORDER BY x) + DENSE_RANK() OVER (w ORDER BY x DESC) - 1 - MAX(CASE
	 * WHEN x IS NULL THEN 1 ELSE 0 END) OVER (w))"; MIN/MAX just lose DISTINCT. A window with its
	 * own ORDER BY is left alone. Returns true when aliascolumnname changed.
	 */
	public boolean distinctAnalyticFn(IReplacerMap parserMap) {
		String columns = parserMap.get("aliascolumnname");
		if (columns == null) {
			return false;
		}
		String output = OracleUtility.rewriteWindowCalls(columns, DISTINCT_ANALYTIC,
				call -> columns.lastIndexOf('(', call.end()), (call, arg, window) -> {
					if (window.matches("(?is).*(?<!\\w)ORDER\\s+BY(?!\\w).*")) {
						return null;
					}
					String fn = call.group(1).toUpperCase();
					if (!"COUNT".equals(fn)) {
						return fn + "(" + arg + ") OVER (" + window + ")";
					}
					String part = window.isEmpty() ? "" : window + " ";
					return "(DENSE_RANK() OVER (" + part + "ORDER BY " + arg + ") + DENSE_RANK() OVER (" + part
							+ "ORDER BY " + arg + " DESC) - 1 - MAX(CASE WHEN " + arg
							+ " IS NULL THEN 1 ELSE 0 END) OVER (" + window + "))";
				});
		if (output.equals(columns)) {
			return false;
		}
		parserMap.put("aliascolumnname", output);
		return true;
	}

	/**
	 * plsqlCollection=localtable keeps each collection variable in a local temporary table of the
	 * same name (element columns plus typ_idx_col). "SELECT cols BULK COLLECT INTO v FROM ..."
	 * becomes "DELETE FROM v; INSERT INTO v SELECT cols, ROW_NUMBER() OVER () FROM ...". Only a
	 * single target collection is handled.
	 */
	public boolean bulkCollectFn(IReplacerMap parserMap) {
		String columns = parserMap.get("columns");
		String collection = parserMap.get("collection");
		String from = parserMap.get("fromclause");
		if (columns == null || columns.trim().isEmpty() || from == null || collection == null
				|| !collection.trim().matches("[\\w$#.\"]+")) {
			logger.debug("BULK COLLECT into {} is left as it is", collection);
			return false;
		}
		String table = collection.trim();
		String source = from.trim().matches("(?is)FROM(?!\\w).*") ? from.trim() : "FROM " + from.trim();
		parserMap.put("bulkcollect", "DELETE FROM " + table + "; INSERT INTO " + table + " SELECT " + columns.trim()
				+ ", ROW_NUMBER() OVER () " + source);
		return true;
	}
}
