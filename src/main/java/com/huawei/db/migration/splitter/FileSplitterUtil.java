/*
 * Holds process-wide bookkeeping of how many pieces each input file was split into, and builds the
 * path for each piece. Splitting tasks on several threads record into one shared concurrent map,
 * and `FileSplitterGenerator` clears it at the start of each run.
 */
package com.huawei.db.migration.splitter;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileSplitterUtil {
    /**
     * Key is the input file path, value the latest piece number; `put` overwrites, so the last
     * number recorded per file wins.
     */
    private static final Map<String, Integer> SPLIT_FILEMAP = new ConcurrentHashMap<>(10);

    public static Map<String, Integer> getSplitFileMap() {
        return SPLIT_FILEMAP;
    }

    public static void addToSplitFileMap(String filePath, Integer cnt) {
        SPLIT_FILEMAP.put(filePath, cnt);
    }

    /**
     * Example: `outPath` `/out/work/a/b.sql` with `fileCnt` 3 gives `/out/work/a/b_sp_3.sql`. The
     * file name must contain a dot and the path a separator, because both are located with
     * `lastIndexOf`.
     */
    public static Path doGetSplittedPathName(String inputFilePath, Path outPath, int fileCnt) {
        // Add the input file and splitting file count to the Splitting file map
        addToSplitFileMap(inputFilePath, fileCnt);

        File file = outPath.toFile();
        String name = file.getName();
        String filePath = name.substring(0, name.lastIndexOf("."));
        String extn = name.substring(name.lastIndexOf("."));
        String splitName =
                filePath + "_sp_" + fileCnt + extn;
        String path = file.getPath().substring(0, file.getPath().lastIndexOf(File.separator));
        String finalPath = path + File.separator + splitName;
        return Paths.get(finalPath).normalize();
    }
}
