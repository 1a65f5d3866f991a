/*
 * Rewrites parsed SQL statements held in string maps keyed by clause name ("wherecondition",
 * "from", "rownumber", "aliascolumnname", "qualifyclause", "endschema" and others), and turns
 * CREATE TABLE column and constraint text into distribution clauses plus CREATE INDEX statements.
 * For queries, doColumnSplit runs first: it creates replaceValMap (placeholder to text) and
 * aliasColumnMap (alias to column) from the select list. The other alias methods then substitute
 * those aliases into the other clauses and report whether anything changed. For DDL,
 * doReplaceConstraintsIndex parses the constraints, picks a hash distribution column and queues
 * index statements in allIndexList. It also registers set, temporary and date-column tables with
 * TeradataMigrationService.
 */
package com.huawei.db.migration.teradata;

import com.huawei.db.migration.common.features.GroupingFeature;
import com.huawei.db.migration.common.handlers.CommentsHandler;
import com.huawei.db.migration.database.bo.IIndexConstraintsBO;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IndexConstraintsBO;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.services.TeradataMigrationService;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.PlaceHolderUtility;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds state between calls, so one instance serves one statement at a time; doColumnSplit resets
 * the two alias maps, but allIndexList keeps growing.
 */
public class TeradataMapHelper {

	/**
	 * Matches AS, an optional word, then the ~REM~OVE~ marker followed by a ##QUOTE##n# marker or
	 * a double-quoted word. Group 1 is the marker plus the name, group 2 the marker alone and
	 * group 3 the name.
	 */
	private static final Pattern QUALIFY_PATTERN = Pattern.compile(
			"(?i)(?<!\\w)AS(?!\\w)\\s*(?:\\w*)\\s*\\s*(((?<!\\w)~REM~OVE~)\\s*(##QUOTE##\\d+#|\\\"\\w*\\\"))");

	/**
	 * Group 1 lazily captures the text between "( LIKE" and the first INCLUDING, which is the
	 * source table of a CREATE TABLE … LIKE.
	 */
	private static final Pattern TBL_PATTERN = Pattern.compile("(?i)\\(\\s*LIKE\\s+(.*?)(?<!\\w)INCLUDING\\s+");
	/**
	 * The lookahead (?![^(]*\)) rejects any operator that has a closing parenthesis ahead with no
	 * opening one in between. It therefore skips operators inside brackets: in "RANK(a=b) <= 3"
	 * the '=' is refused and group 1 starts at "<= 3".
	 */
	private static final Pattern COMPARISON_OPERATORS = Pattern
			.compile("(?i)(?![^(]*\\))((?:<=|>=|<>|=|>|<|\\s*(?<!\\w)(is|in|not\\s+in)(?!\\w)).*)");

	private static final Logger logger = LogManager.getLogger(TeradataMapHelper.class);

	/**
	 * Map to store column details and its alias/replaceMap.
	 */
	private Map<String, String> replaceValMap = null;
	/**
	 * Insertion-ordered, and null until doColumnSplit, so every alias method needs doColumnSplit
	 * to run first.
	 */
	private Map<String, String> aliasColumnMap = null;

	/**
	 * List to hold the indexes data.
	 */
	private List<String> allIndexList = new ArrayList<>(10);
	private TeradataMapHelperAlias teradataMapAlias = new TeradataMapHelperAlias();
	private TeradataMapHelperIndex teradataMapIndex = new TeradataMapHelperIndex();

	/**
	 * Set by doReplaceConstraintSet from the setFn entry, and set back to false once
	 * doReplaceConstraintUnion has registered the temporary table.
	 */
	private boolean isVolatileTbl = false;
	/**
	 * Columns registered for a set table by doReplaceConstraintUnion; doReplaceConstraintsIndex
	 * resets it to null before each registration.
	 */
	private List<String> columns = null;
	/**
	 * Taken from the "tablename" entry; dots are normalised ("db . t" becomes "db.t") before it is
	 * used as a registry key.
	 */
	private String tblName = null;
	/**
	 * Rebuilt by each doReplaceConstraintSet call; doReplaceConstraintsIndex then reads
	 * isPrimaryKey from it.
	 */
	private IIndexConstraintsBO objIndexConstraintsBO = null;

	/**
	 * Splits a trailing ORDER BY off "wherecondition" and replaces aliases in the part before it.
	 * The ORDER BY is then put back, or, when a "limit" entry exists, kept apart under "orderby".
	 * Returns true if any alias text changed or a limit is present.
	 */
	public boolean aliasNameUsageinWhrclause(IQueryPatternsBO objReplaceBO, String inputSQL,
			Map<String, String> queryDataMap) {

		String orgWhrCond = queryDataMap.get("wherecondition");
		String orderByCla = "";
		String whrCondWithOrderBy = "";
		String newWhrCond = "";
		boolean isOrderby = false;
		boolean whereFlag = false;
		boolean isTopFunction = queryDataMap.containsKey("limit");

		// The inner (.*) is greedy, so the split happens at the last "order by". For "x > 1 order
		// by a", group 1 is "x > 1 " and group 2 is "order by a".
		if (orgWhrCond.matches("(?i).*(?<!\\w)order(?!\\w).*")) {

			Pattern newPattern = Pattern.compile("(.*)((order\\s+by)(.*))", Pattern.CASE_INSENSITIVE);
			Matcher orderBymatch = newPattern.matcher(orgWhrCond);

			if (orderBymatch.find()) {

				if (!orderBymatch.group(1).trim().isEmpty()) {
					whrCondWithOrderBy = orderBymatch.group(1);
				} else {
					whrCondWithOrderBy = "";
					// Nothing precedes ORDER BY, so the where part is left as an empty string and
					// the alias pass on it is skipped.
					whereFlag = true;
				}
				orderByCla = orderBymatch.group(2);
				queryDataMap.put("wherecondition", whrCondWithOrderBy);
				isOrderby = true;
			}
		}

		boolean isValid = false;
		// "orderby" is written even when empty, which clears any value left from an earlier
		// statement.
		if (!whereFlag) {
			queryDataMap.put("orderby", orderByCla);
			isValid = doCheckAliasFnReplace(queryDataMap, isValid, "wherecondition");
		}

		// With a limit, the select list only has its placeholders expanded, and the result counts
		// as changed whatever the outcome.
		if (isTopFunction) {
			doColumnFunctionReplacer(queryDataMap, "aliascolumnname", queryDataMap.get("aliascolumnname"));
			isValid = true;
		}
		// The where text, already substituted once, is joined with the ORDER BY and substituted
		// again, so aliases in ORDER BY are replaced too; with a limit, the ORDER BY is stored
		// unchanged.
		if (isOrderby && !isTopFunction) {
			newWhrCond = queryDataMap.get("wherecondition");
			queryDataMap.put("wherecondition", newWhrCond + " " + orderByCla);
			isValid = doCheckAliasFnReplace(queryDataMap, isValid, "wherecondition");
		} else if (isOrderby && isTopFunction) {
			queryDataMap.put("orderby", orderByCla);
		}
		return isValid;
	}

	/**
	 * Replace common function
	 * @param queryDataMap
	 * @param isValidInp
	 * @param key
	 * @return
	 */
	private boolean doCheckAliasFnReplace(Map<String, String> queryDataMap, boolean isValidInp, String key) {

		// Pads the value with spaces so alias patterns can match at its edges, then applies each
		// alias pattern in map order. If aliasColumnMap is empty or the key is absent, the map is
		// left untouched. Otherwise the key is always rewritten, with COLUMN__ placeholders
		// expanded, even when no alias matched. The input flag is only ever raised, so callers
		// chain calls to OR their results.
		boolean isValid = isValidInp;
		String keyVal = queryDataMap.get(key);
		if (keyVal != null) {
			String keyInput = " " + keyVal + " ";
			String tempInput = keyInput;
			if (!aliasColumnMap.isEmpty()) {

				String aliasName = null;
				for (Map.Entry<String, String> aliasEntry : aliasColumnMap.entrySet()) {
					aliasName = aliasEntry.getKey();
					String patternString = QueryConversionUtility.doGetAliasPattern(aliasName);
					keyInput = QueryConversionUtility.doReplaceSpecificGrp(keyInput, patternString, "",
							aliasColumnMap.get(aliasName), 1, false);
				}
				if (!keyInput.equals(tempInput)) {
					isValid = true;
				}
				doColumnFunctionReplacer(queryDataMap, key, keyInput);
			}
		}
		return isValid;
	}

