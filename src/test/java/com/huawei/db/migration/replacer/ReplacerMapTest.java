/*
 * Checks that ReplacerMap.doSqlReplacement puts each stored value in place of its ${key} token
 * exactly as written, so "$" and "\" in values survive. Tokens with a null value or no entry
 * become empty text, and null input throws MigrationServiceException.
 */
package com.huawei.db.migration.replacer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.db.migration.exception.MigrationServiceException;

import org.junit.jupiter.api.Test;

class ReplacerMapTest {

	@Test
	void fillsTokensLiterallyAndBlanksUnknownOnes() {
		ReplacerMap map = new ReplacerMap();
		map.put("comment", null);
		map.put("tablename", "t$1");
		map.put("columns", "(a\\b)");
		assertEquals("ANALYZE t$1 (a\\b);", map.doSqlReplacement("${comment}ANALYZE ${tablename} ${columns}${other};"));
		assertEquals("no tokens", map.doSqlReplacement("no tokens"));
		assertThrows(MigrationServiceException.class, () -> map.doSqlReplacement(null));
	}
}
