package org.melrano.core.api.contact;

import org.melrano.core.api.crypto.PublicKey;
import org.melrano.core.api.identity.Author;

/**
 * A person added as a contact, with the ML-DSA key that goes with their author key and the
 * public key of the local author the contact was added by.
 */
public class Contact {

    private final ContactId id;
    private final Author author;
    private final byte[] mlDsaSigPublicKey;
    /**
     * The key of our own author who added the contact, not the contact's key.
     */
    private final PublicKey localAuthorKey;

    public Contact(ContactId id, Author author, byte[] mlDsaSigPublicKey,
            PublicKey localAuthorKey) {
        this.id = id;
        this.author = author;
        // Copied in here and out in the getter, so no caller can change the stored key.
        this.mlDsaSigPublicKey = mlDsaSigPublicKey.clone();
        this.localAuthorKey = localAuthorKey;
    }

    public ContactId getId() {
        return id;
    }

    public Author getAuthor() {
        return author;
    }

    public byte[] getMlDsaSigPublicKey() {
        return mlDsaSigPublicKey.clone();
    }

    public PublicKey getLocalAuthorKey() {
        return localAuthorKey;
    }
}
