package com.huawei.db.migration.teradata;

import com.huawei.db.migration.common.handlers.CommentsHandler;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.PlaceHolderUtility;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains the methods used for updating map elements of Teradata in
 * some specific cases of columns and table aliases.
 */
public class TeradataMapHelperAlias {
    /**
     * This method handles the presence of duplicate columns names with/without
     * same alias in the SELECT query or sub-query.
     *
     * @param columnNames
     *            - Column names of SELECT query in which duplicate columns
     *            need an alias.
     *
     * @return String - Column names with aliases added to the duplicated
     *         qualified columns.
     */
    public String doPutColumnAlias(String columnNames) {
        String input = columnNames;
        String inputCols = columnNames;

        inputCols = QueryConversionUtility.doRemDotOrAppendAlias(inputCols, true);
        // Markers are stripped so that the same column with and without #S#n#E# counts as a
        // duplicate.
        inputCols = inputCols.replaceAll("(?i)#S#\\d+#E#", "");
        List<String> list = Arrays.asList(inputCols.split(","));
        // To get the distinct values of the array.
        Set<String> uniqueWords = new HashSet<String>(list);

        for (String wordCount : uniqueWords) {
            // Only names that appear more than once get an alias.
            if (Collections.frequency(list, wordCount) > 1) {
                // Appended '.' before every word for distinguish multipurpose
                // columns.
                String neededStr = "." + wordCount.trim() + " ";
                input = input.replaceAll("(?i)#S#\\d+#E#", "");
                String[] splittedString = input.split(",");
                splittedString = QueryConversionUtility.trimElementsInArray(splittedString);
                List<String> uniqueCols = Arrays.asList(splittedString);

                // To get the distinct values from the split array.
                Set<String> uniqueSet = new HashSet<String>(uniqueCols);

                for (String word : uniqueSet) {
                    word = word + " ";
                    if (word.contains(neededStr)) {
                        // columnNames builds up across iterations, and each call aliases every
                        // occurrence of the qualified name.
                        columnNames = putAliasForDotColumns(columnNames, word);
                    }
                }
            }
        }

        return QueryConversionUtility.doRemDotOrAppendAlias(columnNames, false);
    }

    /**
     * Method to put the alias for dot columns present in the string. ex: HR.EMP
     * will be returned as: HR.EMP AS HR_EMP.
     *
     * @param column
     *            - column value.
     * @param word
     *            - word value.
     *
     * @return String - Formatted column value with alias.
     */
    private String putAliasForDotColumns(String column, String word) {
        String columnNames = column;
        String rqdString = word.trim();
        if (rqdString.contains(".")) {
            // Example: HR.EMP gets the alias HR_EMP. Text without a dot, or not found in column,
            // is returned unchanged.
            String aliasStr = rqdString.replace(".", "_").trim();
            if (column.contains(rqdString)) {
                columnNames = column.replaceAll("(?<![\\w.])" + Pattern.quote(rqdString) + "(?!\\w)",
                        Matcher.quoteReplacement(rqdString + " " + "AS" + " " + aliasStr));
            }
        }
        return columnNames;
    }

    /**
     * The replaceTopFunction method is used to remove any characters from the
     * top function.
     *
     * @param sqlQuery
     *            - SQL query to be executed.
     * @param parserMap
     *            - the map containing the value for each and every part of
     *            query.
     */
    public void doReplaceTopFunction(String sqlQuery, Map<String, String> parserMap) {
        // "topfunction", "limit", "wherecondition" and "aliascolumnname" must all be present,
        // since each value is used without a null check.
        String topFn = parserMap.get("topfunction").trim();
        String outerQuery = null;
        String columnName = "";
        String limit = parserMap.get("limit").trim();
        outerQuery = parserMap.get("wherecondition");
        // Every semicolon is taken out of the condition and kept under "semicolon", which is set
        // to empty when there was none.
        if (outerQuery.contains(";")) {
            parserMap.put("semicolon", ";");
            outerQuery = outerQuery.replace(";", "");
            parserMap.put("wherecondition", outerQuery);
        }

        else {
            parserMap.put("semicolon", "");
        }

        // With TIES or PERCENT, the column is the text after the last of them. Example: "TOP 10
        // WITH TIES a" gives " a".
        String[] topArray = topFn.split("(?i)TIES|PERCENT");
        if (topArray.length > 1) {

            columnName = topArray[topArray.length - 1];
        } else {
            // Otherwise the column starts one character past the first occurrence of the limit
            // value. Example: "TOP 5 col" with limit "5" gives "col".
            columnName = topFn.substring((topFn.indexOf(limit) + limit.length() + 1));
        }

        parserMap.put("wherecondition", outerQuery);
        // To get the column name and update the column name without
        // whatever
        // characters from top function.
        String aliasColumnName = parserMap.get("aliascolumnname");

        // Every occurrence of the full top text in the alias column text is replaced by the column
        // text alone.
        aliasColumnName = aliasColumnName.replace(topFn, columnName);

        parserMap.put("aliascolumnname", aliasColumnName);

    }

