/*
 * Rewrites Netezza SQL text into the target dialect through ordered regex passes, with three
 * public entry points. doPreQueryChanges handles table DDL: it turns DISTRIBUTE ON into DISTRIBUTE
 * BY HASH, applies the flag-controlled column-store rewrite in doPreTableChanges, then comments
 * out ORGANIZE ON. doPreBLogicChanges handles procedural code: external tables become function
 * calls, catalog filters are lowercased, and cursor loops and := SELECT assignments are rewritten.
 * doAddCommonChangesForBothBulkAndBlogic fixes NVL and ISNULL, maps group_concat to STRING_AGG and
 * double-quotes one configured keyword.
 */
package com.huawei.db.migration.netezza;

import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is common class used for doing changes in input for both bulk and
 * blogics
 */
public class NetezzaPreQueryChanges {

	/**
	 * added changes at pre stage
	 */

	public static String doPreQueryChanges(String in) {

		String output = in;

		// Must run before doPreTableChanges, whose column-store rewrite looks for "distribute by
		// hash"; only the first DISTRIBUTE ON [HASH] is converted.
		if (QueryConversionUtility.containsCheck(output, "DISTRIBUTE")) {
			// For example, distribute on hash (id) and DISTRIBUTE ON (id) both become DISTRIBUTE
			// BY HASH (id).
			output = output.replaceFirst("(?i)DISTRIBUTE\\s+ON(?:\\s+HASH(?!\\w))?", "DISTRIBUTE BY HASH");
		}

		output = doPreTableChanges(output);

		if (QueryConversionUtility.containsCheck(output, "ORGANIZE")) {
			output = output.replaceFirst("(?i)(ORGANIZE\\s+ON\\s*\\(.*?\\))", "/* $1 */");
		}

		return output;
	}

	public static String doPreTableChanges(String output) {

		Map<String, String> commentMap = new HashMap<String, String>(10);

		// Everything below runs only when rowstoreToColumnstore is enabled; block comments are
		// held in commentMap under ##COMMENT## placeholders while the clause regexes run.
		if (FeatureLoaderExtended.getBooleanProperty("rowstoreToColumnstore")) {
			if (QueryConversionUtility.containsCheck(output, "ALTER")) {
				output = output.replaceFirst("(?i)alter\\s+table.*?;", "/* $0 */");
			}
			output = QueryConversionUtility.getSingleOrDoubleQuoteMap(output, commentMap, "/*", "\\/\\*.*?\\*\\/",
					"##COMMENT##");
			if (QueryConversionUtility.containsCheck(output, "PRESERVE")
					|| QueryConversionUtility.containsCheck(output, "DISTRIBUTE")) {
				// The lazy first group ends at the first ON COMMIT PRESERVE ROWS, DISTRIBUTE BY
				// HASH or ';', marking where the column-orientation WITH clause goes.
				output = QueryConversionUtility.doReplaceSpecificGrp(output,
						"(.*?)(on\\s*commit\\s*preserve\\s*rows.*|distribute\\s*by\\s*hash.*|;)", "",
						"with (ORIENTATION = column) ", 1, true);
			}
			// blob becomes BYTEA only if cstore_blob is BYTEA and a CREATE TABLE with a WITH
			// clause is found; the word-bounded replacement is then applied to the whole text, not
			// just that table.
			if (FeatureLoaderExtended.getStringProperty("cstore_blob").equalsIgnoreCase("BYTEA")
					&& QueryConversionUtility.containsCheck(output, "WITH")) {
				Pattern cstoreWithClauseRegex = Pattern
						.compile("(?i)create\\s+table\\s+\\w+\\s*\\((.*?)\\)\\s*with.*?;");
				Matcher blobMatch = cstoreWithClauseRegex.matcher(output);
				if (blobMatch.find()) {
					output = QueryConversionUtility.replace(output, "(?<!\\w)blob(?!\\w)", "BYTEA", false);
				}
			}
			output = output.replaceFirst(
					"(?i)(?:\\,\\s*)?(?<!\\w)(?:unique|primary\\s+key)\\s*\\(.*?\\)|(?<!\\w)(?:unique|primary\\s+key)(?!\\w)|(?:\\,\\s*)?(?<!\\w)constraint(?!\\w).*?(?:unique|primary\\s+key)(?:\\s*\\(.*?\\))?",
					"/* $0 */");
			output = QueryConversionUtility.getRplFromMap(output, commentMap, "(##COMMENT##\\d+#)");
		}
		return output;
	}

