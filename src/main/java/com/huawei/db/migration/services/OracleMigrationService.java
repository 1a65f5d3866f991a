package com.huawei.db.migration.services;

import com.huawei.db.migration.bo.IMigrationInputBO;
import com.huawei.db.migration.common.handlers.MigrationPostProcessor;
import com.huawei.db.migration.common.handlers.MigrationProcessor;
import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.util.FeatureLoader;
import com.huawei.db.migration.util.MessageLoader;
import com.huawei.db.migration.util.PropertyLoader;
import com.huawei.db.migration.util.QueryConversionUtility;
import com.huawei.db.migration.util.QueryUtilityExt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This implementation of DBMigrationService class provides all the
 * infrastructure to migrate specified set of Oracle queries to a specified
 * target database.
 * @see DBMigrationService
 */
public class OracleMigrationService extends DBMigrationService {
    private static final Logger logger =
            LogManager.getLogger(OracleMigrationService.class);

    /**
     * CREATE_TYPE_MAP will be used to store type names.<br>
     * Key will be table name & value will be its type replacement.
     */
    protected static final Map<String, String> CREATE_TYPE_MAP =
            new ConcurrentHashMap<String, String>(10);
    /**
     * GLOBAL_TEMP_MAP will be used to store global temporary table names.<br>
     * Key will be table name & value will be its replacement.
     */
    private static final Map<String, String> GLOBAL_TEMP_MAP =
            new ConcurrentHashMap<String, String>(10);
    /**
     * USER_ATTN_MAP will be used to store the variables which user needs to
     * substituted.
     */
    private static final Map<String, String> USER_ATTN_MAP =
            new ConcurrentHashMap<String, String>(10);
    /**
     * PACKAGE_NAME_MAP will be used to store package and its corresponding
     * function/procedure names.
     */
    private static final Map<String, String> PACKAGE_NAME_MAP =
            new ConcurrentHashMap<String, String>(10);
    /**
     * PACKAGE_FILE_MAP will be used to store the file name and its
     * corresponding package and function/procedure names.<br>
     * key will be filename<br>
     * value will be set of package.function/procedure name.
     */
    private static final Map<String, Set<String>> PACKAGE_FILE_MAP =
            new ConcurrentHashMap<String, Set<String>>(10);
    /**
     * PKG_BODY_FILE_MAP will be used to store the package body and its
     * filename<br>
     * key will be packagename<br>
     * value will be file name.
     */
    private static final Map<String, String> PKG_BODY_FILE_MAP =
            new ConcurrentHashMap<String, String>(10);

    /**
     * REF_CURSOR_MAP will be used to store package name and its Ref Cursor
     * variables<br>
     * key will be package name<br>
     * value will be variable name
     */
    private static final Map<String, Set<String>> REF_CURSOR_MAP =
            new ConcurrentHashMap<String, Set<String>>(10);

    /**
     * PKG_SPEC_SET will be used to store the package spec names.
     */
    private static final Set<String> PKG_SPEC_SET = new HashSet<String>(10);

    /**
     * SCHEMA_PKG_BODY_SET will be used to store the package body names.
     */
    private static final Set<String> SCHEMA_PKG_BODY_SET =
            new HashSet<String>(10);

    /**
     * PACKAGE_VAR_MAP will be used to store package name and its variables.<br>
     * key will be package name.function/procedure name<br>
     * value will be set containing variable names
     */
    private static final Map<String, Set<String>> PACKAGE_VAR_MAP =
            new ConcurrentHashMap<String, Set<String>>(10);

    /**
     * PRIMARY_KEY_ALTER will be used to store schema name and its corresponding
     * ADD PRIMARY KEY alter table statement.<br>
     * key will be schema name concatenated with table name<br>
     * value will be add primary key alter statement
     */
    private static final Map<String, Set<String>> PRIMARY_KEY_ALTER =
            new ConcurrentHashMap<String, Set<String>>(10);

    /**
     * IS_CONSTRAINT_WITH_PARTITION will be used to store the CONSTRAINT WITH
     * PARTITION names.
     */
    private static final Set<String> IS_CONSTRAINT_WITH_PARTITION =
            new HashSet<String>(10);

    /**
     * Set only during handleMigration, for bulk post-processing to find the output files.
     */
    private Map<String, String> fileMap;

