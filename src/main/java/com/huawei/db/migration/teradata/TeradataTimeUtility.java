package com.huawei.db.migration.teradata;

/**
 * Teradata TIME used as a value, the current time of the session.
 */
public class TeradataTimeUtility {

	/**
	 * TIME used as a value, such as "SELECT TIME" or "t < TIME", becomes CURRENT_TIME. TIME as a
	 * type ("TIME(0)", "CAST(x AS TIME)", "TIME ZONE") stays.
	 */
	public static String doUserEnvironmentTime(String input) {
		return TeradataDateFormatUtility.replaceValueKeyword(input, "TIME", "CURRENT_TIME");
	}

}
