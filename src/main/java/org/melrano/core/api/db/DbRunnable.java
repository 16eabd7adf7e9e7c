package org.melrano.core.api.db;

/** A task run in a transaction, with no result. */
public interface DbRunnable<E extends Exception> {

    /**
     * Throwing rolls the transaction back, and the exception reaches the caller.
     */
    void run(Transaction txn) throws DbException, E;
}