    /**
     * This method will add the schema name & package body to the<br>
     * SCHEMA_PKG_BODY_SET.
     * @param schemaPkgName schema qualified package body name
     */
    public static void addSchemaPkgBodyToSet(final String schemaPkgName) {
        SCHEMA_PKG_BODY_SET.add(schemaPkgName);
    }

    /**
     * This method will provide access to GLOBAL_TEMP_MAP.
     * @return LinkedHashMap containing global temporary table names.
     */
    public static Map<String, String> getGlobalTempMap() {
        // The copy keeps insertion order only for this snapshot; callers can change it without
        // touching GLOBAL_TEMP_MAP.
        return new LinkedHashMap<String, String>(GLOBAL_TEMP_MAP);
    }

    /**
     * This method will provide access to PKG_SPEC_SET.
     * @return Set containing package spec name.
     */
    private static Set<String> getPkgSpecSet() {
        return new HashSet<String>(PKG_SPEC_SET);
    }

    /**
     * This method will add package spec names to PKG_SPEC_SET
     * @param pkgName Package spec name
     */
    public static void addPkgSpecToSet(final String pkgName) {
        PKG_SPEC_SET.add(pkgName);
    }

    /**
     * This method will fetch the package body corresponds to input package
     * name.
     * @param pkgName Package body name
     * @return File name
     */
    private static String getPackageBodyFileName(final String pkgName) {
        return PKG_BODY_FILE_MAP.get(pkgName);
    }

    /**
     * This method will provide access to PKG_BODY_FILE_MAP
     * @return LinkedHashMap which maps schema-qualified package body to its file
     *         name
     */
    public static Map<String, String> getPackageBodyFileMap() {
        return new LinkedHashMap<String, String>(PKG_BODY_FILE_MAP);
    }

    /**
     * This method will provide access to REF_CURSOR_MAP.
     * @return LinkedHashMap containing parent:Ref Cursor variables.
     */
    private static Map<String, Set<String>> getRefCursorMap() {
        // Shallow copy: changing a returned Set changes REF_CURSOR_MAP's entry.
        return new LinkedHashMap<String, Set<String>>(REF_CURSOR_MAP);
    }

    /**
     * This method will add schema-qualified package body and its file name to
     * PKG_BODY_FILE_MAP
     * @param pkgName schema-qualified package body
     * @param fileName File name in which the package body is present
     */
    public static void addPackageBodyFileMap(final String pkgName,
            final String fileName) {
        PKG_BODY_FILE_MAP.put(pkgName, fileName);
    }

    /**
     * This method will provide access to CREATE_TYPE_MAP
     * @return LinkedHashMap containing CREATE_TYPE_MAP.
     */
    public static Map<String, String> getCreateTypeMap() {
        return new LinkedHashMap<String, String>(CREATE_TYPE_MAP);
    }

    /**
     * This method will provide access to USER_ATTN_MAP
     * @return LinkedHashMap containing USER_ATTN_MAP.
     */
    private static Map<String, String> getUserAttnMap() {
        return new LinkedHashMap<String, String>(USER_ATTN_MAP);
    }

    /**
     * This method will add type names to CREATE_TYPE_MAP.
     * @param table Table or synonym name for which type is to be added.
     * @param tableReplacement type replacement.
     */
    public static void addCreateTypeMap(final String table,
            final String tableReplacement) {
        CREATE_TYPE_MAP.put(table, tableReplacement);
    }

    /**
     * This method will clear CREATE_TYPE_MAP.
     */
    public static void clearCreateTypeMap() {
        CREATE_TYPE_MAP.clear();
    }

    /**
     * This method will add global temporary table names to GLOBAL_TEMP_MAP.
     * @param table global temporary table name.
     * @param tableReplacement Replacement statement to be used in SELECT
     *                         statement in which the table is referred.
     */
    public static void addGlobalTempMap(final String table,
            final String tableReplacement) {
        GLOBAL_TEMP_MAP.put(table, tableReplacement);
    }

    /**
     * This method will add user attention string to USER_ATTN_MAP.
     * @param table table name.
     * @param tableReplacement table replacement name.
     */
    public static void addUserAttentionMap(final String table,
            final String tableReplacement) {
        USER_ATTN_MAP.put(table, tableReplacement);
    }

