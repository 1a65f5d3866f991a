package com.huawei.db.migration.common.handlers;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.services.TeradataMigrationService;
import com.huawei.db.migration.teradata.TeradataBteqHandler;
import com.huawei.db.migration.util.ApplicationProperty;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to replace the run file with procedure call.
 *
 */
public class RunFileUtility {
    private static final Logger logger = LogManager.getLogger(RunFileUtility.class);
    /**
     * Matches $name or ${name}, optionally single-quoted. Group 2 is the name or braced form, and
     * group 3 is the name inside the braces.
     */
    private static final Pattern DSQL_VAR_PATTERN = Pattern
            .compile("(?i)'?(\\$\\s*(\\w+|\\{\\s*(\\w+)\\s*\\}))'?", Pattern.MULTILINE | Pattern.DOTALL);
    private static final Pattern CHECK_DSQL_VAR =
            Pattern.compile("(?i)(lv_mig_\\w+)\\s+", Pattern.MULTILINE | Pattern.DOTALL);
    private static final Pattern DECLARE_PAT =
            Pattern.compile("(?i)/\\*.*?\\*/|--[^\\n]*|'[^']*'|(?<!\\w)(DECLARE)\\s+", Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * A call as written (.RUN FILE) or as converted (\i 'path'). Group 3 captures an optional
     * trailing ";". With DOTALL, the lazy path may span lines up to the first .SQL or .DSQL.
     */
    private static final Pattern RUN_FILE_PAT = Pattern.compile(
            "(?i)((?:\\.RUN\\s+FILE\\s*(=?)|\\\\i(?!\\w))\\s*.*?\\.D?SQL'?)\\s*(;)?",
            Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Shared by every instance and thread. The key is the real path of the called script. The
     * value is first the script path and later the generated procedure call. A ConcurrentHashMap
     * lets a value be replaced while its entry set is being iterated.
     */
    private static Map<String, String> runFileScriptPath = new ConcurrentHashMap<>();

    /**
    *
    * set run file proc map
    * @param runFileLine
    * @param path
    */
    public static void setRunFileProcMap(String runFileLine, String path) {
        runFileScriptPath.put(runFileLine, path);
    }

    /**
     *
     * get run file script path
     * @return runFileScriptPath  Map
     */
    public static Map<String, String> getRunFileScriptPath() {
        return runFileScriptPath;
    }

    /**
     * This method is used to replace DSQL parameter in Actual converted file
     *
     * @param runFileset
     * @param objInputData
     * @param teradataExecutor
     * @param futureList void
     * @param actualFiles
     */
    public void submitParallelTaskForRunFileReplacement(final Collection<String> runFileset,
            final IMigrationInputBO objInputData, ExecutorService teradataExecutor,
            ArrayList<Future<?>> futureList, Collection<String> actualFiles) {

        if (runFileScriptPath.size() != 0) {
            Map<String, String> runFilePathMap = runFileScriptPath;
            for (Map.Entry<String, String> entry : runFilePathMap.entrySet()) {
                String val = entry.getValue();
                String key = entry.getKey();
                File folderLoc = new File(objInputData.getTargetFolderLoc());
                File folder = new File(folderLoc, "output");
                File runFileName = new File(val);
                // The converted copy: the source folder is mapped to target/output, keeping the
                // path below it.
                File runFile = new File(runFileName.getPath().replace(
                        new File(objInputData.getSourceFolderLoc()).getPath(), folder.getPath()));

                FileHandler fileHandler = new FileHandler();
                String encodingFormat = fileHandler.getEncodingFormat(runFile);

                try {
                    List<String> lines = FileUtils.readLines(runFile, encodingFormat);
                    StringBuffer sb = new StringBuffer();

                    for (int i = 0; i < lines.size(); i++) {
                        sb.append(lines.get(i)).append(IGaussDBConstants.NEW_LINE);
                    }

                    Set<String> lvList = new HashSet<>();
                    // Prepare DSQL parameter of the query for procedure conversion
                    String input = replaceAllDSQLVariable(sb.toString(), lvList);
                    // This call also rewrites the map entry for key, which is the entry being
                    // iterated here.
                    input = getDsqlReplacementQuery(key, runFile, input, lvList);
                    File outFile = new File(runFile.getPath());
                    try (FileOutputStream outStream = new FileOutputStream(outFile);
                            OutputStreamWriter osw = new OutputStreamWriter(outStream, encodingFormat);
                            BufferedWriter writeBuffer = new BufferedWriter(osw);) {

                        writeBuffer.write(input);
                        writeBuffer.newLine();
                        // The source copy is deleted only after the converted file has been
                        // written.
                        deleteFile(runFileName, actualFiles);

                    }

                }
                catch (FileNotFoundException e) {
                    logger.error("DSC_ERR_003_019 getting error while loading the .RUN File in Post Migration Process."
                            + runFileName.getPath());
                } catch (IOException e) {
                    logger.error("DSC_ERR_003_021 Unable to delete the file, failed with IOEXception"
                            + runFileName.getPath());
                }
            }
        }
    }

    /**
    *
    * delete file
    * @param runFileName
    * @param actualFiles     void
    */
    private void deleteFile(File runFileName, Collection<String> actualFiles) {
        boolean deleteFile = true;
        for (String file : actualFiles) {
            // The run file is kept when a converted file has its name.
            if (new File(file).getName().equals(runFileName.getName())) {
                deleteFile = false;
            }
        }
        if (runFileName != null && deleteFile) {
            boolean deleteCheck = runFileName.delete();
            if (!deleteCheck) {
                logger.error("DSC_ERR_003_020  Unable to delete the file, file not found." + runFileName.getPath());
            }
        }

    }

    /**
    *
    * replace dsql variable
    * @param output
    * @param lvList
    * @return     String
    */
    private String replaceAllDSQLVariable(String output, Set<String> lvList) {
        String input = output;
        Matcher matcher = DSQL_VAR_PATTERN.matcher(input);
        int startIndex = 0;
        int endIndex = 0;
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String grpString = matcher.group(1);
            int beginIndex = matcher.start();
            endIndex = matcher.end();
            sb.append(input.substring(startIndex, beginIndex));
            // Used to replace dsql variable
            String replace = matcher.group(3) != null ? matcher.group(3) : matcher.group(2);
            String checkQuote = matcher.group();
            // A quote on either side of the match gives a name quoted on both sides. Example:
            // "'$db'" becomes "'lv_mig_db'", and "$db.t" becomes "lv_mig_db.t".
            if (checkQuote.contains("'")) {
                lvList.add("'lv_mig_" + replace + "'");
                grpString = checkQuote.replace(checkQuote, "'lv_mig_" + replace + "'");
            } else {
                lvList.add("lv_mig_" + replace);
                grpString = grpString.replace(grpString, "lv_mig_" + replace + "");
            }
            sb.append(grpString);
            startIndex = endIndex;
        }
        // With no match endIndex stays 0, so the whole input is kept unchanged.
        sb.append(input.substring(endIndex));
        input = sb.toString();

        // This picks up lv_mig_ names already in the text. The match includes its trailing
        // whitespace, so later code trims entries before comparing them.
        Matcher checkDsqlVarMatcher = CHECK_DSQL_VAR.matcher(input);
        // To check the extra variable like lv_mig_activitycount,lv_mig_errorcode in query
        while (checkDsqlVarMatcher.find()) {
            String matcherString = checkDsqlVarMatcher.group();
            boolean fCondition = !matcherString.contains("lv_mig_obj_exists_check")
                    && !matcherString.contains("lv_mig_activitycount")
                    && !matcherString.contains("lv_mig_errorcode");
            // lv_mig_view_basetable is kept out of the parameters because it is declared locally
            // when the procedure header is built.
            boolean sCondition = !matcherString.contains("lv_mig_view_basetable") && !QueryConversionUtility
                    .containsCheck(lvList.toString(), matcherString.trim());
            if (fCondition && sCondition) {
                lvList.add(matcherString);
            }
        }
        return input;
    }

    /**
    *
    * get dsql replacement query
    * @param runFileLine
    * @param runFile
    * @param query
    * @param lvList
    * @return     String
    */
    private String getDsqlReplacementQuery(String runFileLine, File runFile, String query, Set<String> lvList) {
        String input = query;
        // The code below treats this value as a parenthesised, pipe-separated list, with "()"
        // meaning empty.
        String lvVarList = QueryConversionUtility.getLvVariableList(input, "(lv_mig_\\w+)\\s+(?:TEXT)");
        if (lvList.size() > 0) {
            lvVarList = lvVarList.replaceFirst("\\)$", "");
            StringBuffer buf = new StringBuffer();
            buf.append(lvVarList).append(lvVarList.equals("(") ? "" : "|");
            for (String str : lvList) {
                if (!lvVarList.contains(str.trim())) {
                    buf.append(str + "|");
                }
            }
            lvVarList = buf.append("").toString();
            // Example: "(lv_mig_a)" with the new name lv_mig_b becomes "(lv_mig_a|lv_mig_b )". The
            // last character dropped is always the trailing "|".
            lvVarList = lvVarList.substring(0, lvVarList.length() - 1) + " )";
        }
        if (!lvVarList.trim().equals("()")) {
            lvVarList = lvVarList.replaceFirst("\\)$", "");
            // Example: "(lv_mig_a|lv_mig_b )" becomes "(lv_mig_a IN OUT TEXT ,lv_mig_b  IN OUT
            // TEXT )".
            lvVarList = lvVarList.replaceAll("\\|", " IN OUT TEXT ,") + " IN OUT TEXT )";
        }

        String fileName = runFile.getName();
        // The file name must contain a dot. Otherwise lastIndexOf returns -1 and substring throws.
        String procName = "mig_td_runfile_" + fileName.substring(0, fileName.lastIndexOf("."));
        // Names that are keys of the DSQL script path map become IN-only, so "lv_mig_db IN OUT
        // TEXT" becomes "lv_mig_db IN TEXT".
        lvVarList = replaceInParameter(lvVarList);
        String val = replaceEnvParameter(lvVarList);
        // This overwrites the map value for this run-file line: it held the script path and now
        // holds the call text, which is the procedure name plus arguments with their modes
        // removed. Example: "(lv_mig_db IN TEXT ,lv_mig_x IN OUT TEXT )", with db a key of the
        // environment map, is stored as "mig_td_runfile_a(${db},lv_mig_x)". getReplaceProcName
        // reads the values as call text, so it has to run after this method.
        setRunFileProcMap(runFileLine, procName + val.replaceAll("\\s*(IN|IN\\s+OUT)\\s+TEXT\\s*", ""));
        // Quotes are removed so that quoted names become plain parameter names in the signature.
        lvVarList = lvVarList.replace("'", "");
        input = addDsqlParameterInActualFile(input, lvVarList.replace("IN OUT TEXT", ""));
        // substring(1, length - 1) drops the outer parentheses, so the list needs at least two
        // characters.
        input = doProcessChieldFile(input, lvVarList.substring(1, lvVarList.length() - 1));
        input = removeDsqlParameter(input,lvVarList.substring(1, lvVarList.length() - 1));
        String replaceString = "CREATE OR REPLACE PROCEDURE " + procName + lvVarList + " AS " + System.lineSeparator();

        Matcher matcher = DECLARE_PAT.matcher(input);
        boolean found = false;
        // Comments and quoted text are skipped, so only the first DECLARE keyword of the code, in
        // any case, is replaced.
        while (!found && matcher.find()) {
            found = matcher.group(1) != null;
        }
        if (found) {
            input = input.substring(0, matcher.start(1)) + replaceString + "\nlv_mig_view_basetable TEXT;"
                    + input.substring(matcher.end(1));
        } else {
            // Without a DECLARE block the whole file body is wrapped in BEGIN ... END and a "/"
            // terminator.
            input = replaceString + "BEGIN\n" + input + "END; \n/";
        }
        return input;
    }

    /**
    *
    * Replace IN OUT parameter to IN
    * @param lvVarList
    * @return     String
    */
    private String replaceInParameter(String lvVarList) {
        String lvList = lvVarList;
        Map<String, String> envParameter = TeradataMigrationService.getDSQLScriptFilePath();
        for (Map.Entry<String, String> entry : envParameter.entrySet()) {
            String key = entry.getKey();
            // The key is put into the pattern unescaped, so it must be plain word characters.
            lvList = lvList.replaceAll("(?i)('?lv_mig_" + key + "'?\\s+IN)\\s+" + "(OUT)\\s+(TEXT)", "$1 $3");
        }
        return lvList;
    }

    /**
    *
    * Handling for insert and select
    * @param input
    * @param lvList
    * @return     String
    */
    private String doProcessChieldFile(String input, String lvList) {
        String output = input;
        TeradataBteqHandler btq = new TeradataBteqHandler();
        String lvVarList = QueryConversionUtility.getLvVariableList(input, "(lv_mig_\\w+)\\s+(?:TEXT)");
        // When no TEXT declarations are found, lv_mig_view_basetable alone is passed on.
        lvVarList = lvVarList.equals("()") ? "lv_mig_view_basetable" : lvVarList;
        output = btq.addQuoteToInsert(output, lvVarList);
        output = btq.addQuoteToSelect(output, lvVarList);
        output = btq.addQuoteToDelete(output, lvVarList);
        output = btq.addQuoteToCreate(output, lvVarList);
        output = btq.addQuoteToUpdate(output, lvVarList);
        return output;
    }

    /**
    *
    * remove dsql parameter
    * @param input
    * @param splitLvParameter
    * @return     String
    */
    private String removeDsqlParameter(String input, String splitLvParameter) {
        // The match is lazy, so only the first DECLARE up to the nearest BEGIN word is edited.
        String declareBegin = "(?i)(?<!\\w)declare(?!\\w).*?(?<!\\w)begin(?!\\w)";
        Pattern pattern = Pattern.compile(declareBegin, Pattern.DOTALL | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(input);

        int startIndex = 0;
        int endIndex = 0;
        String splitLvVar = splitLvParameter.replace("IN OUT ", "");
        splitLvVar = splitLvVar.replaceAll("IN ", "");
        String[] dsqlRplVar = splitLvVar.split(",");
        StringBuffer sb = new StringBuffer(); 
        if (matcher.find()) {
            String grpString = matcher.group();
            int beginIndex = matcher.start();
            endIndex = matcher.end();
            sb.append(input.substring(startIndex, beginIndex));
            for (String str : dsqlRplVar) {
            String[] lvParam = str.split(" ");
            // This removes the local declaration "name type;" of each name now passed as a
            // parameter. Example: "lv_mig_x TEXT;" is dropped.
            grpString = lvParam[0].trim().isEmpty() ? grpString
                    : grpString.replaceAll("(?i)(?<!\\w)"+lvParam[0].trim()+"\\s*\\w+\\s*;", "");
            }        
            sb.append(grpString);
          }
          sb.append(input.substring(endIndex));
        return sb.toString();
    }
    

    /**
    *
    * Get procedure name in that queries where run file calls exists and remove the .run file call links  
    * @param filesetdsql2
    * @param objInputData     void
    */
    public void getReplaceProcName(Collection<String> filesetdsql2, final IMigrationInputBO objInputData) {
        for (Map.Entry<String, String> entry : runFileScriptPath.entrySet()) {
            File folderLoc = new File(objInputData.getTargetFolderLoc());
            String sourcePath = objInputData.getSourceFolderLoc();
            File folder = new File(folderLoc, "output");
            String targetFolder = folder.getPath();
            Set<String> result = TeradataMigrationService.getRunFileContainList();
            for (String filePath : result) {
                try {
                    FileHandler fileHandler = new FileHandler();
                    // Source paths are mapped to the converted copy under the target "output"
                    // folder.
                    filePath = filePath.replace(sourcePath, targetFolder);
                    File actualFile = new File(filePath);
                    String encodingFormat = fileHandler.getEncodingFormat(actualFile);
                    StringBuffer sb = new StringBuffer();
                    List<String> lines = FileUtils.readLines(actualFile, encodingFormat);

                    for (int i = 0; i < lines.size(); i++) {
                        sb.append(lines.get(i)).append(IGaussDBConstants.NEW_LINE);
                    }
                    String input = sb.toString();
                    String val = entry.getValue();
                    String key = entry.getKey();

                    Matcher matcher = RUN_FILE_PAT.matcher(input);
                    // The key is the script's path, so getName gives the script file name.
                    File runFileName = new File(key);
                    // Files without a .RUN FILE match are not rewritten, so once an earlier entry
                    // has replaced every call, the file is skipped.
                    if (matcher.find() && val.startsWith("mig_td_runfile_")) {
                        String matcherString = matcher.group();
                        String scriptName = runFileName.getName().trim();
                        while (!callsScript(matcherString, scriptName) && matcher.find()) {
                            matcherString = matcher.group();
                        }
                        // Spaces are removed from calls containing "-", so that the script name
                        // matches the replace below.
                        if (matcherString.contains("-")) {
                            String spaceRemovedRunFilePath = matcherString.replace(" ", "");
                            input = input.replace(matcherString, spaceRemovedRunFilePath);
                        }

                        // A ";" is added when the call has none, so the generated call is
                        // terminated.
                        input = matcherString.contains(";") || !callsScript(matcherString, scriptName) ? input
                                : input.replace(matcherString,
                                matcherString + ";");

                        input = input.replaceAll(
                                "(?i)(\\.RUN\\s*FILE\\s*(=?)|\\\\i(?!\\w))\\s*.*?\\s*(?<![\\w.-])" + runFileName.getName().trim()
                                        + "'?",
                                Matcher.quoteReplacement(val));
                        // This declares, in the caller's DECLARE block, the lv_mig_ arguments of
                        // the call that are not yet mentioned there.
                        input = addDsqlParameterInActualFile(input, val);
                        File outFile = new File(actualFile.getPath());
                        try (FileOutputStream outStream = new FileOutputStream(outFile);
                                OutputStreamWriter osw = new OutputStreamWriter(outStream, encodingFormat);
                                BufferedWriter writeBuffer = new BufferedWriter(osw);) {

                            writeBuffer.write(input);
                        }
                    }
                } catch (IOException e) {
                    logger.error("Error while loading the actual File. " + filePath);
                }
            }
        }

    }

    /**
    *
    * Whether the call names the given script file
    * @param call
    * @param scriptName
    * @return     boolean
    */
    private static boolean callsScript(String call, String scriptName) {
        return Pattern.compile("(?i)(?<![\\w.-])" + Pattern.quote(scriptName)).matcher(call).find();
    }

    /**
    *
    * Replace env parameter
    * @param val
    * @return     String
    */
    private String replaceEnvParameter(String val) {
        String lvList = val;
        Map<String, String> envParameter = TeradataMigrationService.getDSQLScriptFilePath();
        for (Map.Entry<String, String> entry : envParameter.entrySet()) {
            String key = entry.getKey();
            lvList = lvList.replaceAll("(?i)(lv_mig_" + key + "(?!\\w)\\s*)", Matcher.quoteReplacement("${" + key + "}"));
        }
        return lvList;

    }

    /**
    *
    * Add variable in DSQL file
    * @param input
    * @param val
    * @return     String
    */
    private String addDsqlParameterInActualFile(String input, String val) {
        String variable = val.replace("IN TEXT", "");
        // This reads the text between the first "(" and the first ")", so val must contain both.
        String lvList = variable.substring(variable.indexOf("(") + 1, variable.indexOf(")"));
        String[] list = lvList.split(",");
        String output = input;
        String beginDeclare = "(?i)(?<!\\w)declare(?!\\w).*?(?<!\\w)begin(?!\\w)";
        Pattern pattern = Pattern.compile(beginDeclare, Pattern.MULTILINE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(output);
        int startIndex = 0;
        int endIndex = 0;
        StringBuffer sb = new StringBuffer();
        if (matcher.find()) {
            String matcherString = matcher.group();
            // The closing BEGIN, in any case, is removed, and it is appended again once the missing
            // declarations have been added.
            matcherString = matcherString.replaceFirst("(?i)begin$", "");
            int beginIndex = matcher.start();
            endIndex = matcher.end();
            sb.append(input.substring(startIndex, beginIndex));
            sb.append(matcherString.trim());
            for (String str : list) {
                str = str.replace("'", "");
                if (str.contains("lv_mig")) {
                    Pattern pattern1 =
                            Pattern.compile("(?i)(?<!\\w)(" + str.trim() + ")", Pattern.MULTILINE | Pattern.DOTALL);
                    Matcher matcher1 = pattern1.matcher(matcherString);
                    if (!matcher1.find()) {
                        sb.append(IGaussDBConstants.NEW_LINE).append(str.trim()).append(" TEXT;");
                    }
                }
            }
            sb.append(IGaussDBConstants.NEW_LINE).append("BEGIN ");
        }
        sb.append(input.substring(endIndex));
        return sb.toString();

    }

    /**
    *
    * This method is used to handle dsql file and add parameter in  Actual file.
    * @param queryLine
    * @param line
    * @param path
    * @return     String
    */
    public String getDsqlScriptFile(String queryLine, List<String> line, String path) {
        String envPath = FeatureLoader.getStringProperty("enviroment_file_path");
        String input = queryLine;
        if (!envPath.isEmpty()
                && !(input.matches("(?i)\\/\\*\\s*(\\.RUN\\s+FILE\\s*(=?)\\s*(.*?\\.D?SQL)).*?\\*\\/"))) {
            // Filter DSQL File path
            String filePath = "";
            Pattern pattern = Pattern.compile("(?i).*(\\.RUN\\s+FILE\\s*(=?)\\s*(.*?\\.D?SQL)).*");
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                filePath = getRemoteFilePath(input, matcher);
            }
            FileHandler fileHandler = new FileHandler();
            File file = null;
            try {
                String sourcePath = ApplicationProperty.getStringProperty("sourceFolderLoc");
                file = new File(filePath.replace(" ", ""));
                if (file != null && file.exists()) {
                    // The script's real path is the map key, so differently written calls of one
                    // script share one entry.
                    String runFileline = file.getCanonicalPath();
                    // The calling file is recorded every time, even when its script is already
                    // mapped.
                    TeradataMigrationService.setRunFileContainList(path);
                    // The second path is the location writeDsqlScriptFile copies the script to,
                    // unless that method adds a prefix to the name.
                    String scriptPath = QueryConversionUtility.containsCheck(file.getPath(), sourcePath) ? filePath
                            : sourcePath + File.separator + file.getName();
                    // Only the first sighting of a run-file line, across all threads, registers and
                    // copies the script.
                    if (runFileScriptPath.putIfAbsent(runFileline, scriptPath) == null) {

                        // Find the encoding format of the .run file
                        String encodingFormat = fileHandler.getEncodingFormat(file);
                        List<String> lines = FileUtils.readLines(file, encodingFormat);
                        // The script is copied only when it lies outside the source folder, the
                        // caller lies inside it, and the script is not empty.
                        if (!filePath.isEmpty() && !(file.getPath().contains(sourcePath)) && path.contains(sourcePath)
                                && lines.size() > 0) {
                            writeDsqlScriptFile(filePath, runFileline, file, encodingFormat, lines);
                        }
                    }
                } else {
                    logger.error("DSC_ERR_003_019 Error while loading the .RUN FILE from given location. " + filePath);
                }

            } catch (IOException e) {
                logger.error("DSC_ERR_003_019 Error while loading the .RUN FILE from given location. " + filePath);
            }
        } else {
            logger.error("[DSC_ERR_003_022] " + MessageLoader.getMessage("DSC_ERR_003_022"));
        }
        return input;
    }

    /**
    *
    * write dsql script file
    * @param filePath
    * @param runFileline
    * @param file
    * @param encodingFormat
    * @param lines     void
    */
    private void writeDsqlScriptFile(String filePath, String runFileline, File file, String encodingFormat,
            List<String> lines) {
        try {
            String sourcePath = ApplicationProperty.getStringProperty("sourceFolderLoc");
            File folder = new File(sourcePath);
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                boolean fileCheck = false;
                for (File nameFile : files) {
                    if (file.getName().equals(nameFile.getName())) {
                        fileCheck = true;
                        break;
                    }
                }

                // A "RunFile" prefix is added when an entry of the source folder has the script's
                // name. Example: "/ext/a.sql" next to a source a.sql is copied as "RunFilea.sql".
                String fileName = fileCheck ? "RunFile" + file.getName() : file.getName();
                // Copy the Dsql Script file to source location if not exists.
                String sourceFilename = sourcePath + File.separator + fileName;
                File fileTemp = new File(sourceFilename);
                boolean fileStatus = true;
                if (!fileTemp.exists()) {
                    fileStatus = fileTemp.createNewFile();
                }
                if (fileStatus && FileHandler.isInSecureDir(Paths.get(sourceFilename))) {
                    // This replaces the path stored earlier, because the copy name may carry the
                    // prefix.
                    runFileScriptPath.put(runFileline, sourceFilename);
                    try (FileOutputStream outStream = new FileOutputStream(sourceFilename);
                            OutputStreamWriter osw = new OutputStreamWriter(outStream, encodingFormat);
                            BufferedWriter writeBuffer = new BufferedWriter(osw);) {

                        for (int i = 0; i < lines.size(); i++) {
                            writeBuffer.write(lines.get(i));
                            writeBuffer.newLine();
                        }
                    }
                } else {
                    logger.error("[DSC_ERR_005_029] " + MessageLoader.getMessage("DSC_ERR_005_029")
                            + " Unable to load RunFile.");
                }
            }
        } catch (FileNotFoundException e) {
            logger.error(" Error while loading the file from given location." + filePath);
        } catch (UnsupportedEncodingException e) {
            logger.error(" Error while loading the file from given location." + filePath);
        } catch (IOException e) {
            logger.error("Error while loading the file from given location." + filePath);
        }
    }

    /**
    *
    * get remote file path
    * @param input
    * @param matcher
    * @return     String
    */
    private String getRemoteFilePath(String input, Matcher matcher) {
        String filePath = matcher.group(3);
        if(filePath.matches("(?i).*\\$\\s*\\{\\s*\\w+\\s*\\}.*")) {
            Map<String, String> partTable = TeradataMigrationService.getDSQLScriptFilePath();
            for (Map.Entry<String, String> entry : partTable.entrySet()) {
                String key = entry.getKey();
                if (QueryConversionUtility.containsCheck(input, key)) {
                    String val = entry.getValue();
                    // Example: "${DIR}/a.sql" with DIR mapped to "/data" becomes "/data/a.sql".
                    // Only the first occurrence of each key is replaced.
                    filePath = filePath.replaceFirst("(?i)(=\\s*)?\\$\\s*\\{\\s*" + key + "\\s*\\}",
                            Matcher.quoteReplacement(val));
                }
            }

        } else {
            filePath = filePath.replace("=", "").trim();
        }
        if (filePath.matches("(?i).*\\$\\s*\\{\\s*\\w+\\s*\\}.*")) {
            // An unresolved variable reduces the path to the bare "${name}" token. That path does
            // not exist, so the caller logs a load error.
            filePath = filePath.replaceAll("(?i).*(\\$\\s*\\{\\s*\\w+\\s*\\}).*", "$1");
            logger.error(
                    " Please set the value for the environment variable " + filePath + " in the environment file. ");
        }
        return filePath;
    }
}
