/*
 * Applies a chain of regex-driven text rewrites to converted procedural SQL, run after the main
 * conversion step. doPostBLogicChanges is the main entry: when isGaus100 is false it first removes
 * NEW, rewrites RATIO_TO_REPORT, records &identifiers and wraps OPEN ... FOR WITH queries, then
 * normalises END labels, joins the text onto one line and finally runs doGetUDTChanges.
 * doGetUDTChanges splits a block into header, declare and begin parts, rewrites each part with
 * OracleUtility and the keyword replacer classes, and joins them again. Shared input comes from
 * OracleMigrationService maps (create-type and package-name maps) and from FeatureLoader
 * properties. Quoted text and comments are swapped for numbered markers before risky rewrites and
 * put back afterwards, so each mask call must be paired with its restore call.
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.InterruptCharSequence;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and precompiled static final patterns, so each call works on its own
 * local strings plus the maps it reads from OracleMigrationService.
 */
public class OraclePostProcessing {

    /**
     * Group 1 runs from WITH up to, but not including, the first ';' after an "open <cursor> for",
     * and allows a #s#N#e# marker before WITH and after AS; the '.' parts cannot cross a line
     * break because DOTALL is not set.
     */
    private static final Pattern OPEN_FOR_SELECT = Pattern.compile(
        "(?i)open\\s+.*?\\s+for(?:\\s#s#\\d+#e#)?\\s+(with\\s+.*?as\\s*(?:#s#\\d+#e#\\s*)?\\(\\s*select.*?);");
    /**
     * Group 1 is the word NEW written right after ':=', captured in the case it was written in,
     * for example "New" in ":= New t_obj();".
     */
    private static final Pattern REMOVE_NEW_PATTERN = Pattern.compile("(?i):=\\s*(new).*;");
    /**
     * Captures '&' with the word that follows it, for example "&p_id".
     */
    private static final Pattern PATTERN_IDENTIFIER = Pattern.compile("(&\\w+)");
    /**
     * Group 1 is the qualifier in front of the last name after FUNCTION or PROCEDURE, including
     * its trailing '.' or '#': "PROCEDURE pkg.run" gives "pkg.", "FUNCTION s.pkg#fn" gives
     * "s.pkg#", and an unqualified "PROCEDURE run" gives "".
     */
    private static final Pattern PKG_FINDER =
        Pattern.compile("(?i)(?<!\\w)(?:FUNCTION|PROCEDURE)(?!\\w)\\s+(\\w*\\.?\\w*(?:\\.|#)?)(?<!\\w)\\w+(?!\\w)");
    /**
     * Group 1 is a name with up to two '.' or '#' separators and group 2 is the ';', INTO or '='
     * that follows it; the lookbehind rejects positions that follow a word character, '=', '#' or
     * "return ".
     */
    private static final Pattern PARAMETER_LESS_PROC = Pattern.compile(
        "(?i)(?<!\\w|=|#|return\\s)\\s*(\\w*(?:\\.|#)?\\w*(?:\\.|#)?\\w+)(?!\\w)\\s*(;|into|=)");
    /**
     * Groups: 1 is SELECT or FETCH, 2 is the text between it and BULK COLLECT, 3 is INTO, 4 is the
     * target list up to FROM or ';'; "FETCH c1 BULK COLLECT INTO a, b;" gives "FETCH", " c1 ",
     * "INTO", "a, b".
     */
    private static final Pattern BULK_INTO = Pattern.compile(
        "(?i)(select|fetch)(.*?)bulk\\s+collect\\s+(into)\\s+(.*?)(?:from|;)");
    /**
     * Group 1 is the cursor name after FETCH.
     */
    private static final Pattern GET_CUR_WHEN_SEL_WITH_FETCH =
        Pattern.compile("(?i)fetch\\s+(\\w+)");
    /**
     * Group 1 is the FROM clause up to and including the next ';' after BULK COLLECT INTO.
     */
    private static final Pattern BEGIN_WHEN_SEL =
        Pattern.compile("(?i)bulk\\s+collect\\s+into.*?(from.*?;)");
    /**
     * Group 1 is the word before the first dot of a reference ending in %type, for example "syn"
     * in "syn.col%type".
     */
    private static final Pattern RPL_SYN_IN_TYPE = Pattern.compile("(?i)(\\w+)\\..*?%type");
    /**
     * Because .* is greedy, group 1 is the word after the last WHERE that follows a SELECT in the
     * matched span.
     */
    private static final Pattern GET_WHERE_SYN = Pattern.compile(
        "(?i)select.*where\\s+(\\w+)");
    /**
     * Group 1 is the text between the first FROM after SELECT and the last WHERE in the span, that
     * is, the table list.
     */
    private static final Pattern GET_FROM_COLS = Pattern.compile(
        "(?i)SELECT.*?from\\s+(.*)where");
    /**
     * Matches "RETURN pkg.fn(args).field;": group 2 is the qualified function name ("pkg.get_emp")
     * and group 1 the whole statement up to ';'.
     */
    private static final Pattern FUNC_RET =
        Pattern.compile("(?i)((?<!\\w)return(?!\\w)\\s+(\\w+\\.\\w+#?\\w*)\\s*\\(.*?\\)\\s*(?:\\.|#)\\w+\\s*;)");
    /**
     * Matches "return v;" with group 2 holding the single returned name.
     */
    private static final Pattern RET_BODY_PATTERN =
        Pattern.compile("((?<!\\w)return\\s+(\\w+)\\s*;)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is "extend" with empty brackets and any spaces after them, for example "extend()" in
     * "v.extend();".
     */
    private static final Pattern PATTERN_EXTEND = Pattern.compile("(?i)\\w+\\.(extend\\s*(\\(\\s*\\)\\s*))?;");
    /**
     * Group 1 is DUP_VAL_ON_INDEX after WHEN; EXCEPTION and a #S#N#E# marker may come before it.
     */
    private static final Pattern CHANGE_DUP_VAL_IDX =
        Pattern.compile("(?i)(?:exception)?\\s*(?:#S#\\d+#E#\\s*)?when\\s+(DUP_VAL_ON_INDEX)");

    /**
     * Handle RATIO_TO_REPORT.
     *
     * @param outputSQL QUERY STRING
     * @return String
     */
    public static String doPostBulkChanges(final String outputSQL) {
        String output = outputSQL;
        // containsCheck gates the only rewrite, so text without RATIO_TO_REPORT is returned as it
        // came in.
        if (QueryConversionUtility.containsCheck(output, "RATIO_TO_REPORT")) {
            output = OracleUtility.doChangeRatioToReport(output);
        }
        return output;
    }

    /**
     * Post changes in BLogic.
     *
     * @param input    QUERY STRING
     * @param fileName FILE NAME
     * @return String
     * @throws MigrationServiceException RUN TIME EXCEPTION
     */
    public static String doPostBLogicChanges(final String input, final String fileName) throws
        MigrationServiceException {
        String output = input;
        // One OracleUtility instance is passed to both the migrateForDBA and the
        // migrateForGaussDBA passes.
        OracleUtility util = new OracleUtility();
        // The DBA passes run before any quote masking here, so they see raw literals;
        // migrateForDBA masks single quotes itself around its dbms_lob changes.
        if (!QueryConversionUtility.isGaus100()) {
            output = migrateForDBA(fileName, output, util);
        }
        // Quoted literals are swapped for ##QUOTE##N# markers kept in this insertion-ordered map,
        // so the PIPELINED and END-label regexes below cannot change text inside strings.
        Map<String, String> quoteMap = new LinkedHashMap<>(10);
        output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);
        if (QueryConversionUtility.isGaus100()) {
            output = output.replaceAll("(?i)((?<!\\w)function(?!\\w).*?(?<!\\w)return(?!\\w).*?)"
                + "(?<!\\w)(PIPELINED)(?!\\w)(.*?(?<!\\w)begin(?!\\w))", "$1 /* $2 */ $3");
        }
        // The delimiter is inserted into the END-label regex; note that "." there is unescaped and
        // so matches any character.
        String delimiter = getDelimiter();
        // Reduces to: isGaus100 is false, or the supportPkgSplitDBT property is true.
        if (!QueryConversionUtility.isGaus100()
            || (QueryConversionUtility.isGaus100()
            && FeatureLoaderExtended.getBooleanProperty("supportPkgSplitDBT"))) {
            // Turns labelled ends such as "END pkg.proc;" or "END proc;" into "END;" while keeping
            // END IF, END LOOP and END CASE; the lookahead tests only a prefix, so a label that
            // starts with if, loop or case is also kept. A label may also contain a ##QUOTE##
            // marker.
            output = output.replaceAll("(?i)(?<!\\w)end\\s+(?!if|loop|case)(\\w+|\\w*\\.?\\w*"
                + delimiter + "?\\w*|\\w*.?##QUOTE##\\d+#)\\s*;", "END;");
        }
        // Quotes must be restored before the line join so literal text is put back exactly as
        // masked.
        output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");
        // Each run of line-separator characters becomes one space, giving a single line that later
        // regexes without DOTALL can scan end to end.
        output = output.replaceAll("[" + System.lineSeparator() + "]+", " ");
        if (!QueryConversionUtility.isGaus100()) {
            // UDT, TRUNCATE and PROMPT rewrites run last, on the joined single-line text.
            output = migrateForGaussDBA(output, util);
        }
        return output;
    }