    /**
     * This method will provide access to PACKAGE_FILE_MAP.
     * @return LinkedHashMap containing PACKAGE_FILE_MAP.
     */
    public static Map<String, Set<String>> getPackageFileMap() {
        // The copy is shallow: the Set values are the same objects held in PACKAGE_FILE_MAP.
        return new LinkedHashMap<String, Set<String>>(PACKAGE_FILE_MAP);
    }

    /**
     * This method will provide access to PACKAGE_NAME_MAP.
     * @return LinkedHashMap containing PACKAGE_NAME_MAP.
     */
    public static Map<String, String> getPackageNameMap() {
        return new LinkedHashMap<String, String>(PACKAGE_NAME_MAP);
    }

    /**
     * This method will fetch package replacements
     * @param pkgName Schema qualified package
     * @return Replacement name
     */
    public static String getPackageReplacement(final String pkgName) {
        return PACKAGE_NAME_MAP.get(pkgName);
    }

    /**
     * This method will add new package or function/procedure to PACKAGE_FILE_MAP.
     * @param fileName file name in which the package/procedure/function is
     * @param newPkgSet set containing package/procedure/function names.<br>
     */
    public static void addPackageFileMapFrmSet(final String fileName,
            final Set<String> newPkgSet) {
        Set<String> pkgSet;

        // When the file already has a set, the new names are merged into it; otherwise the
        // caller's set object itself is stored, so later merges for this file also change that
        // set.
        pkgSet = PACKAGE_FILE_MAP.get(fileName);
        if (pkgSet != null) {
            pkgSet.addAll(newPkgSet);
            PACKAGE_FILE_MAP.put(fileName, pkgSet);
        } else {
            PACKAGE_FILE_MAP.put(fileName, newPkgSet);
        }
    }

    /**
     * This method will add new REF CUSOR to REF_CURSOR_MAP.
     * @param pkgName package name in which the REF CURSOR is
     * @param refCursors set containing REF CURSOR variables.<br>
     */
    public static void addRefCursorFileMap(final String pkgName,
            final Set<String> refCursors) {
        Set<String> pkgSet;

        // Same merge rule as PACKAGE_FILE_MAP: an existing set is extended, otherwise the caller's
        // set is stored as is.
        pkgSet = REF_CURSOR_MAP.get(pkgName);
        if (pkgSet != null) {
            pkgSet.addAll(refCursors);
            REF_CURSOR_MAP.put(pkgName, pkgSet);
        } else {
            REF_CURSOR_MAP.put(pkgName, refCursors);
        }
    }

    /**
     * This method will add function/procedure along with its replacement in
     * Map.<br>
     * @param pkgName It can be either package or function/procedure<br>
     *                qualified with schema
     * @param pkgNewName New replacement name
     */
    public static void addPackageNameMap(final String pkgName,
            final String pkgNewName) {
        PACKAGE_NAME_MAP.put(pkgName, pkgNewName);
    }

    /**
     * This method will add new variables to PACKAGE_VAR_MAP<br>
     * @param pkgNme package name
     * @param var variable
     */
    public static void setPackageVarMap(final String pkgNme,
            final Set<String> var) {
        Set<String> pkgSet;

        // Same merge rule: an existing set for the package is extended, otherwise the caller's set
        // is stored as is.
        pkgSet = PACKAGE_VAR_MAP.get(pkgNme);
        if (pkgSet != null) {
            pkgSet.addAll(var);
            PACKAGE_VAR_MAP.put(pkgNme, pkgSet);
        } else {
            PACKAGE_VAR_MAP.put(pkgNme, var);
        }
    }

    /**
     * This method will add primary key alter statements into
     * PRIMARY_KEY_ALTER Map.
     * @param schema String containing schema+table name
     * @param primaryKey Alter table add primary key statement.
     */
    public static void addPrimaryKeyAlter(final String schema,
            final Set<String> primaryKey) {
        // Unlike the merging adders, this replaces any set already stored for the schema and table
        // key.
        PRIMARY_KEY_ALTER.put(schema, primaryKey);
    }

    /**
     * This method will fetch primary key alter statement for input string
     * containing schema + table name.
     * @param schema String containing schema+table name
     * @return Alter table add primary key statement.
     */
    public static Set<String> getPrimaryKeyAlter(final String schema) {
        return PRIMARY_KEY_ALTER.get(schema);
    }

