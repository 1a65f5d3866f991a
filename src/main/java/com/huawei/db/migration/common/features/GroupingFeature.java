/*
 * Rewrites a parsed query that uses ROLLUP, CUBE or GROUPING SETS into a "union all" of plain
 * GROUP BY selects. It works on clause text held in a parser map under keys such as
 * "aliascolumnname", "from", "grpelement", "orderby" and "havingClause". doGrpingFn drives the
 * whole path: it cuts out any QUALIFY condition, aliases grouping calls and duplicate column
 * names, and sets rank-style columns aside. It then builds the union text under "groupFn" and
 * rewrites "columnList", "orderby" and "havingClause", wrapping the result for QUALIFY or TOP.
 * Instance fields carry state between these steps, and aliasCount is never reset, so func_alias
 * numbers keep rising across calls on one instance.
 */
package com.huawei.db.migration.common.features;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.teradata.TeradataQueryKeywordReplacer;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents the Grouping feature implementation.
 */
public class GroupingFeature {
    private static final Logger logger = LogManager.getLogger(GroupingFeature.class);
    /**
     * Captures the text before the first standalone word "as" that follows whitespace; "(?!\w)"
     * rejects words such as "asc". For "grouping(a) as g1", group 1 is "grouping(a)".
     */
    private static final Pattern AS_PATTERN = Pattern.compile("(?i)(.*?)\\s+as(?!\\w)");
    /**
     * Numbers the func_alias names handed out by doRplGrping and doModifyGroupingCol; starts at 1
     * and is only ever incremented.
     */
    private int aliasCount = 1;
    /**
     * Compiled on the first RATIO_TO_REPORT value seen and reused on later calls.
     */
    private Pattern ratioToReportPattern;
    /**
     * Holds the columns appended by doAddAggColsInColsLst once getColAliasNames has removed the
     * originals from it; those columns are later taken out of the output column list.
     */
    private List<String> colNamesAddedTemp;
    /**
     * Order by text after alias rewriting; topFnImpl's percent branch reads it again to close the
     * top_function block.
     */
    private String orderByStr;
    private String topValue = "";
    /**
     * Alias list extended with a TOP_RNK column, or rebuilt for QUALIFY, before it is written to
     * "columnList".
     */
    private List<String> colAliasNew;
    /**
     * Started empty by updateMapForTopFn and appended to by topFnImpl.
     */
    private StringBuffer valueStr;
    /**
     * Having text that decideGrpingFn passes into every union branch; handleGroupingFn sets it.
     */
    private String havingString;
    /**
     * cmntAtStart, cmntAtEnd and inputCol hold one column's state between doRemDotOrAppendAlias
     * and formColumnWithGrping and are cleared before each column.
     */
    private String cmntAtStart;
    private String cmntAtEnd;
    private String inputCol;

    /**
     * Method to handle implementation of grouping fn.
     * 
     * @param parserMap Map<String, String>
     * @param replaceValMap Map<String, String>
     * @param aliasColumnMap Map<String, String>
     * @return isSuccess
     */
    public boolean doGrpingFn(Map<String, String> parserMap, Map<String, String> replaceValMap,
        Map<String, String> aliasColumnMap) {
        logger.debug("Grouping Function enabled");
        String columns = parserMap.get("aliascolumnname");
        String query = parserMap.get("sqlquery");
        String havingStr = parserMap.get("havingClause");

        // havingGrp stays null unless the having clause mentions grouping; in that case
        // doUpdHavingClauseInMap writes an empty "havingClause".
        String havingGrp = null;
        String qualifyStr = null;
        // QUALIFY is cut out of the clause texts in parserMap before "orderby", "grpelement",
        // "havingClause" and "from" are read below, so none of them carries it into the union
        // branches.
        qualifyStr = getQualifyStr(parserMap, query, qualifyStr);

        // A having clause that uses grouping() cannot sit inside each branch, so it is moved to
        // havingGrp and the per-branch having text becomes empty.
        if (QueryConversionUtility.containsCheck(havingStr, "grouping")) {
            havingGrp = setHavingGrpValue(havingStr);
            havingStr = "";
        }
        columns = dpPutColAliasForCols(aliasColumnMap, columns);

        ColumnSplitter splitter = new ColumnSplitter();
        // colNames is the select list split into single column texts, after alias handling and
        // with parentheses spacing normalised.
        List<String> colNames = splitter.doGetAllColumns(columns);
        List<String> rankRowList = getRankList(replaceValMap, query);

        // Snapshot taken before RATIO_TO_REPORT arguments are appended; getColAliasNames diffs
        // against it to find the appended columns.
        List<String> colNamesTemp = new ArrayList<>(colNames);

        Boolean isColAdded = doAddAggColsInColsLst(replaceValMap, colNames);

        // Copy taken after the additions but before rank columns are removed, so the diff in
        // getColAliasNames sees the appended columns.
        colNamesAddedTemp = new ArrayList<>(colNames);
        // Rank and row-number columns leave colNames here and rankRowList keeps them with their
        // positions, for doGetRankOuterQry to put back later.
        doRmvRnkColFrmColumns(rankRowList, colNames);
        List<String> colAliasNames = getColAliasNames(colNames, colNamesTemp, isColAdded, colNamesAddedTemp);
        // Columns whose placeholder values contain grouping calls are dropped from the working
        // list; their calls return as func_alias columns.
        colNames = getColLstByRmvGrpCols(replaceValMap, colNames, colAliasNames);
        // The having text is rewritten against colNames before the group-by columns are appended
        // to it.
        havingGrp = doUpdHavingClauseInMap(parserMap, havingGrp, colNames);

        orderByStr = parserMap.get("orderby");
        // Grouping calls in the order by become func_alias names, and their "call AS alias"
        // columns are appended to colNames.
        orderByStr = setOrderByStrValue(orderByStr, colNames);

        String grpElmnts = parserMap.get("grpelement");
        grpElmnts = setGrpElements(grpElmnts);
        // grpList holds the group-by elements, such as ["a", "b"] for "ROLLUP(a, b)" text whose
        // list is "(a, b)".
        List<String> grpList = splitter.doGetAllColumns(grpElmnts);
        // Group-by columns go to the end of the select list, so each union branch can null them.
        colNames = setColNames(colNames, grpList);

        boolean isSuccess = true;
        String fromStr = parserMap.get("from");
        // isSuccess enters as true and handleGroupingFn only ever sets it to true, so the method
        // returns true whenever it finishes without an exception.
        isSuccess = handleGroupingFn(parserMap, replaceValMap, isSuccess, fromStr, havingStr, colNames, rankRowList,
            colAliasNames, grpList);
        orderByStr = setOrderByValueToParseMap(parserMap, aliasColumnMap, orderByStr);
        // QUALIFY is applied last, wrapping the "groupFn" union built above.
        havingGrp = doGetHavGrpFrmQualify(parserMap, aliasColumnMap, qualifyStr, havingGrp, colAliasNames);
        topValue = parserMap.get("TopValue");
        String topFn = parserMap.get("TopFunction");

        // TOP is handled only when the parser found a TopValue; topValue is kept in a field for
        // topFnImpl.
        if (topValue != null) {
            updateMapForTopFn(parserMap, replaceValMap, topFn, havingGrp, colAliasNames);
        }
        return isSuccess;
    }

    /**
     * @param parserMap Map<String,String>
     * @param query String
     * @param input String
     * @return qualifyStr String
     */
    private String getQualifyStr(Map<String, String> parserMap, String query, String input) {
        // Clauses are searched in the order from, orderby, grpelement, havingClause; the first
        // match wins, and doRplQualify also removes the matched text from that clause in
        // parserMap.
        String qualifyStr = input;
        if (QueryConversionUtility.containsCheck(query, "qualify")) {
            qualifyStr = doRplQualify("from", parserMap);
            if (qualifyStr == null) {
                qualifyStr = doRplQualify("orderby", parserMap);
            }
            if (qualifyStr == null) {
                qualifyStr = doRplQualify("grpelement", parserMap);
            }
            if (qualifyStr == null) {
                qualifyStr = doRplQualify("havingClause", parserMap);
            }
        }
        return qualifyStr;
    }

    private boolean handleGroupingFn(final Map<String, String> parserMap, final Map<String, String> replaceValMap,
        boolean isSucc, String fromStr, String havingStr, List<String> colNames, List<String> rankRowList,
        List<String> colAliasNames, List<String> grpList) {
        boolean isSuccess = isSucc;
        // Stored in a field because decideGrpingFn reads it from there rather than taking it as a
        // parameter.
        havingString = havingStr;
        String grpingFn = parserMap.get("groupingfn");
        grpingFn = QueryConversionUtility.toUpper(grpingFn);
        // output is null when the function text is none of ROLLUP, CUBE or GROUPING SETS; then no
        // "groupFn" or "columnList" is written.
        String output = decideGrpingFn(colNames, grpList, fromStr, grpingFn, replaceValMap);
        if (output != null) {
            isSuccess = true;
            setGroupFnOutValMap(parserMap, replaceValMap, output);
            updateMapWithGrpQryCols(parserMap, replaceValMap, colNames, rankRowList, colAliasNames);
        }
        return isSuccess;
    }

