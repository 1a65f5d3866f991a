/*
 * Rewrites one Oracle SQL statement into target-database syntax through a fixed pipeline. doSplit
 * swaps the subqueries found by getSubQueryList for numbered ##SUBQUERY## placeholders kept in
 * subQueryTrackMap, may split an INSERT into an outer and an inner part, and passes the main text
 * to doUnionCheck. doUnionCheck handles ROWNUM, MINUS and synonyms, splits UNION branches, and
 * sends each branch through doPatternSplitter (the first matching replacement pattern),
 * doQueryConversion and the CONNECT BY/unnest step. Each tracked subquery then goes through
 * doUnionCheck as well, before the placeholders are substituted back and the outer part is
 * prepended. subQueryTrackMap is rebuilt on every doSplit call, while the static
 * subQueryConnectByMap is filled by doCnsrtConnectBySubQry and drained at the end of doUnionCheck.
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.handlers.IMigrationTaskHandler;
import com.huawei.db.migration.handlers.OracleMigrationTaskHandler;
import com.huawei.db.migration.interfaces.IMigrationMapper;
import com.huawei.db.migration.interfaces.IMigrationParser;
import com.huawei.db.migration.interfaces.IMigrationPatternHandler;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.replacer.ReplacerMap;
import com.huawei.db.migration.services.OracleMigrationService;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the input query which comes from {@link IMigrationService} and split
 * it using required logic
 */

public class OraclePatternHandler implements IMigrationPatternHandler {

    /**
     * Initialize the logger
     */
    private static final Logger logger = LogManager
            .getLogger(OraclePatternHandler.class);

    // To match sub select pattern
    private static final Pattern SUB_SELECT_PAT = Pattern
            .compile("(?i)(\\(\\s*select\\s+)");

    /**
     * Finds a SELECT that directly follows a '##' placeholder end; group 1 starts at the SELECT
     * word. handleIncaseInsertFn uses it to split a WITH statement into its CTE prefix and its
     * main SELECT.
     */
    private static final Pattern SELECT_PAT = Pattern
            .compile("(?i)\\#\\#\\s*(select\\s+)");

    /**
     * Group 1 is greedy, so the split happens at the last standalone MINUS: 'a minus b minus c'
     * gives group 1 'a minus b ' and group 2 ' c'. The lookarounds keep words such as 'x_minus' or
     * 'minuses' from matching.
     */
    private static final Pattern MINUS_PAT = Pattern
            .compile("(?i)(.*)(?<!\\w)minus(?!\\w)(.*)");

    /**
     * Lazy groups stop at the first SET, WHERE and LIMIT after UPDATE. Without a WHERE before
     * LIMIT, group 4 is empty and group 1 ends just before LIMIT.
     */
    private static final Pattern UPDATE_SET_WHERE_PAT = Pattern
            .compile("(?i)((?<!\\w)(update)(?!\\w)(.*?)set.*?(where|(?=limit)))(.*?)limit.*?;");

    /**
     * Same shape as UPDATE_SET_WHERE_PAT but for DELETE: group 1 runs from DELETE through the
     * first FROM up to WHERE (or up to LIMIT when there is no WHERE), group 3 is the text between
     * FROM and WHERE, taken as the table, group 4 is 'where' or empty, and group 5 is the
     * condition before LIMIT.
     */
    private static final Pattern DELETE_FROM_WHERE_PAT = Pattern
            .compile("(?i)((?<!\\w)(delete)(?!\\w).*?from(.*?)(where|(?=limit)))(.*?)limit.*?;");

    /**
     * Captures the word after a whitespace-surrounded AS; checkAggFunction uses it as the result
     * column name.
     */
    private static final Pattern AS_PAT = Pattern.compile("(?i)(?<!\\w)\\s+AS\\s+(\\w+)(?!\\w)");

    /**
     * Shared by every instance because it is static. doCnsrtConnectBySubQry creates it on demand
     * and stores generated CONNECT BY subselects in it under ##SUBQUERY## keys; doUnionCheck
     * converts its entries, copies them into subQueryTrackMap and sets it back to null.
     */
    private static Map<String, String> subQueryConnectByMap = null;

    /**
     * Placeholder key to bracketed subquery text for the statement being converted. It is null
     * until doSplit runs and is replaced by a new map on every doSplit call, so the helpers that
     * read it depend on doSplit having started. As a TreeMap it iterates in key string order.
     */
    private TreeMap<String, String> subQueryTrackMap = null;

    /**
     * Source of placeholder numbers in replaceSubqueries. It is incremented before each use, so a
     * fresh instance starts at 1, and it is never reset, so numbers keep growing across doSplit
     * calls on the same instance.
     */
    private int counter = 0;

    /**
     * One instance serves every CONNECT BY rewrite of this handler, both at the top level and
     * inside subqueries.
     */
    private OracleConnectBy oracleConnectBy;

    public OraclePatternHandler() {
        oracleConnectBy = new OracleConnectBy();
    }

