/*
 * Runs the checks that must pass before a migration starts, and offers separate public checks for
 * folder security, disk space and files already in the target folder. doPreApplicationValidation
 * runs its validators in a fixed order, and the first one to fail throws, so the later ones never
 * run. freeDiskSpaceChk first removes oversize entries from the caller's file map, then uses the
 * remaining files both for the disk space estimate and for the slow-file warning list. Size limits
 * come from configuration strings such as "512 MB" and fall back to built-in defaults when a value
 * is missing a number or is out of range.
 */
package com.huawei.db.migration.services;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.common.handlers.FileHandler;
import com.huawei.db.migration.exception.FileException;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ApplicationPropertyLoader;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.SetFilePermission;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to do the pre validation before the migration starts.
 *
 */
public class MigrationValidatorService {
    private static final Logger logger = LogManager.getLogger(MigrationValidatorService.class);
    /**
     * Uses find() rather than matches(), so the number and unit may sit anywhere in the text; e.g.
     * "LIMIT 512 MB" yields group(1)="512" and group(2)="MB". The values are upper-cased before
     * matching, so "10mb" also matches.
     */
    private static final Pattern MEMORY_SIZE = Pattern.compile("(\\d+)\\s*(GB|MB|KB|B)");
    /**
     * This method is used for pre application validation before migration starts.
     *
     * @param objInputData
     * @throws MigrationServiceException
     * @throws FileException
     */
    public void doPreApplicationValidation(final IMigrationInputBO objInputData) throws MigrationServiceException,
            FileException {
        // The log directory comes from the LOGFILE_PATH system property rather than from the input
        // object.
        String logPath = System.getProperty("LOGFILE_PATH");
        doValidateLogDir(logPath);
        doValidateMigType(objInputData.getMigTaskName());
        doValidateSrcDir(objInputData.getSourceFolderLoc());
        // The target check may create the target folder or delete existing files in it, and it
        // runs before the database check, so those changes happen even when the source database is
        // later rejected.
        doValidateTarDir(objInputData.getTargetFolderLoc());
        checkSupportDB(objInputData.getSourceDb());
    }
    
    /**
     * This method is used to check if the log directory provided is a valid directory.
     * @param logPath
     * @throws FileException 
     */
    private void doValidateLogDir(String logPath) throws FileException {
        
        String logFolder = null;
        try {
            // The canonical path resolves relative parts and ".." against the working directory;
            // an IOException while resolving it is reported with the same log-directory message as
            // an invalid path.
            logFolder = new File(logPath).getCanonicalPath();
        } catch (IOException e) {
            throw new FileException(MessageLoader.getMessage("migLogDirError"));
        }
        if(logFolder!=null) {
            File logDir = new File(logFolder);
            // Both a path that does not exist and a path naming a regular file fail this check.
            if(!logDir.isDirectory()) {
                throw new FileException(MessageLoader.getMessage("migLogDirError"));
            }
            
        } else {
            throw new FileException(MessageLoader.getMessage("migLogDirError"));
        }
    }
    
    /**
     * This method is used to check folder access privilege.
     *
     * @param objInputData
     * @throws MigrationServiceException
     */
    public void folderAccessPrivilegeChk(final IMigrationInputBO objInputData) throws MigrationServiceException {
        // FilenameUtils.normalize returns null when ".." would climb above the root, e.g.
        // "/../data", and that case is rejected here like an insecure folder. The source is
        // checked first, so its error (012) is reported before any target error (013). Both
        // messages append the raw, unnormalized path.
        String sourceFolder = FilenameUtils.normalize(objInputData.getSourceFolderLoc());
        if (sourceFolder != null && FileHandler.isInSecureDir(Paths.get(sourceFolder))) {
            String targetFolder = FilenameUtils.normalize(objInputData.getTargetFolderLoc());
            if (targetFolder == null || !FileHandler.isInSecureDir(Paths.get(targetFolder))) {
                throw new MigrationServiceException("[DSC_ERR_004_013] "
                        + MessageLoader.getMessage("DSC_ERR_004_013")
                        + ' ' + objInputData.getTargetFolderLoc());
            }
        } else {
            throw new MigrationServiceException("[DSC_ERR_004_012] "
                    + MessageLoader.getMessage("DSC_ERR_004_012")
                    + ' ' + objInputData.getSourceFolderLoc());
        }
    }

