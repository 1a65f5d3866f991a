/*
 * Rewrites the text of one SQL or PL/SQL statement into the target dialect through a fixed chain
 * of regex passes, with doMigrateForGaussHundred as the driver. It first runs keyword, lock, ALTER
 * and date rewrites. It then hides block comments and quoted literals behind numbered
 * placeholders, using the map helpers in QueryConversionUtility, so that the following passes
 * cannot alter their contents, and puts them back afterwards. Several passes depend on feature
 * flags and comma-separated settings read through FeatureLoader and FeatureLoaderExtended. CREATE
 * TABLE column types are recorded in OracleMigrationService as a side effect. Three static
 * tablespace lists are shared by all calls; they are filled once, under a lock.
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Gauss100Preprocessor {
	/**
	 * Group 1 is a name with a link suffix after FROM in a SELECT; "select * from scott.emp@lnk"
	 * yields "scott.emp@lnk". The name part needs at least two word characters.
	 */
	private static final Pattern TABLE_NAME_PAT = Pattern
			.compile("(?i)select.*?from\\s+(\\w+\\.?\\w+\\@\\w+)");
	/**
	 * Group 1 is the word after TRUNCATE, which is either the TABLE keyword or a table name.
	 */
	private static final Pattern TRUNCATE_PAT = Pattern
			.compile("(?i)truncate\\s+(\\w+)");
	/**
	 * Group 2 is the view name as written and group 3 the BANNER column name; both are reused in
	 * doRplVersionTable.
	 */
	private static final Pattern RPL_VERSION_PAT = Pattern
			.compile("(?i)(?<!\\w)(from\\s+(v\\$version)\\s+where\\s+(banner)\\s+like)(?!\\w)");
	/**
	 * Matches lazily from CREATE through the first standalone BEGIN, and only where a standalone
	 * CONSTANT word lies between them; group 1 is that keyword as spelled.
	 */
	private static final Pattern CONSTANT_PAT = Pattern
			.compile("(?i)(?<!\\w)create(?!\\w).*?(?<!\\w)(constant)(?!\\w).*?(?<!\\w)begin(?!\\w)");
	
	/**
	 * doCommentStorage uses this only to decide how many clauses to process; the clause bounds
	 * come from QueryConversionUtility.getIndex and QueryUtilityExt.
	 */
	private static final Pattern STORAGE_PATTERN = Pattern
			.compile("(?i)(?<!\\w)(Storage\\s*\\(.*?\\))(?!\\w)");
	/**
	 * Group 1 runs greedily from "( partition" to the last closing bracket on the line; group 2 is
	 * MAXTRANS with any digits directly after it.
	 */
	private static final Pattern PARTITION_MAXTRANS_PAT = Pattern
			.compile("(?i)(\\(\\s*(?<!\\w)partition(?!\\w).*?(?<!\\w)(MAXTRANS\\s*\\d*)(?!\\w).*\\))");
	private static final Pattern TABLESPACE_PAT = Pattern
			.compile("(?i)TABLESPACE\\s+(\\w+)");
	private static final Logger logger = LogManager
			.getLogger(Gauss100Preprocessor.class);
	/**
	 * Serialises the lazy filling of the three tablespace lists in initializeLoggingList.
	 */
	private static ReentrantLock reentrantLock = new ReentrantLock();
	/**
	 * The three lists come from comma-separated settings. Only the first entry of each desired
	 * list is used as a replacement name, and several checks require a desired list to hold
	 * exactly two entries.
	 */
	private static List<String> all_nologging = new ArrayList<String>();
	private static List<String> desired_nologging = new ArrayList<String>();
	private static List<String> desired_logging = new ArrayList<String>();

	/**
	 * The pass order matters. The comment and quote masks must be in place before the truncate,
	 * constant and tablespace passes, and the comments must be restored before the version and
	 * parameter view rewrites, which need the real literals such as 'SESSIONS'.
	 */
	static String doMigrateForGaussHundred(String inputval)
			throws MigrationServiceException {
		// The untouched input is kept because doReplaceSystemUnsupportedParameter receives it
		// alongside the rewritten text.
		String inputVal = inputval;
		String outputVal = inputVal;
		outputVal = doPreMigChanges(outputVal);
		outputVal = doMigrateDBMSLockAndExceptionInit(outputVal);
		outputVal = doMigrateAlter(outputVal);
		outputVal = doMigrateDate(outputVal);
		// Collects the block comments replaced by ##COMMENT## placeholders; addTableToTruncate
		// adds its quote placeholders to the same map.
		Map<String, String> commentMap = new LinkedHashMap<String, String>(10);
		outputVal = QueryConversionUtility.getSingleOrDoubleQuoteMap(
				outputVal, commentMap, "/*", "\\/\\*.*?\\*\\/", "##COMMENT##");
		// The quote placeholders are restored inside addTableToTruncate; only the comment
		// placeholders are left for the restore below.
		outputVal = addTableToTruncate(outputVal, commentMap);

		if (QueryConversionUtility.toLower(outputVal).contains("constant")) {
			outputVal = doRemoveConstant(outputVal);
		}

		outputVal = doTablespaceNoLogging(outputVal);

		// Comments come back here, before the instance, version and parameter passes, which
		// therefore see comment text again.
		outputVal = QueryConversionUtility.getRplFromMap(outputVal, commentMap,
				"(##COMMENT##\\d+#)");
		if (QueryConversionUtility.toLower(outputVal).contains(
				"instance_number")) {
			outputVal = doReplaceInstaceNumber(outputVal);
		}
		if (QueryConversionUtility.containsCheck(outputVal, "v$version")) {
			outputVal = doRplVersionTable(outputVal);
		}
		if (QueryConversionUtility.containsCheck(outputVal, "gv$parameter")) {
			outputVal = doRplParameterTable(outputVal);
		}
		outputVal = OracleQueryKeywordReplacer
				.doReplaceSystemUnsupportedParameter(outputVal, inputVal);
		// A second mask, for single-quoted literals only, keeps storage commenting, type capture
		// and link mapping away from literal contents until it is restored below.
		Map<String, String> map = new HashMap<String, String>(10);
		outputVal = QueryConversionUtility.getSingleQuoteMap(outputVal, map);
		outputVal = doCommentStorage(outputVal);
		// Called only for its side effect of registering column types; the text is not changed.
		doAddColsDataTypeToMap(outputVal);
		
		outputVal=dbLinkForGaussdbt(outputVal);
		
		outputVal = QueryConversionUtility.getRplFromMap(outputVal, map,
				"(##QUOTE##\\d+#)");
		map.clear();
		
		return outputVal;
	}
	
	/**
	 * Reads "dblink_table_mapping" as comma-separated "source:target" pairs. For each SELECT ...
	 * FROM name@link found, the pairs are compared case-insensitively with the captured name, and
	 * a hit replaces every exact occurrence of that text. For example, the pair
	 * "emp@lnk:emp_local" turns "select * from emp@lnk" into "select * from emp_local".
	 */
	public static String dbLinkForGaussdbt(String input) {
		String output = input;
		String dbLinkConfigu=FeatureLoaderExtended.getStringProperty(
				"dblink_table_mapping");
		  String[] multilink = dbLinkConfigu.split(",");
		  Matcher tblMatch=TABLE_NAME_PAT.matcher(output);	
		  String tableName="";
		// The matcher keeps scanning the string it was built on, so replacements made in output do
		// not shift the positions it finds.
		while(tblMatch.find()){
		  for(String dbLink:multilink) {
			  dbLink=dbLink.trim();
			  String[] dataSource = dbLink.split(":");
			  tableName=tblMatch.group(1);
			  if (dataSource[0].equalsIgnoreCase(tableName)) {
				  // String.replace is case-sensitive, so only spellings identical to the captured
				  // name are replaced, even though the comparison above ignores case.
				  output=output.replace(tableName,dataSource[1]);
			  }
		  }
		}

		return output;
		}
	
	/**
	 * Inserts TABLE after a TRUNCATE that lacks it: "truncate emp" becomes "truncate TABLE emp".
	 * Quoted text is masked first, so the pattern cannot fire inside literals.
	 */
	public static  String addTableToTruncate(String input,
			Map<String, String> commentMap) {
		String output = input;
		output = QueryConversionUtility.getSingleDoubleQuoteMap(output,
				commentMap);
		if (QueryConversionUtility.containsCheck(output, "TRUNCATE")) {
			Matcher match = TRUNCATE_PAT.matcher(output);
			StringBuffer sb = new StringBuffer();
			while (match.find()) {
				if (!"table".equalsIgnoreCase(match.group(1))) {
					// The text from the match start up to group 1 ("truncate " in its original
					// case and spacing) is kept, and "$1" re-inserts the table name. Matches whose
					// word is already TABLE get no appendReplacement call, so appendTail copies
					// them unchanged.
					match.appendReplacement(sb, output.substring(match.start(), match.start(1)) + "TABLE $1");
				}

			}
			output = match.appendTail(sb).toString();
		}
		output = QueryConversionUtility.getRplFromMap(output, commentMap,
				"(##QUOTE##\\d+#)");

		return output;
	}
	
	/**
	 * Takes the first CREATE TABLE name and its column list, with group 2 running greedily to the
	 * last closing bracket. It records one entry per "column type" pair under the uppercase key
	 * TABLE.COLUMN_DATATYPE. For example, "create table t1 (id number(10), nm varchar2(20));"
	 * registers T1.ID_DATATYPE as number(10) and T1.NM_DATATYPE as varchar2(20).
	 */
	public static void doAddColsDataTypeToMap(String output){
		if ((output.matches("(?i).*(?<!\\w)CREATE\\s+TABLE(?!\\w).*"))) {
			String tableName="";
			String tableColumns="";
			Pattern tableColsPat=Pattern.compile("(?i).*CREATE\\s+.*?(?<!\\w)TABLE\\s+"
					+ "(\\w*\\.?\\w+)\\s*\\((.*)\\).*?;?");
			Matcher tableColsMat=tableColsPat.matcher(output);
			if(tableColsMat.find())
			{
				tableName=tableColsMat.group(1).trim();
				tableColumns=tableColsMat.group(2).trim();
			}
			if(tableName!=null && !tableName.isEmpty())
			{
				
				// Group 2 is a word plus an optional bracketed size. The lookahead rejects a type
				// word that starts with NULL, so "NOT NULL" is not read as a column named NOT with
				// type NULL.
				Pattern columnDataTypePat = Pattern.compile("(?i)(\\w+)\\s+((?!null)\\w+(?:\\(.*?\\))?).*?,?");
				Matcher colDataTypeMat= columnDataTypePat.matcher(tableColumns);
				while(colDataTypeMat.find())
				{
					StringBuffer tableColumn=new StringBuffer();
					String column=colDataTypeMat.group(1).trim();
					String colDataType=colDataTypeMat.group(2).trim();
					tableColumn.append(tableName).append(".").append(column).append("_").append("DATATYPE");
					OracleMigrationService.addCreateTypeMap(QueryConversionUtility.toUpper(tableColumn.toString()), colDataType);
				}
			}
		}
	}

	/**
	 * Inside a SELECT that reads GV$Parameter and filters on name = 'SESSIONS' or 'PROCESSES',
	 * only the view name is swapped for an inline subquery over v$parameter. Text between matches
	 * is copied unchanged through startIndex and endIndex.
	 */
	private static String doRplParameterTable(String inputVal) {
		String outputVal = inputVal;
		Pattern pattern = Pattern
				.compile("(?i)(?<!\\w)(select.*?from\\s*(GV\\$Parameter).*?(?:(name)\\s"
						+ "*\\=\\s*('SESSIONS'|'PROCESSES')))");
		Matcher matcherTable = pattern.matcher(outputVal);
		StringBuffer buffer = new StringBuffer();
		StringBuffer replaceString = new StringBuffer();
		int endIndex = 0;
		int startIndex = 0;
		while (matcherTable.find()) {
			int beginIndex = matcherTable.start();
			buffer.append(outputVal.substring(startIndex, beginIndex));
			endIndex = matcherTable.end();
			String matcherString = matcherTable.group();
			String tableString = matcherTable.group(2);
			// The built text is "( select UPPER(name) AS name,VALUE, CAST(0 AS INTEGER) AS inst_id
			// FROM v$parameter)", which supplies the inst_id column that the GV view would
			// provide, set to 0.
			replaceString.append("(").append(" ").append("select")
					.append(" UPPER").append("(")
					.append(matcherTable.group(3)).append(")").append(" AS ")
					.append(matcherTable.group(3)).append(",").append("VALUE")
					.append(",").append(" CAST(0 AS INTEGER) AS inst_id FROM v$parameter")
					.append(")");
			buffer.append(matcherString.replace(tableString,
					replaceString));
			replaceString.setLength(0);
			startIndex = endIndex;
		}
		buffer.append(outputVal.substring(endIndex));
		outputVal = buffer.toString();
		// Any remaining lowercase "gv$parameter" outside those SELECT forms becomes the
		// single-instance view. This replace is case-sensitive.
		outputVal = outputVal.replace("gv$parameter", " v$parameter ");
		return outputVal;
	}

	/**
	 * "from v$version where banner like" becomes "from (select VERSION AS banner from v$version )
	 * where banner like". The rebuilt view supplies a banner column computed from VERSION, and any
	 * other text is copied through unchanged.
	 */
	private static String doRplVersionTable(String outputVal) {
		String input = outputVal;
		Matcher tableMatcher = RPL_VERSION_PAT.matcher(outputVal);
		StringBuffer buffer = new StringBuffer();
		StringBuffer replaceString = new StringBuffer();
		int endIndex = 0;
		int startIndex = 0;
		while (tableMatcher.find()) {
			int beginIndex = tableMatcher.start();
			buffer.append(outputVal.substring(startIndex, beginIndex));
			endIndex = tableMatcher.end();
			String matcherString = tableMatcher.group();
			String tableString = tableMatcher.group(2);
			replaceString.append("(").append("select").append(" VERSION AS ")
					.append(tableMatcher.group(3)).append(" ").append("from")
					.append(" ").append(tableMatcher.group(2)).append(" ")
					.append(")");
			buffer.append(matcherString.replace(tableString,
					replaceString.toString()));
			replaceString.setLength(0);
			startIndex = endIndex;
		}
		buffer.append(input.substring(endIndex));

		return buffer.toString();
	}

	/**
	 * Renames the instance_number column to instance_id when it appears between SELECT and a later
	 * v$instance. For example, "select instance_number from v$instance" becomes "select
	 * instance_id  from v$instance", with the extra spaces coming from the replacement string.
	 */
	private static String doReplaceInstaceNumber(String output) {
		String input = output;
		input = input.replaceAll("(?i)(?<!\\w)(select(?!\\w).*?)(?<!\\w)(instance_number)(?!\\w)(.*?(?:v\\$instance))",
				"$1 instance_id $3");
		return input;
	}

	/**
	 * Each CREATE ... BEGIN span that contains CONSTANT is rewritten, and the rewritten span then
	 * replaces every identical span in the text. The matcher scans the original string, so its
	 * positions stay valid as input changes.
	 */
	private static String doRemoveConstant(String outputVal) {
		String input = outputVal;
		Matcher matcher = CONSTANT_PAT.matcher(input);
		while (matcher.find()) {
			String matchergroup = matcher.group();
			String constantKey = matcher.group(1);
			constantKey = matchergroup.replaceAll("(?<!\\w)" + constantKey + "(?!\\w)",
					" /* " + constantKey + " */ ");
			input = input.replace(matchergroup, constantKey);

		}
		return input;

	}

	/**
	 * These are the first rewrites on the raw statement, before any comment masking. Percent-type
	 * and package-body handling runs first, and ENABLE handling inside constraints runs last.
	 */
	public static String doPreMigChanges(String inputval) {
		String outputVal = inputval;
		outputVal = rplPrcttypeDBT(outputVal);

		// In bulk handler mode the package-name replacement in executable bodies is skipped.
		boolean migTaskType = OracleBulkHandler.isBulkHandlerFlag();
		if (!migTaskType) {
			outputVal = doDotWithHash(outputVal);
		}

		outputVal = outputVal.replaceAll("(?i)(?<!\\w)end\\s+(SUBTYPE.*?;)",
				"END");
		if (QueryConversionUtility.containsCheck(outputVal, "EDITIONABLE")) {
			// replaceFirst removes only the first EDITIONABLE, matched case-insensitively anywhere
			// in the text.
			outputVal = outputVal.replaceFirst("(?i)EDITIONABLE", "");
		}
		if (QueryConversionUtility.containsCheck(outputVal, "parallel")) {
			outputVal = commentParallel(outputVal);

		}
		outputVal = doKeywordOperation(outputVal);
		outputVal = outputVal.replaceAll("(?i)(?<!\\w)pls_integer(?!\\w)", "INTEGER");

		// A comparison returned directly becomes an IF that returns a boolean: "return cnt > 0;"
		// becomes "IF cnt > 0 THEN return TRUE; ELSE return FALSE; END IF;". The right-hand side
		// must be digits, and ">=" is reached when the lone ">" alternative fails to be followed
		// by digits.
		outputVal = outputVal
				.replaceAll(
						"(?i)(?<!\\w)(return)(?!\\w)\\s+(\\w+\\s+(?:\\>|\\<|\\=|\\>\\=|\\<\\=)\\s*\\d+)",
						"IF $2 THEN $1 TRUE; ELSE $1 FALSE; END IF");


		Map<String, String> map = new HashMap<String, String>(10);

		outputVal = QueryConversionUtility.getSingleQuoteMap(outputVal, map);

		// The single-quote mask around this step keeps a literal that contains the word
		// DETERMINISTIC from being commented.
		outputVal = outputVal.replaceAll("(?i)(?<!\\w)(DETERMINISTIC)(?!\\w)",
				"/* $1 */");

		outputVal = QueryConversionUtility.getRplFromMap(outputVal, map,
				"(##QUOTE##\\d+#)");
		map.clear();

		outputVal = doCommentEnable(outputVal);

		return outputVal;
	}

	/**
	 * Applies a series of keyword rewrites, each run only when its keyword is present. INTEGER(n)
	 * loses its precision, subpartition templates and hash subpartition clauses are commented,
	 * PCTFREE is clamped, and LOB storage keywords are commented.
	 */
	private static String doKeywordOperation(String inputVal) {
		String outputVal = inputVal;
		if (QueryConversionUtility.containsCheck(outputVal, "pkg_type.refcur")) {
			outputVal = outputVal.replaceAll("(?i)(?<!\\w)pkg_type.refcur(?!\\w)",
					"sys_refcursor");
		}
		outputVal = outputVal.replaceAll(
				"(?i)(?<!\\w)(INTEGER)\\s*\\(\\s*\\d+\\s*\\)", "$1");


		if (QueryConversionUtility.containsCheck(outputVal, "subpartition")) {
			outputVal = outputVal
					.replaceAll(
							"(?i)(\\(\\s*(?<!\\w)subpartition(?!\\w).*?\\)|(?<!\\w)subpartition(?!\\w)\\s+"
									+ "by\\s+hash.*?(?<!\\w)subpartitions(?!\\w)\\s+\\w+)",
							"/* $1 */");
		}
		if (QueryConversionUtility.containsCheck(outputVal,
				"nls_database_parameters")) {
			// The %type form must be replaced before the view rename below; otherwise the renamed
			// text would no longer match this pattern.
			outputVal = outputVal.replaceAll(
					"(?i)(?<!\\w)(nls_database_parameters.value%type)(?!\\w)",
					"VARCHAR2(60)");
			outputVal = outputVal.replaceAll(
					"(?i)(?<!\\w)nls_database_parameters(?!\\w)",
					"nls_session_parameters");
		}


		if (QueryConversionUtility.containsCheck(outputVal, "PCTFREE")) {
			outputVal = rplPctfreeNumberIfZero(outputVal);
		}

		if (QueryConversionUtility.containsCheck(outputVal, "lob")) {
			outputVal = doCommentLobClause(outputVal);
		}

		// The target is group 1, the asterisk in NUMBER(*, scale), and 38 is the value passed for
		// it.
		if (QueryConversionUtility.containsCheck(outputVal, "number")) {
			outputVal = QueryConversionUtility.doReplaceSpecificGrp(
					outputVal,
					"(?i)(?<!\\w)NUMBER(?!\\w)\\s*\\(\\s*(\\*)\\s*,\\s*\\d+\\s*\\)",
					"", "38", 1, false);
		}
		return outputVal;
	}

	/**
	 * Only CREATE TABLE, CREATE INDEX and CREATE UNIQUE INDEX statements get the ENABLE, MAXTRANS
	 * and compression handling.
	 */
	private static String doCommentEnable(String inputVal) {
		String outputVal = inputVal;
		if (outputVal.matches("(?i).*create\\s+(table|index|unique\\s+index).*")) {
			outputVal = doCommentEnableInConstraints(outputVal);
		}
		return outputVal;
	}


	public static  String rplPrcttypeDBT( String inputVal) {
		String outputVal = inputVal;
		// IMP rule for found percent type which should be considered

		if ((QueryConversionUtility.containsCheck(outputVal, "%type"))
				&& (FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT"))) {
			OracleUtility oracleUtil = new OracleUtility();
			outputVal = replacePercentType(outputVal, oracleUtil);
		} else {
			// package body
			Matcher pkgVarComm = Pattern
					.compile("(?i)((?<!\\w)create\\s+or\\s+replace\\s+package\\s+body.*?(?<!\\w)(?:as|is))(.*?)(function|procedure)")
					.matcher(outputVal);
			String pkgVar = "";
			if (pkgVarComm.find()) {
				pkgVar = pkgVarComm.group(2).trim();
				if (!pkgVar.isEmpty()) {
					outputVal = outputVal
							.replaceAll("(?i)((?<!\\w)create\\s+or\\s+replace\\s+package\\s+body.*?(?:as|is))(.*?)"
									+ "(function|procedure)", "$1 /* $2 */ $3");

				}
			}
		}
		return outputVal;
	}


	/**
	 * The text is split into a header, a declaration part and a body starting at BEGIN, and only
	 * the body gets the package-name replacements. The DECLARE alternative is tried first, so a
	 * DECLARE before a BEGIN ends the header even if AS or IS appears earlier. With no such split,
	 * the text is returned unchanged.
	 */
	public static  String doDotWithHash(String output) {
		Pattern patternType = Pattern.compile("(?i)"
				+ "(.*?(?<!\\w)declare|.*?(?<!\\w)(?:as|is)(?!\\w))(?!\\w)" + "(.*?)"
				+ "((?<!\\w)begin(?!\\w).*)");
		Matcher matcherType = patternType.matcher(output);
		StringBuffer sb = new StringBuffer();
		if (matcherType.find()) {

			String header = matcherType.group(1);
			String declare = matcherType.group(2);
			String begin = matcherType.group(3);

			Map<String, String> quoteList = new HashMap<String, String>(5);

			// Single-quoted literals in the body are hidden behind "~#~~#~~" placeholders so that
			// package names inside strings keep their original text.
			begin = QueryConversionUtility.getSingleOrDoubleQuoteMap(
					begin, quoteList, "'", "\\'.*?\\'", "~#~~#~~");
			begin = doReplaceDotWithHash100(begin);

			begin = QueryConversionUtility.getRplFromMap(begin, quoteList,
					"(~#~~#~~\\d+#)");

			sb.append(header).append(declare).append(begin);
			return sb.toString();
		}
		return output;
	}


	/**
	 * Declarations are rewritten only after AS/IS, not in an anonymous DECLARE block. If no
	 * header/BEGIN split is found, the text comes back unchanged.
	 */
	public static String replacePercentType(String output,
			OracleUtility oracleUtil) {
		StringBuffer sb = new StringBuffer();
		// This is the same three-group split as in doDotWithHash; group 3 runs from the first
		// standalone BEGIN after the declarations.
		Pattern patternType = Pattern.compile("(?i)"
				+ "(.*?(?<!\\w)declare|.*?(?<!\\w)(?:as|is)(?!\\w))(?!\\w)" + "(.*?)"
				+ "((?<!\\w)begin(?!\\w).*)");
		Matcher matcherType = patternType.matcher(output);
		if (matcherType.find()) {

			String header = matcherType.group(1);
			String declare = matcherType.group(2);
			String begin = matcherType.group(3);
			if (!QueryConversionUtility.containsCheck(header, "declare")) {
				declare = oracleUtil.doRplPercentageType(declare, "");
			}

			sb.append(header).append(declare).append(begin);
		} else {
			sb.append(output);
		}
		return sb.toString();
	}


	/**
	 * Walks the package name map held by OracleMigrationService and replaces exact occurrences of
	 * each sanitised key with its trimmed value. When keys overlap, the result depends on the
	 * order in which that map iterates.
	 */
	public static  String doReplaceDotWithHash100(String input) {
		String output = input;
		String pkg = null;
		String pkgReplacement = null;

		Map<String, String> packageMap = OracleMigrationService
				.getPackageNameMap();

		for (Map.Entry<String, String> pckgNameMap : packageMap.entrySet()) {
			pkg = pckgNameMap.getKey();
			pkgReplacement = pckgNameMap.getValue().trim();

			// This condition reduces to: the flag is on, or the replacement mentions
			// SYS_REFCURSOR. With the flag off, only cursor-type names are substituted.
			if ((FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT"))
					|| ((!FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT")) && QueryConversionUtility
							.containsCheck(pkgReplacement, "SYS_REFCURSOR"))) {

				output = QueryConversionUtility.doReplaceExactStr(
						(QueryConversionUtility.santizePattern(pkg)),
						pkgReplacement, output);

			}

		}
		return output;
	}

	public static String doMigrateDBMSLockAndExceptionInit(String inputVal) {
		String outputVal = inputVal; 
		if (QueryConversionUtility
				.containsCheck(outputVal, "dbms_lock.release")) {
			outputVal = outputVal.replaceAll(
					"(?i)(?<!\\w)dbms_lock.release(?!\\w)",
					"Release_Lock");
		}

		if (QueryConversionUtility.containsCheck(outputVal, "dbms_lock.request")) {
			outputVal = outputVal
					.replaceAll("(?i)(?<!\\w)dbms_lock.request(?!\\w)",
							"Get_Lock");
		}

		if (QueryConversionUtility.containsCheck(outputVal, "exception_init")) {

			Matcher pragnaMatcher = Pattern
					.compile("(?i).*(?<!\\w)pragma(?!\\w)\\s+(?<!\\w)exception_init(?!\\w)\\s*\\(.*?(\\-)\\d+\\s*\\).*")
					.matcher(outputVal);
			if (pragnaMatcher.find()) {
				outputVal = outputVal.replaceAll("(?i)((?<!\\w)pragma\\s+exception_init\\s*\\([^()]*?)\\-(\\d+\\s*\\))", "$1$2");
			}
		}
		return outputVal;

	}
	
	/**
	 * Storage keywords are commented in every statement except ALTER SESSION.
	 */
	public static String doMigrateAlter(String inputVal) {
		String outputVal = inputVal; 
		
		if (!(outputVal.matches("(?i).*(?<!\\w)alter\\s+session(?!\\w).*"))) {
			outputVal = doCommentUnsupportedKeywordsGauss100(outputVal);
		}
		
		if ((outputVal.matches("(?i)alter\\s+table.*?;"))) {
			outputVal = outputVal.replaceAll(
					"(?i)((?<!\\w)(maxtrans)(?!\\w)(?:\\s+\\d+)?)",
					"/* $1 */");
		}
		return outputVal;
	}
	
	/**
	 * Each STORAGE (...) clause is wrapped in a block comment. The number of loop passes follows
	 * the pattern matches, while the positions come from searching for "storage" from the end of
	 * the previous clause. startIdx and endIdx carry forward so that text between clauses is
	 * copied once.
	 */
	private static  String doCommentStorage(String input) {
		String output = input;
		Matcher storageMatcher = STORAGE_PATTERN.matcher(output);
		StringBuffer sb = new StringBuffer();
		int indexStoarage = 0;
		int startIdx = 0;
		int endIdx = 0;
		while (storageMatcher.find()) {
			// getIndex searches from the previous clause end, so each pass finds the next
			// occurrence rather than the same one again.
			indexStoarage = QueryConversionUtility.getIndex(output, "storage",
					indexStoarage);
			sb.append(output.substring(startIdx, indexStoarage));
			if (indexStoarage != -1) {
				String storageString = QueryUtilityExt
						.doGetStringFromGivenIndex(indexStoarage, output);
				endIdx = indexStoarage + storageString.length();
				sb.append("/*").append(storageString).append("*/");

			}
			startIdx = endIdx;
			indexStoarage = endIdx;

		}
		sb.append(output.substring(endIdx));
		output = sb.toString();
		return output;
	}
	
	/**
	 * SYYYY-MM-DD is turned into YYYY-MM-DD as a literal, case-sensitive match. Text that contains
	 * the listed Chinese markers has the two time markers mapped to PM and AM and the third marker
	 * removed. Its 12-hour timestamps are then converted by changeDateFormat. The two-argument
	 * date check runs on every input.
	 */
	public static String doMigrateDate(String inputVal) {
		String outputVal = inputVal; 
		outputVal = outputVal.replaceAll("SYYYY-MM-DD", "YYYY-MM-DD");

		// Date sub case- in simplified chinese
		if (outputVal.contains("下午") || outputVal.contains("月")
				|| outputVal.contains("上午")) {

			// The markers must be mapped to AM or PM before changeDateFormat, whose pattern needs
			// an "am" or "pm" after the time.
			outputVal = outputVal.replace("下午", "PM");
			outputVal = outputVal.replace("上午", "AM");
			outputVal = outputVal.replace("月", "").trim();

			outputVal = changeDateFormat(outputVal.trim());
		}
		outputVal = OracleQueryKeywordReplacerExt.checkdoSupportTwoArgsDate(outputVal);

		return outputVal;
	}
	
	  /**
	   * Clamps every PCTFREE value to the range 8 to 80. "pctfree 0" becomes "PCTFREE 8" and
	   * "pctfree 90" becomes "PCTFREE 80", while 8 to 80 stay as written. A digit run too large
	   * for an int makes Integer.parseInt throw NumberFormatException.
	   */
	  static String rplPctfreeNumberIfZero(String input) {
		Pattern pctfreeNumber = Pattern
				.compile("(?i)((?<!\\w)pctfree(?!\\w)\\s+(\\d+))");
		Matcher pctfreeNumberMatcher = pctfreeNumber.matcher(input);
		String pctnumber = "";
		while (pctfreeNumberMatcher.find()) {
			pctnumber = pctfreeNumberMatcher.group(1).trim();
			if (pctnumber
					.matches("(?i)((?<!\\w)pctfree(?!\\w)\\s+(\\d+))")) {
				String pctnumberStr = pctfreeNumberMatcher.group(2)
						.trim();
				int number = Integer.parseInt(pctnumberStr);
				if (number > 80) {
					// Pattern.quote matches the exact spelling, and the (?!\d) guard keeps
					// "pctfree 1" from matching inside "pctfree 10".
					input = input.replaceAll(Pattern.quote(pctnumber) + "(?!\\d)", "PCTFREE 80");
				} else if (number < 8) {
					input = input.replaceAll(Pattern.quote(pctnumber) + "(?!\\d)", "PCTFREE 8");
				}
			}

		}

		return input;
	}
	  
	private static String commentParallel(String output) {

		Pattern parallelComm = Pattern
				.compile("(?i)(?<!\\w)parallel(?!\\w)\\s*(?:\\(.*?\\)|\\d+)");
		Matcher parallelCommMatcher = parallelComm.matcher(output);
		int startIdx = 0;
		StringBuffer sb = new StringBuffer();
		while (parallelCommMatcher.find()) {
			String parallelKey = parallelCommMatcher.group();
			String parallelKeyCommemt = "/*" + parallelKey + "*/";
			int tempIdx = parallelCommMatcher.start();
			int endIdx = parallelCommMatcher.end();
			sb.append(output.substring(startIdx, tempIdx));
			sb.append(parallelKeyCommemt);
			startIdx = endIdx;
		}
		sb.append(output.substring(startIdx));
		return sb.toString();
	}
	
	private static  String doCommentUnsupportedKeywordsGauss100(String inputQry) {

		Pattern segmentPattern = Pattern
				.compile("(?i)(?<!\\w)(?:SEGMENT\\s+CREATION\\s+IMMEDIATE|SEGMENT\\s"
						+ "+CREATION\\s+DEFERRED|PCTUSED(?!\\s+STORAGE\\s+IN\\s+ROW)|CACHE\\s+READS|CACHE|COMPUTE"
						+ "\\s+STATISTICS)(?!\\w)(?:\\s+\\d+)?");

		Matcher segmentMatcher = segmentPattern.matcher(inputQry);
		int temp = 0;
		StringBuffer outbuff = new StringBuffer();
		while (segmentMatcher.find()) {
			int start = segmentMatcher.start();
			int end = segmentMatcher.end();
			String segment = segmentMatcher.group();
			outbuff.append(inputQry.substring(temp, start));
			String segmentWithCmnt = "/*" + segment + "*/";
			outbuff.append(segmentWithCmnt);
			temp = end;
		}
		outbuff.append(inputQry.substring(temp));
		return outbuff.toString();
	}

	/**
	 * For every "LOB (...) STORE", unsupported storage keywords in the text that follows, up to
	 * its closing bracket, are commented. The rest of the statement follows unchanged.
	 */
	private static String doCommentLobClause(
		String inputVal) {
		String input = inputVal;
		Pattern pattern = Pattern.compile("(?i)(?<!\\w)Lob\\s+\\(.*?\\)\\s+STORE");
		Pattern lobUnsuppoertedKeywords = Pattern
				.compile("(?i)(?<!\\w)(?:NOCACHE|RETENTION|CHUNK|LOGGING|NOCOMPRESS|NOLOGGING)(?!\\w)(?:\\s+\\d+)?");

		Matcher matcher = pattern.matcher(input);
		int startIdx = 0;
		int endIndex = 0;
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			endIndex = matcher.end();
			sb.append(input.substring(startIdx, endIndex));
			// The returned text is the part after STORE that gets processed; its length sets where
			// copying of the original resumes, so that part is not copied twice.
			String column = QueryConversionUtility.doGetReplaceString(input
					.substring(endIndex));
			startIdx = endIndex + column.length();
			column = commentColsInLob(lobUnsuppoertedKeywords, endIndex,
					column);
			sb.append(column);
		}
		// With no LOB ... STORE match, the input is returned without being rebuilt.
		if (sb.length() > 0) {
			sb.append(input.substring(startIdx));
			input = sb.toString();
		}

		return input;
	}

	private static String commentColsInLob(Pattern lobUnsuppoertedKeywords,
			int endIndex, String column) {
		Matcher lobMatch = lobUnsuppoertedKeywords.matcher(column);
		StringBuffer sb = new StringBuffer();
		int startIdx = 0;
		while (lobMatch.find()) {
			String keyword = lobMatch.group();
			int tempIdx = lobMatch.start();
			int endIdx = lobMatch.end();
			sb.append(column.substring(startIdx, tempIdx));
			String keywordWC = "/*" + keyword + "*/";
			sb.append(keywordWC);
			startIdx = endIdx;
		}
		sb.append(column.substring(startIdx));
		return sb.toString();
	}

	private static String doCommentMaxtran(String input) {
		String output = input;
		Matcher matcher = PARTITION_MAXTRANS_PAT.matcher(output);
		StringBuffer buffer = new StringBuffer();
		String matcherGrp = null;
		String matcherGrp2 = null;
		int endIndex = 0;
		int startIndex = 0;
		while (matcher.find()) {
			int beginIndex = matcher.start();
			buffer.append(output.substring(startIndex, beginIndex));
			endIndex = matcher.end();
			matcherGrp = matcher.group(1);
			matcherGrp2 = matcher.group(2);
			buffer.append(matcherGrp.replaceAll(matcherGrp2, '/' + "*"
					+ matcherGrp2 + '*' + '/'));
			startIndex = endIndex;
		}
		buffer.append(input.substring(endIndex));
		return buffer.toString();
	}

	/**
	 * Rewrites 12-hour timestamps of the form "date hh.mi.ss.fraction am|pm" into 24-hour form
	 * with colons. The hour must have two digits.
	 */
	private static String changeDateFormat(String inputQuery) {
		String output = inputQuery;
		Pattern pattern = Pattern
				.compile("(?i)(?:\\d{2}|\\d{4})\\s*\\-\\s*\\d{1,2}\\s*\\-\\s*\\d{1,2}"
						+ "\\s+((\\d{2})\\.\\d{1,2}\\.\\d{1,2})\\.\\d+\\s+(am|pm)");
		Matcher matcher = pattern.matcher(output);
		StringBuffer buffer = new StringBuffer();
		int endIndex = 0;
		int startIndex = 0;
		String matcherFullGrp = null;
		String timeStampGrp = null;
		String hours = null;
		String amPmCheck = null;
		while (matcher.find()) {

			int beginIndex = matcher.start();
			buffer.append(output.substring(startIndex, beginIndex));
			endIndex = matcher.end();
			matcherFullGrp = matcher.group();
			timeStampGrp = matcher.group(1);
			hours = matcher.group(2);
			amPmCheck = matcher.group(3);
			String temp = timeStampGrp;
			// The hour is reduced with % 12 and then increased by 12 for PM. "03" pm gives 15, and
			// "12" am gives 0, which is padded to "00".
			Integer hour = Integer.parseInt(hours) % 12;
			if ("PM".equalsIgnoreCase(amPmCheck)) {
				hour += 12;
			}
			timeStampGrp = (hour < 10 ? "0" : "") + hour + timeStampGrp.substring(hours.length());

			matcherFullGrp = matcherFullGrp.replace(temp,
					timeStampGrp.replace(".", ":")).replace(amPmCheck, "");
			buffer.append(matcherFullGrp.trim());
			startIndex = endIndex;
		}
		buffer.append(output.substring(endIndex));
		return buffer.toString();
	}

	/**
	 * Splits the statement at the end of the text returned by doGetStringFromGivenIndex(0) into a
	 * column part and the rest. ENABLE is commented in the column part. In the rest, MAXTRANS is
	 * commented, and where partitions are present the compression and logging keywords are
	 * commented as well. The two parts are rejoined with one space.
	 */
	private static String doCommentEnableInConstraints(
			String inputVal) {
		String output = inputVal;
		String partialInput = QueryUtilityExt.doGetStringFromGivenIndex(0,
				output);

		String restofInput = output.substring(partialInput.length(),
				output.length());
		// For partitioned tables, MAXTRANS is commented only inside partition spans, but the
		// MAXTRANS check below looks at the whole statement.
		if (QueryConversionUtility.containsCheck(restofInput, "partition ")) {
			if (QueryConversionUtility.containsCheck(output, "MAXTRANS ")) {
				restofInput = doCommentMaxtran(restofInput);
			}
			restofInput = QueryConversionUtility
					.doReplaceSpecificGrp(
							restofInput,
							"(?i)(?<!\\w)(COMPRESS\\s+BASIC|NOCOMPRESS|COMPRESS|NOLOGGING|LOGGING)(?!\\w)",
							"/*", "*/", 0, true);
		} else {
			restofInput = restofInput.replaceAll(
					"(?i)((?<!\\w)(maxtrans)(?!\\w)(?:\\s+\\d+)?)",
					"/* $1 */");
		}
		// Group 2 runs up to the first bracket after CREATE TABLE, group 3 greedily to the last
		// closing bracket, and group 4 holds the tail. For index statements there is no match, so
		// the column part stays unchanged.
		Pattern pattern = Pattern
				.compile("(?i)((.*create\\s+table.*?\\())(.*)(\\).*)");
		Matcher matcher = pattern.matcher(partialInput);
		String createTab = null;
		String columns = null;
		String restQry = null;
		if (matcher.find()) {
			createTab = matcher.group(2);
			columns = matcher.group(3);
			restQry = matcher.group(4);
			partialInput = colCheckForEnableKeyword(createTab, columns, restQry);
		}

		return (partialInput + " " + restofInput);
	}

	private static String colCheckForEnableKeyword(String createTab,
			String columns, String restQry) {
		StringBuffer outBuf = new StringBuffer();
		ColumnSplitter splitter = new ColumnSplitter();
		List<String> colList = splitter.doGetAllColumns(columns);
		String tempColumn = null;
		outBuf.append(createTab);
		StringBuffer colBuf = new StringBuffer();
		int counter = 0;
		for (String col : colList) {
			tempColumn = col.replaceAll("(?i)\\s+(ENABLE)\\s*", "/*$1*/");
			colBuf.append(tempColumn);
			// A comma follows every column except a first column whose rewritten text begins with
			// a comment.
			if (!tempColumn.startsWith("/*") || counter != 0) {
				colBuf.append(",");
			}
			counter++;
		}
		// The comma added after the last column is removed here before the tail is appended.
		colBuf = colBuf.charAt(colBuf.length() - 1) == ',' ? colBuf
				.deleteCharAt(colBuf.length() - 1) : colBuf;
		outBuf.append(colBuf);
		outBuf.append(restQry);
		return outBuf.toString();
	}

	/**
	 * Applies only to CREATE ... TABLE statements ending in a semicolon. The tablespace is chosen
	 * by whether NOLOGGING appears. Each TABLESPACE name found is mapped through
	 * replaceTablespace, and when no TABLESPACE clause exists replaceNoTablespace adds one.
	 */
	private static String doTablespaceNoLogging(String input)
			throws MigrationServiceException {
		String output = input;

		if ((output.matches("(?i).*(?<!\\w)CREATE(?!\\w).*?(?<!\\w)TABLE(?!\\w)"
				+ ".*?;"))) {
			initializeLoggingList();
			boolean isLogging = !input
					.matches("(?i).*(?<!\\w)NOLOGGING(?!\\w).*");
			// A NOLOGGING statement with fewer than two desired nologging entries raises
			// DSC_ERR_002_011, but only while info logging is enabled for this class's logger.
			if ((desired_nologging.size() < 2) && !isLogging && logger.isInfoEnabled()) {
				throw new MigrationServiceException("[DSC_ERR_002_011] "
						+ MessageLoader.getMessage("DSC_ERR_002_011"));
			}
			Matcher matcher = TABLESPACE_PAT.matcher(output);
			String tablespace = null;
			while (matcher.find()) {
				tablespace = matcher.group(1);
				output = replaceTablespace(output, isLogging, tablespace);
			}
			// tablespace stays null only when the loop found no TABLESPACE clause.
			if (tablespace == null) {
				output = replaceNoTablespace(output, isLogging);
			}
		}
		return output;
	}

	/**
	 * Each list is loaded only while it is empty, so settings are read once per process. Holding
	 * the lock ensures that concurrent callers do not load the same list twice.
	 */
	private static void initializeLoggingList() {
		reentrantLock.lock();
		try {
			if (all_nologging.size() == 0) {
				all_nologging = getConfigList("all_nologging_tablespaces");
			}
			if (desired_nologging.size() == 0) {
				desired_nologging = getConfigList("desired_data_index_nolog_tablespace");
			}
			if (desired_logging.size() == 0) {
				desired_logging = getConfigList("desired_data_index_log_tablespace");
			}
		} finally {
			reentrantLock.unlock();
		}
	}

	/**
	 * For a NOLOGGING statement, a tablespace not listed in all_nologging is replaced,
	 * case-insensitively and as a whole word, by the first desired nologging name. For a logging
	 * statement, a listed nologging tablespace is replaced by the first desired logging name,
	 * provided that list holds exactly two entries. The contains checks compare names
	 * case-sensitively.
	 */
	private static String replaceTablespace(String input, boolean isLogging,
			String tablespace) {
		String output = input;
		if (!isLogging) {
			if (!all_nologging.contains(tablespace)
					&& output.matches(".*(?<!\\w)" + tablespace + "(?!\\w).*")) {
				output = output.replaceAll("(?i)(?<!\\w)" + tablespace
						+ "(?!\\w)", desired_nologging.get(0));
			}
		} else {
			if (all_nologging.contains(tablespace)
					&& output.matches(".*(?<!\\w)" + tablespace + "(?!\\w).*")
					&& desired_logging.size() == 2) {
				output = output.replaceAll("(?i)(?<!\\w)" + tablespace
						+ "(?!\\w)", desired_logging.get(0));
			}
		}

		return output;
	}

	/**
	 * Adds a tablespace when the statement has none. For NOLOGGING, "tablespace X" is inserted
	 * before each NOLOGGING keyword. Otherwise it is placed before the final semicolon.
	 */
	private static String replaceNoTablespace(String input, boolean isLogging) {
		String output = input;
		if (!isLogging) {
			if (desired_nologging.size() == 2) {
				output = output.replaceAll(
						"(?i)(?<!\\w)(NOLOGGING)(?!\\w)", "tablespace "
								+ desired_nologging.get(0) + " $1");
			}
		} else {
			if (desired_logging.size() == 2) {
				// No space is inserted: "create table t(a int);" becomes "create table t(a
				// int)tablespace ts_log;", where ts_log is the first desired logging entry.
				output = output.replaceAll(";\\s*$",
						"tablespace " + desired_logging.get(0) + ";");
			}
		}

		return output;
	}

	/**
	 * Splits a comma-separated setting and trims each entry: "ts_a, ts_b" gives [ts_a, ts_b].
	 */
	private static List<String> getConfigList(String param) {
		String value = FeatureLoader.getStringProperty(param);
		String[] valArray = value.split(",");
		return Arrays.stream(valArray).map(str -> str.trim())
				.collect(Collectors.toList());
	}

}
