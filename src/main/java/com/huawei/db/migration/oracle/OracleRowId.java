package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.replacer.ReplacerMap;
import com.huawei.db.migration.util.DBPropertyLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class replaces the Oracle ROWID and ROWIDTOCHAR usages in a query.
 *
 */
public class OracleRowId {
    /**
     * Define a static logger variable
     */
    private static final Logger logger = LogManager.getLogger(OracleRowId.class);

    /**
     * The current position in the query being converted.
     */
    private int index;

    /**
     * @param input
     *                : This parameter is of string type.
     * @param subQueryTrackMap
     *                : The tracked sub queries by their placeholder.
     * @return : This method returns the string value.
     **/
    public String doRplRowID(final String input, final Map<String, String> subQueryTrackMap) {
        // Commas are normalised so alias detection can cut the select item at the first comma
        // without stray spaces.
        String inputQry = input;
        // Replace the space around commas as we have some space in the query.
        inputQry = inputQry.replaceAll("\\s+,\\s+|\\s+,|,\\s+", ",");
        // if the query contains the ROWIDTOCHAR function then, we have to replace
        // the key word.
        if (QueryConversionUtility.containsCheck(inputQry, "ROWIDTOCHAR")) {
            // ROWIDTOCHAR is handled first; the word-bounded pattern below does not match ROWID
            // inside ROWIDTOCHAR.
            inputQry = doRplROWIDToChar(subQueryTrackMap, inputQry);
        }

        // replace the ROWID with corresponding column.
        if (inputQry.matches("(?i).*(?<!\\w)rowid(?!\\w).*")) {
            inputQry = doReplaceROWID(subQueryTrackMap, inputQry);
        }
        return inputQry;
    }

    /**
     * This method checks if the rowid function is available in the query
     * and the locate the rowid function and replace with appropriate column.
     *
     * @param subQueryTrackMap
     *            subQueryTrackMap value.
     * @param input
     *            : This parameter is of string type.
     * @return : This method returns the string type.
     */
    private String doReplaceROWID(final Map<String, String> subQueryTrackMap, final String input) {
        String inputQry = input;
        String tabName = "";
        String fromTable = "";
        String sec = "";
        index = 0;
        // Collapse spaces around dots so "t . rowid" becomes "t.rowid"; the charAt(index - 1) ==
        // '.' checks below depend on it.
        inputQry = inputQry.replaceAll("\\s*\\.\\s*", ".");
        final StringBuffer inputQuery = new StringBuffer(inputQry);
        sec = inputQry.substring(index);

        while (QueryConversionUtility.containsCheck(sec, "rowid")
                && QueryConversionUtility.isContainsExactMatch(sec, "rowid")
                && sec.matches("(?i).*(?<!\\w)rowid(?!\\w).*")) {
            // The search starts at index, after the text the previous pass wrote.
            index += QueryConversionUtility.getStartIndex(sec, "(?i)(?<!\\w)ROWID(?!\\w)", 0);
            final int fromIndex = QueryConversionUtility.getIndex(inputQry, "from", index);
            // Skip the 4 characters of "from" to get the source that follows it.
            fromTable = inputQry.substring(fromIndex + 4).trim();

            // check whether the rowid comes before the FROM clause
            if (index < fromIndex) {
                tabName = "";
                String rowIdStr = inputQry.substring(index, index + 5);
                // Lookup for table prefixed rowid (table.rowid).
                if (inputQry.charAt(index - 1) == '.') {
                    final String subStr = inputQry.substring(0, index + 5);
                    int separatorIdx = 0;
                    if (!QueryConversionUtility.containsCheck("row_number", subStr)) {
                        // The pattern starts at the optional prefix (plain or quoted), and minus 1
                        // makes substring(separatorIdx + 1) begin on that prefix.
                        separatorIdx = QueryConversionUtility.getStartIndex(subStr,
                                "(?i)((\\w+|\"\\w+\")\\.)?(?<!\\w)ROWID(?!\\w)$", 0) - 1;
                    } else {
                        separatorIdx = subStr.lastIndexOf(' ');
                    }
                    rowIdStr = subStr.substring(separatorIdx + 1);
                    // tabName keeps the trailing dot, for example "t." from "t.rowid"; it is empty
                    // when there is no prefix.
                    tabName = rowIdStr.substring(0, rowIdStr.indexOf('.') + 1);
                }
                doReplaceROWIDDotSubQuery(subQueryTrackMap, inputQry, fromIndex, fromTable, tabName, inputQuery,
                        rowIdStr);
            } else {
                doReplaceROWIDDot(inputQry, inputQuery);
            }
            inputQry = inputQuery.toString();
            sec = inputQry.substring(index);
        }
        return inputQry;
    }

