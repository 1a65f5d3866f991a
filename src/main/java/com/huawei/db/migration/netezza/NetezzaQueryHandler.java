package com.huawei.db.migration.netezza;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NetezzaQueryHandler class is used to convert the Netezza queries to DWS
 * compatible queries.
 */
public class NetezzaQueryHandler {

	private static final Logger logger = LogManager.getLogger(NetezzaQueryHandler.class);

	/**
	 * Pattern Compilation for pattern matching
	 */
	private static final Pattern DATE_PAT = Pattern.compile("(?i)(?<!\\w)(date)(?!\\w)\\s*\\((.*?)\\)");

	/** The Constant SELECT_WHERE_PAT. */
	private static final Pattern SELECT_WHERE_PAT = Pattern.compile("(?i)(?<!\\w)select(?!\\w).*?(?<!\\w)where(?!\\w)(.*?);");

	/** The Constant SELECT_FROM_PAT. */
	private static final Pattern SELECT_FROM_PAT = Pattern.compile("(?i)(.*?(?<!\\w)select(?!\\w))(.*?)(?<!\\w)from(?!\\w)");
	
	/**
	 * This method validates each input query with supportedValidator(),
	 * translates the supported queries, applies the splitter patterns and
	 * calls doQueryProcess(), and returns the converted queries as list of
	 * String.
	 *
	 * @param inputList
	 *            the input list
	 * @param fileName
	 *            the file name
	 * @param patterns
	 *            the patterns
	 * @param splitterPatterns
	 *            the splitter patterns
	 * @return output
	 */
	public List<String> doMigProcess(final List<String> inputList, final String fileName, final List<?> patterns, final List<?> splitterPatterns) {
	
		String output = null;
		int position = 0;
		List<String> outputList = new ArrayList<>(10);
		String unSupportedCheck;
		boolean isProperInput;
		NetezzaPatternHandler patternHandler = new NetezzaPatternHandler();
		
		for (String input : inputList) {
			try {
				// Positions count from one; a ~#~n suffix resets the count to n, and later queries
				// keep counting from there.
				position++;
				if(input.contains("~#~")) {
					String[] inputQry = input.split("~#~(?=\\s*\\d+\\s*$)");
					if (inputQry.length > 1) {
						input = inputQry[0];
						// Input is already cut to the part before ~#~, so a non-numeric position
						// reaches the RuntimeException branch with the shortened text.
						position = Integer.parseInt(inputQry[1].trim());
					}
				}
				String forInput = QueryConversionUtility.doRemoveExtraSpace(input);
				isProperInput = QueryConversionUtility.preQueryValidator(input);
				unSupportedCheck = QueryConversionUtility.supportedValidator(forInput);
				// Translation runs only when supportedValidator returns the text unchanged and the
				// raw input passes preQueryValidator; otherwise the validator's text is carried
				// on.
				if (unSupportedCheck.equals(forInput) && isProperInput) {
					output = getTranslatedOut(forInput);
				} else {
					output = unSupportedCheck;
					forInput = unSupportedCheck;
					// A query that fails preQueryValidator and is only a quoted literal with a
					// semicolon is emitted as is, skipping splitting and post-processing.
					if(!isProperInput && (forInput.matches("\\s*\\'.*?\\'\\s*\\;"))){
						outputList.add(output);
						continue;
					}
				}
				output = patternHandler.doSplit(output,patterns,splitterPatterns,position);
				output = doQueryProcess(output);
			} catch (MigrationServiceException e) {
				// On failure the unconverted query text is kept and the failure is counted.
				output = input;
				migServiceExc(fileName, outputList, position, output, e);
				continue;
			} catch (RuntimeException e) {
				output = input;
				runtimeExc(fileName, outputList, position, output, e);
				continue;
			}
			outputList.add(output);
		}
		return outputList;
	}
	
	private void runtimeExc(final String fileName, List<String> outputList, int position, String output, RuntimeException e) {
		printException(fileName, outputList, output, e,
				MessageLoader.getMessage("queryProcessingError") + " " + fileName + " "
						+ MessageLoader.getMessage("queryPosInfo") + position);
	}

	private void migServiceExc(final String fileName, List<String> outputList, int position, String output, MigrationServiceException e) {
		printException(fileName, outputList, output, e,
				MessageLoader.getMessage("queryProcessingError") + " " + fileName + " "
						+ MessageLoader.getMessage("queryPosInfo") + position);
		logger.error(e.getMessage());
	}

