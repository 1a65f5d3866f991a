package com.huawei.db.migration.teradata;

import com.huawei.db.migration.common.features.MergeFeature;
import com.huawei.db.migration.database.bo.IIndexConstraintsBO;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.util.ColumnSplitter;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * This class is a helper class for index related mappings.
 * 
 */
public class TeradataMapHelperIndex {
  
  /**
   * Case-insensitive, and AND or OR must stand as whole words, so "BRAND" or "ORDER" is not split.
   */
  private static final Pattern RANK_SPLIT_PAT = Pattern.compile("(?i)(?<!\\w)(AND|OR)(?!\\w)");
  private static final Pattern ANALYTIC_PATTERN = Pattern.compile("(?i)\\s*(?<!\\w)(RANK|ROW_NUMBER)(?!\\w).*");

  /**
   * 
   * Utility checks for unique constraint
   * 
   * @param uniqueCol unique columns
   * @param primaryKeyColumn primary column key
   * @return for super set
   * 
   */
  public boolean doChkForSuperSet(String uniqueCol, String primaryKeyColumn) {
    // True when every column of primaryKeyColumn also appears in uniqueCol, in any order: "a,b,c"
    // against "b,a" gives true, and "a" against "a,b" gives false.
    boolean isSuperSet = false;
    List<String> uniqueColsLst = QueryConversionUtility.getLstFrmStringWithComma(uniqueCol, true);
    List<String> primaryKeyColsLst = QueryConversionUtility.getLstFrmStringWithComma(primaryKeyColumn, true);

    if (uniqueColsLst.containsAll(primaryKeyColsLst)) {
      isSuperSet = true;
    }
    return isSuperSet;
  }

  /**
   * 
   * Utility for keep unique constraint.
   * 
   * @param objIndexConstraintsBO index constraints business object
   * @param indexCol index column
   * 
   */
  public void doKeepUniqueConstraint(IIndexConstraintsBO objIndexConstraintsBO, String indexCol) {
    Map<String, String> colIndexMap = objIndexConstraintsBO.getColIndexMap();
    Map<String, String> indexMap = objIndexConstraintsBO.getIndexMap();
    String uniqueVal = null;

    for (Entry<String, String> uniqueCol : colIndexMap.entrySet()) {
      // indexCol must stand in the key as a whole word, so "id" does not match "order_id".
      if (QueryConversionUtility.isContainsExactMatch(uniqueCol.getKey(), indexCol)) {

        uniqueVal = indexMap.get(uniqueCol.getValue());
        uniqueVal = uniqueVal.substring(2, uniqueVal.length() - 2);

        String lwrVal = QueryConversionUtility.toLower(uniqueVal);

        // A bare "unique" is kept as it is. Any other value starting with constraint or unique
        // gets a leading comma, so "UNIQUE (a)" becomes ",UNIQUE (a)".
        if (!uniqueVal.equalsIgnoreCase("unique") && (lwrVal.startsWith("constraint") || lwrVal.startsWith("unique"))) {
          uniqueVal = "," + uniqueVal;
        }

        indexMap.put(uniqueCol.getValue(), uniqueVal);
      }
    }
  }

  /**
   * 
   * Utility to replace values to comment.
   * 
   * @param indexMap index map
   * 
   */

  public void doReplaceMapValuesToComment(Map<String, String> indexMap) {

    if (!indexMap.isEmpty()) {

      for (Entry<String, String> indexMapEntry : indexMap.entrySet()) {
        indexMap.put(indexMapEntry.getKey(), "/*" + indexMapEntry.getValue() + "*/");
      }
    }
  }

