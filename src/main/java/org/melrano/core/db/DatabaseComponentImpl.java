/*
 * Opens an H2 database file over JDBC, creates or migrates its schema, and runs tasks in
 * transactions over pooled connections. open sets the url, compares the stored schema version with
 * CODE_SCHEMA_VERSION, then applies migrations or creates the schema, commits, and keeps that
 * connection in the pool. open must come before any transaction, since createConnection fails
 * while url is null. Each transaction takes an idle connection or makes a new one, and commits
 * after the task returns. endTransaction then rolls back if needed, pools the connection while
 * open, and broadcasts events only after a commit.
 */
package org.melrano.core.db;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.h2.Driver;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbCallable;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.DbRunnable;
import org.melrano.core.api.db.NullableDbCallable;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.event.Event;
import org.melrano.core.api.event.EventBus;

import static java.util.logging.Logger.getLogger;
import static org.melrano.core.db.JdbcUtils.tryToClose;

/** The database, an H2 file in the given folder, reached through JDBC. */
public class DatabaseComponentImpl implements DatabaseComponent {

    private static final Logger LOG = getLogger(DatabaseComponentImpl.class.getName());

    /** The schema version that {@link #SCHEMA} creates and the migrations end at. */
    static final int CODE_SCHEMA_VERSION = 71;
    /** Where the stored schema version is kept, in the settings table. */
    static final String DB_NAMESPACE = "db", SCHEMA_VERSION_KEY = "schemaVersion";
    /** How many deleted messages one purge removes. */
    static final int PURGE_BATCH = 100;

    /**
     * createSchema runs these in order on a fresh database only, so existing databases change
     * shape only through migrations. The index serves lookups by group, then state, then message.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE settings (namespace VARCHAR NOT NULL,"
                    + " settingKey VARCHAR NOT NULL, settingValue VARCHAR NOT NULL,"
                    + " PRIMARY KEY (namespace, settingKey))",
            "CREATE TABLE contacts (contactId INT NOT NULL,"
                    + " localAuthorId BINARY(32) NOT NULL, PRIMARY KEY (contactId))",
            "CREATE TABLE groupVisibilities (contactId INT NOT NULL,"
                    + " groupId BINARY(32) NOT NULL, PRIMARY KEY (contactId, groupId))",
            "CREATE TABLE messages (messageId BINARY(32) NOT NULL,"
                    + " groupId BINARY(32) NOT NULL, deleted BOOLEAN DEFAULT FALSE NOT NULL,"
                    + " PRIMARY KEY (messageId))",
            "CREATE TABLE messageMetadata (messageId BINARY(32) NOT NULL,"
                    + " groupId BINARY(32) NOT NULL, state INT NOT NULL,"
                    + " metaKey VARCHAR NOT NULL, metaValue VARBINARY NOT NULL,"
                    + " PRIMARY KEY (messageId, metaKey))",
            "CREATE TABLE messageDependencies (groupId BINARY(32) NOT NULL,"
                    + " messageId BINARY(32) NOT NULL, dependencyId BINARY(32) NOT NULL)",
            "CREATE TABLE offers (messageId BINARY(32) NOT NULL,"
                    + " contactId INT NOT NULL, PRIMARY KEY (messageId, contactId))",
            "CREATE TABLE statuses (messageId BINARY(32) NOT NULL,"
                    + " contactId INT NOT NULL, groupId BINARY(32) NOT NULL,"
                    + " PRIMARY KEY (messageId, contactId))",
            "CREATE TABLE outgoingKeys (keySetId INT NOT NULL, contactId INT,"
                    + " pendingContactId BINARY(32), PRIMARY KEY (keySetId))",
            "CREATE TABLE incomingKeys (keySetId INT NOT NULL)",
            "CREATE INDEX messageMetadataByGroupIdStateMessageId"
                    + " ON messageMetadata (groupId, state, messageId)",
    };

    /** The tables a purged message's rows are deleted from, its own row last. */
    private static final String[] MESSAGE_TABLES =
            {"messageMetadata", "messageDependencies", "offers", "statuses", "messages"};

    /**
     * The folder that open creates; the H2 file path is "db" inside it.
     */
    private final File dir;
    private final EventBus eventBus;
    /**
     * Holds the idle connections, newest last; its monitor also guards url.
     */
    private final Deque<Connection> connections = new ArrayDeque<>();
    /**
     * Null before open and after close. While it is null, createConnection refuses to connect, and
     * endTransaction closes connections instead of pooling them.
     */
    private String url = null; // Guarded by connections

    public DatabaseComponentImpl(File dir, EventBus eventBus) {
        this.dir = dir;
        this.eventBus = eventBus;
    }

    /**
     * The order matters, because migrate walks this list only once.
     */
    static List<Migration<Connection>> getMigrations() {
        return Arrays.asList(new Migration68_69(), new Migration70_71());
    }

