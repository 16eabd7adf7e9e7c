/*
 * Moves the schema from version 70 to 71 by dropping the messageMetadataByGroupIdState index.
 */
package org.melrano.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.melrano.core.api.db.DbException;

import static org.melrano.core.db.JdbcUtils.tryToClose;

/** Drops the messageMetadata index on (groupId, state). */
class Migration70_71 implements Migration<Connection> {

    @Override
    public void migrate(Connection txn) throws DbException {
        Statement s = null;
        try {
            s = txn.createStatement();
            // IF EXISTS lets this succeed where the index is absent. The index from the 68 to 69
            // step starts with the same two columns.
            s.execute("DROP INDEX IF EXISTS messageMetadataByGroupIdState");
            s.close();
        } catch (SQLException e) {
            tryToClose(s);
            throw new DbException(e);
        }
    }

    @Override
    public int getStartVersion() {
        return 70;
    }

    @Override
    public int getEndVersion() {
        return 71;
    }
}