    private void setGroupFnOutValMap(Map<String, String> parserMap, final Map<String, String> replaceValMap,
        String output) {
        // Placeholder keys in the union text are replaced with their values from replaceValMap
        // before the text is stored.
        String outputQry = QueryConversionUtility.doReplaceFunctionVariables(output, replaceValMap,
            "COLUMN__");
        parserMap.put("groupFn", outputQry);
    }

    private List<String> getColAliasNames(List<String> colNames, List<String> colNamesTemp, Boolean isColAdded,
        List<String> colNamesAddedTemp) {
        List<String> colAliasNames = null;
        // colNamesAddedTemp is the field itself, changed in place: with colNamesTemp [a, b] and
        // colNamesAddedTemp [a, b, x], it becomes [x].
        colNamesAddedTemp.removeAll(colNamesTemp);
        // Appended RATIO_TO_REPORT arguments get their own alias handling only when some were
        // actually added.
        if (colNamesAddedTemp.size() != 0 && isColAdded) {
            colAliasNames = QueryConversionUtility.doGetAliasList(colNames, colNamesAddedTemp);
        } else {
            colAliasNames = QueryConversionUtility.doGetAliasList(colNames);
        }
        // Qualified names become bare names, for example "t.a" becomes "a".
        colAliasNames = doRmvDotFrmAliasLst(colAliasNames);
        return colAliasNames;
    }

    private String setOrderByValueToParseMap(Map<String, String> parserMap, Map<String, String> aliasColumnMap,
        String orderByStr) {
        String orderByString = orderByStr;
        // An empty order by is left out of parserMap untouched.
        if (!orderByString.isEmpty()) {
            orderByString = doChangeAliasInOrderBy(aliasColumnMap, orderByString);
            parserMap.put("orderby", orderByString);
        }
        return orderByString;
    }

    /**
     * @param colNames List<String>
     * @param grpList List<String>
     * @return columnNames List<String>
     */
    private List<String> setColNames(List<String> colNames, List<String> grpList) {
        List<String> columnNames = colNames;
        // The case-insensitive TreeSet keeps the first spelling seen and sorts the elements, so
        // ["B", "a", "b"] becomes {a, B}, appended in that order.
        TreeSet<String> uniqueCols = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        uniqueCols.addAll(grpList);
        columnNames = doAddGroupByColumns(columnNames, uniqueCols);
        return columnNames;
    }

    private String setGrpElements(String grpElmnts) {
        String groupElements = grpElmnts.trim();
        // Only a leading "(" is checked; "(a, b)" has its parentheses removed before splitting.
        if (groupElements.startsWith("(")) {
            groupElements = QueryConversionUtility.removeParenthesis(groupElements);
        }
        return groupElements;
    }

    private String setOrderByStrValue(String orderByStr, List<String> colNames) {
        String orderByString = orderByStr;
        // Grouping aliases from the select list are substituted first, and any grouping calls left
        // over get new func_alias columns.
        if (!orderByString.isEmpty()) {
            orderByString = extractColsAndRplWithAlias(orderByString, colNames);
            orderByString = doRplGrping(orderByString, colNames);
        }
        return orderByString;
    }

    private String setHavingGrpValue(String havingStr) {
        String havingGrp = havingStr;
        // Spacing around parentheses and commas is collapsed the same way
        // extractColsAndRplWithAlias builds its keys, so "GROUPING ( a ) = 1" becomes
        // "GROUPING(a)= 1" and can match key "GROUPING(A)".
        havingGrp = havingGrp.replaceAll("\\s*\\(\\s*", "(");
        havingGrp = havingGrp.replaceAll("\\s*\\)\\s*", ")");
        havingGrp = havingGrp.replaceAll("\\s+,\\s+|\\s+,|,\\s+", ",");
        return havingGrp;
    }

    private boolean doAddAggColsInColsLst(final Map<String, String> replaceValMap, List<String> colNames) {
        boolean isColAdded = false;
        // Each replaceValMap value containing RATIO_TO_REPORT has its call argument extracted; the
        // argument is appended to colNames unless a column already matches it.
        for (Map.Entry<String, String> mapCol : replaceValMap.entrySet()) {
            String colVal = mapCol.getValue();
            if (QueryConversionUtility.isExactMatch(colVal, "RATIO_TO_REPORT")) {
                if (ratioToReportPattern == null) {
                    ratioToReportPattern = Pattern.compile("(?i)(?<!\\w)(RATIO_TO_REPORT\\s*\\(.*)");
                }
                Matcher match = ratioToReportPattern.matcher(colVal);

                if (match.find()) {
                    String ratioToReport = match.group(1);
                    String ratioCol = QueryConversionUtility.doGetReplaceString(ratioToReport);
                    ratioCol = QueryConversionUtility.removeParenthesis(ratioCol);
                    String ratioColumn = ratioCol;
                    boolean isColPresent = false;
                    for (String col : colNames) {
                        // A placeholder column may carry an alias after a space; only the key
                        // before the first space is looked up.
                        if (col.trim().startsWith("_COLUMN__")) {
                            col = col.contains(" ") ? col.substring(0, col.indexOf(' ')) : col;
                            col = replaceValMap.get(col);
                        }
                        // Whitespace is removed on both sides and case ignored, so "sum ( x )"
                        // matches "SUM(x)".
                        String column = col.replaceAll("\\s+", "");
                        ratioCol = ratioCol.replaceAll("\\s+", "");
                        if (column.equalsIgnoreCase(ratioCol)) {
                            isColPresent = true;
                            break;
                        }
                    }
                    // ratioColumn keeps the original spacing, since ratioCol was changed during
                    // comparison.
                    if (!isColPresent) {
                        colNames.add(ratioColumn);
                        isColAdded = true;
                    }
                }
            }
        }
        return isColAdded;
    }

    private void updateMapWithGrpQryCols(Map<String, String> parserMap, final Map<String, String> replaceValMap,
        List<String> colNames, List<String> rankRowList, List<String> colAliasNames) {
        // With rank columns present, they are rebuilt over the aliases and put back at their
        // positions; otherwise the alias list is used as it stands.
        if (!rankRowList.isEmpty()) {
            String colStr = doGetRankOuterQry(rankRowList, colNames, colAliasNames, replaceValMap, colNamesAddedTemp);
            parserMap.put("columnList", colStr);
        } else {
            // Appended RATIO_TO_REPORT arguments and aggColumnalias entries are dropped before the
            // list becomes "columnList".
            doRmvRatioColFromColsLst(colAliasNames, colNamesAddedTemp);
            String colSt = QueryConversionUtility.doGetStrFrmListWithComma(colAliasNames);
            colSt = QueryConversionUtility.doReplaceFunctionVariables(colSt, replaceValMap, "COLUMN__");
            parserMap.put("columnList", colSt);
        }
    }

    /**
     * @param parserMap Map<String,String>
     * @param replaceValMap Map<String,String>
     * @param topFn String
     * @param havingGrp String
     * @param colAliasNames List<String>
     */
    private void updateMapForTopFn(Map<String, String> parserMap, final Map<String, String> replaceValMap,
        String topFn, String havingGrp, List<String> colAliasNames) {
        valueStr = new StringBuffer();
        // Without a TopFunction, the order by gets a plain limit, e.g. topValue "10" appends "
        // limit 10".
        if (topFn == null) {
            valueStr.append(" ").append("limit").append(" ").append(topValue);
            parserMap.put("orderby", parserMap.get("orderby") + valueStr.toString());
        } else {
            String topFnLwr = QueryConversionUtility.toLower(topFn);
            // With a TopFunction, the query is opened as a block named top_function; topFnImpl
            // adds the closing ")" and the outer select.
            parserMap.put("selectcomment", parserMap.get("selectcomment") + " with top_function as (");
            colAliasNew = new ArrayList<>(colAliasNames);
            topFnImpl(parserMap, replaceValMap, topFnLwr, havingGrp, colAliasNames);
        }
    }