    /**
     * Applies each migration that starts at the current version, in turn.
     *
     * @return the version reached
     */
    static int migrate(Connection txn, int version, List<Migration<Connection>> migrations)
            throws DbException {
        // Migrations that start at the current version run in list order. With 68→69 listed before
        // 69→70, version 68 passes through both and 70 is returned; listed the other way round,
        // only 68→69 runs and 69 is returned.
        for (Migration<Connection> m : migrations) {
            if (m.getStartVersion() != version) continue;
            m.migrate(txn);
            LOG.info("Migrated schema from version " + version + " to " + m.getEndVersion());
            version = m.getEndVersion();
        }
        return version;
    }

    @Override
    public void open() throws DbException {
        // Makes the folder and any missing parents before H2 creates its files there.
        dir.mkdirs();
        synchronized (connections) {
            // Set before createConnection, which reads it under the same lock.
            url = "jdbc:h2:" + new File(dir, "db").getAbsolutePath();
        }
        Connection txn = null;
        try {
            txn = createConnection();
            // H2 stores unquoted names in upper case, so the settings table is looked up as
            // SETTINGS. Its absence marks a new database.
            if (tableExists(txn, "SETTINGS")) {
                int version = getSchemaVersion(txn);
                // A schema newer than this code is refused before any migration can touch it.
                if (version > CODE_SCHEMA_VERSION) {
                    throw new DbOpenFailureException(
                            SqlCipherOpenPolicy.FailureClass.SCHEMA_TOO_NEW, null);
                }
                version = migrate(txn, version, getMigrations());
                // A stored version that the migrations cannot carry all the way up is refused
                // rather than used.
                if (version != CODE_SCHEMA_VERSION) {
                    throw new DbOpenFailureException(
                            SqlCipherOpenPolicy.FailureClass.SCHEMA_TOO_OLD, null);
                }
            } else {
                createSchema(txn);
                LOG.info("Created schema version " + CODE_SCHEMA_VERSION);
            }
            // Written for both new and migrated databases; the MERGE replaces any existing row.
            setSchemaVersion(txn, CODE_SCHEMA_VERSION);
            // Auto-commit is off, so the schema work becomes visible only here.
            txn.commit();
        } catch (SQLException | RuntimeException e) {
            // On an SQL or runtime failure, the connection is closed and url is cleared, so later
            // transactions fail with "Database not open".
            try {
                if (txn != null) txn.close();
            } catch (SQLException ignored) {
            }
            synchronized (connections) {
                url = null;
            }
            // DbException subtypes such as DbOpenFailureException keep their type; other
            // exceptions are wrapped.
            throw e instanceof DbException ? (DbException) e : new DbException(e);
        }
        synchronized (connections) {
            // The connection used for opening becomes the first pooled one.
            connections.add(txn);
        }
    }

    @Override
    public void close() throws DbException {
        synchronized (connections) {
            // Cleared under the pool lock before closing, so a transaction ending at the same time
            // closes its connection instead of returning it to the pool.
            url = null;
            try {
                for (Connection c : connections) c.close();
            } catch (SQLException e) {
                throw new DbException(e);
            } finally {
                connections.clear();
            }
        }
    }

    private Connection createConnection() throws DbException {
        String u;
        synchronized (connections) {
            // Only the read of url holds the lock; the connect happens outside it, so a slow
            // connect does not block the pool.
            u = url;
        }
        if (u == null) throw new DbException(new IllegalStateException("Database not open"));
        try {
            Connection c = Driver.load().connect(u, new Properties());
            // Every connection runs with explicit commits, which the transaction methods rely on.
            c.setAutoCommit(false);
            return c;
        } catch (SQLException e) {
            // Connect failures are sorted into classes such as CORRUPT or IN_USE by the H2 error
            // code.
            throw new DbOpenFailureException(SqlCipherOpenPolicy.classify(e), e);
        }
    }

