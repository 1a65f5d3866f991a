/*
 * Gathers script files from a source folder tree by configured extension, splits each file's text
 * into SQL statements, and writes converted statements into an output tree that mirrors the source
 * layout. On the read path, readInputFile pulls lines one at a time through addAtToQry, buffers
 * them in a shared StringBuffer via readInputFileComment, and cuts a statement whenever the
 * block-comment state and delimiter checks allow. It then rewrites activity-count markers and
 * separates comments with CommentsHandler, which fills commentMap and promptMap. writeOutputFile
 * later reads those maps, so the write for a file relies on the maps left by the latest read on
 * the same instance. File encodings come from configuration or from an external detection command,
 * and the formatted-source folder is written only after an ownership and permission check on the
 * target directory.
 */
package com.huawei.db.migration.common.handlers;

import com.huawei.db.migration.exception.FileException;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.sqlformatter.GaussSQLQueryFormatter;
import com.huawei.db.migration.util.ApplicationProperty;
import com.huawei.db.migration.util.ApplicationPropertyLoader;
import com.huawei.db.migration.util.CommandInjectionChecker;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.PropertyConstants;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.SetFilePermission;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles the operation of reading and writing input and output SQL Files.
 */
public class FileHandler {

    private static final Logger logger = LogManager.getLogger(FileHandler.class);
    /**
     * Named loggers that record one line per file read and one per output file written, separate
     * from the class logger used for errors.
     */
    private static final Logger READLOGGER = LogManager.getLogger("readlogger");
    private static final Logger WRITELOGGER = LogManager.getLogger("writelogger");
    /**
     * Milliseconds getEncodingFormat waits for the detection process once its output has been
     * drained.
     */
    private static final long PROC_WAIT_TIME_OUT = 2000L;

    /**
     * Instance Variables Declaration.
     */
    private static final int SIMLINK_DEPTH = 5;
    /**
     * Number for the next "File<n>" key in processSQLFiles. It is never reset, so keys keep
     * counting across calls on the same instance.
     */
    private int fileNo = 1;
    /**
     * Comments of each statement keyed by number, replaced on every read by doGetSqlLstWOCmnts and
     * looked up while writing output.
     */
    private Map<Integer, List<String>> commentMap = null;
    /**
     * Distinct extensions, dot included, of files that were skipped, for example ".ctl".
     */
    private Set<String> unsupportExt = new HashSet<>();
    /**
     * Text to replace and its replacement, taken from CommentsHandler; stays null or keeps its old
     * value when commentSeparatorFlag is off.
     */
    private Map<String, String> promptMap = null;
    private boolean commentFlag = false;
    //stores count of unsupported files 
    private int unsupportedFileCount = 0;
    /**
     * Regex that a finished buffer must match in full, chosen per task in readInputFile.
     */
    private String separatorPattern;
    /**
     * Trailing text after the last cut statement, handed to CommentsHandler as the final comment.
     */
    private String lastComment;
    /**
     * Either "query" or "blogic"; it also prefixes the name of the delimiter property.
     */
    private String migrateTask;
    /**
     * When true, the formatted-source copy is not written during a read.
     */
    private boolean postProcessCheck;

    // Act count processing variables
    private boolean isInActivityCountBlock = false;
    /**
     * Activity-count variable names in the order they appear. Names not polled by
     * replaceActivityCount stay queued for the next file read by this instance.
     */
    private Queue<String> actCountParams = new LinkedList<>();

    // MultiInfile processing variables
    private boolean isInMIDotBlock = false;

    /**
     * processSQLFiles method fetches all the sql files from the given source
     * folder.
     */
    public Map<String, String> processSQLFiles(String srcFolder, Map<String, String> filesMap) {
        // Loaded again on every call, including each recursive call for a subfolder.
        String[] validExt = getValidFileExtension();
        // The caller's map is filled in place and returned, so subfolder recursion adds to the
        // same map.
        Map<String, String> fileMap = filesMap;
        // normalize returns null for paths whose ".." climbs above the root; nothing is added in
        // that case.
        String src = FilenameUtils.normalize(srcFolder);
        if (src != null) {
            File folder = new File(src);
            // listFiles gives null when the path is not a directory or cannot be read, and that
            // case is skipped.
            File[] files = folder.listFiles();

            if (files != null && files.length != 0) {
                for (File file : files) {
                    updateMapWithFile(fileMap, file, validExt);
                }
            }
        }
        return fileMap;
    }

    /**
     * Method to extract file extensions from a comma separated string.
     * @return String[]
     */
    public String[] getValidFileExtension() {
        // Reads a comma-separated list from fileExtension, for example ".sql, .bteq".
        String ext = ApplicationPropertyLoader.getStringProperty("fileExtension");
        // Dots are dropped so ".sql, .bteq" becomes "sql, bteq".
        ext = ext.replace(".", "");
        // An empty value fails the '+' match and falls back with an error log. A whitespace-only
        // value passes the match but is caught by the trim check and also falls back to sql.
        if (ext.matches("[a-zA-Z0-9-_,\\s]+")) {
            if (!ext.trim().isEmpty()) {
                // Splitting eats spaces around each comma and drops trailing empty entries, so
                // "sql , bteq," gives ["sql", "bteq"].
                return ext.split("\\s*,\\s*");
            }
        } else {
            logger.error("Invalid configurable file extensions, default to SQL");
        }
        return new String[] {"sql"};
    }

