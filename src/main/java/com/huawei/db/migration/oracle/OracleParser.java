/*
 * Matches one pattern definition against a query and fills the replacer map with the captured text
 * it names. The finder regex is applied case-insensitively and only its first match is used. Each
 * replacement-map entry pairs a key with a capture group number, and that group's trimmed text is
 * stored under the key. The whole query is also stored under "sqlquery".
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationParser;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleParser implements IMigrationParser {

    private static final Logger logger = LogManager.getLogger(OracleParser.class);



    @Override

    public IReplacerMap doParsing(String sqlQuery, IQueryPatternsBO mapper, IReplacerMap parserMap) throws MigrationServiceException {
        Pattern oraclePattern = Pattern.compile(mapper.getFinderPattern(), Pattern.CASE_INSENSITIVE);
        Matcher oracleMatcher = oraclePattern.matcher(sqlQuery);
        boolean isExcludeValidation = QueryConversionUtility.excludePatternValidation(mapper.getExcludePattern(), sqlQuery);
        Map<String, String> tokens = mapper.getReplacementMapAtt();

        // Captures are stored only when the finder matches and the exclude-pattern check returns
        // true; otherwise the map comes back unchanged. Example: the entry tbl -> 2, with group 2
        // capturing ' emp ', stores tbl -> 'emp'.
        if (oracleMatcher.find() && isExcludeValidation) {
            logger.debug("Query Pattern Match Found - Pattern Name: {}" , mapper.getName());

            String oracleKey = null;

            String queryGrp = null;
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                oracleKey = token.getKey();

                int group = 0;
                try {
                    // A non-numeric group number aborts the whole parse with error
                    // DSC_ERR_004_018, and a number above the pattern's group count makes
                    // Matcher.group throw IndexOutOfBoundsException.
                    group = Integer.parseInt(token.getValue());
                } catch (NumberFormatException e) {
                    logger.error(ErrorLoggerUtility.getExceptionDetails(e)+" Error while converting from string to int for value="+token.getValue());
                    throw new MigrationServiceException("[DSC_ERR_004_018] "+MessageLoader.getMessage("DSC_ERR_004_018"));
                }
                queryGrp = oracleMatcher.group(group);
                if(null != queryGrp)
                {
                    parserMap.put(oracleKey, queryGrp.trim());
                }
                // unmatched groups are stored as empty strings
                else
                {
                    parserMap.put(oracleKey, "");
                }
            }
            parserMap.put("sqlquery",sqlQuery);
        }

        return parserMap;

    }
}
