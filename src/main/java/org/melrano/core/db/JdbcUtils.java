package org.melrano.core.db;

import java.sql.SQLException;
import java.sql.Statement;

/** Closes JDBC resources on error paths, where a second failure must not hide the first. */
class JdbcUtils {

    /**
     * A null statement is allowed, and a failure to close is swallowed.
     */
    static void tryToClose(Statement s) {
        try {
            if (s != null) s.close();
        } catch (SQLException ignored) {
        }
    }

    private JdbcUtils() {}
}
