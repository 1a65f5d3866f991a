package com.huawei.db.migration.teradata;

import com.huawei.db.migration.database.bo.IIndexConstraintsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.replacer.ReplacerMap;
import com.huawei.db.migration.services.TeradataMigrationService;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.DBPropertyLoader;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains functions for Teradata Query Replacer
 */
public class TeradataQueryKeywordReplacer {
    /**
     * Used by doCheckSTROK for an info message and by doReplaceMDIFF to log a number-format
     * failure before it is rethrown as a MigrationServiceException.
     */
    private static final Logger LOGGER = LogManager.getLogger(TeradataQueryKeywordReplacer.class);

    /**
     * Group 1 is a parenthesised TITLE 'text' phrase, or its masked ##QUOTE## form, plus the
     * spaces before AS; deleting group 1 turns "(TITLE 'Name') AS n" into "AS n".
     */
    private static final Pattern REMOVE_TITLE = Pattern.compile("(?i)(\\(\\s*title\\s+"
            + "(?:\\'.*?\\'|##QUOTE##\\d+#)\\s*\\)\\s*)as");

    /**
     * Group 1 lazily takes the text ahead of a "(CHAR(n))" suffix, so for "a || b(CHAR(10))" group
     * 1 is "a || b" and the rest of the match is "(CHAR(10))".
     */
    private static final Pattern DATA_TYPE_PAT = Pattern.compile("(.*?)\\(\\s*CHAR\\s*\\(\\d+\\s*\\)\\s*\\)");

    /**
     * Group 1 is the select list between the first whole-word SELECT and the first whole-word FROM
     * after it; the trailing .*?$ makes the match run on to the end of the line.
     */
    private static final Pattern COL_PAT = Pattern.compile("(?i)(?<!\\w)select(?!\\w)(.*?)(?<!\\w)from(?!\\w).*?$");

    /**
     * Matches "mod(" with optional spaces before the parenthesis; the match start is where
     * doModifyModFun splices in the % operator.
     */
    private static final Pattern MOD_PAT = Pattern.compile("(?i)mod\\s*\\(");

    /**
     * Matches COMMENT ON name IS ... up to the semicolon. Group 1 is the name with up to three
     * dotted parts; group 2 is set only for a three-part name such as db.t.c, which addTableOrView
     * treats as a column.
     */
    private static final Pattern ADD_TBL_OR_VIEW = Pattern.compile(
            "(?i)(?<!\\w)COMMENT\\s+on\\s+(\\w+(?:\\.\\w+(?:\\.(\\w+))?)?)\\s+is.*?;");

    /**
     * Group 1 is a column name, optionally double-quoted or starting with #, followed by DATE
     * FORMAT; group 3 is the quoted format, so "start_dt DATE FORMAT 'YYYYMMDD'" gives start_dt
     * and 'YYYYMMDD'.
     */
    private static final Pattern DATE_FORMAT_PAT = Pattern.compile(
            "(?i)(\"?\\s*#?\\w+\\s*\"?)\\s+date\\s+(format\\s+)('.*?')");

    /**
     * Group 1 lazily takes the text before the first "(DATE)" or "(INTEGER)" and group 2 the type
     * word as written; the match must reach a semicolon on the same line.
     */
    private static final Pattern TILL_KEY =
            Pattern.compile("(?i)(.*?)\\(\\s*(date|integer)\\s*\\).*?;");

    /**
     * Same select-list capture as COL_PAT but without the end anchor, so a find loop visits each
     * SELECT ... FROM pair and each match ends right after its FROM.
     */
    private static final Pattern SELECT_FROM_PAT = Pattern.compile(
            "(?i)(?<!\\w)select(?!\\w)(.*?)(?<!\\w)from(?!\\w).*?");

    /**
     * Tells whether a single select-list column carries a (DATE) or (INTEGER) suffix.
     */
    private static final Pattern DATE_AS_CAST = Pattern.compile("(?i)(.*?)\\(\\s*(?:date|integer)\\s*\\).*");

    /**
     * FORMAT as a whole word, optional spaces, then a run of #S#n#E# markers in group 2 (empty
     * when there are none) and a single-quoted format string.
     */
    private static final Pattern PATTERN_DATE = Pattern.compile(
            "(?i)(?<!\\w)format(?!\\w)(\\s*)?((#S#\\d+#E#\\s*)*)?'.*?'");

    /**
     * Group 1 runs from the first whole-word CONSTRAINT in a column entry to its end; its start
     * index is where extractConstraint cuts the entry.
     */
    private static final Pattern CONSTRAINT_PAT = Pattern.compile("(?i).*?(?<!\\w)(CONSTRAINT(?!\\w).*)");

    /**
     * Group 1 runs from the first join keyword (INNER, LEFT, RIGHT, SELF, CROSS, FULL, OUTER or
     * JOIN) to the end of the text.
     */
    private static final Pattern JOIN_PAT = Pattern.compile(
            "(?i).*?((?<!\\w)(?:inner|left|right|self|cross|full|outer|join)(?!\\w).*)");

    /**
     * A SAMPLE count whose number is not followed by a dot or digit, so "sample 10" matches while
     * "sample 0.25" does not.
     */
    private static final Pattern PATTERN_SAMPLE = Pattern.compile("(?i)(sample\\s+\\d+)(?![.\\d])");

    /**
     * After COLUMN or INDEX, group 1 lazily captures column text up to the next ")" or whole-word
     * ON; getOutQry runs it in a find loop over a COLLECT STATISTICS clause.
     */
    private static final Pattern PATTERN_COLL_STAT = Pattern.compile("(?i)(?<!\\w)(?:column|index)(?!\\w)\\s*"
            + "(?:\\(|\\s*)(.*?)(?:\\)|(?<!\\w)on)");

    /**
     * Group 1 is everything after the first "on" that is followed by whitespace, taken as the
     * table name.
     */
    private static final Pattern PATTERN_ON = Pattern.compile("(?i)(?:on\\s)(.*)");

    /**
     * The leading greedy .* makes each match take the last "..SET name" on a line; group 2 is the
     * variable name and group 3 the value text up to a semicolon or "..end".
     */
    private static final Pattern SET_END_PAT = Pattern.compile("(?i).*(..SET\\s+(\\w+))(.*?)(?:;|\\.\\.end(?!\\w))");

    /**
     * A ${name} reference, optionally in single quotes, minus an integer; group 2 is the reference
     * alone while the whole match, minus sign and number included, is what gets replaced.
     */
    private static final Pattern DATE_FUNCTION_PAT =
            Pattern.compile("(?i)((\\'?\\$\\s*\\{\\s*\\w+\\s*\\}\\s*\\'?)\\s*-\\s*\\d+)");

    /**
     * Group 1 greedily spans from the first "(" after CREATE ... TABLE to the last ")" before the
     * final semicolon on the line, so it holds the full column list even when columns contain
     * parentheses.
     */
    private static final Pattern GET_COL_PAT =
            Pattern.compile("(?i)create.*?table.*?\\((.*)\\).*?;");

    /**
     * Current column entry in doGetConstraints, trimmed; several helpers read it instead of taking
     * it as a parameter.
     */
    private String columnForConstraint;

    /**
     * The same entry with #S#n#E# markers removed; most classification tests run on this copy.
     */
    private String columnWOCmntForConstraint;

    /**
     * Number for the next #UNIQUE#n# placeholder; starts at 1 and grows by one for each UNIQUE
     * entry turned into a placeholder.
     */
    private int uniqueCntForConstraint;

    /**
     * Set once a column-level or table-level primary key is seen during one scan; handed to
     * setPrimaryKey at the end.
     */
    private boolean isPrimaryKeyForCons;

    /**
     * Primary-key column text handed to setPrimaryKeyCols; with several primary-key entries the
     * last one seen wins.
     */
    private String primaryColumnForCons;

    /**
     * Function to do all pre replacements on query
     *
     * @param input query.
     * @return replaced query string.
     * @throws MigrationServiceException exception.
     */
    public static String doPreQueryReplacement(String input) throws MigrationServiceException {
        // Several trigger checks below read the original input rather than inputSql, so a step
        // runs when the original statement had the keyword even if an earlier rewrite changed it.
        String inputSql = input;
        // Only text containing || goes through concatPriority, which parenthesises the
        // concatenation so a following (CHAR(n)) cast covers the whole chain.
        if (inputSql.contains("||")) {
            inputSql = concatPriority(inputSql);
        }
        // isNotInImpl and doChangeCollectStat decide from the original input whether to run but
        // rewrite the running text.
        inputSql = isNotInImpl(input, inputSql);
        inputSql = doChangeCollectStat(input, inputSql);
        // First masking phase: single- and double-quoted literals become ##QUOTE##n# placeholders
        // so the keyword and function rewrites below cannot alter text inside strings.
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        inputSql = QueryConversionUtility.getSingleDoubleQuoteMap(inputSql, quoteMap);
        // Only the first TITLE phrase is found, but String.replace then drops every identical copy
        // of it.
        Matcher removeTitleMatcher = REMOVE_TITLE.matcher(inputSql);
        if (removeTitleMatcher.find()) {
            String title = removeTitleMatcher.group(1);
            inputSql = inputSql.replace(title, "");
        }
        // Gets the quote map along with the masked text, since the aliases it handles may
        // themselves be masked.
        TitleNamedUtility titleUtility = new TitleNamedUtility();
        inputSql = titleUtility.doChangeNamedAlias(inputSql, quoteMap);
        // Lower-cased from the original input; the change* helpers use it as a cheap contains test
        // before running their regex on the masked text.
        String inputSqlLower = QueryConversionUtility.toLower(input);
        inputSql = changeAllKeyword(inputSql, inputSqlLower);
        inputSql = changeModFunction(inputSql, inputSqlLower);
        inputSql = doModifyModFun(inputSql, inputSqlLower);
        inputSql = changeCharToLength(inputSql, inputSqlLower);
        inputSql = changeIndexFunction(inputSql, inputSqlLower);
        inputSql = changeReplaceFunction(inputSql, inputSqlLower);
        inputSql = changeDecimal(inputSql, inputSqlLower);
        inputSql = addZeroInDecimal(inputSql);
        // Literals are restored before a new map is started, because getRplFromMap with the new
        // map would not know the old placeholders.
        inputSql = QueryConversionUtility.getRplFromMap(inputSql, quoteMap, "(##QUOTE##\\d+#)");
        quoteMap = new LinkedHashMap<String, String>(10);
        // Second phase masks only double-quoted names, leaving single-quoted literals visible to
        // the TIMESTAMP, date-format and time-format rewrites.
        inputSql = QueryConversionUtility.getDoubleQuoteMap(inputSql, quoteMap);
        // A TIMESTAMP keyword followed by a quoted literal becomes an explicit cast: "TIMESTAMP
        // '10:30:00'" turns into "CAST ('10:30:00' AS TIMESTAMP)".
        inputSql = inputSql.replaceAll("(?i)(TIMESTAMP)\\s*+(\\'[\\w-\\s:]*\\')", "CAST ($2 AS $1)");
        // Built with the "query" argument, unlike the no-argument TeradataDateFormatUtility
        // instances used in doDateCast and doPreBulkChanges.
        TeradataDateFormatUtility formatUtil = new TeradataDateFormatUtility("query");
        inputSql = formatUtil.changeDateFormatFns(inputSql);
        inputSql = changeCastAsInterval(inputSql);
        inputSql = doHandleTimeFormat(inputSql);
        inputSql = QueryConversionUtility.getRplFromMap(inputSql, quoteMap, "(##QUOTE##\\d+#)");
        return inputSql;
    }

    /**
     * Works on the first select list only, as there is a single find. For each column containing
     * ||, every "(CHAR(n))" cast is examined: when the text before it has balanced brackets and
     * does not begin with ")", that text is wrapped in parentheses, so "a || b(CHAR(10))" becomes
     * "(a || b)(CHAR(10))". The rebuilt column replaces every identical copy of the original
     * column text in the statement.
     */
    private static String concatPriority(String input) {
        String inputSql = input;
        ColumnSplitter split = new ColumnSplitter();
        Matcher colPatMatch = COL_PAT.matcher(inputSql);
        StringBuffer sb = new StringBuffer();
        String column = "";
        int tempIdx = 0;
        int endIdx = 0;
        if (colPatMatch.find()) {
            column = colPatMatch.group(1).trim();
            List<String> colFrom = split.doGetAllColumns(column);
            String updCol = "";
            for (String col : colFrom) {
                if (col.contains("||")) {
                    String col1 = "";
                    endIdx = 0;
                    Matcher dataTypeMatch = DATA_TYPE_PAT.matcher(col);
                    while (dataTypeMatch.find()) {
                        // tempIdx marks where the cast text begins and endIdx where it ends; the
                        // substring between them is the (CHAR(n)) part copied after the operand.
                        tempIdx = dataTypeMatch.end(1);
                        endIdx = dataTypeMatch.end();
                        int count = QueryConversionUtility.doChkBracketCnt(dataTypeMatch.group(1));
                        // Only a balanced operand that does not start with ")" is wrapped;
                        // otherwise operand and cast are copied unchanged.
                        if (count == 0 && !dataTypeMatch.group(1).startsWith(")")) {
                            col1 = "(" + dataTypeMatch.group(1) + ")";
                            col1 = col1 + col.substring(tempIdx, endIdx);
                            sb.append(col1);
                            tempIdx = endIdx;
                        } else {
                            sb.append(dataTypeMatch.group(1)).append(col.substring(tempIdx, endIdx));
                        }
                    }
                    // Text after the last cast is appended unchanged; when no cast matched, endIdx
                    // is 0 and the whole column is copied.
                    sb.append(col.substring(endIdx));
                    updCol = sb.toString();
                    // The buffer is shared across columns and cleared after each one.
                    sb.setLength(0);
                    inputSql = inputSql.replace(col, updCol);
                }
            }
        }
        return inputSql;
    }

    /**
     * Turns CAST(x AS TIME FORMAT 'f') into a TO_TIMESTAMP call kept inside the original CAST,
     * where x is a quoted hh:mm:ss literal, a '${var}' reference or a possibly qualified name. The
     * text before group 1, including "CAST(", is copied, so "CAST('10:30:00' AS TIME FORMAT
     * 'HH:MI:SS')" becomes "CAST(TO_TIMESTAMP('10:30:00', 'HH24:MI:SS') AS TIME)".
     */
    private static String doHandleTimeFormat(String inputSql) {
        Pattern timeFormat = Pattern.compile("(?i)cast\\s*\\(\\s*((?:\\'\\d+:\\d{2}:\\d{2}\\')|(?:'\\$\\{)"
                + "?\\w+(?:\\.\\w+)?(?:\\}\\')?)\\s+(as\\s+time)\\s+format\\s+(\\'.*?\\'\\s*\\))");
        Matcher timeFormatMatcher = timeFormat.matcher(inputSql);
        StringBuffer sb = new StringBuffer(128);
        int startIdx = 0;
        while (timeFormatMatcher.find()) {
            String variable = timeFormatMatcher.group(1);
            String asTime = timeFormatMatcher.group(2);
            // Group 3 includes the CAST's closing parenthesis, which after the rewrite closes
            // TO_TIMESTAMP; the ")" appended after asTime then closes the CAST.
            String timeFor = timeFormatMatcher.group(3);
            // The format is upper-cased before HH is swapped for HH24, so a lower-case hh is also
            // converted.
            timeFor = QueryConversionUtility.toUpper(timeFor);
            timeFor = QueryConversionUtility.replace(timeFor, "HH", "HH24", true);
            int tempIdx = timeFormatMatcher.start(1);
            int endIdx = timeFormatMatcher.end(3);
            sb.append(inputSql.substring(startIdx, tempIdx));
            sb.append("TO_TIMESTAMP(").append(variable).append(",");
            sb.append(" ").append(timeFor).append(" ");
            sb.append(asTime).append(")");
            // startIdx skips the consumed text so the next copy starts after this cast.
            startIdx = endIdx;
        }
        sb.append(inputSql.substring(startIdx));
        inputSql = sb.toString();
        return inputSql;
    }

    /**
     * Finds "- CAST(... AS TIMESTAMP)" with an optional DAY[(n)] TO SECOND[(n)] tail, widens each
     * match back to the nearest earlier "cast" so the left operand is included, and hands that
     * span to doCastTypeCasting. The repeated #S#n#E# groups let markers sit between any two
     * tokens.
     */
    private static String changeCastAsInterval(String inputSql) {
        String input = inputSql;
        Pattern castPattern = Pattern.compile("(?i)\\-\\s*(?:#S#\\d+#E#\\s*)*(?<!\\w)cast(?!\\w)"
                + "\\s*(?:#S#\\d+#E#\\s*)*\\(.*?(?<!\\w)as(?!\\w)\\s*(?:#S#\\d+#E#\\s*)*(?<!\\w)"
                + "timestamp(?!\\w)\\s*(?:#S#\\d+#E#\\s*)*\\)\\s*(?:#S#\\d+#E#\\s*)*(\\s*(?:#S#\\d+#E#\\s*)*"
                + "(?<!\\w)day\\s*(?:#S#\\d+#E#\\s*)*(?:\\(\\s*\\d+\\s*\\))?(?!\\w)\\s*"
                + "(?:#S#\\d+#E#\\s*)*(?<!\\w)to(?!\\w)\\s*(?:#S#\\d+#E#\\s*)*(?<!\\w)second(?!\\w)"
                + "\\s*(?:#S#\\d+#E#\\s*)*(?:\\(\\s*\\d+\\s*\\))?)?");
        Matcher castMatcher = castPattern.matcher(input);
        StringBuffer nsb = new StringBuffer(128);
        StringBuffer newsb = new StringBuffer(128);
        int tempIndex = 0;
        int castStartIndex = 0;
        int castEndIndex = 0;
        int castStartIndexone = 0;
        while (castMatcher.find()) {
            castStartIndex = castMatcher.start();
            castEndIndex = castMatcher.end();
            // Searches the lower-cased text backwards from the minus sign; when the left operand
            // is itself a cast this finds its start.
            castStartIndexone = QueryConversionUtility.toLower(input).lastIndexOf("cast", castStartIndex);
            // If that earlier "cast" lies inside text already consumed by the previous match, the
            // span falls back to starting at the minus sign so nothing is emitted twice.
            if (castStartIndexone < tempIndex) {
                castStartIndexone = castStartIndex;
            }
            nsb.append(input.substring(castStartIndexone, castEndIndex));
            String typeCasted = doCastTypeCasting(nsb.toString());
            // An empty result means doCastTypeCasting found no CAST - CAST pair in the span; the
            // span is then copied unchanged.
            if (typeCasted.isEmpty()) {
                typeCasted = nsb.toString();
            }
            newsb.append(input.substring(tempIndex, castStartIndexone)).append(typeCasted);
            tempIndex = castEndIndex;
            nsb.setLength(0);
        }
        // After the last match the rest of the input is appended; with no match castEndIndex is 0
        // and the whole input is returned.
        newsb.append(input.substring(castEndIndex));
        return newsb.toString();
    }

    /**
     * Group 1 is a full "CAST(a AS TIMESTAMP) - CAST(b AS TIMESTAMP)" expression with its trailing
     * spaces and group 2 the optional DAY TO SECOND tail. With the tail, "CAST(a AS TIMESTAMP) -
     * CAST(b AS TIMESTAMP) DAY(4) TO SECOND" becomes "cast((CAST(a AS TIMESTAMP) - CAST(b AS
     * TIMESTAMP) )AS INTERVAL DAY(4) TO SECOND)"; without it the difference is returned followed
     * by a space. Only rewritten matches are returned, so text around them is dropped and no match
     * yields "".
     */
    private static String doCastTypeCasting(String inputSql) {
        String input = inputSql;
        Pattern asIntervalPattern = Pattern.compile("(?i)(\\s*(?:#S#\\d+#E#\\s*)*(?<!\\w)cast(?!\\w)"
                + "\\s*(?:#S#\\d+#E#\\s*)*\\(.*?(?<!\\w)as(?!\\w)\\s*(?:#S#\\d+#E#\\s*)*"
                + "(?<!\\w)timestamp(?!\\w)\\s*(?:#S#\\d+#E#\\s*)*\\)\\s*(?:#S#\\d+#E#\\s*)*"
                + "\\-\\s*(?:#S#\\d+#E#\\s*)*(?<!\\w)cast(?!\\w)\\s*(?:#S#\\d+#E#\\s*)*\\(.*?"
                + "(?<!\\w)as(?!\\w)\\s*(?:#S#\\d+#E#\\s*)*(?<!\\w)timestamp(?!\\w)\\s*"
                + "(?:#S#\\d+#E#\\s*)*\\)\\s*(?:#S#\\d+#E#\\s*)*"
                + ")(\\s*(?:#S#\\d+#E#\\s*)*(?<!\\w)day\\s*(?:#S#\\d+#E#\\s*)*"
                + "(?:\\(\\s*\\d+\\s*\\))?(?!\\w)\\s*(?:#S#\\d+#E#\\s*)*(?<!\\w)to(?!\\w)\\s*(?:#S#"
                + "\\d+#E#\\s*)*(?<!\\w)second(?!\\w)\\s*(?:#S#\\d+#E#\\s*)*(?:\\(\\s*\\d+\\s*\\))"
                + "?)?");
        Matcher asIntervalMatcher = asIntervalPattern.matcher(input);
        String cast = null;
        String dayToSec = null;
        StringBuffer sb = new StringBuffer(128);
        while (asIntervalMatcher.find()) {
            dayToSec = asIntervalMatcher.group(2);
            cast = asIntervalMatcher.group(1);
            if (dayToSec == null || dayToSec.isEmpty()) {
                sb.append(cast).append(" ");
            } else {
                sb.append("cast").append("(").append("(");
                sb.append(cast).append(")");
                sb.append("AS").append(" ").append("INTERVAL").append(" ");
                sb.append(dayToSec).append(")");
            }
        }
        return sb.toString();
    }

