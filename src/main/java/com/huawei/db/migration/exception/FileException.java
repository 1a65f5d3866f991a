package com.huawei.db.migration.exception;

/**
 * Unchecked exception raised when a file or folder the tool needs is not usable.
 */
public class FileException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * This constructor initializes the object with the given error message.
	 */
	public FileException(String errMsg) {
		super(errMsg);
	}
}
