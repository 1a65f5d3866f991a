/*
 * Splits a statement with one query-splitter pattern and checks that an inner query was found, but
 * returns the input text unchanged. doSplit stores the pattern in an instance field and gets an
 * inner/outer map from getSplittedQueryMap. It then passes that map to doInnerQryMigration, whose
 * result is the raw input.
 */
package com.huawei.db.migration.netezza;

import com.huawei.db.migration.database.bo.IQuerySplitterPatternsBO;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IMigrationPatternHandler;
import com.huawei.db.migration.interfaces.IReplacerMap;
import com.huawei.db.migration.util.QueryConversionUtility;

import java.util.List;

/**
 * This class is used for replace Patterns using java based implemntation
 */
public class NetezzaPatternHandler implements IMigrationPatternHandler {

	/**
	 * Set only when doSplit receives exactly one splitter pattern. With zero or several patterns
	 * it keeps what an earlier call stored, which starts as null, so one instance carries this
	 * choice from call to call.
	 */
	private IQuerySplitterPatternsBO splitterPatternBO = null;

	@Override
	public String doSplit(String in, List<?> arrReplPatternBO, List<?> splitterPatternBOArr, int out_segno)
			throws MigrationServiceException {

		String output = in;
		List<IQuerySplitterPatternsBO> splitterPatternBOList = (List<IQuerySplitterPatternsBO>) splitterPatternBOArr;

		List<String> pipeRtnArrList = QueryConversionUtility.getSubQueryList(output);

		if (splitterPatternBOList.size() == 1) {

			splitterPatternBO = splitterPatternBOList.get(0);

		}
		// Recomputes the subquery list of the same text until two successive results are equal; an
		// empty first list skips the loop.
		while (pipeRtnArrList.size() > 0) {
			List<String> temArr = QueryConversionUtility.getSubQueryList(output);
			if (temArr.equals(pipeRtnArrList)) {
				break;
			}
			pipeRtnArrList = temArr;

		}

		IReplacerMap spliterQryMap = null;

		// get query map from query splitter
		if (splitterPatternBO != null) {

			spliterQryMap = getSplittedQueryMap(in, splitterPatternBO);
		}

		if (spliterQryMap != null && !spliterQryMap.isEmpty()) {
			String innerQry = spliterQryMap.get("innerquery");

			// A non-empty split map that has no inner query entry is rejected with
			// MigrationServiceException.
			if (innerQry == null) {
				throw new MigrationServiceException("Invalid Query");
			}
			innerQry = QueryConversionUtility.doRemoveExtraSpace(innerQry);
			String innerQuery = innerQry;
			String unformatedInput = in;

			output = doInnerQryMigration(out_segno, spliterQryMap, innerQry, innerQuery,
					unformatedInput);

		}

		return output;
	}

	private IReplacerMap getSplittedQueryMap(String inputQuery, IQuerySplitterPatternsBO splitterPatternBO) {
		String outerQuery = "";
		boolean flagForValue = true;

		IReplacerMap splitterPatternMap = QueryConversionUtility.doGetInrOutrQry(inputQuery, splitterPatternBO,
				flagForValue);
		// A non-blank outer query is replaced by an empty string; an absent or blank one is left
		// as returned.
		String outQry = splitterPatternMap.get("outterquery");
		if (outQry != null && !outQry.trim().isEmpty()) {
			splitterPatternMap.put("outterquery", outerQuery);
		}

		return splitterPatternMap;

	}

	/**
	 * The result is always unformatedInput, so doSplit hands back exactly the text it was given.
	 */
	private String doInnerQryMigration(int out_segno, IReplacerMap spliterQryMap, String innerQryInp, String innerQuery,
			String unformatedInput) throws MigrationServiceException {

		String outputQuery = null;

		outputQuery = unformatedInput;
		return outputQuery;
	}

}