    /**
     * This method will clear PRIMARY_KEY_ALTER Map.
     */
    public static void removePrimaryKeyAlter() {
        PRIMARY_KEY_ALTER.clear();
    }

    /**
     * This method will provide access to IS_CONSTRAINT_WITH_PARTITION
     * @return Set containing CONSTRAINT ADD WITH PARTITION names.
     */
    public static Set<String> getConstraintWithPartition() {
        // Returns the live set rather than a copy, so changes made by the caller reach
        // IS_CONSTRAINT_WITH_PARTITION.
        return IS_CONSTRAINT_WITH_PARTITION;
    }

    /**
     * This method will add CONSTRAINT WITH PARTITION names to
     * IS_CONSTRAINT_WITH_PARTITION
     * @param constraint CONSTRAINT ADD name.
     */
    public static void addConstraintWithPartition(final String constraint) {
        IS_CONSTRAINT_WITH_PARTITION.add(constraint);
    }

    /**
     * This method is used to convert all the files present in the specified<br>
     * migration input folder to a specified target database. The flow of
     * migration will be as follows.
     * <ul>
     * <li>Load the stored global temporary tables, types and package names.</li>
     * <li>Run the migration of the input files.</li>
     * <li>Save the collected properties data.</li>
     * <li>Run the post processing.</li>
     * </ul>
     * @param fileMap contains Input Oracle SQL file names as key & I/P
     *          output location as value.
     * @param objInputData Contains input information provided by the user for
     *          migration
     * @throws MigrationServiceException custom exception thrown by utility classes
     *           which in turn provides error handling framework.
     */
    @Override
    public void handleMigration(final Map<String, String> fileMap,
            final IMigrationInputBO objInputData) throws MigrationServiceException {

        try {
            this.fileMap = fileMap;
            // Names saved by earlier runs are merged into the static maps before conversion, so
            // statements in this run can refer to types, temporary tables and packages created in
            // earlier inputs.
            GLOBAL_TEMP_MAP.putAll(PropertyLoader.loadPropertyFile("global-temp-tables"));
            CREATE_TYPE_MAP.putAll(PropertyLoader.loadPropertyFile("create-types-UDT"));
            PACKAGE_NAME_MAP.putAll(PropertyLoader.loadPropertyFile("package-names-oracle"));

            // Must follow the PACKAGE_NAME_MAP load above, because the ref cursor entries are
            // taken from that map.
            loadRefcursor();
            // Conversion runs before the properties are written, so names found in this run are
            // saved for the next one.
            super.handleMigration(fileMap, objInputData);
            writePropertiesData();
            handlePostProcessing(objInputData);
            // Only reached on success; after an exception fileMap keeps the last input map.
            this.fileMap = null;

        } catch (final MigrationServiceException objExp) {
            logger.error("[DSC_ERR_004_009] "
                    + MessageLoader.getMessage("DSC_ERR_004_009"), objExp);
        } catch (final InterruptedException objExp) {
            QueryUtilityExt.handleInterruptedException(objExp);
            // After the interrupt is handled, the processor is told to stop as well, and the
            // method returns normally.
            MigrationProcessor.interrupt();
        }
    }

    /**
     * This method will be used to handle the post processing.
     * @param objInputData user input data
     * @throws InterruptedException if wait fails to happen
     */
    @Override
    public void handlePostProcessing(final IMigrationInputBO objInputData)
            throws InterruptedException {
        // Task names are compared ignoring case; any other task name skips both kinds of
        // post-processing but still prints the user attention list and the package body notice.
        if (objInputData.getMigTaskName().equalsIgnoreCase("blogic")) {
            bLogicPostProcessing(objInputData);
        } else if (objInputData.getMigTaskName().equalsIgnoreCase("bulk")) {
            bulkPostProcessing(fileMap, objInputData);
        }
        // Each call builds a new copy of USER_ATTN_MAP; the header is printed only when at least
        // one variable needs substitution.
        if (!getUserAttnMap().isEmpty()) {
            final String pkgName = "\n--------------------------------------------------------------------------";
            QueryConversionUtility.printConsoleMessage( pkgName);
            QueryConversionUtility.printConsoleMessage( "USER ATTENTION!!!");
        }

        for (final Map.Entry<String, String> attnEntry : getUserAttnMap()
                .entrySet()) {
            QueryConversionUtility.printConsoleMessage( "Variable: "
                    + attnEntry.getKey() + " should be substituted in"
                    + " the file : \"" + attnEntry.getValue() + "\"");

            logger.error("Variable: " + attnEntry.getKey()
                    + " should be substituted in" + " the file :\""
                    + attnEntry.getValue() + "\"");
        }
        // This is the static set itself, not a copy, so removeAll permanently drops every package
        // spec name from SCHEMA_PKG_BODY_SET; what remains are bodies with no spec of the same
        // qualified name.
        final Set<String> pkgBdyName = SCHEMA_PKG_BODY_SET;
        pkgBdyName.removeAll(getPkgSpecSet());
        for (final String pkgBdy : pkgBdyName) {
            if (logger.isInfoEnabled()) {
                logger.info(pkgBdy
                        + " : Package body has been converted. There might be"
                        + " mismatch in schema name while creation of package"
                        + " specification and package body.");
            }
        }
    }