	private String getTranslatedOut(String forInput) {
		String output;
		output = forInput;
		output = doMigrateTranslate(output);
		return output;
	}

  /**
   * This method wraps queries ending with LOOP in brackets, adds AS for
   * GaussDB keywords used as alias, maps column names and does the date
   * conversion in the input query.
   *
   * @param input the input
   * @return output
   */
	private String doQueryProcess(final String input) {
		String output = input;

		// A query ending in LOOP gets '(' at the start and ')' before its last word, so SELECT a
		// FROM t LOOP becomes (SELECT a FROM t ) LOOP.
		if (QueryConversionUtility.toUpper(output).endsWith("LOOP")) {
			StringBuffer sb = new StringBuffer(output);
			sb.insert(0, "(");
			output = sb.toString();
			output = output.substring(0, output.lastIndexOf(" ") + 1)
					+ ") " + output.substring(output.lastIndexOf(" ") + 1);
		}
		output = handleGaussKeywords(output);

		// To handle in where class referring the column names
		output = doColumnMap(output);

		// To handle the data type conversion according to GaussDB
		output = doDateConversion(output);
		return output;
	}

	/**
	 * Converts the date literals, date casts, date formats and date
	 * substractions in the query.
	 *
	 * @param input           the input
	 * @return the string
	 */
	private String doDateConversion(final String input) {
		String output = input;

		Matcher matcher = null, matcherFormat = null;

		// Rewrites DATE followed by a quoted literal starting with a digit, after a minus, into
		// CAST(literal AS DATE); the literal group ends at its closing quote.
		if(output.matches("(?i).*?(CURRENT_DATE)?\\s*\\-\\s*(DATE\\s*('\\s*\\d[^']*')).*")){
			final Pattern datepattern = Pattern.compile("(?i).*?(CURRENT_DATE)?\\s*\\-\\s*(DATE\\s*('\\s*\\d[^']*')).*");
			matcher = datepattern.matcher(output);
			if(matcher.find()){
				output = output.replace(matcher.group(2), "CAST ( " +matcher.group(3)+ " AS DATE)");
			}
		}
		
		// date(x) becomes a cast only in queries that use DATE_PART.
		if(QueryConversionUtility.containsCheck(output, "DATE_PART")) {
			output = dateTypeCasting(output);
		}

		// Markers of the form #S#digits#E# may sit between AS, DATE and FORMAT.
		final Pattern pattern = Pattern.compile("(?i)AS\\s+(#S#\\d+#E#\\s*)*DATE\\s*((#S#\\d+#E#\\s*)*)FORMAT", Pattern.CASE_INSENSITIVE);
		matcherFormat = pattern.matcher(output);
		if(matcherFormat.find()){
			output = doRplNetezzaDateFormatAsDate(output, matcherFormat);
		}

		// Runs after the casts above because the subtraction pattern recognises operands ending in
		// AS DATE) and converts only those.
		output = doNetezzaDateSubstraction(output);

		return output;
	}

	/**
	 * This method converts date(column) to CAST(column as date) when
	 * date_part is used in the query.
	 *
	 * @param input
	 *            the input
	 * @return the output with the date casts converted
	 */
	public String dateTypeCasting(final String input) {
		String output = input;
		Matcher dateMatch = DATE_PAT.matcher(output);
		String date = "";
		String dateCol = "";
		int tempIdx = 0;
		int endIdx = 0;
		int startIdx = 0;
		StringBuffer sb = new StringBuffer();

		// Copies the text between matches and replaces each call, e.g. DATE(col) becomes CAST(col
		// as DATE).
		while (dateMatch.find()) {
			date = dateMatch.group(1);
			dateCol = dateMatch.group(2);
			tempIdx = dateMatch.start(1);
			endIdx = dateMatch.end();
			sb.append(output.substring(startIdx, tempIdx));
			sb.append("CAST").append("(").append(dateCol).append(" ").append("as ").append(date).append(")");
			startIdx = endIdx;
		}
		// endIdx stays 0 when nothing matched, so the input comes back unchanged.
		sb.append(output.substring(endIdx));
		output = sb.toString();
		
		return output;
	}
	
	
	/**
	 * Check and map the user column to postgres column.
	 *
	 * @param input           the input
	 * @return the string
	 */
	String doColumnMap(final String input)
	{
		String output = input;
		Matcher colMatch;

		colMatch = SELECT_WHERE_PAT.matcher(output);
		String whereClass;
		if (colMatch.find())
		{
			whereClass = colMatch.group(1);
			// Renames apply to the whole query, but only when the where clause names the column;
			// whole-word matching keeps table_schema from being renamed again.
			if (QueryConversionUtility.containsCheck(whereClass, "table_schem"))
			{
				output = QueryConversionUtility.replaceAll(output, "(?i)(?<!\\w)table_schem(?!\\w)", "table_schema");
			}

			if (QueryConversionUtility.containsCheck(whereClass, "type_name"))
			{
				output = QueryConversionUtility.replaceAll(output, "(?i)(?<!\\w)type_name(?!\\w)", "data_type");
			}
		}
		return output;
	}

