/*
 * Holds regex strings used to find and rewrite Netezza SQL, mostly case-insensitive via (?i); as
 * interface fields they are implicitly public static final.
 */
package com.huawei.db.migration.util;

public interface NetezzaPropertyConstants {


    // Regex constants
    public static final String REPLACE_TABLENAME = "(?i)(?:(table_name|table_schema?|column_name)\\s*=\\s*)(\\'.*?\\')";
    public static final String V_SYS_COLUMNS = "(?i)(?<!\\w)_V_SYS_COLUMNS(?!\\w)";
    /**
     * Group 1 lazily captures the column list up to the first ) followed by with.
     */
    public static final String TABLE_COL = "(?i)create\\s+table\\s+\\w+\\s*\\((.*?)\\)\\s*with.*?;";
    /**
     * Carries no (?i) flag, unlike most here.
     */
    public static final String BLOB = "(?<!\\w)blob(?!\\w)";
    public static final String CONSTRAINT = "(?i)unique|primary\\s+key|(?:\\,\\s*)?constraint.*?(?:unique|primary\\s+key)(?:\\s+\\(.*?\\))?";
    public static final String ALTER_TABLE = "(?i)alter\\s+table.*?;";
    public static final String TRANSLATE = "(?i)(translate\\s*\\()(.*?)\\)";
    public static final String DATE_SUB = "(?i).*?(CURRENT_DATE)?\\s*\\-\\s*(DATE\\s*('\\s*\\d.*')).*";
    public static final String AS_DATE_FORMAT = "(?i)AS\\s+(#S#\\d+#E#\\s*)*DATE\\s*((#S#\\d+#E#\\s*)*)FORMAT";
    public static final String REMOVE_ANY = "(?i)((?:(?:(?:NATIONAL\\s+)?(?:CHARACTER|CHAR)\\s*(?:\\s+VARYING)?)|NVARCHAR|NCHAR|VARCHAR|CHAR|NUMERIC))\\s*\\(\\s*ANY\\s*\\)";
    /**
     * A plain name, not a pattern.
     */
    public static final String STRINGAGG = "STRING_AGG";
    public static final String CURSOR_REC = "(?i)(?<!\\w)CURSOR(?!\\w)\\s*((?:#s#\\d+#e#\\s*)*(?<!\\w)RECORD(?!\\w))";
    public static final String END_LOOP = "(?i)((?<!\\w)end(?!\\w)\\s*(?:#s#\\d+#e#\\s*)*(?<!\\w)LOOP(?!\\w))";
    /**
     * Groups: 1 file name literal, 2 delimiter text, 3 null value, 4 encoding, 5 escape char, 6
     * optional header flag, 7 the SELECT up to the first semicolon.
     */
    public static final String CREATE_TABLE = "(?i)create\\s+external\\s+table\\s+(\\'.*?\\').*?delimiter\\s+\\'(.*?)\\'.*?nullvalue\\s+(\\'.*?\\').*?encoding\\s+(\\'.*?\\').*?escapechar\\s+(\\'.*?\\').*?(?:includeheader\\s+(\\'.*?\\').*?)?as\\s+(select.*?);";
}