    /**
     * @param subQueryTrackMap
     *            subQueryTrackMap
     * @param inputQry
     *            inputQry
     * @param fromIndex
     *            fromIndex
     * @param fromTable
     *            fromTable
     * @param inputQuery
     *            inputQuery
     * @param rowIdString
     *            rowIdString
     * @param tableName
     *            tableName
     */
    private void doReplaceROWIDDotSubQuery(final Map<String, String> subQueryTrackMap, final String inputQry,
            final int fromIndex, final String fromTable, final String tableName, final StringBuffer inputQuery,
            final String rowIdString) {
        String rowIdStr = rowIdString;
        String tabName = tableName;
        final int temp = tabName.length();
        final String tempTab = tabName;
        tabName = doRplRowIdCols(tabName);
        // Offsets are taken from the end of the bare ROWID, not the prefix: for "t.rowid", temp is
        // 2 and 7 - 2 = 5, which is the length of ROWID counted from index.
        tabName = getRowIdWithAlias(inputQry, index, rowIdStr.length() - temp, tabName, fromIndex, "rowid");
        rowIdStr = getColumnWithAlias(inputQry, index, rowIdStr.length() - temp, rowIdStr, fromIndex);
        if (rowIdStr.contains(".")) {
            inputQuery.delete(index - temp, index + rowIdStr.length() - temp);
            index = index - temp;
        } else {
            inputQuery.delete(index, index + rowIdStr.length() - temp);
        }
        // The FROM source is a subquery placeholder, so the ROWID column is added to that
        // subquery's select list and the outer query only refers to it by name.
        if (fromTable.startsWith("##SUBQUERY##")) {
            final String subQry;
            if (tabName.contains("rowid")) {
                // The subquery exposes the column as row_id, and the outer query renames it back
                // with "row_id as rowid".
                tabName = tabName.replace("rowid", "row_id");
                rowIdStr = "row_id as rowid";
            } else if (tabName.contains("ROWID_ALIAS")) {
                rowIdStr = rowIdStr.replace("ROWID", "ROWID_ALIAS");
            } else {
                // Only the alias (the last word, with its leading space) is kept for the outer
                // reference.
                final int indexOfSpace = rowIdStr.lastIndexOf(' ');
                if (indexOfSpace != -1) {
                    rowIdStr = rowIdStr.substring(indexOfSpace);
                }
            }
            tabName = tabName.replace(tempTab, "");
            // The tracked-subquery key is the placeholder text up to its first underscore plus
            // "__"; updateSubQry needs that key to be present in the map.
            subQry = fromTable.substring(0, fromTable.indexOf('_')) + "__";
            updateSubQry(subQueryTrackMap, tabName, subQry);
            // When the character two before is '*' (as in "*,"), the star already returns the
            // added subquery column, so the leftover separator is dropped instead of inserting a
            // name.
            if (inputQuery.charAt(index - 2) == '*') {
                inputQuery.delete(index - 1, index);
            } else {
                inputQuery.insert(index, rowIdStr);
            }
            // Advance past the inserted text so the loop condition, which only inspects text after
            // index, does not see it again.
            index += rowIdStr.length();
        } else {
            inputQuery.insert(index, tabName);
            index += tabName.length();
        }
    }

    /**
     * @param inputQry
     *            inputQry
     * @param inputQuery
     *            inputQuery
     */
    private void doReplaceROWIDDot(final String inputQry, final StringBuffer inputQuery) {
        int idxShift = 0;
        String tabName = null;
        // An assignment such as ":= t.ROWID" at this ROWID is skipped, with the buffer unchanged.
        if (inputQry.substring(0, index + 5).matches("(?i).*:=\\s*\\w*\\.?ROWID")) {
            index += 5;
            return;
        }
        String replacement = doRplRowIdCols("");
        // To lookup the table prefix. idxShift is used to identify
        // where the actual rowid function starts.

        if (inputQry.charAt(index - 1) == '.') {
            int previousSepIdx = -1;
            // The nearest preceding comma or space marks where the table prefix starts.
            final int previousCommaIdx = inputQry.lastIndexOf(',', index);
            final int previousSpaceIdx = inputQry.lastIndexOf(' ', index);
            if (previousSpaceIdx > previousCommaIdx) {
                previousSepIdx = previousSpaceIdx;
            } else {
                previousSepIdx = previousCommaIdx;
            }
            if (previousSepIdx != -1) {
                final String rowIdStr = inputQry.substring(previousSepIdx + 1, index);
                tabName = rowIdStr.substring(0, rowIdStr.indexOf('.') + 1);
                replacement = doRplRowIdCols(tabName);
                // idxShift is the prefix length, so the delete below covers the prefix plus the 5
                // characters of ROWID; for " t.rowid" it is 2.
                idxShift = index - previousSepIdx - 1;
                index = previousSepIdx + 1;
            }
        }
        inputQuery.delete(index, index + 5 + idxShift);
        inputQuery.insert(index, replacement);
    }

