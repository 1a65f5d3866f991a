/*
 * Applies the post-match transformations named in a pattern's constraint list to the values
 * already captured in the replacer map. doMapping walks the list in order and dispatches each name
 * to a helper (OracleMapHelper, OracleMapHelperExt or MergeFeature), some of them gated by
 * FeatureLoader properties; names beginning with "do" go through handleForStartingWithDo. The
 * result is true if any dispatched step reported success.
 */
package com.huawei.db.migration.oracle;

import com.huawei.db.migration.common.features.MergeFeature;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationMapper;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OracleMapper implements IMigrationMapper {

    private static final Logger logger = LogManager.getLogger(OracleMapper.class);

    @Override
    public boolean doMapping(String sqlQuery, IQueryPatternsBO mapper, IReplacerMap parserMap) throws MigrationServiceException {


        // Holds the latest dispatched step's result and is not reset per name, so a name that
        // dispatches nothing (an unknown name, or merge disabled with "none") leaves the previous
        // step's value in place.
        boolean validationSuccess = false;
        // Sticky overall result: once any step succeeds it stays true for the rest of the loop.
        boolean validation = false;

        OracleMapHelper oracleMapHelper = new OracleMapHelper();

        List<String> constChk = mapper.getConstraintList();
        Iterator<String> constChkItr = constChk.iterator();
        String chkName = null;
        while (constChkItr.hasNext()) {
            chkName = constChkItr.next();

            if (StringUtils.isNotEmpty(chkName) && chkName.startsWith("do")) {
                validationSuccess = handleForStartingWithDo(chkName, mapper, parserMap, oracleMapHelper);
            } else if (chkName.equals("mergeFn")) {
                if ( ! FeatureLoader.getStringProperty("mergeImplementation").equalsIgnoreCase("none")) {

                    // With the split implementation the pattern's alternate replacement text is
                    // swapped in before the merge runs, so later replacement uses it.
                    if (FeatureLoader.getStringProperty("mergeImplementation").equalsIgnoreCase("split")) {
                        mapper.setReplacementPattern(mapper.getAlternateReplacementPattern());
                    }
                    MergeFeature mergeFeature = new MergeFeature();
                    validationSuccess = mergeFeature.mergeFn(parserMap);
                }

            } else if (chkName.equals("insertAllFn")) {
                OracleMapHelperExt oracleMapperExt = new OracleMapHelperExt();
                validationSuccess = oracleMapperExt.insertAllFn(parserMap);
            } else if (chkName.equals("insertFirstFn")) {
                OracleMapHelperExt oracleMapperExt = new OracleMapHelperExt();
                validationSuccess = oracleMapperExt.insertFirstFn(parserMap);
            } else if (chkName.equals("bulkCollect") && QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("plsqlCollection"), "localtable")) {
                validationSuccess = oracleMapHelper.bulkCollectFn(parserMap);
            } else {
                logger.debug("No mapper has been selected");
            }

            if (validationSuccess) {
                validation = true;
            }
        }

        return validation;
    }

    private boolean handleForStartingWithDo(String chkName, IQueryPatternsBO mapper, IReplacerMap parserMap, OracleMapHelper oracleMapHelper) {
        boolean validationSuccess = false;
        // The outcome of the column split is not returned, so this name always yields false, as
        // does any do-prefixed name not listed here.
        if (chkName.equals("doColumnSplit")) {
            oracleMapHelper.doColumnSplit(mapper, parserMap);
        } else if (chkName.equals("doGrpingFn")) {
            validationSuccess = oracleMapHelper.doGrpingFn(parserMap);
        } else if (chkName.equals("doDistinctAnalyticFn")) {
            validationSuccess = oracleMapHelper.distinctAnalyticFn(parserMap);
        }
        return validationSuccess;
    }
}