  /**
   * 
   * Utility function for getting column script for DDL.
   * 
   * @param objIndexConstraintsBO index constraints business object
   * 
   */
  public String doGetDDLColumnScript(IIndexConstraintsBO objIndexConstraintsBO) {
    String finalScript = "";

    StringBuffer sb = new StringBuffer(128);
    List<String> columnArrays = objIndexConstraintsBO.getColumnArrays();
    int columnArraySize = columnArrays.size();
    String column = null;
    String nextCol = null;
    for (int iIndex = 0; iIndex < columnArraySize; iIndex++) {
      column = columnArrays.get(iIndex);
      if (iIndex != columnArraySize - 1) {
        nextCol = columnArrays.get(iIndex + 1);
      }

      if (nextCol == null
          || (nextCol.startsWith("#" + QueryConversionUtility.toUpper("unique") + "#")
              || nextCol.startsWith("/*"))) {
        sb.append(column);
      } else {
        sb.append(column).append(",");
      }
      // Reset so that the last entry, which never sets nextCol, sees null and gets no comma.
      nextCol = null;
    }

    finalScript = sb.toString().trim();

    if (!finalScript.isEmpty()) {
      // Index-map values are substituted at the unique tags, and any trailing comma left
      // afterwards is removed.
      finalScript = QueryConversionUtility.doReplaceFunctionVariables(finalScript, objIndexConstraintsBO.getIndexMap(),
          "#" + QueryConversionUtility.toUpper("unique") + "#");

      if (finalScript.endsWith(",")) {
        finalScript = finalScript.substring(0, finalScript.length() - 1);
      }
    }
    return finalScript;
  }

  /**
   * 
   * Helper function for Index mapping.
   * 
   * @param finalScriptInp input final script
   * @param primaryICreation primary index creation
   */
  public String updateScriptWithPrimIdx(String finalScriptInp, String primaryICreation) {
    String finalScript = finalScriptInp;
    String finalScriptUpper = QueryConversionUtility.toUpper(finalScript.trim());

    // A script starting with AS followed by a space or "(" is never wrapped; any other script is
    // put in parentheses. Non-empty primary-index text goes last, so "a INT" with " PRIMARY INDEX
    // (a)" gives "(a INT) PRIMARY INDEX (a)".
    if (primaryICreation != null && !primaryICreation.isEmpty()) {

      if (finalScriptUpper.startsWith("AS" + " ") || finalScriptUpper.startsWith("AS(")) {
        finalScript = finalScript + primaryICreation;
      } else {
        finalScript = "(" + finalScript + ")" + primaryICreation;
      }
    } else if (!finalScriptUpper.startsWith("AS" + " ") && !finalScriptUpper.startsWith("AS(")) {
      finalScript = "(" + finalScript + ")";
    }

    return finalScript;
  }

  /**
   * 
   * Getter function for get constraint index column list.
   * 
   * @param objIndexConstraintsBO index constraint business object
   * @return columns list
   * 
   */
  public ArrayList<String> getConstraintIdxColsList(IIndexConstraintsBO objIndexConstraintsBO) {
    // Builds one "name#~#value" entry per column definition, where the name is the text before the
    // first space.
    ArrayList<String> columns = new ArrayList<>(objIndexConstraintsBO.getColumnArrays().size());

    String columnName = null;
    String defaultStr = null;

    for (String column : objIndexConstraintsBO.getColumnArrays()) {
      column = column.replaceAll("\\/\\*.*?\\*\\/", "").trim();
      String columnUpper = QueryConversionUtility.toUpper(column);

      // Entries starting with '#', entries starting with the word LIKE or AS, and entries left
      // empty after comments are removed are skipped.
      if (column.startsWith("#") || columnUpper.matches("(?s)(?:LIKE|AS)(?!\\w).*") || columnUpper.isEmpty()) {
        continue;
      }

      if (QueryConversionUtility.containsCheck(column, "default")) {
        // For example, "c1 INT DEFAULT 5" gives index 7 and defaultStr "DEFAULT 5 "; dropping the
        // first word leaves "5", so "c1#~#5" is added.
        columnName = column.substring(0, column.indexOf(' '));

        int index = QueryConversionUtility.toLower(column).indexOf("default");
        defaultStr = column.substring(index).trim() + " ";

        int defSpace = defaultStr.indexOf(' ');

        defaultStr = defaultStr.substring(defSpace).trim();
        columns.add(columnName + "#~#" + defaultStr);

      } else {
        // The first NOT NULL and every "default" are removed, and the rest becomes the value
        // behind the upper-cased null and "::". For example, "c2 VARCHAR(10) NOT NULL" gives
        // "c2#~#NULL::VARCHAR(10) ", trailing space included. A definition with no space is
        // dropped.
        column = column.replaceFirst("(?i)not\\s+null", "")
            .replaceAll("(?i)default", "");

        int index = column.indexOf(' ');

        if (index != -1) {
          columnName = column.substring(0, index);
          defaultStr = QueryConversionUtility.toUpper("null") + "::" + column.substring(index + 1);
          columns.add("" + columnName + "#~#" + defaultStr);
        }
      }
    }
    return columns;
  }

