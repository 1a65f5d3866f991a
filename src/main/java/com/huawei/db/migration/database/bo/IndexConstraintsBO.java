/*
 * Plain implementation of IIndexConstraintsBO. Each setter stores the reference it is given, and
 * each getter returns that same reference. A caller that adds to a returned list or map therefore
 * changes this object's state directly.
 */
package com.huawei.db.migration.database.bo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the columns, keys and indexes of one Teradata table definition; a part not found is
 * empty.
 */
public class IndexConstraintsBO implements IIndexConstraintsBO {
	/**
	 * primaryKey starts false. The String fields start null, not empty; only the lists and maps
	 * are created up front.
	 */
	private boolean primaryKey;
	private String primaryKeyCols;
	/**
	 * The lists and maps are created when the object is built. Callers can add to them without
	 * calling a setter first, and a getter returns null only after a setter was passed null.
	 */
	private List<String> columnArrays = new ArrayList<>();
	private List<String> uniqueList = new ArrayList<>();
	private List<String> uniqueIndexList = new ArrayList<>();
	private List<String> indexList = new ArrayList<>();
	private String primaryIndex;
	private String primaryICreation;
	/**
	 * HashMap keeps no insertion order, so code that iterates indexMap or colIndexMap must not
	 * depend on the order in which entries were put.
	 */
	private Map<String, String> indexMap = new HashMap<>();
	private Map<String, String> colIndexMap = new HashMap<>();
	private String onCommitRows;
	private String extraKeywords;

	@Override
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	@Override
	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public String getPrimaryKeyCols() {
		return primaryKeyCols;
	}

	@Override
	public void setPrimaryKeyCols(String primaryKeyCols) {
		this.primaryKeyCols = primaryKeyCols;
	}

	@Override
	public List<String> getColumnArrays() {
		return columnArrays;
	}

	@Override
	public void setColumnArrays(List<String> columnArrays) {
		// Keeps the caller's list itself, not a copy. Later changes made through either reference
		// are seen through both.
		this.columnArrays = columnArrays;
	}

	@Override
	public List<String> getUniqueList() {
		return uniqueList;
	}

	@Override
	public void setUniqueList(List<String> uniqueList) {
		this.uniqueList = uniqueList;
	}

	@Override
	public List<String> getUniqueIndexList() {
		return uniqueIndexList;
	}

	@Override
	public void setUniqueIndexList(List<String> uniqueIndexList) {
		this.uniqueIndexList = uniqueIndexList;
	}

	@Override
	public List<String> getIndexList() {
		return indexList;
	}

	@Override
	public void setIndexList(List<String> indexList) {
		this.indexList = indexList;
	}

	@Override
	public String getPrimaryIndex() {
		return primaryIndex;
	}

	@Override
	public void setPrimaryIndex(String primaryIndex) {
		this.primaryIndex = primaryIndex;
	}

	@Override
	public String getPrimaryICreation() {
		return primaryICreation;
	}

	@Override
	public void setPrimaryICreation(String primaryICreation) {
		this.primaryICreation = primaryICreation;
	}

	@Override
	public Map<String, String> getIndexMap() {
		return indexMap;
	}

	@Override
	public void setIndexMap(Map<String, String> indexMap) {
		// Like the other collection setters, this replaces the held map with the given one. It
		// does not merge into the old map.
		this.indexMap = indexMap;
	}

	@Override
	public Map<String, String> getColIndexMap() {
		return colIndexMap;
	}

	@Override
	public void setColIndexMap(Map<String, String> colIndexMap) {
		this.colIndexMap = colIndexMap;
	}

	@Override
	public String getOnCommitRows() {
		return onCommitRows;
	}

	@Override
	public void setOnCommitRows(String onCommitRows) {
		this.onCommitRows = onCommitRows;
	}

	@Override
	public String getExtraKeywords() {
		return extraKeywords;
	}

	@Override
	public void setExtraKeywords(String extraKeywords) {
		this.extraKeywords = extraKeywords;
	}
}