    /**
     * Method to validate input files based on configured extensions.
     * @return boolean
     */
    private boolean isValidFile(String filename, String[] validExt) {
        // A match needs a dot before the extension, so "a.sql" is accepted for "sql" but "asql" is
        // not. Callers lower-case the name first.
        for (String ext : validExt) {
            if (filename.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts one directory entry three ways: folders recurse through processSQLFiles, accepted
     * files are stored under "File<n>" with their canonical path, and anything else is counted as
     * unsupported.
     */
    public void updateMapWithFile(Map<String, String> fileMap, File file, String[] validExt) {
        if (file.isDirectory()) {
            processSQLFiles(file.toString(), fileMap);
        } else if (file.isFile() && isValidFile(QueryConversionUtility.toLower(file.getName()), validExt)) {
            try {
                // With fileNo at 3 the key is "File3".
                fileMap.put("File" + fileNo, file.getCanonicalPath());
            } catch (IOException e) {
                logger.error("Error occured while getting path of the file:" + file.toString());
            }
            // Advances even when the canonical path could not be read, which leaves a gap in the
            // numbering.
            fileNo++;
        } else {
            // Every rejected entry is counted, .pl files included, although their extension is not
            // recorded below.
            unsupportedFileCount++;
            String fileExt = "";
            try {
                if (!file.getCanonicalPath().endsWith(".pl")) {
                    String fileName = file.getCanonicalPath();
                    if (logger.isInfoEnabled()) {
                        logger.info(" File is not supported. " + fileName);
                    }
                    fileExt = file.getName();
                    // The extension is taken from the last dot with the dot kept, so "load.ctl"
                    // gives ".ctl". A name without a dot is counted but adds nothing to the set.
                    int ext = fileExt.lastIndexOf(".");
                    if (ext != -1) {
                        fileExt = fileExt.substring(ext, fileExt.length());
                        unsupportExt.add(fileExt);
                    }
                }
            } catch (IOException e) {
                logger.error("Error occured while getting unsupported Extension file path of the file:"
                        + file.toString());
            }
        }
    }

    /**
     * ReadInput method reads Teradata SQL input scripts and writes it in input
     * array list.
     */
    public List<String> readInputFile(String fileName, String targetFolder, String srcFolder,
            String migrationTask, boolean postProcessor) {
        List<String> sqlList = null;
        // Default cut test: any text, then ';', optional whitespace and an optional '/'. It is
        // checked with matches(), so the whole buffer must fit.
        separatorPattern = ".*?(;)\\s*\\/?";
        migrateTask = "query";
        if (migrationTask.equalsIgnoreCase("blogic")) {
            migrateTask = "blogic";
            // For blogic, the buffer must contain END, an optional label and ';', then any number
            // of #s#<digits>#e# tokens, then a closing '/'.
            separatorPattern = "(?i).*end\\s*(\\w+\\s*)?;\\s*(?:#s#\\d+#e#\\s*)*?\\/";
        }
        sqlList = new ArrayList<>(10);

        // One more than the number of statements cut so far. It stays 1 when nothing was cut,
        // which qryWithComments checks.
        int iIndex = 1;
        long fileInitLstModifd = 0;
        try {
            File file = new File(fileName);
            String encodingFormat = getEncodingFormat(file);
            // Timestamp taken before reading; doChkfileModified compares against it while lines
            // are processed.
            fileInitLstModifd = file.lastModified();
            List<String> lines = FileUtils.readLines(file, encodingFormat);
            // Only for the bulk task with a queryDelimiter of "/": a lone "/" line then becomes
            // ";" and ";" is used as the delimiter.
            boolean replaceSlash = "/".equals(
                    ApplicationPropertyLoader.getStringProperty("queryDelimiter"))
                    && migrationTask.equalsIgnoreCase("bulk");
            String delimiter = getDelimiter(migrateTask, replaceSlash);
            StringBuffer sqlQuery = new StringBuffer(128);
            // Reset for each file because the flag is an instance field shared across reads.
            commentFlag = false;
            // Multiplier for the next 100-line checkpoint used by doChkfileModified.
            int jIndex = 1;
            int fileSize = lines.size();
            int line = 0;
            // Enables .RUN FILE expansion in addAtToQry only when the terdataUtilities feature is
            // on and SourceDB matches the value checked here.
            boolean runFileFlag = FeatureLoader.getBooleanProperty("terdataUtilities")
                    && "teradata".equalsIgnoreCase(ApplicationProperty.getStringProperty("SourceDB"));

            // addAtToQry removes the head line on each pass, so the loop ends once the list is
            // empty.
            while (lines.size() > 0) {
                String trimCtLine = addAtToQry(lines, replaceSlash, runFileFlag, file.getPath());
                jIndex = doChkfileModified(fileInitLstModifd, file, jIndex, fileSize, line);
                iIndex = readInputFileComment(trimCtLine, sqlList, sqlQuery, delimiter, iIndex);
                line = takeProgress(line);
            }
            // The queue must be built before markers are replaced, because replaceActivityCount
            // takes its variable names from it in order.
            getActCountQueue(sqlQuery);
            replaceActivityCount(sqlQuery);
            // When no statement was cut, the whole buffer becomes one statement and a fresh buffer
            // is returned.
            sqlQuery = qryWithComments(sqlList, sqlQuery, migrateTask, iIndex);
            // Text left after the last split (a multi-line statement stays buffered, as '.' in
            // separatorPattern stops at line breaks) is passed on with its line breaks if it
            // contains ';', and CommentsHandler splits it line by line. Otherwise it is passed on as
            // the trailing comment.
            lastComment = getLastCmnt(sqlList, sqlQuery);
            // sqlList is replaced by the comment-free list; the raw list is cleared inside the
            // call.
            sqlList = doGetSqlLstWOCmnts(fileName, targetFolder, srcFolder, sqlList, postProcessor);
            updQryAndLog(fileName, migrationTask, sqlList, sqlQuery);
        } catch (RuntimeException e) {
            // Each failure is logged with DSC_ERR_004_044 and the method returns null instead of a
            // list.
            sqlList = runtimeExc(fileName, e);
        } catch (FileNotFoundException e) {
            sqlList = fileNotFoundExc(fileName, e);
        } catch (IOException e) {
            sqlList = ioExc(fileName, e);
        }
        return sqlList;
    }

    // Replace ACTIVITY_COUNT markup words with variables
    private void replaceActivityCount(StringBuffer sqlQuery) {
        // Markers come from getSqlQry. Each marker is replaced by "SELECT ${ROW_COUNT} AS
        // <name>;", taking the next queued name, or ACTIVITYCOUNT1, ACTIVITYCOUNT2 and so on once
        // the queue is empty.
        Pattern actPattern = Pattern.compile("###ACTIVITY_COUNT###(\\w+)###");
        Matcher actMatcher = actPattern.matcher(sqlQuery.toString());
        int startIdx = -1;
        int endIdx = -1;
        StringBuffer setQuery = new StringBuffer(64);
        int nullVarCnt = 1;
        String varName = null;
        while (actMatcher.find()) {
            actMatcher.group();
            startIdx = actMatcher.start();
            endIdx = actMatcher.end();
            varName = actCountParams.poll();
            if (varName == null) {
                varName = "ACTIVITYCOUNT" + Integer.toString(nullVarCnt);
                ++nullVarCnt;
            }
            setQuery.append("SELECT ${ROW_COUNT} AS " + varName + ";");
            // The replacement happens before group(1) is read. The matcher still refers to the
            // string it was built on, so the group is unaffected.
            sqlQuery.replace(startIdx, endIdx, setQuery.toString());

            String actMarkStr = actMatcher.group(1);
            if (actMarkStr.equals("DELETE")) {
                // For DELETE, a BT is placed before the statement that precedes the new SELECT.
                addTransBlockQuery(sqlQuery, true, startIdx);
            } else if (actMarkStr.equals("INSERT")) {
                // For INSERT, the offset passed is the end of the inserted SELECT text, so the ET
                // lands on the line after it.
                addTransBlockQuery(sqlQuery, false, startIdx + setQuery.length());
            }

            // Cleared so the next marker gets only its own SELECT text.
            setQuery.delete(0, setQuery.length());
            // Rebuilt because the edit moved every later offset. Scanning restarts from the
            // beginning, which is fine because the replaced marker text is gone.
            actMatcher = actPattern.matcher(sqlQuery.toString());
        }
    }

    // Add BT/ET for preceding DELETE/INSERT statements
    private void addTransBlockQuery(StringBuffer sqlQueryBuffer, boolean forwardSearch,
            int position) {
        // In forward mode a BT is added before an earlier statement; otherwise an ET is added
        // after the given offset.
        int startIdx = 0;
        int endIdx = 0;
        String sqlQuery = sqlQueryBuffer.toString();
        if (forwardSearch) {
            // Walks back over semicolons. In "A;B;C;" with position 5, endIdx becomes 5, then 3,
            // and startIdx becomes 1, so prepQuery is "B;".
            endIdx = sqlQuery.lastIndexOf(';', position);
            endIdx = sqlQuery.lastIndexOf(';', endIdx - 1);
            startIdx = sqlQuery.lastIndexOf(';', endIdx - 1);
            String prepQuery = sqlQuery.substring(startIdx + 1, endIdx + 1);
            Pattern transBeginPattern = Pattern.compile("\\s*BT\\s*;\\s*");
            Matcher transBeginMatcher = transBeginPattern.matcher(prepQuery);
            // With no earlier semicolon the BT goes to the very start of the buffer.
            if (endIdx < 0) {
                sqlQueryBuffer.insert(endIdx + 1, "BT; " + IGaussDBConstants.NEW_LINE);
            } else if (!transBeginMatcher.find()) {
                // Inserted one line-break length past the semicolon, unless the statement found is
                // already a BT.
                sqlQueryBuffer.insert(endIdx + 1 + IGaussDBConstants.NEW_LINE.length(), "BT; " + IGaussDBConstants.NEW_LINE);
            }
        } else {
            // The ET check reads only up to the next ';', or to the end when none follows, so an
            // ET further on is not seen.
            startIdx = position + 1;
            endIdx = sqlQuery.indexOf(';', startIdx);
            String suffQuery = (endIdx < 0) ? sqlQuery.substring(startIdx) : sqlQuery.substring(startIdx, endIdx + 1);
            Pattern transEndPattern = Pattern.compile("\\s*ET\\s*;\\s*");
            Matcher transEndMatcher = transEndPattern.matcher(suffQuery);
            if (!transEndMatcher.find()) {
                sqlQueryBuffer.insert(startIdx, "ET; " + IGaussDBConstants.NEW_LINE);
            }
        }
    }

    // Get sequential activity count params queue
    private void getActCountQueue(StringBuffer sqlQuery) {
        // Matches assignments such as "InsertRows = ${ACTIVITYCOUNT1}," and queues ACTIVITYCOUNT1.
        // Because the greedy ".*" cannot cross a line, only the last name on each line is
        // captured.
        Pattern actCountPattern = Pattern.compile("(?i)(?:DeleteRows|InsertRows|UpdateRows)\\s*=\\s*(?:.*)\\s*+\\s*\\$\\{?(ACTIVITYCOUNT\\d+)}?\\s*,?");
        Matcher actCountMatcher = actCountPattern.matcher(sqlQuery.toString());
        while (actCountMatcher.find()) {
            String actCountName = actCountMatcher.group(1);
            actCountParams.offer(actCountName);
        }
        // Replace ACTIVITYCOUNT1 with {ACTIVITYCOUNT1}
        updateVarsWithoutBraces(sqlQuery, "\\$(ACTIVITYCOUNT\\d+)");
    }

    // Replace un-braced variables with braced variables
    private void updateVarsWithoutBraces(StringBuffer query, String varRegex) {
        // Wraps the captured name in braces: "$ACTIVITYCOUNT2" becomes "${ACTIVITYCOUNT2}".
        Pattern varRegexPattern = Pattern.compile(varRegex);
        Matcher varRegexMatcher = varRegexPattern.matcher(query.toString());
        int startIdx = -1;
        int endIdx = -1;
        while (varRegexMatcher.find()) {
            String varName = varRegexMatcher.group(1);
            startIdx = varRegexMatcher.start(1);
            endIdx = varRegexMatcher.end(1);
            query.replace(startIdx, endIdx, "{" + varName + "}");
            // The matcher is rebuilt after each edit. The regex needs '$' right before the name,
            // so wrapped names no longer match and the loop ends.
            varRegexMatcher = varRegexPattern.matcher(query.toString());
        }
    }

    // Fetch file delimiter
    private String getDelimiter(String migrateTask, boolean replaceSlash) {
        // Reads queryDelimiter or blogicDelimiter depending on the task.
        String delimiter = ApplicationPropertyLoader.getStringProperty(migrateTask + "Delimiter");
        if (replaceSlash) {
            delimiter = ";";
        }
        return delimiter;
    }

    /**
     * Adds one to the global query count per statement, except for blogic, then logs the read.
     */
    private void updQryAndLog(String fileName, String migrationTask, List<String> sqlList, StringBuffer sqlQuery) {
        updateQueryCount(migrationTask, sqlList);
        READLOGGER.info("{} is read successfully.", fileName);

        // flush the string buffer
        sqlQuery.setLength(0);
    }

    /**
     * Returns the next line number and prints progress on every hundredth line, for example when
     * 99 becomes 100.
     */
    private int takeProgress(int lineNo) {
        int line = lineNo;
        line++;
        if (line % 100 == 0) {
            // print the progress 
            ProgressUtil.printProgress();
        }
        return line;
    }

    /**
     * Logs with DSC_ERR_004_044 and hands back null for readInputFile to return.
     */
    private List<String> ioExc(String fileName, IOException e) {
        List<String> sqlList;
        logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " IOException occurred. [DSC_ERR_004_044] "
                + MessageLoader.getMessage("DSC_ERR_004_044") + " " + fileName);
        sqlList = null;
        return sqlList;
    }

    private List<String> fileNotFoundExc(String fileName, FileNotFoundException e) {
        List<String> sqlList;
        logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " FileNotFoundException occurred. [DSC_ERR_004_044] "
                + MessageLoader.getMessage("DSC_ERR_004_044") + " " + fileName);
        sqlList = null;
        return sqlList;
    }

    private List<String> runtimeExc(String fileName, RuntimeException e) {
        List<String> sqlList;
        logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Runtime exception occurred. [DSC_ERR_004_044] "
                + MessageLoader.getMessage("DSC_ERR_004_044") + " " + fileName);
        sqlList = null;
        return sqlList;
    }

