package org.melrano.core.api.sync.validation;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Metadata;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.sync.ClientId;
import org.melrano.core.api.sync.Message;

/**
 * Hands each message to the validator of its client, and a valid one with its metadata to the
 * client's incoming message hook.
 */
public interface ValidationManager {

    /**
     * Keyed by client and major version, so each major version needs its own validator.
     */
    void registerMessageValidator(ClientId c, int majorVersion, MessageValidator v);

    /**
     * The hook receives the metadata that the matching validator returned.
     */
    void registerIncomingMessageHook(ClientId c, int majorVersion, IncomingMessageHook hook);

    interface MessageValidator {

        /**
         * The metadata of a valid message.
         *
         * @throws FormatException if the message is invalid
         */
        Metadata validateMessage(Message m) throws FormatException;
    }

    interface IncomingMessageHook {

        /** Called in a transaction for each valid message. */
        void incomingMessage(Transaction txn, Message m, Metadata meta) throws DbException;
    }
}
