package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.DBPropertyLoader;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.FeatureLoaderExtended;
import com.huawei.db.migration.util.InterruptCharSequence;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that rewrite Oracle SQL and PL/SQL text one pattern at a time. valueLocal, symbol
 * and rownumStatement are per thread; varrayVars is a plain static field shared by every thread
 * that calls in.
 */
public class OracleQueryKeywordReplacerExt {
    private static final Logger logger = LogManager.getLogger(OracleQueryKeywordReplacerExt.class);
    /**
     * Splits a ROWNUM comparison value from a trailing set operator: for "10 union select 1" group
     * 1 is "10 " and group 2 is "union", because the trailing .* belongs only to the minus
     * alternative, while for "5 minus select 2" group 2 is "minus select 2".
     */
    private static final Pattern ROW_NUM_VAL_PAT = Pattern.compile("(?i)(.*?)(union|minus.*)");
    /**
     * Reads one list-partition entry: in "p_east VALUES ('E')" group 1 is p_east and group 2 is
     * ('E'); the lazy \(.*?\) stops at the first closing parenthesis.
     */
    private static final Pattern VALUES_PAT = Pattern.compile("(?i)(\\w+)\\s+values\\s*(\\(.*?\\))");
    /**
     * Finds the operators <=, >=, !=, := and <> written with optional inner whitespace, together
     * with the whitespace before them in group 1; doRmvSpcBtnRelationalOptr uses that group to
     * decide whether to add a leading space.
     */
    private static final Pattern PATTERN_SPC_OPTR =
            Pattern.compile("(\\s*)((?:<|>|!|:)\\s*=|<\\s*>)");
    /**
     * Splits a PL/SQL variable declaration: group 1 is the lazily matched text before the name
     * (usually empty), group 2 the name, group 3 an optional CONSTANT, group 4 the datatype text,
     * and group 5 either the initializer starting at := or DEFAULT (value in group 6) or the bare
     * semicolon.
     */
    private static final Pattern CONSTANT_DEFAULT_PAT =
            Pattern.compile("(?i)(.*?)(\\w+)\\s+(constant\\s+)?(.*?)((?::=\\s*|default\\s+)(.*)|;)");
    private static final Pattern TBL_PAT =
            Pattern.compile("(?i)((?<!\\*)(\\w+)\\s+(\\w+\\.?\\w*).*?)");
    /**
     * Same name-and-type match as TBL_PAT, with group 1 holding the lazily matched text before it
     * so doReplaceVarrayTypes can keep a leading comment in place.
     */
    private static final Pattern VARRAY_TYPES_PAT =
            Pattern.compile("(?i)(.*?)((?<!\\*)(\\w+)\\s+(\\w+\\.?\\w*).*?)");
    /**
     * Matches a length given in bytes such as (20 BYTE); group 1 is only the word byte, which
     * doRemoveByteInVarchar cuts out.
     */
    private static final Pattern BYTE_PAT = Pattern.compile("(?i)(?:\\(\\s*\\d+\\s+(byte)\\s*\\))");

    /**
     * Captures a whole sys_guid(...) call in group 1; the call only counts when a semicolon
     * follows later in the text, and the lookbehind keeps names that merely end in sys_guid from
     * matching.
     */
    private static final Pattern SYS_GUID_PAT =
            Pattern.compile("(?i).*?((?<!\\w)sys_guid\\s*\\(.*?\\s*\\)).*?;");
    /**
     * Matches VARCHAR, VARCHAR2 or CHAR with a length in characters; group 1 runs from the type
     * name up to and including the whitespace after the number, and the closing CHAR) is outside
     * it.
     */
    private static final Pattern CHARACTER_PAT = Pattern.
            compile("(?i)((?<!\\w)(?:VARCHAR2?|CHAR)(?!\\w)\\s*\\(\\s*(?:\\d+)\\s+)CHAR\\s*\\)");

    /**
     * Group 1 is the word unique standing directly after select, so select unique a can become
     * select DISTINCT a.
     */
    private static final Pattern SELECT_UNIQUE_PAT = Pattern.
            compile("(?i)(?<!\\w)select(?!\\w)\\s+(?<!\\w)(unique)(?!\\w)");
    /**
     * Finds an asc after an nlssort(...) call; the lazy \(.*?\) ends at the first closing
     * parenthesis, so a call nested inside nlssort ends the search early.
     */
    private static final Pattern ASC_IN_NLSSORT_PAT = Pattern.
            compile("(?i).*?nlssort\\s*\\(.*?\\)\\s*(asc)");
    /**
     * Finds the first call of a function whose name is not TO_DATE; checkdoSupportTwoArgsDate
     * masks that call so its commas are not read as TO_DATE argument separators.
     */
    private static final Pattern TO_DATE_PAT =
            Pattern.compile("(?i)\\b(?!TO_DATE\\b)(?:\\w+)\\s*\\(.*?\\)");

    /**
     * ROWNUM comparison value of the current match: doReplaceRownumFn stores and trims it,
     * doGetLmtVal overwrites it with the canonicalized value, and doGetMigRownum reads it.
     */
    private static ThreadLocal<String> valueLocal = new ThreadLocal<>();

    /**
     * Comparison operator of the current ROWNUM match; reset to empty at the start of each match,
     * so a BETWEEN whose bounds map to no operator leaves it empty and doGetLmtVal finds no case
     * for it.
     */
    private static ThreadLocal<String> symbol = ThreadLocal.withInitial(() -> "");
    /**
     * Full ROWNUM condition text (group 5 of the SELECT pattern), which doGetMigRownum cuts out
     * when the limit replaces the condition in place.
     */
    private static ThreadLocal<String> rownumStatement = ThreadLocal.withInitial(() -> "");

    /**
     * Names of VARRAY types already given a declaration while handleCommentDeclareTypesSub handles
     * one type; that method resets the list for each _VARRAY key and is the only caller of
     * varrayTypeInCol, which reads and extends it.
     */
    private static List<String> varrayVars;

    /**
     * Rewrites each stragg(...) or wm_concat(...) call into STRING_AGG with a comma separator; for
     * a call text of stragg(name) the result is STRING_AGG(name,','). The matcher runs over the
     * input as first given while each rewrite is spliced into outputQry; since a rewrite removes
     * the name it found, looking the matched text up again in the updated string reaches the next
     * call still to convert.
     */
    public static String doReplaceStragg(String input) {
        String outputQry = input;
        Pattern pattern = Pattern.compile("(?i)(?<!\\w)(stragg\\s*\\(|wm_concat\\s*\\()");
        Matcher matcher = pattern.matcher(outputQry);

        String rqdStr = null;
        String functionNme = null;
        while (matcher.find()) {
            // funcStr is the call text that doGetReplaceString returns for the text starting at
            // the matched name, and rqdStr is everything after its first occurrence, kept as the
            // tail of the rebuilt query.
            String funcStr = QueryConversionUtility.
                    doGetReplaceString(outputQry.substring(outputQry.indexOf(matcher.group(1))));
            String funcString = funcStr;

            rqdStr = outputQry.substring(outputQry.indexOf(funcStr));
            rqdStr = rqdStr.substring(funcString.length());

            // The name is taken from the call text so that the case-insensitive replaceAll below
            // renames the function actually found.
            if (QueryConversionUtility.containsCheck(funcStr, "stragg")) {
                functionNme = "stragg";
            } else if (QueryConversionUtility.containsCheck(funcStr, "wm_concat")) {
                functionNme = "wm_concat";
            }
            funcStr = funcStr.replaceAll("(?i)" + functionNme, "STRING_AGG");
            /**
             * STRING_AGG(expression,','), STRING_AGG(expression,',')
             */
            StringBuffer sbuf = new StringBuffer();
            // Drops the last character of the renamed call (its closing parenthesis), appends the
            // separator argument ,',' and a new closing parenthesis, then reattaches the text that
            // preceded and followed the original call.
            sbuf.append(outputQry.substring(0, outputQry.indexOf(funcString)))
                    .append(funcStr.substring(0, funcStr.length() - 1)).append(",").append("'")
                    .append(",").append("'").append(")").append(rqdStr);
            outputQry = sbuf.toString();

            sbuf.setLength(0);
        }

        return outputQry;
    }

    /**
     * Converts LISTAGG calls into STRING_AGG: a plain listagg(x) gets an empty separator when it
     * has none, and the WITHIN GROUP form moves its ORDER BY into the STRING_AGG argument list, or
     * into an adjacent OVER clause, through getQryWithin. Each iteration recomputes positions on
     * the current text because earlier rewrites change its length.
     */
    public static String doReplaceListagg(String inputQry) {
        String inputSql = inputQry;
        StringBuffer qryBuf = null;
        // The first alternative reaches from listagg to the next within group without crossing
        // another listagg, so its match text contains within and selects getQryWithin; the second
        // alternative matches a bare listagg( call.
        Pattern pattern =
                Pattern.compile("(?i)(?<!\\w)listagg(?:(?!\\blistagg\\b).)*?within\\s+group|(?<!\\w)listagg\\s*\\((.*?)\\s*");
        Matcher matcher = pattern.matcher(inputSql);


        String neededStr = null;

        while (matcher.find()) {
            // Lower-cased copy of the current text, used by getQryWithin for case-insensitive
            // searches of within, partition and over.
            String inputSqlLower = QueryConversionUtility.toLower(inputSql);

            String listStr = matcher.group(0);
            // Call text returned by doGetReplaceString for the text starting at this match;
            // functionStr keeps it unmodified so it can be found again after funcStr is edited.
            String funcStr = QueryConversionUtility.
                    doGetReplaceString(inputSql.substring(inputSql.indexOf(listStr)));
            String functionStr = funcStr;
            // Position of the call in the current text; everything before it is kept as the prefix
            // of the rebuilt query.
            int idx = inputSql.indexOf(funcStr);
            funcStr = getQryBuff(funcStr);

            funcStr = funcStr.replaceAll("(?i)(?<!\\w)listagg(?!\\w)", "STRING_AGG");

            if (QueryConversionUtility.containsCheck(listStr, "within")) {
                inputSql = getQryWithin(inputSql, inputSqlLower, funcStr, idx);
            } else {
                qryBuf = new StringBuffer();
                int funIndex = inputSql.indexOf(functionStr);

                // When the unmodified call text cannot be found again the statement is left as it
                // is for this match.
                if (funIndex != -1) {
                    neededStr = inputSql.substring(funIndex);
                    // The tail starts after the first closing parenthesis following the call
                    // start: for listagg(name) from t it is " from t", and the result is
                    // STRING_AGG(name,'') from t.
                    neededStr = neededStr.substring(neededStr.indexOf(')') + 1);
                    qryBuf = qryBuf.append(inputSql.substring(0, idx)).append(funcStr)
                            .append(neededStr);
                    inputSql = qryBuf.toString();
                }
            }

        }
        return inputSql;
    }

    /**
     * Rebuilds a LISTAGG ... WITHIN GROUP (ORDER BY ...) call. For listagg(name, ',') within group
     * (order by name), orderStr is order by name and, without a partitioned over clause, the call
     * becomes STRING_AGG(name, ','order by name); with over (partition by dept) directly after, it
     * becomes STRING_AGG(name, ',')over (partition by dept order by name). Positions come from the
     * first within and the first over in the whole statement.
     */
    private static String getQryWithin(String input, String inputSqlLower, String funcStr, int idx) {
        String inputSql = input;

        int withIndex = inputSqlLower.indexOf("within");
        String subStr = "";
        String orderStr = "";
        if (withIndex != -1) {
            subStr = QueryConversionUtility.doGetReplaceString((inputSql.substring(withIndex)));
            // withIndex is moved past the within group (...) clause, so the check below measures
            // the gap between its end and the start of over.
            withIndex = withIndex + subStr.length();
            // orderStr is the text between the clause's first opening parenthesis and its last
            // character, i.e. the ORDER BY contents without the enclosing parentheses.
            orderStr = subStr.substring(subStr.indexOf('(') + 1, subStr.length() - 1);
        }
        String neededStr;
        String partitionStr;
        String withinStr;
        StringBuffer qryBuf = new StringBuffer();
        int overIndex = -1;
        // listagg with order by and partition by
        if (inputSqlLower.contains("partition") &&
                (overIndex = inputSqlLower.indexOf("over")) - withIndex < 2) {

            partitionStr = QueryConversionUtility.doGetReplaceString((inputSql.substring(overIndex)));
            withinStr = partitionStr;
            // neededStr is the text after the first closing parenthesis from the over clause
            // onward, kept as the tail of the rebuilt query.
            neededStr = inputSql.substring(inputSql.indexOf(withinStr));
            neededStr = neededStr.substring(neededStr.indexOf(')') + 1);
            /*
             * listag uses string_agg with order by clause inside over clause
             */
            qryBuf = qryBuf.append(inputSql.substring(0, idx)).append(funcStr)
                    .append(partitionStr.substring(0, partitionStr.length() - 1)).append(" ")
                    .append(orderStr).append(")").append(neededStr);
            inputSql = qryBuf.toString();
        } else {
            // Without an adjacent partitioned over clause, the ORDER BY text goes before the
            // closing parenthesis of STRING_AGG and the tail after the within clause is kept; if
            // the clause text is not found the input is returned unchanged.
            int subIndex = inputSql.indexOf(subStr);
            if (subIndex != -1) {
                neededStr = inputSql.substring(subIndex);
                neededStr = neededStr.substring(neededStr.indexOf(')') + 1);
                qryBuf = qryBuf.append(inputSql.substring(0, idx))
                        .append(funcStr.substring(0, funcStr.length() - 1)).append(orderStr)
                        .append(")").append(neededStr);
                inputSql = qryBuf.toString();
            }
        }
        return inputSql;
    }

    /**
     * Adds an empty-string separator before the first closing parenthesis when the call text holds
     * no single quote: listagg(name) becomes listagg(name,''). Any quote, even one inside the
     * expression, counts as a separator being present.
     */
    private static String getQryBuff(String funcStr) {
        if (!funcStr.contains("'")) {
            StringBuffer qryBuf = new StringBuffer(funcStr);
            qryBuf = qryBuf.insert(funcStr.indexOf(')'), ",''");
            funcStr = qryBuf.toString();
        }
        return funcStr;
    }