    /**
     * Removes and returns the head line after expansion, wrapping and trimming, so every call
     * consumes input.
     */
    public String addAtToQry(List<String> lines, boolean replaceSlash,
            boolean runFileFlag, String filePath) {
        String trimCtLine = lines.remove(0);
        // DSQL and SQL file recoginition and processing
        if (runFileFlag && trimCtLine.matches("(?i).*(\\.RUN\\s+FILE\\s*(=?)"
                + "\\s*(.*?\\.D?SQL)).*")) {
            RunFileUtility runUtility = new RunFileUtility();
            trimCtLine = runUtility.getDsqlScriptFile(trimCtLine, lines, filePath);
        }
        // A line that is only ${..} with at least two characters inside the braces is wrapped, so
        // "${VAR}" becomes "@@${VAR}@@". "${X}" and lines with leading spaces do not match,
        // because the check runs before trimming.
        if (trimCtLine.matches("(?i)(?<!\\w)(?:^\\$\\s*\\{.\\w+?\\})(?!\\w|\\.)")) {
            trimCtLine = "@@" + trimCtLine + "@@";
        }
        trimCtLine = trimCtLine.trim();
        // This only applies when replaceSlash is set; see readInputFile.
        if (replaceSlash && "/".equals(trimCtLine)) {
            trimCtLine = ";";
        }
        return trimCtLine;
    }

    /**
     * When nothing was cut, the whole non-empty buffer is added as one statement and an empty
     * buffer is returned, so getLastCmnt then finds no trailing text. Otherwise the buffer comes
     * back unchanged.
     */
    public StringBuffer qryWithComments(List<String> sqlList, StringBuffer sb,
            String migrateTask, int iIndex) {
        StringBuffer sqlQuery = sb;
        if (iIndex == 1) {
            String query = (sqlQuery).toString();
            if (!query.isEmpty()) {
                sqlList.add(query);
                sqlQuery = new StringBuffer(128);
            }
        }
        return sqlQuery;
    }

    private void updateQueryCount(String migrationTask, List<String> sqlList) {
        if (!migrationTask
                .equalsIgnoreCase("blogic")) {
            int count = sqlList.size();
            for (int k = 0; k < count; k++) {
                ErrorLoggerUtility.updateQryCnt();
            }
        }
    }