	public static String doPreBLogicChanges(String in) {
		/**
		 * changes for blogic
		 */
		String output = in;
		output = doChangeTableToParams(output);
		output = QueryConversionUtility.replace(output, "(?i)(?<!\\w)_V_SYS_COLUMNS(?!\\w)",
				"information_schema.columns", false);
		if (QueryConversionUtility.containsCheck(output, "table_") || QueryConversionUtility.containsCheck(output, "column_name")) {

			Pattern rplTableMatcherStr = Pattern.compile("(?i)(?:(table_name|table_schema?|column_name)\\s*=\\s*)(\\'.*?\\')");

			Matcher rplTableMatcher = rplTableMatcherStr.matcher(output);

			// Each match lowercases the column name, and replaceAll wraps every literal, so
			// TABLE_NAME = 'EMP' becomes table_name = LOWER('EMP'). Later iterations find no quote
			// right after '=' and so wrap nothing twice.
			while (rplTableMatcher.find()) {
				String tableName = rplTableMatcher.group(1);
				output = QueryConversionUtility.replace(output, tableName, QueryConversionUtility.toLower(tableName), false);
				output = output.replaceAll("(?i)(?:(table_name|table_schema?|column_name)\\s*=\\s*)(\\'.*?\\')",
						QueryConversionUtility.toLower("$1") + " = " +
								"LOWER" + "(" +
								"$2" + ")");
			}
		}
		output = doConvertThreeDot(output);
		output = removeDuplicateSemiColon(output);
		output = doConvertVariableToInto(output);
		output = doReplaceCursorKeywordInForLoop(output);

		return output;
	}

	/**
	 * Converts CREATE EXTERNAL TABLE ... AS SELECT statements into calls of the
	 * external table function
	 * 
	 * @param output
	 * @return String
	 */
	static String doChangeTableToParams(String output) {

		// The options must appear in this order, with INCLUDEHEADER optional, and '.' does not
		// cross line breaks, so a statement split over lines is left untouched; the SELECT ends at
		// the first ';'.
		Pattern extTableQryRegx = Pattern
				.compile("(?i)create\\s+external\\s+table\\s+(\\'.*?\\').*?delimiter\\s+(\\'.*?\\')"
						+ ".*?nullvalue\\s+(\\'.*?\\').*?encoding\\s+(\\'.*?\\').*?escapechar\\s+(\\'.*?\\').*?"
						+ "(?:includeheader\\s+(\\'.*?\\').*?)?as\\s+(select.*?);");
		Matcher extTableMatcher = extTableQryRegx.matcher(output);
		StringBuffer sb = new StringBuffer();
		int startIdx = 0;

		while (extTableMatcher.find()) {
			String ftblLocation = extTableMatcher.group(1);
			String ftblAsciiDelimiter = extTableMatcher.group(2);
			String ftblNullval = extTableMatcher.group(3);
			String ftblEncoding = extTableMatcher.group(4);
			String ftblEscapechar = extTableMatcher.group(5);
			String ftblIncHeader = "";
			if (null != extTableMatcher.group(6))
				ftblIncHeader = extTableMatcher.group(6);
			String selectQry = extTableMatcher.group(7);

			int tempIdx = extTableMatcher.start();
			int endIdx = extTableMatcher.end();
			sb.append(output.substring(startIdx, tempIdx));
			// For example, CREATE EXTERNAL TABLE '/tmp/a.csv' DELIMITER ',' NULLVALUE 'N' ENCODING
			// 'utf8' ESCAPECHAR '\' AS SELECT 'x' FROM t; becomes
			// mig_ntz_ext.mig_fn_ntz_external_table(null, 'SELECT ''x'' FROM t', '/tmp/a.csv',
			// ',', 'N', 'utf8', '\', null);
			sb.append("mig_ntz_ext.mig_fn_ntz_external_table").append("(").append("null")
					.append(",").append(" ").append("'")
					.append(selectQry.replace("'", "''")).append("'")
					.append(",").append(" ").append(ftblLocation) 
					.append(",").append(" ").append(ftblAsciiDelimiter)
					.append(",").append(" ").append(ftblNullval) 
					.append(",").append(" ").append(ftblEncoding) 
					.append(",").append(" ").append(ftblEscapechar) 
					.append(",").append(" ");
			if (!ftblIncHeader.isEmpty()) {
				sb.append(ftblIncHeader);
			} else {
				sb.append("null");
			}
			sb.append(")").append(";");
			
			startIdx = endIdx;
		}
		sb.append(output.substring(startIdx));

		return sb.toString();

	}