    /**
     * Removes the parentheses around the first FROM (...) source that is not a subquery or a
     * #-prefixed placeholder, so FROM (emp) becomes from emp; String.replace then changes every
     * identical copy of that text in the statement.
     */
    public static String doRplBracesFrmTable(String input) {
        String inputQry = input;
        Pattern pattern = Pattern.compile("(?i)((?<!\\w)from\\s*\\((?!\\s*select|\\s*#))");
        Matcher matcher = pattern.matcher(inputQry);
        String funcStr = "";
        if (matcher.find()) {
            funcStr = QueryConversionUtility.
                    doGetReplaceString(inputQry.substring(inputQry.indexOf(matcher.group(1))));
            if (!funcStr.isEmpty()) {
                String funcRpl = "from " + QueryConversionUtility.removeParenthesis(funcStr);
                inputQry = inputQry.replace(funcStr, funcRpl);
            }
        }
        return inputQry;
    }

    /**
     * Rewrites SELECT statements that filter on ROWNUM into a form with a LIMIT clause. Each
     * pattern match is rebuilt by getReplacedInput and appended to sb, with the text before the
     * first select prefixed to the first rebuilt match. Remaining ROWNUM uses, as in UPDATE or
     * DELETE, go through updOrDelRownum in getOutput. Throws MigrationServiceException when the
     * ROWNUM value contains FOR UPDATE.
     */
    public static String doReplaceRownumFn(String inputQry) throws MigrationServiceException {
        StringBuffer sb = new StringBuffer();
        String replacedInput = inputQry;
        String startQry = "";
        // Groups: 2 select list, 3 FROM text, 4 WHERE text before the ROWNUM test, 5 the whole
        // ROWNUM test, 7 its operator, 8 its value, 9 and 10 the BETWEEN bounds, 11 what follows
        // (AND ..., GROUP, HAVING or ORDER BY ..., end of input, a semicolon, UNION ALL or MINUS).
        // #s#n#e# markers may sit between GROUP, HAVING or ORDER and BY.
        Pattern pattern = Pattern.compile("(?i)((?<!\\w)select\\s+(.*?)(?<!\\w)from(?!\\w)"
                + "(.*?)where\\s(.*?)?(?<!\\w)((?:\\w*\\()?\\s*rownum\\s*\\)?\\s*"
                + "((=|<=|>=|<|>)\\s*(.*?)|between(.*?)and(.*?)))(and.*"
                + "|group\\s+(?:#s#\\d+#e#\\s*)?by\\s+.*"
                + "|having\\s+(?:#s#\\d+#e#\\s*)?by\\s+.*"
                + "|order\\s+(?:#s#\\d+#e#\\s*)?by\\s+.*"
                + "|$|;|\\s*union\\s*all\\s*.*?|minus.*?))");

        Matcher matcher = pattern.matcher(replacedInput);

        int index = 0;

        // Text before the first select in the statement, or empty when there is no select.
        startQry = getOutQry(replacedInput, startQry);

        while (matcher.find()) {

            // Group 8 is null for the BETWEEN form, which leaves symbol empty until the bounds are
            // examined below.
            valueLocal.set(matcher.group(8));
            symbol.set("");
            String btnhgr = null;
            String endQry = "";

            index++;

            // A value containing FOR UPDATE stops the conversion with error DSC_ERR_002_004.
            if (QueryConversionUtility.containsCheck(valueLocal.get(), "FOR UPDATE")) {
                throw new MigrationServiceException("[DSC_ERR_002_004] "
                        + MessageLoader.getMessage("DSC_ERR_002_004"));
            }
            if (valueLocal.get() != null) {
                symbol.set(matcher.group(7).trim());
                valueLocal.set(valueLocal.get().trim());
                // For "10 minus select 1" the value becomes 10 and endQry starts with minus select
                // 1, so the limit can be placed before the set operator.
                Matcher rownumValMatcher = ROW_NUM_VAL_PAT.matcher(valueLocal.get());
                if (rownumValMatcher.find()) {
                    valueLocal.set(rownumValMatcher.group(1).trim());
                    endQry = rownumValMatcher.group(2);
                }
            }
            String btnlwr = matcher.group(9);
            if (btnlwr != null) {
                btnlwr = btnlwr.trim();
                // BETWEEN bounds must be integer literals: Integer.parseInt below throws
                // NumberFormatException for anything else, such as a bind variable.
                btnhgr = matcher.group(10).trim();
            }
            // The clause after the ROWNUM test is appended to any set-operator tail found above.
            endQry += matcher.group(11).trim();
            // BETWEEN 0 AND 10 becomes <= 10, i.e. limit 10; BETWEEN 3 AND 10 becomes > 10, which
            // doGetLmtVal maps to limit 0; BETWEEN 0 AND 0 sets neither operator nor value.
            if (btnlwr != null && btnhgr != null) {
                int hgr = Integer.parseInt(btnhgr);
                int lwr = Integer.parseInt(btnlwr);
                if (lwr == 0 && hgr > 0) {
                    symbol.set("<=");
                    valueLocal.set(btnhgr);
                } else if (lwr != 0) {
                    symbol.set(">");
                    valueLocal.set(btnhgr);
                }
            }

            // index counts matches, so only the first rebuilt statement receives the leading text.
            replacedInput = getReplacedInput(startQry, matcher, index, valueLocal.get(), endQry);
            sb.append(replacedInput);

        }


        replacedInput = getOutput(sb, replacedInput);


        return replacedInput;

    }

    /**
     * Uses the concatenated rewrites when any SELECT match was rebuilt and the input otherwise; if
     * the word ROWNUM is still present afterwards, updOrDelRownum converts UPDATE or DELETE forms.
     */
    private static String getOutput(StringBuffer sb, String input) {
        String replacedInput = input;
        if (!QueryConversionUtility.equalCheck(sb.toString(), "")) {
            replacedInput = sb.toString();
        }

        if (replacedInput.matches("(?i).*(?<!\\w)ROWNUM(?!\\w).*")) {
            replacedInput = updOrDelRownum(replacedInput);
        }
        return replacedInput;
    }

    /**
     * Returns the text before the first select as located by QueryConversionUtility.getIndex, or
     * the given default when the text has no select.
     */
    private static String getOutQry(String replacedInput, String input) {
        String startQry = input;
        if (replacedInput.matches("(?i).*select.*")) {
            startQry = replacedInput.substring(0,
                    QueryConversionUtility.getIndex(replacedInput, "select", 0));
        }
        return startQry;
    }

    /**
     * Turns a ROWNUM test in an UPDATE or DELETE WHERE clause into a trailing limit: delete from t
     * where rownum <= 10; becomes delete from t  limit 10;, and delete from t where rownum = 1 and
     * a = 1; loses its rownum test, has the leading and turned into WHERE and ends with limit 1;.
     */
    private static String updOrDelRownum(String replacedInput) {
        String result = replacedInput;
        //pattern to match rownum after where and also to avoid it inside groups.
        Pattern updateRownumPat =
                Pattern.compile("(?i)(.*(?<!\\w)(?:delete|update)\\s+.*?(?<!\\w)(?:from|set)(?!\\w).*?)(where\\s.*?(?<!\\w)(?:\\w*\\()?\\s*rownum\\s*\\)?\\s*(=|<=|>=|<|>)\\s*(\\w+)\\s*(?:and|or)?.*?;)");
        Matcher updateRownumMatcher = updateRownumPat.matcher(result);
        String startQrey;
        String endQry;
        while (updateRownumMatcher.find()) {
            // Group 3 is the operator and group 4 the value, mapped to the limit clause by
            // doGetLmtVal.
            String limitVal = doGetLmtVal(updateRownumMatcher.group(3).trim(),
                    updateRownumMatcher.group(4).trim());
            startQrey = updateRownumMatcher.group(1);
            endQry = updateRownumMatcher.group(2); // end part of query starting form where
            // Removes each where ROWNUM op value or and ROWNUM op value condition from the part of
            // the statement starting at WHERE.
            endQry = QueryConversionUtility
                    .replace(endQry, "(?i)(?:where|and)\\s*ROWNUM(?!\\w)\\s*(=|<=|>=|<|>)\\s*\\w+", "", true);
            // Everything up to the first semicolon is kept and the limit is placed before a new
            // semicolon.
            endQry = endQry.substring(0, endQry.indexOf(';')) + " " + limitVal + ";";
            //replace initial and/or with where clause
            if (QueryConversionUtility.toLower(endQry.trim()).startsWith("and")
                    || QueryConversionUtility.toLower(endQry.trim()).startsWith("or")) {
                endQry = endQry.replaceFirst("(?i)(?<!\\w)and(?!\\w)|(?<!\\w)or(?!\\w)",
                        QueryConversionUtility.toUpper("where"));
            }
            result = startQrey + endQry;
        }
        return result;
    }

    /**
     * Builds one rewritten SELECT from the current match: reads columns, FROM text and WHERE text
     * from the groups, stores the ROWNUM test in rownumStatement for doGetMigRownum, and prefixes
     * startQry only to the first match (index 1) when it is non-empty.
     */
    private static String getReplacedInput(String startQry, Matcher matcher, int index,
                                           String value, String endQry) {
        String cols;
        String from;
        String whereclause;
        String replacedInput;
        String inp;

        cols = matcher.group(2).trim();
        from = matcher.group(3);
        whereclause = matcher.group(4).trim();
        rownumStatement.set(matcher.group(5));
        replacedInput = doGetMigRownum(matcher.group(), cols, from, whereclause, endQry);
        inp = replacedInput;

        if (index == 1) {
            if (!startQry.isEmpty()) {
                inp = startQry + inp;
                replacedInput = inp;
            }
        }
        return replacedInput;
    }

    /**
     * Places the limit clause for one SELECT match. When the tail after the ROWNUM test is
     * something other than nothing, a lone semicolon or ); the statement is rebuilt from its parts
     * with the limit added to that tail; otherwise the ROWNUM test is cut out of the matched text
     * and the limit takes its place.
     */
    private static String doGetMigRownum(String rplInput, String columns, String from, String where,
                                         String endQuery) {
        String endQry = endQuery;
        String value = valueLocal.get();
        String limitVal;
        String wherePattern = "(?i)(where\\s+)?";
        String andPattern = "(?i)(and\\s+)?";

        String cols = columns;
        String replacedInput = rplInput;
        String whereclause = where;

        limitVal = null;

        if (!endQry.isEmpty() && !endQry.equals(";") && !endQry.replace(" ", "").equals(");")) {
            if (!endQry.isEmpty()) {
                limitVal = doGetLmtVal(symbol.get(), value);
                if (cols.equals("*")) {
                    cols = "*";
                }

                // The limit goes before a UNION or MINUS tail, before the semicolon of a tail that
                // has one, or at the end otherwise; for the tail order by a; with < 5 it becomes
                // order by a limit 5-1;.
                if (endQry.matches("(?i).*\\s*(union|minus)\\s*.*")) {
                    endQry = limitVal + " " + endQry + " ";
                } else if (endQry.contains(";")) {
                    endQry = endQry.replace(";", " " + limitVal + ";");
                } else {
                    endQry += " " + limitVal;
                }

                // With WHERE text before the test, getRplInp keeps it minus its last word; with
                // none and a tail not starting with and/or, the WHERE clause is dropped; a tail
                // starting with and/or has that word turned into WHERE by getQry.
                if (!whereclause.isEmpty()) {
                    replacedInput = getRplInp(from, endQry, whereclause, cols);
                } else if (!QueryConversionUtility.toLower(endQry.trim()).
                        startsWith("and") && !QueryConversionUtility.toLower(endQry.trim()).
                        startsWith("or")) {
                    replacedInput = "select " + cols + " " + "from" + from + " " + endQry;
                } else {
                    replacedInput = getQry(from, endQry, cols);
                }
            }
        } else {
            // Example: select * from t where a = 1 and rownum <= 10; has the tail ;, so rownum <=
            // 10 is replaced by limit 10 and the and before it is removed, giving select * from t
            // where a = 1 limit 10;.
            limitVal = doGetLmtVal(symbol.get(), value);
            // replace the rownum condition (with an optional leading where) by the limit clause
            // and drop an and left in front of the limit clause
            replacedInput = replacedInput.replaceFirst(wherePattern
                    + QueryConversionUtility.santizePattern(rownumStatement.get()), limitVal);
            replacedInput = replacedInput.replaceFirst(
                    andPattern + QueryConversionUtility.santizePattern(limitVal), limitVal);
        }
        return replacedInput;
    }

    /**
     * Used when the WHERE text before the ROWNUM test is empty and the tail starts with and/or:
     * select * from t where rownum = 1 and b = 2; becomes select * from t  WHERE b = 2 limit 1;
     * (spacing follows the captured FROM text).
     */
    private static String getQry(String from, String endQry, String cols) {
        String replacedInput = "select " + cols + " " + "from" + from + " "
                + endQry.replaceFirst("(?i)(?<!\\w)and(?!\\w)|(?<!\\w)or(?!\\w)", QueryConversionUtility.toUpper("where"));
        return replacedInput;
    }

    /**
     * Keeps the WHERE text before the ROWNUM test minus its last word, which is the connective
     * joined to the test: a = 1 and becomes a = 1. Text without a space is kept whole.
     */
    private static String getRplInp(String from, String endQry, String input, String cols) {
        String whereclause = input;
        int whereIndex = whereclause.lastIndexOf(' ');
        if (whereIndex != -1) {
            whereclause = whereclause.substring(0, whereIndex);
        }
        String replacedInput =
                "select " + cols + " " + "from" + from + " where " + whereclause + " " + " "
                        + endQry;
        return replacedInput;
    }

    /**
     * Replaces ROWNUM in a select list by ROW_NUMBER() OVER (): a bare rownum column becomes
     * ROW_NUMBER() OVER () AS ROWNUM and rownum + 1 as rn becomes ROW_NUMBER() OVER () + 1 as rn.
     * Both greedy groups make the list the text between the last select and the last from after
     * it.
     */
    public static String doReplaceColRownumFn(String inputQry) {
        String replacedInput = inputQry;
        Pattern pattern = Pattern.compile("(?i)(.*)(?<!\\w)select\\s+(.*)(?<!\\w)from(?!\\w)(.*)");
        Matcher matcher = pattern.matcher(inputQry);
        String cols = "";
        if (matcher.find()) {
            cols = matcher.group(2);
        }

        List<String> colList = null;
        String columns = null;
        if (QueryConversionUtility.containsCheck(cols, "rownum")) {
            ColumnSplitter splitter = new ColumnSplitter();
            colList = splitter.doGetAllColumns(cols);
            int colSize = colList.size();
            for (int iIndex = 0; iIndex < colSize; iIndex++) {
                String col = colList.get(iIndex);
                // #S#n#E# markers are stripped before testing; only columns that are rewritten are
                // written back, and they lose their markers.
                col = col.replaceAll("(?i)#S#\\d+#E#", "").trim();
                if (col.matches("(?i).*(?<!\\w)ROWNUM(?!\\w).*")) {
                    if (col.equalsIgnoreCase("rownum")) {
                        col = "ROW_NUMBER() OVER () AS ROWNUM";
                        colList.set(iIndex, col);
                    } else if (QueryConversionUtility.containsCheck(col, "rownum")) {
                        col = col.replaceAll("(?i)rownum(?!\\w)", "ROW_NUMBER() OVER ()");
                        colList.set(iIndex, col);
                    }
                }
            }
            // The column list is rejoined with a trailing space and every copy of the old list
            // text in the statement is replaced.
            columns = QueryConversionUtility.doGetStrFrmListWithComma(colList) + " ";
            replacedInput = replacedInput.replace(cols, columns);
        }
        return replacedInput;
    }

