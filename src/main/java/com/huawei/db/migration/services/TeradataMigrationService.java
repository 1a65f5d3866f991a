package com.huawei.db.migration.services;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.common.handlers.MigrationPostProcessor;
import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.common.handlers.RunFileUtility;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.ProgressUtil;
import com.huawei.db.migration.util.PropertyLoader;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This implementation of DBMigrationService converts Teradata scripts. It holds the tables the
 * Teradata handlers fill while converting (types and views, DSQL script paths, SET and MULTISET
 * tables, set-table columns, date-format columns and the files that call .RUN FILE), and after the
 * conversion rewrites inserts into SET tables and the .RUN FILE calls.
 * @see DBMigrationService
 */
public class TeradataMigrationService extends DBMigrationService {
	private static final Logger logger = LogManager.getLogger(TeradataMigrationService.class);

	/**
	 * Property file in the config folder that receives the columns of the permanent SET tables.
	 */
	private static final String SET_TABLE_FILE = "set-tables-teradata";

	/**
	 * Name to VIEW, TABLE or type replacement; also view name + "__TABLE__DSQL__" and "_WHERE".
	 */
	private static final Map<String, String> CREATE_TYPE_MAP = new ConcurrentHashMap<>(10);

	/**
	 * Environment variable name to its value, from the environment file and the DSQL SET
	 * statements.
	 */
	private static final Map<String, String> DSQL_SCRIPT_FILE_PATH = new ConcurrentHashMap<>(10);

	/**
	 * Paths of the input files that contain a .RUN FILE call.
	 */
	private static final Set<String> RUN_FILE_CONTAIN_LIST = ConcurrentHashMap.newKeySet();

	/**
	 * File name to the SET tables created in that file. Volatile tables are held as "file-name",
	 * the form TeradataPostMigrationHandler looks them up in.
	 */
	private static final Map<String, Set<String>> PACKAGE_NAME_MAP = new ConcurrentHashMap<>(10);

	/**
	 * File name to its volatile SET tables.
	 */
	private static final Map<String, Set<String>> SET_TEMP_TBLS_MAP = new ConcurrentHashMap<>(10);

	/**
	 * File name to its volatile MULTISET tables.
	 */
	private static final Map<String, Set<String>> MULTISET_TEMP_TBLS_MAP = new ConcurrentHashMap<>(10);

	/**
	 * Permanent SET table name to its columns ("name#~#value" for generated ones).
	 */
	private static final Map<String, List<String>> SET_TABLE_COLUMNS = new ConcurrentHashMap<>(10);

	/**
	 * "file-name" of a volatile SET table to its columns.
	 */
	private static final Map<String, List<String>> TEMP_SET_TABLE_COLUMNS = new ConcurrentHashMap<>(10);

	/**
	 * Table name to its columns declared with a date format.
	 */
	private static final Map<String, List<String>> DATE_COLUMN_MAP = new ConcurrentHashMap<>(10);

	/**
	 * Set only during handleMigration, for the post-processing to find the converted files.
	 */
	private Map<String, String> fileMap;

	/**
	 * Table names are compared as written when quoted and upper-cased otherwise.
	 */
	private static String tblKey(final String table) {
		String name = table.trim();
		return name.contains("\"") ? name : QueryConversionUtility.toUpper(name);
	}

	private static void addToFileSet(final Map<String, Set<String>> map, final String fileName, final String value) {
		map.computeIfAbsent(fileName, k -> ConcurrentHashMap.newKeySet()).add(value);
	}

	private static boolean fileSetContains(final Map<String, Set<String>> map, final String fileName,
			final String table) {
		Set<String> tables = map.get(fileName);
		return tables != null && table != null && tables.contains(tblKey(table));
	}

	/**
	 * This method will provide access to CREATE_TYPE_MAP.
	 * @return copy of the type and view names with their replacements
	 */
	public static Map<String, String> getCreateTypeMap() {
		return new LinkedHashMap<>(CREATE_TYPE_MAP);
	}

	/**
	 * This method will add a type, table or view name to CREATE_TYPE_MAP.
	 * @param name type, table or view name
	 * @param replacement its kind or replacement
	 */
	public static void addCreateTypeMap(final String name, final String replacement) {
		CREATE_TYPE_MAP.put(name, replacement);
	}

	/**
	 * This method will provide access to the environment variables of the DSQL scripts.
	 * @return live map of variable names and values
	 */
	public static Map<String, String> getDSQLScriptFilePath() {
		return DSQL_SCRIPT_FILE_PATH;
	}

	/**
	 * This method will add an environment variable set by a DSQL script.
	 * @param name variable name
	 * @param value variable value
	 */
	public static void addDSQLSetMap(final String name, final String value) {
		DSQL_SCRIPT_FILE_PATH.put(name, value);
	}