    /**
     * Placeholders go in first, so later steps work on one nesting level at a time. splittedQry
     * holds the converted outer part in [0] and the inner part in [1]. An outer part is put in
     * front of the result only when handleIfItIsNotMerge sets [0] and handleIncaseInsertFn does
     * not clear it. mapper and splitterPatterns are cast without checks to lists of
     * IQueryPatternsBO and IQuerySplitterPatternsBO.
     */
    @Override
    public String doSplit(String input, List<?> mapper, List<?> splitterPatterns,
            int position) throws MigrationServiceException {
        String inputQry = input;
        subQueryTrackMap = new TreeMap<String, String>();
        List<IQuerySplitterPatternsBO> querySplitterPatterns = (List<IQuerySplitterPatternsBO>) splitterPatterns;
        List<String> subQueryList = QueryConversionUtility
                .getSubQueryList(inputQry);
        IQuerySplitterPatternsBO splitterPatternBO = null;
        // A splitter pattern is used only when exactly one is supplied; with zero or several, null
        // goes to handleIfItIsNotMerge.
        if (querySplitterPatterns.size() == 1) {
            splitterPatternBO = querySplitterPatterns.get(0);
        }
        // Each pass replaces only the innermost subqueries (see replaceSubqueries); the ones that
        // enclosed them become innermost for the next pass. The loop stops once getSubQueryList
        // returns an empty list.
        while (subQueryList.size() > 0) {
            inputQry = replaceSubqueries(inputQry, subQueryList);
            subQueryList = QueryConversionUtility.getSubQueryList(inputQry);
        }
        // In a WITH clause the whitespace between AS and a placeholder is dropped and AS is
        // upper-cased, so 'with t as ##SUBQUERY##…' becomes 'with t AS##SUBQUERY##…'.
        if (inputQry
                .matches("(?i).*(?<!\\w)with\\s+.*(?<!\\w)as\\s+##SUBQUERY##.*")) {
            inputQry = inputQry.replaceAll("(?i)(?<!\\w)as\\s+##SUBQUERY##",
                    "AS##SUBQUERY##");
        }
        List<IQueryPatternsBO> queryPattern = (List<IQueryPatternsBO>) mapper;
        boolean isMerge = false;
        boolean isInsertFn = false;
        // The containsCheck tests only gate the work; the flags are decided by how the statement
        // starts after the numbered #S#…#E# markers are removed and spaces collapsed, so a leading
        // marker does not hide MERGE, INSERT ALL or INSERT FIRST.
        if (QueryConversionUtility.containsCheck(inputQry, "merge")
                || QueryConversionUtility.containsCheck(inputQry, "all")
                || QueryConversionUtility.containsCheck(inputQry, "first")) {
            String mergeInput = QueryConversionUtility.toLower(inputQry);
            mergeInput = mergeInput.replaceAll("(?i)#S#\\d+#E#", "").trim();
            mergeInput = QueryConversionUtility.doRemoveExtraSpace(mergeInput);
            isMerge = mergeInput.startsWith("merge");
            isInsertFn = mergeInput.startsWith("insert all")
                    || mergeInput.startsWith("insert first");
        }

        String inputQuery = inputQry;
        // [0] starts as null and [1] as the original input, not the placeholder version; when the
        // INSERT split below is skipped, [0] stays null and changeWithKeywordToComma leaves the
        // result alone.
        String[] splittedQry = { null, input };

        // if table alias available in insert query
        // inputQuery -> input query
        // splitterPatternBO -> splitter pattern
        // splittedQry[0] -> converted outer query
        // splittedQry[1] -> inner query
        if (!isMerge
                && (FeatureLoader.getBooleanProperty("migInsertWithTableAlias") || inputQuery
                        .matches("(?i)^\\s*INSERT\\s*ALL.*"))) {
            // Runs for every non-MERGE statement when migInsertWithTableAlias is on, and for
            // statements starting with INSERT ALL even when it is off. The returned text is the
            // inner part, or the outer part when there is no inner part.
            inputQuery = handleIfItIsNotMerge(splittedQry, splitterPatternBO,
                    inputQuery);
        }

        // Union splitting is enabled here; the same call also runs the CONNECT BY/unnest step over
        // subQueryTrackMap and drains subQueryConnectByMap.
        inputQuery = doUnionCheck(queryPattern, inputQuery, true);

        /**
         * Handling insert all / insert first queries
         */
        if (isInsertFn) {
            // For INSERT ALL/FIRST, handleIncaseInsertFn puts the outer part back on, converts
            // once more without union splitting, and clears splittedQry[0] so the outer part is
            // not added a second time at the end.
            inputQuery = handleIncaseInsertFn(splittedQry, queryPattern,
                    inputQuery);
        }
        // Converts each tracked subquery and writes the placeholders back into the main text.
        inputQuery = doSubQryConversionReplace(queryPattern, inputQuery);

        // Substitutes placeholders once more from the now-converted map and trims the result.
        String outputQuery = QueryConversionUtility.doReplaceFunctionVariables(
                inputQuery, subQueryTrackMap, "##SUBQUERY##").trim();
        // Prepends the converted outer part when one is still set.
        outputQuery = changeWithKeywordToComma(outputQuery, splittedQry);
        return outputQuery;
    }

    /**
     * The feature flags are read on every call. Unnest runs first, so the CONNECT BY handler sees
     * table expressions already rewritten, and subQueryTrackMap is passed to that handler. ORDER
     * SIBLINGS BY is handled only when CONNECT BY was processed: group 1, the SIBLINGS word, goes
     * to doCommentPatternGrp.
     */
    private String doMigrateConnectByUnnest(String inputQuery) throws MigrationServiceException {

        String inputQry = inputQuery;
        boolean migSupportUnnest = FeatureLoader
                .getBooleanProperty("migSupportUnnest");
        boolean migSupportConnectBy = FeatureLoader
                .getBooleanProperty("migSupportConnectBy");

        // Unnest handler
        if (migSupportUnnest) {
            inputQry = QueryConversionUtility.doChangeTableToUnnest(inputQry);
        }

        // Connect By handler
        if (migSupportConnectBy
                && QueryConversionUtility.containsCheck(inputQry, "CONNECT BY")) {
            inputQry = oracleConnectBy.doHandleConnectBy(inputQry,
                    subQueryTrackMap);
            if (QueryConversionUtility.containsCheck(inputQry,
                    "ORDER SIBLINGS BY")) {
                inputQry = QueryConversionUtility.doCommentPatternGrp(inputQry,
                        "(?i)(?<!\\w)ORDER\\s+(SIBLINGS)\\s+BY", 1);
            }
        }
        return inputQry;
    }

