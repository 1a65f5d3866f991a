package com.huawei.db.migration.db2;

import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static DB2-to-Gauss text rewrites applied to single statements before pattern-based conversion.
 * Every method takes and returns a String, and none of them keeps state between calls.
 */
public class DB2PreQueryChanges {
    /**
     * Group 1 is "date(", group 2 is an optional extra "(" and group 3 is a "select" that follows
     * directly. doReplaceDateFunc uses groups 2 and 3 to decide how to wrap the argument.
     */
    private static final Pattern DATE_SELECT = Pattern
	    .compile("(?i)(?<!\\w)(date\\s*\\()\\s*(\\()?\\s*((?<!\\w)select(?!\\w))?");
    private static final Pattern VALUES_SELECT = Pattern.compile("(?i)(values\\s*\\()(.*?\\))\\s*select");
    private static final Pattern WITH_AS_SELECT = Pattern
	    .compile("(?i)with\\s+rec.*?(\\(.*?\\)\\s*)as.*?select(.*?)from.*?;");
    /**
     * Group 1 is the optional row count. When it is present it includes its trailing whitespace.
     */
    private static final Pattern FETCH_FIRST_ONLY = Pattern
	    .compile("(?i)(?i)(?<!\\w)fetch\\s+first\\s+(\\d+\\s+)?rows?\\s+only");
    private static final Pattern CREATE_INDEX_REVERSE_SCANS = Pattern
	    .compile("(?i)(?<!\\w)Create\\s+Index .*?((ALLOW|DISALLOW)\\s+REVERSE\\s+SCANS)(?!\\w)");
    /**
     * Group 2 is the first character of the default value. It is absent for a bare WITH DEFAULT,
     * followed by ",", ")", ";", a comment or a column constraint.
     */
    private static final Pattern WITH_DEFAULT = Pattern.compile("(?i)(?<!\\w)(with\\s+default)(?!\\w)\\s*"
	    + "((?!(?:not|primary|unique|check|constraint|references)(?!\\w))[^\\s,);/])?");

    /**
     * On the query string, performs replacement of specific part of query. This
     * method is called for schema statements.
     *
     * @param input
     *            the query string
     * @return string after replacing the specifics
     */
    public static String doPreSchemaChanges(String input) {
	String output = input;
	// Only statements that mention GENERATED go through the sequence rewrite.
	if (QueryConversionUtility.containsCheck(output, "GENERATED")) {
	    output = doCreateSequence(output);
	}
	return output;
    }

    /**
     * On the query string, performs replacement of specific part of query. This
     * method is called before the query executes.
     *
     * @param input
     *            the query string
     * @return string after replacing the specifics
     */

    public static String doPreQueryChanges(String input) {
	String output = input;
	// Rewrites "SELECT * FROM TABLE(f(1)) x" to "SELECT * FROM (f(1)) x".
	if (output.matches("(?i).*?(?<!\\w)(select)(?!\\w).*?(?<!\\w)(table\\s*\\().*")) {
	    output = doRemoveTable(output);
	}
	return output;
    }

    private static String doReplaceDateFunc(String input) {
	String output = input;
	Matcher matcher = DATE_SELECT.matcher(output);
	StringBuffer sb = new StringBuffer();
	int startIndex = 0;
	int endIndex = 0;
	int tempIndex = 0;
	while (matcher.find()) {
	    String groupOneRegex = "(?i)(?<!\\w)(date\\s*\\()";
	    String groupTwo = matcher.group(2);
	    String groupThree = matcher.group(3);
	    tempIndex = matcher.start(1);
	    // Offsets found on output are applied to input. The two are the same string here because
	    // output is never reassigned before the loop ends.
	    String sequenceStr = QueryUtilityExt.doGetStringFromGivenIndex(matcher.start(1), input);
	    endIndex = matcher.start(1) + sequenceStr.length();
	    sequenceStr = sequenceStr.replaceFirst(groupOneRegex, "");
	    sb.append(output.substring(startIndex, tempIndex));
	    // A bare "select" right after "date(" is given its own parentheses, so the subquery is
	    // parenthesised inside the call.
	    if (groupThree != null && groupTwo == null) {
		sb.append("mig_db2_ext.mig_db2_fn_date((");
		sb.append(sequenceStr).append(")");
	    } else {
		sb.append("mig_db2_ext.mig_db2_fn_date(");
		sb.append(sequenceStr);
	    }
	    startIndex = endIndex;
	}
	// With no match endIndex stays 0, so the whole string is copied unchanged.
	sb.append(output.substring(endIndex));
	output = sb.toString();
	return output;
    }

