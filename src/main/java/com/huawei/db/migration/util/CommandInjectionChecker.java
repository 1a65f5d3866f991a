package com.huawei.db.migration.util;

import java.util.regex.Pattern;

/**
 * Checks the text of an external command for shell metacharacters before it is run.
 */
public class CommandInjectionChecker {

	/**
	 * Characters that chain, substitute or redirect commands in a shell, and line breaks.
	 */
	private static final Pattern SHELL_METACHARACTERS = Pattern.compile("[;|&`$()<>\\r\\n]");

	/**
	 * Tells whether the command text holds a shell metacharacter. Paths with spaces, slashes, dots,
	 * dashes, colons, @, commas and brackets pass.
	 *
	 * @param command an argument, or the whole argument list as text
	 * @return true when a metacharacter is found
	 */
	public static boolean isExistsCommandInjection(String command) {
		return command != null && SHELL_METACHARACTERS.matcher(command).find();
	}
}