    /**
     * Applies the CONNECT BY/unnest rewrites to every value of the given map and writes results
     * back under the same key. A value is reworked when it contains CONNECT BY or matches the
     * SELECT … FROM … TABLE( test; unlike the top-level step, no feature flag is checked here.
     * ORDER SIBLINGS BY is handled for every value. put on an existing key is not a structural
     * change to the map being iterated.
     */
    private void doMigrateConnectByUnnestInSubQuery(
            Map<String, String> map) throws MigrationServiceException {

        String temp = null;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Map<String, String> unionMap = new LinkedHashMap<String, String>(
                    10);
            String subQuery = entry.getValue();
            // Connect By & unnest table conversion
            if (subQuery
                    .matches("(?i)(?<!\\w)SELECT(.*?)FROM\\s+.*?(TABLE)\\s*\\(")
                    || QueryConversionUtility.containsCheck(subQuery,
                            "CONNECT BY")) {
                // Values are stored wrapped as '(…)', so the first and last characters are cut off
                // before splitting and the brackets are put back afterwards.
                subQuery = subQuery.substring(1, subQuery.length() - 1);
                if (QueryConversionUtility.unionSplitter(subQuery, unionMap,
                        0)) {
                    StringBuffer unionQry = new StringBuffer();
                    // split all queries one by one
                    for (Map.Entry<String, String> singleQuery : unionMap
                            .entrySet()) {
                        // Branch keys carry #n# markers, which are removed before conversion; each
                        // converted branch is followed by its map value, all padded with spaces.
                        temp = QueryConversionUtility.replace(
                                singleQuery.getKey(), "#\\d+#", "", true);
                        subQuery = QueryConversionUtility
                                .doChangeTableToUnnest(temp);

                        subQuery = oracleConnectBy.doHandleConnectBy(subQuery,
                                map);
                        unionQry.append(" ").append(subQuery).append(" ")
                                .append(singleQuery.getValue()).append(" ");
                    }
                    subQuery = unionQry.toString();
                } else {
                    subQuery = QueryConversionUtility
                            .doChangeTableToUnnest(subQuery);
                    subQuery = oracleConnectBy.doHandleConnectBy(subQuery, map);
                }
                subQuery = "(" + subQuery + ")";
            }
            if (QueryConversionUtility.containsCheck(subQuery,
                    "ORDER SIBLINGS BY")) {
                subQuery = QueryConversionUtility.doCommentPatternGrp(subQuery,
                        "(?i)(?<!\\w)ORDER\\s+(SIBLINGS)\\s+BY", 1);
            }
            map.put(entry.getKey(), subQuery);
        }
    }

    /**
     * This method return outputquery if out_query then if output query starts
     * with with keyword then change "with" keyword to comma
     *
     * @param outputQuery
     * @param splittedQry
     * @return outputquery
     */
    private String changeWithKeywordToComma(String outputQuery,
            String[] splittedQry) {

        String outputQry = outputQuery;
        // Both parts must be present. When the outer part (checked case-insensitively) and the
        // output (checked for lowercase 'with' only) both start with WITH, the output's first five
        // characters are dropped and its CTE list is joined on with a comma: 'WITH a AS (…)' and
        // 'with b AS (…) select 1' give 'WITH a AS (…) ,b AS (…) select 1'. Otherwise the two
        // parts are joined with a space.
        if (splittedQry[0] != null && splittedQry[1] != null) {
            String out1 = QueryConversionUtility.doReplaceFunctionVariables(
                    splittedQry[0], subQueryTrackMap, "##SUBQUERY##");
            if (QueryConversionUtility.toLower(out1).startsWith("with")
                    && outputQry.startsWith("with")) {
                outputQry = new StringBuilder().append(out1).append(" ")
                        .append(",").append(outputQry.substring(5)).toString();
            } else {
                outputQry = out1 + " " + outputQry;
            }
        }
        return outputQry;
    }

    /**
     * Migrates insert stmt if it does not have merge keyword. put result 2
     * string array like qry[0] = outer & qry[1] = input query
     *
     * @param splittedQry
     * @param splitterPatternBO
     * @param inputQuery
     * @return input query
     */
    private String handleIfItIsNotMerge(String[] splittedQry,
            IQuerySplitterPatternsBO splitterPatternBO, String inputQuery) {

        String inputQry = inputQuery;
        String[] splittedQuery = splittedQry;
        boolean flag = false;
        // The split result comes back under the keys 'outterquery' and 'innerquery'; either may be
        // null. splittedQuery is the caller's array, so both slots are updated for doSplit.
        Map<String, String> splitterPatternMap = QueryConversionUtility
                .doGetInrOutrQry(inputQry, splitterPatternBO, flag);
        splittedQuery[0] = splitterPatternMap.get("outterquery");
        splittedQuery[1] = splitterPatternMap.get("innerquery");
        String outerQry = splittedQuery[0];
        String innerQry = splittedQuery[1];

        // Only one part gets its INSERT table alias removed: the outer part when it contains the
        // word INSERT, otherwise the inner part.
        if (outerQry != null && outerQry.matches("(?i).*(?<!\\w)insert(?!\\w).*")) {
            outerQry = removeTabAliasInInsert(outerQry);
            splittedQuery[0] = outerQry;
        } else {
            if (innerQry != null && innerQry.matches("(?i).*(?<!\\w)insert(?!\\w).*")) {
                innerQry = removeTabAliasInInsert(innerQry);
                splittedQuery[1] = innerQry;
            }
        }
        // The inner part is what continues through conversion; the outer part is used only when
        // there is no inner part.
        inputQry = splittedQuery[1] == null ? splittedQuery[0] : splittedQuery[1];
        return inputQry;
    }

    /**
     * Migrates insert function query. If select subQuery present replaces with
     * key. Splits UNION queries. Migrates Rownum. Replaces standard oracle
     * functions.
     *
     * @param splittedQry
     * @param queryPattern
     * @param inQry
     * @return
     */
    private String handleIncaseInsertFn(String[] splittedQry,
            List<IQueryPatternsBO> queryPattern, String inQry)
                    throws MigrationServiceException {

        String inputQuery = inQry;
        String subSelectStr = "##SUBSELECT##";
        int subSelectCnt = 1;
        int idx;
        Map<String, String> subQryInsertFnMap = new HashMap<String, String>(5);
        // Each pass takes the first '( select', cuts out its bracketed text with
        // doGetReplaceString, and replaces every occurrence of that text with ##SUBSELECT##n##, n
        // counting from 1 per call. The loop ends when no '( select' is left.
        while (inputQuery.matches("(?i).*\\(\\s*select\\s+.*")) {
            Matcher subMatchPat = SUB_SELECT_PAT.matcher(inputQuery);

            if (subMatchPat.find()) {
                idx = subMatchPat.start(1);
                String select = QueryConversionUtility
                        .doGetReplaceString(inputQuery.substring(idx));
                subQryInsertFnMap.put(subSelectStr + subSelectCnt + "##",
                        select);
                inputQuery = inputQuery.replace(select,
                        subSelectStr + subSelectCnt++ + "##");
            }
        }

        String startIPQry = "";
        // For a statement beginning with lowercase 'with', the text before the first SELECT that
        // follows a '##' placeholder is set aside, so the outer part lands between the CTE list
        // and the main SELECT: prefix + outer + 'select …'. Without a match the prefix stays
        // empty.
        if (inputQuery.trim().startsWith("with")) {
            Matcher matchPat = SELECT_PAT.matcher(inputQuery);
            int selectIdx = 0;
            if (matchPat.find()) {
                selectIdx = matchPat.start(1);
                startIPQry = inputQuery.substring(0, selectIdx);
                inputQuery = inputQuery.substring(selectIdx);
            }
        }
        if (splittedQry[0] != null) {
            inputQuery = startIPQry + splittedQry[0] + inputQuery;
        }
        // Cleared so changeWithKeywordToComma does not add the outer part again.
        splittedQry[0] = null;
        // Union splitting is off here, so the whole statement goes through doPatternSplitter as
        // one query; the sub-selects are restored only after conversion.
        inputQuery = doUnionCheck(queryPattern, inputQuery, false);
        inputQuery = QueryConversionUtility.doReplaceFunctionVariables(
                inputQuery, subQryInsertFnMap, subSelectStr);
        return inputQuery;
    }

    /**
     * Removes table aliases from insert block input: insert /+ bypass /+ into
     * table alias(col1, col2, col3) values output: insert /+ bypass /+ into
     * table(col1,col2,col3) values
     *
     * @param qry
     * @return
     */
    private static String removeTabAliasInInsert(String qry) {
        StringBuffer outerQry = new StringBuffer(qry);
        String tabAlias = null;
        String insertCols = null;
        // Group 1 is everything through INSERT, an optional #S#n#E# marker, INTO, an optionally
        // schema-qualified and quoted table name and trailing whitespace; group 2 is the next word
        // or quoted name unless it is VALUES or SELECT; group 3 is the rest. The leading .* is
        // greedy, so the last INSERT … INTO is used. 'insert into emp e (e.id, e.nm) values' gives
        // 'insert into emp ', alias 'e' and ' (e.id, e.nm) values'.
        Pattern insertAliasPat = Pattern
                .compile("(?i)(.*insert\\s+(?:#S#\\d+#E#\\s*)?into\\s+\"?\\w*\"?\\s*\\.?\\s*\"?(?!(?:values|select)(?!\\w))\\w+\"?\\s+)(?!(?:values|select)(?!\\w))(\".*?\"|\\w+)(.*)");
        Matcher insertMatcher = insertAliasPat.matcher(qry);
        // Without a match the text is returned unchanged.
        if (insertMatcher.find()) {
            outerQry = new StringBuffer(insertMatcher.group(1));
            tabAlias = insertMatcher.group(2);
            insertCols = insertMatcher.group(3);
            // Removes 'alias.' qualifiers from the rest, skipping occurrences preceded by a word
            // character or a dot; the example then becomes 'insert into emp   (id, nm) values'.
            insertCols = insertCols.replaceAll("(?i)(?<!\\w|\\.)" + tabAlias + "\\.", "");
            // nologging handling
            if (tabAlias.equalsIgnoreCase("nologging")) {
                outerQry.append("/*").append(" ").append(tabAlias).append(" ").append("*/");
            }
            outerQry.append(" ");
            outerQry.append(insertCols);
        }
        return outerQry.toString();
    }

    /**
     * Iterates through sub queries. If sub query does not have union, input sub
     * queries. Gives the change query.
     *
     * @param mapper
     * @param innerQry
     * @return inner query
     */
    private String doSubQryConversionReplace(List<IQueryPatternsBO> mapper,
            String innerQry) throws MigrationServiceException {
        // Iterates over a copy because subQueryTrackMap is written to in the loop, and
        // doUnionCheck may also add the entries of subQueryConnectByMap to it; the copy keeps the
        // iterator valid. Entries added during the loop are not visited here.
        TreeMap<String, String> clone = new TreeMap<String, String>(subQueryTrackMap);
        String innerQuery = innerQry;
        Iterator<Map.Entry<String, String>> iter = clone.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> subIndividualQuery = iter.next();
            String subQuery = subIndividualQuery.getValue();
            // The wrapping brackets are removed: the '(' removal here and the cut at the last ')'
            // below, which also drops anything after that bracket.
            subQuery = QueryConversionUtility.replace(subQuery, "\\(", "", true);
            subQuery = QueryConversionUtility.canonicalizeString(subQuery);
            // to remove unwanted sub queries brackets. Like close braces more than opening.
            int index = subQuery.lastIndexOf(')');
            subQuery = (index != -1) ? subQuery.substring(0, index) : subQuery;
            // Each subquery gets the full conversion, union splitting included, and is stored back
            // in brackets under the same key.
            String intermSubQuery = doUnionCheck(mapper, subQuery, true);
            subQueryTrackMap.put(subIndividualQuery.getKey(),
                    "(" + intermSubQuery + ")");
        }

        // Substitutes the converted subqueries into the main text.
        innerQuery = QueryConversionUtility.doReplaceFunctionVariables(
                innerQuery, subQueryTrackMap, "##SUBQUERY##");
        return innerQuery;
    }

    /**
     * If set union check is enabled it splits input query if union query is
     * present. Input input/sub queries & Constructs them. Converts into
     * migrate-able form using replacement logic. Return final
     * query string.
     *
     * @param mapper
     * @param inputQuery
     * @param unionChkEnabler
     * @return outputquery
     * @throws MigrationServiceException
     */
    private String doUnionCheck(List<IQueryPatternsBO> mapper,
            String inputQuery, boolean unionChkEnabler)
            throws MigrationServiceException {

        String outputQuery = null;
        String temp = null;
        String input = inputQuery;
        // A new task handler supplies the mapper and parser on every call.
        IMigrationTaskHandler taskHandler = new OracleMigrationTaskHandler();
        IMigrationMapper objMapper = taskHandler.getMapper();
        IMigrationParser objParser = taskHandler.getParser();

        int qryCnt = 1;
        Map<String, String> unionMap = new LinkedHashMap<String, String>(10);

        // getMajorPatterns narrows the pattern list using the INSERT/MERGE regex on the statement;
        // the narrowed list is used for every union branch.
        List<IQueryPatternsBO> decideMappers = QueryConversionUtility
                .getMajorPatterns(mapper, inputQuery, "(?<!\\w)insert(?!\\w)|(?<!\\w)Merge(?!\\w)",
                        "Merge|Insert");
        // If group by is with roll up, cube, grouping set, rownum is not
        // applicable.
        if (!input.matches("(?is).*(?<!\\w)group\\s+by\\s+(cube|rollup|grouping\\s+sets)(?!\\w).*")) {
            // ROWNUM rewriting is skipped for GROUP BY CUBE, ROLLUP or GROUPING SETS; the (?is)
            // flags let this test span line breaks.
            input = rplRownumFunc(input);
        }

        // Method call to add brckts for gaussdb limitation
        if (input.matches("(?i).*?(?<!\\w)minus(?!\\w).*?")) {
            // Any standalone MINUS leads to bracketing of both sides, split at its last
            // occurrence.
            input = addBrcktsForQryWithMinus(input);
        }
        Map<String, String> createTypesDDL = OracleMigrationService
                .getCreateTypeMap();
        // Synonyms are replaced using the create-type map held by OracleMigrationService.
        input = OraclePostProcessing.replaceSynonym(input, createTypesDDL);
        // unionSplitter runs even when unionChkEnabler is false, but its branches are then ignored
        // and the whole text is converted as one query. Branches are numbered 1, 2, … through
        // qryCnt, which doPatternSplitter stores as QryCnt.
        if (QueryConversionUtility.unionSplitter(input, unionMap, 0)
                && unionChkEnabler) {
            StringBuffer unionQry = new StringBuffer();
            // split all queries one by one
            for (Map.Entry<String, String> singleQuery : unionMap.entrySet()) {
                // replaceFirst removes only the first #n# marker of each branch key.
                temp = singleQuery.getKey().replaceFirst("#\\d+#", "");
                temp = doPatternSplitter(temp, decideMappers, qryCnt, objMapper,
                        objParser);
                qryCnt++;
                updateOutputQuery(temp, unionQry, singleQuery);
            }
            outputQuery = unionQry.toString();
        } else {
            // Single-query path: pattern split with QryCnt 1, then doQueryConversion and the
            // CONNECT BY/unnest step, the same sequence updateOutputQuery applies to each branch.
            outputQuery = doPatternSplitter(input, decideMappers, qryCnt, objMapper, objParser);
            outputQuery = doQueryConversion(outputQuery);
            // Connect By & unnest table conversion
            outputQuery = doMigrateConnectByUnnest(outputQuery);
        }

        // subquery map's query conversion
        doMigrateConnectByUnnestInSubQuery(subQueryTrackMap);
        // Subselects made by doCnsrtConnectBySubQry are converted, merged into subQueryTrackMap so
        // later placeholder substitution finds them, and the static map is cleared for the next
        // statement.
        if (subQueryConnectByMap != null) {
            doMigrateConnectByUnnestInSubQuery(subQueryConnectByMap);
            subQueryTrackMap.putAll(subQueryConnectByMap);
            subQueryConnectByMap = null;
        }
        return outputQuery;

    }

    private String rplRownumFunc(String inputQry) {
        String input = inputQry;
        // replaces row_number() over() to rownum if select contains rownum
        if (QueryConversionUtility.containsCheck(input, "rownum")) {
            // Every step in this block is skipped when 'rownum' does not appear in the text.
            input = OracleQueryKeywordReplacerExt.doReplaceColRownumFn(input);
            // Matches a SELECT with row_number() over() before a FROM; group 1 is an optional
            // ##SUBQUERY##n__ placeholder right after FROM (null when absent) and group 2 the
            // following word, possibly empty. Both go to OracleRownum together with
            // subQueryTrackMap.
            Pattern rownumPat = Pattern.compile(
                    "(?i).*(?<!\\w)SELECT(?!\\w).*?row_number\\s*\\(\\s*\\)"
                            + "\\s+over\\s*\\(\\s*\\).*?FROM\\s+(##SUBQUERY##\\d+__)?\\s*"
                            + "(\\w*).*");
            Matcher rownumMatcher = rownumPat.matcher(input);
            while (rownumMatcher.find()) {
                OracleRownum oracleRownum = new OracleRownum();
                input = oracleRownum.doProcessRowNumber(input,
                        rownumMatcher.group(1),
                        subQueryTrackMap, rownumMatcher.group(2));
            }
            // replaces rownum to a number
            try {
                // A NumberFormatException from the rownum-to-number step is logged and rethrown as
                // MigrationServiceException with message DSC_ERR_004_018.
                input = OracleQueryKeywordReplacerExt.doReplaceRownumFn(input);

            } catch (NumberFormatException e) {
                logger.error(ErrorLoggerUtility.getExceptionDetails(e)
                        + " Error while converting from string to int");
                throw new MigrationServiceException(
                        "[DSC_ERR_004_018] "
                                + MessageLoader.getMessage("DSC_ERR_004_018"));

            }

            // The UPDATE/DELETE rewrites apply only when the trimmed text starts with that
            // keyword, contains LIMIT and ends with ';'.
            if (input.trim().matches("(?i)update.*?limit.*?;")) {
                // rownum handling for update query
                input = updRownum(input);
            } else if (input.trim().matches("(?i)delete.*?limit.*?;")) {
                // rownum handling for delete query
                input = delRownum(input);
            }

        }
        return input;
    }

    /**
     * Converts one union branch and appends it, padded with spaces, followed by the branch's map
     * value.
     */
    private void updateOutputQuery(String temp, StringBuffer unionQry,
            Map.Entry<String, String> singleQuery) {
        String outputQuery = doQueryConversion(temp);
        // Connect By & unnest table conversion
        outputQuery = doMigrateConnectByUnnest(outputQuery);
        unionQry.append(" ").append(outputQuery).append(" ")
        .append(singleQuery.getValue()).append(" ");
    }

    /**
     * Wraps both sides of a MINUS query in brackets
     *
     * @param output
     * @return input query
     */
    private static String addBrcktsForQryWithMinus(String output) {
        // The trailing semicolon is removed before matching and added back afterwards, so it stays
        // outside the brackets: 'select a from t minus select a from u;' becomes '(select a from t
        // )MINUS( select a from u);'. Without a match only the trim is applied.
        String outputQry = output.trim();
        boolean hasSemiColon = outputQry.endsWith(";");

        if (hasSemiColon) {
            outputQry = outputQry.substring(0, outputQry.length() - 1);
        }

        Matcher matcher = MINUS_PAT.matcher(outputQry);

        if (matcher.find()) {
            String qry1 = matcher.group(1);
            String qry2 = matcher.group(2);
            outputQry = new StringBuilder().append("(").append(qry1)
                    .append(")").append("MINUS").append("(").append(qry2)
                    .append(")").toString();
        }

        if (hasSemiColon) {
            outputQry = outputQry + ';';
        }
        return outputQry;
    }

    /**
     * Migrate update from .. where with rownum
     *
     * @param input input query string
     * @return input query string
     */
    private String updRownum(String input) {
        String inputQry = input;
        // Example: 'update emp set sal = 0 where dept = 1 limit 5;' gives group 1 'update emp set
        // sal = 0 where', group 3 ' emp ', group 4 'where', group 5 ' dept = 1 ', and becomes
        // 'update emp set sal = 0 where(xc_node_id,ctid) = (select xc_node_id,ctid from  emp
        // where  dept = 1 limit 5);'. Without WHERE, 'where' is added after group 1 and the inner
        // select has no condition.
        Matcher rownumWithUpdMatch = UPDATE_SET_WHERE_PAT.matcher(inputQry);
        StringBuffer sb = new StringBuffer();

        while (rownumWithUpdMatch.find()) {
            String updClass = rownumWithUpdMatch.group(1);
            String tableName = rownumWithUpdMatch.group(3);
            String whereKey = rownumWithUpdMatch.group(4);
            String assign = rownumWithUpdMatch.group(5);
            int endIdx = rownumWithUpdMatch.end(5);
            String updCode = "(xc_node_id,ctid) = (select xc_node_id,ctid from";
            sb.append(updClass).append(whereKey.isEmpty() ? "where" : "").append(updCode).append(" ").append(tableName)
            .append(" ").append(whereKey).append(" ").append(assign);
            // The rest of the statement from LIMIT on is copied after each match; text before the
            // match is not copied.
            sb.append(inputQry.substring(endIdx));
            // The ')' closing the inner select goes before the last character, the statement's
            // ';'.
            sb.insert(sb.length() - 1, ")");
        }
        inputQry = sb.toString();
        return inputQry;
    }

    /**
     * Migrate delete from .. where with rownum
     *
     * @param input input query string
     * @return input query string
     */
    private String delRownum(String input) {
        String inputQry = input;
        // Example: 'delete from emp where id > 3 limit 2;' becomes 'delete from emp
        // where(xc_node_id,ctid) in (select xc_node_id,ctid from  emp  where  id > 3 limit 2);',
        // built the same way as in updRownum.
        Matcher rownumWithDelMatch = DELETE_FROM_WHERE_PAT.matcher(inputQry);
        StringBuffer sb = new StringBuffer();

        while (rownumWithDelMatch.find()) {
            String delClass = rownumWithDelMatch.group(1);
            String tableName = rownumWithDelMatch.group(3);
            String whereKey = rownumWithDelMatch.group(4);
            String assign = rownumWithDelMatch.group(5);
            int endIdx = rownumWithDelMatch.end(5);
            String delCode = "(xc_node_id,ctid) in (select xc_node_id,ctid from";
            sb.append(delClass).append(whereKey.isEmpty() ? "where" : "").append(delCode).append(" ").append(tableName)
            .append(" ").append(whereKey).append(" ").append(assign);
            sb.append(inputQry.substring(endIdx));
            sb.insert(sb.length() - 1, ")");
        }
        inputQry = sb.toString();
        return inputQry;
    }

    /**
     * Adds double quotes to keywords having col name & alias name same
     *
     * @param input input query string
     * @return input query string
     */
    private String doAddAliasForGaussKeywordsOnebyOne(String input) {
        String output = input;
        // To replace keywords from col part from select to from keywords
        Pattern colPattern = Pattern.compile("(?i)select(.*?)(?<!\\w)from(?!\\w)");
        // Each match covers a SELECT up to its first standalone FROM. The matcher runs over the
        // text as it was before the loop, and String.replace rewrites every occurrence of a column
        // list, not only the matched one.
        Matcher colMatcher = colPattern.matcher(output);
        while (colMatcher.find()) {
            String colmns = colMatcher.group(1);
            String colmnsReplment = colmns;
            // Splits on commas not followed by a ')' before the next '(', so a comma inside a call
            // such as nvl(a, b) stays within one column.
            String[] colArr = colmns.split(",(?![^(]*\\))");
            for (String col : colArr) {
                // Columns containing the word INTO are left unchanged.
                if (!col.matches("(?i).*(?<!\\w)into(?!\\w).*")) {
                    col = col.trim();
                    String colsWithOutCmmts = QueryConversionUtility.replace(col,
                            "(?i)#S#\\d+#E#", "", true).trim();
                    colmnsReplment = getRplForCols(colmnsReplment,
                            col, colsWithOutCmmts);
                }
            }
            output = output.replace(colmns, colmnsReplment);
        }
        return output;
    }

    private String getRplForCols(String colmnsReplment, String col,
            String colsWithOutCmmts) {
        String colReplacemnt = null;
        // A column with a space but no ' AS ' is read as 'expression alias'; any other column (no
        // space, or an explicit AS) goes whole to doAddQuotesForGuassKeyowrds. 'distinct x' is
        // excluded because the text before its last space is DISTINCT.
        if (!QueryConversionUtility.containsCheck(colsWithOutCmmts, " AS ")
                && colsWithOutCmmts.contains(" ")) {
            int spaceIndex = colsWithOutCmmts.lastIndexOf(' ');
            String colName = colsWithOutCmmts.substring(0, spaceIndex).trim();
            // Checking if substring contains distinct keyword
            if (!colName.equalsIgnoreCase("distinct")) {
                // colAlias is the last word and colm the first word. Example: 'e.name NAME' has
                // alias NAME, which is in the keyword list, so it becomes 'e.name AS NAME'.
                String colAlias = colsWithOutCmmts.substring(spaceIndex).trim();
                String colm = colsWithOutCmmts.substring(0,
                        colsWithOutCmmts.indexOf(' ')).trim();
                StringBuffer colBuf = new StringBuffer();
                //checking column name with some of the keywords
                if (colAlias
                        .matches("(?i)(?<!\\w)(VERSION|LABEL|POSITION|TEXT|YEAR|APP|NONE|"
                                + "SHOW|ROLE|FILEHEADER|COMMENTS|ACTION|VALUE|TIME|NAME|CONTENT"
                                + "|LANGUAGE|RANGE|ACCOUNT|OWNER|LIMIT)(?!\\w)")) {

                    colReplacemnt = new StringBuilder().append(colName)
                            .append(" ").append("AS").append(" ").append(colAlias).toString();
                    colmnsReplment = colmnsReplment.replace(colsWithOutCmmts,
                            colReplacemnt);
                }
                // Double quotes are dropped from the alias only for the test below.
                colAlias = colAlias.replace("\"", "");
                // checking if column name is a keyword and alias is not a keyword
                if (colm.matches("(?i)(?<!\\w)limit|function|left|right|xmin|xmax|maxvalue(?!\\w)")
                        && !colAlias.matches("(?i)(?<!\\w)limit|function|left|right|xmin"
                                + "|xmax|maxvalue(?!\\w)")) {
                    // When the first word is exactly one of limit, function, left, right, xmin,
                    // xmax or maxvalue and the alias is not, that word is double-quoted wherever
                    // it appears in the column list: 'left lft' becomes '"left" lft'.
                    colBuf.append("\"").append(colm).append("\"");
                    colmnsReplment = colmnsReplment.replace(colm, colBuf);
                }
            }
        } else {
            colReplacemnt = OracleQueryKeywordReplacerExt.doAddQuotesForGuassKeyowrds(col);
            colmnsReplment = colmnsReplment.replace(col, colReplacemnt);
        }
        return colmnsReplment;
    }

    /**
     * Internally works as filters for query. Takes the query and using the
     * parameter patterns from the INRInformationMap, it tries to parse the query
     * and then executes the query conversion.
     *
     * @param query
     * @return outputQry
     */
    public String doPatternSplitter(String query,
            List<IQueryPatternsBO> mappers, int qryCnt,
            IMigrationMapper objMapper, IMigrationParser objParser)
                    throws MigrationServiceException {

        // Patterns are tried in list order; the first whose parse gives a non-empty map decides
        // the conversion and the rest are skipped. parserMap is passed into each parse and
        // replaced by its result. When no pattern matches, the query is returned unchanged. QryCnt
        // records the union branch number for the replacement.
        IReplacerMap parserMap = new ReplacerMap();
        boolean breakLoop = false;
        String outputQry = query;

        // Get key value set of INR patterns map
        for (IQueryPatternsBO replaceBO : mappers) {
            parserMap = objParser.doParsing(query, replaceBO, parserMap);

            if (parserMap.size() != 0) {
                // Parse query for conversion as per the pattern mentioned
                // into the parserMaps and to be executed after the pre Post
                // Objects
                // processing query & add queryCount to parserMap
                parserMap.put("QryCnt", qryCnt + "");
                outputQry = doCheckConstraintForInput(query, objMapper, parserMap, replaceBO);
                breakLoop = true;
            }
            if (breakLoop) {
                break;
            }
        }
        return outputQry;
    }

    /**
     * Calls for appropriate method to parse the query as per the replacement
     * pattern.
     *
     * @param query
     * @param objMapper
     * @param parserMap
     * @param replaceBO
     * @return outputQry
     */
    private String doCheckConstraintForInput(String query,
            IMigrationMapper objMapper, IReplacerMap parserMap,
            IQueryPatternsBO replaceBO) throws MigrationServiceException {
        String outputQry = null;
        // With the constraint flag the mapper must first accept the query; without it the
        // pattern's replacement is applied directly.
        if (replaceBO.isConstraintFlag()) {
            outputQry = doCheckMapping(query, objMapper, parserMap, replaceBO);
        } else {
            logger.debug("No Constraint Flag - Direct Replacement Logic will be applied");
            outputQry = parserMap.doSqlReplacement(replaceBO
                    .getReplacementPattern());
        }
        return outputQry;
    }

    /**
     * If flag is there it performs mapping like if "@" dblink is present then
     * that type of replcation particular method is called.
     *
     * @param query
     * @param objMapper
     * @param parserMap
     * @param replaceBO
     * @return outputQry
     */
    private String doCheckMapping(String query, IMigrationMapper objMapper,
            IReplacerMap parserMap, IQueryPatternsBO replaceBO)
                    throws MigrationServiceException {
        String outputQry = null;

        // When doMapping rejects the query it is returned unchanged.
        if (objMapper.doMapping(query, replaceBO, parserMap)) {
            logger.debug("Constraint validation case success- Replacement Logic need to be applied");
            outputQry = parserMap.doSqlReplacement(replaceBO
                    .getReplacementPattern());
        } else {
            outputQry = query;
            logger.debug("Constraint validation case failed - Query Migration not Required");
        }
        return outputQry;
    }

    /**
     * Goes through list of sub query & constructs a string replace the created
     * statements for a respective input
     *
     * @param sqlQry
     * @param subQueryList
     * @return sql
     */
    private String replaceSubqueries(String sqlQry, List<String> subQueryList) {
        String sql = sqlQry;
        // The list is reversed in place, so subqueries are handled in the opposite order from
        // getSubQueryList.
        Collections.reverse(subQueryList);
        String noSpaceString = null;
        for (String subSelect : subQueryList) {
            // Lowercasing, turning 'select ' into 'select#' and removing spaces makes '( SELECT'
            // and '(select' compare alike. Example: '(select a from (select b from t))' becomes
            // '(select#afrom(select#bfromt))' with two occurrences, so it is skipped now while its
            // inner subquery is replaced, and handled on a later pass of the doSplit loop.
            noSpaceString = QueryConversionUtility.toLower(subSelect)
                    .replace("select ", "select#").replace(" ", "");

            // The first and last positions agree only when '(select#' occurs at most once, so a
            // subquery with a nested subselect still in it is left for a later pass.
            if (noSpaceString.lastIndexOf("(select#") == noSpaceString
                    .indexOf("(select#")) {
                // after replace this nested braces comes
                counter++;

                // The subquery text is swapped for a placeholder numbered by counter and recorded
                // in subQueryTrackMap.
                sql = QueryConversionUtility.replaceQueryWithCommonPattern(sql,
                        subSelect, counter, subQueryTrackMap, "##SUBQUERY##");
            }
            // to show migra count
            ProgressUtil.printProgress();
        }
        return sql;
    }

    public String doCnsrtConnectBySubQry(String outputQuery, String tableName,
            List<String> columnList, String startWithStr, String connectByStr,
            Set<String> aliasSet, Map<String, String> subQryTrackMap) {

        String outputQry = outputQuery;
        // tableName is split on commas and on JOIN, optionally preceded by INNER, LEFT, RIGHT or
        // FULL, ignoring case.
        String[] tabNameArray = tableName.split("(?i)(,|(INNER|LEFT|RIGHT|FULL)?\\s+JOIN)");

        for (String arr : tabNameArray) {
            String[] tablNameSplit = arr.trim().split(" ");
            // The last space-separated word of a piece is taken as its alias; only pieces whose
            // alias is in aliasSet are rewritten.
            String tblAlias = tablNameSplit[tablNameSplit.length - 1];
            if (aliasSet.contains(tblAlias)) {
                StringBuffer selBuf = new StringBuffer();
                // Handle sunquery
                int countr = 0;
                // A piece holding a ##SUBQUERY## placeholder gets its START WITH and CONNECT BY
                // text added inside the tracked subquery itself.
                if (QueryConversionUtility.containsCheck(arr, "##SUBQUERY##")) {
                    putSubQryToMap(startWithStr, connectByStr, subQryTrackMap,
                            tablNameSplit);
                } else {
                    // Handle normal table
                    countr = appendBufWithCount(columnList, subQryTrackMap,
                            tblAlias, selBuf);
                    // For a plain table piece 'emp e' with columns e.id and e.mgr, the piece is
                    // replaced by '(SELECT  e.id, e.mgr from emp e <startWith> <connectBy>) e '
                    // and the bracketed part is then turned into a placeholder stored in the
                    // static subQueryConnectByMap. With subQryTrackMap holding two entries, countr
                    // ends at 5 (3 plus two columns), and that number is used for the placeholder.
                    selBuf.append(" ").append("from").append(" ").append(arr);
                    selBuf.append(" ").append(startWithStr).append(" ")
                    .append(connectByStr).append(")");
                    String subString = selBuf.toString();
                    selBuf.append(" ").append(tblAlias).append(" ");
                    outputQry = QueryConversionUtility.replaceAll(outputQry,
                            arr, selBuf.toString());
                    if (subQueryConnectByMap == null) {
                        subQueryConnectByMap = new TreeMap<String, String>();
                    }
                    outputQry = QueryConversionUtility.replaceQueryWithCommonPattern(
                            outputQry, subString, countr, subQueryConnectByMap,
                            "##SUBQUERY##");
                }
            }
        }
        return outputQry;
    }

    private int appendBufWithCount(List<String> columnList, Map<String, String> subQryTrackMap,
            String tblAlias, StringBuffer selBuf) {
        // countr starts one past the map size and rises once per column of this alias, so a comma
        // goes before every column but the first. Columns are matched by the 'alias.' prefix,
        // case-sensitively. The result is the start value plus the number of columns added.
        int countr = subQryTrackMap.size() + 1;
        selBuf.append("(").append("SELECT").append(" ");
        // to append column to select string
        for (String col : columnList) {
            if (col.startsWith(tblAlias + ".")) {
                if (countr > subQryTrackMap.size() + 1) {
                    selBuf.append(",");
                }
                selBuf.append(" ").append(col);
                countr++;
            }
        }
        return countr;
    }

    private void putSubQryToMap(String startWithStr, String connectByStr,
            Map<String, String> subQryTrackMap, String[] tablNameSplit) {
        // The first word of the piece is used as the placeholder key into subQryTrackMap.
        String key = tablNameSplit[0];
        String subQry = subQryTrackMap.get(key);
        // Group 1 is the FROM list: from the first FROM after SELECT up to the first WHERE,
        // QUALIFY, GROUP BY, HAVING, ORDER BY, CONNECT BY, START WITH, ';' or the end of the text.
        Pattern fromPattern = Pattern.compile(
                "(?i).*?(?<!\\w)select(?!\\w).*?(?<!\\w)from(?!\\w)"
                        + "(.*?)((?<!\\w)(?:where|qualify|group\\s+by|having|order\\s+by"
                        + "|connect\\s+by|start\\s+with)(?!\\w)|;|$).*",
                        Pattern.CASE_INSENSITIVE);
        Matcher fromMatch = fromPattern.matcher(subQry);
        StringBuffer sbQryBuff = new StringBuffer();
        int endIndex = 0;
        if (fromMatch.find()) {
            endIndex = fromMatch.end(1);
            // The cut is made one character before the end of group 1 and the new clauses go in
            // there. For '(select a from t where z)' the result is '(select a from t <startWith>
            // <connectBy> where z)', the kept space separating them from WHERE; for '(select a
            // from t)' they go just before the closing bracket.
            sbQryBuff.append(subQry.substring(0, endIndex - 1));
            sbQryBuff.append(" ").append(startWithStr);
            sbQryBuff.append(" ").append(connectByStr);
        }
        sbQryBuff.append(subQry.substring(endIndex - 1));
        subQry = sbQryBuff.toString();
        subQryTrackMap.put(key, subQry);

    }

    /**
     * Calls all function converts queries
     *
     * @param query
     * @return Query
     */
    public String doQueryConversion(String query) {
        String outputQry = query;
        // Each step works on the previous step's output; the ROWID step runs last and also gets
        // subQueryTrackMap, so doSplit must have set that map.
        outputQry = doDBLinkQueryMigration(outputQry);
        outputQry = doAddAliasForGaussKeywordsOnebyOne(outputQry);
        outputQry = OracleQueryKeywordReplacer.doChangeOrderofClause(outputQry);
        outputQry = OracleQueryKeywordReplacer.doChangeOptrInJoins(outputQry);
        outputQry = doConvertStrFunctions(outputQry);
        outputQry = OracleQueryKeywordReplacerExt.doRplBracesFrmTable(outputQry);
        OracleRowId oracleRowId = new OracleRowId();
        outputQry = oracleRowId.doRplRowID(outputQry, subQueryTrackMap);
        return outputQry;
    }

    /**
     * Migrates queries on a table accessed through a database link
     *
     * @return converted query
     */
    private String doDBLinkQueryMigration(String input) {
        String output = input;
        // dblink_mapping is read as a comma-separated list of 'link:target' entries; the helpers
        // compare the part before ':' with the link name and pass the part after it to
        // exec_on_extension.
        String dbLinkConfigu = FeatureLoader.getStringProperty("dblink_mapping");
        String[] multilink = dbLinkConfigu.split(",");
        String tableName = QueryConversionUtility.doGetTableName(output);
        // Only the table text returned by doGetTableName is checked for '@'.
        if (tableName.contains("@")) {
            int atIndex = tableName.indexOf("@");
            String[] tableAlias = tableName.split(" ");
            // Example: table text 'emp@lnk e' gives the local name 'emp e' and the link 'lnk'; the
            // alias is kept only when the table text is exactly two space-separated words.
            String tempTableName = tableName.substring(0, atIndex) + " " + (tableAlias.length == 2 ? tableAlias[1] : "");
            String dbLinkName = tableName.substring(atIndex + 1);
            int dbIndex = dbLinkName.indexOf(' ');
            dbLinkName = dbLinkName.substring(0, dbIndex != -1 ? dbLinkName.indexOf(' ') : dbLinkName.length()).trim();
            // The query sent through the link loses its trailing ';' and uses the local table
            // name, so 'select a from emp@lnk e;' becomes 'select a from emp e'.
            String inputString = input.endsWith(";") ? input.trim().substring(0, input.trim().length() - 1) : input;
            inputString = inputString.replace(tableName, tempTableName);

            Pattern selPattern = Pattern.compile("(?i)select(.*?)(?<!\\w)from(?!\\w)");
            Matcher matcher = selPattern.matcher(output);

            String fromQuery = "";
            if (matcher.find()) {
                fromQuery = matcher.group();

                // Any aggregate call anywhere in the statement selects the aggregate path; the
                // remote query text is the same in both paths.
                if (output.matches("(?i).*(?<!\\w)(MAX|MIN|SUM|AVG|COUNT|STDDEV)\\s*\\(.*")) {
                    // if dblink using aggregate function
                    output = checkAggFunction(output, multilink, inputString, dbLinkName, matcher, fromQuery);
                } else {
                    // Normal Query
                    output = checkNormalDbLinkQuery(output, tableName, inputString, matcher, fromQuery);
                }
            }
        }
        return output;
    }

    private String checkNormalDbLinkQuery(String output, String tableName, String inputString, Matcher matcher,
            String fromQuery) {
        int atIndex = tableName.indexOf("@");
        String[] tableAlias = tableName.split(" ");
        String tempTableName = tableName.substring(0, atIndex) + " " + (tableAlias.length == 2 ? tableAlias[1] : "");
        String dbLinkName = tableName.substring(atIndex + 1);
        int dbIndex = dbLinkName.indexOf(' ');
        dbLinkName = dbLinkName.substring(0, dbIndex != -1 ? dbLinkName.indexOf(' ') : dbLinkName.length()).trim();
        String colms = matcher.group(1);
        String colAliasName = "";

        String dbLinkConfigu = FeatureLoader.getStringProperty("dblink_mapping");
        String[] multilink = dbLinkConfigu.split(",");
        ColumnSplitter splitter = new ColumnSplitter();
        // The result column list comes from the aliases of the select-list columns; a '*' is
        // resolved through OracleConnectBy.doGetWhereClauseList on the local query, and if that
        // still gives '*' or nothing, one column named 'a' is used.
        List<String> colList = splitter.doGetAllColumns(colms);
        List<String> updatedcolLst = QueryConversionUtility.doGetAliasList(colList);
        // handle case for select with optional tablename or alias having *
        OracleConnectBy obj = new OracleConnectBy();
        List<String> check = obj.doGetWhereClauseList(inputString, "", tempTableName);
        updatedcolLst = updatedcolLst.contains("*") ? check : updatedcolLst;

        if (updatedcolLst.contains("*") || updatedcolLst.isEmpty()) {
            // datatype "TEXT" set for unknown datatypes
            updatedcolLst.clear();
            updatedcolLst.add("a");
        }

        for (String alias : updatedcolLst) {
            // Every column is typed TEXT and qualifiers such as 'e.' are stripped: [id, e.name]
            // builds 'id TEXT , name TEXT , ', and cutting the last two characters leaves 'id TEXT
            // , name TEXT '.
            colAliasName = colAliasName.concat(alias).concat(" TEXT").concat(" , ");
            if (colAliasName.contains(".")) {
                colAliasName = colAliasName.replaceAll("\\w+\\.", "");
            }

        }
        colAliasName = colAliasName.substring(0, colAliasName.length() - 2);
        StringBuffer outPutBuffer = new StringBuffer();
        for (String dbLink : multilink) {
            String[] dataSource = dbLink.split(":");
            // Each mapping entry whose name equals the link, ignoring case, appends the rewritten
            // query; for 'lnk:srv' this gives 'select id, name from
            // exec_on_extension('srv',$q$select id, name from emp e$q$) AS ( id TEXT , name TEXT
            // )'.
            if (dataSource[0].equalsIgnoreCase(dbLinkName.trim())) {
                outPutBuffer = outPutBuffer.append(fromQuery).append(" exec_on_extension('").append(dataSource[1])
                        .append("'").append(",$q$").append(inputString).append("$q$)").append(" AS ( ")
                        .append(colAliasName).append(")");
            }
        }
        // With no matching mapping the query stays as written. The semicolon is added back only
        // when the input had one.
        if (outPutBuffer.length() == 0) {
            return output;
        }
        outPutBuffer = output.endsWith(";") ? outPutBuffer.append(";") : outPutBuffer;
        return outPutBuffer.toString();
    }

    private String checkAggFunction(String output, String[] multilink, String inputString, String dbLinkName,
            Matcher matcher, String query) {
        String colAliasName = "";
        String fromQuery = query;
        String colms = matcher.group(1);
        // The first " AS name" in the select list names the result column; otherwise "aggfn" is
        // used. Aggregate calls with a plain word or number argument are replaced by that name in
        // the outer select. For example, "select max(sal) as m from emp@lnk" becomes "select m as
        // m from exec_on_extension('target', $q$select max(sal) as m from emp $q$) AS  (m TEXT);".
        // Unlike the normal path, a semicolon is always appended. With no matching mapping the
        // query stays as written.
        if (colms.matches("(?i).*?(?<!\\w)\\s+AS\\s+(\\w+)(?!\\w).*")) {
            Matcher asMatcher = AS_PAT.matcher(colms);
            if (asMatcher.find()) {
                colAliasName = asMatcher.group(1);
            }
        } else {
            colAliasName = "aggfn";
        }

        StringBuffer outputBuffer = new StringBuffer();
        // comment if not supporting aggregate functions with 'as' in outer query
        // if aggfunction asociating with 'as' comment the code below.
        fromQuery = fromQuery
                .replaceAll("(?i)(?<!\\w)(MAX|MIN|SUM|AVG|COUNT|STDDEV)\\s*\\(\\d*\\w*\\)(?!\\w)", colAliasName);

        for (String dbLink : multilink) {
            String[] dataSource = dbLink.split(":");
            // The link name is compared without a further trim; the caller has already trimmed it.
            if (dataSource[0].equalsIgnoreCase(dbLinkName)) {
                // For aggregate function
                outputBuffer = outputBuffer.append(fromQuery).append(" exec_on_extension('").append(dataSource[1])
                        .append("'").append(", $q$").append(inputString).append("$q$)").append(" AS ")
                        .append(" (" + colAliasName + " TEXT)").append(";");
            }
        }

        return outputBuffer.length() == 0 ? output : outputBuffer.toString();
    }

    /**
     * Migrates stragg, wm_concat, listagg, nvl2
     *
     * @param inputQry
     * @return input query
     */
    private String doConvertStrFunctions(String inputQry) {
        String outputQry = inputQry;
        // The lowercase copy is taken before any change and drives the stragg, wm_concat and
        // listagg tests.
        String outputQryLwr = QueryConversionUtility.toLower(outputQry);
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);

        // The text collected by getSingleDoubleQuoteMap is held as ##QUOTE##n# tokens during the
        // stragg/wm_concat rewrite and restored right after, so that rewrite does not touch it
        // while listagg and nvl2 see the restored text.
        outputQry = QueryConversionUtility.getSingleDoubleQuoteMap(outputQry,
                quoteMap);
        // for second occurence of same string and distinct keyword
        if (outputQryLwr.contains("stragg") || outputQryLwr.contains("wm_concat")) {
            outputQry = OracleQueryKeywordReplacerExt.doReplaceStragg(outputQry);
        }

        outputQry = QueryConversionUtility.getRplFromMap(outputQry, quoteMap,
                "(##QUOTE##\\d+#)");

        // listagg is rewritten only when MigSupportForListAgg is on.
        if (outputQryLwr.contains("listagg")
                && FeatureLoader.getBooleanProperty("MigSupportForListAgg")) {
            outputQry = OracleQueryKeywordReplacerExt.doReplaceListagg(outputQry);
        }

        // for handling nvl2 function
        if (QueryConversionUtility.containsCheck(outputQry, "nvl2")) {
            // nvl2 is tested on the current text, not on the lowercase copy.
            outputQry = OracleQueryKeywordReplacerExt.doReplaceNVLFn(outputQry);
        }

        return outputQry;
    }

}
