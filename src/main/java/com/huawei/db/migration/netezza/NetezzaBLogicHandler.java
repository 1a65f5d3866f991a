/*
 * Converts Netezza procedure and function text one statement at a time. doBLogicProcess collapses
 * extra spaces in each statement and passes it to doProcessFnProc, which rewrites the procedure
 * wrapper and keywords, then applies the first splitter pattern whose exclude check passes. For
 * the "DML Pattern" splitter, doHandleDMLPattern finds each embedded statement, classifies it with
 * getMigrationType, and sends it to the query or schema service through
 * doCallMigrationTypeService. The instance fields queryPatterns and migrationType carry state
 * between these methods, so for each embedded statement the patterns must be loaded and the type
 * set before the dispatch runs.
 */
package com.huawei.db.migration.netezza;

import com.huawei.db.migration.database.bo.IBulkSplitPatternsBO;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.parser.GenericJSONParser;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetezzaBLogicHandler {
    private static final Logger logger = LogManager.getLogger(NetezzaBLogicHandler.class);

    /**
     * The match is greedy and spans from the first "begin" to the last "END" around a standalone
     * CALL; because DOTALL is off, the dot does not cross line terminators.
     */
    private static final Pattern CALL_PATTERN = Pattern.compile("(?i)begin.*(?<!\\w)(CALL)(?!\\w).*END");
    /**
     * The match is reluctant and covers a begin_proc header up to the nearest standalone "begin";
     * "begin" inside "begin_proc" does not count, because "_" is a word character and fails the
     * lookahead.
     */
    private static final Pattern BEGIN_PROC_PAT = Pattern.compile("(?i)(?<!\\w)begin_proc(?!\\w).*?(?<!\\w)begin(?!\\w)");

    /**
     * Loaded from "netezza-query" in doHandleDMLPattern and read by doCallMigrationTypeService for
     * the "Query" and "Schema with Query" cases.
     */
    private List<IQueryPatternsBO> queryPatterns;
    /**
     * Set by getMigrationType for each embedded statement; an empty value leads to the default
     * branch of doCallMigrationTypeService, which throws.
     */
    private String migrationType;

    /**
     * Returns one output entry per input entry, in the same order; a failed statement keeps its
     * original text.
     */
    public List<String> doBLogicProcess(List<String> inputList, String fileName, List<?> bLogicPatterns) {
        List<String> outputList = new ArrayList<>(inputList.size());
        String output = null;
        String input = null;

        // The cast is unchecked, so a wrong element type only shows up as a ClassCastException
        // during iteration, and the catch below handles it.
        @SuppressWarnings("unchecked")
        List<IBulkSplitPatternsBO> bLogicSplitPatterns = (List<IBulkSplitPatternsBO>) bLogicPatterns;

        for (int position = 0; position < inputList.size(); position++) {
            try {
                input = inputList.get(position);

                output = QueryConversionUtility.doRemoveExtraSpace(input);

                output = doProcessFnProc(fileName, bLogicSplitPatterns, position, output);

                // Removes spaces around the two dashes of a three-part quoted literal, for example
                // 'x - y - z' becomes 'x-y-z'.
                output = output.replaceAll("\\'(\\w+)\\s*-\\s*(\\w+)\\s*-\\s*(\\w+)\\'", "'$1-$2-$3'");
                outputList.add(output);
            } catch (RuntimeException e) {
                handleException(e, fileName, position);
                outputList.add(input);
            }
            // Progress is reported for every statement, including failed ones.
            ProgressUtil.printProgress();
        }
        return outputList;
    }

    /**
     * Updates the query, failed-query and failed-file counters, then logs the position as 1-based.
     */
    private void handleException(Exception e, String fileName, int position) {
        ErrorLoggerUtility.updateQryCnt();
        ErrorLoggerUtility.failedQryCnt();
        ErrorLoggerUtility.failedFileCnt(fileName);

        logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " "
                + "Error occurred while processing input in BLogic Migration. " + fileName + " "
                + MessageLoader.getMessage("queryPosInfo") + (position + 1));
    }

    /**
     * Step order matters. Procedure rewrites come first, then literals are masked, then keywords
     * (PROCEDURE and RETURNS among them) are rewritten, then the first matching splitter pattern
     * is applied.
     */
    private String doProcessFnProc(String fileName, List<IBulkSplitPatternsBO> bLogicSplitPatterns, int position,
            String input) {
        String output = input;
        // The procedure markers are still present at this point, and the span searches inside
        // doProcedureChanges depend on them.
        output = doProcedureChanges(output);

        Map<String, String> map = new HashMap<>(10);
        output = QueryConversionUtility.getSingleQuoteMap(output, map);

        // The rewrites below run while literals are masked, so "CREATE PROCEDURE p() RETURNS INT"
        // becomes "CREATE FUNCTION p() RETURN INT", but a quoted 'PROCEDURE' is left untouched.
        output = output.replaceAll("(?i)(?<!\\w)PROCEDURE(?!\\w)", "FUNCTION");
        output = output.replaceAll("(?i)(?<!\\w)RETURNS(?!\\w)", "RETURN");
        output = output.replaceAll("(?i)(?<!\\w)NVARCHAR(?!\\w)", "NCHAR VARYING");
        output = output.replaceAll("(?i)(?<!\\w)ROW_COUNT(?!\\w)", "SQL%ROWCOUNT");
        output = output.replaceAll("(?i)(?<!\\w)EXECUTE\\s+AS\\s+CALLER(?!\\w)", "SECURITY INVOKER");
        output = output.replaceAll("(?i)(?<!\\w)EXECUTE\\s+AS\\s+OWNER(?!\\w)", "SECURITY DEFINER");

        //REMOVE FOR CALL IN FUNCTION
        if (output.matches("(?i).*begin.*(?<!\\w)(CALL)(?!\\w).*END.*")) {
            Matcher matcher = CALL_PATTERN.matcher(output);
            if (matcher.find()) {
                String matcherString = matcher.group();
                String replace = matcherString.replaceAll("(?i)(?<!\\w)CALL(?!\\w)", "");
                output = output.replace(matcherString, replace);
            }
        }

        output = QueryConversionUtility.getRplFromMap(output, map, "(##QUOTE##\\d+#)");
        map.clear();

        // Single- and double-quoted text is masked here, so only unquoted TRANSACTION_ABORTED
        // becomes INVALID_TRANSACTION_TERMINATION.
        if (QueryConversionUtility.containsCheck(output, "TRANSACTION_ABORTED")) {
            Map<String, String> quoteMap = new LinkedHashMap<>(10);

            output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);

            String str = "INVALID_TRANSACTION_TERMINATION";
            output = output.replaceAll("(?i)(?<!\\w)TRANSACTION_ABORTED(?!\\w)", str);

            output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");
        }
        // Drops an "(ANY)" length from character and numeric types, for example "VARCHAR ( ANY )"
        // becomes "VARCHAR", and "NCHAR VARYING(ANY)" (produced from NVARCHAR above) becomes
        // "NCHAR VARYING".
        output = output.replaceAll(
                "(?i)((?:(?:(?:NATIONAL\\s+)?(?:CHARACTER|CHAR)\\s*(?:\\s+VARYING)?)|NVARCHAR|NCHAR|VARCHAR|CHAR|NUMERIC))\\s*\\(\\s*ANY\\s*\\)",
                "$1");
        output = NetezzaPreQueryChanges.doPreBLogicChanges(output);

        for (IBulkSplitPatternsBO typeBO : bLogicSplitPatterns) {
            Map<String, String> quoteList = new HashMap<>(10);

            // Quoted text is masked with a separate token only for the exclude check and restored
            // immediately afterward, so exclude patterns never see literal contents.
            output = QueryConversionUtility.getSingleOrDoubleQuoteMap(output, quoteList, "'", "\\'.*?\\'", "~#~~#~~");

            boolean isExcludePatternValidation = QueryConversionUtility.excludePatternValidation(typeBO.getExcludePattern(),
                    output);

            output = QueryConversionUtility.getRplFromMap(output, quoteList, "(~#~~#~~\\d+#)");

            // The first pattern that passes its exclude check ends the loop, even when
            // doMigrateDBObjects does nothing for its name.
            if (isExcludePatternValidation) {
                output = doMigrateDBObjects(fileName, position, output, typeBO);
                break;
            }
        }
        // Runs on every statement, whether or not a splitter pattern was applied.
        output = NetezzaPreQueryChanges.doAddCommonChangesForBothBulkAndBlogic(output);
        return output;
    }

    /**
     * The order matters: "**" conversion and DECLARE removal search for BEGIN_PROC and END_PROC,
     * so both must run before the markers are stripped below; the database-name removal only runs
     * when the uppercased text contains CREATE.
     */
    private String doProcedureChanges(String input) {
        String output = input;
        if (QueryConversionUtility.toUpper(output).contains("CREATE")) {
            output = doRemoveDBName(output);
        }
        output = output.replaceAll("(?i)(?<!\\w)LANGUAGE\\s+NZPLSQL(?!\\w)", "");
        output = doPreChangesOnInput(output);
        output = removeDeclareBeforeBegin(output);

        output = output.replaceAll("(?i)(?<!\\w)BEGIN_PROC(?!\\w)", "");

        // Folds the END / END_PROC pair into "END;" followed by "/", moving any #S#n#E# tokens
        // after the semicolon; for example "END; END_PROC;" becomes "END;/".
        output = output.replaceAll(
                "(?i)(?<!\\w)END(?!\\w)((?:#S#\\d+#E#\\s)*)\\s*(;)?\\s*((?:#S#\\d+#E#\\s)*)(?<!\\w)END_PROC(?!\\w)\\s*((?:#S#\\d+#E#\\s)*);",
                "END$1;$3$4/");

        return output;
    }

    /**
     * Acts only on a two-part qualified name. "CREATE PROCEDURE db.sch.p" becomes "CREATE
     * PROCEDURE sch.p". Every standalone occurrence of that "db." prefix is removed, not just the
     * one in the header.
     */
    private String doRemoveDBName(String output) {
        String input = output;
        // Group 3 is the first dotted qualifier, such as db. or "db.", and may be quoted.
        Pattern pattern = Pattern.compile(
                "(?i)(?<!\\w)((?:create\\s+(?:or\\s+)?|(?:replace\\s+)))(procedure|function|package)(?!\\w)\\s+(\"?\\w*\"?\\.)(\"?\\w*\"?\\.)");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            String dbname = matcher.group(3);
            // The prefix is quoted literally and must not follow a word character, so "mydb."
            // keeps its text; the removal is case-sensitive because this pattern has no (?i) flag.
            input = input.replaceAll("(?<!\\w)" + Pattern.quote(dbname), "");
        }
        return input;
    }

    /**
     * Within each begin_proc…END_PROC span, "**" becomes "^".
     */
    private String doPreChangesOnInput(String output) {
        String input = output;
        for (String beginEnd : QueryConversionUtility.getMatchedGrpsInLst(input,
                "(?<!\\w)begin_proc(?!\\w).*?(?<!\\w)END_PROC(?!\\w)", 0, null)) {
            // String.replace substitutes every copy of the span text, so identical spans are all
            // converted on the first pass.
            input = input.replace(beginEnd, beginEnd.replace("**", "^"));
        }
        return input;
    }

    /**
     * Rebuilds the text by copying everything outside each begin_proc…begin header unchanged and
     * dropping standalone DECLARE words inside the header; for example "BEGIN_PROC DECLARE v INT;
     * BEGIN" becomes "BEGIN_PROC  v INT; BEGIN".
     */
    public String removeDeclareBeforeBegin(String output) {
        Matcher declareMatch = BEGIN_PROC_PAT.matcher(output);
        String firstBegin = "";
        int startIdx = 0;
        int tempIdx;
        int endIdx;
        StringBuffer sb = new StringBuffer();

        while (declareMatch.find()) {
            tempIdx = declareMatch.start();
            endIdx = declareMatch.end();
            firstBegin = declareMatch.group();
            if (QueryConversionUtility.containsCheck(firstBegin, "declare")) {
                firstBegin = firstBegin.replaceAll("(?i)(?<!\\w)DECLARE(?!\\w)", "");
            }
            sb.append(output.substring(startIdx, tempIdx));
            sb.append(firstBegin);
            startIdx = endIdx;
        }
        // Appends the tail after the last match; when nothing matches, the whole input is returned
        // as it was.
        sb.append(output.substring(startIdx));
        output = sb.toString();
        return output;
    }

    /**
     * Only the "DML Pattern" name triggers conversion; any other name returns the input unchanged.
     */
    private String doMigrateDBObjects(String fileName, int position, String inputQuery, IBulkSplitPatternsBO typeBO)
            throws MigrationServiceException {
        String output = inputQuery;
        String taskName = typeBO.getName();
        if ("DML Pattern".equals(taskName)) {
            output = doHandleDMLPattern(fileName, position, inputQuery, typeBO);
        }
        return output;
    }

    private String doHandleDMLPattern(String fileName, int position, String inputQuery, IBulkSplitPatternsBO typeBO) {
        String output = inputQuery;
        GenericJSONParser objJSONParser = new GenericJSONParser();
        // All four pattern sets are reloaded on every call, and this call also sets the
        // queryPatterns field that the dispatch reads.
        queryPatterns = (List<IQueryPatternsBO>) objJSONParser.getJSONObject("netezza-query");

        List<IQuerySplitterPatternsBO> querySplitterPatterns = (List<IQuerySplitterPatternsBO>) objJSONParser
                .getJSONObject("netezza-query-splitter");
        List<IBulkSplitPatternsBO> bLogicSplitter = (List<IBulkSplitPatternsBO>) objJSONParser
                .getJSONObject("netezza-blogic-splitter");
        List<IQueryPatternsBO> schemaPatterns = (List<IQueryPatternsBO>) objJSONParser
                .getJSONObject("netezza-schema");

        // The finder pattern must define group 2, which holds each embedded statement.
        Pattern pattern = Pattern.compile(typeBO.getFinderPattern(), Pattern.CASE_INSENSITIVE);
        // The matcher keeps scanning the original text, while each replacement below works on the
        // updated output.
        Matcher matcher = pattern.matcher(output);

        String tempQuery;
        String query;
        boolean isQuoted;
        while (matcher.find()) {
            tempQuery = matcher.group(2);
            isQuoted = false;
            query = tempQuery;
            // A quoted statement is unwrapped before conversion, for example "'select 1' ;"
            // becomes "select 1 ;".
            if (tempQuery.matches("'.*'\\s*;")) {
                query = tempQuery.replaceFirst("\\'(.*)\\'(\\s*);", "$1$2;");
                isQuoted = true;
            }

            migrationType = getMigrationType(bLogicSplitter, query);
            String outputSQL = doCallMigrationTypeService(query, fileName, querySplitterPatterns, schemaPatterns,
                    position + 1);

            if (tempQuery.startsWith(" ") && !outputSQL.startsWith(" ")) {
                outputSQL = " " + outputSQL;
            }
            // The trailing semicolon is stripped from both strings, so the quotes and semicolon
            // around the statement stay in place and only the inner text is swapped.
            if (isQuoted) {
                query = query.replaceFirst("\\s*;\\s*$", "");
                outputSQL = outputSQL.replaceFirst("\\s*;\\s*$", "");
            }
            // Every occurrence of the statement text in the output is replaced, not just the
            // matched one.
            output = output.replace(query, outputSQL);
            ProgressUtil.printProgress();
        }
        return output;
    }

    /**
     * Resets the field to an empty string, then takes the name of the first splitter whose exclude
     * check passes and whose finder pattern occurs in the query.
     */
    private String getMigrationType(List<IBulkSplitPatternsBO> bLogicSplitter, String query) {
        boolean isExcludePatternValidation = false;
        migrationType = "";
        for (IBulkSplitPatternsBO identifierBO : bLogicSplitter) {
            isExcludePatternValidation = QueryConversionUtility.excludePatternValidation(identifierBO.getExcludePattern(),
                    query);
            if (isExcludePatternValidation) {
                Pattern patternSplitter = Pattern.compile(identifierBO.getFinderPattern(), Pattern.CASE_INSENSITIVE);
                Matcher matcherSplitter = patternSplitter.matcher(query);
                if (matcherSplitter.find()) {
                    migrationType = identifierBO.getName();
                    break;
                }
            }
        }
        return migrationType;
    }

    private String doCallMigrationTypeService(String inputSql, String fileName,
            List<IQuerySplitterPatternsBO> querySplitterPatterns, List<IQueryPatternsBO> schemaPatterns, int position)
            throws MigrationServiceException {
        int queryCnt = 0;
        String outputSQL = inputSql;
        StringBuffer inputQuery = new StringBuffer(inputSql);
        // Appends a "~#~" marker with the 1-based position; the marker is removed again at the
        // end.
        inputQuery.append("~#~").append(position);

        IMigrationTaskService objTaskService = null;
        switch (migrationType) {
            case "Query":
                objTaskService = new NetezzaQueryMigrationService();
                outputSQL = objTaskService.handleMigrationTask(inputQuery.toString(), fileName, queryPatterns,
                        querySplitterPatterns);
                break;

            case "Schema":
                objTaskService = new NetezzaSchemaMigrationService();
                outputSQL = objTaskService.handleMigrationTask(inputQuery.toString(), fileName, schemaPatterns,
                        querySplitterPatterns);
                break;

            case "Schema with Query":
                // The "Schema with Query" case converts the schema part with the schema patterns,
                // converts the queries collected in queryMap with the query patterns, and puts
                // them back through the ##QUERY## tokens.
                Map<String, String> queryMap = new LinkedHashMap<>(10);
                String input = QueryConversionUtility.doGetSchemaQueries(inputQuery.toString(), queryMap, queryCnt);

                objTaskService = new NetezzaSchemaMigrationService();
                outputSQL = objTaskService.handleMigrationTask(input, fileName, schemaPatterns,
                        querySplitterPatterns);

                queryMap = QueryConversionUtility.doMigrateSchemaQueries(fileName, queryPatterns, querySplitterPatterns,
                        queryMap, new NetezzaQueryMigrationService());

                outputSQL = QueryConversionUtility.doReplaceFunctionVariables(outputSQL, queryMap, "##QUERY##");
                break;

            default:
                // Because MigrationServiceException is unchecked here, this reaches the catch in
                // doBLogicProcess, and the whole statement keeps its original text.
                throw new MigrationServiceException("[DSC_ERR_004_023] " + MessageLoader.getMessage("DSC_ERR_004_023")
                        + "." + " " + fileName + " " + MessageLoader.getMessage("queryPosInfo") + position);
        }

        if (outputSQL.contains("~#~")) {
            // The split only fires on a ~#~ that is followed by digits and whitespace to the end,
            // so "select 1~#~3" becomes "select 1"; without such a tail, the string comes back
            // whole.
            outputSQL = outputSQL.split("~#~(?=\\s*\\d+\\s*$)")[0];
        }
        return outputSQL;
    }
}
