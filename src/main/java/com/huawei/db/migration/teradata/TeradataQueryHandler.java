/*
 * Converts Teradata SQL statements one at a time and returns one result per input, in input order.
 * Each statement is canonicalized, may carry a "~#~" position suffix, and is screened for
 * unsupported functions and, outside bulk mode, pre-validated. A statement that passes is
 * pre-processed, has its block comments masked, goes through TeradataPatternHandler.doSplit, has
 * its comments restored and is post-replaced. If QUALIFY is still present after conversion, the
 * unconverted statement is used instead. When the dsqlSupport feature is on, DML that targets DSQL
 * views is rewritten to base tables using the maps held by TeradataMigrationService.
 */
package com.huawei.db.migration.teradata;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.services.TeradataMigrationService;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TeradataQueryHandler {

    /** Logger Initialization */

    private static final Logger TERADATA_LOGGER = LogManager
            .getLogger(TeradataQueryHandler.class);
    /** Pattern for DML update and delete from statements with a where clause */
    private static final Pattern UPD_OR_DEL = Pattern
            .compile("(?i)(?<!\\w)(update|delete\\s+from)\\s+(\\w+(?:\\.\\w+)?)(.*?)where(.*?);");

    /**
     * Converts each input query, falling back to the original query when it is
     * unsupported or fails post validation.
     */
    public List<String> doMigProcess(final List<String> inputList,
            final String fileName, final List<?> patterns,
            final List<?> splitterPatterns) throws MigrationServiceException {
        TeradataPatternHandler objPatternHandler = new TeradataPatternHandler();
        List<String> outputList = new ArrayList<String>(10);
        objPatternHandler.setFileName(fileName);
        // Counts statements, but a parsed "~#~" suffix overwrites it, and later statements keep
        // counting up from that value.
        int position = 0;
        for (String inputSQL : inputList) {
            position++;
            inputSQL = QueryConversionUtility.canonicalizeString(inputSQL);
            // The suffix is used only when text follows the marker; a trailing "~#~" with nothing
            // after it is left in the query.
            if (inputSQL.contains("~#~")) {
                String[] inputQry = inputSQL.split("~#~");
                if (inputQry.length > 1) {
                    inputSQL = inputQry[0];
                    position = execTryCatch(inputQry);
                }
            }
            String output = inputSQL;
            String forInput = QueryConversionUtility.doRemoveExtraSpace(inputSQL);
            boolean isProperInput = true;
            // The statement is treated as supported only when the returned string equals forInput.
            String unSupportedQryCheck = supportedValidator(forInput);

            // In bulk mode pre-validation is skipped and isProperInput stays true.
            if (!TeradataBulkHandler.isBulkHandlerFlag()) {
                isProperInput = QueryConversionUtility.preQueryValidator(inputSQL);
            }
            if (unSupportedQryCheck.equals(forInput) && isProperInput) {
                // Filled by getOutQry with comment placeholders and their original text, and
                // restored after splitting so that pattern handling never sees comment text.
                Map<String, String> commentMap = new HashMap<String, String>(10);

                forInput = getOutQry(commentMap, forInput);

                output = objPatternHandler.doSplit(forInput, patterns,
                        splitterPatterns, position);
                output = QueryConversionUtility.getRplFromMap(output, commentMap,
                        "(##COMMENT##\\d+#)");
                output = TeradataQueryKeywordReplacer.doPostQueryReplacement(output);
                // On failure the canonicalized input replaces the converted text, and the file
                // name and query position are logged.
                if (!postQueryValidator(output)) {
                    output = inputSQL;
                    TERADATA_LOGGER.error(
                            "DSC_ERR_004_041" + MessageLoader.getMessage("postValidationInfo"),
                            fileName, " ",MessageLoader.getMessage("queryPosInfo"),position);
                }
            }
            // Every input adds exactly one entry, whether it was converted or not, so output
            // indexes match input indexes.
            outputList.add(output);
            ProgressUtil.printProgress();

        }

        return outputList;
    }

    /**
     * Pre-processes the query, rewrites DSQL view DML if enabled and masks
     * block comments into the given map.
     */
    private String getOutQry(Map<String, String> commentMap, String forInput) {
        // Keyword pre-changes run first, then the DSQL view rewrite, then comment masking, and
        // keyword pre-replacement comes last.
        forInput = preQueryProcess(forInput);
        if (FeatureLoaderExtended.getBooleanProperty("dsqlSupport")) {
            Map<String, String> partTable = TeradataMigrationService.getDSQLScriptFilePath();
            Map<String, String> viewTable = TeradataMigrationService.getCreateTypeMap();
            forInput = viewForDML(forInput, partTable, viewTable);

        }
        forInput = QueryConversionUtility.getSingleOrDoubleQuoteMap(forInput,
                commentMap, "/*", "\\/\\*.*?\\*\\/", "##COMMENT##");

        forInput = TeradataQueryKeywordReplacer.doPreQueryReplacement(forInput);
        return forInput;
    }

    /**
     * Parses the query position that follows the ~#~ marker.
     */
    private int execTryCatch(String[] inputQry) {
        // For example, "select 1;~#~12" yields 12, while a non-numeric suffix such as "~#~x"
        // throws MigrationServiceException, which ends the whole doMigProcess run.
        int postion = 0;
        try {
            postion = Integer.parseInt(inputQry[1].trim());
        } catch (NumberFormatException e) {
            TERADATA_LOGGER.error(ErrorLoggerUtility.getExceptionDetails(e)
                    + " Error while converting from string to int for value= "
                    + inputQry[1].trim());
            throw new MigrationServiceException("[DSC_ERR_004_018] "
                    + MessageLoader.getMessage("DSC_ERR_004_018"));
        }
        return postion;
    }

    /**
     * Rewrites DML statements that target DSQL views to their base tables.
     */
    public static String viewForDML(final String input,
            Map<String, String> partTable, Map<String, String> viewTable) {
        // ${name} targets are resolved first so that the view-map lookups in the two later steps
        // can match plain names; each step rewrites only the first statement it matches.
        String forInput = input;
        forInput = getEnvVar(forInput, partTable);
        forInput = getDMLInsert(forInput, viewTable);
        forInput = getDMLUpdAndDel(forInput, viewTable);

        return forInput;

    }

    /**
     * Replaces the view in an update or delete statement with its base table
     * and appends the view's where condition.
     */
    public static String getDMLUpdAndDel(final String input,
            Map<String, String> viewTable) {
        String forInput = input;
        // viewTable keys are the view name plus "__TABLE__DSQL__" for the base table and the view
        // name plus "_WHERE" for the view filter, compared ignoring case.
        Matcher updOrDelMatch = UPD_OR_DEL.matcher(forInput);
        String schemaName = "";
        String beforeWhere = "";
        int startIdx = 0;
        int endIdx = 0;

        // Only the first match is rewritten. With no base-table entry the target name is kept, but
        // the WHERE keyword is still rebuilt and any view filter is still appended.
        if (updOrDelMatch.find()) {
            startIdx = updOrDelMatch.start();
            endIdx = updOrDelMatch.end();
            schemaName = updOrDelMatch.group(2);
            beforeWhere = updOrDelMatch.group(3);

            String whereClause = "";
            String tableName = "";
            for (Map.Entry<String, String> entry : viewTable.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(
                        schemaName + "__TABLE__DSQL__")) {
                    tableName = entry.getValue();
                }
                if (entry.getKey()
                        .equalsIgnoreCase(schemaName + "_WHERE")) {
                    whereClause = entry.getValue();
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append(forInput.substring(0, startIdx));
            sb.append(updOrDelMatch.group(1)).append(" ");
            if (tableName.isEmpty()) {
                sb.append(schemaName);
            } else {
                sb.append(tableName);
            }
            String whereClass = updOrDelMatch.group(4);
            // E.g. "update v SET a=1 where id=2;" with V__TABLE__DSQL__=T and V_WHERE=f='Y' gives
            // "update T  SET a=1 WHERE  (id=2) AND (f='Y');".
            sb.append(" ").append(beforeWhere).append("WHERE")
                    .append(" ").append(whereClause.isEmpty() ? whereClass : "(" + whereClass + ")");
            if (!whereClause.isEmpty()) {
                sb.append(" AND (").append(whereClause).append(")");
            }
            // Adds back the semicolon the match consumed, then the rest of the input after the
            // match.
            sb.append(";").append(forInput.substring(endIdx));
            forInput = sb.toString();
        }
        return forInput;

    }

    /**
     * Replaces a ${name} schema variable in a DML target with its plain name
     * when the name is known.
     */
    public static String getEnvVar(final String input,
            Map<String, String> partTable) {

        String forInput = input;
        // Group 1 is the whole ${ name } text and group 2 is the bare name.
        Pattern schName = Pattern
                .compile("(?i)(?<!\\w)(?:(?:insert\\s+into)|update|(?:delete\\s+from))\\s+(\\$\\{\\s*"
                        + "(\\w+)\\s*\\})");
        Matcher schNameMatch = schName.matcher(forInput);
        String schema = "";
        if (schNameMatch.find()) {
            schema = schNameMatch.group(2);
            // The replacement happens only when partTable has the name as a key, ignoring case,
            // and String.replace substitutes every occurrence of that ${...} text in the
            // statement, not only the DML target.
            for (Map.Entry<String, String> entry : partTable.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(schema)) {

                    forInput = forInput.replace(schNameMatch.group(1),
                            schema);
                }
            }
        }
        return forInput;
    }

    /**
     * Rewrites an insert into a view as an insert into its base table that
     * selects from the inserted values.
     */
    public static String getDMLInsert(final String input,
            Map<String, String> viewTable) {
        String forInput = input;
        // Group 1 is the target, group 2 the first parenthesized column list (lazy, so it ends at
        // the first ')'), and group 3 runs from the VALUES keyword to the first semicolon.
        Pattern insInto = Pattern
                .compile("(?i)(?<!\\w)insert\\s+into\\s+(\\w+(?:\\.\\w+)?)\\s*"
                        + "(\\(.*?\\)).*?((?<!\\w)values(?!\\w).*?);");
        Matcher insIntoMatch = insInto.matcher(forInput);
        String schemaName = "";
        String colName = "";
        int startIdx = 0;
        int endIdx = 0;
        if (insIntoMatch.find()) {
            startIdx = insIntoMatch.start();
            endIdx = insIntoMatch.end();
            schemaName = insIntoMatch.group(1);
            colName = insIntoMatch.group(2);
            String values = insIntoMatch.group(3);

            String tableName = "";
            String whereClause = "";
            for (Map.Entry<String, String> entry : viewTable.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(
                        schemaName + "__TABLE__DSQL__")) {
                    tableName = entry.getValue();
                }
                if (entry.getKey()
                        .equalsIgnoreCase(schemaName + "_WHERE")) {
                    whereClause = entry.getValue();
                }
            }
            StringBuffer sb = new StringBuffer();
            // Views without a base-table entry are left unchanged. For example, "insert into v
            // (a,b) values (1,2);" with V__TABLE__DSQL__=T gives "WITH ins_view (a,b) AS (values
            // (1,2)) INSERT INTO T (a,b) SELECT * FROM ins_view;", and " WHERE f='Y'" is added
            // before the semicolon when V_WHERE=f='Y'.
            if (!tableName.isEmpty()) {
                sb.append(forInput.substring(0, startIdx));
                sb.append("WITH ins_view ").append(colName).append(" AS (")
                        .append(values).append(")").append(" ")
                        .append("INSERT INTO ").append(tableName)
                        .append(" ").append(colName).append(" ")
                        .append("SELECT * FROM ins_view");
                if (!whereClause.isEmpty()) {
                    sb.append(" WHERE ").append(whereClause);
                }
                sb.append(";").append(forInput.substring(endIdx));

                forInput = sb.toString();
            }
        }
        return forInput;

    }

    /**
     * Keyword pre-changes apply only outside bulk mode; in bulk mode the input is returned as it
     * is.
     */
    private String preQueryProcess(final String input) {
        String inputSQL = input;
        if (!TeradataBulkHandler.isBulkHandlerFlag()) {
            inputSQL = TeradataQueryKeywordReplacer.doPreChangesOnInput(input);
        }

        return inputSQL;
    }

    /**
     * Returns false when a QUALIFY clause remains after conversion.
     */
    private boolean postQueryValidator(final String outputQuery) {
        boolean isValid = true;
        String input = outputQuery;
        // The lowercase check is a quick filter; the regex then needs QUALIFY to start a word and
        // be followed by whitespace, so a name like "xqualify" does not fail validation.
        if (QueryConversionUtility.toLower(input).contains("qualify")) {
            Pattern pattern = Pattern.compile("(?i)(?<!\\w)Qualify\\s+");
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Checks the query for functions that are not supported for conversion.
     */
    private String supportedValidator(final String inputQuery) {

        // NORMALIZE, LDIFF and RDIFF match only when followed by whitespace, the other functions
        // only before an opening parenthesis, and RANDOM only when its first argument starts with
        // a word character.
        String output = QueryConversionUtility.isExcludePatternFound(inputQuery,
                "(?<!\\w)(NORMALIZE\\s|KURTOSIS\\s*\\(|SKEW\\s*\\(|MAVG\\s*\\(|"
                + "QUANTILE\\s*\\("
                + "|MLINREG\\s*\\(|PERCENT_RANK\\s*\\("
                + "|CUME_DIST\\s*\\(|LDIFF\\s|RDIFF\\s|RANDOM\\s*\\(\\s*\\w)"); //NOSONAR

        return output;
    }
}
