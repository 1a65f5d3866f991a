/*
 * Collects the files to be processed from an input tree and mirrors that tree's folders under an
 * output folder, using the `Files.walkFileTree` callbacks. The constructor first deletes any
 * existing output folder and recreates it. During the walk, `preVisitDirectory` creates each
 * matching subfolder before the files inside it are visited. `visitFile` records every regular
 * file whose extension is configured, mapping it to its mirrored output path. Callers read that
 * map through `getFilesMap` once the walk has finished.
 */
package com.huawei.db.migration.splitter;

import com.huawei.db.migration.util.ApplicationPropertyLoader;
import com.huawei.db.migration.util.SetFilePermission;

import java.io.File;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirWalker extends SimpleFileVisitor<Path> {

    /*Logger to be used for writing all log messages*/
    private static final Logger logger = LogManager.getLogger(DirWalker.class);

    /**
     * Root of the walked tree; every visited path is made relative to it.
     */
    private final Path inDirPath;
    private final Path outDirPath;

    /**
     * Absolute input file to absolute mirrored output file, filled during the walk and read
     * afterwards.
     */
    private Map<Path, Path> filesMap;
    private SetFilePermission filePer = new SetFilePermission();
    private boolean isFolCreated=false;
    /**
     * Read once per walker and tested for "win" to choose between the two folder-creation helpers.
     */
    private String osName = System.getProperty("os.name");

    DirWalker(final Path inputFolder, final Path outputFolder) {

        this.inDirPath = inputFolder;

        this.outDirPath = outputFolder;

        try {

            // Wipes the output folder left by an earlier run, so no stale files stay beside the
            // new ones.
            if(Files.isDirectory(outDirPath)) {deleteDirectoryRecursively(outDirPath.toFile());}

            if (osName != null && osName.toLowerCase(Locale.ROOT).contains("win")) {
                isFolCreated = filePer.createFolderWithPermissionInWin(outDirPath.toString(), false);
            }
            else{
                isFolCreated = filePer.createFolderWithPermissionInLinux(outDirPath.toString(), false);
            }

            if (isFolCreated) {
                logger.debug("Target Folder has been created: {}", outDirPath.toString());
            }

            // The map is assigned only after the folder steps, so a `SecurityException` above
            // leaves it unassigned.
            filesMap = new HashMap<>();
        } catch (SecurityException e) {
            logger.error("SecurityException in create directory " + outDirPath + " . ");
        }

    }

    /**
     * Deletes depth first, because `File.delete` fails on a directory that still has entries; for
     * a plain file `listFiles` returns null and only the delete runs.
     */
    private void deleteDirectoryRecursively(final File inputDir){
        try{
            final File[] allContents = inputDir.listFiles();
            if (allContents != null) {
                for (File file : allContents) {
                    deleteDirectoryRecursively(file);
                }
            }
            // A failed delete is logged, not thrown, so the walker still goes on to recreate the
            // folder.
            if(!(inputDir.delete()))
            {
                logger.error("Error while deleting " + inputDir.toString());
            }
        } catch (SecurityException e) {
            logger.error("Security Error in deleting directory " + inputDir.toString() + " recursively ");
        }
    }

    /**
     * Creates the files map for the parent thread and recursively
     * iterates the files in the folder
     */

    @Override
    public FileVisitResult visitFile(final Path infile,
                                     final BasicFileAttributes attr) {

        // Example: with `inDirPath` `/in`, `outDirPath` `/out/work` and file `/in/a/b.sql`, the
        // relative path is `a/b.sql` and the entry maps to `/out/work/a/b.sql`.
        if (attr.isRegularFile() && isValidFile(infile.toString())) {
            final Path relativePath = inDirPath.relativize(infile);

            final Path outfilePath = Paths.get(outDirPath.toString(),
                    relativePath.toString()).normalize();
            filesMap.put(infile.toAbsolutePath(), outfilePath.toAbsolutePath());
        }

        return FileVisitResult.CONTINUE;
    }

    /**
     * Runs before the files of each folder are visited, so their output folder exists by the time
     * a task writes into it.
     */
    @Override
    public FileVisitResult preVisitDirectory(final Path dir,
                                             final BasicFileAttributes attrs) {

        final Path relativePath = inDirPath.relativize(dir);
        boolean isFolcreated=false;

        // The root folder relativizes to an empty path and is skipped, since the constructor
        // already created it.
        if (!relativePath.toString().isEmpty()) {
            final String outdirPath = outDirPath.toString() + File.separator + relativePath.toString();
            if (osName != null && osName.toLowerCase(Locale.ROOT).contains("win")) {
                isFolcreated=filePer.createFolderWithPermissionInWin(outdirPath,false);
            }
            else{
                isFolcreated=filePer.createFolderWithPermissionInLinux(outdirPath,false);
            }

            if (isFolcreated) {
                logger.debug("Target Folder has been created:{}", outdirPath);
            }

        }
        return FileVisitResult.CONTINUE;

    }


    /**
     * Reads `fileExtension` on every call, strips dots and splits on commas: ".sql, .txt" gives
     * ["sql","txt"]. Characters outside the pattern, or a blank value, fall back to ["sql"].
     */
    private String[] getValidFileExtension() {

        String ext = ApplicationPropertyLoader.getStringProperty("fileExtension");
        ext = ext.replace(".", "");
        if (ext.matches("[a-zA-Z0-9-_,\\s]+")) {
            if (!(ext.trim().isEmpty())) {
                return ext.split("\\s*,\\s*");
            }
        } else {
            logger.error("Invalid file extensions configured, set the default extension to sql");
        }
        return new String[]{"sql"};
    }


    /**
     * Matches the suffix "." plus each extension, ignoring case: "A.SQL" matches "sql", but a file
     * named "sql" with no dot does not.
     */
    private boolean isValidFile(String filename) {
        String[] validExt = getValidFileExtension();
        for (String ext : validExt) {
            if (filename.toLowerCase(Locale.ROOT).endsWith("." + ext.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    public Map<Path, Path> getFilesMap() {
        return filesMap;
    }


}
