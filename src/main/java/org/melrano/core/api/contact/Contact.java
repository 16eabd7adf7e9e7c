package org.melrano.core.api.contact;

import org.melrano.core.api.identity.Author;

/** A person added as a contact, with the ML-DSA key that goes with their author key. */
public class Contact {

    private final ContactId id;
    private final Author author;
    private final byte[] mlDsaSigPublicKey;

    public Contact(ContactId id, Author author, byte[] mlDsaSigPublicKey) {
        this.id = id;
        this.author = author;
        this.mlDsaSigPublicKey = mlDsaSigPublicKey.clone();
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
}