	/**
	 * Replace function variables
	 *
	 * @param queryDataMap
	 * @param key
	 * @param keyInput
	 */
	private void doColumnFunctionReplacer(Map<String, String> queryDataMap, String key, String keyInput) {
		// Stores under the given key the text with COLUMN__ placeholders expanded from
		// replaceValMap; it overwrites the entry even when nothing changed.
		String keyInputTmp = QueryConversionUtility.doReplaceFunctionVariables(keyInput, replaceValMap, "COLUMN__");
		queryDataMap.put(key, keyInputTmp);
	}

	/**
	 * Builds the alias to column map from the column list, if alias migration is enabled.
	 *
	 * @param objReplaceBO
	 * @param queryDataMap
	 */
	private void doConstructAliasColumnMap(IQueryPatternsBO objReplaceBO, IReplacerMap queryDataMap) {

		// Runs only when the tdMigrateALIAS property is true; otherwise aliasColumnMap stays as it
		// is.
		if (FeatureLoader.getBooleanProperty("tdMigrateALIAS")) {
			String aliasColumns = queryDataMap.get(objReplaceBO.getConstraintInput());
			Pattern oraAliasPattern = Pattern.compile(objReplaceBO.getConstraintPattern(), Pattern.CASE_INSENSITIVE);

			// The #S#…#E# markers are removed before matching so they cannot fall inside the
			// column or alias groups.
			aliasColumns = aliasColumns.replaceAll("(?i)#S#\\d+#E#", "");
			if (QueryConversionUtility.toUpper(aliasColumns.trim()).startsWith("DISTINCT")) {
				// Drops the 8 characters of a leading DISTINCT, whatever its case, so the first
				// column is matched on its own.
				aliasColumns = aliasColumns.trim().substring(8);
			}
			Matcher oraAliasMatcher = oraAliasPattern.matcher(aliasColumns);
			String column = null;
			String alias = null;
			while (oraAliasMatcher.find()) {

				column = oraAliasMatcher.group(2).trim();
				alias = oraAliasMatcher.group(10).trim();

				// Group 2 of the configured pattern is the column and group 10 the alias; a pair
				// such as "a AS a" is not recorded.
				if (!column.equals(alias)) {

					doPutAliasAndColumnInMap(column, alias);

				}
			}
		}
	}

	/**
	 * This function will add alias key and its value in a map
	 *
	 * @param columnInp
	 * @param alias
	 */
	private void doPutAliasAndColumnInMap(String columnInp, String alias) {

		// A column that is a "_COLUMN__" placeholder is expanded only for the containment test;
		// the map keeps the placeholder itself as the value. When the alias text occurs in the
		// column, the pair is stored only if isContainsExactMatch on the space-padded column says
		// no. When the alias does not occur in the column, the pair is always stored.
		boolean isColumnContainsAlias = true;
		String columnExpKey = null;
		boolean isColExp = false;
		String column = columnInp;
		if (column.trim().startsWith("_COLUMN__")) {

			columnExpKey = column;
			column = QueryConversionUtility.doReplaceFunctionVariables(column, replaceValMap, "_COLUMN__");
			isColExp = true;

		}
		if (QueryConversionUtility.containsCheck(column, alias)) {

			isColumnContainsAlias = QueryConversionUtility.isContainsExactMatch(" " + column + " ", alias);
			if (!isColumnContainsAlias) {

				column = isColExp ? columnExpKey : column;
				aliasColumnMap.put(alias, column);
			}
		} else {
			column = isColExp ? columnExpKey : column;
			aliasColumnMap.put(alias, column);
		}
	}

	/**
	 * Replaces aliases in the where part of the from clause and in the
	 * partition by / order by parts of the row number clause.
	 *
	 * @param objReplaceBO
	 * @param inputSQL
	 * @param queryDataMap
	 * @return boolean value
	 */
	public boolean aliasNameUsageinQualifyRowNumRank(IQueryPatternsBO objReplaceBO, String inputSQL,
			Map<String, String> queryDataMap) {

		// Handles the WHERE inside "from" first, then splits "rownumber" into its OVER( prefix,
		// PARTITION BY part and ORDER BY part. It substitutes aliases in each part and joins the
		// parts back. Returns true if any of the three parts changed.
		boolean isValidPartionBy = false;
		boolean isValidWhere = false;
		boolean iswhere = false;
		boolean isPartionBy = false;
		boolean isOrderby = false;
		boolean isValidOrderBy = false;

		isValidWhere = getIsValid(queryDataMap, isValidWhere, iswhere);

		String orgRownumber = queryDataMap.get("rownumber");
		String partionBy = "";
		String orderBy = null;
		String append = "";
		String newPartionBy = "";
		String newOrderBy = "";

		if (orgRownumber.matches("(?i).*(?<!\\w)over\\s*\\(.*")) {

			// Group 3 is "( ) [markers] over(", group 4 a PARTITION BY tail and group 6 an ORDER
			// BY tail. Because group 5's (.*) is greedy, an ORDER BY after a PARTITION BY stays
			// inside group 4. For "() over(partition by a order by b)", group 3 is "() over(",
			// group 4 is "partition by a order by b)" and group 6 is null.
			Pattern newpattern = Pattern.compile(
					"(?i)(((\\s*\\(\\s*\\)\\s*(?:#S#\\d+#E#\\s*)*over\\s*\\()(\\s*partition\\s+by\\s*(.*))?)(\\s*order\\s+by\\s*(.*))?)");
			Matcher match = newpattern.matcher(orgRownumber);

			if (match.find()) {

				append = match.group(3);
				if (match.group(4) != null) {
					partionBy = match.group(4);
					isPartionBy = true;
					// "rownumber" is overwritten with one part at a time so that
					// doCheckAliasFnReplace can be reused; it is rebuilt as prefix plus parts at
					// the end.
					queryDataMap.put("rownumber", partionBy);
					isValidPartionBy = doCheckAliasFnReplace(queryDataMap, isValidPartionBy, "rownumber");

					newPartionBy = queryDataMap.get("rownumber");

				}
				if (match.group(6) != null) {
					orderBy = match.group(6);
					isOrderby = true;
					queryDataMap.put("rownumber", orderBy);
					isValidOrderBy = doCheckAliasFnReplace(queryDataMap, isValidOrderBy, "rownumber");
					newOrderBy = queryDataMap.get("rownumber");

				}
				logger.debug("partion by (or /and) Order by clause found");
			}
		}
		if (isPartionBy || isOrderby) {

			// Reached only when the pattern matched. If neither part was present, "rownumber"
			// keeps its original value.
			queryDataMap.put("rownumber", append + newPartionBy + newOrderBy);

		}
		return isValidWhere || isValidPartionBy || isValidOrderBy;
	}

	/**
	 * Splits "from" at the first " where ", found on the lower-cased text, and runs alias
	 * replacement on the WHERE part only. For "t1 a where a.x = y", the table part "t1 a" is kept
	 * aside and " where a.x = y" is substituted. The flag arguments are only start values.
	 */
	private boolean getIsValid(Map<String, String> queryDataMap, boolean flag, boolean whereFlag) {

		boolean iswhere = whereFlag;
		boolean isValidWhere = flag;
		String whereCondn = "";
		String fromCondn = "";
		String fromMap = queryDataMap.get("from");
		if (QueryConversionUtility.containsCheck(fromMap, " where ")) {

			int index = QueryConversionUtility.toLower(fromMap).indexOf(" where ");
			fromCondn = fromMap.substring(0, index);
			whereCondn = fromMap.substring(index);
			iswhere = true;
			queryDataMap.put("from", whereCondn);
			isValidWhere = doCheckAliasFnReplace(queryDataMap, isValidWhere, "from");
		}

		putCondToMap(queryDataMap, iswhere, fromCondn);
		return isValidWhere;
	}

	/**
	 * Puts the table part back in front of the rewritten WHERE part, but only when a split
	 * happened; otherwise "from" is left as doCheckAliasFnReplace or the caller left it.
	 */
	private void putCondToMap(Map<String, String> queryDataMap, boolean iswhere, String fromCondn) {
		if (iswhere) {

			String newCond = queryDataMap.get("from");
			queryDataMap.put("from", fromCondn + newCond);

		}
	}

