package org.melrano.core.db;

import org.melrano.core.api.db.DbException;

/** One step of the schema, from its start version to its end version. */
interface Migration<T> {

    /** Changes the schema in the given transaction. */
    void migrate(T txn) throws DbException;

    /**
     * The stored version this step applies to.
     */
    int getStartVersion();

    int getEndVersion();
}