	static String doConvertThreeDot(String input) {
		String output = input;
		if (output.contains("...")) {
			output = output.replace("...", "..");
		}
		return output;
	}

	static String removeDuplicateSemiColon(String input) {
		// Collapses a pair of ';' that has only whitespace or #S#n#E# tokens between them; matches
		// do not overlap, so ';;;' becomes ';;'.
		String output = input.replaceAll("(?i)(;)\\s*(?:(?:#S#\\d+#E#\\s*)*);", "$1");
		return output;
	}

	private static String doReplaceCursorKeywordInForLoop(String input) {
		
		String output = input;
		// matches() needs the whole text to fit, and '.' does not cross line breaks, so input with
		// a line break anywhere except between CURSOR and RECORD skips this branch.
		if (output.matches(
				"(?i).*(?<!\\w)CURSOR(?!\\w)\\s*(?:(?:#S#\\d+#E#\\s*)*)(?<!\\w)(RECORD)(?!\\w).*")) {
			output = output.replaceAll("(?i)(?<!\\w)CURSOR(?!\\w)\\s*((?:#s#\\d+#e#\\s*)*(?<!\\w)RECORD(?!\\w))",
					"MIG_CURSOR $1");

			Pattern pattern = Pattern.compile("(?i)((?<!\\w)end(?!\\w)\\s*(?:#s#\\d+#e#\\s*)*(?<!\\w)LOOP(?!\\w))");
			Matcher matcher = pattern.matcher(output);

			String inputLower = QueryConversionUtility.toLower(output);
			StringBuffer sbuf = new StringBuffer();
			int tmpIdx = 0;

			// For each END LOOP, the last ' cursor ' before it that lies in the uncopied part
			// starts a span whose CURSOR words become MIG_CURSOR. The leading space keeps
			// mig_cursor from matching, and tmpIdx leaves END LOOP for the next copy.
			while (matcher.find()) {
				int endIndex = matcher.start(1);// end loop start index
				int cursIdx = inputLower.lastIndexOf(" cursor ", endIndex);// do
																			// not
																			// use
																			// IndexOf
																			// to
																			// avoid
																			// Admin.Cursor
				if (cursIdx >= tmpIdx) {
					sbuf.append(output.substring(tmpIdx, cursIdx));
					String cursorLoop = output.substring(cursIdx, endIndex);
					String cursorLoopRpl = cursorLoop.replaceAll("(?i)(?<!\\w)CURSOR(?!\\w)",
							"MIG_CURSOR");
					sbuf.append(cursorLoopRpl);
				} else {
					sbuf.append(output.substring(tmpIdx, endIndex));
				}
				tmpIdx = endIndex;
			}
			sbuf.append(output.substring(tmpIdx)); // append rest of the stmt
			return sbuf.toString();
		}
		return output;
	}

	static String doConvertVariableToInto(String input) {
		String output = input;
		if (output.contains(":=")) {
			// v := SELECT max(a) FROM t becomes SELECT max(a) INTO v FROM t, spacing aside; the
			// SELECT part ends at its first FROM.
			output = output.replaceAll("(?i)((\\w+)\\s*:=)\\s*(SELECT(?!\\w).*?)((?<!\\w)FROM)", "$3 INTO $2 $4");
		}
		return output;
	}

	/**
	 * This method handles changes common for both that is bulk and blogic
	 * 
	 * @param in
	 * @return String
	 */

	public static String doAddCommonChangesForBothBulkAndBlogic(String in) {
		String output = in;
		// Quoted text is held in quoteMap during the NVL and ISNULL rewrites and restored
		// afterwards, so group_concat and the keyword quoting see it again.
		Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);

