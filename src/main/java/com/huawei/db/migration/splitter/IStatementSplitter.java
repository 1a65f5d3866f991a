/*
 * Contract for splitters that turn an ANTLR character stream into output under a path.
 */
package com.huawei.db.migration.splitter;

import java.nio.file.Path;

import org.antlr.v4.runtime.CharStream;

public interface IStatementSplitter {

    void split(CharStream inputStream, Path outPath, boolean isFileSplitter, String charsetName);
}
