package com.huawei.db.migration.services;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.bo.MigrationInputBO;
import com.huawei.db.migration.common.handlers.FileHandler;
import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.exception.FileException;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.factory.MigrationAbstractFactory;
import com.huawei.db.migration.factory.MigrationFactoryProducer;
import com.huawei.db.migration.interfaces.IDBMigrationService;
import com.huawei.db.migration.splitter.FileSplitterGenerator;
import com.huawei.db.migration.util.ApplicationProperty;
import com.huawei.db.migration.util.ApplicationPropertyLoader;
import com.huawei.db.migration.util.DBPropertyLoader;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the migration of the input files.
 * <p>
 *  <ul>
 *      <li>Loads the input parameters and the feature properties</li>
 *      <li>The validation of input parameters is done in other classes</li>
 *  </ul>
 */
public class MigrationService
{
	/**
	 * Logging with {@link LogManager} using the log4j2 property file.
	 */
	private static Logger logger = LogManager.getLogger(MigrationService.class);
        /**
         * 50 * 1024 * 1024; the upper bound, which is itself rejected, for MaxSqlLen.
         */
        private static final int MAX_QRY_LENGTH = 52428800;
        /**
         * 1024 * 1024; used whenever MaxSqlLen is out of range.
         */
        private static final int DEFAULT_QRY_LENGTH = 1048576;

        /**
         * Shared across calls; holds the count from the most recent doMigrate.
         */
        private static int totalNoFiles=0;
	private static HashMap<String, String> featureProp;
	private static HashMap<String, String> applicationProp;

        /**
         * Stores the maps by reference; doMigrate applies and then clears them.
         */
        public static void setProperties(HashMap<String, String> featureProperty, HashMap<String, String> applicationProperty)
        {
                featureProp = featureProperty;
                applicationProp = applicationProperty;

        }

	/**
	 * Starts the Data Base Migration of the input folder.
	 *
	 * @param sourceTargetDb source and target database names
	 * @param migrationTask migration task name
	 * @param sourceFolderLoc input folder location
	 * @param tarFolderLoc output folder location
	 *
	 * @throws MigrationServiceException Migration Service Exception
         * @throws FileException file exception
         */
	public static void doMigrate(String[] sourceTargetDb,String migrationTask, String sourceFolderLoc, String tarFolderLoc) throws MigrationServiceException,FileException
	{




		IMigrationInputBO objInputData = new MigrationInputBO();
		MigrationProcessor.reset();

		// Application overrides apply before validation, which reads target_files.
		updateApplicationProperties();
		MigrationValidatorService migrationValidator = loadProperty(sourceTargetDb,migrationTask,
				sourceFolderLoc,tarFolderLoc,objInputData);

		QueryConversionUtility.printConsoleMessage("DSC process start time : " + new Date());

		logger.info(MessageLoader.getMessage("migrationStartedTime"), new Date().toString());

		// Runs after loadProperty, so the feature overrides are set after the feature
		// property files are loaded.
		updateProperties();

                // The access privilege check is skipped when the os.name property matches "win".
                if(!QueryConversionUtility.containsCheck(System.getProperty("os.name"),"win"))
                  migrationValidator.folderAccessPrivilegeChk(objInputData);

                String applicationlang = System.getProperty("APPLICATION_LANG");

                boolean doSplit = false;

                // Splitting happens only if APPLICATION_LANG is not "perl", dsqlSupport is off and
                // split_input is on. A missing APPLICATION_LANG counts as not "perl".
                if (!("perl".equals(applicationlang) || FeatureLoader.getBooleanProperty("dsqlSupport")) && ApplicationPropertyLoader.getBooleanProperty("split_input"))
                {
                              doSplit = true;
                              //STEP I : Splitting files
                              FileSplitterGenerator.splitFilesStmtsWise(tarFolderLoc,migrationTask,sourceFolderLoc);
                              // From here on, the valid file scan reads the split statements in
                              // the work folder instead of the original input folder.
                              objInputData.setSourceFolderLoc(tarFolderLoc+File.separator+"work");
                }


		//STEP II : Validate/Filter the Input files
		FileHandler objFilehandler = new FileHandler();
		Map<String, String> files = objFilehandler.processSQLFiles(objInputData
				.getSourceFolderLoc(), new LinkedHashMap<String,String>(10));

		// Counts both valid and unsupported files; printConsoleMessage reports this total.
		totalNoFiles = files.size() + objFilehandler.getUnsupportedCount();


                //Disk free space check
                migrationValidator.freeDiskSpaceChk(files,objInputData.getTargetFolderLoc());

		// With no valid files the run stops with an error before any conversion.
		if (files.size()==0) {
			if (totalNoFiles==objFilehandler.getUnsupportedCount())
			{
				if(objFilehandler.getUnsupportedFileExtensionList()!=null && !objFilehandler.getUnsupportedFileExtensionList().isEmpty())
				QueryConversionUtility.printConsoleMessage(objFilehandler.getUnsupportedFileExtensionList().toString()+" extensions are not supported. Please add extension in fileExtension config parameter in application.properties.");
				throw new MigrationServiceException("[DSC_ERR_004_010] "+ MessageLoader.getMessage("DSC_ERR_004_010"));
			}
			else {
				throw new MigrationServiceException("[DSC_ERR_004_045] "+ MessageLoader.getMessage("DSC_ERR_004_045"));
			}
		}
		// Failures here are logged and not rethrown, so the caller sees a normal return.
		try
		{
                        runMigTool(objInputData,objFilehandler,files);
			// Runs only if runMigTool returns normally. After a failure the work folder is left in
			// place and nothing is merged.
			splitFiles(sourceFolderLoc,tarFolderLoc,doSplit);
		}
		catch (MigrationServiceException objExp)
		{
                    logger.error("[DSC_ERR_004_009] " + MessageLoader.getMessage("DSC_ERR_004_009"));
		}
		catch (InterruptedException objExp)
		{
			MigrationProcessor.interrupt();
			logger.error("[DSC_ERR_004_009] "+ MessageLoader.getMessage("DSC_ERR_004_009"));
		}
	}


