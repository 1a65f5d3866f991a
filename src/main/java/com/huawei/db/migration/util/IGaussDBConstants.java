package com.huawei.db.migration.util;

/**
 * Constants shared by the GaussDB conversion code.
 */
public interface IGaussDBConstants {
	/**
	 * Line separator written between output lines.
	 */
	public static final String NEW_LINE = "\n";
}
