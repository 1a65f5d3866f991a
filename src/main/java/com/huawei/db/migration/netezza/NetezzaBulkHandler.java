/*
 * Converts plain Netezza statements in bulk. doBulkProcess loads the pattern sets once per call
 * and collapses extra spaces in each statement. A statement that passes both validators is
 * classified against the bulk split patterns, dispatched to the query or schema service, and given
 * the common changes. The dashed-literal cleanup runs on every statement, while a RuntimeException
 * keeps the original text and records the failure. The migrationType field carries over from one
 * statement to the next, because findMigrationType receives the previous value.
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
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetezzaBulkHandler {

    private static final Logger logger = LogManager.getLogger(NetezzaBulkHandler.class);

    private String migrationType = null;
    private List<IQueryPatternsBO> queryPatterns = null;

    @SuppressWarnings("unchecked")
    public List<String> doBulkProcess(List<String> inputList, String fileName, List<?> bulkPatterns)
            throws InterruptedException {
        GenericJSONParser objJSONParser = new GenericJSONParser();
        queryPatterns = (List<IQueryPatternsBO>) objJSONParser.getJSONObject("netezza-query");
        List<IQuerySplitterPatternsBO> querySplitterPatterns = (List<IQuerySplitterPatternsBO>) objJSONParser
                .getJSONObject("netezza-query-splitter");
        List<IQueryPatternsBO> schemaPatterns = (List<IQueryPatternsBO>) objJSONParser.getJSONObject("netezza-schema");
        List<IBulkSplitPatternsBO> bulkSplitPatterns = (List<IBulkSplitPatternsBO>) bulkPatterns;
        int position = 0;
        String output = null;
        List<String> outputList = new ArrayList<>(inputList.size());

        for (String input : inputList) {
            // The position is 1-based and is incremented before the try block, so log messages for
            // failures report the same number.
            position++;
            try {
                output = QueryConversionUtility.doRemoveExtraSpace(input);
                String unSupportedCheck = QueryConversionUtility.supportedValidator(output);
                // A statement is converted only if the pre-query check passes and the supported
                // check returns the text unchanged; otherwise only space and dash cleanup apply.
                if (QueryConversionUtility.preQueryValidator(output) && unSupportedCheck.equals(output)) {
                    migrationType = QueryUtilityExt.findMigrationType(bulkSplitPatterns, migrationType, output);
                    output = doCallMigrationTypeService(output, fileName, querySplitterPatterns, schemaPatterns, position);
                    output = NetezzaPreQueryChanges.doAddCommonChangesForBothBulkAndBlogic(output);
                }
                output = output.replaceAll("\\'(\\w+)\\s*-\\s*(\\w+)\\s*-\\s*(\\w+)\\'", "'$1-$2-$3'");
            } catch (RuntimeException msg) {
                QueryUtilityExt.handleInterruptedException(fileName, msg);
                // The original input is kept, without space normalisation.
                output = input;
                logger.error(ErrorLoggerUtility.getExceptionDetails(msg) + " " + msg.getMessage());
                handleRunTimeException(fileName, outputList, position);
            }
            // Exactly one entry is added per input, so the output list lines up with the input
            // list.
            outputList.add(output);
            ProgressUtil.printProgress();
        }
        return outputList;
    }

    private String doCallMigrationTypeService(String inputSql, String fileName,
            List<IQuerySplitterPatternsBO> querySplitterPatterns, List<IQueryPatternsBO> schemaPatterns, int position)
                    throws MigrationServiceException {
        String output = inputSql;
        IMigrationTaskService objTaskService = null;
        Map<String, String> queryMap = null;
        String input = null;
        int queryCount = 0;
        StringBuffer inputQuery = new StringBuffer(inputSql);
        inputQuery.append("~#~").append(position);
        // Unlike the procedure handler, an unrecognised type falls through without an exception
        // and returns the input with its marker stripped.
        switch (migrationType) {
        case "Query":
            objTaskService = new NetezzaQueryMigrationService();
            output = objTaskService.handleMigrationTask(inputQuery.toString(), fileName, queryPatterns, querySplitterPatterns);
            break;
        case "Schema":
            objTaskService = new NetezzaSchemaMigrationService();
            output = objTaskService.handleMigrationTask(inputQuery.toString(), fileName, schemaPatterns, querySplitterPatterns);
            break;
        case "Schema with Query":
            queryMap = new LinkedHashMap<>(10);
            input = QueryConversionUtility.doGetSchemaQueries(inputQuery.toString(), queryMap, queryCount);

            objTaskService = new NetezzaSchemaMigrationService();
            output = objTaskService.handleMigrationTask(input, fileName, schemaPatterns, querySplitterPatterns);

            queryMap = QueryConversionUtility.doMigrateSchemaQueries(fileName, queryPatterns, querySplitterPatterns, queryMap,
                    new NetezzaQueryMigrationService());

            output = QueryConversionUtility.doReplaceFunctionVariables(output, queryMap, "##QUERY##");
            break;
        default:
            break;
        }
        // Canonicalisation runs on every result, including the default case.
        output = QueryConversionUtility.canonicalizeString(output);
        if (output.contains("~#~")) {
            // Only a trailing ~#~ followed by digits is split off, for example "select 1~#~4"
            // becomes "select 1".
            output = output.split("~#~(?=\\s*\\d+\\s*$)")[0];
        }
        return output;
    }

    /**
     * Updates the failed-file and failed-query counters and logs the 1-based position.
     */
    private void handleRunTimeException(String fileName, List<String> outputList, int position) {
        ErrorLoggerUtility.failedFileCnt(fileName);
        ErrorLoggerUtility.failedQryCnt();
        logger.error("[DSC_ERR_004_039]" + " " + MessageLoader.getMessage("DSC_ERR_004_039") + " " + fileName + " "
                + MessageLoader.getMessage("queryPosInfo") + position);
    }
}
