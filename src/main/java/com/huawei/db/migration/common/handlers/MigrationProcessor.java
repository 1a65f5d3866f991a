package com.huawei.db.migration.common.handlers;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.factory.MigrationAbstractFactory;
import com.huawei.db.migration.factory.MigrationFactoryProducer;
import com.huawei.db.migration.interfaces.IMigrationTaskService;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This handles the Migration Tasks using Factory pattern. 
 */
public class MigrationProcessor implements Runnable {
	/**
	 * Logger to capture the details of the errors and information.
	 */
	private static final Logger logger = LogManager.getLogger(MigrationProcessor.class);
	/**
	 * Name of the File.
	 */
	private String fileName = null;
	/**
	 * Source folder containing the input files.
	 */
	private String srcFolder = null;
	/**
	 * Output folder where resultant files are stored.
	 */
	private String targetFolder = null;
	/**
	 * Migration Task Name.
	 */
	private String migrationTask = null;
	/**
	 * Source Database details.
	 */
	private String sourceDb = null;
	
	/**
	 * Patterns passed on to the migration task.
	 */
	private List<?> patterns = null;
	
	/**
	 * Splitter patterns passed on to the migration task.
	 */
	private List<?> splitterPatterns = null;
	
	/**
	 * Interrupt flag shared by all threads.
	 */
	private static final AtomicBoolean INTERRUPTED = new AtomicBoolean(false);
	/**
	 * This method Initialize the MigrationProcess Provides the required details about the File which needs to be called.
	 */
	public MigrationProcessor(String fileName, IMigrationInputBO objInputData, int fileMapSize,
			List<?> patterns, List<?> splitterPatterns) {
		super();
		this.fileName = fileName;
		this.srcFolder = objInputData.getSourceFolderLoc();
		this.targetFolder = objInputData.getTargetFolderLoc();
		this.sourceDb = objInputData.getSourceDb();
		this.migrationTask = objInputData.getMigTaskName();
		this.patterns=patterns;
		this.splitterPatterns=splitterPatterns;
	}
	
	/**
	 * This method is executed as a thread and handle the input statements as separate
	 * Migration Tasks. Major Tasks include conversion of syntax and datatype conversion.
	 */
	@Override
	public void run() {
		logger.info(MessageLoader.getMessage("fileInfo"), fileName, " ", MessageLoader.getMessage("startInfo"));
		List<String> inputStatements = null;
		List<String> outputList = null;
		FileHandler objFilehandler = new FileHandler();
		boolean postProcessor = false;
		boolean isOutOfMemoryError = false;
		boolean isInterruptedException = false;
		try {
			
			inputStatements = objFilehandler.readInputFile(fileName, targetFolder, srcFolder, migrationTask,
					postProcessor);
			// A file that cannot be read counts as failed, yet still advances the progress count
			// below.
			if (inputStatements == null) {
				ErrorLoggerUtility.failedFileCnt(fileName);
			}
			if (inputStatements != null) {
				MigrationAbstractFactory objAbtFactory = MigrationFactoryProducer.getDataBaseFactory(sourceDb);
				// The task service is chosen by both source database and migration task name.
				IMigrationTaskService objMigTaskService = objAbtFactory.getMigrationTaskService(migrationTask);
				outputList = objMigTaskService.handleMigrationTask(inputStatements, fileName, patterns,
						splitterPatterns);
				objFilehandler.writeOutputFile(fileName, outputList, targetFolder, true, srcFolder);}
		} catch (RuntimeException re) {
			String errorStr = ErrorLoggerUtility.getExceptionDetails(re) + " Error occurred in DSC Processor";
			logger.error(errorStr);
			ErrorLoggerUtility.failedFileCnt(fileName);
		} catch (InterruptedException ie) {
			// Sets the shared flag before the failure is recorded.
			interrupt();
			logger.error(ie.getMessage());
			ErrorLoggerUtility.failedFileCnt(fileName);
			isInterruptedException = true ;
		} catch (OutOfMemoryError e) {
			QueryConversionUtility.printConsoleMessage("Less space available to run the tool. "
                    + "Please refer trouble shooting section in User manual and re-run the tool for remaining files.");
			String memoryErrorStr =  ErrorLoggerUtility.getExceptionDetails(e) + " Less space available to run the tool. Please refer trouble shooting section in User manual and re-run the tool for remaining files.";
	        logger.error(memoryErrorStr);
			isOutOfMemoryError = true ;
		}
		// Interrupted files are left out of the progress count; every other outcome, including
		// caught runtime errors, increments it.
		if (isInterruptedException == false) {
			ProgressUtil.incrementFileCount();
			// The completion message is skipped only after an out-of-memory error.
			if (isOutOfMemoryError == false) {
				logger.info(MessageLoader.getMessage("fileInfo"), fileName, " ", MessageLoader.getMessage("successProcess"));
			}
		
		}
	}	
	

	/**
	 * Marks the shared flag, so every thread sees the interruption.
	 */
	public static void interrupt() {
		INTERRUPTED.set(true);
	}
	

	/**
	 * Returns false until any thread has called interrupt().
	 */
	public static Boolean isInterrupted() {
		return INTERRUPTED.get();
	}

	/**
	 * Clears the shared flag when a run starts, so an interruption of an earlier run in the same
	 * JVM does not stop this one.
	 */
	public static void reset() {
		INTERRUPTED.set(false);
	}

}
