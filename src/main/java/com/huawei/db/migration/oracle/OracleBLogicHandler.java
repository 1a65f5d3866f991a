package com.huawei.db.migration.oracle;

import com.huawei.db.migration.database.bo.IBulkSplitPatternsBO;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.parser.GenericJSONParser;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.ApplicationProperty;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible to migrate Bulk Logic queries. Handles extraction of create
 * procedure.
 */
public class OracleBLogicHandler {
	/**
	 * logger object.
	 */
	private static final Logger logger = LogManager.getLogger(OracleBLogicHandler.class);

	/**
	 * This pattern checks for function keyword followed by function name
	 * procedure keyword followed by procedure name.
	 */
	private static final Pattern FUNC_FINDER_PAT = Pattern
			.compile("(?i)(?:FUNCTION|PROCEDURE)\\s+(\"?\\w*\"?\\.?\"?\\w+\"?)");
	/**
	 * Pattern to get the procedure name.
	 */
	private static final Pattern CREATE_PROCEDURE_PAT = Pattern.compile(
			"(?i).*create\\s+(?:or\\s+replace\\s+procedure\\s+)(\"?\\w*\"?\\.?\"?\\w+\"?)");
	/**
	 * DECLARE pattern.
	 */
	private static final Pattern DECLARE_TYPE_PAT = Pattern.compile("(?i)declare.*?type.*?is\\s+record.*;");

	/**
	 * Pattern to get the end part and procedure name.
	 */
	private static final Pattern END_PAT = Pattern
			.compile("(?i)(?<!\\w)end(?!\\w)\\s*((?!if|loop|case)\"?\\$?\\w+\"?)?\\s*;");

	/** Pattern to get procedure name /schema name. */
	private static final Pattern PROC_WORD_PAT = Pattern.compile("(\\w+)\\.(\\w+)");
	/**
	 * Pattern to find record type declarations.
	 */
	private static final Pattern RECORD_PAT = Pattern
			.compile("(?i)(?<!\\w)type\\s+(\\w+)\\s+(?:is|as)\\s+RECORD\\s*\\(.*?;");

	/**
	 * Pattern to find the procedures or functions.
	 */
	private static final Pattern FUNCTION_PROCEDURE_PAT = Pattern
			.compile("(?i)(?:FUNCTION|PROCEDURE)\\s+(\"?\\w*\"?\\.?\\s*\"?\\w+\"?)");
	/**
	 * Pattern to find create statement.
	 */
	private static final Pattern FN_CREATE_PATTERN = Pattern.compile("(?i).*(create\\s+(or\\s+replace\\s+))");
	/**
	 * Pattern to find arguments passed to SQLERRM.
	 */
	private static final Pattern SQLERRM_PAT = Pattern.compile("(?i)SQLERRM\\s*(\\(\\s*[\\w\\s\\,]*\\s*\\))");

	/**
	 * Pattern to find argument datatypes for the grant clause.
	 */
	private static final Pattern GRANT_DATA_TYPES_PAT = Pattern
			.compile("(?i)\\w+\\s+(?:in\\s+|inout\\s+)?(\\w+(?:\\.\\w+\\%\\w+)?)");
	/**
	 * Pattern to find grant line.
	 */
	private static final Pattern GRANT_LINE_PAT = Pattern.compile("(?i)grant\\s+execute\\s+on\\s+(.*?)\\s+to(.*?);");
	/**
	 * Pattern for select statement.
	 */
	public static final String SELECT_RPL_PATTERN = "(~#~~#~~\\d+#)";
	/**
	 * Replace string for select pattern.
	 */
	public static final String SELECT_REPLACE_STR = "~#~~#~~";
	/**
	 * Static variable to store package name.
	 */
	private static String packageWithSchemaName = "";

	/**
	 * Pattern for declare statement.
	 */
	private static Pattern declarePattern = Pattern
			.compile("(?i).*?(?<!\\w)declare|.*?(?<!\\w)(?:as|is(?!\\w))(?!\\w)(.*?)(?<!\\w)(?:begin|\\/)(?!\\w).*");
	/**
	 * Pattern for select statement.
	 */
	private static final String SELECT_PATTERN = "(?i)(?<!\\w)(?:INSERT|SELECT|UPDATE)(?!\\w)(.*?(FROM.*?)?)(;|LOOP)";
	/**
	 * Users found in grant clauses.
	 */
	private static Set<String> listUser = ConcurrentHashMap.newKeySet(10);
	/**
	 * Pattern to find the package or function name for schema naming.
	 */
	private Pattern packageFinderPattern;
	/**
	 * Pattern to find the return clause of ref cursor types.
	 */
	private Pattern cursorReturnPattern;
	/**
	 * Pattern to find package, function or sequence name.
	 */
	private Pattern packageNameFinder;
	/**
	 * Pattern to find function or procedure names.
	 */
	private Pattern funcFinderPatten;
	/**
	 * Variable to check schema.
	 */
	private Pattern schemaFinderPattern;
	/**
	 * Pattern for declare type.
	 */
	private Pattern declareTypePattern;
	/**
	 * Pattern to find the end part and procedure name.
	 */
	private Pattern endFinderPattern;
	/**
	 * Variable to find proc name in Variable.
	 */
	private Pattern procWordPattern;
	/**
	 * Pattern to find the return type of functions.
	 */
	private Pattern funcReturnPattern;
	/**
	 * Pattern to find the procedures or functions.
	 */
	private Pattern grantFuncPattern;
	/**
	 * Pattern for get the Datatype in grant queries.
	 */
	private Pattern grantDataTypesPattern;
	/**
	 * Pattern for get the grant line.
	 */
	private Pattern grantLinePattern;
	/**
	 * Pattern to find the procedures or functions.
	 */
	private Pattern addPackagePattern;
	/**
	 * Pattern to find procedure or function with schema name.
	 */
	private Pattern setPackagePattern;
	/**
	 * Grant statements for the functions and procedures.
	 */
	private Set<String> listFunc = new HashSet<String>(10);
	/**
	 * Users that require grant lines.
	 */
	private Set<String> listGrant = new HashSet<String>(10);
	/**
	 * Matcher object to check lines with declare pattern.
	 */
	private Matcher declareMatcher = null;
	/**
	 * Pattern to find table or varray type declarations.
	 */
	private Pattern varrayTablePat = Pattern.compile(
			"(?i)(?<!\\w)TYPE\\s+.*?(\"?\\w*\"?\\.?\"?\\w+\"?).*?(?:IS|AS)\\s+(?:TABLE|VARRAY\\s*\\(\\s*\\d+\\s*\\))\\s+OF\\s+(.*?)\\/?;(.*)");

	/**
	 * Matcher to check varray table.
	 */
	private Matcher varrayTablematcher = null;
	/**
	 * To get datatype.
	 */
	private String tableDataType = "";
	/**
	 * To find whether type defined inside a package.
	 */
	private boolean isPackage = false;
	/**
	 * Storing the create schema.
	 */
	private String createSchema = null;
	/**
	 * Package name as found in the query, possibly with schema.
	 */
	private String pkgSchemaName = null;
	/**
	 * Package name to store the package name.
	 */
	private String packageName = "";
	/**
	 * Query count variable to store the query count.
	 */
	private int queryCount = 0;
	/**
	 * Storing the create type map.
	 */
	private Map<String, String> createTypesDDL = null;
	/**
	 * To store package comment format.
	 */
	private String pkgCommentStr = null;
	/**
	 * Store schema name for individual file to put it in function set.
	 */
	private String schema = "";
	/**
	 * Package name to store the package name.
	 */
	private String pkgName = "";
	/**
	 * Handle anonymous block or not.
	 */
	private boolean isAnonymousBlck;
	/**
	 * Handles blogic ddl statements.
	 */
	private OracleBLogicDDLHandler ddlHandler;
	/**
	 * Local variable for query patterns.
	 */
	private List<IQueryPatternsBO> queryPatterns;
	/**
	 * Local variable for bulk splitpatterns.
	 */
	private List<IBulkSplitPatternsBO> bLogicSplitPatterns;
	/**
	 * Local variable for querysplitter patterns.
	 */
	private List<IQuerySplitterPatternsBO> querySplitterPatterns;
	/**
	 * LocalVariable for bulk collect.
	 */
	private List<IBulkSplitPatternsBO> bLogicSplitter;
	/**
	 * Varaible for query Pattern.
	 */
	private List<IQueryPatternsBO> schemaPatterns;
	/**
	 * delimiterFnProc.
	 */
	private String delimiterFnProc;
	/**
	 * fileName.
	 */
	private String fileName;
	/**
	 * packageNameFnProc.
	 */
	private String packageNameFnProc;

	/**
	 * Method to perform BLogic Package Split Process.
	 *
	 * @param inputList
	 *            the input list
	 * @param fileNameParam
	 *            the file name param
	 * @param bLogicPatterns
	 *            the b logic patterns
	 * @return the values
	 * @throws MigrationServiceException
	 */
	public List<String> doBLogicPkgSplitProcess(final List<String> inputList, final String fileNameParam,
			final List<?> bLogicPatterns) throws MigrationServiceException {

		// Queries are handled one by one, and the output list keeps the input's size and order.
		// Package name, schema and comment state found in one query carry over to the next ones.
		fileName = fileNameParam;
		final List<String> outputList = new ArrayList<>(inputList.size());

		String output = null;
		String input = null;
		initializeJsonParserObjects(bLogicPatterns);
		patternForPackage();
		for (int position = 0; position < inputList.size(); position++) {
			try {

				input = inputList.get(position);
				output = getMigOutput(input);

				ProgressUtil.printProgress();

				outputList.add(output);
			} catch (final RuntimeException e) {
				ErrorLoggerUtility.failedQryCnt();
				ErrorLoggerUtility.failedFileCnt(fileName);
				// A query that throws is logged with a 1-based position and copied through
				// unchanged.
				logger.error(ErrorLoggerUtility.getExceptionDetails(e)
						+ " Error occurred while processing input in BLogic Migration. " + fileName + " "
						+ MessageLoader.getMessage("queryPosInfo") + (position + 1));
				outputList.add(input);
			}
		}

		return outputList;
	}

