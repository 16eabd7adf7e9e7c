/*
 * Holds ten index statements, each on a foreign key column. They cover contacts,
 * groupVisibilities, messages, messageDependencies, offers, statuses, outgoingKeys and
 * incomingKeys, and two of those tables get two indexes each. Every statement uses IF NOT EXISTS,
 * so executing the set again on a database that already has these indexes does not fail.
 */
package org.melrano.core.db;

/** Statements creating indexes on foreign key columns. */
/* package */ final class ForeignKeyIndexes {

    static final String[] STATEMENTS = {
            "CREATE INDEX IF NOT EXISTS contactsByLocalAuthorId"
                    + " ON contacts (localAuthorId)",
            "CREATE INDEX IF NOT EXISTS groupVisibilitiesByGroupId"
                    + " ON groupVisibilities (groupId)",
            "CREATE INDEX IF NOT EXISTS messagesByGroupId"
                    + " ON messages (groupId)",
            "CREATE INDEX IF NOT EXISTS messageDependenciesByMessageId"
                    + " ON messageDependencies (messageId)",
            "CREATE INDEX IF NOT EXISTS messageDependenciesByGroupId"
                    + " ON messageDependencies (groupId)",
            "CREATE INDEX IF NOT EXISTS offersByContactId"
                    + " ON offers (contactId)",
            "CREATE INDEX IF NOT EXISTS statusesByGroupId"
                    + " ON statuses (groupId)",
            "CREATE INDEX IF NOT EXISTS outgoingKeysByContactId"
                    + " ON outgoingKeys (contactId)",
            "CREATE INDEX IF NOT EXISTS outgoingKeysByPendingContactId"
                    + " ON outgoingKeys (pendingContactId)",
            "CREATE INDEX IF NOT EXISTS incomingKeysByKeySetId"
                    + " ON incomingKeys (keySetId)",
    };

    /**
     * The private constructor prevents instances; the class only carries the statement array.
     */
    private ForeignKeyIndexes() {}
}
