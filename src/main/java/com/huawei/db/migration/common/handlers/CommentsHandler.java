package com.huawei.db.migration.common.handlers;

import com.huawei.db.migration.util.ApplicationPropertyLoader;
import com.huawei.db.migration.util.IGaussDBConstants;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a class for handle the comment.
 *
 */
public class CommentsHandler {
    /**
     * To store comment part of SQL query
     */
    private Map<Integer, List<String>> commentMap = null;

    /**
     * To store user prompt statement
     */
    private Map<String, String> promptMap = null;

    /**
     * count to store number of comments  / *
     */
    private int commentCount;

    /**
     * Regex string to split comment.
     */
    private static final String SPLIT_PATTERN =
        "(\\/\\*)((?:(?!" + System.lineSeparator() + ")\\s*)--)";

    /**
     * pattern for splitting comment
     */
    private Pattern splitPattern = Pattern.compile(SPLIT_PATTERN);

    /**
     * Pattern for handling comment
     */
    private Pattern commentPattern =
        Pattern.compile("(?:(.*?)?((?:--.*|\\/\\*.*?\\*\\/))(.*))");

    /**
     * Variable for spillover
     */
    private String leftoverSqlStmt = null;

    /**
     * variable to store the read SQL statement
     */
    private String sqlStmtRead = "";

    /**
     * boolean flag for handling single quote case.
     */
    private boolean singleQuoteFlag = false;

    /**
     * increment of queryCount
     */
    private int queryCountRead = 1;

    /**
     * To store the comment part of the query
     */
    private String queryCommentRead = "";

    /**
     * Query text carried over while a quoted literal spans several lines.
     */
    private String restQryRead = "";

    /**
     * modified sql statement for separator.
     */
    private String modifiedSqlStmtSeparator;

    /**
     * commentStmtForSeparator with quotes
     */
    private String commentStmtForSeparator;

    /**
     * extraWithQuoteSeparator with quote
     */
    private String extraWithQuoteSeparator;

    /**
     * extra part of the line after the comment, quotes restored
     */
    private String extraForSeparator;

    /**
     * sqlStmtForSeparator
     */
    private String sqlStmtForSeparator;

    /**
     * query parts collected for the current statement
     */
    private List<String> queryListComment;

    /**
     * accumulated text of the current multi-line comment
     */
    private StringBuffer innerSQLComment;

    /**
     * Flag set while reading inside a multi-line comment.
     */
    private boolean commentFlagWithComm;

    /**
     * this is a getter method to get the user defined statement.
     * 
     * @return promptMap HashMap containing user prompt statement.
     */
    public Map<String, String> getPromptMap() {
        // Returns the live map; readWithComments replaces it with a new one on each call.
        return promptMap;
    }

    /**
     * this is a setter method to set the user defined statement
     * 
     * @param promptMap HashMap containing user prompt statement.
     */
    public void setPromptMap(final Map<String, String> promptMap) {
        this.promptMap = promptMap;
    }

    /**
     * Separate the comment from sql
     * 
     * @param sql sql statement.
     * @param commentList comment content as a list.
     * @param queryList sql query as a list
     * @return modified sql statement.
     */
    private String commentSeparator(final String sql,
        final List<String> commentList, final List<String> queryList) {
        Matcher commentMatcher = null;
        boolean commentFlag = false;
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        Map<String, String> multiCommentMap =
            new LinkedHashMap<String, String>(10);
        initializeSeparator(sql, quoteMap, multiCommentMap);
        String modifiedSqlTrim = modifiedSqlStmtSeparator.trim();
        if (isCommentStatement(modifiedSqlTrim)) {
            extractCommentStatement(quoteMap, modifiedSqlTrim);
            commentFlag = true;
        }
        else {
            commentMatcher = commentPattern.matcher(modifiedSqlStmtSeparator);
            if (commentMatcher.find()) {
                String groupTwo = commentMatcher.group(2);
                String groupThree = commentMatcher.group(3);
                List<String> list = getModifiedString(groupTwo, groupThree);
                groupTwo = list.get(0);
                groupThree = list.get(1);
                list.clear();
                modifiedSqlStmtSeparator = QueryConversionUtility.getRplFromMap(
                    commentMatcher.group(1).trim(), quoteMap, "(##QUOTE##\\d+#)");
                sqlStmtForSeparator = modifiedSqlStmtSeparator;
                commentStmtForSeparator =
                    QueryConversionUtility.getRplFromMap(groupTwo, quoteMap,
                        "(##QUOTE##\\d+#)");
                extraWithQuoteSeparator = groupThree;
                extraForSeparator =
                    QueryConversionUtility.getRplFromMap(
                        extraWithQuoteSeparator, quoteMap, "(##QUOTE##\\d+#)");
                commentFlag = true;
            }
        }

        if (commentFlag) {
            if (!commentStmtForSeparator.isEmpty()
                && updatedSql(commentList, queryList, quoteMap,
                    commentStmtForSeparator, sqlStmtForSeparator)) {
                queryList.add(sql);
                return sql;
            }
            // Text after the comment may hold further comments, and doHandleMultipleCmntOnLine
            // recurses into commentSeparator once for each extra comment.
            modifiedSqlStmtSeparator =
                doHandleMultipleCmntOnLine(commentList, queryList,
                    modifiedSqlStmtSeparator, extraForSeparator,
                    extraWithQuoteSeparator);

        }
        else {
            queryList.add(sql);
        }
        quoteMap.clear();
        multiCommentMap.clear();
        return modifiedSqlStmtSeparator;
    }