	/**
	 * Reads the select list named by the pattern's constraint input and builds a "corequery" from
	 * it with the title markers removed. It then rewrites "aliascolumnname" to keep aliases, or,
	 * when the title flag is set, the original columns, and sets it to "*" if any column is "*".
	 * Returns true when the input has no " as ", otherwise true only if the constraint pattern
	 * matched at least once.
	 */
	public boolean aliasNameReplaceForQualify(IQueryPatternsBO objReplaceBO, String inputSQL,
			Map<String, String> queryDataMap) {

		String input = queryDataMap.get(objReplaceBO.getConstraintInput());
		String patternInput = teradataMapAlias.doPutColumnAlias(input);
		boolean flag = patternInput.contains("COLUMN__function");
		String corequery = "select " + patternInput;
		Thread currentThread = Thread.currentThread();
		int threadId = (int) currentThread.getId();
		// The result of removing this thread's id from TitleNamedUtility.LIST_THREAD is used as
		// the titleWithQualify flag for the steps below.
		boolean titleWithQualify = TitleNamedUtility.LIST_THREAD.remove(threadId);

		Matcher qualifyMatcher = QUALIFY_PATTERN.matcher(corequery);
		String remaneAs = null;
		// remaneAs ends up holding group 2, the marker text, of the last match, and each
		// marker-plus-name is blanked out of corequery.
		while (qualifyMatcher.find()) {

			remaneAs = qualifyMatcher.group(2);
			corequery = corequery.replace(qualifyMatcher.group(1), " ");

		}
		patternInput = getCols(queryDataMap, patternInput, corequery, titleWithQualify);
		patternInput = maskCaseWhenExpr(patternInput);
		// Matching runs on text with the #S#…#E# markers removed and CASE…END spans masked, while
		// patternInput keeps its markers for the replacements below.
		String patternInputToMatch = patternInput.replaceAll("(?i)#S#\\d+#E#", "");

		patternInputToMatch = maskCaseWhenExpr(patternInputToMatch);

		Pattern pattern = Pattern.compile(objReplaceBO.getConstraintPattern(), Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(patternInputToMatch);
		LinkedHashMap<String, String> columnsMapWithAlias = new LinkedHashMap<>(10);
		boolean isValid = getIfValid(titleWithQualify, matcher, columnsMapWithAlias);
		ColumnSplitter splitter = new ColumnSplitter();
		List<String> columnsList = splitter.doGetAllColumns(patternInputToMatch);
		patternInput = doTitleNamedRemove(patternInput, remaneAs);
		if (columnsList.contains("*")) {
			patternInput = "*";
		} else {
			patternInput = getPatternInput(patternInput, flag, titleWithQualify, columnsMapWithAlias);

		}
		queryDataMap.put("aliascolumnname", patternInput);

		if (!QueryConversionUtility.containsCheck(input, " as ")) {
			return true;
		}
		return isValid;
	}

	/**
	 * Mask Case When Expression
	 *
	 * @param columnNames
	 * @return columnNames string
	 */
	private String maskCaseWhenExpr(String columnNames) {
		// Replaces, in each comma-separated item, a lazy span from the item's start through the
		// first CASE up to the next END with ##CASE##WHEN##. The text before CASE goes too: "x +
		// CASE WHEN a THEN b END AS c" becomes "##CASE##WHEN## AS c". Arrays.asList is backed by
		// the array, so set works in place.
		Pattern caseWhenPattern = Pattern.compile("(?i).*?CASE(?:(?!CASE).*?)END");
		String[] commaArray = QueryConversionUtility.doGetArrSplit(columnNames, ",");
		List<String> colList = Arrays.asList(commaArray);

		for (int i = 0; i < colList.size(); i++) {
			Matcher caseWhenMatcher = caseWhenPattern.matcher(colList.get(i));
			String maskCol = caseWhenMatcher.replaceAll("##CASE##WHEN##");

			colList.set(i, maskCol);
		}

		return String.join(",", colList);
	}

	/**
	 * Getting valid from Mapper
	 *
	 * @param titleWithQualify
	 * @param matcher
	 * @param columnsMapWithAlias
	 * @return
	 */
	private boolean getIfValid(boolean titleWithQualify, Matcher matcher,
			LinkedHashMap<String, String> columnsMapWithAlias) {
		// Maps each whole match to the text that replaces it: the alias, or the column when
		// titleWithQualify is set. When the parsed column is the bare word "as", the previous
		// match is mapped to this alias and this match to "". Returns true if the pattern matched
		// at all, even when every alias equalled its column.
		String prev = null;
		boolean isValid = false;

		while (matcher.find()) {
			String item = matcher.group().trim();
			String column = matcher.group(2).trim();
			String alias = matcher.group(10).trim();
			if (!alias.equals(column)) {
				String key = item;
				if (column.equalsIgnoreCase("as")) {
					columnsMapWithAlias.put(prev, alias);
					columnsMapWithAlias.put(item, "");
				} else {
					columnsMapWithAlias.put(key, titleWithQualify ? column : alias);
				}
				prev = item;
			}
			isValid = true;
		}
		return isValid;
	}

	/**
	 * compared input and pattern to get pattern input
	 *
	 * @param patternInput
	 * @param flag
	 * @param titleWithQualify
	 * @param columnsMapWithAlias
	 * @return
	 */
	public String getPatternInput(String patternInput, boolean flag, boolean titleWithQualify,
			LinkedHashMap<String, String> columnsMapWithAlias) {
		// Unless titleWithQualify is set, each matched item is replaced everywhere by its mapped
		// text; for example, with "col1 as c1" mapped to "c1", "col1 as c1, col2" becomes "c1,
		// col2". If flag is set, "_COLUMN__functionN_ as" prefixes are removed first. Placeholders
		// are expanded last.
		if (!titleWithQualify) {
			for (Map.Entry<String, String> entry : columnsMapWithAlias.entrySet()) {
				if (patternInput.contains(entry.getKey())) {
					patternInput = patternInput.replace(entry.getKey(), entry.getValue());
				}
			}
		}
		if (flag) {
			patternInput = QueryConversionUtility.replace(patternInput, "(?i)(_COLUMN__function\\d+_\\s+as)", "", false);
		}
		patternInput = QueryConversionUtility.doReplaceFunctionVariables(patternInput, replaceValMap, "COLUMN__");
		return patternInput;
	}

	/**
	 * Turns the ~REM~OVE~ markers back into " as " and expands placeholders. In title mode it
	 * drops "as \"name\"" and "as ##QUOTE##n#" phrases, then stores the result as "corequery". The
	 * returned patternInput depends only on doRemDotOrAppendAlias, not on corequery.
	 */
	public String getCols(Map<String, String> queryDataMap, String patternInput, String corequery,
			boolean titleWithQualify) {
		String regex = "(?i)as\\s+(?:(?:\\\".*?\\\")|##QUOTE##\\d+#)";
		if (corequery.matches("(?i).*?(?<!\\w)~REM~OVE~(?!\\w).*")) {
			corequery = QueryConversionUtility.replaceAll(corequery, "(?i)(?<!\\w)~REM~OVE~(?!\\w)", " as ");
		}
		corequery = QueryConversionUtility.doReplaceFunctionVariables(corequery, replaceValMap, "COLUMN__");
		if (titleWithQualify) {
			corequery = QueryConversionUtility.replace(corequery, regex, "", false);

		}
		queryDataMap.put("corequery", corequery);
		patternInput = QueryConversionUtility.doRemDotOrAppendAlias(patternInput, true);
		return patternInput;
	}

	/**
	 * Removes the title rename markers from the pattern input.
	 *
	 * @param patternInputVal
	 * @param remaneAs
	 * @return patterninput string value
	 */
	private String doTitleNamedRemove(String patternInputVal, String remaneAs) {
		// Replaces every occurrence of remaneAs with AS. After that, the marker regex can only
		// find markers when remaneAs is null or spelled in another case. Those markers are removed
		// together with the word before them and the text up to the next comma.
		String patternInput = patternInputVal;
		if (remaneAs != null) {
			patternInput = patternInput.replace(remaneAs, "AS");
		}
		if (patternInput.matches("(?i).*?(?<!\\w)~REM~OVE~(?!\\w).*")) {
			patternInput = QueryConversionUtility.replaceAll(patternInput,
					"(?i)\\w+\\s+(?<!\\w)~REM~OVE~(?!\\w)\\s*(.*?)\\,", "");
		}
		return patternInput;
	}

	/**
	 * Helper to split column details.
	 *
	 * @param objReplaceBO
	 * @param queryDataMap
	 */
	public void doColumnSplit(IQueryPatternsBO objReplaceBO, IReplacerMap queryDataMap) {

		// Both maps are recreated here, so this must run before any other alias method for the
		// statement. A select list that is null, "*", or ends in ".*" leaves them empty and writes
		// nothing else.
		replaceValMap = new LinkedHashMap<>(10);
		aliasColumnMap = new LinkedHashMap<>(10);

		String columnNames = queryDataMap.get(objReplaceBO.getConstraintInput());
		List<String> columnArrays = null;
		Map<String, String> quoteMap = new LinkedHashMap<>(10);

		if (columnNames != null && !columnNames.trim().equals("*")
				&& !columnNames.trim().replace(" ", "").endsWith(".*")) {
			// Quoted text is moved into quoteMap before splitting and put back into each column
			// afterwards through the ##QUOTE##n# pattern.
			columnNames = QueryConversionUtility.getSingleDoubleQuoteMap(columnNames, quoteMap);
			ColumnSplitter splitter = new ColumnSplitter();
			columnArrays = splitter.doGetAllColumns(columnNames);
			columnArrays = CommentsHandler.replacementForQuote(columnArrays, quoteMap, "(" + "##QUOTE##\\d+#" + ")");

			String topFn = null;
			String topValue = null;

			if (!columnArrays.isEmpty()
					&& QueryConversionUtility.toLower(columnArrays.get(0).replaceAll("(?i)#S#\\d+#E#", "")).trim()
							.startsWith("top ")) {
				topFn = columnArrays.get(0);
				String column = null;
				// Group 1 is any prefix before TOP, group 2 the count or a :name parameter, group
				// 3 an optional PERCENT/WITH TIES modifier, and group 4 the first real column. For
				// "TOP 10 WITH TIES a", TopValue is "10", TopFunction is "WITH TIES" and column 0
				// becomes "a".
				Matcher matcher = Pattern.compile(
						"(?i)(.*)top\\s+(\\d+|:\\w+)\\s+(percent\\s+with\\s+ties|with\\s+ties|percent)?\\s*(.*)")
						.matcher(topFn);
				if (matcher.find()) {
					topValue = matcher.group(2);
					topFn = matcher.group(3);
					column = matcher.group(4);
					column = matcher.group(1) == null ? column : matcher.group(1) + column;
					columnArrays.set(0, column);
				} else {
					topFn = null;
				}

			}
			// Both keys are written on every non-star call, null when there is no TOP or no
			// modifier, so values from an earlier statement are cleared.
			queryDataMap.put("TopFunction", topFn);
			queryDataMap.put("TopValue", topValue);
			getUpdatedMap(objReplaceBO, queryDataMap, columnNames, columnArrays);
		}
	}

	/**
	 * Order matters here. The placeholder list becomes "aliascolumnname" and aliases are
	 * collected. Nested aliases are rewritten in the list, then the map is rebuilt from the
	 * rewritten list so its values show the substituted expressions. Finally replaceValMap values
	 * get aliases substituted, and only after that do alias values that are placeholder keys get
	 * the placeholder's text.
	 */
	private void getUpdatedMap(IQueryPatternsBO objReplaceBO, IReplacerMap queryDataMap, String columnNames,
			List<String> columnArrays) {
		String modifiedPlaceholderColumns = columnNames;
		if (!columnArrays.isEmpty()) {

			PlaceHolderUtility placeHolder = new PlaceHolderUtility();
			modifiedPlaceholderColumns = placeHolder.doGetPlaceholderColumns(columnArrays, replaceValMap, false, true);

		}
		queryDataMap.put("aliascolumnname", modifiedPlaceholderColumns);

		doConstructAliasColumnMap(objReplaceBO, queryDataMap);
		doReplaceNestedAlias(queryDataMap);
		aliasColumnMap.clear();
		doConstructAliasColumnMap(objReplaceBO, queryDataMap);

		if (!replaceValMap.isEmpty() && !aliasColumnMap.isEmpty()) {
			updateReplaceValMapWithAlias();
		}

		if (!replaceValMap.isEmpty() && !aliasColumnMap.isEmpty()) {
			updAliasMapWithReplaceValMap();
		}
	}

	/**
	 * Replaces function placeholders in the alias column names.
	 *
	 * @param queryDataMap
	 * @return true if the alias column names were changed
	 */
	public boolean aliasColumnNamesReplacememnt(Map<String, String> queryDataMap) {
		// Returns true only when expanding COLUMN__ placeholders changed the text, and writes the
		// entry only in that case.
		String aliasColumnName = queryDataMap.get("aliascolumnname");
		String newAliasName = queryDataMap.get("aliascolumnname");
		newAliasName = QueryConversionUtility.doReplaceFunctionVariables(newAliasName, replaceValMap, "COLUMN__");

		if (!aliasColumnName.equals(newAliasName)) {

			queryDataMap.put("aliascolumnname", newAliasName);
			return true;
		}
		return false;
	}

	/**
	 * Replaces alias names used in the from and where clauses.
	 *
	 * @param mapper
	 * @param sqlQuery
	 * @param queryDataMap
	 * @return bool value
	 */
	public boolean aliasNameReplaceInFrom(IQueryPatternsBO mapper, String sqlQuery, Map<String, String> queryDataMap) {

		// Both results are computed before the OR, so "from" and "where" are each rewritten even
		// when the first already changed.
		boolean isvalidFrom = doCheckAliasFnReplace(queryDataMap, false, "from");
		boolean isvalidWhere = doCheckAliasFnReplace(queryDataMap, false, "where");
		return isvalidFrom || isvalidWhere;
	}

	/**
	 * Replace the alias name with actual column value if columns have alias in
	 * them.
	 *
	 * @param queryDataMap
	 */
	private void doReplaceNestedAlias(IReplacerMap queryDataMap) {

		// Matches columns against aliasColumnMap on a copy without #S#…#E# markers and extra
		// spaces. When markers exist, it writes back through the marker-bearing array so they
		// survive. A leading DISTINCT is removed for matching and put back as "DISTINCT ".
		// "aliascolumnname" is rewritten only when aliasColumnMap is not empty.
		boolean isDistinct = false;
		String allColumnsWithCmnts = queryDataMap.get("aliascolumnname").trim();
		if (allColumnsWithCmnts.replaceAll("(?i)#S#\\d+#E#", "").trim().matches("(?is)distinct\\s.*")) {
			allColumnsWithCmnts = allColumnsWithCmnts.replaceFirst("(?i)(?<!\\w)distinct\\s", "");
			isDistinct = true;

		}
		String[] placeHolderCommaArray = null;
		String allColumns = "";
		if (allColumnsWithCmnts.contains("#S#")) {
			placeHolderCommaArray = QueryConversionUtility.doGetArrSplit(allColumnsWithCmnts, ",");
			allColumns = allColumnsWithCmnts.replaceAll("(?i)#S#\\d+#E#", "");
		} else {
			allColumns = allColumnsWithCmnts;
		}

		allColumns = QueryConversionUtility.doRemoveExtraSpace(allColumns);

		String[] commaArray = null;

		commaArray = QueryConversionUtility.doGetArrSplit(allColumns, ",");

		Map<String, String> normalColumnsMap = teradataMapAlias.doGetColWithAlias(commaArray);

		if (!aliasColumnMap.isEmpty()) {

			commaArray = doChangeAliasinColumns(commaArray, normalColumnsMap);
			if (placeHolderCommaArray != null) {
				teradataMapAlias.changePlaceholderCol(placeHolderCommaArray, commaArray);
			}
			String[] arr = null;
			if (placeHolderCommaArray != null) {
				arr = placeHolderCommaArray;
			} else {
				arr = commaArray;
			}
			List<String> arrAsList = Arrays.asList(arr);
			allColumns = QueryConversionUtility.doGetStrFrmListWithComma(arrAsList);
			if (isDistinct) {
				allColumns = "DISTINCT " + allColumns;
			}
			queryDataMap.put("aliascolumnname", allColumns);
		}
	}

	/**
	 * Replace alias with column value when there is nested query involved
	 *
	 * @param commaArray
	 * @param normalColumnsMap
	 * @return string[] value.
	 */
	private String[] doChangeAliasinColumns(String[] commaArray, Map<String, String> normalColumnsMap) {
		// For each column and alias pair, looks for an alias entry with the same name, or for a
		// GROUPING column that contains the alias as an exact match. It then resolves chained
		// aliases before the replacement: with x→y and y→t.c, x resolves to t.c. Returns the same
		// array reference it received.
		String[] columnArrays = commaArray;
		Set<String> aliasSet = aliasColumnMap.keySet();
		for (Map.Entry<String, String> columnsEntry : normalColumnsMap.entrySet()) {

			String columnToChk = "";
			String aliasNCM = "";

			if (columnsEntry.getKey() != null) {
				columnToChk = columnsEntry.getKey().trim();
				aliasNCM = columnsEntry.getValue();

			}
			for (Map.Entry<String, String> aliasEntry : aliasColumnMap.entrySet()) {

				String aliasToChk = aliasEntry.getKey().trim();
				String columnACM = aliasEntry.getValue().trim();

				if (QueryConversionUtility.equalCheck(columnToChk, aliasToChk) || (QueryConversionUtility
						.containsCheck(columnToChk, "grouping")
						&& QueryConversionUtility.isExactMatch(columnToChk, aliasToChk))) {

					int hops = 0;
					// The loop is bounded by the alias count, so with a→b and b→a it stops after
					// two hops and the check below skips the pair.
					while (aliasSet.contains(columnACM) && hops++ < aliasSet.size()) {
						columnACM = aliasColumnMap.get(columnACM);
					}
					if (aliasSet.contains(columnACM)) {
						// A cycle (a AS b, b AS a) has no real column to resolve to.
						continue;
					}
					teradataMapAlias.dpRplNestedAliasWithColVal(columnArrays, columnToChk, aliasNCM, aliasToChk,
							columnACM);
				}
			}
		}
		return columnArrays;
	}

	/**
	 * Replacing constraints and index
	 *
	 * @param parserMap
	 */
	public void doReplaceConstraintsIndex(Map<String, String> parserMap) {

		// "endschema" is read again after doReplaceConstraintSet because that call may rewrite it.
		// Block comments are stripped from the reread copy used for the checks below.
		String tableColumns = parserMap.get("endschema");
		tblName = parserMap.get("tablename");

		Map<String, String> multiCommentMap = new LinkedHashMap<>(10);

		String setFn = doReplaceConstraintSet(tableColumns, multiCommentMap, parserMap);
		String fname = parserMap.get("FILENAME");
		String finalCols = parserMap.get("endschema");

		finalCols = finalCols.replaceAll("\\/\\*.*?\\*\\/", "");
		finalCols = finalCols.trim();

		// && binds before ||: the branch runs for SET tables in any mode, and for volatile or
		// unnamed kinds only when session_mode is not ansi.
		if (QueryConversionUtility.equalCheck(setFn, "SET")
				|| !FeatureLoader.getStringProperty("session_mode").equalsIgnoreCase("ansi")
						&& (QueryConversionUtility.equalCheck(setFn, "volatile") || setFn.isEmpty())) {

			finalCols = QueryConversionUtility.canonicalizeString(finalCols);

			// Tables with a primary key or a plain UNIQUE, where the regex ignores "UNIQUE INDEX",
			// are not registered as set tables.
			if (!objIndexConstraintsBO.isPrimaryKey()
					&& !finalCols.matches("(?i).*(?<!\\w)UNIQUE(?!\\w|\\sINDEX).*")) {
				columns = null;
				doReplaceConstraintUnion(finalCols, fname);
			}
		}

		// doReplaceConstraintUnion clears isVolatileTbl once it has registered a temporary set
		// table, so this registration happens only for volatile tables that path did not handle.
		if (isVolatileTbl) {
			TeradataMigrationService.addMultiSetTempTblsMap(fname, QueryConversionUtility.doGetSetTableName(tblName));
		}

		// For "( LIKE src INCLUDING …", each date column recorded for src is also recorded for the
		// new table name.
		if (finalCols.matches("(?i)\\s*\\(\\s*LIKE(?!\\w).*")) {
			List<String> columnsList = null;
			Matcher tblMat = TBL_PATTERN.matcher(finalCols);
			boolean isExists = false;

			if (tblMat.find()) {

				String asTblNme = tblMat.group(1).trim();
				asTblNme = QueryConversionUtility.toUpper(asTblNme);
				isExists = TeradataMigrationService.chkDateFormattblContains(asTblNme);
				if (isExists) {
					columnsList = TeradataMigrationService.getDateColumn(asTblNme);
					tblName = tblName.replaceAll("\\s*\\.\\s*", ".");
					for (String col : columnsList) {
						TeradataMigrationService.addDateColumn(tblName, col);
					}
				}
			}
		}
	}

	/**
	 * Starts a fresh IndexConstraintsBO. Only column lists starting with "(", "AS " or "AS(" are
	 * parsed into constraints, turned into a script, and written back as "endschema", with any
	 * leading markers kept in front. Sets isVolatileTbl and returns one word of the table kind:
	 * the first word if it contains SET, otherwise the last.
	 */
	private String doReplaceConstraintSet(String tableColumns, Map<String, String> multiCommentMap,
			Map<String, String> parserMap) {

		String cmntPlaceholderAtStart = "";

		objIndexConstraintsBO = new IndexConstraintsBO();

		if (tableColumns.trim().startsWith("#S#")) {
			cmntPlaceholderAtStart = QueryConversionUtility.doGetStartCmnts(tableColumns);
		}
		String tableColumnsWOCmnt = tableColumns.replaceAll("(?i)#S#\\d+#E#", "").trim();

		if (tableColumnsWOCmnt.startsWith("(")
				|| QueryConversionUtility.toUpper(tableColumnsWOCmnt).startsWith("AS ")
				|| QueryConversionUtility.toUpper(tableColumnsWOCmnt).startsWith("AS(")) {

			TeradataQueryKeywordReplacer keywordReplacer = new TeradataQueryKeywordReplacer();
			objIndexConstraintsBO = keywordReplacer.doGetIndexConstraintsBO(tableColumns, tableColumnsWOCmnt,
					objIndexConstraintsBO, multiCommentMap);
			objIndexConstraintsBO = doDecideIndexesCreation(objIndexConstraintsBO, tblName);
			String finalScript = doGetScriptFromIndexes(objIndexConstraintsBO, multiCommentMap);

			if (!cmntPlaceholderAtStart.isEmpty()) {
				finalScript = cmntPlaceholderAtStart + " " + finalScript;
			}
			parserMap.put("endschema", finalScript);
		}
		String setFn = parserMap.get("setFn").trim();
		String tempSet = setFn.replaceAll("(?i)#S#\\d+#E#", "");
		isVolatileTbl = false;

		if (QueryConversionUtility.containsCheck(tempSet, "volatile")) {
			isVolatileTbl = true;
		}

		// "MULTISET VOLATILE" yields "MULTISET", "SET VOLATILE" yields "SET", and "GLOBAL
		// TEMPORARY" yields "TEMPORARY". A single word is returned as it is.
		if (setFn.contains(" ")) {
			String[] setSplit = setFn.split(" ");
			String firstColumn = setSplit.length > 0 ? setSplit[0] : "";
			if (QueryConversionUtility.containsCheck(firstColumn, "SET")) {
				setFn = firstColumn;
			} else {
				setFn = setSplit[setSplit.length - 1];
			}
		}
		return setFn;
	}

	/**
	 * Registers the set table and its constraint columns.
	 *
	 * @param finalColsInp
	 * @param fname
	 */
	private void doReplaceConstraintUnion(String finalColsInp, String fname) {
		// For a LIKE copy, registers the new table with the columns the service holds for the
		// source, but only when the source is already registered. Otherwise it registers the
		// columns of the parsed constraint indexes. A volatile table is also added to the
		// temporary set map, and the flag is cleared.
		String finalCols = finalColsInp;
		if (finalCols.matches("(?i)\\s*\\(\\s*LIKE(?!\\w).*")) {
			finalCols = QueryConversionUtility.canonicalizeString(finalCols);
			Matcher tblMat = TBL_PATTERN.matcher(finalCols);
			boolean withoutPrimaryKeyTable = false;
			if (tblMat.find()) {

				String asTblNme = tblMat.group(1).trim();
				asTblNme = QueryConversionUtility.toUpper(asTblNme);
				withoutPrimaryKeyTable = TeradataMigrationService.chkContainsTbl(fname, isVolatileTbl, asTblNme);
				if (withoutPrimaryKeyTable) {
					columns = TeradataMigrationService.getSetTableColumns(fname, isVolatileTbl, asTblNme);

					tblName = tblName.replaceAll("\\s*\\.\\s*", ".");

					TeradataMigrationService.addSetTableNameColListToMap(fname, isVolatileTbl,
							QueryConversionUtility.doGetSetTableName(tblName), columns);
					if (isVolatileTbl) {
						TeradataMigrationService.addSetTempTblsMap(fname,
								QueryConversionUtility.doGetSetTableName(tblName));
						isVolatileTbl = false;
					}
				}
			}
		} else {
			columns = teradataMapIndex.getConstraintIdxColsList(objIndexConstraintsBO);
			tblName = tblName.replaceAll("\\s*\\.\\s*", ".");
			TeradataMigrationService.addSetTableNameColListToMap(fname, isVolatileTbl,
					QueryConversionUtility.doGetSetTableName(tblName), columns);
			if (isVolatileTbl) {
				TeradataMigrationService.addSetTempTblsMap(fname, QueryConversionUtility.doGetSetTableName(tblName));
				isVolatileTbl = false;
			}
		}
	}

	/**
	 *
	 * @param objIndexConstraintsBOParam
	 * @param multiCommentMap
	 * @return string value
	 */
	private String doGetScriptFromIndexes(IIndexConstraintsBO objIndexConstraintsBOParam,
			Map<String, String> multiCommentMap) {

		// Builds the final DDL from the column script, the distribution clause, ON COMMIT rows,
		// saved comments and extra keywords. It ends with a ';' and then lists each queued index
		// statement on its own line.
		String finalScript = null;

		finalScript = teradataMapIndex.doGetDDLColumnScript(objIndexConstraintsBOParam);

		String primaryICreation = objIndexConstraintsBOParam.getPrimaryICreation();

		if (primaryICreation != null) {
			finalScript = teradataMapIndex.updateScriptWithPrimIdx(finalScript, primaryICreation);
		} else {
			// With no distribution clause, a plain column list is wrapped, so "a int, b int"
			// becomes "(a int, b int)"; scripts starting with AS and empty scripts are left
			// unwrapped.
			if (!finalScript.matches("(?i)(?<!\\w)AS(?!\\w).*") && !finalScript.isEmpty()) {
				finalScript = "(" + finalScript + ")";
			}
		}

		String onCommitRows = objIndexConstraintsBOParam.getOnCommitRows();

		if (onCommitRows != null) {
			// For a column-list script, ON COMMIT goes before DISTRIBUTE BY, or at the end if
			// there is none. For a query-based script, marked by ##QUERY## or containing select,
			// it is put in front.
			if (!finalScript.contains("##QUERY##") && !QueryConversionUtility.containsCheck(finalScript, "select")) {
				if (finalScript.contains("DISTRIBUTE BY")) {
					int index = finalScript.indexOf("DISTRIBUTE BY");
					finalScript = finalScript.substring(0, index) + " " + onCommitRows + " "
							+ finalScript.substring(index);
				} else {
					finalScript = finalScript + " " + onCommitRows;
				}
			} else {
				finalScript = onCommitRows + " " + finalScript;
			}
		}

		StringBuffer finalStrPartition = new StringBuffer(finalScript);

		if (multiCommentMap != null && !multiCommentMap.isEmpty()) {
			for (Map.Entry<String, String> entry : multiCommentMap.entrySet()) {
				finalStrPartition.append(entry.getValue());
			}

		}

		finalScript = finalStrPartition.toString();

		String extraKeywords = objIndexConstraintsBOParam.getExtraKeywords();
		// Extra keywords are appended only if their text without ';' is not already in the script;
		// the check below still guarantees a closing ';'.
		if (extraKeywords.isEmpty()) {
			finalScript = finalScript + ";";
		} else {
			String extraKey = extraKeywords.replace(";", "");
			if (!finalScript.contains(extraKey.trim())) {
				finalScript = finalScript + extraKeywords;
			}
		}

		if (!finalScript.trim().endsWith(";")) {
			finalScript = finalScript + ";";
		}

		StringBuffer finalStr = new StringBuffer(finalScript);

		for (String index : allIndexList) {
			finalStr.append(IGaussDBConstants.NEW_LINE).append(" ").append(index);
		}

		return finalStr.toString();
	}

	/**
	 *
	 * @param objIndexConstraintsBOParam
	 * @param tblNameParam
	 * @return objIndexConstraintsBOParam
	 */
	private IIndexConstraintsBO doDecideIndexesCreation(IIndexConstraintsBO objIndexConstraintsBOParam,
			String tblNameParam) {

		// Changes the given object in place and returns it; the primary-key and no-primary-key
		// paths differ in how they choose the distribution column.
		if (objIndexConstraintsBOParam.isPrimaryKey()) {
			doIndexCreationForPrimaryKey(objIndexConstraintsBOParam, tblNameParam);
		} else {
			doIndexCreationForNoPrimaryKey(objIndexConstraintsBOParam, tblNameParam);
		}
		return objIndexConstraintsBOParam;
	}

	/**
	 *
	 * @param objIndexConstraintsBOParam
	 * @param tblNameParam
	 */
	private void doIndexCreationForNoPrimaryKey(IIndexConstraintsBO objIndexConstraintsBOParam, String tblNameParam) {
		// Uses the declared primary index, with its "name-" prefix removed. Otherwise it falls
		// back to the first UNIQUE constraint, then the first unique index, and keeps only the
		// first column of a fallback ("a,b" becomes "a"). Without any of these, no DISTRIBUTE BY
		// is set and no unique lists are processed, but plain indexes are always queued.
		String distributeByHash = null;
		String primaryIndex = objIndexConstraintsBOParam.getPrimaryIndex();

		if (primaryIndex != null) {
			primaryIndex = getPrimaryIdx(primaryIndex);
		}
		if (primaryIndex == null) {
			if (!objIndexConstraintsBOParam.getUniqueList().isEmpty()) {
				primaryIndex = objIndexConstraintsBOParam.getUniqueList().get(0);
			} else if (!objIndexConstraintsBOParam.getUniqueIndexList().isEmpty()) {
				primaryIndex = objIndexConstraintsBOParam.getUniqueIndexList().get(0);
				primaryIndex = getPrimaryIdx(primaryIndex);
			}

			if (primaryIndex != null && primaryIndex.contains(",")) {
				primaryIndex = primaryIndex.substring(0, primaryIndex.indexOf(','));
			}
		}

		if (primaryIndex != null) {

			teradataMapIndex.doReplaceMapValuesToComment(objIndexConstraintsBOParam.getIndexMap());

			distributeByHash = "DISTRIBUTE BY HASH (" + primaryIndex + ")";
			objIndexConstraintsBOParam.setPrimaryICreation(distributeByHash);

			doChkForCreateIdxes(objIndexConstraintsBOParam, "unique", tblNameParam, primaryIndex, true);
			doChkForCreateIdxes(objIndexConstraintsBOParam, "uniqueindex", tblNameParam, primaryIndex, false);
		}
		doCreateIndexes(objIndexConstraintsBOParam.getIndexList(), "", tblNameParam);

	}

	/**
	 *
	 * @param objIndexConstraintsBOParam
	 * @param tblNameParam
	 */
	private void doIndexCreationForPrimaryKey(IIndexConstraintsBO objIndexConstraintsBOParam, String tblNameParam) {
		// A primary index that doChkForSuperSet accepts against the key columns becomes the
		// distribution column as it is. Otherwise the columns it shares with a multi-column key
		// are used. If none remain, the first key column is used, and in that last case no
		// DISTRIBUTE BY clause is set here.
		String primaryKeyColumn = objIndexConstraintsBOParam.getPrimaryKeyCols();

		String primaryIndex = objIndexConstraintsBOParam.getPrimaryIndex();
		boolean isSuperSet = false;
		if (primaryIndex != null) {
			primaryIndex = getPrimaryIdx(primaryIndex);
			isSuperSet = teradataMapIndex.doChkForSuperSet(primaryKeyColumn, primaryIndex);
		}

		getDistriByHash(objIndexConstraintsBOParam, primaryIndex, isSuperSet);

		if (!isSuperSet && primaryIndex != null) {
			primaryIndex = setPrimaryIdx(objIndexConstraintsBOParam, primaryKeyColumn, primaryIndex);
		}

		if (!isSuperSet && primaryIndex == null) {
			if (primaryKeyColumn.contains(",")) {

				primaryIndex = primaryKeyColumn.substring(0, primaryKeyColumn.indexOf(','));
			} else if (!primaryKeyColumn.contains(",")) {
				primaryIndex = primaryKeyColumn;

			}
		}

		teradataMapIndex.doReplaceMapValuesToComment(objIndexConstraintsBOParam.getIndexMap());

		if (primaryIndex != null) {
			doChkForCreateIdxes(objIndexConstraintsBOParam, "unique", tblNameParam, primaryIndex, true);
			doChkForCreateIdxes(objIndexConstraintsBOParam, "uniqueindex", tblNameParam, primaryIndex, false);
		}
		doCreateIndexes(objIndexConstraintsBOParam.getIndexList(), "", tblNameParam);
	}

	/**
	 * Only a multi-column key can keep part of the index. For key "a,b,c" and index "b,d", the
	 * common list is "b", giving DISTRIBUTE BY HASH (b). A single-column key, or no common column,
	 * returns null and sets nothing.
	 */
	private String setPrimaryIdx(IIndexConstraintsBO objIndexConstraintsBOParam, String primaryKeyColumn,
			String input) {
		String primaryIndex = input;
		String distributeByHash = "";
		if (primaryKeyColumn.contains(",")) {

			List<String> distributeByHashLst = QueryConversionUtility.getLstFrmStringWithComma(primaryIndex, true);
			List<String> primaryKeyColsLst = QueryConversionUtility.getLstFrmStringWithComma(primaryKeyColumn, true);

			distributeByHashLst.retainAll(primaryKeyColsLst);
			if (distributeByHashLst.size() != 0) {
				primaryIndex = QueryConversionUtility.doGetStrFrmListWithComma(distributeByHashLst);
			} else {
				primaryIndex = null;
			}
		} else if (!primaryKeyColumn.contains(",")) {
			primaryIndex = null;
		}

		if (primaryIndex != null) {
			distributeByHash = "DISTRIBUTE BY HASH (" + primaryIndex + ")";
			objIndexConstraintsBOParam.setPrimaryICreation(distributeByHash);
		}
		return primaryIndex;
	}

	/**
	 * Sets the distribution clause only for the superset case; in other cases setPrimaryIdx
	 * decides.
	 */
	private void getDistriByHash(IIndexConstraintsBO objIndexConstraintsBOParam, String primaryIndex,
			boolean isSuperSet) {
		String distributeByHash;
		if (isSuperSet) {
			distributeByHash = "DISTRIBUTE BY HASH (" + primaryIndex + ")";
			objIndexConstraintsBOParam.setPrimaryICreation(distributeByHash);
		}
	}

	/**
	 * Drops everything up to the first '-', which separates an index name from its columns:
	 * "idx1-a,b" becomes "a,b"; text without '-' is unchanged.
	 */
	private String getPrimaryIdx(String input) {
		String primaryIndex = input;
		if (primaryIndex.contains("-")) {
			primaryIndex = primaryIndex.substring(primaryIndex.indexOf('-') + 1);
		}
		return primaryIndex;
	}

	/**
	 * For each UNIQUE constraint, when isUniqueConstraint is true, or each unique index: one equal
	 * to the distribution column, or a multi-column one that doChkForSuperSet accepts, stays
	 * unique. A constraint is kept, and an index becomes a UNIQUE index. Every other entry becomes
	 * a plain index, so its uniqueness is not kept.
	 */
	private void doChkForCreateIdxes(IIndexConstraintsBO objIndexConstraintsBOParam, String constraint,
			String tblNameParam, String distributeByHashCol, boolean isUniqueConstraint) {

		boolean isSuperSet = false;
		String idxName = null;
		List<String> indexList = null;

		if (constraint.equalsIgnoreCase("unique")) {
			indexList = objIndexConstraintsBOParam.getUniqueList();
		} else {
			indexList = objIndexConstraintsBOParam.getUniqueIndexList();
		}

		for (String indexCol : indexList) {
			idxName = "";
			if (indexCol.contains("-")) {
				int idx = indexCol.indexOf('-');
				idxName = indexCol.substring(0, idx);

				indexCol = indexCol.substring(idx + 1);
			}

			if (!indexCol.equalsIgnoreCase(distributeByHashCol)) {

				if (indexCol.contains(",")) {
					isSuperSet = teradataMapIndex.doChkForSuperSet(indexCol, distributeByHashCol);
					if (isSuperSet) {
						if (isUniqueConstraint) {
							teradataMapIndex.doKeepUniqueConstraint(objIndexConstraintsBOParam, indexCol);
						} else {
							doCreateIndexes(indexCol, "UNIQUE", tblNameParam, idxName);
						}
					} else {

						doCreateIndexes(indexCol, "", tblNameParam, idxName);
					}
				} else {
					doCreateIndexes(indexCol, "", tblNameParam, idxName);
				}
			} else {
				if (isUniqueConstraint) {
					teradataMapIndex.doKeepUniqueConstraint(objIndexConstraintsBOParam, indexCol);
				} else {
					// no unique index on the distribution column when converting to column store
					if (!(FeatureLoader.getStringProperty("unique_primary_index_in_column_table")
							.equalsIgnoreCase("false")
							&& FeatureLoader.getStringProperty("rowstoreToColumnstore").equalsIgnoreCase("true"))) {
						doCreateIndexes(indexCol, "UNIQUE", tblNameParam, idxName);
					}
				}
			}
		}
	}

	/**
	 * Builds one statement per entry, taking an index name from a "name-" prefix and adding
	 * brackets when missing: "ix1-a,b" on table db.t gives "CREATE INDEX ix1 on db.t (a,b);". An
	 * empty unique string leaves out the UNIQUE word.
	 */
	private void doCreateIndexes(List<String> columnList, String unique, String tblNameParam) {
		StringBuffer indexScript = null;
		String idxName = null;

		if (columnList.size() != 0) {
			for (String columnName : columnList) {
				indexScript = new StringBuffer(128);
				idxName = "";
				if (columnName.contains("-")) {

					int idx = columnName.indexOf('-');
					idxName = columnName.substring(0, idx);

					columnName = columnName.substring(idx + 1);
				}

				if (!columnName.trim().startsWith("(")) {
					columnName = "(" + columnName + ")";
				}

				indexScript.append("CREATE").append(" ");

				if (!unique.isEmpty()) {
					indexScript.append(unique).append(" ");
				}

				indexScript.append(QueryConversionUtility.toUpper("index")).append(" ");

				if (!idxName.isEmpty()) {
					indexScript.append(idxName).append(" ");
				}
				indexScript.append("on").append(" ");

				indexScript.append(tblNameParam).append(" ");

				indexScript.append(columnName).append(";");

				allIndexList.add(indexScript.toString());
			}

		}
	}

	/**
	 * Single-entry form of the method above; a "name-" prefix in the column overrides idxNameInp,
	 * and a null or empty column queues nothing.
	 */
	private void doCreateIndexes(String columnInp, String unique, String tblNameParam, String idxNameInp) {
		StringBuffer indexScript = null;
		String idxName = idxNameInp;
		String column = columnInp;

		if (column != null && !column.isEmpty()) {
			if (column.contains("-")) {

				int idx = column.indexOf('-');
				idxName = column.substring(0, idx);

				column = column.substring(idx + 1);
			}

			indexScript = new StringBuffer(128);

			if (!column.trim().startsWith("(")) {
				column = "(" + column + ")";
			}

			indexScript.append("CREATE").append(" ");

			if (!unique.isEmpty()) {
				indexScript.append(unique).append(" ");
			}

			indexScript.append(QueryConversionUtility.toUpper("index")).append(" ");

			if (idxName != null && !idxName.isEmpty()) {
				indexScript.append(idxName).append(" ");
			}
			indexScript.append("on").append(" ");

			indexScript.append(tblNameParam).append(" ");

			indexScript.append(column).append(";");

			allIndexList.add(indexScript.toString());
		}
	}

	/**
	 * Substitutes aliases in "grpelement" and "havingClause", then returns only the
	 * GroupingFeature result; the first two calls count only through their map rewrites.
	 */
	public boolean doGrpingFn(Map<String, String> parserMap) {

		boolean isValid = false;

		GroupingFeature groupingFeature = new GroupingFeature();

		isValid = doCheckAliasFnReplace(parserMap, isValid, "grpelement");

		isValid = doCheckAliasFnReplace(parserMap, isValid, "havingClause");

		isValid = groupingFeature.doGrpingFn(parserMap, replaceValMap, aliasColumnMap);

		return isValid;
	}

	/**
	 * Replaces alias map values that are replaceValMap keys with the matching
	 * replaceValMap values.
	 */
	private void updAliasMapWithReplaceValMap() {
		// An alias whose column is exactly a placeholder key gets that placeholder's text. Putting
		// an existing key does not change the map's structure, so iterating over it stays valid.
		String replaceKey = null;
		String aliasColumn = null;
		for (Map.Entry<String, String> replaceEntry : replaceValMap.entrySet()) {

			replaceKey = replaceEntry.getKey();
			for (Map.Entry<String, String> aliasEntry : aliasColumnMap.entrySet()) {
				aliasColumn = aliasEntry.getValue();
				if (replaceKey.equals(aliasColumn)) {
					aliasColumnMap.put(aliasEntry.getKey(), replaceEntry.getValue());
				}
			}
		}
	}

	/**
	 * Substitutes aliases into every placeholder text whose key the alias's column does not
	 * contain. When the column is a "_COLUMN__" expression and the text has no $alias or ${alias}
	 * reference, whole-word uses of the alias are bracketed first. For example, "tot * 2" becomes
	 * "(tot) * 2", so the substituted expression stays grouped.
	 */
	private void updateReplaceValMapWithAlias() {

		for (Map.Entry<String, String> aliasEntry : aliasColumnMap.entrySet()) {

			String aliasName = aliasEntry.getKey();

			String aliasColumn = aliasEntry.getValue();

			for (Map.Entry<String, String> replaceEntry : replaceValMap.entrySet()) {

				String replaceMapVal = " " + replaceEntry.getValue() + " ";
				String replaceMapKey = replaceEntry.getKey();

				if (!QueryConversionUtility.containsCheck(aliasColumn.trim(), replaceMapKey.trim())) {

					String patternString = QueryConversionUtility.doGetAliasPattern(aliasName);
					if (QueryConversionUtility.containsCheck(aliasColumn, "_COLUMN__") && !(replaceMapVal
							.matches("(?i)(?:.*)\\$\\s*(?:\\{\\s*)?" + aliasName + "(?:\\s*\\})?(?:.*)"))) {
						replaceMapVal = replaceMapVal.replaceAll("(?<!\\w)" + Pattern.quote(aliasName) + "(?!\\w)",
								Matcher.quoteReplacement("(" + aliasName + ")"));
					}
					replaceMapVal = QueryConversionUtility.doReplaceSpecificGrp(replaceMapVal, patternString, "",
							aliasColumnMap.get(aliasName), 1, false);
					replaceValMap.put(replaceMapKey, replaceMapVal.trim());
				}
			}
		}
	}

	/**
	 * Rewrites the qualify clause into row columns and a where condition.
	 * @param parserMap
	 */
	public void changeInQualifyClause(IReplacerMap parserMap) {
		// Turns each QUALIFY condition into a reference to an outer query named Q plus "QryCnt".
		// Analytic calls become numbered ROW_NUMn columns: "RANK() OVER(ORDER BY x DESC ) <= 3"
		// with QryCnt 2 gives the where text "Q2.ROW_NUM1 <= 3" and the column "… as ROW_NUM1".
		// The results go to "rowcolumns" and "qualifyWhere".
		String qualifyClause = parserMap.get("qualifyclause");
		// Teradata's RANK(x) ranks by x descending: its keys get DESC and the call becomes a window,
		// "RANK(x) <= 3" gives "RANK() OVER(ORDER BY x DESC ) <= 3".
		qualifyClause = TeradataQueryKeywordReplacer.doGetReplacementForOrderbyInRankFunc(qualifyClause)
				.replaceAll("(?i)(?<!\\w)(rank\\s*(?:#S#\\d+#E#\\s*)*)\\((?!\\s*\\))", "$1() OVER(ORDER BY ");
		Map<String, String> overMap = new LinkedHashMap<>(10);

		// OVER(...) bodies are swapped for ##OVER##n# markers while the clause is split, and
		// restored from overMap before any text is used.
		qualifyClause = QueryConversionUtility.doReplaceOverStr(qualifyClause, overMap);

		List<String> colsLst = teradataMapIndex.getQualifyColsInLst(qualifyClause);

		String rankCol = null;

		boolean isValid = false;

		int colCnt = 1;

		StringBuffer colBuf = new StringBuffer(128);
		StringBuffer whereBuf = new StringBuffer(128);

		// The list alternates a condition with the connector that follows it, so the loop steps by
		// two and colCnt counts conditions from 1.
		for (int iIndex = 0; iIndex < colsLst.size(); iIndex += 2) {

			String rankColInit = colsLst.get(iIndex);
			String rownumCnt = "ROW_NUM" + colCnt;

			rankCol = getRankColumn(parserMap, overMap, rankColInit);

			String colmn = colsLst.get(iIndex);
			colmn = QueryConversionUtility.getRplFromMap(colmn, overMap, "(" + "##OVER##\\d+#" + ")");

			String modifiedAnalyticCol = null;
			if (rankCol.matches("(?i).*(?<!\\w)(?:RANK|ROW_NUMBER|MDIFF|SUM)\\s*\\(.*")) {
				// getRankColumn has just stored the call under "QualifyCols", so the alias pass
				// rewrites that call before it becomes a ROW_NUMn column.
				isValid = doCheckAliasFnReplace(parserMap, isValid, "QualifyCols");
				modifiedAnalyticCol = colmn.replace(rankCol.trim(), "Q" + parserMap.get("QryCnt") + "." + rownumCnt);
				colsLst.set(iIndex, parserMap.get("QualifyCols") + " as " + rownumCnt);
				colBuf.append(",").append(colsLst.get(iIndex));

			} else {
				modifiedAnalyticCol = getModCol(parserMap, rankCol, colmn);

			}
			getWhereBuff(colsLst, whereBuf, modifiedAnalyticCol, iIndex);
			colCnt++;

		}

		// colCnt is one past the number of conditions when it reaches addOrderByColumn.
		String rowcolumns = teradataMapIndex.addOrderByColumn(parserMap, colCnt) + colBuf.toString();
		String whereBufStr = QueryConversionUtility.getRplFromMap(whereBuf.toString(), overMap,
				"(" + "##OVER##\\d+#" + ")");
		parserMap.put("rowcolumns", rowcolumns);

		parserMap.put("qualifyWhere", whereBufStr);
	}

	/**
	 * A connector is appended only when another condition follows: with [c1, AND, c2], index 0
	 * gets "AND " and index 2 gets nothing.
	 */
	private void getWhereBuff(List<String> colsLst, StringBuffer whereBuf, String modifiedAnalyticCol, int iIndex) {
		whereBuf.append(modifiedAnalyticCol);
		if (iIndex < colsLst.size() - 2) {
			whereBuf.append(colsLst.get(iIndex + 1)).append(" ");
		}
	}

	/**
	 * Keeps what follows the first '.' and qualifies it with the outer query: "t.c = 1" with
	 * QryCnt 2 becomes "Q2.c = 1".
	 */
	private String getModCol(IReplacerMap parserMap, String rankCol, String colmn) {
		String rankColumn = rankCol.contains(".") ? rankCol.substring(rankCol.indexOf('.') + 1) : rankCol;
		String modifiedAnalyticCol = colmn.replace(rankCol.trim(),
				"Q" + parserMap.get("QryCnt") + "." + rankColumn.trim());
		return modifiedAnalyticCol;
	}

	/**
	 * Cuts the condition at its first comparison operator outside brackets, so "x.amt > 100"
	 * leaves "x.amt ". It restores OVER bodies, balances brackets and stores the result under
	 * "QualifyCols" as well as returning it.
	 */
	private String getRankColumn(IReplacerMap parserMap, Map<String, String> overMap, String input) {
		String rankColInit = input;

		if (rankColInit
				.matches("(?i).*(?:<=|>=|<>|=|>|<|\\s*(?<!\\w)(is|in|not\\s+in)(?!\\w))(.*)")) {
			Matcher matchVal = COMPARISON_OPERATORS.matcher(rankColInit);
			if (matchVal.find()) {
				rankColInit = rankColInit.substring(0, matchVal.start(1));
			}
		}
		rankColInit = QueryConversionUtility.getRplFromMap(rankColInit, overMap, "(" + "##OVER##\\d+#" + ")");

		String rankCol = QueryConversionUtility.doCorrectBrackets(rankColInit);
		parserMap.put("QualifyCols", rankCol);
		return rankCol;
	}

}