    /**
     * On the query string, performs replacement of specific part of query. This
     * method is called before the blogic query executes.
     *
     * @param input
     *            the query string
     * @return string after replacing the specifics
     */
    public static String doPreBLogicChanges(String input) {
	// This method returns its input unchanged.
	return input;
    }

    /**
     * On the query string, performs replacement of specific part of query. This
     * method is called before the bulk query executes.
     *
     * @param input
     *            the query string
     * @return string after replacing the specifics
     */
    public static String doPreBulkChanges(String input) {
	String output = input;

	// Quoted literals are swapped for ##QUOTE##n# placeholders so that the keyword rewrites below
	// cannot alter text inside quotes. They are restored at the getRplFromMap call.
	Map<String, String> map = new HashMap<>(10);
	output = QueryConversionUtility.getSingleDoubleQuoteMap(output, map);

	// Keyword changes
	output = doPreKeywordChanges(output);

	if (QueryConversionUtility.containsCheck(output, "OPTIMIZATION")) {
	    output = doCommentForeignKey(output);
	}

	// remove schema name from index name
	output = schemaNameRemoval(output);

	if (QueryConversionUtility.containsCheck(output, "NICKNAME")) {
	    output = output.replaceAll("(?i)(?<!\\w)(CREATE|ALTER)\\s+(NICKNAME)(?!\\w)", " $1 SYNONYM");
	}

	// get query from map inlisted from removal logic
	output = QueryConversionUtility.getRplFromMap(output, map, "(##QUOTE##\\d+#)");
	map.clear();
	// This runs after the quotes are restored, because WITH_DEFAULT also matches a quoted default
	// such as 'abc'.
	if (QueryConversionUtility.containsCheck(output, "DEFAULT")) {
	    output = doRemoveWithDefault(output);
	}
	return output;
    }

    private static String doRemoveTable(String input) {
	String output = input;
	output = output.replaceAll("(?i)(?<!\\w)(table\\s*\\()", "(");
	return output;
    }

    private static String doRemoveDiagnosticsWord(String input) {
	String output = input;
	output = output.replaceAll("(?i)(.*?)(?<!\\w)(GET\\s+DIAGNOSTICS)(?!\\w)(.*?)(=\\s+row_count)(.*)",
		"$1 $3 = SQL%ROWCOUNT $5");
	return output;
    }