    /**
     * extract comment statement from query line.
     * 
     * @param quoteMap HashMap map which contains the content of quotes.
     * @param modifiedSqlTrim sql statement to be modified.
     */
    private void extractCommentStatement(final Map<String, String> quoteMap,
        final String modifiedSqlTrim) {
        int cntstart;
        int cntsecond;
        commentStmtForSeparator =
            QueryConversionUtility.getRplFromMap(modifiedSqlTrim, quoteMap,
                "(##QUOTE##\\d+#)");
        if (!modifiedSqlTrim.startsWith("--")) {
            cntstart =
                commentStmtForSeparator.substring(2,
                    commentStmtForSeparator.length()).indexOf("*/") + 2;
            cntsecond = commentStmtForSeparator.length();
            if (cntstart > 1 && cntstart < cntsecond) {
                extraWithQuoteSeparator =
                    commentStmtForSeparator.substring(cntstart);
                commentStmtForSeparator =
                    commentStmtForSeparator.substring(0, cntstart);
                extraForSeparator =
                    QueryConversionUtility.getRplFromMap(
                        extraWithQuoteSeparator, quoteMap, "(##QUOTE##\\d+#)");
            }

        }
        // The whole line is comment, so no SQL text remains for it.
        modifiedSqlStmtSeparator = "";
    }

    /**
     * Initialize the values for separator
     * 
     * @param sql sql statement
     * @param quoteMap HashMap map which contains the content of quotes.
     * @param multiCommentMap HashMap map which contains the comment content.
     */
    private void initializeSeparator(final String sql,
        final Map<String, String> quoteMap,
        final Map<String, String> multiCommentMap) {
        modifiedSqlStmtSeparator =
            getQuotedComment(sql, quoteMap, multiCommentMap);
        commentStmtForSeparator = "";
        extraWithQuoteSeparator = "";
        extraForSeparator = "";
        sqlStmtForSeparator = "";
    }

    /**
     * handle sql statement if it matches comment pattern.
     * 
     * @param commentList comment content with key and value.
     * @param queryList sql query value.
     * @param quoteMap HashMap map which contains the content of quotes.
     * @param commentStmtQuery comment query.
     * @param sqlStmtQuery sql query.
     * @return boolean value true if comment stmt starts with --
     */
    private boolean updatedSql(final List<String> commentList,
        final List<String> queryList, final Map<String, String> quoteMap,
        final String commentStmtQuery, final String sqlStmtQuery) {
        // Turns one extracted comment into a numbered marker. The SQL part gets "#S#n#E#" and
        // commentList gets "#S#n#E##~#" plus the comment, with n taken from commentCount.
        // commentCount then advances and is never reset here, so markers stay distinct across
        // calls.
        String commentStmt = commentStmtQuery;
        String sqlStmt = sqlStmtQuery;
        if (!sqlStmt.contains("/*")) {
            commentStmt = doRplSingleToMultiLnCmnt(commentStmt);

        }
        else if (commentStmt.startsWith("--")) {
            return true;
        }
        if (!sqlStmt.isEmpty()) {
            // Two tabs separate a trailing comment from the code before it.
            commentStmt = "\t\t" + commentStmt;

        }
        sqlStmt = appendCmntInSqlStmt(sqlStmt, quoteMap);
        commentList.add("#S#" + commentCount + "#E#" + "#~#" + commentStmt);
        queryList.add(sqlStmt);
        commentCount++;
        return false;
    }

    /**
     * Get list of modified string based on comment balance count.
     * 
     * @param groupTwoStr group two
     * @param groupThreeStr group three
     * @return list list of string values.
     */
    private List<String> getModifiedString(final String groupTwoStr,
        final String groupThreeStr) {
        char prevch;
        char currch;
        int prev = 0;
        int cur = 1;
        int commentcount = 0;
        int len;
        String groupTwo = groupTwoStr;
        String groupThree = groupThreeStr;
        len = groupTwo.length();
        for (; (prev < len) && (cur < len); prev++, cur++) {
            prevch = groupTwo.charAt(prev);
            currch = groupTwo.charAt(cur);
            if ((prevch == '/') && (currch == '*')) {
                commentcount++;
            }
            else if ((prevch == '*') && (currch == '/')) {
                commentcount--;
            }
        }
        if ((commentcount != 0) && (groupThree != null)
            && !groupThree.isEmpty()) {
            prev = 0;
            cur = 1;
            len = groupThree.length();
            for (; (prev < len) && (cur < len); prev++, cur++) {
                prevch = groupThree.charAt(prev);
                currch = groupThree.charAt(cur);
                if ((prevch == '/') && (currch == '*')) {
                    commentcount++;
                }
                else if ((prevch == '*') && (currch == '/')) {
                    commentcount--;
                }
                if (commentcount == 0) {
                    cur++;
                    break;
                }

            }
            groupTwo = groupTwo + groupThree.substring(0, cur);
            groupThree = groupThree.substring(cur);
        }
        List<String> list = new ArrayList<String>();
        list.add(0, groupTwo);
        list.add(1, groupThree);
        return list;
    }

