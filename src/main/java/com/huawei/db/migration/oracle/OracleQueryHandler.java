/*
 * Drives conversion of a list of Oracle statements one at a time, giving an output list with one
 * entry per input in the same order. Each statement is space-normalized and validated (validation
 * is skipped while the bulk handler flag is set). It is then pre-processed by
 * OraclePreQueryProcessing and the rownum replacers, and split and converted by
 * OraclePatternHandler. A MigrationServiceException or RuntimeException is counted and logged with
 * file name and position, and the input text is passed through, so the remaining statements still
 * run. Progress is printed after every statement.
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleQueryHandler {

	private static final Logger logger = LogManager.getLogger(OracleQueryHandler.class);

	/**
	 * Converts each Oracle query of the input list.
	 *
	 * @param inputList
	 * @param fileName
	 * @param patterns
	 * @param splitterPatterns
	 * @return
	 */
	public List<String> doMigProcess(List<String> inputList, String fileName, List<?> patterns, List<?> splitterPatterns) {

		List<String> outputList = new ArrayList<>(10);
		// Query position used in error messages; it counts up per input but can be reset by an
		// embedded marker.
		int position = 0;
		String output = null;

		for (String input : inputList) {
			try {
				//For next query execution
				position++;
				// A trailing "~#~ n" marker carries the statement's real position: 'select 1 from
				// dual;~#~ 42' becomes the text 'select 1 from dual;' at position 42, and the next
				// input continues at 43. The lookahead splits only at a marker followed by nothing
				// but digits and spaces to the end.
				if (input.contains("~#~")) {
					String[] inputQry = input.split("~#~(?=\\s*\\d+\\s*$)");
					if (inputQry.length > 1) {
						input = inputQry[0];
						position = Integer.parseInt(inputQry[1].trim());
					}
				}
				String forInput = QueryConversionUtility.doRemoveExtraSpace(input);
				output = forInput;
				boolean isProperInput = true;
				String unSupportedCheck = forInput;
				if( ! OracleBulkHandler.isBulkHandlerFlag()) {
					isProperInput = QueryConversionUtility.preQueryValidator(input);
					unSupportedCheck = QueryConversionUtility.supportedValidator(forInput);
				}

				// Conversion runs only when supportedValidator hands back the text unchanged and
				// the query passed pre-validation; otherwise the space-normalized text is emitted
				// as is.
				if (unSupportedCheck.equals(forInput) && isProperInput) {
					output = forInput;

					forInput = getOutputQry(forInput);

					OraclePatternHandler objPatternHandler = new OraclePatternHandler();

					output = objPatternHandler.doSplit(forInput, patterns, splitterPatterns, position);

				} 


				outputList.add(output);

			} catch (MigrationServiceException e) {

				migServiceExc(fileName, position, e);

				// The input text, already stripped of any position marker, is emitted in place of
				// a conversion, which keeps the output aligned with the input.
				outputList.add(input);
			}

			catch (RuntimeException e) {
				runtimeExc(fileName, position, e);

				outputList.add(input);

			}

			 ProgressUtil.printProgress();

		}

		return outputList;
	}

	/**
	 * This method catches runtime exception occurs while query conversion
	 *
	 * @param fileName
	 * @param position
	 * @param e
	 */
	private void runtimeExc(String fileName, int position, RuntimeException e) {
		// Counts the failure globally and against this file, then logs the stack details together
		// with the file and position.
		ErrorLoggerUtility.failedQryCnt();
		ErrorLoggerUtility.failedFileCnt(fileName);
		logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " "
				+ MessageLoader.getMessage("queryProcessingError")+ " " + fileName + " "
				+ MessageLoader.getMessage("queryPosInfo") + position);
	}

	/**
	 * This method catches MigrationServiceException exception occurs while query conversion
	 *
	 * @param fileName
	 * @param position
	 * @param e
	 */
	private void migServiceExc(String fileName, int position, MigrationServiceException e) {
		ErrorLoggerUtility.failedQryCnt();
		ErrorLoggerUtility.failedFileCnt(fileName);
		// The exception's own message is logged first, then the file and position on a separate
		// line.
		logger.error(e.getMessage());

		logger.error(
				MessageLoader.getMessage("queryProcessingError") + " " + fileName + " "+ MessageLoader.getMessage("queryPosInfo") + position);
	}

	/**
	 * Method contains pre processing steps which improves the query to be converted correctly.
	 *
	 * @param input
	 * @return
	 */
	private String getOutputQry(String input) {
		String forInput = input;

		forInput = OraclePreQueryProcessing.doPreQueryChanges(forInput);

		// Rownum rewriting applies only when the query both groups by CUBE, ROLLUP or GROUPING
		// SETS and mentions rownum, and the column-level replacement runs before the general one.
		if (forInput.matches("(?i)(.*)group\\s+by\\s+(cube|rollup|grouping\\s+sets)(.*)") && QueryConversionUtility.containsCheck(forInput, "rownum")) {
			forInput = OracleQueryKeywordReplacerExt.doReplaceColRownumFn(forInput);
			forInput = OracleQueryKeywordReplacerExt.doReplaceRownumFn(forInput);
		}
		return forInput;
	}

}