    private static String doCreateSequence(String input) {
	String output = input;
	// Group 4 stops at the first "(" after GENERATED BY DEFAULT. Its end is where the sequence
	// options begin.
	String regex = "(?i)(.*?)((GENERATED\\s+by\\s+default)([^,()]*?))\\(";
	String tempStr = output;
	Matcher matcher = Pattern.compile(regex).matcher(tempStr);
	StringBuffer sb = new StringBuffer();
	String sequenceStr = "";
	String tableName = QueryConversionUtility.getTableName(output).trim();
	while (matcher.find()) {
	    int startSequenceIndex = matcher.end(4);
	    String groupTwo = matcher.group(2);
	    // The column name is taken from the text before the GENERATED clause, for example "CREATE
	    // TABLE t (id INT" gives "id". The sequence is then named mseq_t_id, in the table's schema:
	    // app.mseq_t_id for app.t.
	    String columnName = dogetColumnName(tempStr.substring(0, matcher.start(2)).trim());
	    String sequenceName = tableName.replaceFirst("(?=[^.]*$)", "mseq_") + "_" + columnName;
	    sb.append("CREATE SEQUENCE " + sequenceName + " ");
	    sequenceStr = QueryUtilityExt.doGetStringFromGivenIndex(startSequenceIndex, tempStr).trim();
	    // String.replace is literal and replaces every occurrence of the clause text.
	    output = output.replace(groupTwo, "default " + sequenceName + "." + "NEXTVAL");
	    if (sequenceStr.startsWith("(") && sequenceStr.endsWith(")")) {
		output = output.replace(sequenceStr, "");
		sequenceStr = sequenceStr.substring(1, sequenceStr.length() - 1);
	    } else {
		output = output.replace(sequenceStr, "");
	    }
	    // A quoted "order" is unquoted so that it reads as a sequence option keyword.
	    if (QueryConversionUtility.containsCheck(sequenceStr, "\"order\"")) {
		sequenceStr = sequenceStr.replaceAll("(?i)(?<!\\w)(\"\\s*(order)\\s*\")(?!\\w)", "$2");
	    }
	    sequenceStr = removeSpace(sequenceStr);
	    sb.append(sequenceStr);
	    sb.append(";");
	}
	// The CREATE SEQUENCE statements are placed before the rewritten table statement, because its
	// defaults refer to those sequences.
	sb.append(" ").append(output);
	return sb.toString();
    }

    private static String removeSpace(String input) {
	String output = input;
	// Joins the words, for example "NO CYCLE" becomes "NOCYCLE" and "NO CACHE" becomes "NOCACHE".
	output = output.replaceAll("(?i)(?<!\\w)(no)(?:\\s+)(cycle|order|cache)(?!\\w)", "$1$2");
	return output;
    }

    /**
     * Scans backwards and returns the first word after the nearest unmatched "(" or ",". It
     * returns "" when neither is found. The word must be followed by a space (the type); otherwise
     * indexOf gives -1 and substring throws.
     */
    private static String dogetColumnName(String substring) {
	String columName = "";
	String text = substring;
	int bracketCount = 0;
	for (int index = text.length() - 1; index >= 0; index--) {
	    if (text.charAt(index) == ')') {
		bracketCount++;
	    } else if (text.charAt(index) == '(') {
		if (--bracketCount < 0) {
		    text = text.substring(index + 1, text.length()).trim();
		    return text.substring(0, text.indexOf(" "));
		}
	    } else if (text.charAt(index) == ',') {
		text = text.substring(index + 1, text.length()).trim();
		return text.substring(0, text.indexOf(" "));
	    }
	}
	return columName;
    }

    /**
     * On the query string, performs replacement of specific part of query. This
     * method is specific to replace the db2 keywords with corresponding supported
     * keywords in Gauss.
     *
     * @param input
     *            the query string
     * @return string after replacing the specifics
     */
    public static String doPreKeywordChanges(String input) {
	String output = input;
	if ((QueryConversionUtility.containsCheck(output, "CURRENT"))
		&& (QueryConversionUtility.containsCheck(output, "DATE"))) {
	    // This must run before doPutQuoteOnGaussKeyword. CURRENT_DATE is a single word, so its
	    // "DATE" is no longer quoted there.
	    output = output.replaceAll("(?i)(?<!\\w)(CURRENT\\s+DATE)(?!\\w)", "CURRENT_DATE");
	}
	// Putting quote on keywords that is both keyword of DB2 and Gauss
	output = doPutQuoteOnGaussKeyword(output);
	if (QueryConversionUtility.containsCheck(output, "LOGGED")) {
	    output = output.replaceAll("(?i)((?<!\\w)(?:LOGGED|UNLOGGED)(?!\\w))", "/* $1 */");
	}
	if (QueryConversionUtility.containsCheck(output, "COMPACT")) {
	    output = output.replaceAll("(?i)((?<!\\w)(?:COMPACT|NOT\\s+COMPACT)(?!\\w))", "/* $1 */");
	}
	if (QueryConversionUtility.containsCheck(output, "ORGANIZE")) {
	    // Only the first ORGANIZE BY clause, up to the next ";", is commented out. The ";" stays
	    // outside the comment.
	    output = output.replaceFirst("(?i)(ORGANIZE\\s+BY\\s*.*?);", "/* $1 */;");
	}
	if ((QueryConversionUtility.containsCheck(output, "CURRENT"))
		&& (QueryConversionUtility.containsCheck(output, "TIMESTAMP"))) {
	    output = output.replaceAll("(?i)(?<!\\w)(CURRENT\\s+TIMESTAMP)(?!\\w)", "CURRENT_TIMESTAMP");
	}
	if (QueryConversionUtility.containsCheck(output, "IN")) {
	    output = doInChange(output);
	}
	return output;
    }

