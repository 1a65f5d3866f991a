package com.huawei.db.migration.exception;

/**
 * Unchecked exception raised by the migration services.
 *
 */
public class MigrationServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Only the InterruptedException constructor sets this to true. Exceptions built from a message
     * always report false.
     */
    private boolean isInterrupted;

    /**
     * This constructor initialize the object with the given error message
     */
    public MigrationServiceException(String errMsg) {
        super(errMsg);
    }

    /**
     * This constructor wraps an interruption and marks the exception as interrupted.
     */
    public MigrationServiceException(InterruptedException interruptedException) {
        // Only the interruption's message is carried over. The InterruptedException itself is not
        // attached as the cause.
        super(interruptedException.getMessage());
        isInterrupted = true;
    }

    public boolean isInterrupted() {
        return this.isInterrupted;
    }
}
