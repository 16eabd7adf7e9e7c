package org.melrano.core.api.db;

/** A task run in a transaction, returning a result that may be null. */
public interface NullableDbCallable<R, E extends Exception> {

    /**
     * Run by transactionWithNullableResult, where returning null is allowed.
     */
    R call(Transaction txn) throws DbException, E;
}