	/**
	 * This function used to handle the Keywords in GaussDB. if Gauss keywords
	 * Used Without As AS
	 *
	 * @param input the input
	 * @return the string
	 */
	private String handleGaussKeywords(final String input) {
		String output = input;
		StringBuffer sb = new StringBuffer();
		StringBuffer sbOut = new StringBuffer();
	
		// The keyword list comes from configuration and is looked up on each call.
		String checkKeyForAs = FeatureLoaderExtended.getStringProperty("keywords_addressed_using_as");
		
		if (QueryConversionUtility.containsCheck(output, checkKeyForAs)) {
			// Both buffers start empty here; doAddAsAlias appends to sbOut, so a non-empty buffer
			// would prefix stale text.
			output = doAddAsAlias(output, sb, sbOut, checkKeyForAs);
		}
		return output;
	}

	/**
	 * This method is used to add alias with AS keywords.
	 *
	 * @param input   the input
	 * @param sb      the sb
	 * @param sbOut   the output buffer
	 * @param check   the check
	 * @return the string
	 */
	public String doAddAsAlias(final String input, StringBuffer sb, StringBuffer sbOut, String check) {
		String output = input;
		Matcher colMatch = SELECT_FROM_PAT.matcher(output);
		int endIdx = 0;
		String sel = "", columns = "";

		while (colMatch.find()) {
			endIdx = colMatch.end();
			sel = colMatch.group(1);
			columns = colMatch.group(2);
			ColumnSplitter splitter = new ColumnSplitter();
			List<String> colNames = splitter.doGetAllColumns(columns);
			List<String> aliasNames = QueryConversionUtility.doGetAliasList(colNames);
			getListOfCols(sb, check, colNames, aliasNames);
			columns = sb.toString();
			sb.delete(0, sb.length());
			// sb is scratch space cleared per SELECT; the dropped last character is the trailing
			// comma from getListOfCols, so at least one column is required.
			columns = columns.substring(0, columns.length() - 1);
			// Each SELECT list is rebuilt with a lower-case from; text after the last FROM is
			// appended unchanged below.
			sbOut.append(sel).append(" ").append(columns).append(" ").append(" ").append("from").append(" ");
		}
		sbOut.append(output.substring(endIdx));
		output = sbOut.toString();
		return output;
	}

	private void getListOfCols(StringBuffer sb, String check, List<String> colNames, List<String> aliasNames) {
		for (int i = 0; i < aliasNames.size(); i++) {
			// Only a bare alias equal to the keyword gets AS inserted; ' AS ' is checked
			// case-sensitively, and colNames and aliasNames must have the same length.
			if (!colNames.get(i).contains(" AS ") && aliasNames.get(i).equalsIgnoreCase(check)) {
				String temp = aliasNames.get(i).replace(aliasNames.get(i),
						"AS " + FeatureLoaderExtended.getStringProperty("keywords_addressed_using_as"));
				// Drops the last word, the bare alias, so col name with keyword name becomes col
				// AS name.
				String tempCol = colNames.get(i).substring(0, colNames.get(i).lastIndexOf(" "));
				sb.append(tempCol).append(" ").append(temp).append(",");
			} else {
				sb.append(colNames.get(i)).append(",");
			}
		}
	}