    private static boolean tableExists(Connection txn, String table) throws SQLException {
        PreparedStatement ps = txn.prepareStatement("SELECT NULL"
                + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ?");
        ps.setString(1, table);
        ResultSet rs = ps.executeQuery();
        // The query returns one row per matching table in the PUBLIC schema, so any row means the
        // table exists.
        boolean exists = rs.next();
        ps.close();
        return exists;
    }

    /** Creates the tables and their indexes, including one on each foreign key column. */
    private static void createSchema(Connection txn) throws SQLException {
        Statement s = txn.createStatement();
        try {
            for (String sql : SCHEMA) s.executeUpdate(sql);
            // The foreign-key indexes are created after all the tables, which they must refer to.
            for (String sql : ForeignKeyIndexes.STATEMENTS) s.executeUpdate(sql);
        } finally {
            tryToClose(s);
        }
    }

    static int getSchemaVersion(Connection txn) throws SQLException {
        PreparedStatement ps = txn.prepareStatement("SELECT settingValue FROM settings"
                + " WHERE namespace = ? AND settingKey = ?");
        ps.setString(1, DB_NAMESPACE);
        ps.setString(2, SCHEMA_VERSION_KEY);
        ResultSet rs = ps.executeQuery();
        // Returns -1 when no version row is stored; the value is kept as a string and parsed here.
        int version = rs.next() ? Integer.parseInt(rs.getString(1)) : -1;
        ps.close();
        return version;
    }

    static void setSchemaVersion(Connection txn, int version) throws SQLException {
        // MERGE with KEY (namespace, settingKey) updates the existing row or inserts a new one.
        PreparedStatement ps = txn.prepareStatement("MERGE INTO settings"
                + " (namespace, settingKey, settingValue) KEY (namespace, settingKey)"
                + " VALUES (?, ?, ?)");
        ps.setString(1, DB_NAMESPACE);
        ps.setString(2, SCHEMA_VERSION_KEY);
        ps.setString(3, String.valueOf(version));
        ps.executeUpdate();
        ps.close();
    }

    private Transaction startTransaction() throws DbException {
        Connection c;
        synchronized (connections) {
            // poll gives null when the pool is empty, and a new connection is opened then. The
            // pool can therefore grow to as many connections as ran at once.
            c = connections.poll();
        }
        if (c == null) c = createConnection();
        return new Transaction(c);
    }

    private void commitTransaction(Transaction txn) throws DbException {
        try {
            txn.getConnection().commit();
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Rolls back what was not committed and hands the connection back. */
    private void endTransaction(Transaction txn, boolean committed) {
        Connection c = txn.getConnection();
        try {
            // Anything the task left uncommitted is undone before the connection is reused.
            if (!committed) c.rollback();
            synchronized (connections) {
                // Pool the connection only while the database is open; otherwise it is closed
                // below, outside the lock.
                if (url != null) {
                    connections.add(c);
                    c = null;
                }
            }
            if (c != null) c.close();
        } catch (SQLException ignored) {
        }
        // Events go out only after a commit, once the connection is back. A rolled-back
        // transaction's events are dropped.
        if (committed) for (Event e : txn.getEvents()) eventBus.broadcast(e);
    }

    @Override
    public <E extends Exception> void transaction(boolean readOnly, DbRunnable<E> task)
            throws DbException, E {
        // A runnable is run as a callable that returns null, so all three entry points share one
        // path.
        transactionWithNullableResult(readOnly, txn -> {
            task.run(txn);
            return null;
        });
    }

    @Override
    public <R, E extends Exception> R transactionWithResult(boolean readOnly,
            DbCallable<R, E> task) throws DbException, E {
        return transactionWithNullableResult(readOnly, task::call);
    }

    @Override
    public <R, E extends Exception> R transactionWithNullableResult(boolean readOnly,
            NullableDbCallable<R, E> task) throws DbException, E {
        Transaction txn = startTransaction();
        // Set only after commit succeeds. If the task or the commit throws, endTransaction rolls
        // back and the exception propagates.
        boolean committed = false;
        try {
            R result = task.call(txn);
            commitTransaction(txn);
            committed = true;
            return result;
        } finally {
            endTransaction(txn, committed);
        }
    }

    @Override
    public boolean purgeDeletedContent() throws DbException {
        // Each call purges one batch in its own transaction.
        int purged = transactionWithResult(false, txn -> {
            try {
                return purge(txn.getConnection());
            } catch (SQLException e) {
                throw new DbException(e);
            }
        });
        LOG.info("Purged " + purged + " deleted messages");
        // True when fewer than a full batch was found. For example, 37 or 0 purged gives true,
        // while 100 gives false and more may remain.
        return purged < PURGE_BATCH;
    }

    /** Removes up to a batch of the messages marked as deleted, with their rows. */
    private static int purge(Connection txn) throws SQLException {
        List<byte[]> ids = new ArrayList<>();
        // Collects up to PURGE_BATCH ids first, so the deletes below all work on the same set.
        PreparedStatement ps = txn.prepareStatement(
                "SELECT messageId FROM messages WHERE deleted = TRUE LIMIT ?");
        ps.setInt(1, PURGE_BATCH);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) ids.add(rs.getBytes(1));
        ps.close();
        // One batched DELETE per table, with the messages row removed last. If no ids were found,
        // each batch is empty.
        for (String table : MESSAGE_TABLES) {
            ps = txn.prepareStatement("DELETE FROM " + table + " WHERE messageId = ?");
            for (byte[] id : ids) {
                ps.setBytes(1, id);
                ps.addBatch();
            }
            ps.executeBatch();
            ps.close();
        }
        // The count of messages selected, which is also how many were purged.
        return ids.size();
    }
}