    /**
     * On the query string, performs replacement of specific part of query. This
     * method is called before executing both blogic and bulk SQL statements, this
     * is a generic method.
     *
     * @param input
     *            the query string
     * @return output string after replacing the specifics
     */
    public static String doAddCommonChangesForBothBulkAndBlogic(String input) {
	String output = input;
	Map<String, String> map = new HashMap<>(10);
	output = QueryConversionUtility.getSingleDoubleQuoteMap(output, map);
	if (output.matches("(?i).*(?<!\\w)(LONG\\s+(?:VARCHAR|VARGRAPHIC))(?!\\w).*")) {
	    output = output.replaceAll("(?i)(?<!\\w)(LONG\\s+(?:VARCHAR|VARGRAPHIC))(?!\\w)", "CLOB");
	}

	if ((QueryConversionUtility.containsCheck(output, "BLOB"))
		|| (QueryConversionUtility.containsCheck(output, "CLOB"))) {
	    // Drops the length, for example "BLOB(2 G)" becomes "BLOB".
	    output = output.replaceAll("(?i)(?<!\\w)(BLOB|CLOB)\\s*(\\(\\s*\\d+\\s*\\w*\\s*\\))", "$1");
	}
	// matches() needs the whole string to start with the statement keyword and end with ";".
	if (output.matches(
		"(?i)(?<!\\w)(?:select|(?:create|alter)\\s+table|insert|update|delete)(?!\\w).*?\\(?\\s*(?:month|year)\\s*\\((.*?)\\).*?;")) {
	    output = output.replaceAll("(?i)(?<!\\w)((?:month|year))\\s*\\((.*?)(?!\\w)",
		    "~EXT~SB~PTRN~ ( $1 ~FRM~SB~PTRN~ $2");
	}

	if (output.matches(
		"(?i)(?<!\\w)(?:select|(?:create|alter)\\s+table|insert|update|delete)(?!\\w).*?(?<!\\w)posstr\\s*\\(.*?\\).*?;")) {
	    output = output.replaceAll("(?i)(?<!\\w)posstr\\s*\\(", "INSTR(");
	}

	if (output.matches(
		"(?i)(?<!\\w)(?:select|(?:create|alter)\\s+table|insert|update|delete)(?!\\w).*?(?<!\\w)value\\s*\\(.*?\\).*?;")) {
	    output = output.replaceAll("(?i)(?<!\\w)value\\s*\\(", "COALESCE(");
	}

	if (QueryConversionUtility.containsCheck(output, "fetch")) {
	    output = changeFetchToLimit(output);
	}
	if (QueryConversionUtility.containsCheck(output, "DIAGNOSTICS")) {
	    output = doRemoveDiagnosticsWord(output);
	}
	// This runs after the quoting step has already left "date(" calls unquoted.
	if (output.matches("(?i).*?(?<!\\w)(date\\s*\\().*")) {
	    output = doReplaceDateFunc(output);
	}
	output = replaceValWithSel(output);
	output = doWithAsInColList(output);
	output = output.replace("~EXT~SB~PTRN~", "EXTRACT").replace("~FRM~SB~PTRN~", "FROM");
	output = QueryConversionUtility.getRplFromMap(output, map, "(##QUOTE##\\d+#)");
	return output;
    }