        /**
         * Sets the query length range and the progress totals, then runs the migration for the
         * source database.
         */
        private static void runMigTool(IMigrationInputBO objInputData, FileHandler objFilehandler, Map<String, String> files) throws MigrationServiceException,InterruptedException
        {

                // Trimmed so surrounding spaces in the property do not fail the digit check.
                String rangeStr = ApplicationPropertyLoader.getStringProperty("MaxSqlLen").trim();

                doGetRange(rangeStr);

                //A flag indicating bar console used to setup
                ProgressUtil.updateTotalFiles(files.size());
                ProgressUtil.calculateStatementCount(files);
                ProgressUtil.reset();


                // READ CONFIG , INSTANTIATE CLASS FOR ( DB, TYPE EG:SQL_CODE)
                // Abstract Migration Factory
                MigrationAbstractFactory objAbtFactory = MigrationFactoryProducer.getDataBaseFactory(objInputData.getSourceDb());
                IDBMigrationService objMigSer = objAbtFactory.getDBMigrationService();

                // With no service from the factory nothing is converted, but unsupported
                // extensions are still reported.
                if(objMigSer != null)
                {
                        objMigSer.handleMigration(files, objInputData); // STEP III : Handle the migration
                }
                //print the console messages
                if(objFilehandler.getUnsupportedFileExtensionList()!=null && !objFilehandler.getUnsupportedFileExtensionList().isEmpty())
                {
                       QueryConversionUtility.printConsoleMessage(objFilehandler.getUnsupportedFileExtensionList().toString()+" extensions are not supported. Please add extension in fileExtension config parameter in application.properties.");

                }

        }


        /**
         * Only when input was split: removes the work folder and then merges the output.
         */
        private static void splitFiles(String sourceFolderLoc, String tarFolderLoc,boolean doSplit )
        {
                if (doSplit)
                {
                              File workFile = new File(tarFolderLoc+File.separator+"work");
                              if (workFile.exists())
                              {
                                 //First delete Directory
                                 QueryUtilityExt.deleteFile(workFile);
                                 // A failed delete is only logged; the merge below still runs.
                                 if (workFile.exists())
                                       logger.error("Error while deleting work directory :"+workFile.getName());
                              }
                              //CALL MERGE
                              QueryUtilityExt.mergeFiles(sourceFolderLoc,tarFolderLoc);
                }
        }

        /**
         * Copies any pending feature overrides into the loaded feature properties.
         */
        private static void updateProperties()
        {
		if (featureProp != null && featureProp.size() > 0)
		{
	                Set<Map.Entry<String, String>> entrySet = featureProp.entrySet();
                        for (Map.Entry<String, String> entry : entrySet)
                        {
                        	FeatureLoaderExtended.setProperty(entry.getKey(), entry.getValue());
                        }
			// The stored map is the caller's own map, so clearing it empties the caller's map too,
			// and a later doMigrate does not apply these values again.
			featureProp.clear();
		}
        }

        /**
         * Copies any pending application overrides into the loaded application properties.
         */
        private static void updateApplicationProperties()
        {
		if (applicationProp != null && applicationProp.size() > 0)
		{
	                Set<Map.Entry<String, String>> entrySet = applicationProp.entrySet();
                        for (Map.Entry<String, String> entry : entrySet)
                        {
                        	ApplicationProperty.setProperty(entry.getKey(), entry.getValue());
                        }
			applicationProp.clear();
		}
        }