    /**
     * Check if the sql statement matches comment patterns
     * 
     * @param modifiedSqlTrim trimmed sql statement.
     * @return boolean true if matches pattern.
     */
    private boolean isCommentStatement(final String modifiedSqlTrim) {
        return modifiedSqlTrim.startsWith("--")
            || (modifiedSqlTrim.startsWith("/*") && modifiedSqlTrim.substring(
                2, modifiedSqlTrim.length()).endsWith("*/"));
    }

    /**
     * get quote with comment to remove from sql query
     * 
     * @param sql sql statement
     * @param quoteMap HashMap map which contains the content of quotes.
     * @param multiCommentMap Map which contains the commented content.
     * @return modified sql stmt.
     */
    private String getQuotedComment(final String sql,
        final Map<String, String> quoteMap,
        final Map<String, String> multiCommentMap) {
        // Comment placeholders are put back at once while quote placeholders remain, so the caller
        // sees the comments but not the contents of literals.
        String outputSql;
        String modifiedSqlStmt;
        outputSql =
            QueryConversionUtility.replacementQuoteComment(sql, quoteMap,
                multiCommentMap);
        modifiedSqlStmt = outputSql;
        modifiedSqlStmt =
            QueryConversionUtility.getRplFromMap(modifiedSqlStmt,
                multiCommentMap, "(##COMMENT##\\d+#)");
        modifiedSqlStmt =
            QueryConversionUtility.canonicalizeString(modifiedSqlStmt);
        return modifiedSqlStmt;
    }

    /**
     * handle when multiple comment in a single line
     * 
     * @param commentList comment list with key and value
     * @param queryList sql query list
     * @param modifiedSqlStmt modified sql statement
     * @param extra extra part of sql
     * @param extraWithQuote extra part of sql with quote
     * @return modified sql statement
     */
    private String doHandleMultipleCmntOnLine(final List<String> commentList,
        final List<String> queryList, final String modifiedSqlStmt,
        final String extra, final String extraWithQuote) {
        String extraQry = extra;
        String modifiedSqlStatement = modifiedSqlStmt;
        Matcher commentMatcher;
        if ((extraQry != null) && !extraQry.trim().isEmpty()) {
            extraQry = QueryConversionUtility.canonicalizeString(extraQry);
            commentMatcher = commentPattern.matcher(extraQry);
            if (commentMatcher.find()) {
                modifiedSqlStatement =
                    commentSeparator(extraQry, commentList, queryList);
            }
            else {
                modifiedSqlStatement = extraWithQuote;
                queryList.add(extraQry);
            }
        }
        return modifiedSqlStatement;
    }

    /**
     * append comment to sql statement
     * 
     * @param sqlLine String sql line
     * @param quoteMap Map which contains the content of quotes.
     * @return sql statement modified.
     */
    private String appendCmntInSqlStmt(final String sqlLine,
        final Map<String, String> quoteMap) {
        String sqlStmt = sqlLine;
        sqlStmt = QueryConversionUtility.canonicalizeString(sqlStmt);
        // On a line ending with a comma, the marker goes before the comma. For example, with
        // commentCount 4, "select a," becomes "select a #S#4#E# ,". A lone "," becomes ",
        // #S#4#E#".
        if (sqlStmt.endsWith(",") && !sqlStmt.contains("--")) {
            if (!sqlStmt.equals(",")) {
                sqlStmt =
                    sqlStmt.substring(0, sqlStmt.lastIndexOf(',')) + " "
                        + "#S#" + commentCount + "#E#" + " " + ",";
            }
            else {
                sqlStmt = sqlStmt + " " + "#S#" + commentCount + "#E#";
            }

        }
        else {
            sqlStmt = sqlStmt + " " + "#S#" + commentCount + "#E#" + " ";
        }
        return sqlStmt;
    }

    /**
     * change single line comment part -- to multiple line comment part
     * 
     * @param commentStmtQuery String comment query
     * @return modified comment statement.
     */
    private String doRplSingleToMultiLnCmnt(final String commentStmtQuery) {
        String commentStmt = commentStmtQuery;
        Map<String, String> map;
        if (commentStmt.startsWith("--")) {
            commentStmt = commentStmt.replaceFirst("--+", "");
            commentStmt = commentStmt.replaceAll("\\/\\*|\\*\\/", "");
            commentStmt = "/* " + commentStmt + " " + "*/";
        }
        else {
            map = new HashMap<String, String>(10);
            commentStmt =
                QueryConversionUtility.getSingleQuoteMap(commentStmt, map);
            commentStmt = commentStmt.replaceAll("\\/\\*|\\*\\/", "");
            commentStmt = "/*" + commentStmt + "*/";
            commentStmt =
                QueryConversionUtility.getRplFromMap(commentStmt, map,
                    "(##QUOTE##\\d+#)");
            map.clear();
        }
        return commentStmt;
    }

    /**
     * this is a getter method to get the output array list with comments.
     * 
     * @return commentMap contains the comments set details
     */
    public Map<Integer, List<String>> getCommentMap() {
        return commentMap;
    }

    /**
     * this is a setter method to set the the output array list with comments.
     * 
     * @param commentMap the hash map object to set
     */
    public void setCommentMap(final Map<Integer, List<String>> commentMap) {
        // Must be given a non-null map before readWithComments, which puts into it.
        this.commentMap = commentMap;
    }