    // values(a,b)SELECT c,d FROM e
    public static String replaceValWithSel(String input) {
	String output = input;
	Matcher withVal = VALUES_SELECT.matcher(output);
	String valList = "";
	// Only the first VALUES(...) SELECT in the string is handled.
	if (withVal.find()) {
	    valList = withVal.group(2);
	    // The bracket that closes VALUES( becomes FROM DUAL; an enclosing bracket stays.
	    int end = valList.length() - 1;
	    for (int i = 0, depth = 1; i < valList.length() && depth > 0; i++) {
		depth += valList.charAt(i) == '(' ? 1 : valList.charAt(i) == ')' ? -1 : 0;
		end = i;
	    }
	    output = output.substring(0, withVal.start(1)) + "select " + valList.substring(0, end).trim()
		    + " FROM DUAL " + valList.substring(end + 1) + output.substring(withVal.end(2));
	}
	return output;
    }

    // WITH rec (a1,b1)as (SELECT c,d FROM e) SELECT * from rec;
    public static String doWithAsInColList(String input) {
	String output = input;
	Matcher withRec = WITH_AS_SELECT.matcher(output);
	StringBuffer sb = new StringBuffer();
	String alias = "";
	String tempAlias = "";
	String column = "";
	int tempIdx = 0;
	int endIdx = 0;
	// Only the first WITH rec is handled. Its column names are paired by position with the
	// select-list columns as "col AS name", and any unpaired columns keep their original form.
	if (withRec.find()) {
	    alias = withRec.group(1);
	    tempIdx = withRec.start(2);
	    endIdx = withRec.end(2);
	    column = withRec.group(2);
	    tempAlias = alias.trim();
	    tempAlias = tempAlias.substring(1, tempAlias.length() - 1);
	    ColumnSplitter splitter = new ColumnSplitter();
	    List<String> colList = splitter.doGetAllColumns(column);
	    List<String> aliasListCols = QueryConversionUtility.getColList(colList);

	    List<String> aliasListRec = splitter.doGetAllColumns(tempAlias);
	    for (int i = 0; i < aliasListCols.size() && i < aliasListRec.size(); i++) {
		String mergedElements = aliasListCols.get(i) + " " + "AS" + " " + aliasListRec.get(i);
		aliasListCols.set(i, mergedElements);
	    }
	    sb.append(output.substring(0, tempIdx));
	    column = String.join(", ", aliasListCols);
	    sb.append(" ").append(column).append(" ");
	}
	// Without a match, endIdx stays 0 and alias stays "", so the output equals the input.
	sb.append(output.substring(endIdx));
	output = sb.toString();
	output = output.replace(alias, "");
	return output;
    }

    /**
     * Converts 'FETCH FIRST n ROWS ONLY' clauses to 'LIMIT n'.
     *
     * @param input
     *            the query
     * @return the converted query
     */
    public static String changeFetchToLimit(String input) {
	String output = input;
	Matcher fetch = FETCH_FIRST_ONLY.matcher(output);
	String digit = "";
	while (fetch.find()) {
	    String matcherGroup = fetch.group();
	    digit = fetch.group(1);
	    // "FETCH FIRST ROW ONLY" has no count and means one row, so it becomes "LIMIT 1".
	    if (digit == null) {
		digit = "1";
	    }
	    // The matched text holds only words and whitespace, so it is safe to use as a regex.
	    // Earlier matches are already replaced by "LIMIT", so replaceFirst hits the current one.
	    output = output.replaceFirst(matcherGroup, "LIMIT " + digit);
	}

	return output;
    }

    public static String schemaNameRemoval(String input) {
	String output = input;
	if (QueryConversionUtility.containsCheck(output, "INDEX")) {
	    output = doRemoveSchemaName(output);
	    output = doCommentReversScan(output);
	}
	return output;
    }