	/**
	 * Print the Console Messages to command prompt using System.out and log file statements
	 *
	 * @param files files
	 */
	public static void printConsoleMessage(Map<String, String> files)
	{
		//A flag indicating bar console used
		if (!ProgressUtil.getRunFileBarStatus())
		{
			QueryConversionUtility.printConsoleMessage("--------------------------------------------------------------------------");

			QueryConversionUtility.printConsoleMessage("Total number of files in input folder : "+totalNoFiles );

			logger.info(MessageLoader.getMessage("totalFiles"), totalNoFiles);

                        logger.info(MessageLoader.getMessage("totalQueries"), ErrorLoggerUtility.totalQryCnt());

			QueryConversionUtility.printConsoleMessage("Total number of valid files in input folder : "+ files.size());

			logger.info(MessageLoader.getMessage("totalFilesValid"), files	.size());

			if (ErrorLoggerUtility.totalFailedFiles() > 0)
			{
				QueryConversionUtility.printConsoleMessage("DSC tool cannot convert few files, please check the Error log file.");
			}

			QueryConversionUtility.printConsoleMessage("--------------------------------------------------------------------------");


		}
	}


	/**
	 * Collect and load the Input Parameter values in {@link IMigrationInputBO}
	 *
	 * @param sourceTargetDb source and target database names
	 * @param migrationTask migration task name
	 * @param sourceFolderLoc input folder location
	 * @param tarFolderLoc output folder location
	 * @param objInputData input data to fill
	 * @return Migration Validator Service
	 */
	public static MigrationValidatorService loadProperty(String[] sourceTargetDb,String migrationTask,
			String sourceFolderLoc,String tarFolderLoc,IMigrationInputBO objInputData)
	{
		String sourceDb = "";
		String targetDb = "";

		// Any other array length leaves both names as empty strings.
		if (sourceTargetDb.length == 2)
		{
			sourceDb = sourceTargetDb[0];
			targetDb = sourceTargetDb[1];
		}
		// These keep the raw arguments. The input object below gets trimmed values, with the task
		// upper-cased and the database names lower-cased.
		ApplicationProperty.setProperty("sourceFolderLoc", sourceFolderLoc);
		ApplicationProperty.setProperty("SourceDB", sourceDb);
		ApplicationProperty.setProperty("TargetDB", targetDb);
		ApplicationProperty.setProperty("TYPE", migrationTask);

		objInputData.setMigTaskName(QueryConversionUtility
				.toUpper(migrationTask.trim()));
		objInputData.setSourceDb(QueryConversionUtility
				.toLower(sourceDb.trim()));
		objInputData.setTargetDb(QueryConversionUtility
				.toLower(targetDb.trim()));
		objInputData.setSourceFolderLoc(sourceFolderLoc.trim());
		objInputData.setTargetFolderLoc(tarFolderLoc.trim());

		//End of loading the Input parameters


		// STEP I :  Do common pre-validation using other service classes
		MigrationValidatorService migrationValidator = new MigrationValidatorService();
		// Runs before the database and feature properties are loaded.
		migrationValidator.doPreApplicationValidation(objInputData);

		// Load DBproperty
		DBPropertyLoader.loadProperty(objInputData.getSourceDb());

		//feature support loading
		if (objInputData.getSourceDb().equalsIgnoreCase("ORACLE") && QueryConversionUtility.isGaus100())
			FeatureLoader.loadProperty("features-"+objInputData.getSourceDb()+"-"+objInputData.getTargetDb());
		else
			FeatureLoader.loadProperty("features-"+objInputData.getSourceDb());


		return migrationValidator;
	}


        /**
         * Reads MaxSqlLen and sets the query length range used during conversion.
         */
        public static void doGetRange(String rangeStr)
        {
                // Only plain digits pass. A sign, a decimal point or an empty value throws, and
                // doMigrate catches that exception from runMigTool and only logs it.
                if (rangeStr.matches("\\d+"))
                {
                      int parsed;
                      try
                      {
                              parsed = Integer.parseInt(rangeStr);
                      }
                      catch (NumberFormatException e)
                      {
                              // All digits but beyond the int maximum, so out of range.
                              parsed = MAX_QRY_LENGTH;
                      }
                      QueryConversionUtility.setRange(parsed);
                      int range = QueryConversionUtility.getRange();

                      // Accepted values run from 2 to 52428799. Anything at or above
                      // MAX_QRY_LENGTH, or 0 or 1, is replaced by DEFAULT_QRY_LENGTH, so "0" gives
                      // 1048576.
                      if (range>=MAX_QRY_LENGTH || range<=1)
                      {
                              QueryConversionUtility.printConsoleMessage("The query length parameter (MaxSqlLen) value is out of range. Resetting to default value.");
                              range = DEFAULT_QRY_LENGTH;
                              QueryConversionUtility.setRange(range);
                      }
                }
                else
                    throw new MigrationServiceException("[DSC_ERR_004_011] "+MessageLoader.getMessage("DSC_ERR_004_011"));

        }


}
