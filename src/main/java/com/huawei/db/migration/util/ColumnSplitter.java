/*
 * Splits a SELECT column list on commas, then rejoins pieces so commas inside parentheses,
 * single-quoted literals or CASE blocks stay in one column. getQryColumnsInList walks the pieces
 * in order, restoring the removed comma while a bracket, quote or CASE is open and emitting the
 * buffer once all close. Bracket depth and quote count are instance fields shared by the helpers.
 */
package com.huawei.db.migration.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains method to split column and convert.
 *
 */
public class ColumnSplitter {

    /**
     * Case-insensitive; group 1 is the END CASE pair that gets rewritten to end.
     */
    private static final Pattern PAT_CASE = Pattern.compile("(?i).*?CASE(?:(?!CASE).*?)(END\\s+CASE).*?");

    /**
     * Parenthesis depth of the column being built; positive while a bracket is unmatched.
     */
    private int commaCount = 0;
    /**
     * Single quotes seen in the column being built; odd means a literal is still open.
     */
    private int quoteCount = 0;

    /**
     * Get all Columns from Select query.
     *
     * @param inputColumns is the columns on which comma seperation  need to apply
     * @return List of all columns
     */
    public List<String> doGetAllColumns(String inputColumns) {
        List<String> columnsList = new ArrayList<>(10);
        if (inputColumns != null && !inputColumns.isEmpty()) {
            String[] commaSplitArrays = QueryConversionUtility.doGetArrSplit(inputColumns, ",");
            columnsList = getQryColumnsInList(commaSplitArrays);
        }
        return columnsList;
    }

    private List<String> getQryColumnsInList(String[] commaSplitArrays) {
        String column = null;
        List<String> columnArrays = new ArrayList<>(10);
        StringBuffer columnBuff = new StringBuffer();
        // Reset per call because these fields persist on the instance between calls.
        commaCount = 0;
        quoteCount = 0;
        boolean caseFlag = false;
        int caseCnt = 0;
        int endCnt = 0;
        int caseBracketCount = 0;
        for (int iIndex = 0; iIndex < commaSplitArrays.length; iIndex++) {
            // The trailing space stops a keyword at the very end from leaving a trailing empty
            // string, which String.split drops, undercounting CASE or END below.
            column = commaSplitArrays[iIndex] + " ";

            Matcher matchCase = PAT_CASE.matcher(column);
            // Each rewrite removes one CASE from the text, so the loop ends; a new matcher is
            // needed on the changed string.
            while (matchCase.find()) {
                // converting Case Ends to be End instead of End Case
                column = column.substring(0, matchCase.start(1)) + "end" + " " + column.substring(matchCase.end(1));
                matchCase = PAT_CASE.matcher(column);
            }

            String trimColumn = column.trim();

            // CASE branch: the piece starts with the word case outside brackets and quotes, or a
            // CASE block is already open.
            if (!(trimColumn.matches("(?i)(?:#S#\\d+\\#E#\\s*)*(?<!\\w)case(?!\\w).*") && commaCount == 0 && quoteCount == 0) && !caseFlag) {
                doSplitColumn(column, columnBuff, trimColumn, caseFlag);

            } else {
                // Split length minus one counts keywords: "case when a=1 then 'x' end " split on
                // case gives two parts, adding 1.
                caseCnt = caseCnt + column.split("(?i)(?<!\\w)case(?!\\w)").length - 1;
                endCnt = endCnt + column.split("(?i)(?<!\\w)end(?!\\w)").length - 1;
                caseBracketCount = updateBracketCount(column, caseBracketCount);
                // Closes only when CASE and END counts match and parentheses balance; otherwise
                // the split-off comma is put back.
                if (caseCnt == endCnt && caseBracketCount == 0) {
                    caseCnt = 0;
                    endCnt = 0;
                    caseFlag = false;
                    columnBuff.append(trimColumn);
                } else {
                    columnBuff.append(trimColumn).append(",");
                    caseFlag = true;
                }
            }
            if (!(caseFlag || commaCount > 0 || quoteCount != 0)) {
                columnArrays.add(columnBuff.toString().trim());
                columnBuff = new StringBuffer();
                commaCount = 0;
            }

        }
        getUpdatedColumnArray(columnArrays, columnBuff);

        return columnArrays;
    }

    private void getUpdatedColumnArray(List<String> columnArrays, StringBuffer columnBuff) {
        if (!"".equals(columnBuff.toString())) {
            String temp = " " + columnBuff.toString().trim();
            if (QueryConversionUtility.containsCheck(temp, "decimal")) {
                if (temp.endsWith(",")) {
                    temp = temp.substring(0, temp.length() - 1);
                }
                columnArrays.add(temp);
            }
        }
    }

    /**
     * caseFlag is always false here, as the caller enters only outside a CASE block; bracket
     * handling applies unless a literal is open.
     */
    private void doSplitColumn(String column, StringBuffer columnBuff, String trimColumn, boolean caseFlag) {
        if ((column.contains("(") || column.contains(")") || commaCount != 0) && quoteCount == 0 && !caseFlag) {
            commaCount = doGetColBracketCnt(column, columnBuff, trimColumn);

        } else if ((trimColumn.contains("'") || quoteCount != 0) && !caseFlag && commaCount == 0) {
            quoteCount = doGetsingleQuoteCnt(column, trimColumn, columnBuff);

        } else {

            columnBuff.append(trimColumn);
        }

    }

    /**
     * Example: piece 'a makes the count 1, so 'a, is appended; next piece b' makes it 2, so it is
     * appended bare and the count reset.
     */
    private int appendColForQuotes(StringBuffer columnBuff, String column) {

        // Flag For Single qoute
        if ((quoteCount % 2) != 0) {
            columnBuff.append(column).append(",");
        } else {
            columnBuff.append(column);
            quoteCount = 0;
        }
        return quoteCount;
    }

    private void appendColWithComma(StringBuffer columnBuff, String column) {
        columnBuff.append(column);
        if (commaCount != 0) {
            columnBuff.append(",");
        }
    }

    private int doGetsingleQuoteCnt(String column, String trimColumn, StringBuffer columnBuff) {

        char[] charSplitArrays = column.toCharArray();
        // An apostrophe inside a double-quoted name is no quote.
        boolean inIdentifier = false;
        for (int jIndex = 0; jIndex < charSplitArrays.length; jIndex++) {
            if (charSplitArrays[jIndex] == '\'' && !inIdentifier) {
                quoteCount++;
            } else if (charSplitArrays[jIndex] == '"' && quoteCount % 2 == 0) {
                inIdentifier = !inIdentifier;
            }
        }
        this.quoteCount = appendColForQuotes(columnBuff, trimColumn);
        return this.quoteCount;
    }

    private int doGetColBracketCnt(String column, StringBuffer columnBuff, String trimColumn) {

        this.commaCount = updateBracketCount(column, commaCount);
        appendColWithComma(columnBuff, trimColumn);
        return this.commaCount;
    }

    /**
     * This method is used to find the count of brackets.
     *
     * @param column is the present value of column
     * @param count is the count of brackets
     * @return count of brackets
     */
    public int updateBracketCount(String column, int count) {
        int cnt = count;
        char[] charSplitArrays = column.toCharArray();
        for (int jIndex = 0; jIndex < charSplitArrays.length; jIndex++) {
            if (charSplitArrays[jIndex] == '(') {
                cnt++;
            } else if (charSplitArrays[jIndex] == ')') {
                cnt--;
            }
        }
        return cnt;

    }

}
