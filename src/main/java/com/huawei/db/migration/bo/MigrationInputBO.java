/*
 * Mutable holder of the five strings that describe one run. Each setter stores its argument
 * unchanged and each getter returns it, with no checks or defaults, so a value never set reads
 * back as null.
 */
package com.huawei.db.migration.bo;

/**
 * Holds the inputs of one run as given on the command line.
 */
public class MigrationInputBO implements IMigrationInputBO {
	private String sourceFolderLoc;
	private String targetFolderLoc;
	private String sourceDb;
	private String targetDb;
	/**
	 * Every field starts null. Nothing here checks that a folder, database or task name was
	 * supplied, so readers must handle null.
	 */
	private String migTaskName;

	@Override
	public String getSourceFolderLoc() {
		return sourceFolderLoc;
	}

	@Override
	public void setSourceFolderLoc(String sourceFolderLoc) {
		this.sourceFolderLoc = sourceFolderLoc;
	}

	@Override
	public String getTargetFolderLoc() {
		return targetFolderLoc;
	}

	@Override
	public void setTargetFolderLoc(String targetFolderLoc) {
		this.targetFolderLoc = targetFolderLoc;
	}

	@Override
	public String getSourceDb() {
		return sourceDb;
	}

	@Override
	public void setSourceDb(String sourceDb) {
		this.sourceDb = sourceDb;
	}

	@Override
	public String getTargetDb() {
		return targetDb;
	}

	@Override
	public void setTargetDb(String targetDb) {
		this.targetDb = targetDb;
	}

	@Override
	public String getMigTaskName() {
		return migTaskName;
	}

	@Override
	public void setMigTaskName(String migTaskName) {
		this.migTaskName = migTaskName;
	}
}
