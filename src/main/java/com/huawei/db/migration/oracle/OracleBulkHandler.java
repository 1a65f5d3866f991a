package com.huawei.db.migration.oracle;

import com.huawei.db.migration.database.bo.IBulkSplitPatternsBO;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.parser.GenericJSONParser;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts a list of Oracle statements one at a time. The fields createType, partitionInTableList
 * and migrationType carry state from one statement to the next within a doBulkProcess call, so a
 * later statement can depend on what an earlier one recorded. Each call rebuilds these lists at
 * the start.
 */
public class OracleBulkHandler {
    /**
     * Static, so every instance and thread shares it. doBulkProcess sets it to true, and nothing
     * here sets it back.
     */
    private static boolean bulkHandlerFlag = false;
    private static final Logger logger = LogManager.getLogger(OracleBulkHandler.class);

    /**
     * Group 1 is the whole statement from CREATE up to the last ";". Group 3 is the synonym name
     * and group 4 is the target. For "CREATE PUBLIC SYNONYM emp_syn FOR s.emp;" group 3 is
     * "emp_syn" and group 4 is "s.emp".
     */
    private static final Pattern CREATE_SYNONYM_PAT =
            Pattern.compile("(?i)(create.*(synonym)\\s+(.*)\\s+for\\s+(.*);)");
    private List<String> partitionInTableList = null;
    private Map<String, String> createType = null;
    private List<IQueryPatternsBO> queryPatterns = null;
    private List<IQuerySplitterPatternsBO> querySplitterPatterns = null;
    private List<IQueryPatternsBO> schemaPatterns = null;
    private List<IBulkSplitPatternsBO> bulkSplitPatterns = null;
    private String migrationType = null;
    // Pattern to find the table name in the create table query
    private Pattern patternTable = Pattern.compile("(?i)(?<!\\w)CREATE(?!\\w)"
            + ".*?(?<!\\w)TABLE(?!\\w).*?(\\w*\\.?\\w+).*?;");
    /**
     * Group 1 is the table, group 2 the PRIMARY KEY or UNIQUE clause with its column list, and
     * group 3 an optional USING INDEX clause with its tablespace. For "ALTER TABLE s.t ADD PRIMARY
     * KEY (id) USING INDEX" the groups are "s.t", "PRIMARY KEY (id)" and "USING INDEX".
     */
    private Pattern patternAlter = Pattern
            .compile("(?i).*alter.*(?<!\\w)table\\s+(\\w*\\.?\\w+)(?:(?!add).)*?(?:(?<!\\w)"
                    + "add(?!\\w))?\\s*\\(?((?:(?!add).)*?(?:(?<!\\w)primary\\s+key(?!\\w)"
                    + "|(?<!\\w)unique(?!\\w))\\s*\\(.*?\\))\\s*((?<!\\w)using\\s+index"
                    + "(?:\\s+tablespace\\s+\\w+\\s+)?)?");

    /**
     * <p>
     * This method is used to set the bulk handler flag
     * </p>
     *
     * @param bulkHandlerFlag
     *            the bulkHandlerFlag to set
     */
    public static void setBulkHandlerFlag(boolean bulkHandlerFlag) {
        OracleBulkHandler.bulkHandlerFlag = bulkHandlerFlag;
    }

    /**
     * <p>
     * This method is used to get the bulk handler flag status
     * </p>
     *
     * @return boolean true - It is a bulk migration operation false- It is a single
     *         query operation
     */
    public static boolean isBulkHandlerFlag() {
        return bulkHandlerFlag;
    }

    /**
     * <p>
     * This method is used to process each query of the bulk input and perform
     * specific migration task based on migration type.
     * </p>
     *
     * @param inputList
     *            - List<String> - It contains the list of stored queries or complete
     *            input file data details
     * @param fileName
     *            - String - INPUT FILE path
     * @param bulkPatterns
     *            - List<?> - It holds the bulk split patterns from JSON file
     * @return The migrated data of list of strings
     * @throws MigrationServiceException
     *             While doing migration any error occur
     * @throws InterruptedException
     *             - If any Interrupted Exception will occur
     */
    public List<String> doBulkProcess(List<String> inputList, String fileName, List<?> bulkPatterns)
            throws MigrationServiceException, InterruptedException {
        // Reloads all pattern lists and, outside Gauss100, starts empty type and partition
        // records, so nothing recorded by an earlier call carries into this one.
        initializeJsonParser(bulkPatterns);
        // Create list object
        List<String> outputList = new ArrayList<>(inputList.size());
        // One-based number of the current statement, used as its position in logs and in the "~#~"
        // marker. It is counted before the empty check, so it stays aligned with inputList even
        // when statements are skipped. In the Gauss100 branch it is never incremented.
        int input = 0;
        for (String inputSql : inputList) {
            String inputSQL = inputSql;
            try {
                // It will be true, when migrating the bulk queries
                setBulkHandlerFlag(true);
                // Check the DB type is GAUSS - 100
                if (QueryConversionUtility.isGaus100()) {
                    // Call the pre- migrate method
                    inputSQL = Gauss100Preprocessor.doMigrateForGaussHundred(inputSql);
                } else {
                    // Replace the input string
                    inputSql = replaceInput(inputSql);
                    input++;
                    // A statement that is empty after trimming and slash removal is dropped.
                    // Nothing is added to outputList and no progress is printed, so the output can
                    // be shorter than the input. A lone "/" ends up here.
                    if (inputSql.isEmpty()) {
                        continue;
                    }
                    // Keep the trimmed input as the default output
                    inputSQL = inputSql;
                    // Handle space and colon issue
                    inputSql = handleSpaceAndColon(inputSql);
                    // Runs before the validators, so names that qualify are already unquoted when
                    // the query is checked and migrated.
                    inputSql = updatePkgName(inputSql);
                    // A query is migrated only if it passes preQueryValidator and
                    // supportedValidator returns it unchanged. Otherwise the output is the trimmed
                    // text kept above. replaceInput reset migrationType to empty, so
                    // findMigrationType starts afresh for each query. doMigrateBulk receives the
                    // raw inputList so it can look ahead at later statements.
                    String unSupportedCheck = QueryConversionUtility.supportedValidator(inputSql);
                    // Check whether inputquery is support or not
                    if (QueryConversionUtility.preQueryValidator(inputSql)
                            && unSupportedCheck.equals(inputSql)) {
                        // Find the migration type using JSON file
                        migrationType = QueryUtilityExt.findMigrationType(bulkSplitPatterns,
                                migrationType, inputSql);
                        // Call doMigrateBulk method with appropriate params
                        inputSQL = doMigrateBulk(inputList, fileName, input, patternAlter, inputSql);
                        // Check the migration type is for schema
                        if (QueryConversionUtility.containsCheck(migrationType, "schema")) {
                            // The schema steps work on the result of doMigrateBulk, after the type
                            // service and post-processing have run.
                            inputSQL = migrateSchema(fileName, input, inputSQL, migrationType,
                                    patternAlter);
                        }
                        // call the method doReplacePromptKeywordToEcho
                        inputSQL = OracleQueryKeywordReplacer
                                .doReplacePromptKeywordToEcho(inputSQL);
                    }
                }
            } catch (MigrationServiceException msg) {
                // If any encounters MigrationServiceException in the above block of
                // code it will be handle here.
                QueryUtilityExt.handleInterruptedException(fileName, msg);
                logger.error(ErrorLoggerUtility.getExceptionDetails(msg) + " " + msg.getMessage());
                // inputSQL holds whatever was last assigned before the failure: the original, the
                // trimmed text or a partly migrated result. That value is still added to
                // outputList below.
                handleRunTimeException(fileName, outputList, input, inputSQL);
            }
            // Add the inputSQL into outputList string
            outputList.add(inputSQL);
            // Print the progress of migration queries completion
            ProgressUtil.printProgress();
        }
        return outputList;
    }

