/*
 * Registers a validator and an incoming-message hook for one client at major version 1 on a real
 * database, then passes three messages to messageReceived. A message reaches the hook, carrying
 * the metadata the validator built, only when a validator is registered for its client and major
 * version and that validator does not throw FormatException. messageReceived returns true in that
 * case and false in the others.
 */
package org.melrano.core.validation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrano.core.api.FormatException;
import org.melrano.core.api.db.Metadata;
import org.melrano.core.api.sync.ClientId;
import org.melrano.core.api.sync.Message;
import org.melrano.core.api.sync.MessageId;
import org.melrano.core.db.DatabaseComponentImpl;
import org.melrano.core.event.EventBusImpl;

public class ValidationManagerImplTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void validMessageReachesItsClientsHookInvalidOneDoesNot() {
        DatabaseComponentImpl db = new DatabaseComponentImpl(folder.getRoot(), new EventBusImpl());
        db.open();
        ValidationManagerImpl validationManager = new ValidationManagerImpl(db);
        ClientId client = new ClientId("test");
        // An empty body throws FormatException; any other body is copied into the metadata under
        // "body".
        validationManager.registerMessageValidator(client, 1, m -> {
            if (m.getBody().length == 0) throw new FormatException();
            Metadata meta = new Metadata();
            meta.put("body", m.getBody());
            return meta;
        });
        List<byte[]> hooked = new ArrayList<>();
        // The hook records the body from the metadata, so the list shows which messages got
        // through and with what metadata.
        validationManager.registerIncomingMessageHook(client, 1,
                (txn, m, meta) -> hooked.add(meta.get("body")));

        assertTrue(validationManager.messageReceived(message(client, 1, new byte[] {9})));
        // The empty body fails validation, so the result is false and the hook is not called.
        assertFalse(validationManager.messageReceived(message(client, 1, new byte[0])));
        // Another major version of the client has no validator.
        assertFalse(validationManager.messageReceived(message(client, 2, new byte[] {8})));
        // Only the first of the three messages reached the hook.
        assertEquals(1, hooked.size());
        assertArrayEquals(new byte[] {9}, hooked.get(0));
        db.close();
    }

    private static Message message(ClientId client, int majorVersion, byte[] body) {
        // The id and the second array are fixed, so only the client, the major version and the
        // body vary between messages.
        return new Message(new MessageId(new byte[32]), new byte[32], client, majorVersion, 0, body);
    }
}
