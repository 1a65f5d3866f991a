/*
 * Matches one query pattern against a SQL statement and, on a match, fills parserMap from the
 * pattern's capture groups. doParsing normalizes the query, moves text into overMap, and skips
 * some pattern names by keyword or by the extendedGroupByClause feature. It then needs both the
 * finder pattern and the exclude check to pass. formParserMap copies the groups, and
 * changeOverMapValueInGrps restores overMap text in six of those entries; when there is no match,
 * parserMap is returned unchanged.
 */
package com.huawei.db.migration.teradata;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationParser;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This is class implements <class>IMigrationParser</class>.
 * 
 * <p>
 * It parses sourceQuery And Pattern names.
 * 
 */
public class TeradataParser implements IMigrationParser {

  private static final Logger logger = LogManager.getLogger(TeradataParser.class);

  /**
   * 
   * Parses input sql query and populate in parser map.
   * 
   * @param sqlQueryInp input parameter sqlQueryInp
   * @param mapper refers query pattern names
   * @param parserMap parserMap, which will be used to store details of the passed query
   * @return IReplacerMap- parserMap
   * @throws MigrationServiceException
   */
  @Override
  public IReplacerMap doParsing(String sqlQueryInp, IQueryPatternsBO mapper, IReplacerMap parserMap) throws MigrationServiceException {

    Map<String, String> overMap = new LinkedHashMap<>(10);
    String sqlQuery = sqlQueryInp;
    // After this step and the appended space, the query always ends with either ';' or a space.
    sqlQuery = sqlQuery.replace(";", " ;");
    sqlQuery = QueryConversionUtility.canonicalizeString(sqlQuery);
    if (!sqlQuery.endsWith(";")) {
      sqlQuery = sqlQuery + " ";
    }

    // Matching runs on sqlQry, while sqlQuery, without the overMap replacement, is what gets
    // stored under "sqlquery".
    String sqlQry = QueryConversionUtility.doReplaceOverStr(sqlQuery, overMap);

    // Maps each parser-map key to a capture-group number held as a string.
    Map<String, String> tokens = mapper.getReplacementMapAtt(); // as present in bean attributes
    
    String patternName = mapper.getName();

    if ("Grouping set - ROLLUP".equalsIgnoreCase(patternName)) {

      // A query with none of the words ROLLUP, GROUPING and CUBE is skipped: parserMap is
      // returned unchanged.
      if (!QueryConversionUtility.containsCheck(sqlQry, "ROLLUP") &&
          !QueryConversionUtility.containsCheck(sqlQry, "GROUPING") &&
          !QueryConversionUtility.containsCheck(sqlQry, "CUBE")) {
        return parserMap;
      }
    } else if ("Create VOLATILE table - basic".equalsIgnoreCase(patternName)) {

      if (!QueryConversionUtility.containsCheck(sqlQry, "VOLATILE")) {
        return parserMap;
      }
    }

    // The finder pattern is compiled case-insensitively on every call.
    boolean isExcludePatternValidation = QueryConversionUtility.excludePatternValidation(mapper.getExcludePattern(), sqlQry);

    Pattern pattern = Pattern.compile(mapper.getFinderPattern(), Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(sqlQry);
    boolean groupingSets = false;

    // With the feature off, both grouping-set patterns return parserMap unchanged even when they
    // match.
    groupingSets = FeatureLoader.getBooleanProperty("extendedGroupByClause");

    if (matcher.find() && isExcludePatternValidation) {
      if (patternName.equals("Grouping set - ROLLUP")
          || patternName.equals("Grouping set - ROLLUP with QUALIFY/TOP")) {
        if (!groupingSets) {
          return parserMap;
        }
      }

      logger.debug("Query Pattern Match Found - Pattern Name:{}", mapper.getName());

      formParserMap(parserMap, matcher, tokens);

      changeOverMapValueInGrps(parserMap, overMap, "qualifyclause");
      changeOverMapValueInGrps(parserMap, overMap, "aliascolumnname");
      changeOverMapValueInGrps(parserMap, overMap, "rankquery");
      changeOverMapValueInGrps(parserMap, overMap, "from");
      changeOverMapValueInGrps(parserMap, overMap, "wherecondition");
      changeOverMapValueInGrps(parserMap, overMap, "orderBy");

      parserMap.put("sqlquery", sqlQuery);

    }

    return parserMap;
  }

  /**
   * @param parserMap
   * @param overMap
   * @param key
   * 
   */
  private void changeOverMapValueInGrps(IReplacerMap parserMap, Map<String, String> overMap, String key) {
    String qualifyClause = parserMap.get(key);
    if (qualifyClause != null) {
      // Placeholders of the form ##OVER##<digits># are replaced with their text from overMap.
      qualifyClause = QueryConversionUtility.getRplFromMap(qualifyClause, overMap, "(##OVER##\\d+#)");

      parserMap.put(key, qualifyClause);
    }

  }

  /**
   * @param parserMap
   * @param matcher
   * @param tokens
   */
  private void formParserMap(Map<String, String> parserMap, Matcher matcher, Map<String, String> tokens) {
    String key = null;
    String queryGrp = null;

    for (Entry<String, String> token : tokens.entrySet()) {
      key = token.getKey();
      int group = 0;
      try {
        // A non-numeric group number is logged and ends parsing with DSC_ERR_004_018, and keys
        // already stored stay in parserMap. The exception is thrown without a throws clause, so it
        // is unchecked.
        group = Integer.parseInt(token.getValue());
      } catch (NumberFormatException e) {
        logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Error while converting from string to int for value= "
            + token.getValue());
        throw new MigrationServiceException("[" + "DSC_ERR_004_018" + "] "
            + MessageLoader.getMessage("DSC_ERR_004_018"));
      }

      // A group that took no part in the match gives null, which is stored as "", so every token
      // key ends up in the map.
      queryGrp = matcher.group(group);
      if (null != queryGrp) {
        parserMap.put(key, queryGrp.trim());
      } else {
        parserMap.put(key, "");
      }
    } // End of map loop
  }

}
