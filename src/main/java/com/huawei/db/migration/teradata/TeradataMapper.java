package com.huawei.db.migration.teradata;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationMapper;
import com.huawei.db.migration.interfaces.IReplacerMap;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Teradata Mapper class implements interface IMigrationMapper.
 * 
 * <p>
 * It contains all mapping Functions.
 * 
 */
public class TeradataMapper implements IMigrationMapper {
  private static final Logger logger = LogManager.getLogger(TeradataMapper.class);

  /**
   * 
   * This method maps source query pattern to target query pattern.
   * 
   * @param sqlQuery input query
   * @param mapper query pattern bean properties
   * @param parserMap parserMap
   * @return true if conversion is success
   * 
   */
  @Override
  public boolean doMapping(String sqlQuery, IQueryPatternsBO mapper, IReplacerMap parserMap) {
    TeradataMapHelper objMapHelper = new TeradataMapHelper();
    TeradataMapHelperAlias aliasMapHelper = new TeradataMapHelperAlias();
    TeradataMapHelperIndex indexMapHelper = new TeradataMapHelperIndex();
    TeradataUtility objUtil = new TeradataUtility();

    boolean validationSuccess = false;
    boolean validation = false;
    List<String> constChk = mapper.getConstraintList();

    try {

      // Steps run in list order and change parserMap in place, so later steps see earlier results.
      for (String chkFnName : constChk) {

        if (chkFnName.equals("doColumnSplit")) {
          objMapHelper.doColumnSplit(mapper, parserMap);

        } else if (chkFnName.equals("changeInQualifyClause")) {

          // To change column in qualify clause by appending "Q" to it.
          objMapHelper.changeInQualifyClause(parserMap);

        } else if (chkFnName.equals("changeOrderBy")) {

          // To append "Q" in columns of orderby clause.
          indexMapHelper.changeOrderBy(parserMap);

        } else if (chkFnName.startsWith("alias")) {

          validationSuccess = handleForStartingWithAlias(chkFnName, sqlQuery, mapper, parserMap, objMapHelper);
        }

        else if (chkFnName.equals("topFunctionReplace")) {

          // Replace top function.
          aliasMapHelper.doReplaceTopFunction(sqlQuery, parserMap);

        } else if (chkFnName.startsWith("upd")) {
          // Every upd* step is followed by the delete check.
          validationSuccess = handleForStartingWithUpd(chkFnName, sqlQuery, parserMap, objMapHelper, aliasMapHelper, objUtil);
          // Handle the delete function to delete all rows
          mapDelete(mapper, parserMap);
        } else if (chkFnName.startsWith("schema")) {
          validationSuccess = handleForStartingWithSchema(chkFnName, sqlQuery, parserMap, objMapHelper, aliasMapHelper);
        } else if (chkFnName.startsWith("primary")) {
          validationSuccess = handleForStartingWithPrimary(chkFnName, sqlQuery, parserMap, objMapHelper, aliasMapHelper);
        } else if (chkFnName.equals("doGrpingFn")) {

          // To Handle special groupby clause.
          validationSuccess = objMapHelper.doGrpingFn(parserMap);

        } else if (chkFnName.equals("mergeFn")) {

          validationSuccess = indexMapHelper.mergeFn(parserMap);

        } else {
          logger.debug("No mapper has been selected");
        }

        // The overall result is true if any step reported success. validationSuccess keeps its
        // last value through steps that do not set it.
        if (validationSuccess) {
          validation = true;
        }

      }
    } catch (MigrationServiceException e) {
      logger.error("Conversion for the query has been cancelled and the message is : " + e.getMessage());
      validation = false;
    }
    return validation;
  }

  private void mapDelete(IQueryPatternsBO mapper, IReplacerMap parserMap) {
    if ("Delete".equalsIgnoreCase(mapper.getName())) {
      String table2 = parserMap.get("table2");
      // formParserMap stores "" for a group that did not take part, so an empty table2 means no
      // second table and gives a plain DELETE FROM table1. A null value means the key was never
      // set and leaves the pattern unchanged.
      if (null != table2 && table2.isEmpty()) {
        mapper.setReplacementPattern("${deletecomment}" + "DELETE FROM " + "${table1}"
            + " " + "${endquery}");
      }
    }
  }