    /**
     * This method is used to check free disk space in system.
     *
     * @param files
     * @param targetFolder
     * @throws MigrationServiceException
     *
     */
    public void freeDiskSpaceChk(Map<String, String> files, String targetFolder) throws MigrationServiceException {
        // checkMaxFileSize runs first and removes files over the MaxFileSize limit from the files
        // map. The disk space estimate and the warning list below therefore cover only files that
        // will actually be migrated.
        Long folderFreeSpace = null;
        int size = 0;
        String byteVal = null;
        List<String> filesLst = new ArrayList<>(10);
        // do max size check
        checkMaxFileSize(files);
        // check warning size
        String maxSize = QueryConversionUtility.toUpper(ApplicationPropertyLoader.getStringProperty("MaxFileSizeWarning")).trim();
        Matcher match = MEMORY_SIZE.matcher(maxSize);
        // A value without a number followed by a unit falls back to a 10MB warning threshold.
        if(match.find()) {
            size = Integer.parseInt(match.group(1));
            byteVal = match.group(2);
        } else {
            logErrorInvalidVal();
            size = 10;
            byteVal = "MB";
        }
        // check for warning message value
        if(byteVal.equals("GB")) {
            // In gigabytes only 1 is accepted; e.g. "2GB" is replaced by 10MB, while "1GB" is
            // kept.
            if(size > 1) {
                QueryConversionUtility.printConsoleMessage("MaxFileSizeWarning size is out of range. Hence setting the default file size as 10MB.");
                size = 10;
                byteVal = "MB";
            }
            
        } else if(!byteVal.equals("B") && !byteVal.equals("KB") && !byteVal.equals("MB")) {
            logErrorOutOfRange();
            size = 10;
            byteVal = "MB";    
        }
        try {
            // The free space is reported in kilobytes for the partition holding targetFolder. An
            // IOException here or while summing is only logged, so the disk check is skipped and
            // no warning list is shown.
            folderFreeSpace = FileSystemUtils.freeSpaceKb(targetFolder);
            // A single pass gives the total size in bytes and also fills filesLst with files above
            // the warning threshold.
            Long fileSize = doGetFilesSize(files, size, byteVal, filesLst);
            getFileSize(folderFreeSpace, fileSize);
            // Warnings are printed only after the space check passes, because getFileSize throws
            // when space is short.
            showWarningfiles(size, byteVal, filesLst);
        } catch (IOException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e)+" Error occurred while calculating free space in disk.");
        }
    }

    /**
     * The target needs four times the combined source size. E.g. 1,048,576 bytes total becomes
     * 4,194,304, then 4096 KB, so fewer than 4096 free KB throws DSC_ERR_004_014.
     */
    private void getFileSize(Long folderFreeSpace, Long fileSize) {
        fileSize *= 4;
        // converting the file size to KB as the free space is given in KB.
        fileSize = fileSize / 1024;
        if(fileSize > folderFreeSpace) {
            throw new MigrationServiceException("[DSC_ERR_004_014] "
                    + MessageLoader.getMessage("DSC_ERR_004_014"));
        } 
    }
    
    /**
     * Shows the same fallback notice on the console and in the log.
     */
    private void logErrorOutOfRange() {
        QueryConversionUtility.printConsoleMessage("MaxFileSizeWarning size is out of range. Hence setting the default file size as 10MB.");
        logger.info("MaxFileSizeWarning size is out of range.{}"," Hence setting the default file size as 10MB.");
    }

    private void logErrorInvalidVal() {
        QueryConversionUtility.printConsoleMessage("Invalid Value Specified for MaxFileSizeWarning configuration. Hence setting the default file size as 10MB.");
        logger.info("Invalid Value Specified for MaxFileSizeWarning configuration. {}"," Hence setting the default file size as 10MB.");
    }
    
    /**
     * This method is used to check the maximum allowed file size for conversion is okay.
     *
     * @param files
     */
    private void checkMaxFileSize(Map<String, String> files) {
        int size = 0;
        String byteVal = null;
        List<String> fileMaxSizeExceedList = new ArrayList<>(10);
        // Works like the warning threshold in freeDiskSpaceChk, except that the default here is
        // 20MB and files over the limit are dropped instead of flagged.
        String maxSize = QueryConversionUtility.toUpper(ApplicationPropertyLoader.getStringProperty("MaxFileSize")).trim();
        Matcher match = MEMORY_SIZE.matcher(maxSize);
        if(match.find()) {
            size = Integer.parseInt(match.group(1));
            byteVal = match.group(2);
        } else {
            QueryConversionUtility.printConsoleMessage("Invalid Value Specified for MaxFileSize configuration. Hence setting the default max file size as 20MB.");
            logger.info("Invalid Value Specified for MaxFileSize configuration. {}"," Hence setting the default max file size as 20MB.");
            size = 20;
            byteVal = "MB";
        }
        // check for max file size value
        if(byteVal.equals("GB")) {
            // More than 1GB is out of range and falls back to 20MB.
            if(size > 1) {
                QueryConversionUtility.printConsoleMessage("MaxFileSize size is out of range. Hence setting the default max file size as 20MB.");
                size = 20;
                byteVal = "MB";
            }
            
        } else if(!byteVal.equals("B") && !byteVal.equals("KB") && !byteVal.equals("MB")) {
            QueryConversionUtility.printConsoleMessage("MaxFileSize size is out of range. Hence setting the default max file size as 20MB.");
            logger.info("MaxFileSize size is out of range.{}"," Hence setting the default max file size as 20MB.");
            size = 20;
            byteVal = "MB";
        }
        // The list must be filled before it is shown; the removals it makes also shape the later
        // disk space estimate in freeDiskSpaceChk.
        getMaxFileSizeExceedList(files, size, byteVal, fileMaxSizeExceedList);
        showMaxSizeExceedfiles(size, byteVal, fileMaxSizeExceedList);
    }

    /**
     * Prints nothing when no file went over the limit.
     */
    private void showMaxSizeExceedfiles(int size, String byteVal, List<String> filesLst) {
        if(!filesLst.isEmpty()) {
            QueryConversionUtility.printConsoleMessage("\n--------------------------------------------------------------------------");
            QueryConversionUtility.printConsoleMessage("[INFO]: DSC of the following files exceeds the max file size:"+size+byteVal+", these files will not be migrated");
            logger.info("DSC of the following files exceeds the max file size: {} {} , these files will not be migrated",size,byteVal);
            for (String fStr : filesLst) {
                QueryConversionUtility.printConsoleMessage(fStr);
                logger.info(fStr);
            }
            QueryConversionUtility.printConsoleMessage("--------------------------------------------------------------------------\n");
        } 
    }

    /**
     * Removes entries through the iterator so the map can change during the loop without a
     * ConcurrentModificationException; the caller's map is modified. Sizes are truncated to whole
     * units before the comparison: with a 20MB limit, a 20.9MB file counts as 20 and is kept,
     * while a 21MB file counts as 21 and is removed.
     */
    private void getMaxFileSizeExceedList(Map<String, String> files, int size, String byteVal, List<String> filesLst) {
        Long fsize = null;
        Long byteSize = null;
        Iterator<Map.Entry<String, String>> it = files.entrySet().iterator();
        while (it.hasNext()) {
        	
            Map.Entry<String, String> file = it.next();
            // Each map value is taken as a file path; the keys are not used here.
            fsize = FileUtils.sizeOf(new File(file.getValue()));
            byteSize = doGetFileSize(fsize, byteVal);
            if (byteSize > size) {
                filesLst.add(file.getValue());
                it.remove();
            }
        }
    }
    
    /**
     * Returns the raw byte total of every file while collecting the ones whose truncated size in
     * byteVal units is above size. E.g. a threshold of 10MB lists an 11MB file but not a 10.5MB
     * one.
     */
    private Long doGetFilesSize(Map<String, String> files, int size, String byteVal, List<String> filesLst) {
        Long fsize = null;
        Long byteSize = null;
        Long fileSize = 0L;
        for(Map.Entry<String, String> file: files.entrySet()) {
            fsize = FileUtils.sizeOf(new File(file.getValue()));
            byteSize = doGetFileSize(fsize, byteVal);
            if (byteSize > size) {
                filesLst.add(file.getValue());
            }
            // Adds raw bytes rather than the converted value, so the total stays precise for the
            // later KB conversion.
            fileSize += fsize;
        }
        return fileSize;
    }

    /**
     * Prints nothing when no file passed the warning threshold.
     */
    private void showWarningfiles(int size, String byteVal, List<String> filesLst) {
        if(!filesLst.isEmpty()) {
            QueryConversionUtility.printConsoleMessage("\n--------------------------------------------------------------------------");
            QueryConversionUtility.printConsoleMessage("[WARNING]: DSC of the following files(>"+size+byteVal+") will take more time:");
            logger.info("[WARNING]: DSC of the following files(> {} {} ) will take more time:",size,byteVal);
            for (String fStr : filesLst) {
                QueryConversionUtility.printConsoleMessage(fStr);
                logger.info(fStr);                
            }
            QueryConversionUtility.printConsoleMessage("--------------------------------------------------------------------------\n");
        } 
    }

    /**
     * Converts bytes to the given unit by repeated integer division, which truncates; e.g.
     * 5,000,000 bytes in "MB" gives 4882, then 4. "B" and any other unit fall to the default
     * branch and return the byte count unchanged.
     */
    private Long doGetFileSize(Long fsize, String byteVal) {
        Long byteSize = 0L;
        switch(byteVal) {
            case "KB":
                byteSize = fsize / 1024;
                break;
            case "MB":
                byteSize = fsize / 1024;
                byteSize = byteSize / 1024;
                break;
            case "GB":
                byteSize = fsize / 1024;
                byteSize = byteSize / 1024;
                byteSize = byteSize / 1024;
                break;
            default:
                byteSize = fsize;
                break;    
        }
        return byteSize;
    }

    /**
     * This method is used to check free disk space for only one file.
     *
     * @param file
     * @param tarFolder
     * @throws MigrationServiceException
     */
    public void freeDiskSpaceChkFile(String file, String tarFolder) throws MigrationServiceException {
        // Applies the same four-times rule as getFileSize to a single file. A missing file throws
        // DSC_ERR_004_044, and that exception passes through the IOException handler. An
        // IOException from measuring the free space becomes DSC_ERR_004_043.
        Long fileSize = 0L;
        Long folderFreeSpace = null;
        try {
            File fileObj = new File(file);
            if (!fileObj.exists()) {
                throw new MigrationServiceException("[DSC_ERR_004_044] "
                        + MessageLoader.getMessage("DSC_ERR_004_044"));
            }
            fileSize = fileSize + FileUtils.sizeOf(fileObj);
            folderFreeSpace = FileSystemUtils.freeSpaceKb(tarFolder);
            fileSize *= 4;
            // converting the file size to KB as the free space is given in KB.
            fileSize = fileSize / 1024;
            if (fileSize > folderFreeSpace) {
                // The shortage is logged at info level as well as being thrown.
                if (logger.isInfoEnabled()) {
                    logger.info("[DSC_ERR_004_014] "
                            + MessageLoader.getMessage("DSC_ERR_004_014"));
                }
                throw new MigrationServiceException("[DSC_ERR_004_014] "
                        + MessageLoader.getMessage("DSC_ERR_004_014"));
            }
        } catch (final IOException ex) {
            throw new MigrationServiceException("[DSC_ERR_004_043] "
                    + MessageLoader.getMessage("DSC_ERR_004_043"));
        }
    }

    /**
     * This method is used to validate the migration parameter.
     *
     * @param migType
     * @throws MigrationServiceException
     */
    private void doValidateMigType(final String migType) throws MigrationServiceException {
        // Only "bulk" and "blogic" are accepted, in any letter case.
        if (!migType.equalsIgnoreCase("bulk") && !migType.equalsIgnoreCase("blogic")) {
            logger.error(MessageLoader.getMessage("migrationTypeError") +' '+MessageLoader.getMessage("migrationAppError"));
            throw new MigrationServiceException(MessageLoader.getMessage("migrationTypeError"));
        }
    }

    /**
     * This method is used to throw exception if any other Database is used instead of mentioned
     * @param sourceDb
     * @throws MigrationServiceException
     */
    private void checkSupportDB(final String sourceDb) throws MigrationServiceException {
        // Exactly four source databases are accepted, compared without regard to case.
        if (!sourceDb.equalsIgnoreCase("teradata") && !sourceDb.equalsIgnoreCase("oracle")
                && !sourceDb.equalsIgnoreCase("netezza") && !sourceDb.equalsIgnoreCase("db2")) {
            throw new MigrationServiceException("Currently we are not supporting this Database : " + sourceDb);
        }
    }

    /**
     * This method is used to validate the source directory path.
     *
     * @param srcDir
     * @throws MigrationServiceException
     */
    private void doValidateSrcDir(final String srcDir) throws MigrationServiceException {
        // A path that cannot be normalized gets the same error as a path that is not a directory.
        String srcDirectory = FilenameUtils.normalize(srcDir);
        if(srcDirectory != null) {
            File file = new File(srcDirectory);
            if (!file.isDirectory()) {
                logger.error(MessageLoader.getMessage("migSrcDirError") +' '+MessageLoader.getMessage("migrationAppError"));
                throw new MigrationServiceException(MessageLoader.getMessage("migSrcDirError"));
            }
        } else {
            logger.error(MessageLoader.getMessage("migSrcDirError") +' '+MessageLoader.getMessage("migrationAppError"));
            throw new MigrationServiceException(MessageLoader.getMessage("migSrcDirError"));
        }
    }

    /**
     * This method is used to validate the target directory path.
     * @param targetDir
     * @throws MigrationServiceException
     * @throws FileException 
     */
    private void doValidateTarDir(final String targetDir) throws MigrationServiceException, FileException {
        String targetDirectory = FilenameUtils.normalize(targetDir);
        if(targetDirectory == null) {
            logger.error(MessageLoader.getMessage("migTargetDirWriteError") +' '+MessageLoader.getMessage("migrationAppError"));
            throw new MigrationServiceException(MessageLoader.getMessage("migTargetDirWriteError"));
        }
        File file = new File(targetDirectory);
        // There are three cases. An existing folder that cannot be written to is rejected. An
        // existing writable folder with contents has the target_files policy applied. Any other
        // path, including a missing one or one that names a regular file, goes to the
        // folder-creation attempt.
        if (file.isDirectory() && !file.canWrite()) {
            logger.error(MessageLoader.getMessage("migTargetDirWriteError") +' '+MessageLoader.getMessage("migrationAppError"));
            throw new MigrationServiceException(MessageLoader.getMessage("migTargetDirWriteError"));
        } else if(file.isDirectory()) {
            File[] filesInTarget = file.listFiles();
            if(filesInTarget != null && filesInTarget.length != 0) {
                // The policy is lower-cased, so "Delete" and "delete" behave the same.
                String operation = QueryConversionUtility.toLower(ApplicationPropertyLoader.getStringProperty("target_files"));
                doCheckTargetFile(filesInTarget,operation);
            }
        } else {
            doCheckTargetParentDir(file);
        }
    }

    /**
     * If the canonical path cannot be resolved, the error is logged and isFolCreated stays false,
     * so the method still ends by throwing the parent-directory error.
     */
    private void doCheckTargetParentDir(File file) throws MigrationServiceException, FileException {
        SetFilePermission filePer = new SetFilePermission();
        boolean isFolCreated = false;
        try {
            // The Windows helper is chosen when containsCheck finds "win" in the os.name property;
            // every other system uses the Linux helper.
            if(QueryConversionUtility.containsCheck(System.getProperty("os.name"), "win")) {
                isFolCreated = filePer.createFolderWithPermissionInWin(file.getCanonicalPath(), false);
            } else {
                isFolCreated = filePer.createFolderWithPermissionInLinux(file.getCanonicalPath(), false);
            }
        } catch (IOException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e)+" Error occurred while getting path of the file:"+ file.toString());
        }
        if(isFolCreated) {
            logger.debug("Folder has been created:{}", file.toString());
        } else {
            logger.error(MessageLoader.getMessage("migParentDirOfTarget") +' '+MessageLoader.getMessage("migrationAppError"));
            QueryConversionUtility.printConsoleMessage("Could not create parent directory of the target directory path doesn't exist in the system hence not able to create target directory here." + IGaussDBConstants.NEW_LINE + "Therefore the application can not process further..");
            throw new MigrationServiceException(MessageLoader.getMessage("migParentDirOfTarget"));
        }
        
    }

    /**
     * This method is used to check target directory already present file
     */
    public void doCheckTargetFile(File[] filesInTarget, String operation) throws MigrationServiceException {
        // "delete" removes everything in the folder, "cancel" stops the migration with
        // DSC_ERR_004_015 and the user name, and any other value leaves the files in place and
        // logs that they will be overwritten.
        switch (operation) {
        case "delete":
            for (File filename : filesInTarget) {
                deleteFile(filename);
            }
            logger.info(MessageLoader.getMessage("migTargetDirFilesDelete"), System.getProperty("user.name"));
            break;
        case "cancel":
            logger.error(MessageLoader.getMessage("migTargetDirFilesCancel") + System.getProperty("user.name"));
            throw new MigrationServiceException("[DSC_ERR_004_015] "
                    + MessageLoader.getMessage("DSC_ERR_004_015") + ' ' + System.getProperty("user.name"));
        default:
            logger.info(MessageLoader.getMessage("migTargetDirFilesOvewrite"), System.getProperty("user.name"));
            break;
        }
    }

    /**
     * Empties a directory through targetDirFileDelete before deleting the directory itself,
     * because File.delete fails on a directory that still has entries. A failed delete is silent,
     * since only successes are logged.
     */
    private void deleteFile(File filename) {
        if(filename.isDirectory()) {
            File[] filesInTarget = filename.listFiles();
            if(filesInTarget != null && filesInTarget.length > 0) {
                targetDirFileDelete(filesInTarget);
            }
            if(filename.delete()) {
                logger.info("File directory has been deleted:{}",filename.toString());
            }
        } else {
            if(filename.delete()) {
                logger.info("File has been deleted:{}",filename.toString());
            }
        }
    }

    /**
     * Calls back into deleteFile for subdirectories, so the two methods together walk the tree
     * depth-first.
     */
    private void targetDirFileDelete(File[] filesInTarget) {
        for(File file:filesInTarget) {
            if(file.isDirectory()) {
                deleteFile(file);
            }
            if(file.delete()) {
                logger.info("File has been deleted:{}",file.toString());
            }
        }
    }
}
