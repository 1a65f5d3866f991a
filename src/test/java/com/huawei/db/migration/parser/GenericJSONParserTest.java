/*
 * Checks that GenericJSONParser reads a named pattern list in file order, fills defaults for
 * absent fields, gives each load its own objects, and returns an empty list for an unknown name.
 */
package com.huawei.db.migration.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.db.migration.JobTestSupport;
import com.huawei.db.migration.database.bo.IQueryPatternsBO;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GenericJSONParserTest {

	@SuppressWarnings("unchecked")
	private static List<IQueryPatternsBO> load(String name) {
		return (List<IQueryPatternsBO>) new GenericJSONParser().getJSONObject(name);
	}

	@Test
	void readsListInOrderWithDefaults() {
		assertTrue(JobTestSupport.HOME != null); // log folder set before the parser logs
		List<IQueryPatternsBO> patterns = load("parser-test");
		assertEquals(2, patterns.size());
		IQueryPatternsBO delete = patterns.get(0);
		assertEquals("Delete", delete.getName());
		assertEquals("delete\\s+from\\s+(\\w+)", delete.getFinderPattern());
		assertEquals(Map.of("table1", "1", "endquery", "2"), delete.getReplacementMapAtt());
		assertEquals(List.of("updDelFunction"), delete.getConstraintList());
		assertTrue(delete.isConstraintFlag());
		IQueryPatternsBO query = patterns.get(1);
		// In the second entry the finder and exclude patterns default to the empty string, while
		// the replacement pattern stays null.
		assertEquals("", query.getFinderPattern());
		assertEquals("", query.getExcludePattern());
		assertNull(query.getReplacementPattern());

		// a caller's change to one pattern does not reach the next reader
		delete.setReplacementPattern("changed");
		// A fresh load still returns the file's value, so each load builds new pattern objects.
		assertEquals("DELETE FROM ${table1}", load("parser-test").get(0).getReplacementPattern());
		// An unknown list name yields an empty list rather than null or an exception.
		assertTrue(load("no-such-list").isEmpty());
	}
}