	/**
	 * This method will provide the files that call a .RUN FILE.
	 * @return copy of the file paths
	 */
	public static Set<String> getRunFileContainList() {
		return new HashSet<>(RUN_FILE_CONTAIN_LIST);
	}

	/**
	 * This method will record a file that calls a .RUN FILE.
	 * @param path file path
	 */
	public static void setRunFileContainList(final String path) {
		RUN_FILE_CONTAIN_LIST.add(path);
	}

	/**
	 * This method will record a SET table created in a file.
	 * @param fileName file name
	 * @param table table name
	 */
	public static void addPackageNameMap(final String fileName, final String table) {
		addToFileSet(PACKAGE_NAME_MAP, fileName, tblKey(table));
	}

	/**
	 * This method will record a volatile SET table of a file.
	 * @param fileName file name
	 * @param table table name
	 */
	public static void addSetTempTblsMap(final String fileName, final String table) {
		addToFileSet(SET_TEMP_TBLS_MAP, fileName, tblKey(table));
		addToFileSet(PACKAGE_NAME_MAP, fileName, fileName + '-' + tblKey(table));
	}

	/**
	 * This method will check whether a table is a volatile SET table of the file.
	 * @param fileName file name
	 * @param table table name
	 * @return true when recorded
	 */
	public static boolean chkContainsTempTbl(final String fileName, final String table) {
		return fileSetContains(SET_TEMP_TBLS_MAP, fileName, table);
	}

	/**
	 * This method will record a volatile MULTISET table of a file.
	 * @param fileName file name
	 * @param table table name
	 */
	public static void addMultiSetTempTblsMap(final String fileName, final String table) {
		addToFileSet(MULTISET_TEMP_TBLS_MAP, fileName, tblKey(table));
	}

	/**
	 * This method will check whether a table is a volatile MULTISET table of the file.
	 * @param fileName file name
	 * @param table table name
	 * @return true when recorded
	 */
	public static boolean chkContainsMultiSetTempTbl(final String fileName, final String table) {
		return fileSetContains(MULTISET_TEMP_TBLS_MAP, fileName, table);
	}

	/**
	 * This method will record the columns of a SET table and the table as a SET table of the
	 * file. A volatile table is held under "file-name".
	 * @param fileName file name
	 * @param isVolatile true for a volatile table
	 * @param table table name
	 * @param columns its columns
	 */
	public static void addSetTableNameColListToMap(final String fileName, final boolean isVolatile,
			final String table, final List<String> columns) {
		List<String> cols = columns == null ? new ArrayList<>(1) : new ArrayList<>(columns);
		if (isVolatile) {
			TEMP_SET_TABLE_COLUMNS.put(fileName + '-' + tblKey(table), cols);
		} else {
			SET_TABLE_COLUMNS.put(tblKey(table), cols);
			addPackageNameMap(fileName, table);
		}
	}

	/**
	 * This method will provide the columns of a SET table. The name may already carry the "file-"
	 * prefix of a volatile table.
	 * @param fileName file name
	 * @param isVolatile true for a volatile table
	 * @param table table name
	 * @return copy of the columns, empty when none are known
	 */
	public static List<String> getSetTableColumns(final String fileName, final boolean isVolatile,
			final String table) {
		List<String> cols = isVolatile ? TEMP_SET_TABLE_COLUMNS.get(fileName + '-' + tblKey(table))
				: SET_TABLE_COLUMNS.get(tblKey(table));
		if (cols == null && !isVolatile) {
			cols = TEMP_SET_TABLE_COLUMNS.get(table.trim());
		}
		return cols == null ? new ArrayList<>(1) : new ArrayList<>(cols);
	}

	/**
	 * This method will check whether the columns of a SET table are known.
	 * @param fileName file name
	 * @param isVolatile true for a volatile table
	 * @param table table name
	 * @return true when recorded
	 */
	public static boolean chkContainsTbl(final String fileName, final boolean isVolatile, final String table) {
		return isVolatile ? TEMP_SET_TABLE_COLUMNS.containsKey(fileName + '-' + tblKey(table))
				: SET_TABLE_COLUMNS.containsKey(tblKey(table));
	}

	/**
	 * This method will record a column declared with a date format.
	 * @param table table name
	 * @param column column name
	 */
	public static void addDateColumn(final String table, final String column) {
		List<String> cols = DATE_COLUMN_MAP.computeIfAbsent(tblKey(table),
				k -> Collections.synchronizedList(new ArrayList<>(10)));
		if (!cols.contains(column)) {
			cols.add(column);
		}
	}

	/**
	 * This method will provide the date-format columns of a table.
	 * @param table table name
	 * @return copy of the columns, empty when none are known
	 */
	public static List<String> getDateColumn(final String table) {
		List<String> cols = DATE_COLUMN_MAP.get(tblKey(table));
		return cols == null ? new ArrayList<>(1) : new ArrayList<>(cols);
	}