		output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);

		if (QueryConversionUtility.containsCheck(output, "nvl")) {
			output = doCheckNvlFuncSingleParamter(output);
		}

		if (output.matches("(?i).*(?<!\\w)ISNULL(?!\\w)\\s*\\(.*")) {
			output = output.replaceAll("(?i)(?<!\\w)ISNULL(?!\\w)\\s*\\(", "NVL(");
		}

		output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");

		if (QueryConversionUtility.containsCheck(output, "group_concat")) {
			output = doRplGroupConcatToStringAgg(output, "group_concat", "STRING_AGG");
		}

		String checkKeyForQuotes = FeatureLoaderExtended.getStringProperty("keywords_addressed_using_doublequote");
		// The configured value is used as a regex fragment, and a standalone match not preceded by
		// 'as ', a word character or a dot is double-quoted. With name, select name from t gets
		// "name" while t.name stays as it is.
		if (QueryConversionUtility.containsCheck(output, checkKeyForQuotes)) {
			// avoid keywords to be replaced by check conditions as AS keyword
			output = QueryConversionUtility.replaceAll(output,
					"(?i)(?<!as\\s|\\w|\\.)"
							+ FeatureLoaderExtended.getStringProperty("keywords_addressed_using_doublequote")
							+ "(?!\\w)",
					"\"" + FeatureLoaderExtended.getStringProperty("keywords_addressed_using_doublequote")
							+ "\"");
		}

		return output;
	}

	private static String doRplGroupConcatToStringAgg(String in, String funName, String rplFun) {

		int indexGroupConcat = 0;

		String output = in;

		do {

			indexGroupConcat = QueryConversionUtility.getIndex(output, funName, indexGroupConcat);

			// The six characters before the match are checked for an admin. prefix; if found, the
			// start moves back so the qualified name is replaced whole.
			String check = output.substring(indexGroupConcat - 6, indexGroupConcat);
			if (check.startsWith("admin")) {
				indexGroupConcat = indexGroupConcat - 6;
			}

			if (indexGroupConcat != -1) {
				String groupConcat = QueryUtilityExt.doGetStringFromGivenIndex(indexGroupConcat, output);
				// Cuts at the last ')' and adds a separator argument, so group_concat(name)
				// becomes STRING_AGG(name,',') ; every identical call text is replaced at once.
				String replaceGroup = groupConcat.substring(0, (groupConcat.lastIndexOf(")"))) + "," + "',') ";
				replaceGroup = replaceGroup.replaceFirst("(?i)((?:admin\\.)?group_concat)", rplFun);
				output = output.replace(groupConcat, replaceGroup);
			}

		} while (!(QueryConversionUtility.getIndex(output, funName, indexGroupConcat) == -1));

		return output;
	}

	private static String doCheckNvlFuncSingleParamter(String input) {
		
		int indexNvl = 0;
		String output = input;

		do {
			String inputLower = QueryConversionUtility.toLower(output);
			indexNvl = QueryConversionUtility.getIndex(inputLower, "nvl", indexNvl);
			String params = "";
			if (indexNvl != -1) {
				String nvlFunc = QueryUtilityExt.doGetStringFromGivenIndex(indexNvl, inputLower);
				if (nvlFunc.trim().matches("(?i)(?<!\\w)NVL(?!\\w)\\s*(?:\\#S\\#\\d+\\#E\\#\\s*)*\\(.*")) {

					params = nvlFunc.substring((nvlFunc.indexOf("(") + 1), nvlFunc.lastIndexOf(")"));
					// The split ignores a comma that is followed by ')' before any '(', so
					// nvl(f(a,b)) counts as one parameter.
					String[] paramsArr = params.trim().split(",(?![^(]*\\))");

					if (paramsArr.length == 1) {
						// Positions come from the lowercase copy, but the splice uses output and
						// so keeps the original case. ',null' goes before the last character, so
						// nvl(a) becomes nvl(a,null).
						int substringIndex = indexNvl + nvlFunc.length() - 1;
						output = output.substring(0, (indexNvl + nvlFunc.length() - 1)) + "," + "null"
								+ (output.substring(substringIndex));
					}

				}
				indexNvl = indexNvl + 3;

			}

		} while (!(QueryConversionUtility.getIndex(output, "nvl", indexNvl) == -1));

		return output;

	}

}
