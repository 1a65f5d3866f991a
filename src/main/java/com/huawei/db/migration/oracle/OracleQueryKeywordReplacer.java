/*
 * Rewrites SQL and procedure source text through static string and regex transforms; each public
 * method takes text and returns a rewritten copy. The largest path is doChangeOptrInJoins. It
 * hides parenthesised subqueries behind numbered keys, then doProcessJoinMd and doGetJoinStr break
 * the WHERE clause into (+) conditions. updateTableJoin then folds each condition into the
 * comma-separated FROM list as LEFT or RIGHT OUTER JOIN ... on. The static field tablesJoin
 * carries that rebuilt FROM list from updateTablesJoin to doGetJoinOutStr, so the two must run in
 * that order within one rewrite. The other methods are independent single-purpose rewrites of
 * declarations, assignments, type names and the prompt keyword.
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleQueryKeywordReplacer {
    /**
     * Finds the first "(" followed by optional spaces and "select"; group 1 runs from that
     * parenthesis to the end of the line.
     */
    private static final Pattern PAT_SELECT =
            Pattern.compile("(?i).*?(\\(\\s*" + "select\\s+.*)");

    /**
     * Each find captures the word right before a dot, so "a.id = b.id(+)" yields "a" and then "b".
     */
    private static final Pattern TABLE_PAT =
            Pattern.compile(".*?(\\w+)\\.");

    /**
     * Matches a procedure or function header whose parentheses contain "position"; only the whole
     * match is used.
     */
    private static final Pattern PROC_FUNC_POSITION_PAT =
            Pattern.compile("(?i)" + "(?:procedure|function)" + ".*?\\(" +
                    ".*(?:position).*\\)" + ".*");

    /**
     * Group 1 is the text between the first "(" after the keyword and the next ")".
     */
    private static final Pattern PROC_FUNC_PAT =
            Pattern.compile("(?i)" + "(?:procedure|function)" + ".*?\\(" + "(.*?)\\)" + ".*");

    private static final Pattern SELECT_FROM_PAT =
            Pattern.compile("(?i)" + "select" + ".*?from");

    /**
     * Captures a word starting with pckg that is directly followed by a dot.
     */
    private static final Pattern PCKG_PAT = Pattern.compile("(?i)" + "(pckg\\w+)\\.");

    private static final Pattern SYS_DBMS_PAT =
            Pattern.compile("(?i)" + "((?<!\\w)sys\\.dbms_job(?!\\w))");

    /**
     * Group 1 is optional whitespace, an optional #s#digits#e# marker and a word after GEOMETRY;
     * it is null when no word follows.
     */
    private static final Pattern GEOMETRY_PAT =
            Pattern.compile("(?i)" + "GEOMETRY" + "(\\s+(?:#s#\\d+#e#\\s*)?\\w+)?");

    /**
     * Comma-joined FROM list with outer joins folded in; written by updateTablesJoin and read by
     * doGetJoinOutStr.
     */
    private static String tablesJoin = "";

    /** The method is to modify the where condition by replacing in
     * 'group' 'having' clauses that has 'having' before 'groupby'.
     *
     * @param query: preProcessed input.
     * @return query: postProcessed result.
     */
    public static String doChangeOrderofClause(String query) {
        String output = query;
        boolean isHaving = false;
        boolean isGroupBy = false;

        StringBuffer sbuf = new StringBuffer();
        if (QueryConversionUtility.isExactMatch(output, "having")) {
            isHaving = true;
        }

        if (QueryConversionUtility.isExactMatch(output, "group")) {
            isGroupBy = true;
        }

        // Both keywords must be found by isExactMatch before any index is taken; " group " is
        // searched with its surrounding spaces.
        if (isGroupBy && isHaving) {
            int havingIdx =
                    QueryConversionUtility.getIndex(query, "having", 0);
            int groupIdx =
                    QueryConversionUtility.getIndex(query, " group ", 0);
            if (havingIdx < groupIdx) {
                // Group 1 is "having ..." up to "group by", group 2 is "group by ..." up to the
                // tail, and group 4 is the tail: "order by ...", ";" or end of input.
                Pattern pattern = Pattern.compile("(?i)("
                        + "having\\s+.*?)(group\\s+by\\s+" + "(.*?))" + "(order\\s+by\\s+"
                        + ".*|;|" + "$)");
                Matcher matcher = pattern.matcher(output);
                if (matcher.find()) {
                    String havingStr = matcher.group(1);
                    String groupbByStr = matcher.group(2);
                    String endStr = matcher.group(4);

                    // Text before HAVING is kept, and the two clauses are swapped. For example,
                    // "select a from t having count(*)>1 group by a order by a" becomes "select a
                    // from t group by a  having count(*)>1 order by a".
                    sbuf.append(output.substring(0, matcher.start(1)))
                            .append(groupbByStr).append(" ").append(havingStr)
                            .append(endStr);
                    output = sbuf.toString();
                }
            }
        }
        return output;
    }

    /** The method is to modify the Join Condition of + operator
     * to comply with the GaussDB.
     *
     * @param query: preProcessed input.
     * @return query: postProcessed result.
     */
    public static String doChangeOptrInJoins(String query) {
        // A feature switch; when it is off, the text is returned untouched.
        if (!FeatureLoader.getBooleanProperty("supportJoinOperator")) {
            return query;
        }
        String output = query;
        Map<String, String> subQryMap = new HashMap<>(10);
        int joinQryCnt = 1;

        String joinString = "##JOINQRY##";
        // sub queries are replaced by placeholders and processed separately
        while (output.matches("(?i).*?\\(\\s*select\\s+.*?")) {
            Matcher matchSelect = PAT_SELECT.matcher(output);
            String subQry = null;
            if (matchSelect.find()) {
                // The string that doGetReplaceString derives from the tail is stored under
                // ##JOINQRY##n, counting from 1, and every occurrence of it in output is replaced
                // by that key.
                subQry = QueryConversionUtility
                        .doGetReplaceString(matchSelect.group(1));
                subQryMap.put(joinString + joinQryCnt, subQry);
                output = output.replace(subQry, joinString + joinQryCnt);
                joinQryCnt++;
            }
        }

        // The outer query is rewritten only if a "(+)" marker, with optional spaces inside, is
        // still present after the subqueries were taken out.
        if (output.matches(".*?\\(" + "\\s*\\+\\s*" + "\\).*")) {
            output = doProcessJoinMd(output);
        }

        // Each stored subquery gets the same rewrite on its own. Putting a new value under an
        // existing key is not a structural change to a HashMap, so the iteration stays valid.
        for (Map.Entry<String, String> joinSubQry : subQryMap.entrySet()) {
            String joinSubQuery = joinSubQry.getValue();
            String key = joinSubQry.getKey();
            if (joinSubQuery.matches(".*?\\(\\s*\\+\\s*\\).*")) {
                joinSubQuery = doProcessJoinMd(joinSubQuery);
                subQryMap.put(key, joinSubQuery);
            }
        }
        output = QueryConversionUtility.doReplaceFunctionVariables(output,
                subQryMap, joinString);
        return output;
    }

    private static String doProcessJoinMd(String outputQry) {
        StringBuffer outStr = new StringBuffer();
        String output = outputQry;
        // Locates the first FROM regardless of case. The prefix kept in outStr covers "FROM" plus
        // one following character, normally a space.
        int fromIndex = QueryConversionUtility.toUpper(output)
                .indexOf("FROM");
        if (fromIndex != -1) {
            outStr.append(output.substring(0, fromIndex + 5));
            output = output.substring(fromIndex + 5);
        }

        // For "FROM a, b where a.id = b.id(+) order by 1", group 1 is "a, b ", group 2 is "a.id =
        // b.id(+) " and group 3 is "order by 1".
        Pattern queryPattern = Pattern.compile(
                "(?i)(.*?)" + "where\\s+" + "(.*?)" + "(group\\s+by\\s+.*|order\\s+by\\s+.*|$|;)");
        Matcher queryMatcher = queryPattern.matcher(output);
        if (queryMatcher.find()) {
            String fromStr = queryMatcher.group(1);
            String whereStr = queryMatcher.group(2);
            String remainStr = queryMatcher.group(3);

            String tempWhere = whereStr;
            // A space is added after each ##SUBQUERY##n__ key so that key stays a separate token
            // in its FROM entry.
            fromStr = fromStr.replaceAll("(?i)(##SUBQUERY##\\d+__)",
                    "$1 ");
            // Each comma-separated piece, with its alias and surrounding spaces, becomes one FROM
            // entry.
            ArrayList<String> fromTables =
                    new ArrayList<String>(Arrays.asList(fromStr.split(",")));
            // A join needs at least two FROM entries, so a single-table FROM is not rebuilt.
            if (fromTables.size() > 1) {
                 doGetJoinStr(outStr, remainStr, tempWhere,
                        fromTables, fromStr);
                 output = outStr.toString();
            }
        }
        return output;
    }

    private static void doGetJoinStr(StringBuffer outStr, String remainStr,
                                     String tempWhereQry, ArrayList<String> fromTables, String fromStr) {
        String tempWhere = tempWhereQry;
        List<String> tablesList = new ArrayList<String>(10);
        // Group 1 is one condition containing "(+)", taken from the start or after "and"/"or" up
        // to the next "and"/"or" or the end.
        String patternJoin = "(?i).*?"
                + "(?:^|" + "(?<!\\w)and\\s|" + "(?<!\\w)or\\s)" + "(.*?\\("
                + "\\s*\\+\\s*" + "\\).*?)" + "(?:" + "(?<!\\w)and\\s|"
                + "(?<!\\w)or\\s|" + "$)";
        Pattern joinPattern = Pattern.compile(patternJoin);
        Matcher joinMatcher = joinPattern.matcher(tempWhere);
        boolean tableJoinFlag = false;
        Matcher matcherTable = null;
        String tempoWhereMatch = tempWhere;
        String onStr = null;
        // After each condition is handled, it is cut from tempoWhereMatch and the matcher is
        // rebuilt on the shorter text, so every pass finds the next remaining (+) condition. The
        // loop stops when none is left.
        while (joinMatcher.find()) {
            onStr = getOnStr(joinMatcher);

            matcherTable = TABLE_PAT.matcher(onStr);
            Set<String> tabSet = new LinkedHashSet<>(10);
            // tabSet holds the qualifiers in order of first appearance, so "a.x = a.y(+)" gives
            // only "a".
            tableJoinFlag = appendTableSet(tableJoinFlag, matcherTable, tabSet);
            if (tabSet.size() > 0) {
                String tab1 = null;
                String tab2 = null;
                List<String> list = new ArrayList<String>(tabSet);
                int equalIdx = doGetEqualIdx(onStr);
                // With two qualifiers, the first is the left table. With one, its position
                // relative to the comparison sign decides the side, so "1 = b.id(+)" gives tab2 =
                // "b".
                if (list.size() > 1) {
                    tab1 = list.get(0);
                    tab2 = list.get(1);
                } else if (onStr.indexOf(list.get(0)) < equalIdx) {
                    tab1 = list.get(0);
                    tab2 = null;
                } else {
                    tab1 = null;
                    tab2 = list.get(0);
                }
                String joinType = getJoinType(onStr, equalIdx);
                // updateTableJoin returns the same fromTables list it was given, so the join edits
                // build up across loop passes.
                tablesList = updateTableJoin(tab1, tab2,
                        fromTables, onStr, joinType);
                // Only conditions that named at least one qualified table are removed from the
                // WHERE text that is written back.
                tempWhere = getTempWhere(tempWhere, onStr);
            }
            tempoWhereMatch = getTempWhere(tempoWhereMatch, onStr);
            joinMatcher = joinPattern.matcher(tempoWhereMatch);
        }
        tablesJoin = updateTablesJoin(tablesList);
        // Removing conditions can leave "and and" in the text, which rplAnd collapses.
        tempWhere = rplAnd(tempWhere);
        doGetJoinOutStr(outStr, remainStr, tempWhere,
                fromStr, tableJoinFlag);
    }

    private static String rplAnd(String tempInput) {
        String tempWhere = tempInput;
        String patAnd = "(?i).*(?<!\\w)(and\\s+"
                + "and)(?!\\w).*";
        String patAndRpl = "(?i)(?<!\\w)(and\\s+" + "and)(?!\\w)";
        // replaceAll works on pairs, so "x=1 and and and y=2" first becomes "x=1 AND and y=2" and
        // then "x=1 AND y=2".
        while (tempWhere.matches(patAnd)) {
            tempWhere = tempWhere.replaceAll(patAndRpl, "AND");
        }
        return tempWhere;
    }

    private static String getTempWhere(String tempInput, String onStr) {
        String tempWhere = tempInput;
        // Removes every occurrence of the literal condition, then trims away the "and"/"or" left
        // dangling at either end.
        tempWhere = tempWhere.replace(onStr, "").trim();
        tempWhere = doGetWhere(tempWhere);
        return tempWhere;
    }

    private static String getJoinType(String onStr, int equalIdx) {
        String joinType;
        joinType = "LEFT";
        // A "+" before the comparison sign means the marker sits on the left side, as in "a.id(+)
        // = b.id", which gives RIGHT. With no sign found (index -1), the result is LEFT.
        if (onStr.indexOf('+') < equalIdx) {
            joinType = "RIGHT";
        }
        return joinType;
    }

    private static boolean appendTableSet(boolean tableJoinFlag,
                                          Matcher matcherTable, Set<String> tabSet) {
        while (matcherTable.find()) {
            // The incoming flag is carried through, so once any condition has named a table, the
            // flag stays true for the rest of doGetJoinStr.
            tableJoinFlag = true;
            tabSet.add(matcherTable.group(1));
        }
        return tableJoinFlag;
    }

    private static String getOnStr(Matcher joinMatcher) {
        String onStr;
        onStr = joinMatcher.group(1).trim();
        // The lazy start of the join pattern can take in earlier conditions. The greedy prefix
        // removes everything up to and including the last " and " or " or ", so "x = 1 and a.id =
        // b.id(+)" becomes "a.id = b.id(+)".
        if (onStr.matches("(?i).*(\\s+"
                + "and\\s+|" + "\\s+or\\s+).*")) {
            onStr = onStr.replaceAll("(?i).*(\\s+"
                    + "and\\s+|" + "\\s+or\\s+)", "");
        }
        return onStr;
    }

    private static String updateTablesJoin(List<String> tablesList) {
        String tables;
        tablesJoin = null;
        StringBuffer sb = new StringBuffer();
        for (String table : tablesList) {
            // Entries blanked after being merged into a join are skipped, and the trailing comma
            // is dropped afterwards.
            if (!table.isEmpty()) {
                sb.append(table).append(",");
            }
        }
        tables = sb.toString();
        if (tables.endsWith(",")) {
            tables = tables.substring(0, tables.length() - 1);
        }
        tablesJoin = tables;
        return tablesJoin;
    }

    private static void doGetJoinOutStr(StringBuffer outStr, String remainStr,
                                        String tempWhere,
                                        String fromStr, boolean tableJoinFlag) {
        // If any (+) condition named a table, the FROM list is replaced by the rebuilt tablesJoin,
        // and " where " is left out when no condition remains. Otherwise the original FROM text
        // and WHERE clause are written back.
        if (tableJoinFlag) {
            if (!tempWhere.isEmpty()) {
                outStr.append(tablesJoin).append(" ").append(" where ")
                .append(tempWhere).append(" ").append(remainStr);
            } else {
                outStr.append(tablesJoin).append(" ").append(remainStr);
            }
        } else {
            outStr.append(fromStr).append(" ").append(" where ")
                    .append(tempWhere).append(" ").append(remainStr);
        }
    }

    private static int doGetEqualIdx(String onStr) {
        // Returns the index of the first '=', else the first '<', else the first '>', or -1 when
        // none is present.
        int equalIdx = onStr.indexOf('=');
        if (equalIdx == -1) {
            equalIdx = onStr.indexOf('<');
        }
        if (equalIdx == -1) {
            equalIdx = onStr.indexOf('>');
        }
        return equalIdx;
    }

    private static String doGetWhere(String tempWhereQry) {
        String tempWhere = tempWhereQry;
        // Empty text and a lone ";" are returned as they are.
        if (!tempWhere.isEmpty() && !tempWhere.equals(";")) {
            String tmpWhereTolwr = QueryConversionUtility.toLower(tempWhere);
            // Drops leading "and"/"or" words by cutting at the first space, so "and x = 1" becomes
            // " x = 1"; (?s) lets "." cross newlines.
            while (tmpWhereTolwr.matches("(?s)(?:and|or)(?!\\w).*")) {
                int spaceIndex = tempWhere.indexOf(' ');
                if (spaceIndex == -1) {
                    break;
                }
                tempWhere = tempWhere.trim().substring(spaceIndex);
                tmpWhereTolwr = QueryConversionUtility.toLower(tempWhere)
                        .trim();
            }

            // Drops trailing "and"/"or" by cutting at the last space, so "x = 1 and" becomes "x =
            // 1".
            while (tmpWhereTolwr.matches("(?s).*(?<!\\w)(?:and|or)")) {
                int spaceIndex = tempWhere.lastIndexOf(' ');
                if (spaceIndex == -1) {
                    break;
                }
                tempWhere = tempWhere.trim().substring(0, spaceIndex);
                tmpWhereTolwr = QueryConversionUtility.toLower(tempWhere)
                        .trim();
            }
        }
        return tempWhere;
    }

    private static List<String> updateTableJoin(
            String table1, String table2, List<String> tabList,
            String onCondQry, String joinType) {
        String onCond = onCondQry;
        // 1000 marks a table that no FROM entry has matched yet; only the first matching entry is
        // recorded for each side.
        int tabIndex1 = 1000, tabIndex2 = 1000, iIndex, tabSize;
        tabSize = tabList.size();
        String tab = null;
        for (iIndex = 0; iIndex < tabSize; iIndex++) {
            tab = tabList.get(iIndex);
            if (tabIndex1 == 1000 && QueryConversionUtility.isExactMatch(tab,
                    table1)) {
                tabIndex1 = iIndex;
            }
            if (tabIndex2 == 1000 && QueryConversionUtility.isExactMatch(tab,
                    table2)) {
                tabIndex2 = iIndex;
            }
        }
        // The "(+)" markers are removed before the condition becomes the ON text.
        onCond = onCond.replaceAll("\\(\\s*\\+\\s*\\)", "");
        updTblLstUsingJoin(tabList, onCond, joinType, tabIndex1, tabIndex2);

        // List.remove(Object) removes only the first "" entry. Other blanked entries stay in the
        // list and are skipped later by updateTablesJoin.
        tabList.remove("");
        return tabList;
    }

    private static void updTblLstUsingJoin(List<String> tabList, String onCond,
                                           String joinType, int tabIndex1, int tabIndex2) {
        String tempTable = null;
        // When only the right table was found, a condition on an entry that already holds an OUTER
        // JOIN is appended with "and". Otherwise the first FROM entry is joined to that entry, the
        // entry is blanked, and the join goes into slot 0.
        if (tabIndex1 == 1000) {
            if (tabList.get(tabIndex2).contains("OUTER JOIN")) {
                tempTable = tabList.get(tabIndex2) + " " + "and" + " " + onCond;
                tabList.set(tabIndex2, tempTable);
            } else {
                tempTable = tabList.get(0) + " " + joinType + " OUTER JOIN "
                        + tabList.get(tabIndex2)
                        + " on " + onCond;
                tabList.set(tabIndex2, "");
                tabList.set(0, tempTable);
                tempTable = "";
            }
        } else if (tabIndex2 == 1000) {
            if (tabList.get(tabIndex1).contains("OUTER JOIN")) {
                tempTable = tabList.get(tabIndex1) + " " + "and" + " " + onCond;
                tabList.set(tabIndex1, tempTable);
            } else {
                tempTable = tabList.get(tabIndex1) + " " + joinType + " OUTER JOIN "
                        + tabList.get(0)
                        + " on " + onCond;
                tabList.set(tabIndex1, "");
                tabList.set(0, tempTable);
                tempTable = "";
            }
        } else if (tabIndex1 != tabIndex2) {
            tempTable = tabList.get(tabIndex1) + " " + joinType + " OUTER JOIN "
                    + tabList.get(tabIndex2)
                    + " on " + onCond;
            tabList.set(tabIndex2, "");
            tabList.set(tabIndex1, tempTable);
        } else {
            // When both qualifiers resolve to the same entry, the condition is appended to it with
            // "and".
            tempTable = tabList.get(tabIndex1) + " " + "and" + " " + onCond;
            tabList.set(tabIndex2, "");
            tabList.set(tabIndex1, tempTable);
        }
    }

    public static String positionWithQuotes(String declareQry) {
        String declare = declareQry;
        StringBuffer sb = new StringBuffer();
        int startIdx = 0;
        int tempIdx = 0;
        int endIdx = 0;
        Matcher getParemsMatcher = PROC_FUNC_POSITION_PAT.matcher(declare);
        String params = null;
        if (getParemsMatcher.find()) {
            params = getParemsMatcher.group();
            tempIdx = getParemsMatcher.start();
            endIdx = getParemsMatcher.end();
            // The standalone word position is passed to doReplaceSpecificGrp with a double quote
            // as prefix and suffix. The whole match, which runs from the keyword to the end of the
            // line, is rebuilt, trimmed and spliced back between the untouched prefix and suffix.
            params = QueryConversionUtility
                    .doReplaceSpecificGrp(params, "(?<!\\w)" + "position"
                                    + "(?!\\w)", "\"",
                            "\"", 0, true);
            params = params.trim();
            sb.append(declare.substring(startIdx, tempIdx));
            sb.append(params);
            sb.append(declare.substring(endIdx));
            declare = sb.toString();
        }
        return declare;
    }

    public static String commentNocopy(String declareQry) {
        String declare = declareQry;
        StringBuffer sb = new StringBuffer();
        int startIdx = 0;
        int tempIdx = 0;
        int endIdx = 0;

        Matcher getParemsMatcher = PROC_FUNC_PAT.matcher(declare);
        String params = null;
        if (getParemsMatcher.find()) {
            params = getParemsMatcher.group(1);
            tempIdx = getParemsMatcher.start(1);
            endIdx = getParemsMatcher.end(1);
            if (QueryConversionUtility.containsCheck(params, "nocopy")) {
                params = QueryConversionUtility
                        .doReplaceSpecificGrp(params, "(?<!\\w)" + "nocopy" + "(?!\\w)",
                                "/*",
                                "*/", 0, true);
            }
            sb.append(declare.substring(startIdx, tempIdx));
            sb.append(params);
            sb.append(declare.substring(endIdx));
            declare = sb.toString();
        }
        return declare;
    }

    public static String changePlsIntegerToInteger(String declareQry) {
        String declare = declareQry;
        if (QueryConversionUtility.containsCheck(declare, "PLS_INTEGER")) {
            // A whitespace character must come before PLS_INTEGER, and whitespace after it is
            // consumed, so "x PLS_INTEGER;" becomes "x INTEGER ;".
            declare = declare.replaceAll("(?i)\\sPLS_INTEGER\\s*", " INTEGER ");
        }
        return declare;
    }


    public static String synonymPackage(String outputQry, Map<String, String> createTypesDDL) {
        String output = outputQry;
        Matcher matcherFrom = SELECT_FROM_PAT.matcher(output);
        String selFrom = null;
        String key = null;
        // The finds scan the text as it was passed in, while each replacement is applied to
        // output, so later replacements build on earlier ones.
        while (matcherFrom.find()) {
            selFrom = matcherFrom.group();
            Matcher match = PCKG_PAT.matcher(selFrom);
            if (match.find()) {
                key = match.group(1);
                output = doRplSynWithTable(output, createTypesDDL, key);
            }
        }
        return output;
    }

    public static String doRplSynWithTable(String outputQry, Map<String, String> createTypesDDL, String key) {
        String output = outputQry;
        // The lookup key is the upper-cased name plus "_SYNONYM", so pckgSales looks up
        // PCKGSALES_SYNONYM. With no entry, the text is unchanged; otherwise each whole-word
        // occurrence of the name is replaced by the stored value.
        String synonym = QueryConversionUtility.toUpper(key) + "_SYNONYM";
        String value = createTypesDDL.get(synonym);
        if (null != value) {
            output = QueryConversionUtility.replaceAll(output, "(?<!\\w)" + key
                            + "(?!\\w)",
                    value);
        }
        return output;
    }


    public static String replaceAssignmentWithInsert(String beginQry, String table) {
        String begin = beginQry;
        // The table is spliced into the pattern as regex text. For table(idx).col := value; group
        // 1 is the statement, group 2 the index, group 3 the column and group 4 the value, up to
        // the first ';'.
        Pattern patternFetchAssignment = Pattern.compile(
                "(?i)((?<!\\w)" + table
                        + "\\s*\\(\\s*(\\w+)\\s*\\)\\s*\\.(\\w+)" + "\\s*:=(.+?);)");

        Matcher assignmentMatcher = patternFetchAssignment.matcher(begin);
        int index = 0;
        String typeIdxCol = null;
        String colName = null;
        String colValue = null;

        Map<String, Map<String, String>> assignmentMap = new HashMap<>(10);
        Map<String, String> colMap = null;
        while (assignmentMatcher.find()) {
            typeIdxCol = assignmentMatcher.group(2).trim();
            colName = assignmentMatcher.group(3).trim();
            colValue = assignmentMatcher.group(4).trim();
            colMap = assignmentMap.get(typeIdxCol);
            if (colMap == null) {
                colMap = new LinkedHashMap<>(10);
                assignmentMap.put(typeIdxCol, colMap);
            }
            // Columns keep first-seen order per index, and a repeated column keeps its place but
            // takes the later value.
            colMap.put(colName, colValue);
        }

        // first assignment of each index becomes an insert, the others are removed
        assignmentMatcher = patternFetchAssignment.matcher(begin);
        Set<String> processed = new HashSet<>(10);
        // The matcher is rebuilt after every edit. An INSERT is placed before the first assignment
        // of an index, and that assignment is removed on a later pass once the index is marked
        // processed. So "r(1).a:=5; r(1).b:=6;" ends as the INSERT followed only by spaces.
        while (assignmentMatcher.find()) {
            typeIdxCol = assignmentMatcher.group(2).trim();
            index = assignmentMatcher.start();
            if (!processed.contains(typeIdxCol)) {
                colMap = assignmentMap.get(typeIdxCol);
                String insertQuery = formUDTInsertQuery(table, typeIdxCol, colMap);
                begin = begin.substring(0, index) + insertQuery + begin.substring(index);
                processed.add(typeIdxCol);
            } else {
                // String.replace removes every identical copy of the statement at once.
                begin = begin.replace(assignmentMatcher.group(1), "");
            }
            assignmentMatcher = patternFetchAssignment.matcher(begin);
        }
        return begin;
    }

    static String formUDTInsertQuery(String table, String typeIdxCol, Map<String, String> colMap) {
        StringBuffer sb = new StringBuffer();
        // Columns and values are written in the same map order, then the index column. The example
        // above yields "INSERT INTO  r (a, b, typ_idx_col) values (5, 6, 1);".
        sb.append("INSERT INTO ").append(" ").append(table).append(" ").append("(");
        String colName = null;
        String colValue = null;
        for (Map.Entry<String, String> col : colMap.entrySet()) {
            colName = col.getKey();
            sb.append(colName);
            sb.append(",");
            sb.append(" ");
        }
        sb.append("typ_idx_col").append(")").append(" ").append("values")
                .append(" ").append("(");
        for (Map.Entry<String, String> col : colMap.entrySet()) {
            colValue = col.getValue();
            sb.append(colValue);
            sb.append(",");
            sb.append(" ");
        }

        sb.append(typeIdxCol).append(")").append(";");

        return sb.toString();
    }

    public static String removeSys(String beginQry) {
        String begin = beginQry;
        Matcher sysDbmsMatch = SYS_DBMS_PAT.matcher(begin);
        String sysDbms = null;
        if (sysDbmsMatch.find()) {
            sysDbms = sysDbmsMatch.group(1);
            // Only the first match's exact spelling is used, but every occurrence of that spelling
            // is replaced.
            begin = begin.replace(sysDbms,"dbms_job");
        }
        return begin;
    }

    public static String doputQuotesforGuassKeywords(String declare) {

        String output = declare;
        String[] varLst = null;
        String outputLowr = QueryConversionUtility.toLower(output);
        
        if (outputLowr.contains(" is ") || outputLowr.contains(" as ")) {
            String[] arr = output.split("(?i)(?<!\\w)(is|as)(?!\\w)(?![^\\/*]*\\*\\/)");
           if (arr.length < 2) {
               return output;
           }
          
            String varibles = arr[1];
            // Declarations are split on ';' using the same comment lookahead.
            varLst = varibles.split(";(?![^\\/*]*\\*\\/)");
        } else {
            return output;
        }

        String typeStr = null;
        String typeStrBtw = "";
        for (String var : varLst) {
            if (var.trim().isEmpty() || var.startsWith("/*") || var.startsWith("*/")) {
                continue;
            }
            // #S#n#E# markers are stripped before the last space-separated token is taken as the
            // data type.
            var = var.replaceAll("(?i)#S#\\d+#E#", "").trim();

            if (var.contains(" ")) {
                String dataType = var.substring(var.lastIndexOf(' ')).trim();
                
                // Only %-anchored types are handled. For "v emp.type%TYPE" the part before % is
                // "emp.type", the part after is "%TYPE", typeStr is "type" and typeStrBtw is
                // "emp.".
                if (!dataType.isEmpty() && dataType.contains("%")) {

                    String typeStrBfrPercent = dataType.substring(0, dataType.indexOf("%"));
                    String typeStrAftrPercent = dataType.substring(dataType.indexOf("%"));
                    
                    typeStr = getTypeStr(null, typeStrBfrPercent);
                    typeStrBtw = getTypeStrBtw("", typeStrBfrPercent);
                    
                    output = getOutputStr(output, typeStr, typeStrBtw, dataType, typeStrAftrPercent);
              
                }
            }
            
        }
       
        return output;
    }

    private static String getTypeStrBtw(String typeString, String typeStrBfrPercent) {
        String typeStrBtw = typeString;
        if (typeStrBfrPercent.contains(".")) {
            // Returns the prefix up to and including the first dot, or the given default when
            // there is no dot.
            typeStrBtw = typeStrBfrPercent.substring(0, typeStrBfrPercent.indexOf('.') + 1).trim();
        }
        return typeStrBtw;
    }

    private static String getTypeStr(String typeString, String typeStrBfrPercent) {
        String typeStr = typeString;
        if (typeStrBfrPercent.contains(".")) {
            // Returns the text after the first dot. With no dot, the default is null, and
            // getOutputStr then changes nothing.
            typeStr = typeStrBfrPercent.substring(typeStrBfrPercent.indexOf('.') + 1).trim();
        }
        return typeStr;
    }

    private static String getOutputStr(String outputQry, String typeStr, String typeStrBtw,
                                       String dataType, String typeStrAftrPercent) {
        String varReplacement =null;
        String varRpl = null;
        String output = outputQry;
        // typeStr must equal one of the listed words exactly, ignoring case. It is lower-cased and
        // double-quoted, so "emp.type%TYPE" becomes emp."type"%TYPE everywhere in the text.
        if (typeStr != null && typeStr.matches("(?i)(?<!\\w)("
                + "type|minvalue|maxvalue|begin|end|function|offset)(?!\\w)")) {
            String varLowr = QueryConversionUtility.toLower(typeStr).trim();
            varLowr = "\"" + varLowr + "\"";
            varRpl = typeStrBtw + varLowr + typeStrAftrPercent;
            varReplacement = dataType.replace(dataType, varRpl);
            output = output.replace(dataType, varReplacement);
        }
        return output;
    }

    public static String doReplaceSystemUnsupportedParameter(String input, String originalInput) {

        String output = input;
        Map<String, String> quoteMap = new LinkedHashMap<>(10);

        // The properties file name appears only in the error messages thrown below.
        String fileName = "";
        if (!QueryConversionUtility.isGaus100()) {
            fileName = "features-oracle.properties";
        } else {
            fileName = "features-oracle-gaussdbt.properties";
        }

        // quoteMap is filled here and read back at the end by keys matching ##QUOTE##<digits>#,
        // then cleared.
        output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);

        if (QueryConversionUtility.containsCheck(output, "MDSYS.MBRCOORDLIST")) {
            // A configured value of "None" means no replacement is allowed for this type, and the
            // call fails with an exception naming the properties file.
            if ("None".equalsIgnoreCase(
                    FeatureLoader.getStringProperty("MDSYS.MBRCOORDLIST"))) {
                output = originalInput;
                throw new MigrationServiceException("[DSC_ERR_002_001] " + MessageLoader.getMessage("DSC_ERR_002_001")
                        + ":" + fileName + ".");
            }
            String replaceString = FeatureLoader.getStringProperty("MDSYS.MBRCOORDLIST");
            // The configured value is passed to String.replaceAll as its replacement text, so '$'
            // or '\' in it would be read specially.
            output = output.replaceAll("(?i)(?<!\\w)(MDSYS.MBRCOORDLIST)(?!\\w)",replaceString);

        }
        if (QueryConversionUtility.containsCheck(output, "MDSYS.SDO_GEOMETRY")) {
            if ("None".equalsIgnoreCase(
                    FeatureLoader.getStringProperty("MDSYS.SDO_GEOMETRY"))) {
                output = originalInput;
                throw new MigrationServiceException("[DSC_ERR_002_002] " + MessageLoader.getMessage("DSC_ERR_002_002")
                        + fileName + ".");
            }
            String replaceString = FeatureLoader.getStringProperty("MDSYS.SDO_GEOMETRY");
            output = output.replaceAll("(?i)(?<!\\w)(MDSYS.SDO_GEOMETRY)(?!\\w)",replaceString);
        }
        // This check runs after the two MDSYS replacements, so only GEOMETRY text still present at
        // that point is examined.
        if (QueryConversionUtility.containsCheck(output, "GEOMETRY")) {
            output = checkGeometryType(output, fileName);
        }
        output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(" + "##QUOTE##"
                       + "\\d+" + "#)");
        quoteMap.clear();
        return output;
    }

    private static String checkGeometryType(String input, String fileName) {
        String output = input;
        Matcher matcher = GEOMETRY_PAT.matcher(output);
        int startIdx = 0;
        int tempIdx = 0;
        int endIdx = 0;
        String replaceString = null;
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {

            String geometry = matcher.group(1);
            // Only a GEOMETRY with no following word is replaced by the configured value. When a
            // word follows, group 1 is set and that occurrence is copied unchanged with the
            // surrounding text.
            if (geometry == null) {
                if (!"None".equalsIgnoreCase(
                        FeatureLoader.getStringProperty("GEOMETRY"))) {
                    tempIdx = matcher.start();
                    endIdx = matcher.end();
                    sb.append(output.substring(startIdx, tempIdx));
                    replaceString = FeatureLoader.getStringProperty("GEOMETRY");
                    String matcherString = matcher.group();
                    matcherString = matcherString.replace(matcherString,replaceString );
                    sb.append(matcherString);
                    startIdx = endIdx;
                } else {
                    throw new MigrationServiceException("[DSC_ERR_002_003] " + MessageLoader.getMessage("DSC_ERR_002_003")
                            + fileName + ".");
                }
            }
        }

        // Appends the text after the last replaced match. With no replacement, endIdx is 0, so the
        // whole input is kept.
        sb.append(output.substring(endIdx));
        output = sb.toString();
        return output;
    }

    public static String doReplacePromptKeywordToEcho(String input) {
        String output = input.trim();
        int startIndex = 0;
        int endIndex = 0;
        String keyword = null;

        // When the text starts with a #S#...#E# marker, the keyword starts three characters past
        // the #E# index.
        if (output.startsWith("#S#")) {
            startIndex = QueryConversionUtility.getIndex(output,
                    "#E#", 0);
            startIndex = startIndex + 3;
        }

        endIndex = output.indexOf(' ');

        if (endIndex != -1) {
            keyword = output.substring(startIndex, endIndex);
        }

        // An empty keyword means a space came right after the marker, so the search moves one
        // character on and looks for the next space.
        if (keyword != null && keyword.isEmpty()) {
            startIndex = startIndex + 1;
            endIndex = QueryConversionUtility.getIndex(output, " ", startIndex);

            if (endIndex != -1) {
                keyword = output.substring(startIndex, endIndex);
            }
        }

        // Only a first word equal to "prompt", in any case, is swapped. For example, "PROMPT
        // Creating table" becomes "\echo Creating table".
        if ("prompt".equals(QueryConversionUtility.toLower(keyword))) {

            StringBuffer strbuf = new StringBuffer(output);
            strbuf.replace(startIndex, endIndex, "\\echo");
            output = strbuf.toString();
        }

        return output;
    }


}