    /**
     * Maps operator and value to a limit clause: "<=" n gives "limit n", "<" n gives the text
     * "limit n-1", ">=" 1 gives "", "=" 1 gives "limit 1", "=" with a quoted value gives "limit"
     * plus that value, and any other "=", ">=" or ">" gives "limit 0". Any other pair returns
     * null. As a side effect valueLocal ends up holding the canonicalized value.
     */
    private static String doGetLmtVal(String symbol, String val) {
        valueLocal.set(val);
        String limitVal = null;
        valueLocal.set(QueryConversionUtility.canonicalizeString(valueLocal.get()));
        if ("<=".equals(symbol)) {
            limitVal = "limit " + valueLocal.get();
        } else if ("<".equals(symbol)) {
            limitVal = "limit " + valueLocal.get() + "-" + 1;
        } else if (">=".equals(symbol) && "1".equals(valueLocal.get())) {
            // ROWNUM >= 1 holds for every row, so no limit clause is produced.
            limitVal = "";
        } else if ("=".equals(symbol) && "1".equals(valueLocal.get())) {
            limitVal = "limit 1";
            //converts ROWNUM = 'I';
        } else if ("=".equals(symbol) && valueLocal.get().contains("'")) {
            limitVal = "limit " + valueLocal.get();
        } else if (">=".equals(symbol)) {
            limitVal = "limit 0";
        } else if (">".equals(symbol) || "=".equals(symbol)) {
            limitVal = "limit 0";
        }
        return limitVal;
    }

    /**
     * Rewrites NVL2(a, b, c) into the text held by the NVL2Replace property followed by
     * a,null,c,b). Single-quoted literals are swapped for ~VLNCMT~ placeholders first so commas
     * and parentheses inside them cannot split arguments, and are restored at the end. Calls with
     * fewer than three arguments stay unchanged.
     */
    public static String doReplaceNVLFn(String inputQuery) {
        String inputQry = inputQuery;
        Map<String, String> commentMap = new LinkedHashMap<>(10);
        inputQry = QueryConversionUtility.getSingleOrDoubleQuoteMap(inputQry, commentMap,
                "'", "'.*?'", "~VLNCMT~");
        String replacedInput = inputQry;
        Pattern pattern = Pattern.compile("(?i)(?<!\\w)NVL2\\s*\\(");
        Matcher matcher = pattern.matcher(inputQry);
        String subString = null;
        String nvlFnStr = null;
        List<String> nvlColParams = null;
        ColumnSplitter splitter = new ColumnSplitter();
        while (matcher.find()) {
            subString = inputQry.substring(matcher.start());
            nvlFnStr = QueryConversionUtility.doGetReplaceString(subString);
            // The text between the call's first ( and last ) is split into arguments by
            // ColumnSplitter.
            nvlColParams = splitter.doGetAllColumns(nvlFnStr.substring(nvlFnStr.indexOf('(') + 1,
                    nvlFnStr.lastIndexOf(')')));
            if (nvlColParams.size() > 2) {
                String replacementStr = DBPropertyLoader.getStringProperty("NVL2Replace") +
                        nvlColParams.get(0) + "," + "null" + "," + nvlColParams.get(2) + "," +
                        nvlColParams.get(1) + ")";
                // String.replace changes every identical copy of the call text in the statement.
                replacedInput = replacedInput.replace(nvlFnStr, replacementStr);
            }
        }
        replacedInput = QueryConversionUtility.
                getRplFromMap(replacedInput, commentMap, "(~VLNCMT~\\d+#)");
        return replacedInput;
    }

    /**
     * Applies schema-level keyword rewrites to one DDL or PL/SQL statement. Global temporary table
     * names are mapped first and string literals masked as ##QUOTE## placeholders; keyword
     * changes, ALTER TABLE ADD PARTITION, storage parameters, ENABLE, PCTUSED, RESULT_CACHE and
     * REVERSE follow, and the literals are restored last so no step rewrites text inside quotes.
     * uniqueConsPartition names tables whose partition clauses callCommentPartition treats
     * separately.
     */
    public static String doPreSchemaKeywordChanges(String inputQry,
                                                   Set<String> uniqueConsPartition)
            throws MigrationServiceException {
        String output = inputQry;

        Map<String, String> globalMap = OracleMigrationService.getGlobalTempMap();
        output = QueryConversionUtility.doRplFromMap(output, globalMap);
        output = OracleMapHelperExt.doChangeGlobalTmpTbl(output);

        Map<String, String> quoteMap = new LinkedHashMap<>(10);
        output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);

        output = doMigrateKeywords(uniqueConsPartition, output);
        // Only ALTER TABLE ... ADD PARTITION statements go through removePartitionInAlter.
        if (output.matches("(?i).*?(?<!\\w)alter(?!\\w).*?(?<!\\w)table(?!\\w).*?"
                + "(?<!\\w)add\\s+partition(?!\\w).*")) {
            output = removePartitionInAlter(output);
        }
        Map<String, String> commentMap = new LinkedHashMap<>(10);
        output = doCommentStorageParam(output, commentMap);
        output = QueryConversionUtility.getSingleOrDoubleQuoteMap(output, commentMap, "/*",
                "\\/\\*.*?\\*\\/", "##COMMENT##");
        // ENABLE is commented in a CREATE TABLE only when the trimmed statement has a standalone
        // enable followed by a semicolon.
        if (output.trim().matches("(?i)create\\s+table.*(?<!\\w)(enable)(?!\\w).*?;")) {
            output = commentEnableInCreateTable(output);
        }

        output = checkAlterModifyEnableComment(output);
        if (QueryConversionUtility.containsCheck(output, "PCTUSED")) {
            output = output.replaceAll("(?i)(?<!\\w)(PCTUSED\\s+\\d+)", "/*$1*/");
        }

        output = QueryConversionUtility.getRplFromMap(output, commentMap, "(##COMMENT##\\d+#)");
        if (QueryConversionUtility.containsCheck(output, "RESULT_CACHE")) {
            output = OracleMapHelperExt.doRmvResultCache(output);
        }
        if (output.matches("(?i).*(?<!\\w)REVERSE(?!\\w).*")) {
            String patternString = "(?i)(?<!\\w)REVERSE(?!\\w)";
            output = doCommentKeyword(patternString, output);
        }
        // Literals are restored only after every keyword step has run.
        output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");

