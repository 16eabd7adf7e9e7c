package org.melrano.core.api.identity;

import org.melrano.core.api.crypto.HybridSignaturePrivateKey;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;

/** The local identity, created once with its hybrid key pair and kept in the database. */
public interface IdentityManager {

    /**
     * The returned author carries only the Ed25519 key. The ML-DSA key comes from
     * getLocalMlDsaSigPublicKey.
     */
    LocalAuthor getLocalAuthor(Transaction txn) throws DbException;

    /** The ML-DSA public key that goes with the local author's key. */
    byte[] getLocalMlDsaSigPublicKey() throws DbException;

    /** The local author's hybrid private key; the caller clears it after use. */
    HybridSignaturePrivateKey getLocalPrivateKey() throws DbException;
}