    /**
     * <p>
     * Initialize the JsonParser Objects
     * </p>
     *
     * @param bulkPatterns
     *            the value of bulkPatterns
     */
    private void initializeJsonParser(List<?> bulkPatterns) {
        GenericJSONParser objJSONParser = new GenericJSONParser();
        // The casts are unchecked, so a wrong element type only shows up where an element is used.
        queryPatterns =
                (List<IQueryPatternsBO>) objJSONParser.getJSONObject("oracle-query");
        querySplitterPatterns = (List<IQuerySplitterPatternsBO>) objJSONParser
                .getJSONObject("oracle-query-splitter");
        schemaPatterns =
                (List<IQueryPatternsBO>) objJSONParser.getJSONObject("oracle-schema");
        bulkSplitPatterns = (List<IBulkSplitPatternsBO>) bulkPatterns;
        // Under Gauss100 these stay null. Only the non-Gauss path reads them.
        if (!QueryConversionUtility.isGaus100()) {
            createType = new LinkedHashMap<>(10);
            partitionInTableList = new ArrayList<>(10);
        }
    }

    /**
     * <p>
     * created to perform migrationBulk operation. This method will call the
     * doPreBulkChanges, doCheckConsWithPartition, doCallMigrationTypeService and
     * doPostBulkChanges methods.
     * </p>
     *
     * @param inputList
     *            - List<String> - List of stored query details or input file
     *            details
     * @param fileName
     *            - String - Input file path
     * @param position
     *            - int - The query number
     * @param patternAlter
     *            - Pattern - checks the alter table
     * @param inputQuery
     *            - The input query for migration purpose
     *
     * @return The output query for specific migration
     */
    public String doMigrateBulk(List<String> inputList, String fileName, int position,
            Pattern patternAlter, String inputQuery) {
        // Order matters. The partition check sees the pre-processed text, and the type service
        // works on that same text. Post-processing gets the service output with the "~#~" marker
        // already cut off.
        String output;
        // Call doPreBulkChanges method
        output = OraclePreQueryProcessing.doPreBulkChanges(inputQuery);
        // Call the method doCheckConsWithPartition
        doCheckConsWithPartition(inputList, position, output, patternTable, patternAlter);
        // Call looper method - doCallMigrationTypeService
        output = doCallMigrationTypeService(migrationType, output, fileName, queryPatterns,
                position);
        // Call the method doPostBulkChanges()
        output = OraclePostProcessing.doPostBulkChanges(output);
        return output;
    }

    /**
     * <p>
     * This looper method which is used to call the doHandleConstraintName,
     * doPrimaryKeyConstraint and doModOutput methods.
     * </p>
     *
     * @param fileName
     *            - String Input file Path
     * @param position
     *            - Integer - used to hold the query no
     * @param output
     *            - String - Input Query
     * @param migrationType
     *            - String - used for migration purpose
     * @param patternAlter
     *            - Pattern- patterned for alter query
     *
     * @return String after schema migration
     */
    public String migrateSchema(String fileName, int position, String output,
            String migrationType, Pattern patternAlter) {
        // Call the method doHandleConstraintName
        output = doHandleConstraintName(output);
        // Call the method doPrimaryKeyConstraint
        output = doPrimaryKeyConstraint(position, output, patternAlter);
        // Call the method doModOutput
        output = doModOutput(output, migrationType, fileName);
        return output;
    }

    /**
     * <p>
     * This method has been created to rename a constraint that has the same name
     * as the table by appending _MIG.
     * </p>
     *
     * @param input
     *            - String - Input query
     * @return String after renaming the constraint
     */
    private String doHandleConstraintName(String input) {
        // For "CREATE TABLE s.emp (... CONSTRAINT emp PRIMARY KEY (id));" group 4 is "emp", and
        // the clause becomes "CONSTRAINT emp_MIG". For index queries the name after ON is used.
        String output = input;
        String rplStr;
        // Get the table name of create, alter sequence and index
        String patDrp = "(?i).*(?:create|alter)\\s+(?:TABLE|SEQUENCE|INDEX)\\s+((?:\\\"?\\w+\\\""
                + "?\\s+ON\\s+)?((\\w*|\\\"\\w*\\\")\\.)?(\\w+|\\\"[\\w\\W\\s]+?\\\")).*";
        String tableName = QueryConversionUtility.finderGroup(output, patDrp, 4);
        if (tableName != null) {
            rplStr = "CONSTRAINT " + tableName + "_MIG";
            // replace the constraint named after the table with table name and _MIG
            output = QueryConversionUtility.replaceAll(output,
                    "(?i)CONSTRAINT\\s+" + QueryConversionUtility.santizePattern(tableName) + "(?!\\w)",
                    rplStr);
        }
        return output;
    }