    private void topFnImpl(Map<String, String> parserMap, final Map<String, String> replaceValMap, String topFn,
        String havingGrp, List<String> colAliasNames) {
        String havingGroup = havingGrp;
        String colSt = null;
        // Three cases follow from the lowercased function text: one that starts with "percent" and
        // contains "with", one that only starts with "percent", and any other.
        if (topFn.startsWith("percent") && topFn.contains("with")) {
            // The rank column TOP_RNK orders rows by the current order by, so the outer query can
            // filter on rank instead of row count.
            colAliasNew.add(new StringBuilder().append("rank() over (").append(parserMap.get("orderby")).append(")")
                .append(" as ").append("TOP_RNK").toString());
            colSt = QueryConversionUtility.doGetStrFrmListWithComma(colAliasNew);
            colSt = QueryConversionUtility.doReplaceFunctionVariables(colSt, replaceValMap, "COLUMN__");
            parserMap.put("columnList", colSt);
            // For topValue "25" the cutoff text is "(SELECT CEIL(COUNT(*)*25/100) FROM
            // top_function)", a percentage of the block's row count rounded up.
            valueStr.append("(").append("SELECT CEIL(COUNT(*)*").append(topValue).append("/100) FROM top_function)");
            String valueString = valueStr.toString();
            havingGroup = doGetHavingGrp(havingGroup, colAliasNames, valueString);
            parserMap.put("orderby", "order by TOP_RNK");
            parserMap.put("havingClause", havingGroup);
        } else if (topFn.startsWith("percent")) {
            // The percent-only case needs no rank: the block closes after the saved order by and
            // the outer select limits to the percentage of rows.
            valueStr.append(orderByStr).append(")").append(" select * from ").append("top_function").append(" ")
                .append("limit").append("(").append("SELECT CEIL(COUNT(*)*").append(topValue)
                .append("/100) FROM top_function)");
            parserMap.put("orderby", valueStr.toString());
        } else {
            colAliasNew.add(new StringBuilder().append("rank() over (").append(parserMap.get("orderby")).append(")")
                .append(" as ").append("TOP_RNK").toString());
            colSt = QueryConversionUtility.doGetStrFrmListWithComma(colAliasNew);
            colSt = QueryConversionUtility.doReplaceFunctionVariables(colSt, replaceValMap, "COLUMN__");
            parserMap.put("columnList", colSt);
            // Any other function filters on rank directly, e.g. topValue "5" gives "TOP_RNK<=5".
            havingGroup = doGetHavingGrp(havingGroup, colAliasNames, topValue);
            parserMap.put("orderby", "order by TOP_RNK");
            parserMap.put("havingClause", havingGroup);
        }
    }

    private String doGetHavGrpFrmQualify(Map<String, String> parserMap, Map<String, String> aliasColumnMap,
        String qualifyStr, String havingGrp, List<String> colAliasNames) {
        String havingGroup = havingGrp;
        String qualifyString = qualifyStr;
        // The first seven characters, the word qualify matched by doRplQualify, are dropped; text
        // of seven characters or fewer is ignored.
        if (qualifyString != null && qualifyString.length() > 7) {
            qualifyString = qualifyString.substring(7);
            if (!aliasColumnMap.isEmpty()) {
                // Qualified names in the condition are swapped for the aliases recorded in
                // aliasColumnMap.
                qualifyString = doChangeAliasInQualify(aliasColumnMap, qualifyString);
            }
            if (!QueryConversionUtility.containsCheck(qualifyString, "over")) {
                // A ranking call without a window gets one built from its argument, each key
                // descending unless it says ASC or DESC, as Teradata ranks: "rank(x) <= 3"
                // becomes "rank() OVER(ORDER BY x DESC ) <= 3".
                qualifyString = TeradataQueryKeywordReplacer.doGetReplacementForOrderbyInRankFunc(qualifyString)
                    .replaceFirst("\\(", "() OVER(ORDER BY ");
            }
            havingGroup = getQualifyOutQry(parserMap, qualifyString, havingGroup, colAliasNames);
        }
        return havingGroup;
    }

    private String doUpdHavingClauseInMap(Map<String, String> parserMap, String havingGrp, List<String> colNames) {
        String havingGroup = havingGrp;
        // Grouping calls are first swapped for their select-list aliases; any left over become
        // func_alias columns.
        if (havingGroup != null) {
            havingGroup = extractColsAndRplWithAlias(havingGroup, colNames);
            havingGroup = doRplGrping(havingGroup, colNames);
            // The first six characters of the trimmed text, where the having keyword sits, are
            // replaced, e.g. "having func_alias1 = 1" becomes " where func_alias1 = 1".
            if (havingGroup.trim().length() > 6) {
                havingGroup = " where " + havingGroup.trim().substring(6);
            }
            parserMap.put("havingClause", havingGroup);
        } else {
            parserMap.put("havingClause", "");
        }
        return havingGroup;
    }

    private List<String> getColLstByRmvGrpCols(final Map<String, String> replaceValMap, List<String> columnNames,
        List<String> colAliasNames) {
        List<String> colNames = new ArrayList<>(columnNames);
        // The check runs on the map's whole string form, so a match in a key or a value triggers
        // the rewrite.
        if (QueryConversionUtility.containsCheck(replaceValMap.toString(), "grouping")) {
            // remList holds the keys whose values held grouping calls; those calls were appended
            // to colNames as func_alias columns.
            List<String> remList = doModifyGroupingCol(replaceValMap, colNames);
            // Select columns that mention those keys are collected for removal, and their alias
            // entries are replaced by the full column text.
            List<String> modifyGrpinColsLst = doRmvGrpinCols(colNames, colAliasNames, remList);
            colNames.removeAll(modifyGrpinColsLst);
        }
        return colNames;
    }

    private String dpPutColAliasForCols(Map<String, String> aliasColumnMap, String columns) {
        // "count ( x )" becomes "count(x)"; only spaces before ")" are removed, not those after
        // it.
        String columnName = columns.replaceAll("\\s*\\(\\s*", "(");
        columnName = columnName.replaceAll("\\s*\\)", ")");
        columnName = doPutColumnAlias(columnName, aliasColumnMap);
        // Only when grouping appears do unaliased grouping calls get grping_Alias names.
        if (QueryConversionUtility.containsCheck(columnName, "grouping")) {
            columnName = doPutAliasIfNotGiven(columnName);
        }
        return columnName;
    }

    /**
     * @param mapStr String
     * @param parserMap Map<String,String>
     * @return qualifyStr String
     */
    private String doRplQualify(String mapStr, Map<String, String> parserMap) {
        String qualifyStr = null;
        String checkerStr = parserMap.get(mapStr);
        // The operator forms "not =" and "^=" become "<>" before matching, and word operators such
        // as "eq" or "gt" are converted.
        if (QueryConversionUtility.containsCheck(checkerStr, "qualify")) {
            checkerStr = checkerStr.replaceAll("(?i)(?<!\\w)not\\s*=|\\^\\s*=", "<>");
            checkerStr = QueryConversionUtility.doReplaceOperators(checkerStr,
                "(\\s(?:eq|gt|lt|le|ge|ne)(\\s|#|\\())");
            // Matches from "qualify" lazily to the first ")" followed by a comparison and a word,
            // so "... qualify rank(x) <= 3" yields "qualify rank(x) <= 3".
            Pattern pattern = Pattern.compile("(?i)(qualify\\s.*?\\s*\\)\\s*(>|<|=|<=|>=|<>)\\s*\\w+)");
            Matcher matcher = pattern.matcher(checkerStr);
            if (matcher.find()) {
                qualifyStr = matcher.group(1);
                // The clause minus the QUALIFY text is written back to parserMap under the same
                // key.
                checkerStr = checkerStr.replace(qualifyStr, "");
                parserMap.put(mapStr, checkerStr);
            }
        }
        return qualifyStr;
    }

    private String doRplGrping(String grpingStr, List<String> colNames) {
        String grpingString = grpingStr;
        int index = 0;
        String column = null;
        // Each pass replaces one grouping call everywhere in the text with func_alias<n> and
        // appends "<call> AS func_alias<n>" to colNames; with aliasCount 1, "grouping(a) = 1"
        // becomes "func_alias1 = 1".
        while (QueryConversionUtility.containsCheck(grpingString, "grouping")) {
            index = QueryConversionUtility.getIndex(grpingString, "grouping", 0);
            if (grpingString.length() > index) {
                column = QueryConversionUtility.doGetReplaceString(grpingString.substring(index));
                grpingString = grpingString.replace(column, "func_alias" + aliasCount);
                column = column + " " + "AS" + " " + "func_alias" + aliasCount++;
                colNames.add(column);
            }
        }

        return grpingString;
    }

