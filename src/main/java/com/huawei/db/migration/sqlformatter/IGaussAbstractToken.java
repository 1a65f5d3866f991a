package com.huawei.db.migration.sqlformatter;

/**
 * One token of SQL text for the formatter. Types: 0 whitespace, 1 symbol, 2 keyword, 3 word
 * (identifier, number, quoted text), 5 comment.
 */
public interface IGaussAbstractToken {

	String getTokenString();

	void setTokenString(String tokenString);

	int getTokenType();
}