    /**
     * A configured encodingFormat wins. Only an empty setting runs detection on the file.
     */
    public String getEncodingFormat(File file) {
        String encodingFormat = getEncodingFormat();
        if (encodingFormat.isEmpty()) {
            encodingFormat = getEncodingFormat(file.getPath());
            logger.info("File {} will be read with charset : {}", file.getPath(), encodingFormat);
        }
        return encodingFormat;
    }

    /**
     * Adds one line to the buffer and cuts a statement when the checks allow. It returns the
     * statement counter, advanced by one per cut.
     */
    private int readInputFileComment(String trimCtLine, List<String> sqlList, StringBuffer sqlQuery, String delimiter,
            int cnt) {
        int count = cnt;
        String trimCounttLine = trimCtLine;
        String commentQuery = "";
        String queryWOComment = trimCtLine;
        // Everything from the first "--" to the end of the line is treated as the comment part.
        Pattern pattern = Pattern.compile("(--.*)");
        Matcher matcher = pattern.matcher(trimCtLine);
        if (matcher.find()) {
            commentQuery = matcher.group(1);
            queryWOComment = trimCtLine.substring(0, matcher.start()).trim();
        }
        if (!trimCtLine.isEmpty()) {
            // With commentSeparatorFlag, the line goes through getSqlQry, which adds markers and a
            // line break, and the block-comment state is updated. Otherwise the raw line and a
            // space are appended and commentFlag keeps its reset value.
            if (ApplicationPropertyLoader.getBooleanProperty("commentSeparatorFlag")) {
                trimCounttLine = getSqlQry(sqlQuery, trimCtLine);
                commentFlag = getCommentFlag(trimCounttLine);
                // A dot command ends at the ';' getSqlQry gave it.
                if (commentQuery.isEmpty() && trimCtLine.startsWith(".")) {
                    queryWOComment = trimCounttLine;
                }
            } else {
                sqlQuery.append(trimCounttLine).append(" ");
            }
        }
        // Later tests use the canonical form of the possibly marked-up line.
        trimCounttLine = QueryConversionUtility.canonicalizeString(trimCounttLine);
        boolean fCondition = !commentFlag;

        // First trigger: the whole line fits separatorPattern, and its "--" part does not itself
        // end with the delimiter.
        boolean sCondition = trimCounttLine.matches(separatorPattern)
                && !commentQuery.trim().endsWith(delimiter);

        boolean tCondition = queryWOComment.trim().endsWith(delimiter)
                && !queryWOComment.trim().endsWith("*/");
        if (fCondition && (sCondition || tCondition)) {
            String query = (sqlQuery).toString();
            // Before cutting, the code part must end with the delimiter and the whole buffer must
            // fit separatorPattern. With ';' as the delimiter, the buffer "SELECT 1;" plus a line
            // break fits, so it is cut and the count goes from 1 to 2.
            if (queryWOComment.trim().endsWith(delimiter)
                    && query.matches(separatorPattern)) {
                sqlList.add(query);
                // flush the string buffer
                sqlQuery.setLength(0);
                count++;
            }
        }
        return count;
    }

    /**
     * Checks the file's timestamp at line index 100 times the count and at the last line. For 250
     * lines the checks fall at indexes 100, 200 and 249. A change throws DSC_ERR_004_019.
     */
    private int doChkfileModified(long fileInitLstModifd, File file, int count, int fileSize, int index)
            throws MigrationServiceException {
        int cnt = count;
        if (index == 100 * cnt || index == fileSize - 1) {
            long fileLinesLstModifd = file.lastModified();
            if (fileInitLstModifd != fileLinesLstModifd) {
                throw new MigrationServiceException("[DSC_ERR_004_019] "
                        + MessageLoader.getMessage("DSC_ERR_004_019"));
            }
            // Each check moves the next checkpoint 100 lines further.
            cnt++;
        }
        return cnt;
    }

    /**
     * With commentSeparatorFlag, it optionally writes the formatted copy, lets CommentsHandler
     * strip comments, and keeps its comment and prompt maps for writing. Without the flag, the
     * list is copied as is and commentMap is left empty.
     */
    private List<String> doGetSqlLstWOCmnts(String fileName, String targetFolder,
            String srcFolder, List<String> sqlList, boolean postProcessor) throws MigrationServiceException,
            FileException {
        String lastCommentQry = lastComment;
        postProcessCheck = postProcessor;
        List<String> sqlListWOCmnts = new ArrayList<>(10);
        // A new map on every read, so comments from an earlier file never leak into this one.
        commentMap = new LinkedHashMap<>(10);
        CommentsHandler commentHandle = new CommentsHandler();
        commentHandle.setCommentMap(commentMap);
        if (ApplicationPropertyLoader.getBooleanProperty("commentSeparatorFlag")) {
            lastCommentQry = addSqlIntoFormatSrcdir(fileName, targetFolder, srcFolder, lastCommentQry, sqlList);
            sqlListWOCmnts = commentHandle.readWithComments(sqlList, lastCommentQry, migrateTask);
            commentMap = commentHandle.getCommentMap();
            promptMap = commentHandle.getPromptMap();
        } else {
            sqlListWOCmnts.addAll(sqlList);
        }
        // clear the list
        sqlList.clear();
        return sqlListWOCmnts;
    }

    /**
     * Writes the formatted copy unless formattedSourceRequired is "false" in any case, or this is
     * a post-processing run. It returns the trailing text with one leading '/' removed.
     */
    private String addSqlIntoFormatSrcdir(String fileName, String targetFolder, String srcFolder,
            String lastComment, List<String> formattedSqlList) throws MigrationServiceException, FileException {
        String lastCommentQry = lastComment;
        String defaultFormatSource = "true";
        if ("false".equalsIgnoreCase(
                ApplicationPropertyLoader.getStringProperty("formattedSourceRequired"))) {
            defaultFormatSource = "false";
        }
        if ("true".equalsIgnoreCase(defaultFormatSource) && !postProcessCheck) {
            formatInputFile(fileName, formattedSqlList, targetFolder, srcFolder);
        }
        lastCommentQry = QueryConversionUtility.canonicalizeString(lastCommentQry);
        if (lastCommentQry != null && lastCommentQry.startsWith("/")
                && !lastCommentQry.startsWith("/*")) {
            lastCommentQry = lastCommentQry.substring(1);
        }

        return lastCommentQry;
    }

    private String getSqlQry(StringBuffer sqlQuery, String trimCtLn) {
        StringBuffer trimCtLine = new StringBuffer(trimCtLn);
        // Dot commands get their ';' or end marker first, so the checks below see the terminated
        // line.
        addEndMarkForBteqQuery(trimCtLine);

        // Add new line after separator for activity count blocks
        Pattern semicLinePattern = Pattern.compile("(?i)^(;)(INSERT|DELETE|UPDATE)");
        Matcher semicLineMatcher = semicLinePattern.matcher(trimCtLine);
        if (semicLineMatcher.find()) {
            int idxAfterSemic = semicLineMatcher.end(1);
            trimCtLine = trimCtLine.insert(idxAfterSemic, IGaussDBConstants.NEW_LINE);
            int newLineLen = IGaussDBConstants.NEW_LINE.length();
            // The marker is labelled DELETE for all three verbs. ";UPDATE t ..." becomes ";", a
            // line break, the DELETE marker, a line break, then "UPDATE t ...".
            if (semicLineMatcher.group(2) != null) {
                isInActivityCountBlock = true;
                // Add markers for DELETE activity count
                trimCtLine = trimCtLine.insert(idxAfterSemic + newLineLen, "###ACTIVITY_COUNT###DELETE###" + IGaussDBConstants.NEW_LINE);
            }
        } else if (isInActivityCountBlock && trimCtLine.toString().contains(";")) {
            int endIdx = trimCtLine.toString().indexOf(";");
            // Add markers for INSERT activity count
            trimCtLine = trimCtLine.insert(endIdx + 1, IGaussDBConstants.NEW_LINE + "###ACTIVITY_COUNT###INSERT###");
            isInActivityCountBlock = false;
        }

        // Both the buffer and the caller receive the edited line, so the split checks see the
        // markers.
        sqlQuery.append(trimCtLine).append(IGaussDBConstants.NEW_LINE);
        return trimCtLine.toString();
    }