    private String extractColsAndRplWithAlias(String havingGrp, List<String> colNames) {
        String havingGroup = havingGrp;
        Map<String, String> grpIdMap = new LinkedHashMap<>(10);
        // Maps each aliased grouping or grouping_id select column to its alias; the LinkedHashMap
        // keeps select-list order for the replacements below.
        for (String sub : colNames) {
            String column = "";
            String subLwr = QueryConversionUtility.toLower(sub);

            if (subLwr.startsWith("grouping") || subLwr.startsWith("grouping_id")) {

                Matcher asMatcher = AS_PATTERN.matcher(sub);
                if (asMatcher.find()) {
                    // With "as", the text before it is the call; without it, the text before the
                    // last space is, so "grouping(a) g1" gives "grouping(a)".
                    column = asMatcher.group(1);
                } else if (sub.contains(" ")) {
                    column = sub.substring(0, sub.lastIndexOf(' '));
                }
                // Spacing is normalised and the text uppercased so the key compares with
                // setHavingGrpValue's output, e.g. "grouping( a )" becomes "GROUPING(A)".
                column = column.replaceAll("\\s+,\\s+|\\s+,|,\\s+", ",");
                column = column.replaceAll("\\s*\\(\\s*", "(");
                column = column.replaceAll("\\s*\\)\\s*", ")");
                column = QueryConversionUtility.toUpper(column);
                // The stored alias starts with its leading space, e.g. " g1"; columns without a
                // space get no entry.
                if (sub.contains(" ")) {
                    String alias = sub.substring(sub.lastIndexOf(' '));
                    grpIdMap.put(column, alias);
                }

            }
        }
        for (Map.Entry<String, String> entry : grpIdMap.entrySet()) {
            if (QueryConversionUtility.containsCheck(havingGroup, entry.getKey())) {
                havingGroup = replaceExactPattern(entry.getKey(), havingGroup, entry.getValue());
            }
        }
        return havingGroup;
    }

    /**
     * @param rankRowList List<String>
     * @param colNames List<String>
     * @param colAlias List<String>
     * @param replaceValMap Map<String,String>
     * @param addedCols List<String>
     * @return colStr String
     */
    private String doGetRankOuterQry(List<String> rankRowList, List<String> colNames, List<String> colAlias,
        final Map<String, String> replaceValMap, List<String> addedCols) {
        List<String> colAliasNames = colAlias;
        int listSize = rankRowList.size();
        // Each rank column has its saved position read, placeholders expanded, and select
        // expressions inside it replaced by their aliases, then goes back into the alias list at
        // that position.
        for (int iIndex = 0; iIndex < listSize; iIndex++) {
            String rankStr = rankRowList.get(iIndex);
            int index = 0;
            index = tryCatchBlock(rankStr, index);
            rankStr = getRankStr(replaceValMap, rankStr);
            for (String tempCol : colNames) {
                String cols = tempCol;
                // Only aliased columns count: in "sum(x) AS s" the alias is "s", and getColString
                // turns "sum(x) AS" into "sum(x)".
                if (cols.contains(" ")) {
                    cols = cols.trim();
                    int idx = cols.lastIndexOf(' ');
                    String aliasStr = cols.substring(idx + 1);
                    String colString = cols.substring(0, idx).trim();
                    colString = getColString(colString);
                    if (colString.contains("COLUMN__")) {
                        // Placeholder text is expanded and its regex metacharacters are escaped,
                        // because the result is used as a regex in replaceAll.
                        colString = doChangesInColumn(replaceValMap, colString);
                        rankStr = rankStr.replaceAll("(?i)" + colString, aliasStr + " ");
                    }
                    // Parentheses spacing is collapsed to match rank text already normalised by
                    // getRankStr.
                    colString = removeSpaceInColumn(colString);
                    if (QueryConversionUtility.containsCheck(rankStr, colString)) {
                        rankStr = replaceExactPattern(colString, rankStr, aliasStr);
                    }
                }
            }
            // Rank columns are inserted in rankRowList order; addItemToList skips a position
            // beyond the list's current size.
            addItemToList(colAliasNames, rankStr, index);
        }
        doRmvRatioColFromColsLst(colAliasNames, addedCols);
        String colStr = QueryConversionUtility.doGetStrFrmListWithComma(colAliasNames);
        // Placeholders left in the column list are expanded before it becomes "columnList".
        colStr = QueryConversionUtility.doReplaceFunctionVariables(colStr, replaceValMap, "COLUMN__");
        return colStr;
    }

    /**
     * @param input String
     * @return colString String
     */
    private String removeSpaceInColumn(String input) {
        String colString = input;
        // Spacing is collapsed only when both parentheses are present.
        if (colString.contains("(") && colString.contains(")")) {
            colString = colString.replaceAll("\\s*\\(\\s*", "(");
            colString = colString.replaceAll("\\s*\\)\\s*", ")");
        }
        return colString;
    }

    /**
     * @param replaceValMap Map<String,String>
     * @param input String
     * @return colString String
     */
    private String doChangesInColumn(final Map<String, String> replaceValMap, String input) {
        String colString = input;
        colString = QueryConversionUtility.doReplaceFunctionVariables(colString, replaceValMap, "COLUMN__");
        // Escapes backslash, ^, $, ., |, ?, +, brackets and braces so the expanded text matches
        // itself literally as a regex.
        colString = colString.replaceAll("[\\\\^$.|?+\\[\\]{}]", "\\\\$0");
        // Parentheses with their surrounding spaces become escaped parentheses, so "sum ( x )"
        // becomes the regex "sum\(x\)", matching the normalised rank text.
        colString = colString.replaceAll("\\s*\\(\\s*", "\\\\(");
        colString = colString.replaceAll("\\s*\\)\\s*", "\\\\)");
        // "*" is escaped separately because the character class above leaves it out.
        if (colString.contains("*")) {
            colString = colString.replace("*", "\\*");
        }
        return colString;
    }

    private String getColString(String input) {
        String colString = input;
        // Only text that as a whole ends in a standalone "as" is cut, so "sum(x) AS" gives
        // "sum(x)" and "sum(x)" is returned unchanged.
        if (colString.matches("(?i).*?\\s+as(?!\\w)")) {

            Matcher match = AS_PATTERN.matcher(colString);
            if (match.find()) {
                colString = match.group(1);
            }
        }
        return colString;
    }

    /**
     * @param replaceValMap Map<String,String>
     * @param input String
     * @return rankStr String
     */
    private String getRankStr(final Map<String, String> replaceValMap, String input) {
        String rankStr = input;
        // Strips the #position suffix appended by doRmvRnkColFrmColumns.
        rankStr = rankStr.substring(0, rankStr.lastIndexOf('#'));

        // Placeholders in the rank call are expanded before matching, so the column expressions
        // can be found by their real text.
        rankStr = QueryConversionUtility.doReplaceFunctionVariables(rankStr, replaceValMap, "COLUMN__");

        // Parentheses spacing is collapsed so it matches the escaped patterns built by
        // doChangesInColumn.
        rankStr = rankStr.replaceAll("\\s*\\(\\s*", "(");
        rankStr = rankStr.replaceAll("\\s*\\)\\s*", ")");

        return rankStr;
    }

    private int tryCatchBlock(String rankStr, int idx) {
        int index = idx;
        try {
            // The text after the last # is read as the position appended by
            // doRmvRnkColFrmColumns. A non-number raises MigrationServiceException.
            index = Integer.parseInt(rankStr.substring(rankStr.lastIndexOf('#') + 1));
        } catch (NumberFormatException e) {
            logger.error("NumberFormatException: " + ErrorLoggerUtility.getExceptionDetails(e)
                + ". while converting from string to int for the value= " + rankStr);
            throw new MigrationServiceException(
                "[DSC_ERR_004_018] " + MessageLoader.getMessage("DSC_ERR_004_018"));
        }
        return index;
    }

    private void addItemToList(List<String> collection, String item, int index) {
        // A position of exactly size() appends; any other out-of-range position skips the insert
        // without an error.
        if (index >= 0 && index <= collection.size()) {
            collection.add(index, item);
        }
    }

    private void doRmvRatioColFromColsLst(List<String> colAliasNames, List<String> addedCols) {
        String column = null;
        // iIndex is stepped back after a removal so the element that shifts into the freed slot is
        // also checked.
        for (int iIndex = 0; iIndex < colAliasNames.size(); iIndex++) {
            column = colAliasNames.get(iIndex);
            if (column.trim().startsWith("aggColumnalias")) {
                removeItemFromList(colAliasNames, iIndex--);
            } else if (addedCols.contains(column)) {
                removeItemFromList(colAliasNames, iIndex--);
            }
        }
    }

