/*
 * Tests the static helpers of QueryConversionUtility by asserting exact outputs. The helpers
 * covered mask quoted text and comments into numbered placeholder keys, collected in a map the
 * caller passes in, and restore them; they also match and replace whole words, rewrite regex
 * groups, validate input, and read settings from ApplicationPropertyLoader.propertyMap. Tests that
 * change shared static state, such as propertyMap or the range set by setRange, reset it in a
 * finally block so later tests start from the usual values.
 */
package com.huawei.db.migration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Rules of the text, settings, validator and placeholder helpers of QueryConversionUtility.
 */
class QueryConversionUtilityTest {

	/**
	 * Matches keys such as ##QUOTE##0#, so getRplFromMap can find the keys to expand.
	 */
	private static final String QUOTE = "(##QUOTE##\\d+#)";

	@Test
	void quotesAreMaskedOutsideCommentsAndRestored() {
		// The input has a doubled quote, a double-quoted name, a comment holding an apostrophe and
		// a string that looks like a comment; only quotes outside comments are masked, numbered
		// from 0 in order of appearance.
		String sql = "select 'it''s', \"Col\" from t /* don't */ where a = '/*x*/'";
		Map<String, String> map = new LinkedHashMap<>();
		String masked = QueryConversionUtility.getSingleDoubleQuoteMap(sql, map);
		assertEquals("select ##QUOTE##0#, ##QUOTE##1# from t /* don't */ where a = ##QUOTE##2#", masked);
		assertEquals("'it''s'", map.get("##QUOTE##0#"));
		// Restoring with the same map gives back the exact input, so the masking loses nothing.
		assertEquals(sql, QueryConversionUtility.getRplFromMap(masked, map, QUOTE));

		Map<String, String> dbl = new LinkedHashMap<>();
		// Only the double-quoted part is masked, which hides its apostrophe, and 'c' stays as
		// text.
		String onlyDouble = QueryConversionUtility.getDoubleQuoteMap("x \"a'b\" 'c'", dbl);
		assertEquals("x ##QUOTE##0# 'c'", onlyDouble);
		// A second masking with a new map must not reuse the key still in the text.
		Map<String, String> single = new LinkedHashMap<>();
		String both = QueryConversionUtility.getSingleQuoteMap(onlyDouble, single);
		assertEquals("x ##QUOTE##0# ##QUOTE##1#", both);
		String back = QueryConversionUtility.getRplFromMap(both, single, QUOTE);
		// The two maps are expanded in the reverse of the order they were filled: single-quote map
		// first, then double-quote map.
		assertEquals("x \"a'b\" 'c'", QueryConversionUtility.getRplFromMap(back, dbl, QUOTE));
	}

	@Test
	void commentsAndGatedPatternsAreMasked() {
		Map<String, String> quotes = new HashMap<>();
		Map<String, String> comments = new HashMap<>();
		// The apostrophe inside the comment and the comment marker inside the string don't disturb
		// each other, while the line comment with its unmatched quote is left alone.
		String masked = QueryConversionUtility.replacementQuoteComment("a /* it's */ 'b /* c */' -- d'", quotes,
				comments);
		assertEquals("a ##COMMENT##0# ##QUOTE##0# -- d'", masked);
		assertEquals("/* it's */", comments.get("##COMMENT##0#"));

		Map<String, String> map = new HashMap<>();
		assertEquals("f(x)", QueryConversionUtility.getSingleOrDoubleQuoteMap("f(x)", map, "/*", "\\/\\*.*?\\*\\/",
				"##COMMENT##"));
		// Keys are the given prefix plus index plus "#", so the restoring regex must be built from
		// the same prefix.
		String out = QueryConversionUtility.getSingleOrDoubleQuoteMap("a 'x' b 'y'", map, "'", "\\'.*?\\'", "~#~~#~~");
		assertEquals("a ~#~~#~~0# b ~#~~#~~1#", out);
		assertEquals("a 'x' b 'y'", QueryConversionUtility.getRplFromMap(out, map, "(~#~~#~~\\d+#)"));
	}