    /**
     * This method has written to add comments to the converted input string.
     * 
     * @param commentList the list of comments from the input sql query as a
     *        String list.
     * @param outputArray the array of output string which is an output of a
     *        complete sql/Blogic conversion.
     * @return output the converted string with comments.
     */
    public static String commentAdder(final List<String> commentList,
        final String outputArray) {
        String output = outputArray;
        String[] commentString = null;
        int replaceCharPosition = 0;
        Collections.reverse(commentList);
        for (String commentPlace : commentList) {
            commentString = commentPlace.split("#~#");
            if (commentString.length > 1) {
                replaceCharPosition = output.indexOf(commentString[0]);
                // Replaces each "#S#n#E#" marker in the output with its comment text. Entries in
                // commentList have the form marker + "#~#" + comment. The list is reversed in
                // place, so the caller's list changes order and a second call walks it the other
                // way.
                replaceCharPosition =
                    replaceCharPosition + commentString[1].length();
                output = output.replace(commentString[0], commentString[1]);
            }
            if (output.length() >= (replaceCharPosition + 1)) {
                if (output.charAt(replaceCharPosition) == ' '
                    && output.charAt(replaceCharPosition - 1) == '\n') {
                    output =
                        output.substring(0, replaceCharPosition) + ""
                            + output.substring(replaceCharPosition + 1);
                }
            }
        }
        return output;
    }

    /**
     * Remove comment part from sql query
     * 
     * @param queryList sql query as string list object
     * @return returnStr sql query returning string without comment.
     */
    private String removeCommentFromQuery(final List<String> queryList) {
        String returnStr = null;
        // Takes back the last query part; returns null when the list is empty.
        int listSize = queryList.size();
        if (listSize >= 1) {
            returnStr = queryList.remove(listSize - 1);
        }
        return returnStr;
    }

    /**
     * Method to handle end of multi line comments.
     * 
     * @param queryCount string query count.
     * @param sqlStmt sql statement.
     * @param innerSQL comment portion of sql query.
     * @param commentList comment list with key and value.
     * @param queryList sql query read as string list object
     * @return queryComment comment query.
     */
    private String endHandleMultiLineComment(final int queryCount,
        final String sqlStmt, final StringBuffer innerSQL,
        final List<String> commentList, final List<String> queryList) {
        int commentIndex;
        int commentStartCount;
        int commentEndCount;
        String comment;
        String stmt = sqlStmt;
        boolean commentCntFlag = false;
        String queryComment = null;
        String commentStmt = null;
        String innerSQLStr;
        int diffComment;
        innerSQL.append(IGaussDBConstants.NEW_LINE);
        if (QueryConversionUtility.containsCheck(stmt, "*/")) {
            commentCntFlag = true;
            int lastIndex = stmt.indexOf("*/");
            comment = stmt.substring(0, lastIndex + 2);
            innerSQL.append(comment);
            innerSQLStr = innerSQL.toString();
            commentStartCount =
                QueryConversionUtility.countOccurrencesOfSubstring(
                    innerSQLStr, "/*");
            commentEndCount =
                QueryConversionUtility.countOccurrencesOfSubstring(
                    innerSQLStr, "*/");
            diffComment = commentStartCount - commentEndCount;
            if (diffComment == 0) {
                // Both branches leave the same single marker in place of the whole comment.
                queryList.add("#S#" + commentCount + "#E#");
            }
            else {
                if (!QueryConversionUtility.isGaus100()) {
                    while (diffComment > 0) {
                        innerSQL.append("*/");
                        diffComment--;
                    }
                }
                queryList.add("#S#" + commentCount + "#E#");
            }
        }
        if (commentCntFlag) {
            innerSQLStr = innerSQL.toString();
            if (innerSQLStr.startsWith("/**")) {
                commentStmt =
                    IGaussDBConstants.NEW_LINE + innerSQLStr
                        + IGaussDBConstants.NEW_LINE;
            }
            else {
                commentStmt = innerSQLStr + IGaussDBConstants.NEW_LINE;
            }
            commentList.add("#S#" + commentCount + "#E#" + "#~#" + commentStmt);
            // Stores the shared commentList itself, so later additions to it also show under this
            // key. commentMap must have been set through setCommentMap before reading, as nothing
            // here creates it.
            commentMap.put(queryCount, commentList);
            commentIndex = stmt.indexOf("*/") + 2;
            queryComment = stmt.substring(commentIndex);

        }
        return queryComment;
    }

    /**
     * Handle start of multi-line comment
     * 
     * @param sqlStmt sql statement
     * @param innerSQL comment portion of sql
     * @param removeComment boolean flag if comment needs to be removed.
     * @param queryList sql query with string list object
     */
    private void startHandleMultiLineComment(final String sqlStmt,
        final StringBuffer innerSQL, final boolean removeComment,
        final List<String> queryList) {
        // Opens a multi-line comment. With removeComment set, the last queryList entry (the line
        // commentSeparator just added) is taken back and used instead of sqlStmt.
        int startIndex;
        String sqlStatement = null;
        String queryInComment = "";
        if (removeComment) {
            sqlStatement = removeCommentFromQuery(queryList);
        }
        if (sqlStatement == null) {
            sqlStatement = sqlStmt;
        }
        if (sqlStatement.startsWith("/*")) {
            innerSQL.append(sqlStatement);
            sqlStatement = "";
        }
        else {
            startIndex = sqlStatement.indexOf("/*");
            innerSQL.append("/*");
            innerSQL.append(QueryConversionUtility.replace(sqlStatement
                .substring(startIndex), "\\/\\*|\\*\\/", "", true));
            if (startIndex <= sqlStatement.length()) {
                queryInComment = sqlStatement.substring(0, startIndex);
            }
        }
        if (!queryInComment.trim().isEmpty()) {
            queryList.add(queryInComment);
        }
    }