    /**
     * This method checks if the ROWIDTOCHAR function is available in the query
     * and the locate the ROWIDTOCHAR function and replace with appropriate
     * column.
     *
     * @param subQueryTrackMap
     * @param input
     *            input string
     * @return string value
     */
    private String doRplROWIDToChar(final Map<String, String> subQueryTrackMap, final String input) {
        String inputQry = input;
        final StringBuffer inputBuf = new StringBuffer(inputQry);
        int indexChar = 0;
        String column = "";
        String tabName = "";
        String fromTable = "";

        // The loop ends only when no ROWIDTOCHAR is left, so each pass must remove the one it
        // found.
        while (QueryConversionUtility.containsCheck(inputQry, "ROWIDTOCHAR")) {
            indexChar = QueryConversionUtility.getIndex(inputQry, "ROWIDTOCHAR", indexChar);
            tabName = "";
            final int fromIndex = QueryConversionUtility.getIndex(inputQry, "from", indexChar);
            fromTable = inputQry.substring(fromIndex + 4).trim();
            column = QueryConversionUtility.doGetReplaceString(inputQry.substring(indexChar));
            final int idx = column.indexOf('(');
            if (column.contains(".")) {
                // The prefix runs from after '(' to the last dot, inclusive;
                // "ROWIDTOCHAR(t.rowid)" gives "t.".
                tabName = column.substring(idx + 1, column.lastIndexOf('.') + 1);
            }
            doRplROWIDToCharSubQuery(subQueryTrackMap, inputQry, fromIndex, fromTable, inputBuf, indexChar, tabName,
                    column);
            inputQry = inputBuf.toString();
        }
        return inputQry;
    }

    /**
     * @param subQueryTrackMap
     *            subQueryTrackMap
     * @param inputQry
     *            inputQry
     * @param fromIndex
     *            fromIndex
     * @param fromTable
     *            fromTable
     * @param inputBuf
     *            inputBuf
     * @param indexParam
     *            indexParam
     * @param tableName
     *            tableName
     * @param colNme
     *            : This parameter is of string type.
     */
    private void doRplROWIDToCharSubQuery(final Map<String, String> subQueryTrackMap, final String inputQry,
            final int fromIndex, final String fromTable, final StringBuffer inputBuf, final int indexParam,
            final String tableName, final String colNme) {
        String column = colNme;
        String tabName = tableName;
        final String tempTab = tabName;
        tabName = doRplRowIdCols(tabName);
        tabName = getRowIdWithAlias(inputQry, indexParam, column.length(), tabName, fromIndex, "row_id");
        column = getColumnWithAlias(inputQry, indexParam, column.length(), column, fromIndex);
        // If we have sub query then, delete from replace place.
        if (fromTable.startsWith("##SUBQUERY##")) {
            final String subQry = fromTable.substring(0, fromTable.indexOf('_')) + "__";
            tabName = tabName.replace(tempTab, "");
            updateSubQry(subQueryTrackMap, tabName, subQry);
            inputBuf.delete(indexParam, indexParam + column.length());
            // In the subquery case, the outer text becomes just the last word of the replacement,
            // which is its alias.
            final int charIndex = tabName.lastIndexOf(' ');
            if (charIndex != -1) {
                column = tabName.substring(charIndex);
            }
            if (inputBuf.charAt(indexParam - 2) == '*') {
                inputBuf.delete(indexParam - 1, indexParam);
            } else {
                inputBuf.insert(indexParam, column);
            }
        } else {
            inputBuf.delete(indexParam, indexParam + column.length());
            inputBuf.insert(indexParam, tabName);
        }
    }