	/**
	 * Method to fetch output.
	 * 
	 * @param input
	 *            input string
	 * @return string
	 */
	private String getMigOutput(final String input) {
		String output = QueryConversionUtility.doRemoveExtraSpace(input);

		if (QueryConversionUtility.containsCheck(output, "EDITIONABLE")) {
			output = output.replaceFirst("(?i)EDITIONABLE", "");
		}

		final OracleUtility utility = new OracleUtility();
		output = utility.doRplParallelEnable(output);

		if (FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {
			// Matched against the original input, before whitespace and EDITIONABLE changes.
			final Matcher packageMatcher = packageFinderPattern.matcher(input);
			output = packageName(output, input, packageMatcher);
		}

		output = checkPackage(output);

		if (output.trim().matches("(?i).*(?<!\\w)begin(?!\\w).*") && !QueryConversionUtility.isGaus100()) {
			output = OraclePostProcessing.doGetUDTChanges(output, true);
		}
		/** adding create schema in file */
		if (FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {
			// createSchema is cleared so it is emitted once. pkgCommentStr is not cleared, so once
			// set it prefixes every later query of this object. It is prepended last, so it comes
			// before CREATE SCHEMA.
			if (createSchema != null) {
				output = createSchema + output;
				createSchema = null;
			}
			if (pkgCommentStr != null) {
				output = pkgCommentStr + output;
			}
		}
		return output;
	}

	/**
	 * METHOD TO INITIALIZE VARIABLES.
	 * 
	 */
	private void patternForPackage() {
		if (FeatureLoader.getBooleanProperty("pkgSchemaNaming") && packageFinderPattern == null) {
			// Group 1 is PACKAGE or FUNCTION, group 2 the optional BODY, and group 3 the name with
			// optional schema and quotes. Group 4 is the text after IS/AS, skipping one #S#n#E#
			// marker and an optional FUNCTION/PROCEDURE word, up to the first "(". The pattern is
			// compiled once per instance, only with pkgSchemaNaming.
			packageFinderPattern = Pattern.compile("(?i).*create\\s+(?:or\\s+replace\\s+" + "(?:EDITIONABLE\\s+)?"
					+ "(package|function)\\s+" + "(body\\s+)?)" + "(\\\"?\\w*\\\"?\\.?\\\"?\\w+\\\"?)\\s+"
					+ "(?:(?:IS|AS)\\s+" + "(?:#S#\\d+#E#\\s*)?" + "(?:FUNCTION|PROCEDURE)?" + "(.*?)\\()?");
		}
	}

	/**
	 * Method for Package check.
	 * 
	 * @param outputVal
	 *            String
	 * @return String
	 */
	private String checkPackage(final String outputVal) {
		String output = outputVal;
		if (output.matches("(?i).*(?<!\\w)PACKAGE(?!\\w).*")) {
			final StringBuffer outputBuff = new StringBuffer();

			// Order matters: the trailing END is removed and nested routines are split before
			// getFnProcPackage looks for the body header. A null list means no body header was
			// found, and the text is then handled as a specification.
			output = removePkgEnd(output);
			output = splitNestedProc(output);
			final StringBuffer recordTypeBodyDec = new StringBuffer();
			final List<String> packageFuncProc = getFnProcPackage(output, recordTypeBodyDec);
			spliPkgVars(output, packageFuncProc, outputBuff);

			output = outputBuff.toString();
		} else {
			// Collects dotted references for the file map. The optional leading part drops a
			// schema, so "hr.pkg_a.get_x" yields "pkg_a.get_x", while "pkg_a.get_x" is kept as is.
			final Set<String> getPkgNames = QueryConversionUtility.getUniqueMatchedGrpsInSet(output,
					"(?:\"?\\w+\"?\\s*\\.)?(\"?\\w+\"?\\s*\\.\\s*\"?\\w+\"?)", 1);
			if (!getPkgNames.isEmpty()) {
				OracleMigrationService.addPackageFileMapFrmSet(fileName, getPkgNames);
			}
		}
		return output;
	}

	/**
	 * This method process Package var.
	 * 
	 * @param output
	 *            String
	 * @param packageFuncProc
	 *            List<String>
	 * @param outputBuff
	 *            StringBuffer
	 */
	private void spliPkgVars(final String output, final List<String> packageFuncProc, final StringBuffer outputBuff) {
		if (packageFuncProc != null) {
			final List<String> pkgVarsList = new ArrayList<>(10);
			while (!packageFuncProc.isEmpty() && packageFuncProc.get(0).startsWith("INSERT")) {
				pkgVarsList.add(packageFuncProc.remove(0));
			}
			if (!pkgVarsList.isEmpty()) {
				outputBuff.append("BEGIN").append(IGaussDBConstants.NEW_LINE);

				for (final String insert : pkgVarsList) {
					outputBuff.append(insert).append(IGaussDBConstants.NEW_LINE);
				}
				outputBuff.append("END").append(";");
				outputBuff.append(IGaussDBConstants.NEW_LINE).append("/");
				outputBuff.append(IGaussDBConstants.NEW_LINE);
			}
			for (final String singleFn : packageFuncProc) {
				// Drops the name after a routine's END, e.g. "END get_x;" becomes "END;". END IF,
				// END LOOP and END CASE are not touched.
				final String singleFnOut = singleFn.replaceAll(
						"(?i)(?<!\\w)end\\s+(?!if|loop|case)(\\w+|\\w*\\.?\\w*\\.?\\w*|\\w*.?" + "##QUOTE##" + "\\d+#)"
								+ "\\s*;",
						"END;");
				outputBuff.append(singleFnOut).append(IGaussDBConstants.NEW_LINE);
			}
		} else {
			fillOutPutBuff(output, outputBuff);
		}
	}

	/**
	 * This method fills buffer for output.
	 * 
	 * @param output
	 *            String.
	 * @param outputBuff
	 *            StringBuffer.
	 */
	private void fillOutPutBuff(final String output, final StringBuffer outputBuff) {
		// pkgSchemaName is left by packageName() for this or an earlier query. A null or empty
		// list emits nothing.
		final List<String> varList = processPkgSpecification(output, pkgSchemaName);
		if (varList != null && !varList.isEmpty()) {
			outputBuff.append("BEGIN").append(IGaussDBConstants.NEW_LINE);

			for (final String insert : varList) {
				outputBuff.append(insert).append(IGaussDBConstants.NEW_LINE);
			}
			outputBuff.append("END").append(";");
			outputBuff.append(IGaussDBConstants.NEW_LINE).append("/");
		}
	}

	/**
	 * This method extracts the package name and removes quotes and schema.
	 * 
	 * @param outputVal
	 *            String.
	 * @param input
	 *            String
	 * @param packageMatcher
	 *            Matcher
	 * @return String.
	 */
	private String packageName(final String outputVal, final String input, final Matcher packageMatcher) {
		String output = outputVal;
		if (packageMatcher.find()) {
			// Group 3 is the name as written. pkgSchemaName keeps it with quotes and schema for
			// later lookups, while packageName is cleaned.
			packageName = packageMatcher.group(3);
			pkgSchemaName = packageName;
			if (packageName != null && packageName.contains("\"")) {
				final String packageNameWithoutQuote = packageName.replaceAll("\"", "");
				output = output.replace(packageName, packageNameWithoutQuote);
				packageName = packageNameWithoutQuote;
			}

			final String functionName = packageMatcher.group(4);
			if (functionName != null && functionName.contains("\"")) {
				final String functionNameWithoutQuote = functionName.replaceAll("\"", "");
				output = output.replace(functionName, functionNameWithoutQuote);
			}
			String schemaName = null;
			if (packageName != null) {
				final int index = packageName.indexOf('.');
				// Example "HR.PKG_A": schemaName "HR." is removed everywhere in output, and
				// packageName becomes "PKG_A". A name ending in a dot is left as is.
				if (index != -1 && index + 1 < packageName.length()) {
					schemaName = packageName.substring(0, index + 1);
					output = output.replace(schemaName, "");
					packageName = packageName.replace(schemaName, "");
				}
			}
			final String sqlType = packageMatcher.group(1);
			final String body = packageMatcher.group(2);
			if ("PACKAGE".equalsIgnoreCase(sqlType) && (body == null || body.isEmpty())) {
				pkgCommentStr = "/*~~" + packageName + "~~" + "*/";
			}
			// CREATE SCHEMA is set only when the input never mentions "body" and a routine name
			// follows the IS/AS.
			if (!QueryConversionUtility.containsCheck(input, "body") && functionName != null) {
				createSchema = "CREATE SCHEMA " + packageName + "; ";
			}
		}
		return output;
	}

	/**
	 * Method to perform BLogic Process.
	 * 
	 * @param inputList
	 *            the input list
	 * @param fileNameParam
	 *            the file name param
	 * @param bLogicPatterns
	 *            the b logic patterns
	 * @return the values
	 * @throws MigrationServiceException
	 */
	public List<String> doBLogicProcess(final List<String> inputList, final String fileNameParam,
			final List<?> bLogicPatterns) throws MigrationServiceException, InterruptedException {

		fileName = fileNameParam;
		final List<String> outputList = new ArrayList<>(inputList.size());

		initializeJsonParserObjects(bLogicPatterns);
		final String plsqlCollection = FeatureLoader.getStringProperty("plsqlCollection");

		String input;
		String output;
		boolean percTypeFlag = false;
		// Per query, isAnonymousBlck starts true and is cleared for packages or when a
		// FUNCTION/PROCEDURE header is found. percTypeFlag is sticky: after one query contains
		// %type, it stays true for the rest of this call.
		for (int position = 0; position < inputList.size(); position++) {
			input = inputList.get(position);
			output = input;
			try {
				isAnonymousBlck = true;
				percTypeFlag = getPercTypeFlag(input, percTypeFlag);

				output = getOutput(input);

				final Set<String> percRowTypeSet = new HashSet<>(10);
				// Package bodies are split into one unit per routine; everything else goes through
				// fillOutBuffer as one unit.
				if (output.matches("(?i).*(?<!\\w)PACKAGE(?!\\w).*")) {
					output = handlePackageProc(output);
					final StringBuffer recordTypeBodyDec = new StringBuffer();
					final List<String> packageFuncProc = getFnProcPackage(output, recordTypeBodyDec);
					final StringBuffer outputBuff = new StringBuffer();
					output = computeOutput(queryPatterns, bLogicSplitPatterns, querySplitterPatterns, bLogicSplitter,
							schemaPatterns, output, input, packageFuncProc, plsqlCollection, position, percRowTypeSet,
							outputBuff, recordTypeBodyDec);
					isAnonymousBlck = false;
				} else {
					output = fillOutBuffer(queryPatterns, bLogicSplitPatterns, querySplitterPatterns, bLogicSplitter,
							schemaPatterns, output, plsqlCollection, position, percRowTypeSet);
				}
				getOutListAndLogError(outputList, percTypeFlag, output);
			} catch (final RuntimeException e) {
				// A failed query is still counted as processed, and its original text keeps its
				// position in the list.
				handleException(e, position);
				outputList.add(input);
			}
			// Progress is reported for failed queries too.
			ProgressUtil.printProgress();
		}

		return outputList;
	}

	/**
	 * This method initialize JSON objects.
	 * 
	 * @param bLogicPatterns
	 *            List<?>
	 */
	private void initializeJsonParserObjects(final List<?> bLogicPatterns) {
		final GenericJSONParser objJSONParser = new GenericJSONParser();
		// These casts are unchecked. Each JSON key must map to a list of the named type, and
		// bLogicPatterns must hold IBulkSplitPatternsBO items; otherwise a ClassCastException
		// appears where the elements are used.
		queryPatterns = (List<IQueryPatternsBO>) objJSONParser.getJSONObject("oracle-query");
		bLogicSplitPatterns = (List<IBulkSplitPatternsBO>) bLogicPatterns;
		querySplitterPatterns = (List<IQuerySplitterPatternsBO>) objJSONParser
				.getJSONObject("oracle-query-splitter");
		bLogicSplitter = (List<IBulkSplitPatternsBO>) objJSONParser.getJSONObject("oracle-blogic-splitter");
		schemaPatterns = (List<IQueryPatternsBO>) objJSONParser.getJSONObject("oracle-schema");
		ddlHandler = new OracleBLogicDDLHandler(queryPatterns, querySplitterPatterns, schemaPatterns,
				bLogicSplitter);
		if (packageNameFinder == null) {
			// For the SEQUENCE alternative, groups 1 and 2 stay null. Group 3 is the name and may
			// have spaces around the dot. Compiled once per instance.
			packageNameFinder = Pattern.compile("(?i)create\\s+(?:or\\s+replace\\s+" + "(?:EDITIONABLE\\s+)?"
					+ "(package|function)\\s+" + "(body\\s+)?" + "|SEQUENCE\\s+" + ")(\"?\\w*\"?(\\s*\\.\\s*)?\"?\\w+\"?)");
		}
	}

	/**
	 * This method handles perc type flag.
	 * 
	 * @param input
	 *            String
	 * @param flag
	 *            boolean
	 * @return boolean
	 */
	private boolean getPercTypeFlag(final String input, final boolean flag) {
		boolean percTypeFlag = flag;
		if (QueryConversionUtility.containsCheck(input, "%type")) {
			percTypeFlag = true;
		}
		return percTypeFlag;
	}

	/**
	 * This method migrates the output, adds it to the list and updates the
	 * query count.
	 * 
	 * @param outputList
	 *            List<String>
	 * @param percTypeFlag
	 *            boolean
	 * @param output
	 *            String
	 */
	private void getOutListAndLogError(final List<String> outputList, final boolean percTypeFlag, String output) {
		final String input;
		input = output;
		output = getMigratedOutput(percTypeFlag, input);

		outputList.add(output);

		// queryCount holds the routines found in the current query; the loop adds them to the
		// processed count, and the count then starts again for the next query.
		for (int i = 0; i < queryCount; i++) {
			ErrorLoggerUtility.updateQryCnt();
		}
		queryCount = 0;
	}

	/**
	 * This method do some changes in output.
	 * 
	 * @param percTypeFlag
	 *            boolean
	 * @param input
	 *            String
	 * @return String
	 */
	private String getMigratedOutput(final boolean percTypeFlag, final String input) {
		String output;
		output = input;

		// Order matters: the spec changes work on the bare query. The anonymous block marker is
		// added last, so it comes before any CREATE SCHEMA, package_name_list or package comment
		// prefix.
		output = doChangesInSpec(output);
		if (!QueryConversionUtility.isGaus100()) {
			output = handlePkgSchemaNaming(output, percTypeFlag);
		}

		output = handleGrant(output, percTypeFlag);

		/** added new config for adding tag in function. */
		output = addPackageTag(output);

		if (ApplicationProperty.getBooleanProperty("executesqlingauss") && isAnonymousBlck
				&& !QueryConversionUtility.isGaus100() && !QueryConversionUtility.containsCheck(output, "TRIGGER")) {
			output = doChckForAnonymousBlckAndPutComment(output);
		}
		return output;
	}

	/**
	 * This method gets output by replacing some conditions.
	 * 
	 * @param input
	 *            String
	 * @return String
	 */
	private String getOutput(final String input) {
		String output;
		// The package name is taken from the original input, since pre-processing rewrites the
		// text. Record types are moved out of DECLARE only after that.
		output = doPreBlogicChanges(input);
		output = doExtractPackageName(output, input);
		output = anonymousFunc(output);
		return output;
	}

	/**
	 * This method process the string and modify line if it match this
	 * condition.
	 * 
	 * @param input
	 *            String
	 * @return String
	 */
	private String doChckForAnonymousBlckAndPutComment(final String input) {
		String output = input;
		// Only a query with a standalone BEGIN word gets the marker.
		if (output.matches("(?i).*(?<!\\w)begin(?!\\w).*")) {
			output = "/*~#~AnonymousBlock~#~*/" + System.lineSeparator() + output;
		}
		return output;
	}

	/**
	 * <p>
	 * This Method migrates changes in the Spec of package.
	 * </p>
	 * 
	 * @param input
	 *            Query to be processed.
	 * @return Query as String.
	 */
	public String doChangesInSpec(final String input) {
		String output = input;
		// Applies only to Gauss100 specifications. A "ref_cursor" type declaration is commented
		// out, then comments are masked so the name inside the new comment survives. Every other
		// use of the name becomes SYS_REFCURSOR, e.g. "v ref_cursor;" gives "v SYS_REFCURSOR;",
		// and the comments are restored.
		if (QueryConversionUtility.isGaus100() && !QueryConversionUtility.containsCheck(output, "body")) {
			final Matcher refCursor = Pattern
					.compile("(?i)(?<!\\w)create\\s+or\\s+replace\\s+package\\s+" + "(\\w+(?:\\.\\w+)?)"
							+ "\\s+as\\s+((?<!\\w)type\\s+(ref_cursor)\\s+is\\s+ref\\s+cursor(?!\\w).*?;)")
					.matcher(output);
			String refCur = "";
			if (refCursor.find()) {
				refCur = refCursor.group(3);
				output = output.replaceAll("(?i)((?<!\\w)type\\s+ref_cursor\\s+is\\s+ref\\s+cursor(?!\\w).*?;)",
						"/* $1 */");
				final Map<String, String> commentMap = new LinkedHashMap<>(10);
				output = QueryConversionUtility.getSingleOrDoubleQuoteMap(output, commentMap, "/*",
						"\\/\\*.*?\\*\\/", "##COMMENT##");
				output = output.replaceAll("(?<!\\w)" + refCur + "(?!\\w)", "SYS_REFCURSOR");
				output = QueryConversionUtility.getRplFromMap(output, commentMap, "(##COMMENT##\\d+#)");
			}
			if (output.matches("(?i).*?(?<!\\w)create\\s+or\\s+replace\\s+package(?!\\w).*?")) {
				String pkg = null;
				String pkgReplacement = null;
				final Map<String, String> packageMap = OracleMigrationService.getPackageNameMap();
				for (final Map.Entry<String, String> pckgNameMap : packageMap.entrySet()) {
					pkg = pckgNameMap.getKey();
					pkgReplacement = pckgNameMap.getValue().trim();
					// Only dotted keys such as "pkg_a.t_list" are rewritten, case-insensitively,
					// to their mapped value.
					if (QueryConversionUtility.containsCheck(output, pkg) && pkg.contains(".")) {
						output = output.replaceAll("(?i)(?<!\\w)" + pkg, pkgReplacement);
					}
				}
				// SUBTYPE declarations right after IS, and the PIPELINED keyword of function
				// headers, are commented out.
				output = output.replaceAll("(?i)(?<!\\w)is\\s+(SUBTYPE" + "(?!\\w).*?(?<!\\w)is(?!\\w).*?;)",
						"IS /* $1 */");
				output = output.replaceAll(
						"(?i)((?<!\\w)function" + "(?!\\w).*?(?<!\\w)return(?!\\w).*?)((?<!\\w)PIPELINED(?!\\w))",
						"$1 /* $2 */");
			}
		}
		return output;
	}

	/**
	 * Method for change in Blogic change.
	 * 
	 * @param input
	 *            String
	 * @return String
	 * @throws MigrationServiceException
	 *             MigrationServiceException
	 */
	public String doPreBlogicChanges(final String input) throws MigrationServiceException {
		String output;
		if (!QueryConversionUtility.isGaus100()) {
			output = doPreQueryChanges(input);
		} else {
			// The Gauss100 path turns the bulk handler flag off before preprocessing.
			OracleBulkHandler.setBulkHandlerFlag(false);
			output = Gauss100Preprocessor.doMigrateForGaussHundred(input);
		}
		return output;
	}

	/**
	 * This is to handle Package conditions.
	 * 
	 * @param input
	 *            String
	 * @return String
	 */
	public String handlePackageProc(final String input) {
		String output = input;
		isPackage = true;
		// Cursor RETURN clauses and the closing END are handled only off Gauss100 or when package
		// splitting is on; nested routines are always split. Once set here, isPackage stays true
		// for all later queries of this object.
		if (!QueryConversionUtility.isGaus100() || FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")) {
			output = handleCursorPart(output);
			output = removePkgEnd(output);
		}
		output = splitNestedProc(output);
		return output;
	}

	/**
	 * This method add grant line in output.
	 * 
	 * @param input
	 *            String
	 * @param percTypeFlag
	 *            boolean
	 * @return String
	 */
	public String handleGrant(final String input, final boolean percTypeFlag) {
		String output = input;
		/** Add grants in function and procedures equivalent to packages */
		if (!QueryConversionUtility.isGaus100() && FeatureLoader.getBooleanProperty("addGrantLine")) {
			// Function grants are collected first so addGrantLineFinal can pair them with users.
			addGrantLine(output);
			output = addGrantLineFinal(output);
		}
		return output;
	}

	/**
	 * This method handles exception.
	 * 
	 * @param e
	 *            Exception
	 * @param position
	 *            int
	 */
	private void handleException(final Exception e, final int position) {
		// Unlike doBLogicPkgSplitProcess, a failure here is also counted as a processed query.
		ErrorLoggerUtility.updateQryCnt();

		ErrorLoggerUtility.failedQryCnt();

		ErrorLoggerUtility.failedFileCnt(fileName);

		logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " [DSC_ERR_004_040] "
				+ MessageLoader.getMessage("DSC_ERR_004_040") + " " + fileName + " "
				+ MessageLoader.getMessage("queryPosInfo") + (position + 1));
	}

	/**
	 * This Method adds create schema, package name list and package comment
	 * to the output.
	 * 
	 * @param outputVal
	 *            String
	 * @param percTypeFlag
	 *            boolean
	 * @return String
	 */
	private String handlePkgSchemaNaming(final String outputVal, final boolean percTypeFlag) {
		String output = outputVal;
		/** adding create schema in file */
		if (FeatureLoader.getBooleanProperty("pkgSchemaNaming") && createSchema != null) {
			output = createSchema + output;
			createSchema = null;
		}

		/** adding package list in file */
		final String schemaName = addSetPackageName(output, percTypeFlag);
		// When addSetPackageName returns a prefix, the query is bracketed by "set
		// package_name_list='X';" and "reset package_name_list;". The package comment goes in
		// front of both.
		if (schemaName != null) {
			output = schemaName + output + System.lineSeparator() + "reset package_name_list;";
		}

		if (FeatureLoader.getBooleanProperty("pkgSchemaNaming") && pkgCommentStr != null) {
			output = pkgCommentStr + output;
		}
		return output;
	}

	/**
	 * Computes the output for a package body or specification.
	 * 
	 * @param output
	 *            String
	 * @param input
	 *            String
	 * @param packageFuncProc
	 *            List<String>
	 * @param plsqlCollection
	 *            String
	 * @param position
	 *            int
	 * @param outputBuff
	 *            StringBuffer
	 * @param recordTypeBodyDec
	 *            StringBuffer
	 * @return String
	 */
	private String computeOutput(final List<IQueryPatternsBO> queryPatterns,
			final List<IBulkSplitPatternsBO> bLogicSplitPatterns,
			final List<IQuerySplitterPatternsBO> querySplitterPatterns,
			final List<IBulkSplitPatternsBO> bLogicSplitter, final List<IQueryPatternsBO> schemaPatterns,
			final String outputVal, final String input, final List<String> packageFuncProc,
			final String plsqlCollection, final int position, final Set<String> percRowTypeSet,
			final StringBuffer outputBuff, final StringBuffer recordTypeBodyDec) throws InterruptedException {
		String output = outputVal;
		if (packageFuncProc != null) {
			fillOutputBuff(queryPatterns, bLogicSplitPatterns, querySplitterPatterns, bLogicSplitter, schemaPatterns,
					packageFuncProc, plsqlCollection, position, percRowTypeSet, outputBuff, recordTypeBodyDec);
		} else {
			fillOutBuffer(output, outputBuff);
			// On Gauss100 without package splitting, a specification that produced no variable
			// block passes through unchanged.
			if (QueryConversionUtility.isGaus100() && !FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")
					&& outputBuff.toString().isEmpty()) {
				outputBuff.append(output);
			}
		}
		String recordDec = "";
		if (!QueryConversionUtility.isGaus100()) {
			// Record types from the specification become CREATE statements only for VARRAY
			// collections and only when the input mentions "body". recordDec otherwise stays
			// empty.
			if (QueryConversionUtility.equalCheck(plsqlCollection, "VARRAY")
					&& QueryConversionUtility.containsCheck(input, "body")) {
				recordDec = doProcessRecordTypeInSpec(output);
			}
			final OracleUtility oracleUtil = new OracleUtility();
			recordDec = oracleUtil.doRplPercentageType(recordDec, schema);
		}
		// The result is the record declarations followed by the buffer; the text passed in
		// survives only through the Gauss100 fallback above.
		output = recordDec + outputBuff.toString();
		return output;
	}

	/**
	 * This Method handle package cursor part.
	 * 
	 * @param outputVal
	 *            String
	 * @return String
	 */
	private String handleCursorPart(final String outputVal) {
		String output = outputVal;
		if (QueryConversionUtility.containsCheck(output, "CURSOR")) {
			// Strips the RETURN clause of ref cursor types, e.g. "TYPE c_t IS REF CURSOR RETURN
			// emp%ROWTYPE;" becomes "TYPE c_t IS REF CURSOR;". Compiled once per instance.
			if (cursorReturnPattern == null) {
				cursorReturnPattern = Pattern
						.compile("(?i)type\\s+\\w+\\s+(?:is|as)\\s+ref\\s+cursor(?!\\w)(\\s*RETURN\\s*.*?);");
			}
			final Matcher matcher = cursorReturnPattern.matcher(output);
			while (matcher.find()) {
				output = QueryConversionUtility.replace(output, matcher.group(1), "", true);
			}
		}
		return output;
	}

	/**
	 * This method fills the output buffer.
	 * 
	 * @param queryPatterns
	 *            List<IQueryPatternsBO>
	 * @param bLogicSplitPatterns
	 *            List<IBulkSplitPatternsBO>
	 * @param querySplitterPatterns
	 *            List<IQuerySplitterPatternsBO>
	 * @param schemaPatterns
	 *            List<IQueryPatternsBO>
	 * @param outputVal
	 *            String
	 * @param plsqlCollection
	 *            String
	 * @param position
	 *            int
	 * @param percRowTypeSet
	 *            Set<String>
	 * @return String
	 */
	private String fillOutBuffer(final List<IQueryPatternsBO> queryPatterns,
			final List<IBulkSplitPatternsBO> bLogicSplitPatterns,
			final List<IQuerySplitterPatternsBO> querySplitterPatterns,
			final List<IBulkSplitPatternsBO> bLogicSplitter, final List<IQueryPatternsBO> schemaPatterns,
			final String outputVal, final String plsqlCollection, final int position, final Set<String> percRowTypeSet)
			throws InterruptedException {
		String output = outputVal;
		if (!QueryConversionUtility.isGaus100()) {
			if (QueryConversionUtility.equalCheck(plsqlCollection, "VARRAY")) {
				final StringBuffer recordTypeBodyDec = new StringBuffer();
				// With VARRAY collections the whole query is scanned as a declare section. Record
				// types become CREATE TYPE statements in front of the query, and table types
				// become VARRAYs.
				output = doRecordAndTableDecInPkgBody(packageName, recordTypeBodyDec, output, true);
				final OracleUtility oracleUtil = new OracleUtility();
				final String recordTypeBodyDecRpl = oracleUtil.doRplPercentageType(recordTypeBodyDec.toString(),
						schema);
				output = recordTypeBodyDecRpl + output;
			}

			if (QueryConversionUtility.containsCheck(output, "rowtype")) {
				// %ROWTYPE uses are recorded in percRowTypeSet here; the matching CREATE TYPE
				// statements are prepended after routine processing.
				output = ddlHandler.migrateRowtype(createTypesDDL, output, percRowTypeSet);
			}
		}
		// position + 1 makes positions 1-based in messages.
		output = doProcessFnProc(queryPatterns, querySplitterPatterns, schemaPatterns, bLogicSplitPatterns,
				bLogicSplitter, position + 1, output);
		if (!QueryConversionUtility.isGaus100()) {
			if (!percRowTypeSet.isEmpty()) {
				final String createTypeStr = ddlHandler.createTypeForPercRowType(createTypesDDL, percRowTypeSet);
				if (createTypeStr != null) {
					output = createTypeStr + IGaussDBConstants.NEW_LINE + output;
				}
			}
			final Set<String> getPkgNames = QueryConversionUtility.getUniqueMatchedGrpsInSet(output,
					"(?:\"?\\w+\"?\\s*\\.)?(\"?\\w+\"?\\s*\\.\\s*\"?\\w+\"?)", 1);
			if (!getPkgNames.isEmpty()) {
				OracleMigrationService.addPackageFileMapFrmSet(fileName, getPkgNames);
			}
		}
		return output;
	}

	/**
	 * This Method fill buffer from output string.
	 * 
	 * @param output
	 *            String
	 * @param outputBuff
	 *            StringBuffer
	 */
	private void fillOutBuffer(final String output, final StringBuffer outputBuff) {
		final List<String> varList = processPkgSpecification(output, pkgSchemaName);
		if (varList != null && !varList.isEmpty()) {
			// Specification variables become INSERT statements run in one anonymous block.
			if (ApplicationProperty.getBooleanProperty("executesqlingauss")) {
				outputBuff.append("/*~#~AnonymousBlock~#~*/");
				outputBuff.append(System.lineSeparator());
			}
			outputBuff.append("BEGIN").append(IGaussDBConstants.NEW_LINE);
			for (final String insert : varList) {
				outputBuff.append(insert).append(IGaussDBConstants.NEW_LINE);
			}
			outputBuff.append("END").append(";");
			outputBuff.append(IGaussDBConstants.NEW_LINE).append("/");
		}
	}

	/**
	 * Method to fill buffer in case of Package.
	 * 
	 * @param queryPatterns
	 *            List<IQueryPatternsBO>
	 * @param bLogicSplitPatterns
	 *            List<IBulkSplitPatternsBO>
	 * @param querySplitterPatterns
	 *            List<IQuerySplitterPatternsBO>
	 * @param schemaPatterns
	 *            List<IQueryPatternsBO>
	 * @param packageFuncProc
	 *            List<String>
	 * @param plsqlCollection
	 *            String
	 * @param position
	 *            int
	 * @param percRowTypeSet
	 *            Set<String>
	 * @param outputBuff
	 *            StringBuffer
	 * @param recordTypeBodyDec
	 *            StringBuffer
	 * @throws InterruptedException
	 *             InterruptedException
	 */
	private void fillOutputBuff(final List<IQueryPatternsBO> queryPatterns,
			final List<IBulkSplitPatternsBO> bLogicSplitPatterns,
			final List<IQuerySplitterPatternsBO> querySplitterPatterns,
			final List<IBulkSplitPatternsBO> bLogicSplitter, final List<IQueryPatternsBO> schemaPatterns,
			final List<String> packageFuncProc, final String plsqlCollection, final int position,
			final Set<String> percRowTypeSet, final StringBuffer outputBuff, final StringBuffer recordTypeBodyDec)
			throws InterruptedException {
		final List<String> pkgVarsList = new ArrayList<>(10);
		// getFnProcPackage puts the package variable INSERT statements at the head of the list.
		// Taking entries while they start with "INSERT" (case-sensitive) separates them from the
		// routine units. They are wrapped in one anonymous BEGIN ... END; / block ahead of the
		// routines.
		while (!packageFuncProc.isEmpty() && packageFuncProc.get(0).startsWith("INSERT")) {
			pkgVarsList.add(packageFuncProc.remove(0));
		}
		if (!pkgVarsList.isEmpty()) {
			if (ApplicationProperty.getBooleanProperty("executesqlingauss")) {
				outputBuff.append("/*~#~AnonymousBlock~#~*/");
				outputBuff.append(System.lineSeparator());
			}
			outputBuff.append("BEGIN").append(IGaussDBConstants.NEW_LINE);

			for (final String insert : pkgVarsList) {
				outputBuff.append(insert).append(IGaussDBConstants.NEW_LINE);
			}
			outputBuff.append("END").append(";");
			outputBuff.append(IGaussDBConstants.NEW_LINE).append("/");
			outputBuff.append(IGaussDBConstants.NEW_LINE);

		}
		// Each unit is migrated on its own. With VARRAY collections, record types declared in any
		// unit are gathered into recordTypeBodyDec and emitted once at the head of the output.
		for (String singleFn : packageFuncProc) {
			if (!QueryConversionUtility.isGaus100() && QueryConversionUtility.equalCheck(plsqlCollection, "VARRAY")) {
				singleFn = doRecordAndTableDecInPkgBody(packageName, recordTypeBodyDec, singleFn, false);
			}
			String singleFnOut = doProcessFnProc(queryPatterns, querySplitterPatterns, schemaPatterns,
					bLogicSplitPatterns, bLogicSplitter, (position + 1), singleFn);
			if (!QueryConversionUtility.isGaus100() && QueryConversionUtility.containsCheck(singleFnOut, "rowtype")) {
				singleFnOut = ddlHandler.migrateRowtype(createTypesDDL, singleFnOut, percRowTypeSet);
			}

			outputBuff.append(singleFnOut).append(IGaussDBConstants.NEW_LINE);

		}
		// Both inserts go to position 0. The final order is: record type CREATE statements, then
		// %ROWTYPE types, then the package variable block, then the routines. Swapping the two
		// inserts would swap the first two groups.
		if (!QueryConversionUtility.isGaus100()) {
			if (!percRowTypeSet.isEmpty()) {
				final String createTypeStr = ddlHandler.createTypeForPercRowType(createTypesDDL, percRowTypeSet);
				if (createTypeStr != null) {
					outputBuff.insert(0, createTypeStr + IGaussDBConstants.NEW_LINE);
				}
			}
			final OracleUtility oracleUtil = new OracleUtility();
			final String recordTypeBodyDecRpl = oracleUtil.doRplPercentageType(recordTypeBodyDec.toString(), schema);
			outputBuff.insert(0, recordTypeBodyDecRpl);
		}
	}

	/**
	 * This method extracts name of the procedures.
	 * 
	 * @param outputVal
	 *            String
	 * @param input
	 *            String
	 * @return String
	 */
	private String doExtractPackageName(final String outputVal, final String input) {
		String output = outputVal;
		// Matched against the original input, not the pre-processed output. Group 1 is PACKAGE or
		// FUNCTION (null for SEQUENCE) and group 2 the optional BODY. Group 3 is the name, which
		// may carry a schema, quotes and spaces around the dot.
		final Matcher packageMatcher = packageNameFinder.matcher(input);
		if (packageMatcher.find()) {
			packageName = packageMatcher.group(3);
			pkgSchemaName = packageName;
			// packageWithSchemaName is static, so it holds the last name found by any handler
			// instance. addGrantLineFinal compares grant targets against it.
			packageWithSchemaName = packageName;
			output = removeSpaceInSchemaPkgName(output);
			if (funcFinderPatten == null) {
				funcFinderPatten = FUNC_FINDER_PAT;
			}
			final Matcher funcMatcher = funcFinderPatten.matcher(input);
			String functionName = null;
			// Every FUNCTION or PROCEDURE word adds a "<package>.<name>_MIG_PROC" entry and adds
			// one to queryCount. functionName ends as the last name found, or null when there is
			// none.
			while (funcMatcher.find()) {
				functionName = funcMatcher.group(1);
				output = addToCreateTypeMap(output, functionName);
				queryCount++;
			}
			if (packageName != null) {
				final int index = packageName.indexOf('.');
				// schema keeps the trailing dot, e.g. "HR.PKG_A" gives "HR.". A name ending in a
				// dot leaves schema unchanged.
				if (index != -1 && index + 1 < packageName.length()) {
					schema = packageName.substring(0, index + 1);
				}
			}
			// The create type map is fetched before handlePkgSchemaName, which iterates it.
			createTypesDDL = OracleMigrationService.getCreateTypeMap();
			if (FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {
				output = handlePkgSchemaName(output);

				final String sqlType = packageMatcher.group(1);
				final String body = packageMatcher.group(2);
				if ("PACKAGE".equalsIgnoreCase(sqlType) && (body == null || body.isEmpty())) {
					pkgCommentStr = "/*~~" + packageName + "~~" + "*/";
				}

				if (!QueryConversionUtility.containsCheck(input, "body")
						&& QueryConversionUtility.containsCheck(input, "package") && functionName != null) {
					createSchema = "CREATE SCHEMA " + packageName + "; ";
				}
				// Only packages register a name here; for functions the empty string makes
				// doAddPackageNamesToSet skip the body set.
				String schemaPkgName = packageName;
				if (!"PACKAGE".equalsIgnoreCase(sqlType)) {
					schemaPkgName = "";
				}
				doAddPackageNamesToSet(input, schemaPkgName, functionName);

				if ("FUNCTION".equalsIgnoreCase(sqlType)) {
					OracleMigrationService.addPackageBodyFileMap(QueryConversionUtility.toLower(packageName),
							fileName);
				}
			}
		} else {
			// Without a CREATE PACKAGE/FUNCTION/SEQUENCE header, the schema comes from a CREATE OR
			// REPLACE PROCEDURE name instead.
			doGetSchema(input);
		}
		return output;
	}

	/**
	 * This Method adds map of createType with function name.
	 * 
	 * @param outputVal
	 *            String
	 * @param functionName
	 *            String
	 * @return String
	 */
	private String addToCreateTypeMap(final String outputVal, final String functionName) {
		String output = outputVal;
		// "_MIG_PROC".substring(1) is "MIG_PROC", so package PKG_A with routine GET_X registers
		// "PKG_A.GET_X_MIG_PROC" -> "MIG_PROC". Nothing is registered without a package name.
		if (functionName != null && functionName.contains("\"")) {
			final String functionNameWithoutQuote = functionName.replaceAll("\"", "");
			output = output.replace(functionName, functionNameWithoutQuote);
			if (packageName != null) {
				OracleMigrationService.addCreateTypeMap(
						packageName + "." + functionNameWithoutQuote + "_MIG_PROC",
						"_MIG_PROC".substring(1));
			}
		} else if (functionName != null && packageName != null) {
			OracleMigrationService.addCreateTypeMap(packageName + "." + functionName + "_MIG_PROC",
					"_MIG_PROC".substring(1));
		}
		return output;
	}

	/**
	 * This Method remove some space in output.
	 * 
	 * @param outputVal
	 *            String
	 * @return String
	 */
	private String removeSpaceInSchemaPkgName(final String outputVal) {
		String output = outputVal;
		// Spaces go first, because the name pattern allows "HR . PKG_A"; quotes go next, turning
		// "HR"."PKG_A" into HR.PKG_A. Each step replaces the current name text in output before
		// the field changes, so the order has to stay.
		if (packageName != null && QueryConversionUtility.containsCheck(packageName, " ")) {
			final String packageNameParam = QueryConversionUtility.replaceAll(packageName, "(?i)\\s", "");
			output = output.replace(packageName, packageNameParam);
			packageName = packageNameParam;
		}

		if (packageName != null && packageName.contains("\"")) {
			final String packageNameWithoutQuote = packageName.replaceAll("\"", "");
			output = output.replace(packageName, packageNameWithoutQuote);
			packageName = packageNameWithoutQuote;
		}
		return output;
	}

	/**
	 * This Method handle schema and package name.
	 * 
	 * @param outputVal
	 *            String
	 * @return String
	 */
	private String handlePkgSchemaName(final String outputVal) {
		String output = outputVal;
		if (packageName != null) {
			final int index = packageName.indexOf('.');
			if (index != -1 && index + 1 < packageName.length()) {
				final String schemaName = packageName.substring(0, index + 1);

				// Worked example for schema "HR.": key "HR.PKG_A.GET_X_MIG_PROC" is cut at its
				// last dot to "HR.PKG_A", and every occurrence of that in output becomes "PKG_A".
				// A standalone "HR.GET_X_MIG_PROC" is cut to "HR", has no dot left and is skipped.
				for (final Map.Entry<String, String> entry : createTypesDDL.entrySet()) {
					String procOrFun = entry.getKey();

					if (procOrFun.endsWith("_MIG_PROC") && procOrFun.startsWith(schemaName)) {

						final int lastIndex = procOrFun.lastIndexOf(".");
						if (lastIndex != -1) {
							procOrFun = procOrFun.substring(0, lastIndex);
						}
						final int dotIndex = procOrFun.indexOf(".");
						if (dotIndex != -1 && dotIndex + 1 < procOrFun.length()) {
							final String replacement = procOrFun.substring(dotIndex + 1);
							output = QueryConversionUtility.replaceAll(output, procOrFun, replacement);
						}
					}
				}
				// packageName loses its schema prefix only after the loop, which needs the prefix.
				packageName = packageName.replace(schemaName, "");
			}

		}
		return output;
	}

	/**
	 * This method extract schema of the procedure.
	 * 
	 * @param input
	 *            String
	 */
	private void doGetSchema(final String input) {
		if (schemaFinderPattern == null) {
			schemaFinderPattern = CREATE_PROCEDURE_PAT;
		}

		final Matcher schemaMatcher = schemaFinderPattern.matcher(input);
		if (schemaMatcher.find()) {
			final String schemaProc = schemaMatcher.group(1);
			if (schemaProc != null) {
				final int index = schemaProc.indexOf('.');
				if (index != -1 && index + 1 < schemaProc.length()) {
					schema = schemaProc.substring(0, index + 1);
				}
			}
		}
	}

	/**
	 * This method add package in set.
	 * 
	 * @param input
	 *            String
	 * @param schemaPkgName
	 *            String
	 * @param functionName
	 *            String
	 */
	private void doAddPackageNamesToSet(final String input, final String schemaPkgName, final String functionName) {
		// A specification (no "body", mentions "package", at least one routine) gets a CREATE
		// SCHEMA statement and goes to the spec set. Anything else with a non-empty name goes to
		// the body set. Names are lower-cased.
		if (!QueryConversionUtility.containsCheck(input, "body")
				&& QueryConversionUtility.containsCheck(input, "package") && functionName != null) {
			createSchema = "CREATE SCHEMA " + packageName + "; ";
			OracleMigrationService.addPkgSpecToSet(QueryConversionUtility.toLower(schemaPkgName));
		} else if (schemaPkgName != null && !schemaPkgName.isEmpty()) {
			OracleMigrationService.addSchemaPkgBodyToSet(QueryConversionUtility.toLower(schemaPkgName));
		}

	}

	/**
	 * This method do some changes before Query.
	 * 
	 * @param input
	 *            String
	 * @return String
	 */
	private String doPreQueryChanges(final String input) {
		String output = QueryConversionUtility.doRemoveExtraSpace(input);
		// Extra whitespace is collapsed first so the SQLERRM and SERVEROUTPUT patterns see single
		// spaces.
		output = removeSqlerrmArgs(output);
		// SYS.UTL_FILE. calls lose the SYS prefix, and SET SERVEROUTPUT ON is kept only as a
		// comment.
		output = output.replaceAll("(?i)SYS\\s*.\\s*UTL_FILE\\s*.\\s*", "UTL_FILE.");
		if (QueryConversionUtility.containsCheck(output, "SERVEROUTPUT")) {
			output = QueryConversionUtility.replaceAll(output,
					"(?i)(?<!\\w)SET(?!\\w)\\s+(?<!\\w)serveroutput\\s+on(?!\\w)\\s*;", "/* SET serveroutput on; */");
		}
		if (QueryConversionUtility.containsCheck(output, "EDITIONABLE")) {
			output = output.replaceFirst("(?i)EDITIONABLE", "");
		}

		final OracleUtility utility = new OracleUtility();

		output = utility.doRplParallelEnable(output);
		return output;
	}

	/**
	 * This method moves record type declarations of an anonymous block out of
	 * the declare section.
	 * 
	 * @param output
	 *            String
	 * @return String
	 */
	private String anonymousFunc(final String output) {
		String outputQry = output;
		if (declareTypePattern == null) {
			declareTypePattern = DECLARE_TYPE_PAT;
		}

		// Only a DECLARE block with a TYPE ... IS RECORD declaration is touched. Record types are
		// moved out with an empty package name, so they are created without a prefix. The marker
		// goes between the CREATE statements and the block.
		final Matcher matchDeclareType = declareTypePattern.matcher(outputQry);
		final StringBuffer sb = new StringBuffer();
		if (matchDeclareType.find()) {
			outputQry = doRecordAndTableDecInPkgBody("", sb, outputQry, true);
			if (ApplicationProperty.getBooleanProperty("executesqlingauss")) {
				sb.append("/*~#~AnonymousBlock~#~*/");
				sb.append(System.lineSeparator());
			}
			sb.append(outputQry);
			outputQry = sb.toString();
		}
		return outputQry;
	}

	/**
	 * Method to split nested procedures.
	 * 
	 * @param output
	 *            The query as String to be processed.
	 * @return Split query.
	 */
	private String splitNestedProc(final String output) {
		// The body is only touched when it starts with a CREATE [OR REPLACE] PACKAGE BODY header
		// followed by a FUNCTION, BEGIN or PROCEDURE keyword. Otherwise it is returned unchanged.
		final Pattern packageFinder = Pattern
				.compile("(?i).*(create\\s+(or\\s+replace\\s+)?package\\s+body\\s+"
						+ "(\"?\\w*\"?\\.?\"?\\w+\"?)\\s+((?:(?<!\\w)as|(?<!\\w)is)\\s+)?"
						+ "(.*?))(?<!\\w)(function|begin|procedure)(?!\\w)");

		final Matcher packageMatcher = packageFinder.matcher(output);
		String input = output;
		if (packageMatcher.find()) {
			String tempInput = input;

			final Pattern funcFinder = Pattern.compile(
					"(?i)((?:(?<!\\w|\\.)procedure(?!\\w)|function(?=\\s|$)).*?)(?:(?<!\\w|\\.)"
							+ "procedure(?!\\w)|function(?=\\s|$)|$)");
			Matcher fnMatcher = funcFinder.matcher(tempInput);
			String function = null;
			final StringBuffer strbuf = new StringBuffer();
			final StringBuffer outBuf = new StringBuffer();
			String innerInput;
			final LinkedHashMap<String, Integer> liMap = new LinkedHashMap<>(10);
			// Units collect in strbuf until one ends with END [name]; (optionally followed by
			// #S#n#E# markers), and the collected text then goes to the DDL handler for splitting.
			// A unit that does not end that way registers its name in liMap and clears outBuf, so
			// outBuf only holds the split of the current nested group.
			while (fnMatcher.find()) {
				function = fnMatcher.group(1);
				if (function.trim().matches(
						"(?i).*(?<!\\w)end(?!\\w)\\s*((?!if|loop|case)\"?\\$?\\w+\"?)?\\s*" + ";\\s*(?:#s#\\d+#e#\\s*)*")) {
					strbuf.append(function);
					innerInput = strbuf.toString();
					String endProc = null;
					String endProcNmeFull = "";
					if (endFinderPattern == null) {
						endFinderPattern = END_PAT;
					}
					final Matcher endMatcher = endFinderPattern.matcher(innerInput);
					// Only the last END counts. endProcNmeFull is the last END clause, and endProc
					// is the last name given after an END that is not END IF/LOOP/CASE.
					while (endMatcher.find()) {
						if (endMatcher.group(1) != null) {
							endProc = endMatcher.group(1).trim();
						}
						endProcNmeFull = endMatcher.group();
					}
					innerInput = ddlHandler.findNestedAndSplit(innerInput, outBuf);

					strbuf.setLength(0);
					strbuf.append(innerInput);
					// The #S#n#E# markers are stripped only for the emptiness test below; strbuf
					// keeps them.
					innerInput = innerInput.replaceAll("(?i)#S#\\d+#E#", "");
					// The input is rewritten only once the nested units are split off and nothing,
					// or a bare END;, remains.
					if (innerInput.isEmpty() || innerInput.matches("(?i).*(?<!\\w)end(?!\\w)\\s*;")) {
						input = ddlHandler.findEndProcNameInMapAndRpl(input, outBuf, liMap, endProc, endProcNmeFull);
					}
				} else {
					strbuf.append(function);
					ddlHandler.doAddProcNameInMap(function, liMap, input);

					outBuf.setLength(0);
				}
				// replace removes every occurrence of this exact unit text, not only the matched
				// one.
				tempInput = tempInput.replace(function, "");
				fnMatcher = funcFinder.matcher(tempInput);
			}
		}
		return input;
	}

	/**
	 * This method process Record type.
	 * 
	 * @param output
	 *            String
	 * @return String
	 */
	private String doProcessRecordTypeInSpec(final String output) {
		// Scans the global package name map for "package.type" keys whose declaration contains "
		// record". A CREATE statement is built for each such type of the package whose body is
		// being migrated.
		final Map<String, String> packageMap = OracleMigrationService.getPackageNameMap();
		final Iterator<Map.Entry<String, String>> iter = packageMap.entrySet().iterator();
		final StringBuffer recordCreateDeclare = new StringBuffer();
		String packageNm = "";
		while (iter.hasNext()) {
			final Map.Entry<String, String> entry = iter.next();
			final String key = entry.getKey();
			final String value = entry.getValue();
			if (procWordPattern == null) {
				procWordPattern = PROC_WORD_PAT;
			}
			final Matcher matcher = procWordPattern.matcher(key);
			if (matcher.find()) {
				packageNm = matcher.group(1);
				final String typeName = matcher.group(2);

				if (QueryConversionUtility.containsCheck(value, " record")
						&& QueryConversionUtility.containsCheck(key, ".")) {
					doCreateRecordTypeDec(output, recordCreateDeclare, packageNm, key, value, typeName);
				}
			}
		}
		return recordCreateDeclare.toString().replaceAll("(?i)#S#\\d+#E#", "");
	}

	/**
	 * This Method create record type declaration.
	 * 
	 * @param output
	 *            String
	 * @param recordCreateDeclare
	 *            StringBuffer
	 * @param packageNm
	 *            String
	 * @param key
	 *            String
	 * @param value
	 *            String
	 * @param typeName
	 *            String
	 */
	private void doCreateRecordTypeDec(final String output, final StringBuffer recordCreateDeclare,
			final String packageNm, final String key, final String value, final String typeName) {
		String valueQry = value;
		// For key "pkg_a.emp_rec", "TYPE emp_rec IS RECORD (id NUMBER);" becomes "CREATE TYPE
		// pkg_a.emp_rec AS  (id NUMBER);". This happens only when output is the CREATE OR REPLACE
		// PACKAGE BODY of that package.
		if (packageNm != null && output.matches("(?i).*?CREATE\\s+OR\\s+REPLACE\\s+PACKAGE\\s+BODY\\s+"
				+ packageNm.trim() + "\\s+.*")) {
			valueQry = valueQry.replaceFirst("(?i)(?<!\\w)RECORD(?!\\w)", "").replaceFirst("(?i)" + typeName.trim(), key)
					.replaceFirst("(?i)(?<!\\w)IS(?!\\w)", "AS");
			recordCreateDeclare.append("CREATE").append(" ").append(valueQry).append(IGaussDBConstants.NEW_LINE);
		}
	}

	/**
	 * This method do record and table declaration in package body.
	 * 
	 * @param packageNameParam
	 *            String
	 * @param recordTypeBodyDec
	 *            StringBuffer
	 * @param singleFnOrPckgVar
	 *            String
	 * @param isPkgVar
	 *            boolean
	 * @return String
	 */
	private String doRecordAndTableDecInPkgBody(final String packageNameParam, final StringBuffer recordTypeBodyDec,
			final String singleFnOrPckgVar, final boolean isPkgVar) {
		String singleFnOrPckgVariable = singleFnOrPckgVar;

		String pkgVar = packageNameParam;
		String declareBody = null;
		String declareModified = null;
		// With isPkgVar, the whole text is the declare section. Otherwise it is the text between
		// the first AS/IS and BEGIN or "/". It stays null when nothing matches or the DECLARE
		// alternative matches, and the text is then returned as is.
		declareBody = getDeclare(singleFnOrPckgVar, isPkgVar, singleFnOrPckgVariable, declareBody);
		pkgVar = getPkgVar(pkgVar);

		if (declareBody != null) {
			declareModified = declareBody;
			final Pattern patternType = Pattern
					.compile("(?i)((?<!\\w)type\\s+(\\w+)\\s+" + "(?:is|as)\\s+(?:RECORD|table|varray)\\s*\\(?.*?;)");
			final Matcher matcherType = patternType.matcher(declareBody);
			String recordType = null;
			String typeName = null;

			// Record types are cut from the declare section and emitted as CREATE TYPE. Table and
			// varray types stay but are rewritten as VARRAYs.
			while (matcherType.find()) {
				recordType = matcherType.group(1);

				if (recordType.matches("(?i).*(?<!\\w)RECORD(?!\\w).*") && !QueryConversionUtility.isGaus100()) {
					typeName = matcherType.group(2);
					// E.g. "emp_rec" registers "EMP_REC_RECORD" -> "RECORD_DATATYPE".
					OracleMigrationService.addCreateTypeMap(
							QueryConversionUtility.toUpper(typeName.trim() + "_" + "record"), "RECORD_DATATYPE");
					declareModified = doDecRecordTypesInPckgBody(pkgVar, recordTypeBodyDec, typeName, declareModified,
							recordType);
				} else {
					declareModified = getUpdDeclare(declareModified, recordType);
					typeName = matcherType.group(2);
					if (!FeatureLoaderExtended.getBooleanProperty("pkgSchemaNaming")) {
						declareModified = declareModified.replaceAll("(?<!\\w)" + typeName + "(?!\\w)",
								packageNameParam + "#" + typeName);
					}
				}
			}
			// The declare section is swapped back by plain replacement of its old content.
			singleFnOrPckgVariable = singleFnOrPckgVariable.replace(declareBody, declareModified);
		}
		return singleFnOrPckgVariable;
	}

	/**
	 * This method gives update of the declare section.
	 * 
	 * @param updDeclare
	 *            String
	 * @param recordType
	 *            String
	 * @return String
	 */
	private String getUpdDeclare(final String updDeclare, final String recordType) {
		String declareModified = updDeclare;
		String varrayOrRecordMod = "";
		varrayOrRecordMod = recordType;
		// Example: "TYPE t IS TABLE OF NUMBER INDEX BY PLS_INTEGER;" is cut before INDEX and
		// re-terminated as "TYPE t IS TABLE OF NUMBER ;". It then becomes "TYPE t IS VARRAY(n) OF
		// NUMBER ;", with n from doGetVarraySize.
		if (recordType.matches("(?i).*\\s+INDEX\\s+BY.*")) {
			varrayOrRecordMod = recordType.substring(0, QueryConversionUtility.toLower(recordType).indexOf("index"));
		}

		if (!varrayOrRecordMod.trim().endsWith(";")) {
			varrayOrRecordMod = varrayOrRecordMod + ";";
		}

		varrayTablematcher = varrayTablePat.matcher(varrayOrRecordMod);
		// tableDataType is a field, so when this declaration does not match, the size comes from
		// the previous type's value.
		if (varrayTablematcher.find()) {
			tableDataType = varrayTablematcher.group(2);
		}
		doAddVarrayVarsToCreateMap(varrayOrRecordMod);

		final OracleUtility oracleUtil = new OracleUtility();

		final String varraySize = oracleUtil.doGetVarraySize(tableDataType);

		varrayOrRecordMod = varrayOrRecordMod.replaceFirst("(?i)(?<!\\w)TABLE(?!\\w)", "VARRAY(" + varraySize + ")");

		declareModified = declareModified.replace(recordType, varrayOrRecordMod);
		return declareModified;
	}

	/**
	 * This method gets package variable.
	 * 
	 * @param input
	 *            String
	 * @return String
	 */
	private String getPkgVar(final String input) {
		String pkgVar = input;
		if (pkgVar != null) {
			final int dotIndex = pkgVar.indexOf('.');
			if (dotIndex != -1 && dotIndex + 1 < pkgVar.length()) {
				final String schemaName = pkgVar.substring(0, dotIndex + 1);
				// The schema is dropped only with pkgSchemaNaming, where the dot already separates
				// package and type.
				if (FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {
					pkgVar = pkgVar.replace(schemaName, "");
				}
			}
		}
		return pkgVar;
	}

	/**
	 * This method return declare section of input.
	 * 
	 * @param singleFnOrPckgVar
	 *            String
	 * @param isPkgVar
	 *            boolean
	 * @param singleFnOrPckgVariable
	 *            String
	 * @param input
	 *            String
	 * @return String
	 */
	private String getDeclare(final String singleFnOrPckgVar, final boolean isPkgVar,
			final String singleFnOrPckgVariable, final String input) {
		String declareBody = input;
		if (!isPkgVar) {
			declareMatcher = declarePattern.matcher(singleFnOrPckgVariable);
			if (declareMatcher.find()) {
				declareBody = declareMatcher.group(1);
			}

		} else {
			declareBody = singleFnOrPckgVar;
		}
		return declareBody;
	}

	/**
	 * This is method find record types in the package body.
	 * 
	 * @param packageNameParam
	 *            String
	 * @param recordTypeBodyDec
	 *            StringBuffer
	 * @param typeName
	 *            String
	 * @return String
	 */
	private String doDecRecordTypesInPckgBody(final String packageNameParam, final StringBuffer recordTypeBodyDec,
			final String typeName, final String declareModified, final String recordType) {
		final String declareQryModified = declareModified.replace(recordType, "");
		String typeStr = recordType.replaceFirst("(?i)(?<!\\w)RECORD(?!\\w)", "").replaceFirst("(?i)(?<!\\w)IS(?!\\w)",
				"AS");
		// With pkgSchemaNaming off and package "PKG_A", "TYPE emp_rec IS RECORD (id NUMBER);"
		// leaves the declare section. It is emitted as "CREATE TYPE PKG_A#emp_rec AS  (id
		// NUMBER);"; with the feature on, the separator is a dot. Without a package name the type
		// keeps its plain name.
		if (packageNameParam != null && !QueryConversionUtility.equalCheck(packageNameParam, "") && typeName != null) {
			String separator = ".";
			if (!FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {
				separator = "#";
			}
			typeStr = typeStr.replaceFirst("(?i)" + typeName.trim(), packageNameParam + separator + typeName);
		}
		recordTypeBodyDec.append("CREATE").append(" ").append(typeStr).append(IGaussDBConstants.NEW_LINE);
		return declareQryModified;
	}

	/**
	 * This method remove last end part.
	 * 
	 * @param input
	 *            String
	 * @return String
	 */
	private String removePkgEnd(final String input) {

		// The greedy ".*" prefix makes group 1 start at the last standalone END, so the closing
		// "END name;" and everything after it is removed. For example, "... END; END pkg_a;" loses
		// only "END pkg_a;".
		final String output = QueryConversionUtility.doReplaceSpecificGrp(input, "(?i).*((?<!\\w)end(?!\\w).*)", "",
				"", 1, false);

		return output;
	}

	/**
	 * This method separate Package Declaration and Function and procedure
	 * declaration.
	 * 
	 * @param output
	 *            String
	 * @param pkgSchemaNameParam
	 *            String
	 * @return String
	 */
	private List<String> processPkgSpecification(final String output, final String pkgSchemaNameParam)
			throws MigrationServiceException {
		// Ref cursor types map to SYS_REFCURSOR, and table, varray, record and subtype
		// declarations map to their own text. Each is stored under several lower-cased keys so
		// qualified and unqualified references resolve. For package "hr.pkg_a" and type "t_list"
		// the keys are "t_list", "hr.pkg_a.t_list" and "pkg_a.t_list", plus the name as written in
		// the query when that differs.
		final List<String> refCursorVariableList = getRefCurList(output);
		final Map<String, String> tableVarrayVariable = new HashMap<>(10);

		getVarrayVariableMap(output, tableVarrayVariable);

		final Pattern getPkgName = Pattern.compile("(?i)(?<!\\w)package\\s+(\"?\\w*\"?\\.?\"?\\w+\"?)");
		final Matcher getPkgMatcher = getPkgName.matcher(output);
		String packageNameStr = "";
		if (getPkgMatcher.find()) {
			packageNameStr = getTempSet(refCursorVariableList, getPkgMatcher);
		}

		for (final Map.Entry<String, String> entry : tableVarrayVariable.entrySet()) {
			final String type = entry.getKey();
			final String typeValue = entry.getValue();
			OracleMigrationService.addPackageNameMap(QueryConversionUtility.toLower(type), typeValue);
			OracleMigrationService.addPackageNameMap(QueryConversionUtility.toLower(packageNameStr + "." + type),
					typeValue);

			final int dotIndex = packageNameStr.indexOf('.');
			if (dotIndex != -1 && dotIndex + 1 < packageNameStr.length()) {
				OracleMigrationService.addPackageNameMap(
						QueryConversionUtility.toLower(packageNameStr.substring(dotIndex + 1) + "." + type), typeValue);
			}
			if (pkgSchemaNameParam != null && !QueryConversionUtility.equalCheck(pkgSchemaNameParam, packageNameStr)) {
				OracleMigrationService.addPackageNameMap(
						QueryConversionUtility.toLower(pkgSchemaNameParam + "." + type), typeValue);
			}

			final Set<String> tempSet = new HashSet<>(10);
			tempSet.add(QueryConversionUtility.toLower(type));
			OracleMigrationService.addRefCursorFileMap(QueryConversionUtility.toLower(packageNameStr), tempSet);
			doAddVarrayVarsToCreateMap(typeValue);
			doAddRecordVarsToCreateMap(typeValue);
		}

		final Set<String> subTypeSet = new HashSet<>(10);

		subTypeSet.addAll(ddlHandler.getSubTypeMapKey());
		OracleMigrationService.addRefCursorFileMap(QueryConversionUtility.toLower(packageNameStr), subTypeSet);
		return getPkgVarList(output, packageNameStr);
	}

	/**
	 * This method registers the ref cursor types of the package and returns
	 * the package name.
	 * 
	 * @param refCursorVariableList
	 *            List<String>
	 * @param getPkgMatcher
	 *            Matcher
	 * @return String
	 */
	private String getTempSet(final List<String> refCursorVariableList, final Matcher getPkgMatcher) {
		String packageNameStr = getPkgMatcher.group(1);
		packageNameStr = packageNameStr != null ? packageNameStr : "";
		int dotIndex = 0;
		for (final String refCursor : refCursorVariableList) {
			OracleMigrationService.addPackageNameMap(QueryConversionUtility.toLower(refCursor),
					"SYS_REFCURSOR");
			OracleMigrationService.addPackageNameMap(QueryConversionUtility.toLower(packageNameStr + "." + refCursor),
					"SYS_REFCURSOR");
			// The schema-less key for ref cursors is added only with pkgSchemaNaming off.
			if (!FeatureLoader.getBooleanProperty("pkgSchemaNaming") && (dotIndex = packageNameStr.indexOf(".")) != -1
					&& (dotIndex + 1) < packageNameStr.length()) {
				OracleMigrationService.addPackageNameMap(
						QueryConversionUtility.toLower(packageNameStr.substring(dotIndex + 1) + "." + refCursor),
						"SYS_REFCURSOR");
			}
			final Set<String> tempSet = new HashSet<>(10);
			tempSet.add(QueryConversionUtility.toLower(refCursor));
			OracleMigrationService.addRefCursorFileMap(QueryConversionUtility.toLower(packageNameStr), tempSet);
		}
		return packageNameStr;
	}

	/**
	 * This method returns the ref cursor type names.
	 * 
	 * @param output
	 *            String
	 * @return List<String>
	 */
	private List<String> getRefCurList(final String output) {
		List<String> refCursorVariableList = new ArrayList<String>(10);
		refCursorVariableList = QueryConversionUtility.getMatchedGrpsInLst(output,
				"(?i)(type\\s+(\\w+)\\s+(?:is|as)\\s+ref\\s+cursor(?!\\w).*?;)", 2, refCursorVariableList);
		return refCursorVariableList;
	}

	/**
	 * This method return list of package variables.
	 * 
	 * @param output
	 *            String
	 * @param packageNameParam
	 *            String
	 * @return List<String>
	 */
	private List<String> getPkgVarList(final String output, final String packageNameParam)
			throws MigrationServiceException {
		List<String> pkgVarsList = null;
		final Pattern getPkgVar = Pattern
				.compile("(?i)(?<!\\w)package\\s+\"?\\w*\"?\\.?\"?\\w+\"?.*?(?<!\\w)(AS|IS)(?!\\w)(.*)");
		final Matcher pkgVarMatcher = getPkgVar.matcher(output);
		if (pkgVarMatcher.find()) {
			// Only the text after the first AS/IS is used. Markers are stripped, and literals are
			// masked so a ';' inside quotes does not split a declaration; each INSERT gets its
			// literals back below.
			String declaredPkgVars = pkgVarMatcher.group(2);
			declaredPkgVars = declaredPkgVars.replaceAll("(?i)#S#\\d+#E#", "");
			final Map<String, String> quoteMap = new LinkedHashMap<>(10);
			declaredPkgVars = QueryConversionUtility.getSingleQuoteMap(declaredPkgVars, quoteMap);
			pkgVarsList = doGetPkgVarLst(packageNameParam, declaredPkgVars, "S");
			String insertScript = null;
			for (int iIndex = 0; iIndex < pkgVarsList.size(); iIndex++) {
				insertScript = QueryConversionUtility.getRplFromMap(pkgVarsList.get(iIndex), quoteMap,
						"(##QUOTE##\\d+#)");
				if (insertScript.contains("trunc")) {
					insertScript = QueryConversionUtility.doReplaceTrunc(insertScript);
				}

				if (insertScript.matches("(?i).*(?<!\\w)q\\s*\\'.*")) {
					insertScript = OracleQueryKeywordReplacerExt.doPutQuoteChange(insertScript);
				}

				pkgVarsList.set(iIndex, insertScript);
			}
		}
		return pkgVarsList;
	}

	/**
	 * This method return varray variable.
	 * 
	 * @param output
	 *            String
	 * @param tableVarrayVariable
	 *            Map<String, String>
	 */
	private void getVarrayVariableMap(final String output, final Map<String, String> tableVarrayVariable) {
		// A later declaration of the same name replaces the earlier one. The type pattern stops at
		// the first ';', the subtype pattern at ';' or the end.
		final String[] patternList = {
				"(?i)(type\\s+(\\w+)\\s+(?:is|as)\\s+(table|varray|RECORD)(?!\\w).*?;)",
				"(?i)(subtype\\s+(\\w+)\\s+(?:is|as)\\s+(.*?)(;|$))" };
		for (final String patternStr : patternList) {
			final Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
			final Matcher matcher = pattern.matcher(output);
			while (matcher.find()) {
				tableVarrayVariable.put(matcher.group(2), matcher.group(1));
			}
		}
	}

	/**
	 * This Method add record variable in create type map.
	 * 
	 * @param typeValue
	 *            String
	 */
	private void doAddRecordVarsToCreateMap(final String typeValue) {
		final Matcher recordMat = RECORD_PAT.matcher(typeValue);
		while (recordMat.find()) {
			OracleMigrationService.addCreateTypeMap(
					QueryConversionUtility.toUpper(recordMat.group(1) + "_" + "record"), "RECORD_DATATYPE");
		}
	}

	/**
	 * This method add varray variables to create type map.
	 * 
	 * @param typeValue
	 *            String
	 */
	private void doAddVarrayVarsToCreateMap(final String typeValue) {
		// Example: "TYPE num_list IS TABLE OF NUMBER INDEX BY PLS_INTEGER;" registers
		// "NUM_LIST_VARRAY". Its element type is "NUMBER " after the INDEX BY cut and the DDL
		// handler's type mapping.
		varrayTablematcher = varrayTablePat.matcher(typeValue);
		if (varrayTablematcher.find()) {
			tableDataType = varrayTablematcher.group(2);
			if (tableDataType.matches("(?i).*\\s+INDEX\\s+BY.*")) {
				tableDataType = tableDataType.substring(0,
						QueryConversionUtility.toLower(tableDataType).indexOf("index"));
			}
			tableDataType = ddlHandler.checkAndReplaceDataType(tableDataType);
			OracleMigrationService.addCreateTypeMap(
					QueryConversionUtility.toUpper(varrayTablematcher.group(1).trim()) + "_VARRAY", tableDataType);
		}
	}

	/**
	 * This method get package variable list.
	 * 
	 * @param packageNameParam
	 *            String
	 * @param declaredPkgVars
	 *            String
	 * @param specOrBody
	 *            String
	 * @return List<String>
	 */
	private List<String> doGetPkgVarLst(final String packageNameParam, final String declaredPkgVars,
			final String specOrBody) throws MigrationServiceException {
		String pkgNameVar = packageNameParam;
		String declaredPackageVars = OracleUtility.doChangeDataType(declaredPkgVars);
		declaredPackageVars = OracleQueryKeywordReplacer.changePlsIntegerToInteger(declaredPackageVars);
		declaredPackageVars = OracleUtility.doChangeDefaultFunctions(declaredPackageVars);
		// Without a dot the schema defaults to current_user; "hr.pkg_a" gives schema "hr" and name
		// "pkg_a".
		String packageSchemaName = "current_user";
		if (pkgNameVar.contains(".")) {
			final int dotIdx = pkgNameVar.indexOf('.');
			if (dotIdx != -1) {
				packageSchemaName = pkgNameVar.substring(0, dotIdx).trim();
				pkgNameVar = pkgNameVar.substring(dotIdx + 1).trim();
			}
		}
		final List<String> pkgVarsList = new ArrayList<>(10);
		final String[] varArray = QueryConversionUtility.doGetArrSplit(declaredPackageVars, ";");
		// Pieces are split on ';' and re-terminated; pieces containing END are skipped.
		for (int iIndex = 0; iIndex < varArray.length; iIndex++) {
			final String var = varArray[iIndex].trim() + ";";
			if (!var.matches("(?is).*(?<!\\w)END(?!\\w).*")) {
				getPkgVarLstFromDeclaredPkgLst(pkgNameVar, specOrBody, packageSchemaName, var);
				pkgVarsList.addAll(
						getPkgVarLstFromDeclaredPkgLst(pkgNameVar, specOrBody, packageSchemaName, var));
			}
		}
		return pkgVarsList;
	}

	/**
	 * This method get package variable from list.
	 * 
	 * @param packageNameParam
	 *            String
	 * @param specOrBody
	 *            String
	 * @param packageSchemaName
	 *            String
	 * @param var
	 *            String
	 * @return List<String>
	 */
	private List<String> getPkgVarLstFromDeclaredPkgLst(final String packageNameParam, final String specOrBody,
			final String packageSchemaName, final String var) {
		String variable = var;
		final List<String> pkgVarsList = new ArrayList<>(10);
		variable = getVar(variable);
		if (isVarFuncProcCursor(variable)) {
			// Example: "v_max CONSTANT NUMBER := 10;" gives name "v_max", a constant marker,
			// datatype "NUMBER" and default "10;"; getDefVal strips the ';'. The CONSTANT word may
			// be wrapped in a block comment.
			final Pattern varPat = Pattern
					.compile("(?i)(\\w+)\\s+(\\/?\\*?\\s*constant\\s*\\*?\\/?\\s+)?" + "(.*?)"
							+ "((?::=\\s*|default\\s+)(.*)|;)");
			final Matcher match = varPat.matcher(variable);
			if (match.find()) {
				final String varNme = match.group(1);
				final StringBuffer sbuff = new StringBuffer();
				final Set<String> tempVarSet = getTempVarSet(packageNameParam, varNme);
				String datatype = match.group(3).trim();
				datatype = ddlHandler.checkAndReplaceDataType(datatype);
				if (isType(varNme)) {

					datatype = addPkgNmeToMap(packageNameParam, packageSchemaName, varNme, datatype);

					ddlHandler.handlePackageName(packageNameParam, packageSchemaName, varNme, tempVarSet, datatype);

					OracleMigrationService.setPackageVarMap(QueryConversionUtility.toLower(packageNameParam),
							tempVarSet);
					final String constant = match.group(2);
					final boolean isConstant = constant != null;
					boolean expressionInd = false;
					String defaultVal = match.group(5);
					// Defaults with a date or sequence keyword, or with parentheses, count as
					// expressions. Off Gauss100 they are dollar quoted, e.g. "SYSDATE" becomes
					// "$q$SYSDATE$q$", while "10" stays as is. A missing default becomes the text
					// "NULL".
					if (defaultVal != null) {
						defaultVal = getDefVal(defaultVal);
						if (isDefaultValueHasExpr(defaultVal)) {
							expressionInd = true;
							defaultVal = getDefValForGaussDBA(defaultVal);
						}
					}
					defaultVal = defaultVal == null ? "NULL" : defaultVal;
					if (isPackageVarLocalTable(datatype)) {

						ddlHandler.setBufferConent(packageNameParam, packageSchemaName, specOrBody, varNme, sbuff);

						ddlHandler.setBufferContentExt(isConstant, datatype, defaultVal, expressionInd, sbuff);
						pkgVarsList.add(sbuff.toString());
					} else if (QueryConversionUtility.isGaus100()
							&& FeatureLoader.getStringProperty("pkgvariable100").equalsIgnoreCase("localtable")
							&& !datatype.equalsIgnoreCase("EXCEPTION") && !"NULL".equalsIgnoreCase(datatype)) {

						ddlHandler.setBufferConent(packageNameParam, packageSchemaName, specOrBody, varNme, sbuff);

						ddlHandler.setBufferContentExt(isConstant, datatype, defaultVal, expressionInd, sbuff);
						pkgVarsList.add(sbuff.toString());
					}
				}
			}
		}
		return pkgVarsList;
	}

	/**
	 * This method Check if variable is Cursor.
	 * 
	 * @param variable
	 *            String
	 * @return boolean
	 */
	private boolean isVarFuncProcCursor(final String variable) {
		// Cursors, nested routines and record or ref cursor type declarations are not package
		// variables.
		return !QueryConversionUtility.toLower(variable).startsWith("cursor")
				&& !QueryConversionUtility.toLower(variable).startsWith("function")
				&& !QueryConversionUtility.toLower(variable).startsWith("procedure")
				&& !variable.matches("(?i)type\\s+.*?\\s+(is|as)\\s+(record|ref).*");
	}

	/**
	 * This method check for local table.
	 * 
	 * @param datatype
	 *            String
	 * @return boolean
	 */
	private boolean isPackageVarLocalTable(final String datatype) {
		return FeatureLoader.getStringProperty("pkgvariable").equalsIgnoreCase("localtable")
				&& !datatype.equalsIgnoreCase("EXCEPTION") && !"NULL".equalsIgnoreCase(datatype);
	}

	/**
	 * This method check for type.
	 * 
	 * @param varNme
	 *            String
	 * @return boolean
	 */
	private boolean isType(final String varNme) {
		return !varNme.equalsIgnoreCase("TYPE") && !varNme.equalsIgnoreCase("SUBTYPE")
				&& !varNme.equalsIgnoreCase("PRAGMA");
	}

	/**
	 * This method checks if default value has expression.
	 * 
	 * @param defaultVal
	 *            String
	 * @return boolean
	 */
	private boolean isDefaultValueHasExpr(final String defaultVal) {
		return defaultVal.matches("(?i).*(?<!\\w)(SYSDATE|CURRENT_DATE|TIMESTAMP|LOCALTIMESTAMP|NEXTVAL"
				+ "|CURRVAL|CURRENT_TIMESTAMP|DBTIMEZONE|SESSIONTIMEZONE|SYSTIMESTAMP)(?!\\w).*")
				|| defaultVal.contains("(") && defaultVal.contains(")");
	}

	/**
	 * This method get TempVarSet.
	 * 
	 * @param packageNameParam
	 *            String
	 * @param varNme
	 *            String
	 * @return Set<String>
	 */
	private Set<String> getTempVarSet(final String packageNameParam, final String varNme) {
		final Set<String> tempVarSet = new HashSet<>(10);
		tempVarSet.add(QueryConversionUtility.toLower(varNme));
		tempVarSet.add(QueryConversionUtility.toLower(packageNameParam + "." + varNme));
		return tempVarSet;
	}

	/**
	 * Method to add package name to map.
	 * 
	 * @param packageNameParam
	 *            package name.
	 * @param packageSchemaName
	 *            schema name of package.
	 * @param varNme
	 *            variable name.
	 * @param input
	 *            datatype.
	 * @return datatype.
	 */
	private String addPkgNmeToMap(final String packageNameParam, final String packageSchemaName, final String varNme,
			final String input) {
		String datatype = input;
		final OracleUtility oracleUtil = new OracleUtility();
		datatype = oracleUtil.doRplPercentageType(datatype, schema);
		if (!varNme.equalsIgnoreCase("end")) {
			// The value has the form "schema-package-datatype", e.g. "current_user-pkg_a-NUMBER".
			OracleMigrationService.addPackageNameMap(QueryConversionUtility.toLower(packageNameParam + "." + varNme),
					packageSchemaName + "-" + packageNameParam + "-" + datatype);
		}
		return datatype;
	}

	/**
	 * This method get default value for gaussDB for anonymous block.
	 * 
	 * @param defValue
	 *            String
	 * @return String
	 */
	private String getDefValForGaussDBA(final String defValue) {
		String defaultVal = defValue;
		if (!QueryConversionUtility.isGaus100()) {
			defaultVal = "$q$" + defaultVal + "$q$";
		}
		return defaultVal;
	}

	/**
	 * This method get default value.
	 * 
	 * @param defValue
	 *            String
	 * @return String
	 */
	private String getDefVal(final String defValue) {
		String defaultVal = defValue;
		defaultVal = defaultVal.trim();
		defaultVal = defaultVal.endsWith(";") ? defaultVal.substring(0, defaultVal.length() - 1) : defaultVal;
		return defaultVal;
	}

	/**
	 * This method get variable.
	 * 
	 * @param var
	 *            String
	 * @return String
	 */
	private String getVar(final String var) {
		String variable = var;
		if (QueryConversionUtility.toLower(variable).contains("not ")
				&& QueryConversionUtility.toLower(variable).contains(" null")) {
			// "v NUMBER NOT NULL := 0;" becomes "v NUMBER := 0;".
			variable = variable.replaceAll("(?i)(?<!\\w)\\s*not\\s+null(?!\\w)", "");
		}
		return variable;
	}

	/**
	 * This method processed function and procedure in program.
	 * 
	 * @param queryPatterns
	 *            List<IQueryPatternsBO>
	 * @param querySplitterPatterns
	 *            List<IQuerySplitterPatternsBO>
	 * @param schemaPatterns
	 *            List<IQueryPatternsBO>
	 * @param bLogicSplitPatterns
	 *            List<IBulkSplitPatternsBO>
	 * @param bLogicSplitter
	 *            List<IBulkSplitPatternsBO>
	 * @param position
	 *            int
	 * @param input
	 *            String
	 * @return String
	 */
	private String doProcessFnProc(final List<IQueryPatternsBO> queryPatterns,
			final List<IQuerySplitterPatternsBO> querySplitterPatterns, final List<IQueryPatternsBO> schemaPatterns,
			final List<IBulkSplitPatternsBO> bLogicSplitPatterns, final List<IBulkSplitPatternsBO> bLogicSplitter,
			final int position, final String input) throws InterruptedException {
		String output = input;

		try {
			Matcher funcMatcher = FUNCTION_PROCEDURE_PAT.matcher(input);

			while (funcMatcher.find()) {
				output = getOutForMatch(output, funcMatcher);
			}
			if (!QueryConversionUtility.isGaus100()) {
				output = doMigGaussDBA(bLogicSplitPatterns, position, output);
			}
			output = OraclePostProcessing.doPostBLogicChanges(output, fileName);
		} catch (final MigrationServiceException e) {
			// On a MigrationServiceException the unit is returned unchanged and counted as failed.
			QueryUtilityExt.handleInterruptedException(fileName, e);
			output = catchMigSerExc(fileName, position, input, e);
		}
		return output;
	}

	/**
	 * This method process output for function part.
	 * 
	 * @param input
	 *            String
	 * @param funcMatcher
	 *            Matcher
	 * @return String
	 */
	private String getOutForMatch(final String input, final Matcher funcMatcher) {
		String output = input;
		final String functionName = funcMatcher.group(1);
		if (functionName != null && functionName.contains("\"")) {
			final String functionNameWithoutQuote = functionName.replaceAll("\"", "");
			output = output.replace(functionName, functionNameWithoutQuote);
			// Only outside a package are schema-qualified routine names registered here.
			if (!isPackage && functionNameWithoutQuote.contains(".")) {
				OracleMigrationService.addCreateTypeMap(functionNameWithoutQuote + "_MIG_PROC",
						"_MIG_PROC".substring(1));
			}
		} else if (functionName != null && !isPackage && functionName.contains(".")) {
			OracleMigrationService.addCreateTypeMap(functionName + "_MIG_PROC", "_MIG_PROC".substring(1));
		}
		// Any routine header means the query is not an anonymous block.
		isAnonymousBlck = false;
		return output;
	}

	/**
	 * This method process MIG DBA.
	 * 
	 * @param bLogicSplitPatterns
	 *            List<IBulkSplitPatternsBO>
	 * @param position
	 *            int
	 * @param input
	 *            String
	 * @return String
	 */
	private String doMigGaussDBA(final List<IBulkSplitPatternsBO> bLogicSplitPatterns, final int position,
			final String input) {
		String output = input;
		output = OraclePreQueryProcessing.doPreBLogicChanges(output);
		// Literals are masked only during the exclude check so quoted text cannot decide it. Only
		// the first pattern that passes is applied.
		for (final IBulkSplitPatternsBO typeBO : bLogicSplitPatterns) {

			final Map<String, String> quoteList = new HashMap<>(10);
			output = QueryConversionUtility.getSingleOrDoubleQuoteMap(output, quoteList, "'", "\\'.*?\\'",
					"~#~~#~~");
			final boolean isExcludePatternValidation = QueryConversionUtility
					.excludePatternValidation(typeBO.getExcludePattern(), output);
			output = QueryConversionUtility.getRplFromMap(output, quoteList, "(~#~~#~~\\d+#)");
			if (isExcludePatternValidation) {
				output = ddlHandler.doMigrateDBObjects(fileName, position, output, typeBO);
				break;
			}
		}
		return output;
	}

	/**
	 * This method handles all exceptions.
	 * 
	 * @param fileName
	 *            String
	 * @param position
	 *            int
	 * @param input
	 *            String
	 * @param e
	 *            Exception
	 * @return String
	 */
	private String catchMigSerExc(final String fileName, final int position, final String input,
			final MigrationServiceException e) {
		ErrorLoggerUtility.failedQryCnt();
		ErrorLoggerUtility.failedFileCnt(fileName);
		logger.error(e.getMessage());
		// position is already 1-based here.
		logger.error("[DSC_ERR_004_040] " + MessageLoader.getMessage("DSC_ERR_004_040") + " " + fileName + " "
				+ MessageLoader.getMessage("queryPosInfo") + position);
		String output;
		output = input;
		return output;
	}

	/**
	 * This method gets list of functions and procedures.
	 * 
	 * @param input
	 *            String
	 * @param recordTypeBodyDec
	 *            StringBuffer
	 * @return List<String>
	 */
	private List<String> getFnProcPackage(String input, final StringBuffer recordTypeBodyDec)
			throws MigrationServiceException {
		List<String> fnProcList = null;
		final Map<String, String> quoteMap = new LinkedHashMap<>(10);

		// Literals stay masked during splitting so keywords inside quotes are not taken as routine
		// boundaries; getfunProcLst restores them. Returns null for a specification.
		final String inputQry = QueryConversionUtility.getSingleQuoteMap(input, quoteMap);

		final Matcher packageMatcher = getPkgFinderMatcher(inputQry);
		if (packageMatcher.find()) {
			// Group 3 is the package name; group 5 holds the package-level declarations before the
			// first FUNCTION, PROCEDURE or BEGIN.
			String packageVariables = packageMatcher.group(5);

			packageNameFnProc = getPackageName(packageMatcher);
			packageVariables = doRecordAndTableDecInPkgBody(packageNameFnProc, recordTypeBodyDec, packageVariables,
					true);
			addPkgBodyFileMap(packageNameFnProc);
			fnProcList = new ArrayList<>(10);

			String output = inputQry;
			final List<String> fnProcNameList = new ArrayList<>(10);

			// Package variable INSERTs enter fnProcList before any routine, which the
			// INSERT-prefix loops rely on.
			List<String> refCursorVariableList = getRefCursVariablesList(fnProcList, packageVariables,
					packageNameFnProc);
			getFnProcPackageSub(fnProcList, quoteMap, output, fnProcNameList, refCursorVariableList);
			if (!QueryConversionUtility.isGaus100() || FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")) {
				fnProcList = getFnProcList(fnProcList, quoteMap, packageNameFnProc, delimiterFnProc, fnProcNameList);
			}
		} else {
			doProcessSubtypeInSpec(inputQry);
		}

		return fnProcList;
	}

	/**
	 * This method get functions and procedures in the package.
	 * 
	 * @param fnProcList
	 *            List<String>
	 * @param quoteMap
	 *            Map<String, String>
	 * @param output
	 *            String
	 * @param fnProcNameList
	 *            List<String>
	 * @param refCursorVariableList
	 *            List<String>
	 */
	private void getFnProcPackageSub(final List<String> fnProcList, final Map<String, String> quoteMap, String output,
			final List<String> fnProcNameList, final List<String> refCursorVariableList) {
		// Each pass takes the text from one PROCEDURE or FUNCTION keyword up to the next one. It
		// removes that unit from output and restarts the matcher on what is left, so the next unit
		// always starts the search. FUNCTION counts only with whitespace or the text edge on both
		// sides. PROCEDURE counts only when no word character or dot precedes it, so a name like
		// x.procedure is not a split point.
		delimiterFnProc = getDelimeter();
		boolean isFirstPkgOrFunc = true;
		final Pattern funcFinder = Pattern.compile(
				"(?i)((?:(?<!\\w|\\.)procedure(?!\\w)|(?<=\\s|^)" + "function(?=\\s|$)).*?)"
						+ "(?:(?<!\\w|\\.)procedure(?!\\w)|(?<=\\s|^)function(?=\\s|$)|$)");
		Matcher fnMatcher = funcFinder.matcher(output);
		StringBuffer rplProcName = new StringBuffer();
		while (fnMatcher.find()) {
			String function = fnMatcher.group(1);
			// Remove matched Procedure and Function from input

			output = removeFunction(output, function);

			// Worked example: "PROCEDURE p1(a NUMBER) IS ..." gives procFn "PROCEDURE", pkgProcFn
			// "p1(a NUMBER) IS ...", a name index of 2 and procFnNme "p1". The unit is rebuilt as
			// "PROCEDURE p1 (a NUMBER) IS ...", so the name is always followed by a space.
			final int idx = function.indexOf(' ');
			final String pkgProcFn = function.substring(idx).trim();
			final String procFn = function.substring(0, idx);
			final int procNmIndex = getProcNmIndex(pkgProcFn);
			final String procFnNme = pkgProcFn.substring(0, procNmIndex).trim();
			function = procFn + " " + procFnNme + " " + pkgProcFn.substring(procNmIndex);
			function = getFnProcName(fnProcNameList, rplProcName, function, procFnNme);
			// On Gauss100 without package splitting, removeFunction left the text intact. The
			// whole package body, with quotes restored, becomes the single list entry and the loop
			// ends after one pass.
			if (QueryConversionUtility.isGaus100() && !FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")) {
				output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");
				fnProcList.add(output);
				break;
			}

			isFirstPkgOrFunc = addFnProcListData(fnProcList, output, function, refCursorVariableList,
					isFirstPkgOrFunc);
			fnMatcher = funcFinder.matcher(output);
		}
	}

	/**
	 * This method get function and procedure from line.
	 * 
	 * @param fnProcNameList
	 *            List<String>
	 * @param rplProcName
	 *            StringBuffer
	 * @param functionParam
	 *            String
	 * @param procFnNmeParam
	 *            String
	 * @return String
	 */
	private String getFnProcName(final List<String> fnProcNameList, final StringBuffer rplProcName,
			final String functionParam, final String procFnNmeParam) {
		String function = functionParam;
		String procFnNme = procFnNmeParam;
		// "hr.get_x" is cut to "get_x" at its first occurrence in the unit.
		if (procFnNme.contains(".")) {
			final StringBuffer funcBuff = new StringBuffer(function);
			procFnNme = getFuncBuffValue(function, procFnNme, funcBuff);
			function = funcBuff.toString();
		}
		final String newProcName = getNewProcName(packageNameFnProc, delimiterFnProc, procFnNme);
		fnProcNameList.add(procFnNme);

		if (!QueryConversionUtility.isGaus100() || FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")) {
			function = getReplacedFnName(function, procFnNme, newProcName, rplProcName, delimiterFnProc);
		}

		addPkgNameMap(packageNameFnProc, procFnNme, newProcName, delimiterFnProc);
		addPkgFileMapFrmSet(function);
		return function;
	}

	/**
	 * This method removes matched Procedure and Function from input.
	 * 
	 * @param input
	 *            String.
	 * @param function
	 *            String.
	 * @return String.
	 */
	public String removeFunction(final String input, final String function) {
		String output = input;
		if (!QueryConversionUtility.isGaus100() || FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")) {
			output = output.replace(function, "");
		}
		return output;
	}

	/**
	 * This method get new procedure names.
	 * 
	 * @param packageNameStr
	 *            String.
	 * @param delimiter
	 *            String.
	 * @param procFnNme
	 *            String.
	 * @return String.
	 */
	public String getNewProcName(final String packageNameStr, final String delimiter, final String procFnNme) {
		String newProcName = "";
		if (!QueryConversionUtility.isGaus100() || FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")) {
			newProcName = ddlHandler.doGetNewProcFnNme(packageNameStr, procFnNme, delimiter);
		}
		return newProcName;
	}

	/**
	 * This method gets Delimeter.
	 * 
	 * @return String.
	 */
	public String getDelimeter() {
		String delimiter = "";
		if (!QueryConversionUtility.isGaus100()) {
			// The delimiter is "." with pkgSchemaNaming, otherwise "#"; Gauss100 always uses "#".
			delimiter = FeatureLoader.getBooleanProperty("pkgSchemaNaming") ? "." : "#";
		} else {
			delimiter = "#";
		}
		return delimiter;
	}

	/**
	 * This method process Subtype in specification.
	 * 
	 * @param inputQry
	 *            String
	 */
	private void doProcessSubtypeInSpec(final String inputQry) {
		final Pattern packageSchemaFinder = Pattern.compile("(?i).*create\\s" + "+(?:or\\s" + "+replace\\s+)?"
				+ "package\\s+(\"?\\w*" + "\"?\\.?\"?\\w+\"?)\\s+(?:(?<!\\w)as|(?<!\\w)is)\\s+?(.*)");
		final Matcher schemaMatcher = packageSchemaFinder.matcher(inputQry);
		if (schemaMatcher.find()) {
			final String packageNameStr = schemaMatcher.group(1);
			final String packageVariables = schemaMatcher.group(2);

			if (packageNameStr != null && packageVariables != null) {
				ddlHandler.doHandleSubType(packageNameStr, packageVariables);
			}
		}
	}

	/**
	 * This method processed list of functions and procedures.
	 * 
	 * @param fnProcList
	 *            List<String>
	 * @param quoteMap
	 *            <String, String>
	 * @param packageNameParam
	 *            String
	 * @param delimiter
	 *            String
	 * @param fnProcNameList
	 *            List<String>
	 * @return List<String>
	 */
	private List<String> getFnProcList(final List<String> fnProcList, final Map<String, String> quoteMap,
			final String packageNameParam, final String delimiter, final List<String> fnProcNameList) {
		List<String> functionProcList = ddlHandler.localFnProcNameReplacer(fnProcList, fnProcNameList, delimiter,
				packageNameParam);
		getFnReturnType(functionProcList);
		functionProcList = getfunProcLst(functionProcList, quoteMap);
		return functionProcList;
	}

	/**
	 * This method add functions and procedures list in data.
	 * 
	 * @param fnProcList
	 *            List<String>
	 * @param output
	 *            String
	 * @param function
	 *            String
	 * @param refCursorVariableList
	 *            List<String>
	 * @param isPackageOrFunc
	 *            boolean
	 * @return boolean
	 */
	private boolean addFnProcListData(final List<String> fnProcList, final String output, final String function,
			final List<String> refCursorVariableList, final boolean isPackageOrFunc) {
		boolean isFirstPkgOrFunc = isPackageOrFunc;
		final String functionQry = ddlHandler.localRefCursorReplacement(function, refCursorVariableList);
		final Matcher matcher = FN_CREATE_PATTERN.matcher(output);
		String createStr = null;
		if (matcher.find()) {
			// The first unit takes the whole greedy match, that is everything up to and including
			// the last CREATE OR REPLACE in the remaining text, so text before the header stays
			// with it. Later units get only the CREATE OR REPLACE words, and without any match the
			// fixed prefix is used.
			createStr = isFirstPkgOrFunc ? matcher.group() : matcher.group(1);
		} else {
			createStr = "CREATE OR REPLACE ";
		}
		isFirstPkgOrFunc = false;
		String finalFuncStr;
		// The condition reduces to Gauss100 with package splitting off. In every other case each
		// unit is closed with "/" so it runs as a separate statement.
		if (QueryConversionUtility.isGaus100() && (!QueryConversionUtility.isGaus100()
				|| !FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT"))) {
			finalFuncStr = createStr + functionQry;
		} else {
			finalFuncStr = createStr + functionQry + "/";
		}
		fnProcList.add(finalFuncStr);
		return isFirstPkgOrFunc;
	}

	/**
	 * This method add package names to map.
	 * 
	 * @param function
	 *            String
	 */
	private void addPkgFileMapFrmSet(final String function) {
		final Set<String> getPkgNames = QueryConversionUtility.getUniqueMatchedGrpsInSet(function,
				"(?:\"?\\w+\"?\\s*\\.)?(\"?\\w+\"?\\s*\\.\\s*\"?\\w+\"?)", 1);
		if (!getPkgNames.isEmpty()) {
			OracleMigrationService.addPackageFileMapFrmSet(fileName, getPkgNames);
		}
	}

	/**
	 * This method add package name in map.
	 * 
	 * @param packageNameParam
	 *            String
	 * @param procFnNme
	 *            String
	 * @param newProcName
	 *            String
	 * @param delimiter
	 *            String
	 */
	private void addPkgNameMap(final String packageNameParam, final String procFnNme, final String newProcName,
			final String delimiter) {

		// For a schema-qualified package, the key and the new name are built from the package
		// without schema. Otherwise the precomputed name is used.
		final int dotIndex = packageNameParam.indexOf('.');
		if (dotIndex != -1) {
			if (dotIndex + 1 < packageNameParam.length()) {
				final String tempPkg = packageNameParam.substring(dotIndex + 1);
				OracleMigrationService.addPackageNameMap(QueryConversionUtility.toLower(tempPkg + "." + procFnNme),
						ddlHandler.doGetNewProcFnNme(tempPkg, procFnNme, delimiter));
			}
		} else {
			OracleMigrationService.addPackageNameMap(
					QueryConversionUtility.toLower(packageNameParam + "." + procFnNme), newProcName);
		}
	}

	/**
	 * This method replace name of the functions and procedures.
	 * 
	 * @param function
	 *            String.
	 * @param procFnNme
	 *            String.
	 * @param newProcName
	 *            String.
	 * @param rplProcName
	 *            StringBuffer.
	 * @param delimiter
	 *            String.
	 * @return String.
	 */
	private String getReplacedFnName(final String function, final String procFnNme, final String newProcName,
			final StringBuffer rplProcName, final String delimiter) {
		String functionQry = function;
		// A call is renamed only where the name is not preceded by a word character, a dot or the
		// delimiter, so qualified calls stay. SELECT, INSERT and UPDATE statements are masked
		// during the replacement and keep the old name. The buffer is reset so the next unit
		// starts a fresh pattern.
		rplProcName.append("(?i)(?<!\\w|\\.|").append(QueryConversionUtility.santizePattern(delimiter)).append(")")
				.append(QueryConversionUtility.santizePattern(procFnNme)).append("(?!\\w)");
		final Map<String, String> selectList = new HashMap<>(10);
		functionQry = QueryConversionUtility.getSingleOrDoubleQuoteMap(functionQry, selectList, "select",
				SELECT_PATTERN, SELECT_REPLACE_STR);
		functionQry = QueryConversionUtility.replaceAll(functionQry, rplProcName.toString(), newProcName);
		functionQry = QueryConversionUtility.getRplFromMap(functionQry, selectList, SELECT_RPL_PATTERN);
		rplProcName.setLength(0);
		return functionQry;
	}

	/**
	 * This method gets value of the functions and procedures.
	 * 
	 * @param function
	 *            String
	 * @param procFnNme
	 *            String
	 * @param funcBuff
	 *            StringBuffer
	 * @return String.
	 */
	private String getFuncBuffValue(final String function, final String procFnNme, final StringBuffer funcBuff) {
		String procFuncName = procFnNme;
		final int index = function.indexOf(procFuncName);
		final String tempFnName = procFuncName;
		final int dotIndex = procFuncName.indexOf('.');
		if (dotIndex != -1 && dotIndex + 1 < procFuncName.length()) {
			procFuncName = procFuncName.substring(dotIndex + 1);
		}
		if (index != -1) {
			funcBuff.delete(index, index + tempFnName.length());
			funcBuff.insert(index, procFuncName);
		}
		return procFuncName;
	}

	/**
	 * This method functions for procedure.
	 * 
	 * @param pkgProcFn
	 *            String
	 * @return int
	 */
	private int getProcNmIndex(final String pkgProcFn) {
		final int spaceIndex = pkgProcFn.indexOf(' ');
		final int braceIndex = pkgProcFn.indexOf('(');
		// Worked numbers: "p1(a NUMBER) IS" has space 4 and brace 2, giving 2; "p1 (a)" has space
		// 2, giving 2.
		return (spaceIndex > braceIndex && braceIndex != -1) ? braceIndex : spaceIndex;
	}

	/**
	 * This method get function variablelist from package.
	 * 
	 * @param fnProcList
	 *            List<String>
	 * @param packageVariables
	 *            String
	 * @param packageNameParam
	 *            String
	 * @return List<String>
	 */
	private List<String> getRefCursVariablesList(final List<String> fnProcList, final String packageVariables,
			final String packageNameParam) throws MigrationServiceException {
		String packageVar = packageVariables;
		List<String> refCursorVariableList = new ArrayList<>(10);
		// Empty declarations produce nothing. Markers are stripped and a closing ';' is added so
		// the last declaration splits like the others.
		if (!packageVar.isEmpty()) {
			packageVar = packageVar.replaceAll("(?i)#S#\\d+#E#", "").trim();
			packageVar = !packageVar.endsWith(";") && !packageVar.isEmpty() ? packageVar + ";" : packageVar;
			final List<String> pkgVarsList = doGetPkgVarLst(packageNameParam, packageVar, "B");
			fnProcList.addAll(pkgVarsList);
			refCursorVariableList = QueryConversionUtility.getMatchedGrpsInLst(packageVar,
					"(?i)(type\\s+(\\w+)\\s+(?:is|as)\\s+ref\\s+cursor(?!\\w).*?;)", 2, refCursorVariableList);
			if (!refCursorVariableList.isEmpty()) {
				QueryConversionUtility.doCommentSpecificGrp(packageVar,
						"(?i)(type\\s+(\\w+)\\s+(?:is|as)\\s+ref\\s+cursor(?!\\w).*?;)", 1);
			}
		}
		return refCursorVariableList;
	}

	/**
	 * This method add package in package body in map.
	 * 
	 * @param packageNameParam
	 *            String
	 */
	private void addPkgBodyFileMap(final String packageNameParam) {
		String packageParam = packageNameParam;
		if (packageParam != null) {
			final int dotIndex = packageParam.indexOf('.');
			if (dotIndex != -1 && dotIndex + 1 < packageParam.length()) {
				final String schemaName = packageParam.substring(0, dotIndex + 1);
				// Here the schema is dropped only with pkgSchemaNaming off.
				if (!FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {
					packageParam = packageParam.replace(schemaName, "");
				}
			}
			OracleMigrationService.addPackageBodyFileMap(QueryConversionUtility.toLower(packageParam), fileName);
		}
	}

	/**
	 * This method gets package name.
	 * 
	 * @param packageMatcher
	 *            Matcher
	 * @return String
	 */
	private String getPackageName(final Matcher packageMatcher) {
		String packageNameStr = packageMatcher.group(3);
		packageNameStr = packageNameStr != null ? packageNameStr : "";
		return packageNameStr;
	}

	/**
	 * This method returns package name matcher.
	 * 
	 * @param input
	 *            String
	 * @return Matcher
	 */
	private Matcher getPkgFinderMatcher(final String input) {
		final Pattern packageFinder = Pattern
				.compile("(?i).*(create\\s+(or\\s+replace\\s+)?package\\s+body\\s+(\"?\\w*\"?\\.?\"?\\w+\"?)"
						+ "\\s+((?:(?<!\\w)as|(?<!\\w)is)\\s+)?(.*?))(?<!\\w)(function|begin|procedure)(?!\\w)");
		return packageFinder.matcher(input);
	}

	/**
	 * This method gets the Function Return type from Procedure and Functions.
	 * 
	 * @param fnProcList
	 *            List<String>
	 */
	private void getFnReturnType(final List<String> fnProcList) {
		final int fnProcSize = fnProcList.size();
		if (funcReturnPattern == null) {
			// Registers the return type under "<NAME>FUNC", e.g. "FUNCTION get_x(a NUMBER) RETURN
			// NUMBER IS" adds "GET_XFUNC" -> "NUMBER". Compiled once per instance.
			funcReturnPattern = Pattern.compile(
					"(?i).*?(?<!\\w)function(?!\\w)\\s*(.*?)\\(.*?\\s*(?" + "<!\\w)return(?!\\w)\\s+(.*?)(?<" + "!\\w)(?:I|A)S(?!\\w)");
		}
		String func;
		for (int iIndex = 0; iIndex < fnProcSize; iIndex++) {
			func = fnProcList.get(iIndex);
			final Matcher funcParamMat = funcReturnPattern.matcher(func);
			if (funcParamMat.find()) {
				OracleMigrationService.addCreateTypeMap(
						QueryConversionUtility.toUpper(funcParamMat.group(1).trim() + "FUNC"),
						funcParamMat.group(2).trim());
			}
			ProgressUtil.printProgress();
		}
	}

	/**
	 * This method returns list of the procedures and functions.
	 * 
	 * @param funcProcedureList
	 *            List<String>
	 * @param quoteMap
	 *            Map<String, String>
	 * @return List<String>
	 */
	private List<String> getfunProcLst(final List<String> funcProcedureList, final Map<String, String> quoteMap) {
		List<String> fnProcList = funcProcedureList;
		// An empty list becomes null, which callers treat as no package body.
		if (fnProcList.isEmpty()) {
			fnProcList = null;
		} else {
			String insertScript = null;
			for (int iIndex = 0; iIndex < fnProcList.size(); iIndex++) {
				insertScript = QueryConversionUtility.getRplFromMap(fnProcList.get(iIndex), quoteMap,
						"(" + "##QUOTE##" + "\\d+#)");

				// Quotes are restored in every entry; TRUNC and q-quote handling apply only to the
				// package variable INSERTs.
				if (QueryConversionUtility.toUpper(insertScript).startsWith("INSERT INTO ")) {
					if (insertScript.contains("trunc")) {
						insertScript = QueryConversionUtility.doReplaceTrunc(insertScript);
					}

					if (insertScript.matches("(?i).*(?<!\\w)q\\s*\\'.*")) {
						insertScript = OracleQueryKeywordReplacerExt.doPutQuoteChange(insertScript);
					}
				}
				fnProcList.set(iIndex, insertScript);
			}
		}
		return fnProcList;
	}

	/**
	 * This method used to remove arguments received form sqlerrm statements.
	 * 
	 * @param output
	 *            String.
	 * 
	 * @return String with SQLERRM arguments removed.
	 */
	private static String removeSqlerrmArgs(final String output) {
		String outputQry = output;
		outputQry = QueryConversionUtility.canonicalizeString(outputQry);
		final Matcher matcher = SQLERRM_PAT.matcher(outputQry);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			// E.g. "SQLERRM(SQLCODE)" becomes "SQLERRM". The replacement has no $ or backslash, so
			// appendReplacement takes it literally.
			matcher.appendReplacement(buffer, "SQLERRM");
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * query formater for adding package name.
	 * 
	 * @param input
	 *            input query.
	 * @param percTypeFlag
	 *            boolean flag for percentype.
	 * @return modified query.
	 */
	private String addSetPackageName(final String input, final boolean percTypeFlag) {
		// Runs only when addPackageNameList is on and a %type has been seen. With pkgSchemaNaming,
		// "hr.get_x" gives "hr". Without it, only a name ending in "#" counts, e.g. "PKG_A#" gives
		// "PKG_A". Otherwise the result is null.
		if (FeatureLoader.getBooleanProperty("addPackageNameList") && percTypeFlag) {
			if (setPackagePattern == null) {
				setPackagePattern = Pattern.compile("(?i).*?create\\s+or\\s+replace\\s+(?:procedure|function)\\s+"
						+ "(?:#S#\\d+#E#\\s*)?" + "(?<schema>\\\"?\\w*\\\"?\\.?\\\"?\\w+\\\"?#?)");
			}
			final Matcher matcher = setPackagePattern.matcher(input);
			if (matcher.find()) {
				String schemaName = matcher.group("schema");
				if (schemaName != null && !schemaName.isEmpty() && schemaName.contains(".")
						&& FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {

					schemaName = schemaName.substring(0, schemaName.indexOf('.'));
					return "set package_name_list='" + schemaName + "';" + System.lineSeparator();
				} else if (schemaName != null && !schemaName.isEmpty()
						&& !FeatureLoader.getBooleanProperty("pkgSchemaNaming") && schemaName.endsWith("#")) {
					schemaName = QueryConversionUtility.finderGroup(schemaName, "(?i)(\\w+)#", 1);
					return "set package_name_list='" + schemaName + "';" + System.lineSeparator();
				}
			}
		}
		return null;
	}

	/**
	 * This method is use to add tag for function/procedure which are belongs to
	 * package.
	 * 
	 * @param input
	 *            query
	 * @return query with package tags
	 */
	private String addPackageTag(final String input) {
		final boolean fCondition = (FeatureLoader.getBooleanProperty("addPackageTag")
				&& !QueryConversionUtility.isGaus100());
		final boolean sCondition = (QueryConversionUtility.isGaus100()
				&& FeatureLoader.getBooleanProperty("addPackageTag100"));
		if (!fCondition && !sCondition) {
			return input;
		}

		// isPackage is set by handlePackageProc and stays set, so later queries of this object are
		// tagged too.
		if (!isPackage) {
			return input;
		}

		if (addPackagePattern == null) {
			addPackagePattern = Pattern.compile("(?i)(?:FUNCTION|PROCEDURE)\\s+" + "(?:#S#\\d+#E#\\s*)?"
					+ "\\\"?\\w*\\\"?\\.?\\\"?\\w+\\\"?" + "(.*?)(?<!\\w)(AS|IS)(?!\\w)", Pattern.CASE_INSENSITIVE);
		}
		final Matcher matcher = addPackagePattern.matcher(input);
		int startindex;
		int endIndex;
		int tempEnd = 0;
		final StringBuffer sb = new StringBuffer();
		// Example: "PROCEDURE p1(a NUMBER) IS" becomes "PROCEDURE p1(a NUMBER) PACKAGE IS".
		while (matcher.find()) {
			startindex = matcher.start(1);
			endIndex = matcher.end(1);
			sb.append(input.substring(tempEnd, startindex));
			sb.append(input.substring(startindex, endIndex));
			sb.append("PACKAGE ");
			sb.append(matcher.group(2));
			tempEnd = matcher.end(2);
		}
		sb.append(input.substring(tempEnd));
		return sb.toString();

	}

	/**
	 * This method is used to add all the functions and procedures which might
	 * require grant line in output file.
	 * 
	 * @param input
	 *            query
	 */
	public void addGrantLine(final String input) {
		if (grantFuncPattern == null) {
			// Only qualified names match (pkg#f or pkg.f, optionally with a schema). OUT arguments
			// are left out, so "FUNCTION pkg_a#f(a in NUMBER, b out VARCHAR2, c emp.id%TYPE)"
			// gives "GRANT EXECUTE ON FUNCTION pkg_a#f(NUMBER, emp.id%TYPE) TO ". Gauss100 always
			// uses "()". The user and ';' are appended later, and listFunc keeps each text once.
			grantFuncPattern = Pattern.compile("(?i)(?:FUNCTION|PROCEDURE)\\s+" + "(?:#S#\\d+#E#\\s*)?"
					+ "((?:\\w+\\.)?\\w+(?:\\#|\\.)\\w+)" + "\\s*(?:\\((.*?)\\))?");
		}
		final Matcher matcher = grantFuncPattern.matcher(input);
		if (grantDataTypesPattern == null) {
			grantDataTypesPattern = GRANT_DATA_TYPES_PAT;
		}
		String[] commaSplitArrays;
		List<String> listType = new ArrayList<String>(10);
		String joinFuncType = null;
		while (matcher.find()) {
			final String name = matcher.group(1);
			final String parenthesis = matcher.group(2);
			if (parenthesis != null && !QueryConversionUtility.isGaus100()) {
				commaSplitArrays = QueryConversionUtility.doGetArrSplit(parenthesis, ",");
				for (String type : commaSplitArrays) {
					if (!QueryConversionUtility.containsCheck(type, " out ")) {
						final Matcher dataTypesMatch = grantDataTypesPattern.matcher(type);
						if (dataTypesMatch.find()) {
							listType.add(dataTypesMatch.group(1));
						}
					}
				}
				final String joinType = String.join(", ", listType);
				joinFuncType = "GRANT EXECUTE ON FUNCTION " + name + "(" + joinType + ")" + " " + "TO ";
				listFunc.add(joinFuncType);
			} else {
				joinFuncType = "GRANT EXECUTE ON FUNCTION " + name + "()" + " " + "TO ";
				listFunc.add(joinFuncType);
			}
			listType.clear();
		}
	}

	/**
	 * This method adds all the functions and procedures which might require
	 * grant line in output file.
	 * 
	 * @param input
	 *            query
	 * @return query with grant lines
	 */
	private String addGrantLineFinal(final String input) {
		final Map<String, String> createTypesDDLMap = OracleMigrationService.getCreateTypeMap();
		updateGrantList(createTypesDDLMap);
		String inputQry = input;
		// In a query containing GRANT, each GRANT EXECUTE on a package gives way to its grant
		// lines. Otherwise, when the query's package was named in an earlier GRANT, each known
		// user gets this package's routine grants appended.
		if (QueryConversionUtility.containsCheck(inputQry, "grant")) {
			inputQry = handleGrantClause(inputQry);
		} else {
			pkgName = OraclePostProcessing.getPackageName(inputQry);
			// A trailing "#" or "." is cut, e.g. "PKG_A#" gives "PKG_A".
			if (pkgName != null && !pkgName.isEmpty()
					&& (pkgName.trim().endsWith("#") || pkgName.trim().endsWith("."))) {
				pkgName = pkgName.substring(0, pkgName.length() - 1);
			}
			final StringBuffer sb = new StringBuffer();

			boolean isLooped = false;
			for (final Map.Entry<String, String> entry : createTypesDDLMap.entrySet()) {
				if (entry.getKey().endsWith("_pkggrant") && !packageWithSchemaName.isEmpty() && pkgName != null
						&& !pkgName.isEmpty()
						&& entry.getValue().equalsIgnoreCase(packageWithSchemaName)) {
					isLooped = true;
					sb.append(inputQry);
					for (final String user : listGrant) {
						for (final String func : listFunc) {
							if (func.contains(pkgName) && listUser.contains(user.trim())) {
								sb.append(func).append(" ").append(user).append(";");
							}
						}
					}

				}
			}
			if (isLooped) {
				inputQry = sb.toString();
			}
		}
		return inputQry;
	}

	/**
	 * This method handle the grant clause which uses for finding some functions
	 * and procedures.
	 * 
	 * @param input
	 *            query
	 * @return the query without its GRANT EXECUTE statements on packages, then the grant lines
	 */
	private String handleGrantClause(final String input) {
		String inputQry = input;
		if (grantLinePattern == null) {
			grantLinePattern = GRANT_LINE_PAT;
		}
		final Matcher grantMatch = grantLinePattern.matcher(inputQry);
		String userName = null;
		final StringBuffer sb = new StringBuffer();
		final StringBuffer rest = new StringBuffer();
		while (grantMatch.find()) {
			pkgName = grantMatch.group(1);
			userName = grantMatch.group(2);
			// Each collected routine of the package gets a grant for this GRANT's user. A line is
			// skipped when the query already holds its text.
			boolean onPackage = false;
			for (final String func : listFunc) {
				if (func.matches("(?i).*[\\s.]" + Pattern.quote(pkgName.trim()) + "[.#]\\w+\\(.*")) {
					onPackage = true;
					if (!inputQry.contains(func)) {
						sb.append(func).append(" ").append(userName).append(";");
					}
				}
			}
			// A GRANT on anything but a package with collected routines is kept as written.
			grantMatch.appendReplacement(rest, onPackage ? "" : "$0");
			if (!onPackage) {
				continue;
			}
			// The "<target>_pkggrant" entry tells later queries that this target had grants.
			OracleMigrationService.addCreateTypeMap(pkgName + "_pkggrant", pkgName);
			// listUser is static, so users seen by any handler are kept.
			listUser.add(userName.trim());
			if (!OracleMigrationService.getCreateTypeMap().containsKey(userName + "_" + "grant")) {
				OracleMigrationService.addCreateTypeMap(userName + "_" + "grant", userName);
			}
		}
		grantMatch.appendTail(rest);
		// A routine read into the same unit as a GRANT is kept, and the grant lines follow it.
		inputQry = rest + sb.toString();
		return inputQry;
	}

	/**
	 * This method updates the list of users that require grant lines.
	 * 
	 * @param createTypesDDLMap
	 *            create type map
	 */
	private void updateGrantList(final Map<String, String> createTypesDDLMap) {
		for (final Map.Entry<String, String> entry : createTypesDDLMap.entrySet()) {
			// Users from "_grant" entries, possibly from earlier files, are added so grants reach
			// them.
			if (entry.getKey().endsWith("_grant") && !listGrant.contains(entry.getValue())) {
				listGrant.add(entry.getValue());
			}
		}
	}

}