    private String doPutAliasIfNotGiven(String columns) {
        String columnName = columns;
        ColumnSplitter splitter = new ColumnSplitter();
        List<String> colNames = splitter.doGetAllColumns(columnName);
        // The copy is iterated while the original is updated in place by position.
        List<String> colNames1 = new ArrayList<>(colNames);
        int index = 0;
        int cnt = 1;
        String subStringLwr = null;
        for (String subString : colNames1) {
            index++;
            subStringLwr = QueryConversionUtility.toLower(subString);
            // Only grouping calls ending in ")", that is without an alias, are named; the counter
            // is local, so "grouping(a)" becomes "grouping(a) AS grping_Alias1" on every call.
            if (subStringLwr.startsWith("grouping") && subString.endsWith(")")) {
                colNames.set(index - 1,
                    subString + " " + "AS" + " " + "grping_Alias" + cnt++);
            }
        }
        columnName = QueryConversionUtility.doGetStrFrmListWithComma(colNames);
        return columnName;
    }

    /**
     * @param columns List<String>
     * @param grpElements List<String>
     * @param fromStr String
     * @param function String
     * @param replaceValMap Map<String,String>
     * @return output String
     */
    private String decideGrpingFn(List<String> columns, List<String> grpElements, String fromStr, String function,
        final Map<String, String> replaceValMap) {
        StringBuffer result = null;
        String output = null;

        // function was uppercased by handleGroupingFn, so the cases match any input casing.
        switch (function) {

            case "ROLLUP":
                result = handleRollupCase(columns, grpElements, fromStr, havingString, replaceValMap);
                output = result.toString();
                // A qualified column that was replaced by null leaves text like "t.null", which
                // becomes "null".
                output = output.replaceAll("(?i)\\w+\\.null", "null");
                break;

            case "GROUPING SETS":
                result = handleGroupingSetsCase(columns, grpElements, fromStr, havingString, replaceValMap);
                output = result.toString();
                output = output.replaceAll("(?i)\\w+\\.null", "null");
                break;

            case "CUBE":
                result = handleCubeCase(columns, grpElements, fromStr, havingString, replaceValMap);
                output = result.toString();
                output = output.replaceAll("(?i)\\w+\\.null", "null");
                break;

            default:
                break;
        }
        return output;
    }

    /**
     * @param columns List<String>
     * @param grpElements List<String>
     * @param fromStr String
     * @param havingStr String
     * @param replaceValMap Map<String,String>
     * @return result StringBuffer
     */
    private StringBuffer handleCubeCase(List<String> columns, List<String> grpElements, String fromStr,
        String havingStr, final Map<String, String> replaceValMap) {
        StringBuffer result = new StringBuffer();
        List<String> columnList = new ArrayList<>(columns);
        List<String> grpByList = new ArrayList<>(grpElements);
        // One branch per subset of the group-by elements, 2^n in all, e.g. 8 for three elements.
        int grpSize = grpByList.size();
        int maxValue = Integer.MAX_VALUE;
        int minValue = Integer.MIN_VALUE;
        int len = 0;
        // len is set only when 2^n fits in an int.
        if (Math.pow(2, grpSize) >= minValue && Math.pow(2, grpSize) <= maxValue) {
            len = (int) Math.pow(2, grpSize);
        }
        for (int iIndex = 0; iIndex < len; iIndex++) {
            // The bits of iIndex choose the elements to null, with the lowest bit for the last
            // element: for [a, b, c], 5 ("101") nulls c and a, leaving "group by b".
            char[] colEnable = Integer.toBinaryString(iIndex).toCharArray();
            List<String> tempGrpByList = new ArrayList<>(10);

            int jIndex = colEnable.length - 1;
            for (int kIndex = grpSize - 1; kIndex > grpSize - colEnable.length - 1; kIndex--) {
                if (colEnable[jIndex--] == '1') {
                    tempGrpByList.add(grpByList.get(kIndex));
                }
            }

            String query = doFrameGrpingQry(columnList, grpByList, tempGrpByList, fromStr, havingStr, replaceValMap);

            result.append(query).append(" ").append("union all").append(" ");

        }
        // Removes the last " union all" from the space before it through its final letter.
        result.delete(result.lastIndexOf("union all") - 1,
            result.lastIndexOf("union all") + 9);
        return result;
    }

    /**
     * @param columns List<String>
     * @param grpElements List<String>
     * @param fromStr String
     * @param havingStr String
     * @param replaceValMap Map<String,String>
     * @return result StringBuffer
     */
    private StringBuffer handleGroupingSetsCase(List<String> columns, List<String> grpElements, String fromStr,
        String havingStr, final Map<String, String> replaceValMap) {
        StringBuffer result = new StringBuffer();
        List<String> columnList = new ArrayList<>(columns);
        List<String> grpByList = new ArrayList<>(grpElements);
        int grpSize = grpByList.size();
        // Each branch groups by one element and nulls all the others: for [a, b, c], the a branch
        // nulls b and c.
        for (int iIndex = 0; iIndex < grpSize; iIndex++) {
            String grpBy = grpByList.get(iIndex);
            List<String> tempGrpByList = new ArrayList<>(grpByList);
            tempGrpByList.remove(grpBy);

            String query = doFrameGrpingQry(columnList, grpByList, tempGrpByList, fromStr, havingStr, replaceValMap);

            result.append(query);
            result.append(" ").append("union all").append(" ");
        }
        result.delete(result.lastIndexOf("union all") - 1,
            result.lastIndexOf("union all") + 9);
        return result;
    }

    /**
     * @param columns List<String>
     * @param grpElements List<String>
     * @param fromStr String
     * @param havingStr String
     * @param replaceValMap Map<String,String>
     * @return result StringBuffer
     */
    private StringBuffer handleRollupCase(List<String> columns, List<String> grpElements, String fromStr,
        String havingStr, final Map<String, String> replaceValMap) {
        // The first branch groups by all elements, with grouping() columns set to 0 by
        // putZeroForGrpingCol.
        StringBuffer result = new StringBuffer("SELECT ");
        List<String> columnList = new ArrayList<>(columns);
        List<String> columnListDup = new ArrayList<>(columns);

        if (QueryConversionUtility.containsCheck(columns.toString(), "grouping")) {
            putZeroForGrpingCol(columnList, columnListDup);
        }

        List<String> grpByList = new ArrayList<>(grpElements);

        result.append(QueryConversionUtility.doGetStrFrmListWithComma(columnListDup)).append(" ").append(fromStr);
        result.append(" ").append("group by");
        result.append(" ").append(QueryConversionUtility.doGetStrFrmListWithComma(grpByList)).append(" ")
            .append(havingStr);
        result.append(" ").append("union all").append(" ");

        int grpSize = grpByList.size();
        // Then ever longer suffixes are nulled: for [a, b, c], c first (group by a, b), then b and
        // c (group by a), then all (no group by).
        for (int iIndex = grpByList.size() - 1; iIndex >= 0; iIndex--) {
            List<String> tempGrpByList = grpByList.subList(iIndex, grpSize);

            String query = doFrameGrpingQry(columnList, grpByList, tempGrpByList, fromStr, havingStr, replaceValMap);

            result.append(query).append(" ");
            result.append("union all").append(" ");
        }
        result.delete(result.lastIndexOf("union all") - 1,
            result.lastIndexOf("union all") + 9);
        return result;
    }

    private void putZeroForGrpingCol(List<String> columnList, List<String> columnListDup) {
        int mIndex = 0;
        for (String subStr : columnList) {
            mIndex++;
            String subStrLwr = QueryConversionUtility.toLower(subStr);
            if (subStrLwr.startsWith("grouping")) {
                // The text after the last ")" keeps the alias, so "grouping(a) AS g" becomes "0 AS
                // g" at the same position.
                String setCol = subStr.substring(subStr.lastIndexOf(')') + 1);
                columnListDup.remove(subStr);
                addItemToList(columnListDup, '0' + setCol, mIndex - 1);
            }
        }
    }