	/**
	 * This function removes the FORMAT clause when a column is cast
	 * to date, leaving only AS DATE.
	 * @param input The input query
	 * @param matcherFormat The Pattern
	 * @return output
	 */
	private String doRplNetezzaDateFormatAsDate(final String input, final Matcher matcherFormat) {

		String inputQuery = input;
		final String pattern = "(?i)\\s*(?<!\\w)AS\\s+((#S#\\d+#E#\\s*)*)"
							+"DATE\\s*((#S#\\d+#E#\\s*)*)FORMAT\\s*((#S#\\d+#E#\\s*)*)"
											+".*?\\s*((#S#\\d+#E#\\s*)*)\\)";
		// Consumes up to the first ')', so CAST(c AS DATE FORMAT 'YYYY-MM-DD') becomes CAST(c AS
		// DATE); the leading space is restored.
		inputQuery = inputQuery.replaceAll(pattern, " AS DATE)");

		return inputQuery;
	}

	/**
	 * This method finds the date substraction in the given Query and converts it to postgres
	 * date substraction format. The change is done only if date substraction does not done already,
	 *
	 * @param input Query to be consider
	 * @return String after replacing the substraction.
	 */
	String doNetezzaDateSubstraction(String input) {

		// Group 5 is the left operand and 7 its AS DATE), 13 is the right operand and 15 its AS
		// DATE); group 4 spans from the left operand through the right.
		final Pattern datePattern = Pattern.compile("(?i)" + "(CAST)?"
				+ "\\s*" + "(#S#\\d+#E#\\s*)*" + "\\(?\\s*"
				+ "(#S#\\d+#E#\\s*)*" + "(" + "("
				+ "\\w+\\s*\\([\\w\\,\\s]+\\)" + "|"
				+ "\\'\\d+?\\'" + "|"
				+ "\\'?#*\\w+\\.?\\w*#*\\d*#*\\'?" + "|"
				+ "\\$?\\'\\$?\\{?\\w+\\}?\\'" + ")" +

				"\\s*(#S#\\d+#E#\\s*)*" + "(AS\\s*DATE\\))?"
				+ "(#S#\\d+#E#\\s*)*" + "\\s*" + "-" + "\\s*(#S#\\d+#E#\\s*)*"
				+ "(CAST)?" + "\\s*(#S#\\d+#E#\\s*)*" + "\\(?\\s*"

				+ "(#S#\\d+#E#\\s*)*" + "(" + "case(?:.*?)end" + "|"
				  + "\\w+\\s*\\([\\w\\,\\s]+\\)" + "|"
				  + "MAX\\s*\\(.*?\\)" + "|"
				  + "\\'\\d.*?\\'" + "|"
				  + "\\'?#*\\w+(?:\\(.*?\\)\\s*\\))?\\.?\\w*#*\\d*#*\\'?" + "|"
				  + "\\$?\\'\\$?\\{?\\w+\\}?\\'" + ")" + "\\s*(#S#\\d+#E#\\s*)*"
				+ "(AS\\s*DATE\\))?)" +"(#S#\\d+#E#\\s*)*" + "\\s*");
		
		Matcher matcher = datePattern.matcher(input);

		int endIndex           = 0;
		int startIndex         = 0;
		String matcherStr      = null;
		StringBuffer buffer    = new StringBuffer(128);
		int beginIndex         = 0;
		while (matcher.find()) {
			beginIndex = matcher.start();
			buffer.append(input.substring(startIndex, beginIndex));
			endIndex = matcher.end();
			matcherStr = input.substring(beginIndex, endIndex);

			// A match that starts with a quote but does not end with one cuts a literal and is
			// copied unchanged.
			if(matcherStr.startsWith("\'") && !matcherStr.endsWith("\'")){
				buffer.append(input.substring(beginIndex, endIndex));
				startIndex = endIndex;
				continue;
			}

			String replacementString = null;
			// Left as is when neither side ends in AS DATE) or either operand is only digits, as
			// in d - 1; groups 5 and 13 are always set on a match.
			if ((matcher.group(7) == null && matcher.group(15) == null)
					|| matcher.group(13).matches("\\d+")
					|| matcher.group(5).matches("\\d+")) {
				replacementString = matcherStr;
			} else {
				String inputData = null;
				// With a cast on the left the whole match is wrapped, otherwise group 4, so x -
				// CAST(d AS DATE) becomes EXTRACT('DAY' from (x - CAST(d AS DATE))).
				if(matcher.group(7) != null){
					inputData = matcherStr;
				}else{
					inputData = matcher.group(4);
				}
				StringBuffer replaceBuffer = new StringBuffer(128);
				replaceBuffer.append(" ").append("~EXT~SB~PTRN~").append("(").append("\'DAY\' ").append("~DT~SB~PTRN~").append(" ").append("(")
				.append(inputData).append(")")
				.append(")");
				replacementString = matcherStr.replace(inputData, replaceBuffer.toString());
			}
			buffer.append(replacementString);
			startIndex = endIndex;
		}
		buffer.append(input.substring(endIndex));
		String output = buffer.toString();
		// Placeholders turn into from and EXTRACT only after every match is processed.
		output = output.replace("~DT~SB~PTRN~", "from");
		output = output.replace("~EXT~SB~PTRN~", "EXTRACT");
		return output;
	}
	