  private boolean handleForStartingWithUpd(String chkFnName, String sqlQuery, IReplacerMap parserMap,
      TeradataMapHelper objMapHelper, TeradataMapHelperAlias aliasMapHelper, TeradataUtility objUtil) {
    boolean validationSuccess = false;
    if (chkFnName.equals("updDelFunction")) {
      validationSuccess = aliasMapHelper.updDelFunction(sqlQuery, parserMap);

    } else if (chkFnName.equals("updFunction")) {
      validationSuccess = aliasMapHelper.updFunction(sqlQuery, parserMap);

    } else if (chkFnName.equals("updTableList")) {
      TeradataUtilityExt utility = new TeradataUtilityExt();
      validationSuccess = utility.tableChkInWhereClause(parserMap);
    }
    return validationSuccess;
  }

  private boolean handleForStartingWithSchema(String chkFnName, String sqlQuery, IReplacerMap parserMap,
      TeradataMapHelper objMapHelper, TeradataMapHelperAlias aliasMapHelper) {
    // schemaConditions and schemaIndexes never set success; only schemaFunctions can return true.
    boolean validationSuccess=false;
    if (chkFnName.equals("schemaFunctions")) {

      // To get schema details.
      validationSuccess = aliasMapHelper.schemaFunctions(sqlQuery, parserMap);

    } else if (chkFnName.equals("schemaConditions")) {

      // To Modify Query as per schema condition checks
      aliasMapHelper.schemaConditions(parserMap);

    } else if (chkFnName.equals("schemaIndexes")) {

      // To replace /*#UNIQUE#*/ tag, in case of derived indexes.
      objMapHelper.doReplaceConstraintsIndex(parserMap);

    }
    return validationSuccess;
  }

  private boolean handleForStartingWithAlias(String chkFnName, String sqlQuery, IQueryPatternsBO mapper, IReplacerMap parserMap,
      TeradataMapHelper objMapHelper) {
    boolean validationSuccess = false;
    if (chkFnName.equals("aliasColumnNamesReplacememnt")) {
      // To replace alias column names usage in select in column names below.
      validationSuccess = objMapHelper.aliasColumnNamesReplacememnt(parserMap);

    } else if (chkFnName.equals("aliasNameUsageinWhrclause")) {
      // To replace alias names used in Group by clause in respective select column names.
      validationSuccess = objMapHelper.aliasNameUsageinWhrclause(mapper, sqlQuery, parserMap);

    } else if (chkFnName.equals("aliasNameReplaceForQualify")) {
      // To replace alias column names in qualify clause
      validationSuccess = objMapHelper.aliasNameReplaceForQualify(mapper, sqlQuery, parserMap);

    } else if (chkFnName.equals("aliasNameUsageinQualifyRowNumRank")) {
      // To replace Row No and Rank aliases in qualify clause with corresponding aliases.
      validationSuccess = objMapHelper.aliasNameUsageinQualifyRowNumRank(mapper, sqlQuery, parserMap);

    } else if (chkFnName.equals("aliasNameReplaceInFrom")) {
      // to replace alias column names in froM clause
      validationSuccess = objMapHelper.aliasNameReplaceInFrom(mapper, sqlQuery, parserMap);

    }
    return validationSuccess;
  }

  private boolean handleForStartingWithPrimary(String chkFnName, String sqlQuery, IReplacerMap parserMap,
      TeradataMapHelper objMapHelper, TeradataMapHelperAlias aliasMapHelper) throws MigrationServiceException{

    // Primary steps always return false; they act only through parserMap or by throwing.
    boolean validationSuccess = false;
    if (chkFnName.equals("primaryIndexCheck")) {
      aliasMapHelper.primaryIndexCheck(sqlQuery, parserMap);
    } else if (chkFnName.equals("primaryIndexReplace")) {
      aliasMapHelper.primaryIndexReplace(sqlQuery, parserMap);
    }
    return validationSuccess;
  }

}
