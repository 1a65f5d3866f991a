package com.huawei.db.migration.netezza;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NetezzaSchemaHandler is used to handle queries that are invalid function of
 * netezza query
 */
public class NetezzaSchemaHandler {
  /**
   * Instance of logger
   */
  private static final Logger logger = LogManager.getLogger(NetezzaSchemaHandler.class);

  /**
   * This method converts queries which are not a valid query in DWS but given.
   *
   * @return the list of converted queries
   * @throws MigrationServiceException the migration service exception
   */
  public List<String> doSchemaProcess(final List<String> inputList, final String fileName, final List<?> patterns)
      throws MigrationServiceException {
    String output = null;
    int position = 0;
    List<String> outputList = new ArrayList<>(10);
    for (String input : inputList) {
      try {
        // Positions count from one; a ~#~n suffix resets the count to n, and later queries
        // continue from there.
        position++;
        if (input.contains("~#~")) {
          String[] inputSplit = input.split("~#~(?=\\s*\\d+\\s*$)");
          if (inputSplit.length > 1) {
            input = inputSplit[0];
            output = input;
            position = Integer.parseInt(inputSplit[1].trim());
          }
        }
        output = QueryConversionUtility.doRemoveExtraSpace(input);
        // Extra spaces are removed before doPreQueryChanges sees the query.
        output = NetezzaPreQueryChanges.doPreQueryChanges(output);
        outputList.add(output);
      } catch (MigrationServiceException e) {
        // output holds the last value assigned before the failure; when doPreQueryChanges throws,
        // that is the space-normalised query, which is still added to the list.
        printException(e, fileName, output, outputList,
            MessageLoader.getMessage("queryProcessingError") + " " + fileName + " "
                + MessageLoader.getMessage("queryPosInfo") + position);
        logger.error(e.getMessage());
      } catch (RuntimeException e) {
        printException(e, fileName, output, outputList,
            MessageLoader.getMessage("queryProcessingError") + " " + fileName + " "
                + MessageLoader.getMessage("queryPosInfo") + position);
      }
    }
    return outputList;
  }

  /**
   * Prints the exception information and increment the error count
   *
   * @param e the exception object
   * @param fileName the file name
   * @param output the output
   * @param outputList the output list
   * @param message the message
   */
  private void printException(final Exception e, final String fileName, final String output,
      final List<String> outputList, final String message) {
    // Each failure counts once for the run and once for its file.
    ErrorLoggerUtility.failedQryCnt();
    outputList.add(output);
    ErrorLoggerUtility.failedFileCnt(fileName);
    logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " " + message);
  }
}
