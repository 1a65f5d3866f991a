/*
 * Helpers for query conversion and migration runs: picking a migration type by regex patterns,
 * locating and cutting out parenthesised spans of query text by counting nesting depth, deleting
 * file trees, merging result folders, and handling interrupts. All methods are static and share
 * only the logger. The two index helpers both work on character positions within one query string,
 * and each returns an empty or zero result when no balanced parenthesis is found.
 */
package com.huawei.db.migration.util;

import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.database.bo.IBulkSplitPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.filemerger.FileMergerExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueryUtilityExt {

    private static final Logger logger = LogManager.getLogger(QueryUtilityExt.class);

    /**
     * Returns the name of the first bulk split pattern whose finder pattern matches the query and whose exclude
     * pattern validation passes; otherwise the given migration type.
     */
    public static String findMigrationType(List<IBulkSplitPatternsBO> bulkSplitPatterns, String migrationType,
        String query) {

        // Starts as the given type, so that type is returned when the list is empty or no entry
        // qualifies; the break below makes list order decide which matching entry wins.
        String migType = migrationType;
        for (IBulkSplitPatternsBO typeBO : bulkSplitPatterns) {
            boolean isExcludePatternValidation = (
                QueryConversionUtility.excludePatternValidation(typeBO.getExcludePattern(), query));

            if (!isExcludePatternValidation) {
                continue;
            }

            // Compiled anew for each entry on each call; find matches anywhere in the query, in
            // any letter case, not the whole string.
            Pattern pattern = Pattern.compile(typeBO.getFinderPattern(), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(query);

            if (matcher.find()) {
                migType = typeBO.getName();
                break;
            }
        }

        return migType;
    }

    /**
     * Scans backwards from the given index to the unmatched opening parenthesis. The list holds the index just
     * after that parenthesis and the last position of the function name before it.
     */
    public static List<Integer> findIndex(int index, String outputQuery, String functionName) {
        // Starts at one because the scan begins inside an open group. For "nvl(a,(b))" with index
        // 5 and functionName "nvl", the scan passes ',' and 'a', reaches '(' at 3, and the depth
        // hits zero, giving ind 4; "nvl(" then yields position 0, so the list is [4, 0].
        int count = 1;
        // Stays 0 when no unmatched '(' is found, so only one element is added, the search result
        // on an empty prefix.
        int ind = 0;
        List<Integer> list = new ArrayList<Integer>(10);
        for (int i = index; i >= 0; i--) {
            char checkChar = outputQuery.charAt(i);

            if (checkChar == ' ') {
                continue;
            }

            if (checkChar == ')') {
                ++count;
            } else if (checkChar == '(') {
                --count;
            }

            if (count == 0) {
                ind = i + 1;
                list.add(Integer.valueOf(ind));
                break;
            }
        }

        String subString = outputQuery.substring(0, ind);
        // The search runs on the prefix as returned by QueryConversionUtility.toLower, so
        // functionName must be in the case that method produces.
        list.add(Integer.valueOf(QueryConversionUtility.toLower(subString).lastIndexOf(functionName)));
        return list;
    }

    /**
     * Returns the text from the start index up to and including the parenthesis that closes the first opening
     * one, or an empty string if none is balanced.
     */
    public static String doGetStringFromGivenIndex(int strtIndex, String input) {
        String inputString = input;
        String neededString = "";
        String usedString = null;
        // Depth counter; searchFlag keeps the depth of zero at the start from ending the loop
        // before any '(' is seen. For "f(a(b))c" from 0, depth goes 1, 2, 1, 0 at index 6, giving
        // "f(a(b))".
        int even = 0;
        boolean searchFlag = false;

        for (int iIndex = strtIndex; iIndex < inputString.length(); iIndex++) {

            char ch = inputString.charAt(iIndex);

            if (ch == '(') {
                even++;
                searchFlag = true;
            } else if (ch == ')') {
                even--;
            }

            if (even == 0 && searchFlag) {
                neededString = inputString.substring(strtIndex, iIndex + 1);
                break;
            }
        }

        usedString = neededString;

        return usedString;
    }

    public static String[] doGetStringFromGivenIndexAndGetEndIndex(int strtIndex, String input) {
        // Second element holds the index of the closing parenthesis of the extracted string
        String strArr[] = new String[2];
        String inputString = input;
        String neededString = "";
        String usedString = null;
        int even = 0;
        // Remains 0 with an empty string when no balanced span is found, so callers get "0" in the
        // second element.
        int endIndex = 0;
        boolean searchFlag = false;

        for (int iIndex = strtIndex; iIndex < inputString.length(); iIndex++) {

            char ch = inputString.charAt(iIndex);

            if (ch == '(') {
                even++;
                searchFlag = true;
            } else if (ch == ')') {
                even--;
            }

            if (even == 0 && searchFlag) {
                neededString = inputString.substring(strtIndex, iIndex + 1);
                endIndex = iIndex;
                break;
            }
        }

        usedString = neededString;
        strArr[0] = usedString;
        strArr[1] = String.valueOf(endIndex);

        return strArr;
    }

    public static void deleteFile(File filename) {
        boolean flag = false;

        if (filename.isDirectory()) {
            File[] filesInTarget = filename.listFiles();
            // listFiles gives null on an I/O error; in that case, or for an empty directory, only
            // the directory itself is deleted.
            if (filesInTarget != null && filesInTarget.length > 0) {
                for (File file : filesInTarget) {
                    // A subdirectory is deleted by the recursive call, contents first, because
                    // File.delete fails on a directory that is not empty.
                    if (file.isDirectory()) {
                        deleteFile(file);
                        continue;
                    }
                    flag = file.delete();

                    if (!flag) {
                        logger.error("File " + file.getName() + "does not exist.");
                    }
                }
            }

            // Runs after the loop so the directory is empty by the time it is deleted.
            flag = filename.delete();

            if (!flag) {
                logger.error("File " + filename.getName() + "does not exist.");
            }
        } else {
            flag = filename.delete();

            if (!flag) {
                logger.error("File " + filename.getName() + "does not exist.");
            }
        }
    }

    public static void mergeFiles(String sourceFolderLoc, String tarFolderLoc) {
        // The formattedSource folder is merged only when that property is set; the output folder
        // is merged in every case.
        if (ApplicationPropertyLoader.getBooleanProperty("formattedSourceRequired")) {
            FileMergerExecutor.mergeFiles(tarFolderLoc, sourceFolderLoc, "formattedSource");
        }
        FileMergerExecutor.mergeFiles(tarFolderLoc, sourceFolderLoc, "output");
    }

    public static void handleInterruptedException(String fileName, RuntimeException ex) throws InterruptedException {
        // Only a MigrationServiceException flagged as interrupted is turned into an
        // InterruptedException carrying its message; any other runtime exception makes this method
        // return without action, leaving it to the caller.
        if (ex instanceof MigrationServiceException) {
            MigrationServiceException mse = ((MigrationServiceException) ex);
            if (mse.isInterrupted()) {
                logger.error("[DSC_ERR_004_039] " + MessageLoader.getMessage("DSC_ERR_004_039") + " " + fileName);
                throw new InterruptedException(ex.getMessage());
            }
        }
    }

    public static void handleInterruptedException(InterruptedException objExp) {
        // The processor is interrupted and the timeout is set before anything is logged.
        MigrationProcessor.interrupt();
        ProgressUtil.setAppTimeout();
        logger.error(objExp.getMessage());
        logger.error("[DSC_ERR_004_009] " + MessageLoader.getMessage("DSC_ERR_004_009"));
    }
}