    /**
     * This function splits the tables of an update or delete query into the
     * target table and the remaining tables.
     *
     * @param sqlQuery
     *            - SQL query to be executed.
     * @param parserMap
     *            - the map containing the value for each and every part of
     *            query.
     *
     * @return boolean - true if the target table was found.
     */
    public boolean updDelFunction(String sqlQuery, Map<String, String> parserMap) {
        boolean isUpdFn = false;
        String tables = parserMap.get("tables");
        String[] table = null;
        table = getTable(tables);
        isUpdFn = retFlagForUpd(sqlQuery, isUpdFn);
        // Returns false unless containsCheck finds from in the tables text and the split gave at
        // least one entry; a string of only commas splits to none.
        if (QueryConversionUtility.containsCheck(tables, "from") && table.length > 0) {
            return getTableQry(parserMap, isUpdFn, table);
        }
        return false;
    }

	/*
     * get the update table query string
	 */
	private boolean getTableQry(Map<String, String> parserMap, boolean isUpdFn, String[] table) {
		String updateTable = "";
		String tableSelector = "";
		String tables = "";
		StringBuffer tempTables = new StringBuffer(128);
		// getting the alias
		tableSelector = table[0].substring(0, QueryConversionUtility.toLower(table[0]).indexOf("from")).trim();
		updateTable = tableSelector;
		// Markers are kept in updateTable but removed from the selector used for matching.
		if (tableSelector.contains("#S#")) {
			tableSelector = tableSelector.replaceAll("(?i)#S#\\d+#E#", "").trim();
		}
		// The first entry is "<target> from <table>", and skipping the four letters plus one
		// following character leaves the first table. Example: "t1 from tab1 t1" gives the target
		// "t1" and the table "tab1 t1".
		table[0] = table[0].substring(QueryConversionUtility.toLower(table[0]).indexOf("from") + 5);
		// getting the tables and alias in between column and where condition
		for (String tableName : table) {
			// Padding makes the target match only as a whole space-separated token. The matching
			// entry becomes the update table and is left out of the remaining tables.
			tableName = " " + tableName + " ";
			if (!tableSelector.isEmpty() && QueryConversionUtility.toLower(tableName).contains(" " + QueryConversionUtility.toLower(tableSelector) + " ")) {
				updateTable = updateTable.replace(tableSelector, tableName);
				tableName = "";
			}
			if (!tableName.isEmpty()) {
				tempTables.append(tableName).append(",");
			}
		}
		// getting the tables after removing the update table
		tables = getTempTables(isUpdFn, tables, tempTables);
		// When the target is blank, the map is left unchanged and false is returned.
		if (updateTable.trim().isEmpty()) {
			return false;
		} else {
			parserMap.put("table1", updateTable);
			parserMap.put("table2", tables);
		}
		return true;
	}

	/*
     * Get the tables after update or delete conversion remove the update table
	 */
	private String getTempTables(boolean isUpdFn, String tbl, StringBuffer tempTables) {
		String tables = tbl;
		if (tempTables.toString().contains(",")) {
			// A comma is present only if some entry remained. The trailing comma is then dropped,
			// and from is prefixed only for UPDATE; with no entry left, table2 is empty.
			tempTables.deleteCharAt(tempTables.length() - 1);
			tempTables.insert(0, " ");
			if (isUpdFn) {
				tempTables.insert(0, "from");
			}
			tables = tempTables.toString();
		}
		return tables;
	}

