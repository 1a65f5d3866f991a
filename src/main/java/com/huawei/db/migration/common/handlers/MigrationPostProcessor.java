package com.huawei.db.migration.common.handlers;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.factory.MigrationAbstractFactory;
import com.huawei.db.migration.factory.MigrationFactoryProducer;
import com.huawei.db.migration.interfaces.IPostMigrationService;
import com.huawei.db.migration.util.ErrorLoggerUtility;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This handles the post migration Tasks. 
 */
public class MigrationPostProcessor implements Runnable{
	/**
	 * Logger to capture the details of the errors and information.
	 */
	private static final Logger logger = LogManager.getLogger(MigrationPostProcessor.class);
	/**
	 * Source folder containing the input files.
	 */
	private String srcFolder=null;
	/**
	 * Output folder where resultant files are stored.
	 */
	private String targetFolder = null;
	/**
	 * Source Database details.
	 */
	private String sourceDb = null;
	/**
	 * Name of the File.
	 */
	private String fileName = null;
	/**
	 * Migration Task Name.
	 */
	private String migrationTask = null;
	
	/** The postMigrationchanges. */
	private Set<String> packageChanges = null;
    private String changeType=null;

	/**
	 * This method Initialize the MigrationPostProcess which store the information about the File which needs to be 
	 * Migrated.
	 * 
	 * @param fileName File name.
	 * @param objInputData Consists of information on FilePath Details and Database.
	 */
	public MigrationPostProcessor(String fileName, IMigrationInputBO objInputData, Set<String> packageSet, String changeType) {
		super();
		this.fileName = fileName;
		this.srcFolder = objInputData.getSourceFolderLoc();
		this.targetFolder = objInputData.getTargetFolderLoc();
		this.sourceDb = objInputData.getSourceDb();
		this.migrationTask = objInputData.getMigTaskName();
		this.packageChanges=packageSet;
		this.changeType=changeType;
	}
	
	/**
	 * This method is executed as a thread; it reads the converted output file back
	 * and applies the post migration changes to it.
	 */
	@Override
	public void run() {
		List<String> inputStatements = null;
		List<String> outputList = null;
		FileHandler objFilehandler = new FileHandler();
		boolean postProcessor = true;
		File outTempFile ,finTempFile = null;
		try {
			String srcStr = FilenameUtils.normalize(srcFolder);
			if (srcStr != null) {
				File src = new File(srcStr);
				String srcToString = src.toString();
				// Only a file path longer than the source folder plus a separator yields a
				// relative name; e.g. source "/in" and file "/in/sub/x.dsql" give "sub/x.dsql".
				// Otherwise nothing is read and the task ends quietly.
				if (srcToString.length() + 1 < fileName.length()) {
					String outFile = fileName.substring(srcToString.length() + 1);
					// Replaces every "dsql" in the relative path, including folder names, so
					// "sub/x.dsql" becomes "sub/x.gsql".
					outFile = outFile.replace("dsql", "gsql");
		
					// The converted file is read back from the "output" folder under the target
					// folder, not from the source folder.
					outTempFile = new File(targetFolder, "output");
					finTempFile = new File(outTempFile,outFile);
					String normalizeOutput = FilenameUtils.normalize(finTempFile.getCanonicalPath());
					if (normalizeOutput != null) {
						// The postProcessor flag is true here, marking this as the read-back of
						// converted output; the folder arguments are ordered differently from the
						// first-pass read.
						inputStatements = objFilehandler.readInputFile(normalizeOutput, null, targetFolder,
								migrationTask, postProcessor);
					}
				}
			}
			// Missing or empty converted output skips post-processing without counting the file as
			// failed.
			if (inputStatements != null && !(inputStatements.isEmpty())) {
				MigrationAbstractFactory objAbtFactory = MigrationFactoryProducer.getDataBaseFactory(sourceDb);
				IPostMigrationService objMigTaskService = objAbtFactory.getPostMigrationService();
				// Some source databases may supply no post-migration service; then nothing is
				// written.
				if(objMigTaskService !=null) {
					outputList = objMigTaskService.handlePostMigration(fileName, inputStatements, packageChanges,changeType);}
				if (outputList != null && !(outputList.isEmpty())) {
					objFilehandler.writeOutputFile(fileName, outputList, targetFolder, true, srcFolder);
				}
			}
		} catch (IOException e) {
			logger.error(ErrorLoggerUtility.getExceptionDetails(e)
					+ "IO Exception while post-processing the file:" + fileName);
			ErrorLoggerUtility.failedFileCnt(fileName);
		} catch (RuntimeException re) {
			String errorStr = "";
			// An InterruptedException wrapped in a RuntimeException is reported as a timeout.
			if (re.getCause() instanceof InterruptedException) {
				errorStr = "Thread interrupted due to Timeout.";
			} else {
				errorStr = ErrorLoggerUtility.getExceptionDetails(re) + " Error occurred in DSC Processor";
			}
			logger.error(errorStr);
			ErrorLoggerUtility.failedFileCnt(fileName);
		}
	}
	
}