    /**
     * This method will be used to write the required properties file.
     */
    @Override
    public void writePropertiesData() {
        // Each file is written in its own try, so a failure saving one map does not stop the
        // others from being saved.
        try {
            PropertyLoader
                    .writePropertyFile("global-temp-tables", GLOBAL_TEMP_MAP);
        } catch (MigrationServiceException migExp) {
            logger.error("Errored out while saving global temporary tables.");
        }
        try {
            PropertyLoader.writePropertyFile("create-types-UDT", CREATE_TYPE_MAP);
        } catch (MigrationServiceException migExp) {
            logger.error("Errored out while saving create type names of UDT.");
        }
        try {
            // Only these three maps are saved; the other maps and sets last only while this JVM
            // keeps the class loaded.
            PropertyLoader.writePropertyFile("package-names-oracle",
                    PACKAGE_NAME_MAP);
        } catch (MigrationServiceException migExp) {
            logger.error("Errored out while saving package and its corresponding "
                    + "function/procedure names.");
        }
    }

    /**
     * This method will be used to segregate the Ref Cursor variables from
     * PACKAGE_NAME_MAP into REF_CURSOR_MAP
     */
    private void loadRefcursor() {
        String pkgNameWithRefcur;
        String refcurs;
        Set<String> refset;
        String pkgName;
        Iterator<Map.Entry<String, String>> iterator;
        Map.Entry<String, String> entry;

        for (iterator = PACKAGE_NAME_MAP.entrySet().iterator(); iterator.hasNext();) {
            entry = iterator.next();
            pkgNameWithRefcur = entry.getKey();
            String sysRef = PACKAGE_NAME_MAP.get(pkgNameWithRefcur).trim();
            if (pkgNameWithRefcur.contains(".") && sysRef.equalsIgnoreCase("SYS_REFCURSOR")) {
                // The split is at the last dot, so "hr.pkg_a.cur1" gives package "hr.pkg_a" and
                // variable "cur1"; only keys whose value trims to SYS_REFCURSOR in any case are
                // moved.
                pkgName = pkgNameWithRefcur.substring(0, pkgNameWithRefcur.lastIndexOf("."));
                refcurs = pkgNameWithRefcur.substring(pkgNameWithRefcur.lastIndexOf(".") + 1,
                        pkgNameWithRefcur.length());
                if (REF_CURSOR_MAP.containsKey(pkgName)) {
                    final Set<String> setNew = REF_CURSOR_MAP.get(pkgName);
                    setNew.add(QueryConversionUtility.toLower(refcurs));
                } else {
                    refset = new HashSet<String>(10);
                    refset.add(QueryConversionUtility.toLower(refcurs));
                    // A new entry is stored under the lower-cased package name, with the variable
                    // name also lower-cased.
                    addRefCursorFileMap(QueryConversionUtility.toLower(pkgName), refset);
                }
            }
        }
    }