    private static String doCommentReversScan(String input) {
	String output = input;
	if (output.matches("(?i).*(?<!\\w)Create\\s+Index.*?((ALLOW|DISALLOW)\\s+REVERSE\\s+SCANS)(?!\\w).*")) {

	    Matcher matcher = CREATE_INDEX_REVERSE_SCANS.matcher(output);
	    StringBuffer buffer = new StringBuffer();

	    int endIndex = 0;
	    int startIndex = 0;
	    while (matcher.find()) {
		int beginIndex = matcher.start();
		buffer.append(output.substring(startIndex, beginIndex));
		endIndex = matcher.end();
		String matcherFullGrp = matcher.group();
		// The ALLOW/DISALLOW REVERSE SCANS clause is wrapped in a comment and the rest of the
		// CREATE INDEX is kept.
		buffer.append(matcherFullGrp.replace(matcher.group(1), " /* " + matcher.group(1) + " */ "));
		startIndex = endIndex;
	    }
	    buffer.append(input.substring(endIndex));
	    output = buffer.toString();
	}
	return output;
    }

    private static String doRemoveSchemaName(String input) {
	String output = input;
	// Drops the schema of the index name, for example "CREATE INDEX s.idx ON s.t(c)" becomes
	// "CREATE INDEX idx ON s.t(c)".
	output = output.replaceAll("(?i)(?<!\\w)(create\\s+index)(?!\\w)(\\s+)([^\\s.]+)(?:\\.)(.*)", "$1$2$4");
	return output;
    }

    private static String doRemoveWithDefault(String input) {
	String output = input;

	if (output.matches(
		"(?i)(.*?)(?<!\\w)(?:create|alter)\\s+table(?!\\w)(?:.*?)(?<!\\w)(with\\s+default)(?!\\w)\\s*(\\d+|\\'\\w+\\')?(.*)")) {

	    Matcher matcher = WITH_DEFAULT.matcher(output);

	    // "WITH DEFAULT 0" becomes "default 0", and a bare "WITH DEFAULT" is removed. The earlier
	    // matches are already rewritten, so replaceFirst hits the current one.
	    while (matcher.find()) {
		String withDefault = matcher.group(1);
		String defaultValues = matcher.group(2);
		if (defaultValues == null) {
		    output = output.replaceFirst(withDefault, "");
		} else {
		    output = output.replaceFirst(withDefault, "default");
		}
	    }
	}
	return output;
    }

    private static String doInChange(String input) {
	String output = input;
	// The first standalone "in" after the column list of CREATE TABLE (or after CREATE TABLE when
	// there is none) becomes TABLESPACE, for example "CREATE TABLE t (a INT) IN ts1" becomes
	// "CREATE TABLE t (a INT)  TABLESPACE  ts1".
	Matcher matcher = Pattern.compile("(?i)(?<!\\w)create\\s+table(?!\\w)").matcher(output);
	if (matcher.find()) {
	    int end = matcher.start() + QueryUtilityExt.doGetStringFromGivenIndex(matcher.start(), output).length();
	    output = output.substring(0, end)
		    + output.substring(end).replaceFirst("(?i)(?<!\\w)in(?!\\w)", " TABLESPACE ");
	}
	return output;
    }

    private static String doCommentForeignKey(String input) {
	String output = input;
	output = output.replaceAll(
		"(?i)(?<!\\w)(ON\\s+UPDATE\\s+RESTRICT\\s+ENFORCED\\s+ENABLE\\s+QUERY\\s+OPTIMIZATION)(?!\\w)",
		"/* $1 */");
	return output;
    }

    private static String doPutQuoteOnGaussKeyword(String input) {
	String output = input;
	if (output.matches(
		"(?i).*?(?<!\\w)((?:create|alter)\\s+table|select|update|insert|(?:create\\s+(?:view|index)))(?!\\w)(.*?)(?<!\\w)(order(?!\\s+by)|user|date)(?!\\w)(.*)")) {
	    // "order" not followed by "by" and "user" are wrapped in double quotes.
	    output = output.replaceAll("(?i)(?<!\\w)(order(?!\\s+by)|user)(?!\\w)", "\"$1\"");
	    // "date" followed by "(" is left alone so that doReplaceDateFunc can still find the call. The
	    // quoted word is in lower case, so it serves both a column named date and the type.
	    output = output.replaceAll("(?i)(?<!\\w)(date)(?!\\w|\\s*\\()", "\"date\"");
	}
	return output;
    }

}