    /**
     * 
     * This is the function for reading the sed and procedural file.
     * 
     * @param inputSqlList Contains list of input sql as string.
     * @param lastComment contains the last comment.
     * @param migrateTask migrate task, query or blogic.
     * @return sqlList contains the output SQL statements.
     */
    public List<String> readWithComments(final List<String> inputSqlList,
        final String lastComment, final String migrateTask) {
        int parantheseCnt;
        String[] splitQry;
        String queryLine;
        int iIndex;
        List<String> commentList = new ArrayList<String>(10);
        List<String> sqlList = new ArrayList<String>(10);
        LinkedHashMap<String, String> quoteMap =
            new LinkedHashMap<String, String>(10);
        initializeReadWithComments();
        // Each input entry is split into lines that are handled in turn. commentFlagWithComm,
        // leftoverSqlStmt, singleQuoteFlag and commentCount carry state from line to line and
        // across entries.
        for (String sqlQry : inputSqlList) {
            splitQry = getSplitQuery(sqlQry);
            iIndex = 0;
            while (iIndex < splitQry.length) {
                queryLine = splitQry[iIndex];
                queryLine = getQryLine(queryLine);
                if (!queryLine.isEmpty() && !commentFlagWithComm) {
                    sqlStmtRead =
                        commentSeparator(queryLine, commentList, queryListComment);
                    // An odd count of single quotes means a literal is still open at the end of
                    // the line. While one is open, the line is held in restQryRead and comment
                    // extraction waits. An even count keeps the literal open (odd plus even is
                    // odd); an odd count closes it and the joined text is processed. For example,
                    // counts 1, 0, 1 over three lines hold back the first two and process all
                    // three together on the third.
                    parantheseCnt =
                        QueryConversionUtility.countOccurrencesOfSubstring(sqlStmtRead,
                            "'");
                    if (!singleQuoteFlag) {
                        if (parantheseCnt % 2 != 0) {
                            doChangeTheRestQryIfCntOdd();
                            iIndex++;
                            continue;
                        }
                    }
                    else {
                        if (parantheseCnt % 2 == 0) {
                            doChangeTheRestQryIfCntEven(restQryRead);
                            iIndex++;
                            continue;
                        }
                        else {
                            doChangeTheRestQryBasedOnFlag(restQryRead);
                        }
                    }
                }
                else {
                    // Inside a multi-line comment, or for an empty line, the line goes on without
                    // comment separation.
                    sqlStmtRead = queryLine;
                }
                extractComments(migrateTask, commentList, sqlList, quoteMap, queryLine);
                quoteMap.clear();
                iIndex++;
            }
        }
        // Flushes what is left after the last line: pending query parts, or the trailing
        // lastComment.
        updateCommentMap(lastComment, queryListComment, commentList, queryCountRead, sqlList);
        innerSQLComment.setLength(0);
        return sqlList;
    }

    /**
     * initialize read with comments
     */
    private void initializeReadWithComments() {
        // Each call gets fresh buffers and a new promptMap; commentMap, commentCount and
        // leftoverSqlStmt are not reset.
        innerSQLComment = new StringBuffer(128);
        queryListComment = new ArrayList<String>(10);
        promptMap = new LinkedHashMap<String, String>(10);
        commentFlagWithComm = false;
    }

    /**
     * extract comments from given fine line
     * 
     * @param migrateTask migrate task if sql stmts needs to be added.
     * @param commentList comment list with key and value
     * @param sqlList sql queries to string list object
     * @param quoteMap quote map
     * @param queryLine input query line.
     */
    private void extractComments(final String migrateTask,
        final List<String> commentList, final List<String> sqlList,
        final LinkedHashMap<String, String> quoteMap, final String queryLine) {
        Object[] objStore;
        // Dispatches one line by comment state, testing markers on the quote-masked text. The
        // cases are: closing an open comment, continuing it, opening one, or checking for the end
        // of a statement.
        String sqlWithQuotePattern =
            QueryConversionUtility.getSingleDoubleQuoteMap(sqlStmtRead,
                quoteMap);
        if (commentFlagWithComm && sqlWithQuotePattern.contains("*/")) {
            queryCommentRead =
                endHandleMultiLineComment(queryCountRead, sqlStmtRead,
                    innerSQLComment, commentList, queryListComment);
            if (queryCommentRead != null) {
                objStore =
                    doHandleCommentsInDifferentStages(queryCommentRead,
                        queryListComment, commentList,
                        doSelectTheDelimiterBasedOnMigTask(migrateTask),
                        queryCountRead, sqlList);
                innerSQLComment = (StringBuffer) objStore[0];
                commentFlagWithComm = (boolean) objStore[1];
                if (objStore[2] instanceof List<?>) {
                    queryListComment = (List<String>) objStore[2];
                }
            }
        }
        else if (commentFlagWithComm) {
            innerSQLComment.append(IGaussDBConstants.NEW_LINE).append(
                sqlStmtRead);
        }
        else if (sqlWithQuotePattern.contains("/*")
            || sqlWithQuotePattern.contains("/**")) {
            startHandleMultiLineComment(sqlStmtRead, innerSQLComment, true,
                queryListComment);
            commentFlagWithComm = true;
        }
        else if (!commentFlagWithComm) {
            commentFlagWithComm =
                handleCommentFlag(queryListComment, commentList,
                    queryCountRead, sqlStmtRead, sqlWithQuotePattern, sqlList,
                    getSeparatorPattern(migrateTask),
                    doSelectTheDelimiterBasedOnMigTask(migrateTask), queryLine,
                    commentFlagWithComm, getCommentQuery(queryLine));
        }
    }

