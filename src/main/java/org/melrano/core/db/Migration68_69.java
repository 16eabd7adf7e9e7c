/*
 * Moves the schema from version 68 to 69 by adding a composite index on messageMetadata (groupId,
 * state, messageId) through the supplied connection.
 */
package org.melrano.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.melrano.core.api.db.DbException;

import static org.melrano.core.db.JdbcUtils.tryToClose;

/** Adds an index on messageMetadata (groupId, state, messageId). */
class Migration68_69 implements Migration<Connection> {

    @Override
    public void migrate(Connection txn) throws DbException {
        Statement s = null;
        try {
            s = txn.createStatement();
            // IF NOT EXISTS lets this step succeed when the index is already present.
            s.execute(
                    "CREATE INDEX IF NOT EXISTS "
                            + "messageMetadataByGroupIdStateMessageId "
                            + "ON messageMetadata "
                            + "(groupId, state, messageId)");
            s.close();
        } catch (SQLException e) {
            // s is still null if createStatement failed. Either way the SQLException is rethrown
            // wrapped in DbException.
            tryToClose(s);
            throw new DbException(e);
        }
    }

    @Override
    public int getStartVersion() {
        return 68;
    }

    @Override
    public int getEndVersion() {
        return 69;
    }
}
