package org.melrano.crypto;

import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.contact.ContactManager;
import org.melrano.core.api.db.Transaction;
import org.melrano.wire.ZwfStreamCounter;

/**
 * Retires a contact's ZWF stream counter and clears its stored high-water mark whenever the
 * contact is added or removed.
 */
public class StreamCounterContactHook implements ContactManager.ContactHook {
    private final ZwfStreamCounter counter;
    private final SettingsStreamCounterStore store;

    /**
     * Constructor.
     *
     * @param counter The running ZWF stream counter to be retired.
     * @param store The settings store the high-water marks live in.
     */
    public StreamCounterContactHook(final ZwfStreamCounter counter,
            final SettingsStreamCounterStore store) {
        this.counter = counter;
        this.store = store;
    }

    private void reset(final Transaction transaction, final Contact contact) {
        // The numeric id keys both the live counter and the stored high-water mark.
        final int contactId = contact.getId().getInt();

        // The in-memory counter is retired before the stored mark is cleared, both inside the
        // caller's transaction.
        this.counter.retireContact(contactId);
        this.store.clearHighWater(transaction, contactId);
    }

    /** {@inheritDoc} */
    @Override
    public void addingContact(final Transaction transaction, final Contact contact) {
        // Adding and removing share one path so a contact id never starts with leftover counter
        // state.
        reset(transaction, contact);
    }

    /** {@inheritDoc} */
    @Override
    public void removingContact(final Transaction transaction, final Contact contact) {
        reset(transaction, contact);
    }
}