    /**
     * get query line after including comment part.
     * 
     * @param qryLine input query line to be extract.
     * @return queryLine trimmed sq query.
     */
    public String getQryLine(final String qryLine) {
        String queryLine = qryLine;
        if (QueryConversionUtility.isGaus100()) {
            if (QueryConversionUtility.containsCheck(queryLine, "parallel")) {
                queryLine =
                    queryLine.replaceAll(
                        "(?i)(.*)\\/\\*\\s*\\+\\s*parallel\\s*\\(.*?\\*\\/(.*)", "$1 $2");
            }
        }
        queryLine = doCheckForStartsWithPromptKeyword(queryLine);
        // Text left after a ";" on an earlier line is put in front of this line, separated by a
        // space, and is used only once.
        if ((leftoverSqlStmt != null) && !leftoverSqlStmt.trim().isEmpty()) {
            queryLine = doUpdateTheQueryLine(queryLine);
        }
        return queryLine;
    }

    /**
     * update the query line.
     * 
     * @param queryLine input query to be updated
     * @return qryLine modified query.
     */
    private String doUpdateTheQueryLine(final String queryLine) {
        String qryLine = queryLine;
        qryLine = leftoverSqlStmt + " " + qryLine;
        leftoverSqlStmt = "";
        return qryLine;
    }

    /**
     * select the delimiter based on migrate task
     * 
     * @param migrateTask input migrate task must query/blogic.
     * @return delimiter string.
     */
    private String doSelectTheDelimiterBasedOnMigTask(final String migrateTask) {
        // The property key is the task name plus "Delimiter", for example "queryDelimiter". A "/"
        // configured for the query task is replaced by ";".
        String delimiter =
            ApplicationPropertyLoader.getStringProperty(migrateTask
                + "Delimiter");
        boolean replaceSlash =
            "/".equals(ApplicationPropertyLoader
                .getStringProperty("queryDelimiter"))
                && migrateTask.equalsIgnoreCase("query");
        if (replaceSlash) {
            delimiter = ";";
        }
        return delimiter;
    }

    /**
     * Do change the rest query if quote count is even.
     * 
     * @param restQry rest query
     */
    private void doChangeTheRestQryIfCntEven(final String restQry) {
        sqlStmtRead = restQryRead + sqlStmtRead;
        restQryRead = sqlStmtRead;
    }
    
    /**
     * Do change the rest query if quote count is odd.
     */
    private void doChangeTheRestQryIfCntOdd() {
        singleQuoteFlag = true;
        restQryRead = sqlStmtRead;
    }

    /**
     * Do change the rest query based on the boolean flag.
     * 
     * @param restQry rest query value
     */
    private void doChangeTheRestQryBasedOnFlag(final String restQry) {
        singleQuoteFlag = false;
        sqlStmtRead = restQryRead + sqlStmtRead;
        restQryRead = "";
    }

    /**
     * check sql statement starts with prompt keyword.
     * 
     * @param input sql statement.
     * @return output modified input sql statement
     */
    private String doCheckForStartsWithPromptKeyword(final String input) {
        String output = input.trim();
        if (!QueryConversionUtility.isGaus100()
            && QueryConversionUtility.toLower(output).startsWith("spool")) {
            output = output.trim().replaceFirst("(?i)spool\\s+.*", "/*$0*/");
        }
        if (QueryConversionUtility.toLower(output).startsWith("prompt")) {
            if (!QueryConversionUtility.isGaus100()) {
                output = output.replaceFirst("(?i)prompt", "echo");
                output = "\\" + output;
            }
            output = doPutUserDefinedQuoteIntoMap(output);
        }
        return output;
    }

    /**
     * add user defined quote to map.
     * 
     * @param inputSql input string sql statement.
     * @return quote get the selected quote content
     */
    private String doPutUserDefinedQuoteIntoMap(final String inputSql) {
        String quote = null;
        // Placeholders are numbered by the current map size, as "##~PR0~##", "##~PR1~##" and so
        // on. Nothing is removed here, so numbers do not repeat within one call.
        int size = promptMap.size();
        if (inputSql != null) {
            quote = "##~PR" + size + "~##";
            promptMap.put(quote, inputSql);
        }
        return quote;
    }

