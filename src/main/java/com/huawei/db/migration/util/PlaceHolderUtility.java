package com.huawei.db.migration.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains logic to put place holders for particular patterns and place them back after conversion.
 *
 */
public class PlaceHolderUtility {

    /**
     * Group 1 is the first quoted literal that contains a bracketed part, e.g. 'a(b)c'; the
     * leading .*? makes the match start at index 0.
     */
    private static final Pattern SINGLE_QUOTE_PATTERN = Pattern.compile(".*?(\\'.*?\\(.*?\\).*?\\')");

    /**
     * Shared between methods: doFindLastClosebracket reads and moves closeIndex set by the caller.
     */
    private int openIndex = 0;
    private int closeIndex = 0;

    /**
     * Counters start at 1 and are never reset, so placeholder names stay unique across all calls
     * on one instance.
     */
    private int caseValue = 1;
    private int functionValue = 1;
    private int oprValue = 1;

    /**
     * Generate PlaceHolders for all Columns.
     *
     * @param columnArrays       is the list of columns
     * @param functionKeywords   is the Keywords to be place holder for
     * @param replaceValMap      is the map having place holder value and orignal value
     * @param checkCloseBracket  is the boolean value for whether check Last bracket or not
     * @param checkASColumn      is the boolean value for whether check 'AS' keyword in column
     *
     * @return String Place Holder for columns
     */
    public String doGetPlaceholderColumns(List<String> columnArrays, String functionKeywords, Map<String, String> replaceValMap, boolean checkCloseBracket, boolean checkASColumn) {

        ArrayList<String> modifiedCols = new ArrayList<>(columnArrays.size());
        for (String inputArrValue : columnArrays) {
            // The trailing space lets indexOf("case ") find a CASE at the very end of the column.
            inputArrValue = inputArrValue + " ";
            // functionKeywords is a regex, not a literal list; it is compiled again for each
            // column.
            Pattern patternFunction = Pattern.compile("(" + functionKeywords + ")", Pattern.CASE_INSENSITIVE);
            Matcher matcher = patternFunction.matcher(inputArrValue);
            while (matcher.find()) {
                String functionName = matcher.group().trim();
                if ("case".equalsIgnoreCase(functionName)) {
                    // The CASE placeholder covers from the first "case " up to closeIndex,
                    // exclusive.
                    openIndex = QueryConversionUtility.toLower(inputArrValue).indexOf("case ");
                    closeIndex = QueryConversionUtility.getLastIndex(inputArrValue, "end");
                    if (openIndex != -1 && closeIndex != -1) {
                        String sub = inputArrValue.substring(openIndex, closeIndex);
                        String placeholder = "_COLUMN__statement" + caseValue + "_";
                        // replace substitutes every occurrence of the text; the map keeps
                        // placeholder to original so it can be put back after conversion.
                        inputArrValue = inputArrValue.replace(sub, placeholder);
                        replaceValMap.put(placeholder, sub);
                        caseValue++;
                        matcher = patternFunction.matcher(inputArrValue);
                    }

                } else {

                    int startIndex = matcher.start();
                    // The span runs to the last ')' in the column, so nested calls and anything up
                    // to that bracket share one placeholder, e.g. "max(a) + min(b) x" from "max"
                    // to the ")" after b.
                    closeIndex = inputArrValue.lastIndexOf(')');

                    // Moves closeIndex back when the last ')' lies inside a quoted literal.
                    if (checkCloseBracket) {
                        Matcher singleQuoteMatcher = SINGLE_QUOTE_PATTERN.matcher(inputArrValue);
                        doFindLastClosebracket(singleQuoteMatcher);
                    }

                    // Nothing is replaced when no ')' follows the function start.
                    if (closeIndex != -1 && startIndex < closeIndex) {
                        String sub = inputArrValue.substring(startIndex, closeIndex + 1);
                        inputArrValue = QueryConversionUtility.doPutSpaceBeforeAs(closeIndex, inputArrValue, startIndex);
                        String placeholder = "_COLUMN__function" + functionValue + "_";
                        inputArrValue = inputArrValue.replace(sub, placeholder);
                        replaceValMap.put(placeholder, sub);
                        functionValue++;
                        matcher = patternFunction.matcher(inputArrValue);
                    }
                }

            }

            // Runs after function placeholders are in, so an arithmetic placeholder may wrap
            // function placeholders.
            inputArrValue = evaluateArithmaticOperator(inputArrValue, replaceValMap, checkASColumn);

            modifiedCols.add(inputArrValue.trim());

        }
        // The caller's list is emptied; the result is the placeholder columns joined by commas.
        columnArrays.clear();
        return String.join(",", modifiedCols);
    }

