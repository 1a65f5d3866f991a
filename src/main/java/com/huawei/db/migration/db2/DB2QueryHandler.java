package com.huawei.db.migration.db2;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DB2QueryHandler {

    private static final Logger logger = LogManager.getLogger(DB2QueryHandler.class);

    /**
     * Starts the migration process and performs conversion based on pattern and splitters.
     *
     * @param inputList
     *            list of query from input file
     * @param fileName
     *            file name
     * @param patterns
     *            the patterns
     * @param splitterPatterns
     *            the splitter
     * @return the list of converted queries
     */

    public List<String> doMigProcess(List<String> inputList, String fileName, List<?> patterns, List<?> splitterPatterns) {
	List<String> outputList = new ArrayList<>(10);
	int position = 0;
	String output = null;
	for (String input : inputList) {
	    try {
		position++;
		// A "~#~n" suffix carries the statement's position in the source. It replaces the running
		// counter, and later entries keep counting from that value.
		if (input.contains("~#~")) {
		    String[] inputQry = input.split("~#~(?=\\s*\\d+\\s*$)");
		    if (inputQry.length > 1) {
			input = inputQry[0];
			// A non-numeric suffix throws NumberFormatException. That is caught below as a
			// RuntimeException and logged with the previous position.
			position = Integer.parseInt(inputQry[1].trim());
		    }
		}

		String forInput = QueryConversionUtility.doRemoveExtraSpace(input);
		boolean isProperInput = QueryConversionUtility.preQueryValidator(input);
		String unSupportedCheck = QueryConversionUtility.supportedValidator(forInput);
		// Conversion runs only when supportedValidator returns the text unchanged and
		// preQueryValidator accepts it; otherwise the validator's text is emitted.
		output = unSupportedCheck;
		if (unSupportedCheck.equals(forInput) && isProperInput) {
		    output = forInput;

		    output = DB2PreQueryChanges.doPreQueryChanges(output);
		    DB2PatternHandler objPatternHandler = new DB2PatternHandler();
		    output = objPatternHandler.doSplit(output, patterns, splitterPatterns, position);
		}
	    } catch (MigrationServiceException e) { // NOSONAR
		output = input;
		printException(fileName, outputList, output, e, MessageLoader.getMessage("queryProcessingError") + " "
			+ fileName + " " + MessageLoader.getMessage("queryPosInfo") + position);
		logger.error(e.getMessage());
		continue;
	    } catch (RuntimeException e) { // NOSONAR
		// catch RuntimeException here as we are continuing with other queries
		output = input;
		printException(fileName, outputList, output, e, MessageLoader.getMessage("queryProcessingError") + " "
			+ fileName + " " + MessageLoader.getMessage("queryPosInfo") + position);
		continue;
	    }
	    outputList.add(output);
	}
	return outputList;
    }

    /**
     * Counts the failure for the run and for the file, logs it, and adds the output to the list.
     */
    private void printException(String fileName, List<String> outputList, String output, Exception e, String message) {
	ErrorLoggerUtility.failedQryCnt();
	ErrorLoggerUtility.failedFileCnt(fileName);
	logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " " + message);// NOSONAR
	outputList.add(output);
    }
}
