package com.huawei.db.migration.db2;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DB2SchemaHandler {
    private static final Logger logger = LogManager.getLogger(DB2SchemaHandler.class);

    /**
     * Start of schema migration process.
     * @param inputList
     *            list of query from input file
     * @param fileName
     *            file name
     * @param patterns
     *            the patterns
     * @return the list of converted queries
     * @throws MigrationServiceException
     *             exception
     */
    public List<String> doSchemaProcess(List<String> inputList, String fileName, List<?> patterns)
	    throws MigrationServiceException {
	String output = null;
	int position = 0;
	List<String> outputList = new ArrayList<>(10);
	for (String input : inputList) {
	    try {
		output = input;
		position++;
		// A "~#~n" suffix sets the position used in error messages. A non-numeric n is caught as a
		// RuntimeException.
		if (input.contains("~#~")) {
		    String[] inputSplit = input.split("~#~(?=\\s*\\d+\\s*$)");
		    if (inputSplit.length > 1) {
			input = inputSplit[0];
			position = Integer.parseInt(inputSplit[1].trim());
		    }
		}

		output = QueryConversionUtility.doRemoveExtraSpace(input);
		output = DB2PreQueryChanges.doPreSchemaChanges(output);
		// The list receives an entry here only on success. On failure printException adds one
		// instead.
		outputList.add(output);
	    } catch (MigrationServiceException e) { // NOSONAR
		printException(e, fileName, output, outputList, MessageLoader.getMessage("queryProcessingError") + " "
			+ fileName + " " + MessageLoader.getMessage("queryPosInfo") + position);
		logger.error(e.getMessage());
	    } catch (RuntimeException e) { // NOSONAR
		// catch RuntimeException here as we are continuing with rest of the queries
		printException(e, fileName, output, outputList, MessageLoader.getMessage("queryProcessingError") + " "
			+ fileName + " " + MessageLoader.getMessage("queryPosInfo") + position);
	    }
	}

	return outputList;
    }

    /**
     * Records the failed statement in the counters, adds the output to the list and logs the
     * details.
     */
    private void printException(Exception e, String fileName, String output, List<String> outputList, String message) {
	ErrorLoggerUtility.failedQryCnt();
	outputList.add(output);
	ErrorLoggerUtility.failedFileCnt(fileName);
	logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " " + message); // NOSONAR
    }
}
