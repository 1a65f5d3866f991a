package com.huawei.db.migration.bo;

/**
 * The inputs of one run: source and target folders, source and target databases and the
 * conversion task.
 */
public interface IMigrationInputBO {
	public String getSourceFolderLoc();

	public void setSourceFolderLoc(String sourceFolderLoc);

	public String getTargetFolderLoc();

	public void setTargetFolderLoc(String targetFolderLoc);

	public String getSourceDb();

	public void setSourceDb(String sourceDb);

	public String getTargetDb();

	public void setTargetDb(String targetDb);

	public String getMigTaskName();

	public void setMigTaskName(String migTaskName);
}
