/*
 * Converts Teradata schema statements one at a time and returns one result per input, in input
 * order. Double-quoted text is masked while date-format functions are rewritten and then restored,
 * and Unicode TITLE clauses are passed to doReplaceSpecificGrp with comment delimiters. Table
 * metadata is then recorded into maps shared through TeradataMigrationService and
 * TeradataQueryKeywordReplacer, and this recording reads the statement before pattern splitting.
 * Finally the statement goes through TeradataPatternHandler.doPatternSplitter, using the parser
 * and mapper of a TeradataMigrationTaskHandler, and then through post-schema replacement.
 */
package com.huawei.db.migration.teradata;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.handlers.IMigrationTaskHandler;
import com.huawei.db.migration.handlers.TeradataMigrationTaskHandler;
import com.huawei.db.migration.interfaces.IMigrationMapper;
import com.huawei.db.migration.interfaces.IMigrationParser;
import com.huawei.db.migration.services.TeradataMigrationService;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TeradataSchemaHandler {

    /**
     * Converts each schema statement of the input list.
     */
    public List<String> doSchemaProcess(final List<String> inputList,
            final String fileName, final List<?> patterns) throws MigrationServiceException {

        IMigrationTaskHandler taskHandler = new TeradataMigrationTaskHandler();
        IMigrationParser objParser = taskHandler.getParser();
        IMigrationMapper objMapper = taskHandler.getMapper();
        List<String> outputList = new ArrayList<String>(10);
        List<IQueryPatternsBO> schemaPatterns = null;
        TeradataPatternHandler patternHandler = new TeradataPatternHandler();

        for (String inputSQL : inputList) {
            inputSQL = QueryConversionUtility.canonicalizeString(inputSQL);
            // The position suffix after "~#~" is discarded here and not used for schema
            // statements.
            if (inputSQL.contains("~#~")) {
                String[] inputQry = inputSQL.split("~#~");
                inputSQL = inputQry.length > 0 ? inputQry[0] : inputSQL;
            }
            inputSQL = QueryConversionUtility.doRemoveExtraSpace(inputSQL);
            // Callers must pass IQueryPatternsBO elements, because the pattern handler receives
            // this list as that type.
            schemaPatterns = (List<IQueryPatternsBO>) patterns;
            String output = inputSQL;
            patternHandler.setFileName(fileName);
            Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);

            // Quoted text is swapped for placeholders so that the date-format rewrite cannot
            // change it; the placeholders are matched back by "(##QUOTE##\\d+#)".
            output = QueryConversionUtility.getDoubleQuoteMap(output, quoteMap);

            TeradataDateFormatUtility formatUtil = new TeradataDateFormatUtility("schema");
            output = formatUtil.changeDateFormatFns(output);

            output = QueryConversionUtility.getRplFromMap(output, quoteMap,
                    "(##QUOTE##\\d+#)");
            output = QueryConversionUtility.doReplaceSpecificGrp(
                    output,
                    "(?i)title\\s+u&\\'.*?\\'\\s*uescape\\s*\\'.*?\\'", "/*", "*/",
                    0, true);

            // Its effect is only on the shared maps; the statement itself is not changed.
            doAddTblNmeForWithData(fileName, output);

            output = doAddTblNmeAndColsWithDateFormat(
                    output);

            output = patternHandler.doPatternSplitter(output,
                    schemaPatterns, objMapper, objParser);

            output = TeradataQueryKeywordReplacer.doPostSchemaReplacement(output);
            outputList.add(output);
              }
        return outputList;
    }

    /**
     * Removes the format from date columns added by alter table and records the
     * table name for alter and create statements with date formats.
     */
    private String doAddTblNmeAndColsWithDateFormat(final String outputVal) {

        // tableName stays null when neither branch matches, and it is still passed to
        // doAddTableNameAndColNameInMap at the end.
        String tableName = null;
        String output = outputVal;
        // The #S#n#E# markers are removed for the keyword tests and for the create match, while
        // the alter rewrite runs on output that still holds them, which the alter regex allows
        // between tokens.
        String inputWOcmt = output.replaceAll("(?i)#S#\\d+#E#", "").trim();
        if (inputWOcmt.matches("(?i).*?(?<!\\w)(alter)(?!\\w).*?")) {
            output = QueryConversionUtility.canonicalizeString(output);
            Pattern patternDate = Pattern.compile("(?i)(alter\\s+table\\s"//NOSONAR
                    + "(\\$?\\s*\\{?\\w+\\s*\\}?\\s*\\.\\s*\\$?\\s*\\{?\\w+\\}?"//NOSONAR
                    + "(?:\\s*\\$\\s*\\{.*?\\})?|\\$?\\s*\\{?\".*?\"\\s*\\}?\\s*"//NOSONAR
                    + "\\.\\s*\\$?\\s*\\{?\".*?\"\\}?(?:\\s*\\$\\s*\\{.*?"//NOSONAR
                    + "\\})?|\\$?\\s*\\{?\".*?\"\\s*\\}?\\s*\\.\\s*\\$?\\s"//NOSONAR
                    + "*\\{?\\w+\\}?(?:\\s*\\$\\s*\\{.*?\\})?|\\$?\\s*\\{?\\"//NOSONAR
                    + "w+\\s*\\}?\\s*\\.\\s*\\$?\\s*\\{?\".*?\"\\}?(?:\\s*\\$"//NOSONAR
                    + "\\s*\\{.*?\\})?|\\$?\\s*\\{?\".*?\"\\}?(?:\\s*\\$\\s*\\{"//NOSONAR
                    + ".*?\\})?|\\$?\\s*\\{?\\w+\\}?(?:\\s*\\$\\s*\\{.*?\\})?)(\\s+"//NOSONAR
                    + "(\\$?\\s*\\{?\\w+\\s*\\}?\\s*"//NOSONAR
                    + "\\.\\s*\\$?\\s*\\{?\\w+\\}?(?:\\s*\\$\\s*\\{.*?"//NOSONAR
                    + "\\})?|\\$?\\s*\\{?\".*?\"\\s*\\}?\\s*\\.\\s*\\$?\\s*"//NOSONAR
                    + "\\{?\".*?\"\\}?(?:\\s*\\$\\s*\\{.*?\\})?|\\$?\\s*\\{?"//NOSONAR
                    + "\".*?\"\\s*\\}?\\s*\\.\\s*\\$?\\s*\\{?\\w+\\}?(?:\\s*"//NOSONAR
                    + "\\$\\s*\\{.*?\\})?|\\$?\\s*\\{?\\w+\\s*\\}?\\s*\\.\\s*"//NOSONAR
                    + "\\$?\\s*\\{?\".*?\"\\}?(?:\\s*\\$\\s*\\{.*?\\})?|\\$?\\"//NOSONAR
                    + "s*\\{?\".*?\"\\}?(?:\\s*\\$\\s*\\{.*?\\})?|\\$?\\s*\\{?"//NOSONAR
                    + "\\w+\\}?(?:\\s*\\$\\s*\\{.*?\\})?))?\\s+)(ADD\\s*(#S#\\d+#E#"//NOSONAR
                    + "\\s*)*((\\(\\s*)?(#S#\\d+#E#\\s*)*\"?\\s*#?\\w+\\s*\"?\\s+"//NOSONAR
                    + "(#S#\\d+#E#\\s*)*date\\s+(#S#\\d+#E#\\s*)*format\\s*"//NOSONAR
                    + "(#S#\\d+#E#\\s*)*'.*?'(\\s*,\\s*)?)*)");//NOSONAR
            Matcher matcherDate = patternDate.matcher(output);
            // Group 2 is the table and group 5 the ADD list. For example, "alter table s.t add d
            // date format 'YYYY-MM-DD'" yields the item "add d date format 'YYYY-MM-DD'", which
            // loses its FORMAT clause and becomes "alter table s.t add d date ".
            if (matcherDate.find()) {
                tableName = matcherDate.group(2).trim();
                String columns = matcherDate.group(5).trim();
                String[] strArr = columns.split(",");
                for (String col : strArr) {
                    String colUpd = col.replaceFirst("(?i)(?<!\\w)"
                            + "format(?!\\w)\\s*(#S#\\d+#E#(\\s*))*'.*?'", "");
                    // String.replace changes every occurrence of the item text in the statement.
                    output = output.replace(col, colUpd);
                }
            }

        }
        // This branch can also run after the alter branch, and a match here overwrites tableName;
        // it needs "date format" to follow the table name.
        if (inputWOcmt.matches("(?i).*?(?<!\\w)(create)(?!\\w).*?")) {
            Pattern patternDate = Pattern
                    .compile("(?i)(?<!\\w)create\\s*(?:(?<!\\w)(set\\s+volatile|multiset\\s+vo"//NOSONAR
                            + "latile|volatile\\s+set|volatile\\s+multiset"//NOSONAR
                            + "|volatile|multiset|set))?\\s+table\\s+"//NOSONAR
                            + "(\\$?\\s*\\{?\\w+\\s*\\}?\\s*\\.\\"//NOSONAR
                            + "s*\\$?\\s*\\{?"
                            + "\\w+\\}?(?:\\s*\\$\\s*\\{.*?\\})?|\\$?\\s"//NOSONAR
                            + "*\\{?\""//NOSONAR
                            + ".*?\"\\s*\\}?\\s*\\.\\s*\\$?\\s*\\{?\".*?"//NOSONAR
                            + "\"\\}?(?:\\s*\\$\\s*\\{.*?\\})?|\\$?\\s*"//NOSONAR
                            + "\\{?\".*?"//NOSONAR
                            + "\"\\s*\\}?\\s*\\.\\s*\\$?\\s*\\{?\\w+\\}?(?:\\s*\\$"//NOSONAR
                            + "\\s*\\{.*?\\})?|\\$?\\s*\\{?\\w+\\s*\\}?\\s*\\.\\s*\\$?"//NOSONAR
                            + "\\s*\\{?\".*?\"\\}?(?:\\s*\\$\\s*\\{.*?\\})?|\\$?\\s*\\{"//NOSONAR
                            + "?\".*?\"\\}?(?:\\s*\\$\\s*\\{.*?\\})?|\\$?\\s*\\{?\\w+"//NOSONAR
                            + "\\}?(?:\\s*\\$\\s*\\{.*?\\})?)((.*)date\\s+format\\s+"
                            + "(.*))(?!\\w)");
            Matcher matcherDate = patternDate.matcher(inputWOcmt);
            if (matcherDate.find()) {
                tableName = matcherDate.group(2).trim();
            }
        }
        TeradataQueryKeywordReplacer.doAddTableNameAndColNameInMap(inputWOcmt, tableName);
        return output;
    }

    /**
     * Records tables created with "as ... with data" as set tables, and also as
     * temporary tables when they are volatile.
     */
    private void doAddTblNmeForWithData(final String fileName, final String output) {

        // Collapsing spaces around dots turns "s . t" into "s.t", so the table name is recorded in
        // one form.
        String tempQry = output.replaceAll("(?i)#S#\\d+#E#", "");
        tempQry = tempQry.replaceAll("\\s*\\.\\s*", ".").trim();

        // A quick pre-check, so the regex runs only on statements that mention both words.
        if (QueryConversionUtility.containsCheck(tempQry, "with ")
                && QueryConversionUtility.containsCheck(tempQry, " data")) {

            tempQry = QueryConversionUtility.canonicalizeString(tempQry);
            Pattern pattern = Pattern.compile("(?i)create\\s+(.*?)(?<!\\w)table\\s+(.*?)(?<!\\w)as\\s+"
                    + "(.*?)(?<!\\w)with\\s+data(?!\\w).*");
            Matcher matcher = pattern.matcher(tempQry);
            String tableName = null;
            String setFn = null;

            if (matcher.find()) {
                // Of several words between CREATE and TABLE, VOLATILE is dropped and the first
                // remaining word is kept: "VOLATILE MULTISET" gives MULTISET, and no qualifier gives "".
                setFn = matcher.group(1).trim();
                String tempSet = setFn.replaceAll("(?i)#S#\\d+#E#", "");

                boolean isVolatileTbl = false;
                if (QueryConversionUtility.containsCheck(tempSet, "volatile")) {
                    isVolatileTbl = true;
                }

                if (setFn.contains(" ")) {
                    setFn = setFn.replaceAll("(?i)(?<!\\w)volatile(?!\\w)", "").trim();
                }
                if (setFn.contains(" ")) {
                    setFn = setFn.substring(0, setFn.indexOf(' '));
                }

                tableName = matcher.group(2).trim();

                // Unquoted names are uppercased, while quoted names are handled by
                // doGetSetTableName.
                if (!tableName.contains("\"")) {
                    tableName = QueryConversionUtility.toUpper(tableName);
                } else {

                    tableName = QueryConversionUtility.doGetSetTableName(tableName);
                }
                // Recorded when the qualifier is SET, or, outside the ansi session mode, when it
                // was only VOLATILE or absent; MULTISET is never recorded, and session_mode is
                // read only when the qualifier is not SET.
                if (QueryConversionUtility.equalCheck(setFn, "SET")
                        || (!FeatureLoader.getStringProperty("session_mode").equalsIgnoreCase("ansi") &&
                                ((QueryConversionUtility.equalCheck(setFn, "volatile")) //NOSONAR
                                || setFn.isEmpty()))) {
                    TeradataMigrationService.addPackageNameMap(fileName, tableName);
                    // Of the recorded tables, only those declared VOLATILE also go into the
                    // temporary-table map.
                    if (isVolatileTbl) {
                        TeradataMigrationService.addSetTempTblsMap(fileName, tableName);
                    }
                }
            }
        }
    }

}