    /**
     * Drops a HOUR TO SECOND qualifier after a TIME literal: "TIME '10:30:00' HOUR TO SECOND"
     * becomes "TIME '10:30:00' ", keeping any #S#n#E# markers between literal and HOUR. Matches
     * are searched in a canonicalised copy but replaced in the original text, so a rewrite happens
     * only where the matched text also appears unchanged there.
     */
    private static String doTimeIntervalTypeCasting(String inputVal) {
        String input = inputVal;
        String output = input;
        input = QueryConversionUtility.canonicalizeString(input);
        Pattern pattern = Pattern.compile("(?i)(?<!\\w)time\\s+(?:(?:#S#\\d+#E#\\s*)*)(\\'[0-9 :.]+\\')"
                + "\\s*((?:#S#\\d+#E#\\s*)*)hour\\s+(?:(?:#S#\\d+#E#\\s*)*)to\\s+(?:(?:#S#"
                + "\\d+#E#\\s*)*)second(?!\\w)");
        Matcher matcher = pattern.matcher(input);
        String comment = null;
        while (matcher.find()) {
            // Group 2 always takes part in the match, possibly empty, so it is never null and a
            // single space is appended even without markers.
            comment = matcher.group(2);
            output = output.replace(matcher.group(), "TIME " + matcher.group(1)
                    + (comment != null ? comment + " " : ""));
        }
        return output;
    }

    /**
     * Turns a typed NULL such as "NULL (INTEGER)" into "cast(null AS T)", where T is what
     * TeradataMapHelperAlias.doReplaceDataType returns for the written type name. Markers between
     * NULL and "(" (group 1, empty when none) are kept inside the cast, padded by spaces. The
     * alternation lists the accepted type spellings; other types are left alone.
     */
    private static String doDataTypeCastingForNull(String input) {
        String output = input;
        Pattern pattern = Pattern.compile("(?i)(?<!\\w)null\\s*((?:#S#\\d+#E#\\s*)*)\\(\\s*(?:#S#"
                + "\\d+#E#\\s*)*(bigint|byteint|decimal|decimal\\s*\\(.*?\\)\\s*(?:#S#\\d+#E"
                + "#\\s*)*|double\\s+precision\\s*(?:#S#\\d+#E#\\s*)*|\\s*float|int|integer|number|n"
                + "umeric|number\\s*\\(\\s*(?:#S#\\d+#E#\\s*)*.*?\\s*(?:#S#\\d+#E#\\s*)*\\)"
                + "\\s*(?:#S#\\d+#E#\\s*)*|real|smallint|char|character|char\\s*\\(\\s*\\d+\\s*\\)"
                + "|character\\s*\\(\\s*\\d+\\s*\\)|clob|long\\s+varchar|varchar\\s*\\(\\s*\\d+\\s*\\)"
                + "|char\\s+varying\\s*\\(\\s*\\d+\\s*\\)|character\\s+varying\\s*\\(\\s*\\d+\\s*\\)|"
                + "date|time|timestamp|time\\s*\\(\\s*\\d+\\s*\\)|timestamp\\s*\\(\\s*\\d+\\s*\\)|t"
                + "ime\\s+with\\s+time\\s+zone|timestamp\\s+with\\s+time\\s+zone|time\\s*\\("
                + "\\s*\\d+\\s*+\\)\\s+with\\s+time\\s+zone|timestamp\\s*\\(\\s*\\d+\\s*"
                + "\\)\\s+with\\s+time\\s+zone|period\\s*\\(\\s*date\\s*\\)|period\\s*\\(\\s*time\\s*\\)|p"
                + "eriod\\s*\\(\\s*time\\s*\\(\\s*\\d+\\s*\\)\\s*\\)|period\\s*\\(\\s*time\\s+"
                + "with\\s+time\\s+zone\\s*\\)|period\\s*\\(\\s*timestamp\\s+with\\s+time\\s+"
                + "zone\\s*\\)|period\\s*\\(\\s*timestamp\\s*\\)|period\\s*\\(\\s*timestamp\\s*\\(\\s*"
                + "\\d+\\s*\\)\\s*\\)|blob|blob\\s*\\(\\s*\\d+\\s*\\)|byte|byte\\s*\\("
                + "\\s*\\d+\\s*\\)|varbyte|varbyte\\s*\\(\\s*\\d+\\s*\\)|graphic\\s*\\("
                + "\\s*\\d+\\s*\\)|character\\s*\\(\\s*\\d+\\s*\\)\\s*character\\s+set\\s+graphic|"
                + "long\\s+vargraphic|long\\s+varchar\\s+character\\s+set\\s+graphic|vargraphic\\s*\\("
                + "\\s*\\d+\\s*\\)|varchar\\s*\\(\\s*\\d+\\s*\\)\\s*character\\s+set\\s+graphic)"
                + "\\s*\\)(?!\\w)");
        Matcher matcher = pattern.matcher(output);
        String typeName = null;
        String replacementType = null;
        String comment = null;
        StringBuffer replacementBuf = new StringBuffer();
        TeradataMapHelperAlias tdmaphelperalias = new TeradataMapHelperAlias();
        while (matcher.find()) {
            comment = matcher.group(1);
            typeName = matcher.group(2);
            replacementType = tdmaphelperalias.doReplaceDataType(typeName);
            replacementBuf.append("cast").append("(").append("null").append(comment != null
                    ? " " + comment + " " : "").append(" ").append("AS").append(" ").append(
                    replacementType).append(")");
            // String.replace rewrites every identical copy of the match; the matcher keeps
            // scanning the string it was created on, so later finds are unaffected by the edit.
            output = output.replace(matcher.group(), replacementBuf);
            replacementBuf.setLength(0);
        }
        return output;
    }

    /**
     * Replaces PERIOD(DATE), PERIOD(TIME[(n)]), PERIOD(TIMESTAMP[(n)]) and their WITH TIME ZONE
     * forms with the type TeradataMapHelperAlias maps them to. The input is canonicalised first,
     * so the result is the canonicalised text even when nothing matches.
     */
    private static String doCastingForPeriod(String input) {
        String output = input;
        output = QueryConversionUtility.canonicalizeString(output);
        Pattern pattern = Pattern.compile("(?i)(period\\s*\\(\\s*date\\s*\\)|period\\s*\\(\\s*time\\s*\\)|period"
                + "\\s*\\(\\s*time\\s*\\(\\s*\\d+\\s*\\)\\s*\\)|period\\s*\\(\\s*time\\s+with\\s+time\\s+zone"
                + "\\s*\\)|period\\s*\\(\\s*timestamp\\s+with\\s+time\\s+zone\\s*\\)"
                + "|period\\s*\\(\\s*timestamp\\s*\\)|period\\s*\\(\\s*timestamp\\s*\\(\\s*"
                + "\\d+\\s*\\)\\s*\\))");
        Matcher matcher = pattern.matcher(output);
        String typeName = null;
        String replacementType = null;
        TeradataMapHelperAlias tdmaphelperalias = new TeradataMapHelperAlias();
        while (matcher.find()) {
            typeName = matcher.group(1);
            replacementType = tdmaphelperalias.doReplaceDataType(typeName);
            output = output.replace(matcher.group(), replacementType);
        }
        return output;
    }

    /**
     * Fills in a missing scale or precision according to the prefix and suffix passed to
     * doReplaceSpecificGrp: the digits of DECIMAL(n) (group 1) get the suffix ",0", and a bare
     * DECIMAL directly before FORMAT gets "(18,0)".
     */
    private static String addZeroInDecimal(String inputQry) {
        String inputSql = inputQry;
        if (QueryConversionUtility.containsCheck(inputSql, "decimal")) {
            inputSql = QueryConversionUtility.doReplaceSpecificGrp(
                inputSql, "(?i)(?<!\\w)decimal"
                            + "\\s*\\(\\s*(\\d+)\\s*\\)", "", ",0", 1, true);
            inputSql = QueryConversionUtility.doReplaceSpecificGrp(
                    inputSql, "((?<!\\w)decimal)\\s+format", "", "(18,0)", 1, true);
        }
        return inputSql;
    }

    /**
     * The contains("dec") test is only a prefilter that also passes for words like decimal; the
     * regex then narrows to a whole-word DEC followed by "(", rewritten under the decPattern key
     * given to doReplaceKeyword.
     */
    private static String changeDecimal(String inputQry, String inputSqlLower) {
        String inputSql = inputQry;
        if (inputSqlLower.contains("dec")) {
            inputSql = QueryConversionUtility.doReplaceKeyword(inputSql,
                    "(?i)(?<!\\w)dec\\s*\\(", "decPattern");
        }
        return inputSql;
    }

    /**
     * Renames STRREPLACE and OREPLACE calls to " REPLACE". String.replace uses the name as written
     * in the match, so every identical spelling elsewhere in the statement changes too, not only
     * the call text.
     */
    private static String changeReplaceFunction(String inputQry, String inputSqlLower) {
        String inputSql = inputQry;
        if (inputSqlLower.contains("strreplace") || inputSqlLower.contains("oreplace")) {
            Pattern pattern = Pattern.compile("(?i)(?<!\\w)(strreplace|oreplace)\\s*(#S#\\d+#E#\\s*)*\\(");
            Matcher matcher = pattern.matcher(inputSql);
            while (matcher.find()) {
                inputSql = inputSql.replace(matcher.group(1), " " + QueryConversionUtility.toUpper("Replace"));
            }
        }
        return inputSql;
    }

    /**
     * The regex limits the rewrite to a whole-word INDEX directly followed by "(", handled under
     * the indexFnPattern key; the lower-case contains test only decides whether to try.
     */
    private static String changeIndexFunction(String inputQry, String inputSqlLower) {
        String inputSql = inputQry;
        if (inputSqlLower.contains("index")) {
            inputSql = QueryConversionUtility.doReplaceKeyword(inputSql,
                    "(?i)((?<!\\w)index\\s*\\()", "indexFnPattern");
        }
        return inputSql;
    }

    /**
     * Targets CHAR, CHARS, CHARACTER and CHARACTERS used as functions: the "(" must not be
     * followed by a digit and the word must not follow "as ", so type declarations like CHAR(10)
     * and "AS CHAR(" casts are skipped while CHARACTERS(col) is rewritten under the
     * charKeywordReplacementPattern key.
     */
    private static String changeCharToLength(String inputQry, String inputSqlLower) {
        String inputSql = inputQry;
        if (inputSqlLower.contains("char")) {
            inputSql = QueryConversionUtility.doReplaceKeyword(inputSql,
                    "(?i)((?<!as\\s)(?<![\\w\\d])(?:char|chars|characters|character)\\s*"
                            + "\\((?!\\s*[\\d]))", "charKeywordReplacementPattern");
        }
        return inputSql;
    }

    /**
     * Turns single-argument mod( calls into the % operator: for each match whose call text from
     * doGetReplaceString has no comma, the text up to "mod" is copied, " %" is written and the
     * three letters are skipped, so "a mod(3)" becomes "a  %(3)". Calls with a comma, such as
     * mod(a, 3), stay as they are.
     */
    private static String doModifyModFun(String inputQry, String inputSqlLower) {
        String inputSql = inputQry;
        if (inputSqlLower.contains("mod")) {
            StringBuffer sbMod = new StringBuffer();
            Matcher matcher = MOD_PAT.matcher(inputSql);
            int tempStart = 0;
            int modIdx = 0;
            String modStr = null;
            while (matcher.find()) {
                modIdx = matcher.start();
                modStr = QueryConversionUtility.doGetReplaceString(inputSql.substring(modIdx));
                if (!modStr.contains(",")) {
                    sbMod.append(inputSql.substring(tempStart, modIdx)).append(" ").append("%");
                    tempStart = modIdx + 3;
                }
            }
            sbMod.append(inputSql.substring(tempStart));
            inputSql = sbMod.toString();
        }
        return inputSql;
    }

    /**
     * Runs when the lower-cased original holds a whole-word mod or the text holds "*". The pattern
     * handed to doReplaceKeywords covers an infix MOD not followed by "(" and a "**" pair that is
     * not next to a quote or part of a longer run of stars.
     */
    private static String changeModFunction(String inputQry, String inputSqlLower) {
        String inputSql = inputQry;
        if (inputSqlLower.matches(".*?(?<!\\w)mod(?!\\w).*") || inputSql.contains("*")) {
            inputSql = QueryConversionUtility.doReplaceKeywords(inputSql, "((?<!\\w)\\s*MOD\\s+(?!\\()|"
                    + "(?<!\\'|\\*)\\*\\s*\\*(?!\\'|\\*))");
        }
        return inputSql;
    }

    private static String changeAllKeyword(String inputQry, String inputSqlLower) {
        String inputSql = inputQry;
        // Only statements whose original text contains " all" are passed to doReplaceAllKeyword.
        if (inputSqlLower.contains(" all")) {
            inputSql = doReplaceAllKeyword(inputSql);
        }
        return inputSql;
    }

    private static String doChangeCollectStat(String input, String inputQry) throws MigrationServiceException {
        String inputSql = inputQry;
        // The USING ... multi-column form is handled first; doReplaceCollectStat then handles
        // whatever COLLECT statement is left.
        if (QueryConversionUtility.containsCheck(input, "collect ")) {
            inputSql = doReplaceCollectStatWithUsingKeyWordAndWithMulColms(inputSql);
            inputSql = doReplaceCollectStat(inputSql);
        }
        return inputSql;
    }

    /**
     * Converts "COLLECT STATS USING <word> <decimal> <word> COLUMN ... ON t;" into a
     * statistics-target setting around one ANALYZE per column group. "COLLECT STATS USING SAMPLE
     * 10.00 PERCENT COLUMN (a,b), COLUMN (c) ON db.t;" becomes "SET default_statistics_target =
     * 10.00; ANALYZE db.t(a,b);ANALYZE db.t(c);RESET default_statistics_target;". The number must
     * contain a dot to match; without a match the text is returned with its quotes restored.
     */
    private static String doReplaceCollectStatWithUsingKeyWordAndWithMulColms(String inputSqlVal) {
        String output = null;
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        String inputSql = inputSqlVal;
        inputSql = QueryConversionUtility.getSingleDoubleQuoteMap(inputSql, quoteMap);
        Pattern pattern = Pattern.compile("(?i)(.*)collect\\s+(?:#S#\\d+#E#\\s*)*(?:stat(?:s)?|statistics)\\s+"
                + "USING\\s+\\w+\\s+(\\d+\\.\\d+)\\s+\\w+(\\scolumn(?!\\w).*?)(?<!\\w)ON(?!\\w)(.*?);"
                + "(.*)");
        Matcher matcher = pattern.matcher(inputSql);
        StringBuffer inputBuf = new StringBuffer(inputSql);
        if (matcher.find()) {
            // On a match the buffer is rebuilt from the captured parts only, so text before
            // COLLECT (group 1) and after the semicolon (group 5) is not carried over.
            inputBuf.delete(0, inputBuf.length());
            String decimalVal = null;
            String columnsVal = null;
            String tblName = null;
            decimalVal = matcher.group(2);
            columnsVal = matcher.group(3).trim();
            tblName = matcher.group(4).trim();
            inputBuf.append("SET").append(" ");
            inputBuf.append("default_statistics_target").append(" ");
            inputBuf.append("=").append(" ");
            inputBuf.append(decimalVal).append(";").append(" ");
            String colList = getColfromColmsVal(columnsVal, tblName);
            inputBuf.append(colList);
            inputBuf.append("RESET").append(" ");
            inputBuf.append("default_statistics_target").append(";");
        }
        output = inputBuf.toString();
        output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");
        return output;
    }

    /**
     * This function builds an ANALYZE statement for each bracketed column group.
     *
     * @param colmsVal columns.
     * @param tblName table name.
     * @return ANALYZE statements.
     */
    private static String getColfromColmsVal(String colmsVal, String tblName) {
        String columnsVal = colmsVal;
        // The split regex skips commas inside parentheses, a comma being kept when non-"(" text up
        // to a ")" follows it, so "COLUMN (a,b), COLUMN (c)" yields two pieces.
        String[] colArrWithBrackets = columnsVal.split(",(?![^(]*\\))");
        StringBuffer replStatment = new StringBuffer();
        for (int iIndex = 0; iIndex < colArrWithBrackets.length; iIndex++) {
            String colms = colArrWithBrackets[iIndex];
            // Each piece adds its first "(...)" group, trimmed, straight after the table name;
            // pieces without both parentheses add nothing, so no pieces give "".
            if (colms.contains("(") && colms.contains(")")) {
                replStatment.append("ANALYZE").append(" ").append(tblName).append(colms.substring(
                        colms.indexOf('('), colms.indexOf(')') + 1).trim()).append(";");
            }
        }
        return replStatment.toString();
    }

    private static String isNotInImpl(String input, String inputQry) {
        String inputSql = inputQry;
        // The pre-check reads the original input for both words; the rewrite itself matches IS NOT
        // IN as whole words and uses the isNotInPattern key.
        if (QueryConversionUtility.containsCheck(input, "is") && QueryConversionUtility.containsCheck(input, "not")) {
            inputSql = QueryConversionUtility.doReplaceKeyword(inputSql,
                        "(?i)(?<!\\w)is\\s+not\\s+in(?!\\w)", "isNotInPattern");
        }
        return inputSql;
    }

    /**
     * Function to do all post replacements on query
     *
     * @param input query.
     * @return replaced query string.
     */
    public static String doPostQueryReplacement(String input) {
        // The LIKE check below reads the original input, while the NEXT and Table checks read the
        // rewritten text.
        String modifiedInput = doReplaceFnKeyword(input);
        modifiedInput = addTableOrView(modifiedInput);
        modifiedInput = doRplSingleQuote(modifiedInput);
        // Joins an E prefix to an escaped hex literal: "E '\x41'" becomes "E'\x41'".
        modifiedInput = modifiedInput.replaceAll("(?i)(E)\\s+(\\'\\\\x.*?\\')", "$1$2");
        if (QueryConversionUtility.containsCheck(input, "LIKE")
                && (QueryConversionUtility.containsCheck(input, "any")
                || QueryConversionUtility.containsCheck(input, "all"))) {
            Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
            modifiedInput = QueryConversionUtility.getSingleDoubleQuoteMap(modifiedInput, quoteMap);
            // For LIKE ANY (...) or LIKE ALL (...) whose list is not a subquery (the negative
            // lookahead rejects SELECT ... FROM), group 7, the list text, gets the prefix ARRAY[
            // and suffix ], so "LIKE ANY ('a%','b%')" becomes "LIKE ANY (ARRAY['a%','b%'])".
            // Literals are masked first so a ")" inside one cannot end the list.
            modifiedInput = QueryConversionUtility.doReplaceSpecificGrp(modifiedInput, "(?<!\\w)like"
                    + "(?!\\w)(\\s*#S#\\d+#E#)*?"
                    + "\\s*(?<!\\w)(any|all)(?!\\w)(\\s*#S#\\d+#E#)*?\\s*\\((?!(\\s*#S#\\d+#E#)*?\\"
                    + "s*(?<!\\w)select(?!\\w)(.*?)(?<!\\w)from(?!\\w)(.*?))(.*?)\\)",
                    "ARRAY[", "]", 7, true);
            modifiedInput = QueryConversionUtility.getRplFromMap(modifiedInput, quoteMap, "(##QUOTE##\\d+#)");
        }
        if (QueryConversionUtility.containsCheck(modifiedInput, "next")) {
            modifiedInput = doReplaceNextKeyword(modifiedInput);
        }
        if (QueryConversionUtility.containsCheck(modifiedInput, "Table")) {
            modifiedInput = new TeradataUtility().doTableOperatorReplacement(modifiedInput);
        }
        return modifiedInput;
    }