    /**
     * This method is for handling the comments at different stages of Query
     * processing
     * 
     * @param queryCommentStr Query comment before processing.
     * @param queryList Query List Object
     * @param commentList comments which are extracted from the original query
     * @param delimiter delimiter of the source query
     * @param queryCount Statement Count of the query being processed
     * @param sqlList sqlList which returns the extracted query
     * @return innerSQL
     * @return commentFlag
     * @return queryList
     */
    private Object[] doHandleCommentsInDifferentStages(
        final String queryCommentStr, List<String> queryList,
        final List<String> commentList, final String delimiter,
        final int queryCount, final List<String> sqlList) {
        StringBuffer innerSQL = new StringBuffer();
        boolean commentFlag = false;
        String queryComment = queryCommentStr;
        commentCount++;
        queryComment = QueryConversionUtility.canonicalizeString(queryComment);
        if (queryComment.contains("/*") || queryComment.contains("--")) {
            commentFlag =
                doHandleMultiLineComments(queryList, commentList, queryComment,
                    innerSQL, commentFlag);
        }
        else {
            if (!queryComment.trim().isEmpty()) {
                queryList.add(queryComment);
            }
            // A remainder ending with the delimiter completes the statement.
            if (queryComment.trim().endsWith(delimiter)) {
                queryList =
                    handleDelimiterCase(queryList, commentList, queryCount,
                        sqlList);
                commentFlag = false;
            }
        }
        Object[] objStore = new Object[3];
        objStore[0] = innerSQL;
        objStore[1] = commentFlag;
        objStore[2] = queryList;
        return objStore;
    }

    /**
     * method to handle multi-line comments.
     * 
     * @param queryList query list object
     * @param commentList comment list object
     * @param queryComment query comment string
     * @param innerSQL inner sql query with string buffer
     * @param commentFlagInput boolean flag if comment handled.
     * @return flag comment flag
     */
    private boolean doHandleMultiLineComments(final List<String> queryList,
        final List<String> commentList, final String queryComment,
        final StringBuffer innerSQL, final boolean commentFlagInput) {
        boolean flag = commentFlagInput;
        if (queryComment.contains("*/") || queryComment.contains("--")) {
            commentSeparator(queryComment, commentList, queryList);
        }
        else {
            startHandleMultiLineComment(queryComment, innerSQL, false,
                queryList);
            flag = true;
        }
        return flag;
    }

    /**
     * Updating the Comment Map in order to avoid unnecessary loss of comments
     * to commentList
     * 
     * @param lastComment Last Comment form the sed file being read
     * @param queryList Query List Object
     * @param commentList comments which are extracted from the original query
     * @param queryCount Statement Count of the query being processed
     * @param sqlList sqlList object which returns the extracted query
     */
    private void updateCommentMap(final String lastComment,
        final List<String> queryList, final List<String> commentList,
        final int queryCount, final List<String> sqlList) {
        String query;
        List<String> commentListQry = commentList;
        // With lastComment null, the remaining query parts become the last statement. A non-empty
        // lastComment is appended to the last statement under the fixed marker "#S#1000##E#". This
        // needs sqlList to be non-empty. An empty lastComment changes nothing.
        if (lastComment == null) {
            if (!queryList.isEmpty()) {
                sqlList.add(String.join(" ", queryList));
                commentMap.put(queryCount, commentListQry);
            }
        }
        else if (!lastComment.isEmpty() && commentMap != null
            && !sqlList.isEmpty()) {
            query = sqlList.get(sqlList.size() - 1);
            sqlList.remove(sqlList.size() - 1);
            query = query + "#S#1000##E#";
            sqlList.add(query);
            commentListQry.add("#S#1000##E#"
                + "#~#" + IGaussDBConstants.NEW_LINE + lastComment);
            commentMap.put(queryCount, commentListQry);
        }
    }

    /**
     * method to handle comment flag and update sql list.
     * 
     * @param queryList query list object
     * @param commentList comment list object
     * @param queryCount queryCount
     * @param sqlStmt sql statement
     * @param sqlWithQuotePattern sql query with quote pattern
     * @param sqlList sql query list
     * @param separatorPattern query separator pattern
     * @param delimiter delimiter of sql query
     * @param queryLine query line
     * @param flagComment boolean flag comment
     * @param commentQuery single line comment part of the query line
     * @return commentFlag flag comment
     */
    private boolean handleCommentFlag(final List<String> queryList,
        final List<String> commentList, final int queryCount,
        final String sqlStmt, final String sqlWithQuotePattern,
        final List<String> sqlList, final String separatorPattern,
        final String delimiter, final String queryLine,
        final boolean flagComment, final String commentQuery) {
        boolean commentFlag = flagComment;
        String sqlQuery;
        String sqlStmtQry = sqlStmt;
        // && binds before ||. The line ends a statement if, without its "--" comment, it matches
        // the separator pattern and the comment does not end with the delimiter. It also ends one
        // if the statement text without the comment contains the delimiter.
        if (queryLine.replace(commentQuery, "").matches(separatorPattern)
            && !commentQuery.trim().endsWith(delimiter)
            || sqlStmtQry.replace(commentQuery, "").trim().contains(delimiter)) {
            if ("*/".equals(queryLine.trim()) && !queryList.isEmpty()) {
                sqlStmtQry =
                    queryList.remove(queryList.size() - 1).replace("*/", "");
                queryList.add(sqlStmtQry);
            }
            sqlQuery = String.join(" ", queryList);
            // The delimiter test uses the quote-masked line, so a delimiter inside a literal does
            // not end the statement.
            if (sqlWithQuotePattern.trim().contains(delimiter)
                && (sqlQuery.trim().matches(separatorPattern) || ";"
                    .equals(delimiter))) {
                // When the line goes on after the ";", the text after the first ";" of the last
                // part is kept for the next line, and the statement is cut after its last ";". For
                // example, "select 1; select 2" yields "select 1;" now and puts " select 2" in
                // front of the next line.
                if (!sqlStmtQry.trim().endsWith(delimiter)) {
                    String origInput =
                        queryList.size() > 0 ? queryList.get(queryList.size() - 1)
                            : sqlStmtQry;
                    int semiColonIndex = origInput.indexOf(";") + 1;
                    leftoverSqlStmt = origInput.substring(semiColonIndex);
                    int sqlIndex = sqlQuery.lastIndexOf(";");
                    sqlQuery = sqlQuery.substring(0, sqlIndex + 1);
                }
                updateSqlList(commentList, sqlQuery, queryCount, sqlList,
                    queryList);
                commentFlag = false;
            }
        }
        if (sqlWithQuotePattern.contains("*/") && !queryList.isEmpty()) {
            sqlStmtQry =
                queryList.remove(queryList.size() - 1).replace("*/", "");
            queryList.add(sqlStmtQry);
        }
        return commentFlag;
    }

