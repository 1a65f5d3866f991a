/*
 * Contract for the record that gathers one table definition's flag, key columns, column, unique
 * and index lists, index maps and trailing options. Each property is a plain getter and setter
 * pair. List and map properties are passed in and out as whole collections.
 */
package com.huawei.db.migration.database.bo;

import java.util.List;
import java.util.Map;

/**
 * The columns, keys and indexes of one Teradata table definition, gathered to rebuild it with its
 * distribution and index statements.
 */
public interface IIndexConstraintsBO {
	/**
	 * The primary-key flag is separate from getPrimaryKeyCols, so the two can be set independently
	 * of each other.
	 */
	public boolean isPrimaryKey();

	public void setPrimaryKey(boolean primaryKey);

	public String getPrimaryKeyCols();

	public void setPrimaryKeyCols(String primaryKeyCols);

	public List<String> getColumnArrays();

	public void setColumnArrays(List<String> columnArrays);

	public List<String> getUniqueList();

	public void setUniqueList(List<String> uniqueList);

	public List<String> getUniqueIndexList();

	public void setUniqueIndexList(List<String> uniqueIndexList);

	public List<String> getIndexList();

	public void setIndexList(List<String> indexList);

	public String getPrimaryIndex();

	public void setPrimaryIndex(String primaryIndex);

	public String getPrimaryICreation();

	public void setPrimaryICreation(String primaryICreation);

	/**
	 * Both maps are string to string. The meaning of their keys and values is set by the code that
	 * fills them.
	 */
	public Map<String, String> getIndexMap();

	public void setIndexMap(Map<String, String> indexMap);

	public Map<String, String> getColIndexMap();

	public void setColIndexMap(Map<String, String> colIndexMap);

	public String getOnCommitRows();

	public void setOnCommitRows(String onCommitRows);

	public String getExtraKeywords();

	public void setExtraKeywords(String extraKeywords);
}