    /**
     * Function to get comment on table or view.
     *
     * @param input query.
     * @return input string.
     */
    public static String addTableOrView(String input) {
        // Handles the first COMMENT ON statement only. The name is compared case-insensitively
        // with the keys of the create-type map; a stored value of TABLE or VIEW puts that word
        // before the name, and COLUMN is put before a three-part name. String.replace inserts the
        // word before every occurrence of the name in the text.
        String modifiedInput = input;
        Matcher addTblOrViewMatch = ADD_TBL_OR_VIEW.matcher(modifiedInput);
        if (addTblOrViewMatch.find()) {
            String type;
            String val;
            Map<String, String> partTable = TeradataMigrationService.getCreateTypeMap();
            String tableName = addTblOrViewMatch.group(1);
            for (Map.Entry<String, String> entry : partTable.entrySet()) {
                type = entry.getKey();
                if (type.equalsIgnoreCase(tableName)) {
                    val = entry.getValue();
                    if (val.equalsIgnoreCase("TABLE")) {
                        modifiedInput = modifiedInput.replace(tableName, "TABLE " + tableName);
                    }
                    if (val.equalsIgnoreCase("VIEW")) {
                        modifiedInput = modifiedInput.replace(tableName, "VIEW " + tableName);
                    }
                }
            }
            if (addTblOrViewMatch.group(2) != null && !addTblOrViewMatch.group(2).isEmpty()) {
                modifiedInput = modifiedInput.replace(tableName, "COLUMN " + tableName);
            }
        }
        return modifiedInput;
    }

    /**
     * This function is used to do post replacements on Schema Objects
     *
     * @param input input query
     * @return output after Schema Object Post Replacements
     */
    public static String doPostSchemaReplacement(String input) {
        // Records each CREATE [SET|MULTISET] [VOLATILE] TABLE name in the create-type map as
        // TABLE, which addTableOrView and doAdjustComment later read when rewriting COMMENT ON.
        // The name is the last group, e.g. "db.t" in "CREATE MULTISET TABLE db.t (".
        // doCommentSpecificGrp is then applied to group 1, the TITLE 'x' or (TITLE 'x') phrases.
        String output = input;
        Pattern creTabPat = Pattern.compile("(?i)(?<!\\w)create\\s*(?:(?<!\\w)"
                + "(set\\s+volatile|multiset\\s+volatile|volatile\\s+set|volatile\\s+multiset|volatile|"
                + "multiset|set))?(\\s+table\\s+)(\\w*\\s*\\.?\\s*\\w+|\\\"?\\$\\{\\w+\\}\\\"?\\.\\w+\\$\\{\\w+\\})");
        Matcher tabMatcher = creTabPat.matcher(output);
        String tableName = "";
        Boolean isCreTab = false;
        while (tabMatcher.find()) {
            // groupCount() is 3 for this pattern, so this is the table-name group.
            tableName = tabMatcher.group(tabMatcher.groupCount());
            TeradataMigrationService.addCreateTypeMap(tableName, "TABLE");
            isCreTab = true;
        }
        StringBuilder sb = new StringBuilder();
        output = QueryConversionUtility.doCommentSpecificGrp(output,
                "(?i)((?<!\\w)title\\s*'(.*?)'|\\(\\s*(?<!\\w)title\\s*'(.*?)'\\s*\\))", 1);
        return output;
    }
    
    /**
     * Turns column titles into separate comment statements: for each entry after "(" or "," shaped
     * like "name type[(p[,s])] TITLE 'x'", a new line plus "comment on column table.name is 'x';"
     * is added to sb, and all of sb is appended to the statement. "(id INTEGER TITLE 'Ident'" with
     * table t adds "comment on column t.id is 'Ident';". Block comments are masked as ##COMMENT##
     * placeholders first, so one may sit before TITLE, and restored afterwards; anything already
     * in sb is appended too.
     */
    private static String getCommentOnTitle(String input, String tableName, StringBuilder sb) {
        String output = input;
        Map<String, String> commentMap = new LinkedHashMap<String, String>(10);
        output = QueryConversionUtility.getSingleOrDoubleQuoteMap(output, commentMap, "/*",
                "\\/\\*.*?\\*\\/", "##COMMENT##");
        Pattern pattern = Pattern.compile("(?<=\\,|\\()(\\s*\\w+)((\\s+\\w+\\s*)+(\\(\\s*\\d+(\\s*\\,\\s*\\d+\\s*)?\\s*"
                + "\\)\\s*)?(?:##COMMENT##\\d+#\\s*)*\\s*(?i)title\\s*)('.*?')");
        Matcher matcher = pattern.matcher(output);
        String titleColName = "";
        String titleStr = "";
        while (matcher.find()) {
            titleColName = matcher.group(1).trim();
            titleStr = matcher.group(matcher.groupCount()).trim();
            sb.append(IGaussDBConstants.NEW_LINE).append("comment on column ").append(
                    tableName).append(".").append(titleColName).append(" is ").append(titleStr).append(";");
        }
        output = output + sb.toString();
        output = QueryConversionUtility.getRplFromMap(output, commentMap, "(##COMMENT##\\d+#)");
        return output;
    }

    /**
     * This function is used to add tableName and columnNames in Date Column Map
     * for handling of date without casting.
     *
     * @param inputWOcmtVal query without comments.
     * @param tableName table name.
     */
    public static void doAddTableNameAndColNameInMap(String inputWOcmtVal, String tableName) {
        // For each "col DATE FORMAT 'f'" in the canonicalised text, stores "col--'f') AS col"
        // under tableName through addDateColumn; with a null tableName nothing is stored.
        // "start_dt DATE FORMAT 'YYYYMMDD'" gives "start_dt--'YYYYMMDD') AS start_dt", the "--"
        // separating the column name from the ready-made tail.
        String inputWOcmt = inputWOcmtVal;
        inputWOcmt = QueryConversionUtility.canonicalizeString(inputWOcmt);
        Matcher matcherNew = DATE_FORMAT_PAT.matcher(inputWOcmt);
        String colName = null;
        String dateReplace = null;
        while (matcherNew.find()) {
            colName = matcherNew.group(1).trim();
            dateReplace = matcherNew.group(3) + ")" + " " + "AS" + " " + colName;
            if (tableName != null) {
                TeradataMigrationService.addDateColumn(tableName, colName + "--" + dateReplace);
            }
        }
    }