    /**
     * Apply UDT changes, schema in TRUNCATE and PROMPT replacement.
     *
     * @param input QUERY STRING
     * @param util  object
     * @return QUERY STRING
     */
    private static String migrateForGaussDBA(String input, OracleUtility util) {
        String output = input;
        // matches() must cover the whole string, hence the leading and trailing .*; text with no
        // standalone BEGIN word skips UDT rewriting.
        if (output.matches("(?i).*(?<!\\w)begin(?!\\w).*")) {
            output = doGetUDTChanges(output, false);
        }
        if (output.matches("(?i).*(?<!\\w)TRUNCATE(?!\\w).*")) {
            // Group 2 is the first part of a two-part name or the middle part of a three-part one:
            // "procedure pkg.run " gives "pkg" and "procedure s.pkg#run " gives "pkg"; a
            // whitespace character must follow the name.
            String schemaName = QueryConversionUtility.finderGroup(output,
                "(?i)(?<!\\w)(?:procedure|function)\\s+(?:\\w+\\.)?((\\w+)[\\.#]\\w+)\\s+", 2);
            if (schemaName != null) {
                output = util.doRplSchemaInTruncTab(output, schemaName);
            }
        }
        // PROMPT-to-echo replacement runs whether or not the earlier branches applied.
        output = OracleQueryKeywordReplacer.doReplacePromptKeywordToEcho(output);
        return output;
    }

    /**
     * get delimeter.
     *
     * @return delimeter
     */
    private static String getDelimiter() {
        // For non-isGaus100 targets the pkgSchemaNaming property selects "." over "#"; isGaus100
        // always gets "#", so the initial empty string is always overwritten.
        String delimiter = "";
        if (!QueryConversionUtility.isGaus100()) {
            delimiter = FeatureLoader.getBooleanProperty("pkgSchemaNaming") ? "."
                : "#";
        } else {
            delimiter = "#";
        }
        return delimiter;
    }

    /**
     * REMOVE NEW KEYWORD AND COMPUTE RATIO_TO_REPORT.
     *
     * @param fileName file name
     * @param output   input QUERY STRING
     * @param util     object
     * @return string
     */
    private static String migrateForDBA(final String fileName, String output, final OracleUtility util) {
        String output1 = output;
        // contains("NEW") is case-sensitive, so only text holding upper-case NEW reaches the
        // removal, even though REMOVE_NEW_PATTERN itself ignores case.
        if (output1.contains("NEW")) {
            output1 = doRemoveNewKeyword(output1);
        }
        if (QueryConversionUtility.containsCheck(output1, "RATIO_TO_REPORT")) {
            output1 = OracleUtility.doChangeRatioToReport(output1);
        }
        // Only records &identifiers in the user-attention map; the text is not changed by this
        // step.
        if (output1.contains("&")) {
            doPutCompileTypeVarInFile(fileName, output1);
        }
        // Single-quoted literals are masked so the dbms_lob rewrites cannot alter string content;
        // the map is restored and cleared right after.
        Map<String, String> map = new HashMap<>(10);
        output1 = QueryConversionUtility.getSingleQuoteMap(output1, map);
        // The three OracleUtility dbms_lob passes run in this order, the last one tagged "blogic".
        if (QueryConversionUtility.containsCheck(output1, "dbms_lob")) {
            output1 = util.stringFunctions(output1);
            output1 = util.tempFunctionCursor(output1);
            output1 = util.appendFunction(output1, "blogic");
        }
        output1 = QueryConversionUtility.getRplFromMap(output1, map, "(##QUOTE##\\d+#)");
        map.clear();
        // Wrapping runs after quotes are back, so the WITH text copied into the wrapper is the
        // original.
        output1 = doAddSelectOpenWith(output1);
        // Drops empty brackets after COUNT, for example "v.COUNT ( )" becomes "v.COUNT", ignoring
        // case.
        output1 = QueryConversionUtility.replaceAll(output1, "(?i)\\.COUNT\\s*(\\(\\s*\\))", ".COUNT");
        return output1;
    }

