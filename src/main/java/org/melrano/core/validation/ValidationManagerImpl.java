package org.melrano.core.validation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.db.DatabaseComponent;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Metadata;
import org.melrano.core.api.sync.ClientId;
import org.melrano.core.api.sync.Message;
import org.melrano.core.api.sync.validation.ValidationManager;

/** Holds the validator and hook of each client version; messages arrive through messageReceived. */
@Singleton
public class ValidationManagerImpl implements ValidationManager {

    private static final Logger LOG = Logger.getLogger(ValidationManagerImpl.class.getName());

    private final DatabaseComponent db;
    private final Map<String, MessageValidator> validators = new ConcurrentHashMap<>();
    private final Map<String, IncomingMessageHook> hooks = new ConcurrentHashMap<>();

    @Inject
    public ValidationManagerImpl(DatabaseComponent db) {
        this.db = db;
    }

    /**
     * Validators and hooks share this key, so a client whose string is "abc" at major version 2 is
     * filed under "abc/2"; minor versions share one entry.
     */
    private static String key(ClientId c, int majorVersion) {
        return c.getString() + "/" + majorVersion;
    }

    @Override
    public void registerMessageValidator(ClientId c, int majorVersion, MessageValidator v) {
        // Registering again for the same client and major version replaces the earlier validator.
        validators.put(key(c, majorVersion), v);
    }

    @Override
    public void registerIncomingMessageHook(ClientId c, int majorVersion,
            IncomingMessageHook hook) {
        hooks.put(key(c, majorVersion), hook);
    }

    /**
     * Validates a received message with its client's validator and hands a valid one to the
     * client's hook. A message no validator is registered for, or an invalid one, is dropped.
     *
     * @return whether the message was valid
     */
    public boolean messageReceived(Message m) throws DbException {
        String key = key(m.getClientId(), m.getMajorVersion());
        MessageValidator validator = validators.get(key);
        // A message with no registered validator is dropped without logging.
        if (validator == null) return false;
        Metadata meta;
        try {
            // Only a FormatException counts as an invalid message; other exceptions propagate to
            // the caller.
            meta = validator.validateMessage(m);
        } catch (FormatException e) {
            LOG.info("Invalid message for " + key);
            return false;
        }
        IncomingMessageHook hook = hooks.get(key);
        // A valid message is reported valid even when no hook is registered; the hook runs inside
        // a database transaction.
        if (hook != null) db.transaction(false, txn -> hook.incomingMessage(txn, m, meta));
        return true;
    }
}
