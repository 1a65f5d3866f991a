/*
 * Checks that isExistsCommandInjection returns false for file paths with spaces, dots and dashes
 * and for bracketed argument lists. It must return true for a semicolon, pipe, &&, $( ),
 * backticks, redirection or a newline.
 */
package com.huawei.db.migration.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandInjectionCheckerTest {

	@Test
	void passesPathsAndCommandListsButNotShellSyntax() {
		for (String safe : List.of("/home/user/my files/in-1.0/a_b.sql",
				"[gsql, -d, db, -p, 5432, -U, u, -h, 10.0.0.1, -q, -f, scripts/testconn.sql]", "[u@10.0.0.1:1611]")) {
			assertFalse(CommandInjectionChecker.isExistsCommandInjection(safe), safe);
		}
		for (String injected : List.of("a.sql; rm -rf x", "a.sql | sh", "a && b", "$(id)", "`id`", "a > b", "a\nb")) {
			assertTrue(CommandInjectionChecker.isExistsCommandInjection(injected), injected);
		}
	}
}