	/*
     * return flag value for update condition
	 */
	private boolean retFlagForUpd(String sqlQuery, boolean flag) {
		boolean isUpdFn = flag;
		if (QueryConversionUtility.containsCheck(sqlQuery, "update")) {
			// Update must be followed by whitespace and not preceded by a word character, in any
			// case.
			Pattern p = Pattern.compile("(?<!\\w)Update\\s", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(sqlQuery);
			if (m.find()) {
				isUpdFn = true;
			}
		}
		return isUpdFn;
	}

	/*
     * Get array of tables from parser tables string
	 */
	private String[] getTable(String tables) {
		String[] table;
		if (tables.contains(",")) {
			// String.split drops trailing empty strings, so "a," gives one entry.
			table = tables.split(",");
		} else {
			table = new String[1];
			table[0] = tables;
		}
		return table;
	}

    /**
     * The updFunction method is used to convert the update function into
     * postgres conversion.
     *
     * @param sqlQuery
     *            - SQL query to be executed.
     * @param parserMap
     *            - the map containing the value for each and every part of
     *            query.
     *
     * @return boolean
     */
    public boolean updFunction(String sqlQuery, Map<String, String> parserMap) {
        String tableAlias = parserMap.get("tablealias");
        // The alias is padded with spaces so that it matches only as a whole space-separated
        // token; markers are removed first when present.
        if (tableAlias.contains("#S#")) {
            tableAlias = " " + tableAlias.replaceAll("(?i)#S#\\d+#E#", "") + " ";
        } else {
            tableAlias = " " + tableAlias.trim() + " ";
        }

        String tables = parserMap.get("tables");

        String tab = tables.replaceAll("(?i)from", "") + " ";
        String[] tableArray;
        StringBuffer tempTables;
        if (tab.contains(",")) {
            tableArray = tab.split(",");
            // To get the alias not included in the table array
            for (int iIndex = 0; iIndex < tableArray.length; iIndex++) {
                tableArray[iIndex] = " " + tableArray[iIndex] + " ";
                // Every entry containing the alias is removed from the list, and the last such
                // entry becomes table1.
                if (tableArray[iIndex].contains(tableAlias)) {
                    tableAlias = tableArray[iIndex];
                    tableArray[iIndex] = null;
                }
            }

            tempTables = new StringBuffer(128);

            tempTables.append("from").append(" ");
            // To get the tables except the alias table stored in
            // tableArray.
            for (int iIndex = 0; iIndex < tableArray.length; iIndex++) {
                if (tableArray[iIndex] != null) {
                    tempTables.append(tableArray[iIndex]).append(",");
                }
            }

            tempTables.deleteCharAt(tempTables.length() - 1);
            tab = tempTables.toString();
        } else if (tab.contains(tableAlias.trim())) {
            tableAlias = tab;
            tab = "";
        } else if (!tab.trim().isEmpty()) {
            tab = "from " + tab;
        }

        parserMap.put("table1", tableAlias);
        parserMap.put("table2", tab);

        return true;
    }

    /**
     * The replaceDataType method is used to replace the Teradata data types in
     * the column definitions of the query: byte types, graphic types,
     * character types, numeric types, large objects and periods.
     *
     * @param inputTableColumns
     *            - Table columns of the query.
     *
     * @return String - Converted string in PostgreSQL format.
     */
    public String doReplaceDataType(String inputTableColumns) {
        String tableColumns = inputTableColumns;

        // This step runs first so byte, varbyte and vargraphic(n) become BYTEA before the graphic
        // step; vargraphic without a length is left for the next step. Each step is gated by a
        // matches check, so its rewrite runs only when a keyword occurs as a whole word.
        if (tableColumns.matches("(?i).*(?<!\\w)(byte|varbyte|vargraphic)(?!\\w).*")) {
            /*
             * Byte and varbyte types, and vargraphic with a length, are
             * replaced with BYTEA.
             */
            tableColumns = tableColumns.replaceAll("(?i)((?<!\\w)byte(?:\\s*?\\(.*?\\))?(?!\\w)|(?<!\\w)varbyte(?:\\s*?\\(.*?\\))?(?!\\w)|(?<!\\w)vargraphic\\s*\\(.*?\\))",
                    "BYTEA ");
        }
        if (tableColumns.matches("(?i).*(?<!\\w)(graphic|vargraphic)(?!\\w).*")) {
            tableColumns = QueryConversionUtility.doReplaceKeywords(tableColumns,
                    "(?i)(?<!\\w)graphic\\s*\\(\\s*\\d+\\s*\\)|character\\s*\\(\\s*\\d+\\s*\\)\\s*character\\s+set\\s+graphic|long\\s+varchar\\s+character\\s+set\\s+long\\s+vargraphic|long\\s+vargraphic|long\\s+varchar\\s+character\\s+set\\s+graphic|vargraphic\\s*\\(\\s*\\d+\\s*\\)|varchar\\s*\\(\\s*\\d+\\s*\\)\\s*character\\s+set\\s+graphic(?!\\w)");
        }
        if (tableColumns.matches("(?i).*(?<!\\w)(byteint|float|int|number|string|varchar|varying|character|period)(?!\\w).*")) {
            tableColumns = QueryConversionUtility.doReplaceKeywords(tableColumns,
                    "(?<!\\w)byteint(?!\\w)|(?<!\\w)float(?!\\w)|(?<!\\w)int(?!\\w)|(?<!\\w)STRING(?!\\w)|"
                            + "(?<!\\w)number(?!\\w)|(?<!\\w)long\\s+varchar(?!\\w)|"
                            + "(?<!\\w)(?:char|character)\\s+varying(?!\\w)|"
                            + "((?<!\\w|\\/\\*\\s)character(?!\\w|\\s+varying))|"
                            + "(?<!\\w)period\\s*?\\(\\s*?date\\s*?\\)|" + "(?<!\\w)period\\s*?\\(\\s*?(?:time|timestamp)\\s+with\\s+time\\s+zone\\s*?\\)");
        }
        if (tableColumns.matches("(?i).*(?<!\\w)((?:b|c)lob|period)(?!\\w).*")) {
            tableColumns = QueryConversionUtility.doReplaceKeywords(tableColumns,
                    "(?<!\\w)(?:b|c)lob\\s*(?:\\(.*?\\))?(?!\\w)|(?<!\\w)period\\s*\\(\\s*"
                            + "(?:time|timestamp)\\s*(\\(\\s*\\d+\\s*\\))?\\s*\\)");
        }
        return tableColumns;
    }

    /**
     * The schemaFunctions method is used to getting the schema part of the
     * query and updating it in the parserMap.
     *
     * @param sqlQuery
     *            - SQL query whose analysis is to be done.
     * @param parserMap
     *            - the map containing the value for each and every part of
     *            query.
     *
     * @return boolean
     */
    public boolean schemaFunctions(String sqlQuery, Map<String, String> parserMap) {
        boolean hasKeyword;
        // The "tablecondition" and "endschema" values are used without a null check, so both keys
        // must be present.
        String tableConditions = parserMap.get("tablecondition");
        String tableColumns = parserMap.get("endschema");
        // The #S#n#E# text found in the table condition is put in front of the columns so it stays
        // with the schema.
        if (tableConditions.contains("#S#")) {
            String patternMatch = QueryConversionUtility.doGetPatternMatch("(?i)#S#\\d+#E#", tableConditions);
            tableColumns = patternMatch + tableColumns;
        }
        if (QueryConversionUtility.containsCheck(tableColumns, "partition")) {
            // The PARTITION BY clause, with an optional leading comma, is matched up to the first
            // ON COMMIT, semicolon, WITH [NO] DATA, PRIMARY, UNIQUE or INDEX(.
            tableColumns = QueryConversionUtility.doReplaceSpecificGrp(tableColumns,
                    "(?i)(((?:,\\s*)?(?<!\\w)partition\\s+by)\\s+.*?)" + "(?:\\s?ON\\s+COMMIT|;|"
                            + "\\s+with\\s+data|\\s+with\\s+no\\s+data|primary\\s+|unique\\s+|" + "index\\s*\\()",
                    "", "", 1, true);
        }
        Map<String, String> quoteMap = new LinkedHashMap<String, String>(10);
        // Double-quoted text is held in quoteMap under ##QUOTE## keys while keywords are removed,
        // so names inside quotes are not touched; it is put back below.
        tableColumns = QueryConversionUtility.getDoubleQuoteMap(tableColumns, quoteMap);

        hasKeyword = tableColumns.matches("(?i).*(?<!\\w)(CS|COMMIT|format|GENERATED|PRIMARY\\s+INDEX)(?!\\w).*");

        if (hasKeyword) {
            // PRIMARY INDEX is matched only when no parenthesis follows it, optionally after one
            // word. An optional NOT in front of any of these keywords is taken along with it.
            tableColumns = QueryConversionUtility.doReplaceKeyword(tableColumns,
                    "(?i)(\\s+not)?(" + "(\\s+CS)(?!\\w)|\\s?ON\\s+COMMIT\\s+(?:DELETE|DROP)\\s+ROWS|"
                            + "format(?!\\w|')(\\s+)?(#S#\\d+#E#(\\s+)?)*?\\'.*?\\'|" + "\\s*primary\\s*index(?!\\s*(\\w+\\s*)?\\()|"
                            + "\\s+GENERATED\\s+ALWAYS\\s+AS\\s+IDENTITY\\s*\\(.*?\\)|" + "no\\s+primary\\s+index)",
                    "columnFunction");
        }
        tableColumns = QueryConversionUtility.getRplFromMap(tableColumns, quoteMap, "(##QUOTE##\\d+#)");
        String setFn = parserMap.get("setFn");
        if (QueryConversionUtility.containsCheck(setFn, "volatile")) {
            String sessionRpl = FeatureLoader.getStringProperty("volatile");
            String defaultRpl = "LOCAL TEMPORARY";

            // Only the UNLOGGED setting changes the session value, and ON COMMIT PRESERVE ROWS is
            // then removed because PostgreSQL accepts ON COMMIT only on temporary tables. Any
            // other setting gives LOCAL TEMPORARY and keeps the clause.
            if (!sessionRpl.isEmpty() && sessionRpl.trim().equalsIgnoreCase("UNLOGGED")) {
                defaultRpl = "UNLOGGED";

                tableColumns = tableColumns.replaceAll("(?i)on\\s+" + "commit\\s+preserve\\s+rows", "");
            }
            parserMap.put("session", defaultRpl);

        } else {
            // A non-volatile table is not temporary, so the ON COMMIT clause is dropped.
            tableColumns = tableColumns.replaceAll("(?i)on\\s+commit\\s+preserve\\s+rows", "");
        }
        // A fresh map that covers single quotes as well keeps type names inside string literals
        // from being converted.
        quoteMap = new LinkedHashMap<String, String>(10);
        tableColumns = QueryConversionUtility.getSingleDoubleQuoteMap(tableColumns, quoteMap);
        tableColumns = doReplaceDataType(tableColumns);
        tableColumns = QueryConversionUtility.getRplFromMap(tableColumns, quoteMap, "(##QUOTE##\\d+#)");
        parserMap.put("endschema", tableColumns);

        return true;
    }

    /**
     * The primaryindexCheck method keeps the schema part and resets the
     * primary index entry of the parserMap.
     *
     * @param sqlQuery
     *            - SQL query whose analysis is to be done.
     * @param parserMap
     *            - the map containing the value for each and every part of
     *            query.
     *
     */
    public void primaryIndexCheck(String sqlQuery, Map<String, String> parserMap) {
        String tableColumns = parserMap.get("endschema");
        // endschema is written back unchanged and primaryIndex is reset to empty.
        parserMap.put("endschema", tableColumns);
        parserMap.put("primaryIndex", "");
    }

    /**
     * The schemaConditions method is used to do the schema conversion from
     * Teradata to PostgreSQL.
     *
     * @param parserMap
     *            - the map containing the value for each and every part of
     *            query.
     */
    public void schemaConditions(Map<String, String> parserMap) {
        String tableColumns = parserMap.get("endschema").trim();
        StringBuffer cmntBuf = new StringBuffer(128);
        boolean withData = false;

        if (tableColumns.matches("(?i).*(?<!\\w)with(?!\\w).*?(?<!\\w)data(?!\\w).*")) {
            // This regular expression is used to check the presence of "with
            // data" clause in input and get the appropriate groups.
            Pattern pattern = Pattern.compile("(?i)" + "((?:#S#\\d+#E#\\s*)*)(?<!\\w)with(?!\\w)\\s*((?:#S#\\d+#E#\\s*)*)((?<!\\w)no(?!\\w)"
                    + "\\s*((?:#S#\\d+#E#\\s*)*))?(?<!\\w)data(?!\\w)\\s*((?:#S#\\d+#E#\\s*)*)((?<!" + "\\w)and(?!\\w)\\s*((?:#S#\\d+#E#\\s*)*)" + "(?<!\\w)(?:stats|statistics|stat)" + "(?!\\w)\\s*((?:#S#\\d+#E#\\s*)*))?");
            // Groups: 1 holds markers before WITH and 2 those after it, 3 the optional NO with 4
            // its markers, 5 the markers after DATA, and 6 the optional AND STATS, STATISTICS or
            // STAT with 7 and 8 its markers.
            Matcher matcher = pattern.matcher(tableColumns);
            String tableName = "";
            if (matcher.find()) {
                // The #S#n#E# markers around the clause are gathered in cmntBuf so they survive
                // when the clause itself is removed below.
                cmntBuf.append(matcher.group(1)).append(matcher.group(2));

                // The returned flag is true only when NO was present, so withData here means WITH
                // NO DATA. Group 4 markers are kept only in that case, and groups 7 and 8 only
                // when AND STATS was given.
                withData = getCommentBuff(cmntBuf, withData, matcher);

                tableName = getTableName(tableColumns, matcher);

                StringBuffer replacementTable = new StringBuffer(128);

                tableColumns = getReplacementTableString(tableColumns, tableName, withData, replacementTable);

                // Every WITH [NO] DATA [AND STATS] clause is removed together with its markers,
                // which were saved in cmntBuf above.
                tableColumns = tableColumns.replaceAll("(?i)" + "((?:#S#\\d+#E#\\s*)*)(?<!\\w)with(?!\\w)" + "\\s*((?:#S#\\d+#E#\\s*)*)" + "((?<!\\w)no(?!\\w)\\s*((?:#S#\\d+#E#\\s*)*))?(?<!\\w)" + "data(?!\\w)\\s*((?:#S#\\d+#E#\\s*)*)" + "((?<!\\w)and(?!\\w)\\s*((?:#S#\\d+#E#\\s*)*)(?<!\\w)" + "(?:stats|statistics|stat)" + "(?!\\w)\\s*((?:#S#\\d+#E#\\s*)*))?", "");

                // Add the value present in the comment buffer and the
                // replacement table defined in the above.
                replacementTable.append(cmntBuf);
                // With NO DATA the source name is replaced by the LIKE clause or the empty
                // subquery; otherwise getTableCols also copies the rows.
                if (withData) {
                    tableColumns = tableColumns.replace(tableName, replacementTable.toString());
                } else {
                    tableColumns = getTableCols(parserMap, tableColumns, tableName, replacementTable);
                }
            }
        }

        parserMap.put("endschema", tableColumns);
    }

    /*
     * Puts the replacement table into the table columns and, for a plain
     * source table, appends an INSERT INTO ... select statement.
     */
    private String getTableCols(Map<String, String> parserMap, String tblCols, String tableName, StringBuffer replacementTable) {
        String tableColumns = tblCols;
        if (tableName.contains("##QUERY##")) {
            // For a query source the replacement, here only the gathered markers since NO was not
            // given, goes in front of every semicolon.
            tableColumns = tableColumns.replace(";", (replacementTable.toString() + ";"));
        } else {
            tableColumns = QueryConversionUtility.replaceAll(tableColumns, "(?<!\\w)" + Pattern.quote(tableName) + "(?!\\w)", replacementTable.toString());

            replacementTable = new StringBuffer(128);
            String tableNmeCreate = parserMap.get("tablename");
            // A plain source table is copied by appending an INSERT, and the "tablename" key must
            // be set. Example: target t2 and source t1 give "INSERT INTO t2  select * from t1;".
            replacementTable.append("INSERT INTO ").append(tableNmeCreate).append(" ").append(" select * from ").append(tableName).append(";");

            tableColumns = tableColumns + replacementTable.toString();
        }
        return tableColumns;
    }

    /*
     * Get table Name
     */
    private String getTableName(String tableColumns, Matcher matcher) {
        int startIndex;
        int endIndex;
        // The name starts after the first AS found by plain substring search in any case and runs
        // up to where the WITH clause begins. Example: "AS src WITH DATA" gives "src"; with no AS
        // the name is empty.
        startIndex = QueryConversionUtility.toUpper(tableColumns).indexOf("AS");
        endIndex = matcher.start();
        String tableName = "";
        if (startIndex != -1) {
            tableName = tableColumns.substring(startIndex + 2, endIndex).trim();
        }
        return tableName;
    }

    /*
     * Get the comment buffer for schema condition
     */
    private boolean getCommentBuff(StringBuffer cmntBuf, boolean withNoData, Matcher matcher) {
        if (matcher.group(3) != null) {
            withNoData = true;
            cmntBuf.append(matcher.group(4));
        }
        cmntBuf.append(matcher.group(5));

        if (matcher.group(6) != null) {
            cmntBuf.append(matcher.group(7)).append(matcher.group(8));
        }
        return withNoData;
    }

    /*
     * Builds the replacement table text and removes a leading AS from the
     * table columns.
     */
    private String getReplacementTableString(String tableColumnsInp, String tableName, boolean withNoData, StringBuffer replacementTable) {
        String tableColumns = tableColumnsInp;
        if (tableName.contains("##QUERY##")) {
            if (withNoData) {
                // The condition 1=2 is never true, so the subquery yields the query's columns with
                // no rows.
                replacementTable.append("(").append(" select * from ").append(tableName).append(" where ").append(1).append("=").append(2).append(")");
            }
        } else {
            // A leading AS is dropped only when it opens the text and is followed by a non-word
            // character; the whitespace after it is kept.
            if (tableColumns.matches("(?i)AS(?!\\w).*")) {
                tableColumns = tableColumns.substring(2);
            }
            // The DISTRIBUTION exclusion is added only when PRIMARY INDEX appears and UNIQUE
            // appears nowhere in the text.
            if (tableColumns.matches("(?i).*?(?<!\\w)PRIMARY(?!\\w).*?(?<!\\w)INDEX(?!\\w).*")
                    && !tableColumns.matches("(?i).*?(?<!\\w)UNIQUE(?!\\w).*"))
            {
                doGetRplmentTblValForIndex(tableName, replacementTable);
            } else {
                doGetRplmentTblVal(tableName, replacementTable);
            }
        }
        return tableColumns;
    }

	/*
     * Replacement table values for table without index
	 */
	private void doGetRplmentTblVal(String tableName, StringBuffer replacementTable) {
		// Builds, for example, (LIKE src INCLUDING ALL EXCLUDING PARTITION EXCLUDING RELOPTIONS).
		replacementTable.append("(").append("LIKE").append(" ");
		replacementTable.append(tableName).append(" ").append("INCLUDING");
		replacementTable.append(" ").append(QueryConversionUtility.toUpper("all"));
		replacementTable.append(" ").append("EXCLUDING").append(" ");
		replacementTable.append(QueryConversionUtility.toUpper("partition")).append(" ");
		replacementTable.append("EXCLUDING").append(" ").append("RELOPTIONS").append(")");
	}

	/*
     * Replacement table values for table with index
	 */
	private void doGetRplmentTblValForIndex(String tableName, StringBuffer replacementTable) {
		// This is the plain form with EXCLUDING DISTRIBUTION added before the closing parenthesis.
		replacementTable.append("(").append("LIKE");
		replacementTable.append(" ").append(tableName).append(" ").append("INCLUDING").append(" ");
		replacementTable.append(QueryConversionUtility.toUpper("all")).append(" ").append("EXCLUDING").append(" ")
				.append(QueryConversionUtility.toUpper("partition")).append(" ").append("EXCLUDING").append(" ");
		replacementTable.append("RELOPTIONS").append(" ").append("EXCLUDING").append(" ");
		replacementTable.append("DISTRIBUTION").append(")");
	}

    /**
     * This function replaces primaryindex with distribute by hash.
     *
     * @param sqlQuery
     *            - SQL query whose analysis is to be done.
     * @param parserMap
     *            - the map containing the value for each and every part of
     *            query.
     */
    public void primaryIndexReplace(String sqlQuery, Map<String, String> parserMap) throws MigrationServiceException {
        String tableColumns = parserMap.get("endschema");
        // Operator precedence makes this A || (B && C). A ##QUERY## token alone is enough, while a
        // plain select also needs the whole LIKE ... INCLUDING ALL ...; INSERT INTO ... SELECT
        // ...; shape.
        boolean isSchemaWithQuery = QueryConversionUtility.containsCheck(tableColumns, "##QUERY##")
                || QueryConversionUtility.isExactMatch(tableColumns, "select")
                && tableColumns.matches("(?i)\\(LIKE\\s+\\w+\\s+INCLUDING\\s+ALL\\s+.*?\\).*?;\\s+INSERT\\s+INTO\\s+\\w+\\s+SELECT\\s+.*?;");
        int primaryStartIndex;
        int primaryEndIndex;
        String primaryIndex = "";
        // The search is case sensitive, and only the first DISTRIBUTE BY HASH is cut out; without
        // one the map is left as it is.
        if (tableColumns.contains("DISTRIBUTE BY HASH")) {
            primaryStartIndex = tableColumns.indexOf("DISTRIBUTE BY HASH");
            // 41 is the code of ')', so the clause ends at the first closing parenthesis after
            // DISTRIBUTE BY HASH. If there is none, indexOf returns -1, the end index becomes 0
            // and DSC_ERR_003_007 is raised.
            primaryEndIndex = tableColumns.indexOf(41, primaryStartIndex) + 1;
            if (primaryEndIndex == 0) {
                throw new MigrationServiceException("[DSC_ERR_003_007] " + MessageLoader.getMessage("DSC_ERR_003_007"));
            }
            primaryIndex = tableColumns.substring(primaryStartIndex, primaryEndIndex);
            String distributeByHash = FeatureLoader.getStringProperty("distributeByHash");
            // The clause is cut down to its first key column, 44 being ',', only when the
            // distributeByHash property is "one" and there is more than one column. Example:
            // DISTRIBUTE BY HASH(a, b) becomes DISTRIBUTE BY HASH(a).
            if (primaryIndex.contains(",") && !distributeByHash.isEmpty() && distributeByHash.trim().equalsIgnoreCase("one")) {
                String primaryIndexSingleCol = primaryIndex.substring(0, primaryIndex.indexOf(44)) + ")";
                tableColumns = tableColumns.replace(primaryIndex, primaryIndexSingleCol);
                primaryIndex = primaryIndexSingleCol;
            }
            // For a schema built from a query, the clause is taken out of endschema and kept under
            // primaryIndex instead.
            if (isSchemaWithQuery) {
                tableColumns = tableColumns.replace(primaryIndex, "");
                if (primaryIndex.contains(".")) {
                    // 40 is '(' and 46 is '.', so the text between the parenthesis and the first
                    // dot is dropped. Example: DISTRIBUTE BY HASH(t.a) becomes DISTRIBUTE BY
                    // HASH(a).
                    primaryIndex = primaryIndex.substring(0, primaryIndex.indexOf(40) + 1) + primaryIndex.substring(primaryIndex.indexOf(46) + 1);

                }
                // The uppercase ON COMMIT PRESERVE ROWS is moved out of endschema and placed ahead
                // of the distribution clause in primaryIndex.
                if (tableColumns.contains("ON COMMIT PRESERVE ROWS")) {
                    tableColumns = tableColumns.replace("ON COMMIT PRESERVE ROWS", "");
                    primaryIndex = "ON COMMIT PRESERVE ROWS " + primaryIndex;
                }
                parserMap.put("primaryIndex", primaryIndex);
            }
            parserMap.put("endschema", tableColumns);
        }
    }

    /**
     * This method changes the columns whose place holder values does not match
     * with the normal values.
     *
     * @param placeHolderCommaArray
     *            - Array of place holder values of columns.
     * @param commaArray
     *            - Array of normal values of columns.
     */
    public void changePlaceholderCol(String[] placeHolderCommaArray, String[] commaArray) {
        // Both arrays are indexed together, so the placeholder array must be at least as long as
        // commaArray. Entries are changed in place.
        for (int iIndex = 0; iIndex < commaArray.length; iIndex++) {
            String normalColumn = commaArray[iIndex];
            String placeHolderColumn = null;
            if (placeHolderCommaArray[iIndex].contains("#S#")) {
                placeHolderColumn = placeHolderCommaArray[iIndex].replaceAll(
                        "(?i)#S#\\d+#E#", "");
            } else {
                placeHolderColumn = placeHolderCommaArray[iIndex];
            }

            if (!QueryConversionUtility.equalCheck(placeHolderColumn, normalColumn)) {
                // The marker-free text is looked up inside the original, so the entry changes only
                // when markers sit at its edges. Example: "#S#1#E#a" against "b" becomes
                // "#S#1#E#b"; a marker in the middle leaves the entry as it was.
                placeHolderCommaArray[iIndex] = placeHolderCommaArray[iIndex].replace(placeHolderColumn, normalColumn);
            }
        }
    }

    /**
     * This method handles the nested alias scenarios and Replace the nested if
     * the necessary conditions are satisfied.
     *
     * @param columnArrays
     *            - Array of column values with alias.
     * @param columnToChk
     *            - Particular column to check for nested alias string.
     * @param aliasNCM
     *            - Alias of the column to check for nested alias string.
     * @param aliasToChk
     *            - Alias to check for nested alias string in columnArrays.
     * @param columnACM
     *            - Column of the column to check for nested alias string.
     */
    public void dpRplNestedAliasWithColVal(String[] columnArrays, String columnToChk, String aliasNCM, String aliasToChk, String columnACM) {
        // Only the first matching element is changed. Without aliasNCM, an element equal to
        // aliasToChk is replaced by columnACM. Otherwise an element holding both columnToChk and
        // aliasNCM is padded with a space at each end before its alias is replaced.
        for (int iIndex = 0; iIndex < columnArrays.length; iIndex++) {
            String column = columnArrays[iIndex].trim();
            if (aliasNCM == null && QueryConversionUtility.equalCheck(column, aliasToChk)) {
                columnArrays[iIndex] = columnACM;
                break;
            } else if (aliasNCM != null && QueryConversionUtility.containsCheck(column, columnToChk)
                    && QueryConversionUtility.containsCheck(column, aliasNCM)) {
                String patternString = QueryConversionUtility.doGetAliasPattern(aliasToChk);
                column = QueryConversionUtility.doReplaceSpecificGrp(" " + column + " ", patternString, "", columnACM, 1, false);
                columnArrays[iIndex] = column;
                break;
            }
        }
    }

    /**
     * This method gets the columns having aliases in it and stores the values
     * in a map.
     *
     * @param commaArray
     *            - Columns in an array format.
     *
     * @return Map - Columns and alias of columns.
     */
    public Map<String, String> doGetColWithAlias(String[] commaArray) {
        Map<String, String> normalColumnsMap = new LinkedHashMap<String, String>(10);
        String column = null;
        for (int iIndex = 0; iIndex < commaArray.length; iIndex++) {
            column = commaArray[iIndex].trim();
            // Entries starting with _COLUMN__ are skipped. A repeated column keeps its first
            // position in the map but takes the later alias.
            if (!column.startsWith("_COLUMN__")) {
                normalColumnsMap = putColAndAliasInMap(normalColumnsMap, column);
            }
        }
        return normalColumnsMap;
    }

    /*
     * putColAndAliasInMap method contains logic to get the column part and
     * puts in map.
     */
    private Map<String, String> putColAndAliasInMap(Map<String, String> normalColumnsMap, String column) {
        Map<String, String> columnsMap = normalColumnsMap;
        if (column.contains(" ")) {
            // The text is split on single spaces, so "a b" and "a AS b" both map a to b. Any other
            // token count, such as four words, puts a null key with a null alias.
            String[] colArr = column.split(" ");
            String colName = null;
            String alias = null;
            if (colArr.length == 2) {
                colName = colArr[0];
                alias = colArr[1];
            } else if (colArr.length == 3) {
                colName = colArr[0];
                alias = colArr[2];
            }
            columnsMap.put(colName, alias);
        } else {
            columnsMap.put(column, null);
        }
        return columnsMap;
    }

    /**
     * The changeColumns method is used to change any single or double quoted
     * string into a placeHolder value by putting into a replaceValMap. Along
     * with this single quoted string within double quoted string is handled
     * properly.
     *
     * @param replaceValMap
     *            - Map<String,String> to get the values of columns stored in
     *            place holder values.
     * @param columnNamesInp
     *            - String containing the query.
     *
     * @return String - Columns with their values replaced by place holders.
     */
    public String changeColumns(Map<String, String> replaceValMap, String columnNamesInp) {
        Map<String, String> quoteMap;
        if (replaceValMap != null) {
            // The caller's map is emptied first so entries from an earlier call do not remain.
            replaceValMap.clear();
        }
        List<String> columnArrays = null;
        quoteMap = new LinkedHashMap<String, String>(10);
        String columnNames = columnNamesInp;

        String modifiedPlaceholderColumns = columnNames;
        // null, "*" and anything ending in ".*" once spaces are removed, such as "t . *", are
        // returned unchanged.
        if (columnNames != null && !columnNames.trim().equals("*") && !columnNames.trim().replace(" ", "").endsWith(".*")) {
            // Quoted strings are hidden before splitting so commas inside literals do not split
            // columns; each column gets its quotes back before placeholders are built.
            columnNames = QueryConversionUtility.getSingleDoubleQuoteMap(columnNames, quoteMap);
            ColumnSplitter splitter = new ColumnSplitter();
            columnArrays = splitter.doGetAllColumns(columnNames);
            columnArrays = CommentsHandler.replacementForQuote(columnArrays, quoteMap, "(##QUOTE##\\d+#)");
            // With no columns, the original input is returned.
            if (!columnArrays.isEmpty()) {
                PlaceHolderUtility placeHolder = new PlaceHolderUtility();
                modifiedPlaceholderColumns = placeHolder.doGetPlaceholderColumns(columnArrays, replaceValMap, true, true);
            }
        }
        return modifiedPlaceholderColumns;
    }
}
