package com.huawei.db.migration.teradata;

import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.InterruptCharSequence;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TeradataBteqHandler class contains methods for converting BTEQ queries in
 * Teradata to gaussdb format
 *
 */

public class TeradataBteqHandler
{

    /**
     * Performs getLogger this code segment gets the logger for the given class
     */
    private static final Logger logger = LogManager.getLogger(TeradataBteqHandler.class);
    /**
     * Value of VAR_EXIST is "lv_mig_obj_exists_check"
     */
    public static final String VAR_EXIST = "lv_mig_obj_exists_check";
    /**
     * Value of VAR_ERROR_CODE is "lv_mig_errorcode"
     */
    public static final String VAR_ERROR_CODE = "lv_mig_errorcode";
    /**
     * Value of VAR_ACTIVITY_COUNT is "lv_mig_activitycount"
     */
    public static final String VAR_ACTIVITY_COUNT = "lv_mig_activitycount";
    /**
     * Value of PAT_SET_END is "(?i)\\.\\.\\s*SET\\s+(\\w+)\\s+(.*?)\\.\\.\\s*END"
     */
    private static final String PAT_SET_END = "(?i)\\.\\.\\s*SET\\s+(\\w+)\\s+(.*?)\\.\\.\\s*END";
    /**
     * Value of ERROR_CODE is 3807
     */
    private static final int ERROR_CODE = 3807;
    /**
     * Value of PAT_SELECT_FROM is (?:\\s+FROM(?!\\s{1,10}\\()\\s+(.*?)
     */
    private static final String PAT_SELECT_FROM = "(?:\\s+FROM(?!\\s{1,10}\\()\\s+(.*?)";
    /**
     * Value of PAT_SELECT_FROM_MATCHING is
     * (?:(?:\\sINNER|\\sLEFT|\\sWHERE)\\s.*?(?:;|\\)\\s*LOOP)|\\).*?;|;)
     */
    private static final String PAT_SELECT_FROM_MATCHING = "(?:(?:\\sINNER|\\sLEFT|\\sWHERE)\\s.*?(?:;|\\)\\s*LOOP)|\\).*?;|;)";
    /**
     * Value of PAT_ACTIVITY_COUNT is "(?i).*\\.IF\\s+ACTIVITYCOUNT(?!\\w).*"
     */
    private static final String PAT_ACTIVITY_COUNT = "(?i).*\\.IF\\s+ACTIVITYCOUNT(?!\\w).*";
    /**
     * Value of PAT_UNDEFINED_TABLE is
     * "(?i).*\\.IF\\s+ERRORCODE\\s*(?:=|<|>|<>|>=|<=)\\s*(3807).*"
     */
    private static final String PAT_UNDEFINED_TABLE = "(?i).*\\.IF\\s+ERRORCODE\\s*(?:=|<|>|<>|>=|<=)\\s*(3807).*";
    /**
     * Value of PAT_BTEQ_CMD is
     * "(?i)\\.(?<!\\w)(GOTO|QUIT|LOGOFF|RETURN)(?!\\w)\\s*(\\w*)\\s*[;]?"
     */
    private static final String PAT_BTEQ_CMD = "(?i)\\.(?<!\\w)(GOTO|QUIT|LOGOFF|RETURN)(?!\\w)\\s*(\\w*)\\s*[;]?";
    /**
     * Value of PAT_BTEQ is
     * "(?i)(?:\\.\\.?for\\s+)?((?:EXECUTE\\s+IMMEDIATE\\s+\\$q\\$)?(?:\\/\\*LOCKING\\s+ROW\\s+FOR\\s+ACCESS\\s*\\*\\/)?(?:SELECT|UPDATE|INSERT|CREATE|DELETE|ALTER|MERGE)(?:(?!\\.\\.).)*?;\\s*(?:\\**\\s*)?(?:#S#\\d+#E#\\s*)*)*(?:\\.\\.?DO\\s+\\@\\@(?:\\$\\{.*?\\}|\\w+).*?)?((?:\\.IF\\s+(?:\\w+)\\s*(?:=|<|>|<>|>=|<=)\\s*(\\'?\\w*\\'?|##QUOTE##\\d+#)\\s+THEN\\s+(?i)\\.(?<!\\w)(GOTO|QUIT|LOGOFF|RETURN)(?!\\w)\\s*(\\w*)\\s*[;]?\\s*(?:#S#\\d+#E#\\s*)*)+)"
     */
    private static final String PAT_BTEQ = "(?i)(?:\\.\\.?for\\s+)?((?:EXECUTE\\s+IMMEDIATE\\s+\\$q\\$)?(?:\\/\\*LOCKING\\s+ROW\\s+FOR\\s+ACCESS\\s*\\*\\/)?(?:SELECT|UPDATE|INSERT|CREATE|DELETE|ALTER|MERGE)(?:(?!\\.\\.).)*?;\\s*(?:\\**\\s*)?(?:#S#\\d+#E#\\s*)*)*(?:\\.\\.?DO\\s+\\@\\@(?:\\$\\{.*?\\}|\\w+).*?)?((?:\\.IF\\s+(?:\\w+)\\s*(?:=|<|>|<>|>=|<=)\\s*(\\'?\\w*\\'?|##QUOTE##\\d+#)\\s+THEN\\s+(?i)\\.(?<!\\w)(GOTO|QUIT|LOGOFF|RETURN)(?!\\w)\\s*(\\w*)\\s*[;]?\\s*(?:#S#\\d+#E#\\s*)*)+)";
    /**
     * Value of SELQRY is
     * "(?i)((?:INSERT\\s+INTO|DELETE\\s+FROM|CREATE\\s+LOCAL).*?)?(SELECT.*?)?(;|\\)\\s*LOOP)"
     */
    private static final Pattern SELQRY = Pattern.compile("(?i)((?:INSERT\\s+INTO|DELETE\\s+FROM|CREATE\\s+LOCAL).*?)?(SELECT.*?)?(;|\\)\\s*LOOP)");
    /**
     * Value of INSERT_PAT is
     * "(?i)((?:INSERT\\s+INTO|DELETE\\s+FROM).*?)?(?:SELECT.*?)?INTO(.*?)?(?:(?:\\s+(FROM(?!\\s{1,10}\\()\\s+.*?)(?:(?:\\sINNER|\\sLEFT|\\sWHERE)\\s.*?(?:;|\\)\\s*LOOP)|\\).*?;|;))|;)"
     */
    private static final Pattern INSERT_PAT = Pattern.compile("(?i)((?:INSERT\\s+INTO|DELETE\\s+FROM).*?)?(?:SELECT.*?)?INTO(.*?)?(?:(?:\\s+(FROM(?!\\s{1,10}\\()\\s+.*?)(?:(?:\\sINNER|\\sLEFT|\\sWHERE)\\s.*?(?:;|\\)\\s*LOOP)|\\).*?;|;))|;)");
    /**
     * Value of SEL_INTO is
     * "(?i)(?<!\\w)select(?!\\w)(.*?)(?<!\\w)into(?!\\w)(.*?);"
     */
    private static final Pattern SEL_INTO = Pattern.compile("(?i)(?<!\\w)select(?!\\w)(.*?)(?<!\\w)into(?!\\w)(.*?);");
    /**
     * Value of ORDER_BY is "(?i)(?<!\\w)(order\\s+by.*?);"
     */
    private static final Pattern ORDER_BY = Pattern.compile("(?i)(?<!\\w)(order\\s+by.*?);");
    /**
     * Value of PRINT_BTEQ_PAT is
     * "(?i)print\\s+BTEQ\\s*<<\\s*ENDOFINPUT\\s*.*?close\\s*\\(.*?\\)\\s*;"
     */
    private static final Pattern PRINT_BTEQ_PAT = Pattern.compile("(?i)print\\s+BTEQ\\s*<<\\s*ENDOFINPUT\\s*.*?close\\s*\\(.*?\\)\\s*;");
    /**
     * Value of MY_PAT is
     * "(?i)\\s*my\\s*\\$\\w+\\s*=\\s*<\\s*<(\\w+);"
     */
    private static final Pattern MY_PAT = Pattern.compile("(?i)\\s*my\\s*\\$\\w+\\s*=\\s*<\\s*<(\\w+);");
    /**
     * Value of EXPORT_PAT is
     * "(?i)\\.\\s*export\\s+file\\s*\\=?\\s*(.*?);"
     */
    private static final Pattern EXPORT_PAT = Pattern.compile("(?i)\\.\\s*export\\s+file\\s*\\=?\\s*(.*?);");
    /**
     * Value of SELECT_FROM_PAT is
     * "(?i)select(.*?)from"
     */
    private static final Pattern SELECT_FROM_PAT = Pattern.compile("(?i)select(.*?)from");
    /**
     * Value of COMMENT_PAT is
     * "(?i)(#S#\\d+#E#\\s*)+"
     */
    private static final Pattern COMMENT_PAT = Pattern.compile("(?i)(#S#\\d+#E#\\s*)+");
    /**
     * Value of SEL_QRY is
     * "(?i)\\.\\.?for\\s+(?:set|select)(.*?)from"
     */
    private static final Pattern SEL_QRY = Pattern.compile("(?i)\\.\\.?for\\s+(?:set|select)(.*?)from");
    /**
     * Value of OTHER_SELECT_PAT is
     * "(?i)((?:^|INSERT|UPDATE|DELETE|CREATE|;|\\s(?!\\())(?:.*?))SELECT(.*?)(;|FROM|WHERE)"
     */
    private static final Pattern OTHER_SELECT_PAT = Pattern.compile("(?i)((?:^|INSERT|UPDATE|DELETE|CREATE|;|\\s(?!\\())(?:.*?))SELECT(.*?)(;|FROM|WHERE)");
    /**
     * Value of INSERT_INTO_PAT is
     * "(?i)(?<!\\$)INSERT\\s+INTO\\s+(.*?);"
     */
    private static final Pattern INSERT_INTO_PAT = Pattern.compile("(?i)(?<!\\$)INSERT\\s+INTO\\s+(.*?);", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Value of UPDATE_PAT is "(?i)(?<!\\$)UPDATE\\s+(.*?);"
     */
    private static final Pattern UPDATE_PAT = Pattern.compile("(?i)(?<!\\$)UPDATE\\s+(.*?);", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Value of UPDATE_SET_PAT is "(?i)(?<!\\$)UPDATE\\s+(.*?)SET.*?;"
     */
    private static final Pattern UPDATE_SET_PAT = Pattern.compile("(?i)(?<!\\$)UPDATE\\s+(.*?)SET.*?;", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Value of DELETE_FROM_PAT is
     * "(?i)(?<!\\$)DELETE\\s+FROM\\s+(.*?);"
     */
    private static final Pattern DELETE_FROM_PAT = Pattern.compile("(?i)(?<!\\$)DELETE\\s+FROM\\s+(.*?);", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Value of DROP_TABLE_PAT is
     * "(?i)(?<!\\$)DROP\\s+TABLE\\s+(.*?);"
     */
    private static final Pattern DROP_TABLE_PAT = Pattern.compile("(?i)(?<!\\$)DROP\\s+TABLE\\s+(.*?);");
    /**
     * Value of CREATE_TABLE_PAT is
     * "(?i)CREATE\\s+(?:.*?)\\s+TABLE\\s+(.*?);"
     */
    private static final Pattern CREATE_TABLE_PAT = Pattern.compile("(?i)CREATE\\s+(?:.*?)\\s+TABLE\\s+(.*?);", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Value of ACTIVITY_COUNT_PAT is
     * "(?i)(?<!\\w)\\$(ACTIVITYCOUNT(?:1|2))(?!\\w)"
     */
    private static final Pattern ACTIVITY_COUNT_PAT = Pattern.compile("(?i)(?<!\\w)\\$(ACTIVITYCOUNT(?:1|2))(?!\\w)");
    /**
     * PAT_IF contains regex to match the if block. Value of PAT_IF is
     * "(?i)(?:\\.IF\\s+(\\'?\\w+\\'?)\\s*(=|<|>|<>|>=|<=)\\s*(\\'?\\w*\\'?|##QUOTE##\\d+#)\\s+THEN\\s+(?i)\\.(?<!\\w)(GOTO|QUIT|LOGOFF|RETURN)(?!\\w)\\s*(\\w*)\\s*[;]?\\s*((#S#\\d+#E#\\s*)*))"
     */
    private static final String PAT_IF = "(?i)(?:\\.IF\\s+(\\'?\\w+\\'?)\\s*(=|<|>|<>|>=|<=)\\s*(\\'?\\w*\\'?|##QUOTE##\\d+#)\\s+THEN\\s+(?i)\\.(?<!\\w)(GOTO|QUIT|LOGOFF|RETURN)(?!\\w)\\s*(\\w*)\\s*[;]?\\s*((#S#\\d+#E#\\s*)*))";
    /**
     * PAT_PRINT_BTEQ contains regex to match print bteq input block. Value of
     * PAT_PRINT_BTEQ is "(?i)print\\s+BTEQ\\s*<<\\s*ENDOFINPUT\\s*;"
     */
    private static final String PAT_PRINT_BTEQ = "(?i)print\\s+BTEQ\\s*<<\\s*ENDOFINPUT\\s*;";
    /**
     * PAT_END_CLOSE contains regex to match end of print bteq block. Value of
     * PAT_END_CLOSE is "(?i)ENDOFINPUT.*?CLOSE\\s*\\(\\s*BTEQ\\s*\\)\\s*;"
     */
    private static final String PAT_END_CLOSE = "(?i)ENDOFINPUT.*?CLOSE\\s*\\(\\s*BTEQ\\s*\\)\\s*;";
    /**
     * VARIABLE_PREFIX contains the value of variable prefix i.e. "lv_mig_"
     */
    private static final String VARIABLE_PREFIX = "lv_mig_";
    /**
     * SEMICOLON_SPACE contains the semicolon and single space, i.e "; "
     */
    private static final String SEMICOLON_SPACE = "; ";
    /**
     * RETURN contains string "RETURN ;", used at multiple places
     */
    private static final String RETURN = "RETURN ;";
    /**
     * RAISE_EXCEPTION contains the string "RAISE EXCEPTION ", used at multiple
     * places
     */
    private static final String RAISE_EXCEPTION = "RAISE EXCEPTION ";
    /**
     * dsqlSupport is boolean which returns true when dsql support feature is
     * enable else false
     */
    private boolean dsqlSupport = false;
    /**
     * startWithSel is boolean to validate the query starts with select or not
     */
    private boolean startWithSel = false;
    /**
     * varFound is boolean to validate the lv_mig variable found or not
     */
    private boolean varFound = false;
    /**
     * inputTemp holds the query being processed while replacing aliases with
     * lv_mig variables
     */
    private String inputTemp;
    /**
     * columnsArray is an ArrayList of String class.
     */
    private ArrayList< String > columnsArray = new ArrayList<>(10);
    /**
     * prefixArray is an ArrayList of String class.
     */
    private ArrayList< String > prefixArray = new ArrayList<>(10);
    /**
     * currentIndex is int defines the index of the current columns.
     */
    private int currentIndex = 0;
    /**
     * outputBuff is StringBuffer variable used as working buffer while
     * processing a BTEQ block. It is used to append declare, if condition and
     * begin of migrated queries.
     */
    private StringBuffer outputBuff;
    /**
     * lVariable is String variable used to store alias starting with lv_mig_.
     */
    private String lVariable;
    /**
     * viewTableBase is boolean to validate the viewTable with base table is
     * present or not
     */
    private boolean viewTableBase;

    /**
     * Performs BTEQ conversion. doBteqProcess takes the original dml query as
     * argument and returns the converted dml query.
     *
     * @param input
     *            input String query
     * @return String value
     */
    public String doBteqProcess(String input)
    {
        /*
         * "DAY FROM","MONTH FROM","YEAR FROM" denote a field rather than a
         * function, so FROM is replaced with ~DT~SB~PTRN~ to distinguish it
         */
        String inputSql = input.replaceAll("(?<!\\w)(DAY|MONTH|YEAR)(?!\\w)\\s+FROM", "$1 ~DT~SB~PTRN~");
        // dsqlSupport must be loaded before performActivityCountMigration on the next line, which
        // does nothing unless it is true.
        dsqlSupport = FeatureLoader.getBooleanProperty("dsqlSupport");
        // This runs while the original line breaks are still in the text; block matching starts
        // only after they are removed.
        inputSql = performActivityCountMigration(inputSql);
        // Line breaks are removed before any block matching. Most patterns applied to this text
        // are compiled without DOTALL, so "." would stop at each break, and a statement spread
        // over several lines would not match as one.
        inputSql = inputSql.replace(IGaussDBConstants.NEW_LINE, "");
        Matcher matcher = PRINT_BTEQ_PAT.matcher(inputSql);
        StringBuffer output = new StringBuffer(128);
        // In this branch only text inside PRINT BTEQ << ENDOFINPUT ... close(...); blocks reaches
        // the output. Each block is converted on its own, and text around the blocks is not
        // appended.
        if (inputSql.matches("(?i).*print\\s+BTEQ\\s*<<\\s*ENDOFINPUT.*"))
        {
            while (matcher.find())
            {
                // Reassigning inputSql does not affect the matcher, which keeps scanning the
                // string it was created with.
                inputSql = matcher.group();
                // Process each bteq block
                processBteqBlock(inputSql, output);
            }
        }
        else if (inputSql.matches("(?i).*my\\s*\\$\\w+\\s*=\\s*<\\s*<\\w+;.*"))
        {
            // A "my $var = <<TAG;" header is handled per tag instead of as one BTEQ block.
            doSqlLangProcess(inputSql, output);
        }
        else
        {
            // Any other text, including empty input, is converted as one block.
            processBteqBlock(inputSql, output);
        }
        return output.toString();
    }

    /**
     * Process SQL Lang block for if statements.
     *
     * @param input
     *            input String query
     * @param buffer
     *            output buffer
     */
    private void doSqlLangProcess(String input, StringBuffer buffer)
    {
        String output = input;
        // The matcher keeps scanning the original text even though output is reassigned below, so
        // its positions stay valid for input.
        Matcher matcher = MY_PAT.matcher(output);
        while (matcher.find())
        {
            String header = matcher.group();
            String sqlLangTag = matcher.group(1);
            // The block starts right after the header and runs to the next copy of the tag. For
            // example, a 14-character header at 0 gives a block starting at 14. Without a closing
            // tag, the block runs to the end of the input.
            int startIndex = matcher.start() + header.length();
            int index = input.indexOf(sqlLangTag, startIndex);
            String block = "";
            if (index != -1)
            {
                block = input.substring(startIndex, index);
            }
            else
            {
                block = input.substring(startIndex);
            }
            outputBuff = new StringBuffer();
            // The header goes into outputBuff first because doProcessBteqIf reads the whole buffer
            // back and returns it, so the returned text starts with the header. The buffer is
            // empty again when that call returns.
            outputBuff.append(header);
            // create map for storing the quote string
            Map< String, String > quoteMap = new LinkedHashMap<>(10);
            output = doProcessBteqIf(block, quoteMap);
            // Adding processed block and sqlLangTag
            outputBuff.append(output);
            outputBuff.append(sqlLangTag);
            // Placeholders are restored only after the tag is added, so the whole block is
            // restored in one pass.
            output = QueryConversionUtility.getRplFromMap(outputBuff.toString(), quoteMap, "(##QUOTE##\\d+#)");
            outputBuff.setLength(0);
            // Adding processed output to final buffer
            buffer.append(output);
            quoteMap.clear();
        }
    }

    /**
     * Process bteq block.
     *
     * @param input
     *            input String query
     * @param sb
     *            output buffer
     */
    private void processBteqBlock(String input, StringBuffer sb)
    {
        String output = input;
        // Each block gets a fresh buffer because doProcessBteqIf reads back everything in
        // outputBuff.
        outputBuff = new StringBuffer(128);
        if (output.matches("(?i).*(?i)print\\s+BTEQ\\s*<<\\s*ENDOFINPUT\\s*;.*"))
        {
            output = output.replaceAll("(?i)print\\s+BTEQ\\s*<<\\s*ENDOFINPUT\\s*;", "");
            // The header is re-emitted in a fixed form at the start of the buffer so it comes
            // before the DECLARE block generated for the body.
            outputBuff.append("PRINT BTEQ << ENDOFINPUT ; ");
        }
        String endofclose = "";
        if (output.matches("(?i).*(?i)ENDOFINPUT.*?CLOSE\\s*\\(\\s*BTEQ\\s*\\)\\s*;.*"))
        {
            Matcher matcher = Pattern.compile("(?i)ENDOFINPUT.*?CLOSE\\s*\\(\\s*BTEQ\\s*\\)\\s*;").matcher(output);
            if (matcher.find())
            {
                // The closing part is cut out so the IF conversion does not touch it, and it is
                // re-attached after the converted body at 364.
                endofclose = matcher.group();
                output = output.replaceAll("(?i)ENDOFINPUT.*?CLOSE\\s*\\(\\s*BTEQ\\s*\\)\\s*;", "");
            }
        }
        // Create map for storing the quote string
        Map< String, String > quoteMap = new LinkedHashMap<>(10);
        // Process the BTEQ IF blocks
        output = doProcessBteqIf(output, quoteMap);
        output = output + endofclose;
        // Processing BTEQ commands (GOTO/QUIT/LOGOFF/RETURN)
        output = replaceBteqCmd(output);
        // Processing ..IF and ..END-IF blocks
        output = processDoubleDotFunction(output);
        // Adding processed block to final buffer
        sb.append(QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)"));
        quoteMap.clear();
    }

    /**
     * Process bteq block for if statements and prints in output.
     *
     * @param input
     *            input String query
     * @param quoteMap
     *            Map of quotes
     * @return processed string
     */
    private String doProcessBteqIf(String input, Map< String, String > quoteMap)
    {
        String inputSql = input;
        String inputQry = input;
        // Convert .FOR SET into .FOR SELECT
        inputSql = inputSql.replaceAll("(?i)\\.for\\s+set", ".FOR SELECT");
        inputQry = input.replaceAll("(?i)\\.for\\s+set", ".FOR SELECT");
        // The .FOR SET rewrite cannot add or remove an .IF, so checking the unmodified input gives
        // the same result.
        if (input.matches("(?i).*\\.IF\\s+.*"))
        {
            // Extract the query for if condition
            getQryForIf(quoteMap, inputQry);
        }
        else
        {
            // No IF condition, the query is appended as it is
            outputBuff.append(inputQry);
        }
        // doLoopToExecute reads the whole buffer, including any header the caller placed there.
        inputSql = doLoopToExecute(outputBuff);
        if (!startWithSel)
        {
            // startWithSel is set only by getQueryBlock for a bare SELECT. When no such query was
            // seen, the NUMBER(1) declaration of lv_mig_obj_exists_check is removed.
            inputSql = inputSql.replaceAll("(?i)lv_mig_obj_exists_check\\s+number\\s*\\(\\s*1\\s*\\)\\s*\\;", "");
        }
        // The buffer is cleared so the next block and the caller start with it empty.
        outputBuff.setLength(0);
        // If ACTIVITYCOUNT is used.
        inputSql = inputSql.replaceAll("(?i)(EXCEPTION.*?END\\s*;\\s*IF.*?END\\s+IF;\\s+\\.\\.\\s*IF\\s+)(ACTIVITYCOUNT)",
                "lv_mig_activitycount := SQL%ROWCOUNT ; $1 lv_mig_activitycount");
        return inputSql;
    }

    /**
     * Extract Query for IF block. getQryForIf takes input query having if
     * statement as input and generates the proper query for if statement and
     * appends generated query to the output buffer.
     *
     * @param quoteMap
     *            Map of quotes
     * @param input
     *            input String query
     */
    public void getQryForIf(Map< String, String > quoteMap, String input)
    {
        String inputQry = input;
        // Process the query for if condition
        inputQry = processDotDotIfBlock(inputQry);
        // Get the declare block query
        outputBuff.append(getDeclareBlock(inputQry));
        String inputSql = doProcessVariable(inputQry);
        outputBuff.append(" BEGIN ");
        // process quotes and insert ##QUOTE## in the matcher.
        inputSql = QueryConversionUtility.getSingleDoubleQuoteMap(inputSql, quoteMap);
        // Group 1 is the statement before the .IF chain; group 2 is the chain of .IF ... THEN
        // .GOTO/.QUIT/.LOGOFF/.RETURN commands.
        Pattern pattern = Pattern.compile(PAT_BTEQ);
        Matcher matcher = pattern.matcher(inputSql);
        int endIndex = 0;
        int qryIdx = 0;
        int ifIdx = 0;
        boolean doLoop = false;
        while (matcher.find())
        {
            // Group 1 of PAT_BTEQ is a repeated group, so the Matcher reports only its last
            // repetition. When several statements precede one .IF chain, group 1 holds the last
            // statement, and the earlier ones fall into the gap copied from endIndex. start(1) is
            // -1 when only an .IF chain matched; that case goes to commentUnsupported.
            int startIndex = matcher.start(1);
            qryIdx = matcher.end(1);
            ifIdx = matcher.start(2);
            String query = matcher.group(1);
            if (startIndex != -1)
            {
                // Outside a ..FOR, the text since the previous match is copied as it is. Inside
                // one, it is copied without the ..FOR marker, and only when dsqlSupport is on.
                if (!matcher.group(0).matches("(?i).*\\.\\s*for(?!\\w).*"))
                {
                    outputBuff.append(inputSql.substring(endIndex, startIndex));
                }
                else if (dsqlSupport)
                {
                    // Getting the for loop query
                    outputBuff.append(inputSql.substring(endIndex, startIndex)
                            .replaceAll("(?i)\\.\\.\\s*FOR(?!\\w)", ""));
                    // doLoop is not reset, so every later match in this call also gets its query
                    // block without a leading BEGIN.
                    doLoop = true;
                    // getOutForLoop has already written the FOR ... LOOP BEGIN header and returns
                    // "", so getQueryBlock adds no second copy of the query.
                    query = getOutForLoop(outputBuff, query, matcher);
                    // This copies the text between the loop query and the .IF chain, such as a
                    // ..DO directive.
                    outputBuff.append(inputSql.substring(qryIdx, ifIdx));
                }
                String bteqCmd = matcher.group(2);
                // It checks the activity count in condition
                boolean hasActivityCount = bteqCmd.matches(PAT_ACTIVITY_COUNT);
                // It checks the error code in condition
                boolean hasUndefinedTable = bteqCmd.matches(PAT_UNDEFINED_TABLE);
                // Getting the query as per requirement
                outputBuff.append(getQueryBlock(query, hasActivityCount, hasUndefinedTable, doLoop));
                // Handling end of for loop
                handleEndFor(matcher);
                // The test covers the whole input, and appendOutputForExport takes the first
                // .EXPORT file name, so every statement matched here gets a COPY to that file.
                if (inputSql.matches("(?i).*\\.export(?!\\w).*"))
                {
                    appendOutputForExport(outputBuff, inputSql, EXPORT_PAT, query);
                }
                // Processing the BTEQ for if condition
                outputBuff.append(getBteqBlock(inputQry, bteqCmd));
            }
            else
            {
                // An .IF chain with no statement before it is kept only as a comment.
                commentUnsupported(inputSql, outputBuff, matcher, endIndex);
            }
            endIndex = matcher.end();
        }
        // The text after the last match is copied, then the block opened by DECLARE ... BEGIN is
        // closed.
        getAppendedBuf(outputBuff, inputSql, endIndex);
        // Adding the quote to lv_mig variables
        addQuoteToLvVariable(quoteMap);
    }

    /**
     * Handling end of for loop. Appends END LOOP and removes the ..end-for
     * marker from the output buffer.
     *
     * @param matcher
     *            Matcher for PAT_BTEQ
     */
    private void handleEndFor(Matcher matcher)
    {
        // Regex to match end for loop
        if (matcher.group().matches("(?i).*\\.\\.\\s*end-for(?!\\w).*"))
        {
            // END LOOP closes the loop opened by getOutForLoop. The ..end-for markers are then
            // removed so doLoopToExecute does not add a second END LOOP for them.
            outputBuff.append("END LOOP;");
            // Removing the end of bteq for loop (..end-for)
            String inpSql = outputBuff.toString().replaceAll("(?i)\\.\\.?end\\s*\\-\\s*for", "");
            outputBuff.setLength(0);
            outputBuff.append(inpSql);
        }
    }

    /**
     * getAppendedBuf append the remaining matched input into output buffer.
     *
     * @param outputBuffer
     *            output buffer
     * @param inputSql
     *            input String query
     * @param endIndex
     *            end index
     */
    public void getAppendedBuf(StringBuffer outputBuffer, String inputSql, int endIndex)
    {
        // Append the remaining matched input into output
        outputBuffer.append(inputSql.substring(endIndex));
        // " END; /" closes the block started by the DECLARE and BEGIN written in getQryForIf, and
        // "/" ends the statement.
        outputBuffer.append(" END; /");
    }

    /**
     * doLoopToExecute converts the DO directive to EXECUTE IMMEDIATE.
     *
     * @param outputBuffer
     *            output buffer
     * @return output string
     */
    public String doLoopToExecute(StringBuffer outputBuffer)
    {
        // The rewrite below turns, for example, ".DO @@${sql}@@" into " EXECUTE IMMEDIATE
        // lv_mig_sql;". At least one whitespace character must come before the @@.
        String inputSql = outputBuffer.toString();
        // replace do directive with EXECUTE IMMEDIATE
        inputSql = inputSql.replaceAll("(?i)(?:\\.\\.?do)?\\s+\\@\\@\\$\\s*\\{(.*?)\\}\\@\\@",
                " EXECUTE IMMEDIATE lv_mig_$1;");
        // Only with dsqlSupport are the remaining ..END-FOR markers turned into END LOOP.
        if (dsqlSupport)
        {
            // Replace end of for loop by converting to END LOOP
            inputSql = inputSql.replaceAll("(?i)\\.\\.?end\\s*\\-\\s*for", "END LOOP;");
        }
        // Removing export statement from the output.
        inputSql = inputSql.replaceAll("(?i)\\.\\s*export\\s+file\\s*\\=?\\s*.*?;", "");
        return inputSql;
    }

    /**
     * Gets the out for loop. getOutForLoop takes input query and matcher object
     * as a input params for BTEQ loops and generates in PostgreSQL format
     *
     * @param outputBuffer
     *            output buffer
     * @param qry
     *            input String query
     * @param matcher
     *            Matcher for PAT_BTEQ
     * @return processed query
     */
    public String getOutForLoop(StringBuffer outputBuffer, String qry, Matcher matcher)
    {
        String query = qry;
        ColumnSplitter split = new ColumnSplitter();
        Matcher col = SELECT_FROM_PAT.matcher(query);
        // The loop query loses every ';' so it fits inside the parentheses. For example, "SELECT a
        // AS x FROM t;" gives "FOR rec IN ( SELECT a AS x FROM t ) LOOP BEGIN ".
        outputBuffer.append("FOR rec IN ( ").append(query.replace(";", "")).append(" ) ")
                .append("LOOP BEGIN ");
        // SELECT_FROM_PAT has no word boundaries and takes the first "select ... from" in the
        // query.
        if (col.find())
        {
            List< String > colWithAlias = split.doGetAllColumns(col.group(1));
            List< String > colName = QueryConversionUtility.getColList(colWithAlias);
            List< String > alias = QueryConversionUtility.doGetAliasList(colWithAlias);
            // The loop stops at the shorter of the two lists.
            for (int i = 0; i < colName.size() && i < alias.size(); i++)
            {
                // Each alias x gives "lv_mig_x := rec.x;", copying the row into the variable
                // declared by declareForLoop.
                outputBuffer.append(VARIABLE_PREFIX).append(alias.get(i)).append(" := rec.").append(alias.get(i)).append(
                        ";");
            }
        }
        // The empty result tells the caller not to emit the query again.
        query = "";
        return query;
    }

    /**
     * Append output for export statement. If the query has an .export file
     * statement it is converted to a COPY statement.
     *
     * @param outputBuffer
     *            The output buffer.
     * @param inputSql
     *            The input SQL.
     * @param exportPat
     *            The export pattern.
     * @param query
     *            The query.
     */
    public void appendOutputForExport(StringBuffer outputBuffer, String inputSql, Pattern exportPat, String query)
    {
        String fileName = "";
        Matcher expMatcher = exportPat.matcher(inputSql);
        if (expMatcher.find())
        {
            // group(1) is the text after FILE and an optional "=", up to the first ';'. For
            // example, ".EXPORT FILE=out.txt;" gives "out.txt"; with no match the file name stays
            // "".
            fileName = expMatcher.group(1);
        }
        // The COPY sits inside $q$ quotes, so the single quotes around the file name need no
        // escaping. "\t" is a real tab character inside the E'' literal.
        outputBuffer.append("EXECUTE $q$COPY (").append(query).append(" ) TO '").append(fileName).append(
                "' CSV HEADER DELIMITER E'\t'$q$;");
    }

    /**
     * commentUnsupported() method comments unsupported statements, i.e. the
     * IF commands matched without a preceding query.
     *
     * @param input
     *            input String query
     * @param outputBuffer
     *            output buffer to append generated statements
     * @param matcher
     *            Matcher for PAT_BTEQ
     * @param endIndex
     *            end index
     */
    private void commentUnsupported(String input, StringBuffer outputBuffer, Matcher matcher, int endIndex)
    {
        int matchStartIndex = matcher.start(2);
        // The text between the previous match and the .IF chain is copied unchanged.
        String match = input.substring(endIndex, matchStartIndex);
        outputBuffer.append(match);
        match = input.substring(matchStartIndex, matcher.end());
        Matcher matcherComment = COMMENT_PAT.matcher(match);
        int commentStartIndex = -1;
        // Only the first run of markers is located; everything from it onwards stays uncommented.
        if (matcherComment.find())
        {
            commentStartIndex = matcherComment.start();
        }
        if (commentStartIndex != -1)
        {
            String statement = match.substring(0, commentStartIndex);
            commentStatement(outputBuffer, statement);
            outputBuffer.append(" ").append(match.substring(commentStartIndex));
        }
        else
        {
            commentStatement(outputBuffer, match);
        }
    }

    /**
     * Comment the matched query.
     *
     * @param outputBuffer
     *            output buffer to append generated statements
     * @param match
     *            Matched query
     */
    private void commentStatement(StringBuffer outputBuffer, String match)
    {
        // handling for other statements
        outputBuffer.append("/*").append(match).append("*/");
    }

    /**
     * getDeclareBlock() method creates the declare block. This method generates
     * the declare block for lv_mig_obj_exists_check, lv_mig_errorcode and
     * lv_mig_activitycount variables and returns it.
     *
     * @param input
     *            input String
     * @return processed string consisting of declare block
     */
    private String getDeclareBlock(String input)
    {
        // It checks the activity count in IF condition
        boolean hasActivityCount = input.matches("(?i).*\\.IF\\s+ACTIVITYCOUNT(?!\\w).*");
        StringBuffer output = new StringBuffer(128);
        // lv_mig_errorcode is NUMBER(4) so it can hold the 3807 and -1 assigned in getQueryBlock.
        output.append("DECLARE ").append(VAR_EXIST).append(" NUMBER(1); ").append(VAR_ERROR_CODE).append(" NUMBER(4); ");
        if (hasActivityCount)
        {
            // This is declared only when an .IF tests ACTIVITYCOUNT, which matches where
            // getQueryBlock assigns it.
            output.append(VAR_ACTIVITY_COUNT).append(" NUMBER(6); ");
        }
        // This is always declared; addQuoteToLvVariable drops it when no base table lookup was
        // generated.
        output.append("lv_mig_view_basetable TEXT;");
        if (input.matches("(?i).*\\.\\.\\s*FOR(?!\\w).*"))
        {
            // rec is the row variable of the FOR rec IN loops that getOutForLoop writes.
            output.append("rec RECORD;");
        }
        // Declare the variable in for loop
        declareForLoop(input, output);
        return output.toString();
    }

    /**
     * It declares the lv_mig variables for for loop.
     *
     * @param input
     *            input String
     * @param output
     *            output buffer
     */
    private void declareForLoop(String input, StringBuffer output)
    {
        if (QueryConversionUtility.containsCheck(input, ".for"))
        {
            Matcher selQryMatch = SEL_QRY.matcher(input);
            String cols = "";
            // Get the first matched result
            if (selQryMatch.find())
            {
                // Only the first .FOR SET/SELECT column list is used. Each alias is declared TEXT;
                // for example, alias x gives "lv_mig_x TEXT ;".
                cols = selQryMatch.group(1);
                ColumnSplitter splitter = new ColumnSplitter();
                List< String > columnList = splitter.doGetAllColumns(cols);
                List< String > aliasList = QueryConversionUtility.doGetAliasList(columnList);
                // Get the alias for query
                for (int i = 0; i < aliasList.size() && i < columnList.size(); i++)
                {
                    String aliasTrim = aliasList.get(i).trim();
                    output.append(VARIABLE_PREFIX).append(aliasTrim).append(" TEXT ").append(";");
                }
            }
        }
    }

    /**
     * getQueryBlock generates the query block. This method generates the query
     * block for if condition and generates output accordingly by appending
     * processed query to the output
     *
     * @param query
     *            input String
     * @param hasActivityCount
     *            boolean hasActivityCount
     * @param hasUndefinedTable
     *            boolean isUndefinedTable
     * @param doLoop
     *            boolean doLoop
     * @return processed query
     */
    private String getQueryBlock(String query, boolean hasActivityCount, boolean hasUndefinedTable, boolean doLoop)
    {
        String tempQuery = query;
        StringBuffer outputBuffer = new StringBuffer(128);
        // A SELECT at the start (optionally behind the LOCKING ROW FOR ACCESS comment) that
        // containsCheck finds no " INTO " in has no target, so it is turned into an existence
        // count. Any other statement is emitted as written.
        boolean startsWithQuery = tempQuery.matches("(?i)(?:(?:(?:(?:\\/\\*LOCKING\\s+ROW\\s+FOR\\s+ACCESS\\s*\\*\\/)SELECT(?!\\w).*))|(?:^SELECT(?!\\w).*))") && !QueryConversionUtility
                .containsCheck(query, " INTO ");
        if (!doLoop)
        {
            // Inside a loop, getOutForLoop has already opened "LOOP BEGIN", so no second BEGIN is
            // added.
            outputBuffer.append("BEGIN ");
        }
        // For "SELECT 1 FROM t;" with no ACTIVITYCOUNT or 3807 test, the result is "BEGIN SELECT
        // COUNT(*) INTO lv_mig_obj_exists_check FROM ( SELECT 1 FROM t ) LIMIT 1; lv_mig_errorcode
        // := 0; EXCEPTION WHEN OTHERS THEN lv_mig_errorcode := -1; END; ".
        if (startsWithQuery)
        {
            startWithSel = true;
            // Appending lv_mig_ variable
            outputBuffer.append("SELECT COUNT(*) INTO ").append(VAR_EXIST).append(" FROM ( ");
            // Semicolons are removed because the query becomes a subquery.
            tempQuery = tempQuery.replace(";", "");
        }
        outputBuffer.append(tempQuery);
        if (startsWithQuery)
        {
            outputBuffer.append(" ) LIMIT 1; ");
        }
        // This is set after the statement, so it stays 0 only when the statement did not raise;
        // otherwise the EXCEPTION branches below set it.
        outputBuffer.append(VAR_ERROR_CODE).append(" := 0; ");
        // For a wrapped SELECT the count is read from lv_mig_obj_exists_check; other statements
        // use SQL%ROWCOUNT.
        if (hasActivityCount)
        {
            // Setting the value of activity counted
            outputBuffer.append(VAR_ACTIVITY_COUNT).append(" := ").append(startsWithQuery ? VAR_EXIST : "SQL%ROWCOUNT").append(
                    "; ");
        }
        outputBuffer.append("EXCEPTION ");
        // UNDEFINED_TABLE is mapped to 3807 so a script test ".IF ERRORCODE = 3807" sees the same
        // number. It must come before WHEN OTHERS, which sets -1 for everything else.
        if (hasUndefinedTable)
        {
            outputBuffer.append("WHEN UNDEFINED_TABLE THEN ").append(VAR_ERROR_CODE).append(" := ").append(ERROR_CODE)
                    .append("; ");
        }
        outputBuffer.append("WHEN OTHERS THEN ").append(VAR_ERROR_CODE).append(" := -1; ").append("END; ");
        return outputBuffer.toString();
    }

    /**
     * Generates the bteq statements.
     *
     * @param input
     *            input String
     * @param bteqCmd
     *            bteq command
     * @return String statement
     */
    private String getBteqBlock(String input, String bteqCmd)
    {
        StringBuffer outputBuffer = new StringBuffer(128);
        // Each ".IF v op value THEN .cmd label" becomes IF ... END IF, and text between matches is
        // copied. For example, ".IF ERRORCODE <> 0 THEN .QUIT 8;" gives "IF lv_mig_errorcode<> 0
        // THEN RAISE EXCEPTION '8'; END IF;".
        Pattern pattern = Pattern.compile(PAT_IF);
        Matcher matcher = pattern.matcher(bteqCmd);
        int endIndex = 0;
        while (matcher.find())
        {
        	getBufTillNextMatch(bteqCmd, outputBuffer, endIndex, matcher);
            String command = matcher.group(1);
            String operator = matcher.group(2);
            String errorCode = matcher.group(3);
            String gotoQuit = matcher.group(4);
            String label = matcher.group(5);
            String comment = matcher.group(6);
            // The operand is kept as written, including quotes or a ##QUOTE##n# placeholder that
            // is restored later.
            String condition = operator + " " + errorCode;
            outputBuffer.append(processCommand(input, command, condition, gotoQuit, label));
            if (comment != null)
            {
                outputBuffer.append(" ").append(comment).append(" ");
            }
            endIndex = matcher.end();
        }
        outputBuffer.append(bteqCmd.substring(endIndex));
        return outputBuffer.toString();
    }

    /**
     * Handle If statement.
     *
     * @param input
     *            input String
     * @param command
     *            command value
     * @param condition
     *            condition value
     * @param gotoQuit
     *            gotoQuit value
     * @param label
     *            label value
     * @return String statement
     */
    private String processCommand(String input, String command, String condition, String gotoQuit, String label)
    {
        StringBuffer outputBuffer = new StringBuffer(128);
        String variable = getVariableName(command);
        // The variable is followed directly by the condition, which begins with the operator.
        outputBuffer.append("IF ").append(variable).append(condition).append(" THEN ");
        outputBuffer.append(handleConditionalCommand(input, gotoQuit, label));
        outputBuffer.append("END IF;");
        return outputBuffer.toString();
    }

    /**
     * Replace variables used in errorcode.
     *
     * @param command
     *            The command
     * @return the variable name for the command
     */
    private String getVariableName(String command)
    {
        String variable = command;
        // Only ERRORCODE and ACTIVITYCOUNT, in any case, are mapped; other operands pass through
        // unchanged.
        if ("ERRORCODE".equalsIgnoreCase(command))
        {
            variable = "lv_mig_errorcode";
        }
        else if ("ACTIVITYCOUNT".equalsIgnoreCase(command))
        {
            variable = "lv_mig_activitycount";
        }
        return variable;
    }

    /**
     * Error handle in bteq replaceBteqCmd will convert bteq cmd to SQL
     * equivalent.
     *
     * @param input
     *            input String
     * @return String replaced value String
     */
    private String replaceBteqCmd(String input)
    {
        String output = input;
        // This handles commands outside .IF chains; getBteqBlock has already converted those
        // inside chains.
        Pattern patternCmd = Pattern.compile(PAT_BTEQ_CMD);
        Matcher matcherCmd = patternCmd.matcher(input);
        // Commands are rewritten before .LABEL lines become <<label>> because the GOTO branch of
        // handleConditionalCommand looks for the literal .LABEL text in the string it is given.
        while (matcherCmd.find())
        {
            String gotoQuit = matcherCmd.group(1);
            String label = matcherCmd.group(2);
            String retValue = handleConditionalCommand(output, gotoQuit, label);
            // The label lookup uses the current output. String.replace swaps every literal copy of
            // the matched command, so identical commands are all converted on the first pass.
            output = output.replace(matcherCmd.group(), retValue);
        }
        // Handling BTEQ LABEL
        output = output.replaceAll("(?i)\\.LABEL\\s+(\\w+)\\s*[;]?", "<<$1>>");
        // Handling for session
        output = output.replaceAll("(?i)(?<!\\w)(FOR\\s+SESSION)(?!\\w)", "/* $1 */");
        return output;
    }

    /**
     * Handle bteq condition matched.
     *
     * @param input
     *            input String
     * @param gotoQuit
     *            gotoQuit matched
     * @param label
     *            label matched
     * @return String bteq command equivalent query
     */
    private String handleConditionalCommand(String input, String gotoQuit, String label)
    {
        String quoteCode = null;
        StringBuffer outputBuffer = new StringBuffer(128);
        // For QUIT
        if ("QUIT".equalsIgnoreCase(gotoQuit))
        {
            // isNumber gives -1 for non-numeric text, 0 for a null or empty label, and otherwise
            // the value. So ".QUIT" and ".QUIT 0" both become RETURN.
            int errorCode = toErrorCode(label);
            switch (errorCode)
            {
                // Invalid Error code
                case -1:
                    // A non-numeric label becomes the argument of a '%' format. For example,
                    // ".QUIT lv_rc" gives "RAISE EXCEPTION '%', lv_rc; ".
                    quoteCode = "'%', " + label;
                    outputBuffer.append(RAISE_EXCEPTION).append(quoteCode).append("; ");
                    break;
                // Zero or no error code
                case 0:
                    outputBuffer.append(RETURN).append(" ");
                    break;
                default:
                    // For example, ".QUIT 8" gives "RAISE EXCEPTION '8'; ".
                    quoteCode = "'" + errorCode + "'";
                    outputBuffer.append(RAISE_EXCEPTION).append(quoteCode).append("; ");
                    break;
            }
        }
        else if ("GOTO".equalsIgnoreCase(gotoQuit))
        {
            // The label goes into the regex unescaped; both callers capture it with \w*, so it
            // holds no metacharacters. If no matching .LABEL exists in the text, the GOTO becomes
            // an exception with '-1'.
            if (input.matches("(?i).*\\.LABEL\\s+" + label + "(?!\\w).*"))
            {
                outputBuffer.append("GOTO ").append(label).append("; ");
            }
            else
            {
                outputBuffer.append(RAISE_EXCEPTION).append("'-1'").append("; ");
            }
        }
        else if ("LOGOFF".equalsIgnoreCase(gotoQuit))
        {
            // LOGOFF always raises '-99'.
            outputBuffer.append(RAISE_EXCEPTION).append("'-99'").append("; ");
        }
        else
        {
            // RETURN, and any other command, ends the block with "RETURN ;".
            outputBuffer.append(RETURN);
        }
        return outputBuffer.toString();
    }

    /**
     * Reads the given label as an error code.
     *
     * @param label
     *            input string
     * @return -1 when invalid error code, 0 when label is empty, else the
     *         error code converted to number.
     */
    private int toErrorCode(String label)
    {
        int retValue = -1;
        try
        {
            if (label != null && !label.isEmpty())
            {
                // Only digits with optional surrounding spaces are parsed. A value beyond the int
                // range makes parseInt throw, which is logged and leaves -1; for example,
                // "99999999999" gives -1.
                if (label.matches("\\s*\\d+\\s*"))
                {
                    retValue = Integer.parseInt(label.trim());
                }
            }
            else
            {
                // Null or empty gives 0. A label of only spaces is neither empty nor digits, so it
                // gives -1.
                retValue = 0;
            }
        }
        catch (NumberFormatException e)
        {
            logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error in BTEQ number parsing.");
        }
        return retValue;
    }

    /**
     * doProcessVariable process the variables. doProcessVariable adds
     * lv_mig_ to variables as prefix and processes the variables in query
     *
     * @param input
     *            input String
     * @return String value
     */
    private String doProcessVariable(String input)
    {
        String inputStr = input;
        // FROM inside "EXTRACT(... FROM" is masked so OTHER_SELECT_PAT, which ends a column list
        // at FROM, does not stop there. For example, "EXTRACT(YEAR FROM d)" becomes "EXTRACT(YEAR
        // #EX#FR## d)" until 1007.
        inputStr = inputStr.replaceAll("(?i)(EXTRACT\\s*\\(\\s*\\'?\\w+\\'?\\s+)FROM", "$1#EX#FR##");
        // Preprocess of select condition
        inputStr = inputStr.replaceAll("(?i)(Where(?:(?<!;).)*?)(?<!\\w)SELECT(?!\\w)(.*?;)", "$1#S#E#L##$2");
        // SELECTs after a WHERE in the same statement were masked as #S#E#L## on the previous
        // line, so subqueries are not collected as separate column lists. The mask is undone at
        // 1008.
        Matcher matcher = OTHER_SELECT_PAT.matcher(inputStr);
        while (matcher.find())
        {
            String queryPrefix = matcher.group(1);
            // Find the last index of semicolon
            int index = queryPrefix.lastIndexOf(';');
            // The prefix is cut back to its last ';' so it holds only the start of the current
            // statement; for example, "x; INSERT INTO t " gives "; INSERT INTO t ". The prefix
            // decides whether the statement counts as INSERT or CREATE.
            queryPrefix = (index != -1) ? queryPrefix.substring(index) : queryPrefix;
            // Adding the query prefix in the prefix list
            prefixArray.add(queryPrefix);
            // Adding the query columns in the column list
            columnsArray.add(matcher.group(2));
        }
        // Lists are handled in order. currentIndex lets updateColumnsArray rewrite only the lists
        // after the current one.
        for (int iIndex = 0; iIndex < columnsArray.size() && iIndex < prefixArray.size(); iIndex++)
        {
            currentIndex = iIndex;
            // Preprocessing
            String queryPrefix = prefixArray.get(iIndex);
            String columns = columnsArray.get(iIndex);
            ColumnSplitter splitter = new ColumnSplitter();
            List< String > columnList = splitter.doGetAllColumns(columns);
            // preprocess aliases for lv_mig query
            inputStr = doProcessAlias(inputStr, columns, columnList, queryPrefix);
        }
        inputStr = inputStr.replaceAll("#EX#FR##", "FROM");
        inputStr = inputStr.replaceAll("#S#E#L##", "SELECT");
        // Clearing the column and prefix list
        columnsArray.clear();
        prefixArray.clear();
        return inputStr;
    }

    /**
     * doProcessAlias method process aliases. It replaces the aliases of the
     * given columns with lv_mig variables and selects the columns into them.
     *
     * @param input
     *            input String
     * @param columns
     *            column String value
     * @param columnList
     *            arrayList of columns
     * @param queryPrefix
     *            query prefix value
     * @return String value
     */
    private String doProcessAlias(String input, String columns, List< String > columnList, String queryPrefix)
    {
        inputTemp = input;
        StringBuffer colSb = new StringBuffer(" ");
        StringBuffer aliasSb = new StringBuffer(" ");
        StringBuffer lVar = new StringBuffer();
        // It check the insert or create keyword in query
        boolean insertQuery = queryPrefix.matches("(?i).*(?<!\\w)(INSERT|CREATE)(?!\\w).*");
        varFound = false;
        // The rest of the query is taken from after the first occurrence of the column text.
        int index = input.indexOf(columns) + columns.length();
        // Get the aliases
        List< String > aliasList = QueryConversionUtility.doGetAliasList(columnList);
        // Getting the remaining query from input
        String output = input.substring(index);
        for (int iIndex = 0; iIndex < aliasList.size() && iIndex < columnList.size(); iIndex++)
        {
            String column = columnList.get(iIndex);
            String aliasTrim = aliasList.get(iIndex).trim();
            // The alias clause is dropped; for example, "t.a AS x" gives "t.a". The alias is
            // quoted so it is matched literally.
            String col = columnList.get(iIndex).replaceFirst("(?i)\\s+AS\\s+" + Pattern.quote(aliasList.get(iIndex)), "");
            // Only single-word aliases become variables. Generated columnaliasN names and columns
            // whose text equals the alias are skipped, except SESSION, which is always handled.
            if (aliasTrim.matches("\\w+")
                    && !aliasTrim.matches("(?<!\\w)columnalias\\d+(?!\\w)")
                    && (!column.equals(aliasTrim) || ("SESSION".equalsIgnoreCase(aliasTrim))))
            {
                // lVariable must be set here, before convertVariables, because convertVariables
                // reads the field.
                lVariable = getDeclareLvVar(aliasTrim);
                String temp = convertVariables(insertQuery, output, aliasTrim, iIndex, columnList);
                // Replacing the lv_variable
                output = replaceLVariable(aliasSb, lVar, temp, aliasTrim);
            }
            // Adding the column from the column list
            colSb.append(col).append(", ");
        }
        // convertVariables sets varFound only when the alias is later referenced as $alias or
        // ${alias}. Only then is the list rewritten to SELECT ... INTO.
        if (varFound)
        {
            // Select the columns into the lv_mig variables
            updateInputTemp(columns, colSb, aliasSb);
            // The declarations are added only once per block.
            if (!outputBuff.toString().matches(".*(?<!\\w)" + lVariable + "(?!\\w).*"))
            {
                outputBuff.append(lVar.toString());
            }
        }
        else if (outputBuff.toString().matches(".*(?<!\\w)" + lVariable + "(?!\\w).*") && aliasSb.length() > 2 && !inputTemp
                .matches("(?i).*\\.\\.\\s*FOR(?!\\w).*"))
        {
            updateInputTemp(columns, colSb, aliasSb);
        }
        // Clearing the column buffer
        colSb.setLength(0);
        // inputTemp carries the changes made by convertVariables and updateInputTemp.
        return inputTemp;
    }

    /**
     * Replaces the columns in the query with the columns selected INTO the
     * lv_mig variables.
     *
     * @param colSb
     *            column buffer
     * @param aliasSb
     *            StringBuffer containing aliases
     * @param columns
     *            column String value
     */
    private void updateInputTemp(String columns, StringBuffer colSb, StringBuffer aliasSb)
    {
        // This drops the trailing ", " from both buffers. For example, columns "a AS x, b AS y"
        // with aliases x and y give " a, b INTO  lv_mig_x, lv_mig_y".
        String cols = colSb.substring(0, colSb.length() - 2) + " INTO " + aliasSb.substring(0, aliasSb.length() - 2);
        // "FOR SESSION" is masked so replacing the column text cannot change it. Unmasking always
        // leaves a single space between FOR and SESSION.
        inputTemp = inputTemp.replaceAll("(?i)(FOR)\\s+(SES)(SION)", "__$1__$2__$3__");
        // A trailing space is kept so the INTO list does not run into the FROM that follows.
        if (columns.endsWith(" "))
        {
            cols = cols + " ";
        }
        // String.replace swaps every literal copy of the column text.
        inputTemp = inputTemp.replace(columns, cols);
        inputTemp = inputTemp.replaceAll("(?i)__(FOR)__(SES)__(SION)__", "$1 $2$3");
    }

    /**
     * Convert input variables to lvvariables.
     *
     * @param insertQuery
     *            insertQuery boolean value
     * @param input
     *            input String
     * @param aliasTrim
     *            aliasTrim String
     * @param curIndex
     *            curIndex String
     * @param columnList
     *            arrayList of columns
     * @return String value
     */
    private String convertVariables(boolean insertQuery, String input, String aliasTrim, int curIndex,
            List< String > columnList)
    {
        String output = input;
        String temp = output;
        if (!insertQuery && dsqlSupport)
        {
            // With dsqlSupport, a bare alias inside an .IF condition first gets a $, so the
            // pattern below also finds it. This is not done for INSERT or CREATE.
            temp = replaceAlias(output, aliasTrim);
        }
        // This matches $name or ${name}, optionally inside double quotes, but not @@${name}, which
        // the DO directive uses.
        Pattern dynPattern = Pattern.compile("(?i)\\\"?(?<!\\@)\\$\\s*\\{?(?<!\\w)(" + Pattern.quote(
                aliasTrim) + ")(?!\\w)\\}?\\s*\\\"?");
        Matcher dynMatcher = dynPattern.matcher(temp);
        while (dynMatcher.find())
        {
            String variable = dynMatcher.group();
            String varGroup1 = dynMatcher.group(1);
            // The pattern ignores case but this test does not, so a reference in a different case
            // ends the loop. SESSION is accepted in any case.
            if (varGroup1.trim().equals(aliasTrim) || aliasTrim.matches("(?i)session"))
            {
                varFound = true;
                // A quoted '$x' becomes 'lv_mig_x'. An unquoted reference is replaced with spaces
                // around the variable so it cannot join neighbouring words.
                temp = temp.replaceAll("\\'" + Pattern.quote(variable) + "\\'", "'" + lVariable + "'");
                temp = temp.replaceAll("(?<!\\')" + Pattern.quote(variable) + "(?<!\\')", " " + lVariable + " ");
                if (!insertQuery)
                {
                    temp = QueryConversionUtility.replaceAll(temp, getLvVarRegex(aliasTrim, true, true), lVariable);
                }
                // The change is pushed into the whole query text. output then follows temp so the
                // next replace finds the updated text.
                inputTemp = inputTemp.replace(output, temp);
                // Updated the column list in queries for alias
                updateColumnsArray(aliasTrim, lVariable, variable);
                output = temp;
            }
            else
            {
                break;
            }
        }
        // Update the column list with the new alias for same query
        updateColumnList(insertQuery, aliasTrim, curIndex, columnList, lVariable);
        if ("SESSION".equalsIgnoreCase(aliasTrim))
        {
            // A SESSION reference not followed by AS or = is replaced by "pg_backend_pid() INTO "
            // and the variable.
            inputTemp = QueryConversionUtility.replaceAll(inputTemp, getLvVarRegex(aliasTrim, true, false),
                    "pg_backend_pid() INTO " + lVariable);
        }
        return temp;
    }

    /**
     * updateColumnList method updates col list values for same query.
     *
     * @param insertQuery
     *            insertQuery boolean value
     * @param aliasTrim
     *            aliasTrim String
     * @param curIndex
     *            curIndex String
     * @param columnList
     *            arrayList of columns
     * @param lVariable
     *            lVariable String
     */
    private void updateColumnList(boolean insertQuery, String aliasTrim, int curIndex, List< String > columnList,
            String lVariable)
    {
        // Only columns after the current one in the same list are rewritten.
        for (int colIndex = curIndex + 1; colIndex < columnList.size(); colIndex++)
        {
            String col = columnList.get(colIndex);
            String retCol = col;
            if (!insertQuery)
            {
                retCol = QueryConversionUtility.replaceAll(col, getLvVarRegex(aliasTrim, true, true), lVariable);
                /*
                 * Handling the columns with variable replacement if more than
                 * one columns have same alias name and the second column
                 * contains same name alias then it replaces with lvVariable
                 * value
                 */
                retCol = replaceRegex(retCol, getLvVarRegex(aliasTrim, false, true), aliasTrim, lVariable);
            }
            if (!retCol.equals(col))
            {
                columnList.set(colIndex, retCol);
            }
        }
    }

    /**
     * updateColumnsArray method updates col array for further processing
     *
     * @param aliasTrim
     *            aliasTrim String
     * @param variable
     *            variable String
     * @param lVariable
     *            lVariable String
     */
    private void updateColumnsArray(String aliasTrim, String lVariable, String variable)
    {
        // Only the lists of later statements are rewritten, each using its own INSERT/CREATE test.
        for (int iIndex = currentIndex + 1; iIndex < columnsArray.size(); iIndex++)
        {
            String col = columnsArray.get(iIndex);
            boolean insertQry = prefixArray.get(iIndex).matches("(?i).*(?<!\\w)(INSERT|CREATE)(?!\\w).*");
            String retCol = col;
            if (variable != null)
            {
                retCol = retCol.replaceAll("\\'" + Pattern.quote(variable) + "\\'", "'" + lVariable + "'");
                retCol = retCol.replaceAll("(?<!\\')" + Pattern.quote(variable) + "(?<!\\')", " " + lVariable + " ");
            }
            if (!insertQry)
            {
                retCol = QueryConversionUtility.replaceAll(retCol, getLvVarRegex(aliasTrim, true, true), lVariable);
            }
            if (!retCol.equals(col))
            {
                columnsArray.set(iIndex, retCol);
            }
        }
    }

    /**
     * replaceLVariable method replaces lvariable if any alias found.
     *
     * @param aliasSb
     *            StringBuffer value
     * @param lVar
     *            StringBuffer value
     * @param temp
     *            string
     * @param aliasTrim
     *            string
     * @return string
     */
    private String replaceLVariable(StringBuffer aliasSb, StringBuffer lVar, String temp, String aliasTrim)
    {
        String replaceLVar = lVariable + " TEXT; ";
        // The TEXT declaration is added once, and not at all if outputBuff already names the
        // variable. Every processed alias still goes into aliasSb.
        if (!lVar.toString().contains(replaceLVar) && !outputBuff.toString().matches(
                ".*(?<!\\w)" + lVariable + "(?!\\w).*"))
        {
            lVar.append(replaceLVar);
        }
        aliasSb.append(lVariable).append(", ");
        return temp;
    }

    /**
     * replaceAlias method replaces the given alias with '$aliasTrim'.
     *
     * @param input
     *            string
     * @param aliasTrim
     *            string
     * @return string
     */
    private String replaceAlias(String input, String aliasTrim)
    {
        // aliasTrim is a single word here (checked in doProcessAlias), so it goes into the regex
        // unescaped. For example, ".IF cnt > 0 THEN" becomes ".IF $cnt > 0 THEN"; names after $,
        // ${, AS, '.' or ';' are left alone.
        String inputStr = input.replaceAll(
                "(?i)(\\.IF\\s+(?:(?:(?!THEN).)*?)(?<!\\w|\\$|\\$\\{|AS\\s|\\.|\\;))" + aliasTrim + "((?!\\w).*?THEN)",
                "$1\\$" + aliasTrim + "$2");
        return inputStr;
    }

    /**
     * processDoubleDotFunction method remove .. when followed by if block.
     *
     * @param input
     *            The input string.
     * @return String value
     */
    private String processDoubleDotFunction(String input)
    {
        String output = input;
        // ..IF and ..END-IF become plain IF and END IF, but only with dsqlSupport.
        if (dsqlSupport && output.contains(".."))
        {
            // Removing the double dot followed by IF block i.e. ..IF
            output = output.replaceAll("(?i)\\.\\.\\s*IF(?!\\w)", "IF");
            // Removing the double dot followed by END IF block i.e. ..END-IF
            output = output.replaceAll("(?i)\\.\\.\\s*END-IF(?!\\w)", "END IF;");
        }
        return output;
    }

    /**
     * getDeclareLvVar method matches lv_mig variable and adds serial number if
     * it exists for same alias.
     *
     * @param aliasTrim
     *            string
     * @return string
     */
    private String getDeclareLvVar(String aliasTrim)
    {
        // Appending lv_mig_ as a prefix
        String lvVar = aliasTrim.startsWith(VARIABLE_PREFIX) ? aliasTrim : VARIABLE_PREFIX + aliasTrim;
        String output = outputBuff.toString();
        // The first test ignores case and the second does not, so a suffix is added only when the
        // name exists in a different case. For example, if LV_MIG_CNT is present, lv_mig_cnt
        // becomes lv_mig_cnt_1, or the first free number below 1000. An exact match is reused as
        // is.
        if (output.matches("(?i).*(?<!\\w)" + lvVar + "(?!\\w).*") && !output.matches(".*(?<!\\w)" + lvVar + "(?!\\w).*"))
        {
            for (int iIndex = 1; iIndex < 1000; iIndex++)
            {
                // Adding the serial number to the variable
                String var = lvVar + '_' + iIndex;
                if (!output.matches("(?i).*(?<!\\w)" + var + "(?!\\w).*"))
                {
                    lvVar = var;
                    break;
                }
            }
        }
        return lvVar;
    }

    /**
     * getLvVarRegex method creates and returns the regular expressions for
     * lvVar replacement.
     *
     * @param aliasTrim
     *            string
     * @param includeAlias
     *            string
     * @param allSession
     *            string
     * @return string
     */
    private String getLvVarRegex(String aliasTrim, boolean includeAlias, boolean allSession)
    {
        // With includeAlias, the name must not be followed by " AS ".
        String aliasRegex = (includeAlias) ? "\\s{1,10}(?i)AS\\s{1,10}|" : "";
		String sessionRegex = allSession
				&& QueryConversionUtility.equalCheck("Session", aliasTrim)
						? "|(?i)\\s{0,5}SELECT\\s{1,5}"
						: "";
		// The pattern matches name, $name or ${name} as a whole word. It does not match after FOR,
		// AS or @@${ (nor after SELECT for a Session alias), or before " = ". For cnt, it matches
		// in "x + cnt" but not in "cnt = 1" or "AS cnt".
		return "\\$?\\{?(?<!\\w|(?i)FOR\\s{1,10}|(?i)AS\\s{0,10}|\\@\\@\\$\\{" + sessionRegex + ")" 
								+ aliasTrim + "(?!\\w|" + aliasRegex
								+ "\\s{0,10}=\\s{0,10})\\}?";
    }

    /**
     * Method to get transformed query for bteq if block having .. at start.
     *
     * @param input
     *            The input string.
     * @return String output
     */
    private String processDotDotIfBlock(String input)
    {
        // Group 1 is a ..IF ... ..END-IF block with its trailing markers, and group 2 is the
        // single .IF command that follows. Only group 2 is rewritten.
        String patDoubleIf = "(?i)((?:\\.\\.IF).*?\\.\\.END-IF\\s*(?:#S#\\d+#E#\\s*)*)"
                + "((?:\\.IF\\s+(?:\\w+)\\s*(?:=|<|>|<>|>=|<=)\\s*('?\\w*'?|##QUOTE##\\d+#)\\s+THEN\\s+(?i)\\.(?<!\\w)(GOTO|QUIT|LOGOFF|RETURN)(?!\\w)\\s*(\\w*)\\s*[;]?))";
        Pattern pattern = Pattern.compile(patDoubleIf);
        Matcher matcher = pattern.matcher(input);
        int endIndex = 0;
        StringBuffer sb = new StringBuffer();
        while (matcher.find())
        {
            int startIndex = matcher.start(2);
            sb.append(input.substring(endIndex, startIndex));
            String bteqCommand = matcher.group(2);
            sb.append(getBteqBlock(input, bteqCommand));
            // The ..IF block itself is copied unchanged as part of the gap before the next match.
            endIndex = matcher.end(2);
        }
        sb.append(input.substring(endIndex));
        return sb.toString();
    }

    /**
     * Method to replace string for input regex.
     *
     * @param input
     *            The input string.
     * @param regex
     *            regular expression
     * @param aliasTrim
     *            alias name
     * @param replacement
     *            replacement string
     * @return output
     */
    private String replaceRegex(String input, String regex, String aliasTrim, String replacement)
    {
        StringBuffer sb = new StringBuffer(128);
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(new InterruptCharSequence(input));
        int tempIndex = 0;
        while (matcher.find())
        {
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            String str = input.substring(tempIndex, startIndex);
            String match = matcher.group();
            sb.append(str);
            String endString = input.substring(endIndex, input.length());
            // A match is replaced only when it is followed by " AS DATE" or preceded by "||";
            // otherwise the original text is kept.
            if (!endString.matches("(?i)^\\s+(AS\\s+DATE)(?!\\w).*") && !str.matches(".*(\\|)\\s*$"))
            {
                sb.append(match);
            }
            else
            {
                sb.append(replacement);
            }
            tempIndex = endIndex;
        }
        sb.append(input.substring(tempIndex));
        return sb.toString();
    }

    /**
     * doSetEnd method converts ..SET ... ..END blocks.
     *
     * @param input
     *            string
     * @return output string
     */
    private String doSetEnd(String input)
    {
        // Variables are prefixed first, so "..SET x" has already become "..SET lv_mig_x" when the
        // blocks are read.
        String output = doProcessVariableSet(input);
        StringBuffer sb = new StringBuffer();
        Pattern pattern = Pattern.compile(PAT_SET_END);
        Matcher matcher = pattern.matcher(output);
        int endIndex = 0;
        StringBuffer varList = new StringBuffer();
        // dynPat is built from the lv_mig declarations already present in output.
        String dynPat = QueryConversionUtility.getLvVariableList(output, "(lv_mig_\\w+)\\s+(?:NUMBER\\(\\d\\)|TEXT)");
        while (matcher.find())
        {
        	getBufTillNextMatch(output, sb, endIndex, matcher);
            String variable = matcher.group(1);
            // The name already carries the lv_mig_ prefix, which getDeclareLvVar keeps.
            String lVar = getDeclareLvVar(variable);
            // The declaration is added only once, whether it is found in outputBuff, in varList or
            // in the text.
            if (!outputBuff.toString().matches(".*" + lVar + "\\s+TEXT\\s*;.*") && !varList.toString().matches(
                    ".*" + lVar + "\\s+TEXT\\s*;.*") && !output.matches(".*" + lVar + "\\s+TEXT\\s*;.*"))
            {
                varList.append(lVar).append(" TEXT;");
            }
            // For example, "..SET lv_mig_v SELECT a FROM t; ..END", with t not a variable, gives "
            // lv_mig_v := $q$SELECT a FROM t$q$; ".
            sb.append(" ").append(lVar).append(" := ");
            String sql = matcher.group(2);
            sql = sql.replaceFirst(";\\s*$", "");
            // Quote the query string with $q$
            sb.append(getQuotedString(dynPat, sql, true));
            sb.append("; ");
            endIndex = matcher.end();
        }
        sb.append(output.substring(endIndex));
        output = sb.toString();
        // Add all the ..SET .. ..END variables
        if (varList.length() > 0)
        {
            // The declarations go right before BEGIN in each DECLARE ... BEGIN section.
            output = output.replaceAll("(DECLARE.*?)(?<!\\w)BEGIN(?!\\w)", "$1 " + varList.toString() + " BEGIN");
        }
        return output;
    }

    /**
     * doProcessVariableSet method process variables for set.
     *
     * @param input
     *            string
     * @return string
     */
    private String doProcessVariableSet(String input)
    {
        String output = input;
        Pattern pattern = Pattern.compile(PAT_SET_END);
        Matcher matcher = pattern.matcher(input);
        ArrayList< String > columnList = new ArrayList<>(10);
        while (matcher.find())
        {
            String column = matcher.group(1);
            // Appending column names to a list
            column = column + " AS " + column;
            columnList.add(column);
            // An empty prefix counts as neither INSERT nor CREATE.
            output = doProcessAlias(output, column, columnList, "");
            column = matcher.group(1);
            if (output.matches(".*\\.\\.\\s*SET\\s+" + column + "(?!\\w).*"))
            {
                // Adding LV_MIG_ as prefix
                output = output.replaceAll("(\\.\\.\\s*SET\\s+)" + column + "(?!\\w)", "$1" + VARIABLE_PREFIX + column);
                // outputBuff is used as scratch here and emptied at the end of each pass. The
                // declaration is added only when doProcessAlias added none.
                if (outputBuff.length() == 0)
                {
                    outputBuff.append(VARIABLE_PREFIX + column + " TEXT;");
                }
            }
            // Clearing the column list
            columnList.clear();
            String outBuffStr = outputBuff.toString();
            // The declarations are inserted before BEGIN only if they are not already in the text.
            if (outputBuff.length() > 0 && !output.contains(outBuffStr))
            {
                output = output.replaceAll("(DECLARE.*?)(?<!\\w)BEGIN(?!\\w)", "$1 " + outBuffStr + " BEGIN");
            }
            outputBuff.setLength(0);
        }
        return output;
    }

    /**
     * Quote input string if matcher matched in dynPat regex.
     *
     * @param dynPat
     *            string
     * @param input
     *            string
     * @param trimPrefix
     *            boolean
     * @return string
     */
    private String getQuotedString(String dynPat, String input, boolean trimPrefix)
    {
        // Variable names are spliced out of a $q$ literal. For example, with dynPat "(lv_mig_t)"
        // and trimPrefix, "SELECT * FROM lv_mig_t WHERE a=1" gives "$q$SELECT * FROM
        // $q$||lv_mig_t||$q$ WHERE a=1$q$". Text without a match is only wrapped.
        Pattern pattern = Pattern.compile(dynPat);
        Matcher matcher = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        if (trimPrefix)
        {
            sb.append("$q$");
        }
        int endIndex = 0;
        String endString = input;
        while (matcher.find())
        {
            // With a capturing group, only group 1 is spliced; the rest of the match stays in the
            // literal parts.
            int startIndex = (matcher.groupCount() == 0) ? matcher.start() : matcher.start(1);
            String prefix = input.substring(endIndex, startIndex);
            sb.append(prefix);
            String match = matcher.group();
            if (matcher.groupCount() == 0)
            {
                endIndex = matcher.end();
            }
            else
            {
                endIndex = matcher.end(1);
                match = matcher.group(1);
            }
            if (!prefix.trim().isEmpty())
            {
                sb.append("$q$||");
            }
            endString = input.substring(endIndex);
            // The literal is reopened only when real text follows. A tail of only #S#n#E# markers
            // stays outside the literal.
            String endQuote = (((!endString.trim().isEmpty())) && (!endString.matches("\\s*#S#\\d+#E#\\s*"))) ? "||$q$" : "";
            // A match ending in a quote it did not open gets that quote moved after the reopening;
            // for example, "x'" gives "x||$q$'".
            if (!match.startsWith("'") && match.endsWith("'"))
            {
                sb.append(match.substring(0, match.length() - 1)).append(endQuote).append("'");
            }
            else
            {
                sb.append(match).append(endQuote);
            }
        }
        if (!endString.trim().isEmpty())
        {
            sb.append(endString);
            if (!endString.matches("\\s*#S#\\d+#E#\\s*"))
            {
                sb.append("$q$");
            }
        }
        return sb.toString();
    }

    /**
     * Quotes the string of dynamic(dyn) type in the insert query based on the regex.
     *
     * @param input
     *            input String query
     * @param dynPat
     *            dynamic pattern String value
     * @return String value
     */
    public String addQuoteToInsert(String input, String dynPat)
    {
        Matcher matcher = INSERT_INTO_PAT.matcher(input);
        StringBuffer sb = new StringBuffer();
        int endIndex = 0;
        // dynPat is wrapped so it matches anywhere in a part.
        String dynPatMatch = ".*" + dynPat + ".*";
        while (matcher.find())
        {
        	getBufTillNextMatch(input, sb, endIndex, matcher);
            String insertQuery = matcher.group();
            // Regex to match Insert statement
            String patInsertStr = "(?i)INSERT\\s+INTO\\s+(.*?)(?:\\((.*?)\\)|SELECT).*?" + PAT_SELECT_FROM
                    + PAT_SELECT_FROM_MATCHING + "|VALUES.*?;|;)";
            Pattern insertPat = Pattern.compile(patInsertStr, Pattern.DOTALL | Pattern.MULTILINE);
            Matcher insertMatcher = insertPat.matcher(insertQuery);
            // Group 1 is the target table, group 2 a parenthesised column list, and group 3 the
            // FROM part of an INSERT ... SELECT. A variable in any of them makes the statement
            // dynamic.
            if (insertMatcher.find())
            {
                String schema = insertMatcher.group(1);
                String columns = insertMatcher.group(2);
                String from = insertMatcher.group(3);
                boolean fCondition = schema != null;
                if (fCondition)
                {
                    boolean sCondition = schema.matches(dynPatMatch) || (columns != null && columns.matches(dynPatMatch));
                    boolean tCondition = (from != null) && from.matches(dynPatMatch);
                    if (sCondition || tCondition)
                    {
                        // Apply quotes for Dynamic rule key
                        addExecuteImmediate(dynPat, sb, insertQuery, schema);
                    }
                    else
                    {
                        // Does not contain rule key.
                        sb.append(matcher.group());
                    }
                }
                else
                {
                    // Geting query without schema.
                    sb.append(matcher.group());
                }
            }
            else
            {
                sb.append(matcher.group());
            }
            endIndex = matcher.end();
        }
        sb.append(input.substring(endIndex));
        return sb.toString();
    }

    /**
     * Quotes the string of dynamic(dyn) type in the update query based on the regex.
     *
     * @param input
     *            input String query
     * @param dynPat
     *            dynamic pattern String value
     * @return String value
     */
    public String addQuoteToUpdate(String input, String dynPat)
    {
        Matcher matcher = UPDATE_PAT.matcher(input);
        StringBuffer sb = new StringBuffer();
        int endIndex = 0;
        String dynPatMatch = ".*" + dynPat + ".*";
        while (matcher.find())
        {
        	getBufTillNextMatch(input, sb, endIndex, matcher);
            String insertQuery = matcher.group();
            Matcher insertMatcher = UPDATE_SET_PAT.matcher(insertQuery);
            if (insertMatcher.find())
            {
                String schema = insertMatcher.group(1);
                // Only the target table is tested, so variables in the SET list alone leave the
                // statement unchanged.
                if (schema.matches(dynPatMatch))
                {
                    // Apply quotes for Dynamic rule key
                    addExecuteImmediate(dynPat, sb, insertQuery, schema);
                }
                else
                {
                    // Does not contain rule key.
                    sb.append(matcher.group());
                }
            }
            else
            {
                sb.append(matcher.group());
            }
            endIndex = matcher.end();
        }
        sb.append(input.substring(endIndex));
        return sb.toString();
    }

    /**
     * Quotes the string of dynamic(dyn) type in the select query based on the regex.
     * for advance dynamic feature
     * @param input
     *            input String query
     * @param dynPat
     *            dynamic pattern String value
     * @return String value
     */
    public String addQuoteToSelect(String input, String dynPat)
    {
        Pattern pattern = Pattern.compile("(?i)((?:INSERT\\s+INTO|DELETE\\s+FROM|CREATE\\s+LOCAL).*?)?(SELECT.*?)?(;|\\)\\s*LOOP)",
                Pattern.DOTALL | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        int endIndex = 0;
        String dynPatMatch = ".*" + dynPat + ".*";
        while (matcher.find())
        {
            String insertQuery = matcher.group();
            // A lone ";" is copied together with the text before it.
            if (";".equals(insertQuery))
            {
                sb.append(input.substring(endIndex, matcher.end()));
            }
            else
            {
                // Only plain SELECTs not already quoted are wrapped; other matches are copied as
                // they are.
                if ((matcher.group(1) == null && !insertQuery.contains("$q$")))
                {
                    getBufTillNextMatch(input, sb, endIndex, matcher);
                    // Regex to match select query for Insert Into
                    String pat = "(?i)((?:INSERT\\s+INTO|DELETE\\s+FROM).*?)?" + "(?:SELECT.*?)?" + "(INTO.*?)?"
                            + "(?:(?:\\s+(FROM(?!\\s{1,10}\\()\\s+(?:\\$?\\{?\\w+\\}?\\s*\\.\\s*)?\\$?\\{?\\w+\\}?).*?(?:;|\\)\\s*LOOP)))";
                    Pattern insertPat = Pattern.compile(pat, Pattern.DOTALL | Pattern.MULTILINE);
                    Matcher insertMatcher = insertPat.matcher(insertQuery);
                    if (insertMatcher.find())
                    {
                        // The terminator is removed before wrapping and restored at 1726: ") LOOP
                        // " for a loop query, ";" otherwise.
                        insertQuery = insertQuery.replaceFirst(";\\s*$", "");
                        boolean endsWithLoop = insertQuery.matches("(?i).*(?<!\\w)LOOP\\s*$");
                        insertQuery = insertQuery.replaceFirst("(?i)\\)\\s*(?<!\\w)LOOP\\s*$", "");
                        String from = insertMatcher.group(3);
                        Pattern dynaPattern = Pattern.compile(dynPatMatch, Pattern.DOTALL | Pattern.MULTILINE);
                        Matcher dynaMatcher = null;
                        if (from != null)
                        {
                            dynaMatcher = dynaPattern.matcher(from);
                        }
                        // Only the FROM target decides.
                        if ((from != null) && (dynaMatcher != null) && dynaMatcher.find())
                        {
                            // Apply quotes for Dynamic rule key
                            addExecuteImmediateSelect(dynPat, sb, insertQuery, insertMatcher, from);
                        }
                        else
                        {
                            sb.append(insertQuery);
                        }
                        sb.append(endsWithLoop ? ") LOOP " : ";");
                    }
                    else
                    {
                        // Geting query without particular Rule key.
                        sb.append(insertQuery);
                    }
                }
                else
                {
                    sb.append(input.substring(endIndex, matcher.start()));
                    sb.append(insertQuery);
                }
            }
            endIndex = matcher.end();
        }
        sb.append(input.substring(endIndex));
        return sb.toString();
    }

    /**
     * Quotes the string of dynamic(dyn) type in the delete query based on the regex.
     *
     * @param input
     *            input String query
     * @param dynPat
     *            dynamic pattern String value
     * @return String value
     */
    public String addQuoteToDelete(String input, String dynPat)
    {
        Matcher matcher = DELETE_FROM_PAT.matcher(input);
        StringBuffer sb = new StringBuffer();
        int endIndex = 0;
        String dynPatMatch = ".*" + dynPat + ".*";
        while (matcher.find())
        {
        	getBufTillNextMatch(input, sb, endIndex, matcher);
            String insertQuery = matcher.group();
            // Regex to match delete statement
            String patInsertStr = "(?i)DELETE\\s+FROM\\s+(.*?)" + "(?:WHERE(?:.*?))?" + PAT_SELECT_FROM
                    + PAT_SELECT_FROM_MATCHING + "|;)";
            Pattern insertPat = Pattern.compile(patInsertStr, Pattern.DOTALL | Pattern.MULTILINE);
            Matcher insertMatcher = insertPat.matcher(insertQuery);
            if (insertMatcher.find())
            {
                String schema = insertMatcher.group(1);
                String from = insertMatcher.group(2);
                if (schema.matches(dynPatMatch) || ((from != null) && from.matches(dynPatMatch)))
                {
                    // Apply quotes for Dynamic rule key.
                    addExecuteImmediate(dynPat, sb, insertQuery, schema);
                }
                else
                {
                    sb.append(matcher.group());
                }
            }
            else
            {
                // Doesnt contain any particular rule key.
                sb.append(matcher.group());
            }
            endIndex = matcher.end();
        }
        sb.append(input.substring(endIndex));
        return sb.toString();
    }

    /**
     * Quotes the string of dynamic(dyn) type in the drop query based on the regex.
     *
     * @param input
     *            input String query
     * @param dynPat
     *            dynamic pattern String value
     * @return String value
     */
    private String addQuoteToDropTable(String input, String dynPat)
    {
        Matcher matcher = DROP_TABLE_PAT.matcher(input);
        StringBuffer sb = new StringBuffer();
        int endIndex = 0;
        String dynPatMatch = ".*" + dynPat + ".*";
        while (matcher.find())
        {
        	getBufTillNextMatch(input, sb, endIndex, matcher);
            String insertQuery = matcher.group();
            // Regex to match drop table statement
            String dropTableRegex = "(?i)DROP\\s+TABLE\\s+(.*?)" + "(?:WHERE(?:.*?))?" + PAT_SELECT_FROM
                    + PAT_SELECT_FROM_MATCHING + "|;)";
            Pattern insertPat = Pattern.compile(dropTableRegex);
            Matcher insertMatcher = insertPat.matcher(insertQuery);
            if (insertMatcher.find())
            {
                String schema = insertMatcher.group(1);
                String from = insertMatcher.group(2);
                if (schema.matches(dynPatMatch) || ((from != null) && from.matches(dynPatMatch)))
                {
                    // Getting query with Dynamic rule key.
                    getQuoteWithExecuteImmediate(dynPat, sb, insertQuery, false);
                }
                else
                {
                    sb.append(matcher.group());
                }
            }
            else
            {
                // Not containing particular rule key.
                sb.append(matcher.group());
            }
            endIndex = matcher.end();
        }
        sb.append(input.substring(endIndex));
        return sb.toString();
    }

    /**
     * Quotes the string of dynamic(dyn) type in the Create table query based on the regex.
     *
     * @param input
     *            input String query
     * @param dynPat
     *            dynamic pattern String value
     * @return String value
     */
    public String addQuoteToCreate(String input, String dynPat)
    {
        Matcher matcher = CREATE_TABLE_PAT.matcher(input);
        StringBuffer sb = new StringBuffer();
        int endIndex = 0;
        String dynPatMatch = ".*" + dynPat + ".*";
        while (matcher.find())
        {
        	getBufTillNextMatch(input, sb, endIndex, matcher);
            String insertQuery = matcher.group();
            // Regex to match Create table statement
            String createRegex = "(?i)CREATE\\s+(?:.*?)\\s+TABLE\\s+(.*?)\\s*(?:ON\\s+COMMIT\\s+PRESERVE\\s+ROWS\\s+" +
                    "DISTRIBUTE\\s+BY\\s+HASH\\s*\\((.*?)\\)|(?:#S#\\d+#E#\\s*)*,\\s*NO\\s+JOURNAL)\\s*" + ".*?;";
            Pattern insertPat = Pattern.compile(createRegex,Pattern.DOTALL | Pattern.MULTILINE);
            Matcher insertMatcher = insertPat.matcher(insertQuery);
            // Only CREATE statements with ON COMMIT PRESERVE ROWS DISTRIBUTE BY HASH(...) or ", NO
            // JOURNAL" are examined. Group 2 holds the hash columns.
            if (insertMatcher.find())
            {
                String schema = insertMatcher.group(1);
                String from = insertMatcher.group(2);
                if (schema.contains("("))
                {
                    // A column list is cut off the name; for example, "lv_mig_t (a INT" gives
                    // "lv_mig_t ".
                    schema = schema.substring(0, schema.indexOf("("));
                }
                if (schema.matches(dynPatMatch) || ((from != null) && from.matches(dynPatMatch)))
                {
                    // Getting the query with rule key.
                    getQuoteWithExecuteImmediate(dynPat, sb, insertQuery.replaceFirst(";\\s*$", ""), true);
                }
                else
                {
                    sb.append(matcher.group());
                }
            }
            else
            {
                // Not containing any particular rule key.
                sb.append(matcher.group());
            }
            endIndex = matcher.end();
        }
        sb.append(input.substring(endIndex));
        return sb.toString();
    }

    /**
     * Replaces the string with rule key for Insert, Update, Delete based
     * on the regex.
     *
     * @param dynPat
     *            dynamic pattern String value
     * @param sb
     *            StringBuffer class
     * @param insertQuery
     *            query of Insert, Update, Delete
     * @param schema
     *            schema name
     */
    private void addExecuteImmediate(String dynPat, StringBuffer sb, String insertQuery, String schema)
    {
        // Contains particular rule key.
        String dynPatMatch = ".*" + dynPat + ".*";
        String query = insertQuery.replaceFirst(";\\s*$", "");
        // When the table name itself holds a variable, the view base table is looked up at run
        // time. If the lookup is NULL, the statement runs on the given name; otherwise it runs on
        // the base table.
        if (schema.matches(dynPatMatch))
        {
            // This keeps the lv_mig_view_basetable declaration (see addQuoteToLvVariable).
            viewTableBase = true;
            addViewBaseTable(sb, schema, dynPatMatch, true);
            sb.append(" IF lv_mig_view_basetable IS NULL THEN ");
            // Getting the query with dynamic rule key.
            getQuoteWithExecuteImmediate(dynPat, sb, query, true);
            sb.append(" ELSE ");
            // Only the first copy of the name is swapped.
            query = query.replaceFirst(Pattern.quote(schema), "lv_mig_view_basetable ");
            getQuoteWithExecuteImmediate(dynPat, sb, query, true);
            sb.append(" END IF; ");
        }
        else
        {
            addViewBaseTable(sb, schema, dynPatMatch, false);
            // Contains rule key.
            getQuoteWithExecuteImmediate(dynPat, sb, query, true);
        }
    }

    /**
     * If view base_table add a new process to add base table
     *
     * @param sb
     *            StringBuffer Object.
     * @param schema
     *            schemaName
     * @param dynPatMatch
     *            Dyn rule key
     * @param addBaseTable
     *            Boolean value
     */
    private void addViewBaseTable(StringBuffer sb, String schema, String dynPatMatch, boolean addBaseTable)
    {
        String[] schemaList = schema.split("\\.");
        // Only a two-part name gives a schema. Any other count uses CURRENT_SCHEMA(), passed
        // unquoted as a function call.
        String schemaName = (schemaList.length == 2) ? schemaList[0] : "CURRENT_SCHEMA()";
        if (!(schemaName.matches(dynPatMatch) || "CURRENT_SCHEMA()".equals(schemaName)))
        {
            // Plain names become quoted literals, for example 'sales'. Names holding a variable
            // are spliced by getQuotedString without a leading $q$.
            schemaName = "'" + schemaName.trim() + "'";
        }
        else if (schemaName.matches(dynPatMatch))
        {
            schemaName = getQuotedString(dynPatMatch, schemaName, false);
        }
        // With one part, or three or more, the table is the first part.
        String tableName = (schemaList.length == 2) ? schemaList[1] : schemaList[0];
        if (!tableName.matches(dynPatMatch))
        {
            tableName = "'" + tableName.trim() + "'";
        }
        else if (tableName.matches(dynPatMatch))
        {
            tableName = getQuotedString(dynPatMatch, tableName, false);
        }
        if (addBaseTable)
        {
            sb.append("lv_mig_view_basetable := mig_td_ext.mig_fn_get_view_basetable(" + schemaName + ", " + tableName
                    + ");");
        }
    }

    /**
     * Wrap query with $q$.
     *
     * @param dynPat
     *            dynamic pattern String value
     * @param sb
     *            StringBuffer class
     * @param query
     *            query of Insert, Update, Delete
     * @param addSemicolon
     *            boolean addSemicolon
     */
    private void getQuoteWithExecuteImmediate(String dynPat, StringBuffer sb, String query, boolean addSemicolon)
    {
        // For example, with dynPat matching lv_mig_t, "DELETE FROM lv_mig_t WHERE a=1" gives
        // "EXECUTE IMMEDIATE $q$DELETE FROM $q$||lv_mig_t||$q$ WHERE a=1$q$; ".
        sb.append("EXECUTE IMMEDIATE ")
                .append("$q$")
                .append(getQuotedString(dynPat, query, false));
        if (addSemicolon)
        {
            sb.append("; ");
        }
    }

    /**
     * Adds the string with rule key for select query based on the regex.
     *
     * @param dynPat
     *            dynamic pattern String value
     * @param sb
     *            StringBuffer class
     * @param insertQuery
     *            query of INSERT INTO, DELETE FROM, CREATE LOCAL
     * @param insertMatcher
     *            insertMatcher class
     * @param fromInput
     *            from input value
     */
    private void addExecuteImmediateSelect(String dynPat, StringBuffer sb, String insertQuery,
            Matcher insertMatcher, String fromInput)
    {
        String into = insertMatcher.group(2);
        if (into != null)
        {
            into = into.replace(IGaussDBConstants.NEW_LINE, "");
        }
        String from = fromInput;
        // The query is cut at INTO if there is one, else at FROM.
        int intoIndex = (into != null) ? insertMatcher.start(2) : insertMatcher.start(3);
        String prefix = insertQuery.substring(insertMatcher.start(), intoIndex);
        String endString = insertQuery.substring(insertMatcher.end(3), insertQuery.length());
        // If the INTO capture ran past a FROM, the part from FROM onwards is moved into the FROM
        // text.
        if ((into != null) && into.matches("(?i).*\\s+FROM\\s+.*"))
        {
            String fromPrefix = into.replaceFirst("(?i).*?((?<!\\w)FROM(?!\\w).*)", "$1");
            from = fromPrefix + " " + from;
            into = into.replace(fromPrefix, "");
        }
        String query = prefix + from + endString;
        getQuoteWithExecuteImmediate(dynPat, sb, query, false);
        if (into != null)
        {
            // INTO stays outside the dynamic string so the result of EXECUTE IMMEDIATE lands in
            // the variables.
            sb.append(" ").append(into);
        }
    }

    /**
     * Process the activity count statements in the select statements.
     *
     * @param input
     *            input String query
     * @return String value
     */
    private String performActivityCountMigration(String input)
    {
        String output = input;
        if (dsqlSupport && QueryConversionUtility.containsCheck(input, "$ACTIVITYCOUNT"))
        {
            // The pattern needs two DML statements in a row and a later $ACTIVITYCOUNT1 or
            // $ACTIVITYCOUNT2. Only the first such place is handled.
            String regex = "(?i)((?:insert|update|delete)(?:(?!INSERT|DELETE|UPDATE).)*?;)" + "\\s*" + "((?:insert|update|delete).*?;)"
                    + "(?:.*?)" + "(?:(?<!\\w)\\.if(?!\\w).*?then.*?)?" + "(?:(?<!\\w)(\\$ACTIVITYCOUNT(?:1|2))(?!\\w))";
            Matcher matcher = Pattern.compile(regex).matcher(output);
            StringBuffer sb = new StringBuffer();
            int startIndex = -1;
            if (matcher.find())
            {
                Matcher matchercount = ACTIVITY_COUNT_PAT.matcher(output);
                LinkedHashSet< String > set = new LinkedHashSet<>();
                // Up to two distinct names are collected, in order of first appearance.
                while (matchercount.find())
                {
                    set.add(matchercount.group(1));
                    if (set.size() == 2)
                    {
                        break;
                    }
                }
                // The first name gets the count of the first statement and the second name that of
                // the second, whatever their digits. For example, "INSERT ...; UPDATE ...;"
                // followed by $ACTIVITYCOUNT1 gives "INSERT ...; lv_mig_activitycount1 :=
                // SQL%ROWCOUNT ; UPDATE ...;".
                startIndex = performActivityCountSub(output, matcher, sb, startIndex, set);
                sb.append(output.substring(startIndex));
                output = sb.toString();
                // References become variables with a trailing space, which
                // addVariableForActivityCount looks for. This replace is case-sensitive.
                output = output.replace("$ACTIVITYCOUNT1", "lv_mig_activitycount1 ");
                output = output.replace("$ACTIVITYCOUNT2", "lv_mig_activitycount2 ");
            }
        }
        return output;
    }

    /**
     * Performing the activity count migration method.
     *
     * @param input
     *            input String query
     * @param matcher
     *            matcher class
     * @param sb
     *            StringBuffer class
     * @param startIdx
     *            start index
     * @param set
     *            set of string
     * @return int value
     */
    private int performActivityCountSub(String input, Matcher matcher, StringBuffer sb, int startIdx,
            LinkedHashSet< String > set)
    {
        String output = input;
        int startIndex = startIdx;
        boolean flag = true;
        for (String string: set)
        {
            if (flag)
            {
                startIndex = matcher.start(1);
                sb.append(output.substring(0, startIndex));
                String group = matcher.group(1);
                String activityValue = group + " lv_mig_" + string.toLowerCase(Locale.ROOT) + " := SQL%ROWCOUNT ; ";
                sb.append(activityValue);
                startIndex = matcher.end(1);
                flag = false;
            }
            else
            {
                int endindex = matcher.start(2);
                sb.append(output.substring(startIndex, endindex));
                String group = matcher.group(2);
                String activityValue = group + " lv_mig_" + string.toLowerCase(Locale.ROOT) + " := SQL%ROWCOUNT ; ";
                sb.append(activityValue);
                startIndex = matcher.end(2);
            }
        }
        return startIndex;
    }

    /**
     * Adding quote to the lv variables.
     *
     * @param quoteMap
     *            Map of quotes
     */
    private void addQuoteToLvVariable(Map< String, String > quoteMap)
    {
        // Quote placeholders are restored first so the rewrites below see the real literals. They
        // are masked again at 2156 so the caller's final getRplFromMap restores them once.
        String output = QueryConversionUtility.getRplFromMap(outputBuff.toString(), quoteMap, "(##QUOTE##\\d+#)");
        outputBuff.setLength(0);
        // Activity count BEGIN moves happen before doSetEnd inserts its declarations in front of
        // BEGIN.
        output = addVariableForActivityCount(output);
        output = doSetEnd(output);
        // Get the lv(Local Variables) variable list
        String lvVarList = QueryConversionUtility.getLvVariableList(output, "(lv_mig_\\w+)\\s+(?:NUMBER\\(\\d\\)|TEXT)");
        // INSERT statements are wrapped before SELECTs because addQuoteToSelect copies unchanged
        // any match that starts with INSERT INTO, DELETE FROM or CREATE LOCAL, or that already
        // contains $q$.
        output = addQuoteToInsert(output, lvVarList);
        output = addQuoteToSelect(output, lvVarList);
        // Replacement of select query using string_agg pattern
        if (FeatureLoaderExtended.getBooleanProperty("dsqlSupport"))
        {
            output = migrateForStringAgg(output);
        }
        output = addQuoteToDelete(output, lvVarList);
        output = addQuoteToCreate(output, lvVarList);
        output = addQuoteToUpdate(output, lvVarList);
        output = addQuoteToDropTable(output, lvVarList);
        // Remove assigned variable if base table is not found
        if (!viewTableBase)
        {
            // getDeclareBlock always declares lv_mig_view_basetable. The declaration is dropped
            // unless addExecuteImmediate generated a base table lookup.
            output = output.replace("lv_mig_view_basetable TEXT;", "");
        }
        // This turns the loop written by getOutForLoop and wrapped by addQuoteToSelect into the
        // dynamic FOR form. For example, "FOR rec IN ( EXECUTE IMMEDIATE $q$...$q$ ) LOOP" becomes
        // "FOR rec IN EXECUTE ($q$...$q$ ) LOOP".
        output = output.replaceAll("(?i)FOR\\s+rec\\s+IN\\s+\\(\\s+EXECUTE\\s+IMMEDIATE\\s*", "FOR rec IN EXECUTE (");
        // Replace '<lv_mig_..> string with <lv_mig_>
        output = output.replaceAll("\\'(lv_mig_\\w+)\\'", "$1");
        output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);
        outputBuff.append(output);
    }

    /**
     * Adding variable for activity count.
     *
     * @param input
     *            string
     * @return output string
     */
    private String addVariableForActivityCount(String input)
    {
        String output = input;
        if (dsqlSupport)
        {
            // Regex for matching activitycount
            String regexPattern = "((?:(?:insert|update|delete)(?:(?!INSERT|DELETE|UPDATE).)*?;)"
                    + "\\s*" + "lv_mig_activitycount[12]\\s+:=\\s+SQL%ROWCOUNT\\s+;\\s+)" + "(BEGIN)";
            if (output.matches("(?i).*?" + regexPattern + ".*"))
            {
                // The BEGIN after the statement and its count assignment is moved in front of the
                // statement, only at the first such place. For example, "INSERT ...;
                // lv_mig_activitycount1 := SQL%ROWCOUNT ; BEGIN" gives "BEGIN INSERT ...;
                // lv_mig_activitycount1 := SQL%ROWCOUNT ; ".
                output = output.replaceFirst("(?i)" + regexPattern, "$2 $1");
                if (output.matches(".*?lv_mig_activitycount1 .*"))
                {
                    // Each variable is declared NUMBER (6) before BEGIN in every DECLARE section.
                    output = output.replaceAll("(DECLARE.*?)(?<!\\w)BEGIN(?!\\w)", "$1 lv_mig_activitycount1 NUMBER (6); BEGIN");
                }
                if (output.matches(".*?lv_mig_activitycount2 .*"))
                {
                    output = output.replaceAll("(DECLARE.*?)(?<!\\w)BEGIN(?!\\w)", "$1 lv_mig_activitycount2 NUMBER (6); BEGIN");
                }
            }
        }
        return output;
    }

    /**
     * Migrate select column query using string_agg method.
     *
     * @param input
     *            string
     * @return output string.
     */
    public String migrateForStringAgg(String input)
    {
        String output = input;
        StringBuffer sb = new StringBuffer();
        ColumnSplitter split = new ColumnSplitter();
        int endIndex = 0;
        Matcher matcher = SELQRY.matcher(output);
        String putLine = "";
        while (matcher.find())
        {
            String insertQuery = matcher.group();
            // Condition for Other Insert and Select query
            if (matchInsrtQry(insertQuery))
            {
                endIndex = getOutForNoStrAgg(output, sb, endIndex, matcher);
            }
            else
            {
                // In any other case the match is not copied and endIndex does not move, so its
                // text goes out with the next gap or with the tail.
                if (matcher.group(1) == null && !insertQuery.contains("$q$"))
                {
                    getBufTillNextMatch(output, sb, endIndex, matcher);
                    Matcher selIntoMatch = SEL_INTO.matcher(insertQuery);
                    if (selIntoMatch.find())
                    {
                        String ordBy = "";
                        String into = "";
                        Matcher orderByMatch = ORDER_BY.matcher(insertQuery);
                        Matcher insertMatcher = INSERT_PAT.matcher(insertQuery);
                        if (orderByMatch.find())
                        {
                            ordBy = orderByMatch.group(1);
                            // ORDER BY is taken out of the query and reused inside each OVER(...).
                            insertQuery = insertQuery.replace(ordBy, "");
                        }
                        if (insertMatcher.find())
                        {
                            into = insertMatcher.group(2).trim();
                            List< String > colInto = split.doGetAllColumns(into);
                            StringBuffer max = new StringBuffer();
                            // getPutLine strips lv_mig_ from the INTO names in place and builds a
                            // MAX list. For example, lv_mig_a and lv_mig_b give "MAX(a),MAX(b)"
                            // once the trailing comma is removed. The stripped names are also the
                            // aliases appendStrAgg gives the columns, so MAX() finds them.
                            putLine = getPutLine(putLine, colInto, max);
                            String maxVar = getMaxVariable(max);
                            List< String > colName = split.doGetAllColumns(selIntoMatch.group(1));
                            insertQuery = insertQuery.replace("' , '", "','");
                            if (!ordBy.isEmpty())
                            {
                                // With ORDER BY, each column becomes a windowed STRING_AGG, and
                                // the query is wrapped in SELECT MAX(...) INTO ... FROM ( ... ).
                                insertQuery = appendStrAgg(ordBy, insertQuery, colInto, colName);
                                insertQuery = appendMaxFunc(into, insertQuery, maxVar);
                            }
                            else
                            {
                                // Without ORDER BY, each column becomes a plain STRING_AGG
                                // aggregate.
                                insertQuery = migWOOrder(insertQuery, colName);
                            }
                        }
                    }
                    // replacing DBC View with specific view
                    insertQuery = replaceDBC(insertQuery);
                    sb.append(insertQuery);
                    endIndex = matcher.end();
                }
            }
        }
        sb.append(input.substring(endIndex));
        // Appending extra required statements
        output = getOut(sb);
        return output;
    }

    /**
     * Matching of insert query.
     *
     * @param insertQuery the insert query
     * @return true, if successful
     */
    private boolean matchInsrtQry(String insertQuery)
    {
        return ";".equals(insertQuery) || insertQuery.matches("(?i).*(?<!\\w)from\\s+dual(?!\\w).*") || !insertQuery
                .matches("(?i).*(?<!\\w)from(?!\\w).*")
                || insertQuery.matches("(?i).*(?<!\\w)count\\s*\\(\\s*\\*\\s*\\).*") || insertQuery.matches(
                "(?i).*(?<!\\w)insert\\s+into(?!\\w).*") || insertQuery.matches("(?i).*(?<!\\w)extract\\s*\\(\\s*.*?from.*");
    }

    /**
     * Variable for max.
     *
     * @param max the max
     * @return the max variable
     */
    private String getMaxVariable(StringBuffer max)
    {
        String maxVar = max.toString();
        maxVar = remColonFromMaxvar(maxVar);
        return maxVar;
    }

    /**
     * Appending the input between the previous match and the current match.
     *
     * @param output the output
     * @param sb the sb
     * @param endIndex the end index
     * @param matcher the matcher
     */
    private void getBufTillNextMatch(String output, StringBuffer sb, int endIndex, Matcher matcher)
    {
        int startIndex = matcher.start();
        sb.append(output.substring(endIndex, startIndex));
    }

    /**
     * append max func.
     *
     * @param into the into
     * @param insQry the ins qry
     * @param maxVar the max var
     * @return the string
     */
    public String appendMaxFunc(String into, String insQry, String maxVar)
    {
        // For example, "SELECT x AS a INTO lv_mig_a FROM t;" with into lv_mig_a and maxVar MAX(a)
        // gives "SELECT MAX(a) INTO lv_mig_a FROM (SELECT x AS a  FROM t);".
        String insertQuery = insQry;
        insertQuery = insertQuery.replaceAll("(?i)(?<!\\w)into\\s+" + into, "");
        insertQuery = insertQuery.replace(insertQuery, "SELECT " + maxVar + " INTO " + into + " FROM (" + insertQuery);
        // This drops the last character, the ';' of a statement ending in one, before the
        // parenthesis is closed.
        insertQuery = insertQuery.substring(0, insertQuery.length() - 1);
        insertQuery = insertQuery + ");";
        return insertQuery;
    }

    /**
     * Append str agg.
     *
     * @param ordBy the ord by
     * @param insQry the ins qry
     * @param colInto the col into
     * @param colName the col name
     * @return the string
     */
    public String appendStrAgg(String ordBy, String insQry, List< String > colInto, List< String > colName)
    {
        String insertQuery = insQry;
        for (int i = 0; i < colName.size(); i++)
        {
            String col = colName.get(i);
            // Every whole-word copy of the column preceded by a space is wrapped, and colInto needs at least
            // as many entries as colName. For example, a with "order by k" and into name x gives "
            // STRING_AGG( a, ',')  OVER(order by k) AS x".
            insertQuery = insertQuery.replaceAll(" " + Pattern.quote(col) + "(?!\\w)",
                    Matcher.quoteReplacement(" STRING_AGG( " + col + ", ',')  OVER(" + ordBy + ") AS " + colInto.get(i)));
        }
        return insertQuery;
    }

    /**
     * Gets the out.
     *
     * @param sb the sb
     * @return the out
     */
    public String getOut(StringBuffer sb)
    {
        String output = sb.toString();
        if (!output.endsWith("/"))
        {
            output = output + "/";
        }
        return output;
    }

    /**
     * Gets the put line.
     *
     * @param linePut the line put
     * @param colInto the col into
     * @param max the max
     * @return the put line
     */
    public String getPutLine(String linePut, List< String > colInto, StringBuffer max)
    {
        String putLine = linePut;
        for (int i = 0; i < colInto.size(); i++)
        {
            // colInto is changed in place.
            String intoColRep = colInto.get(i).replace(VARIABLE_PREFIX, "");
            colInto.set(i, intoColRep);
            max.append("MAX(").append(colInto.get(i)).append("),");
        }
        return putLine;
    }

    /**
     * Replace DBC.
     *
     * @param insQry the ins qry
     * @return the string
     */
    public String replaceDBC(String insQry)
    {
        String insertQuery = insQry;
        // dbc.columnsV and dbc.indicesV, in any case and as whole words, map to the mig_td_ext
        // views.
        insertQuery = insertQuery.replaceAll("(?i)(?<!\\w)dbc.columnsV(?!\\w)", "mig_td_ext.vw_td_dbc_columnsV");
        insertQuery = insertQuery.replaceAll("(?i)(?<!\\w)dbc.indicesV(?!\\w)", "mig_td_ext.vw_td_dbc_indicesV");
        return insertQuery;
    }

    /**
     * Removing the last ',' from max variable.
     *
     * @param maxVariable the max variable
     * @return the string
     */
    public String remColonFromMaxvar(String maxVariable)
    {
        String maxVar = maxVariable;
        if (maxVar.endsWith(","))
        {
            // For example, "MAX(a),MAX(b)," gives "MAX(a),MAX(b)".
            maxVar = maxVar.substring(0, maxVar.length() - 1);
        }
        return maxVar;
    }

    /**
     * Gets the out for no str agg.
     *
     * @param output the output
     * @param sb the sb
     * @param endIdx the end idx
     * @param matcher the matcher
     * @return the out for no str agg
     */
    public int getOutForNoStrAgg(String output, StringBuffer sb, int endIdx, Matcher matcher)
    {
        int endIndex = endIdx;
        // The gap and the match are copied unchanged.
        sb.append(output.substring(endIndex, matcher.end()));
        endIndex = matcher.end();
        return endIndex;
    }

    /**
     * Mig WO order query.
     *
     * @param insertQry the insert query
     * @param colName the col name
     * @return the string
     */
    public String migWOOrder(String insertQry,  List< String > colName)
    {
        String insertQuery = insertQry;
        for (int i = 0; i < colName.size(); i++)
        {
            String col = colName.get(i);
            // The pattern matches the column text literally and only as a whole word, so lv_mig_a
            // is not hit for column a. For example, "SELECT a INTO lv_mig_a FROM t;" gives "SELECT
            // STRING_AGG( a, ',') INTO lv_mig_a FROM t;".
            insertQuery = QueryConversionUtility.replaceAll(insertQuery, "(?<!\\w)" + Pattern.quote(col)
                    + "(?!\\w)", " STRING_AGG( " + col + ", ',')");
        }
        return insertQuery;
    }
}
