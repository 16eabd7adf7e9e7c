package org.melrano.core.db;

import java.sql.SQLException;

import org.h2.api.ErrorCode;

/** Sorts the reasons why the database cannot be opened. */
final class SqlCipherOpenPolicy {

    /**
     * classify gives only CORRUPT, IN_USE or OTHER. The schema classes come from checks on the
     * stored version.
     */
    enum FailureClass {
        /** The files cannot be read as a database. */
        CORRUPT,
        /** Another process holds the database. */
        IN_USE,
        /** The stored schema is older than any migration reaches. */
        SCHEMA_TOO_OLD,
        /** The stored schema was written by a newer version of the program. */
        SCHEMA_TOO_NEW,
        OTHER
    }

    /**
     * Only the error code is looked at. Any code not listed, zero included, counts as OTHER.
     */
    static FailureClass classify(SQLException e) {
        switch (e.getErrorCode()) {
            case ErrorCode.FILE_CORRUPTED_1:
            case ErrorCode.FILE_VERSION_ERROR_1:
            case ErrorCode.IO_EXCEPTION_1:
                return FailureClass.CORRUPT;
            case ErrorCode.DATABASE_ALREADY_OPEN_1:
                return FailureClass.IN_USE;
            default:
                return FailureClass.OTHER;
        }
    }

    private SqlCipherOpenPolicy() {}
}
