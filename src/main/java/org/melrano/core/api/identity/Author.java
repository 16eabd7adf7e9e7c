package org.melrano.core.api.identity;

import org.melrano.core.api.crypto.PublicKey;

/** A person known by a name and the Ed25519 public key they sign with. */
public class Author {

    private final String name;
    private final PublicKey publicKey;

    /**
     * The name may be empty: a stored contact without one reads back as "".
     */
    public Author(String name, PublicKey publicKey) {
        this.name = name;
        this.publicKey = publicKey;
    }

    public String getName() {
        return name;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