    /**
     * This function is used to do pre replacements on Input
     *
     * @param input input query
     * @return output after pre replacements
     */
    public static String doPreChangesOnInput(String input) {
        TeradataUtility util = new TeradataUtility();
        String inputSql = input;
        // CT/CV and INS shorthands are expanded before doPreMigOnQry canonicalises the text.
        inputSql = changeCTAndCV(util, inputSql);
        String inputSqlLower = QueryConversionUtility.toLower(inputSql);
        inputSql = changeIns(inputSql, inputSqlLower);
        inputSql = doPreMigOnQry(inputSql);
        Pattern pattern = Pattern.compile("(?i)(period\\s*\\(\\s*date\\s*\\)|period\\s*\\(\\s*time\\s*\\)"
                + "|period\\s*\\(\\s*time\\s*\\(\\s*\\d+\\s*\\)\\s*\\)|period\\s*\\(\\s*time\\s+with\\s+"
                + "time\\s+zone\\s*\\)|period\\s*\\(\\s*timestamp\\s+with\\s+time\\s+zone\\s*\\)|period\\s*"
                + "\\(\\s*timestamp\\s*\\)|period\\s*\\(\\s*timestamp\\s*\\(\\s*\\d+\\s*\\)\\s*\\))");
        // The PERIOD test reads the original input rather than inputSql.
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            // Typed NULLs are cast before doCastingForPeriod rewrites the PERIOD spellings,
            // because the NULL pattern lists the PERIOD(...) forms and would no longer match them
            // once they are replaced.
            inputSql = doDataTypeCastingForNull(inputSql);
            inputSql = doCastingForPeriod(inputSql);
        }
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        inputSql = QueryConversionUtility.getSingleDoubleQuoteMap(inputSql, quoteMap);
        // Second typed-NULL pass, this time with literals masked.
        inputSql = doDataTypeCastingForNull(inputSql);
        inputSql = QueryConversionUtility.getRplFromMap(inputSql, quoteMap, "(##QUOTE##\\d+#)");
        quoteMap = new LinkedHashMap<String, String>(10);
        // Only double quotes are masked here, so the quoted digits of a TIME literal stay visible
        // to doTimeIntervalTypeCasting.
        inputSql = QueryConversionUtility.getDoubleQuoteMap(inputSql, quoteMap);
        inputSql = doTimeIntervalTypeCasting(inputSql);
        inputSql = QueryConversionUtility.getRplFromMap(inputSql, quoteMap, "(##QUOTE##\\d+#)");
        inputSql = getMigQry(inputSql);
        return inputSql;
    }

    private static String getMigQry(String input) {
        String inputSql = input;
        // Markers are copied ahead of FORMAT first, then the date casts run, then WITH DATA and
        // BIGINT fixes; CREATE TYPE statements are parsed into the create-type map and reduced to
        // "" last.
        inputSql = doInsertCommentsBeforeFormat(inputSql);
        inputSql = doDateCast(inputSql);
        inputSql = inputChangesForWithData(inputSql);
        inputSql = inputChangesForBigIntAsDate(inputSql);
        if (QueryConversionUtility.containsCheck(inputSql, "type")) {
            inputSql = removeCreateTypeInput(inputSql);
        }
        return inputSql;
    }

    private static String doDateCast(String input) {
        String inputSql = input;
        // Chains the date conversions: literal and bare DATE casts, the utility's type casts,
        // FORMAT casts via dateToDate, (DATE)/(INTEGER) suffix casts, then session date and time
        // functions.
        TeradataDateFormatUtility dateUtility = new TeradataDateFormatUtility();
        inputSql = dateToCast(inputSql);
        inputSql = dateUtility.dateTypeCasting(inputSql);
        inputSql = dateUtility.dateTypeCastDollar(inputSql);
        inputSql = dateToDate(inputSql);
        inputSql = dateOrIntegerAsCast(inputSql);
        // dateOrIntegerAsCast hides FROM inside TRIM calls as ~FR~OM~ so its select-list search is
        // not cut short; this line puts FROM back and so must come after that call.
        inputSql = inputSql.replace("~FR~OM~", "FROM");
        inputSql = dateUtility.doUserEnvironmentDate(inputSql);
        inputSql = TeradataTimeUtility.doUserEnvironmentTime(inputSql);
        return inputSql;
    }

    private static String doPreMigOnQry(String input) {
        String inputSql = input;
        if (inputSql.matches("(?i).*SHOW\\s+STATS\\s+VALUES\\s+SEQUENCED.*")) {
            inputSql = inputSql.replaceAll("SHOW\\s+STATS\\s+VALUES\\s+SEQUENCED.*$", "/*$0*/");
        }
        // The abbreviations SEL, UPD, DEL and EXEC as whole words go to doReplaceKeywords; the
        // lookbehind skips them after a colon, with or without one space.
        inputSql = QueryConversionUtility.doReplaceKeywords(inputSql, "(?<!\\w|:\\s|:)(SEL|UPD|DEL|EXEC)(?!\\w)");
        inputSql = QueryConversionUtility.doReplaceKeywords(inputSql, "(?<!\\w)byteint(?!\\w)");
        inputSql = QueryConversionUtility.canonicalizeString(inputSql);
        // Eight-digit casts are quoted only when the statement contains a cast.
        if (QueryConversionUtility.toLower(inputSql).contains("cast")) {
            inputSql = doPutSingleQuotesOnDate(inputSql);
        }
        return inputSql;
    }

    private static String changeIns(String input, String inputSqlLower) {
        String inputSql = input;
        // Outside GRANT and REVOKE, "INS INTO", a bare "INS" and an "INSERT" without INTO are
        // matched whole (group 0) with "INSERT INTO " passed as the replacement text.
        if (!inputSqlLower.contains("grant ") && !inputSqlLower.contains("revoke ")) {
            // The INSERT rewrite is skipped only when the statement contains a whole-word MERGE
            // and the mergeImplementation feature is NONE.
            if (!inputSql.matches("(?i).*(?<!\\w)merge(?!\\w).*")
                || !"NONE".equalsIgnoreCase(FeatureLoader.getStringProperty("mergeImplementation"))) {
                 inputSql = QueryConversionUtility.doReplaceSpecificGrp(inputSql,
                         "(?i)(^INS\\s+INTO|(?<!\\w)"
                         + "\\s*INS\\s+INTO|^INS\\s+(?:table)?|(?<!\\w)INS\\s+|^INSERT\\s+(?:table)"
                         + "?(?!(?:#S#\\d+#E"
                         + "#\\s*)*INTO)|(?<!\\w)\\s*INSERT\\s+(?!(?:#S#\\d+#E#\\s*)*INTO))"
                         , "", "INSERT INTO ", 0, false);
            }
        } else {
            // In GRANT and REVOKE text only the bare word INS is expanded, to "INSERT " without
            // INTO; the "ins," test covers it inside a privilege list such as "GRANT SEL, INS ON
            // t".
            if (inputSqlLower.contains("ins ") || inputSqlLower.contains("ins,")) {
                inputSql = QueryConversionUtility.doReplaceSpecificGrp(inputSql,
                        "(?<!\\w)(INS)(?!\\w)", "", "INSERT ", 1, false);
            }
        }
        return inputSql;
    }

    private static String changeCTAndCV(TeradataUtility util, String input) {
        String inputSql = input;
        // For each shorthand, the first pattern requires CT (or CV) to open the statement,
        // optionally after $-prefixed tokens, the second locates the word itself when not after a
        // $ or word character, and the third argument is its expansion, "CREATE table " or "CREATE
        // OR REPLACE VIEW ".
        inputSql = util.doReplaceShortKeyword(inputSql, "(?i)^((\\$.*?\\s+)|(\\$\\{.*?\\}\\s+))*CT(?!\\w).*",
                 "(?i)(?<!\\w|\\$)CT(?!\\w)", "CREATE table ");
        inputSql = util.doReplaceShortKeyword(inputSql, "(?i)^((\\$.*?\\s+)|(\\$\\{.*?\\}\\s+))*CV(?!\\w).*",
                "(?i)(?<!\\w|\\$)CV(?!\\w)", "CREATE OR REPLACE VIEW ");
        return inputSql;
    }

    /**
     * this function is used to change date to date casting.
     *
     * @param input input query.
     * @return converted query string.
     */
    private static String dateToCast(String input) {
        String inputSql = input;
        Map<String, String> singleDoubleQuoteMap = new LinkedHashMap<String, String>(10);
        // A DATE literal with a year-month-day value (separators -, / or . optional) in a
        // statement that also has "(DATE)" after the literal becomes CAST('value' AS date),
        // keeping the keyword's case.
        if (inputSql.matches("(?i).*date\\s*\\'.*?\\'\\s*\\(\\s*date\\s*\\).*")) {
            inputSql = inputSql.replaceAll("(?i)(?<!\\w)(date)(?!\\w)\\s*(\\'\\s*(?:\\d{4}(?:\\-|\\/|\\.)?"
                    + "(?:0?[1-9]|1[012])(?:\\-|\\/|\\.)?(?:0?[1-9]|[12][0-9]|3[01]))\\s*\\')(?!\\w)\\s*"
                    + "(?:#S#\\d+#E#\\s*)*\\s*(?<!\\w)\\s*(?:#S#\\d+#E#\\s*)*", "CAST($2 AS $1)");
        }
        inputSql = QueryConversionUtility.getSingleDoubleQuoteMap(inputSql, singleDoubleQuoteMap);
        // With literals masked, a DATE keyword directly followed by a word becomes CAST(word AS
        // DATE): "DATE col1" gives "CAST(col1 AS DATE)". The excluded words are those that follow
        // DATE in column definitions and clauses, so "hire_dt DATE NOT NULL" is left alone; masked
        // literals begin with "#", which \w+ cannot match.
        if (inputSql.matches("(?i).*(?<!\\w)(date)\\s+(?!format|default|as|where|order|from|is|not|check|title|LANGUAGE|and|or|compress)"
                + "(\\w+).*")) {
            inputSql = inputSql.replaceAll("(?i)(?<!\\w)(date)\\s+(?!format|default|as|where|order|from|is|not|check|title|LANGUAGE|and|or|compress)(\\w+)(?!\\')", "CAST($2 AS $1)");
        }
        inputSql = QueryConversionUtility.getRplFromMap(inputSql, singleDoubleQuoteMap, "(##QUOTE##\\d+#)");
        return inputSql;
    }

    /**
     * This function is used to do castings of two dates.
     *
     * @param input query.
     * @return converted query.
     */
    public static String dateToDate(String input) {
        // Walks every CAST in turn: a call of the form CAST(x AS DATE FORMAT 'f') with balanced
        // brackets, where f is not a plain year/month/day layout, becomes TO_DATE(x, 'f') followed
        // by any text after the match. "CAST(c AS DATE FORMAT 'DD/MM/YYYY')" becomes "TO_DATE(c,
        // 'DD/MM/YYYY')", while 'YYYY-MM-DD' passes the layout test and keeps its CAST.
        String inputSql = input;
        int indexTranslate = 0;
        while ((QueryConversionUtility.getIndex(inputSql, "CAST", indexTranslate)) != -1) {
            indexTranslate = QueryConversionUtility.getIndex(inputSql, "CAST", indexTranslate);
            String cols = "";
            String params = "";
            if (indexTranslate != -1) {
                cols = QueryUtilityExt.doGetStringFromGivenIndex(indexTranslate, inputSql);
                // Group 1 is greedy, so x runs to the last "AS DATE" in the call text; group 5 is
                // the quoted format.
                Pattern toChar = Pattern.compile("(?i)CAST\\s*\\((.*)AS\\s+(#S#\\d+#E#\\s*)*"
                        + "DATE\\s*((#S#\\d+#E#\\s*)*)FORMAT\\s*(\\'.*?\\')\\s*\\)");
                Matcher toCharMatch = toChar.matcher(cols);
                String column = "";
                int endIdx = 0;
                if (toCharMatch.find()) {
                    params = toCharMatch.group();
                    int check = QueryConversionUtility.doChkBracketCnt(params);
                    // A nonzero bracket count from doChkBracketCnt skips the call without
                    // rewriting it.
                    if (check != 0) {
                        indexTranslate = indexTranslate + 3;
                        continue;
                    }
                    String dateQuote = "";
                    endIdx = toCharMatch.end();
                    column = toCharMatch.group(1);
                    dateQuote = toCharMatch.group(5);
                    if (!dateQuote.matches("(?i)\\'\\s*(?:YYYY|MM)(?:\\/|\\-|\\.)?(?:MM|DD)(?:\\/|\\-|\\.)"
                            + "?(?:YYYY|MM|DD)\\s*\\'")) {
                        inputSql = inputSql.replace(cols, "TO_DATE(" + column + ", " + dateQuote + ")"
                                + cols.substring(endIdx));
                    }
                }
                // The index moves three characters past the current CAST so getIndex finds the
                // next one instead of the same one.
                indexTranslate = indexTranslate + 3;
            }
        }
        return inputSql;
    }

    /**
     * This function is used to add cast for date or integer.
     *
     * @param input query.
     * @return returns converted query.
     */
    public static String dateOrIntegerAsCast(String input) {
        // Two phases. First each TRIM call that holds FROM has it hidden as ~FR~OM~ (restored in
        // doDateCast) so SELECT_FROM_PAT stops at the real FROM. Then the first (DATE)/(INTEGER)
        // suffix decides: if the text before it ends with ")", getCastForFunc wraps that function;
        // otherwise select lists with such suffixes are rebuilt column by column, so "SELECT a
        // (DATE), b FROM t;" yields "SELECT CAST(a AS DATE), b FROM t;" apart from extra spaces.
        String inputSql = input;
        Matcher tillKeyMatch = TILL_KEY.matcher(inputSql);
        StringBuffer sb = new StringBuffer();
        int indexTranslate = 0;
        String cols = "";
        while ((QueryConversionUtility.getIndex(inputSql, "TRIM", indexTranslate)) != -1) {
            indexTranslate = QueryConversionUtility.getIndex(inputSql, "TRIM", indexTranslate);
            if (indexTranslate != -1) {
                cols = QueryUtilityExt.doGetStringFromGivenIndex(indexTranslate, inputSql);
                inputSql = getInpQry(inputSql, cols);
                indexTranslate = indexTranslate + 3;
            }
        }
        tillKeyMatch = TILL_KEY.matcher(inputSql);
        if (tillKeyMatch.find()) {
            String subStr = tillKeyMatch.group(1);
            if (subStr.endsWith(")")) {
                return getCastForFunc(inputSql, tillKeyMatch, subStr, sb);
            } else {
                ColumnSplitter splitter = new ColumnSplitter();
                Matcher colMatch = SELECT_FROM_PAT.matcher(inputSql);
                int startIdx = 0;
                while (colMatch.find() && inputSql.matches("(?i).*\\(\\s*(?<!\\w)(?:date|integer)(?!\\w)\\s*\\).*")) {
                    String columns = colMatch.group(1).trim();
                    int tempIdx = colMatch.start();
                    int endIdx = colMatch.end();
                    sb.append(inputSql.substring(startIdx, tempIdx));
                    // A list that opens with the type itself, as in "(DATE) ..." or "date ...", is
                    // copied unchanged, as is one without date or integer.
                    if (!columns.matches("(?i)(?:\\(\\s*)?(?:date|integer)\\s*\\)?.*")
                            && (QueryConversionUtility.containsCheck(columns, "date")
                            || QueryConversionUtility.containsCheck(columns, "integer"))) {
                        List<String> colList = splitter.doGetAllColumns(columns);
                        // Copies SELECT up to the start of the list, then the rebuilt columns,
                        // then getUpdBuffer adds the text through FROM.
                        sb.append(inputSql.substring(tempIdx, colMatch.start(1)));
                        appendCast(sb, colList);
                        getUpdBuffer(inputSql, sb, endIdx, colMatch);
                    } else {
                        sb.append(inputSql.substring(tempIdx, endIdx));
                    }
                    // The next copy starts after this FROM; text after the last match is appended
                    // after the loop.
                    startIdx = endIdx;
                }
                sb.append(inputSql.substring(startIdx));
                if (!sb.toString().isEmpty()) {
                    return sb.toString();
                }
            }
        }
        return inputSql;
    }

    /**
     * Drops the comma appendCast left after the last column, then copies the text between the end
     * of the select list and the end of the FROM keyword.
     */
    private static void getUpdBuffer(String inputSql, StringBuffer sb, int endIdx, Matcher colMatch) {
        if (sb.toString().endsWith(",")) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(" ").append(inputSql.substring(colMatch.end(1), endIdx));
    }

    /**
     * Hides FROM inside one TRIM call, replacing every identical copy of that call text in the
     * query.
     */
    private static String getInpQry(String input, String cols) {
        String inputSql = input;
        String colRep = "";
        if (QueryConversionUtility.containsCheck(cols, "FROM")) {
            colRep = cols.replace("FROM", "~FR~OM~");
            inputSql = inputSql.replace(cols, colRep);
        }
        return inputSql;
    }

    /**
     * Writes each column with a leading space and trailing comma; a column with a (DATE) or
     * (INTEGER) suffix becomes CAST(expr AS DATE) or CAST(expr AS INTEGER), any text after the
     * suffix kept.
     */
    private static void appendCast(StringBuffer sb, List<String> colList) {
        for (String col : colList) {
            Matcher dateAsCastMatch = DATE_AS_CAST.matcher(col);
            String col1 = " ";
            if (dateAsCastMatch.find()) {
                col1 = col.replaceAll("(?i)(.*?)\\(\\s*date\\s*\\)(.*)", " CAST($1 AS DATE)$2");
                col1 = col1.replaceAll("(?i)(.*?)\\(\\s*integer\\s*\\)(.*)", " CAST($1 AS INTEGER)$2");
                sb.append(" ").append(col1).append(",");
            } else {
                sb.append(" ").append(col).append(",");
            }
        }
    }

    /**
     * This function wraps the function preceding the date or integer type in a CAST.
     *
     * @param inputSql input query.
     * @param tillKeyMatch till keyword.
     * @param subStr subString.
     * @param sb output buffer.
     * @return converted query.
     */
    public static String getCastForFunc(String inputSql, Matcher tillKeyMatch, String subStr, StringBuffer sb) {
        // Copies the text before the function that FindFormatUtility finds, writes "CAST(function
        // AS type", and resumes just after the type word, so the ")" that closed "(DATE)" now
        // closes the CAST. If the function found is TRIM(x), "SELECT TRIM(x)(DATE) FROM t;"
        // becomes "SELECT CAST(TRIM(x) AS DATE) FROM t;". Text already in sb stays in front of the
        // result; the caller passes an empty buffer.
        int endIdx = tillKeyMatch.end(2);
        FindFormatUtility util = new FindFormatUtility();
        String neededString = util.doFindFormatFunction(subStr);
        int tillIdx = QueryConversionUtility.getIndex(subStr, neededString, 0);
        sb.append(subStr.subSequence(0, tillIdx));
        sb.append("CAST(").append(neededString).append(" AS ").append(tillKeyMatch.group(2));
        sb.append(inputSql.substring(endIdx));
        return sb.toString();
    }

    private static String removeCreateTypeInput(String inputSql) {
        String period = "(?<!\\w)time(?:stamp)?\\s*(?:\\(\\s*\\d+\\s*\\))?\\s+with\\s+time"
                + "\\s+zone|timestamp\\s*\\(\\s*\\d+\\s*\\)|time" + "\\s*\\(\\s*\\d+\\s*\\)|time|times"
                + "tamp\\s+with\\s+time\\s+zone" + "|timestamp|period\\s*\\(\\s*date\\s*\\)|period"
                + "\\s*\\(\\s*time\\s*\\)|period\\s*"
                + "\\(\\s*time\\s*\\(\\s*\\d+\\s*\\)\\s*\\)|period\\s*\\(\\s*time\\s+with\\s+"
                + "time\\s+zone\\s*\\)|period\\s*\\("
                + "\\s*timestamp\\s+with\\s+time\\s+zone\\s*\\)|period\\s*\\(\\s*timestamp\\s*\\)|"
                + "period\\s*\\(\\s*timestamp\\s*"
                + "\\(\\s*\\d+\\s*\\)\\s*\\)(?!\\w)";
        String dataTypePattern = "(?i)(?<!\\w)graphic\\s*\\(\\s*\\d+\\s*\\)|" + "character\\s*\\(\\s*\\d+\\s*"
                + "\\)" + "\\s*character\\s+set\\s+graphic|long\\s+varchar\\s+character\\s+"
                + "set" + "\\s+long\\s+vargraphic|long\\s+vargraphic|long\\s+varchar\\s+"
                + "character\\s+set\\s+graphic|vargraphic\\s*\\(\\s*\\d+\\s*\\)|"
                + "varchar\\s*\\(\\s*\\d+\\s*\\)\\s*character\\s+set\\s+graphic(?!\\w)"
                + "|" + period
                + "|(?<!\\w)date(?!\\w)|CHAR\\s+VARYING|char|decimal|bigint|double\\s+PRECISION|"
                + "blob(?:\\s*\\(\\s*\\d+\\s*\\)\\s*)?|varchar(?!\\w)|(?<!\\w)byteint(?!\\w)|"
                + "(?<!\\w)float(?!\\w)|(?<!\\w)int(?!\\w)|"
                + "(?<!\\w)STRING(?!\\w)|(?<!\\w)number(?!\\w)" + "|(?<!\\w)long\\s+varchar(?!\\w)|(?<!\\w)(?:char|"
                + "character)\\s+varying(?!\\w)|"
                + "((?<!\\w|\\/\\*\\s)character(?!\\w|\\s+varying))|"
                + "(?<!\\w)period\\s*?\\(\\s*?date\\s*?\\)|"
                + "(?<!\\w)period\\s*?\\(\\s*?(?:time|timestamp)\\s+with\\s+time\\s+zone\\s*?\\)" + "|"
                + "(?i)((?<!\\w)byte(?:\\s*?\\(.*?\\))?(?!\\w)|" + "(?<!\\w)varbyte(?:\\s*?\\(.*?\\))?(?!\\w)|"
                + "(?<!\\w)vargraphic\\s*\\(.*?\\))" + "|\\w+";
        // Groups 4 and 5 sit inside the type alternation, which is why the text after the type is
        // group 6; the final \w+ alternative accepts any single-word type.
        Matcher matcher = Pattern.compile("(?i)(?<!\\w)create\\s+type(?!\\w)(.*?)(?<!\\w)(as)(?!\\w)\\s+(" + dataTypePattern
                 + ")(?!\\w)(.*)").matcher(inputSql);
        // A matching CREATE TYPE statement is recorded and replaced by "": "CREATE TYPE money_t AS
        // DECIMAL (10,2) FINAL;" stores money_t with "DECIMAL(10,2)", the first parenthesised part
        // of group 6 being appended to the type. Statements without a match are returned
        // unchanged.
        if (matcher.find()) {
            String userdataType = matcher.group(1).trim();
            String dataTypeStr = matcher.group(3);
            String dataTypeValue = matcher.group(6).trim();
            String value = null;
            if (dataTypeValue.startsWith("(") && dataTypeValue.contains(")")) {
                value = dataTypeValue.substring(0, dataTypeValue.indexOf(')') + 1);
            }
            if (value != null) {
                dataTypeStr = dataTypeStr + value;
            }
            TeradataMigrationService.addCreateTypeMap(userdataType, dataTypeStr);
            return "";
        }
        return inputSql;
    }

    private static String inputChangesForBigIntAsDate(String inputValidator) {
        // Removes an inner BIGINT cast nested in a DATE cast: "CAST(CAST(x AS BIGINT) AS DATE)"
        // becomes "CAST(x  AS DATE)". Per match, the text before the inner "cast(" is copied, then
        // the text between it and "AS BIGINT)", and copying resumes after that.
        Pattern patternWith = Pattern.compile("(?i)(?<!\\w)cast(?!\\w)\\s*\\("
                        + "\\s*(?<!\\w)(cast(?!\\w)\\s*\\().*?(?<!\\w)(AS\\s*(?<!\\w)BIGINT(?!\\w)\\s*\\))"
                        + "\\s*AS\\s*(?<!\\w)DATE(?!\\w)");
        Matcher matcherWith = patternWith.matcher(inputValidator);
        StringBuilder sb = new StringBuilder();
        int startIndex = 0;
        int endIndex = 0;
        int startIndexGroupOne = 0;
        int endIndexGroupOne = 0;
        int startIndexGroupTwo = 0;
        while (matcherWith.find()) {
            startIndexGroupOne = matcherWith.start(1);
            endIndex = matcherWith.end(2);
            sb.append(inputValidator.substring(startIndex, startIndexGroupOne));
            endIndexGroupOne = matcherWith.end(1);
            startIndexGroupTwo = matcherWith.start(2);
            sb.append(inputValidator.substring(endIndexGroupOne, startIndexGroupTwo));
            startIndex = endIndex;
        }
        sb.append(inputValidator.substring(endIndex));
        return sb.toString();
    }

    /**
     * This function adds WITH DATA to CREATE TABLE ... AS statements that lack it.
     *
     * @param inputValidator input query.
     * @return converted query.
     */
    private static String inputChangesForWithData(String inputValidator) {
        // Only the first CREATE TABLE ... AS ... ; is tested, and the rewrite happens only when
        // its group 3, a WITH [NO] DATA clause, is absent.
        Pattern patternWith = Pattern.compile("(?i)(?<!\\w)(?:create)\\s*(?:volatile)?"
                + "\\s*(set|multiset)?\\s*(?:volatile)?"
                        + "\\s*(?:table)(?!\\w)\\s*(?:[\\w${}\\.]*)\\s*"
                        + "((?<!\\w)AS(?!\\w))"
                        + ".*?((?<!\\w)with(?!\\w)\\s*(?:no)?\\s*(?<!\\w)data(?!\\w))?\\s*;");
        Matcher matcherWith = patternWith.matcher(inputValidator);
        if (matcherWith.find() && matcherWith.group(3) == null) {
            // Finds a trailing index or ON COMMIT clause; group 1 is set when WITH DATA or AS
            // directly precedes it, in which case nothing is inserted but flag still blocks the
            // semicolon fallback.
            Pattern pattern = Pattern.compile("(?i)((?<!\\w)with(?!\\w)\\s*(?:no\\s+)?(?<!\\w)"
                    + "data(?!\\w)\\s+|as\\s*)?"
                    + "(?<!\\w)((?:(?:no|unique)?\\s*(?:primary)?\\s*index)(?!\\w)(.*?)(?:on"
                    + "\\s+commit\\s+(?:preserve|delete)\\s+rows\\s*)?|"
                    + "(?:(?:no|unique)?\\s*(?:primary)?\\s*index)?(?:on\\s+commit\\s+(?:preserve|delete)\\s+rows\\s*))"
                    + "(?!\\w);");
            Matcher matcher = pattern.matcher(inputValidator);
            String commitGroup;
            boolean flag = false;
            while (matcher.find()) {
                commitGroup = matcher.group(2);
                if (commitGroup.isEmpty()) {
                    continue;
                } else {
                    flag = true;
                }
                if (matcher.group(1) == null) {
                    // " with data " goes in front of the first clause lacking such a prefix, so
                    // "CREATE TABLE t AS (SELECT * FROM s) PRIMARY INDEX (id);" gets it before
                    // PRIMARY INDEX; String.replace inserts it before every identical copy of that
                    // clause text.
                    inputValidator = inputValidator.replace(commitGroup, " with data " + commitGroup);
                    break;
                }
            }
            if (!flag) {
                // With no index or ON COMMIT clause, every semicolon in the text becomes " with
                // data ;".
                inputValidator = inputValidator.replace(";", " with data ;");
            }
        }
        return inputValidator;
    }

    /**
     * This function is used to modify query for using Symbol Keywords.
     *
     * @param input query or objects.
     * @return converted query.
     */
    private static String doPutQuoteSymbolKeyword(String input) {
        // The rewrite covers group 1, from the first statement keyword to the end of that line,
        // and the result is the text before the keyword plus the rewritten part. Tokens starting
        // with # or $, such as #tmp, $name or ${name}, are put in double quotes, and those not
        // starting with $ are upper-cased: "SELECT * FROM #tmp" becomes "SELECT * FROM \"#TMP\"".
        // Tokens already next to a double quote or word character are skipped by the lookarounds.
        String output = input;
        String keywordsGauss = "(?:#|\\$)(#|\\$){0,}\\{?\\w+\\}?";
        Pattern keywordPattern = Pattern.compile("(?i)((?<!\\w)(select|update|drop|delete|"
                        + "replace|create|alter|insert|with|truncate|analyze|collect|merge\\s*(?:#S#\\d+#E#\\s*)*into)(?!\\w)"
                        + ".*)");
        Matcher keywordMatcher = keywordPattern.matcher(output);
        if (keywordMatcher.find()) {
            String sqlQuery = keywordMatcher.group(1);
            String patternString = "(?i)(?<!\\w|\")(" + keywordsGauss + ")(?!\\w|#|\")";
            sqlQuery = doRplSymbolKeywordInSql(sqlQuery, patternString, "\"", "\"", 1);
            output = output.substring(0, keywordMatcher.start()) + sqlQuery;
        }
        return output;
    }

    /**
     * This function is used to handle Symbol Keywords.
     *
     * @param input Input.
     * @param befReplacement before Replacement
     * @param replacement after replacement.
     * @param grpNumber group number.
     * @param patternString Matches pattern string in query.
     * @return symbol keyword in query.
     */
    private static String doRplSymbolKeywordInSql(String input, String patternString, String befReplacement,
                                           String replacement, int grpNumber) {
        // Puts befReplacement and replacement around group grpNumber of each match. With
        // tdMigrateDollar set to false, $ tokens are left untouched while other tokens are still
        // wrapped and upper-cased.
        String outputStr = input;
        Pattern patternSymbolWord = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        Matcher matcherSymbolWord = patternSymbolWord.matcher(outputStr);
        int tempEnd = 0;
        int startidx = 0;
        StringBuffer strbuff = new StringBuffer();
        boolean dollarMigrate = true;
        String str = FeatureLoader.getStringProperty("tdMigrateDollar").trim();
        if (str.equalsIgnoreCase("false")) {
            dollarMigrate = false;
        }
        Map<String, String> singleDoubleQuoteMap = new LinkedHashMap<String, String>(10);
        // Literals are masked only when the text has a quote character and the pattern finds a
        // token; the matcher is then rebuilt on the masked text so its offsets fit the string
        // being spliced.
        if ((outputStr.contains("'") || outputStr.contains("\"")) && matcherSymbolWord.find()) {
            outputStr = QueryConversionUtility.getSingleDoubleQuoteMap(outputStr, singleDoubleQuoteMap);
        }
        matcherSymbolWord = patternSymbolWord.matcher(outputStr);
        String groupWord;
        int endIdx = 0;
        while (matcherSymbolWord.find()) {
            groupWord = matcherSymbolWord.group(grpNumber);
            if ((groupWord.startsWith("$") && dollarMigrate) || !groupWord.startsWith("$")) {
                startidx = matcherSymbolWord.start(grpNumber);
                endIdx = matcherSymbolWord.end(grpNumber);
                strbuff.append(outputStr.substring(tempEnd, startidx));
                if (!groupWord.startsWith("$")) {
                    groupWord = QueryConversionUtility.toUpper(groupWord);
                }
                strbuff.append(befReplacement).append(groupWord).append(replacement);
                tempEnd = endIdx;
            }
        }
        strbuff.append(outputStr.substring(tempEnd));
        outputStr = strbuff.toString();
        outputStr = QueryConversionUtility.getRplFromMap(outputStr, singleDoubleQuoteMap, "(##QUOTE##\\d+#)");
        return outputStr;
    }

    /**
     * This function is used to modify comment in Format Keyword
     *
     * @param inputSql input.
     * @return converted quoery.
     */
    private static String doInsertCommentsBeforeFormat(String inputSql) {
        // For each FORMAT '...' clause, the #S#n#E# markers between FORMAT and the format string
        // (group 2, empty when none) are copied in front of FORMAT; the clause and one following
        // character are then copied unchanged, so the only change is the inserted markers: "FORMAT
        // #S#1#E# 'YYYY'" becomes "#S#1#E# FORMAT #S#1#E# 'YYYY'". The trigger test uses a
        // canonicalised copy without markers, but splicing works on the original text.
        String inputWOcmt = inputSql.replaceAll("(?i)#S#\\d+#E#", "").trim();
        String outputSql = inputSql;
        inputWOcmt = QueryConversionUtility.canonicalizeString(inputWOcmt);
        if (inputWOcmt.matches("(?i).*?(?<!\\w)(format)(?!\\w).*?")) {
            int tempEnd = 0;
            int startidx = 0;
            int endIdx = 0;
            StringBuffer strBuff = new StringBuffer();
            Matcher matcherDate = PATTERN_DATE.matcher(inputSql);
            while (matcherDate.find()) {
                startidx = matcherDate.start(0);
                endIdx = matcherDate.end(0);
                strBuff.append(inputSql.substring(tempEnd, startidx));
                strBuff.append(matcherDate.group(2));
                // Math.min keeps the extra character within bounds when the clause ends the text.
                strBuff.append(inputSql.substring(startidx, Math.min(endIdx + 1, inputSql.length())));
                tempEnd = Math.min(endIdx + 1, inputSql.length());
            }
            strBuff.append(inputSql.substring(tempEnd));
            outputSql = strBuff.toString();
        }
        return outputSql;
    }

    /**
     * This Function is used to add single quotes on Dates
     *
     * @param input input.
     * @return converted query.
     */
    private static String doPutSingleQuotesOnDate(String input) {
        String output = input;
        // Quotes an eight-digit number cast directly: "CAST(12345678 AS DATE)" becomes
        // "CAST('12345678' AS DATE)". The digits must follow "(" and be followed by whitespace, so
        // numbers of other lengths do not match; only group 2 is replaced and the rest copied
        // around it.
        Pattern pattern = Pattern.compile("(?i)(?<!\\w)(cast\\s*\\(\\s*(\\d{8}?(?!\\'))\\s+as)\\s*");
        Matcher matcher = pattern.matcher(output);
        StringBuffer strbuf = new StringBuffer();
        int startIndex = 0;
        int endIndex = 0;
        int tempIndex = 0;
        while (matcher.find()) {
            startIndex = matcher.start(2);
            endIndex = matcher.end(2);
            strbuf.append(output.substring(tempIndex, startIndex)).append("'").append(matcher.group(2).trim())
            .append("'");
            tempIndex = endIndex;
        }
        strbuf.append(output.substring(tempIndex));
        return strbuf.toString();
    }

    /**
     * This function is used to modify query for All Keywords.
     *
     * @param input input.
     * @return converted query.
     */
    private static String doReplaceAllKeyword(String input) {
        String inputSql = input;
        // Drops the last " ALL" when only #S#n#E# markers, spaces and the semicolon follow it: "x
        // ALL #S#1#E#;" becomes "x #S#1#E#;". Group 1 is greedy, so the last ALL is the one
        // tested.
        String allPattern = "(.*)(\\s+ALL)(.*;)";
        Pattern pattern = Pattern.compile(allPattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputSql);
        if (matcher.find()) {
            String cmntWithSemiColn = matcher.group(3);
            String qryStr = matcher.group(1);
            if (cmntWithSemiColn.replaceAll("(?i)#S#\\d+#E#", "").trim().equals(";")) {
                inputSql = qryStr + cmntWithSemiColn;
            }
        }
        return inputSql;
    }

    /**
     * This function is used to replace fns keywords in query.
     *
     * @param input input.
     * @return converted query.
     */
    private static String doReplaceFnKeyword(String input) {
        // Rewrites ZEROIFNULL(x) and NULLIFZERO(x) as the function head stored in DBPropertyLoader
        // under "ZEROIFNULL(" or "NULLIFZERO(", then "x,0)", then any markers that stood between
        // the name and "(", so those markers move behind the call. Either rewrite is switched off
        // when its feature flag reads false.
        String inputSql = input;
        String fnFindPattern = "(?<!\\w)(ZEROIFNULL\\s*(#S#\\d+#E#\\s*)*\\(|NULLIFZERO\\s*(#S#\\d+#E#\\s*)*\\()";
        Matcher matcher = null;
        Pattern pattern = Pattern.compile(fnFindPattern, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(inputSql);
        boolean migrateZeroIfNull = getBoolZero(true);
        boolean migrateNullIfNull = getBoolNull(true);
        while (matcher.find()) {
            String function = matcher.group(1);
            int startIndex = matcher.start(1);
            String substring = inputSql.substring(startIndex);
            // doGetReplaceString gives the call text from the name on; the argument is everything
            // between its first "(" and last ")".
            String replaceFnString = QueryConversionUtility.doGetReplaceString(substring);
            int openIndex = replaceFnString.indexOf('(');
            int closeIndex = replaceFnString.lastIndexOf(')');
            String parameterStr = replaceFnString.substring(openIndex + 1, closeIndex);
            // Normalised, e.g. to "ZEROIFNULL(", so it can be compared and used as the property
            // key.
            function = QueryConversionUtility.toUpper(function.trim().replaceAll(" ", ""));
            function = function.replaceAll("(?i)#S#\\d+#E#", "");
            String comment = getCmntStr(matcher, function);
            if ((function.equals("ZEROIFNULL(") && migrateZeroIfNull) || (function.equals("NULLIFZERO(") && migrateNullIfNull)) {
                String replacementStr =
                        DBPropertyLoader.getStringProperty(function) + parameterStr.trim() + "," + 0 + ")" + comment;
                inputSql = inputSql.replace(replaceFnString, replacementStr);
                // After a replacement the matcher is rebuilt on the new text, so scanning restarts
                // from the beginning of the rewritten statement.
                matcher = pattern.matcher(inputSql);
            }
        }
        return inputSql;
    }

    private static boolean getBoolNull(boolean flag) {
        // Returns flag unless tdMigrateNULLIFZERO, trimmed, equals "false" in any case.
        boolean migrateNullIfNull = flag;
        String str = FeatureLoader.getStringProperty("tdMigrateNULLIFZERO").trim();
        if (str.equalsIgnoreCase("false")) {
            migrateNullIfNull = false;
        }
        return migrateNullIfNull;
    }

    private static boolean getBoolZero(boolean flag) {
        // Returns flag unless tdMigrateZEROIFNULL, trimmed, equals "false" in any case.
        boolean migrateZeroIfNull = flag;
        String str = FeatureLoader.getStringProperty("tdMigrateZEROIFNULL").trim();
        if (str.equalsIgnoreCase("false")) {
            migrateZeroIfNull = false;
        }
        return migrateZeroIfNull;
    }

    private static String getCmntStr(Matcher matcher, String function) {
        String comment = "";
        // Group 2 holds the markers of a ZEROIFNULL match and group 3 those of a NULLIFZERO match;
        // with neither present the result is "".
        if (matcher.group(2) != null || matcher.group(3) != null) {
            comment = function.equals("ZEROIFNULL(") ? matcher.group(2) : matcher.group(3);
        }
        return comment;
    }

    /**
     * This function is used to modify query for next Keywords.
     *
     * @param inputSql input.
     * @return converted query.
     */
    private static String doReplaceNextKeyword(String inputSql) {
        String inputQry = inputSql;
        // Turns NEXT(x) into x+1: "NEXT(a)" becomes "a+1". The lazy group stops at the first ")",
        // and every identical copy of the call is replaced.
        Pattern pattern = Pattern.compile("(?i)next\\s*\\((.*?)\\)");
        Matcher matcher = pattern.matcher(inputQry);
        while (matcher.find()) {
            inputQry = inputQry.replace(matcher.group(0),
                    matcher.group(1) + "+" + 1);
        }
        return inputQry;
    }

    /**
     * This function is used to replace comparison operators, masking quoted strings.
     *
     * @param quoteStrInp input.
     * @return replaced query.
     */
    private static String doRplSingleQuote(String quoteStrInp) {
        Pattern pattern = null;
        Matcher matcher = null;
        String quoteStr = quoteStrInp;
        // NOT= and ^= become <> before anything else.
        quoteStr = quoteStr.replaceAll("(?i)(?<!\\w)not\\s*=|\\^\\s*=", "<>");
        pattern = Pattern.compile("(?i)(\\s(?:eq|gt|lt|le|ge|ne|in|not\\s+in)(?:\\s|\\'))");
        matcher = pattern.matcher(quoteStr);
        // The remaining steps run only when a word operator (EQ, GT, LT, LE, GE, NE, IN or NOT IN)
        // is found, bounded by a space or quote.
        if (matcher.find()) {
            int cnt = 1;
            Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
            // Literals, including a run of four quotes taken as one, are replaced one by one
            // through replaceQueryWithCommonPattern, counted from 1, so operator words inside them
            // are not rewritten.
            pattern = Pattern.compile("(\\'{4}|\\'.*?\\')");
            matcher = pattern.matcher(quoteStr);
            while (matcher.find()) {
                String subStr = matcher.group(1);
                quoteStr = QueryConversionUtility.replaceQueryWithCommonPattern(quoteStr, subStr, cnt, quoteMap, "#");
                cnt++;
            }
            // IN or NOT IN not followed by "(" becomes = or <>; lists in parentheses are left for
            // other code.
            quoteStr = doRplInNotInOp(quoteStr, "(\\s+not\\s+in|\\sin)(\\s|#)"
                    + "(?!\\s*(#S#\\d+#E#\\s*)*?\\s*\\()");
            quoteStr = QueryConversionUtility.doReplaceOperators(quoteStr, "(\\s(?:eq|gt|lt|le|ge|ne)(\\s|#|\\())");
            // When the text contains "__", the values saved in quoteMap are put back through
            // doReplaceFunctionVariables.
            if (quoteStr.contains("__")) {
                int count = 1;
                quoteStr = QueryConversionUtility
                        .doReplaceFunctionVariables(quoteStr, quoteMap, "#" + count + "_" + "_");
            }
        }
        return quoteStr;
    }

    /**
     * This function is used to do replacements on In-NotIn .
     *
     * @param inputVal input query.
     * @param patternString matches pattern in query.
     * @return replaced query.
     */
    private static String doRplInNotInOp(String inputVal, String patternString) {
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        String input = inputVal;
        input = QueryConversionUtility.getSingleDoubleQuoteMap(input, quoteMap);
        // Removes whitespace around every "(" in the statement, e.g. "f ( x" becomes "f(x", before
        // the IN search; flag value 2 is Pattern.CASE_INSENSITIVE.
        String outputQry = input.replaceAll("\\s*\\(\\s*", "(");
        Pattern pattern = Pattern.compile(patternString, 2);
        Matcher matcher = pattern.matcher(outputQry);
        String matcherString = null;
        int tempEnd = 0;
        StringBuffer formQry = new StringBuffer();
        while (matcher.find()) {
            int endIndex = matcher.end();
            int startindex = matcher.start();
            formQry.append(outputQry.substring(tempEnd, startindex));
            matcherString = QueryConversionUtility.toLower(matcher.group(1));
            // "a NOT IN 5" gives "a <> 5" and "a IN 5" gives "a = 5"; "not" is checked first since
            // the NOT IN text also contains "in".
            if (matcherString.contains("not")) {
                formQry.append(" ").append("<>").append(matcher.group(2));
            } else if (matcherString.contains("in")) {
                formQry.append(" ").append("=").append(matcher.group(2));
            }
            tempEnd = endIndex;
        }
        formQry.append(outputQry.substring(tempEnd));
        outputQry = formQry.toString();
        outputQry = QueryConversionUtility.getRplFromMap(outputQry, quoteMap, "(##QUOTE##\\d+#)");
        return outputQry;
    }

    /**
     * This function is used to do replacements on CSUM .
     * CSUM (column, col1, col2)
     * It will be converted to
     * sum(column)  over(order by col1, col2 rows unbounded preceding).
     * @param inputQuery input query.
     * @return replaced query.
     */
    public static String doReplaceCSUM(String inputQuery) {
        String inputSql = inputQuery;
        String outputQuery = inputSql;
        StringBuffer outputBuff = null;
        String grpElements = null;
        String[] groupByElements = null;
        String tempOut = null;
        // Turns CSUM(x, o1, o2) into "sum(x) over( order by o1,o2 ROWS UNBOUNDED PRECEDING)", the
        // list formatted by doGetStrFrmListWithComma. With a GROUP BY whose elements
        // getGroupByElements returns (not attempted with CUBE, ROLLUP or GROUPING), element 0
        // becomes the query text, element 2 the PARTITION BY list, and element 1 is removed from
        // the output unless the original also uses MDIFF, ROW_NUMBER or RANK.
        if (QueryConversionUtility.containsCheck(inputSql, "csum")) {
            // Fetching group by elements from query
            if (!QueryConversionUtility.containsCheck(inputSql, "cube")
                    && !QueryConversionUtility.containsCheck(inputSql, "rollup")
                    && !QueryConversionUtility.containsCheck(inputSql, "grouping")) {
                groupByElements = QueryConversionUtility.getGroupByElements(inputSql);
            }
            if (groupByElements != null && groupByElements.length > 2) {
                inputSql = groupByElements[0];
                grpElements = groupByElements[2];
            }
            outputQuery = inputSql;
            Pattern pattern1 = Pattern.compile("(?i)csum\\s*\\(");
            Matcher matcher = pattern1.matcher(inputSql);
            String output = null;
            ColumnSplitter splitter = new ColumnSplitter();
            String firstElement = null;
            while (matcher.find()) {
                int cSumEnd = matcher.end();
                outputBuff = new StringBuffer();
                // cSum is the matched "CSUM" spelling without "(", so cSum plus the argument text
                // reproduces the original call for String.replace.
                String cSum = matcher.group(0).substring(0, matcher.group(0).length() - 1);
                // Starts at the "(" so doGetReplaceString gets the parenthesised argument list.
                String cSumToEnd = inputSql.substring(cSumEnd - 1);
                String splittingFnString = QueryConversionUtility.doGetReplaceString(cSumToEnd);
                String cSumChk = splittingFnString.replace(" ", "");
                // With spaces removed, arguments like "(1,1)" have '1' at positions 1 and 3 and
                // become ROW_NUMBER() over(partition by g ) instead of a sum.
                if (cSumChk.charAt(3) == '1' && cSumChk.charAt(1) == '1') {
                    outputQuery = doReplaceCSUMPartition(outputQuery, outputBuff, grpElements, cSum, splittingFnString);
                    continue;
                } else {
                    firstElement = doReplaceCSUMSplit(outputBuff, firstElement, grpElements, splitter, splittingFnString);
                    output = "sum(" + firstElement + ")" + outputBuff.toString();
                    // Matching runs on inputSql while replacement targets outputQuery; both start
                    // equal and only calls change, so later calls are still found in outputQuery.
                    outputQuery = outputQuery.replace(cSum + splittingFnString, output);
                }
            }
            tempOut = inputQuery.replaceAll("(?i)#S#\\d+#E#", "");
            // outputBuff is non-null only after at least one CSUM was found, so the GROUP BY is
            // kept when nothing was converted.
            if (outputBuff != null && groupByElements != null && groupByElements.length > 1
                    && !tempOut.matches("(?i).*?(?<!\\w)(MDIFF|ROW_NUMBER|RANK)(?!\\w)\\s*\\(.*")) {
                outputQuery = outputQuery.replace(groupByElements[1], "");
            }
        }
        return outputQuery;
    }

     private static String doReplaceCSUMSplit(StringBuffer outputBuff, String firstElementInp, String grpElements,
                ColumnSplitter splitter, String splittingFnString) {
        // The first argument is the summed value and the rest form the ORDER BY list; with no
        // arguments the passed-in firstElement is returned and the ORDER BY is empty.
        String cSumCols = splittingFnString.substring(1, splittingFnString.length() - 1);
        List<String> splittingList = splitter.doGetAllColumns(cSumCols);
        String listElements = "";
        String firstElement = firstElementInp;
        if (!splittingList.isEmpty() && splittingList.size() > 0) {
            firstElement = splittingList.get(0);
            splittingList.remove(0);
            listElements = QueryConversionUtility.doGetStrFrmListWithComma(splittingList);
        }
        outputBuff.append(" ").append("over").append("(");
        // If group by clause present
        if (grpElements != null) {
            outputBuff.append("partition").append(" ").append("by").append(" ").append(grpElements);
        }
        outputBuff.append(" ").append("order").append(" ").append("by").append(" ").append(listElements)
                .append(" ").append("ROWS UNBOUNDED PRECEDING").append(")");
        return firstElement;
    }

    private static String doReplaceCSUMPartition(String outputQueryInp, StringBuffer outputBuff, String grpElements,
                                                String cSum, String splittingFnString) {
        String outputQuery = outputQueryInp;
        // Builds "ROW_NUMBER()over(" plus an optional "partition by g " and ")", replacing every
        // copy of the call.
        outputBuff.append("ROW_NUMBER").append("(").append(")").append("over").append("(");
        // If group by clause present
        if (grpElements != null) {
            outputBuff.append("partition").append(" ").append("by").append(" ").append(grpElements).append(" ");
        }
        outputBuff.append(")");
        outputQuery = outputQuery.replace(cSum + splittingFnString, outputBuff.toString());
        return outputQuery;
    }

    /**
     *  This function is used to migrate table columns.
     *
     * @param tableColumns table Columns.
     * @param tableColumnsWOCmnt string without comments.
     * @param objIndexConstraintsBO index constraints BO..
     * @param multiCommentMap comment Map.
     *
     * @return Return object Index Constraints BO
     */
    public IIndexConstraintsBO doGetIndexConstraintsBO(String tableColumns, String tableColumnsWOCmnt,
                                                               IIndexConstraintsBO objIndexConstraintsBO, Map<String,
                            String> multiCommentMap) {
        // Splits a CREATE TABLE body into its parenthesised column list and the trailing index
        // text. The list comes from doGetReplaceString with single quotes masked, so a parenthesis
        // inside a default value does not end it; its length marks where indexesStr begins.
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        String columnsString = QueryConversionUtility.getSingleQuoteMap(tableColumns, quoteMap);
        columnsString = QueryConversionUtility.doGetReplaceString(columnsString).trim();
        columnsString = QueryConversionUtility.getRplFromMap(columnsString, quoteMap, "(##QUOTE##\\d+#)");
        int columnStrLength = columnsString.length();
        String indexesStr = tableColumns.trim().substring(columnStrLength);
        String tableColumnsUpper = QueryConversionUtility.toUpper(tableColumns);
        // indexOf returns -1 when " AS " is absent, which the +1 turns into 0, failing the test
        // below.
        int asIndex = tableColumnsUpper.indexOf(" AS ", columnStrLength) + 1;
        int index;
        if (asIndex > 0) {
            index = getUniquePrimaryIndex(tableColumnsUpper);
            // For a CREATE ... AS form with an index clause after AS, the column text becomes the
            // span from AS up to that clause and indexesStr the text from the clause on;
            // getUniquePrimaryIndex returns 0 when no clause exists, so the earlier split stands.
            if (index >= asIndex) {
                columnsString = tableColumns.substring(asIndex, index);
                indexesStr = tableColumns.trim().substring(index);
                if (asIndex < tableColumnsWOCmnt.length()) {
                    tableColumnsWOCmnt = tableColumnsWOCmnt.substring(asIndex);
                }
            }
        }
        // The constraint scan fills the BO first; index parsing then adds index lists, extra
        // keywords and ON COMMIT.
        createIdxConstraintsBO(tableColumnsWOCmnt, objIndexConstraintsBO, columnsString);
        StringBuffer extraKeywords = new StringBuffer();
        String tempIndexesStr = doMigratePrimaryIndex(
                                            objIndexConstraintsBO, multiCommentMap, indexesStr, extraKeywords);
        setExtraStringInObjBO(objIndexConstraintsBO, extraKeywords, tempIndexesStr);
        return objIndexConstraintsBO;
    }

    private static String doMigratePrimaryIndex(IIndexConstraintsBO objIndexConstraintsBO,
                                                          Map<String, String> multiCommentMap,
                                                          String indexesStr, StringBuffer extraKeywords) {
        // Peels index clauses off the front of the text one at a time. Quotes and comments are
        // masked with replacementQuoteComment and restored at once, leading #S# markers are set
        // aside and put back in front of what remains, and text with no index keyword goes to
        // extraKeywords unchanged.
        String tempIndexesStr = indexesStr;
        if (!indexesStr.matches(";") && indexesStr.matches("(?i).*(?<!\\w)(unique\\s+)?(primary\\s+)?index(?!\\w).*")) {
            String indexStr;
            Map<String, String> quotetMap = new LinkedHashMap<String, String>(10);
            tempIndexesStr = QueryConversionUtility.replacementQuoteComment(tempIndexesStr, quotetMap,
                    multiCommentMap);
            tempIndexesStr = QueryConversionUtility.getRplFromMap(tempIndexesStr, quotetMap, "(##QUOTE##\\d+#)");
            tempIndexesStr = QueryConversionUtility.getRplFromMap(tempIndexesStr, multiCommentMap, "(##COMMENT##\\d+#)");
            String primaryIndex = null;
            List<String> uniqueIndexList = new ArrayList<String>(10);
            List<String> indexList = new ArrayList<String>(10);
            String strCmnt = "";
            String tempTrim = tempIndexesStr.trim();
            if (tempTrim.startsWith("#S#")) {
                strCmnt = QueryConversionUtility.doGetStartCmnts(tempTrim);
                tempIndexesStr = tempTrim.substring(strCmnt.length());
            }
            // Stops at a lone ";", when no index keyword is left, or at text that is not an index
            // clause, which is appended to extraKeywords.
            while (!tempIndexesStr.matches(";") && tempIndexesStr.matches("(?i).*(?<!\\w)(unique\\s+)"
                    + "?(primary\\s+)?index(?!\\w).*")) {
                indexStr = QueryConversionUtility.doGetReplaceString(tempIndexesStr).trim();
                // Tests run from most to least specific, since "primary index" and "index" also
                // occur inside "unique primary index".
                if (indexStr.matches("(?i).*(?<!\\w)unique\\s+primary\\s+index(?!\\w).*")) {
                    primaryIndex = migUniquePrimaryIdx(uniqueIndexList, indexStr);
                } else if (indexStr.matches("(?i).*(?<!\\w)unique\\s+index(?!\\w).*")) {
                    migUniqueIdx(uniqueIndexList, indexStr);
                } else if (indexStr.matches("(?i).*(?<!\\w)primary\\s+index(?!\\w).*")) {
                    primaryIndex = migPrimaryIdx(indexStr);
                } else if (indexStr.matches("(?i).*(?<!\\w)index(?!\\w).*")) {
                    migIndex(indexList, indexStr);
                } else {
                    extraKeywords.append(" ").append(tempIndexesStr);
                    break;
                }
                // Moves past the clause just parsed before the next round.
                tempIndexesStr = getTempIdxStr(tempIndexesStr, indexStr);
            }
            tempIndexesStr = strCmnt + tempIndexesStr;
            setUpLists(objIndexConstraintsBO, primaryIndex, uniqueIndexList, indexList);
        } else {
            getExtraKeywrdsBuf(indexesStr, extraKeywords);
        }
        return tempIndexesStr;
    }

    private static String getTempIdxStr(String tempIndexesStr, String indexStr) {
        // Removes the parsed clause by its length from the trimmed text and drops ##COMMENT##
        // placeholders from the rest.
        tempIndexesStr = tempIndexesStr.trim().substring(indexStr.length());
        tempIndexesStr = tempIndexesStr.replaceAll("(##COMMENT##\\d+#)", "");
        return tempIndexesStr;
    }

    private static void migIndex(List<String> indexList, String indexStr) {
        String indexCols;
        // Adds the plain index's columns, with name prefix when present, to indexList.
        indexCols = doGetIndexColumnsList(indexStr, "(?i).*(?<!\\w)index(\\s+\\w+)?\\s*\\((.*?)\\)");
        indexList.add(indexCols);
    }

    private static String migPrimaryIdx(String indexStr) {
        String indexCols;
        // Primary-index columns; a later PRIMARY INDEX clause overwrites an earlier one in the
        // caller.
        indexCols = doGetIndexColumnsList(indexStr, "(?i).*(?<!\\w)primary\\s+index(\\s+\\w+)?\\s*\\((.*?)\\)");
        return indexCols;
    }

    private static void migUniqueIdx(List<String> uniqueIndexList, String indexStr) {
        String indexCols;
        // Unique-index columns go to the unique list only.
        indexCols = doGetIndexColumnsList(indexStr, "(?i).*(?<!\\w)unique\\s+index(\\s+\\w+)?\\s*\\((.*?)\\)");
        uniqueIndexList.add(indexCols);
    }

    private static void getExtraKeywrdsBuf(String indexesStr, StringBuffer extraKeywords) {
        // Replaces anything already in the buffer with the whole index text.
        extraKeywords.setLength(0);
        extraKeywords.append(indexesStr);
    }

    private static void setUpLists(IIndexConstraintsBO objIndexConstraintsBO, String primaryIndex,
                                   List<String> uniqueIndexList, List<String> indexList) {
        objIndexConstraintsBO.setIndexList(indexList);
        objIndexConstraintsBO.setUniqueIndexList(uniqueIndexList);
        objIndexConstraintsBO.setPrimaryIndex(primaryIndex);
    }
    
    private static String migUniquePrimaryIdx(List<String> uniqueIndexList, String indexStr) {
        // A UNIQUE PRIMARY INDEX is both the primary index and an entry of the unique list.
        String indexCols;
        indexCols = doGetIndexColumnsList(indexStr, "(?i).*(?<!\\w)unique\\s+primary\\s+index(\\s+\\w+)?\\s*\\((.*?)\\)");
        String primaryIndex = indexCols;
        uniqueIndexList.add(indexCols);
        return primaryIndex;
    }

    private static int getUniquePrimaryIndex(String tableColumnsUpper) {
        // Searches for UNIQUE PRIMARY INDEX, then PRIMARY INDEX, then " INDEX " (+1 to skip the
        // space); when none exists the last gives -1 + 1 = 0.
        int index = tableColumnsUpper.indexOf("UNIQUE PRIMARY INDEX ");
        if (index == -1) {
            index = tableColumnsUpper.indexOf("PRIMARY INDEX ");
            if (index == -1) {
                index = tableColumnsUpper.indexOf(" INDEX ") + 1;
            }
        }
        return index;
    }

    private static void setExtraStringInObjBO(IIndexConstraintsBO objIndexConstraintsBO,
            StringBuffer extraKeywordsInp, String tempIndexesStr) {
        // When index parsing left text, it replaces the buffer; if it held ON COMMIT PRESERVE ROWS
        // in any case, the phrase is removed and stored through setOnCommitRows. Blank text leaves
        // the buffer from doMigratePrimaryIndex as the extra keywords.
        StringBuffer extraKeywords = extraKeywordsInp;
        if (!tempIndexesStr.trim().isEmpty()) {
            extraKeywords = new StringBuffer(tempIndexesStr.replaceAll("(?i)on\\s+commit\\s+preserve\\s+rows", ""));
            if (!extraKeywords.toString().equals(tempIndexesStr)) {
                objIndexConstraintsBO.setOnCommitRows("ON COMMIT PRESERVE ROWS");
            }
        }
        objIndexConstraintsBO.setExtraKeywords(extraKeywords.toString());
    }

    /*Constraint Migration*/

    /**
     * This function is used to migrate constraints.
     *
     * @param columnsString column String.
     * @param objIndexConstraintsBO index constraints BO.
     */
    private void doGetConstraints(String columnsString, IIndexConstraintsBO objIndexConstraintsBO) {
        // Classifies each column entry, the first matching case winning: a column ending in
        // PRIMARY KEY, a FOREIGN KEY entry (commented out), an entry starting with CONSTRAINT, one
        // containing CONSTRAINT, a REFERENCES clause (cut off), UNIQUE, then a table-level PRIMARY
        // KEY(...). UNIQUE entries become #UNIQUE#n# placeholders; indexMap maps each placeholder
        // to its constraint text and colIndexMap the original entry to the placeholder.
        List<String> columnArrays = getColumnList(columnsString);
        Map<String, String> indexMap = new LinkedHashMap<String, String>(10);
        Map<String, String> colIndexMap = new LinkedHashMap<String, String>(10);
        List<String> uniqueList = new ArrayList<String>(10);
        // Resets the scratch fields so a reused instance starts from a clean state.
        initializeConstraints();
        for (int iIndex = 0; iIndex < columnArrays.size(); iIndex++) {
            columnForConstraint = columnArrays.get(iIndex).trim();
            columnWOCmntForConstraint = columnForConstraint.replaceAll("(?i)#S#\\d+#E#", "").trim();
            if (columnWOCmntForConstraint.matches("(?i).*(?<!\\w)primary\\s+key(?!\\w)")) {
                isPrimaryKeyForCons = true;
                // For "id INTEGER PRIMARY KEY" the primary column is "id", the text before the
                // first space.
                primaryColumnForCons = columnWOCmntForConstraint.trim().substring(0,
                                                    columnWOCmntForConstraint.indexOf(' ')).trim();
            } else if (columnWOCmntForConstraint.matches("(?i)(?<!\\w)FOREIGN\\s+KEY(?!\\w).*")) {
                columnArrays.set(iIndex, "/*" + columnForConstraint + "*/");
            } else if (columnWOCmntForConstraint.matches("(?i)(?<!\\w)CONSTRAINT(?!\\w).*")) {
                extractConstraintBegin(columnArrays, indexMap, colIndexMap, uniqueList, iIndex);
            } else if (columnWOCmntForConstraint.matches("(?i).*?(?<!\\w)CONSTRAINT(?!\\w).*")) {
                extractConstraint(columnArrays, indexMap, colIndexMap, uniqueList, iIndex);
            } else if (columnWOCmntForConstraint.matches("(?i).*\\s+(?<!\\w)REFERENCES(?!\\w)\\s+.*")) {
                // doAddReferenceColInlst returns a copy of the list, which replaces columnArrays
                // for the rest of the scan.
                columnArrays = doAddReferenceColInlst(columnArrays, columnForConstraint, iIndex);
            } else if (columnForConstraint.matches("(?i).*(?<!\\w)UNIQUE(?!\\w).*")) {
                uniqueCntForConstraint = doAddUniqueColInLst(columnArrays, uniqueCntForConstraint, indexMap, colIndexMap,
                        uniqueList, columnForConstraint, columnWOCmntForConstraint, iIndex);
            } else if (columnForConstraint.matches("(?i)(?<!\\w)PRIMARY\\s+KEY(?!\\w).*")) {
                isPrimaryKeyForCons = true;
                primaryColumnForCons = QueryConversionUtility.removeParenthesis(columnWOCmntForConstraint).trim();
            }
        }
        setIndexConstaintsBO(objIndexConstraintsBO, indexMap, colIndexMap, uniqueList);
        setIndexConstraintsBoExt(objIndexConstraintsBO, columnArrays, isPrimaryKeyForCons, primaryColumnForCons);
    }

    private void initializeConstraints() {
        columnForConstraint = null;
        columnWOCmntForConstraint = null;
        uniqueCntForConstraint = 1;
        isPrimaryKeyForCons = false;
        primaryColumnForCons = null; 
    }

    private void extractConstraintBegin(List<String> columnArrays, Map<String, String> indexMap,
                            Map<String, String> colIndexMap, List<String> uniqueList, int iIndex) {
        // For "CONSTRAINT pk PRIMARY KEY (id)" the third space-separated word decides: PRIMARY
        // sets the primary key from removeParenthesis of the entry, UNIQUE hands it to
        // doAddUniqueColumnsInList and FOREIGN comments it out. Fewer than three words give "" and
        // nothing changes.
        String toChkConstraint = getCheckConstraints(columnWOCmntForConstraint);
        if (toChkConstraint.matches("(?i)(?<!\\w)PRIMARY(?!\\w).*")) {
            isPrimaryKeyForCons = true;
            primaryColumnForCons = QueryConversionUtility.removeParenthesis(columnWOCmntForConstraint).trim();
        }
        if (toChkConstraint.matches("(?i)(?<!\\w)UNIQUE(?!\\w).*")) {
            uniqueCntForConstraint = doAddUniqueColumnsInList(columnArrays, uniqueCntForConstraint, indexMap,
                    colIndexMap, uniqueList, iIndex, columnForConstraint, columnWOCmntForConstraint);
        } else if (toChkConstraint.matches("(?i)(?<!\\w)FOREIGN(?!\\w).*")) {
            columnArrays.set(iIndex, "/*" + columnForConstraint + "*/");
        }
    }

    private void extractConstraint(List<String> columnArrays, Map<String, String> indexMap,
            Map<String, String> colIndexMap, List<String> uniqueList, int iIndex) {
        Matcher match = getConstraintMatcher(columnForConstraint);
        int constraintIdx = 0;
        String constraintStr = "";
        if (match.find()) {
            constraintIdx = match.start(1);
            constraintStr = match.group(1);
        }
        if (constraintStr.matches("(?i).*(?<!\\w)(FOREIGN\\s+KEY|REFERENCES)(?!\\w).*")) {
            setColArrays(columnArrays, columnForConstraint, iIndex, constraintStr);
        } else if (constraintStr.matches("(?i).*(?<!\\w)UNIQUE(?!\\w).*")) {
            fillUniqueList(uniqueList, columnWOCmntForConstraint);
            setColumnArray(columnArrays, uniqueCntForConstraint, columnForConstraint, iIndex, constraintIdx);
            setColIndexMap(uniqueCntForConstraint, indexMap, colIndexMap, columnForConstraint, constraintIdx);
            uniqueCntForConstraint++;
        }
    }

    private static void setColArrays(List<String> columnArrays, String col, int iIndex, String constraintStr) {
        String column = col;
        column = column.replace(constraintStr, "/*" + constraintStr + "*/");
        columnArrays.set(iIndex, column);
    }

    private static List<String> getColumnList(String columnsString) {
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        // Quoted text and block comments are masked before splitting so commas in default values
        // or in a commented FORMAT do not split a column. Each piece is restored afterwards.
        columnsString = QueryConversionUtility.replacementQuoteComment(columnsString, quoteMap, quoteMap);
        List<String> columnArrays = getColumnArrays(columnsString).stream()
                .map(item -> QueryConversionUtility.getRplFromMap(item, quoteMap, "(##(?:QUOTE|COMMENT)##\\d+#)"))
                .collect(Collectors.toList());
        return columnArrays;
    }

    private static void setIndexConstraintsBoExt(IIndexConstraintsBO objIndexConstraintsBO,
            List<String> columnArrays, boolean isPrimaryKey, String primaryColumn) {
        // Stores the final column entries, which may now hold placeholders or commented-out parts.
        objIndexConstraintsBO.setPrimaryKey(isPrimaryKey);
        objIndexConstraintsBO.setColumnArrays(columnArrays);
        objIndexConstraintsBO.setPrimaryKeyCols(primaryColumn);
    }

    private static void setIndexConstaintsBO(IIndexConstraintsBO objIndexConstraintsBO, Map<String, String> indexMap,
            Map<String, String> colIndexMap, List<String> uniqueList) {
        objIndexConstraintsBO.setUniqueList(uniqueList);
        objIndexConstraintsBO.setIndexMap(indexMap);
        objIndexConstraintsBO.setColIndexMap(colIndexMap);
    }

    private static void setColIndexMap(int uniqueCnt, Map<String, String> indexMap,
            Map<String, String> colIndexMap, String column, int constraintIdx) {
        // Placeholder maps to the text from CONSTRAINT on; the full entry maps back to the
        // placeholder.
        indexMap.put("#" + "UNIQUE" + "#" + uniqueCnt + "#", column.substring(constraintIdx));
        colIndexMap.put(column, "#" + "UNIQUE" + "#" + uniqueCnt + "#");
    }

    private static void setColumnArray(List<String> columnArrays, int uniqueCnt, String column, int iIndex,
            int constraintIdx) {
        // Keeps the text before CONSTRAINT and appends the placeholder.
        String placeHolderColumn = column.substring(0, constraintIdx)
                + "#" + "UNIQUE" + "#" + uniqueCnt + "#";
        columnArrays.set(iIndex, placeHolderColumn);
    }

    private static void fillUniqueList(List<String> uniqueList, String columnWOCmnt) {
        // The column name is the first word of the entry.
        int spaceIndex = columnWOCmnt.indexOf(' ');
        String columnNames = columnWOCmnt.substring(0, spaceIndex);
        uniqueList.add(columnNames);
    }

    private static Matcher getConstraintMatcher(String column) {
        return CONSTRAINT_PAT.matcher(column);
    }

    private static String getCheckConstraints(String columnWOCmnt) {
        // Splitting is on single spaces, so extra spaces produce empty words and shift which word
        // is third.
        String[] constraintArr = columnWOCmnt.split(" ");
        return constraintArr.length > 2 ? constraintArr[2].trim() : "";
    }

    private static List<String> getColumnArrays(String columnsString) {
        ColumnSplitter splitter = new ColumnSplitter();
        return splitter.doGetAllColumns(columnsString);
    }

    /**
     * Group 1 is an optional index name including its leading whitespace and group 2 the column
     * list: "INDEX ix (a,b)" gives " ix-a,b" and "PRIMARY INDEX (id)" gives "id". With no match
     * the result is null.
     */
    private static String doGetIndexColumnsList(String indexStr, String indexPattern) {
        String indexCol = null;
        String idxName = null;
        Pattern idxPattern = Pattern.compile(indexPattern);
        Matcher idxMatch = idxPattern.matcher(indexStr);
        if (idxMatch.find()) {
            indexCol = idxMatch.group(2).trim();
            idxName = idxMatch.group(1);
        }
        if (idxName != null) {
            return idxName + "-" + indexCol;
        } else {
            return indexCol;
        }
    }

    private static int doAddUniqueColumnsInList(List<String> columnArrays, int uniqueCntInp, Map<String, String> indexMap
            , Map<String, String> colIndexMap, List<String> uniqueList, int index, String column, String columnWOCmnt) {
        // For a table-level "UNIQUE (a,b)" or "CONSTRAINT u UNIQUE (a,b)", the unique list gets
        // removeParenthesis of the entry, the entry becomes just "#UNIQUE#n#" and indexMap keeps
        // the entire original entry; the next counter value is returned.
        int uniqueCnt = uniqueCntInp;
        String columnNames = QueryConversionUtility.removeParenthesis(columnWOCmnt);
        uniqueList.add(columnNames);
        columnArrays.set(index, "#" + QueryConversionUtility.toUpper("unique") + "#" + uniqueCnt + "#");
        indexMap.put("#" + QueryConversionUtility.toUpper("unique") + "#"
                + uniqueCnt + "#", column);
        colIndexMap.put(column, "#" + QueryConversionUtility.toUpper("unique") + "#" + uniqueCnt + "#");
        uniqueCnt++;
        return uniqueCnt;
    }

    /**
     * This function is used to do replacements on Where and group by clauses.
     *
     * @param inputQuery input query.
     *
     * @return replaced query.
     * @throws MigrationServiceException exception.
     */
    public static String doReplaceWhereGrpByOrdrByClauses(String inputQuery) throws MigrationServiceException {
        // Rebuilds a query so its trailing clauses follow a fixed order, working on text with
        // literals masked.
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        String inputQry = QueryConversionUtility.getSingleDoubleQuoteMap(inputQuery, quoteMap);
        // Spaces around commas are removed, so "a , b" becomes "a,b"; getOutputQuery re-spaces
        // ",TOP" afterwards.
        inputQry = inputQry.replaceAll("\\s+,\\s+|\\s+,|,\\s+", ",");
        String qualifyStr = "";
        String whereStr = "";
        String orderByStr = "";
        String groupByStr = "";
        String havingStr = "";
        String strAfterFrmClause = null;
        String selectClause = null;
        String semiColon = null;
        StringBuffer outStrBuffClause = new StringBuffer();
        Map<String, String> overMap = new LinkedHashMap<String, String>(10);
        if (inputQry.matches("(?i).*(?<!\\w)Qualify(?!\\w).*")) {
            // For QUALIFY queries, OVER text is held in overMap under ##OVER## placeholders, so
            // clause keywords inside a window are not split out; getOutputQuery restores them.
            inputQry = QueryConversionUtility.doReplaceOverStr(inputQry, overMap);
        }
        if (inputQry.matches("(?i).*(?<!\\w)from(?!\\w).*")) {
            inputQry = doModifytoStructuredQuery(inputQry);
            // Group 1 runs greedily to the last whole-word FROM and then lazily up to the first
            // clause keyword after it; group 2 is the clause text and group 3 the semicolon with
            // whatever follows, or the empty end. Text without FROM is copied whole and gets no
            // clause handling.
            Pattern pattern = Pattern.compile("(?i)(.*(?<!\\w)from(?!\\w).*?)"
                    + "((?<!\\w)(?:where|having|order\\s+by|group\\s+by|Qualify)(?!\\w).*?)?(;.*|$)");
            Matcher matcher = pattern.matcher(inputQry);
            if (matcher.find()) {
                selectClause = matcher.group(1);
                strAfterFrmClause = matcher.group(2);
                if (strAfterFrmClause != null) {
                    // The added space lets the clause patterns end at $, since their end group
                    // requires a non-word character just before it.
                    strAfterFrmClause = strAfterFrmClause + " ";
                }
                semiColon = matcher.group(3).trim();
                outStrBuffClause.append(selectClause);
            }
        } else {
            outStrBuffClause.append(inputQry);
        }
        String joinsStr = " ";
        if (strAfterFrmClause != null) {
            whereStr = doGetWhereClause(strAfterFrmClause);
            qualifyStr = doGetQualifyClause(strAfterFrmClause);
            // Joins that ended up after QUALIFY are moved back behind the FROM part and cut from
            // the QUALIFY text.
            if (qualifyStr.matches("(?i).*(?<!\\w)join(?!\\w).*")) {
                joinsStr = doGetJoinsInQualify(qualifyStr);
                outStrBuffClause.append(" ").append(joinsStr);
                qualifyStr = qualifyStr.replace(joinsStr, "");
            }
            groupByStr = doGetGroupByClause(strAfterFrmClause);
            havingStr = doGetHavingClause(strAfterFrmClause);
            orderByStr = doGetOrderByClause(strAfterFrmClause);
        }
        String outputQuery = getOutputQuery(quoteMap, qualifyStr, whereStr, orderByStr,
                groupByStr, havingStr, semiColon, outStrBuffClause, overMap);
        return outputQuery;
    }

    private static String getOutputQuery(Map<String, String> quoteMap, String qualifyStr, String whereStr,
            String orderByStr, String groupByStr, String havingStr, String semiColon,
            StringBuffer outStrBuffClause, Map<String, String> overMap) {
        // Clauses are always written as WHERE, GROUP BY, HAVING, QUALIFY, ORDER BY, whatever the
        // input order. For example, "SELECT a FROM t ORDER BY a WHERE b=1;" becomes "SELECT a FROM
        // t WHERE b=1 ORDER BY a;", spacing aside.
        outStrBuffClause.append(" "+ whereStr );
        outStrBuffClause.append(" "+ groupByStr);
        outStrBuffClause.append(" "+ havingStr);
        outStrBuffClause.append(" "+ qualifyStr);
        outStrBuffClause.append(" "+ orderByStr);
        // Empty clauses still add a space each; trim removes them only at the ends of the text.
        String outputQuery = outStrBuffClause.toString().trim();
        if (semiColon != null) {
            outputQuery = outputQuery + semiColon;
        }
        outputQuery = QueryConversionUtility.getRplFromMap(outputQuery, overMap, "(##OVER##\\d+#)");
        if (QueryConversionUtility.containsCheck(outputQuery, "TOP")) {
            // Restores the space after a comma before TOP that the comma collapse removed.
            outputQuery = outputQuery.replaceAll("(?i),TOP", ", TOP");
        }
        if (QueryConversionUtility.containsCheck(outputQuery, " sample ")) {
            // isOrder decides whether SAMPLE is rewritten only after the last FROM or everywhere.
            boolean isOrder = !orderByStr.isEmpty();
            outputQuery = doRplSampleKeywrd(outputQuery, isOrder);
        }
        outputQuery = QueryConversionUtility.getRplFromMap(outputQuery, quoteMap, "(##QUOTE##\\d+#)");
        return outputQuery;
    }

    private static String doModifytoStructuredQuery(String inputQry) {
        // Moves a clause written before FROM to after it: "SELECT a WHERE b=1 FROM t;" becomes
        // "SELECT a FROM t WHERE b=1  ;". Text containing "AS QUALIFY" is skipped, and the move
        // happens only when the part before the clause has no " FROM ".
        String output = inputQry;
        if (!output.matches("(?i).*(?<!\\w)(as\\s+)(Qualify)(?!\\w).*")) {
            Map<String, String> overQryMap = new HashMap<String, String>(5);
            int overQryCnt = 1;
            String ovrPlaceHolder = "##OVRQRY##";
            Matcher matchOverFunc = null;
            Pattern pattrnOverFunc = null;
            boolean flag = false;
            // An OVER(... ORDER BY ...) before FROM is first replaced by ##OVRQRY##n placeholders,
            // since its ORDER BY would otherwise count as a clause before FROM; flag triggers the
            // restore at the end.
            if (output.matches("(?i).*(?<!\\w)over(?!\\w)\\s*(?:#S#\\d+#E#\\s*)*\\(.*?(?<!\\w)order\\s+by(?!\\w)."
                    + "*?\\).*?(?<!\\w)from(?!\\w).*")) {
                pattrnOverFunc = Pattern.compile("(?i)(?<!\\w)(over\\s*(?:#S#\\d+#E#\\s*)*\\(.*?)(?<!\\w)from(?!\\w)");
                matchOverFunc = pattrnOverFunc.matcher(output);
                String ovrStr = null;
                while (matchOverFunc.find()) {
                    ovrStr = QueryConversionUtility.doGetReplaceString(matchOverFunc.group(1));
                    overQryMap.put(ovrPlaceHolder + overQryCnt, ovrStr);
                    output = output.replace(ovrStr, ovrPlaceHolder + overQryCnt);
                    overQryCnt++;
                    // The matcher is rebuilt after each replacement; the placeholder holds no
                    // whole-word OVER, so each pass finds the next window.
                    matchOverFunc = pattrnOverFunc.matcher(output);
                    flag = true;
                }
            }
            boolean findMatcher = output.matches("(?i).*((?<!\\w)(?:where|having|order\\s+by|group\\s+by|Qualify)" +
                    "(?!\\w).*?)((?<!\\w)from(?!\\w).*?)(;.*|$)");
            if (findMatcher) {
                Pattern patternbfr = Pattern.compile("(?i)(.*?)((?<!\\w)(?:where|having|order\\s+by|group\\s+by|" +
                        "Qualify)(?!\\w).*?)((?<!\\w)from(?!\\w).*?)(;.*|$)");
                Matcher matcherbfr = patternbfr.matcher(output);
                if (matcherbfr.find()) {
                    String selectQry = matcherbfr.group(1);
                    if (!QueryConversionUtility.containsCheck(selectQry, " FROM ")) {
                        StringBuffer selectClauseWithFrom = new StringBuffer();
                        output = "";
                        selectClauseWithFrom.append(selectQry).append(matcherbfr.group(3))
                                .append(" ").append(matcherbfr.group(2))
                                .append(" ").append(matcherbfr.group(4).trim());
                        output = selectClauseWithFrom.toString();
                    }
                }
            }
            if (flag) {
                output = QueryConversionUtility.doReplaceFunctionVariables(output, overQryMap, ovrPlaceHolder);
            }
        }
        return output;
    }

    private static String doGetOrderByClause(String strAfterFrmClause) {
        // Each clause extractor returns the text from its keyword up to the next keyword of
        // another clause kind or the end, or "" when absent: "ORDER BY a WHERE b=1 " gives "ORDER
        // BY a ".
        String orderByStr = "";
        if (strAfterFrmClause.matches("(?i).*(?<!\\w)order\\s+by(?!\\w).*")) {
            Pattern pattern = Pattern.compile("(?i).*?((?<!\\w)order\\s+by(?!\\w).*?)"
                    + "(?<!\\w)(where|having|group\\s+by|Qualify|$)(?!\\w)");
            Matcher matcher = pattern.matcher(strAfterFrmClause);
            if (matcher.find()) {
                orderByStr = matcher.group(1);
            }
        }
        return orderByStr;
    }

    private static String doGetHavingClause(String strAfterFrmClause) {
        // HAVING runs up to WHERE, ORDER BY, GROUP BY, QUALIFY or the end.
        String havingStr = "";
        if (strAfterFrmClause.matches("(?i).*(?<!\\w)Having(?!\\w).*")) {
            Pattern pattern = Pattern.compile("(?i).*?((?<!\\w)Having(?!\\w).*?)"
                    + "(?<!\\w)(where|order\\s+by|group\\s+by|Qualify|$)(?!\\w)");
            Matcher matcher = pattern.matcher(strAfterFrmClause);
            if (matcher.find()) {
                havingStr = matcher.group(1);
            }
        }
        return havingStr;
    }

    private static String doGetGroupByClause(String strAfterFrmClause) {
        // GROUP BY runs up to WHERE, HAVING, ORDER BY, QUALIFY or the end.
        String groupByStr = "";
        if (strAfterFrmClause.matches("(?i).*(?<!\\w)group\\s+by(?!\\w).*")) {
            Pattern pattern = Pattern.compile("(?i).*?((?<!\\w)group\\s+by(?!\\w).*?)"
                    + "(?<!\\w)(where|having|order\\s+by|Qualify|$)(?!\\w)");
            Matcher matcher = pattern.matcher(strAfterFrmClause);
            if (matcher.find()) {
                groupByStr = matcher.group(1);
            }
        }
        return groupByStr;
    }

    private static String doGetJoinsInQualify(String qualifyStr) {
        // Returns the text from the first join keyword to the end of the QUALIFY clause, or ""
        // when it holds no QUALIFY.
        String joinStr = "";
        Matcher matcher;
        if (qualifyStr.matches("(?i).*(?<!\\w)Qualify(?!\\w).*")) {
            matcher = JOIN_PAT.matcher(qualifyStr);
            if (matcher.find()) {
                joinStr = matcher.group(1);
            }
        }
        return joinStr;
    }

    private static String doGetQualifyClause(String strAfterFrmClause) {
        // Besides extracting QUALIFY, converts NOT= and ^= to <> and word operators through
        // doReplaceOperators inside it.
        String qualifyStr = "";
        //Case of Qualify
        if (strAfterFrmClause.matches("(?i).*(?<!\\w)Qualify(?!\\w).*")) {
            Pattern pattern = Pattern.compile("(?i).*?((?<!\\w)Qualify(?!\\w).*?)"
                    + "(?<!\\w)(where|having|order\\s+by|group\\s+by|$)(?!\\w)");
            Matcher matcher = pattern.matcher(strAfterFrmClause);
            if (matcher.find()) {
                qualifyStr = matcher.group(1);
                qualifyStr = qualifyStr.replaceAll("(?i)(?<!\\w)not\\s*=|\\^\\s*=", "<>");
                qualifyStr = QueryConversionUtility.doReplaceOperators(
                         qualifyStr, "(\\s(?:eq|gt|lt|le|ge|ne)(\\s|#|\\())");
            }
        }
        return qualifyStr;
    }

    private static String doGetWhereClause(String strAfterFrmClause) {
        // WHERE runs up to HAVING, ORDER BY, GROUP BY, QUALIFY or the end.
        String whereStr = "";
        // Case of where
        if (strAfterFrmClause.matches("(?i).*(?<!\\w)where(?!\\w).*")) {
            Pattern pattern = Pattern.compile("(?i).*?((?<!\\w)where(?!\\w).*?)"
                    + "(?<!\\w)(having|order\\s+by|group\\s+by|Qualify|$)(?!\\w)");
            Matcher matcher = pattern.matcher(strAfterFrmClause);
            if (matcher.find()) {
                whereStr = matcher.group(1);
            }
        }
        return whereStr;
    }

    private static String doRplSampleKeywrd(String inputQryVal, boolean isOrder) {
        // Moves "sample n" to the end, then turns " sample " into " limit ": "SELECT a FROM t
        // SAMPLE 10 ORDER BY a;" becomes "SELECT a FROM t  ORDER BY a limit 10;". With ORDER BY
        // only the first SAMPLE after the last FROM is changed, otherwise every one; the lookahead
        // leaves fractional samples such as "sample 0.5" alone.
        String inputQry = inputQryVal;
        Matcher matchSample = PATTERN_SAMPLE.matcher(inputQry);
        String sampleStr = null;
        if (matchSample.find()) {
            sampleStr = matchSample.group(1);
            inputQry = addSampleStrAtEnd(inputQry, sampleStr);
        }
        String frmStr = extractFromStr(inputQry);
        String fromStg = frmStr;
        if (isOrder){
            fromStg = fromStg.replaceFirst("(?i)\\ssample\\s(?!\\s*\\d*\\.\\d)", " limit ");
            inputQry = inputQry.replace(frmStr, fromStg);
        } else {
            inputQry = inputQry.replaceAll("(?i) sample (?!\\s*\\d*\\.\\d)", " limit ");
        }
        return inputQry;
    }

    private static String addSampleStrAtEnd(String inputQry, String sampleStr) {
        // Removes every copy of the sample text, then puts it before every semicolon, or at the
        // end when the text has none.
        String outputQry = inputQry;
        outputQry = outputQry.replace(sampleStr, "").trim();
        if (outputQry.endsWith(";")) {
            outputQry = outputQry.replace(";", " " +sampleStr +";");
        } else {
            outputQry = outputQry + " " + sampleStr;
        }
        return outputQry;
    }

    private static String extractFromStr(String inputQry) {
        // Returns the text from the last "from" in lower case, or the whole query when it holds no
        // FROM.
        String fromLength = inputQry;
        if (QueryConversionUtility.containsCheck(inputQry, "from")) {
            fromLength = inputQry.substring(QueryConversionUtility.toLower(inputQry).lastIndexOf("from"));
        }
        return fromLength;
    }

    /**
     * This function is used to do replacement for collect stat.
     * COLLECT STAT COLUMN (season) ON sales==> analyze sales season.
     *
     * @param inputQuery input query.
     * @return Replaced input query.
     * @throws MigrationServiceException exception.
     */
    private static String doReplaceCollectStat(String inputQuery) throws MigrationServiceException {
        // Group 1 (text before COLLECT) is kept in front of the result and group 7 (after the
        // semicolon) appended. "COLLECT STATS ON t COLUMN (a);" has table "t" and columns " (a)",
        // giving "ANALYZE t  (a);".
        String inputSql = inputQuery;
        String output = inputQuery;
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        inputSql = QueryConversionUtility.getSingleDoubleQuoteMap(inputSql, quoteMap);
        Pattern pattern = Pattern.compile("(?i)(.*)(collect\\s+(?:#S#\\d+#E#\\s*)*(?:stat(?:s)?"
                + "|statistics)\\s+(?:on\\s)?)(.*?)((\\scolumn(?!\\w)|\\sindex(?!\\w))"
                + "(.*?))?;(.*)");
        Matcher matcher = pattern.matcher(inputSql);
        if (matcher.find()) {
            output = getOutQry(matcher);
        }
        output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");
        return output;
    }

    private static String getOutQry(Matcher matcher) {
        // When the column part contains "ON", the table name and column clause are merged, and a
        // name starting with COLUMN is parsed by the branch below, which gathers names with
        // PATTERN_COLL_STAT and takes the table from PATTERN_ON.
        ReplacerMap queryMap = null;
        String tableName = null;
        String commAftercol = null;
        queryMap = new ReplacerMap();
        tableName = matcher.group(3);
        commAftercol = matcher.group(7);
        queryMap.put("comment", matcher.group(1));
        String columns = matcher.group(6);
        if (columns != null && columns.contains("ON")) {
            tableName = tableName + matcher.group(4);
            columns = null;
        }
        columns = getColumnsVal(columns);
        if (tableName.matches("(?i)column\\s*.*") && columns.isEmpty()) {
            String tableNameWoCmnt = tableName.replaceAll("(?i)#S#\\d+#E#", "").trim();
            Matcher matcherCollStat = PATTERN_COLL_STAT.matcher(tableNameWoCmnt);
            Matcher matcherOn = PATTERN_ON.matcher(tableNameWoCmnt);
            String commaOpr = "";
            String columnBuffer = "";
            StringBuffer colBuffer = new StringBuffer();
            StringBuffer sb = new StringBuffer(128);
            while (matcherCollStat.find()) {
                commaOpr = getColBuff(matcherCollStat, commaOpr, colBuffer);
            }
            columnBuffer = colBuffer.toString();
            // Gathered names are wrapped in parentheses when the text does not already start with
            // "(".
            if (!columnBuffer.startsWith("(")) {
                sb.append("(").append(colBuffer).append(")");
            }
            if (matcherOn.find()) {
                tableName = matcherOn.group(1);
            }
            columnBuffer = sb.toString();
            columns = columnBuffer;
        }
        return setQueryMapAndOutput(queryMap, tableName, commAftercol, columns);
    }

    private static String getColBuff(Matcher matcherCollStat, String commaOpr, StringBuffer colBuffer) {
        // Appends the name unless the buffer already contains it as a substring; returns "," once
        // a name was added, so later names are comma-separated.
        String colName = "";
        colName = matcherCollStat.group(1).trim();
        String columnBuffer = colBuffer.toString();
        if (!QueryConversionUtility.containsCheck(columnBuffer, colName)) {
            colBuffer.append(commaOpr).append(colName);
            commaOpr = ",";
        }
        return commaOpr;
    }

    private static String setQueryMapAndOutput(ReplacerMap queryMap, String tableName, String commAftercol,
            String columns) {
        // Fills the ${comment}, ${tablename} and ${columns} slots of the ANALYZE template, then
        // appends the text that followed the semicolon.
        queryMap.put("tablename", tableName);
        queryMap.put("columns", columns);
        String output = queryMap.doSqlReplacement("${comment}ANALYZE ${tablename} ${columns};");
        if (commAftercol != null) {
            output = output + commAftercol;
        }
        return output;
    }

    private static String getColumnsVal(String columnsInp) {
        // null becomes ""; other text is wrapped in parentheses unless it already starts with "("
        // once markers are ignored, so " (a)" is kept.
        String columns = columnsInp;
        if (columns == null) {
            columns = "";
        } else if (!columns.replaceAll("(?i)#S#\\d+#E#", "").trim().startsWith("(")) {
            columns = "(" + columns + ")";
        }
        return columns;
    }

    /**
     * This function is used to put orientation column.
     *
     * @param input input.
     * @return converted query.
     */
    public static String doPutOrientationColumn(String input) {
        // Splits at the first ";": the statement through the semicolon may get orientation, the
        // rest is appended unchanged. With no semicolon indexOf gives -1, so the first part is ""
        // and the whole input passes through as the tail.
        int semiColonIndex = input.indexOf(';');
        String inputSql = input.substring(0, semiColonIndex + 1);
        String indexSql = "";
        if (input.length() > semiColonIndex) {
            indexSql = input.substring(semiColonIndex + 1);
        }
        if (FeatureLoader.getBooleanProperty("rowstoreToColumnstore")) {
            inputSql = doRowStoreColumnStore(inputSql);
        }
        inputSql = inputSql + indexSql;
        return inputSql;
    }

    /**
     * This function is used to add column orientation to the statement.
     *
     * @param inputSqlVal input query.
     * @return converted query.
     */
    public static String doRowStoreColumnStore(String inputSqlVal) {
        String inputSql = inputSqlVal;
        // The orientation suffix is passed for group 1, the text before the first ON COMMIT
        // PRESERVE ROWS, DISTRIBUTE BY HASH or semicolon. A statement is skipped only when it has
        // both one of UNIQUE, CHECK or PRIMARY KEY and one of SELECT, GRANT or REVOKE.
        boolean fCondition = !QueryConversionUtility.containsCheck(inputSql, "unique")
                             && !QueryConversionUtility.containsCheck(inputSql, "check")
                             && !QueryConversionUtility.containsCheck(inputSql, "primary key");
        boolean sCondition = !QueryConversionUtility.containsCheck(inputSql, "select")
                             && !QueryConversionUtility.containsCheck(inputSql, "grant ")
                             && !QueryConversionUtility.containsCheck(inputSql, "revoke ");
        if (fCondition || sCondition) {
            inputSql = QueryConversionUtility.doReplaceSpecificGrp(inputSql,
                "(.*?)(on\\s*commit\\s*preserve\\s*rows.*|distribute\\s*by\\s*hash.*|;)", "",
                "with (ORIENTATION = column) ", 1, true);
        }
        return inputSql;
    }

    /**
     * This function is used to change the parameters Inside Rank Function.
     * rank(column) to rank(column desc).
     *
     * @param inputSqlVal input query.
     * @return converted query.
     */
    public static String doGetReplacementForOrderbyInRankFunc(String inputSqlVal) {
        // Adds DESC to RANK arguments that lack ASC or DESC: "RANK(a, b ASC)" becomes "RANK(a DESC
        // , b ASC)". Matching and offsets read output, which is not edited, so start indexes stay
        // valid while the rewrites go into inputSql.
        String output = inputSqlVal;
        String inputSql = inputSqlVal;
        Pattern pattern = Pattern.compile("((?<!\\w)(?:rank)\\s*(#S#\\d+#E#\\s*)*\\()\\s*(?:#S#\\d+#E#"
                + "\\s*)*(?:(?:\\$?\\w.*?)|(?:\\\"\\$.*?\\)))", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(output);
        int startindex = 0;
        String grpValue = null;
        String rankFunc = null;
        String rankCol = null;
        while (matcher.find()) {
            startindex = matcher.start(1);
            StringBuffer strBuf = new StringBuffer();
            grpValue = matcher.group(1);
            rankFunc = QueryConversionUtility.doGetReplaceString(output.substring(startindex));
            rankCol = rankFunc.substring(rankFunc.indexOf('(') + 1, rankFunc.lastIndexOf(')'));
            // Splits on commas outside parentheses, so a function argument stays one column.
            String[] arr = rankCol.split(",(?![^(]*\\))");
            for (String col : arr) {
                if (!col.matches("(?i).*(asc|desc)\\s*\\)?\\s*$")) {
                    strBuf.append(col).append(" DESC ").append(",");
                } else {
                    strBuf.append(col).append(",");
                }
            }
            // Drops the final comma before closing the call.
            String replacement = strBuf.replace(strBuf.length() - 1, strBuf.length(), "").toString();
            replacement = grpValue + replacement + ')';
            inputSql = inputSql.replace(rankFunc, replacement);
        }
        return inputSql;
    }

    /**
     * This Method applies the bulk pre-migration changes to the query.
     *
     * @param inputQry Input Query.
     * @throws MigrationServiceException Exception.
     * @return converted Query.
     */
    public static String doPreBulkChanges(String inputQry) throws MigrationServiceException {
        String output = inputQry;
        // Replacement of symbol keywords with quotes.
        output = doPutQuoteSymbolKeyword(output);
        TeradataDateFormatUtility dateUtility = new TeradataDateFormatUtility();
        // The date casting runs right after symbol quoting, on statements whose #/$ tokens are
        // already quoted.
        output = dateUtility.dateTypeCasting(output);
        output = doCsReplacement(output);
        output = viewWithLock(output);
        output = doMigrateWithCheckOption(output);
        if (QueryConversionUtility.containsCheck(output, "CREATE TABLE")) {
            // doMigrateVarcharAndChar reads the CHARACTER SET text to choose NVARCHAR2, so it must
            // run before doMigrateCharsetCase deletes that text.
            output = doMigrateVarcharAndChar(output);
        }

        output = doMigrateCharsetCase(output);
        output = QueryConversionUtility.doReplaceTrunc(output);
        output = doDSQLMigration(output);
        output = doAdjustComment(output);
        return output;
    }

    private static String doAdjustComment(String input) {
       // For the first "COMMENT ON TABLE name" with a two-part name (either part may be a ${var}),
       // TABLE becomes VIEW unless the create-type map stores TABLE for that exact name; a name
       // missing from the map also gets VIEW, since equalsIgnoreCase(null) is false. The map
       // lookup is case-sensitive, unlike addTableOrView.
       Pattern commentPattern = Pattern.compile("(?i)(?<!\\w)comment(?!\\w)\\s+on\\s+"
                            + "(table)\\s+(\\$?\\{?\\s*\\w+\\s*\\}?\\.\\$?\\w+)\\s+(.*?);");
             Matcher commentMatcher = commentPattern.matcher(input);
             StringBuffer output = new StringBuffer(input);
             Map<String, String> createObjMap = TeradataMigrationService.getCreateTypeMap();
             int startIdx = -1;
             int endIdx = -1;
             if (commentMatcher.find()) {
            String objCommentType = commentMatcher.group(1);
            startIdx = commentMatcher.start(1);
            endIdx = commentMatcher.end(1);
            String objName = commentMatcher.group(2);
            String objType = createObjMap.get(objName);
            if (!objCommentType.equalsIgnoreCase(objType)) {
                output.replace(startIdx, endIdx, "VIEW");
            }
          }
        return output.toString();
    }

    private static String doDSQLMigration(String input) {
            String output = input;
            // Every step here runs only when the dsqlSupport feature is on.
            if (FeatureLoader.getBooleanProperty("dsqlSupport")) {
                //Setting keys and values for DSQL variables.
                if (QueryConversionUtility.containsCheck(output, "..SET")) {
                    // "..SET name value" pairs are recorded in the DSQL set map with trimmed
                    // values.
                    Matcher matcher = SET_END_PAT.matcher(output);
                    while (matcher.find()) {
                        String key = matcher.group(2);
                        String value = matcher.group(3);
                        TeradataMigrationService.addDSQLSetMap(key, value.trim());
                    }
                }

                if (QueryConversionUtility.containsCheck(output, "STRTOK")) {
                    output = doCheckSTROK(output);
                }

                 if (FeatureLoader.getBooleanProperty("input_date_format_yyyymmdd")) {
                    output = doReplaceDateFunction(output);
                }

                // The TRIM rewrite is attempted only when some TRIM( is not directly followed by
                // cast.
                if (output.matches("(?i).*trim\\s*\\((?!cast).*")) {
                    output = doChangeTrimFunction(output);
                }
            }
            return output;
        }

    private static String doCheckSTROK(String input) {
        // STRTOK(s, ',', 2) becomes "split_part(s, ',', 2)" when the second argument is three
        // characters long after trimming, such as a quoted single character; otherwise an info
        // message is logged and the call is kept.
        int idxStrTok = 0;
        String output = input;
        String strTokFunc;
        String params;
        do {
            idxStrTok = QueryConversionUtility.getIndex(output, "strtok", idxStrTok);
                if (idxStrTok != -1) {
                    strTokFunc = QueryUtilityExt.doGetStringFromGivenIndex(idxStrTok, output);
                    params = strTokFunc.substring(strTokFunc.indexOf("(") + 1, strTokFunc.lastIndexOf(")"));
                    String[] paramsArr = params.trim().split(",(?![^(]*\\))");
                    if (paramsArr.length > 1 && paramsArr[1].trim().length() == 3) {
                        int substringIndex = idxStrTok + strTokFunc.length();
                        strTokFunc = strTokFunc.replaceFirst("(?i)(?<!\\w)STRTOK(?!\\w)", "split_part");
                        output = output.substring(0, idxStrTok) + strTokFunc + output.substring(substringIndex);
                    }  else {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Gauss will not support STRTOK multiple character splitting.");
                    }
                }
                    // Moves five characters on so the next search starts past this name.
                    idxStrTok = idxStrTok + 5;
                }
        } while (QueryConversionUtility.getIndex(output, "strtok", idxStrTok) != -1);
        return output;
    }

    private static String doChangeTrimFunction(String input) {
        // Rewrites TRIM calls holding "(INT)": the text between the first "(" and last ")" is cut
        // at its own first "(", so "TRIM(amt(INT))" becomes "TRIM(mig_fn_castasint(amt))". Other
        // TRIM calls are copied unchanged, and the loop ends when getIndex returns -1.
        int indexTrim = 0;
        String output = input;
        int endIdx = 0;
        StringBuffer sb = new StringBuffer();
        String trimString = "";
        int startIdx = 0;
        while (indexTrim >= 0) {
            indexTrim = QueryConversionUtility.getIndex(output, "TRIM", indexTrim);
                if (indexTrim != -1) {
                    trimString = QueryUtilityExt.doGetStringFromGivenIndex(indexTrim, output);
                    endIdx = indexTrim + trimString.length();
                    sb.append(output.substring(startIdx, indexTrim));
                    if (trimString.matches("(?i).*\\(\\s*int\\s*\\).*")) {
                        String colName = "";
                        colName = trimString.substring(trimString.indexOf("(") + 1, trimString.lastIndexOf(")"));
                        if (colName.contains("(")) {
                            colName = colName.substring(0, colName.indexOf("("));
                            sb.append("TRIM(mig_fn_castasint(" + colName + "))");
                        } else {
                            sb.append("TRIM(" + colName + ")");
                        }
                    } else {
                        sb.append(trimString);
                    }
                    startIdx = endIdx;
                    indexTrim = endIdx;
                }
        }
        // After the last TRIM call the rest of the text is appended.
        sb.append(output.substring(endIdx));
        output = sb.toString();
        return output;
    }

    private static String doReplaceDateFunction(String input) {
        // "'${RUN_DT}' - 1" becomes "TO_DATE('${RUN_DT}','YYYYMMDD')": the minus sign and number
        // belong to the replaced match.
        String output = input;
        Matcher dateMatcher = DATE_FUNCTION_PAT.matcher(output);
        int startIdx = 0;
        int tempIdx = 0;
        int endIdx = 0;
        StringBuffer sb = new StringBuffer();
        String dateString;
        String replaceString;
        while (dateMatcher.find()) {
            dateString = dateMatcher.group(2);
            replaceString = "TO_DATE(" + dateString + ",'YYYYMMDD')";
            tempIdx = dateMatcher.start();
            endIdx = dateMatcher.end();
            sb.append(output.substring(startIdx, tempIdx));
            sb.append(replaceString);
            startIdx = endIdx;
        }
        sb.append(output.substring(endIdx));
        return sb.toString();
    }

    private static String doMigrateWithCheckOption(String input) throws MigrationServiceException {
        String output = input;
        Pattern patternCheck = Pattern.compile("(?i)(?<!\\w)with(?!\\w)(?:\\s*#s#\\d+#e#)*\\s*"
                + "(?<!\\w)check(?!\\w)(?:\\s*#s#\\d+#e#)*\\s*(?<!\\w)option(?!\\w)\\s*");
        Matcher matcherCheck = patternCheck.matcher(output);
        String withCheckOption = null;
        while (matcherCheck.find()) {
            if (!FeatureLoader.getBooleanProperty("tdMigrateVIEWCHECKOPTION")) {
                throw new MigrationServiceException("[DSC_ERR_003_009] " + MessageLoader.getMessage("DSC_ERR_003_009"));
            }
            withCheckOption = matcherCheck.group();
            output = output.replace(withCheckOption, "/*" + withCheckOption + "*/");
        }
        return output;
    }

    private static String doMigrateCharsetCase(String input) throws MigrationServiceException {
        // Deletes [NOT] CASESPECIFIC and CHARACTER SET UNICODE/LATIN/GRAPHIC with their leading
        // spaces, so "name VARCHAR(20) NOT CASESPECIFIC" becomes "name VARCHAR(20)". If
        // tdMigrateCharsetCase is off, finding any of them raises DSC_ERR_003_010; without matches
        // the input comes back unchanged.
        boolean isMigrateCharsetEnabled = FeatureLoader.getBooleanProperty("tdMigrateCharsetCase");
        Pattern patternCheck = Pattern.compile("(?i)((\\s+not)?\\s+"
                + "CASESPECIFIC|\\s+CHARACTER\\s+SET\\s+(?:UNICODE|LATIN|GRAPHIC))");
        Matcher matcherCheck = patternCheck.matcher(input);
        String charsetCase = null;
        int startIndex = 0;
        int endIndex = input.length();
        StringBuffer sb = new StringBuffer(128);
        int beginIndex = 0;
        while (matcherCheck.find()) {
            if (!isMigrateCharsetEnabled) {
                throw new MigrationServiceException("[DSC_ERR_003_010] " +
                        MessageLoader.getMessage("DSC_ERR_003_010"));
            }
            beginIndex = matcherCheck.start(1);
            endIndex = matcherCheck.end(1);
            sb.append(input.substring(startIndex, beginIndex));
            startIndex = endIndex;
        }
        sb.append(input.substring(startIndex));
       return sb.toString();
    }

    private static String doMigrateVarcharAndChar(String input) throws MigrationServiceException {
        // In the CREATE TABLE column list split on commas, a VARCHAR or CHAR column declared with
        // CHARACTER SET UNICODE or GRAPHIC gets its type word replaced by NVARCHAR2, so "name
        // VARCHAR(20) CHARACTER SET UNICODE" becomes "name NVARCHAR2(20) CHARACTER SET UNICODE";
        // LATIN columns keep their type. Columns without such a phrase get VARCHAR and CHAR
        // replaced when default_charset mentions UNICODE or GRAPHIC. The rebuilt list replaces the
        // original list text.
        String output = input;
        StringBuffer sb = new StringBuffer(128);
        String isMigrateDefaultCharset = FeatureLoader.getStringProperty("default_charset");
        Matcher getColMatch = GET_COL_PAT.matcher(output);
        Pattern getVarcharOrChar = Pattern.compile("(?i)((?<!\\w)varchar"
                                                        + "|char(?!\\w)).*?CHARACTER\\s+SET\\s+(LATIN"
                                                        + "|UNICODE|GRAPHIC)");
        String cols = "";
        String charSet = "";
        String type = "";
        String temp = "";
        if (getColMatch.find()) {
            cols = getColMatch.group(1);
        }
        String[] colArr = null;
        colArr = QueryConversionUtility.doGetArrSplit(cols, ",");
        if (!cols.isEmpty() && (QueryConversionUtility.containsCheck(cols, "varchar")
                                || QueryConversionUtility.containsCheck(cols, "char"))) {
            for (String col : colArr) {
                Matcher getVarcharOrCharMatcher = getVarcharOrChar.matcher(col);
                if (getVarcharOrCharMatcher.find()) {
                    type = getVarcharOrCharMatcher.group(1);
                    charSet = getVarcharOrCharMatcher.group(2);
                    if (QueryConversionUtility.containsCheck(charSet, "UNICODE")
                            || QueryConversionUtility.containsCheck(charSet, "GRAPHIC")) {
                        col = QueryConversionUtility.replace(col, "(?i)(?<!\\w)" + type + "(?!\\w)", "NVARCHAR2", true);
                    }
                } else if (QueryConversionUtility.containsCheck(isMigrateDefaultCharset, "UNICODE")
                        || QueryConversionUtility.containsCheck(isMigrateDefaultCharset, "GRAPHIC")) {
                    col = QueryConversionUtility.replace(col, "(?i)(?<!\\w)VARCHAR(?!\\w)", "NVARCHAR2", true);
                    col = QueryConversionUtility.replace(col, "(?i)(?<!\\w)CHAR(?!\\w)", "NVARCHAR2", true);
                }
                sb.append(col).append(",");
            }
            temp = sb.toString();
            if (temp.endsWith(",")) {
                temp = temp.substring(0, temp.length() - 1);
            }
            output = output.replace(cols, temp);
        }
        return output;
    }

    private static String viewWithLock(String inputQry) throws MigrationServiceException {
        String output = inputQry;
        Pattern patternLock = Pattern.compile("(?i)((?<!\\w)(?:LOCK|LOCKING)(?!\\w)"
                + ".*(?<!\\w)(?:ACCESS|READ|WRITE|EXCLUSIVE)(?!\\w)\\s*)");
        Matcher matcherLock = patternLock.matcher(output);
        String lockToAccess = null;
        if (matcherLock.find()) {
            if (!FeatureLoader.getBooleanProperty("tdMigrateLOCKOption")) {
                throw new MigrationServiceException("[DSC_ERR_003_011] "
                        + MessageLoader.getMessage("DSC_ERR_003_011"));
            }
            lockToAccess = matcherLock.group(1);
            output = output.replace(lockToAccess, "/*" + lockToAccess + "*/");
        }
        return output;
    }

    private static String doCsReplacement(String input) {
        // Removes "(CS)" markers, with optional #S#n#E# markers inside, outside quoted literals:
        // "col (CS)" becomes "col ".
        Map<String, String> singleDoubleQuoteMap = new LinkedHashMap<String, String>(10);
        String output = input;
        output = QueryConversionUtility.getSingleDoubleQuoteMap(output, singleDoubleQuoteMap);
        output = output.replaceAll("(?i)(\\(\\s*(?:#S#\\d+#E#\\s*)*CS\\s*(?:#S#\\d+#E#\\s*)*\\))", "");
        output = QueryConversionUtility.getRplFromMap(output, singleDoubleQuoteMap, "(##QUOTE##\\d+#)");
        return output;
    }

    /**
     * This method is used to do replacement after all other changes have been done.
     *
     * @param inputQry Input query.
     * @return Return changes done on query.
     */
    public static String doPostBulkChanges(String inputQry) {
         // "'4142'XC" in any case, with hex digits, becomes "E'\x4142'"; "'0101'xb" becomes "BYTEA
         // '\x0101'", this second pattern matching only lower-case xb and decimal digits.
         inputQry = inputQry.replaceAll("(?i)\\'([A-F0-9]+)\\'\\s*xc(?!\\w)", "E'\\\\x$1'");
         inputQry = inputQry.replaceAll("(?i)\\'(\\d+)\\'xb(?!\\w)", "BYTEA '\\\\x$1'");
         return inputQry;
    }

    private void createIdxConstraintsBO(String tableColumnsWOCmnt, IIndexConstraintsBO objIndexConstraintsBO,
            String columnsStringInp) {
        // A parenthesised column list has its outer parentheses removed and goes through the
        // constraint scan; text starting with AS is stored as a single column entry; anything else
        // leaves the BO untouched.
        String columnsString = columnsStringInp;
        String columnsStringWOCmnt = columnsString.replaceAll("(?i)#S#\\d+#E#", "").trim();
        if (columnsStringWOCmnt.trim().startsWith("(")) {
            columnsString = QueryConversionUtility.removeParenthesis(columnsString);
            doGetConstraints(columnsString, objIndexConstraintsBO);
        } else if (tableColumnsWOCmnt.matches("(?i)(?<!\\w)as(?!\\w).*")) {
            List<String> columnArrays = new ArrayList<String>(10);
            columnArrays.add(columnsString);
            objIndexConstraintsBO.setColumnArrays(columnArrays);
        }
    }
    
    /**
     * Cuts a column entry at the first "references ", found in lower case, keeping the text before
     * it plus any trailing markers: "dept_id INT REFERENCES dept(id)" becomes "dept_id INT ".
     * Works on a copy of the list and returns it.
     */
    private static List<String> doAddReferenceColInlst(List<String> columnArrs, String columnInp, int iIndex) {
        List<String> columnArrays = new ArrayList<String>(columnArrs);
        String column = columnInp;
        String lwrColumn = QueryConversionUtility.toLower(column);
        String cmntPlaceholderAtEnd = "";
        if (column.contains("#S#") && column.trim().endsWith("#E#")) {
            cmntPlaceholderAtEnd = QueryConversionUtility.doGetEndCmnts(column);
        }
        int endIndex = lwrColumn.indexOf("references ");
        column = column.substring(0, endIndex);
        columnArrays.set(iIndex, column + cmntPlaceholderAtEnd);
        return columnArrays;
    }
    private static int doAddUniqueColInLst(List<String> columnArrays, int uniqueCntInp, Map<String, String> indexMap,
            Map<String, String> colIndexMap, List<String> uniqueList, String column, String columnWOCmnt, int iIndex) {
        // Table-level "UNIQUE (a,b)": the entry becomes "#UNIQUE#n#" and indexMap keeps the whole
        // entry. Column-level "c INT UNIQUE": the last six characters, the word UNIQUE, are
        // swapped for the placeholder, giving "c INT #UNIQUE#1#", "c" joins the unique list and
        // indexMap maps the placeholder to "UNIQUE". Other entries leave the counter unchanged.
        int uniqueCnt = uniqueCntInp;
        if (columnWOCmnt.matches("(?i)(?<!\\w)UNIQUE(?!\\w).*")) {
            String columnNames = QueryConversionUtility.removeParenthesis(columnWOCmnt);
            uniqueList.add(columnNames);
            columnArrays.set(iIndex, "#" + "UNIQUE" + "#" + uniqueCnt + "#");
            indexMap.put("#" + "UNIQUE" + "#" + uniqueCnt + "#", column);
            colIndexMap.put(column, "#" + "UNIQUE" + "#" + uniqueCnt + "#");
            uniqueCnt++;
        } else if (columnWOCmnt.matches("(?i).*\\s+UNIQUE(?!\\w)")) {
            int endIndex = columnWOCmnt.indexOf(' ');
            String columnNames = columnWOCmnt.substring(0, endIndex);
            uniqueList.add(columnNames);
            int index = column.trim().length() - 6;
            String placeHolderColumn = column.trim().substring(0, index) +
                    "#" + "UNIQUE" + "#" + uniqueCnt + "#";
            columnArrays.set(iIndex, placeHolderColumn);
            indexMap.put("#" + "UNIQUE" + "#" + uniqueCnt + "#",
                    column.substring(index));
            colIndexMap.put(column, "#" + "UNIQUE" + "#" + uniqueCnt + "#");
            uniqueCnt++;
        }
        return uniqueCnt;
    }

    /**
     * This function is used to replace MDIFF function in query.
     * MDIFF in modified by using LAG function.
     *
     * @param ipQuery input query.
     * @throws MigrationServiceException exception when number format exception.
     * @return returns replaced query.
     */
    public static String doReplaceMDIFF(String ipQuery) throws MigrationServiceException {
        // Turns MDIFF(x, n, o) into x minus LAG over a window: "MDIFF(amt, 1, dt)" becomes "amt
        // -(LAG(amt,1,NULL)over(ORDER BY dt))", spacing following the split arguments. GROUP BY
        // handling matches doReplaceCSUM, and a non-numeric width's NumberFormatException is
        // logged and rethrown as DSC_ERR_003_012.
        String inputSql = ipQuery;
        String outputQuery = inputSql;
        StringBuffer outputStrBuff = null;
        String grpElements = null;
        String[] groupByArray = null;
        try {
            if (!QueryConversionUtility.containsCheck(inputSql, "cube")
                    && !QueryConversionUtility.containsCheck(inputSql, "rollup")
                    && !QueryConversionUtility.containsCheck(inputSql, "grouping")) {
                groupByArray = QueryConversionUtility.getGroupByElements(inputSql);
            }
            if (groupByArray != null && groupByArray.length > 2) {
                inputSql = groupByArray[0];
                grpElements = groupByArray[2];
            }
            outputQuery = inputSql;
            Pattern patternMdiff = Pattern.compile("(?i)MDIFF\\s*\\(");
            Matcher matcherMdiff = patternMdiff.matcher(inputSql);
            String mdiffFunction = null;
            String mdiffCols = null;
            ColumnSplitter splitter = null;
            List<String> mdiffColList = null;
            int mdiffStart = 0;
            while (matcherMdiff.find()) {
                outputStrBuff = new StringBuffer();
                mdiffStart = matcherMdiff.start();
                mdiffFunction = QueryConversionUtility.doGetReplaceString(inputSql.substring(mdiffStart));
                mdiffCols = QueryConversionUtility.removeParenthesis(mdiffFunction);
                splitter = new ColumnSplitter();
                mdiffColList = splitter.doGetAllColumns(mdiffCols);
                outputQuery = doReplaceMDIFFCol(outputQuery, outputStrBuff, grpElements, mdiffFunction, mdiffColList);
            }
            // The GROUP BY text is removed only after at least one MDIFF was converted.
            if (outputStrBuff != null && groupByArray != null && groupByArray.length > 1) {
                outputQuery = outputQuery.replace(groupByArray[1], "");
            }
            return outputQuery;
        } catch (NumberFormatException e) {
            LOGGER.error(ErrorLoggerUtility.getExceptionDetails(e)+" Error occurred in number format. "+e.getMessage());
            throw new MigrationServiceException("[DSC_ERR_003_012] " + MessageLoader.getMessage("DSC_ERR_003_012"));
        }
    }

    private static String doReplaceMDIFFCol(String outputQueryVal, StringBuffer outputStrBuff,
            String grpElements, String mdiffFunction, List<String> mdiffColList)
            throws MigrationServiceException {
        // The width is the second argument with markers removed and must parse as an integer from
        // 1 to 4095, else DSC_ERR_003_012; fewer than two arguments raise DSC_ERR_003_013 before
        // parsing. The output uses the argument as written, markers included, and every copy of
        // the call text is replaced.
        String outputQuery = outputQueryVal;
        if (mdiffColList.size() < 2) {
            throw new MigrationServiceException("[DSC_ERR_003_013] " + MessageLoader.getMessage("DSC_ERR_003_013"));
        }
        String col1 = mdiffColList.get(1).replaceAll("(?i)#S#\\d+#E#", "").trim();
        int intValue = (mdiffColList.size() >= 2) ? Integer.parseInt(col1) : -1;
        String firstElement = mdiffColList.get(0);
        if (mdiffColList.size() >= 2 && intValue > 0 && intValue < 4096) {
            outputStrBuff.append(firstElement).append(" ").append("-").append("(");
            outputStrBuff.append("LAG").append("(").append(firstElement);
            outputStrBuff.append(",").append(mdiffColList.get(1)).append(",");
            outputStrBuff.append(QueryConversionUtility.toUpper("null")).append(")");
            outputStrBuff.append("over");
            outputStrBuff.append("(");
            doReplaceMDIFFGroupBy(outputStrBuff, grpElements, mdiffColList);
            outputQuery = outputQuery.replace(mdiffFunction, outputStrBuff.toString());
        } else if (mdiffColList.size() < 2) {
            throw new MigrationServiceException("[DSC_ERR_003_013] " + MessageLoader.getMessage("DSC_ERR_003_013"));
        } else {
            throw new MigrationServiceException("[DSC_ERR_003_012] " + MessageLoader.getMessage("DSC_ERR_003_012"));
        }
        return outputQuery;
    }

    private static void doReplaceMDIFFGroupBy(StringBuffer outputStrBuff, String grpElements,
                                              List<String> mdiffColList) {
        // PARTITION BY comes from the GROUP BY elements; ORDER BY is added only with a third
        // argument, built from argument 2 onward. The two closing parentheses end over( and the
        // "-(" opened by the caller.
        if (grpElements != null) {
            outputStrBuff.append("PARTITION BY").append(" ");
            outputStrBuff.append(grpElements).append(" ");
        }

        if (mdiffColList.size() > 2) {
            outputStrBuff.append(QueryConversionUtility.toUpper("order by")).append(" ");
            outputStrBuff.append(QueryConversionUtility.getColumnsFromList(2, mdiffColList));
        }
        outputStrBuff.append(")");
        outputStrBuff.append(")");
    }
}