    /**
     * This method retrieves the rowid with alias in the query and returns the string value.
     * @param inputQry
     *            inputQry value.
     * @param indexParam
     *            indexParam value.
     * @param strLen
     *            strLen value.
     * @param tabName
     *            : This value is of string type.
     * @param fromIndex
     *            fromIndex value.
     * @param alias
     *            alias used when the query gives none.
     * @return : This method returns the string type.
     */
    private String getRowIdWithAlias(final String inputQry, final int indexParam, final int strLen, final String tabName,
            final int fromIndex, final String alias) {
        String aliasChecker = "";
        final int inputQryLen = inputQry.length();
        if (fromIndex < indexParam + strLen) {
            // No FROM follows, so the expression is not a select-list item and takes no alias.
            return tabName;
        }
        // Alias text is read only when something follows the expression.
        if (indexParam + strLen < inputQryLen && fromIndex <= inputQryLen) {
            aliasChecker = inputQry.substring(indexParam + strLen, fromIndex).trim();
        }
        final StringBuffer tableName = new StringBuffer(tabName);

        // The first select-list item after the expression is treated as its alias. After a ')' the
        // comma is kept.
        if (aliasChecker.contains(",")) {
            if (aliasChecker.startsWith(")")) {
                aliasChecker = aliasChecker.substring(0, aliasChecker.indexOf(',') + 1).trim();
            } else {
                aliasChecker = aliasChecker.substring(0, aliasChecker.indexOf(',')).trim();
            }
            if (!aliasChecker.isEmpty()) {
                tableName.append(" ").append(aliasChecker);
            }

        } else if (!aliasChecker.isEmpty() && QueryConversionUtility.toLower(aliasChecker).startsWith("as ")) {
            if (aliasChecker.matches("(?i)(?<!\\w)into(?!\\w).*")) {
                tableName.append(" as ").append("ROWID_ALIAS");
            } else {
                tableName.append(" ").append(aliasChecker);
            }
        }
        // With no alias in the query, the caller's default alias is used.
        if (aliasChecker.isEmpty()) {
            tableName.append(" as ").append(alias);
        }
        if (QueryConversionUtility.containsCheck(inputQry, "##SUBQUERY##")
                && QueryConversionUtility.containsCheck(aliasChecker, "INTO")) {
            tableName.append(" ").append("AS").append(" ").append("rowid");
        }
        return tableName.toString();
    }

    /**
     * This method fetches new inputQry, indexParam, strLen and fromIndex value to validate the column.
     *
     * @param inputQry
     *            input string
     * @param indexParam
     *            index value
     * @param strLen
     *            : This value is of integer type.
     * @param tabName
     *            table name.
     * @param fromIndex
     *            this value is of integer type.
     * @return This method returns the string value.
     **/
    private String getColumnWithAlias(final String inputQry, final int indexParam, final int strLen,
            final String tabName, final int fromIndex) {
        String aliasChecker = "";
        final int inputQryLen = inputQry.length();
        if (indexParam + strLen < inputQryLen && fromIndex <= inputQryLen && fromIndex >= indexParam + strLen) {
            aliasChecker = inputQry.substring(indexParam + strLen, fromIndex).trim();
        }
        final StringBuffer tableNameBuff = new StringBuffer(tabName);

        if (aliasChecker.contains(",")) {
            aliasChecker = aliasChecker.substring(0, aliasChecker.indexOf(',')).trim();
            if (!aliasChecker.isEmpty()) {
                tableNameBuff.append(" ").append(aliasChecker);
            }

        } else if (!aliasChecker.isEmpty() && QueryConversionUtility.toLower(aliasChecker).startsWith("as ")) {
            tableNameBuff.append(" ").append(aliasChecker);
        }

        return tableNameBuff.toString();
    }

    /**
     * update the sub query with new details.
     *
     * @param subQueryTrackMap
     *            sub query track details
     * @param tabName
     *            table name
     * @param subQry
     *            sub query
     **/
    private void updateSubQry(final Map<String, String> subQueryTrackMap, final String tabName, final String subQry) {

        // The key must be present in the map, or qry is null and the next line throws.
        String qry = subQueryTrackMap.get(subQry);
        // Every standalone SELECT in the tracked text gets the column, nested ones included.
        // replaceAll treats '$' and '\' in tabName as replacement syntax.
        qry = qry.replaceAll("(?i)(?<!\\w)select(?!\\w)", "select " + tabName + ",");
        subQueryTrackMap.put(subQry, qry);

    }

    /**
     * This method replace the column details.
     *
     * @param tableNme input column details
     * @return string value.
     **/
    private String doRplRowIdCols(final String tableNme) {
        String tabName = tableNme;
        ReplacerMap tabDetails;
        try {
            tabDetails = new ReplacerMap();
            tabDetails.put("tabName", tabName);
            // The replacement comes from the "rowIDReplace" property template with tabName
            // substituted.
            tabName = tabDetails.doSqlReplacement(DBPropertyLoader.getStringProperty("rowIDReplace"));
        } catch (MigrationServiceException e) {

            // On failure the input is returned unchanged, so the caller inserts the bare prefix.
            logger.error("Errored out while replacing ROWID in Query.");
        }

        return tabName;
    }
}
