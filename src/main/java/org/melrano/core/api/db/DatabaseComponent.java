package org.melrano.core.api.db;

/**
 * The database. Each task runs in a transaction that commits when the task returns and rolls
 * back when it throws; the task's exception is rethrown.
 */
public interface DatabaseComponent {

    /**
     * Opens the database, creating the schema or migrating the stored one to the current
     * version.
     *
     * @throws DbException if the database cannot be opened
     */
    void open() throws DbException;

    /** Closes the database. */
    void close() throws DbException;

    <E extends Exception> void transaction(boolean readOnly, DbRunnable<E> task)
            throws DbException, E;

    <R, E extends Exception> R transactionWithResult(boolean readOnly,
            DbCallable<R, E> task) throws DbException, E;

    <R, E extends Exception> R transactionWithNullableResult(boolean readOnly,
            NullableDbCallable<R, E> task) throws DbException, E;

    /**
     * Removes a batch of the content marked as deleted.
     *
     * @return true if no deleted content is left, false if another purge is needed
     */
    boolean purgeDeletedContent() throws DbException;
}
