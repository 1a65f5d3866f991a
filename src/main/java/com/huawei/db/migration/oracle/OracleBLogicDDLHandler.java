package com.huawei.db.migration.oracle;

import com.huawei.db.migration.database.bo.IBulkSplitPatternsBO;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts Oracle block-logic statements: picks a conversion per statement, schema-qualifies view
 * queries, rewrites partition truncates as deletes, and records package variables, subtypes and
 * %rowtype types.
 */
public class OracleBLogicDDLHandler {
	/**
	 * pattern for Select with next/currval.
	 */
	private static final Pattern NEXT_CURR_VAL_PAT = Pattern.compile("(?i)(MIG_ORA_EXT\\.)?"
			+ "(NEXTVAL|CURRVAL)\\(\\s*\\'(.*?)\\'\\s*\\)");

	/**
	 * %rowtype finder pattern.
	 */
	private static final Pattern ROW_TYPE_PAT = Pattern.compile("(?i)(?<!\\w)"
			+ "(?:IN|OUT|RETURN)\\s+((\\w*\\.?\\w+)%rowtype(?!\\w))");

	/**
	 * COMMENT_PATTERN pattern for /*.
	 * 
	 */
	private static final Pattern COMMENT_PATTERN = Pattern.compile("\\/\\*.*?\\*\\/");

	/**
	 * PROC_FINDER_PAT for finding last procedure Name.
	 */
	private static final Pattern PROC_FINDER_PAT = Pattern.compile("(?i)(?<!\\w)(?:PROCEDURE|FUNCTION)"
			+ "(?!\\w)(.*?)\\(");

	/**
	 * PROCEDURE_PAT for procedure.
	 */
	private static final Pattern PROCEDURE_PAT = Pattern.compile("(?i)PROCEDURE(.*?)\\(");

	/**
	 * Details of query Pattern based on constants file
	 */
	private List<IQueryPatternsBO> queryPatterns;

	/**
	 * Details of query splitter pattern based on XML
	 */
	private List<IQuerySplitterPatternsBO> querySplitterPatterns;

	/**
	 * Details of Schema Pattern based on XML
	 */
	private List<IQueryPatternsBO> schemaPatterns;
	
	/**
	 * Details of Bulk and Loop split pattern based on XML
	 */
	private List<IBulkSplitPatternsBO> bLogicSplitter;

	/**
	 * default constructor.
	 */
	public OracleBLogicDDLHandler() {
		// Leaves every pattern list null, while DMLPattern conversion iterates bLogicSplitter.
		this(null, null, null, null);
	}
	/**
	 * constructor.
	 * 
	 * @param queryPatterns
	 *            Query pattern List containing patterns & order
	 * @param querySplitterPatterns
	 *            Query splitter pattern List containing pattern & order
	 * @param schemaPatterns
	 *            Schema pattern List containing pattern & order
	 * @param bLogicSplitter
	 *            Bulk logic and loop logic pattern List
	 */
	public OracleBLogicDDLHandler(List<IQueryPatternsBO> queryPatterns,List<IQuerySplitterPatternsBO> querySplitterPatterns,
			List<IQueryPatternsBO> schemaPatterns,List<IBulkSplitPatternsBO> bLogicSplitter) {
		super();
		this.queryPatterns = queryPatterns;
		this.querySplitterPatterns = querySplitterPatterns;
		this.schemaPatterns = schemaPatterns;
		this.bLogicSplitter = bLogicSplitter;
	}

	/**
	 * Method to do Migrate DBObjects and Truncate,Alter-Partition,Insert -
	 * Schema/Query based on Bulk split order
	 * 
	 * @param fileName
	 *            the name of the file
	 * @param position
	 *            position of the bulk/loop logic
	 * @param inputQuery
	 *            get the input query to convert
	 * @param typeBO
	 *            Details of bulk pattern finder and group
	 * @return outputQuery outputquery after migration
	 * @throws MigrationServiceException
	 *             exception thrown
	 */
	public String doMigrateDBObjects(String fileName, int position,
			String inputQuery, IBulkSplitPatternsBO typeBO) throws MigrationServiceException {

		String output = inputQuery;
		String taskName = typeBO.getName();
		Map<String, String> queryMap;
		Matcher matcher = null;

		Map<String, String> quoteMap = new LinkedHashMap<>(10);
		String outputSQL = "";
		// typeBO.getName() must not be null, since a switch on a null String throws
		// NullPointerException. Unknown names return the input unchanged.
		switch (taskName) {
		case "DMLPattern":
			output = dmlPattern(fileName, position, typeBO, output, quoteMap);
			break;

		case "View with Query":
			queryMap = new LinkedHashMap<>(10);
			String tempOutput = inputQuery;
			// Only input with a dot can carry a schema-qualified view name. Otherwise queryMap
			// stays empty and the text passes on unchanged.
			if (tempOutput.contains(".")) {
				// Group 1 is the schema (plain word or quoted) before the view name, or null when
				// absent. Each match runs from CREATE to the ending ; or ; followed by /.
				matcher = Pattern.compile("(?i)create" + ".*?" + "(?<!\\w)" + "view" + "(?!\\w)"
						+ "\\s+(?:(\\w*|\".*?\")\\.)?" + "\\s*\\w+" + ".*?" + "(?:;|;" + "\\s*\\/)").matcher(tempOutput);
				tempOutput = qryToMap(queryMap, matcher, inputQuery);
			}
			queryMap = QueryConversionUtility.doMigrateSchemaQueries(fileName, queryPatterns,
					querySplitterPatterns, queryMap, new OracleQueryMigrationService());
			
			outputSQL = QueryConversionUtility.doReplaceFunctionVariables(tempOutput, queryMap,
					"##QUERY##");
			outputSQL = outputSQL.trim();
			// A CREATE VIEW ... SELECT statement loses the whitespace and / after the first
			// semicolon following SELECT. Any other non-empty result loses one trailing /. The
			// isEmpty check keeps charAt off index -1.
			if (outputSQL
					.matches("(?i).*CREATE\\s+(?:OR\\s+REPLACE\\s+)?VIEW.*?SELECT.*.*")) {
				outputSQL = outputSQL
						.replaceAll(
								"(?i)(CREATE\\s+(?:OR\\s+REPLACE\\s+)?VIEW.*?SELECT.*?;)(\\s*\\/?)",
								"$1");
			} else if (!outputSQL.isEmpty()
					&& outputSQL.charAt(outputSQL.length() - 1) == '/') {
				outputSQL = outputSQL.substring(0, outputSQL.length() - 1);
			}

			output = outputSQL;
			break;
		default:
			break;
		}

		return output;
	}
	
/**
 * This method is used to extract group contents and again replace the result
 * in the same place.
 * 
 * @param queryMap
 *            the Map value of Schema query
 * @param matcher
 *            the matcher object to use inside method
 * @param inputQuery
 *            input query string to be processed
 * @return output query string
 */
	private String qryToMap(Map<String, String> queryMap, Matcher matcher,
			String inputQuery) {
		String output = inputQuery;
		String schemaViewName = "";
		// queryCnt keeps placeholder numbers unique across all views in the input.
		int queryCnt = 1;
		while (matcher.find()) {
			schemaViewName = matcher.group(1);
			String matcherQuery = matcher.group();
			LinkedHashMap<String, String> tempMap = new LinkedHashMap<String, String>(
					10);
			String queryStr = QueryConversionUtility.doGetSchemaQueries(
					matcherQuery, tempMap, queryCnt);
			for (Map.Entry<String, String> querySet : tempMap.entrySet()) {
				String outputQry=null;
				String placeHolder = querySet.getKey();
				String query = querySet.getValue();
				Map<String,String>unionMap=new LinkedHashMap<>(10);
				// Union parts are qualified one by one. Keys carry a #n# prefix, removed before
				// use, and each value is appended after its part.
				if(QueryConversionUtility.unionSplitter(query, unionMap,0)) {
					StringBuffer unionQry=new StringBuffer();
					for(Map.Entry<String, String> singleQuery:unionMap.entrySet()) {
						String  unionTemp=singleQuery.getKey().replaceFirst("#\\d+#", "");
						unionTemp=addSchema2Queries(schemaViewName, unionTemp);
						unionQry.append(" ").append(unionTemp).append(" ").append(singleQuery.getValue()).append(" ");
					}
					outputQry=unionQry.toString();
				}else {
					outputQry = addSchema2Queries(schemaViewName, query);
				}
				queryMap.put(placeHolder, outputQry);
				queryCnt++;
			}
			// Every copy of the matched statement is swapped for its placeholder form.
			output = output.replace(matcherQuery, queryStr);
		}

		return output;
	}