        return output;
    }

    /**
     * Runs keyword rewrites in a fixed order, each only when containsCheck finds its keyword: LONG
     * declarations, schema-qualified function names, REPLACE, TO_CLOB, foreign keys, reserved
     * column names, NOLOGGING, ROWID and PARTITION BY clauses.
     */
    private static String doMigrateKeywords(Set<String> uniqueConsPartition, String input) {
        String output = input;
        OracleUtility util = new OracleUtility();
        StringBuffer varrayDecVars = new StringBuffer();
        if (QueryConversionUtility.containsCheck(output, "LONG")) {
            output = util.doMigrateDeclareStmt(output, varrayDecVars);
        }
        output = toAddSchemaNameInFunc(output);
        if (QueryConversionUtility.containsCheck(output, "Replace")) {
            output = util.doModifyReplaceFunction(output);
        }
        if (QueryConversionUtility.containsCheck(output, "to_clob")) {
            output = util.doReplaceClob(output);
        }
        output = OracleMapHelperExt.doCommentForeignKey(output);
        output = doAddQuotesforGaussKeywords(output);

        if (QueryConversionUtility.containsCheck(output, "nologging")) {
            output = OracleMapHelperExt.doRplNoLogging(output);
        }
        if (QueryConversionUtility.containsCheck(output, "rowid")) {
            // Each standalone rowid becomes the datatype named by the rowIdDataType property.
            output = output.replaceAll("(?i)(?<!\\w)rowid(?!\\w)",
                    DBPropertyLoader.getStringProperty("rowIdDataType"));
        }
        String partitionBy = "partition by ";
        // Tablespaces in partition clauses are commented first when the RemovePartitionTS feature
        // is on; callCommentPartition then handles the partition clause itself.
        if (QueryConversionUtility.containsCheck(output, partitionBy)
                && FeatureLoader.getBooleanProperty("RemovePartitionTS")) {
            output = OracleUtility.doCommentTableSpace(output);
        }
        if (QueryConversionUtility.containsCheck(output, partitionBy)) {
            output = callCommentPartition(output, uniqueConsPartition);
        }
        return output;
    }

    /**
     * Comments out a standalone ENABLE in an ALTER TABLE statement unless it is followed by
     * CONSTRAINT, VALIDATE, NOVALIDATE, PRIMARY KEY or UNIQUE. The step is skipped for statements
     * containing ALTER and modify when the MigSupForAlterTableModify feature is on.
     */
    private static String checkAlterModifyEnableComment(String input) {
        boolean checkMigrateModify = false;
        String output = input;
        if (QueryConversionUtility.containsCheck(output,
                "ALTER ".trim()) && QueryConversionUtility.containsCheck(output, "modify") &&
                FeatureLoader.getBooleanProperty("MigSupForAlterTableModify")) {
            checkMigrateModify = true;
        }
        if (output.trim().matches("(?i)alter\\s+table.*(?<!\\w)(enable)(?!\\w|" +
                "\\s+constraint|\\s+VALIDATE|\\s+NOVALIDATE"
                + "|\\s+PRIMARY\\s+KEY|\\s+UNIQUE).*?;") && !checkMigrateModify) {
            output = commentEnableInAlterTable(output);
        }
        return output;
    }

    /**
     * Runs only with the commentStorageParameter feature on: comments LOB (...) STORE clauses,
     * masks all comments as ##COMMENT## placeholders in the shared commentMap, comments
     * unsupported storage keywords and STORAGE (...) clauses, then restores the masked comments.
     * The placeholders keep the keyword pass from wrapping text already inside a comment.
     */
    private static String doCommentStorageParam(String output, Map<String, String> commentMap) {
        String newOutput = output;
        if (FeatureLoader.getBooleanProperty("commentStorageParameter")) {
            String pattern = "(?i)(?<!\\w)Lob\\s+\\(.*?\\)\\s+STORE";
            newOutput = QueryConversionUtility.doCommentStoreClause(newOutput, pattern);
            newOutput = QueryConversionUtility.
                    getSingleOrDoubleQuoteMap(newOutput,
                            commentMap, "/*", "\\/\\*.*?\\*\\/", "##COMMENT##");
            newOutput = doCommentUnsupportedKeywords(newOutput);
            if (newOutput.matches("(?i).*(?<!\\w)STORAGE\\s*\\(.*")) {
                String patternString = "(?i)(?<!\\w)STORAGE\\s*\\((.*?)\\)";
                newOutput = doCommentKeyword(patternString, newOutput);
            }
            newOutput = QueryConversionUtility.getRplFromMap(newOutput,
                    commentMap, "(##COMMENT##\\d+#)");
        }
        return newOutput;
    }

    private static String commentEnableInCreateTable(String outputQry) {
        String output = outputQry;
        if (QueryConversionUtility.containsCheck(output, "enable")) {
            String enableQry;
            StringBuffer sb = new StringBuffer();
            String[] commaSplitArrays = QueryConversionUtility.doGetArrSplit(output, ",");
            for (String anArr : commaSplitArrays) {
                enableQry = anArr;
                enableQry = QueryConversionUtility.doReplaceSpecificGrp(enableQry,
                        "(?<!\\w)(enable)(?!\\w)", "/*", "*/", 1, true);
                if (!enableQry.endsWith(";")) {
                    sb.append(enableQry).append(",");
                } else {
                    sb.append(enableQry);
                }
            }
            output = sb.toString();
        }
        return output;
    }

    private static String commentEnableInAlterTable(String outputQry) {
        String output = outputQry;
        Pattern enableAlter = Pattern.compile("(?i)alter\\s+table.*(?<!\\w)(enable)"
                + "(?!\\w|\\s+constraint|\\s+VALIDATE|\\s+NOVALIDATE"
                + "|\\s+PRIMARY\\s+KEY|\\s+UNIQUE).*?;");
        Matcher enableAlterMatcher = enableAlter.matcher(output);
        String alterKey = "";
        String rplAlter = "";
        int start = 0;
        int temp = 0;
        int end = 0;
        StringBuffer sb = new StringBuffer();
        while (enableAlterMatcher.find()) {
            alterKey = enableAlterMatcher.group(1);
            rplAlter = "/*" + alterKey + "*/";
            temp = enableAlterMatcher.start(1);
            end = enableAlterMatcher.end(1);
            sb.append(output.substring(start, temp));
            sb.append(rplAlter);
            start = end;
        }
        // end is 0 when nothing matched, so the whole input is copied.
        sb.append(output.substring(end));
        output = sb.toString();
        return output;
    }

    /**
     * Quotes reserved column names in a CREATE TABLE column list or an ALTER TABLE ADD/MODIFY
     * list: a definition whose first word is limit, function, left, right, xmin, xmax or maxvalue
     * gets that word upper-cased in double quotes, so limit number becomes "LIMIT" number. Only
     * the first match of the pattern in the statement is handled.
     */
    private static String doAddQuotesforGaussKeywords(String input) {
        String output = input;
        Pattern pattern =
                Pattern.compile("(?i)((.*create\\s+table" +
                        ".*?\\(|.*alter\\s+table.*(?<!\\w)(?:add|modify)\\s*\\())(.*)(\\).*)");
        Matcher matcher = pattern.matcher(output);
        if (matcher.find()) {
            String columns = matcher.group(3);
            String rplColms = columns;
            // Splits on commas that are not followed by a ) before the next (, so number(10,2)
            // stays in one piece.
            for (String col : columns.split(",(?![^(]*\\))")) {
                col = col.trim();
                if (QueryConversionUtility.containsCheck(col, " ")) {
                    String colPart = col.substring(0, col.indexOf(' '));
                    if (colPart.matches("(?i)(?<!\\w)limit|function|left|right|xmin|xmax|maxvalue(?!\\w)")) {
                        StringBuffer colBuf = new StringBuffer();
                        colBuf.append("\"").append(QueryConversionUtility.toUpper(colPart))
                                .append("\"");
                        // replaceFirst changes the first occurrence of that word anywhere in the
                        // list text.
                        rplColms = rplColms.replaceFirst(colPart, colBuf.toString());
                    }
                }
            }
            output = output.replace(columns, rplColms);
        }
        return output;
    }

    /**
     * Wraps a single column name in double quotes when its trimmed text is one of the same
     * reserved words, keeping its case and any surrounding whitespace: left becomes "left".
     */
    public static String doAddQuotesForGuassKeyowrds(String col) {
        String colm = col;
        StringBuffer colBuf = new StringBuffer();
        if (colm.trim().matches("(?i)(?<!\\w)limit|function|left|right|xmin|xmax|maxvalue(?!\\w)")) {
            colBuf.append("\"").append(colm).append("\"");
            return colBuf.toString();
        }
        return colm;
    }

    /**
     * Chooses how the PARTITION BY clause of a CREATE TABLE is handled. The lower-cased table name
     * is looked up in uniqueConsPartition; for such tables the uniqueConsForPartitonedTable
     * property chooses between commenting the whole clause and doCommentSubPartClause. Other
     * tables have list partitions recorded by addPartitionToMap and commented, hash partitions
     * commented, and range partitions passed to doCommentSubPartClause.
     */
    private static String callCommentPartition(String outputQry, Set<String> uniqueConsPartition) {
        String output = outputQry;
        Pattern patternTable = Pattern.compile("(?i)(?<!\\w)CREATE(?!\\w)"
                + ".*?(?<!\\w)TABLE(?!\\w).*?(\\w*\\.?\\w+).*?;");
        Matcher matcherTable = patternTable.matcher(outputQry);
        String schemaTableNme = "";
        if (matcherTable.find()) {
            schemaTableNme = QueryConversionUtility.toLower(matcherTable.group(1));
        }
        // Whitespace around every opening parenthesis is removed, so the rest of this method and
        // its helpers see forms such as list(region).
        output = output.replaceAll("\\s*\\(\\s*", "(");
        if (!schemaTableNme.equals("") && uniqueConsPartition != null
                && QueryConversionUtility.
                containsCheckCollec(uniqueConsPartition, schemaTableNme)
                && output.matches("(?i).*(?<!\\w)PARTITION\\s+BY\\s+(?:LIST|HASH|RANGE)(?!\\w).*")) {
            if ("comment_partition".equalsIgnoreCase(
                    FeatureLoader.getStringProperty("uniqueConsForPartitonedTable"))) {
                output = QueryConversionUtility.doReplaceSpecificGrp(output,
                        "(?i)(?<!\\w)(partition" +
                                "\\s+by\\s+(?:hash|list|range)\\s*\\(.*?)(as" +
                                "\\s*\\(##QUERY##\\d+#\\)|;|$)", "/*", "*/", 1, true);
            } else {
                output = OracleUtility.doCommentSubPartClause(output);
            }
        } else {
            if (output.matches("(?i).*(?<!\\w)PARTITION\\s+BY\\s+LIST(?!\\w).*")) {
                output = addPartitionToMap(output);
                output = OracleUtility.doCommentPartition(output,
                        "(?i)(?<!\\w)(partition" +
                                "\\s+by\\s+list\\s*\\(.*?)(as\\s*\\(##QUERY##\\d+#\\)|" +
                                ";|$)", "RemoveListPartition");
            } else {
                if (output.matches("(?i).*(?<!\\w)PARTITION\\s+BY\\s+HASH(?!\\w).*")) {
                    output = OracleUtility.doCommentPartition(output,
                            "(?i)(?<!\\w)(partition" +
                                    "\\s+by\\s+hash\\s*\\(.*?)(as" +
                                    "\\s*\\(##QUERY##\\d+#\\)|;|$)", "RemoveHashPartition");
                } else {
                    if (output.matches("(?i).*(?<!\\w)PARTITION\\s+BY\\s+RANGE(?!\\w).*")) {
                        output = OracleUtility.doCommentSubPartClause(output);
                    }
                }
            }
        }
        return output;
    }

    /**
     * Records a list-partitioned table through OracleMigrationService.addCreateTypeMap: table ->
     * partition type as written, table_name -> key column, and name_PARTITION_NAME -> values for
     * each partition. For PARTITION BY LIST (region) (PARTITION p_e VALUES ('E'), PARTITION p_w
     * VALUES ('W')); the entries include p_e_PARTITION_NAME -> ('E').
     */
    public static String addPartitionToMap(String input) {
        String output = input;
        // Lower-case partition is upper-cased by a case-sensitive replace so the split on
        // PARTITION below sees each entry; other mixed-case spellings stay as written.
        output = output.replace("partition", "PARTITION");
        Pattern listPart = Pattern.
                compile("(?i)partition\\s+by\\s+(list)\\s*\\(\\s*(\\w+)\\s*\\)\\s*\\((.*?)\\)\\s*;");
        Matcher listMatch = listPart.matcher(output);
        String partitionType = "";
        String partitionName = "";
        String partitionVal = "";
        if (listMatch.find()) {
            String tableName = QueryConversionUtility.getTableName(output).trim();
            partitionType = listMatch.group(1);
            partitionName = listMatch.group(2);
            partitionVal = listMatch.group(3);
            OracleMigrationService.addCreateTypeMap(tableName, partitionType);
            OracleMigrationService.addCreateTypeMap(tableName + "_name", partitionName);
            String[] splitPartition = QueryConversionUtility.doGetArrSplit(partitionVal, "PARTITION");
            for (String splitPart : splitPartition) {
                Matcher valMatch = VALUES_PAT.matcher(splitPart);
                if (valMatch.find()) {
                    OracleMigrationService.
                            addCreateTypeMap(valMatch.group(1) + "_PARTITION_NAME", valMatch.group(2));
                }
            }
        }
        return output;
    }

    /**
     * Picks the handling for ALTER TABLE ... ADD PARTITION: a VALUES LESS THAN partition goes to
     * doChangeAlterSubpartition unless RemoveRangeSubPartition is false, any other VALUES
     * partition is commented under the list setting, and a partition without VALUES under the hash
     * setting.
     */
    private static String removePartitionInAlter(String outputQry) {
        String output = outputQry;
        if (output.matches("(?i).*?(?<!\\w)add\\s+partition\\s+\\w+"
                + "\\s+values\\s+less\\s+than(?!\\w).*") &&
                !"false".equalsIgnoreCase(FeatureLoader.
                        getStringProperty("RemoveRangeSubPartition"))) {
            output = OracleUtility.doChangeAlterSubpartition(output);
        } else {
            if (output.matches("(?i).*?(?<!\\w)add\\s+partition\\s+\\w+"
                    + "\\s+values(?!\\w).*")) {
                output = OracleUtility.doCmntAlterTblPartition(output, "RemoveListPartition");
            } else {
                output = OracleUtility.doCmntAlterTblPartition(output, "RemoveHashPartition");
            }
        }
        return output;
    }

    /**
     * Finds each exception section that runs from EXCEPTION through the last WHEN handler's
     * semicolon up to the END; closing the block, and passes it through
     * doReplaceUnsupportedException and then doHandleDupValOnIndex, which maps WHEN
     * DUP_VAL_ON_INDEX THEN to a test on sqlstate = 23505. Text between sections is copied
     * unchanged.
     */
    protected static String doHandleUnsupportedException(String input) {
        String output = input;

        //regex - [Exception]...[END;]
        Pattern pattern = Pattern.compile("(?i)EXCEPTION\\s*(?:\\s*#S#\\d+#E#)?"
                + "\\s*WHEN.*?;(\\s*#S#\\d+#E#)?(?=\\s*END\\s*;)");
        Matcher matcher = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        int tempIndex = 0;
        while (matcher.find()) {
            String outGrp = matcher.group();
            int startIndex = matcher.start();
            sb.append(output.substring(tempIndex, startIndex));
            //comment whole exception clause on finding unsupported exception type
            outGrp = QueryConversionUtility.doReplaceUnsupportedException(outGrp);
            //converting dup_val_on_index to primary key violation
            outGrp = QueryConversionUtility.
                    doHandleDupValOnIndex(outGrp, "(?i)WHEN\\s+DUP_VAL_ON_INDEX\\s+THEN"
                            + "(.*?;\\s*)(\\s*#S#\\d+#E#)?(?=\\s*(WHEN|$))", " sqlstate = 23505 ");
            sb.append(outGrp);
            tempIndex = matcher.end();

        }
        String endStr = output.substring(tempIndex);
        sb.append(endStr);
        return sb.toString();
    }

    /**
     * Normalises operators written with inner spaces: a < = b becomes a <= b and a ! = b becomes a
     * != b. When no whitespace precedes an operator a space is added, so x<>y becomes x <>y. Each
     * replaceAll rewrites every copy of that operator text in the statement.
     */
    private static String doRmvSpcBtnRelationalOptr(String input) {
        String output = input;
        Matcher matcher = PATTERN_SPC_OPTR.matcher(input);
        String optr = null;
        String rpl = null;
        while (matcher.find()) {
            String space = matcher.group(1);
            optr = matcher.group(2);
            rpl = optr.replaceAll("\\s*", "");
            if (space.isEmpty()) rpl = " " + rpl;
            output = output.replaceAll(optr, rpl);
        }
        return output;
    }

    /**
     * Turns v_list.count, in any case, into (SELECT COUNT(*) FROM v_list); typeVar is inserted
     * into the pattern as given.
     */
    protected static String doUDTCount(String inputBegin, String typeVar) {
        String begin = inputBegin;
        Pattern patternCnt = Pattern.compile("(?i)(" + typeVar + "\\.count(?!\\w))");
        Matcher matcherCnt = patternCnt.matcher(begin);
        while (matcherCnt.find()) {
            begin = begin.replace(matcherCnt.group(1), "(SELECT COUNT(*) FROM " + typeVar + ")");
        }
        return begin;
    }

    /**
     * Converts PL/SQL TYPE ... IS TABLE OF declarations according to the plsqlCollection property.
     * In localtable mode record types go through doRecordTypeMigration and table types are
     * commented out and registered via addTblToMap for later temporary tables; in VARRAY mode
     * table types indexed by BINARY_INTEGER become VARRAY declarations.
     * handleCommentDeclareTypesSub then adjusts variables and the header and joins them.
     */
    protected static String doCommentDeclareTypes(Map<String, String> declareTypes,
                                                  String declare,
                                                  Map<String, String> createTypesDBMap,
                                                  String header, Map<String, String> recordTypes) {
        String declareOp = declare;
        String varrayDeclare = declareOp;
        String headerOp = header;
        // colList is the declare section split on semicolons before any rewrite;
        // handleCommentDeclareTypesSub looks for variable declarations in these pieces.
        List<String> colList = Arrays.asList(declareOp.split(";"));
        // Groups: 1 the whole declaration, 2 the type name, 3 the element type with an optional
        // (...) size, 4 the rest before the semicolon, such as %ROWTYPE or INDEX BY
        // BINARY_INTEGER.
        Pattern patternType =
                Pattern.compile("(?i)((?<!\\w)type\\s+(\\w+)" +
                        "\\s+(?:is|as)\\s+table\\s+of\\s+(\\w+(?:\\(.*?\\))?)(.*?);)");
        // The matcher scans the declare text as it was before doRecordTypeMigration; later edits
        // use String.replace with the matched text, so they apply while that text is still
        // present.
        Matcher matcherType = patternType.matcher(declareOp);

        /*plsql type into table of ctas*/
        List<String> typesLst = new ArrayList<>(10);
        String plsqlCollection = FeatureLoader.getStringProperty("plsqlCollection");
        if (QueryConversionUtility.equalCheck(plsqlCollection, "localtable")) {
            declareOp = doRecordTypeMigration(declareTypes, declareOp, typesLst, recordTypes);
        }
        while (matcherType.find()) {
            String typeCreate = matcherType.group(1);
            String ddlTbl = matcherType.group(2);
            String dmlTbl = matcherType.group(3);
            String supportUDT = matcherType.group(4);

            if (QueryConversionUtility.equalCheck(plsqlCollection, "localtable")) {
                declareOp = declareOp.replace(typeCreate, "/*" + typeCreate + "*/");
                if (supportUDT != null) {
                    // getDMLTbl encodes the element type and any column reference with ~#~ markers
                    // that doGetCreateTblForTypes reads.
                    dmlTbl = getDMLTbl(dmlTbl, supportUDT);
                }

            } else if (QueryConversionUtility.equalCheck(plsqlCollection, "VARRAY")) {
                // A declare section mentioning binary_integer gets VARRAY rewrites on
                // varrayDeclare; otherwise the type is commented out in declareOp when the section
                // has no RECORD.
                if (QueryConversionUtility.containsCheck(declareOp, "binary_integer")) {
                    varrayDeclare = getDecVarray(varrayDeclare, typeCreate, dmlTbl);
                } else {
                    declareOp = getDecOper(declareOp, typeCreate);
                }
            }
            typesLst.add(typeCreate);
            ddlTbl = QueryConversionUtility.toUpper(ddlTbl);
            addTblToMap(declareTypes, createTypesDBMap, ddlTbl, dmlTbl);
        }

        // In VARRAY mode the result is varrayDeclare, which starts from the original text and
        // carries only the getVarrayDeclare edits.
        declareOp = checkVarray(declareOp, varrayDeclare, plsqlCollection);

        declareOp = handleCommentDeclareTypesSub(declareTypes,
                createTypesDBMap, declareOp, headerOp, colList);
        return declareOp;
    }

    private static String checkVarray(String input, String varrayDeclare, String plsqlCollection) {
        String declareOp = input;
        if (QueryConversionUtility.equalCheck(plsqlCollection, "VARRAY")) {
            declareOp = varrayDeclare;
        }
        return declareOp;
    }

    /**
     * Registers a table type: declareTypes gets MIG_<name> -> element description and
     * createTypesDBMap gets <name> -> typ_col, with double quotes removed from the name. For TYPE
     * emp_tab IS TABLE OF emp%ROWTYPE the entries are MIG_EMP_TAB -> emp and EMP_TAB -> typ_col.
     */
    private static void addTblToMap(Map<String, String> declareTypes,
                                    Map<String, String> createTypesDBMap,
                                    String table, String dmlTbl) {
        String ddlTbl = table;
        ddlTbl = ddlTbl.contains("\"") ? ddlTbl.replace("\"", "") : ddlTbl;
        declareTypes.put("MIG_" + ddlTbl, dmlTbl);
        createTypesDBMap.put(ddlTbl, "typ_col");
    }

    /**
     * The VARRAY rewrite happens only when an element type was captured.
     */
    private static String getDecVarray(String input, String typeCreate, String dmlTbl) {
        String varrayDeclare = input;
        if (dmlTbl != null) {
            varrayDeclare = getVarrayDeclare(varrayDeclare, typeCreate, dmlTbl);
        }
        return varrayDeclare;
    }

    /**
     * Comments out the whole TABLE OF declaration unless the declare section contains the word
     * RECORD anywhere.
     */
    private static String getDecOper(String input, String typeCreate) {
        String declareOp = input;
        if (!declareOp.matches("(?i).*(?<!\\w)RECORD(?!\\w).*")) {
            declareOp = declareOp.replace(typeCreate, "/*" + typeCreate + "*/");
        }
        return declareOp;
    }

    /**
     * Encodes the element description: TABLE OF VARCHAR2(20) gives VARCHAR2(20)~#~ (a plain
     * datatype), TABLE OF emp.ename%TYPE gives emp~#~ename (one column of a table), and TABLE OF
     * emp%ROWTYPE gives emp (a whole row). Any INDEX BY part is removed first.
     */
    private static String getDMLTbl(String table, String supportUDT) {
        String dmlTbl = table;
        supportUDT = supportUDT.replaceAll("(?i)(?<!\\w)index(?!\\w).*", "").trim();
        if (supportUDT.isEmpty()) {
            dmlTbl = dmlTbl + "~#~";
        } else if (supportUDT.charAt(0) == '.' && supportUDT.contains("%")) {
            dmlTbl = dmlTbl + "~#~" + supportUDT.substring(1, supportUDT.indexOf('%'));
        } else if (supportUDT.charAt(0) != '%') {
            dmlTbl = dmlTbl + supportUDT + "~#~";
        }
        return dmlTbl;
    }

    /**
     * TYPE t IS TABLE OF NUMBER INDEX BY BINARY_INTEGER; becomes TYPE t IS VARRAY(n) OF NUMBER ;
     * where n is what doGetVarraySize returns for the element type.
     */
    private static String getVarrayDeclare(String declare, String typeCreate, String dmlTbl) {
        String varrayDeclare = declare;
        OracleUtility oracleUtil = new OracleUtility();
        String varraySize = oracleUtil.doGetVarraySize(dmlTbl);
        String typeCreateRpl = typeCreate.replaceFirst("(?i)\\s+table\\s+", " VARRAY("
                + varraySize + ")" + " ");
        typeCreateRpl = typeCreateRpl.replaceFirst("(?i)index\\s+by\\s+binary_integer", "");
        varrayDeclare = varrayDeclare.replace(typeCreate, typeCreateRpl);
        return varrayDeclare;
    }

    /**
     * For each type key in createTypesDBMap, adjusts the declarations that use it. In localtable
     * mode variables of the type are commented out and registered, and RETURN type in the header
     * becomes RETURN SETOF MIG_type; in VARRAY mode keys ending in _VARRAY get a VARRAY
     * declaration before their first variable and array types in RETURN and parameter positions.
     * The method is static synchronized, so callers serialize on the class while varrayVars is
     * reset and used.
     */
    private static synchronized String handleCommentDeclareTypesSub(Map<String, String> declareTypes,
                                                       Map<String, String> createTypesDBMap,
                                                       String declareQry, String headerQry,
                                                       List<String> colList) {
        String headerOp = headerQry;
        String declareOp = declareQry;
        String declareOpUpr = null;
        String typeValue = "";
        // Iterates a copy of the keys because doReplaceVarrayTypes adds _VARRAYVAR keys to
        // createTypesDBMap inside the loop; those new keys are not visited in this pass.
        Set<String> typeItr = new HashSet<>(createTypesDBMap.keySet());
        for (String type : typeItr) {
            typeValue = createTypesDBMap.get(type);
            type = type.trim();

            // Upper-cased copy for the contains test, matching the upper-cased names that
            // addTblToMap stores as keys.
            declareOpUpr = QueryConversionUtility.toUpper(declareOp);
            if (!QueryConversionUtility.equalCheck(FeatureLoader
                    .getStringProperty("plsqlCollection"), "none")) {
                if (QueryConversionUtility.equalCheck(FeatureLoader
                        .getStringProperty("plsqlCollection"), "localtable")) {
                    if (declareOpUpr.contains(type)) {
                        for (String column : colList) {
                            declareOp = commentTypeInCol(declareTypes, declareOp, type, column);
                            headerOp = retTypeInHeader(headerOp, type);
                        }
                    }
                } else {
                    if (QueryConversionUtility.toUpper(type.trim()).endsWith(
                            "_VARRAY")) {
                        // Removes the 7-character _VARRAY suffix: EMP_ARR_VARRAY gives EMP_ARR.
                        type = type.substring(0, type.length() - 7);
                        // A fresh list for each type, so only the first declaration using this
                        // type receives the VARRAY type declaration.
                        varrayVars = new ArrayList<>(10);
                        if (declareOpUpr.contains(type)) {
                            for (String column : colList) {
                                declareOp = varrayTypeInCol(declareTypes, declareOp,
                                        type, column, createTypesDBMap, typeValue);

                            }
                        }
                        headerOp = doReplaceVarrayReturnTypes(headerOp,
                                createTypesDBMap, type);
                        headerOp = doReplaceVarrayInOutParameterTypes(headerOp,
                                createTypesDBMap, type);
                    }
                }
            }
        }
        //Join |headerOp and declareOp|
        declareOp = headerOp + declareOp;
        //String -> VARCHAR
        if (QueryConversionUtility.containsCheck(declareOp, "String")) {
            // Every exact word String becomes VARCHAR.
            declareOp = QueryConversionUtility.doReplaceExactStr("String", "VARCHAR",
                    declareOp);
        }
        return declareOp;
    }

    public static String doCommentNullConstraint(String variable) {
        String var = variable;
        Matcher match = CONSTANT_DEFAULT_PAT.matcher(var);
        String varNme;
        String constStr;
        String grp;
        String commentGrp;
        String datatype = null;
        String str = null;
        if (match.find()) {
            if (match.group(1) != null) {
                commentGrp = match.group(1);
            } else {
                commentGrp = "";
            }
            varNme = match.group(2);
            if (match.group(3) != null) {
                constStr = match.group(3);
            } else {
                constStr = "";
            }
            grp = match.group(5).trim();
            boolean fCondition;
            boolean sCondition;
            fCondition = !varNme.equalsIgnoreCase("TYPE") && !varNme.equalsIgnoreCase("SUBTYPE")
                    && !grp.startsWith(":=");
            sCondition = !QueryConversionUtility.toLower(grp).startsWith("default")
                    && !varNme.equalsIgnoreCase("CURSOR");
            if (fCondition && sCondition) {
                datatype = match.group(4).trim();
                // comment out a trailing null constraint of the datatype
                int index = datatype.lastIndexOf(' ');
                if (index != -1) {
                    str = datatype.substring(index + 1);
                    if (QueryConversionUtility.equalCheck("null", str)) {
                        datatype = datatype.substring(0, index) + " " +
                                "/*" + str + "*/";
                    }
                }
                // Rebuilt from the groups: prefix, name, a space, CONSTANT if present, the
                // datatype and the closing part.
                var = commentGrp + varNme + " " + constStr + datatype + grp;
            }
        }
        return var;
    }

    /*
     * declareTypes stores the variable as key and its associated UDT as value
     * recordTypes stores the columns of the given record type
     */
    private static String doRecordTypeMigration(Map<String, String> declareTypes,
                                                String declareQry,
                                                List<String> typesLst,
                                                Map<String, String> recordTypes) {
        String declareOp = declareQry;
        Pattern patternType =
                Pattern.compile("(?i)((?<!\\w)type\\s+(\\w+)"
                        + "\\s+(?:is|as)\\s+RECORD\\s*(\\(.*?);)");
        Matcher matcherType = patternType.matcher(declareOp);
        String recordType;
        String recordName;
        String cols;
        String declareVars = "";
        // For TYPE emp_rec IS RECORD (id NUMBER, name VARCHAR2(20)); with ColumnSplitter returning
        // id NUMBER and name VARCHAR2(20), recordTypes gets EMP_REC -> the column list,
        // MIG_emp_rec_id NUMBER; and MIG_emp_rec_name VARCHAR2(20); are collected for the end of
        // the section, and a variable r of that type maps ##RECORD##R -> MIG_emp_rec_id as
        // id,MIG_emp_rec_name as name.
        while (matcherType.find()) {
            StringBuffer declareCols = new StringBuffer();
            recordType = matcherType.group(1);
            recordName = matcherType.group(2);
            cols = getCols(matcherType);
            typesLst.add(recordType);
            recordTypes.put(QueryConversionUtility.toUpper(recordName), cols);
            //Get all columns in a as list of columns
            ColumnSplitter splitter = new ColumnSplitter();
            List<String> recordCols = splitter.doGetAllColumns(cols);
            declareVars = getDecCols(recordName, recordCols, declareVars, declareCols);
            List<String> recordVars = new ArrayList<>(10);
            // Collects names of variables declared with the record type; the lookbehind skips the
            // TYPE declaration itself, TABLE OF element types and RETURN clauses.
            recordVars = QueryConversionUtility.getMatchedGrpsInLst(declareOp,
                    "(?i)(\\w+)\\s+" +
                            "(?<!\\w|TYPE\\s|\\sTABLE\\sOF\\s|\\sRETURN\\s)" + recordName + "(?!\\w)", 1, recordVars);
            // Other uses of the record name, not after TYPE, TABLE OF or RETURN, are rewritten
            // through doReplaceSpecificGrp with RECORD.
            declareOp = QueryConversionUtility.doReplaceSpecificGrp(declareOp,
                    "(?i)(?<!\\w|TYPE\\s|\\sTABLE\\sOF\\s|\\sRETURN\\s)"
                            + recordName + "(?!\\w)", "", "RECORD", 0, false);
            // Drops the trailing comma; the record must declare at least one column, and each
            // column needs a space between name and type for the substring in getDecCols.
            declareCols.deleteCharAt(declareCols.length() - 1);

            for (String varName : recordVars) {
                declareTypes.put("##RECORD##" + QueryConversionUtility.
                        toUpper(varName), declareCols.toString());
            }
        }
        // Appends the collected MIG_ declarations and comments out each recorded type declaration.
        declareOp = getDecOp(typesLst, declareOp, declareVars);
        return declareOp;
    }

    private static String getDecOp(List<String> typesLst, String declareOp, String declareVars) {
        declareOp = declareOp + declareVars;

        for (String recordTyp : typesLst) {
            declareOp = declareOp.replace(recordTyp, "/*" + recordTyp + "*/");
        }
        return declareOp;
    }

    /**
     * For each column such as id NUMBER, appends MIG_<record>_id NUMBER; to the declarations and
     * MIG_<record>_id as id, to declareCols; double quotes are removed from the generated names
     * but kept in the alias.
     */
    private static String getDecCols(String recordName, List<String> recordCols,
                                     String declareVars, StringBuffer declareCols) {
        int index = 0;
        StringBuffer dec = new StringBuffer(declareVars);
        for (String col : recordCols) {
            index = col.indexOf(' ');
            dec.append("MIG_").append(recordName).append("_")
                    .append(col.replace("\"", "")).append(";");
            declareCols.append("MIG_").append(recordName).append("_")
                    .append(col.substring(0, index).replace("\"", "")).append(" as ")
                    .append(col.substring(0, index)).append(",");
        }
        return dec.toString();
    }

    /**
     * Column list of the RECORD declaration with its outer parentheses removed by
     * removeParenthesis.
     */
    private static String getCols(Matcher matcherType) {
        String cols = matcherType.group(3);
        cols = QueryConversionUtility.removeParenthesis(cols);
        return cols;
    }

    /**
     * Rewrites the first RETURN <type> in the header into RETURN SETOF MIG_<type>; a qualified
     * type keeps its text up to the first dot, so SYS.DBMS_STATS.uncompressedArray becomes
     * SYS.MIG_DBMS_STATS.uncompressedArray.
     */
    private static String retTypeInHeader(String headerOpQry, String type) {
        String headerOp = headerOpQry;
        Pattern retTypePat = Pattern.compile("(?<!\\w)(return\\s+"
                + QueryConversionUtility.santizePattern(type) + ")(?!\\w)", Pattern.CASE_INSENSITIVE);
        Matcher retMatcher = retTypePat.matcher(headerOp);
        StringBuffer headStr = new StringBuffer(headerOp);
        if (retMatcher.find()) {
            StringBuffer retStr = new StringBuffer("RETURN SETOF ");
            if (type.contains(".")) {
                // The schema name will be appended if type is prefixed by Schema name like mentioned below
                //SYS.DBMS_STATS.uncompressedArray
                retStr.append(type.substring(0, type.indexOf('.') + 1));
                retStr.append("MIG_");
                retStr.append(type.substring(type.indexOf('.') + 1));
            } else {
                retStr.append("MIG_");
                retStr.append(type);
            }
            headStr.replace(retMatcher.start(1), retMatcher.end(1), retStr.toString());
        }
        headerOp = headStr.toString();
        return headerOp;
    }

    /**
     * For a declaration piece that contains the type as a whole word and is not itself a TYPE
     * declaration, registers the variable through doGetTbls and comments the declaration out when
     * its declared type is exactly that type.
     */
    private static String commentTypeInCol(Map<String, String> declareTypes, String declareOp,
                                           String type, String column) {
        String outStr = declareOp;
        String tempCol;
        tempCol = QueryConversionUtility.toLower(column.replaceAll(
                "(?i)#S#\\d+#E#", "")).trim();
        if (!tempCol.startsWith("type")
                && QueryConversionUtility.isExactMatch(column, type)) {

            boolean updateReq = doGetTbls(declareTypes, type, column);
            outStr = updateDeclareStmt(outStr, column, updateReq);

        }
        return outStr;
    }

    /**
     * For the first declaration piece using the VARRAY type, inserts the generated TYPE ... IS
     * VARRAY(n) OF ...; declaration in front of it, unless the same declaration text already
     * appears (spaces ignored) or the section already declares the type as a VARRAY.
     */
    private static String varrayTypeInCol(Map<String, String> declareTypes,
                                          String declareOp, String type,
                                          String column, Map<String, String> createTypesDBMap,
                                          String typeValue) {
        String outStr = declareOp;
        String columnMod;
        int colonIndex;
        boolean isVarray = false;
        String tempCol;
        tempCol = QueryConversionUtility.toLower(column.replaceAll("(?i)#S#\\d+#E#", "")).trim();
        if (!tempCol.startsWith("type")
                && QueryConversionUtility.isExactMatch(column, type)) {
            columnMod = doReplaceVarrayTypes(declareTypes, type, column, typeValue, createTypesDBMap);
            // isVarray is true when the list is empty or holds a different name; since the list is
            // reset per type, the first qualifying piece adds the type and later pieces for it are
            // skipped.
            if (varrayVars.size() == 0) {
                isVarray = true;
            } else
                for (int iIndex = 0; iIndex < varrayVars.size(); iIndex++) {
                    if (!type.equals(varrayVars.get(iIndex).trim())) {
                        isVarray = true;
                    }
                }

            if (isVarray) {
                // colonIndex is -1 when doReplaceVarrayTypes built nothing, and then nothing is
                // inserted.
                colonIndex = columnMod.indexOf(";");
                if (colonIndex != -1 && !QueryConversionUtility.containsCheck(outStr.replace(" ", ""),
                        columnMod.substring(0, colonIndex).replace(" ", ""))
                        && !outStr.matches("(?i).*type\\s+" +
                        type.trim() + "\\s+is\\s+" +
                        "varray\\s*\\(\\s*\\d+\\s*\\)\\s*of\\s*.*?;.*")) {
                    outStr = outStr.replace(column, columnMod);
                }
                varrayVars.add(type);
            }
        }
        return outStr;
    }

    private static String updateDeclareStmt(String declareStmt, String colName, boolean isReq) {
        String column = colName;
        String updDeclare = declareStmt;
        if (isReq) {
            column = column.replace(")", "\\)");
            column = column.replace("(", "\\(");
            Pattern pattern = Pattern.compile(column + "\\s*;");
            Matcher matcher = pattern.matcher(
                    (new InterruptCharSequence(updDeclare)));

            updDeclare = matcher.replaceAll("/*" + column.trim() + ";*/");
        }
        return updDeclare;
    }

    /**
     * For the piece v_emps emp_tab and type EMP_TAB, stores v_emps -> emp_tab in declareTypes and
     * returns true; a declared type that differs from type, ignoring case, returns false and
     * stores nothing.
     */
    private static boolean doGetTbls(Map<String, String> declareTypes, String type, String column) {
        Matcher matcher = TBL_PAT.matcher(column);
        boolean isSuccess = false;
        if (matcher.find()) {
            String ddlTbl = matcher.group(2).trim();
            String dmlTbl = matcher.group(3).trim();
            if (dmlTbl.equalsIgnoreCase(type)) {
                declareTypes.put(ddlTbl, dmlTbl);
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    private static String doReplaceVarrayTypes(Map<String, String> declareTypes,
                                               String type,
                                               String column, String typeValue,
                                               Map<String, String> createTypesDBMap) {
        Matcher matcher = VARRAY_TYPES_PAT.matcher(column);
        String columnMod = "";
        String ddlTbl;
        String dmlTbl;
        String beforeDDL;
        if (matcher.find()) {
            beforeDDL = matcher.group(1).trim();
            ddlTbl = matcher.group(3).trim();
            dmlTbl = matcher.group(4).trim();
            OracleUtility oracleUtil = new OracleUtility();
            String varraySize = oracleUtil.doGetVarraySize(typeValue);
            if (dmlTbl.equalsIgnoreCase(type)) {
                if (!beforeDDL.contains("*/")) {
                    columnMod = new StringBuilder(" TYPE "
                            + dmlTbl + " "
                            + QueryConversionUtility.toUpper("is")
                            + " " + "VARRAY" + "(" + varraySize + ")" + " " + "OF" + " "
                            + typeValue + ";" + column).toString();
                } else {
                    columnMod = new StringBuilder(beforeDDL + " " +
                            "TYPE" + " "
                            + dmlTbl + " " + QueryConversionUtility.toUpper("is")
                            + " " + "VARRAY" + "(" + varraySize + ")" + " " + "OF" + " "
                            + typeValue + ";" + matcher.group(2).trim()).toString();
                }
                createTypesDBMap.put(ddlTbl + "_VARRAYVAR", typeValue);
            }
        }
        return columnMod;
    }

    /**
     * Turns the entries collected in declareTypes into one text of statements. ##RECORD## keys
     * become select <columns> INTO <variable>; values ending in ~#~ become a one-column temporary
     * table, or a table of a record type's columns when recordTypeMap knows the name; values with
     * ~#~ inside select one column of a table; anything else copies the structure of the named
     * table.
     */
    protected static String doGetCreateTblForTypes(Map<String, String> tblsMap,
                                                   Map<String, String> recordTypeMap) {
        StringBuffer createTable = new StringBuffer();
        StringBuffer recordTable = null;
        for (Map.Entry<String, String> table : tblsMap.entrySet()) {
            String tblKey = table.getKey();
            String tblValue = table.getValue();
            String singleCreate = null;
            if (tblKey.startsWith("##RECORD##")) {
                //record variable: select the record columns into it
                tblKey = tblKey.substring(10);
                recordTable = new StringBuffer();
                recordTable.append("select").append(" ").append(tblValue).append(" ")
                        .append("INTO").append(" ").append(tblKey).append(";");
                singleCreate = recordTable.toString();
            } else if (tblValue.endsWith("~#~")) {
                tblValue = tblValue.replace("~#~", "");
                tblValue = QueryConversionUtility.toUpper(tblValue);
                if (recordTypeMap.containsKey(tblValue)) {
                    tblValue = recordTypeMap.get(tblValue);
                    singleCreate = createRecordTypeTable(tblKey, tblValue);
                } else {
                    singleCreate = createUDTWithDatatype(tblKey, tblValue);
                    // The key already exists, so put only changes its value to the datatype
                    // without the ~#~ marker.
                    tblsMap.put(tblKey, tblValue);
                }

            } else if (tblValue.contains("~#~")) {
                String colValue = tblValue.substring(tblValue.indexOf("~#~") + 3);
                tblValue = tblValue.substring(0, tblValue.indexOf("~#~"));
                // emp~#~ename gives colValue ename and table emp.
                singleCreate = createUDTWithColumnType(tblKey, tblValue, colValue);
                tblsMap.put(tblKey, tblValue);
            } else {
                singleCreate = createUDT(tblKey, tblValue);
            }
            createTable.append(singleCreate);
        }
        return createTable.toString();
    }

    /**
     * For key R and columns id NUMBER produces EXECUTE IMMEDIATE 'DROP TABLE IF EXISTS R; CREATE
     * LOCAL TEMPORARY TABLE R( id NUMBER) ON COMMIT PRESERVE ROWS'; followed by a space.
     */
    private static String createRecordTypeTable(String tblKey, String tblValue) {
        StringBuffer recordTable = new StringBuffer();
        recordTable.append("EXECUTE IMMEDIATE ").append("'")
                .append("DROP").append(" ")
                .append("TABLE").append(" ").append("IF").append(" ").append("EXISTS").append(" ").append(tblKey).append(";").append(" ")
                .append("CREATE").append(" ").append("LOCAL TEMPORARY").append(" ").append("TABLE").append(" ").append(tblKey).append("(").append(" ").append(tblValue).append(")").
                append(" ").append("ON COMMIT PRESERVE ROWS").append("'").append(";").append(" ");
        String singleCreate = null;
        singleCreate = recordTable.toString();
        return singleCreate;
    }

    /**
     * For key V and value NUMBER produces EXECUTE IMMEDIATE 'DROP TABLE IF EXISTS V; CREATE LOCAL
     * TEMPORARY TABLE V(typ_col NUMBER) ON COMMIT PRESERVE ROWS'; with a trailing space.
     */
    private static String createUDTWithDatatype(String tblKey, String tblValue) {
        StringBuffer createTable = new StringBuffer();
        createTable.append("EXECUTE IMMEDIATE ").append("'")
                .append("DROP").append(" ").append("TABLE").append(" ").append("IF").append(" ")
                .append("EXISTS").append(" ").append(tblKey).append(";").append(" ")
                .append("CREATE").append(" ").append("LOCAL TEMPORARY").append(" ")
                .append("TABLE").append(" ").append(tblKey).append("(").append("typ_col").append(" ").append(tblValue).append(")")
                .append(" ").append("ON COMMIT PRESERVE ROWS").append("'").append(";").append(" ");
        return createTable.toString();
    }

    /**
     * Builds an empty temporary table from one column of a table: key V, table emp and column
     * ename give ... TABLE V ON COMMIT PRESERVE ROWS as SELECT ename as typ_col,CAST(NULL AS INT)
     * AS typ_idx_col from emp WHERE FALSE';. Keys starting with MIG_ get no typ_idx_col column.
     */
    static String createUDTWithColumnType(String tblKey, String tblValue, String colValue) {
        StringBuffer createTable = new StringBuffer();
        createTable.append("EXECUTE IMMEDIATE ").append("'")
                .append("DROP").append(" ").append("TABLE").append(" ")
                .append("IF").append(" ").append("EXISTS").append(" ").append(tblKey).append(";")
                .append(" ")
                .append("CREATE").append(" ").append("LOCAL TEMPORARY").append(" ")
                .append("TABLE").append(" ").append(tblKey).append(" ").append("ON COMMIT PRESERVE ROWS")
                .append(" as ").append("SELECT").append(" ").append(colValue).append(" as ")
                .append("typ_col");
        if (!tblKey.startsWith("MIG_")) {
            createTable.append(",").append("CAST(NULL AS INT) AS typ_idx_col");
        }
        createTable.append(" ")
                .append("from").append(" ").append(tblValue).append(" WHERE ")
                .append("FALSE").append("'")
                .append(";").append(" ");
        return createTable.toString();
    }

    /**
     * Copies a table's structure into an empty temporary table. A variable key reads from the MIG_
     * table of its type, with MIG_ placed after the last dot of a qualified name (s.emp_tab reads
     * from s.MIG_emp_tab), and gains typ_idx_col; a MIG_ key reads from its value as given.
     */
    private static String createUDT(String tblKey, String tblValue) {
        StringBuffer createTable = new StringBuffer();
        createTable.append("EXECUTE IMMEDIATE ").append("'")
                .append("DROP").append(" ").append("TABLE").append(" ").append("IF").append(" ")
                .append("EXISTS").append(" ").append(tblKey).append(";").append(" ")
                .append("CREATE").append(" ").append("LOCAL TEMPORARY").append(" ")
                .append("TABLE").append(" ").append(tblKey).append(" ").append("ON COMMIT PRESERVE ROWS")
                .append(" as ").append("SELECT").append(" ").append("*");
        if (!tblKey.startsWith("MIG_")) {
            createTable.append(",").append("CAST(NULL AS INT) AS typ_idx_col");
        }
        createTable.append(" ")
                .append("from").append(" ");
        if (!tblKey.startsWith("MIG_") && !tblValue.contains(".")) {
            createTable.append("MIG_").append(tblValue);
        } else if (!tblKey.startsWith("MIG_") && tblValue.contains(".")) {
            int idx = tblValue.lastIndexOf('.');
            createTable.append(tblValue.substring(0, idx + 1)).append("MIG_");
            createTable.append(tblValue.substring(idx + 1));
        } else if (tblKey.startsWith("MIG_")) {
            createTable.append(tblValue);
        }
        createTable.append(" WHERE ").append("FALSE").append("'")
                .append(";").append(" ");
        return createTable.toString();
    }

    /**
     * Prepares CREATE/ALTER INDEX text: maps global temporary table names, then either renames
     * schema-qualified index names through supportIndexName when the index-name feature is on or
     * passes the optional schema prefix of the name to doReplaceSpecificGrp, removes the first
     * PARTITION BY LIST or RANGE clause, and finally applies doIndexChanges.
     */
    public static String doPreIndexChanges(String inputQry, String fileName) {
        String output = inputQry;
        Map<String, String> globalMap = OracleMigrationService.getGlobalTempMap();
        //regex - globalTmpFunc
        output = QueryConversionUtility.doRplFromMap(output, globalMap);

        if ((FeatureLoaderExtended.getBooleanProperty("GaussSupForIndexname"))) {
            output = supportIndexName(output);
        } else {
            output = QueryConversionUtility.doReplaceSpecificGrp(output,
                    "(?i)(?<!\\w)(?:Create|alter)\\s+.*(?<!\\w)(?:index|table)\\s+.*?"
                            + "(\\w*\\.)?\\w+.*", "", "", 1, false);
        }

        //regex - partition by list/range
        if (QueryConversionUtility.isExactMatch(output, "partition")) {
            // The clause runs up to AS (##QUERY##n#), the word local, a semicolon or the end; only
            // group 1, the clause itself, is removed, and String.replace removes every identical
            // copy.
            Pattern pattern = Pattern.compile("(?i)(?<!\\w)(partition" +
                    "\\s+by\\s+(?:list|range)\\s*\\(.*?)(as\\s*\\(##QUERY##\\d+#\\)|(?<!\\w)local(?!\\w)|;|$)");
            Matcher matcher = pattern.matcher(output);
            if (matcher.find()) {
                output = output.replace(matcher.group(1), "");
            }
        }
        output = doIndexChanges(output, fileName);
        return output;
    }

    /**
     * When an index and its table have different schemas, the index name absorbs its schema:
     * create index s1.idx on s2.t(a); becomes create index s1_idx on s2.t(a);, and "S1".idx gives
     * "S1_idx". Unquoted schemas are lower-cased and quoted ones unquoted before comparing; an
     * index without a schema is left alone, while a table without a schema counts as different.
     */
    private static String supportIndexName(String input) {
        String output = input;
        Pattern schIndexPat = Pattern.compile("(?i)(?<!\\w)create\\s+(?:unique\\s+)?index\\s+" +
                "((?:(\\\"?\\w+\\\"?)\\.)?\\\"?(\\w+)\\\"?)" +
                "\\s+on\\s+(?:(\\\"?\\w+\\\"?)\\.)?\\\"?\\w+\\\"?.*?;");
        Matcher schIndexMatch = schIndexPat.matcher(output);
        String schIndex = "";
        String schIndexQuote = "";
        String schTable = "";
        String schTableQuote = "";
        if (schIndexMatch.find()) {
            schIndex = schIndexMatch.group(2);
            schTable = schIndexMatch.group(4);
            schIndexQuote = schIndex;
            schTableQuote = schTable;
            if (schIndexQuote != null) {
                if (!schIndex.startsWith("\"")) {
                    schIndexQuote = schIndex.toLowerCase(Locale.ROOT);
                } else {
                    schIndexQuote = schIndexQuote.replace("\"", "");
                }
            }
            if (schTableQuote != null) {
                if (!schTable.startsWith("\"")) {
                    schTableQuote = schTable.toLowerCase(Locale.ROOT);
                } else {
                    schTableQuote = schTableQuote.replace("\"", "");
                }
            }
            if (schIndexQuote != null && !schIndexQuote.equals(schTableQuote)) {
                if (schIndex.startsWith("\"")) {
                    schIndex = schIndex.replace("\"", "");
                    output = output.replace(schIndexMatch.group(1),
                            "\"" + schIndex + "_" + schIndexMatch.group(3) + "\"");
                } else {
                    output = output.replace(schIndexMatch.group(1),
                            schIndex + "_" + schIndexMatch.group(3));
                }
            }
        }
        return output;
    }

    /**
     * Wraps a CASE ... END expression and a DECODE(...) call inside a CREATE INDEX in parentheses,
     * so case when a then 1 end becomes (case when a then 1 end); case.*?end stops at the first
     * end. ORA_HASH is handled afterwards.
     */
    private static String doIndexChanges(String outputQry, String fileName) {
        String output = outputQry;
        if (QueryConversionUtility.isExactMatch(output, "case")) {
            //regex - case.*?end
            Pattern pattern = Pattern.compile("(?i).*(?<!\\w)create\\s+" +
                    "(?<!\\w)(?:index|unique\\s+index)(?!\\w).*?" +
                    "(case.*?end).*");
            Matcher matcher = pattern.matcher(output);
            if (matcher.find()) {
                output = output.replace(matcher.group(1), "(" + matcher.group(1) + ")");
            }
        }

        if (QueryConversionUtility.isExactMatch(output, "decode")) {
            Pattern pattern = Pattern.compile("(?i).*(?<!\\w)create\\s+" +
                    "(?<!\\w)(?:index|unique\\s+index)(?!\\w).*?" +
                    "(decode.*?);");
            Matcher matcher = pattern.matcher(output);
            if (matcher.find()) {
                // The DECODE call text comes from doGetReplaceString, and every identical copy of
                // it is wrapped.
                String decode = QueryConversionUtility.
                        doGetReplaceString(matcher.group(1));
                output = output.replace(decode, "(" + decode + ")");
            }
        }
        output = disableOraHash(output, fileName);
        return output;

    }

    /**
     * Removes ORA_HASH from a CREATE INDEX column list: ORA_HASH(b) is replaced by its argument b.
     * An empty ORA_HASH() is dropped with its separating comma, so (a, ORA_HASH()) becomes (a) and
     * (ORA_HASH(), a) becomes ( a). A log line names the file whenever a removal happened.
     */
    private static String disableOraHash(String outputQry, String fileName) {
        String output = outputQry;
        boolean containsOraHash = false;
        if (!QueryConversionUtility.isExactMatch(output, "ORA_HASH"))
            return output;
        //Regex - ORA_HASH (expression)

        Pattern pattern = Pattern.compile("(?i).*(?<!\\w)create\\s+" +
                "(?<!\\w)(?:index|unique\\s+index)(?!\\w)" +
                ".*?(?:(?<!\\w)on(?!\\w)).*?" +
                "\\((.*?((?<!\\w)ORA_HASH(?!\\w)\\s*\\(.*?\\))\\s*.*?)\\);");
        Matcher matcher = pattern.matcher(output);
        if (matcher.find()) {
            String oraHashFunc = matcher.group(2);
            String allColumns = matcher.group(1);
            if (oraHashFunc != null && allColumns != null) {
                // check inside contains coma
                String replacement = oraHashFunc.substring(oraHashFunc.indexOf("(") + 1,
                        oraHashFunc.length() - 1);
                if (replacement.isEmpty()) {
                    String commaBeforeOraHash = allColumns.substring(0, allColumns.
                            indexOf(oraHashFunc));
                    if (commaBeforeOraHash.contains(",")) {
                        // check before contains coma
                        output = output.replace(commaBeforeOraHash,
                                commaBeforeOraHash.substring(0,
                                        commaBeforeOraHash.lastIndexOf(",")));
                        containsOraHash = true;
                    } else {
                        output = handleElsePart(output, oraHashFunc, allColumns);
                    }
                }
                output = output.replace(oraHashFunc,
                        oraHashFunc.substring(oraHashFunc.indexOf("(") + 1,
                                oraHashFunc.length() - 1));
                containsOraHash = true;
            }
        }
        if (containsOraHash) {
            logger.info("ORA_HASH function is not supported by Gauss, " +
                    "so it has been removed from file : {}", fileName);
        }
        return output;
    }

    /**
     * Cuts the tail after the ORA_HASH call up to and including its first comma: a tail , a
     * becomes  a. String.replace changes every copy of the tail text.
     */
    private static String handleElsePart(String outputVal, String oraHashFunc, String allColumns) {
        String output = outputVal;
        int index = allColumns.indexOf(oraHashFunc);
        if (index != -1) {
            String commaAfterOraHash = allColumns.substring(index + oraHashFunc.length());
            if (commaAfterOraHash.contains(",")) {
                output = output.replace(commaAfterOraHash,
                        commaAfterOraHash.substring(commaAfterOraHash.indexOf(",") + 1));
            }
        }
        return output;
    }

    /**
     * Passes LAST_DAY, MONTHS_BETWEEN and DBMS_LOB.COMPARE (also SYS.DBMS_LOB.COMPARE) calls to
     * doAddSchemaInFunctionNme, each only when its name appears; the lookbehind skips names right
     * after FUNCTION, PROCEDURE, TABLE, INSERT INTO, UPDATE, VIEW, a dot, a word character or #.
     * COMPARE is passed with the name MIG_CLOB_COMPARE.
     */
    protected static String toAddSchemaNameInFunc(String input) throws MigrationServiceException {
        String output = input;
        OracleUtility util = new OracleUtility();
        if ((QueryConversionUtility.containsCheck(output, "LAST_DAY"))) {
            output = util.doAddSchemaInFunctionNme(output,
                    "(?i).*?(?<!function\\s|procedure\\s|table\\s|insert\\s" +
                            "into\\s|update\\s|view\\s|\\.|\\w|#)(LAST_DAY\\s*\\()",
                    "LAST_DAY", 1, 1, "LAST_DAY");
        }

        if ((QueryConversionUtility.containsCheck(output, "MONTHS_BETWEEN"))) {
            output = util.doAddSchemaInFunctionNme(output,
                    "(?i).*?(?<!function\\s|procedure\\s|table\\s|insert\\s"
                            + "into\\s|update\\s|view\\s|\\.|\\w|#)(MONTHS_BETWEEN\\s*\\()",
                    "MONTHS_BETWEEN", 2, 2, "MONTHS_BETWEEN");
        }

        if ((QueryConversionUtility.containsCheck(output, "COMPARE"))) {
            output = util.doAddSchemaInFunctionNme(output,
                    "(?i).*?(?<!function\\s|procedure\\s|table\\s|" +
                            "insert\\sinto\\s|update\\s|view\\s|\\.|\\w|#)" +
                            "((?:sys.dbms_lob.compare|" +
                            "dbms_lob.compare)" + "\\s*\\()", "DBMS_LOB.COMPARE", 2, 5, "MIG_CLOB_COMPARE");
        }

        return output;
    }

    private static String doCommentUnsupportedKeywords(String inputQry) {

        String patternString =
                "(?i)(?<!\\w)(SEGMENT\\s+CREATION\\s+IMMEDIATE" +
                        "|SEGMENT\\s+CREATION\\s+DEFERRED" +
                        "|PCTUSED|LOGGING|PCTFREE" +
                        "|INITRANS|MAXTRANS|COMPRESS(?!\\w)" +
                        "|NOCOMPRESS|COMPUTE\\s+STATISTICS|TABLESPACE\\s+[^\\s);]+(?:\\s|(?=;)))(\\s+\\d+)?(?!\\s+VARCHAR2|\\s+NUMBER\\s+DATE)";
        Pattern segmentPattern = Pattern.compile(patternString);
        Matcher segmentMatcher = segmentPattern.matcher(inputQry);
        String segment = null;
        int temp = 0;
        StringBuffer outbuff = new StringBuffer();
        while (segmentMatcher.find()) {
            int start = segmentMatcher.start();
            int end = segmentMatcher.end();
            segment = segmentMatcher.group();
            outbuff.append(inputQry.substring(temp, start));
            String segmentWithCmnt = "/*" + segment + "*/";
            outbuff.append(segmentWithCmnt);
            temp = end;
        }

        outbuff.append(inputQry.substring(temp));
        return outbuff.toString();
    }

    private static String doCommentKeyword(String patternString, String input) {
        String output = input;
        Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(output);
        int endIndex;
        int startIndex;
        int tempIndex = 0;
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            startIndex = matcher.start();
            endIndex = matcher.end();
            sb.append(output.substring(tempIndex, startIndex));
            sb.append("/*" + matcher.group() + "*/");
            tempIndex = endIndex;
        }
        sb.append(output.substring(tempIndex));
        return sb.toString();
    }

    /**
     * Applies the general pre-conversion steps to one statement. doPreMigChanges runs on the raw
     * text, whose q-quote step reads the quote characters; literals are then masked as ##QUOTE##
     * placeholders while doSchChanges edits function names and operators, restored, and
     * getOutputQuery handles datatypes and remaining clauses. Finally SYSDATE() becomes SYSDATE
     * and SET define off is commented out.
     */
    protected static String doPreOracleChanges(String inputQry) throws MigrationServiceException {
        String output = inputQry;

        output = doPreMigChanges(output);
        Map<String, String> quoteMap = new LinkedHashMap<>(10);
        output = QueryConversionUtility.getSingleDoubleQuoteMap(output, quoteMap);
        output = doSchChanges(output);
        output = QueryConversionUtility.getRplFromMap(output, quoteMap, "(##QUOTE##\\d+#)");
        output = getOutputQuery(output);
        output =
                QueryConversionUtility.replaceAll(output, "(?i)(?<!\\w)SYSDATE\\s*\\(\\s*\\)", "SYSDATE");
        if (QueryConversionUtility.containsCheck(output, "DEFINE")) {
            output =
                    QueryConversionUtility.replaceAll(output, "(?i)" +
                            "(?<!\\w)SET(?!\\w)\\s+(?<!\\w)define\\s+off(?!\\w)\\s*(;)?",
                            "/* SET define off; */");
        }
        return output;

    }

    private static String getOutputQuery(String input) {
        String output = input;
        output = checkdoSupportTwoArgsDate(output);
        if (QueryConversionUtility.containsCheck(output, "bitmap")) {
            output = QueryConversionUtility.changeBitmapIndex(output);
        }
        output = doConvertSelectUnique(output);
        if (FeatureLoader.getBooleanProperty("commentPragmaAutomationTrans")) {
            output = QueryConversionUtility.doCommentSpecificGrp(output,
                    "(?i)\\s*((?<!\\w)PRAGMA(?!\\w)\\s+"
                            + "(?<!\\w)AUTONOMOUS_TRANSACTION(?!\\w)\\s*;)", 1);
        }
        // FLOAT (x) -> FLOAT
        if (output.matches("(?i).*(?<!\\w)FLOAT\\s*\\(\\d+\\).*")) {
            output = QueryConversionUtility.replaceAll(output,
                    "(?i)(?<!\\w)FLOAT\\s*\\(\\d+\\)", "FLOAT");
        }
        output = doRemoveCharInVarchar(output);
        if (QueryConversionUtility.toLower(output).contains("byte")) {
            output = doRemoveByteInVarchar(output);
        }
        return output;
    }

    /**
     * Changes made while literals are masked: operator spacing, an ADD_MONTHS prefix when
     * tdMigrateAddMonth is on, REPLACE, RATIO_TO_REPORT, schema-qualified date and LOB functions,
     * REGEXP_ functions unless MigSupportForRegexFunc is on, TO_CLOB and sequence CURRVAL/NEXTVAL.
     */
    private static String doSchChanges(String input) {
        String output = input;
        output = doRmvSpcBtnRelationalOptr(output);
        if (FeatureLoader.getBooleanProperty("tdMigrateAddMonth")) {
            output = doAppendSchemaInFnNme(output, "ADD_MONTHS");
        }
        OracleUtility util = new OracleUtility();
        if (QueryConversionUtility.containsCheck(output, "Replace")) {
            output = util.doModifyReplaceFunction(output);
        }
        if (QueryConversionUtility.containsCheck(output, "RATIO_TO_REPORT")) {
            output = OracleUtility.doCheckRatioToReport(output);
        }
        output = toAddSchemaNameInFunc(output);
        if (!FeatureLoader.getBooleanProperty("MigSupportForRegexFunc")) {
            output = addSchemaInRegexPatterns(output);
        }
        if (QueryConversionUtility.containsCheck(output, "to_clob")) {
            output = util.doReplaceClob(output);
        }
        if (QueryConversionUtility.containsCheck(output, "CURRVAL")
                || QueryConversionUtility.containsCheck(output, "NEXTVAL")) {
            output = OracleUtility.doChangeNextCurrVal(output);
        }
        return output;
    }

    /**
     * Steps on the unmasked text: SYS_GUID prefixing, commenting ASC after NLSSORT, quoting
     * keywords, SYSTIMESTAMP to CURRENT_TIMESTAMP, USERENV prefixing and q-quote literals to $q$
     * quoting.
     */
    private static String doPreMigChanges(String input) {
        String output = input;
        if (QueryConversionUtility.containsCheck(output, "sys_guid")) {
            output = migrateSysGuid(output);
        }
        if (QueryConversionUtility.containsCheck(output, "NLSSORT")) {
            output = ascInNlsSort(output);
        }
        output = QueryConversionUtility.doPutQuoteOnKeyword(output);
        if (QueryConversionUtility.containsCheck(output, "SYSTIMESTAMP")) {
            output = output.replaceAll("(?i)(?<!\\w)SYSTIMESTAMP(?!\\w)", "CURRENT_TIMESTAMP");
        }
        if (QueryConversionUtility.containsCheck(output, "USERENV")) {
            output = OracleUtility.doAddSchemaInUserEnvFun(output,
                    "(?i).*?(?<!function\\s|procedure\\s|"
                            + "table\\s|insert\\sinto\\s|update\\s|"
                            + "view\\s|\\.|\\w|#)(USERENV\\s*\\()", "USERENV", 1, 1, "USERENV");
        }
        if (output.matches("(?i).*(?<!\\w)q\\s*\\'.*")) {
            output = doPutQuoteChange(output);
        }
        return output;
    }

    /**
     * Only when a CREATE statement has a (n BYTE) length: each word byte inside such a length is
     * cut out, so VARCHAR2(20 BYTE) becomes VARCHAR2(20 ).
     */
    private static String doRemoveByteInVarchar(String output) {
        String input = output;
        Matcher matcher;
        if (input.matches("(?i).*create(?:.*?)(?:\\(\\s*\\d+\\s+(byte)\\s*\\)).*")) {
            matcher = BYTE_PAT.matcher(input);
            StringBuffer sb = new StringBuffer();
            int tempIndex = 0;
            int endIndex;
            int startIndex;
            while (matcher.find()) {
                startIndex = matcher.start(1);
                endIndex = matcher.end(1);
                sb.append(input.substring(tempIndex, startIndex));
                tempIndex = endIndex;
            }
            sb.append(input.substring(tempIndex));
            return sb.toString();
        }
        return input;
    }

    /**
     * Prefixes each sys_guid(...) call with MIG_ORA_EXT.; the negative lookbehind keeps calls
     * already prefixed in an earlier iteration from being prefixed twice, and quote and
     * quoteReplacement make the call text literal in pattern and replacement.
     */
    private static String migrateSysGuid(String outputQry) {
        String output = outputQry;
        Matcher sysMatcher;

        sysMatcher = SYS_GUID_PAT.matcher(output);
        String sysGuid = "";
        String modSysGuid = "";

        while (sysMatcher.find()) {
            sysGuid = sysMatcher.group(1);
            modSysGuid = "MIG_ORA_EXT." + sysGuid;
            output = output.replaceAll("(?<!MIG_ORA_EXT\\.)" + Pattern.quote(sysGuid),
                    Matcher.quoteReplacement(modSysGuid));
        }
        return output;
    }

    /**
     * Group 1 keeps the whitespace after the number, so VARCHAR2(10 CHAR) becomes VARCHAR2(10 )
     * with that space; the lookarounds keep names such as MYCHAR from matching.
     */
    private static String doRemoveCharInVarchar(String input) {
        /* VARCHAR2(n CHAR) -> VARCHAR2(n) */
        Matcher matcher = CHARACTER_PAT.matcher(input);
        String varcharStr;
        int tempIndex = 0;
        int startIndex;
        int endIndex;
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            startIndex = matcher.start();
            endIndex = matcher.end();
            sb.append(input.substring(tempIndex, startIndex));
            varcharStr = matcher.group(1);
            sb.append(varcharStr + ")");
            tempIndex = endIndex;
        }
        sb.append(input.substring(tempIndex));
        return sb.toString();
    }

    /**
     * Replaces unique directly after select by DISTINCT at every match, copying the text between
     * matches; with no match sb stays empty and the final append copies the whole input.
     */
    private static String doConvertSelectUnique(String output) {
        String input = output;
        Matcher selectUniqueMatcher = SELECT_UNIQUE_PAT.matcher(input);

        int startIdx;
        int endIdx = 0;
        int tempIdx = 0;
        StringBuffer sb = new StringBuffer();
        boolean clearSb = true;
        while (selectUniqueMatcher.find()) {
            if (clearSb) {
                sb.setLength(0);
            }
            startIdx = selectUniqueMatcher.start(1);
            endIdx = selectUniqueMatcher.end(1);
            sb.append(output.substring(tempIdx, startIdx));
            sb.append("DISTINCT");
            tempIdx = endIdx;
            clearSb = false;
        }

        sb.append(output.substring(endIdx, input.length()));
        input = sb.toString();
        return input;
    }

    /**
     * Passes REGEXP_INSTR, REGEXP_REPLACE and REGEXP_SUBSTR calls to doAddSchemaInFunctionNme,
     * each only when the name appears, with the same lookbehind exclusions as
     * toAddSchemaNameInFunc.
     */
    private static String addSchemaInRegexPatterns(String input)
            throws MigrationServiceException {
        String output = input;
        OracleUtility util = new OracleUtility();

        if ((QueryConversionUtility.containsCheck(output, "REGEXP_INSTR"))) {
            output = util.doAddSchemaInFunctionNme(output,
                    "(?i)(?<!function\\s|procedure\\s|"
                            + "table\\s|insert\\sinto\\s|update\\s|"
                            + "view\\s|\\.|\\w|#)(REGEXP_INSTR\\s*\\()",
                    "REGEXP_INSTR", 2, 6, "REGEXP_INSTR");
        }
        if ((QueryConversionUtility.containsCheck(output, "REGEXP_REPLACE"))) {
            output = util.doAddSchemaInFunctionNme(output,
                    "(?i)(?<!function\\s|procedure\\s|"
                            + "table\\s|insert\\sinto\\s|update\\s|"
                            + "view\\s|\\.|\\w|#)(REGEXP_REPLACE\\s*\\()",
                    "REGEXP_REPLACE", 2, 6, "REGEXP_REPLACE");
        }
        if ((QueryConversionUtility.containsCheck(output, "REGEXP_SUBSTR"))) {
            output = util.doAddSchemaInFunctionNme(output,
                    "(?i)(?<!function\\s|procedure\\s|"
                            + "table\\s|insert\\sinto\\s|update\\s|"
                            + "view\\s|\\.|\\w|#)(REGEXP_SUBSTR\\s*\\()",
                    "REGEXP_SUBSTR", 2, 5, "REGEXP_SUBSTR");
        }
        return output;
    }

    /**
     * Replaces the type in the first RETURN <type> by <element type>[] when createTypesDDL holds
     * <TYPE>_VARRAY: with EMP_ARR_VARRAY -> NUMBER, return emp_arr; becomes return NUMBER[];.
     * #S#n#E# markers and a semicolon may follow the type.
     */
    private static String doReplaceVarrayReturnTypes(String beginQry,
                                                     Map<String, String> createTypesDDL,
                                                     String type) {
        String begin = beginQry;

        Pattern pattern = Pattern.compile("(?i)(return\\s+((?<!\\w)" +
                type + "(?!\\w)))\\s*" +
                "(?:(?:#S#\\d+#E#)\\s*)*;?");

        Matcher matcher = pattern.matcher(
                (new InterruptCharSequence(begin)));

        String varrayKey;
        if (matcher.find()) {
            varrayKey = matcher.group(2).trim() + "_" + "VARRAY";
            //if return type is anchored, prefix with array symbol.
            String createType = createTypesDDL.get(QueryConversionUtility.toUpper(varrayKey));
            if (createType != null) {
                String replacement = createType.trim() + "[]";
                String returnStmt = matcher.group(1);
                returnStmt = returnStmt.replace(matcher.group(2), replacement);
                // String.replace changes every copy of the same RETURN text.
                begin = begin.replace(matcher.group(1), returnStmt);
            }
        }

        return begin;
    }

    /**
     * Replaces each IN, OUT or INOUT parameter type that has a _VARRAY entry by <element type>[];
     * a schema prefix stays part of the lookup key, so s.emp_arr is looked up as S.EMP_ARR_VARRAY.
     * Text between replacements is copied unchanged.
     */
    private static String doReplaceVarrayInOutParameterTypes(String begin,
                                                             Map<String, String> createTypesDDL,
                                                             String type) {
        Pattern pattern = Pattern.compile("(?i)((out|in|inout)\\s+)((\\w*\\.)?(?<!\\w)"
                + type + "(?!\\w))");
        Matcher matcher = pattern.matcher(
                (new InterruptCharSequence(begin)));

        String varrayKey;
        int endIndex;
        int tempIndex = 0;
        int startIndex;
        StringBuffer sb = new StringBuffer();

        //anchored out parameter types will be used to edit call statements in begin block
        while (matcher.find()) {
            varrayKey = matcher.group(3).trim() + "_" + "VARRAY";
            String createType = createTypesDDL.get(QueryConversionUtility.toUpper(varrayKey));
            if (createType != null) {
                startIndex = matcher.start(3);
                endIndex = matcher.end(3);
                sb.append(begin.substring(tempIndex, startIndex));
                String replacement = createType.trim() + "[]";
                sb.append(replacement);
                tempIndex = endIndex;
            }
        }

        sb.append(begin.substring(tempIndex));
        return sb.toString();
    }

    private static String ascInNlsSort(String outputQry) {
        String output = outputQry;
        Matcher ascInNlssortMatch = ASC_IN_NLSSORT_PAT.matcher(output);
        int tempIdx;
        int startIdx = 0;
        int endIdx;
        StringBuffer sb = new StringBuffer();
        while (ascInNlssortMatch.find()) {
            String asc = ascInNlssortMatch.group(1);
            String commentAsc = "/*" + asc + "*/";
            tempIdx = ascInNlssortMatch.start(1);
            endIdx = ascInNlssortMatch.end(1);
            sb.append(output.substring(startIdx, tempIdx));
            sb.append(commentAsc);
            startIdx = endIdx;
        }
        sb.append(output.substring(startIdx));
        output = sb.toString();
        return output;
    }

    /**
     * Converts q-quoted literals into $q$ quoting: x := q'[it's]'; becomes x :=  $q$it's$q$ ;. An
     * opening (, [, { or < is closed by its partner and any other delimiter closes itself; the q
     * must not follow a single quote.
     */
    public static String doPutQuoteChange(String input) {
        String output = input;
        StringBuffer strOutBuff = new StringBuffer();
        int quoteStartEndIdx;
        int quoteStartIdx;
        int quoteEndIdx;
        int tempIdx = 0;
        String patternQuote =
                "(?i)(?<!')q(\\'([\\`|~|!|@|#|$|%|^|*|\\(|\\)|+|\\-|=|\\\\|\\||\\/|{|}|\\[|" +
                        "\\]|:|\\'|\"|<|>|,|.|?|\\w]))";
        String quoteEndDelimiter;
        String delimiter;
        String strWithinQuotes;
        Pattern pattern = Pattern.compile(patternQuote);
        Matcher matcher = pattern.matcher(output);
        while (matcher.find()) {
            quoteStartIdx = matcher.start(1);
            quoteStartEndIdx = matcher.end(1);
            delimiter = matcher.group(2).trim();
            if (delimiter.equals("(")) {
                delimiter = ")";
            } else if (delimiter.equals("[")) {
                delimiter = "]";
            } else if (delimiter.equals("{")) {
                delimiter = "}";
            } else if (delimiter.equals("<")) {
                delimiter = ">";
            }
            quoteEndDelimiter = delimiter + "'";
            // The end is searched with getIndex from just after the opening delimiter; tempIdx
            // then skips the closing delimiter and its quote.
            quoteEndIdx = QueryConversionUtility.getIndex(output, quoteEndDelimiter, quoteStartEndIdx);
            strWithinQuotes = output.substring(quoteStartEndIdx, quoteEndIdx);
            strOutBuff.append(output.substring(tempIdx, (quoteStartIdx - 1))).append(" ")
                    .append("$q$").append(strWithinQuotes).append("$q$").append(" ");
            tempIdx = quoteEndIdx + 2;
        }
        strOutBuff.append(output.substring(tempIdx));
        output = strOutBuff.toString();
        return output;
    }

    /**
     * Prefixes calls of functionNme with MIG_ORA_EXT. unless the name follows a dot, a word
     * character or #: ADD_MONTHS (d, 1) becomes MIG_ORA_EXT.ADD_MONTHS(d, 1). functionNme is put
     * into the pattern as given.
     */
    public static String doAppendSchemaInFnNme(String outputQry, String functionNme) {
        String output = outputQry;
        if (QueryConversionUtility.containsCheck(output, functionNme)) {
            String replacePattern = "(?i)(?<!\\.|\\w|#)" + functionNme + "\\s*\\(";
            String replacementValue = "MIG_ORA_EXT." + functionNme + "(";
            output = output.replaceAll(replacePattern, replacementValue);
        }
        return output;
    }

    protected static String checkdoSupportTwoArgsDate(String input)
            throws MigrationServiceException {
        StringBuffer sb = new StringBuffer();
        int endIndex = 0;
        int startIndex = 0;
        int indexTranslate = 0;
        String cols = "";
        Matcher matcher;
        Matcher matchfuncInTodate;
        String matcherGrp;

        while ((QueryConversionUtility.getIndex(input, "TO_DATE", indexTranslate) != -1)) {
            indexTranslate = QueryConversionUtility.getIndex(input, "TO_DATE", indexTranslate);
            sb.append(input.substring(startIndex, indexTranslate));
            if (indexTranslate != -1) {
                // cols is the TO_DATE call text starting at indexTranslate, as returned by
                // doGetStringFromGivenIndex, and endIndex is where that text stops.
                cols = QueryUtilityExt.doGetStringFromGivenIndex(indexTranslate, input);
                //Step to get the End Index Where TO_DATE func Ends
                endIndex = indexTranslate + cols.length();
                matchfuncInTodate = TO_DATE_PAT.matcher(cols);
                if (matchfuncInTodate.find()) {
                    // The first nested call of another function is swapped for a placeholder so
                    // its commas cannot be taken for TO_DATE's, and it is put back before the text
                    // is appended.
                    cols = cols.replace(matchfuncInTodate.group(), "TEMP~~REPL~~FUNC");
                }
                Pattern toDatePattern = Pattern.compile("(?i)(?<!\\w)TO_DATE\\s*\\("
                        + ".*?,.*?(,\\s*\\'?\\s*(.*?)\\s*\\'?\\s*)\\)");
                matcher = toDatePattern.matcher(cols);
                if (matcher.find()) {
                    matcherGrp = matcher.group(1);
                    if (!matcherGrp.matches(".*\\*\\/")) {
                        if (!matcherGrp.matches("(?i),\\s*\\'\\s*" +
                                "NLS_CALENDAR\\s*=\\s*GREGORIAN\\s*\\'\\s*")) {
                            throw new MigrationServiceException("[DSC_ERR_002_005] "
                                    + MessageLoader.getMessage("DSC_ERR_002_005"));
                        } else {
                            cols = cols.replace(matcherGrp, "/*" + matcherGrp + "*/");
                        }
                    }
                    if (cols.contains("TEMP~~REPL~~FUNC")) {
                        cols = cols.replace("TEMP~~REPL~~FUNC", matchfuncInTodate.group());
                    }
                    sb.append(cols);
                    startIndex = endIndex;
                } else {
                    if (cols.contains("TEMP~~REPL~~FUNC")) {
                        cols = cols.replace("TEMP~~REPL~~FUNC", matchfuncInTodate.group());
                    }
                    sb.append(cols);
                    startIndex = endIndex;
                }
                // Moving six characters on starts the next search inside the current TO_DATE name,
                // so it finds the following occurrence.
                indexTranslate = indexTranslate + 6;
            }
        }
        // endIndex is 0 when no TO_DATE was found, so the whole input is returned.
        sb.append(input.substring(endIndex));
        return sb.toString();
    }
}
