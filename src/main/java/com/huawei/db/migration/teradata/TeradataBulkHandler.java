/*
 * Converts a list of Teradata SQL and BTEQ statements into target-database text, one statement at
 * a time. doBulkProcess rejects dot commands while the terdataUtilities feature is off. It then
 * loads the query, splitter and schema pattern lists into fields, and getOutputList runs each
 * statement through a fixed chain. The chain covers pre-processing and the migration-type
 * services, REPLACE FUNCTION rewriting, alias quoting and quote handling, dot-command translation
 * into # directives, BT/ET and date-function rewrites, and finally SELECT-list splitting. The
 * pattern fields must be loaded before any per-statement method runs, and migrationType is reset
 * for every statement.
 */
package com.huawei.db.migration.teradata;

import static com.huawei.db.migration.util.IGaussDBConstants.NEW_LINE;

import com.huawei.db.migration.database.bo.IBulkSplitPatternsBO;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.parser.GenericJSONParser;
import com.huawei.db.migration.services.TeradataMigrationService;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TeradataBulkHandler {
    /**
     * Shared by every instance and private, with a private setter. getOutputList sets it to true
     * for each statement it handles, and no method here sets it back to false, so
     * isBulkHandlerFlag stays true once any statement has been handled.
     */
    private static boolean bulkHandlerFlag = false;

    private static final Logger logger = LogManager.getLogger(TeradataBulkHandler.class);

    /**
     * Matches a whole-word INDEX followed by one bracketed word, e.g. INDEX (col1). Group 2 is the
     * bracket part "(col1)", which createIndexOnRangePartition reuses as the column list of a
     * separate CREATE INDEX.
     */
    private static final Pattern INDEX_PAT =
            Pattern.compile("(?i)((?<!\\w)INDEX(?!\\w)\\s*(\\(\\s*\\w+\\s*\\)))");

    /**
     * Matches COMMENT ON TABLE schema.table followed by text up to the first semicolon, allowing
     * ${...} around the schema and a $ before the table. Group 1 ends at the table name and group
     * 2 is the rest, so the replacement "$1 IS $2;" puts IS between them.
     */
    private static final Pattern COMMENT_ON_TABLE =
            Pattern.compile("(?i)((?<!\\w)comment\\s+on\\s+table\\s+\\$?\\{?\\s*\\w+\\s*\\}?\\.\\$?\\w+)\\s+(.*?);");

    /**
     * Has no (?i) flag, so only an upper-case CREATE ... TABLE ... SELECT enables
     * doReplaceStaticValueOfColumn; a lower-case create table statement comes back unchanged.
     */
    private static final Pattern CREATE_TABLE_SELECT = Pattern.compile("(\\s*?CREATE\\s+.*?(?<!\\w)TABLE(?!\\w).*?\\(?" + "\\s*?SELECT\\s+)");

    /**
     * A single-quoted literal of one or two words, then AS, then an alias. In 'abc' AS c1, group 1
     * is 'abc' with its quotes, group 2 is " AS " including the spaces, and group 3 is c1.
     */
    private static final Pattern AS_PAT = Pattern.compile("(?i)(\\'\\s*\\w+\\s*\\w*\\')(\\s*as\\s*)(\\w+)");

    /**
     * The three pattern lists are null until doBulkProcess loads them. doCallMigrationTypeService
     * and its helpers read them for every statement, so getOutputList must not run before that
     * load.
     */
    private List<IQueryPatternsBO> queryPatterns = null;
    private List<IQuerySplitterPatternsBO> querySplitterPatterns = null;
    private List<IQueryPatternsBO> schemaPatterns = null;
    private List<IBulkSplitPatternsBO> bulkSplitPatterns = null;
    /**
     * Cleared to an empty string before each statement and handed to
     * QueryUtilityExt.findMigrationType together with the bulk split patterns.
     */
    private String migrationType = null;

    private static void setBulkHandlerFlag(boolean paramBulkHandlerFlag) {
        TeradataBulkHandler.bulkHandlerFlag = paramBulkHandlerFlag;
    }

    /**
     * @return the bulkHandlerFlag
     */
    public static boolean isBulkHandlerFlag() {
        return bulkHandlerFlag;
    }

    /**
     * When validation fails, it returns the caller's own inputList object, unconverted, after
     * counting one failed query at position 0. Otherwise it returns a new list, which can hold
     * more entries than the input because some statements expand into several.
     */
    public List<String> doBulkProcess(final List<String> inputList, final String fileName, final List<?> bulkPatterns) throws MigrationServiceException, InterruptedException {
        final List<String> outputList = new ArrayList<>(inputList.size());

        int position = 0;
        try {
            // Checked before the JSON pattern lists are loaded, so a script with dot commands is
            // rejected without parsing them while the terdataUtilities feature is off.
            validateBTEQ(inputList);
        } catch (MigrationServiceException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " " + e.getMessage());

            handleRuntimeException(fileName, outputList, position);
            return inputList;
        }

        // Each key gives one pattern list. teradata-query feeds the Query and query-part paths,
        // teradata-schema the Schema paths, and teradata-query-splitter all of them. They are kept
        // in fields because every statement reuses them.
        GenericJSONParser objJSONParser = new GenericJSONParser();
        queryPatterns = (List<IQueryPatternsBO>)objJSONParser.getJSONObject("teradata-query");
        querySplitterPatterns = (List<IQuerySplitterPatternsBO>)objJSONParser.getJSONObject("teradata-query-splitter");
        schemaPatterns = (List<IQueryPatternsBO>)objJSONParser.getJSONObject("teradata-schema");
        bulkSplitPatterns = (List<IBulkSplitPatternsBO>)bulkPatterns;

        try {
            validateBTEQ(inputList);
        } catch (MigrationServiceException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " " + e.getMessage());

            handleRuntimeException(fileName, outputList, position);
            return inputList;
        }

        // Position starts at 0 and is raised before each statement is handled, so positions
        // reported for failures are 1-based.
        return getOutputList(inputList, fileName, outputList, position);
    }

    /**
     * For each statement the steps run in a fixed order. First comes the pre-process and REPLACE
     * FUNCTION rewrite (only when preQueryValidator accepts the text), then doProcessBindVars,
     * dot-command translation, FOR SESSION, BT and ET, date functions, and the SELECT-list split
     * that adds the result to the list. Bind-variable handling must come before the split, because
     * the split only recognises aliases that doTransformAsTargetVar has already put in double
     * quotes.
     */
    private List<String> getOutputList(final List<String> inputList, final String fileName, final List<String> paramOutputList, final int pos) throws InterruptedException {

        String output = null;
        String input = null;
        int position = pos;
        List<String> outputList = paramOutputList;

        for (int i = 0; i < inputList.size(); i++) {
            // Every later step, and the fallback after a failure, works on this result of
            // doRemoveExtraSpace rather than on the raw list entry.
            input = QueryConversionUtility.doRemoveExtraSpace(inputList.get(i));
            setBulkHandlerFlag(true);
            position += 1;

            // Default result, so a statement rejected by preQueryValidator still goes through all
            // the following rewrites, just without the migration services.
            output = input;

            // Reset so that the migration-type lookup in doBLogicPreProcess starts fresh for each
            // statement.
            migrationType = "";
            try {
                if (QueryConversionUtility.preQueryValidator(input)) {
                    output = doBLogicPreProcess(inputList, fileName, position, i, input);
                    output = doBLogicProcess(output);
                }
            } catch (RuntimeException e) {
                QueryUtilityExt.handleInterruptedException(fileName, e);

                logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " " + e.getMessage());
                handleRuntimeException(fileName, outputList, position);
                output = input;
            }

            // Runs outside the try, so a MigrationServiceException raised inside doProcessBindVars
            // is not caught here and stops processing of the whole list.
            output = doProcessBindVars(output);

            // Needs a dot before IF, GOTO, QUIT, RETURN, LOGOFF, LABEL, RUN or EXPORT FILE, with
            // an optional second dot before IF. Statements holding only other dot commands, such
            // as ..ELSE or ..SET, skip doTransformBteqCommand.
            if (output.matches("(?i).*\\.(?<!\\w)(\\.?IF" + "|GOTO|QUIT|RETURN|LOGOFF|LABEL|RUN|EXPORT\\s+FILE)(?!\\w).*")) {
                output = doTransformBteqCommand(output);

            }

            output = output.replaceAll("(?i)(?<!\\w)(FOR\\s+SESSION)(?!\\w)", "/* $1 */");

            // Only a whole-word BT or ET followed by a semicolon is replaced. "BT;" becomes "START
            // TRANSACTION;" and "ET ;" becomes "COMMIT;", while BTX, or a BT with no semicolon,
            // stays as it is.
            String btPattern = "(?i)(?<!\\w)(BT)(?!\\w)\\s*;";
            output = output.replaceAll(btPattern, "START TRANSACTION;");

            String etPattern = "(?i)(?<!\\w)(ET)(?!\\w)\\s*;";
            output = output.replaceAll(etPattern, "COMMIT;");

            output = doTransformDateFunction(output);

            // Adds the statement to outputList in every case, possibly followed by extra SELECT
            // statements split from its column list.
            reBuildQueryWithNestedDymVars(output, outputList);

            // Runs after the statement and its split SELECTs are added, so the distribution-key
            // query comes after them.
            addDistKeyQuery(output, outputList);

            // Called once per input statement, whether or not that statement failed.
            ProgressUtil.printProgress();
        }

        return outputList;
    }

    /**
     * Example: ADD_MONTHS(${D} - 1, 3) becomes ADD_MONTHS(CAST(${D} AS DATE) - 1, 3). The matcher
     * is rebuilt from the start after each edit because offsets shift. The loop ends because the
     * rewritten argument begins with CAST( and no longer matches.
     */
    private String doTransformDateFunction(final String inputQuery) {
        StringBuffer outputBuffer = new StringBuffer(inputQuery);

        // The first argument must be one word or ${word}, optionally quoted, combined with +, -, *
        // or / and a whole number; the month count is an integer that may be negative. Group 1
        // covers only the variable part, so only that part is wrapped in the cast.
        Pattern addmonthPattern = Pattern.compile(
                "(?i)(?<!\\w)ADD_MONTHS" + "(?!\\w)\\(('?\\$?\\{?\\w+\\}?'?)" + "\\s*(?:\\+|-|\\*|/)\\s*" + "\\d+\\s*,\\s*-?\\d+\\s*\\)"
        );
        Matcher addmonthMatcher = addmonthPattern.matcher(outputBuffer.toString());
        int startIdx = 0;
        int endIdx = 0;

        while (addmonthMatcher.find()) {
            startIdx = addmonthMatcher.start(1);
            endIdx = addmonthMatcher.end(1);

            String varName = addmonthMatcher.group(1);

            outputBuffer.replace(startIdx, endIdx, "CAST(" + varName + " AS DATE)");
            addmonthMatcher = addmonthPattern.matcher(outputBuffer.toString());
        }

        // Only group 1, the function name, is replaced; the bracket and arguments stay, so
        // OREPLACE(a, 'x', 'y') becomes replace(a, 'x', 'y'). The loop ends because none of the
        // new names matches this pattern.
        Pattern strtokPattern = Pattern.compile("(?i)\\s*(?<!\\w)" + "(strtok|regexp_similar|oreplace|otranslate" + "(?!\\w))\\(");
        Matcher strtokMatcher = strtokPattern.matcher(outputBuffer.toString());

        String funcName = null;

        while (strtokMatcher.find()) {
            startIdx = strtokMatcher.start(1);
            endIdx = strtokMatcher.end(1);

            funcName = strtokMatcher.group(1);
            outputBuffer.replace(startIdx, endIdx, getReplaceFuncName(funcName));
            strtokMatcher = strtokPattern.matcher(outputBuffer.toString());
        }

        return outputBuffer.toString();
    }

    /**
     * The name is lower-cased before comparing, so the result is always lower case: OTRANSLATE
     * gives translate and STRTOK gives split_part. Any other name is returned as written.
     */
    private String getReplaceFuncName(final String funcName) {
        StringBuffer newFuncName = new StringBuffer(64);
        switch (funcName.toLowerCase(Locale.ROOT)) {
            case "strtok":
                newFuncName.append("split_part");
                break;
            case "regexp_similar":
                newFuncName.append("regexp_like");
                break;
            case "oreplace":
                newFuncName.append("replace");
                break;
            case "otranslate":
                newFuncName.append("translate");
                break;
            default:
                newFuncName.append(funcName);
        }
        return newFuncName.toString();
    }

    /**
     * The alias must already be double quoted, which doTransformAsTargetVar does for unquoted
     * aliases. A match appends one fixed query that calls getdistributekey on '${V_TDDLDB}' joined
     * to '${TARGET_TABLE}' under the alias "V_PICol", whatever table the statement names.
     */
    private void addDistKeyQuery(final String inputQuery, final List<String> outputList) {
        Pattern columnDefQueryPattern = Pattern.compile("(?i)(A.ColumnName)\\s+AS\\s+(\\\"V_COLS\\w*\\\")");
        Matcher columnDefQueryMatcher = columnDefQueryPattern.matcher(inputQuery);
        String newQueryGetDistKey;

        if (columnDefQueryMatcher.find()) {
            newQueryGetDistKey = "SELECT getdistributekey('${V_TDDLDB}'||'.'||'${TARGET_TABLE}') AS \"V_PICol\";";
            outputList.add(newQueryGetDistKey);
        }
    }

    /**
     * Splits out SELECT columns that use an alias defined earlier in the same list. If the
     * splitter returns the columns x AS "A" and A + 1 AS "B", the second is rewritten to '${A}' +
     * 1 AS "B" and moved out. The statement's list is rebuilt from x AS "A" alone, and SELECT
     * '${A}' + 1 AS "B"; follows it. SELECT must start the text, optionally after
     * #word#digits#word# markers.
     */
    private void reBuildQueryWithNestedDymVars(final String outputQuery, final List<String> outputList) {
        StringBuffer outputBuffer = new StringBuffer(outputQuery);
        Pattern selectPattern = Pattern.compile(
                "(?i)" + "(?:^|^\\s*(?:#\\w+#\\d+#\\w+#\\s*)+)\\s*" + "(?<!\\w)SELECT(?!\\w)" + "(.*?)(?:(?<!\\w)FROM(?!\\w)|\\s*;)"
        );
        Matcher selectMatcher = selectPattern.matcher(outputQuery);

        ColumnSplitter splitter = new ColumnSplitter();
        // A list cut short by a FROM inside brackets, as in EXTRACT(MONTH FROM d), is left alone.
        if (selectMatcher.find() && QueryConversionUtility.doChkBracketCnt(selectMatcher.group(1)) == 0) {
            int startIdx = selectMatcher.start(1);
            int endIdx = selectMatcher.end(1);
            String targetCols = selectMatcher.group(1);

            List<String> columnList = splitter.doGetAllColumns(targetCols);

            // Three parallel lists indexed like columnList: the alias with its quotes, the
            // expression before AS, and whether the column is to be moved into its own SELECT.
            List<String> varNameList = new ArrayList<>(64);
            List<String> varExprList = new ArrayList<>(64);
            List<Boolean> varFlagList = new ArrayList<>(64);
            getVarExprMap(varNameList, varExprList, varFlagList, columnList);
            markVarExprUseNestedVar(varNameList, varExprList, varFlagList, columnList);

            // Runs when at least one column has an AS "name" alias, even if none is flagged. In
            // that case the columns are only rejoined and padded with a space on each side.
            if (varExprList.stream().anyMatch(expr -> expr != null)) {
                List<String> addedQueryList = new ArrayList<>(64);
                String newColStr = restoreOutputList(addedQueryList, varFlagList, columnList);
                // The group-1 offsets were taken from outputQuery, and outputBuffer is still an
                // unedited copy of it, so they still point at the column list.
                outputBuffer.replace(startIdx, endIdx, newColStr);
                outputList.add(outputBuffer.toString());
                // Moved columns follow the rewritten statement in their original column order.
                for (int i = 0; i < addedQueryList.size(); i++) {
                    outputList.add(addedQueryList.get(i));
                }
            } else {
                outputList.add(outputBuffer.toString());
            }

        } else {
            // Any other statement is added as it stands.
            outputList.add(outputQuery);
        }
    }

    /**
     * Each flagged column becomes SELECT <column>; in addedQueryList and is blanked in colList.
     * The second loop then drops every empty entry, including one that was already empty, and the
     * rest is passed with "," to doGetStrFrmListWithSeparator.
     */
    private String restoreOutputList(final List<String> addedQueryList, final List<Boolean> varFlagList,
            final List<String> colList) {
        String newColStr = null;
        String addedQuery = null;

        for (int i = 0; i < varFlagList.size(); i++) {
            if (varFlagList.get(i)) {
                addedQuery = "SELECT " + colList.get(i) + ";";
                addedQueryList.add(addedQuery);
                colList.set(i, "");
            }
        }
        for (Iterator<String> it = colList.iterator(); it.hasNext(); ) {
            String col = it.next();
            if (col.equals("")) {
                it.remove();
            }
        }
        newColStr = QueryConversionUtility.doGetStrFrmListWithSeparator(colList, ",");

        return " " + newColStr + " ";
    }

    /**
     * The greedy (.*) makes the last AS "name" in a column its alias, so CAST(d AS DATE) AS "D1"
     * gives the expression CAST(d AS DATE) and the name "D1". A column whose alias is not double
     * quoted gets null in both lists. Every column starts with a false flag.
     */
    private void getVarExprMap(final List<String> varNameList, final List<String> varExprList,
            final List<Boolean> varFlagList, final List<String> colList) {

        for (int i = 0; i < colList.size(); i++) {
            String col = colList.get(i);
            Pattern asVarPattern = Pattern.compile("(?i)(.*)\\s+AS\\s+(\"\\w+\")\\s*");
            Matcher asVarMatcher = asVarPattern.matcher(col);


            if (asVarMatcher.find()) {
                String varExpr = asVarMatcher.group(1);
                String varName = asVarMatcher.group(2);

                varNameList.add(varName);
                varExprList.add(varExpr);
            } else {
                varNameList.add(null);
                varExprList.add(null);
            }
            varFlagList.add(false);

        }
    }

    /**
     * The lists hold one entry per column of colList, null for a column without an AS "name"
     * alias. The name is matched as a whole word; a use already written as ${name} is not wrapped a
     * second time.
     */
    private void markVarExprUseNestedVar(final List<String> varNameList, final List<String> varExprList,
            final List<Boolean> varFlagList, final List<String> colList) {
        for (int i = 0; i < varNameList.size(); i++) {
            String varName = varNameList.get(i);
            if (varName == null) {
                continue;
            }
            // Drops the surrounding double quotes, so "A" becomes A for matching inside
            // expressions.
            varName = varName.substring(1, varName.length() - 1);
            // Only later columns are checked, so a column can use an alias defined before it but
            // not after it. The match is case-sensitive, so A does not match a.
            for (int j = i + 1; j < varExprList.size(); j++) {
                String varExpr = varExprList.get(j);
                String nameRegex = "(?<![\\w{])" + Pattern.quote(varName) + "(?![\\w}])";
                if (varExpr != null && Pattern.compile(nameRegex).matcher(varExpr).find()) {
                    varFlagList.set(j, true);
                    // In the replacement, \$ and \{ are literal, so A + 1 becomes '${A}' + 1.
                    // Every whole-word use in that expression is replaced.
                    String newVarExpr = varExpr.replaceAll(nameRegex, "'\\$\\{" + varName + "}'");
                    varExprList.set(j, newVarExpr);
                    // The column is rebuilt from the new expression and the quoted alias only, so
                    // any text after the alias in the original column is not kept.
                    String newColStr = newVarExpr + " AS " + varNameList.get(j);
                    colList.set(j, newColStr);
                }
            }
        }

        // Runs over every column, flagged or not. ' 'abc' ' becomes ''abc'' and '''' '' becomes
        // '''''', then transformAsDateColumn moves a number out of an AS DATE cast.
        String colStr = null;
        for (int i = 0; i < colList.size(); i++) {
            colStr = colList.get(i);
            colStr = colStr.replaceAll("'\\s+'(.*?)'\\s+'", "''$1''");
            colStr = colStr.replaceAll("''''\\s+''", "''''''");
            colList.set(i, transformAsDateColumn(colStr));
        }
    }

    /**
     * Moves an arithmetic offset from inside an AS DATE cast to after it: CAST('${D}' - 1 AS DATE)
     * becomes CAST('${D}' AS DATE) - 1, with group 1 " - 1" and group 2 " AS DATE)" swapped. Only
     * the first such cast in the column is changed.
     */
    private String transformAsDateColumn(final String colStr) {
        Pattern numOperPattern = Pattern.compile(
                "(?i)(?:(?:'?\\$?\\{?\\w+\\}?'?)" + "|(?:CAST.*\\)))" + "(\\s*(?:-|\\+|\\*|/)\\s*\\d+)" + "(\\s+(?<!\\w)AS(?!\\w)\\s+" + "(?<!\\w)DATE(?!\\w)\\s*\\))"
        );
        Matcher numOperMatcher = numOperPattern.matcher(colStr);
        String numOperStr = null;
        String asDateStr = null;
        String strAfterAdjust = null;
        int startIdx = 0;
        int endIdx = 0;

        StringBuffer newColBuf = new StringBuffer(colStr);

        if (numOperMatcher.find()) {
            numOperStr = numOperMatcher.group(1);
            asDateStr = numOperMatcher.group(2);

            strAfterAdjust = asDateStr + numOperStr;
            startIdx = numOperMatcher.start(1);
            endIdx = numOperMatcher.end(2);

            newColBuf.replace(startIdx, endIdx, strAfterAdjust);
        }
        return newColBuf.toString();
    }

    /**
     * Tries the patterns in a fixed order and uses the first that finds a match: double-dot IF,
     * double-dot FOR, double-dot ELSE/END-IF/END-FOR/DO, the single-dot forms, double-dot SET,
     * then double-dot END. A statement matching none comes back unchanged, while one matching only
     * ..END is replaced as a whole by NEW_LINE.
     */
    private String doTransformBteqCommand(final String dotQuery) {

        StringBuffer slashQueryBuffer = new StringBuffer(256);

        Pattern miDotCmdPrefPattern = Pattern.compile(
                "(?i)\\.\\.(?<!\\w)IF(?!\\w+)\\s+(\\w+)\\s*" + "(<>|!=|=|>|<|>=|<=)\\s*'?(\\w+|\\d+)'?\\s+(THEN)\\s*;?"
        );
        Matcher miDotCmdPrefMatcher = miDotCmdPrefPattern.matcher(dotQuery);

        Pattern miDotForCmdPattern = Pattern.compile("(?i)\\.\\.(?<!\\w)(FOR)(?!\\w)\\s+(.*);");
        Matcher miDotForCmdMatcher = miDotForCmdPattern.matcher(dotQuery);

        Pattern miDotCmdSuffPattern = Pattern.compile("(?i)\\.\\.(?<!\\w)(ELSE|END-IF|ENDIF|END-FOR|DO)\\s*;?");
        Matcher miDotCmdSuffMatcher = miDotCmdSuffPattern.matcher(dotQuery);

        Pattern siDotCmdPattern = Pattern.compile(
                "(?i)(^|(#.*#\\s+)|((@@)?\\$\\{(\\w+)\\}(@@)?\\s+))" + "((?<!\\.)\\.(?<!\\w)(IF)(?!\\w+)\\s+" + "(\\w+)\\s*" + "(<>|!=|=|>|<|>=|<=)\\s*('?(\\w*|\\d*)" + "'?)\\s+(THEN)\\s+" + "(\\.(QUIT|GOTO|EXIT-FOR)\\s*" + "(\\w+|\\d+)?)" + "|(.*?\\.END-IF|ENDIF);?)" + "|(^|(#.*#\\s+))(\\.(?<!\\w)(GOTO|QUIT|RETURN|LABEL)(?!\\w+)" + "\\s*(\\w*|\\d*)\\s*)" + "|(^|(#.*#\\s+))(\\.(?<!\\w)(RUN\\s+FILE|EXTRACT\\s+FILE)(?!\\w+)" + "\\s*=?\\s*'?(.*(?!\\s))'?)" + "|(^|(#.*#\\s+))(\\.(?<!\\w)SET(?!\\w+)\\s+(\\w+)\\s+'?(.*(?!\\s))'?\\s*);?"
        );
        Matcher siDotCmdMatcher = siDotCmdPattern.matcher(dotQuery);

        Pattern doubleSetCmdPrefPattern = Pattern.compile("(?i)\\.\\.(?<!\\w)(SET)(?!\\w)" + "\\s*(\\w+)\\s+(.*?;)");
        Matcher doubleSetCmdPrefMatcher = doubleSetCmdPrefPattern.matcher(dotQuery);

        Pattern doubleSetCmdSuffPattern = Pattern.compile("(?i)\\.\\.(?<!\\w)(END)(?!\\w)\\s*;?");
        Matcher doubleSetCmdSuffMatcher = doubleSetCmdSuffPattern.matcher(dotQuery);

        String slashQuery = null;
        if (miDotCmdPrefMatcher.find()) {
            slashQuery = doTransformMIPrefCommand(dotQuery);
            slashQueryBuffer.append(slashQuery);
        } else if (miDotForCmdMatcher.find()) {
            slashQuery = doTransformForCommand(dotQuery);
            slashQueryBuffer.append(slashQuery);
        } else if (miDotCmdSuffMatcher.find()) {
            slashQuery = doTransformMISuffCommand(dotQuery);
            slashQueryBuffer.append(slashQuery);
        } else if (siDotCmdMatcher.find()) {
            slashQuery = doTransformSIBteqCommand(dotQuery);
            slashQueryBuffer.append(slashQuery);
        } else if (doubleSetCmdPrefMatcher.find()) {
            slashQuery = doTransformDoubleSetCommand(dotQuery);
            slashQueryBuffer.append(slashQuery);
        } else if (doubleSetCmdSuffMatcher.find()) {
            slashQueryBuffer.append(NEW_LINE);
        } else {
            slashQueryBuffer.append(dotQuery);
        }

        return slashQueryBuffer.toString();
    }

    /**
     * ..FOR x IN list; becomes #for ##FORTHEN##, NEW_LINE, x IN list ##FORTHEN## and NEW_LINE,
     * with any text before and after the command kept. Group 2 is greedy, so it runs to the last
     * semicolon the dot can reach. Without a match the input comes back unchanged.
     */
    private String doTransformForCommand(final String dotQuery) {
        StringBuffer miSlashPrefBlock = new StringBuffer(256);

        Pattern miForCmdPattern = Pattern.compile("(?i)\\.\\.(?<!\\w)(FOR)(?!\\w)\\s+" + "(.*);");
        Matcher miForCmdMatcher = miForCmdPattern.matcher(dotQuery);
        int startIdx = 0;
        int endIdx = 0;

        if (miForCmdMatcher.find()) {
            startIdx = miForCmdMatcher.start();
            if (startIdx > 0) {
                miSlashPrefBlock.append(dotQuery.substring(0, startIdx));
            }
            miSlashPrefBlock.append("#for ##FORTHEN## " + NEW_LINE);

            miSlashPrefBlock.append(miForCmdMatcher.group(2));

            miSlashPrefBlock.append(" ##FORTHEN## " + NEW_LINE);
            endIdx = miForCmdMatcher.end();
        }

        if (endIdx < dotQuery.length()) {
            miSlashPrefBlock.append(dotQuery.substring(endIdx, dotQuery.length()));
        }

        return miSlashPrefBlock.toString();
    }

    /**
     * Turns a double-dot SET into a SELECT that returns the query text as a string. ..SET V1
     * SELECT 'a' FROM t; becomes SELECT 'SELECT ''a'' FROM t;' AS "V1"; because a missing
     * semicolon is added and single quotes are doubled. NEW_LINE follows only when ..END sits
     * directly before the semicolon, because group 4 must equal ..END exactly.
     */
    private String doTransformDoubleSetCommand(final String dotQuery) {
        StringBuffer doubleSetSlashBlock = new StringBuffer(256);

        Pattern doubleSetCmdPrefPattern = Pattern.compile(
                "(?i)\\.\\.(?<!\\w)(SET)(?!\\w)" + "\\s*('?\\w+'?)\\s+(.*?)(\\.\\.(?<!\\w)END(?!\\w)\\s*)?;"
        );
        Matcher doubleSetCmdPrefMatcher = doubleSetCmdPrefPattern.matcher(dotQuery);
        int startIdx = 0;
        int endIdx = 0;

        if (doubleSetCmdPrefMatcher.find()) {
            startIdx = doubleSetCmdPrefMatcher.start();
            endIdx = doubleSetCmdPrefMatcher.end();
            if (startIdx > 0) {
                doubleSetSlashBlock.append(dotQuery.substring(0, startIdx));
            }
            doubleSetSlashBlock.append("SELECT ");
            String setValQuery = doubleSetCmdPrefMatcher.group(3);
            if (!setValQuery.trim().endsWith(";")) {
                setValQuery += ";";
            }
            setValQuery = setValQuery.replace("'", "''");
            doubleSetSlashBlock.append("'" + setValQuery + "' ");
            String setVarName = doubleSetCmdPrefMatcher.group(2);
            doubleSetSlashBlock.append("AS \"" + setVarName + "\"");
            doubleSetSlashBlock.append(";");
            String setSuffQuery = doubleSetCmdPrefMatcher.group(4);
            if (setSuffQuery != null && setSuffQuery.equalsIgnoreCase("..END")) {
                doubleSetSlashBlock.append(NEW_LINE);
            }
        }
        if (endIdx < dotQuery.length()) {
            doubleSetSlashBlock.append(dotQuery.substring(endIdx, dotQuery.length()));
        }

        return doubleSetSlashBlock.toString();
    }

    /**
     * ..IF ERRORCODE <> 0 THEN becomes #if ${ERROR} != 'false' ##IFTHEN## followed by NEW_LINE,
     * and ..IF x = 'A' THEN becomes #if ${x} '==' 'A' ##IFTHEN##. Text before and after the
     * command is kept.
     */
    private String doTransformMIPrefCommand(final String dotQuery) {
        StringBuffer miSlashPrefBlock = new StringBuffer(256);

        Pattern miDotCmdPattern = Pattern.compile(
                "(?i)\\.\\.(?<!\\w)IF(?!\\w)\\s+(\\w+)\\s*" + "(=|!=|<>|<=|>=|>|<)\\s*" + "('?(?:\\w+|\\d+)'?)\\s+THEN\\s*;?");
        Matcher miDotCmdMatcher = miDotCmdPattern.matcher(dotQuery);
        int startIdx = 0;
        int endIdx = 0;

        if (miDotCmdMatcher.find()) {
            startIdx = miDotCmdMatcher.start();
            if (startIdx > 0) {
                miSlashPrefBlock.append(dotQuery.substring(0, startIdx));
            }
            miSlashPrefBlock.append("#if ");
            // This comparison ignores case, so ERRORCODE in any spelling maps to
            // ${ERROR}; any other name becomes ${name}.
            if (miDotCmdMatcher.group(1).equalsIgnoreCase("ERRORCODE")) {
                miSlashPrefBlock.append("${ERROR} ");
            } else {
                miSlashPrefBlock.append("${").append(miDotCmdMatcher.group(1)).append("} ");
            }
            miSlashPrefBlock.append(transformExprCondition(miDotCmdMatcher.group(2)));
            miSlashPrefBlock.append(transformExprValue(miDotCmdMatcher.group(1), miDotCmdMatcher.group(3)));
            miSlashPrefBlock.append("##IFTHEN##" + NEW_LINE);
            endIdx = miDotCmdMatcher.end();
        }

        if (endIdx < dotQuery.length()) {
            miSlashPrefBlock.append(dotQuery.substring(endIdx, dotQuery.length()));
        }

        return miSlashPrefBlock.toString();
    }

    /**
     * Keeps the text before and after the keyword and replaces the keyword, with its optional
     * semicolon, by a directive; ..ELSE; becomes #else ##ELSETHEN## and NEW_LINE. The caller must
     * already have matched the same pattern, because end() is read outside the if and throws
     * IllegalStateException without a match.
     */
    private String doTransformMISuffCommand(final String dotQuery) {

        StringBuffer miSlashSuffBlock = new StringBuffer(128);

        Pattern miDotCmdSuffPattern = Pattern.compile("(?i)\\.\\.(?<!\\w)(ELSE|END-IF|ENDIF|END-FOR|DO)\\s*;?");
        Matcher miDotCmdSuffMatcher = miDotCmdSuffPattern.matcher(dotQuery);
        int startIdx = 0;

        if (miDotCmdSuffMatcher.find()) {
            startIdx = miDotCmdSuffMatcher.start();
            if (startIdx > 0) {
                miSlashSuffBlock.append(dotQuery.substring(0, startIdx));
            }
            String cmdStr = miDotCmdSuffMatcher.group(1);
            // The switch compares the captured keyword in upper case. ELSE, END-IF/ENDIF, END-FOR and DO
            // each map to their own directive, and the text after the keyword is appended
            // unchanged.
            switch (cmdStr.toUpperCase(Locale.ROOT)) {
                case "ELSE":
                    miSlashSuffBlock.append("#else ##ELSETHEN##" + NEW_LINE);
                    break;
                case "END-IF":
                case "ENDIF":
                    miSlashSuffBlock.append("#endif;" + NEW_LINE);
                    break;
                case "END-FOR":
                    miSlashSuffBlock.append("#endfor;" + NEW_LINE);
                    break;
                case "DO":
                    miSlashSuffBlock.append("#loop ##LOOPTHEN##" + NEW_LINE);
                    break;
                default:
                    break;
            }
        }

        int endIdx = miDotCmdSuffMatcher.end();
        miSlashSuffBlock.append(dotQuery.substring(endIdx, dotQuery.length()));

        return miSlashSuffBlock.toString();
    }

    /**
     * A prefix before the command has @@ removed. A #...# note is kept as it is, and anything else
     * is ended with a semicolon and NEW_LINE, so ${V} .QUIT 8; becomes ${V} ;, NEW_LINE, #q 8; and
     * NEW_LINE. .LOGOFF, .EXIT-FOR, .EXPORT FILE, and RUN FILE written with more than one space
     * add only the prefix and NEW_LINE. Without a match the result is an empty string.
     */
    private String doTransformSIBteqCommand(final String dotQuery) {
        String prefStr;
        StringBuffer slashQueryBlock = new StringBuffer(128);
        Pattern dotCmdPattern = Pattern.compile(
                "(?i)(?:^|" + "(?:#.*#\\s+)|" + "(?:(?:@@)?\\$\\{(?:\\w+)\\}(?:@@)?\\s+))" + "(\\.(?<!\\w)(?:IF" + "|GOTO" + "|QUIT" + "|EXIT-FOR" + "|RETURN" + "|LOGOFF" + "|LABEL" + "|SET" + "|RUN\\s+FILE" + "|EXPORT\\s+FILE))\\s*(.*)\\s*;?"
        );
        Matcher dotCmdMatcher = dotCmdPattern.matcher(dotQuery);

        if (dotCmdMatcher.find()) {
            int startIdx = dotCmdMatcher.start(1);
            if (startIdx > 0) {
                prefStr = dotQuery.substring(0, startIdx);
                prefStr = prefStr.replaceAll("@@", "");
                boolean isNote = prefStr.matches("#.*#\\s+");
                slashQueryBlock.append(isNote ? prefStr : prefStr + ";" + NEW_LINE);
            }
            switch (dotCmdMatcher.group(1).toLowerCase()) {
                case ".if":
                    slashQueryBlock.append(doTransformIfCommand(dotQuery));
                    break;
                case ".quit":
                case ".return":
                    slashQueryBlock.append("#q ");
                    slashQueryBlock.append(dotCmdMatcher.group(2).replaceAll(";", "") + ";");
                    break;
                case ".goto":
                    slashQueryBlock.append("#goto ");
                    slashQueryBlock.append(dotCmdMatcher.group(2).replaceAll(";", "") + ";");
                    break;
                case ".run file":
                    slashQueryBlock.append("#i ");
                    StringBuffer fileNameBuffer = new StringBuffer("");
                    doTransformFileVal(dotQuery, fileNameBuffer);
                    slashQueryBlock.append(fileNameBuffer.toString() + ";");
                    break;
                case ".label":
                    slashQueryBlock.append("#label ");
                    slashQueryBlock.append(dotCmdMatcher.group(2).replaceAll(";", "") + ";");
                    break;
                case ".set":
                    slashQueryBlock.append("#set ");
                    StringBuffer setBuf = new StringBuffer();
                    doTransformSetVal(dotQuery, setBuf);
                    slashQueryBlock.append(setBuf.toString());
                    break;
                default:
                    break;
            }

            slashQueryBlock.append(NEW_LINE);
        }
        return slashQueryBlock.toString();
    }

    /**
     * Handles only a value that is a ${name} variable: .SET V1 '${X}'; adds V1 ${X}; to the
     * buffer, so the caller writes #set V1 ${X};. Any other value leaves the buffer empty, and the
     * caller's #set stands alone.
     */
    private void doTransformSetVal(final String dotQuery, final StringBuffer setBuf) {
        Pattern dotCmdPattern = Pattern.compile("(?i)\\.(?<!\\w)(?:SET)(?!\\w)\\s+'?(\\w+)'?\\s+'?(\\$\\{\\w+\\})'?[;]?");
        Matcher dotCmdMatcher = dotCmdPattern.matcher(dotQuery);
        if (dotCmdMatcher.find()) {
            String actVal = dotCmdMatcher.group(1);
            String setVal = dotCmdMatcher.group(2);
            setBuf.append(actVal + " ");
            setBuf.append(setVal + ";");
        }
    }

    /**
     * .IF ERRORCODE <> 0 THEN .GOTO L1; becomes #if ${ERROR} != 'false' ##IFTHEN## #goto L1
     * #endif;. The operator list tries < before <>, but after < the required space fails on >, so
     * the match falls back to <>. Group 4 is greedy, so endIdx is normally the end of the text.
     * When there is no .IF, the input comes back unchanged.
     */
    private String doTransformIfCommand(final String dotQuery) {
        StringBuffer slashQueryBlock = new StringBuffer(128);
        Pattern dotCmdPattern = Pattern.compile(
                "(?i)(?<!\\w)(?:\\.IF)\\s+'?(\\w+)'?" + "\\s*" + "(=|<|>|<>|>=|<=)\\s*" + "('?:?\\w*'?|\\d+)\\s+THEN\\s+(.*)[;]?"
        );
        Matcher dotCmdMatcher = dotCmdPattern.matcher(dotQuery);
        String actionQuery = null;
        boolean isDotCmd = false;
        int endIdx = -1;

        while (dotCmdMatcher.find()) {
            isDotCmd = true;
            endIdx = dotCmdMatcher.end();
            slashQueryBlock.append("#if ");
            if (dotCmdMatcher.group(1).equalsIgnoreCase("ERRORCODE")) {
                slashQueryBlock.append("${ERROR} ");
            } else {
                slashQueryBlock.append("${").append(dotCmdMatcher.group(1)).append("} ");
            }
            slashQueryBlock.append(transformExprCondition(dotCmdMatcher.group(2)));
            slashQueryBlock.append(transformExprValue(dotCmdMatcher.group(1), dotCmdMatcher.group(3)));
            slashQueryBlock.append("##IFTHEN## ");
            actionQuery = dotCmdMatcher.group(4);
            // Only the first dot command in the action is read. QUIT, RETURN and LOGOFF all become
            // #q with the word that follows, and EXIT-FOR becomes #exitfor. RUN FILE hands the
            // text to doTransformFileVal, whose return value marks the end so no tail is appended.
            // RUN FILE with more than one space reaches only the logged default.
            Pattern actCmdPattern = Pattern.compile("(?i)\\.(?<!\\w)(GOTO|QUIT|EXIT-FOR|LOGOFF|RETURN|RUN\\s+FILE)" + "(?!\\w)\\s*(\\w*)");
            Matcher actCmdMatcher = actCmdPattern.matcher(actionQuery);

            String actionCmd = null;
            String actionVal = null;
            if (actCmdMatcher.find()) {
                actionCmd = actCmdMatcher.group(1).toLowerCase();
                actionVal = actCmdMatcher.group(2);
                switch (actionCmd) {
                    case "goto":
                        slashQueryBlock.append("#" + actionCmd + " ");
                        slashQueryBlock.append(actionVal + " ");
                        break;
                    case "quit":
                    case "return":
                    case "logoff":
                        slashQueryBlock.append("#q ");
                        slashQueryBlock.append(actionVal + " ");
                        break;
                    case "exit-for":
                        slashQueryBlock.append("#exitfor ");
                        break;
                    case "run file":
                        slashQueryBlock.append("#i ");
                        StringBuffer fileNameBuf = new StringBuffer("");
                        endIdx = doTransformFileVal(dotQuery, fileNameBuf);
                        slashQueryBlock.append(fileNameBuf.toString() + " ");
                        break;
                    default:
                        logger.info("\\if does not support this action \"{}\".", dotCmdMatcher.group(4));
                        break;
                }
            } else {
                // Without a dot command, the action must end in .END-IF or ENDIF to be kept;
                // otherwise transformActionQuery returns an empty string and only the #if part and
                // #endif; remain.
                String actCmdQuery = transformActionQuery(actionQuery);
                slashQueryBlock.append(actCmdQuery);
            }
            slashQueryBlock.append("#endif;");

            if (endIdx < dotQuery.length()) {
                slashQueryBlock.append(dotQuery, endIdx, dotQuery.length());
            }
        }
        return isDotCmd ? slashQueryBlock.toString() : dotQuery;
    }

    /**
     * SELECT 1 .END-IF gives NEW_LINE, SELECT 1; and NEW_LINE, with a semicolon added only when
     * missing. The greedy group takes the text up to the last closing keyword.
     */
    private String transformActionQuery(final String actionCmdQuery) {
        StringBuffer actionCmdBuffer = new StringBuffer(128);
        Pattern actQueryPattern = Pattern.compile("(?i)(.*)\\s+(\\.END-IF|ENDIF;?)");
        Matcher actQueryMatcher = actQueryPattern.matcher(actionCmdQuery);

        if (actQueryMatcher.find()) {
            String actQuery = actQueryMatcher.group(1);
            actionCmdBuffer.append(NEW_LINE);
            if (!actQuery.trim().endsWith(";")) {
                actionCmdBuffer.append(actQuery + ";");
            } else {
                actionCmdBuffer.append(actQuery);
            }
            actionCmdBuffer.append(NEW_LINE);
        }
        return actionCmdBuffer.toString();
    }

    /**
     * Example: .RUN FILE = a.sql; and .RUN FILE a.sql; give 'a.sql'; a value already in quotes is
     * kept as it is. Returns the full input length after a match, so the caller appends no
     * trailing text, and 0 when nothing matched.
     */
    private int doTransformFileVal(final String dotQuery, final StringBuffer fileBuf) {
        Pattern dotCmdPattern = Pattern.compile("(?i)\\.(?<!\\w)(?:RUN\\s+FILE|EXTRACT\\s+FILE)(?!\\w)" + "\\s*=?\\s*(.*)[;]?");
        Matcher dotCmdMatcher = dotCmdPattern.matcher(dotQuery);
        int endIdx = 0;

        if (dotCmdMatcher.find()) {
            String fileVal = dotCmdMatcher.group(1);
            // When the value ends with a semicolon, every semicolon in it is removed, not only the
            // last one.
            if (fileVal.endsWith(";")) {
                fileVal = fileVal.replace(";", "");
            }
            if (fileVal.startsWith("'") && fileVal.endsWith("'")) {
                fileBuf.append(fileVal);
            } else {
                fileBuf.append("'" + fileVal + "'");
            }
            endIdx = dotQuery.length();
        }
        return endIdx;
    }

    /**
     * "=" and "==" become the quoted token '==', and "!=" or "<>" become !=, each with a trailing
     * space. <, >, <= and >= are logged and written as != with no trailing space.
     */
    private String transformExprCondition(final String expr) {
        StringBuffer exprBuf = new StringBuffer(32);
        switch (expr) {
            case "=":
            case "==":
                exprBuf.append("'==' ");
                break;
            case "!=":
            case "<>":
                exprBuf.append("!= ");
                break;
            default:
                exprBuf.append("!=");
                logger.info("\\if only supports \"==\" and \"!=\", the current operator is {}}.", expr);
                break;
        }

        return exprBuf.toString();
    }

    /**
     * For ERRORCODE in any case, "0" gives 'false' and every other value gives 'true', so
     * ERRORCODE <> 0 reads as != 'false'. Other names keep the value as written, quotes included,
     * plus a space.
     */
    private String transformExprValue(final String param, final String val) {
        StringBuffer valBuf = new StringBuffer(32);
        if (param.equalsIgnoreCase("errorcode")) {
            if (val.equalsIgnoreCase("0")) {
                valBuf.append("'false' ");
            } else {
                valBuf.append("'true' ");
            }
        } else {
            valBuf.append(val).append(" ");
        }
        return valBuf.toString();
    }

    /**
     * Lower-cases each map value that contains a ${name} reference, so 'Run ${V}' becomes 'run
     * ${v}'. A put on an existing key of a LinkedHashMap does not change its structure, so
     * updating values inside the entrySet loop does not throw ConcurrentModificationException.
     */
    private void reBuildQuoteMap(final Map<String, String> quoteMap) {
        Pattern dymVarPattern = Pattern.compile("(?i)(\\$\\{\\w+\\})");
        for (Map.Entry<String, String> m : quoteMap.entrySet()) {
            String quoteVal = m.getValue();
            Matcher dymVarMatcher = dymVarPattern.matcher(quoteVal);
            if (dymVarMatcher.find()) {
                quoteMap.put(m.getKey(), quoteVal.toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Steps in order: unquoted SELECT aliases get double quotes, and x - 19000000 becomes to_date.
     * Quoted text then goes through getSingleDoubleQuoteMap into quoteMap, values holding ${...}
     * are lower-cased, and getRplFromMap writes the map back using the ##QUOTE##n# pattern. After
     * that, the COMMENT TABLE and DATABASE HPBUS forms and the ~...~SB~PTRN~ tokens are rewritten.
     * Any exception is logged and replaced by MigrationServiceException DSC_ERR_003_002, without
     * the original cause.
     */
    private String doProcessBindVars(final String query) {
        try {
            String output = null;

            Map<String, String> quoteMap = new LinkedHashMap<>(10);

            output = doTransformAsTargetVar(query);

            output = doTransformToDate(output);

            output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);

            reBuildQuoteMap(quoteMap);

            output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");

            // After this, both COMMENT TABLE and COMMENT ON TABLE go through the IS check below.
            output = output.replaceAll("(?i)(?<!\\w)comment\\s+table(?!\\w)", "COMMENT ON TABLE");

            Matcher onPat = COMMENT_ON_TABLE.matcher(output);
            StringBuffer commentBuf = new StringBuffer();

            // Only matches whose text does not already start with IS are replaced.
            // appendReplacement and appendTail copy the skipped matches and the text between them,
            // so COMMENT ON TABLE s.t 'd'; becomes COMMENT ON TABLE s.t IS 'd';.
            while (onPat.find()) {
                if (!onPat.group(2).startsWith("IS")) {

                    onPat.appendReplacement(commentBuf, "$1 IS $2;");
                }
            }
            onPat.appendTail(commentBuf);
            output = commentBuf.toString();

            // The database name is compared without regard to case, so database hpbus; and
            // DATABASE HPBUS ; both become SET SESSION CURRENT_SCHEMA TO HPBUS;.
            output = output.replaceAll("(?i)(?<!\\w)database\\s+hpbus(?!\\w)\\s*;", "SET SESSION CURRENT_SCHEMA TO HPBUS;");

            // These tokens are turned back into FROM, from and EXTRACT only at this last step, and
            // every mig_fn_castasint name gets the mig_td_ext schema prefix.
            output = output.replace("~FRM~SB~PTRN~", "FROM");
            output = output.replace("~DT~SB~PTRN~", "from");
            output = output.replace("~EXT~SB~PTRN~", "EXTRACT");
            output = output.replace("mig_fn_castasint", "mig_td_ext.mig_fn_castasint");
            return output;
        } catch (Exception e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error in BTEQ processing. " + e.getMessage());
            throw new MigrationServiceException("[DSC_ERR_003_002] " + MessageLoader.getMessage("DSC_ERR_003_002"));
        }
    }

    /**
     * Quotes unquoted SELECT aliases: SELECT CAST(x AS INT) AS c1 FROM t; becomes SELECT CAST(x AS
     * INT) AS "c1" FROM t;. CAST calls are masked first so that the AS INT inside them is not
     * taken for an alias, and they are restored afterwards. The same SELECT pattern as in
     * reBuildQueryWithNestedDymVars picks the list up to the first FROM or semicolon.
     */
    private String doTransformAsTargetVar(final String inputQuery) {
        StringBuffer outputBuffer = new StringBuffer(inputQuery);
        Pattern selectPattern = Pattern.compile(
                "(?i)" + "(?:^|^\\s*(?:#\\w+#\\d+#\\w+#\\s*)+)\\s*" + "(?<!\\w)SELECT(?!\\w)" + "(.*?)(?:(?<!\\w)FROM(?!\\w)|\\s*;)"
        );
        Matcher selectMatcher = selectPattern.matcher(inputQuery);

        if (selectMatcher.find()) {
            int startIdx = selectMatcher.start(1);
            int endIdx = selectMatcher.end(1);
            String targetBlock = selectMatcher.group(1);

            Vector<String> castFuncs = new Vector<>();
            targetBlock = maskCastAsFunctions(castFuncs, targetBlock);

            Pattern asVarPattern = Pattern.compile("(?i)\\s+AS\\s+(\\w+)\\s*");
            Matcher asVarMatcher = asVarPattern.matcher(targetBlock);
            targetBlock = asVarMatcher.replaceAll(" AS \"$1\" ");

            targetBlock = restoreCastAsFunctions(targetBlock, castFuncs);

            outputBuffer.replace(startIdx, endIdx, targetBlock);
        }
        return outputBuffer.toString();
    }

    /**
     * Each CAST(... AS ...) found is stored in castFuncs and replaced by ##CASTAS##n##, numbered
     * from 1, and the text is scanned again from the start. For CAST(CAST(a AS INT) AS CHAR), the
     * lookahead skips the outer call, so the inner call becomes marker 1 and the outer call, now
     * holding that marker, becomes marker 2. The loop ends because a marker contains no CAST(.
     */
    private String maskCastAsFunctions(final Vector<String> castFuncs, final String targetBlock) {
        Pattern castFuncPattern = Pattern.compile("(?i)(CAST\\((?!CAST\\(.*?\\)).+?AS.+?\\))");
        String targetPatternStr = targetBlock;
        Matcher castFuncMatcher = castFuncPattern.matcher(targetPatternStr);
        int castNo = 1;

        while (castFuncMatcher.find()) {
            castFuncs.add(castFuncMatcher.group());
            targetPatternStr = castFuncMatcher.replaceFirst("##CASTAS##" + castNo + "##");
            castFuncMatcher = castFuncPattern.matcher(targetPatternStr);
            castNo++;

        }
        return targetPatternStr;
    }

    /**
     * Markers are restored from the highest number down. In the nested example, marker 2 brings
     * back text containing marker 1, which the next pass then replaces; restoring upward would
     * leave marker 1 in the output.
     */
    private String restoreCastAsFunctions(final String targetBlock, final Vector<String> castFuncs) {
        String targetPatternStr = targetBlock;
        if (castFuncs.isEmpty()) {
            return targetBlock;
        }
        String castQuote = null;
        String castFuncStr = null;
        for (int castNo = castFuncs.size(); castNo > 0; castNo--) {
            castQuote = "##CASTAS##" + Integer.toString(castNo) + "##";
            castFuncStr = castFuncs.get(castNo - 1);
            targetPatternStr = targetPatternStr.replace(castQuote, castFuncStr);
        }
        return targetPatternStr;
    }

    /**
     * Rewrites a value minus 19000000 as a date parse: ${D} - 19000000 becomes to_date(${D},
     * 'yyyymmdd') and dt - 19000000 becomes to_date(dt, 'yyyymmdd'). The \( in the replacement is
     * a literal bracket.
     */
    private String doTransformToDate(final String inputQuery) {
        Pattern minusAbsTimePattern = Pattern.compile("(('?(?:(?:\\$\\{?\\w+\\}?)|(?:\\w+|\\d+))'?))\\s*-\\s*19000000");
        Matcher minusAbsTimeMatcher = minusAbsTimePattern.matcher(inputQuery);

        return minusAbsTimeMatcher.replaceAll("to_date\\($1, 'yyyymmdd'\\)");
    }

    /**
     * Runs the pre-processing chain for one statement. The steps are getFrom, FROM DUAL for a
     * select, keyword pre-changes, and the migration-type lookup. Then come partition and comment
     * handling, pre-bulk changes, the migration-type service, the optional separate CREATE INDEX,
     * getOutputValue, and the dsqlSupport date subtraction. multiCommentMap goes to
     * doHandleCommentPartition, and later doRetrieveCustomChanges replaces each of its keys by its
     * value. position is used only by doCallMigrationTypeService.
     */
    private String doBLogicPreProcess(final List<String> inputList, final String fileName, int position, final int pos, final String inputparam) {

        int i = pos;
        String input = inputparam;
        String output;
        TeradataDateFormatUtility dateUtility = new TeradataDateFormatUtility();
        String ipQry;

        ipQry = dateUtility.getFrom(input);
        if (QueryConversionUtility.containsCheck(ipQry, "select")) {
            ipQry = doAddFromDual(ipQry);
        }


        String inputValidator = TeradataQueryKeywordReplacer.doPreChangesOnInput(ipQry);
        // The type chosen here selects the branch in doCallMigrationTypeService. A value outside
        // its four cases ends in DSC_ERR_003_003, which getOutputList catches.
        String migType = QueryUtilityExt.findMigrationType(bulkSplitPatterns, migrationType, inputValidator);

        Map<String, String> multiCommentMap = new LinkedHashMap<>(10);

        output = TeradataPartitionByComment.doHandleCommentPartition(inputValidator, multiCommentMap, migType);
        output = TeradataQueryKeywordReplacer.doPreBulkChanges(output);
        output = doCallMigrationTypeService(migType, output, fileName, schemaPatterns, position);
        // Runs only when the tdMigrateRANGE_N property is "range" in any letter case.
        if ("range".equalsIgnoreCase(FeatureLoader.getStringProperty("tdMigrateRANGE_N"))) {
            output = createIndexOnRangePartition(output);
        }
        output = getOutputValue(inputList, output, i, inputValidator, multiCommentMap);
        // Applies only to text with CURRENT_DATE minus an optional bracket and a word, and only
        // when dsqlSupport is on.
        if (output.matches("(?i).*?CURRENT_DATE\\s*\\-\\s*\\(?\\w+.*") && FeatureLoader.getBooleanProperty("dsqlSupport")) {
            output = TeradataDateFormatUtility.doDateSubtractionForDlsql(output);
        }
        return output;
    }


    /**
     * Moves the first INDEX (col) out of the statement into a separate CREATE INDEX appended after
     * it. With LOCAL placed directly after the bracket when the statement mentions partition,
     * INDEX (a) on table t gives CREATE INDEX ON t (a)LOCAL;. Text that already has CREATE INDEX
     * or CREATE UNIQUE INDEX is left alone, and replace removes every copy of the matched INDEX
     * text.
     */
    private static String createIndexOnRangePartition(final String sb) {

        String input = sb;
        if (!(input.matches("(?i).*((?<!\\w)CREATE\\s+(UNIQUE\\s+)?INDEX).*"))) {
            Matcher indexMatcher = INDEX_PAT.matcher(input);
            String tableName = QueryConversionUtility.getTableName(input);
            String indexString = null;
            if (indexMatcher.find()) {
                indexString = indexMatcher.group();
                input = input.replace(indexString, "");

                if (input.matches("(?i).*(?<!\\w)partition(?!\\w).*")) {
                    indexString = "\nCREATE INDEX ON " + tableName + " " + indexMatcher.group(2) + "LOCAL;";
                } else {
                    indexString = "\nCREATE INDEX ON " + tableName + " " + indexMatcher.group(2) + ";";
                }
                input += indexString;
            }
        }
        return input;
    }

    /**
     * Puts from DUAL before every semicolon when dsqlSupport and tdMigrateALIAS are both on and
     * the text does not already read select ... from ... ;, so SELECT 1; becomes SELECT 1 from
     * DUAL;.
     */
    private static String doAddFromDual(final String output) {

        String input = output;

        if (FeatureLoader.getBooleanProperty("dsqlSupport") && FeatureLoader.getBooleanProperty("tdMigrateALIAS") && !(input.matches("(?i).*(select.*)from.*(;).*"))) {
            input = input.replace(";", " from DUAL;");
        }
        return input;
    }

    /**
     * Joins all entries with spaces, runs the result through TeradataBteqHandler, converts BT and
     * ET with doBTChanges, then applies the COMMENT TABLE, HPBUS and token rewrites also found in
     * doProcessBindVars, leaving one entry in outputList. The list is cleared before the BTEQ
     * call, so a failure there leaves it empty when the exception propagates.
     */
    private void doProcessBteqCommand(final List<String> outputList) {
        try {
            final String fullQuery = String.join(" ", outputList);
            outputList.clear();
            TeradataBteqHandler bteqHandler = new TeradataBteqHandler();
            String bteqOutput = bteqHandler.doBteqProcess(fullQuery);
            // Whether the BTEQ output contains DECLARE decides if BT and ET become block keywords
            // or transaction statements.
            boolean hasDeclare = bteqOutput.contains("DECLARE ");
            bteqOutput = doBTChanges(bteqOutput, hasDeclare);
            outputList.add(bteqOutput);

            final String output = String.join(" ", outputList);
            outputList.clear();

            String output1 = output;

            output1 = output1.replaceAll("(?i)(?<!\\w)comment\\s+table(?!\\w)", "COMMENT ON TABLE");

            Matcher onPat = COMMENT_ON_TABLE.matcher(output1);

            while (onPat.find()) {
                if (!onPat.group(2).startsWith("IS")) {
                    output1 = output1.replaceAll("(?i)((?<!\\w)comment\\s+on\\s+table\\s+\\$?\\{?\\s*\\w+\\s*\\}?" + "\\.\\$?\\w+)" + "\\s+(.*?);", "$1 IS $2;");
                }
            }

            output1 = output1.replaceAll("(?i)(?<!\\w)database\\s+hpbus(?!\\w)\\s*;", "SET SESSION CURRENT_SCHEMA TO HPBUS;");

            output1 = output1.replace("~FRM~SB~PTRN~", "FROM");
            output1 = output1.replace("~DT~SB~PTRN~", "from");
            output1 = output1.replace("~EXT~SB~PTRN~", "EXTRACT");
            output1 = output1.replace("mig_fn_castasint", "mig_td_ext.mig_fn_castasint");
            outputList.add(output1);
        } catch (Exception e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error in BTEQ processing. " + e.getMessage());
            throw new MigrationServiceException("[DSC_ERR_003_002] " + MessageLoader.getMessage("DSC_ERR_003_002"));
        }
    }

    /**
     * Applies only while terdataUtilities is off. The first entry containing a dot IF, GOTO, QUIT,
     * RETURN, LOGOFF, RUN or EXPORT FILE aborts with MigrationServiceException. LABEL is not in
     * this list, unlike the check in getOutputList.
     */
    private void validateBTEQ(final List<String> outputList) {
        if (!FeatureLoader.getBooleanProperty("terdataUtilities")) {
            for (int i = 0; i < outputList.size(); i++) {
                String query = outputList.get(i);
                if (query.matches("(?i).*\\.(?<!\\w)(\\.?IF" + "|GOTO|QUIT|RETURN|LOGOFF|RUN|EXPORT\\s+FILE)(?!\\w).*")) {
                    throw new MigrationServiceException(
                            "Error: Scripts contains BTEQ commands which is not supported by Gauss. Please enable the terdataUtilities parameter to TRUE in features-teradata.properties.");
                }
            }
        }
    }

    /**
     * Removes COMPRESS in two passes. Bracketed COMPRESS (...) is first turned into a block
     * comment. Block comments are then masked through getSingleOrDoubleQuoteMap with the
     * ##COMMENT## marker while doCommentCompressWithoutBrackets deletes the remaining COMPRESS
     * clauses, and the comments are put back afterwards, so the commented text survives.
     */
    private String getOutputValue(final List<String> inputList, final String outputInp, final int iIndex,
            final String inputValidator, final Map<String, String> multiCommentMap) {

        String output = outputInp;

        output = doCommentCompressWithBrackets(output);

        Map<String, String> commentMap = new LinkedHashMap<>(10);
        output = QueryConversionUtility.getSingleOrDoubleQuoteMap(output, commentMap, "/*", "\\/\\*.*?\\*\\/", "##COMMENT##");
        output = doCommentCompressWithoutBrackets(output);
        output = QueryConversionUtility.getRplFromMap(output, commentMap, "(##COMMENT##\\d+#)");

        // Rewrites the caller's whole inputList in place with doPostBulkChanges on every call,
        // which is once per processed statement, so getOutputList reads later statements with
        // these changes already applied.
        for (int index = 0; index < inputList.size(); index++) {
            String indexInput = inputList.get(index);
            indexInput = TeradataQueryKeywordReplacer.doPostBulkChanges(indexInput);
            inputList.set(index, indexInput);
        }

        output = TeradataQueryKeywordReplacer.doPostBulkChanges(output);

        output = doRetrieveCustomChanges(output, multiCommentMap);

        output = transformOutput(inputList, output, iIndex, inputValidator);

        return output;
    }

    /**
     * Calls failedQryCnt and failedFileCnt once each and logs DSC_ERR_004_039 with the file name
     * and position; outputList is not changed.
     */
    private void handleRuntimeException(final String fileName, final List<String> outputList, final int position) {
        ErrorLoggerUtility.failedQryCnt();
        ErrorLoggerUtility.failedFileCnt(fileName);
        logger.error("[DSC_ERR_004_039] " + MessageLoader.getMessage("DSC_ERR_004_039") + " " + fileName + " " + MessageLoader.getMessage("queryPosInfo") + position);

    }

    /**
     * Delete-to-truncate applies only when deleteToTruncate is on and the text has a whole-word
     * delete. iIndex is the loop index from getOutputList, always below the list size, so
     * doAddTransactionForWithData runs for every statement.
     */
    private String transformOutput(final List<String> inputList, final String outputInp, final int iIndex,
            final String inputValidator) {

        String output = outputInp;

        if (FeatureLoader.getBooleanProperty("deleteToTruncate") && output.matches("(?i).*?(?<!\\w)delete" +
                "(?!\\w).*")) {
            TeradataUtility util = new TeradataUtility();

            output = util.doChangeDeleteToTruncate(output);
        }
        if (iIndex < inputList.size()) {
            output = TeradataUtility.doAddTransactionForWithData(output, inputValidator);
        }

        return output;
    }

    /**
     * Plain text replacement of each key by its value, in insertion order; a null or empty map
     * leaves the text as it is.
     */
    private String doRetrieveCustomChanges(final String outputInp, final Map<String, String> multiCommentMap) {

        String output = outputInp;
        if (multiCommentMap != null && !multiCommentMap.isEmpty()) {
            for (Map.Entry<String, String> entry : multiCommentMap.entrySet()) {
                output = output.replace(entry.getKey(),
                        entry.getValue());
            }
        }
        return output;
    }

    /**
     * After canonicalizeString, inside a DECLARE block "BT;" becomes BEGIN with its semicolon
     * dropped and ET becomes end. Otherwise BT becomes START TRANSACTION and ET becomes COMMIT,
     * each keeping any following semicolon. So BT; x; ET; gives START TRANSACTION; x; COMMIT; or
     * BEGIN x; end;.
     */
    private String doBTChanges(final String input, final boolean hasDeclare) {
        String output = input;
        output = QueryConversionUtility.canonicalizeString(output);
        if (output.matches("(?i).*(?<!\\w)(BT)(?!\\w).*")) {
            String pattern = hasDeclare ? "(?i)(?<!\\w)(BT)(?!\\w)\\s*;" : "(?i)(?<!\\w)(BT)(?!\\w)";
            output = output.replaceAll(pattern, hasDeclare ? "BEGIN" : "START " + "TRANSACTION");
        }
        if (output.matches("(?i).*(?<!\\w)(ET)(?!\\w).*")) {
            output = output.replaceAll("(?i)(?<!\\w)(ET)(?!\\w)", hasDeclare ? "end" : "COMMIT");
        }
        return output;
    }

    /**
     * Dispatches on the migration type string: Query, Schema, Schema with Query and View with
     * Query. Any other value throws DSC_ERR_003_003 with the file name and position, which
     * getOutputList catches as a runtime exception.
     */
    private String doCallMigrationTypeService(final String migrationtype, final String inputSql, final String fileName,
            final List<IQueryPatternsBO> schemaPatterns, final int position) throws MigrationServiceException {

        IMigrationTaskService objTaskService = null;

        Map<String, String> queryMap = null;

        StringBuffer inputQuery = new StringBuffer(inputSql);
        String input = null;
        String output = inputSql;
        // The position marker travels with the text through the services: SELECT 1; at position 3
        // is sent as SELECT 1;~#~3. The View with Query branch uses inputSql and so sends no
        // marker.
        inputQuery.append("~#~").append(position);
        TeradataUtility util = new TeradataUtility();
        switch (migrationtype) {
            case "Query":
                output = handleMigForQry(fileName, queryPatterns, querySplitterPatterns, inputQuery);
                break;
            case "Schema":
                output = handleMigForSchema(fileName, querySplitterPatterns, schemaPatterns, inputQuery);
                break;
            // doGetSchemaQueries returns the text for the schema service and fills queryMap, whose
            // entries go to the query service. getOutForSchemaQry then puts them back in place of
            // the ##QUERY## marker.
            case "Schema with Query":
                queryMap = new LinkedHashMap<>(10);
                input = QueryConversionUtility.doGetSchemaQueries(inputQuery.toString(), queryMap, 0);
                objTaskService = new TeradataSchemaMigrationService();

                output = objTaskService.handleMigrationTask(input, fileName, schemaPatterns, querySplitterPatterns);
                queryMap = QueryConversionUtility.doMigrateSchemaQueries(fileName, queryPatterns, querySplitterPatterns,
                        queryMap, new TeradataQueryMigrationService());

                output = getOutForSchemaQry(queryMap, output, util);

                break;
            // The view's name, source table and WHERE text are recorded by addViewToMap before the
            // query parts are migrated; this branch makes no schema service call.
            case "View with Query":
                input = inputSql;
                addViewToMap(input);
                queryMap = new LinkedHashMap<>(10);
                input = QueryConversionUtility.doGetSchemaQueries(input, queryMap, 0);
                queryMap = QueryConversionUtility.doMigrateSchemaQueries(fileName, queryPatterns, querySplitterPatterns, queryMap,
                        new TeradataQueryMigrationService());

                output = migShortAndRecursive(queryMap, input, util);
                break;
            default:
                throw new MigrationServiceException(
                        "[DSC_ERR_003_003] " + MessageLoader.getMessage("DSC_ERR_003_003") + IGaussDBConstants.NEW_LINE + fileName + " " + MessageLoader.getMessage("queryPosInfo") + position);
        }
        // Only the part before the first ~#~ is kept, which drops the position marker added above.
        if (output.contains("~#~")) {
            output = output.split("~#~")[0];
        }
        return output;
    }

    /**
     * After the migrated queries are put back for ##QUERY##, literal columns get CAST AS TEXT.
     * RECURSIVE is removed and rebuilt as a WITH RECURSIVE block unless the text also mentions
     * temporary, compared in lower case. A leading CREATE VIEW is then given CREATE OR REPLACE.
     */
    private String getOutForSchemaQry(final Map<String, String> queryMap, String output, final TeradataUtility util) {
        output = QueryConversionUtility.doReplaceFunctionVariables(output, queryMap, "##QUERY##");
        output = doReplaceStaticValueOfColumn(output);
        if (QueryConversionUtility.toLower(output).contains("recursive") && !QueryConversionUtility.toLower
                (output).contains("temporary")) {
            output = output.replaceFirst("(?i)(?<!\\w)\\s*RECURSIVE\\s*(?!\\w)", "");
            output = doReplaceRecursiveView(output);
        }

        output = util.doReplaceShortKeyword(output, "(?i)^CREATE\\s+VIEW(?!\\w).*", "(?i)(?<!\\w)CREATE(?!\\w)", "CREATE OR REPLACE ");
        output = util.doReplaceShortKeyword(output, "(?i)^CREATE\\s+RECURSIVE\\s+VIEW(?!\\w).*", "(?i)(?<!\\w)REPLACE(?!\\w)", "CREATE OR REPLACE ");
        return output;
    }

    private String migShortAndRecursive(final Map<String, String> queryMap, final String input, final TeradataUtility util) {
        String output;
        output = doRecursive(queryMap, input);
        output = rplShortKey(output, util);
        return output;
    }

    /**
     * Unlike getOutForSchemaQry, there is no temporary check. Only the first RECURSIVE is removed
     * before doReplaceRecursiveView builds the WITH RECURSIVE form.
     */
    private String doRecursive(final Map<String, String> queryMap, final String input) {
        String output = QueryConversionUtility.doReplaceFunctionVariables(input, queryMap, "##QUERY##");

        if (QueryConversionUtility.toLower(output).contains("recursive")) {
            output = output.replaceFirst("(?i)(?<!\\w)\\s*RECURSIVE" + "\\s*(?!\\w)", "");
            output = doReplaceRecursiveView(output);
        }
        return output;
    }

    /**
     * The orientation column is added only when containsCheck finds " table ", with a space on
     * each side, in the schema service's output.
     */
    private String handleMigForSchema(final String fileName, final List<IQuerySplitterPatternsBO> querySplitterPatterns,
            final List<IQueryPatternsBO> schemaPatterns, final StringBuffer inputQuery) {
        IMigrationTaskService objTaskService = new TeradataSchemaMigrationService();

        String output = objTaskService.handleMigrationTask(inputQuery.toString(), fileName, schemaPatterns, querySplitterPatterns);
        if (QueryConversionUtility.containsCheck(output, " table ")) {
            output = TeradataQueryKeywordReplacer.doPutOrientationColumn(output);
        }
        return output;
    }

    private String handleMigForQry(final String fileName, final List<IQueryPatternsBO> queryPatterns,
            final List<IQuerySplitterPatternsBO> querySplitterPatterns, final StringBuffer inputQuery) {

        IMigrationTaskService objTaskService = new TeradataQueryMigrationService();
        return objTaskService.handleMigrationTask(inputQuery.toString(), fileName, queryPatterns, querySplitterPatterns);
    }

    /**
     * A statement starting REPLACE VIEW or REPLACE RECURSIVE VIEW has REPLACE rewritten as CREATE
     * OR REPLACE through doReplaceShortKeyword, which receives the whole-statement pattern, the
     * keyword pattern and the new text.
     */
    public String rplShortKey(final String input, final TeradataUtility util) {
        String output = input;
        output = util.doReplaceShortKeyword(output, "(?i)^REPLACE\\s+VIEW(?!\\w).*", "(?i)(?<!\\w)REPLACE(?!\\w)", "CREATE OR REPLACE ");
        output = util.doReplaceShortKeyword(output, "(?i)^REPLACE\\s+RECURSIVE\\s+VIEW(?!\\w).*",
                "(?i)(?<!\\w)REPLACE(?!\\w)", "CREATE OR REPLACE ");
        return output;
    }

    /**
     * REPLACE VIEW db.v AS SELECT * FROM db.t WHERE a = 1; records db.v as VIEW,
     * db.v__TABLE__DSQL__ as db.t and db.v_WHERE as a = 1 in TeradataMigrationService's
     * create-type map. The first FROM that can be followed by an optional WHERE and the semicolon
     * is used; nothing is recorded without a match.
     */
    public void addViewToMap(final String input) {
        Pattern rplView = Pattern.compile(
                "(?i)(?<!\\w)replace\\s+view\\s+" + "(\\w*\\s*\\.?\\s*\\w+|\\\"?\\$\\{\\w+\\}\\\"?\\.\\w+\\$\\{\\w+\\})" + ".*?from\\s+(\\w*\\s*\\.?\\s*\\w+|\\\"?\\$\\{\\w+\\}\\\"?" + "\\.\\w+\\$\\{\\w+\\})" + "(?:\\s+where(.*?))?;");
        Matcher rplViewMatch = rplView.matcher(input);
        if (rplViewMatch.find()) {
            String viewName = rplViewMatch.group(1);
            TeradataMigrationService.addCreateTypeMap(viewName, "VIEW");
            if (rplViewMatch.group(2) != null && !rplViewMatch.group(2).isEmpty()) {
                TeradataMigrationService.addCreateTypeMap(viewName + "__TABLE__DSQL__", rplViewMatch.group(2));
            }
            if (rplViewMatch.group(3) != null && !rplViewMatch.group(3).isEmpty()) {
                TeradataMigrationService.addCreateTypeMap(viewName + "_WHERE", rplViewMatch.group(3).trim());
            }
        }
    }

    /**
     * Rewrites a view whose RECURSIVE keyword was removed into a WITH RECURSIVE block. CREATE VIEW
     * v (a) AS (SELECT ... FROM v); becomes, apart from spacing, CREATE VIEW v AS ( with recursive
     * v (a) AS (SELECT ... FROM v) select * from v );. Group 1 is the name with its column list
     * and group 3 the name. The block goes after the first bracket, every semicolon receives the
     * closing select, and the input returns unchanged when no bracket remains.
     */
    private String doReplaceRecursiveView(final String input) {
        String finalString = null;
        String resultString = input;
        String output = input;
        StringBuffer result = new StringBuffer(128);
        Pattern pattern =
                Pattern.compile("(?i)(?<!\\w)\\s*view((.*?)?\\s+(\\$?" + "\\s*\\{?\\w+\\s*\\}?" + "\\s*\\.\\s*" +
                        "\\$?\\s*\\{?\\w+\\}?" + "(?:\\s*\\$\\s*\\{.*?\\})?" +
                        "|\\$?\\s*\\{?\".*?\"" + "\\s*\\}?\\s*\\.\\s*" +
                        "\\$?\\s*\\{?\".*?\"\\}?" + "(?:\\s*\\$\\s*\\{.*?\\})?" +
                        "|\\$?\\s*\\{?\".*?\"" + "\\s*\\}?\\s*\\.\\s*" +
                        "\\$?\\s*\\{?\\w+\\}?" + "(?:\\s*\\$\\s*\\{.*?\\})?" +
                        "|\\$?\\s*\\{?\\w+\\s*\\}?" + "\\s*\\.\\s*" +
                        "\\$?\\s*\\{?\".*?\"\\}?" + "(?:\\s*\\$\\s*\\{.*?\\})?" +
                        "|\\$?\\s*\\{?\".*?\"\\}?" + "(?:\\s*\\$\\s*\\{.*?\\})?" +
                        "|\\$?\\s*\\{?\\w+\\}?" + "(?:\\s*\\$\\s*\\{.*?\\})?" +
                        ").*?)\\s*as\\s*((?:\\(|\\/)\\s*)");
        Matcher matcher = pattern.matcher(output);
        if (matcher.find()) {
            finalString = output.replace(matcher.group(1), " " + matcher.group(3));
            int index = finalString.indexOf((int) '(');
            if (index == -1) {
                return input;
            }
            StringBuffer withRecursive = new StringBuffer(128);
            withRecursive.append(" ").append("with").append(" ").append("recursive").append(" ").append(matcher.group(1)).
                    append(" ").append("AS").append(" ").append("(");
            result.append(finalString);
            result.insert(index + 1, " " + withRecursive);
            resultString = result.toString();
            result = new StringBuffer(128);
            result.append(" ").append("select").append(" ").append("*").append(" ").append("from").append(" ").append(matcher.group(3)).append(" ").append(")").
                    append(";");
            if (resultString.contains(";")) {
                resultString = resultString.replace(";", result.toString());
            }
        }
        return resultString;
    }

    /**
     * Deletes COMPRESS together with an optional value (a bracketed list of strings or numbers, a
     * quoted string or a number) and the spaces after it, so c CHAR(1) COMPRESS 'Y' NOT NULL
     * becomes c CHAR(1) NOT NULL. getOutputValue calls it while block comments are masked, so
     * commented COMPRESS text is kept.
     */
    private static String doCommentCompressWithoutBrackets(final String inputSql) {
        String input = inputSql;
        Pattern compressPattern = Pattern.compile(
                "(?i)(?<compress>(?<!\\w)COMPRESS" + "(?!\\w)\\s*((\\((\\w+)?\\s*('.*?',?\\s*)*\\))" + "|(\\((\\d+.\\d*\\s*,?\\s*)*\\))" + "|('(.*?)')|(\\d+(?:\\.\\d*)?))?)" + "\\s*"
        );
        Matcher compressMatcher = compressPattern.matcher(input);
        new StringBuffer(128);
        return compressMatcher.replaceAll("");
    }

    private static String doCommentCompressWithBrackets(final String inputSql) {
        String input = inputSql;
        Map<String, String> quoteMap = new LinkedHashMap<>(10);

        input = QueryConversionUtility.getSingleQuoteMap(input, quoteMap);
        input = input.replaceAll("(?<!\\w)COMPRESS(?!\\w)", "&&COMPRESS_FUNC&&");
        int tempIdx = 0;
        StringBuffer sb = new StringBuffer();
        Pattern compressPattern = Pattern.compile("(?i)" + "(?<compress>" + "(?<!\\w)&&COMPRESS_FUNC&&" + "(?!\\w)" + "\\s*((\\(.*?\\))))" + "\\s*");
        int indexTranslate = 0;
        while ((QueryConversionUtility.getIndex(input, "&&COMPRESS_FUNC&&", indexTranslate)) != -1) {
            indexTranslate = QueryConversionUtility.getIndex(input, "&&COMPRESS_FUNC&&", indexTranslate);
            sb.append(input.substring(tempIdx, indexTranslate));

            tempIdx = indexTranslate;

            String cols = "";
            if (indexTranslate != -1) {
                cols = QueryUtilityExt.doGetStringFromGivenIndex(indexTranslate, input);
                if (cols.matches("(?i)&&COMPRESS_FUNC&&\\s*\\(" + ".*")) {
                    Matcher compressMatcher = compressPattern.matcher(cols);
                    if (compressMatcher.find()) {
                        cols = cols.replace(cols, "/* " + cols + " */");
                        sb.append(" " + cols + " ");
                        // skip the original text; the comment markers added six characters
                        tempIdx = tempIdx + cols.length() - 6;
                    }
                }
            }
            indexTranslate = indexTranslate + 16;
        }
        sb.append(input.substring(tempIdx));
        input = sb.toString();
        input = QueryConversionUtility.getRplFromMap(input, quoteMap, "(##QUOTE##\\d+#)");
        input = input.replaceAll("&&COMPRESS_FUNC&&", "COMPRESS");
        return input;
    }

    private static String doBLogicProcess(final String input) {
        String output = input;

        if (QueryConversionUtility.containsCheck(input, "FUNCTION") && QueryConversionUtility.containsCheck
                (input, "REPLACE")) {

            Pattern pattern = Pattern.compile(
                    "(?i)(?:#S#\\d+#E#\\s*)*(?<!\\w)REPLACE\\s+FUNCTION" + "(?!\\w)(.*?)" + "(?<!\\w)RETURNS(?!\\w)" + "(.*?)" + "(?<!\\w)RETURN(?!\\w)" + "(.*?);" + "(?:#S#\\d+#E#\\s*)*"
            );
            Matcher matcher = pattern.matcher(input);

            StringBuffer sb = new StringBuffer(128);
            int endIndex = 0;
            while (matcher.find()) {
                int startIndex = matcher.start(1);

                // Text between matches is copied with every upper-case REPLACE in it changed to
                // CREATE OR REPLACE; this is how the REPLACE keyword before FUNCTION is converted.
                String replaceFunc = input.substring(endIndex, startIndex);
                replaceFunc = replaceFunc.replace("REPLACE", "CREATE OR REPLACE");

                sb.append(replaceFunc);

                sb.append(matcher.group(1)).append(" RETURNS ");
                String returnsVal = matcher.group(2);
                returnsVal = QueryConversionUtility.replaceAll(returnsVal, "(?i)" + "(?<!\\w)CONTAINS\\s*SQL(?!\\w)", "/* CONTAINS SQL */");
                returnsVal = QueryConversionUtility.replaceAll(returnsVal, "(?i)(?<!\\w)DETERMINISTIC(?!\\w)", "IMMUTABLE");
                returnsVal = QueryConversionUtility.replaceAll(returnsVal, "(?i)(?<!\\w)SQL\\s+SECURITY\\s+DEFINER(?!\\w)", "SECURITY DEFINER");
                returnsVal = QueryConversionUtility.replaceAll(returnsVal, "(?i)(?<!\\w)COLLATION\\s+INVOKER(?!\\w)", "/* COLLATION INVOKER */");
                returnsVal = QueryConversionUtility.replaceAll(returnsVal, "(?i)(?<!\\w)INLINE" + "\\s+TYPE\\s+\\d+(?!\\w)", "/* INLINE TYPE 1 */");
                sb.append(returnsVal).append("AS").append(" $$ ").append("select").append(matcher.group(3)).append(" $$").append(";");


                endIndex = matcher.end();
            }
            sb.append(input.substring(endIndex));
            output = sb.toString();
        }
        return output;
    }

    /**
     * In an upper-case CREATE TABLE ... SELECT, each quoted literal of one or two words whose
     * alias is not date is cast to text. 'abc' AS c1 becomes CAST('abc' AS TEXT)  AS  c1, with
     * doubled spaces because group 2 keeps its own. Without the CREATE TABLE match the text is
     * returned unchanged.
     */
    private static String doReplaceStaticValueOfColumn(final String input) {
        String output = input;
        Matcher ctMatcher = CREATE_TABLE_SELECT.matcher(input);
        StringBuffer sb = new StringBuffer(128);
        int tempEnd = 0;
        if (ctMatcher.find()) {
            Matcher matcher = AS_PAT.matcher(input);
            while (matcher.find()) {
                if (!"date".equalsIgnoreCase(matcher.group(3))) {
                    int startindex = matcher.start();
                    int endIndex = matcher.end();
                    sb.append(output.substring(tempEnd, startindex));
                    sb.append("CAST(" + matcher.group(1) + " AS TEXT)" + " " + matcher.group(2) + " " + matcher.group(3));
                    tempEnd = endIndex;
                }
            }
        }
        sb.append(output.substring(tempEnd));
        output = sb.toString();
        return output;
    }
}
