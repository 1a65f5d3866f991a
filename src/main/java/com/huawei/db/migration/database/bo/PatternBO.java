/*
 * A single mutable bean implements all three pattern interfaces. One class can be filled from any
 * pattern list and then handed out as a query, splitter or statement-type pattern. The interfaces
 * expose only getters, plus setReplacementPattern for query patterns. Every other setter exists
 * only on this class.
 */
package com.huawei.db.migration.database.bo;

import java.util.List;
import java.util.Map;

/**
 * One entry of a pattern list read from patterns/<name>.json; serves as query, splitter or
 * statement-type pattern.
 */
public class PatternBO implements IQueryPatternsBO, IQuerySplitterPatternsBO, IBulkSplitPatternsBO {
	/**
	 * Reference fields default to null and the flag to false. A field that is never set stays that
	 * way, so for example a statement-type entry may return null from getReplacementMapAtt.
	 */
	private String name;
	private String finderPattern;
	private String excludePattern;
	/**
	 * Read through both the query and the splitter views. It is stored by reference, not copied.
	 */
	private Map<String, String> replacementMapAtt;
	private String replacementPattern;
	private String alternateReplacementPattern;
	/**
	 * A primitive, so it reads as false when never set, while the other fields read as null.
	 */
	private boolean constraintFlag;
	private List<String> constraintList;
	private String constraintInput;
	private String constraintPattern;
	/**
	 * The only field exposed solely through IQuerySplitterPatternsBO.
	 */
	private String finalReplacementPattern;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getFinderPattern() {
		return finderPattern;
	}

	public void setFinderPattern(String finderPattern) {
		this.finderPattern = finderPattern;
	}

	@Override
	public String getExcludePattern() {
		return excludePattern;
	}

	public void setExcludePattern(String excludePattern) {
		this.excludePattern = excludePattern;
	}

	@Override
	public Map<String, String> getReplacementMapAtt() {
		return replacementMapAtt;
	}

	public void setReplacementMapAtt(Map<String, String> replacementMapAtt) {
		this.replacementMapAtt = replacementMapAtt;
	}

	@Override
	public String getReplacementPattern() {
		return replacementPattern;
	}

	/**
	 * The one setter that is also declared by an interface, IQueryPatternsBO. Code that holds only
	 * the query view can rewrite the template in place, and the change is seen through every view
	 * of this object.
	 */
	@Override
	public void setReplacementPattern(String replacementPattern) {
		this.replacementPattern = replacementPattern;
	}

	@Override
	public String getAlternateReplacementPattern() {
		return alternateReplacementPattern;
	}

	public void setAlternateReplacementPattern(String alternateReplacementPattern) {
		this.alternateReplacementPattern = alternateReplacementPattern;
	}

	@Override
	public boolean isConstraintFlag() {
		return constraintFlag;
	}

	public void setConstraintFlag(boolean constraintFlag) {
		this.constraintFlag = constraintFlag;
	}

	@Override
	public List<String> getConstraintList() {
		return constraintList;
	}

	public void setConstraintList(List<String> constraintList) {
		this.constraintList = constraintList;
	}

	@Override
	public String getConstraintInput() {
		return constraintInput;
	}

	public void setConstraintInput(String constraintInput) {
		this.constraintInput = constraintInput;
	}

	@Override
	public String getConstraintPattern() {
		return constraintPattern;
	}

	public void setConstraintPattern(String constraintPattern) {
		this.constraintPattern = constraintPattern;
	}

	@Override
	public String getFinalReplacementPattern() {
		return finalReplacementPattern;
	}

	public void setFinalReplacementPattern(String finalReplacementPattern) {
		this.finalReplacementPattern = finalReplacementPattern;
	}
}