    /**
     * Makes dot commands end in ';' so the split logic treats each one as a statement. Only the
     * first match of each pattern on a line is edited.
     */
    private void addEndMarkForBteqQuery(StringBuffer trimCtLine) {
        // Matcher for multi-infile loop statements
        Pattern miDotCmdPattern = Pattern.compile("(?i)(\\.\\.(?<!\\w)IF(?!\\w+)\\s+(\\w+)\\s*(<>|!=|=|>|<|>=|<=)\\s*'?(\\w+|\\d+)'?\\s+(THEN))|(\\.\\.(?<!\\w)(ELSE|END-IF|ENDIF|END-FOR|DO|END)(?!\\w);?)|(^(?<!\\.)\\.(?<!\\w)(END-IF|ENDIF)(?!\\w);?)");
        // The first pattern covers "..IF a = b THEN", "..ELSE", "..END-IF", "..DO", "..END" and a
        // leading ".END-IF". "..IF RC = 0 THEN" becomes "..IF RC = 0 THEN;".
        Matcher miDotCmdMatcher = miDotCmdPattern.matcher(trimCtLine);
        if (miDotCmdMatcher.find()) {
            if (!miDotCmdMatcher.group().endsWith(";")) {
                trimCtLine.insert(miDotCmdMatcher.end(), ";");
            }
        }
        // Matcher for multi-infile other statements
        Pattern siDotCmdPattern = Pattern.compile("(?i)^((?<!\\.)\\.(?<!\\w)(IF)(?!\\w+)\\s+(\\w+)\\s*(<>|!=|=|>|<|>=|<=)\\s*(\\w+|\\d+)\\s+(THEN)\\s+\\.(QUIT|GOTO|EXIT-FOR)\\s*(\\w+|\\d+)?)\\s*;?|(\\.(?<!\\w)(GOTO|QUIT|RETURN|LABEL)(?!\\w+)\\s*(\\w*|\\d*)\\s*)\\s*;?|(\\.(?<!\\w)(RUN\\s+FILE|EXTRACT\\s+FILE)(?!\\w+)\\s*=\\s*'?(.*(?!\\s))'?\\s*;?)|(\\.(?<!\\w)(?:SET)(?!\\w)\\s+'?(\\w+)'?\\s+'?(\\$\\{\\w+\\})'?;?)");
        // Matched on the text after the first insertion, so the offsets below refer to the current
        // contents.
        Matcher siDotCmdMatcher = siDotCmdPattern.matcher(trimCtLine.toString());
        if (siDotCmdMatcher.find()) {
            // Outside a multi-infile block a missing ';' is added, so ".QUIT 8" becomes ".QUIT
            // 8;". Inside one, the ';' is replaced by the ###MIEND### marker, or the marker is
            // appended when there is no ';'.
            if (!isInMIDotBlock) {
                if (!siDotCmdMatcher.group().endsWith(";")) {
                    trimCtLine.insert(siDotCmdMatcher.end(), ";");
                }
            } else  {
                if (siDotCmdMatcher.group().endsWith(";")) {
                    trimCtLine.replace(siDotCmdMatcher.end(), siDotCmdMatcher.end() + 1, "###MIEND###");
                } else {
                    trimCtLine.insert(siDotCmdMatcher.end(), "###MIEND###");
                }
            }
        }
    }

    private boolean getCommentFlag(String trimCtLine) {
        String trimCountLine = trimCtLine;
        trimCountLine = QueryConversionUtility.canonicalizeString(trimCountLine);
        if (trimCountLine.contains("/*") && !trimCountLine.contains("*/")) {
            commentFlag = true;
        }
        if (commentFlag && trimCountLine.contains("*/")) {
            commentFlag = false;
        }
        return commentFlag;
    }

    /**
     * The trailing buffer is tested in trimmed, canonical form, but when it holds ';' the
     * untrimmed original is what gets added as a statement.
     */
    private String getLastCmnt(List<String> sqlList, StringBuffer sqlQuery) {
        lastComment = null;
        if (!sqlQuery.toString().isEmpty()) {
            lastComment = sqlQuery.toString().trim();
            lastComment = QueryConversionUtility.canonicalizeString(lastComment);
            if (lastComment.contains(";")) {
                sqlList.add(sqlQuery.toString());
                lastComment = null;
            }
        }
        return lastComment;
    }

    /**
     * Get Encoding Format.
     * @return encodingFormat
     */
    private String getEncodingFormat() {
        String encodingFormat = null;
        encodingFormat = ApplicationPropertyLoader.getStringProperty("encodingFormat");
        if (!encodingFormat.isEmpty()) {
            logger.info("Files encoding is set from configuration in Application properties file : {}", encodingFormat);
        }
        return encodingFormat;
    }

