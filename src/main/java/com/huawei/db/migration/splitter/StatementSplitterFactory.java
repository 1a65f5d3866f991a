/*
 * Maps a migration type name to an `IStatementSplitter`, ignoring case. Both methods currently
 * give the same mapping: "BULK" and "BLOGIC" each yield a new splitter, and any other name yields
 * null.
 */
package com.huawei.db.migration.splitter;

import java.util.Locale;

public abstract class StatementSplitterFactory {

    public static IStatementSplitter createSplitter(String type) {
        IStatementSplitter splitter = null;
        // Upper-casing lets "bulk" and "Bulk" match the same case; a null type throws here.
        String migrationType = type.toUpperCase(Locale.ROOT);
        switch (migrationType) {
            case "BULK":
                splitter = new BulkStatementSplitter();
                break;
            case "BLOGIC":
                splitter = new BlogicStatementSplitter();
                break;
            default:
                break;
        }
        // A new instance is returned on every call, so callers do not share splitter state.
        return splitter;
    }

    public static IStatementSplitter createFileSplitter(String type) {
        IStatementSplitter splitter = null;
        String migrationType = type.toUpperCase(Locale.ROOT);
        switch (migrationType) {
            case "BULK":
                splitter = new BulkStatementSplitter();
                break;
            case "BLOGIC":
                splitter = new BlogicStatementSplitter();
                break;
            default:
                break;
        }
        return splitter;
    }
}