    /**
     * This method is used to perform the post processing of bulk data.
     * <p>
     * This method will trigger Post Processing Executors(MigrationPostProcessor)
     * asynchronously for each file when primary key alter statements exist.
     * </p>
     * @param fileMap contains Input Oracle SQL file names as key & I/P
     *          output location as value.
     * @param objInputData Contains input information provided by the user for
     *          migration
     * @throws InterruptedException thrown if the executor will not complete the
     *           task.
     */
    private void bulkPostProcessing(final Map<String, String> fileMap,
            final IMigrationInputBO objInputData) throws InterruptedException {

        ExecutorService oracleExecutor = getExecutorService();
        final ArrayList<Future<?>> futureList = new ArrayList<Future<?>>(10);
        QueryConversionUtility.printConsoleMessage( "Started post processing");
        // Per-file tasks are submitted only when at least one primary key alter statement has been
        // collected; otherwise the executor is shut down with no work.
        if (PRIMARY_KEY_ALTER.size() > 0) {
            for (Map.Entry<String, String> file : fileMap.entrySet()) {
                futureList.add(oracleExecutor.submit(new MigrationPostProcessor(
                        file.getValue(), objInputData, null, "bulk")));
            }
        }
        // shutdown must come first, so awaitTermination returns once the submitted tasks finish;
        // the wait of Long.MAX_VALUE minutes otherwise has no practical limit.
        oracleExecutor.shutdown();
        oracleExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MINUTES);
        clearExecutorService(oracleExecutor, futureList);

