package org.melrano.core.api.identity;

import org.melrano.core.api.crypto.PublicKey;

/** The author this device's user is known as. */
public class LocalAuthor extends Author {

    /**
     * Contacts are built with this key, and their group ids are hashed with it.
     */
    public LocalAuthor(String name, PublicKey publicKey) {
        super(name, publicKey);
    }
}