  /**
   * 
   * Merge Function.
   * 
   * @param parserMap parser Map
   * @return status
   * 
   */
  public boolean mergeFn(Map<String, String> parserMap) {
    boolean isValid = false;
    MergeFeature commonFeature = new MergeFeature();
    isValid = commonFeature.mergeFn(parserMap);
    return isValid;
  }
  
  /**
   * This method gives list of string which has column name in qualify
   * 
   * @param qualifyClause
   * @return List<String> list of columns
   */
  public List<String> getQualifyColsInLst(String qualifyClause){
   
    // Pieces stay untrimmed and each connector is its own element: "a=1 AND b=2" gives ["a=1 ",
    // "AND", " b=2"]. With no connector, the whole clause is the single element.
    List<String> colsLst = new ArrayList<>(10);
    Matcher matchSplit = RANK_SPLIT_PAT.matcher(qualifyClause);
    int tempIdx = 0;
    int startIdx = 0;
    String andOr = null;
    while (matchSplit.find()) {
      startIdx = matchSplit.start(1);
      andOr = matchSplit.group(1);
      colsLst.add(qualifyClause.substring(tempIdx, startIdx));
      colsLst.add(andOr);
      
      tempIdx = startIdx + andOr.length();
    }

    colsLst.add(qualifyClause.substring(tempIdx));
    return colsLst;
  }
  
  /**
   * This method adds new column in select for those columns which are present in order by clause so that column No can be used in order
   * by and order by is retained
   * 
   * @param parserMap
   *          The parser map.
   * @param colCntInp
   *          colcnt
   */
  public String addOrderByColumn(IReplacerMap parserMap, int colCntInp) {
    // Returns extra select-list text, each item led by a comma, for order-by items not already
    // selected. With no ORDER BY it returns "" and leaves parserMap untouched.
    String orderBy = parserMap.get("orderBy");
    StringBuffer buffer = new StringBuffer(128);
    int colCnt = colCntInp;
    if (null != orderBy && !orderBy.isEmpty()) {
      
      String orderByStrRmvd = orderBy.replaceFirst("(?i)(?<!\\w)order\\s+by(?!\\w)", "");
      ColumnSplitter splitter = new ColumnSplitter();
      List<String> orderbyColsList = splitter.doGetAllColumns(orderByStrRmvd);
      List<String> selectColsList = splitter.doGetAllColumns(parserMap.get("aliascolumnname"));

      List<String> modifiedColsList = new ArrayList<>(10);

      // Holds each select expression and, when it differs, its alias, so an order-by item can
      // match either one.
      getModifiedColsList(selectColsList, modifiedColsList);
      Pattern ascDescPat = Pattern.compile("(?i)(.*)(?<!\\w)(?:ASC|DESC)(?!\\w)");
      Pattern arithmeticPattern = Pattern.compile("\\+|\\-|\\*|\\/|\\%|\\^|\\||\\&");
      for (String column : orderbyColsList) {
        // Tokens of the form #S#<digits>#E# and spaces around inner commas are removed before
        // comparing.
        column = column.replaceAll("(?i)#S#\\d+#E#", "");
        column = column.replaceAll("\\s*,\\s*", ",");
        Matcher ascDescMat = ascDescPat.matcher(column);
        String columnToCheck = column;

        // The greedy group keeps everything before the last ASC or DESC word, so "a+b DESC" gives
        // "a+b ".
        if (ascDescMat.find()) {
          columnToCheck = ascDescMat.group(1);
        }

        boolean hasColumn = modifiedColsList.contains(columnToCheck.trim());

        if (!hasColumn && !columnToCheck.trim().matches("\\d+")) {
          Matcher arthimeticMatcher = arithmeticPattern.matcher(column.trim());
          Matcher analyticMatcher = ANALYTIC_PATTERN.matcher(column.trim());
          // An expression with an arithmetic operator or RANK/ROW_NUMBER is selected under the
          // alias ROW_NUM<colCnt>, and every occurrence of it in orderBy is replaced by that
          // alias. With colCnt 1, "order by a+b DESC" adds ",a+b as ROW_NUM1" and becomes "order
          // by ROW_NUM1 DESC".
          if (arthimeticMatcher.find() || analyticMatcher.find()) {
            String rownumCnt = "ROW_NUM" + colCnt;
            buffer.append(",").append(columnToCheck.trim()).append(" as ").append(rownumCnt);
            orderBy = orderBy.replace(columnToCheck.trim(), rownumCnt);
            colCnt++;
          } else {

            buffer.append(",");
            buffer.append(columnToCheck.trim());
            orderBy = orderBy.replace(column, column);
          }
        }
      }
      parserMap.put("orderBy", orderBy);
    }

    return buffer.toString();
  }