        QueryConversionUtility.printConsoleMessage( "Completed post processing");
    }

    /**
     * This method will be used to perform the execution of post processing task.
     * @param objInputData Contains input information provided by the user for
     *          migration
     * @throws InterruptedException thrown if the executor will not complete the
     *           task.
     */
    private void bLogicPostProcessing(final IMigrationInputBO objInputData)
            throws InterruptedException {
        ExecutorService oracleExecutor = getExecutorService();
        final ArrayList<Future<?>> futureList = new ArrayList<Future<?>>(10);
        QueryConversionUtility.printConsoleMessage( "Started post processing");
        // Package variable processing is skipped when the "pkgvariable" feature property equals
        // "none".
        if (!QueryConversionUtility.equalCheck(FeatureLoader.getStringProperty("pkgvariable"), "none")) {
            getQryList(objInputData, oracleExecutor, futureList);
        }
        clearExecutorService(oracleExecutor, futureList);
        oracleExecutor = getExecutorService();
        // A LinkedHashMap, so tasks are started in the order files are first met.
        final Map<String, Set<String>> mapFileVsRefCurs = new LinkedHashMap<String, Set<String>>();
        Map.Entry<String, Set<String>> refCursor;
        for (Iterator<Map.Entry<String, Set<String>>> iter = getRefCursorMap().entrySet().iterator(); iter.hasNext();) {
            refCursor = iter.next();
            final Set<String> refCursorSet = refCursor.getValue();
            final String pkgBodyName = refCursor.getKey();
            String fileName = getPackageBodyFileName(pkgBodyName);
            // Falls back to a looser name match when the exact package body name has no file.
            fileName = packageMisMatch(pkgBodyName, fileName);

            // Packages whose file cannot be found, or that have no ref cursor variables, get no
            // task.
            if (fileName != null && !refCursorSet.isEmpty()) {
                // Ref cursors from several packages in the same file are merged so that each file
                // gets a single task.
                if (!mapFileVsRefCurs.containsKey(fileName)) {
                    mapFileVsRefCurs.put(fileName, new HashSet<String>(10));
                }

                final Set<String> vars = mapFileVsRefCurs.get(fileName);
                vars.addAll(refCursorSet);
            }
        }
        callProcessorForEachFile(objInputData, oracleExecutor, mapFileVsRefCurs);
        // The PKG_VAR tasks are started with execute, so they are not in futureList; this shutdown
        // and wait is what ensures they finish before "Completed post processing" is printed.
        oracleExecutor.shutdown();
        oracleExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MINUTES);
        oracleExecutor = getExecutorService();
        clearExecutorService(oracleExecutor, futureList);
        QueryConversionUtility.printConsoleMessage( "Completed post processing");
    }

    /**
     * This method will be used to fetch the querylist and assign it to the
     * Post processing task.
     * @param objInputData Contains input information provided by the user for
     *          migration
     * @param oracleExecutor executor service
     * @param futureList list of objects of type Future
     */
    private void getQryList(final IMigrationInputBO objInputData,
            final ExecutorService oracleExecutor,
            final ArrayList<Future<?>> futureList) {
        Set<String> pkgBodyNames;
        // One post-processing task is submitted per file, with the names to process of every
        // package body entry in it, so no two tasks rewrite the same output file at once.
        final Map<String, Set<String>> fileVsPkgNames = new LinkedHashMap<String, Set<String>>();
        for (Map.Entry<String, String> pckgBdyMap : getPackageBodyFileMap().entrySet()) {
            final String pckgName = pckgBdyMap.getKey();
            final String fileName = pckgBdyMap.getValue();
            final Set<String> pkgNames = fileVsPkgNames.computeIfAbsent(fileName, k -> new HashSet<String>(10));
            final Set<String> pkgChangeSet = getPackageFileMap().get(fileName);
            // getPackageNameMap returns a fresh copy, so this key set and the retainAll below
            // change only that copy, never PACKAGE_NAME_MAP.
            pkgBodyNames = getPackageNameMap().keySet();
            // When the file has no entry in PACKAGE_FILE_MAP, no filter is applied and every
            // package or routine name is passed to this file's task.
            if (pkgChangeSet != null) {
                pkgBodyNames.retainAll(pkgChangeSet);
            }

            if (!pkgBodyNames.isEmpty()) {
                pkgNames.addAll(pkgBodyNames);
            }

            for (Map.Entry<String, String> pckgNameMap : getPackageNameMap().entrySet()) {
                final String key = pckgNameMap.getKey();

                // Adds members of this package whose replacement contains a hyphen, with the key
                // match decided by QueryConversionUtility.containsCheck against the package name
                // plus a dot.
                if (pckgNameMap.getValue().contains("-")
                        && QueryConversionUtility.containsCheck(key, pckgName + ".")) {
                    pkgNames.add(key);
                }
            }
        }
        for (Map.Entry<String, Set<String>> filePkgNames : fileVsPkgNames.entrySet()) {
            futureList.add(oracleExecutor.submit(new MigrationPostProcessor(
                    filePkgNames.getKey(), objInputData, filePkgNames.getValue(), "")));
        }
    }

    /**
     * This method will be used to call the executor to evaluate the Pkg_Var.
     * @param objInputData Contains input information provided by the user for
     *          migration
     * @param oracleExecutor executor service
     * @param mapFileVsVariables Map
     */
    private void callProcessorForEachFile(final IMigrationInputBO objInputData,
            final ExecutorService oracleExecutor,
            final Map<String, Set<String>> mapFileVsVariables) {
        Set<String> variablesSet;
        String fileName;
        for (Map.Entry<String, Set<String>> entryFileVsVars : mapFileVsVariables
                .entrySet()) {
            variablesSet = entryFileVsVars.getValue();
            fileName = entryFileVsVars.getKey();
            // execute returns no Future, so a failure in this task is not reported back to this
            // method.
            oracleExecutor.execute(new MigrationPostProcessor(fileName,
                    objInputData, variablesSet, "PKG_VAR"));

        }
    }

    /**
     * This method will be used to remove the package mismatch.
     * @param pkgBodyName schema-qualified package body
     * @param fileName converted file name
     * @return fileName corresponding to the package body
     */
    private String packageMisMatch(final String pkgBodyName,
            final String fileName) {
        String returnFile = fileName;
        String tempPkgBdy;
        // For a schema-qualified name with no file, retry with everything after the first dot, so
        // "hr.pkg_a" is looked up as "pkg_a".
        if (pkgBodyName.contains(".") && fileName == null) {
            tempPkgBdy =
                    pkgBodyName.substring(pkgBodyName.indexOf('.') + 1);
            returnFile = getPackageBodyFileName(tempPkgBdy);
        }

        if (returnFile == null) {
            Map.Entry<String, String> bodyFile;
            for (Iterator<Map.Entry<String, String>> iter = PKG_BODY_FILE_MAP.entrySet().iterator(); iter.hasNext();) {
                bodyFile = iter.next();
                // Last resort: any stored body whose key ends with "." plus this name, for example
                // "hr.pkg_a" for "pkg_a". ConcurrentHashMap iteration order is unspecified, so if
                // several schemas hold the same package name, which file is returned is not fixed.
                if (bodyFile.getKey().endsWith("." + pkgBodyName)) {
                    returnFile = bodyFile.getValue();
                    break;
                }

            }
        }
        return returnFile;
    }

}
