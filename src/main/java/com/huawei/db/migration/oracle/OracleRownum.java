/*
 * Rewrites an empty ROW_NUMBER() OVER () so that it is ordered by the ORDER BY clause of either
 * the referenced subquery or the query itself. doProcessRowNumber picks the path. When the query
 * holds the ##SUBQUERY## placeholder, the subquery text is looked up in the caller's map, and its
 * ORDER BY columns are mapped to select-list aliases, adding MIG_ROW_ALIASn columns for any that
 * are not selected. The rewritten subquery is then written back into that same map. Otherwise the
 * query's own ORDER BY is normalised and copied into the window. Per-column scratch values live in
 * instance fields that the helpers read and overwrite in turn, so calls on one instance must not
 * overlap.
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleRownum {
	  /**
	   * Group 1 is the select list up to the first FROM, and group 2 is the ORDER BY text up to
	   * the next WHERE, HAVING, GROUP BY or the end of input; for "SELECT a, b FROM t ORDER BY c
	   * DESC", group 2 is " c DESC".
	   */
	  private Pattern rownumPat =
		      Pattern.compile("(?i)(?<!\\w)SELECT(?!\\w)(.*?)FROM\\s+.*?(?<!\\w)order\\s+by(?!\\w)(.*?)(?:(?<!\\w)where(?!\\w)|(?<!\\w)having(?!\\w)|(?<!\\w)group\\s+by(?!\\w)|$)");

	  private static final Pattern ORDER_BY_DESC_ASC =
	      Pattern.compile("(?i)(?<!\\w)(?:desc|asc)(?!\\w)");

	  /**
	   * Group 1 is the leading column reference and group 2 is its first word plus an optional
	   * dot, so "t.c DESC" gives "t.c" and "t.", while "c DESC" gives "c" for both; a group 2 that
	   * ends in a dot is how a qualified column is recognised.
	   */
	  private static final Pattern ORDER_BY_PATTERN =
	      Pattern.compile("((\\w+\\.?)\\w*)\\s*\\w*");

	  /**
	   * Extra ", expr AS MIG_ROW_ALIASn" text to be appended to the subquery select list for the
	   * current ORDER BY column.
	   */
	  private String selectColumnBuf;

	  /**
	   * Qualifier captured by ORDER_BY_PATTERN, such as "t."; it stays empty for function
	   * expressions.
	   */
	  private String orderByColumn;

	  /**
	   * The current ORDER BY expression without its direction, as written in the ORDER BY text.
	   */
	  private String selectColumn;

	  /**
	   * Qualifier plus "*", so that a select item such as "t.*" counts as covering the column.
	   */
	  private String orderByStarCol;

	  private ColumnSplitter splitter = new ColumnSplitter();

	/**
	 * Name the current column takes in the rebuilt window ORDER BY.
	 */
	private String orderByCol;

	/**
	 * Caller's subquery map; the rewritten subquery is stored back into it.
	 */
	private Map<String, String> subQueryTrackMap;

	/**
	 * Outer alias of the subquery; when set, ORDER BY columns are requalified with it, otherwise
	 * their qualifier is dropped.
	 */
	private String alias;

	  /**
	   * Process Row Number.
	   */
	  public String doProcessRowNumber(String qry, String subQry,
	      Map<String, String> subQueryMap, String aliasName) {
		subQueryTrackMap = subQueryMap;
		alias = aliasName;
	    String outputSql = qry;
	    String subQueryVal = "";
	    boolean containsSubQry = true;
	    if (outputSql.contains("##SUBQUERY##") && subQry != null) {
        // An empty alias, or one that is really a following keyword (LIMIT, WHERE, HAVING, GROUP,
        // ORDER), is treated as no alias, so references such as "WHERE.col" are never built.
        if (alias != null && (QueryConversionUtility.equalCheck(alias, "")
            || alias.matches("(?i)(?<!\\w)(LIMIT|WHERE|having|group|order)"
            + "(?!\\w)"))) {
          alias = null;
        }
        subQueryVal = subQueryTrackMap.get(subQry);
        Matcher subQryMatcher = rownumPat.matcher(subQueryVal);
	      // No match means the subquery has no ORDER BY, so the outer query's own ORDER BY is used
	      // instead.
	      if (subQryMatcher.find()) {
	        outputSql = doWithSubQryOrderBy(subQryMatcher,
	            outputSql, subQueryVal, subQry);
        } else {
              outputSql = doWithoutSubQryOrderBy(outputSql, containsSubQry);
        }
      } else {
            containsSubQry = false;
            outputSql = doWithoutSubQryOrderBy(outputSql, containsSubQry);
	    }


	    return outputSql;
	  }

	  private String doWithSubQryOrderBy(Matcher subQryMatcher,
	      String output, String subQueryVal, String subQry) {
	    String outputSql = output;
	    String subQrySelCoumnls = subQryMatcher.group(1);
	    String subQryOrderByCols = subQryMatcher.group(2);
	    if (subQryOrderByCols != null) {
		  // A ")" at the end of the captured text with no "(" in it belongs to the enclosing
		  // subquery parenthesis, not to the column list, so it is removed.
		  if (!subQryOrderByCols.contains("(")) {
			if (subQryOrderByCols.trim().endsWith(")")) {
              subQryOrderByCols = subQryOrderByCols.replace(")", "");
		    }
		  }
          outputSql =
	          doSelAndOrderByCols(subQryOrderByCols, subQrySelCoumnls,
	              outputSql, subQueryVal, subQry);
        }
	    return outputSql;
	  }


	  private String doWithoutSubQryOrderBy(String output,
		      boolean containsSubQry) {
	    String outputSql = output;
	    Matcher qryMatcher = rownumPat.matcher(outputSql);

	    // If the query has no ORDER BY, the window is left as it was.
	    if (qryMatcher.find()) {
	        String subQryOrderByCols = qryMatcher.group(2);
	        String subQryOrderBy = "ORDER BY ";
	        if (subQryOrderByCols != null) {
	          // Besides the stray closing parenthesis, a trailing statement semicolon is cut off
	          // so that it does not end up inside OVER (...).
	          if (!subQryOrderByCols.contains("(")
	              && subQryOrderByCols.trim().endsWith(")")) {
	            subQryOrderByCols = subQryOrderByCols.replace(")", "");
	          } else if (subQryOrderByCols.trim().endsWith(";")) {
	            subQryOrderByCols = subQryOrderByCols.substring(0,
	            		subQryOrderByCols.lastIndexOf(";"));
	          }
	          List<String> orderByColNames =
	              splitter.doGetAllColumns(subQryOrderByCols.trim());
	          String updtedSubQryOrderByCols =
	              doGetOrderByCols(orderByColNames);
	          subQryOrderBy = subQryOrderBy + updtedSubQryOrderByCols;
	          // Only the empty-parentheses form is rewritten; a window that already has contents
	          // is left alone.
	          outputSql =
	              QueryConversionUtility.replace(outputSql,
	        		  "(?i)row_number\\s*\\(\\s*\\)\\s+over\\s*"
	        		  + "\\(\\s*\\)", "ROW_NUMBER() OVER ("
		                      + subQryOrderBy + ")", true);
	        }

	    }
	    return outputSql;
	  }

	  /**
	   * Joins the split ORDER BY columns with commas and no spaces, adding a comma only once the
	   * buffer is non-empty, so an empty list gives "". Plain columns lose a stray ")" or "),"
	   * left by the split. Function columns pass through doGetReplaceString, with their ASC/DESC
	   * word appended directly after.
	   */
	  private String doGetOrderByCols(List<String> orderByColNames) {
	    StringBuffer updtedSubQryOrderByCols = new StringBuffer();
	    String commaOrEmpty = "";
	    String columOrder = "";
	    for (String orderByCln : orderByColNames) {
	      columOrder = "";
	      if (QueryConversionUtility.equalCheck(updtedSubQryOrderByCols.toString(),
	          "")) {
	        commaOrEmpty = "";
          } else {
          commaOrEmpty = ",";
	        }
	      if (!orderByCln.contains("(")) {
	        if (orderByCln.trim().endsWith(")")
	            || orderByCln.trim().endsWith("),")) {
	          orderByCln = orderByCln.replace("),", "").replace(")", "");
          }
	        updtedSubQryOrderByCols = updtedSubQryOrderByCols
	            .append(commaOrEmpty).append(orderByCln);
        } else {
	        Matcher orderByMatcher = ORDER_BY_DESC_ASC.matcher(orderByCln);
	        if (orderByMatcher.find()) {
	          columOrder = orderByMatcher.group();
	        }
	        updtedSubQryOrderByCols = updtedSubQryOrderByCols
	            .append(commaOrEmpty)
	            .append(QueryConversionUtility.doGetReplaceString(orderByCln))
	            .append(columOrder);
	      }
	    }
	    return updtedSubQryOrderByCols.toString();
	  }

	  private String doSelAndOrderByCols(String subQryOrderByCols,
	      String subQrySelCoumnls, String rownumQry,
	      String subQueryVal, String subQry) {
	    int count = 1;
	    // Searching starts after the 9-character "ORDER BY " prefix, so the keyword itself is
	    // never matched as a column.
	    int searchFrom = "ORDER BY ".length();
	    String subQrySelCols = subQrySelCoumnls;
	    List<String> orderByColNames =
	        splitter.doGetAllColumns(subQryOrderByCols.trim());
	    String updtedSubQryOrderByCols =
	        doGetOrderByCols(orderByColNames);
	    String subQryOrderBy = "ORDER BY " + updtedSubQryOrderByCols;
	    List<String> updOrderByColNames =
	        splitter.doGetAllColumns(updtedSubQryOrderByCols);
	    List<String> selectColNames =
	        splitter.doGetAllColumns(subQrySelCols);
	    List<String> aliasColumns =
	        QueryConversionUtility.doGetAliasList(selectColNames);
	    String rownumQryRpl = rownumQry;
	    // Each iteration resets the scratch fields, classifies the column, decides which name it
	    // carries in the window, and substitutes that name into subQryOrderBy.
	    for (String orderByColumns : updOrderByColNames) {
	      selectColumnBuf = "";
	      orderByColumn = "";
	      selectColumn = "";
	      orderByStarCol = "";
	      orderByCol = "";
	      doGetNonFuncColsOfOrderBy(orderByColumns);
	      boolean orderByColWithDot = orderByColumn.endsWith(".");
	      orderByCol = selectColumn;
	      // For a qualified column "t.c", the select items "t.*", "t.c", "*" or a bare "c" also
	      // count as selecting it.
	      if (orderByColWithDot) {
	        orderByStarCol = orderByColumn + "*";
	        String columnWithoutAlias = selectColumn
	            .replace(orderByColumn, "");
	        count = checkOrderByColInSelCols(selectColNames,
	            aliasColumns, count, columnWithoutAlias);
          } else {
	        // An unqualified column counts as present if it appears as a literal select item, if
	        // the select list holds "*", or if it matches an alias.
	        if (!(selectColNames.contains(selectColumn)
	            || selectColNames.contains("*")
	            || aliasColumns.contains(selectColumn))) {
	          String aliasOrSelCol =
	              doCheckOrderByColsInSelectCols(selectColNames);
	          // doCheckOrderByColsInSelectCols returns selectColumn unchanged when no select item
	          // begins with it, so equality means the column must be added. For example, ORDER BY
	          // c appends ", c AS MIG_ROW_ALIAS1" and the window orders by MIG_ROW_ALIAS1; the
	          // next missing column gets MIG_ROW_ALIAS2 because count carries across iterations.
	          if (QueryConversionUtility.equalCheck(selectColumn, aliasOrSelCol)) {
	            selectColumnBuf = new StringBuilder().append(selectColumnBuf)
	                       .append(",").append(selectColumn).append(" ")
	                       .append("AS").append(" ").append("MIG_ROW_ALIAS")
	                       .append(count).toString();
	            orderByCol =  "MIG_ROW_ALIAS" + count;
	            ++count;
              } else {
	            // Otherwise the window uses the alias found at the matching select-list position.
	            orderByCol = aliasOrSelCol;
	          }
	        }
	      }
	     // selectColumnBuf is reset for every column, so only this column's addition is appended
	     // here.
	     if (!QueryConversionUtility.equalCheck(selectColumnBuf, ",")) {
	      subQrySelCols = subQrySelCols
	        + selectColumnBuf;
	    }
	     orderByCol = doPlaceAliasInOrderByCols();
	      // The whole-token match keeps "c" from matching inside "t.c" or "cc".
	      Matcher colMatcher = Pattern.compile("(?<![\\w.])"
	          + Pattern.quote(selectColumn.trim()) + "(?![\\w.])").matcher(subQryOrderBy);
	      if (colMatcher.find(searchFrom)) {
	        subQryOrderBy = subQryOrderBy.substring(0, colMatcher.start())
	            + orderByCol + " " + subQryOrderBy.substring(colMatcher.end());
	        // Moving the start past the inserted name and its trailing space stops a later column
	        // from matching text that was already substituted.
	        searchFrom = colMatcher.start() + orderByCol.length() + 1;
	      }
	    }
	    rownumQryRpl = doPutOrderByAndSelectColsInQry(rownumQryRpl,
	        subQueryVal, subQryOrderBy, subQrySelCols, subQry);
	    return rownumQryRpl;
	  }

	  /**
	   * Qualified-column check using the candidate forms "t.*", "t.c", "*" and "c" for "t.c";
	   * returns count, raised by one when a MIG_ROW_ALIAS column was added.
	   */
	  private int checkOrderByColInSelCols(List<String> selectColNames,
	      List<String> aliasColumns, int countVal, String columnWithoutAlias) {
	    int count = countVal;
	    List<String> orderBycols = new ArrayList<String>(10);
	    orderBycols.add(orderByStarCol);
	    orderBycols.add(selectColumn);
	    orderBycols.add("*");
	    orderBycols.add(columnWithoutAlias);
	    Collection<String> commonOrderBySelCols =
	        new HashSet<String>(selectColNames);
	    // retainAll keeps only the candidate forms that appear verbatim in the select list, so an
	    // empty set means none of them is selected.
	    commonOrderBySelCols.retainAll(orderBycols);
	    if (commonOrderBySelCols.size() == 0
	        && !(aliasColumns.contains(selectColumn)
	            || aliasColumns.contains(columnWithoutAlias))) {
	      String aliasOrSelCol = doCheckOrderByColsInSelectCols(selectColNames);
	      if (QueryConversionUtility.equalCheck(selectColumn, aliasOrSelCol)) {
	        selectColumnBuf = new StringBuilder().append(selectColumnBuf)
	                   .append(",").append(selectColumn).append(" ")
	                   .append("AS").append(" ").append("MIG_ROW_ALIAS")
	                   .append(count).toString();
	        orderByCol =  "MIG_ROW_ALIAS" + count;
	        ++count;
        } else {
	        orderByCol = aliasOrSelCol;
	      }
	    }
	    return count;
	  }

	  private void doGetNonFuncColsOfOrderBy(String orderByColumns) {

	    if (!QueryConversionUtility.containsCheck(orderByColumns, "(")) {
	        Matcher orderByMatcher = ORDER_BY_PATTERN.matcher(orderByColumns);
	        // column - alias
	        if (orderByMatcher.find()) {
	          selectColumn = orderByMatcher.group(1).trim();
	          orderByColumn = orderByMatcher.group(2).trim();
	        }

        } else {
	        // Function expressions leave orderByColumn empty, so they never take the qualified
	        // path.
	        selectColumn = doGetOnlyFuncColsOfOrderByCols(orderByColumns);
	      }

	  }


	  /**
	   * Returns the text before the first ASC/DESC word; "NVL(a,0) DESC" gives "NVL(a,0) ", and
	   * the trailing space is trimmed later when matching.
	   */
	  private String doGetOnlyFuncColsOfOrderByCols(String orderByColumns) {

	    Matcher orderByMatcher = ORDER_BY_DESC_ASC.matcher(orderByColumns);
	    if (orderByMatcher.find()) {
	      selectColumn = orderByColumns.substring(0, orderByMatcher.start());
	    } else {
	      selectColumn = orderByColumns;
	    }
	    return selectColumn;
	  }

	  private String doPutOrderByAndSelectColsInQry(String rownumQryReplace,
	      String subQryValue, String orderBy, String selColsClause,
	      String subQry) {
	    String subQueryVal = subQryValue;
	    String rownumQryRpl = rownumQryReplace;
	    rownumQryRpl =
	            QueryConversionUtility.replace(rownumQryRpl, "(?i)row_number"
	            + "\\s*\\(\\s*\\)\\s+over\\s*\\(\\s*\\)",
	                    "ROW_NUMBER() OVER (" + orderBy + ")", true);
	    // The lowercase search plus 6 points just past the first "select", so the replacement
	    // keeps everything up to and including SELECT and swaps only the column list before FROM.
	    int index = QueryConversionUtility.toLower(subQueryVal)
	            .indexOf("select");
	    index = index + 6;
	    if (index <= subQueryVal.length()) {
	        subQueryVal = QueryConversionUtility.replace(subQueryVal,
	                "(?i)\\(\\s*(#S#\\d+#E#)?\\s*"
	                + "SELECT(.*?)FROM", subQueryVal.substring(0, index)
	                        + selColsClause + " FROM ", true);
	    }
	    // Writing back into the caller's map is how the widened select list reaches the caller.
	    subQueryTrackMap.put(subQry, subQueryVal);
	    return rownumQryRpl;
	  }

	  /**
	   * With alias "x", "t.c" becomes "x.c" and "c" becomes "x.c". Without an alias, the qualifier
	   * is replaced by a space, so "t.c" becomes " c".
	   */
	  private String doPlaceAliasInOrderByCols() {

	    if (alias != null) {
        if (orderByCol.indexOf(".") != -1) {
	        orderByCol = orderByCol.replace(
	            orderByCol.substring(0, orderByCol.indexOf(".") + 1),
	            alias + ".");
        } else {
	        orderByCol = alias + "." + orderByCol;
	      }
      } else {
	      if (orderByCol.contains(".")) {
	        orderByCol = QueryConversionUtility.replace(orderByCol, "(?i)"
	            + Pattern.quote(orderByCol.substring(0, orderByCol.indexOf(".") + 1)), " ",
	            true);
	      }
	    }
	    return orderByCol;
	  }

	  /**
	   * Finds the select item whose first space-separated word equals the column, or its bare name
	   * when qualified, and returns the alias at that index. If nothing matches it returns
	   * selectColumn itself, which callers read as "not selected".
	   */
	  private String doCheckOrderByColsInSelectCols(List<String> selectColumns) {
	    String selColm = "";
	    List<String> aliasColumns =
	        QueryConversionUtility.doGetAliasList(selectColumns);
	    String aliasOrSelCol = selectColumn;
	    String colWithoutAlias = "";
	    if (selectColumn.indexOf(".") != -1) {
	      colWithoutAlias = selectColumn
	              .substring(selectColumn.indexOf(".") + 1);
	    }
	    for (int index = 0; index < selectColumns.size(); index++) {
	        selColm = selectColumns.get(index);
	        String[] selClmnSplit = selColm.split(" ");
	        if (selectColumn.contains(".")) {
	          if ((selClmnSplit.length > 0 && QueryConversionUtility.equalCheck(
	              selClmnSplit[0], selectColumn))
	              || QueryConversionUtility.equalCheck(
	                  selClmnSplit[0], colWithoutAlias)) {
	            aliasOrSelCol = getElementFromList(aliasColumns, index);
	            return aliasOrSelCol;
	          }
	        } else if (selClmnSplit.length > 0
	            && QueryConversionUtility.equalCheck(selClmnSplit[0],
	            selectColumn)) {
	          aliasOrSelCol = getElementFromList(aliasColumns, index);
	          return aliasOrSelCol;
	        }
	      }
	    return aliasOrSelCol;
	  }

	  /**
	   * The alias list is expected to run parallel to the select list; if it is shorter, a
	   * MigrationServiceException is thrown.
	   */
	  private String getElementFromList(List<String> aliasColumns, int index) {
	    if (index < aliasColumns.size()) {
	      return aliasColumns.get(index);
	    }
	    throw new MigrationServiceException("Incorrect List size");

	  }
}
