package com.huawei.db.migration.db2;

import com.huawei.db.migration.database.bo.IBulkSplitPatternsBO;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.parser.GenericJSONParser;
import com.huawei.db.migration.services.BulkMigrationService;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DB2 BULK task: each statement is classified by the bulk pattern list and converted through the
 * DB2 query or schema service.
 */
public class DB2BulkMigrationService extends BulkMigrationService {
	private static final Logger logger = LogManager.getLogger(DB2BulkMigrationService.class);

	/**
	 * Statements that fail the validators are kept as they are. A statement whose conversion throws
	 * is kept unconverted, logged and counted as failed, and the file goes on. A statement that
	 * matches no bulk pattern keeps the type of the one before it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> bulkPatterns,
			List<?> bulkSplitterPatterns) throws MigrationServiceException, InterruptedException {
		List<IBulkSplitPatternsBO> bulkSplitPatterns = (List<IBulkSplitPatternsBO>) bulkPatterns;
		GenericJSONParser objJSONParser = new GenericJSONParser();
		List<IQueryPatternsBO> queryPatterns = (List<IQueryPatternsBO>) objJSONParser.getJSONObject("db2-query");
		List<IQuerySplitterPatternsBO> querySplitterPatterns = (List<IQuerySplitterPatternsBO>) objJSONParser
				.getJSONObject("db2-query-splitter");
		List<IQueryPatternsBO> schemaPatterns = (List<IQueryPatternsBO>) objJSONParser.getJSONObject("db2-schema");

		List<String> outputList = new ArrayList<>(sourceQueryList.size());
		String migrationType = null;
		int position = 0;
		for (String input : sourceQueryList) {
			position++;
			String output = input;
			try {
				output = QueryConversionUtility.doRemoveExtraSpace(input);
				if (QueryConversionUtility.preQueryValidator(output)
						&& QueryConversionUtility.supportedValidator(output).equals(output)) {
					output = DB2PreQueryChanges.doPreBulkChanges(output);
					migrationType = QueryUtilityExt.findMigrationType(bulkSplitPatterns, migrationType, output);
					output = doCallMigrationTypeService(migrationType, output, fileName, position, queryPatterns,
							querySplitterPatterns, schemaPatterns);
					output = DB2PreQueryChanges.doAddCommonChangesForBothBulkAndBlogic(output);
				}
			} catch (RuntimeException e) {
				logFailedStatement(logger, fileName, position, e);
				output = input;
			}
			outputList.add(output);
			ProgressUtil.printProgress();
		}
		return outputList;
	}

	/**
	 * Converts the one statement as the other statements of a file are converted.
	 */
	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> bulkPatterns,
			List<?> bulkSplitterPatterns) throws MigrationServiceException {
		return convertOne(this, sourceQuery, fileName, bulkPatterns, bulkSplitterPatterns);
	}

	/**
	 * Converts one statement through the list form of the service. An interrupt sets the thread's
	 * interrupt flag and is raised as a MigrationServiceException.
	 */
	static String convertOne(IMigrationTaskService service, String sourceQuery, String fileName, List<?> patterns,
			List<?> splitterPatterns) throws MigrationServiceException {
		try {
			return service.handleMigrationTask(Collections.singletonList(sourceQuery), fileName, patterns,
					splitterPatterns).get(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MigrationServiceException(e.getMessage());
		}
	}

	/**
	 * A statement whose conversion threw: an interrupt is raised as InterruptedException; anything
	 * else is logged by log with the file and position and counted as failed.
	 */
	static void logFailedStatement(Logger log, String fileName, int position, RuntimeException e)
			throws InterruptedException {
		QueryUtilityExt.handleInterruptedException(fileName, e);
		ErrorLoggerUtility.failedQryCnt();
		ErrorLoggerUtility.failedFileCnt(fileName);
		log.error(ErrorLoggerUtility.getExceptionDetails(e) + " [DSC_ERR_004_039] "
				+ MessageLoader.getMessage("DSC_ERR_004_039") + " " + fileName + " "
				+ MessageLoader.getMessage("queryPosInfo") + position);
	}

	/**
	 * Hands the statement to the service of its type: "Query", "Schema", or "Schema with Query",
	 * whose inner queries become ##QUERY## placeholders converted by the query service. Any other
	 * type leaves the statement as it is. The "~#~position" suffix is cut from the result.
	 */
	static String doCallMigrationTypeService(String migrationType, String statement, String fileName, int position,
			List<IQueryPatternsBO> queryPatterns, List<IQuerySplitterPatternsBO> querySplitterPatterns,
			List<IQueryPatternsBO> schemaPatterns) throws MigrationServiceException {
		String input = statement + "~#~" + position;
		String output = statement;
		if ("Query".equals(migrationType)) {
			output = new DB2QueryMigrationService().handleMigrationTask(input, fileName, queryPatterns,
					querySplitterPatterns);
		} else if ("Schema".equals(migrationType)) {
			output = new DB2SchemaMigrationService().handleMigrationTask(input, fileName, schemaPatterns,
					querySplitterPatterns);
		} else if ("Schema with Query".equals(migrationType)) {
			Map<String, String> queryMap = new LinkedHashMap<>(10);
			String schemaInput = QueryConversionUtility.doGetSchemaQueries(input, queryMap, 0);
			output = new DB2SchemaMigrationService().handleMigrationTask(schemaInput, fileName, schemaPatterns,
					querySplitterPatterns);
			queryMap = QueryConversionUtility.doMigrateSchemaQueries(fileName, queryPatterns, querySplitterPatterns,
					queryMap, new DB2QueryMigrationService());
			output = QueryConversionUtility.doReplaceFunctionVariables(output, queryMap, "##QUERY##");
		}
		if (output.contains("~#~")) {
			output = output.split("~#~(?=\\s*\\d+\\s*$)")[0];
		}
		return output;
	}
}