    /**
     * Get Encoding Format.
     * @return encodingFormat
     */
    private String getEncodingFormat(String filePath) {
        String encodingFormat = null;

        try {
            // A path the checker flags is never run, so it ends with the default charset.
            if (!CommandInjectionChecker.isExistsCommandInjection(filePath)) {

                ProcessBuilder pb = getProcessBuilder(filePath);
                Process proc = pb.start();
                StringBuffer stdOutBuffer = new StringBuffer(128);

                // The output is drained fully before waitFor, so a full pipe cannot stall the
                // child process.
                try (InputStream is = proc.getInputStream()) {
                    int cData;
                    int charMaxVal = 65535;
                    while ((cData = is.read()) != -1) {
                        // CR and LF are dropped so the output forms one line before splitting.
                        if (cData != 10
                                && cData != 13
                                && cData <= charMaxVal) {
                            stdOutBuffer.append((char) cData);
                        }
                    }
                }
                // A timeout only prints a message. The output already read is still used.
                boolean retStatus = proc.waitFor(PROC_WAIT_TIME_OUT, TimeUnit.MILLISECONDS);

                if (!retStatus) {
                    QueryConversionUtility.printConsoleMessage("Error while waiting for other threads to complete.");
                }

                String stdOutput = stdOutBuffer.toString();
                stdOutBuffer.setLength(0);
                logger.info("guessencoding command output = {} , for file= {}", stdOutput, filePath);
                if (stdOutput.contains("=")) {
                    String[] encFormatArray = stdOutput.split("=");
                    // Output like "charset=" splits into one part, so "unknown" is used and leads
                    // to the default charset.
                    encodingFormat = (encFormatArray.length > 1) ? encFormatArray[1] : "unknown";
                    if (QueryConversionUtility.toLower(encodingFormat).startsWith("unknown")
                            || encodingFormat.equalsIgnoreCase("binary")) {
                        encodingFormat = Charset.defaultCharset().toString();
                        logger.info("Unable to detect charset for {}", filePath);
                    }
                }
            } else {
                logger.error("Unable to detect charset for {}, due to possibility of command injection", filePath);
            }
        } catch (InterruptedException ex) {
            // The interrupt is passed to MigrationProcessor; detection then falls back to the
            // default.
            MigrationProcessor.interrupt();
            logger.error(ErrorLoggerUtility.getExceptionDetails(ex) + " Unable to detect charset for " + filePath + ". Hence setting default charset " + Charset.defaultCharset() + ".");
        } catch (IOException ex) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(ex) + " Unable to detect charset for " + filePath + ". Hence setting default charset " + Charset.defaultCharset() + ".");
        }
        // Reached with null when detection was skipped, failed, or printed no '='.
        if (encodingFormat == null) {
            logger.info("couldn't get the encoding format, so using the default charset for {}", filePath);
            encodingFormat = Charset.defaultCharset().toString();
        }
        return encodingFormat;
    }

    /**
     * Builds the detection command: on Windows a "guessencoding" run of dsctool.jar from the
     * folder of this code's source, elsewhere "file -pi". command() replaces the initial argument,
     * and stderr is merged into the output that gets parsed.
     */
    private ProcessBuilder getProcessBuilder(String filePath) {
        ProcessBuilder pb;
        if (QueryConversionUtility.containsCheck(System.getProperty("os.name"), "windows")) {
            File currentJarFilePath = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
            String toolHome = currentJarFilePath.getParent();
            // With no parent folder, the jar path becomes the separator followed by the jar name.
            if (toolHome == null) {
                toolHome = "";
            }
            pb = new ProcessBuilder("file_header_reader")
                    .redirectErrorStream(true)
                    .command("java", "-jar", toolHome.concat(File.separator)
                            .concat("dsctool.jar"), "guessencoding", "-F", filePath);
        } else {
            //for linux OS
            pb = new ProcessBuilder("file_header_reader")
                    .redirectErrorStream(true)
                    .command("file", "-pi", filePath);
        }
        return pb;
    }

    /**
     * WriteOutput method writes GaussDB SQL output scripts.
     */
    public void writeOutputFile(String targetFileAbsPath, List<String> outputQueries, String tgtFolder,
            boolean isOutPutQuery, String srcfolder) {
        BufferedWriter writer = null;
        File targetFile = null;
        // Every "dsql" in the path becomes "gsql", e.g. "a.dsql" becomes "a.gsql". Only the name
        // is used for the output file. The original input path is what encoding detection reads
        // when no encoding is configured.
        File file = new File(targetFileAbsPath.replace("dsql", "gsql"));
        // Passed to createTargetFolderStructure, which fills dir with the subfolder names; folder
        // itself stays empty here.
        String[] folder = new String[0];
        List<String> dir = new ArrayList<>(10);
        FileOutputStream fout = null;
        SetFilePermission filePer = new SetFilePermission();
        try {
            // Creates the mirrored folders and returns the target path; the file itself is not
            // created yet.
            targetFile = createTargetFolderStructure(targetFileAbsPath, tgtFolder, srcfolder, file.getName(),
                    folder, dir, isOutPutQuery);
            // Creates the empty file with permissions for the platform, then chooses the charset
            // from configuration or by detecting it on the input file.
            String encodingFormat = getFileCreate(targetFile, new File(targetFileAbsPath), filePer);
            if (targetFile.exists() && targetFile.canWrite()) {
                fout = new FileOutputStream(targetFile);
                writer = new BufferedWriter(new OutputStreamWriter(fout, encodingFormat));
                String query = getFormattedQuery(outputQueries, isOutPutQuery);
                // write each query to the file
                getWriteInfo(isOutPutQuery, writer, targetFile, query);
            } else {
                // Logs and throws DSC_ERR_004_001 when the file is missing or read-only.
                logError(targetFile);
            }
        } catch (FileException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " File exception occurred. [DSC_ERR_004_043] "
                    + MessageLoader.getMessage("DSC_ERR_004_043") + " " + file.getName());
        } catch (RuntimeException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Runtime exception occurred. [DSC_ERR_004_043] "
                    + MessageLoader.getMessage("DSC_ERR_004_043") + " " + file.getName());
        } catch (UnsupportedEncodingException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " UnsupportedEncodingException occurred. [DSC_ERR_004_043] "
                    + MessageLoader.getMessage("DSC_ERR_004_043") + " " + file.getName());
        } catch (FileNotFoundException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " FileNotFoundException occurred. [DSC_ERR_004_043] "
                    + MessageLoader.getMessage("DSC_ERR_004_043") + " " + file.getName());
        } catch (IOException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " IOException occurred. [DSC_ERR_004_043] "
                    + MessageLoader.getMessage("DSC_ERR_004_043") + " " + file.getName());
        } finally {
            try {
                // Closing the writer flushes the buffered text. fout is closed separately because
                // it stays open when building the writer fails, for example on an unknown charset.
                if (writer != null) {
                    writer.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " IOException occurred. [DSC_ERR_004_043] "
                        + MessageLoader.getMessage("DSC_ERR_004_043") + " " + file.getName());
            }
        }

    }

    /**
     * A failed create on an existing file is only logged, and the write goes ahead on that file.
     */
    private String getFileCreate(File targetFile, File file, SetFilePermission filePer) {
        boolean isFileCreated = false;
        logger.debug("Target File Name: {}", targetFile);
        if (QueryConversionUtility.containsCheck(System.getProperty("os.name"), "win")) {
            isFileCreated = filePer.createFileWithPermissionInWin(targetFile.getPath());
        } else {
            isFileCreated = filePer.createFileWithPermissionInLinux(targetFile.getPath());
        }

        if (!isFileCreated && targetFile.exists()) {
            logger.info("{} - File already exists/Failed to create target file", targetFile);
        }
        String encodingFormat = getEncodingFormat();

        if (encodingFormat.isEmpty()) {
            encodingFormat = getEncodingFormat(file.getPath());
            logger.info("File {} will be written with charset : {}", file.getPath(), encodingFormat);
        }
        return encodingFormat;
    }

    /**
     * Writes the whole text plus one final line break; only converted output is logged as written.
     */
    private void getWriteInfo(boolean isOutPutQuery, BufferedWriter writer, File targetFile, String query)
            throws IOException {
        writer.write(query);
        writer.newLine();
        if (isOutPutQuery) {
            WRITELOGGER.info("{} has written successfully.", targetFile.toString());
        }
    }

    private void logError(File targetFile) {
        logger.error("[DSC_ERR_004_001] " + MessageLoader.getMessage("DSC_ERR_004_001") + " " + targetFile);
        throw new MigrationServiceException("[DSC_ERR_004_001] " + MessageLoader.getMessage("DSC_ERR_004_001") + " " + targetFile);
    }

    /**
     * Converted output goes through getOutBuffer. Formatted-source text is the statements joined
     * with no separator, then formatted as one block when formatterrequired is set.
     */
    private String getFormattedQuery(List<String> outputQueries, boolean isOutPutQuery) {
        int queryCount = 1;
        String query = null;

        if (isOutPutQuery) {
            StringBuffer outBuff = getOutBuffer(isOutPutQuery, outputQueries, queryCount);
            query = outBuff.toString();
            // flush the string buffer
            outBuff.setLength(0);
        } else {
            query = String.join("", outputQueries);

            if (ApplicationPropertyLoader.getBooleanProperty("formatterrequired")) {
                query = GaussSQLQueryFormatter.format(query, isOutPutQuery);
            }
        }
        return query;
    }

    /**
     * Builds the converted text: empty queries are skipped, and the others get comments restored,
     * prompt values swapped in, and a line break between them.
     */
    private StringBuffer getOutBuffer(boolean isOutPutQuery, List<String> outputQueries,
            int queryCount) {
        String outputQuery = null;
        StringBuffer outBuff = new StringBuffer(128);
        // loop over the output queries, restoring comments and replacing prompts
        for (int iIndex = 0; iIndex < outputQueries.size(); iIndex++) {
            outputQuery = outputQueries.get(iIndex);
            if (!outputQuery.isEmpty()) {
                // Every non-empty query except the last gets a line break unless it already ends
                // with one. With 3 queries index is 1, so only positions 0 and 1 get one.
                int index = outputQueries.size() - 2;
                String newline = (!outputQuery.endsWith(IGaussDBConstants.NEW_LINE)
                        && iIndex <= index) ? IGaussDBConstants.NEW_LINE : "";

                // restore comments and format the query when formatting is required
                if (isOutPutQuery && ApplicationPropertyLoader.getBooleanProperty("formatterrequired")) {
                    outputQuery = doRetrieveCmntsBackInScript(queryCount, outputQuery, isOutPutQuery);
                }
                // Replace values defined under global tab of param file
                if (isOutPutQuery) {
                    outputQuery = doRplPromptMap(outputQuery, promptMap);
                }

                outBuff.append(outputQuery).append(newline);

                // Progress prints at index 0 and every hundredth index, skipping empty queries.
                if (iIndex % 100 == 0) {
                    ProgressUtil.printProgress();
                }
            }
        }
        return outBuff;
    }

    /**
     * A blank query becomes just its stored comments. A non-blank one gets its comments, is
     * formatted, and then has line breaks added after variable references inside the statement
     * matched by the pattern constant.
     */
    private String doRetrieveCmntsBackInScript(int queryCount, String outputQuery, boolean isOutPutQuery) {
        String outQry = outputQuery;
        List<String> commentList = null;
        if (outQry.trim().isEmpty()) {
            commentList = commentMap.get(queryCount);
            outQry = CommentsHandler.commentAdder(commentList, outQry);
        } else {
            commentList = commentMap.get(queryCount);
            outQry = (commentList != null) ? CommentsHandler.commentAdder(commentList, outQry) : outQry;
            outQry = GaussSQLQueryFormatter.format(outQry, isOutPutQuery);
            Pattern pattern = Pattern.compile(PropertyConstants.GAUSS_SQL_STMT);
            Matcher matcher = pattern.matcher(outQry);
            if (matcher.find()) {
                String expectedVariableStr = matcher.group(1);
                // Each "$name" followed by whitespace gets a line break, so "$A $B " becomes "$A
                // ", a line break, "$B ", and a line break. replace() then swaps every copy of the
                // matched text in the query.
                String replacedString = expectedVariableStr.replaceAll("(?is)(\\$.*?\\s+)|(\\$\\{.*?\\}\\s+)", "$1" + IGaussDBConstants.NEW_LINE);
                outQry = outQry.replace(expectedVariableStr, replacedString);
            }
        }
        return outQry;
    }

    /**
     * With src "/in", input "/in/a/b/x.sql" and target "/t" in output mode, folder becomes ["",
     * "a", "b", "x.sql"] and dir becomes ["a", "b"]. /t/output/a and /t/output/a/b are created and
     * /t/output/a/b/x.sql is returned.
     */
    private File createTargetFolderStructure(String tgtAbsolutePath, String targetFldr, String srcfolder,
            String fileName, String[] fldr, List<String> dir, boolean isOutPutQuery)
            throws MigrationServiceException, FileException {
        String targetFileAbsPath = tgtAbsolutePath;
        String[] folder = fldr;
        String tgtFolder = targetFldr;
        SetFilePermission filePer = new SetFilePermission();
        boolean isFolCreated = false;
        if (isOutPutQuery) {
            tgtFolder = getTgtFldr(tgtFolder, filePer, isFolCreated);
        }
        // An input outside srcfolder gets no subfolders and lands directly in the target folder.
        if (targetFileAbsPath.trim().contains(srcfolder.trim())) {
            folder = getFolder(srcfolder, targetFileAbsPath);
        }
        getOutputDir(dir, folder);
        // From here the variable holds only the output file name.
        targetFileAbsPath = fileName;
        int dircnt = 0;
        int dirLength = dir.size();
        boolean newFolCreated = false;
        StringBuffer target = new StringBuffer(tgtFolder);
        File newFolder = null;
        for (int kIndex = 0; kIndex < dirLength; kIndex++) {
            target.append("/").append(dir.get(kIndex));
            newFolder = new File(target.toString());
            try {
                if (QueryConversionUtility.containsCheck(System.getProperty("os.name"), "win")) {
                    newFolCreated = filePer.createFolderWithPermissionInWin(newFolder.getCanonicalPath(), false);
                } else {
                    newFolCreated = filePer.createFolderWithPermissionInLinux(newFolder.getCanonicalPath(), false);
                }
            } catch (IOException e) {
                logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error occurred while getting path of the file:" + newFolder.toString());
            }
            if (newFolCreated) {
                dircnt++;
                if (dircnt == dir.size()) {
                    break;
                }
            } else {
                // An existing folder or a failed create is only logged, and the loop goes on to
                // the next level.
                logger.info("Folder already exists / Error occurred while creating File at filepath : {}", target.toString());
            }
        }

        target.append("/").append(targetFileAbsPath);
        return new File(target.toString());
    }

    /**
     * Uses the last occurrence of srcfolder in the path and splits the rest on both '/' and '\',
     * so the leading separator yields an empty first part.
     */
    private String[] getFolder(String srcfolder, String targetFileAbsPath) {
        String[] folder;
        int index = targetFileAbsPath.lastIndexOf(srcfolder.trim());
        int length = srcfolder.trim().length();
        String sub = targetFileAbsPath.substring(index + length);
        folder = sub.split("\\\\|/");
        return folder;
    }

    /**
     * Creates "<target>/output" if needed and returns that path whether it was created or already
     * existed. isFolder only sets the starting value.
     */
    private String getTgtFldr(String targetFldr, SetFilePermission filePer, boolean isFolder) {
        boolean isFolCreated = isFolder;
        String tgtFolder = targetFldr;
        File targetFolder = new File(new StringBuilder().append(tgtFolder)
                .append("/").append("output").toString());

        try {
            if (QueryConversionUtility.containsCheck(System.getProperty("os.name"), "win")) {
                isFolCreated = filePer.createFolderWithPermissionInWin(targetFolder.getCanonicalPath(), false);
            } else {
                isFolCreated = filePer.createFolderWithPermissionInLinux(targetFolder.getCanonicalPath(), false);
            }
        } catch (IOException e) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error occurred while getting path of the file:" + targetFolder.toString());
        }
        if (isFolCreated) {
            logger.debug("Target Folder has been created: {}", tgtFolder);

        }
        tgtFolder = targetFolder.toString();
        return tgtFolder;
    }

    /**
     * Drops empty parts and parts ending in an accepted extension, so only folder names are kept.
     */
    private void getOutputDir(List<String> dir, String[] folder) {
        String[] validExt = getValidFileExtension();
        for (int iIndex = 0; iIndex < folder.length; iIndex++) {
            if (!folder[iIndex].isEmpty() && !isValidFile(QueryConversionUtility.toLower(folder[iIndex]), validExt)) {
                dir.add(folder[iIndex]);
            }
        }
    }

    /**
     * Writes the raw statements into a mirrored tree under "<targetFolder>/formattedSource", only
     * after isInSecureDir passes for targetFolder; otherwise it throws DSC_ERR_004_022.
     */
    public void formatInputFile(String targetFileAbsPath, List<String> outputQueries, String targetFolder,
            String srcfolder) throws MigrationServiceException, FileException {
        SetFilePermission filePer = new SetFilePermission();
        File targetFile = new File(
                new StringBuilder().append(targetFolder).append("/").append("formattedSource").toString());
        if (isInSecureDir(Paths.get(targetFolder))) {
            try {
                boolean isFolCreated = false;
                if (QueryConversionUtility.containsCheck(System.getProperty("os.name"), "win")) {
                    isFolCreated = filePer.createFolderWithPermissionInWin(targetFile.getCanonicalPath(), false);
                } else {
                    isFolCreated = filePer.createFolderWithPermissionInLinux(targetFile.getCanonicalPath(), false);
                }

                // Both branches write the file; only the debug message differs.
                if (isFolCreated) {
                    logger.debug("Formatted Dir Creation is Successful");
                    writeOutputFile(targetFileAbsPath, outputQueries, targetFile.getCanonicalPath(), false, srcfolder);
                } else {
                    logger.debug("Formatted Dir Already Exists");
                    writeOutputFile(targetFileAbsPath, outputQueries, targetFile.getCanonicalPath(), false, srcfolder);
                }
            } catch (IOException e) {
                logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error occurred while getting path of the file:" + targetFile.toString());
            }
        } else {
            throw new MigrationServiceException("[DSC_ERR_004_022] " + MessageLoader.getMessage("DSC_ERR_004_022") + " " + targetFolder);
        }
    }

    /**
     * This method check the certain directory.
     * @param dest
     * @return  boolean
     */
    public static boolean isInSecureDir(Path dest) {
        return isInSecureDir(dest, null);
    }

    private static boolean isInSecureDir(Path dest, UserPrincipal userName) {
        return isInSecureDir(dest, userName, SIMLINK_DEPTH);
    }

    /**
     * A null path fails. A relative path is made absolute, the principals are looked up, and the
     * path itself is checked. Each link followed lowers symlinkDepth; at 0 the check fails, so
     * with 5 a chain of up to four links can resolve.
     */
    private static boolean isInSecureDir(Path dest, UserPrincipal usrNme, int symlinkDepth) {
        UserPrincipal userName = usrNme;
        Path file = dest;
        if (file == null) {
            return false;
        }
        try {
            file = getFileAbsPath(file);
        } catch (SecurityException s) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(s) + " Security Error occurred while reading the file path. ");
            return false;
        }
        if (symlinkDepth > 0 && file != null) {
            UserPrincipal[] result = parseFilePath(null, file, userName);
            userName = result[0];
            UserPrincipal root = result[1];
            // Both null means the principal lookup failed, so the check fails.
            if (userName == null && root == null) {
                return false;
            }
            return parseParentPath(root, file, userName, symlinkDepth);
        }
        return false;
    }

    /**
     * Returns {user, admin principal}. The admin is "root" off Windows and "Administrators" on
     * Windows, and the user comes from user.name when none is given. A name that cannot be found
     * raises an IOException and yields {null, null}.
     */
    private static UserPrincipal[] parseFilePath(UserPrincipal rootQry, Path file, UserPrincipal usrNme) {
        UserPrincipal userName = usrNme;
        UserPrincipal root = rootQry;
        FileSystem fileSystem = null;
        try {
            Path path = file.getRoot();
            if (path != null) {
                fileSystem = Paths.get(path.toString()).getFileSystem();
                if (fileSystem != null) {
                    UserPrincipalLookupService upls = fileSystem.getUserPrincipalLookupService();
                    if (upls != null) {
                        if (!QueryConversionUtility.containsCheck(System.getProperty("os.name"), "win")) {
                            root = upls.lookupPrincipalByName("root");
                        } else {
                            root = upls.lookupPrincipalByName("Administrators");
                        }
                        if (userName == null) {
                            userName = upls.lookupPrincipalByName(System.getProperty("user.name"));
                            return new UserPrincipal[] {userName, root};
                        }
                    }
                }
                if (root == null || userName == null) {
                    return new UserPrincipal[] {null, null};
                }
            }
        } catch (UnsupportedOperationException a) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(a) + " Unsupported operation error occurred in parsing the file. ");
            return new UserPrincipal[] {null, null};
        } catch (IOException x) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(x) + " IO Error occurred in parsing the file. ");
            return new UserPrincipal[] {null, null};

        }
        return new UserPrincipal[] {userName, root};
    }

    /**
     * A link is checked again at its target, resolved against the link's parent so relative
     * targets work. Any other path must be owned by the user or the admin principal and, off
     * Windows, lack group and other write bits: mode 755 passes while 775 fails.
     */
    private static boolean parseParentPath(UserPrincipal root, Path file, UserPrincipal userName, int symlinkDepth) {
        Path partialPath = Paths.get(file.toString());
        try {
            if (Files.isSymbolicLink(partialPath)) {
                if (!isInSecureDir(partialPath.resolveSibling(Files.readSymbolicLink(partialPath)), userName, symlinkDepth - 1)) {
                    return false;
                }
            } else {
                UserPrincipal owner = Files.getOwner(partialPath);
                if (userName != null && !userName.equals(owner)) {
                    if (root != null && !root.equals(owner)) {
                        logger.error("Output directory not owned by root/correct user ");
                        return false;
                    }
                }
                if (!QueryConversionUtility.containsCheck(System.getProperty("os.name"), "win")) {
                    PosixFileAttributes attr = Files.readAttributes(partialPath, PosixFileAttributes.class);
                    Set<PosixFilePermission> perms = attr.permissions();
                    if ((perms != null) && (perms.contains(PosixFilePermission.GROUP_WRITE)
                            || perms.contains(PosixFilePermission.OTHERS_WRITE))) {
                        return false;
                    }
                }
                return true;
            }
        } catch (IOException x) {
            logger.error(ErrorLoggerUtility.getExceptionDetails(x) + " IO error in parsing the path. ");
            return false;
        }
        return true;
    }

    /**
     * Relative paths are resolved against the working directory.
     */
    private static Path getFileAbsPath(Path dest) {
        Path file = dest;
        if (!file.isAbsolute()) {
            file = file.toAbsolutePath();
        }
        return file;
    }

    /**
     * Each key found in the query is replaced by its value plus the platform line separator, in
     * map order, so a later key can match text inserted by an earlier one. A null map leaves the
     * query unchanged.
     */
    private String doRplPromptMap(String query, Map<String, String> proMap) {
        String output = query;
        if (proMap != null) {
            for (Map.Entry<String, String> globalTab : proMap.entrySet()) {
                String quotekey = globalTab.getKey();
                if (quotekey != null) {
                    if (output.contains(quotekey)) {
                        output = output.replace(quotekey, globalTab.getValue() + System.lineSeparator());
                    }
                }
            }
        }
        return output;
    }

    /**
     * The getter method returns extensions which are not supported.
     * @return The unsupportExt value
     */
    public Set<String> getUnsupportedFileExtensionList() {
        // Returns the field itself, so a caller's changes show up in later reads of the set.
        return unsupportExt;
    }

    /**
     * The getter method returns the count of unsupported files.
     * @return The unsupportedFileCount value
     */
    public int getUnsupportedCount() {
        // Counts every rejected entry seen by updateMapWithFile on this instance, .pl files
        // included.
        return unsupportedFileCount;
    }

}
