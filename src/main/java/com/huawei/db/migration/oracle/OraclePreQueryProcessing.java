package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OraclePreQueryProcessing {
	private static final Logger logger = LogManager.getLogger(OraclePreQueryProcessing.class);
	/**
	 * Group 1 is the text between the routine name and the first AS or IS, i.e. the parameter list
	 * and any RETURN clause. An optional #S#n#E# marker may come before the name.
	 */
	private static final Pattern FUNC_PROC_PAT = Pattern.compile(
			"(?i)(?:FUNCTION|PROCEDURE)\\s+(?:#S#\\d+#E#\\s*)?\\\"?\\w*\\\"?\\.?\\\"?\\w+\\\"?(.*?)(?<!\\w)(AS|IS)(?!\\w)",
			Pattern.CASE_INSENSITIVE);
	/**
	 * The lookarounds stop ORDER from matching inside NOORDER or inside a longer identifier.
	 */
	private static final Pattern KEYWORDS_PATTERN = Pattern.compile(
			"(?i)(?<!\\w)(NOORDER|NOKEEP|NOSCALE|GLOBAL|NOCACHE|ORDER)(?!\\w)");
	
	/**
	 * This function does the pre handling required to process a create table
	 * statement with some data type or cause mis-interpretation. Note any
	 * pre/post handling which can be done in easily in finder pattern, need not
	 * to be done here.
	 * 
	 * @param inputQry Recieves the query to be processed
	 * @return pre processed Query
	 * @throws MigrationServiceException
	 */
	public static String doPreBulkChanges(String inputQry) throws MigrationServiceException {
		// Handling for create table column and Data type pairs
		Pattern tableColsPat = Pattern.compile(
				"(?i).*CREATE\\s+.*?(?<!\\w)TABLE\\s+(\\w*\\.?\\w+)\\s*\\((.*)\\).*?;?");
		// Tried before the plain pattern so the column list ends before PARTITION BY. Otherwise
		// the greedy group would run to the last ')' and take in the partition bounds.
		Pattern tableColsWithPartition = Pattern.compile(
				"(?i).*CREATE\\s+.*?(?<!\\w)TABLE\\s+(\\w*\\.?\\w+)\\s*\\((.*)\\).*?(?:PARTITION\\s+BY)");
		// The type word may not start with NULL. For "id NUMBER(10) NOT NULL," this yields id and
		// NUMBER(10), and "NOT NULL" is never recorded as a column.
		Pattern columnDataTypePat = Pattern.compile("(?i)(\\w+)\\s+((?!null)\\w+(?:\\(.*?\\))?).*?,?");
		String output = inputQry;
		String outputSql = output;

		if (QueryConversionUtility.containsCheck(outputSql, "number")) {
			// Only the '*' precision of NUMBER(*, scale) is captured (group 1); 38 is the
			// replacement text passed for it.
			output = QueryConversionUtility.doReplaceSpecificGrp(outputSql,
					"(?i)(?<!\\w)NUMBER(?!\\w)\\s*\\(\\s*(\\*)\\s*,\\s*\\d+\\s*\\)", "", "38", 1, false);
		}

		// Collect the TableName.ColumnName_DATATYPE key-value pairs of the create table statement
		output = doAddColsDataTypeToMap(output, tableColsPat, tableColsWithPartition, columnDataTypePat);

		// operations performed to handle system unsupported parameter
		outputSql = output;
		// Gets both the processed text and the untouched input.
		output = OracleQueryKeywordReplacer.doReplaceSystemUnsupportedParameter(outputSql, inputQry);

		// To disable pre oracle changes for any feature instead of disabling feature
		// call it from some external file
		output = OracleQueryKeywordReplacerExt.doPreOracleChanges(output);

		// commenting commit;rollback; unless the statement is an alter session command
		if (FeatureLoader.getBooleanProperty("TxHandler")
				&& !output.matches("(?i).*(alter\\s+session\\s+(?:ADVISE\\s+(?:COMMIT|ROLLBACK|NOTHING)|CLOSE\\s+DATABASE\\s+LINK|(?:ENABLE|DISABLE)\\s+(?:RESUMABLE|COMMIT\\s+IN\\s+PROCEDURE|GUARD|PARALLEL\\s+(?:DML|DDL|QUERY))|FORCE\\s+PARALLEL\\s+(?:DML|DDL|QUERY)).*)")) {
			// Runs only when TxHandler is on and the statement is not one of the listed ALTER
			// SESSION forms.
			outputSql = output;
			// commit is matched only at the start of a statement, rollback anywhere as a keyword
			output = QueryConversionUtility.doReplaceSpecificGrp(outputSql,
					"(?i)((?:^|(?<=;))\\s*commit\\s*;|(?<!\\w)rollback\\s*(?:work\\s*)?;)", "/*",
					"*/ null;", 1, true);
		}

		return output;
	}

	/**
	 * @param input Recieves the query to be processed
	 * @return pre processed Query
	 * @throws MigrationServiceException
	 */
	public static String doPreQueryChanges(String input) throws MigrationServiceException {
		String output = input;
		String outputSql = output;

		// Truncate function handling
		if (QueryConversionUtility.containsCheck(outputSql, "TRUNC")) {
			// TRUNC, FORCE VIEW and purge handling run before quoted text is masked, so they also
			// see text inside literals.
			output = QueryConversionUtility.doReplaceTrunc(outputSql);
		}

		outputSql = output;
		// FORCE VIEW handling
		if (QueryConversionUtility.containsCheck(outputSql, "FORCE VIEW")) {
			output = doCmntForce(outputSql);
		}

		outputSql = output;
		// purge handling
		if (outputSql.matches("(?i).*purge.*")) {

			output = doRplPurgedQry(outputSql);
		}

		Map<String, String> quoteMap = new LinkedHashMap<>(10);
		// Quoted text is swapped for ##QUOTE##n# keys held in insertion order in quoteMap. Steps
		// up to the restore must leave those keys intact.
		output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);

		OracleUtility util = new OracleUtility();

		// dbms_lob package appending function, stripping function, handle for clob
		// appending for concat operator
		if (QueryConversionUtility.containsCheck(output, "dbms_lob")) {
			output = util.stringFunctions(output);
			output = util.appendFunction(output, "query");
		}

		output = OracleQueryKeywordReplacerExt.toAddSchemaNameInFunc(output);

		// replace function
		if (QueryConversionUtility.containsCheck(output, "Replace")) {
			output = util.doModifyReplaceFunction(output);
		}

		if (QueryConversionUtility.containsCheck(output, "to_clob")) {
			output = util.doReplaceClob(output);
		}

		if (QueryConversionUtility.containsCheck(output, "CURRVAL") || QueryConversionUtility.containsCheck(output, "NEXTVAL")) {
			output = OracleUtility.doChangeNextCurrVal(output);
		}
		output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");
		return output;
	}

	/**
	 * Processing purge query
	 *
	 * @param input
	 * @return
	 */
	private static String doRplPurgedQry(String input) {
		String output = input;
		String outputSql = output;
		// #S#n#E# markers are removed only for the keyword test; the returned text keeps them.
		String cmntRmvdOp = outputSql.replaceAll("(?i)#S#\\d+#E#", "").trim();
		if (QueryConversionUtility.toLower(cmntRmvdOp).startsWith("purge")) {
			// A PURGE statement is commented out whole.
			output = "/*" + outputSql.trim() + "*/";
		} else if (QueryConversionUtility.toLower(cmntRmvdOp).startsWith("drop")) {
			// For DROP, only the PURGE word is removed, e.g. "DROP TABLE t PURGE;" becomes "DROP
			// TABLE t ;".
			output = outputSql.replaceAll("(?i)(?<!\\w)purge(?!\\w)", "");
		}
		return output;
	}

	/**
	 * Collecting the columns and their corresponding data type from the create table statement
	 *
	 * @param outputQry
	 * @param tableColsPat
	 * @param tableColsWithPartition
	 * @param columnDataTypePat
	 * @return
	 */
	private static String doAddColsDataTypeToMap(String outputQry, Pattern tableColsPat,
			Pattern tableColsWithPartition, Pattern columnDataTypePat) {
		String output = outputQry;
		String outputSql = output;
		Matcher tableColsMat = tableColsPat.matcher(outputSql);
		Matcher tableColsWithParMat = tableColsWithPartition.matcher(outputSql);
		String tableName = "";
		String tableColumns = "";
		StringBuffer sb = new StringBuffer();
		String ctStr = "";
		if (tableColsWithParMat.find()) {
			tableName = tableColsWithParMat.group(1).trim();
			tableColumns = tableColsWithParMat.group(2).trim();
			// The query is split around the column list so that it can be rebuilt with the
			// commented columns in place.
			sb.append(outputSql.substring(0, tableColsWithParMat.start(2)));
			ctStr = outputSql.substring(tableColsWithParMat.end(2));
		} else if (tableColsMat.find()) {
			tableName = tableColsMat.group(1).trim();
			tableColumns = tableColsMat.group(2).trim();
			sb.append(outputSql.substring(0, tableColsMat.start(2)));
			ctStr = outputSql.substring(tableColsMat.end(2));
		}
		// If table columns contain pattern like ',SUPPLEMENTAL LOG DATA ...', ignoring
		// the data type collection to handle replace function correctly
		tableColumns = QueryConversionUtility.doCommentPatternGrp(tableColumns,
				"(?i)(,\\s*SUPPLEMENTAL\\s+LOG\\s+DATA.*?)(,|$)", 1);
		sb.append(tableColumns).append(
				ctStr);// Building the query again after processing to get the updated
		// query

		Matcher colDataTypeMat = columnDataTypePat.matcher(tableColumns);
		// Example: table hr.emp with "sal NUMBER(8,2)" stores the key HR.EMP.SAL_DATATYPE with the
		// value NUMBER(8,2). Only the key is uppercased.
		while (colDataTypeMat.find()) {
			StringBuffer tableColumn = new StringBuffer();
			String column = colDataTypeMat.group(1).trim();
			String colDataType = colDataTypeMat.group(2).trim();

			// creating TableName.ColumnName_DATATYPE string
			tableColumn.append(tableName).append(".").append(column).append("_").append("DATATYPE");

			// Adding to the create type map, key - TABLENAME.COLUMNNAME_DATATYPE and value -
			// DATATYPE(<length>)
			OracleMigrationService.addCreateTypeMap(QueryConversionUtility.toUpper(tableColumn.toString()), colDataType);
		}
		// sb is empty only when nothing was rebuilt; the input is then returned as it was.
		output = sb.toString().isEmpty() ? output : sb.toString();
		return output;
	}

	/**
	 * This method handles create or replace statement with FORCE keyword
	 * 
	 * @param input
	 * @return
	 */
	private static String doCmntForce(String input) {

		Pattern cmntForce = Pattern.compile("(?i).*?replace\\s+(?<!\\w)(force)(?!\\w)\\s+view.*;");

		Matcher matcher = cmntForce.matcher(input);
		StringBuffer sb = new StringBuffer();
		String forceWOCmnt = null;
		String rplForce = null;
		int startIdx = 0;
		int tempIdx = 0;
		int endIdx = 0;
		while (matcher.find()) {
			tempIdx = matcher.start(1);
			endIdx = matcher.end(1);
			forceWOCmnt = matcher.group(1);
			rplForce = "/*" + forceWOCmnt + "*/";
			sb.append(input.substring(startIdx, tempIdx));
			sb.append(rplForce);
			startIdx = endIdx;
		}
		// With no FORCE VIEW match the input is returned unchanged.
		if (rplForce == null) {
			return input;
		}
		sb.append(input.substring(endIdx));
		return sb.toString();
	}

	public static String doPreBLogicChanges(String inputQry) throws MigrationServiceException {

		String output = inputQry;

		String outputSql = output;
		// operations performed to handle system unsupported parameter
		output = OracleQueryKeywordReplacer.doReplaceSystemUnsupportedParameter(outputSql, inputQry);

		// To disable pre oracle changes for any feature instead of disabling feature
		// call it from some external file
		output = OracleQueryKeywordReplacerExt.doPreOracleChanges(output);

		outputSql = output;

		if (FeatureLoader.getBooleanProperty("exceptionHandler")) {
			// commenting exception block, ignoring 'end if;end loop;' expressions
			output = QueryConversionUtility.doReplaceSpecificGrp(outputSql,
					"(?i)((?<!\\w)exception\\s+when\\s+.*?(?<!\\w))end(?!\\s+if(?!\\w+)|\\s+loop(?!\\w+)|\\w+)", "/*",
					"*/", 1, true);
		}

		// commenting commit;rollback; for PLSQL SPs
		outputSql = output;

		if (FeatureLoader.getBooleanProperty("TxHandler")) {
			// Unlike the bulk path, COMMIT is commented anywhere here, not only at the start of a
			// statement.
			output = QueryConversionUtility.doReplaceSpecificGrp(outputSql,
					"(?i)(?<!\\w)(commit\\s*;|rollback\\s*(?:work\\s*)?;)", "/*", "*/ null;", 1, true);
		}

		// Trunc handling
		if (QueryConversionUtility.containsCheck(output, "TRUNC")) {
			output = QueryConversionUtility.doReplaceTrunc(output);
		}

		// Removing the spaces around . outside the quoted text
		Map<String, String> quoteMap = new LinkedHashMap<>(10);
		output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);
		output = output.replaceAll("\\s*\\.\\s*", ".");
		output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");
		output = replaceROWIDParam(output);
		return output;
	}

	/**
	 * Replaces ROWID parameter types of functions and procedures with VARCHAR2(32)
	 *
	 * @param input
	 * @return
	 */
	private static String replaceROWIDParam(String input) {
		// Skips the header scan when ROWID appears nowhere.
		if (! QueryConversionUtility.toLower(input).contains("rowid")) {
			return input;
		}
		Matcher matcher = FUNC_PROC_PAT.matcher(input);
		int startindex;
		int endIndex;
		int tempEnd = 0;
		StringBuffer sb = new StringBuffer();
		// Text between matches is copied unchanged. Only parameter groups are rewritten, e.g.
		// "PROCEDURE p(r ROWID) IS" becomes "PROCEDURE p(r VARCHAR2(32)) IS", and ROWID_COL is
		// left alone.
		while (matcher.find()) {
			startindex = matcher.start(1);
			endIndex = matcher.end(1);
			sb.append(input.substring(tempEnd, startindex));
			String param = input.substring(startindex, endIndex);
			if (QueryConversionUtility.toLower(param).contains("rowid")) {
				sb.append(param.replaceAll("(?i)(?<!\\w)ROWID(?!\\w)", "VARCHAR2(32)"));
			} else {
				sb.append(param);
			}
			tempEnd = endIndex;
		}
		sb.append(input.substring(tempEnd));
		return sb.toString();
	}

	public static String doPreSequenceChanges(String inputQry) throws MigrationServiceException {
		String output = inputQry;
		String outputSql = output;

		// check for the maxvalue and caps it at the configured maximum value
		if (QueryConversionUtility.containsCheck(outputSql, "maxvalue")) {
			String gaussMaxValue = FeatureLoader.getStringProperty("maxValInSequence");
			// This is Long.MAX_VALUE, used when the property is empty or not a number.
			String defaultMaxVal = "9223372036854775807";

			//if key gaussMaxValue is not present in properties file
			if (gaussMaxValue.isEmpty()) {
				gaussMaxValue = defaultMaxVal;
			}
			BigInteger gaussMaxInt = null;

			try {
				gaussMaxInt = new BigInteger(gaussMaxValue);
			} catch (NumberFormatException e) {
				logger.error(ErrorLoggerUtility.getExceptionDetails(e)+ " Error occurred in number format. " + e.toString());

				//ignoring number format exception and assigning the defaultMaxVal
				gaussMaxValue = defaultMaxVal;
				gaussMaxInt = new BigInteger(defaultMaxVal);
			}
			Pattern pattern = Pattern.compile("(?i)(?<!\\w)MAXVALUE\\s+(\\d+)");
			Matcher matcher = pattern.matcher(output);
			String maxvalue = null;
			BigInteger inputMaxInt = null;
			int compareResult = 0;
			while (matcher.find()) {
				maxvalue = matcher.group(1);
				inputMaxInt = new BigInteger(maxvalue);
				compareResult = inputMaxInt.compareTo(gaussMaxInt);
				// BigInteger.compareTo returns 1 only when the value is greater. Equal or smaller
				// values are kept, e.g. 99999999999999999999 is lowered to the cap.
				if (compareResult == 1) {
					output = output.replace(maxvalue, gaussMaxValue);
				}
			}
		}
		// Only statements ending in ';' that contain one of the keywords are rewritten.
		if (output.matches("(?i).*?(?<!\\w)(NOORDER|NOKEEP|NOSCALE|GLOBAL|NOCACHE|ORDER)(?!\\w).*?;")) {
			output = commentUnsupportedKeywords(output);
		}
		
		
		// Sequence conversion stays on for every property value except "false", ignoring case,
		// including an empty value.
		if (! "false".equalsIgnoreCase(FeatureLoader.getStringProperty("MigSupportSequence"))
				&& (QueryConversionUtility.containsCheck(output, "SEQUENCE"))) {
			output = OracleUtility.doChangeSequence(output);
		}

		return output;
	}

	/**
	 * Comments out the sequence keywords matched by KEYWORDS_PATTERN
	 *
	 * @param outputQry
	 * @return
	 */
	private static String commentUnsupportedKeywords(String outputQry) {
		String output = outputQry;
		Matcher matcher = KEYWORDS_PATTERN.matcher(output);
		int startIdx = 0;
		int tempIdx = 0;
		int endIdx = 0;
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String match = matcher.group(1);
			String commentMatch = "/*" + match + "*/";
			tempIdx = matcher.start(1);
			endIdx = matcher.end(1);
			sb.append(output.substring(startIdx, tempIdx));
			sb.append(commentMatch);
			startIdx = endIdx;
		}
		sb.append(output.substring(endIdx));
		output = sb.toString();
		return output;
	}
}
