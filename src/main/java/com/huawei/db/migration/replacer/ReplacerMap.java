package com.huawei.db.migration.replacer;

import com.huawei.db.migration.exception.MigrationServiceException;
import com.huawei.db.migration.interfaces.IReplacerMap;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Token values captured from a query; doSqlReplacement fills a ${token} template with them.
 */
public class ReplacerMap extends HashMap<String, String> implements IReplacerMap {

	private static final long serialVersionUID = 1L;

	private static final Pattern TOKEN_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

	/**
	 * Replaces every ${token} in the template by the value stored under that token. A token with no
	 * value, or a null value, becomes an empty string; the values are inserted literally.
	 *
	 * @param replacementPattern the template, e.g. "${comment}ANALYZE ${tablename};"
	 * @return the filled template
	 * @throws MigrationServiceException when no template is given
	 */
	@Override
	public String doSqlReplacement(String replacementPattern) throws MigrationServiceException {
		if (replacementPattern == null) {
			throw new MigrationServiceException("No replacement pattern is defined for the matched pattern.");
		}
		Matcher matcher = TOKEN_PATTERN.matcher(replacementPattern);
		StringBuilder output = new StringBuilder(replacementPattern.length());
		while (matcher.find()) {
			String value = get(matcher.group(1));
			matcher.appendReplacement(output, Matcher.quoteReplacement(value == null ? "" : value));
		}
		matcher.appendTail(output);
		return output.toString();
	}
}
