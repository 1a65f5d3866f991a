package com.huawei.db.migration.splitter;

import java.util.regex.Pattern;

/**
 * Splits a business-logic script into units: a CREATE PROCEDURE, FUNCTION, PACKAGE, TRIGGER or TYPE
 * BODY, or an anonymous DECLARE/BEGIN block, ends only at a line holding only '/'; plain statements
 * between the units end at ';'.
 */
public class BlogicStatementSplitter extends BulkStatementSplitter {

	private static final Pattern BLOCK_START = Pattern.compile(
			"(CREATE\\s+(OR\\s+REPLACE\\s+)?((NON)?EDITIONABLE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE\\s+BODY)"
					+ "|DECLARE|BEGIN)\\b", Pattern.CASE_INSENSITIVE);

	@Override
	protected boolean isBlockStart(String text, int pos) {
		return BLOCK_START.matcher(text).region(pos, text.length()).lookingAt();
	}
}
