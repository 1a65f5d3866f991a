/*
 * Runs as a pool task for one input file. It detects the file's encoding, reads the whole file
 * into an ANTLR `CharStream`, and hands it to the splitter chosen for the migration type together
 * with the output path, the mode flag and the charset name.
 */
package com.huawei.db.migration.splitter;

import com.huawei.db.migration.common.handlers.FileHandler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Path;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqlSplitProcessor implements Runnable {

    /*Logger to be used for writing all log messages*/
    private static final Logger logger = LogManager.getLogger(SqlSplitProcessor.class);
    private Path inPath;
    private Path outPath;
    private String migrationType;
    /**
     * True when splitting source files into pieces, false when generating range mappings; it is
     * passed through unchanged to the splitter.
     */
    private boolean isFileSplitter;

    public SqlSplitProcessor(Path inPath, Path outPath, String migrationType, boolean isFileSplitter) {
        this.inPath = inPath;
        this.outPath = outPath;
        this.migrationType = migrationType;
        this.isFileSplitter = isFileSplitter;
    }

    @Override
    public void run() {

        String inputFile = inPath.toString();
        // The detected charset is used both to decode the input and as the name passed to the
        // splitter.
        String charsetName = new FileHandler().getEncodingFormat(new File(inputFile));
        CharStream inputStream = null;
        try {
            inputStream = CharStreams.fromFileName(inputFile,
                    Charset.forName(charsetName));
            // A splitter is created for each task, so no splitter instance is shared between
            // threads.
            IStatementSplitter splitter = StatementSplitterFactory.createSplitter(migrationType);
            splitter.split(inputStream, outPath, isFileSplitter, charsetName);
        } catch (IOException | UncheckedIOException e) {
            logger.error("IOException while opening the charstream on inputfile{}, exception is{}",
                    inputFile, e.getMessage());
        }
    }
}