    /**
     * <p>
     * This method is used to find the alter query with primary key and unique for table
     * and process the Partition find
     * </p>
     *
     * @param outputQry
     *            - List<String> - used to hold the stored queries
     * @param position
     *            - Integer - used to hold the query no
     * @param output
     *            - String - Input Query
     * @param patternTable
     *            - Pattern - Used to find the create query
     * @param patternAlter
     *            - Pattern - Used to find the alter query
     */
    private void doCheckConsWithPartition(List<String> outputQry, int position, String output,
            Pattern patternTable, Pattern patternAlter) {
        // Registers a list, hash or range partitioned table when its create query is followed,
        // anywhere later in the list, by an ALTER that matches patternAlter. Only statements after
        // the current one are examined.
        Matcher matcherTable = null;
        // check output query is create or not
        if (QueryConversionUtility.isExactMatch(output, "CREATE")) {
            // output create pattern find
            matcherTable = patternTable.matcher(output);
            // Group 1 is the first name after TABLE, with its schema if given. For "CREATE TABLE
            // s.t (id NUMBER) PARTITION BY RANGE (id) ...;" it is "s.t".
            if (matcherTable.find()) {
                // position is one-based, so pos starts at the one-based number of the next
                // statement and get(pos - 1) reads it. With position 3 the scan starts at
                // inputList.get(3). These later statements are raw, not trimmed or pre-processed.
                int pos = position + 1;
                // find the Partition by LIST/HASH/RANGE pattern
                if (output.matches(
                        "(?i).*(?<!\\w)PARTITION\\s+BY\\s+(?:LIST|HASH|RANGE)(?!\\w).*")) {
                    while (pos <= outputQry.size()) {
                        // get the alter query
                        String outputQury = outputQry.get(pos - 1);
                        Matcher matcherAlter = patternAlter.matcher(outputQury);
                        if (QueryConversionUtility.isExactMatch(outputQury, "alter")) {
                            if (matcherAlter.find()) {
                                // The table is registered as written in the create query, and the
                                // scan stops at the first match.
                                OracleMigrationService
                                        .addConstraintWithPartition(matcherTable.group(1));
                                break;
                            }
                        }
                        pos++;
                    }
                }
            }
        }
    }

    /**
     * <p>
     * This method is used to remove comments and appending semicolon
     * </p>
     *
     * @param input
     *            - String - input query
     * @return Updated query space and semicolon modified
     */
    private String handleSpaceAndColon(String input) {
        // The table, index, type and synonym patterns used later need a closing ";". One is added
        // when the text without the #S#...#E# markers is non-empty and lacks it. The ";" goes
        // after the original text, markers included.
        String inputQry = input;
        // Removing comments
        String tempInput = inputQry.replaceAll("(?i)#S#\\d+##?E#", "").trim();
        // If input query doesn't end with ; then append ;
        if (!tempInput.endsWith(";") && !tempInput.isEmpty()) {
            inputQry = inputQry + ";";
        }
        // Remove the extra spaces
        inputQry = QueryConversionUtility.doRemoveExtraSpace(inputQry);
        return inputQry;
    }

    /**
     * <p>
     * Replaces the input with updated input
     * </p>
     *
     * @param input
     *            - String - Input Query
     * @return Modified Query
     */
    private String replaceInput(String input) {
        String inputQry = input;
        // Remove the EDITIONABLE keyword
        if (QueryConversionUtility.containsCheck(inputQry, "EDITIONABLE")) {
            // Only the first standalone EDITIONABLE is removed. The lookarounds keep
            // NONEDITIONABLE intact.
            inputQry = inputQry.replaceFirst("(?i)(?<!\\w)EDITIONABLE(?!\\w)", "");
        }
        // For trailing and leading space
        inputQry = inputQry.trim();
        // Remove the leading and trailing slash
        if (inputQry.startsWith("/") && inputQry.length() > 1) {
            // One slash at each end is removed. A lone "/" survives this check but not the next
            // one, leaving an empty string.
            inputQry = inputQry.substring(1);
        }
        if (inputQry.endsWith("/")) {
            inputQry = inputQry.substring(0, inputQry.length() - 1);
        }
        // Resets the per-query migration type as a side effect, so this must run before
        // findMigrationType for every query.
        migrationType = "";
        return inputQry;
    }

    /**
     * Handles partitioned indexes, comments LOCAL of indexes on tables with
     * partition constraints and migrates create type queries.
     */
    private String doModOutput(String outQry, String migrationType, String fileName) {
        Pattern pattern;
        Matcher matcher;
        String output = outQry;
        // Check the migration type is schema
        if (migrationType.equalsIgnoreCase("schema")) {
            // An exact match ignoring case, so "Schema with Query" skips this step.
            output = doPartitionInIndex(output);
        }
        // Check whether input query is index query
        if (QueryConversionUtility.isExactMatch(output, "index")) {
            // Find the table of a local index
            pattern = Pattern.compile("(?i)(?<!\\w)CREATE(?!\\w).*?(?<!\\w)INDEX(?!\\w).*?\\w+.*"
                    + "?(?<!\\w)on\\s+(\\w*\\.?\\w+).*?(?<!\\w)LOCAL(?!\\w).*?;");
            matcher = pattern.matcher(output);
            if (matcher.find()) {
                // LOCAL is commented out only under two conditions. First, the table after ON must
                // have been registered by doCheckConsWithPartition, so its create table must come
                // earlier in the same input. Second, uniqueConsForPartitonedTable must be
                // comment_partition.
                if (QueryConversionUtility.containsCheckCollec(
                        OracleMigrationService.getConstraintWithPartition(), matcher.group(1))
                        && FeatureLoader.getStringProperty("uniqueConsForPartitonedTable")
                                .equalsIgnoreCase("comment_partition")) {
                    // Replace the LOCAL with /*LOCAL*/
                    output = output.replaceFirst("(?i)(?<!\\w)LOCAL(?!\\w)", "/*LOCAL*/");
                }
            }
        }
        // Call the method doCreateType
        output = doCreateType(output, fileName);
        return output;
    }