	@Test
	void placeholderKeysAreExpandedLongestFirstAndNested() {
		Map<String, String> map = new HashMap<>();
		map.put("##OVRQRY##1", "over(a)");
		// "##OVRQRY##10" starts with "##OVRQRY##1", so the longer key must be expanded first or
		// the text would read "over(a)0"; the key 1 inside its value is expanded too.
		map.put("##OVRQRY##10", "(select ##OVRQRY##1)");
		assertEquals("x (select over(a)) y over(a)",
				QueryConversionUtility.doReplaceFunctionVariables("x ##OVRQRY##10 y ##OVRQRY##1", map, "##OVRQRY##"));

		Map<String, String> sub = new HashMap<>();
		// The passed number 3 becomes the key index, followed by "__" instead of "#".
		String q = QueryConversionUtility.replaceQueryWithCommonPattern("a (select 1) b", "(select 1)", 3, sub,
				"##SUBQUERY##");
		assertEquals("a ##SUBQUERY##3__ b", q);
		Map<String, String> over = new HashMap<>();
		// The whole window after OVER, nested f(a) parentheses included, becomes one map value.
		String win = QueryConversionUtility.doReplaceOverStr("rank() OVER (partition by f(a) order by b) = 1", over);
		assertEquals("rank() OVER ##OVER##0# = 1", win);
		assertEquals("(partition by f(a) order by b)", over.get("##OVER##0#"));
		// Start markers are the run before the first other word; end markers are those after the
		// last word.
		assertEquals("#S#1#E# #S#2#E#", QueryConversionUtility.doGetStartCmnts("#S#1#E# #S#2#E# a #S#3#E#"));
		assertEquals("#S#3#E#", QueryConversionUtility.doGetEndCmnts("#S#1#E# a #S#3#E#"));
	}

	@Test
	void wordsMatchOnlyWhole() {
		// Case is ignored but word edges are not, so "globally" fails.
		assertTrue(QueryConversionUtility.isExactMatch("create GLOBAL temporary", "global"));
		assertFalse(QueryConversionUtility.isExactMatch("globally", "global"));
		// The TRIM inside LTRIM at index 1 is skipped; the standalone word starts at 9.
		assertEquals(9, QueryConversionUtility.getIndex("LTRIM(x) trim(y)", "TRIM", 0));
		assertEquals(4, QueryConversionUtility.getIndex("#S#1#E# prompt", "#E#", 0));
		// The last "end" starts at 19, and 22 is the position just past it.
		assertEquals(22, QueryConversionUtility.getLastIndex("case when a then b end as x", "end"));
		// Only the standalone AS is removed, case ignored, leaving two spaces; "alias" is kept.
		assertEquals("a  b, alias", QueryConversionUtility.doReplaceExactStr("AS", "", "a AS b, alias"));
		assertTrue(QueryConversionUtility.isContainsExactMatch(" a$b + 1 ", "A$B"));
		// Escaped dollar signs in the replacement come out as literal "$".
		assertEquals("P_f$x()", QueryConversionUtility.replaceAll("f$x", "f\\$x", "P_f\\$x()"));
		assertEquals("($q$x", QueryConversionUtility.replace("('x", "\\('", "($q$", true));
		// Whitespace is collapsed and trimmed outside quotes but kept inside them.
		assertEquals("a 'x  y' b", QueryConversionUtility.doRemoveExtraSpace(" a \n  'x  y'\t b "));
		assertEquals("a  'x\ty' b", QueryConversionUtility.canonicalizeString("a\n 'x\ty' b\n"));
	}

