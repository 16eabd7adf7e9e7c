package org.melrano.core.api.db;

/** A database operation failed. Unchecked, so settings readers need not declare it. */
public class DbException extends RuntimeException {

    public DbException() {
        super();
    }

    /**
     * Wraps the cause, such as a FormatException from stored data.
     */
    public DbException(Throwable cause) {
        super(cause);
    }
}