    /**
     * @param columns List<String>
     * @param grpElements List<String>
     * @param remCols List<String>
     * @param fromStr String
     * @param havingStr String
     * @param replaceValMap Map<String,String>
     * @return result String
     */
    private String doFrameGrpingQry(List<String> columns, List<String> grpElements, List<String> remCols,
        String fromStr, String havingStr, final Map<String, String> replaceValMap) {
        List<String> columnList = new ArrayList<>(columns);
        logger.debug("Framing the grouping function");
        List<String> grpByList = new ArrayList<>(grpElements);

        // Every select entry is checked against each nulled group column, and references to that
        // column become null.
        for (String grpCol : remCols) {
            int colListSize = columnList.size();
            for (int iIndex = 0; iIndex < colListSize; iIndex++) {
                updColLstWithNullColVal(replaceValMap, columnList, grpCol, iIndex);
            }
        }

        int mIndex = 0;

        // A grouping() call whose argument was nulled has already become "1 ..." in
        // replaceExactPattern; any call still present here becomes "0 <alias>".
        if (QueryConversionUtility.containsCheck(columnList.toString(), "grouping")) {
            for (String subStr : columnList) {
                mIndex++;
                String subStrLwr = QueryConversionUtility.toLower(subStr);
                if (subStrLwr.startsWith("grouping")
                    && !QueryConversionUtility.containsCheck(subStr, "grouping_id")) {
                    String subss = subStr.substring(subStr.lastIndexOf(')') + 1);
                    columnList.set(mIndex - 1, "0 " + subss);
                }
            }
        }
        // grouping_id calls become a number from their null and non-null arguments.
        if (QueryConversionUtility.containsCheck(columnList.toString(), "grouping_id")) {
            doModifyGrpgIdCol(columnList);
        }

        // Nulled columns leave the group-by list; if none remain, the branch has no group by and
        // gives the grand total.
        grpByList.removeAll(remCols);
        StringBuffer result = new StringBuffer("SELECT ");

        if (grpByList.isEmpty()) {
            result.append(QueryConversionUtility.doGetStrFrmListWithComma(columnList)).append(" ")
                .append(fromStr).append(" ").append(havingStr);
        } else {
            result.append(QueryConversionUtility.doGetStrFrmListWithComma(columnList)).append(" ")
                .append(fromStr).append(" ").append("group by").append(" ")
                .append(QueryConversionUtility.doGetStrFrmListWithComma(grpByList)).append(" ")
                .append(havingStr);
        }

        return result.toString();

    }

    private void updColLstWithNullColVal(final Map<String, String> replaceValMap, List<String> columnList,
        String grpCol, int iIndex) {
        // Spaces are added around the entry before the check and stripped again when it is
        // rebuilt.
        String column = " " + columnList.get(iIndex) + " ";
        if (column.contains("COLUMN__")) {
            column = column.substring(1, column.length() - 1);
            // Placeholder entries have their key part expanded, the group column nulled inside
            // that value, and the nulled value substituted for the key.
            if (column.length() > 3) {
                String tempColumn = column.substring(0, column.indexOf('_', column.lastIndexOf("__") + 3) + 1);

                String columnValue = QueryConversionUtility.doReplaceFunctionVariables(tempColumn, replaceValMap,
                    "COLUMN__");

                // The entry is removed and re-inserted at the same index to keep select-list
                // order.
                columnList.remove(column);

                String columnRpl = doRplAsNull(grpCol, columnValue);
                column = column.replace(tempColumn, columnRpl);
                addItemToList(columnList, column, iIndex);
            }
        } else if (QueryConversionUtility.containsCheck(column, grpCol)) {
            column = column.substring(1, column.length() - 1);
            columnList.remove(column);
            column = doRplAsNull(grpCol, column);
            addItemToList(columnList, column, iIndex);
        }
    }

    /**
     * @param columnList List<String>
     */
    private void doModifyGrpgIdCol(List<String> columnList) {
        int kIndex = 0;
        for (String column : columnList) {
            kIndex++;
            String columnLwr = QueryConversionUtility.toLower(column);
            if (columnLwr.startsWith("grouping_id")) {
                int openIndex = column.indexOf('(');
                int closeIndex = column.lastIndexOf(')');
                // The scan stops at the first grouping_id entry that lacks a parenthesis pair.
                if (openIndex != -1 && closeIndex != -1 && openIndex <= closeIndex) {
                    String groupIdStr = column.substring(openIndex + 1, closeIndex);
                    StringBuffer sb = new StringBuffer();

                    // Arguments already nulled count as 1, the others as 0.
                    if (groupIdStr.contains("null")) {
                        groupIdStr = groupIdStr.replace("null", "1");
                    }
                    for (String grpingCol : groupIdStr.split(",")) {
                        if (grpingCol.trim().charAt(0) != '1') {
                            sb.append(0);
                        } else {
                            sb.append(1);
                        }
                    }
                    int decimalNumber = 0;
                    try {
                        // The bits are read as binary: "grouping_id(a,null) AS g" gives "01",
                        // which is 1, and the column becomes "1  AS g".
                        decimalNumber = Integer.parseInt(sb.toString(), 2);
                    } catch (NumberFormatException e) {
                        logger.error("NumberFormatException: " + ErrorLoggerUtility.getExceptionDetails(e)
                            + ". while converting from string to int for the value= " + decimalNumber);
                        throw new MigrationServiceException(
                            "[DSC_ERR_004_018] " + MessageLoader.getMessage("DSC_ERR_004_018"));
                    }
                    if (column.length() > 1) {
                        String finalCol = column.substring(column.lastIndexOf(')') + 1);
                        columnList.set(kIndex - 1, decimalNumber + " " + finalCol);
                    }
                } else {
                    break;
                }
            }
        }

    }

    private String doRplAsNull(String grpCol, String column) {
        String result = column;
        // Comment markers are ignored; a column that is exactly the group column becomes "null as
        // <name after last dot>", e.g. "t.a" gives "null as a".
        if (result.replaceAll("(?i)#S#\\d+#E#", "").trim().equalsIgnoreCase(grpCol)) {
            if (result.contains(".") && result.length() > 1) {
                result = result.substring(result.lastIndexOf('.') + 1);
            }
            result = "null as " + result;
        } else {
            // Otherwise only the exact occurrences inside the expression are replaced, e.g. "a+1"
            // becomes "null+1".
            result = replaceExactPattern(grpCol, result, "null");
        }
        return result;
    }

    private String doPutColumnAlias(String columnNames, Map<String, String> aliasColumnMap) {
        String inputCols = columnNames;
        String inputQry = columnNames;
        // The dot-free form shows which bare names occur more than once.
        inputCols = doRemDotOrAppendAlias(inputCols, true);
        String colNames = columnNames;

        String patternInputToMatch = inputCols.replaceAll("(?i)#S#\\d+#E#", "");
        String word = null;
        ColumnSplitter splitter = new ColumnSplitter();
        List<String> list = splitter.doGetAllColumns(patternInputToMatch);
        Set<String> uniqueWords = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        uniqueWords.addAll(list);
        for (String wordCount : uniqueWords) {
            // Duplicate bare names such as t1.id and t2.id (both "id") get qualified aliases:
            // "t1.id AS t1_id", with t1_id to t1.id recorded in aliasColumnMap.
            if (QueryConversionUtility.strFreqInList(list, wordCount) > 1) {
                String neededStr = "." + wordCount.trim() + " ";

                inputQry = inputQry.replaceAll("(?i)#S#\\d+#E#", "");
                List<String> splittedString = splitter.doGetAllColumns(inputQry);
                for (int iIndex = 0; iIndex < splittedString.size(); iIndex++) {
                    splittedString.set(iIndex, splittedString.get(iIndex).trim());
                }
                List<String> uniqueCols = new ArrayList<>(splittedString);
                Set<String> uniqueSet = new HashSet<>(uniqueCols);

                for (String uniqueCol : uniqueSet) {
                    word = uniqueCol + " ";
                    if (QueryConversionUtility.containsCheck(word, neededStr)) {
                        String rqdString = word.trim();

                        if (rqdString.contains(".")) {
                            String changedStr = rqdString.replace(".", "_").trim();
                            if (colNames.contains(rqdString)) {
                                // The lookbehind keeps the match from starting inside a longer
                                // qualified name, and quoting keeps dots literal.
                                colNames = colNames.replaceAll("(?<![\\w.])" + Pattern.quote(rqdString) + "(?!\\w)",
                                    Matcher.quoteReplacement(rqdString + " " + "AS" + " " + changedStr));
                                aliasColumnMap.put(changedStr, rqdString);
                            }
                        }
                    }
                }

            }
        }
        // A final pass appends ColumnAlias<n> to bare placeholder columns.
        return doRemDotOrAppendAlias(colNames, false);
    }

    private String doRemDotOrAppendAlias(String columnNames, boolean dotRemoval) {
        int aliasCnt = 1;
        String[] commaArray = null;
        String output = "";
        int count = 1;

        // Comment-marker state is cleared before and during the loop, so no column inherits
        // another column's comments.
        cmntAtStart = null;
        cmntAtEnd = null;
        inputCol = null;
        if (columnNames != null) {
            commaArray = doGetQryColsArr(columnNames);
            StringBuffer formCols = new StringBuffer();

            for (int iIndex = 0; iIndex < commaArray.length; iIndex++) {
                cmntAtStart = null;
                cmntAtEnd = null;
                inputCol = null;

                inputCol = commaArray[iIndex].trim();

                // Leading and trailing comments are saved separately and their markers removed, so
                // formColumnWithGrping can write them back around the rebuilt column.
                if (inputCol.contains("#S#")) {
                    if (inputCol.startsWith("#S#")) {
                        cmntAtStart = QueryConversionUtility.doGetStartCmnts(inputCol);
                    }
                    if (inputCol.endsWith("#E#")) {
                        cmntAtEnd = QueryConversionUtility.doGetEndCmnts(inputCol);
                    }
                    inputCol = inputCol.replaceAll("(?i)#S#\\d+#E#", "");
                }
                String aliasNameTemp = "ColumnAlias";
                aliasCnt = formColumnWithGrping(dotRemoval, aliasNameTemp, aliasCnt, formCols);

                // A comma follows every column except the last.
                if (count != commaArray.length) {
                    count++;
                    formCols.append(",");
                }
            }
            output = formCols.toString();
        }
        return output;
    }