  private void getModifiedColsList(List<String> selectColsList, List<String> modifiedColsList) {
    Matcher aliasMatcher;
    String columnName;
    String aliasName;
    // Group 2 captures the expression and group 10 the alias, written either with AS or with a
    // single space. Because find() is used, a match anywhere in the item counts.
    Pattern aliasPattern = Pattern
        .compile("(?i)((([\\s]*\\$?\\'?[\\s]*\\w*[\\.]?(?:\\w+|##subQuery##\\d+__)[\\s]*?\\'?|\\'.*?\\'|\\\".*?\\\")|(\\w+[\\s]*?\\w*[\\s]*?)|(\\'[\\s]*\\')|(\\w+?\\(\\s*.*?\\))|\\(\\s*\\w*\\s*\\))((\\s+AS\\s+)|(\\s))(\\\".*?\\\"|\\w+))");
    for (String colInSelect : selectColsList) {

      aliasMatcher = aliasPattern.matcher(colInSelect);

      if (aliasMatcher.find()) {
        columnName = aliasMatcher.group(2);
        modifiedColsList.add(columnName);
        aliasName = aliasMatcher.group(10);

        if (!columnName.equals(aliasName)) {
          modifiedColsList.add(aliasName);
        }
      } else {
        modifiedColsList.add(colInSelect);
      }
    }

  }
  
  /**
   * This method changes order by columns with query count
   * 
   * @param parserMap
   *          The parser map.
   */
  public void changeOrderBy(IReplacerMap parserMap) {
    // Prefixes the items with "Q" plus the QryCnt entry, then stores them back as "order by " with
    // the items joined by ", ".
    String orderBy = parserMap.get("orderBy");
    if (null != orderBy && !orderBy.isEmpty()) {
      String qryCnt = parserMap.get("QryCnt");
      orderBy = orderBy.replaceFirst("(?i)(?<!\\w)order\\s+by(?!\\w)", "");
      String[] cols = orderBy.split(",");
      List<String> colsList = Arrays.asList(cols);
      String column;
      for (int iIndex = 0; iIndex < colsList.size(); iIndex++) {
        column = colsList.get(iIndex);
        // Comments at the start and end are saved first and put back only around items that are
        // rewritten.
        String startColCmnt = QueryConversionUtility.doGetStartCmnts(column);
        String endColCmnt = QueryConversionUtility.doGetEndCmnts(column);
        column = column.replaceAll("(?i)#S#\\d+#E#", "");
        column = column.trim();
        if (column.contains(".")) {

          // Keeps the text up to the last '(' before the first dot. With QryCnt 2, "t1.a DESC"
          // becomes "Q2.a DESC" and "SUM(t.x)" becomes "SUM(Q2.x)".
          colsList.set(iIndex, startColCmnt + column.substring(0, column.lastIndexOf('(', column.indexOf('.')) + 1) + "Q" + qryCnt + column.substring(column.indexOf('.')) + endColCmnt);
        } else if (!column.contains(".") && !column.matches("(?i)\\d+(\\s+(ASC|DESC))?")) {

          // An undotted item such as "a" becomes "Q2.a", while column numbers keep their original
          // text.
          colsList.set(iIndex, startColCmnt + "Q" + qryCnt + "." + column + endColCmnt);
        }
      }
      parserMap.put("orderBy",
          "order by " + colsList.toString().substring(1, colsList.toString().length() - 1));
    }
  }
  
}