	/**
	 * This method will check whether a table has date-format columns.
	 * @param table table name
	 * @return true when recorded
	 */
	public static boolean chkDateFormattblContains(final String table) {
		return DATE_COLUMN_MAP.containsKey(tblKey(table));
	}

	/**
	 * Converts all files of the input folder. The flow is:
	 * <ul>
	 * <li>Load the environment file named by feature enviroment_file_path.</li>
	 * <li>Run the migration of the input files.</li>
	 * <li>Save the columns of the SET tables.</li>
	 * <li>Run the post processing: SET table inserts, then the .RUN FILE calls.</li>
	 * </ul>
	 * @param fileMap input file names as key and their paths as value
	 * @param objInputData input information provided by the user for migration
	 */
	@Override
	public void handleMigration(final Map<String, String> fileMap, final IMigrationInputBO objInputData)
			throws MigrationServiceException {
		try {
			this.fileMap = fileMap;
			loadEnvironment();
			super.handleMigration(fileMap, objInputData);
			writePropertiesData();
			handlePostProcessing(objInputData);
			this.fileMap = null;
		} catch (final MigrationServiceException objExp) {
			logger.error(objExp.getMessage());
		} catch (final InterruptedException objExp) {
			QueryUtilityExt.handleInterruptedException(objExp);
			MigrationProcessor.interrupt();
		}
	}

	/**
	 * A failing environment file leaves the variables unset; the .RUN FILE calls that need them
	 * are then logged and left as they are.
	 */
	private void loadEnvironment() {
		String envFile = FeatureLoader.getStringProperty("enviroment_file_path");
		if (envFile != null && !envFile.trim().isEmpty()) {
			try {
				DSQL_SCRIPT_FILE_PATH.putAll(PropertyLoader.loadEnviromentFile(envFile.trim()));
			} catch (MigrationServiceException e) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * Rewrites each converted file that inserts into its SET tables or casts to a stored type,
	 * then replaces the .RUN FILE calls by procedure calls.
	 * @param objInputData user input data
	 * @throws InterruptedException if the wait is interrupted
	 */
	@Override
	public void handlePostProcessing(final IMigrationInputBO objInputData) throws InterruptedException {
		if (fileMap == null) {
			return;
		}
		ExecutorService teradataExecutor = getExecutorService();
		final ArrayList<Future<?>> futureList = new ArrayList<>(10);
		QueryConversionUtility.printConsoleMessage("Started post processing");
		for (String file : fileMap.values()) {
			// Permanent SET tables count for every file, volatile ones only for their own file.
			Set<String> setTables = new HashSet<>(SET_TABLE_COLUMNS.keySet());
			setTables.addAll(PACKAGE_NAME_MAP.getOrDefault(file, Collections.emptySet()));
			boolean hasSetTables = !setTables.isEmpty();
			if (hasSetTables || !CREATE_TYPE_MAP.isEmpty()) {
				// Without SET tables only the types are replaced.
				futureList.add(teradataExecutor.submit(new MigrationPostProcessor(file, objInputData, setTables,
						hasSetTables ? objInputData.getMigTaskName() : "createtype")));
			}
		}
		clearExecutorService(teradataExecutor, futureList);

		if (!RunFileUtility.getRunFileScriptPath().isEmpty()) {
			ProgressUtil.setRunFileBarStatus(true);
			convertRunFileScripts(objInputData);
			teradataExecutor = getExecutorService();
			RunFileUtility runFileUtility = new RunFileUtility();
			// Each called script becomes a procedure first; the calls are then replaced by the
			// procedure calls that step stored.
			runFileUtility.submitParallelTaskForRunFileReplacement(getRunFileContainList(), objInputData,
					teradataExecutor, futureList, fileMap.values());
			runFileUtility.getReplaceProcName(fileMap.values(), objInputData);
			clearExecutorService(teradataExecutor, futureList);
			ProgressUtil.setRunFileBarStatus(false);
		}
		QueryConversionUtility.printConsoleMessage("Completed post processing");
	}

	/**
	 * Converts the scripts called by .RUN FILE that are not input files themselves: copies made
	 * in the source folder while the callers were read. Their output is what the run-file step
	 * turns into procedures.
	 */
	private void convertRunFileScripts(final IMigrationInputBO objInputData) throws InterruptedException {
		Set<String> scripts = new HashSet<>(RunFileUtility.getRunFileScriptPath().values());
		scripts.removeAll(fileMap.values());
		if (!scripts.isEmpty()) {
			migrateFiles(scripts, objInputData);
		}
	}

	/**
	 * Writes the columns of the permanent SET tables to the config folder.
	 */
	@Override
	public void writePropertiesData() {
		if (SET_TABLE_COLUMNS.isEmpty()) {
			return;
		}
		try {
			PropertyLoader.writeListValuesToPropertyFile(SET_TABLE_FILE, SET_TABLE_COLUMNS);
		} catch (MigrationServiceException migExp) {
			logger.error("Errored out while saving the SET table columns.");
		}
	}

}