    /**
     * Add Select to Open With Query.
     *
     * @param output Query STRING
     * @return String
     */
    private static String doAddSelectOpenWith(final String output) {
        // Copies the text in slices: tempIndex marks the end of the last copied WITH query, and
        // each match's group 1 is wrapped, so "OPEN c FOR WITH t AS (SELECT 1 FROM d);" becomes
        // "OPEN c FOR SELECT * FROM ( WITH t AS (SELECT 1 FROM d) );".
        Matcher matcher = OPEN_FOR_SELECT.matcher(output);
        int tempIndex = 0;
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            int startIndex = matcher.start(1);
            int endIndex = matcher.end(1);

            sb.append(output.substring(tempIndex, startIndex));
            String openWithStr = matcher.group(1);
            sb.append("SELECT * FROM ( ").append(openWithStr).append(" ").append(")");
            tempIndex = endIndex;
        }
        // Text after the last match, or the whole input when nothing matched, is copied unchanged.
        sb.append(output.substring(tempIndex));
        return sb.toString();
    }

    /**
     * <p>For Oracle the new keyword is not allowed in Gauss , the user derived pattern ":=NEW identifier ();"
     * has to be converted back to ":= identifier ()";</p>
     * <br/>
     * e.g : Input - ":= NEW Identifier();"<br/>
     * Output - ":= Identifier();"<br/>
     *
     * @param inputQry Query String
     * @return Query String
     */
    private static String doRemoveNewKeyword(String inputQry) {
        String inputQuery = inputQry;
        // Only the first ":= NEW" match is looked for; its captured spelling is then removed with
        // String.replace, which acts on every occurrence of that exact text in the query.
        Matcher removeNewMatcher = REMOVE_NEW_PATTERN.matcher(inputQuery);
        if (removeNewMatcher.find()) {
            inputQuery = inputQuery.replace(removeNewMatcher.group(1), "");
        }
        return inputQuery;

    }

    /**
     * Put files into compile type var map.
     *
     * @param fileName file name
     * @param output   QUERY STRING
     */
    private static void doPutCompileTypeVarInFile(final String fileName, String output) {
        // Each &identifier found is sent with the file name to
        // OracleMigrationService.addUserAttentionMap, once per occurrence, repeats included.
        Matcher matcherIdentifier = PATTERN_IDENTIFIER.matcher(output);
        while (matcherIdentifier.find()) {
            OracleMigrationService.addUserAttentionMap(matcherIdentifier.group(1), fileName);
        }
    }

    /**
     * Migrate user defined types in the header, declare and begin parts of a block.
     *
     * @param outputQry  QUERY STRING
     * @param isPkgSplit whether the package is split
     * @return QUERY STRING
     */
    public static String doGetUDTChanges(String outputQry,
        final boolean isPkgSplit) {
        // Handling File Content
        String output = outputQry;

        // Shared map from OracleMigrationService; this class reads keys built with suffixes such
        // as _VARRAYVAR, FUNC and _MIG_PROC, and upper-cased type names.
        Map<String, String> createTypesDDL = OracleMigrationService.getCreateTypeMap();
        // Group 1 is the header up to DECLARE, or else up to the first AS/IS; group 2 is the
        // declarations; group 3 runs from the first BEGIN to the end. "PROCEDURE p IS v NUMBER;
        // BEGIN NULL; END;" gives "PROCEDURE p IS", " v NUMBER; " and "BEGIN NULL; END;". The
        // DECLARE alternative is tried first, so it wins whenever DECLARE appears before a BEGIN.
        Pattern patternType = Pattern.compile("(?i)(.*?(?<!\\w)declare|.*?(?<!\\w)(?:as|is)(?!\\w))(?!\\w)(.*?)"
            + "((?<!\\w)begin(?!\\w).*)");
        Matcher matcherType = patternType.matcher(output);
        // declareTypes keeps declaration order and, like recordTypes, is filled by
        // doCommentDeclareTypes; recordTypes is looked up later by upper-cased record type name.
        Map<String, String> declareTypes = new LinkedHashMap<>(10);
        Map<String, String> recordTypes = new HashMap<>(10);
        // declare stays null on the no-match branch, which makes computeOutput join header and
        // begin instead.
        String header = null, declare = null, begin = null;
        int beginIndex = 0;
        OracleUtility util = new OracleUtility();
        if (matcherType.find()) {
            header = getHeader(isPkgSplit, matcherType, util);
            declare = getDeclareValue(matcherType, header);
            // Declarations are kept unmigrated so doReplaceRecordinFetchCursor can still find each
            // record variable's original type.
            String declareBeforeMig = declare;
            // Filled by util.doMigrateDeclareStmt and placed right after BEGIN by getBegin.
            StringBuffer varrayDecVars = new StringBuffer();
            declare = longToText(isPkgSplit, declare, util, varrayDecVars);
            declare = doMigrateDeclareStmt(createTypesDDL, declareTypes, recordTypes, header, declare);
            if (matcherType.group(3) != null) {
                begin = getBegin(output, matcherType, varrayDecVars);
                // returnRecordCol hands back declare and begin joined by "~~"; declare is taken as
                // everything before the first "~~" and handleDupOnIdx takes the rest.
                String inputQry = returnRecordCol(declare, begin);
                int indexDblNegate = inputQry.indexOf("~~");
                declare = inputQry.substring(0, indexDblNegate);
                begin = handleDupOnIdx(begin, inputQry, indexDblNegate);
                StringBuilder updBegin = new StringBuilder();
                // Splitting on ';' lets each statement be checked for BULK COLLECT on its own;
                // getBeginQry puts the ';' back.
                String[] semiColonSplitArrays = QueryConversionUtility.doGetArrSplit(begin, ";");
                // updBegin collects the rewritten body while the returned declare gains mig_rec
                // and MIG_REF_CUR declarations.
                declare = getUpdBeginDeclareValue(createTypesDDL, declare, updBegin, semiColonSplitArrays);
                begin = updBegin.toString();
            }
            // Record-type cursor rewrites run only for unsplit packages and use the unmigrated
            // declarations.
            if (!isPkgSplit) {
                declare = doCommentRecordTypeReturnInCursor(declare, recordTypes);
                begin = handleReturnInCursor(recordTypes, begin, declareBeforeMig);
            }
        } else {
            // No declare section matched: the header is the text before the first standalone
            // BEGIN, and the body is taken from there only when the package is not split.
            beginIndex = QueryConversionUtility.getStartIndex(output,
                "(?i)(?<!\\w)begin(?!\\w)", 0);
            header = getHeaderVal(output, isPkgSplit, beginIndex, util);
            begin = getBeginSubValue(output, isPkgSplit, begin, beginIndex);
        }
        // Reassembly also runs on the no-match path; a null begin there leaves the text as it was
        // before the synonym passes.
        output = getFinalOutputValue(output, isPkgSplit, createTypesDDL, declareTypes, recordTypes, header, declare,
            begin);
        return output;
    }

    /**
     * Handle Dup on index.
     *
     * @param beginQry
     * @param inputQry
     * @param indexDblNegate
     * @return
     */
    private static String handleDupOnIdx(String beginQry, String inputQry, int indexDblNegate) {
        String begin = beginQry;
        // Skips the two "~~" characters: for "v NUMBER;~~BEGIN x; END;" the separator is at 9, so
        // begin becomes "BEGIN x; END;".
        if (indexDblNegate + 2 <= inputQry.length()) {
            begin = inputQry.substring(indexDblNegate + 2);
        }
        // The body then gets exception, SYS and package-name rewrites via getBeginClause.
        begin = getBeginClause(begin);
        return begin;
    }

    /**
     * Get BEGIN VALUES
     *
     * @param output
     * @param matcherType
     * @param varrayDecVars
     * @return
     */
    private static String getBegin(final String output, final Matcher matcherType, final StringBuffer varrayDecVars) {
        // The first "begin", in any case, becomes "BEGIN " followed by the collected varray
        // statements, so they run first in the body; replaceFirst treats '$' and '\' in that text
        // as replacement syntax.
        String begin = matcherType.group(3).replaceFirst("(?i)begin", "BEGIN " + varrayDecVars.toString());
        // The package prefix from the routine header is used to qualify unqualified calls in
        // doAddBracktsToProc.
        String pckgName = getPackageName(output);
        begin = doAddBracktsToProc(begin, pckgName);
        return begin;
    }

    /**
     * CHANGE TYPE FROM LONG TO TEXT
     *
     * @param isPkgSplit
     * @param dec
     * @param util
     * @param varrayDecVars
     * @return
     */
    private static String longToText(boolean isPkgSplit, String dec, OracleUtility util, StringBuffer varrayDecVars) {
        String declare = dec;
        // Declaration migration by OracleUtility runs only for unsplit packages; varrayDecVars
        // stays empty otherwise.
        if (!isPkgSplit) {
            declare = util.doMigrateDeclareStmt(declare, varrayDecVars);
        }
        return declare;
    }

    /**
     * Handle exceptions, SYS and package names in the begin part, leaving quoted text unchanged.
     *
     * @param beginQry QUERY STRING
     * @return QUERY STRING
     */
    public static String getBeginClause(String beginQry) {
        String begin = beginQry;
        // Order matters: exceptions and SYS are handled first, then single-quoted literals are
        // masked with ~#~~#~~N# markers so package renaming cannot touch string content, and are
        // restored afterwards.
        begin = supportDupValOnIndex(begin);
        begin = OracleQueryKeywordReplacer.removeSys(begin);
        Map<String, String> quoteList = new HashMap<>(5);
        begin = QueryConversionUtility.getSingleOrDoubleQuoteMap(begin, quoteList, "'", "\\'.*?\\'", "~#~~#~~");
        begin = doReplaceDotWithHash(begin);
        begin = QueryConversionUtility.getRplFromMap(begin, quoteList, "(~#~~#~~\\d+#)");
        return begin;
    }

    private static String doReplaceDotWithHash(String input) {
        String output = input;
        // Runs only when pkgSchemaNaming is false; each package-map key, escaped by
        // santizePattern, is replaced as an exact string by its trimmed value.
        if (!FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {
            String pkg = null, pkgReplacement = null;
            Map<String, String> packageMap = OracleMigrationService.getPackageNameMap();
            for (Map.Entry<String, String> pckgNameMap : packageMap.entrySet()) {
                pkg = pckgNameMap.getKey();
                pkgReplacement = pckgNameMap.getValue().trim();
                // Entries whose value is a TYPE ... TABLE/VARRAY/RECORD or a SUBTYPE declaration,
                // or contains '-', are skipped; the others are applied in the map's iteration
                // order.
                if (!pkgReplacement.matches("(?i)(type\\s+(\\w+)\\s+(?:is|as)\\s+(table|varray|RECORD)(?!\\w).*?;)"
                    + "|(?i)(subtype\\s+(\\w+)\\s+(?:is|as)\\s+(.*?)(;|$))") && !pkgReplacement.
                    contains("-")) {
                    output = QueryConversionUtility.doReplaceExactStr(QueryConversionUtility.santizePattern(pkg),
                        pkgReplacement, output);
                }
            }
        }
        return output;
    }

    /**
     * Get Package Name.
     *
     * @param output
     * @return
     */
    public static String getPackageName(String output) {
        String input = output;
        Matcher pkgMatcher = PKG_FINDER.matcher(input);
        String pkgName = null;
        // Returns group 1 of the first PKG_FINDER match or null: "PROCEDURE pkg.run" gives "pkg.",
        // an unqualified name gives "".
        pkgName = getCursor(pkgName, pkgMatcher);
        return pkgName;
    }

    /**
     * Add empty brackets to calls of known procedures that have no parameters.
     *
     * @param begin
     * @param pkgName
     * @return begin
     */
    private static String doAddBracktsToProc(String begin, String pkgName) {
        String packageNm = pkgName;
        String beginQry = begin;
        Matcher procMatch = PARAMETER_LESS_PROC.matcher(beginQry);
        int startIndex = 0;
        StringBuffer sb = new StringBuffer();
        // '#' becomes '.' so a prefix like "pkg#" forms "pkg.run", the dotted form isValidProc
        // compares against.
        if (packageNm != null) {
            packageNm = packageNm.replace("#", ".");
        }
        // matches = 1. proc/func name, 2. into or ; or =
        while (procMatch.find()) {
            String rplmnt;
            boolean isValidProc = false;
            String proc = procMatch.group(1);
            if (proc != null) {
                String procWithPackage = "";
                // A bare name is prefixed with the package: "pkg." plus "run" gives "pkg.run";
                // with an empty prefix the name stays as is.
                if (proc.trim().matches("\\w+") && packageNm != null) {
                    procWithPackage = (packageNm + proc);
                } else {
                    procWithPackage = proc;
                }
                // Only create-type keys ending in _MIG_PROC are candidates; the first one that
                // fits rewrites this match and the break stops the scan.
                Map<String, String> getProcOrFunc = OracleMigrationService.getCreateTypeMap();
                for (Map.Entry<String, String> entry : getProcOrFunc.entrySet()) {
                    String procOrFun = entry.getKey();
                    if (procOrFun.endsWith("_MIG_PROC")) {
                        isValidProc = isValidProc(isValidProc, procWithPackage, procOrFun);
                        if (isValidProc) {
                            rplmnt = proc;
                            // With pkgSchemaNaming, a name holding more than one dot loses its
                            // first part: "s.pkg.run" becomes "pkg.run".
                            if (FeatureLoader.getBooleanProperty("pkgSchemaNaming")) {
                                int count = QueryConversionUtility.countOccurrencesOfSubstring(rplmnt, ".");
                                if (count > 1) {
                                    rplmnt = rplmnt.substring(rplmnt.indexOf(".") + 1);
                                }
                            }
                            // The match starts at the leading whitespace and the trim drops it, so
                            // "  run ;" becomes "run();"; group 2 keeps the ';', INTO or '=' that
                            // ended the call.
                            rplmnt = rplmnt.trim() + "(" + ")" + procMatch.group(2);
                            int beginIndex = procMatch.start();
                            sb.append(beginQry.substring(startIndex, beginIndex));
                            sb.append(rplmnt);
                            startIndex = procMatch.end();
                            break;
                        }
                    }
                }
            }
        }
        // startIndex only moves past rewritten calls, so unmatched names stay inside the copied
        // text.
        sb.append(beginQry.substring(startIndex));
        return sb.toString();
    }

    /**
     * Check for is procedure or not.
     *
     * @param isValProcedure
     * @param procWithPkg
     * @param procOrFunQry
     * @return
     */
    private static boolean isValidProc(boolean isValProcedure, String procWithPkg,
        String procOrFunQry) {
        // Once the incoming flag is true it stays true. Otherwise the key without "_MIG_PROC" must
        // equal the call name ('#' turned into '.'), or end with it as a whole word; the name goes
        // into the regex unescaped, so "S.PKG.RUN" matches the call "pkg.run" through the
        // case-insensitive second test.
        boolean isValidProc = isValProcedure;
        String procOrFun = procOrFunQry;
        String procWithPackage = procWithPkg;
        procOrFun = procOrFun.replace("_MIG_PROC", "");
        procWithPackage = procWithPackage.replace("#", ".");
        if (QueryConversionUtility.equalCheck(procOrFun, procWithPackage.trim())) {
            isValidProc = true;
        } else if (procOrFun.matches(".*(?i)\\.?(?<!\\w)" + procWithPackage.trim() + "(?!\\w)")) {
            isValidProc = true;
        }
        return isValidProc;
    }

    /**
     * Rewrites each SELECT or FETCH ... BULK COLLECT INTO statement into an explicit loop that
     * fills mig_rec_N variables and declares them. countDec numbers declarations across all
     * statements, while countInto, varCount and c3 are reset to the last statement's target count;
     * with two statements of 2 and 1 targets, the first uses mig_rec_0 and mig_rec_1, and the
     * second declares and uses mig_rec_2.
     */
    private static String getUpdBeginDeclareValue(Map<String, String> createTypesDDL, String declareQry,
        StringBuilder updBegin, String[] semiColonSplitArrays) {
        int c3 = 0;
        int varCount = 0;
        int countDec = 0;
        int countInto = 0;
        String declare = declareQry;
        for (String beginQry : semiColonSplitArrays) {
            beginQry = getBeginQry(beginQry);
            // A statement is rewritten only when it holds " FETCH" or SELECT together with BULK.
            if ((QueryConversionUtility.containsCheck(beginQry, " FETCH") || QueryConversionUtility.containsCheck(beginQry, "SELECT"))
                && QueryConversionUtility.containsCheck(beginQry, "BULK")) {
                Matcher bulkIntoMatch = BULK_INTO.matcher(beginQry);
                StringBuffer sb = new StringBuffer();
                // Adds the MIG_REF_CUR declaration before the first mig_rec declaration of a
                // SELECT statement.
                declare = getDeclare(countDec, declare, beginQry);
                if (bulkIntoMatch.find()) {
                    // Text in front of SELECT or FETCH is kept; everything from there on is
                    // regenerated.
                    sb.append(beginQry.substring(0, bulkIntoMatch.start()));
                    String fetch = bulkIntoMatch.group(1);
                    String cur = bulkIntoMatch.group(2);
                    // A SELECT whose pre-BULK text contains " FETCH" is handled as a fetch, with
                    // the cursor name taken after FETCH.
                    if (QueryConversionUtility.containsCheck(cur, " FETCH")) {
                        Matcher matchSelWithFetch = GET_CUR_WHEN_SEL_WITH_FETCH.matcher(cur);
                        fetch = " FETCH";
                        cur = getCursor(cur, matchSelWithFetch);
                    }
                    String into = bulkIntoMatch.group(3);
                    String var = bulkIntoMatch.group(4);
                    // Each target gets a mig_rec declaration only if "<target>_VARRAYVAR" is in
                    // the create-type map.
                    String[] commaSplitColumns = QueryConversionUtility.doGetArrSplit(var, ",");
                    for (String col : commaSplitColumns) {
                        String value = getVal(createTypesDDL, col);
                        declare = getDeclareWhenFetchOrSel(declare, countDec, value, beginQry);
                        countDec++;
                    }
                    getBegin(beginQry, sb, fetch, cur, into, commaSplitColumns, countInto, varCount, c3);
                    countInto = commaSplitColumns.length;
                    varCount = commaSplitColumns.length;
                    c3 = commaSplitColumns.length;
                }
                // When BULK_INTO finds nothing, sb is still empty and the statement contributes no
                // text.
                beginQry = sb.toString();
            }
            // Every statement, rewritten or not, is appended in order to updBegin.
            modifyUpdBegin(updBegin, beginQry);
        }
        return declare;
    }

    /**
     * Get Value.
     *
     * @param createTypesDDL
     * @param col
     * @return
     */
    private static String getVal(Map<String, String> createTypesDDL, String col) {
        // The key keeps the target's case: " arr " looks up "arr_VARRAYVAR", and null means no
        // declaration is added.
        String varCheck = col.trim() + "_VARRAYVAR";
        return createTypesDDL.get(varCheck);
    }

    /**
     * Finder for group.
     *
     * @param cursor
     * @param matchSelWithFetch
     * @return
     */
    private static String getCursor(String cursor, final Matcher matchSelWithFetch) {
        // Returns group 1 of the matcher's next find, or the given default when there is none;
        // used for both package prefixes and fetch cursors.
        String cur = cursor;
        if (matchSelWithFetch.find()) {
            cur = matchSelWithFetch.group(1);
        }
        return cur;
    }

    /**
     * Get Begin query.
     *
     * @param begin
     * @return
     */
    private static String getBeginQry(String begin) {
        String beginQry = begin;
        // Restores the ';' removed by the split: "x := 1" becomes "x := 1;", while fragments
        // ending in '/' or equal to a single space stay as they are.
        if (!beginQry.contains(";") && !beginQry.trim().endsWith("/") && !beginQry.matches(" ")) {
            beginQry = beginQry + ";";
        }
        return beginQry;
    }

    /**
     * Get Declare in query.
     *
     * @param countDec
     * @param decQry
     * @param beginQry
     * @return
     */
    private static String getDeclare(int countDec, String decQry, String beginQry) {
        // Adds "MIG_REF_CUR SYS_REFCURSOR;" only for a SELECT without " FETCH" and only while
        // countDec is 0.
        String declare = decQry;
        if ((QueryConversionUtility.containsCheck(beginQry, "select") && !QueryConversionUtility.containsCheck(beginQry
             , " FETCH")) && countDec == 0) {
            declare += "MIG_REF_CUR" + " " + "SYS_REFCURSOR" + ";";
        }
        return declare;
    }

    /**
     * Get Declare when fetch or select.
     *
     * @param declareQry
     * @param count
     * @param value
     * @param begin
     * @return
     */
    private static String getDeclareWhenFetchOrSel(String declareQry, final int count, final String value,
        final String begin) {
        // With count 0 and value "NUMBER" this appends "mig_rec_0 NUMBER; mig_rec_idx_0 INTEGER :=
        // 0;"; a null value adds nothing.
        String declare = declareQry;
        if (value != null) {
            declare += "mig_rec"
                + "_" + count + " " + value + ";" + " " + "mig_rec_idx"
                + "_" + count + " " + "INTEGER" + " := " + 0 + ";";
        }
        return declare;
    }

    /**
     * Get begin when fetch or select or bulk collect.
     *
     * @param begin
     * @param sb
     * @param fetch
     * @param cur
     * @param into
     * @param commaSplitColumns
     * @param cntInto
     * @param count1
     * @param count3
     */
    private static void getBegin(final String begin, final StringBuffer sb, final String fetch, final String cur,
        final String into, final String[] commaSplitColumns, final int cntInto, final int count1, final int count3) {
        // For a plain SELECT it emits "OPEN MIG_REF_CUR FOR SELECT <cols> FROM ...;", index setup,
        // and a loop fetching MIG_REF_CUR into the mig_rec list; for a fetch it loops over the
        // named cursor. Both end via getQryTillEnd. "SELECT a BULK COLLECT INTO arr FROM t;"
        // yields about: OPEN MIG_REF_CUR FOR SELECT a FROM t; mig_rec_idx_0 := arr.COUNT; LOOP
        // FETCH MIG_REF_CUR INTO mig_rec_0; EXIT WHEN MIG_REF_CUR%NOTFOUND; mig_rec_idx_0 :=
        // mig_rec_idx_0+1; arr(mig_rec_idx_0) := mig_rec_0; end LOOP; CLOSE MIG_REF_CUR;
        int countInto = cntInto;
        int c1 = count1;
        int c3 = count3;
        if (QueryConversionUtility.containsCheck(begin, "SELECT") && !QueryConversionUtility.containsCheck(begin
            , " FETCH")) {
            Matcher matchBeginWhenSel = BEGIN_WHEN_SEL.matcher(begin);
            String fromClass = null;
            // If BEGIN_WHEN_SEL finds no FROM clause, no OPEN or LOOP header is written, yet
            // getQryTillEnd still appends the loop tail.
            if (matchBeginWhenSel.find()) {
                fromClass = matchBeginWhenSel.group(1);
                sb.append("OPEN").append(" ").append("MIG_REF_CUR").append(" ")
                    .append("FOR").append(" ").append("SELECT").append(" ").append(cur).append(" ")
                    .append(fromClass);
                int c2 = 0;
                getTillMigRefCur(sb, into, commaSplitColumns, c1);
                getTillNotFound(sb, commaSplitColumns, countInto, c2);
            }
        } else {    // fetch
            // Each index variable starts at the target's current COUNT so new rows are appended
            // after existing ones.
            int c2 = 0;
            for (String col : commaSplitColumns) {
                sb.append(" ").append("mig_rec_idx").append("_").
                    append(c1).append(" := ").append(col).append(".").append("COUNT")
                    .append(" ").append(";");
                c1++;
            }
            sb.append("LOOP").append(" ").append(fetch).append(" ").append(cur).append(" ").append(into).append(" ");
            for (; c2 < commaSplitColumns.length; c2++) {
                countInto = getCountInto(sb, countInto, c2);
            }
            sb.append(";");
            sb.append("EXIT WHEN").append(" ").append(cur).append("%NOTFOUND").append(";");
        }
        getQryTillEnd(begin, sb, commaSplitColumns, c3);
    }

    /**
     * Get Query till end.
     *
     * @param begin
     * @param sb
     * @param commaSplitColumns
     * @param count3
     */
    private static void getQryTillEnd(final String begin, final StringBuffer sb, final String[] commaSplitColumns,
        final int count3) {
        // Per target, the index is advanced and the fetched record stored at it, numbered from
        // count3; CLOSE MIG_REF_CUR is added only when the statement has no " FETCH", matching the
        // cursor opened in the SELECT branch.
        int c3 = count3;
        for (String col : commaSplitColumns) {
            sb.append("mig_rec_idx").append("_").
                append(c3).append(" ").append(" := ").append(" ").
                append("mig_rec_idx").append("_").append(c3).append("+").append(1).
                append(";");
            sb.append(col).append("(").append("mig_rec_idx").append("_").
                append(c3).append(")").append(" ").append(" := ").append(" ").
                append("mig_rec").append("_").append(c3).append(";");
            c3++;
        }
        sb.append("end").append(" ").append("LOOP").append(";");
        if (!QueryConversionUtility.containsCheck(begin, " FETCH")) {
            sb.append("CLOSE").append(" ").append("MIG_REF_CUR").append(";");
        }
    }

    /**
     * Get Count into.
     *
     * @param sb
     * @param intoCount
     * @param c2
     * @return
     */
    private static int getCountInto(final StringBuffer sb, final int intoCount, final int c2) {
        // Writes the comma-separated INTO list: with intoCount 2, c2 0 writes "mig_rec_2" and c2 1
        // writes ",mig_rec_3"; the next number is returned.
        int countInto = intoCount;
        if (c2 == 0) {
            sb.append("mig_rec").append("_").append(countInto);
            countInto++;
        } else {
            sb.append(",").append("mig_rec").append("_").append(countInto);
            countInto++;
        }
        return countInto;
    }

    /**
     * Get when not found function.
     *
     * @param sb
     * @param commaSplitColumns
     * @param intoCount
     * @param c2
     */
    private static void getTillNotFound(final StringBuffer sb, final String[] commaSplitColumns, final int intoCount,
        int c2) {
        // Finishes the FETCH ... INTO list and adds the exit on MIG_REF_CUR%NOTFOUND.
        int countInto = intoCount;
        for (; c2 < commaSplitColumns.length; c2++) {
            countInto = getCountInto(sb, countInto, c2);
        }
        sb.append(";");
        sb.append("EXIT WHEN").append(" ").append("MIG_REF_CUR").append("%NOTFOUND").append(";");
    }

    /**
     * Get When Fetch Mig_Ref_Cur.
     *
     * @param sb
     * @param into
     * @param commaSplitColumns
     * @param count1
     */
    private static void getTillMigRefCur(final StringBuffer sb, final String into, final String[] commaSplitColumns,
        final int count1) {
        // Targets are trimmed here before forming "mig_rec_idx_N := target.COUNT ;", then LOOP and
        // FETCH MIG_REF_CUR INTO are written.
        int c1 = count1;
        for (String col : commaSplitColumns) {
            col = col.trim();
            sb.append(" ").append("mig_rec_idx").append("_").
                append(c1).append(" := ").append(col).append(".").append("COUNT")
                .append(" ").append(";");
            c1++;
        }
        sb.append("LOOP").append(" ");
        sb.append(" FETCH").append(" ").append("MIG_REF_CUR").append(" ").append(into);
        sb.append(" ");
    }

    /**
     * @param updBegin
     * @param beginQry
     */
    private static void modifyUpdBegin(StringBuilder updBegin, final String beginQry) {
        // The check covers the whole buffer after appending, so "BEGIN " is put in front only
        // until some BEGIN is present.
        updBegin.append(beginQry);
        if (!QueryConversionUtility.containsCheck(updBegin.toString(), "BEGIN")) {
            updBegin.insert(0, "BEGIN ");
        }
    }

    /**
     * Handle RETURN in CURSOR
     *
     * @param recordTypes
     * @param beginQry
     * @param declareBeforeMig
     * @return
     */
    private static String handleReturnInCursor(Map<String, String> recordTypes, final String beginQry,
        final String declareBeforeMig) {
        String begin = beginQry;
        // Runs only when plsqlCollection equals "localtable" and a body exists.
        if (QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("plsqlCollection"),
        		"localtable") && begin != null) {
            begin = doReplaceRecordinFetchCursor(begin, declareBeforeMig, recordTypes);
        }
        return begin;
    }

    /**
     * GET BEGIN SUB VALUE
     *
     * @param output
     * @param isPkgSplit
     * @param beginQry
     * @param beginIndex
     * @return
     */
    private static String getBeginSubValue(String output, boolean isPkgSplit, String beginQry, int beginIndex) {
        String begin = beginQry;
        // For split packages begin keeps the value passed in, which is null from doGetUDTChanges.
        if (!isPkgSplit) {
            begin = output.substring(beginIndex);
        }
        return begin;
    }

    /**
     * get header value
     *
     * @param output
     * @param isPkgSplit
     * @param beginIndex
     * @param util
     * @return
     */
    private static String getHeaderVal(String output, boolean isPkgSplit, int beginIndex, OracleUtility util) {
        // Header is everything before the first BEGIN; RESULT_CACHE removal and header migration
        // run only for unsplit packages.
        String header = output.substring(0, beginIndex);
        if (!isPkgSplit) {
            header = doRplResultCache(header);
            header = util.doMigrateHeaderStmt(header);
        }
        return header;
    }

    /**
     * get final output
     *
     * @param outputQry
     * @param isPkgSplit
     * @param createTypesDDL
     * @param declareTypes
     * @param recordTypes
     * @param header
     * @param declare
     * @param beginQry
     * @return
     */
    private static String getFinalOutputValue(String outputQry, boolean isPkgSplit, Map<String, String> createTypesDDL,
        Map<String, String> declareTypes, Map<String, String> recordTypes, String header, String declare,
        String beginQry) {
        String begin = beginQry;
        String output = outputQry;
        // Table-creation text built from the declared and record types goes right after the body's
        // first word.
        String tblCreationStr = OracleQueryKeywordReplacerExt.doGetCreateTblForTypes(declareTypes, recordTypes);
        StringBuffer sbOut = new StringBuffer();
        // Assumes the body starts with "BEGIN" plus one separator: "BEGIN x;" becomes "BEGIN
        // <tables> x;"; skipped when the body holds upper-case FETCH.
        if (begin != null && !begin.contains("FETCH")) {
            sbOut.append(begin.substring(0, 5)).append(" ").append(tblCreationStr).append(" ").
                append(begin.substring(6));
            begin = sbOut.toString();
        }
        // Without a body the output keeps the input text, and only the synonym passes below apply.
        if (begin != null) {
            begin = updateBeginVal(isPkgSplit, createTypesDDL, declareTypes, begin);
            output = computeOutput(createTypesDDL, declareTypes, header, declare, begin);
        }
        output = getFinalOutput(output, createTypesDDL);
        return output;
    }

    /**
     * UPDATE BEGIN VALUE
     *
     * @param isPkgSplit
     * @param createTypesDDL
     * @param declareTypes
     * @param beginQry
     * @return
     */
    private static String updateBeginVal(boolean isPkgSplit, Map<String, String> createTypesDDL,
        Map<String, String> declareTypes, String beginQry) {
        String begin = beginQry;
        // EXTEND rewriting is limited to unsplit packages; UDT assignment rewriting always runs.
        if (!isPkgSplit) {
            begin = doChngeExtend(begin);
        }
        begin = doUDTAssignments(isPkgSplit, createTypesDDL, declareTypes, begin);
        return begin;
    }

    /**
     * GET FINAL OUTPUT
     *
     * @param outputQry
     * @param createTypesDDL
     * @return
     */
    private static String getFinalOutput(String outputQry, Map<String, String> createTypesDDL) {
        String output = outputQry;
        // DML and WHERE synonyms are replaced first, then those in %type declarations.
        output = replaceSynonym(output, createTypesDDL);
        output = replaceSynInDeclaration(output, createTypesDDL);
        return output;
    }

    /**
     * Replace Synonym in Declaration
     *
     * @param outputQry
     * @param createTypesDDL
     * @return
     */
    private static String replaceSynInDeclaration(final String outputQry, final Map<String, String> createTypesDDL) {
        String output = outputQry;
        // The matcher scans the text as it was on entry, so keys come from the unreplaced text
        // while each replacement builds on the previous output.
        Matcher matchrplSynType = RPL_SYN_IN_TYPE.matcher(output);
        while (matchrplSynType.find()) {
            String key = matchrplSynType.group(1);
            output = OracleQueryKeywordReplacer.doRplSynWithTable(output, createTypesDDL, key);
        }
        return output;
    }

    /**
     * Replace Synonym.
     *
     * @param outputQry QUERY STRING
     * @return QUERY STRING
     */
    public static String replaceSynonym(String outputQry,
        Map<String, String> createTypesDDL) {
        String output = outputQry;
        // Keys are the table word after INSERT INTO, UPDATE or DELETE ... FROM, and after WHERE in
        // a SELECT; both matchers read the input as given, then FROM-list and package synonyms
        // follow.
        Pattern synonymName = Pattern.compile("(?i)(?:(?:insert\\s+into\\s+)|(?:update\\s+)|(?:delete.*from\\s+))(\\w+)");
        Matcher matcher = synonymName.matcher(output);
        Matcher matcherSyn = GET_WHERE_SYN.matcher(output);
        while (matcher.find()) {
            String key = matcher.group(1);
            output = OracleQueryKeywordReplacer.doRplSynWithTable(output, createTypesDDL, key);
        }
        while (matcherSyn.find()) {
            String key = matcherSyn.group(1);
            output = OracleQueryKeywordReplacer.doRplSynWithTable(output, createTypesDDL, key);
        }
        output = rplSynFromClass(output, createTypesDDL);
        output = OracleQueryKeywordReplacer.synonymPackage(output, createTypesDDL);
        return output;
    }

    /**
     * @param createTypesDDL
     * @param outputQry
     * @return
     */
    private static String rplSynFromClass(final String outputQry, final Map<String, String> createTypesDDL) {
        String output = outputQry;
        // Only the first SELECT ... FROM ... WHERE span is used; ColumnSplitter splits its table
        // list, and the first space-separated token of each item, the name before any alias, is
        // the synonym key.
        Matcher getColsM = GET_FROM_COLS.matcher(output);
        ColumnSplitter splitter = new ColumnSplitter();
        List<String> recordCols = null;
        if (getColsM.find()) {
            String cols = getColsM.group(1);
            recordCols = splitter.doGetAllColumns(cols);
            for (String col : recordCols) {
                String[] commaSplitArrays = QueryConversionUtility.doGetArrSplit(col, " ");
                String key = commaSplitArrays[0];
                output = OracleQueryKeywordReplacer.doRplSynWithTable(output, createTypesDDL, key);
            }
        }
        return output;
    }

    /**
     * For each declared variable (key) and its type (value), constructor declarations are
     * commented out, function and single-element assignments become INSERTs, and indexed reads
     * become subqueries.
     */
    private static String doUDTAssignments(boolean isPkgSplit, Map<String, String> createTypesDDL,
        Map<String, String> declareTypes, String beginQry) {
        String begin = beginQry;
        for (Map.Entry<String, String> tableEntry : declareTypes.entrySet()) {
            String table = tableEntry.getKey();
            String typeName = tableEntry.getValue().trim();
            begin = doCommentTypeDeclaration(table, typeName, begin);
            begin = doUDTFnAssign(begin, table, typeName);
            begin = singleRecordIns(begin, table);
            // Removes whitespace before ':' when it follows a non-word character, so "a ) :="
            // becomes "a ):=".
            begin = begin.replaceAll("(?<!\\w)\\s*:", ":");
            // Finds a bracketed list starting with an indexed element of this table, such as
            // "(tbl(1), tbl(2), u(3))".
            Pattern patternFetchMore = Pattern
                .compile("(?i)(\\(\\s*" + table + "\\s*\\(\\s*(\\d+)\\s*\\)\\s*,)");

            // The matcher is rebuilt from the updated body after each replace, so the loop repeats
            // until no such list remains.
            for (Matcher matchFetchMore = patternFetchMore.matcher(begin); matchFetchMore.find();
                matchFetchMore = patternFetchMore.matcher(begin)) {
                String subStr = QueryConversionUtility.doGetReplaceString(begin.
                    substring(matchFetchMore.start(1)));
                // The outer brackets are stripped before formMultiUDTQry and added back around its
                // result.
                String outStr = "("
                    + formMultiUDTQry(subStr.substring(1, subStr.length() - 1), table, createTypesDDL,
                    declareTypes) + ")";
                begin = begin.replace(subStr, outStr);
            }
            if (!isPkgSplit) {
                begin = OracleQueryKeywordReplacer.replaceAssignmentWithInsert(begin, table);
            }
            // Matches "tbl(i)" or "tbl(i).field" not followed by ':', so assignment targets are
            // skipped; "tbl(i).name" becomes "(SELECT name FROM tbl where typ_idx_col = i)", and
            // without a field the column list for the upper-cased type name is used.
            Pattern patternFetch = Pattern.compile(
                "(?i)((?<!\\w)" + table + "\\s*\\(\\s*(\\w+)\\s*\\)(\\s*\\.\\w+)?(?!:))");
            Matcher match = patternFetch.matcher(begin);
            String colValue = null;
            while (match.find()) {
                if (match.group(3) == null) {
                    colValue = createTypesDDL.get(QueryConversionUtility.
                        toUpper(tableEntry.getValue()));
                    begin = begin.replace(match.group(1), formUDTQry(table, match.group(2), colValue));
                } else {
                    begin = begin.replace(match.group(1), formUDTQry(table, match.group(2), match.
                        group(3).trim().substring(1)));
                }
                // The matcher restarts on the changed body because replace alters positions.
                match = patternFetch.matcher(begin);
            }
            begin = OracleQueryKeywordReplacerExt.doUDTCount(begin, table);
        }
        return begin;
    }

    /**
     * Migrate Declaration and change from type to text.
     *
     * @param createTypesDDL
     * @param declareTypes
     * @param recordTypes
     * @param header
     * @param declareQry
     * @return
     */
    private static String doMigrateDeclareStmt(final Map<String, String> createTypesDDL, Map<String, String> declareTypes,
        final Map<String, String> recordTypes, final String header, final String declareQry) {
        // Order: doCommentDeclareTypes fills declareTypes and recordTypes, then
        // doputQuotesforGuassKeywords, PLS_INTEGER to INTEGER, and the nocopy and POSITION
        // handling when those words appear.
        String declare = declareQry;
        declare = OracleQueryKeywordReplacerExt.doCommentDeclareTypes(declareTypes, declare, createTypesDDL, header,
            recordTypes);
        declare = OracleQueryKeywordReplacer.doputQuotesforGuassKeywords(declare);
        declare = OracleQueryKeywordReplacer.changePlsIntegerToInteger(declare);
        if (QueryConversionUtility.containsCheck(declare, "nocopy")) {
            declare = OracleQueryKeywordReplacer.commentNocopy(declare);
        }
        if (QueryConversionUtility.containsCheck(declare, "POSITION")) {
            declare = OracleQueryKeywordReplacer.positionWithQuotes(declare);
        }
        return declare;
    }

    /**
     * get declare value.
     *
     * @param matcherType
     * @param header
     * @return
     */
    private static String getDeclareValue(final Matcher matcherType, final String header) {
        // %type references are rewritten only when the header has no DECLARE.
        String declare = matcherType.group(2);
        OracleUtility oracleUtil = new OracleUtility();
        if (!QueryConversionUtility.containsCheck(header, "declare")) {
            declare = oracleUtil.doRplPercentageType(declare, "");
        }
        Map<String, String> commentMap = new HashMap<>(10);
        // Block comments become ##COMMENT##N# markers so ';' inside a comment does not split a
        // declaration.
        declare = QueryConversionUtility.getSingleOrDoubleQuoteMap(declare, commentMap,
            "/*", "\\/\\*.*?\\*\\/", "##COMMENT##");
        int startIndex = 0;
        StringBuffer declareBuff = new StringBuffer();
        // Each ';'-ended piece gets its ';' back and its NULL constraint commented; pieces that
        // are empty or only a marker are appended without their ';'. " a NUMBER NOT NULL; b INT;"
        // is handled as " a NUMBER NOT NULL" and " b INT".
        Matcher matcher = Pattern.compile(";").matcher(declare);
        while (matcher.find()) {
            int endIndex = matcher.start();
            String var = declare.substring(startIndex, endIndex);
            if (!var.trim().matches("(?i)(#S#\\d+#E#|##COMMENT##\\d+#)") && !var.isEmpty()) {
                var = var + ";";
                if (QueryConversionUtility.containsCheck(var, "NULL")) {
                    var = OracleQueryKeywordReplacerExt.doCommentNullConstraint(var);
                }
            }
            declareBuff.append(" ").append(var);
            startIndex = endIndex + 1;
        }
        // Text after the last ';' is appended unchanged before the comments are restored.
        declareBuff.append(declare.substring(startIndex));
        declare = declareBuff.toString();
        declare = QueryConversionUtility.getRplFromMap(declare, commentMap, "(##COMMENT##\\d+#)");
        return declare;
    }

    /**
     * get header
     *
     * @param isPkgSplit
     * @param matcherType
     * @param util
     * @return
     */
    private static String getHeader(boolean isPkgSplit, final Matcher matcherType, final OracleUtility util) {
        // Header is group 1 of the block split; RESULT_CACHE and header migration apply only to
        // unsplit packages.
        String header = matcherType.group(1);
        if (!isPkgSplit) {
            header = doRplResultCache(header);
            header = util.doMigrateHeaderStmt(header);
        }
        return header;
    }

    /**
     * For each "RETURN pkg.fn(args).field;" whose return type is known, declares MIG_FUNCn and
     * calls the function first: "RETURN pkg.fn(1).name;" becomes "MIG_FUNC1  :=  pkg.fn(1);RETURN
     * MIG_FUNC1.name;". Numbering starts at 1, and the result is declare, "~~", then begin for the
     * caller to split.
     */
    private static String returnRecordCol(final String declareQry, final String beginQry) {
        String begin = beginQry;
        String declare = declareQry;
        StringBuffer declareBuf = new StringBuffer(declare);
        Matcher funcMat = FUNC_RET.matcher(begin);
        int iIndex = 1;
        while (funcMat.find()) {
            StringBuffer replacement = new StringBuffer();
            String funcWithPack = funcMat.group(2).trim();
            String returnfunc = funcMat.group(1).trim();
            Map<String, String> createTypesFunc = OracleMigrationService.getCreateTypeMap();
            // The type is found under the upper-cased name plus "FUNC", for example "PKG.FNFUNC".
            String dataType = createTypesFunc.get((funcWithPack.toUpperCase(Locale.ROOT) + "FUNC"));
            if (dataType != null) {
                declareBuf.append("MIG_FUNC" + iIndex).append(" ").append(dataType)
                    .append(";").append(" ");
                declare = declareBuf.toString();
                int startIndex = returnfunc.indexOf(funcWithPack);
                int lastIndex = returnfunc.lastIndexOf(".");
                String fun = startIndex != -1 && lastIndex != -1 ? returnfunc.substring(startIndex, lastIndex)
                    : "";
                replacement.append("MIG_FUNC" + iIndex).append(" ").append(" := ")
                    .append(" ").append(fun).append(";").append("RETURN")
                    .append(" ").append("MIG_FUNC" + iIndex).
                    append(returnfunc.substring(returnfunc.lastIndexOf(".")));
                // String.replace rewrites every identical copy of the statement at once; the
                // matcher keeps scanning the original body.
                begin = begin.replace(returnfunc, replacement.toString());
                iIndex++;
            }
        }
        return declare + "~~" + begin;
    }

    /**
     * compute output query.
     *
     * @param createTypesDDL
     * @param declareTypes
     * @param header
     * @param declare
     * @param beginQry
     * @return
     */
    private static String computeOutput(final Map<String, String> createTypesDDL, final Map<String, String> declareTypes,
        final String header, final String declare, final String beginQry) {
        String begin = beginQry;
        String output;
        // With declarations present the output is declare plus the body with RETURN rewrites;
        // otherwise it is header plus body.
        if (declare != null) {
            begin = doReturnTypeInBody(createTypesDDL, declareTypes, begin);
            output = declare + " " + begin;
        } else {
            output = header + " " + begin;
        }
        return output;
    }

    private static String doRplResultCache(String header) {
        String headerOp = header;
        // First removes a "RESULT_CACHE RELIES_ON (...)" clause, then any standalone RESULT_CACHE
        // left: "RETURN NUMBER RESULT_CACHE RELIES_ON (t) IS" loses both parts.
        if (QueryConversionUtility.containsCheck(headerOp, "RESULT_CACHE")) {
            String patternResultCache = "(?i).*((?<!\\w)"
                + "RESULT_CACHE" + "\\s+RELIES_ON\\s*\\(.*?\\)).*";
            headerOp = QueryConversionUtility.doReplaceSpecificGrp(headerOp, patternResultCache, "", "", 1,
                false);
            headerOp = QueryConversionUtility.doReplaceExactStr("RESULT_CACHE", "",
                headerOp);
        }
        return headerOp;
    }

    private static String doReturnTypeInBody(final Map<String, String> createTypesDDL,
        final Map<String, String> declareTypes, String begin) {
        // Turns "return v;" for a declared collection into "return QUERY select <cols> from v;".
        Matcher retBodyMatcher = RET_BODY_PATTERN.matcher(begin);
        StringBuffer beginBuf = new StringBuffer(begin);
        // Matcher positions refer to the original body, so offSet adds each replacement's length
        // gain: replacing "v" with the 21-character "QUERY select a from v" adds 20.
        int offSet = 0;
        while (retBodyMatcher.find()) {
            String variableName = retBodyMatcher.group(2);
            StringBuffer returnRpl = new StringBuffer();
            String typeName = declareTypes.get(variableName);
            if (typeName != null) {
                typeName = QueryConversionUtility.toUpper(typeName);
                String columns = createTypesDDL.get(typeName);
                returnRpl.append("QUERY").append(" ");
                returnRpl.append("select").append(" ");
                returnRpl.append(columns).append(" ");
                returnRpl.append("from").append(" ");
                returnRpl.append(variableName);
                beginBuf.replace(retBodyMatcher.start(2) + offSet, retBodyMatcher.end(2) + offSet,
                    returnRpl.toString());
                offSet += returnRpl.length() - variableName.length();
            } else {
                // When the exact key is missing, the map's "{k=v, ...}" text is searched ignoring
                // case for "name=type" to find the type.
                Pattern pattern = Pattern.compile("(?i)(?<!\\w)"
                    + QueryConversionUtility.santizePattern(variableName) + "=(.*?)(,|})");
                Matcher matcher = pattern.matcher(declareTypes.toString());
                if (matcher.find()) {
                    String type = matcher.group(1).trim();
                    String columns = createTypesDDL.get(type);
                    returnRpl.append("QUERY").append(" ");
                    returnRpl.append("select").append(" ");
                    returnRpl.append(columns).append(" ");
                    returnRpl.append("from").append(" ");
                    returnRpl.append(variableName);
                    beginBuf.replace(retBodyMatcher.start(2) + offSet, retBodyMatcher.end(2) + offSet,
                        returnRpl.toString());
                    offSet += returnRpl.length() - variableName.length();
                }
            }
        }
        return beginBuf.toString();
    }

    private static String doChngeExtend(final String inputBegin) {
        String beginStr = inputBegin;
        String rplStr = "EXTEND(1)";
        Matcher matcherExtend = PATTERN_EXTEND.matcher(beginStr);
        // Only the first match is used, and every copy of its exact "extend()" text becomes
        // "EXTEND(1)": "v.extend();" becomes "v.EXTEND(1);".
        if (matcherExtend.find()) {
            beginStr = beginStr.replace(matcherExtend.group(1), rplStr);
        }
        return beginStr;
    }

    /**
     * <p>This method converts assigning one table to another to insert statements </p>
     *
     * @param begin   m_begin block
     * @param table   udt type name
     * @param typeName udt name
     * @return String
     */
    static String doUDTFnAssign(final String begin, final String table, final String typeName) {
        String input = begin;
        // "tbl := f(x);" where f is not the declared type name becomes "INSERT INTO  tbl select *,
        // ROW_NUMBER() over() from f(x);"; calls named after the type are left for
        // doCommentTypeDeclaration.
        Pattern patternUDTAssign = Pattern.compile("(?i)((?<!\\w)" + table + "\\s*:=\\s*((\\w+)\\s*\\((.*?)\\)\\s*;))");
        StringBuffer tempTable = null;
        Matcher match = patternUDTAssign.matcher(input);
        while (match.find()) {
            if (!match.group(3).trim().equals(typeName)) {
                tempTable = new StringBuffer();
                tempTable.append("INSERT INTO ").append(" ");
                tempTable.append(table).append(" ").append("select");
                tempTable.append(" ").append("*").append(",");
                tempTable.append(" ").append("ROW_NUMBER").append("()");
                tempTable.append(" ").append("over").append("()");
                tempTable.append(" ").append("from").append(" ");
                tempTable.append(match.group(2));
                input = input.replace(match.group(1), tempTable.toString());
            }
        }
        return input;
    }

    private static String formMultiUDTQry(final String query, final String typeVar, final Map<String, String> createTypesDBMap,
        final Map<String, String> declareTypeMap) {
        // Items written as the table's own indexed element collect their indices into one
        // subquery; bracketed items and undeclared variables are kept as written; other declared
        // variables get their own subquery. "t(1), t(2), u(3)" gives "SELECT a from t where
        // typ_idx_col in (1,2),(SELECT b FROM u where typ_idx_col = 3)".
        String[] commaSplittr = query.split("\\s*,\\s*");
        StringBuffer output = new StringBuffer();
        List<String> indices = new ArrayList<>(10);
        Map<String, String> tableIdxMap = new LinkedHashMap<>(10);
        int counter = 0, openIdx = 0, closeIdx = 0;
        String index = null;
        for (String typeInBracket : commaSplittr) {
            openIdx = typeInBracket.indexOf('(');
            closeIdx = typeInBracket.indexOf(')');
            index = typeInBracket.substring(openIdx + 1, closeIdx);
            if (QueryConversionUtility.isExactMatch(typeInBracket, typeVar)) {
                indices.add(index);
            } else {
                if (typeInBracket.startsWith("(") && typeInBracket.endsWith(")")) {
                    // The "##" key keeps raw text, while a "var@~@n" key carries the index; the
                    // counter keeps keys unique and in list order.
                    tableIdxMap.put("##" + counter++, typeInBracket);
                } else {
                    String variable = typeInBracket.substring(0, openIdx).trim();
                    if (declareTypeMap.get(variable) == null) {
                        tableIdxMap.put("##" + counter++, typeInBracket);
                    } else {
                        tableIdxMap.put(variable + "@~@" + counter++, index);
                    }
                }
            }
        }
        String colValue = createTypesDBMap.get(QueryConversionUtility.toUpper(declareTypeMap.get(typeVar)));
        output.append(formUDTQry(typeVar, indices, colValue));
        for (Map.Entry<String, String> keys : tableIdxMap.entrySet()) {
            if (keys.getKey().startsWith("##")) {
                output.append(",").append(keys.getValue());
            } else {
                String[] typeVariable = keys.getKey().split("@~@");
                if (typeVariable.length > 0) {
                    String typeVariableNme = typeVariable[0];
                    colValue = createTypesDBMap.get(QueryConversionUtility.toUpper(declareTypeMap.
                        get(typeVariableNme)));
                    output.append(",").append(formUDTQry(typeVariableNme, keys.getValue(),
                        colValue));
                }
            }
        }
        return output.toString();
    }

    /**
     * <p>To replace joinIn udt Fetch tables with join in and out</p>
     * <br/>
     * ex:<br/>
     * Input - tableName(index)<br/>
     * Output - (SELECT TableDetails FROM tableName where typ_idx_col = index)<br/>
     *
     * @param table     udt table name
     * @param index       udt type index
     * @param column column values
     * @return Query String
     */
    private static String formUDTQry(final String table, final String index, final String column) {
        // Builds "(SELECT <column> FROM <table> where typ_idx_col = <index>)" for one indexed
        // read.
        StringBuffer output = new StringBuffer("(");
        output.append("SELECT").append(" ").append(column);
        output.append(" ").append("FROM").append(" ").append(table);
        output.append(" where ").append("typ_idx_col").append(" ");
        output.append("=").append(" ");
        if (index != null) {
            output.append(index).append(")");
        }
        return output.toString();
    }

    /**
     * <p>To replace Fetch tables with a select on the given indices</p>
     *
     * @param typeVar
     * @param indices
     * @param typeColumnValue
     * @return Query String
     */
    private static String formUDTQry(final String typeVar, final List<String> indices, final String typeColumnValue) {
        // One index gives "= i", several give "in (i1,i2)"; the caller adds the surrounding
        // brackets.
        StringBuffer output = new StringBuffer("SELECT ");
        output.append(typeColumnValue).append(" ");
        output.append("from").append(" ");
        output.append(typeVar).append(" where ");
        output.append("typ_idx_col").append(" ");
        int indexSize = indices.size();
        if (indexSize == 1) {
            output.append("=").append(" ").append(indices.get(0));
        } else {
            output.append("in").append(" ").append("(");
            for (String idx : indices) {
                output.append(idx).append(",");
            }
            output.deleteCharAt(output.length() - 1);
            output.append(")");
        }
        return output.toString();
    }

    /**
     * <p>This method converts udt assignment of one index to insert statement</p>
     *
     * @param begin   m_begin block as input
     * @param table   udt type name
     * @return String
     */
    private static String singleRecordIns(final String begin, final String table) {
        String input = begin;
        // "tbl(i) := 'x';" becomes "INSERT INTO  tbl values ('x',i);" with the value first and the
        // index second; the value is a quoted literal or a single word.
        Pattern patternVarAssign = Pattern.compile("(?i)((?<!\\w)" + table
                    + "\\s*\\(\\s*(\\w*.?\\w+)\\s*\\)\\s*:=\\s*(\\'.*?\\'|\\w+)\\s*;)");
        Matcher match = patternVarAssign.matcher(input);
        StringBuffer tempTable = null;
        while (match.find()) {
            tempTable = new StringBuffer();
            tempTable.append("INSERT INTO ").append(" ");
            tempTable.append(table).append(" ");
            tempTable.append("values").append(" ").append("(");
            tempTable.append(match.group(3)).append(",");
            tempTable.append(match.group(2)).append(")");
            tempTable.append(";");
            input = input.replace(match.group(1), tempTable.toString());
        }
        return input;
    }

    /**
     * Comment Type Declaration, if the variable has a constructor in use.
     *
     * @param typeVar
     * @param typeNme
     * @param inputQuery
     * @return
     */
    private static String doCommentTypeDeclaration(final String typeVar, final String typeNme,
        final String inputQuery) {
        Pattern patternUDTdeclar = Pattern.compile("(?i)((?<!\\w)" + typeVar + "\\s*:=\\s*((\\w+\\.\\s*)?\\w+)"
            + "\\s*\\(\\s*\\)\\s*;)");
        Matcher match = patternUDTdeclar.matcher(inputQuery);
        int temp = 0, start = 0, end = 0;
        StringBuffer outbuff = new StringBuffer();
        while (match.find()) {
            start = match.start(1);
            end = match.end(1);
            if (inputQuery.substring(match.start(2), match.end(2)).equals(typeNme)) {
                outbuff.append(inputQuery.substring(temp, start)).append("/*").append(match.group(1))
                    .append("*/");
                // temp is set one past the match end, so the character right after the ';' is not
                // copied.
                temp = end + 1;
            }
        }
        outbuff.append(inputQuery.substring(temp));
        return outbuff.toString();
    }

    /**
     * Comment Record type in Cursor Declaration.
     *
     * @param declareQry
     * @param recordTypes
     * @return
     */
    private static String doCommentRecordTypeReturnInCursor(final String declareQry, final Map<String, String> recordTypes) {
        String declare = declareQry;
        Pattern patternFetchCursor = Pattern.compile(
            "(?i)(?<!\\w)cursor\\s+(\\w+)\\s+(return\\s+(\\w+))\\s+is\\s+");
        Matcher matcher = patternFetchCursor.matcher(declare);
        while (matcher.find()) {
            String recordTypeName = matcher.group(3);
            if (recordTypes.containsKey(QueryConversionUtility.toUpper(recordTypeName))) {
                int startIndex = matcher.start(2);
                int endIndex = matcher.end(2);
                declare = declare.substring(0, startIndex) + "/*" + matcher.group(2) + "*/" + declare.
                    substring(endIndex);
                matcher = patternFetchCursor.matcher(declare);
            }
        }
        return declare;
    }

    /**
     * Replace a record variable in fetch cursor into with its qualified fields.
     *
     * @param beginQry
     * @param declareBeforeMig
     * @param recordTypes
     * @return
     */
    private static String doReplaceRecordinFetchCursor(final String beginQry, final String declareBeforeMig,
        final Map<String, String> recordTypes) {
        String begin = beginQry;
        List<String> recVarNames = new ArrayList<>(10);
        // Group 2 is the first word after INTO in each fetch: "fetch c into r;" records "r".
        String allCursorPattern = "(?i)(?<!\\w)(fetch\\s+.*?into.*?\\s+(\\w+).*?;)";
        Pattern patternAllCursor = Pattern.compile(allCursorPattern);
        Matcher cursorMatcher = patternAllCursor.matcher(begin);
        while (cursorMatcher.find()) {
            recVarNames.add(cursorMatcher.group(2));
        }
        for (String recVarName : recVarNames) {
            // Matches a fetch whose INTO list holds this variable; group 2 is the text up to the
            // variable, which is kept.
            String pattern = "(?i)(?<!\\w)((fetch\\s+.*?(\\w+)\\s+.*?(?<!\\w)into(?!\\w).*?(?<!\\w))" + recVarName + "(?!\\w).*?;)";
            Pattern patternCursor = Pattern.compile(pattern);
            Matcher matcher = patternCursor.matcher(new InterruptCharSequence(begin));
            StringBuffer sb = new StringBuffer();
            int startIndex = 0, beginIndex = 0;
            while (matcher.find()) {
                // With "r rec_t;" in the declarations and REC_T fields "id NUMBER, nm
                // VARCHAR2(10)", "fetch c into r;" becomes "fetch c into r.id,r.nm;".
                String recTypeName = getRecordTypeName(declareBeforeMig, recVarName);
                String recFields = recordTypes.get(QueryConversionUtility.toUpper(recTypeName));
                List<String> recFieldNames = getRecordFields(recFields);
                String qualifiedFieldName = getQualifiedFieldName(recVarName, recFieldNames);
                // A fetch is rewritten only when at least one field name was built.
                if (qualifiedFieldName.length() > 0) {
                    String replacement = matcher.group(2) + " " + qualifiedFieldName + ";";
                    startIndex = matcher.start(1);
                    int endIndex = matcher.end(1);
                    String startStr = begin.substring(beginIndex, startIndex);
                    sb.append(startStr);
                    sb.append(replacement);
                    beginIndex = endIndex;
                }
            }
            // Text after the last rewritten fetch, or the whole body when none was rewritten, is
            // kept.
            String endStr = beginIndex != -1 ? begin.substring(beginIndex) : "";
            sb.append(endStr);
            begin = sb.toString();
        }
        return begin;
    }

    /**
     * Get record Type Name .
     * @param declareBeforeMig
     * @param recTypeVarName
     * @return
     */
    private static String getRecordTypeName(final String declareBeforeMig, final String recTypeVarName) {
        // Finds "r rec_t;" in the declarations and returns "rec_t", or "" when there is none.
        Pattern pattern = Pattern.compile("(?i)(?<!\\w)" + recTypeVarName + "\\s+(\\w*?)\\s*;");
        Matcher matcher = pattern.matcher(new InterruptCharSequence(declareBeforeMig));
        String recordTypeName = "";
        if (matcher.find()) {
            recordTypeName = matcher.group(1).trim();
        }
        return recordTypeName;
    }

    /**
     * Record Fields.
     * @param recFields
     * @return
     */
    private static List<String> getRecordFields(String recFields) {
        ColumnSplitter splitter = new ColumnSplitter();
        List<String> fieldNames = new ArrayList<>(10);
        List<String> cols = splitter.doGetAllColumns(recFields);
        for (String col : cols) {
            // Keeps each column's first token: "id NUMBER" gives "id".
            int spaceIndex = col.indexOf(' ');
            if (spaceIndex != -1) {
                col = col.substring(0, spaceIndex);
            }
            fieldNames.add(col);
        }
        return fieldNames;
    }

    /**
     * Get qualified FieldNames.
     * @param recVarName
     * @param recFields
     * @return
     */
    private static String getQualifiedFieldName(String recVarName, List<String> recFields) {
        // "r" with fields [id, nm] gives "r.id,r.nm"; an empty list gives "".
        StringBuffer sb = new StringBuffer();
        for (String field : recFields) {
            sb.append(recVarName).append(".").append(field).append(",");
        }
        String qualifiedFields = sb.toString();
        if (qualifiedFields.length() > 1 && qualifiedFields.endsWith(",")) {
            qualifiedFields = qualifiedFields.substring(0, qualifiedFields.length() - 1);
        }
        return qualifiedFields;
    }

    /**
     * Handle Dup on index while exception.
     * @param beginQry
     * @return
     */
    private static String supportDupValOnIndex(String beginQry) {
        String begin = beginQry;
        // Only bodies containing EXCEPTION are touched; supportDupValOnIndex set to
        // "UNIQUE_VIOLATION" renames the exception, any other value goes to the generic
        // unsupported-exception handler.
        if (QueryConversionUtility.containsCheck(begin, "EXCEPTION")) {
            if (QueryConversionUtility.equalCheck(FeatureLoader.
                getStringProperty("supportDupValOnIndex"),
            		"UNIQUE_VIOLATION")) {
                begin = changeDupValIdx(begin);
            } else {
                begin = OracleQueryKeywordReplacerExt.doHandleUnsupportedException(begin);
            }
        }
        return begin;
    }

    /**
     * Change Dup Value Index
     * @param beginQry
     * @return
     */
    private static String changeDupValIdx(String beginQry) {
        String begin = beginQry;
        // Uses the first WHEN DUP_VAL_ON_INDEX match, then replaces every copy of that spelling:
        // "EXCEPTION WHEN DUP_VAL_ON_INDEX THEN" becomes "EXCEPTION WHEN UNIQUE_VIOLATION THEN".
        Matcher matchChngeDupVal = CHANGE_DUP_VAL_IDX.matcher(begin);
        String dupVal = null;
        if (matchChngeDupVal.find()) {
            dupVal = matchChngeDupVal.group(1);
            begin = begin.replace(dupVal, "UNIQUE_VIOLATION");
        }
        return begin;
    }
}
