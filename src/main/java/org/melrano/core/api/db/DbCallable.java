package org.melrano.core.api.db;

/** A task run in a transaction, returning a result. */
public interface DbCallable<R, E extends Exception> {

    /**
     * Throwing E rolls the transaction back, and E reaches the caller.
     */
    R call(Transaction txn) throws DbException, E;
}