	/**
	 * Method to process the DMLPattern from string input by applying DMl Pattern
	 * 
	 * @param fileName
	 *            the name of the file
	 * @param position
	 *            position of the bulk/loop logic
	 * @param typeBO
	 *            Details of bulk pattern finder and group
	 * @param outputVal
	 *            get the input query to convert
	 * @param quoteMap
	 *            quote map
	 * @return DMLPattern outputQuery
	 * @throws MigrationServiceException
	 *             exception thrown
	 */
	private String dmlPattern(String fileName, int position, IBulkSplitPatternsBO typeBO, String outputVal,
			Map<String, String> quoteMap) throws MigrationServiceException {
		String output = outputVal;
		Pattern pattern = Pattern.compile(typeBO.getFinderPattern(), Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(output);
		// The matcher keeps scanning the original text while output is reassigned, so replacements
		// never change which statements are found. String.replace rewrites every identical copy of
		// tempQuery, not only this match.
		while (matcher.find()) {
			boolean flag = true;
			String tempQuery = matcher.group(2);
			String group = matcher.group();
			String subGrp = group.replace(tempQuery, "");
			if ((tempQuery.startsWith("'")) && (tempQuery.matches(".*?(\\'{1,})\\s*;"))) {
				String tempQueryWithoutQuote = tempQuery.substring(1, tempQuery.lastIndexOf("'"));
				// && binds tighter than ||, so the concatenation and lone-quote tests apply only
				// when the preceding text does end in EXECUTE IMMEDIATE (optionally with #S#n#E#
				// markers). A quoted query not preceded by it is always left unconverted.
				if (!subGrp.matches("(?i).*(?<!\\w)execute\\s+(#S#\\d+#E#\\s*)?immediate\\s*(#S#\\d+#E#\\s*)?$")
						|| (subGrp.matches("(?i).*(?<!\\w)execute\\s+(#S#\\d+#E#\\s*)?immediate\\s*(#S#\\d+#E#\\s*)?$"))
						&& ((QueryConversionUtility.containsCheck(tempQuery, "||"))
								|| (QueryConversionUtility.finderGroup(tempQueryWithoutQuote,
										"(?<!')'(?!')", 0) != null))) {
					flag = false;// Flag is false if the quoted query is not
									// preceded by execute immediate, or
									// includes concat or an inner quote
				}
			} else {
				// A non-quoted query is skipped when the text before it ends in $q$ not introduced
				// by EXECUTE IMMEDIATE. A quoted query with no closing quote-semicolon is skipped
				// when it uses || concatenation.
				boolean fCondition = (subGrp.trim().endsWith("$q$"))
						&& !(subGrp.matches("(?i).*(?<!\\w)execute\\s+(#S#\\d+#E#\\s*)?immediate\\s*(#S#\\d+#E#\\s*)?\\$q\\$\\s*$"));
				boolean sCondition = (tempQuery.startsWith("'")) && (!tempQuery.matches(".*\\'{1,}" + "\\s*;"))
						&& (QueryConversionUtility.containsCheck(tempQuery, "||"));

				if (fCondition || sCondition) {
					flag = false;
				}
			}
			// When the target table is recorded with value list, its partition truncates are
			// rewritten before the statement is converted; break stops at the first matching
			// entry.
			Map<String, String> partTable = OracleMigrationService.getCreateTypeMap();
			String tableName = QueryConversionUtility.getTableName(tempQuery).trim();

			for (Map.Entry<String, String> entry : partTable.entrySet()) {
				String type = entry.getKey();
				String val = entry.getValue();

				if (type.equalsIgnoreCase(tableName) && val.equalsIgnoreCase("list")) {

					output = commentNonPartitionTable(output, tempQuery, tableName);
					break;
				}

			}

			if (flag) {
				String outputSQL = doProcessQrySchema(fileName, position, tempQuery);
				outputSQL = getOutSql(tempQuery, outputSQL);
				output = output.replace(tempQuery, outputSQL);
			}
			ProgressUtil.printProgress();
		}
		return output;
	}

	/**
	 * Method to get the output query
	 * @param tempQuery
	 *            the temporary query
	 * @param input
	 *            get the input string
	 * @return spacing & outputSQL to append
	 */
	public String getOutSql(String tempQuery, String input) {
		String outputSQL = input;

			// Restores a leading space lost in conversion, so the converted text is not glued to
			// the preceding token when it replaces tempQuery.
			if (tempQuery.startsWith(" ")
					&& !outputSQL.startsWith(" ")) {
				outputSQL = " " + outputSQL;
			}
		
		return outputSQL;
	}
	/**
	 * Method to truncate/alter specific partitions in the string input
	 * @param input
	 *            get the input string
	 * @param tempQuery
	 *            the temporary query
	 * @param  tableName 
	 *            get the table Name
	 * @return output
	 * 
	 *            
	 */
	public String commentNonPartitionTable(String input, String tempQuery, String tableName) {
		String output = input;
		Map<String, String> commentMap = new LinkedHashMap<String, String>(10);
		// Block comments are hidden behind ##COMMENT## placeholders first, so the truncate pattern
		// cannot match inside them. They are restored before returning.
		output = QueryConversionUtility.getSingleOrDoubleQuoteMap(output, commentMap,"/*",
				"\\/\\*.*?\\*\\/","##COMMENT##");
		// Runs only for ALTER statements lacking the exact word TABLE, or not containing RANGE or
		// PARTITION.
		if ((!QueryConversionUtility.isExactMatch(tempQuery, "table")
				|| (!QueryConversionUtility.containsCheck(tempQuery, "range"))
				|| (!QueryConversionUtility.containsCheck(tempQuery, "partition")))
				&& QueryConversionUtility.containsCheck(tempQuery, "ALTER ")) {
			Pattern pat = Pattern.compile("(?i)execute\\s+immediate\\s*\\'\\s*alter\\s+table"+".*?"+"truncate\\s+partition(.*?);");
			Matcher match = pat.matcher(output);
			String altTable = "";
			String partName = "";
			StringBuffer sb = new StringBuffer();
			int startIdx = 0;
			int tempIdx = 0;
			while (match.find()) {
				altTable = match.group();
				partName = match.group(1);
				// Without concatenation the quotes around the partition name are dropped, so it
				// can be looked up as a map key.
				if(!altTable.contains("||")) {
					partName = partName.replace("'", "").trim();
				}
				tempIdx = match.start();
				sb.append(output.substring(startIdx, tempIdx));
				// Each matched truncate is kept as a block comment, followed by the DELETE text
				// from the helpers.
				sb.append("/*").append(altTable).append("*/");
				startIdx = match.end();

				Map<String, String> partTable = OracleMigrationService.getCreateTypeMap();
				//Logic for table without concat
				tableWithoutConcat(tableName, partTable, altTable, partName, sb);
				//Logic for table with concat
				tableWithConcat(tableName, partTable, altTable, partName, sb);
			}
			sb.append(output.substring(startIdx));
			output = sb.toString();
		}
		output = QueryConversionUtility.getRplFromMap(output, commentMap, "(##COMMENT##\\d+#)");
		return output;
	}
	
	/**
	 * Method to truncate/alter specific partitions in the string input
	 * If table with concat
	 * @param tableName 
	 *            get the table Name
	 * @param partTable
	 *            map of partition details
	 * @param altTable
	 *            get the input string Value
	 * @param partName 
	 *            get the partition Name
	 * @param sb 
	 *           append the value to get output       
	 */
	public void tableWithConcat(String tableName, Map<String, String> partTable, String altTable, String partName,
			StringBuffer sb) {
		List<String> list = new ArrayList<>();
		String join = "";
		int count = 0;
		// In a statement built with ||, the partition is known only at run time. An IF/ELSIF chain
		// deletes by each non-DEFAULT partition's list values, and ELSE deletes rows outside all
		// of them. Partitions P1 (1,2) and P2 (3) give IF ... IN (1,2); ELSIF ... IN (3); ELSE ...
		// NOT IN (1,2,3); END IF;
		if (altTable.contains("||")) {
			String type = "";
			String valName = "";

			for (Map.Entry<String, String> entry : partTable.entrySet()) {
				String typeName = entry.getKey();
				// The filter column comes from the key tableName_name, compared ignoring case; it
				// stays empty when absent.
				if (typeName.equalsIgnoreCase(tableName + "_name")) {
					valName = entry.getValue();
				}
			}
			for (Map.Entry<String, String> entry : partTable.entrySet()) {
				type = entry.getKey();
				// Every entry whose key ends in _PARTITION_NAME is used; the key without that
				// suffix is the partition name.
				if (type.endsWith("_PARTITION_NAME")) {
					String value = "";
					type = type.replace("_PARTITION_NAME", "");
					value = entry.getValue();
					if (!value.contains("DEFAULT")) {
						// count excludes DEFAULT entries and decides between IF and ELSIF.
						count++;
						if (count == 1) {
							sb.append("IF '").append(partName).append(" = '").append(type)
								.append("' THEN DELETE FROM ").append(tableName).append(" WHERE ").append(valName)
								.append(" IN ").append(value).append(";\n");
						} else {
							sb.append("ELSIF '").append(partName).append(" = '").append(type)
								.append("' THEN DELETE FROM ").append(tableName).append(" WHERE ").append(valName)
								.append(" IN ").append(value).append(";\n");
						}
						// Parentheses are stripped so the values join into one NOT IN list: (1,2)
						// and (3) give 1,2,3.
						value = value.replace("(", "");
						value = value.replace(")", "");
						list.add(value);
					}
				}
			}
			join = String.join(",", list);
			if (count > 0) {
				sb.append("ELSE DELETE FROM ").append(tableName).append(" WHERE ").append(valName).append(" NOT IN (").
					append(join).append(");");
				sb.append("END IF;");
			}
		}
	}

//For table without concat
	/**
	* Method to truncate/alter specific partitions in the string input
	* If table without concat
	* @param tableName 
	*            get the table Name
	* @param partTable
	*            map of partition details
	* @param altTable
	*            get the input string Value
	* @param partName 
	*            get the partition Name
	* @param sb 
	*           append the value to get output       
	*/
	
	public void tableWithoutConcat(String tableName, Map<String, String> partTable, String altTable, String partName,
			StringBuffer sb) {
		// Without ||, the partition name is literal. One DELETE is emitted only when both the
		// column and that partition's value list are found; otherwise the truncate is only
		// commented out.
		if (!altTable.contains("||")) {
			String valName = "";
			String value = "";

			for (Map.Entry<String, String> entry : partTable.entrySet()) {
				String typeName = entry.getKey();
				if (typeName.equalsIgnoreCase(tableName + "_name")) {
					valName = entry.getValue();
				}
				String type = entry.getKey();
				if (type.equalsIgnoreCase(partName + "_PARTITION_NAME")) {

					value = entry.getValue();
				}
			}
			if (!valName.isEmpty() && !value.isEmpty()) {
				sb.append("DELETE FROM " + tableName + " WHERE " + valName + " IN" + value + ";");
			}
		}
	}
	/**
	 * Method to process the inputted String by checking with pattern and convert
	 * into the particular input type conversion based on pattern
	 * 
	 * @param fileName
	 *            the name of the file
	 * @param position
	 *            position of the bulk/loop logic
	 * @param input
	 *            get the input string
	 * @return processed query
	 * @throws MigrationServiceException
	 *             exception thrown
	 */
	private String doProcessQrySchema(String fileName, int position, String input) throws MigrationServiceException {
		boolean isExcludePatternValidation = false;
		String migrationType = "";
		String output = input;
		boolean isExeImmediate = false;
		boolean isExeImmedStart = false;
		String quotes = "";
		// Patterns are tried in list order. The first one whose exclude check passes and whose
		// finder matches decides the type. If none does, migrationType stays empty and
		// doCallMigrationTypeService throws. bLogicSplitter must not be null here.
		for (IBulkSplitPatternsBO identifierBO : bLogicSplitter) {
			isExcludePatternValidation = QueryConversionUtility.excludePatternValidation(identifierBO.getExcludePattern(), input);
			if (!isExcludePatternValidation)
				continue;
			Pattern pattern = Pattern.compile(identifierBO.getFinderPattern(), Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);
			if (matcher.find()) {
				migrationType = identifierBO.getName();
				break;
			}
		}
		// A statement fully wrapped in quotes and ended by quote-semicolon, such as 'DROP TABLE
		// t'; loses its opening quote and its last run of quotes. The loop keeps the last match,
		// so quotes holds that run (here one quote) and output becomes DROP TABLE t.
		if ((output.startsWith("'")) && (output.matches(".*?(\\'{1,})\\s*;"))) {
			isExeImmediate = true;
			int idx = 0;
			Pattern quotePat = Pattern.compile(".*?(\\'{1,})\\s*;");
			Matcher quoteMatch = quotePat.matcher(output);
			while (quoteMatch.find()) {
				idx = quoteMatch.start(1);
				quotes = quoteMatch.group(1);
			}
			output = output.substring(1, idx);
		}
		// For quoted text with no closing quote-semicolon, everything from the last quote on is
		// kept in quotes and put back unchanged after conversion.
		if ((output.startsWith("'")) && (!(output.matches(".*\\'{1,}" + "\\s*;")))) {
			int lastIndex = output.lastIndexOf("'");
			if (lastIndex != -1) {
				isExeImmedStart = true;
				quotes = output.substring(lastIndex);
				output = output.substring(1, lastIndex);
			}

		}
		output = doCallMigrationTypeService(migrationType, output, fileName, position);
		if (isExeImmediate || isExeImmedStart) {
			// Inside a quoted statement, the quotes around a sequence argument would end the
			// literal, so they are swapped for $q$ dollar quoting first.
			output = doHandleNextValInExecuteImmediate(output);
			output = "'" + output.trim() + quotes;
			// Only the fully quoted form had its semicolon stripped, so only that form gets it
			// back.
			output = isExeImmediate ? output + ";" : output;
		}
		return output;
	}

	/**
	 * Method to identify DBO object in input string and process by replacing
	 * the identified pattern into the required output value
	 * 
	 * @param outputVal
	 *            get the input string value
	 * @return the replaced string
	 */
	private String doHandleNextValInExecuteImmediate(String outputVal) {
		String output = outputVal;
		if (QueryConversionUtility.containsCheck(output,
				"CURRVAL")
				|| QueryConversionUtility.containsCheck(output,
						"NEXTVAL")) {
			// NEXTVAL('s1') becomes NEXTVAL($q$s1$q$), keeping any MIG_ORA_EXT. prefix. The
			// containsCheck test skips the regex when neither keyword occurs.
			Matcher matcher = NEXT_CURR_VAL_PAT.matcher(output);
			StringBuffer sb = new StringBuffer();
			int tempIndex = 0;
			while (matcher.find()) {
				String group = matcher.group();
				int startIndex = matcher.start();
				sb.append(output.substring(tempIndex, startIndex));
				group = QueryConversionUtility.replaceAll(group,
						"(?i)(\\('\\s*)",
						"($q$");
				group = QueryConversionUtility.replaceAll(group,
						"(?i)(\\s*'\\))",
						"$q$)");
				sb.append(group);
				tempIndex = matcher.end();
			}
			sb.append(output.substring(tempIndex));
			output = sb.toString();
		}
		return output;
	}

	/**
	 * This method is used to handle query conversion. The method will process
	 * input with migrationType to identify the corresponding Output required.
	 * 
	 * @param fileName
	 *            the name of the file
	 * @param position
	 *            position of the bulk/loop logic
	 * @param migrationtype
	 *            the migrationtype required
	 * @param inputSql
	 *            the inputSQL to Process
	 * @return the processed query
	 * @throws MigrationServiceException
	 *             thrown if Unhandled exception
	 */
	private String doCallMigrationTypeService(String migrationtype,
			String inputSql, String fileName, int position)
			throws MigrationServiceException {
		int queryCnt = 0;
		String outputSQL = inputSql;
		StringBuffer inputQuery = new StringBuffer(inputSql);
		// The ~#~position suffix carries the position into the task service; everything from the
		// first ~#~ in the result is cut off below.
		inputQuery.append("~#~").append(position);
		IMigrationTaskService objTaskService = null;
		switch (migrationtype) {
		case "Query":
			objTaskService = new OracleQueryMigrationService();
			outputSQL = objTaskService.handleMigrationTask(inputQuery
					.toString(), fileName, queryPatterns,
					querySplitterPatterns);
			break;
		case "Schema":
			objTaskService = new OracleSchemaMigrationService();
			outputSQL = objTaskService.handleMigrationTask(inputQuery
					.toString(), fileName,schemaPatterns, querySplitterPatterns);
			break;
		// Embedded queries go behind ##QUERY## placeholders and the outer schema statement is
		// converted alone. The queries are then converted separately and put back.
		case "Schema with Query":
			Map<String, String> queryMap = new LinkedHashMap<>(
					10);
			String input = QueryConversionUtility.doGetSchemaQueries(
					inputQuery.toString(), queryMap, queryCnt);
			objTaskService = new OracleSchemaMigrationService();
			outputSQL = objTaskService.handleMigrationTask(input, fileName,
					schemaPatterns,querySplitterPatterns);
			queryMap = QueryConversionUtility.doMigrateSchemaQueries(fileName,
					queryPatterns, querySplitterPatterns, queryMap,
					new OracleQueryMigrationService());
			outputSQL = QueryConversionUtility.doReplaceFunctionVariables(
					outputSQL, queryMap,
					"##QUERY##");
			break;
		// Reached for any unknown name, including the empty type left when no splitter matched.
		default:// If no migration type is matched
			throw new MigrationServiceException("[DSC_ERR_004_023] "
					+ MessageLoader.getMessage("DSC_ERR_004_023") + "."
					+ " " + fileName + " "
					+ MessageLoader.getMessage("queryPosInfo") + position);
		}
		if (outputSQL.contains("~#~")) {
			outputSQL = outputSQL.split("~#~(?=\\s*\\d+\\s*$)")[0];
		}
		return outputSQL;
	}

	

	/**
	 * This method is used to add the schema-view name to Query. The method will
	 * process input query to identify the Tables from FROM clause and prepend
	 * schema-view value to table in order to convert into required format.
	 * 
	 * @param schemaViewName
	 *            the input schema-View name
	 * @param query
	 *            Get the input string
	 * @return output query
	 */
	private String addSchema2Queries(String schemaViewName, String query) {
		// Without a schema name the query is returned unchanged.
		if (schemaViewName == null) {
			return query;
		}
		// Greedy group 1 makes this split at the last FROM. Group 2 is the table list up to WHERE
		// or end, and group 3 the rest. With schema S, select a from t1, t2 where x=1 becomes
		// select a  from S.t1,S.t2 where x=1.
		Pattern fromPattern = Pattern.compile("(?i)(.*)(?<!\\w)from(?!\\w)(.*?)((?<!\\w)where(?!\\w).*|$)");
		Matcher fromMatcher = fromPattern.matcher(query);
		StringBuffer outputQry = new StringBuffer(query);
		if (fromMatcher.find()) {
			outputQry = new StringBuffer(fromMatcher.group(1));
			String[] tableSplit = fromMatcher.group(2).split("\\s*,\\s*");
			String table = null;
			outputQry.append(" ").append("from").append(" ");
			String whereClause = fromMatcher.group(3);
			for (int iIndex = 0; iIndex < tableSplit.length; iIndex++) {
				table = tableSplit[iIndex].trim();
				table = addSchemaViewName(table, schemaViewName);
				outputQry.append(table).append(",");
			}
			outputQry.deleteCharAt(outputQry.length() - 1);
			if (whereClause != null) {
				outputQry.append(" ").append(whereClause);
			}
		}
		return outputQry.toString();
	}

	/**
	 * This method is used to add the schema-view name to Query. The method will
	 * process input query to identify the Tables from FROM clause and prepend
	 * schema-view value to table in order to convert into required format.
	 * 
	 * @param tabNam
	 *            Get the table name
	 * @param schemaViewName
	 *            Get the schema view name
	 * @return the tablename
	 */
	private String addSchemaViewName(String tabNam, String schemaViewName) {
		String tableName = tabNam;
		// Names already qualified by a word or quoted identifier and a dot are skipped, as are
		// ##QUERY## placeholders and DUAL. Otherwise the first run of two or more word characters
		// is prefixed: emp e becomes S.emp e.
		if (!tableName.matches("(#S#\\d+#E#)?\\s*(?:\\w+|\".*?\")\\s*\\.\\s*\\w+.*")
				&& (!tableName.contains("##QUERY##") && (!tableName.equalsIgnoreCase("DUAL")))) {
			tableName = checkForJoinsAndAppendPckName(tableName, schemaViewName);
			tableName = tableName.replaceFirst("(\\w{2,})",
					schemaViewName + "." + "$1");
		}
		return tableName;
	}

	/**
	 * Method to process the inputted String by checking with pattern and
	 * convert into the particular input type conversion based on pattern
	 * 
	 * @param tableNameStr
	 *            the name of the table
	 * @param schemaViewName
	 *            get the name of the schema view
	 * @return the qualified name of the table name
	 */
	private String checkForJoinsAndAppendPckName(String tableNameStr, String schemaViewName) {
		String tableNameString = tableNameStr;
		if (tableNameString.matches("(?i).*(?<!\\w)JOIN(?!\\w).*")) {
			Pattern joinPattern = Pattern.compile("(?i)(?<!\\w)(?:(join|left|right|outer|inner|cross|full)(\\s+outer)?\\s+)?join\\s+(\\w+)");
			Matcher joinMatcher = joinPattern.matcher(tableNameString);
			StringBuffer joinBuf = new StringBuffer();
			int lastEnd = 0;
			while (joinMatcher.find()) {
				String tabName = joinMatcher.group(3);
				// Only the joined table name at this match position is qualified.
				joinBuf.append(tableNameString, lastEnd, joinMatcher.start(3)).append(schemaViewName).append(".")
						.append(tabName);
				lastEnd = joinMatcher.end(3);
			}
			joinBuf.append(tableNameString.substring(lastEnd));
			tableNameString = joinBuf.toString();
		}
		return tableNameString;
	}
	
	/**
	 * Method to Handle Package Name addition to MAP, with the input parameters.
	 * 
	 * @param packageNameParam
	 *            package Name parameter
	 * @param packageSchemaName
	 *            package Schema Name
	 * @param varNme
	 *            variable Name
	 * @param tempVarSet
	 *            corresponding temporary set Name
	 * @param datatype
	 *            datatype used
	 */
	public void handlePackageName(String packageNameParam, String packageSchemaName, String varNme,
			Set<String> tempVarSet, String datatype) {
		// Only double-quoted package names whose inner text is all upper case are recorded.
		// Package "PKG", variable v, schema S and type NUMBER give key pkg.v and value
		// S-"PKG"-NUMBER.
		if(packageNameParam.startsWith("\"")) {
			String woQuotesPkgNme = packageNameParam.substring(1, packageNameParam.length() - 1).trim();
			if (woQuotesPkgNme.equals(QueryConversionUtility.toUpper(woQuotesPkgNme))) {
				tempVarSet.add(QueryConversionUtility.toLower(woQuotesPkgNme + "." + varNme));

				OracleMigrationService.addPackageNameMap(QueryConversionUtility.toLower(woQuotesPkgNme + "." + varNme),
						packageSchemaName + "-" + packageNameParam + "-" + datatype);
			}
		}		
	}
	
	/**
	 * 
	 *  Method to Append Buffer content extension with the input values
	 * 
	 * @param isConstant
	 *            derived from the input string
	 * @param datatype
	 *            derived from the input string
	 * @param defaultVal
	 *            from the input string
	 * @param expressionInd
	 *            derived from the input string
	 * @param sbuff
	 *            To get the values
	 */
	public void setBufferContentExt(boolean isConstant, String datatype, String defaultVal, boolean expressionInd,
			StringBuffer sbuff) {
		// Booleans print as true or false. defaultVal is written as given, unquoted, so the caller
		// passes it as SQL text.
		sbuff.append("UPPER(").append("'").append(datatype)
				.append("'").append(")").append(",");
		sbuff.append(isConstant).append(",");
		sbuff.append(defaultVal).append(",");
		sbuff.append(expressionInd).append(")").append(";");
	}
	
	/**
	 * 
	 * Method to Handle Buffer Content with the input values
	 * 
	 *Method to set the value in initial Buffer
	 * @param packageNameParam
	 *            Package name parameter
	 * @param packageSchemaName
	 *            Referred Package Schema name
	 * @param specOrBody
	 *            specOrBody ObjectType
	 * @param varNme
	 *            variable Name
	 * @param sbuff
	 *            input Buffer to modify
	 */
	public void setBufferConent(String packageNameParam, String packageSchemaName, String specOrBody, String varNme,
			StringBuffer sbuff) {
		// Starts an INSERT into MIG_ORA_EXT.MIG_PKG_VARIABLES and leaves the VALUES list open
		// after the variable name. setBufferContentExt must follow to add the remaining values and
		// close it. USER_NAME is listed only when pkgSchemaNaming is off.
		sbuff.append("INSERT INTO ").append("MIG_ORA_EXT.").append("MIG_PKG_VARIABLES")
				.append("(");
		if (!FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {
			sbuff.append("USER_NAME").append(",");
		}
		sbuff.append("PACKAGE").append("_").append(QueryConversionUtility.toUpper("name"));
		sbuff.append(",").append("SPEC_OR_BODY");
		sbuff.append(",").append("VARIABLE").append("_")
				.append(QueryConversionUtility.toUpper("name"));
		sbuff.append(",").append("VARIABLE").append("_").append("TYPE");
		sbuff.append(",").append("CONSTANT_I");
		sbuff.append(",").append(QueryConversionUtility.toUpper("default")).append("_")
				.append("VALUE");
		sbuff.append(",").append(QueryConversionUtility.toUpper("RUNTIME_EXEC_I"));
		sbuff.append(")").append(QueryConversionUtility.toUpper("values")).append("(");
		if (!FeatureLoader.getBooleanProperty("pkgSchemaNaming")
				&& !QueryConversionUtility.isGaus100()) {
			// current_user maps to current_schema() here, and to USER for Gaus100 below.
			if ("current_user".equalsIgnoreCase(packageSchemaName)) {
				sbuff.append("current_schema()").append(",");
			} else {
				sbuff.append("UPPER(").append("'").append(packageSchemaName)
						.append("'").append(")").append(",");
			}
		}
		if (QueryConversionUtility.isGaus100()) {
			if ("current_user".equalsIgnoreCase(packageSchemaName)) {
				sbuff.append("USER").append(",");
			} else {
				sbuff.append("UPPER(").append("'").append(packageSchemaName)
						.append("'").append(")").append(",");
			}
		}
		sbuff.append("UPPER(").append("'").append(packageNameParam)
				.append("'").append(")").append(",");
		sbuff.append("'").append(specOrBody).append("'")
				.append(",");
		sbuff.append("UPPER(").append("'").append(varNme).append("'")
				.append(")").append(",");
	}
	
	/**
	 * Method to check and replace the input datatype string
	 * 
	 * @param datatype
	 *            derived from the input
	 * @return the processed String
	 */
	public String checkAndReplaceDataType(String datatype) {
		String datatypeQry = datatype;
		List<String> subTypeKeyList = getSubTypeMapKey();
		for (String key : subTypeKeyList) {
			// A datatype naming a known subtype becomes its base type, so for subtype money is
			// number(10,2); money becomes number(10,2). The first matching key wins.
			if (QueryConversionUtility.equalCheck(key, datatypeQry)) {
				String value = OracleMigrationService.getPackageReplacement(key);
				value = QueryConversionUtility.finderGroup(value,"(?i)(subtype\\s+(\\w+)\\s+(?:is|as)\\s+(.*?)(;|$))", 3);
				datatypeQry = (value != null ? value : datatypeQry);
				break;
			}
		}
		return datatypeQry;
	}
	
	/**
	 * Method to get SubType Map Key
	 * 
	 * @return the listKey
	 * 
	 */
	public List<String> getSubTypeMapKey() {
		Map<String, String> packageMap = OracleMigrationService.getPackageNameMap();
		List<String> keyList = new ArrayList<String>(10);
		for (Iterator<Map.Entry<String, String>> iter = packageMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			String value = entry.getValue();
			// matches() requires the whole stored value to be one subtype declaration, as
			// doHandleSubType stores it.
			if (value != null && value.matches("(?i)(subtype\\s+(\\w+)\\s+(?:is|as)\\s+(.*?)(;|$))")) {
				keyList.add(entry.getKey());
			}
		}
		return keyList;
	}
	
	
	/**
	 * Method to do migrate Rowtype with parameters headerparam,tableNameSet
	 * 
	 * @param createTypesDDLParam
	 *            header parameters
	 * @param header
	 *            header
	 * @param tableNameSet
	 *            table Name set
	 * @return the output value
	 */
	public String migrateRowtype(Map<String, String> createTypesDDLParam, String header, Set<String> tableNameSet) {
		String output = header;
		// Group 2 is the word before the last . or # of the routine name: in procedure s.pkg.p (
		// it is pkg.
		String schemaName = QueryConversionUtility.finderGroup(header,
				"(?i)(?<!\\w)(?:procedure|function)\\s+(?:\\w+\\.)?((\\w+)[\\.#]\\w+)\\s+", 2);
		Matcher rowTypeMatch = ROW_TYPE_PAT.matcher(header);
		StringBuffer headerBuf = new StringBuffer();
		int tempIndex = 0;
		// Each IN, OUT or RETURN x%rowtype becomes schemaName.x, and x~~schemaName is recorded for
		// createTypeForPercRowType; IN emp%rowtype becomes IN pkg.emp.
		while (rowTypeMatch.find()) {
			String tableName = rowTypeMatch.group(2);
			int startIndex = rowTypeMatch.start(1);
			int endIndex = rowTypeMatch.end(1);
			headerBuf.append(header.substring(tempIndex, startIndex));
			headerBuf.append(schemaName).append(".").append(tableName);
			tempIndex = endIndex;
			tableNameSet.add(tableName + "~~" + schemaName);
		}
		headerBuf.append(header.substring(tempIndex));
		output = headerBuf.toString();
		return output;
	}

	/**
	 * Method to create Type for Percentage RowType with paramters
	 * headerparam,tableNameSet
	 * 
	 * @param createTypesDDLParam
	 *            header parameters
	 * @param tableNameSet
	 *            table Name set
	 * @return the output value
	 */
	public String createTypeForPercRowType(Map<String, String> createTypesDDLParam, Set<String> tableNameSet) {
		StringBuffer sb = new StringBuffer();
		for (String tblName : tableNameSet) {
			// Entries must have the table~~schema form written by migrateRowtype, or arr[1]
			// throws.
			String[] arr = tblName.split("~~");
			tblName = arr[0];
			String schemaName = arr[1];
			StringBuffer typeBuf = new StringBuffer();
			for (Map.Entry<String, String> entry : createTypesDDLParam.entrySet()) {
				String key = entry.getKey();
				// Keys of the form TABLE.COL_DATATYPE supply the columns. The prefix removal
				// expects the table name upper case in the key.
				if (key.matches("(?i)" + tblName + "." + "\\w+_" + "DATATYPE")) {
					key = key.replace(tblName.toUpperCase(Locale.ROOT) + ".", "");
					key = key.replace("_DATATYPE", "");
					String val = entry.getValue();
					typeBuf.append(key).append(" ").append(val).append(",").append(" ");
				}
			}
			if (!typeBuf.toString().isEmpty()) {
				// Removes the final comma but keeps its space. EMP.ID_DATATYPE=NUMBER and
				// EMP.NAME_DATATYPE=VARCHAR2(10) give CREATE TYPE pkg.emp AS ( ID NUMBER, NAME
				// VARCHAR2(10) );. A table with no column keys produces nothing.
				typeBuf.deleteCharAt(typeBuf.length() - 2);
				typeBuf.insert(0, "CREATE TYPE " + schemaName + "." + tblName + " AS ( ");
				typeBuf.insert(typeBuf.length(), ");");
				sb.append(typeBuf.toString());
			}
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * Method to Get New/Modify Procedure/Function name
	 * with parameters packageNameParam,procFnNme,delimiter
	 *  
	 * @param packageNameParam 
	 *            package Name variable parameter
	 * @param procFnNme 
	 *            procedure function string value to process
	 * @param delimiter
	 *            delimiter type
	 * @return  new updated value
	 */
	public String doGetNewProcFnNme(String packageNameParam, String procFnNme, String delimiter) {
		String packageNameVar = packageNameParam;
		String newProcName = "";
		String schemaName = "";
		packageNameVar = QueryConversionUtility.canonicalizeString(packageNameVar);
		int dotIndex = packageNameVar.indexOf('.');
		if (dotIndex != -1 && dotIndex + 1 < packageNameVar.length()) {
			schemaName = packageNameVar.substring(0, dotIndex + 1);
			packageNameVar = packageNameVar.substring(dotIndex + 1);
		}
		// With delimiter ".": package "PKG" and procedure "P", both quoted, give "PKG.P" in one
		// pair of quotes. Only the package quoted gives the same. Neither quoted gives PKG.P. A
		// schema prefix before the first dot, dot included, goes back in front.
		if (packageNameVar.contains("\"") && procFnNme.contains("\"")) {
			String quotePackageName = packageNameVar.trim();
			String quoteProcFnNme = procFnNme.trim();
			if (quoteProcFnNme.length() > 1) {
				newProcName = quotePackageName.substring(0, quotePackageName.length() - 1) + delimiter
						+ quoteProcFnNme.substring(1);
			}
		} else if (packageNameVar.contains("\"")) {
			String quotePackageName = packageNameVar.trim();
			newProcName = quotePackageName.substring(0, quotePackageName.length() - 1) + delimiter + procFnNme + "\"";
		} else {
			newProcName = packageNameVar + delimiter + procFnNme;
		}
		return schemaName + newProcName;
	}
	/**
	 * Method to do Procedure Name Replacement locally with parameter
	 * fnProcList,fnProcNameList,delimiter,packageNameParam
	 * 
	 * @param fnProcList
	 *            function Procedure list
	 * @param fnProcNameList
	 *            function procedure name list
	 * @param delimiter
	 *            delimiter type
	 * @param packageNameParam
	 *            package Name parameter
	 * @return retFnsList Return of updated function list
	 */
	public List<String> localFnProcNameReplacer(List<String> fnProcList, List<String> fnProcNameList, String delimiter,
			String packageNameParam) {
		List<String> retFnsList = new ArrayList<>(fnProcList.size());
		int fnProcSize = fnProcList.size();
		for (int iIndex = 0; iIndex < fnProcSize; iIndex++) {
			String function = fnProcList.get(iIndex);
			for (String fnName : fnProcNameList) {
				String newProcName = doGetNewProcFnNme(packageNameParam, fnName, delimiter);
				// The name is used inside regexes below, so a $ is escaped; newProcName was built
				// from the unescaped name.
				if (fnName.contains("$")) {
					fnName = fnName.replace("$", "\\$");
				}
				Map<String, String> selectList = new HashMap<>(10);
				// INSERT and UPDATE statements are hidden behind ~#~~#~~n# placeholders so names
				// inside them are not rewritten. They are restored after each name.
				function = QueryConversionUtility.getSingleOrDoubleQuoteMap(function, selectList, "select",
						"(?i)(?<!\\w)(?:INSERT|UPDATE)(?!\\w)(.*?(FROM.*?)?)(;|LOOP)", "~#~~#~~");
				if (function.matches(".*\"(?<!\\w|\\.|#|\\$)" + fnName + "(?!\\w)\".*")) {
					// The bare name inside the new name is wrapped in quotes, so a new name P_f
					// becomes P_"f".
					String procNameWithQuote = newProcName.replaceFirst(fnName, "\"" + fnName + "\"");
					function = QueryConversionUtility.replaceAll(function, "(?<!\\w|\\.|#|\\$)\"" + fnName + "\"(?!\\w)",
							procNameWithQuote);
				} else {
					// Whitespace is collapsed to single spaces so the END\s lookbehind and the
					// \sIS, \sAS, \sRETURN lookaheads see exactly one space.
					function = function.replaceAll("\\s+", " ");

					// A bare call with no argument list gets () unless it follows END or is
					// followed by a parenthesis, a dot, IS, AS or RETURN. So x := f; becomes x :=
					// f(); before f is replaced by the new name.
					function = QueryConversionUtility.replaceAll(function,
							"(?i)(?<!\\w|#|\\.|\\$|END\\s)" + fnName + "(?!\\w|\\\"\\(|\\s\\(|\\(|\\."
									+ "|\\sIS|\\sAS|\\sRETURN)",
							fnName + "()");
					function = QueryConversionUtility.replaceAll(function, "(?<!\\w|\\.|#|\\$)" + fnName + "(?!\\w)",
							newProcName);

				}
				function = QueryConversionUtility.getRplFromMap(function, selectList, "(~#~~#~~\\d+#)");
			}
			retFnsList.add(function);
		}
		return retFnsList;
	}
	
	/**
	 * Method to do reference cursor replacement locally
	 * with parameters function,refCursorVariableList
	 * 
	 * @param function
	 *            function value
	 * @param refCursorVariableList
	 *            refcursor variable List
	 * @return outFunction updated function
	 */
	public String localRefCursorReplacement(String function, List<String> refCursorVariableList) {
		String outFunction = function;
		if (!refCursorVariableList.isEmpty()) {
			// Block comments are hidden behind ##Var##n## placeholders so cursor names inside them
			// are untouched. Without DOTALL, only comments on a single line are hidden.
			Matcher commentMatcher = COMMENT_PATTERN.matcher(function);
			Map<String, String> varCommentMap = new LinkedHashMap<>(10);
			int counter = 0;
			String cursorComment = "##Var##";
			while (commentMatcher.find()) {
				outFunction = outFunction.replace(commentMatcher.group(0), cursorComment + counter + "##");
				varCommentMap.put(cursorComment + counter + "##", commentMatcher.group(0));
				counter++;
			}
			for (String refVariable : refCursorVariableList) {
				outFunction = QueryConversionUtility.doReplaceExactStr(refVariable, "SYS_REFCURSOR", outFunction);
			}
			if (!varCommentMap.isEmpty()) {
				outFunction = QueryConversionUtility.doReplaceFunctionVariables(outFunction, varCommentMap,
						cursorComment);
			}
		}
		return outFunction;
	}
	
	/**
	 * Method to do find EndProcedure Name replacement locally with parameters
	 * finalInput,outBuf,liMap,endProc,endProcNmeFull
	 * 
	 * @param finalInput
	 *            finalInput value
	 * @param outBuf
	 *            Output Buffer
	 * @param liMap
	 *            Li Map
	 * @param endProc
	 *            end Procedure
	 * @param endProcNmeFull
	 *            end Procedure Name full
	 * @return input final value after replacement
	 */
	public String findEndProcNameInMapAndRpl(String finalInput,
			StringBuffer outBuf, LinkedHashMap<String, Integer> liMap,
			String endProc, String endProcNmeFull) {
		
		String input = finalInput;
		// liMap must hold the start index recorded by doAddProcNameInMap for this same input. The
		// span from there to the end of END name is replaced by the collected text, minus a
		// trailing #S#...#E# marker.
		if (endProc != null && !endProc.isEmpty() && liMap.containsKey(endProc.trim())) {
			int index = liMap.get(endProc.trim());
			int endProcIndex = input.indexOf(endProcNmeFull) + endProcNmeFull.trim().length();
			if (endProcIndex <= input.length()) {
				String rplStr = input.substring(index, endProcIndex);
				String oldStr = outBuf.toString().trim();
				if (oldStr.endsWith("#E#")) {
					oldStr = oldStr.substring(0, oldStr.lastIndexOf("#S#"));
				}
				input = input.replace(rplStr, oldStr);
			}
			// outBuf is cleared whenever the name is known, even when no replacement was made.
			outBuf.setLength(0);
		}
		return input;
	}
	
	/**
	 * Method to do Find end Proc and Split nested contents from function
	 * procedures with parameters innerInput,outBuf
	 * 
	 * @param innerInput
	 *            input value
	 * @param outBuf
	 *            output buffer
	 * @return input String value of function procedure content
	 */
	public String findNestedAndSplit(String innerInput, StringBuffer outBuf) {
		String input = innerInput;
		// Matches an innermost block: no PROCEDURE or FUNCTION keyword between the header and an
		// END that is not END IF, END LOOP or END CASE, plus any trailing #s#n#e# markers.
		// Removing each block and re-creating the matcher on the shorter input lets enclosing
		// blocks match on later passes.
		Pattern procFinder = Pattern.compile("(?i)(?<!\\w|\\.)(procedure|function)(?!\\w|\\.)(?:(?!procedure|function).)*?(?<!\\w)end(?!\\w)\\s*(?:(?!if|loop|case)\"?\\$?\\w+\"?)?\\s*?;\\s*(?:#s#\\d+#e#\\s*)*");
		Matcher prMatcher = procFinder.matcher(input);
		while (prMatcher.find()) {
			String nestedProc = prMatcher.group();
			nestedProc = checkProcEndedProperly(nestedProc, input);
			outBuf.append(nestedProc).append(" ");
			input = input.replace(nestedProc, "");
			prMatcher = procFinder.matcher(input);
		}
		return input;
	}
	
	/**
	 * Method to do Proc Name Determination with parameters nestedProc,fullInput
	 * 
	 * @param nestedProc
	 *            nested Procedure
	 * @param fullInput
	 *            full input
	 * @return input String value of Proc Name Determination
	 */
	private String checkProcEndedProperly(
			String nestedProc, String fullInput) {
		String input = nestedProc;
		Matcher prMatcher = PROC_FINDER_PAT.matcher(input);
		String procName = null;
		if (prMatcher.find()) {
			procName = prMatcher.group(1).trim();
			procName = QueryConversionUtility.santizePattern(procName);
		}
		String pattrnStr = "(?i)(?<!\\w)(?:PROCEDURE|FUNCTION)(?!\\w)\\s+" + procName + "\\(.*?"
				+ "end\\s+" + procName + "\\s*;";
		// The block is kept when it ends with END and its own name. Otherwise the first block in
		// the full input ending with END procName is used, which can be longer than the first
		// match.
		if (input.matches(pattrnStr)) {
			return input;
		}
		String regexPattrn = "(?i)(?<!\\w)(procedure|function)(?!\\w|\\.)(?:(?!procedure|function).)*?(?<!\\w)end(?!\\w)"
				+ "\\s*(?:(?!if|loop|case)\"?\\$?" + procName + "\"?)\\s*?;\\s*(?:#s#\\d+#e#\\s*)*";
		Pattern nestFinder = Pattern.compile(regexPattrn);
		Matcher nestMatcher = nestFinder.matcher(fullInput);
		if (nestMatcher.find()) {
			return nestMatcher.group();
		}
		return input;

	}
	
	/**
	 * Method to do Add Procedure Name to map with parameters function,liMap,input
	 * 
	 * @param function
	 *            function value
	 * @param liMap
	 *            Li Map
	 * @param input
	 *            Input value
	 */
	public void doAddProcNameInMap(String function,
			Map<String, Integer> liMap, String input) {
		// Only the first PROCEDURE header is recorded, under its trimmed name. The index is -1
		// when the header text is not in input.
		Matcher prMatcher = PROCEDURE_PAT.matcher(function);
		String procName = null;
		if (prMatcher.find()) {
			procName = prMatcher.group(1);
			String procNmeMtch = prMatcher.group();
			int srtProcIndex = input.indexOf(procNmeMtch.trim());
			liMap.put(procName.trim(), srtProcIndex);
		}
	}
	
	/**
	 * Method to do Handle SubType with parameters packageNameParam,packageVariables
	 * 
	 * @param packageNameParam
	 *            package Name parameter
	 * @param packageVariables
	 *            package Variables
	 */
	public void doHandleSubType(String packageNameParam, String packageVariables) {
		String packageVar = packageNameParam;
		Map<String, String> tableVarrayVariable = new HashMap<>(10);
		String packageSchemaName = null;
		int dotIdx = packageVar.indexOf('.');
		if (dotIdx != -1 && dotIdx + 1 < packageVar.length()) {
			packageSchemaName = packageVar.substring(0, dotIdx).trim();
			packageVar = packageVar.substring(dotIdx + 1).trim();
		}
		Pattern pattern = Pattern.compile("(?i)(subtype\\s+(\\w+)\\s+(?:is|as)\\s+(.*?)(;|$))", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(packageVariables);
		while (matcher.find()) {
			// Keyed by subtype name, so a later declaration of the same name replaces an earlier
			// one.
			tableVarrayVariable.put(matcher.group(2), matcher.group(1));
		}
		// Each subtype is registered lower-cased under its bare name, package.name and, when the
		// schema differs from the package, schema.name. The value is the whole declaration.
		for (Map.Entry<String, String> entry : tableVarrayVariable.entrySet()) {
			String type = entry.getKey();
			String typeValue = entry.getValue();
			OracleMigrationService.addPackageNameMap(QueryConversionUtility.toLower(type), typeValue);
			OracleMigrationService.addPackageNameMap(QueryConversionUtility.toLower(packageVar + "." + type), typeValue);
			if (packageSchemaName != null && !QueryConversionUtility.equalCheck(packageSchemaName, packageVar)) {
				OracleMigrationService
						.addPackageNameMap(QueryConversionUtility.toLower(packageSchemaName + "." + type), typeValue);
			}
		}
	}
}
