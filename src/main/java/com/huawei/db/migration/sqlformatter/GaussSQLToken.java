package com.huawei.db.migration.sqlformatter;

import java.util.Objects;

/**
 * A token of the given type and text. Tokens with the same type and text are equal, so the
 * formatter can look one up with indexOf.
 */
public class GaussSQLToken implements IGaussAbstractToken {

	private final int tokenType;
	private String tokenString;

	public GaussSQLToken(int tokenType, String tokenString) {
		this.tokenType = tokenType;
		this.tokenString = tokenString;
	}

	@Override
	public String getTokenString() {
		return tokenString;
	}

	@Override
	public void setTokenString(String tokenString) {
		this.tokenString = tokenString;
	}

	@Override
	public int getTokenType() {
		return tokenType;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GaussSQLToken)) {
			return false;
		}
		GaussSQLToken other = (GaussSQLToken) obj;
		return tokenType == other.tokenType && Objects.equals(tokenString, other.tokenString);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tokenType, tokenString);
	}

	@Override
	public String toString() {
		return tokenString;
	}
}