    // Removes the quotes of a quoted object name in create/alter table, sequence or index queries
    private String updatePkgName(String input) {
        String inputQry = input;
        String patDrp = "(?i).*(?:create|alter)\\s+(?:TABLE|SEQUENCE|INDEX)\\s+((?:\\\"?\\w+\\\""
                + "?\\s+ON\\s+)?((\\w*|\\\"\\w*\\\")\\.)?(\\w+|\\\"[\\w\\W\\s]+?\\\")).*";
        Pattern packageFinder = Pattern.compile(patDrp);
        Matcher packageMatcher = packageFinder.matcher(inputQry);
        if (packageMatcher.find()) {
            String packageName = packageMatcher.group(1);
            String tableName = packageMatcher.group(4);
            String packageNameWithoutQuote;
            String schemaName;
            // Quotes are dropped only when the quoted name has no space, starts with a letter, and
            // GaussSupForIndexname is off. All quotes in group 1 go, schema and index name
            // included, so "S"."EMP" becomes S.EMP. String.replace changes every occurrence of
            // that text in the query.
            if (tableName.contains("\"") && !QueryConversionUtility.containsCheck(tableName.trim(), " ")
                    && tableName.matches("^\"[a-zA-Z].*") && tableName.matches("\"[a-zA-z0-9#$]+\"")
                    && !FeatureLoaderExtended.getBooleanProperty("GaussSupForIndexname")) {
                packageNameWithoutQuote = packageName.replaceAll("\"", "");
                inputQry = inputQry.replace(packageName, packageNameWithoutQuote);
                packageName = packageNameWithoutQuote;
            }
            if (FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {
                if (packageName.contains(".")) {
                    // get schema name from packageName X.XYZ will be X.
                    schemaName = packageName.substring(0, packageName.indexOf('.') + 1);
                    schemaName = schemaName.replace(".", "\\.");
                }
            }
        }
        return inputQry;
    }

    /**
     * Logs the failed query and updates the failure counts.
     *
     * @param fileName
     *            - Input file path
     * @param outputQry
     *            - output queries
     * @param position
     *            - current query number
     * @param output
     *            - input query for migration
     *
     */
    private void handleRunTimeException(String fileName, List<String> outputQry, int position,
            String output) {
        // Count the failed file and query
        ErrorLoggerUtility.failedFileCnt(fileName);
        // Counts one failed query and its file, then logs the one-based position.
        ErrorLoggerUtility.failedQryCnt();
        // Error Exception logger to log the details
        logger.error("[DSC_ERR_004_039] " + MessageLoader.getMessage("DSC_ERR_004_039") + " "
                + fileName + " " + MessageLoader.getMessage("queryPosInfo") + position);
    }

    /**
     * <p>
     * This method has been implemented in factory design pattern to handle the
     * migration tasks based on the Task
     * </p>
     *
     * @param inputSql
     *            - String - Input query for migration
     * @param fileName
     *            - String - Input file name
     * @param queryPatterns
     *            - Query Pattern
     * @param position
     *            - int - The query number
     * @param migtype
     *            - String - migration type comments/query/schema
     * @return Migrated query
     * @throws MigrationServiceException
     *             the Migration Service Exception
     */
    private String doCallMigrationTypeService(String migtype, String inputSql, String fileName,
            List<IQueryPatternsBO> queryPatterns, int position)
            throws MigrationServiceException {
        // The position is appended, as "~#~4" for position 4, so the services can read it.
        // getSplitOutput cuts it off again. In the default case the query passes through without
        // the marker.
        String output = inputSql;
        // Declare an Object for Migration Task Service interface
        IMigrationTaskService objTaskService = null;
        OracleSchemaMigrationService schemaService = null;
        Map<String, String> queryMap = null;
        String input = null;
        // Initialize the queryCount
        int queryCount = 0;
        // Append position value
        StringBuffer inputQuery = new StringBuffer(inputSql);
        inputQuery.append("~#~").append(position);
        // Based on the migration type perform the migration operation
        switch (migtype) {
            case "Query":
                // Call Factory Method of IMigrationTaskService
                objTaskService = new OracleQueryMigrationService();
                // Call migration service
                output = objTaskService.handleMigrationTask(inputQuery.toString(), fileName,
                        queryPatterns, querySplitterPatterns);
                break;
            case "Schema":
                output = migForSchema(fileName, querySplitterPatterns, schemaPatterns, inputQuery);
                break;
            // The schema part goes to the schema service, and the queries collected into queryMap
            // go to the query service. Their results are put back into the schema output at the
            // "##QUERY##" placeholders.
            case "Schema with Query":
                // Create an LinkedHashMap
                queryMap = new LinkedHashMap<>(10);
                // Find the schema queries from input string
                input = QueryConversionUtility.doGetSchemaQueries(inputQuery.toString(),
                        queryMap, queryCount);
                // Call Factory Method of IMigrationTaskService for schema service
                schemaService = new OracleSchemaMigrationService();
                // Passes the tables recorded by doCheckConsWithPartition to the schema service, as
                // migForSchema does.
                schemaService.setUniqueConsPartition(
                        OracleMigrationService.getConstraintWithPartition());
                output = schemaService.handleMigrationTask(input, fileName, schemaPatterns,
                        querySplitterPatterns);
                // Prepare the Query Map
                queryMap = QueryConversionUtility.doMigrateSchemaQueries(fileName, queryPatterns,
                        querySplitterPatterns, queryMap, new OracleQueryMigrationService());
                // Call the doReplaceFunctionVariables
                output = QueryConversionUtility.doReplaceFunctionVariables(output, queryMap,
                        "##QUERY##");
                break;
            case "Comments":
                // Comment statements are not migrated. Only values from the global temp map are
                // replaced, and the marker stays in the text.
                output = migForComments(inputQuery);
                break;
            default:
                // Do nothing
                break;
        }
        // Call the method getSplitOutput
        output = getSplitOutput(output);
        return output;
    }

    /**
     * Same as the schema part of "Schema with Query", but without extracting embedded queries.
     */
    private String migForSchema(String fileName, List<IQuerySplitterPatternsBO> querySplitterPatterns,
            List<IQueryPatternsBO> schemaPatterns, StringBuffer inputQuery) {
        String output;
        // Call Factory Method of IMigrationTaskService for schema service
        OracleSchemaMigrationService schemaService = new OracleSchemaMigrationService();
        schemaService.setUniqueConsPartition(
                OracleMigrationService.getConstraintWithPartition());
        // Call migration service
        output = schemaService.handleMigrationTask(inputQuery.toString(), fileName,
                schemaPatterns, querySplitterPatterns);
        return output;
    }

    private String migForComments(StringBuffer inputQuery) {
        String output;
        Map<String, String> globalMap = OracleMigrationService.getGlobalTempMap();
        output = inputQuery.toString();
        // Replace the values from the global temp map
        output = QueryConversionUtility.doRplFromMap(output, globalMap);
        return output;
    }

    /**
     * <p>
     * This method is used to return the output only upto query separator
     * </p>
     *
     * @param input
     *            - String - Input query
     * @return actual query
     */
    private String getSplitOutput(String input) {
        String output = input;
        // Call the method canonicalizeString
        output = QueryConversionUtility.canonicalizeString(output);
        // Split the query based on the separator
        if (output.contains("~#~")) {
            // Keeps only the text before the first "~#~", so "select 1;~#~4" gives "select 1;".
            // Anything after the marker is dropped as well.
            output = output.split("~#~(?=\\s*\\d+\\s*$)")[0];
        }
        return output;
    }

    /**
     * <p>
     * Unique constraint when we have multiple column in alter we need to column names
     * together
     * </p>
     *
     * @param position
     *            - the query position
     * @param output
     *            - used to hold the output query
     * @param patternAlter
     *            - used to find the alter query
     * @return Query String after doPrimaryKeyConstraint
     */
    private String doPrimaryKeyConstraint(int position, String output, Pattern patternAlter) {
        // Collects PRIMARY KEY and UNIQUE clauses per table in OracleMigrationService, keyed by
        // the table name passed through toLower. The set holds, in order, the key clause, the
        // index clause and "false".
        String outputQry = output;
        // Initialize an schemaTbleName
        String schemaTableNme = null;
        // Initialize an Matcher Object
        Matcher matcherTable = null;
        // Check input query is alter or not
        if (QueryConversionUtility.isExactMatch(outputQry, "alter")) {
            // Call  matcher method
            matcherTable = patternAlter.matcher(outputQry);
            // find the table name
            if (matcherTable.find()) {
                // get the table name at group 1
                schemaTableNme = QueryConversionUtility.toLower(matcherTable.group(1).trim());
                // get the primary key or unique clause at group 2
                String primaryKey = matcherTable.group(2);
                // get the using index clause at group 3
                String primaryKeyIndex = matcherTable.group(3);
                // If primary key index is null, store empty value
                if (primaryKeyIndex == null) {
                    primaryKeyIndex = "";
                }
                // Get the tableNme present in the map or not
                Set<String> primaryKeySet = OracleMigrationService
                        .getPrimaryKeyAlter(schemaTableNme);
                // If primary key alter not present
                if (primaryKeySet == null) {
                    // A later PRIMARY KEY clause for the same table is merged into the first two
                    // entries. "PRIMARY KEY (a)" followed by "PRIMARY KEY (b)" gives "PRIMARY KEY
                    // (a),PRIMARY KEY (b)", and empty earlier entries add no comma. A UNIQUE
                    // clause is added to the existing set without merging, and entries it already
                    // holds, such as "false", are not added twice.
                    primaryKeySet = new LinkedHashSet<>(2);
                } else if (!QueryConversionUtility.containsCheck(primaryKey, "unique")) {
                    // Get the list to merge the values
                    String[] primaryKeyArray = primaryKeySet.toArray(new String[0]);
                    // Merge with the earlier primary key and index clause
                    if (!primaryKeyArray[0].isEmpty()) {
                        primaryKey = primaryKeyArray[0] + "," + primaryKey;
                    }
                    if (!primaryKeyArray[1].isEmpty()) {
                        primaryKeyIndex = primaryKeyArray[1] + "," + primaryKeyIndex;
                    }
                    // Cleared so the merged values take the first positions when re-added.
                    primaryKeySet.clear();
                }
                primaryKeySet.add(primaryKey);
                primaryKeySet.add(primaryKeyIndex);
                // Default add to last time false value
                primaryKeySet.add("false");
                // Add the tableName and alter columns in the map
                OracleMigrationService.addPrimaryKeyAlter(schemaTableNme, primaryKeySet);
            }
        }
        return outputQry;
    }

    /**
     * <p>
     * Records range partitioned tables and handles the GLOBAL/LOCAL keywords of
     * index queries
     * </p>
     *
     * @param input
     *            - Input query
     * @return Modified Query string
     */
    private String doPartitionInIndex(String input) {
        // Runs only for "Schema" migration. A range partitioned CREATE TABLE records its name in
        // partitionInTableList, with schema if given and passed through toUpper. An index on such
        // a table is rewritten by doGetPartitionIndex. For any other table, a GLOBAL or LOCAL
        // keyword and everything after it is cut off.
        String output = input;
        Pattern pattern;
        Matcher matcher;
        String tableNme;
        StringBuffer outbuff = new StringBuffer();
        if (QueryConversionUtility.isExactMatch(input, "table")
                && QueryConversionUtility.containsCheck(input, "range")
                && QueryConversionUtility.containsCheck(input, "partition")) {
            pattern = Pattern.compile("(?i)(?<!\\w)CREATE(?!\\w).*?(?<!\\w)TABLE(?!\\w).*?((?:\\w*\\.)"
                    + "?(\\w+)).*?partition\\s+by\\s+range(.*?);");
            matcher = pattern.matcher(input);
            if (matcher.find()) {
                partitionInTableList.add(QueryConversionUtility.toUpper(matcher.group(1).trim()));
            }
        } else if (QueryConversionUtility.isExactMatch(input, "index")) {
            pattern = Pattern.compile("(?i)(?<!\\w)CREATE(?!\\w).*?(?<!\\w)INDEX(?!\\w).*?\\w+"
                    + ".*?(?<!\\w)on\\s+(\\w*\\.?\\w+).*?;");
            matcher = pattern.matcher(input);
            if (matcher.find()) {
                // Get the group value
                tableNme = QueryConversionUtility.toUpper(matcher.group(1).trim());
                // Names must be written alike to match, so an index on "t" does not find a table
                // recorded with a schema.
                if (partitionInTableList != null && partitionInTableList.contains(tableNme)) {

                    output = doGetPartitionIndex(input);
                } else if (QueryConversionUtility.isExactMatch(input, "global")) {
                    String patternStr = "(?i)((?<!\\w)global(?!\\w))";
                    int idx = QueryConversionUtility.getStartIndex(input, patternStr, 1);
                    // For "CREATE INDEX ix ON t(c) GLOBAL;" the result is "CREATE INDEX ix ON t(c)
                    // ;".
                    outbuff.append(input.substring(0, idx)).append(" ").append(";");
                    output = outbuff.toString();
                } else if (QueryConversionUtility.isExactMatch(input, "local")) {
                    String patternStr = "(?i)((?<!\\w)local(?!\\w))";
                    int idx = QueryConversionUtility.getStartIndex(input, patternStr, 1);
                    outbuff.append(input.substring(0, idx)).append(" ").append(";");
                    output = outbuff.toString();
                }
            }
        }
        return output;
    }

    /**
     * <p>
     * This method has been created to get the index query of a partitioned table
     * with the GLOBAL/LOCAL part replaced
     * </p>
     *
     */
    private String doGetPartitionIndex(String input) {
        // Initialize defaultRpl to local
        String defaultRpl = "local";
        // GLOBAL becomes LOCAL unless globalTempTable is "global". LOCAL is kept. A bracketed
        // partition list is kept as doGetReplaceString returns it. Without either keyword, local
        // is added before the ";".
        String patternStr;
        int idx;
        StringBuffer output = new StringBuffer();
        // Check the input string has global followed by (
        if (QueryConversionUtility.isExactMatch(input, "global\\s*\\(")) {
            // Get the sessionRpl value from properties
            String sessionRpl = FeatureLoader.getStringProperty("globalTempTable");
            defaultRpl = "LOCAL";
            // If it is global, reassign defaultRpl value
            if (sessionRpl.equalsIgnoreCase("global")) {
                defaultRpl = "global";
            }
            patternStr = "(?i)((?<!\\w)global\\s*\\((?!\\w))";
            idx = QueryConversionUtility.getStartIndex(input, patternStr, 1);
            // Used to get the replacement string
            String globalString = QueryConversionUtility.doGetReplaceString(input.substring(idx));
            // Find the index of open bracket and get string
            String globalBracketStr = globalString.substring(globalString.indexOf('('));
            // Create an string
            output.append(input.substring(0, idx)).append(" ").append(defaultRpl)
                    .append(globalBracketStr).append(";");
        } else if (QueryConversionUtility.isExactMatch(input, "global")) {
            // When input query has global string as keyword.
            // Get the sessionRpl value from properties
            String sessionRpl = FeatureLoader.getStringProperty("globalTempTable");
            defaultRpl = "LOCAL";
            // If it is global, reassign defaultRpl value
            if (sessionRpl.equalsIgnoreCase("global")) {
                defaultRpl = "global";
            }
            patternStr = "(?i)((?<!\\w)global(?!\\w))";
            idx = QueryConversionUtility.getStartIndex(input, patternStr, 1);

            output.append(input.substring(0, idx)).append(" ").append(defaultRpl).append(";");
        } else if (QueryConversionUtility.isExactMatch(input, "local\\s*\\(")) {
            // When input string has local followed by (
            patternStr = "(?i)((?<!\\w)local\\s*\\((?!\\w))";
            idx = QueryConversionUtility.getStartIndex(input, patternStr, 1);
            String localString = QueryConversionUtility.doGetReplaceString(input.substring(idx));
            output.append(input.substring(0, idx)).append(" ").append(localString).append(";");
        } else if (QueryConversionUtility.isExactMatch(input, "local")) {
            // When input string has the local as keyword.
            patternStr = "(?i)((?<!\\w)local(?!\\w))";
            idx = QueryConversionUtility.getStartIndex(input, patternStr, 1);

            output.append(input.substring(0, idx)).append(" ").append("local").append(";");
        } else {
            // When input query has no global or local keywords.
            idx = input.indexOf(';');
            // The caller only gets here after a pattern ending in ";" matched, so a ";" is found.
            // "CREATE INDEX ix ON T(c);" becomes "CREATE INDEX ix ON T(c) local;".
            output.append(input.substring(0, idx)).append(" ").append("local").append(";");
        }
        return output.toString();
    }

    /**
     * Migrates create type queries of objects, tables and varrays and then
     * handles synonyms.
     *
     */
    private String doCreateType(String input, String fileName) {
        // Object types are recorded in createType and rewritten, while table and varray types go
        // to handleCreateTableOrVarray. Every query then passes the synonym check.
        String output = input;
        Pattern pattern;
        Matcher matcher;

        // Check the input query has the
        // EIITHER IS or AS keyword with OBJECT line
        // When the query has the IS with OBJECT and
        // not contains the MEMBER FUNCTION
        if (input.matches("(?i).*(?<!\\w)(?:I|A)S\\s+OBJECT(?!\\w)"
                + ".*")) {
            // Case-sensitive, unlike the test above it. Only upper-case MEMBER FUNCTION sends the
            // type to the branches below, which leave the query as it is and only log.
            if (!input.matches(".*MEMBER\\s+FUNCTION.*")) { // create type No member Function
                pattern = Pattern.compile("(?i).*CREATE\\s+.*?(?<!\\w)TYPE\\s+.*?((?:\"?\\w*\\.)?"
                        + "(\"?\\w+\"?)).*?(?:I|A)S\\s+OBJECT\\s*\\((.*?)\\)\\s*;");
                matcher = pattern.matcher(input);
                if (matcher.find()) {
                    String tblNme = matcher.group(1).trim();
                    String cols = matcher.group(3).trim();
                    // Keyed by the type name passed through toUpper, so a later TABLE OF or VARRAY
                    // OF this type in the same input reuses the column list through
                    // getColTypeValue.
                    createType.put(QueryConversionUtility.toUpper(tblNme), cols);

                    // When the query contains OBJECT keyword.
                    if (QueryConversionUtility.containsCheck(output, "OBJECT")) {
                        // replace the IS with AS/by removing OBJECT keyword
                        if (output.matches("(?i).*(?<!\\w)IS\\s+OBJECT(?!\\w).*")) {
                            // With this and the OR REPLACE removal below, "CREATE OR REPLACE TYPE
                            // t IS OBJECT (a NUMBER);" becomes "CREATE  TYPE t AS (a NUMBER);".
                            output = output.replaceFirst("(?i)(?<!\\w)IS\\s+OBJECT(?!\\w)", "AS");
                        } else {
                            // With AS OBJECT, only the first OBJECT is removed, leaving "AS (".
                            output = output.replaceFirst("(?i)OBJECT", "");
                        }
                        // if the query has create or replace, remove the or replace
                        if (output.matches("(?i).*create\\s+or\\s+replace\\s+.*")) {
                            output = output.replaceFirst("(?i)or\\s+replace", "");
                        }
                        OracleUtility oracleUtil = new OracleUtility();
                        // call doRplPercentageType
                        output = oracleUtil.doRplPercentageType(output, "");
                        // With VARRAY collections, the name <type>_record, passed through toUpper,
                        // is also registered as RECORD_DATATYPE.
                        if (QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("plsqlCollection"), "VARRAY")) {
                            // Add the Create type to map
                            OracleMigrationService.addCreateTypeMap(QueryConversionUtility
                                    .toUpper(tblNme + "_" + "record"), "RECORD_DATATYPE");

                        }
                    } else {
                        output = "";
                    }
                }
            } else if (input.matches(".*PRAGMA\\s+RESTRICT_REFERENCES.*")) {
                // if PRAGMA RESTRICT_REFERENCES statement present - do not convert
                logger.info("MEMBER FUNCTION or PRAGMA RESTRICT_REFERENCES is not supported by " +
                        "Gauss, so it not migrated: {}", fileName);
            } else {
                // if PRAGMA RESTRICT_REFERENCES statement not present - do not convert
                logger.info("MEMBER FUNCTION is not supported by Gauss, so it not migrated: {}",
                        fileName);
            }
        } else if (input.matches("(?i).*(?<!\\w)(?:IS|AS)\\s+(?:TABLE|VARRAY\\s*\\(\\s*"
                + "\\d+\\s*\\))\\s+OF(?!\\w).*")) {
            output = handleCreateTableOrVarray(input, output);
        }
        // check for synonyms
        output = checkSynonyms(output);
        return output;
    }

