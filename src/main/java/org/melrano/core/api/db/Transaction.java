package org.melrano.core.api.db;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.melrano.core.api.event.Event;

/**
 * A database transaction, handed to the tasks that {@link DatabaseComponent} runs. Events
 * attached to it are broadcast once it commits, and dropped if it rolls back.
 */
public class Transaction {

    private final Connection txn;
    /**
     * Kept in attach order, with duplicates kept.
     */
    private final List<Event> events = new ArrayList<>();

    public Transaction(Connection txn) {
        this.txn = txn;
    }

    /** The JDBC connection the transaction runs on, for the core's own SQL. */
    public Connection getConnection() {
        return txn;
    }

    /** Queues an event to be broadcast after the transaction commits. */
    public void attach(Event e) {
        events.add(e);
    }

    /**
     * Returns the live list, so an event added through it counts as attached.
     */
    public List<Event> getEvents() {
        return events;
    }
}