    private int formColumnWithGrping(boolean dotRemoval, String aliasNameTemp, int aliasCntInp,
        StringBuffer formCols) {
        int aliasCnt = aliasCntInp;

        if (cmntAtStart != null) {
            formCols.append(cmntAtStart).append(" ");
        }

        // Without dot removal, aliased columns are kept and bare placeholders get "AS
        // ColumnAlias<n>"; with dot removal, non-grouping columns keep only the text after their
        // first dot, e.g. "t.a" gives "a".
        if (inputCol.trim().contains(" ") && !dotRemoval) {
            formCols.append(inputCol);
        } else if (inputCol.trim().startsWith("_COLUMN__") && !dotRemoval) {
            formCols.append(inputCol).append(" ").append("AS")
                .append(" ").append(aliasNameTemp).append(aliasCnt);
            aliasCnt++;
        } else if (dotRemoval && !QueryConversionUtility.containsCheck(inputCol, "grouping")) {
            int dotIndex = inputCol.indexOf('.') + 1;

            // A column ending in its first dot, such as "t.", adds nothing.
            if (dotIndex < inputCol.length()) {
                formCols.append(inputCol.substring(dotIndex, inputCol.length()));
            }
        } else {
            formCols.append(inputCol);
        }
        if (cmntAtEnd != null) {
            formCols.append(" ").append(cmntAtEnd);
        }
        return aliasCnt;
    }

    private String[] doGetQryColsArr(String columnNames) {
        String[] commaArray = null;
        // grouping_id text goes through ColumnSplitter rather than a plain comma split, which
        // would cut through the commas in its argument list.
        if (QueryConversionUtility.containsCheck(columnNames, "grouping_id")) {
            List<String> colList = null;
            ColumnSplitter splitter = new ColumnSplitter();
            colList = splitter.doGetAllColumns(columnNames);
            commaArray = new String[colList.size()];
            commaArray = colList.toArray(commaArray);
        } else {
            commaArray = QueryConversionUtility.doGetArrSplit(columnNames, ",");
        }
        return commaArray;
    }

    /**
     * @param finderStr String
     * @param inputStr String
     * @param replacement String
     * @return output String
     */
    private String replaceExactPattern(String finderStr, String inputStr, String replacement) {
        String finderString = finderStr;
        String output = inputStr;

        String outputLwr = QueryConversionUtility.toLower(output);
        finderString = QueryConversionUtility.preChkForRegex(finderString);
        // A grouping() expression that contains the column has its call replaced by 1, so
        // "grouping(a) AS g" gives "1 AS g"; grouping_id and all other text get an exact
        // replacement.
        if (outputLwr.startsWith("grouping")
            && QueryConversionUtility.containsCheck(output.replace(".", "\\."), finderString)
            && !outputLwr.contains("grouping_id")) {
            String subStr = output.substring(0, output.lastIndexOf(')') + 1);
            output = output.replace(subStr, "1");
        } else {
            output = QueryConversionUtility.doReplaceExactStr(finderString, replacement, output);
        }

        return output;

    }

    /**
     * @param replaceValMap Map<String,String>
     * @param query String
     * @return rankRowList List<String>
     */
    private List<String> getRankList(final Map<String, String> replaceValMap, String query) {
        List<String> rankRowList = new ArrayList<>(10);
        // Collects the replaceValMap keys whose values start with RANK or ROW_NUMBER or contain a
        // RATIO_TO_REPORT call; the query is checked first so these keys are gathered only when
        // one of those words appears in it.
        if (QueryConversionUtility.containsCheck(query, "rank")
            || QueryConversionUtility.containsCheck(query, "ROW_NUMBER")
            || QueryConversionUtility.isExactMatch(query, "RATIO_TO_REPORT")) {
            String col = null;
            for (Map.Entry<String, String> cols : replaceValMap.entrySet()) {
                col = QueryConversionUtility.toUpper(cols.getValue());
                if (col.startsWith("RANK") || col.startsWith("ROW_NUMBER")
                    || col.matches("(?i).*?RATIO_TO_REPORT\\s*\\(.*")) {
                    rankRowList.add(cols.getKey());
                }
            }
        }
        return rankRowList;
    }

    private void doRmvRnkColFrmColumns(List<String> rankRowList, List<String> colNames) {
        String fn = null;
        List<String> colNamesRmvLst = new ArrayList<>(10);

        for (int iIndex = 0; iIndex < rankRowList.size(); iIndex++) {
            fn = rankRowList.get(iIndex);
            for (int jIndex = 0; jIndex < colNames.size(); jIndex++) {
                // Each rank key is matched to the first select column containing it.
                if (colNames.get(jIndex).contains(fn)) {
                    // The rank key is swapped for the whole select column with its index appended,
                    // so "... AS r" at index 2 becomes "... AS r#2". tryCatchBlock reads the number
                    // after the last # and getRankStr strips it.
                    removeItemFromList(rankRowList, iIndex);
                    addItemToList(rankRowList, colNames.get(jIndex) + "#" + jIndex, iIndex);
                    colNamesRmvLst.add(jIndex + "");
                    break;
                }
            }
        }
        // Positions are removed last-found first; when they were found in ascending order, earlier
        // positions stay valid, e.g. [1, 3] removes 3 and then 1.
        for (int kIndex = colNamesRmvLst.size() - 1; kIndex >= 0; kIndex--) {
            int index = 0;
            try {
                index = Integer.parseInt(colNamesRmvLst.get(kIndex));
            } catch (NumberFormatException e) {
                logger.error("NumberFormatException: " + ErrorLoggerUtility.getExceptionDetails(e)
                    + ". while converting from string to int for the value= " + colNamesRmvLst.get(kIndex));
                throw new MigrationServiceException(
                    "[DSC_ERR_004_018] " + MessageLoader.getMessage("DSC_ERR_004_018"));
            }
            removeItemFromList(colNames, index);
        }
    }

    private void removeItemFromList(List<String> collection, int index) {
        // An out-of-range index is ignored.
        if (index >= 0 && index < collection.size()) {
            collection.remove(index);
        }
    }

    private List<String> doRmvDotFrmAliasLst(List<String> aliasColsLst) {
        List<String> colsLst = aliasColsLst;
        String column = null;
        // The loop runs only when some entry contains a dot, and it changes the given list in
        // place.
        if (aliasColsLst.toString().contains(".")) {
            for (int iIndex = 0; iIndex < aliasColsLst.size(); iIndex++) {
                column = aliasColsLst.get(iIndex);
                Map<String, String> quoteMap = new LinkedHashMap<>(10);
                // Quoted literals are swapped out first so dots inside quotes are not taken as
                // qualifiers, then restored after the cut.
                column = QueryConversionUtility.getSingleQuoteMap(column, quoteMap);
                if (column.contains(".")) {
                    int dotIndex = column.lastIndexOf('.') + 1;
                    if (dotIndex < column.length()) {
                        String colToAdd = column.substring(dotIndex);
                        colToAdd = QueryConversionUtility.getRplFromMap(colToAdd, quoteMap,
                            "(##QUOTE##\\d+#)");
                        colsLst.set(iIndex, colToAdd);
                    }
                }
            }
        }
        return colsLst;
    }