    /**
     * <p>
     * This method is used to check the synonym support is allowed or not.
     * If allowed - it will remove the PUBLIC and EDITIONABLE keywords from the query
     * If not required - it will call the handleSynonymKeyword()
     * </p>
     *
     * @param input
     *            the input query
     * @return String - The query output after modifications
     */
    private String checkSynonyms(String input) {
        String output = input;
        boolean synonymSupport = FeatureLoader.getBooleanProperty("GaussSupForSynonym");
        if (QueryConversionUtility.containsCheck(output, "SYNONYM")) {
            // With GaussSupForSynonym on, every standalone PUBLIC, EDITIONABLE and NOEDITIONABLE
            // in the query is removed. With it off, the statement is commented out.
            if (synonymSupport) {
                // remove the PUBLIC/ EDITIONABLE & NOEDITIONABLE
                output = output.replaceAll("(?i)(?<!\\w)(PUBLIC|NOEDITIONABLE|EDITIONABLE)"
                        + "(?!\\w)", "");
            } else {
                output = handleSynonymKeyword(output);
            }
        }
        return output;
    }

    /**
     * <p>
     * This method is used to handle the create table/varray keywords.
     * </p>
     *
     * @param input
     *            the input query
     * @param output
     *            the output query
     * @return String - The query output after modifications
     */
    private String handleCreateTableOrVarray(String input, String output) {
        // Group 1 is the text before CREATE, group 2 the type name, group 3 the element type and
        // group 4 the text after the ";". For "CREATE TYPE s.arr AS VARRAY(10) OF num_t;" they are
        // "", "s.arr", "num_t" and "".
        Pattern pattern;
        Matcher matcher;
        String outputQry = output;
        // two different conditions are checked creating table with varray or other datatypes.
        // when the query has the IS with TABLE keyword
        pattern = Pattern.compile("(?i)(.*)CREATE\\s+.*?(?<!\\w)TYPE\\s+.*?(\"?"
                + "\\w*\"?\\.?\"?\\w+\"?).*?(?:IS|AS)\\s+(?:TABLE|VARRAY\\s*\\(\\s*\\d+\\s*"
                + "\\))\\s+OF\\s+(.*?)\\/?;(.*)");
        matcher = pattern.matcher(input);
        if (matcher.find()) {
            // The offsets come from a match on input but are applied to output. doCreateType does
            // not change output before this branch, so both hold the same text.
            outputQry = migrateVarrayCreateTable(output, outputQry, matcher);
        }
        return outputQry;
    }