	/**
	 * This method converts Netezza translate function to compatible 
	 * DWS UPPER or RPAD function.
	 *
	 * @param input			Netezza input query to be converted
	 * @return the converted query
	 */
	public String doMigrateTranslate(final String input) throws MigrationServiceException {
		String output = input;
		// The regex only drives the loop; the position and extent of each call come from getIndex
		// and doGetStringFromGivenIndex.
		Matcher matchTranslate = Pattern.compile("(?i)(translate\\s*\\()(.*?)\\)").matcher(output);
		String cols = "";
		ColumnSplitter splitter = new ColumnSplitter();
		StringBuffer sb = new StringBuffer();
		int startIdx = 0;
		int endIdx = 0;
		String pos1 = "";
		String pos2 = "";
		int indexTranslate = 0;
		List<String> colsLst = null;
		
		while (matchTranslate.find()) {
			indexTranslate = QueryConversionUtility.getIndex(output, "TRANSLATE", indexTranslate);
			if (indexTranslate != -1) {
				cols = QueryUtilityExt.doGetStringFromGivenIndex(indexTranslate, output);
				// endIdx is the last character of the call text, expected to be its closing
				// parenthesis; it is not copied here but starts the next segment, closing UPPER(
				// or translate(.
				endIdx = indexTranslate + cols.length()-1;
				cols = cols.substring(cols.indexOf("(") + 1, cols.lastIndexOf(")"));
			}
			sb.append(output.substring(startIdx, indexTranslate));
			colsLst = splitter.doGetAllColumns(cols);	
			// translate(a) becomes UPPER(a); translate(c,'ab','xyz') becomes
			// translate(c,'xyz',RPAD('ab',LENGTH('xyz'),'')); a fourth argument replaces '' as the
			// pad. Other counts throw, and doMigProcess keeps the query unconverted.
			if (colsLst.size() == 1) {
				sb.append("UPPER(").append(cols).append("");
			} else if (colsLst.size() == 3) {
				
				pos1 = colsLst.get(1);
				pos2 = colsLst.get(2);
				sb.append(matchTranslate.group(1)).append(colsLst.get(0)).append(",").append(pos2).append(",")
						.append("RPAD(").append(pos1).append(",").append("LENGTH(").append(pos2).append(")").append(",")
						.append("''").append(")");
			}
			else if(colsLst.size() == 4) {
				pos1 = colsLst.get(1);
				pos2 = colsLst.get(2);
				sb.append(matchTranslate.group(1)).append(colsLst.get(0)).append(",").append(pos2).append(",")
						.append("RPAD(").append(pos1).append(",").append("LENGTH(").append(pos2).append(")").append(",")
						.append(colsLst.get(3)).append(")");
			}
			else {
				throw new MigrationServiceException("[DSC_ERR_001_001] " + MessageLoader.getMessage("DSC_ERR_001_001"));
			}
			
			startIdx = endIdx;
			// The next TRANSLATE is searched from the end of this one.
			indexTranslate = endIdx;
		}
		
		sb.append(output.substring(endIdx));
		output = sb.toString();
		return output;
	}


	/**
	 * Print exception.
	 *
	 * @param fileName the file name
	 * @param outputList the output list
	 * @param output the output
	 * @param e the e
	 * @param message the message
	 */
	private void printException(final String fileName, final List<String> outputList, String output, final Exception e,
			final String message) {
		// Counts the failure for the run and for the file, then appends output.
		ErrorLoggerUtility.failedQryCnt();
		ErrorLoggerUtility.failedFileCnt(fileName);
		logger.error(ErrorLoggerUtility.getExceptionDetails(e)+" "+message);
		outputList.add(output);
	}
}