    /**
     * update sql list with comment and query list.
     * 
     * @param commentList comment list object with key value put.
     * @param sqlQuery sql query
     * @param queryCount query count
     * @param sqlList sql list object with sql query put
     * @param queryList query list obejct
     */
    private void updateSqlList(final List<String> commentList,
        final String sqlQuery, final int queryCount,
        final List<String> sqlList, final List<String> queryList) {
        if (!commentList.isEmpty()) {
            commentMap.put(queryCount, commentList);
        }
        // Progress is printed when the count before adding is a multiple of 100, that is, before
        // the 1st, 101st and 201st statements.
        if ((sqlList.size() % 100) == 0) {
            ProgressUtil.printProgress();
        }
        sqlList.add(sqlQuery);
        queryList.clear();
    }

    /**
     * handle when delimiter arrives.
     * 
     * @param queryList query list object with query lines
     * @param commentList comment list object with comment string
     * @param queryCount query count
     * @param sqlList sql list object with sql query stmt added.
     * @return queryList modified query list object.
     */
    private List<String> handleDelimiterCase(final List<String> queryList,
        final List<String> commentList, final int queryCount,
        final List<String> sqlList) {
        // Clears and returns the same list object, so the caller keeps using it.
        commentMap.put(queryCount, commentList);
        sqlList.add(String.join(" ", queryList));
        queryList.clear();
        return queryList;
    }

    /**
     * get comment query from query line.
     * 
     * @param queryLine input query line
     * @return comment String
     */
    private String getCommentQuery(final String queryLine) {
        String commentQuery = "";
        Pattern pattern;
        Matcher matcher;
        if (queryLine.contains("--") && !queryLine.contains("/*")) {
            pattern = Pattern.compile("(--.*)");
            matcher = pattern.matcher(queryLine);
            if (matcher.find()) {
                commentQuery = matcher.group(1);
            }
        }
        return commentQuery;
    }

    /**
     * get split query lines during regex.
     * 
     * @param sqlQry sql query text.
     * @return splitQry sql query split into multiple lines if regex matches.
     */
    private String[] getSplitQuery(final String sqlQry) {
        Matcher commentMatcher;
        String group1;
        String group2;
        String sqlQuery = sqlQry;
        commentMatcher = splitPattern.matcher(sqlQuery);
        if (commentMatcher.find()) {
            group1 = commentMatcher.group(1);
            group2 = commentMatcher.group(2);
            sqlQuery =
                sqlQuery.replace(group1 + group2, group1
                    + IGaussDBConstants.NEW_LINE + group2);
        }
        return sqlQuery.split(IGaussDBConstants.NEW_LINE);
    }

    /**
     * get the pattern for separator
     * 
     * @param migrateTask task to be matched
     * @return separatorPattern sql query separator pattern
     */
    private String getSeparatorPattern(final String migrateTask) {
        // Query statements end at ";", optionally followed by "/". Blogic statements need "end",
        // an optional name, ";", optional "#s#n#e#" markers and then "/", as in "END proc_a; /".
        String separatorPattern = ".*?(;)\\s*\\/?";
        if (migrateTask.equalsIgnoreCase("blogic")) {
            separatorPattern = "(?i).*end\\s*(\\w+\\s*)?;\\s*(?:#s#\\d+#e#\\s*)*?\\/";
        }
        return separatorPattern;
    }

    /**
     * 
     * This is the function to replace the pattern with quote map.
     * 
     * @param inputSqlList : Contains the list of input sql as string.
     * @param quoteMap HashMap map which contains the content of quotes.
     * @param quotePattern pattern of quotes.
     * @return sqlList contains the decoded sql string.
     */
    public static List<String> replacementForQuote(
        final List<String> inputSqlList, final Map<String, String> quoteMap,
        final String quotePattern) {
        String query;
        // Updates the given list in place and returns that same list.
        for (int jIndex = 0; jIndex < inputSqlList.size(); jIndex++) {
            query = inputSqlList.get(jIndex);
            query =
                QueryConversionUtility.getRplFromMap(query, quoteMap,
                    quotePattern);
            inputSqlList.set(jIndex, query);
        }
        return inputSqlList;
    }
}