    /**
     * Generate PlaceHolders for all Columns.
     *
     * @param columnArrays       is the list of columns
     * @param replaceValMap      is the map having place holder value and orignal value
     * @param checkCloseBracket  is the boolean value for whether check Last bracket or not
     * @param checkASColumn      is the boolean value for whether check 'AS' keyword in column
     *
     * @return String Place Holder for columns
     */
    public String doGetPlaceholderColumns(List<String> columnArrays, Map<String, String> replaceValMap, boolean checkCloseBracket, boolean checkASColumn) {
        return doGetPlaceholderColumns(columnArrays,
                "(?:\\(\\s*)?((?<!\\w)case\\s+|to_date\\s*\\(|replace\\s*\\(|to_char\\s*\\(|lpad\\s*\\(|rpad\\s*\\(|cast\\s*\\(|row_number\\s*(?:#S#\\d+#E#\\s*)*\\(|TO_TIMESTAMP\\s*\\(|mig_fn_castasint\\s*\\(|left\\s*\\(|right\\s*\\(|COALESCE\\s*\\(|MAX\\s*\\(|last_date\\s*\\(|MIN\\s*\\(|length\\s*\\(|SUBSTR\\s*\\(|SUM\\s*\\(|avg\\s*\\(|count\\s*\\(|rank\\s*(?:#S#\\d+#E#\\s*)*\\(|substring\\s*\\(|lower\\s*\\(|upper\\s*\\(|ltrim\\s*\\(|rtrim\\s*\\(|trim\\s*\\(|ZEROIFNULL\\s*\\(|NULLIFZERO\\s*\\(|mod\\s*\\(|char\\s*\\(|MaxDate\\s*\\(|TRANSACCTNUM\\s*\\(|ABS\\s*\\(|decode\\s*\\(|FIRST\\s*\\(|LAST\\s*\\(|MDIFF\\s*\\(|DISTINCT\\s*\\(|LAG\\s*\\(|LEFT\\s*\\(|GROUPING_ID\\s*\\(|\\w+_length\\s*\\()",
                replaceValMap, checkCloseBracket, checkASColumn);
    }

    /**
     * Generate PlaceHolders for Arithmatic operators.
     *
     * @param inputArrVal    is the input value
     * @param replaceValMap  is the map having place holder value and orignal value
     * @param checkASColumn  is the boolean value for whether check 'AS' keyword in column
     *
     * @return String Place Holder for arithmatic expression
     */
    private String evaluateArithmaticOperator(String inputArrVal, Map<String, String> replaceValMap, boolean checkASColumn) {

        String arithmaticExpressions = "\\+|\\-|\\*|\\/|\\%|\\^|\\||\\&";
        String inputArrValue = inputArrVal;

        // A "*" after "." is not treated as an operator, so "t.*" alone does not trigger a
        // placeholder.
        if (inputArrValue.matches(".*(\\+|\\-|(?<!\\.)\\*|\\/|%|\\^|&|\\|).*")) {
            String cmntPlaceholderAtStart = "";
            String cmntPlaceholderAtEnd = "";
            inputArrValue = inputArrValue.trim();

            if (inputArrValue.contains("#S#")) {

                // The contains check is case-sensitive: lowercase "as" does not stop the markers
                // from being removed.
                if (!checkASColumn || !inputArrValue.contains("AS")) {
                    cmntPlaceholderAtStart = QueryConversionUtility.doGetStartCmnts(inputArrValue);
                    cmntPlaceholderAtEnd = QueryConversionUtility.doGetEndCmnts(inputArrValue);
                    inputArrValue = inputArrValue.replaceAll("(?i)#S#\\d+#E#", "");
                }
            }

            // With an alias, everything before " as" becomes the placeholder, e.g. "a + b as
            // total" gives "_COLUMN__operator1_ as total".
            if (QueryConversionUtility.containsCheck(inputArrValue, " as ")) {
                openIndex = QueryConversionUtility.toLower(inputArrValue).indexOf(" as ");
                String sub = inputArrValue.substring(0, openIndex);
                String placeholder = "_COLUMN__operator" + oprValue + "_";
                inputArrValue = inputArrValue.replace(sub, placeholder);
                replaceValMap.put(placeholder, sub);
                oprValue++;
            } else {
                // Without AS, a space in the last operand is taken to mean an alias follows, and
                // doGetColumnValue selects the text to replace; otherwise the whole value is
                // replaced.
                String[] aliasChecker = inputArrValue.split(arithmaticExpressions);
                String sub = "";
                if (aliasChecker.length > 0 && aliasChecker[aliasChecker.length - 1].trim().contains(" ")) {
                    sub = QueryConversionUtility.doGetColumnValue(inputArrValue, aliasChecker[aliasChecker.length - 1]);
                } else {
                    sub = inputArrValue;
                }
                String placeholder = "_COLUMN__operator" + oprValue + "_";
                inputArrValue = inputArrValue.replace(sub, placeholder);
                replaceValMap.put(placeholder, sub);
                oprValue++;
            }
            // Comment markers taken off above are put back around the result.
            if (!cmntPlaceholderAtStart.isEmpty()) {
                inputArrValue = cmntPlaceholderAtStart + " " + inputArrValue;
            }
            if (!cmntPlaceholderAtEnd.isEmpty()) {
                inputArrValue = inputArrValue + " " + cmntPlaceholderAtEnd;
            }

        }
        return inputArrValue;
    }

    /**
     * This method is used to find the Last closing bracket of match.
     *
     * @param singleQuoteMatcher is the matcher of pattern
     */
    private void doFindLastClosebracket(Matcher singleQuoteMatcher) {
        // The match starts at index 0, so its offsets equal offsets in the column; if the column's
        // last ')' is in the literal, closeIndex moves to the last ')' before the literal, or -1
        // when there is none.
        if (singleQuoteMatcher.find()) {
            String singleQuote = singleQuoteMatcher.group();
            int startIndex1 = singleQuoteMatcher.start(1);
            int lastIndex1 = singleQuote.lastIndexOf(')');
            if (lastIndex1 == closeIndex) {
                closeIndex = singleQuote.lastIndexOf(')', startIndex1);
            }
        }
    }

}
