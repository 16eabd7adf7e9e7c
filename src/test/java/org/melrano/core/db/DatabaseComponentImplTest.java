/*
 * Opens DatabaseComponentImpl on H2 in temporary folders and inspects the schema with plain JDBC
 * inside its transactions. It covers the indexes of a fresh database and the migrations from
 * versions 68 and 70. It also covers the failure names for a zero-filled file and for a schema
 * newer than the code, and batched purging of deleted messages. Each SQLException is wrapped in
 * DbException inside the transaction body.
 */
package org.melrano.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.event.EventBus;
import org.melrano.core.event.EventBusImpl;

/** The H2 database: schema, migrations, open failures and purging. */
public class DatabaseComponentImplTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final EventBus eventBus = new EventBusImpl();

    /**
     * Always the shared root, so closing and calling this again reopens the same database, which
     * the migration tests rely on.
     */
    private DatabaseComponentImpl open() {
        return open(folder.getRoot());
    }

    private DatabaseComponentImpl open(File dir) {
        DatabaseComponentImpl db = new DatabaseComponentImpl(dir, eventBus);
        db.open();
        return db;
    }

    /**
     * H2 keeps unquoted names upper-cased in INFORMATION_SCHEMA, so the name is upper-cased before
     * the lookup.
     */
    private static boolean hasIndex(Connection c, String name) throws SQLException {
        PreparedStatement ps = c.prepareStatement(
                "SELECT NULL FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = ?");
        ps.setString(1, name.toUpperCase());
        ResultSet rs = ps.executeQuery();
        boolean found = rs.next();
        ps.close();
        return found;
    }

    private static void execute(Connection c, String sql) throws SQLException {
        c.createStatement().execute(sql);
    }

    @Test
    public void freshDatabaseHasForeignKeyIndexesAndCurrentVersion() {
        DatabaseComponentImpl db = open();
        db.transaction(true, txn -> {
            try {
                Connection c = txn.getConnection();
                for (String sql : ForeignKeyIndexes.STATEMENTS) {
                    // The sixth word after splitting on spaces; for a statement shaped CREATE
                    // INDEX IF NOT EXISTS name ON t (c), that word is name.
                    String name = sql.split(" ")[5];
                    assertTrue(name, hasIndex(c, name));
                }
                assertTrue(hasIndex(c, "messageMetadataByGroupIdStateMessageId"));
                assertEquals(DatabaseComponentImpl.CODE_SCHEMA_VERSION,
                        DatabaseComponentImpl.getSchemaVersion(c));
            } catch (SQLException e) {
                throw new DbException(e);
            }
        });
        db.close();
    }

    @Test
    public void databaseAtVersion70LosesTheOldIndex() throws Exception {
        DatabaseComponentImpl db = open();
        db.transaction(false, txn -> {
            try {
                Connection c = txn.getConnection();
                // Recreates the old two-column index and marks the database as version 70, so the
                // next open runs the migrations from 70.
                execute(c, "CREATE INDEX messageMetadataByGroupIdState"
                        + " ON messageMetadata (groupId, state)");
                DatabaseComponentImpl.setSchemaVersion(c, 70);
            } catch (SQLException e) {
                throw new DbException(e);
            }
        });
        db.close();
        // Reopening is what triggers the migration.
        db = open();
        db.transaction(true, txn -> {
            try {
                Connection c = txn.getConnection();
                // The migration dropped the old index and raised the version to the code's
                // version.
                assertFalse(hasIndex(c, "messageMetadataByGroupIdState"));
                assertEquals(DatabaseComponentImpl.CODE_SCHEMA_VERSION,
                        DatabaseComponentImpl.getSchemaVersion(c));
            } catch (SQLException e) {
                throw new DbException(e);
            }
        });
        db.close();
    }

    @Test
    public void databaseAtVersion68GainsTheNewIndex() {
        DatabaseComponentImpl db = open();
        db.transaction(false, txn -> {
            try {
                Connection c = txn.getConnection();
                // The new index is dropped, then the migrations run straight from 68 on this
                // connection, without reopening.
                execute(c, "DROP INDEX messageMetadataByGroupIdStateMessageId");
                // No migration leads on from 69, so the runner stops there
                assertEquals(69, DatabaseComponentImpl.migrate(c, 68,
                        DatabaseComponentImpl.getMigrations()));
                assertTrue(hasIndex(c, "messageMetadataByGroupIdStateMessageId"));
            } catch (SQLException e) {
                throw new DbException(e);
            }
        });
        db.close();
    }

    @Test
    public void databaseThatCannotBeOpenedNamesItsFailure() throws Exception {
        File damaged = folder.newFolder();
        // H2 keeps a database named db in db.mv.db, and 4096 zero bytes there cannot be opened,
        // which is reported as CORRUPT.
        Files.write(new File(damaged, "db.mv.db").toPath(), new byte[4096]);
        try {
            open(damaged);
            fail();
        } catch (DbOpenFailureException e) {
            assertEquals("CORRUPT", e.getFailureClassName());
        }
        // The shared root is unaffected by the damaged folder. Marking it 72 relies on 72 being
        // above CODE_SCHEMA_VERSION, so the reopen fails as SCHEMA_TOO_NEW.
        DatabaseComponentImpl db = open();
        db.transaction(false, txn -> {
            try {
                DatabaseComponentImpl.setSchemaVersion(txn.getConnection(), 72);
            } catch (SQLException e) {
                throw new DbException(e);
            }
        });
        db.close();
        try {
            open();
            fail();
        } catch (DbOpenFailureException e) {
            assertEquals("SCHEMA_TOO_NEW", e.getFailureClassName());
        }
    }

    @Test
    public void purgeRemovesDeletedMessagesWithTheirRowsInBatches() {
        DatabaseComponentImpl db = open();
        // One more than a batch, so a single purge call cannot remove every deleted message.
        int deleted = DatabaseComponentImpl.PURGE_BATCH + 1;
        db.transaction(false, txn -> {
            try {
                Connection c = txn.getConnection();
                PreparedStatement ps = c.prepareStatement("INSERT INTO messages"
                        + " (messageId, groupId, deleted) VALUES (?, ?, ?)");
                // Rows 0 to deleted inclusive: row 0 is kept and the rest are flagged, so for a
                // batch of B there are B+2 messages with B+1 flagged.
                for (int i = 0; i <= deleted; i++) {
                    ps.setBytes(1, id(i));
                    ps.setBytes(2, id(0));
                    ps.setBoolean(3, i > 0);
                    ps.executeUpdate();
                }
                // Each message gets one metadata row, which the purge must remove with its
                // message.
                ps = c.prepareStatement("INSERT INTO messageMetadata"
                        + " (messageId, groupId, state, metaKey, metaValue)"
                        + " VALUES (?, ?, 0, 'k', X'00')");
                for (int i = 0; i <= deleted; i++) {
                    ps.setBytes(1, id(i));
                    ps.setBytes(2, id(0));
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                throw new DbException(e);
            }
        });
        // false means work was left after one batch; the second call finishes and returns true.
        assertFalse(db.purgeDeletedContent());
        assertTrue(db.purgeDeletedContent());
        db.transaction(true, txn -> {
            for (String table : new String[] {"messages", "messageMetadata"}) {
                // Only message 0 and its metadata row remain.
                assertEquals(1, count(txn.getConnection(), table));
            }
        });
        db.close();
    }

    /**
     * Only the first byte varies, so ids stay distinct only for i below 256.
     */
    private static byte[] id(int i) {
        byte[] id = new byte[32];
        id[0] = (byte) i;
        return id;
    }

    private static int count(Connection c, String table) {
        try {
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }
}