	@Test
	void groupsAreReplacedInEveryMatch() {
		String num = "(?i)(?<!\\w)NUMBER(?!\\w)\\s*\\(\\s*(\\*)\\s*,\\s*\\d+\\s*\\)";
		// Group 1 (the "*") is replaced by "38" in every match, whatever its case.
		assertEquals("NUMBER(38,2), number(38, 0)",
				QueryConversionUtility.doReplaceSpecificGrp("NUMBER(*,2), number(*, 0)", num, "", "38", 1, false));
		// With the flag true, each match of the group is wrapped in the given prefix and suffix.
		assertEquals("x /*commit;*/ null; y /*rollback;*/ null;", QueryConversionUtility.doReplaceSpecificGrp(
				"x commit; y rollback;", "(?<!\\w)(commit\\s*;|rollback\\s*;)", "/*", "*/ null;", 1, true));
		// When group 1 takes no part in the match, the text stays as it was.
		assertEquals("a (b)", QueryConversionUtility.doReplaceSpecificGrp("a (b)", "(x)?\\(b\\)", "/*", "*/", 1, true));
		assertEquals("t /*, unique  k (a)*/",
				QueryConversionUtility.doCommentPatternGrp("t , unique /*k*/(a)", "(,\\s*unique.*)", 1));
		assertEquals("a >= 1 and b <> (2)",
				QueryConversionUtility.doReplaceOperators("a GE 1 and b ne (2)", "(\\s(?:eq|gt|lt|le|ge|ne)(\\s|#|\\())"));
		assertNull(QueryConversionUtility.finderGroup("y", "x", 0));
	}

	@Test
	void validatorsRejectWhatIsNotConverted() {
		// Blank statements, bare string literals and marker-only statements are rejected.
		assertFalse(QueryConversionUtility.preQueryValidator("  "));
		assertFalse(QueryConversionUtility.preQueryValidator("'abc';"));
		assertFalse(QueryConversionUtility.preQueryValidator("#S#1#E# ;"));
		assertTrue(QueryConversionUtility.preQueryValidator("select 1;"));
		Map<String, String> saved = ApplicationPropertyLoader.propertyMap;
		// With the range cut to 5, the nine-character "select 1;" fails.
		QueryConversionUtility.setRange(5);
		try {
			ApplicationPropertyLoader.propertyMap = new HashMap<>();
			MessageLoader.loadMessages();
			assertFalse(QueryConversionUtility.preQueryValidator("select 1;"));
		} finally {
			QueryConversionUtility.setRange(1048576);
			ApplicationPropertyLoader.propertyMap = saved;
		}
		String ok = "select 'it''s', q'[don't]' from t";
		// Balanced quotes, q'[...]' included, leave the text as it is; an unclosed quote changes
		// it.
		assertEquals(ok, QueryConversionUtility.supportedValidator(ok));
		assertNotEquals("select 'abc from t", QueryConversionUtility.supportedValidator("select 'abc from t"));
		// An empty or null exclude pattern passes, while a matching one fails with case ignored.
		assertTrue(QueryConversionUtility.excludePatternValidation("", "select"));
		assertTrue(QueryConversionUtility.excludePatternValidation(null, "select"));
		assertFalse(QueryConversionUtility.excludePatternValidation("^\\s*SELECT", "select 1"));
		// No match returns the input; a match is wrapped in an Unsupported comment.
		assertEquals("sel random()", QueryConversionUtility.isExcludePatternFound("sel random()", "RANDOM\\s*\\(\\s*\\w"));
		assertTrue(QueryConversionUtility.isExcludePatternFound("sel random(1, 9)", "RANDOM\\s*\\(\\s*\\w")
				.startsWith("/* Unsupported: random(1 */"));
	}

	@Test
	void settingsComeFromApplicationProperties() {
		Map<String, String> saved = ApplicationPropertyLoader.propertyMap;
		try {
			ApplicationPropertyLoader.propertyMap = new HashMap<>();
			ApplicationPropertyLoader.propertyMap.put("TargetDB", "GaussDBT");
			ApplicationPropertyLoader.propertyMap.put("threadCount", "abc");
			assertTrue(QueryConversionUtility.isGaus100());
			// A non-numeric threadCount falls back to the processor count, at least 1, and a
			// missing timeout defaults to 4.
			assertEquals(Math.max(1, Runtime.getRuntime().availableProcessors()),
					QueryConversionUtility.doGetAppThreadCnt());
			assertEquals(4, QueryConversionUtility.getApplicationTimeout());
			ApplicationPropertyLoader.propertyMap.put("threadCount", "3");
			ApplicationPropertyLoader.propertyMap.put("timeoutHours", "7");
			assertEquals(3, QueryConversionUtility.doGetAppThreadCnt());
			assertEquals(7, QueryConversionUtility.getApplicationTimeout());
		} finally {
			ApplicationPropertyLoader.propertyMap = saved;
		}
	}
}
