package com.huawei.db.migration.db2;

import com.huawei.db.migration.database.bo.IBulkSplitPatternsBO;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.parser.GenericJSONParser;
import com.huawei.db.migration.services.BLogicMigrationService;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DB2 BLOGIC task: in each SQL PL unit the statements found by the "DML Pattern" entry are
 * classified by the blogic splitter list and converted through the DB2 query or schema service.
 */
public class DB2BLogicMigrationService extends BLogicMigrationService {
	private static final Logger logger = LogManager.getLogger(DB2BLogicMigrationService.class);

	/**
	 * Returns one output per unit, in order. A unit whose conversion throws is logged, counted as
	 * failed and kept as it was, and the file goes on.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<String> handleMigrationTask(List<String> sourceQueryList, String fileName, List<?> bLogicPatterns,
			List<?> bLogicSplitterPatterns) throws MigrationServiceException, InterruptedException {
		List<IBulkSplitPatternsBO> unitPatterns = (List<IBulkSplitPatternsBO>) bLogicPatterns;
		List<String> outputList = new ArrayList<>(sourceQueryList.size());
		for (int position = 1; position <= sourceQueryList.size(); position++) {
			String input = sourceQueryList.get(position - 1);
			String output = input;
			try {
				output = QueryConversionUtility.doRemoveExtraSpace(input);
				output = DB2PreQueryChanges.doPreBLogicChanges(output);
				for (IBulkSplitPatternsBO typeBO : unitPatterns) {
					if (QueryConversionUtility.excludePatternValidation(typeBO.getExcludePattern(), output)) {
						if ("DML Pattern".equals(typeBO.getName())) {
							output = doHandleDMLPattern(fileName, position, output, typeBO);
						}
						break;
					}
				}
				output = DB2PreQueryChanges.doAddCommonChangesForBothBulkAndBlogic(output);
			} catch (RuntimeException e) {
				DB2BulkMigrationService.logFailedStatement(logger, fileName, position, e);
				output = input;
			}
			outputList.add(output);
			ProgressUtil.printProgress();
		}
		return outputList;
	}

	/**
	 * Converts the one unit as the other units of a file are converted.
	 */
	@Override
	public String handleMigrationTask(String sourceQuery, String fileName, List<?> bLogicPatterns,
			List<?> bLogicSplitterPatterns) throws MigrationServiceException {
		return DB2BulkMigrationService.convertOne(this, sourceQuery, fileName, bLogicPatterns, bLogicSplitterPatterns);
	}

	/**
	 * Each match's group 2 is one embedded statement. One the blogic splitter list does not
	 * classify raises DSC_ERR_004_023 and the unit stays unconverted.
	 */
	@SuppressWarnings("unchecked")
	private String doHandleDMLPattern(String fileName, int position, String unit, IBulkSplitPatternsBO typeBO)
			throws MigrationServiceException {
		GenericJSONParser objJSONParser = new GenericJSONParser();
		List<IQueryPatternsBO> queryPatterns = (List<IQueryPatternsBO>) objJSONParser.getJSONObject("db2-query");
		List<IQuerySplitterPatternsBO> querySplitterPatterns = (List<IQuerySplitterPatternsBO>) objJSONParser
				.getJSONObject("db2-query-splitter");
		List<IBulkSplitPatternsBO> bLogicSplitter = (List<IBulkSplitPatternsBO>) objJSONParser
				.getJSONObject("db2-blogic-splitter");
		List<IQueryPatternsBO> schemaPatterns = (List<IQueryPatternsBO>) objJSONParser.getJSONObject("db2-schema");

		String output = unit;
		Matcher matcher = Pattern.compile(typeBO.getFinderPattern(), Pattern.CASE_INSENSITIVE).matcher(unit);
		while (matcher.find()) {
			String statement = matcher.group(2);
			String migrationType = QueryUtilityExt.findMigrationType(bLogicSplitter, null, statement);
			if (migrationType == null) {
				throw new MigrationServiceException("[DSC_ERR_004_023] " + MessageLoader.getMessage("DSC_ERR_004_023")
						+ " " + fileName + " " + MessageLoader.getMessage("queryPosInfo") + position);
			}
			String converted = DB2BulkMigrationService.doCallMigrationTypeService(migrationType, statement, fileName,
					position, queryPatterns, querySplitterPatterns, schemaPatterns);
			converted = DB2PreQueryChanges.doAddCommonChangesForBothBulkAndBlogic(converted);
			output = output.replace(statement, converted);
			ProgressUtil.printProgress();
		}
		return output;
	}
}