    /**
     * <p>
     * This method migrates the varray create table queries.
     * </p>
     *
     * @param output
     *            the output query
     * @param outputQry
     *            the output query
     * @param matcher
     *            the Matcher object
     * @return String - The query output after modifications
     */
    private String migrateVarrayCreateTable(String output, String outputQry, Matcher matcher) {
        // if varray is present
        // get the group-2 - it holds the table name with schema
        String schemaTblNme = matcher.group(2).trim();
        String dataTypeNme = matcher.group(3).trim();

        String colTypeValue = null;
        String schema = null;
        String tblNme = null;
        // Column splitting runs whatever plsqlCollection is set to. An element type recorded in
        // createType gives its column list, and any other type gives the single column "typ_col
        // <type>".
        colTypeValue = getColTypeValue(dataTypeNme);
        ColumnSplitter splitter = new ColumnSplitter();
        String columns = getCols(colTypeValue, splitter);
        // The split is at the last dot, so "a.b.arr" gives schema "a.b" and name "arr".
        if (schemaTblNme.contains(".")) {
            int dotIdx = schemaTblNme.lastIndexOf('.');
            schema = schemaTblNme.substring(0, dotIdx);
            tblNme = schemaTblNme.substring(dotIdx + 1);
        } else {
            tblNme = schemaTblNme;
        }
        // Checks for the quotes
        tblNme = rplQuoteOfTblNme(tblNme);
        // If plsql collection not none, then proceed
        if (!QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("plsqlCollection"), "none")) {
            // If plsql collection equals to varray, then enter
            if (QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("plsqlCollection"), "VARRAY")) {
                // Add varry table name to global map
                addTblNmeToMap(schemaTblNme, dataTypeNme, tblNme);
                // keep the query till the end of group 1
                // and comment the part up to group 4
                outputQry = output.substring(0, matcher.end(1)) + "/*"
                        + output.substring(matcher.end(1), matcher.start(4)) + "*/"
                        + output.substring(matcher.start(4));
            } else {
                // Add the Create type to map
                OracleMigrationService.addCreateTypeMap(tblNme, columns);
                // Construct query
                StringBuffer createTypeBuff = new StringBuffer();
                // Other plsqlCollection values rebuild the type as a table named MIG_ plus the
                // name. For element type NUMBER this gives "CREATE TABLE MIG_<name>(typ_col
                // NUMBER);" followed by group 4.
                createTypeBuff.append(matcher.group(1));
                createTypeBuff.append("CREATE TABLE ");
                if (schema == null) {
                    // if schema is not present - add mig_ to table name
                    createTypeBuff.append("MIG_").append(tblNme);
                } else {
                    // typename with schema
                    typeWithSchema(schema, tblNme, columns, createTypeBuff);
                }
                // convert varray to table with proper syntax
                outputQry = getOutQry(matcher, colTypeValue, createTypeBuff);
            }
        }
        return outputQry;
    }

    /**
     * <p>
     * Returns the column names separated by comma.
     * </p>
     *
     * @param colTypeValue
     *            String object
     * @param splitter
     *            splitter object
     * @return String - the columns value
     */
    private String getCols(String colTypeValue, ColumnSplitter splitter) {
        // Each entry's text up to its first space is the column name, so ["a NUMBER", "b DATE"]
        // gives "a,b". Removing the trailing comma needs at least one column.
        List<String> colsLst = splitter.doGetAllColumns(colTypeValue);
        StringBuffer columnsBuff = new StringBuffer();
        appendCols(colsLst, columnsBuff);
        int len = columnsBuff.length();
        // remove last comma
        columnsBuff.deleteCharAt(len - 1);
        return columnsBuff.toString();
    }

    /**
     * <p>
     * Returns the output query.
     * </p>
     *
     * @param colTypeValue
     *            String object
     * @param matcher
     *            matcher object
     * @param createTypeBuff
     *            query object
     * @return String - the output query
     */
    private String getOutQry(Matcher matcher, String colTypeValue, StringBuffer createTypeBuff) {
        createTypeBuff.append("(").append(colTypeValue).append(")");
        createTypeBuff.append(";");
        createTypeBuff.append(matcher.group(4));
        return createTypeBuff.toString();
    }

    /**
     * <p>
     * This method finds the columns with schema name.
     * </p>
     *
     * @param schInput
     *            schema name
     * @param tblNme
     *            Table name
     * @param columns
     *            column list
     * @param createTypeBuff
     *            typeBuff object
     */
    private void typeWithSchema(String schInput, String tblNme, String columns,
            StringBuffer createTypeBuff) {
        // Registers the type under "SCHEMA.name", with the schema passed through toUpper but not
        // unquoted.
        String schema = schInput;
        schema = QueryConversionUtility.toUpper(schema);
        // add to map
        OracleMigrationService
                .addCreateTypeMap(schema + "." + tblNme, columns);
        createTypeBuff.append(schema).append(".")
                .append("MIG_").append(tblNme);
    }

    /**
     * <p>
     * This method adds the table names to the global map.
     * </p>
     *
     * @param schemaTblNme
     *            table name with schema
     * @param dataTypeNme
     *            datatype name
     * @param tblNme
     *            table name
     */
    private void addTblNmeToMap(String schemaTblNme, String dataTypeNme, String tblNme) {
        // Add to create type map
        OracleMigrationService
                .addCreateTypeMap(schemaTblNme + "_VARRAY", dataTypeNme);
        // Registered under both the qualified and the bare name so either spelling finds the
        // element type. The qualified key is kept as written.
        OracleMigrationService
                .addCreateTypeMap(tblNme + "_VARRAY", dataTypeNme);
    }

    /**
     * <p>
     * This method removes the quotes present in the table name.
     * </p>
     *
     * @param table
     *            - Table name
     * @return String - replaced table name
     */
    private String rplQuoteOfTblNme(String table) {
        // Quotes are removed after toUpper, so the quoted and unquoted spellings of a name give
        // the same key.
        String tblNme = table;
        tblNme = QueryConversionUtility.toUpper(tblNme);
        tblNme = tblNme.contains("\"") ? tblNme.replace("\"", "") : tblNme;
        return tblNme;
    }

    /**
     * <p>
     * appends the column values and returns the string.
     * </p>
     *
     * @param colsLst
     *            list of string
     * @param columnsBuff
     *            string buffer
     */
    private void appendCols(List<String> colsLst, StringBuffer columnsBuff) {
        int idx = 0;
        for (String col : colsLst) {
            // Each entry must contain a space, or substring throws.
            idx = col.indexOf(' ');
            columnsBuff.append(col.substring(0, idx));
            columnsBuff.append(",");
        }
    }

    /**
     * <p>
     * method will return what datatype consist of.
     * </p>
     *
     * @param dataTypeNme
     *            datatype name
     * @return colTypeValue - datatype value
     */
    private String getColTypeValue(String dataTypeNme) {
        // createType holds only object types seen earlier in the same doBulkProcess call. A type
        // defined later falls back to "typ_col <type>".
        String colTypeValue = null;
        // check if datatype name present in the globalMap
        if (createType != null
                && createType.containsKey(QueryConversionUtility
                        .toUpper(dataTypeNme))) {
            // get the value
            colTypeValue = createType.get(QueryConversionUtility
                    .toUpper(dataTypeNme));
        } else {
            // append typ_col
            colTypeValue = "typ_col " + dataTypeNme;
        }
        return colTypeValue;
    }

    /**
     * <p>
     * Comments the create synonym query and stores the synonym with its target.
     * </p>
     *
     */
    private String handleSynonymKeyword(String output) {
        String outputQry = output;
        String synonym;
        Matcher matcher = CREATE_SYNONYM_PAT.matcher(outputQry);
        String tableName;
        String cmntQry;
        if (matcher.find()) {
            // if synonym is present, comment the entire query
            cmntQry = matcher.group(1);
            synonym = matcher.group(3);
            tableName = matcher.group(4);
            // Add to create type map
            OracleMigrationService
                    .addCreateTypeMap(synonym + "_SYNONYM", tableName);
            outputQry = outputQry.replace(cmntQry,
                    "/*" + cmntQry + "*/");
        }
        return outputQry;
    }
}