    private List<String> doModifyGroupingCol(final Map<String, String> replaceValMap, List<String> colNames) {
        int position = 0;
        List<String> fnValueList = new ArrayList<>(replaceValMap.values());
        List<String> fnList = new ArrayList<>(replaceValMap.keySet());
        List<String> remList = new ArrayList<>(10);
        // Matches any value containing a GROUPING( or GROUPING_ID( call at a word start.
        String groupingPattern = "(?i).*?((?<!\\w)GROUPING\\s*\\(|(?<!\\w)GROUPING_ID\\s*\\().*";
        for (String subCol : fnValueList) {
            position++;
            boolean flag = false;
            // Calls are replaced one at a time, each by a new func_alias<n>, until none remain;
            // the call text is appended to colNames with that alias.
            while (subCol.matches(groupingPattern)) {
                int index = QueryConversionUtility.getStartIndex(subCol, groupingPattern, 1);
                if (index != -1) {
                    String col = QueryConversionUtility.doGetReplaceString(subCol.substring(index));
                    subCol = subCol.replace(col, "func_alias" + aliasCount);
                    col = col + " " + "AS" + " " + "func_alias" + aliasCount++;
                    colNames.add(col);
                }
                flag = true;
            }
            if (flag) {
                // Keys and values come from the same map, so position pairs each rewritten value
                // with its key; the map entry is replaced with the rewritten value.
                remList.add(fnList.get(position - 1));
                replaceValMap.put(fnList.get(position - 1), subCol);
            }
        }
        return remList;
    }

    /**
     * @param columnNames List<String>
     * @param uniqueCols Set<String>
     * @return colNames List<String>
     */
    private List<String> doAddGroupByColumns(List<String> columnNames, Set<String> uniqueCols) {
        List<String> colNames = new ArrayList<>(columnNames);
        // With comment markers present, the check for group columns already listed ignores the
        // comments.
        if (colNames.toString().contains("#S#")) {
            String commentsCols = colNames.toString().replaceAll("(?i)#S#\\d+#E#", "");
            // Strips the "[" and "]" that List.toString adds.
            if (commentsCols.length() > 1) {
                commentsCols = commentsCols.substring(1, commentsCols.length() - 1);
            }
            ColumnSplitter splitter = new ColumnSplitter();
            List<String> cmntRmvdCols = splitter.doGetAllColumns(commentsCols);
            cmntRmvdCols.removeAll(uniqueCols);
            cmntRmvdCols.addAll(uniqueCols);
            colNames = doCompareCols(colNames, cmntRmvdCols);
        } else {
            // Without comments, group columns are moved to the end: [a, b] with {b, c} gives [a,
            // b, c]; removeAll here compares case-sensitively.
            colNames.removeAll(uniqueCols);
            colNames.addAll(uniqueCols);
        }
        return colNames;
    }

    /**
     * @param columnNames List<String>
     * @param cmntRemovalCols List<String>
     * @return colNames List<String>
     */
    private List<String> doCompareCols(List<String> columnNames, List<String> cmntRemovalCols) {
        String col = null;
        String commentRmvdCol = null;
        boolean flag = false;
        List<String> colNames = new ArrayList<>(columnNames);
        for (int iIndex = 0; iIndex < cmntRemovalCols.size(); iIndex++) {
            commentRmvdCol = cmntRemovalCols.get(iIndex);
            flag = false;
            for (int jIndex = 0; jIndex < colNames.size(); jIndex++) {
                // A column counts as present if it matches ignoring comments and case; the missing
                // ones are appended.
                col = colNames.get(jIndex).replaceAll("(?i)#S#\\d+#E#", "").trim();
                if (col.equalsIgnoreCase(commentRmvdCol)) {
                    flag = true;
                }
            }
            if (!flag) {
                colNames.add(commentRmvdCol);
            }
        }
        return colNames;
    }

    private List<String> doRmvGrpinCols(List<String> colNames, List<String> colAliasNames, List<String> remList) {
        List<String> rmvGrpingCols = new ArrayList<>(10);
        String column = null;
        int listSize = 0;
        for (String remCol : remList) {
            listSize = colNames.size();
            for (int kIndex = 0; kIndex < listSize; kIndex++) {
                column = colNames.get(kIndex);
                // Any column whose text contains a changed key is collected, and the alias at the
                // same index is replaced by the full column text.
                if (column.contains(remCol)) {
                    rmvGrpingCols.add(column);
                    if (kIndex < colAliasNames.size()) {
                        colAliasNames.set(kIndex, column);
                    }
                }
            }
        }
        return rmvGrpingCols;
    }

    /**
     * @param aliasColumnMap Map<String,String>
     * @param orderByStr String
     * @return orderByInput String
     */
    private String doChangeAliasInOrderBy(Map<String, String> aliasColumnMap, String orderByStr) {
        String orderByInput = orderByStr;
        for (Map.Entry<String, String> entry : aliasColumnMap.entrySet()) {
            // aliasColumnMap holds alias to qualified name, so "t1.id" in the order by becomes
            // "t1_id".
            if (QueryConversionUtility.containsCheck(orderByInput, entry.getValue())) {
                orderByInput = replaceExactPattern(entry.getValue(), orderByInput, entry.getKey());
            }
        }

        if (orderByInput.contains(".")) {
            // Any qualifiers left are removed: "t.x" becomes "x".
            orderByInput = orderByInput.replaceAll("\\w+\\.", "");
        }

        return orderByInput;
    }

    /**
     * @param aliasColumnMap Map<String,String>
     * @param qualifyStr String
     * @return qualifyString String
     */
    private String doChangeAliasInQualify(Map<String, String> aliasColumnMap, String qualifyStr) {
        String qualifyString = qualifyStr;
        String colDef = "";
        String patternString = "";

        for (Map.Entry<String, String> mapEntry : aliasColumnMap.entrySet()) {
            colDef = mapEntry.getValue();
            // Each qualified name found in the condition is replaced by its alias through a
            // pattern built from that name.
            if (QueryConversionUtility.containsCheck(qualifyString, colDef)) {
                patternString = QueryConversionUtility.doGetAliasPattern(colDef);
                qualifyString = QueryConversionUtility.doReplaceSpecificGrp(qualifyString, patternString, "",
                    mapEntry.getKey(), 1, false);
            }
        }
        return qualifyString;
    }

    /**
     * @param havingGrp String
     * @param colAliasNames List<String>
     * @param valueString String
     * @return having String
     */
    private String doGetHavingGrp(String havingGrp, List<String> colAliasNames, String valueString) {
        StringBuffer having = new StringBuffer();
        // The leading ")" closes the top_function block opened in updateMapForTopFn; with aliases
        // [a, b], no prior condition and value "5", the text reads ")select a,b from top_function
        // where TOP_RNK<=5" (if doGetStrFrmListWithComma joins with plain commas).
        having.append(")").append("select").append(" ")
            .append(QueryConversionUtility.doGetStrFrmListWithComma(colAliasNames)).append(" ").append("from")
            .append(" ").append("top_function");

        if (havingGrp == null) {
            having.append(" where ");
        } else {
            having.append(havingGrp).append(" and ");
        }
        having.append("TOP_RNK").append("<=").append(valueString);

        return having.toString();
    }

    /**
     * @param parserMap Map<String,String>
     * @param qualifyStr String
     * @param havingGrp String
     * @param colAliasNames List<String>
     * @return havingGroup String
     */
    private String getQualifyOutQry(Map<String, String> parserMap, String qualifyStr, String havingGrp,
        List<String> colAliasNames) {
        String havingGroup = havingGrp;
        String qualifyString = qualifyStr;
        String colSt = null;
        String operator = null;
        // The condition is split at its first comparison operator: " rank() OVER(ORDER BY x DESC )
        // <= 3" gives the call, "<=" and " 3".
        Pattern pattern = Pattern.compile(
            "(?i)(.*?)(=|<=|>=|<\\s*>|>|<|\\seq\\s|\\sgt\\s|\\slt\\s|\\sle\\s|\\sge\\s|\\snot\\s*=|\\sne\\s)(.*)");
        Matcher matcher = pattern.matcher(qualifyString);
        if (matcher.find()) {
            // "columnList" gets the alias list before the RNK column is added to it.
            colAliasNew = QueryConversionUtility.doGetAliasList(colAliasNames);
            colSt = QueryConversionUtility.doGetStrFrmListWithComma(colAliasNew);
            parserMap.put("columnList", colSt);
            operator = matcher.group(2);
            qualifyString = matcher.group(1);
            String cond = matcher.group(3);
            // The ranking call becomes column RNK, and the union in "groupFn" becomes a subquery
            // named qlfy_tab so RNK can be filtered.
            colAliasNames.add(new StringBuilder().append(qualifyString).append(" as ").append("RNK").toString());
            String output = new StringBuilder().append("select ")
                .append(QueryConversionUtility.doGetStrFrmListWithComma(colAliasNames)).append(" ").append("from")
                .append(" ").append("(").append(parserMap.get("groupFn")).append(") qlfy_tab").toString();
            parserMap.put("groupFn", output);
            if (havingGroup == null) {
                // With no prior condition this starts a where clause; otherwise it is joined to
                // that condition with and.
                havingGroup = " where RNK" + operator + cond;
            } else {
                havingGroup = havingGroup + " and RNK" + operator + cond;
            }
            parserMap.put("havingClause", havingGroup);
        }
        return havingGroup;
    }
}
