package com.huawei.db.migration.splitter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes lines to a file in a given charset, each followed by a line break, either replacing the
 * file or appending to it.
 */
public class CustomFileWriter {

	private static final Logger logger = LogManager.getLogger(CustomFileWriter.class);

	public static void writeContent(List<String> lines, Path outPath, String charsetName, boolean isAppend) {
		StandardOpenOption mode = isAppend ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING;
		try (BufferedWriter writer = Files.newBufferedWriter(outPath, Charset.forName(charsetName),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode)) {
			for (String line : lines) {
				writer.write(line);
				writer.newLine();
			}
		} catch (IOException e) {
			logger.error("Error while writing the file {}, exception is:{}", outPath, e.getMessage());
			throw new UncheckedIOException(e);
		}
	}
}
