package com.huawei.db.migration.database.bo;

import java.util.List;
import java.util.Map;

/**
 * A conversion pattern for a query: the regex that finds it, the capture groups it keeps as tokens,
 * the optional conversion steps, and the ${token} template of the result.
 */
public interface IQueryPatternsBO {
	public String getName();

	public String getFinderPattern();

	public String getExcludePattern();

	public Map<String, String> getReplacementMapAtt();

	public String getReplacementPattern();

	public void setReplacementPattern(String replacementPattern);

	public String getAlternateReplacementPattern();

	public boolean isConstraintFlag();

	public List<String> getConstraintList();

	public String getConstraintInput();

	public String getConstraintPattern();
}
