/*
 * Signals that the database could not be opened, keeping the SqlCipherOpenPolicy failure class for
 * callers, who read it by name.
 */
package org.melrano.core.db;

import org.melrano.core.api.db.DbException;

/** Database open failure carrying the classified failure reason. */
public class DbOpenFailureException extends DbException {

    private final SqlCipherOpenPolicy.FailureClass failureClass;

    DbOpenFailureException(SqlCipherOpenPolicy.FailureClass failureClass, Throwable cause) {
        // If cause is null, a new Exception whose message is the failure class name becomes the
        // cause, so the superclass always receives one.
        super(cause == null ? new Exception(failureClass.name()) : cause);
        this.failureClass = failureClass;
    }

    public String getFailureClassName() {
        return failureClass.name();
    }
}
