/*
 * Creates this device's hybrid signing identity, with its Ed25519 and ML-DSA parts, when the
 * database is first opened. It stores the name and all four keys as hex strings in settings, and
 * its getters read them back. Creation runs as an open-database hook inside the opening
 * transaction, so it must come before any getter is used; until then parse finds no public key and
 * the getters throw DbException. getLocalAuthor reads in the caller's transaction, while the two
 * key getters read settings outside one.
 */
package org.melrano.core.identity;

import java.util.logging.Logger;

import javax.inject.Inject;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.HybridSignaturePrivateKey;
import org.melrano.core.api.crypto.HybridSignaturePublicKey;
import org.melrano.core.api.crypto.KeyPair;
import org.melrano.core.api.crypto.SignaturePublicKey;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.identity.IdentityManager;
import org.melrano.core.api.identity.LocalAuthor;
import org.melrano.core.api.lifecycle.LifecycleManager.OpenDatabaseHook;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.util.StringUtils;

/** Keeps the local identity in the settings namespace {@link #NAMESPACE}. */
class IdentityManagerImpl implements IdentityManager, OpenDatabaseHook {

    private static final Logger LOG = Logger.getLogger(IdentityManagerImpl.class.getName());

    static final String NAMESPACE = "identity";
    /** The name the local author has until the user gives another. */
    static final String DEFAULT_NAME = "Anonymous";
    /**
     * Setting keys for the name and for both halves of each key pair, all stored as hex strings.
     */
    private static final String K_NAME = "name", K_PUBLIC = "publicKey",
            K_PRIVATE = "privateKey", K_ML_DSA = "mlDsaPublicKey",
            K_ML_DSA_PRIVATE = "mlDsaPrivateKey";

    private final SettingsManager settingsManager;
    private final CryptoComponent crypto;

    @Inject
    IdentityManagerImpl(SettingsManager settingsManager, CryptoComponent crypto) {
        this.settingsManager = settingsManager;
        this.crypto = crypto;
    }

    /** Creates the identity in the transaction that opens the database, unless one exists. */
    @Override
    public void onDatabaseOpened(Transaction txn) throws DbException {
        // A stored Ed25519 public key marks an existing identity, so later opens keep the stored
        // keys and name.
        if (settingsManager.getSettings(txn, NAMESPACE).get(K_PUBLIC) != null) return;
        KeyPair keyPair = crypto.generateHybridSignatureKeyPair();
        HybridSignaturePublicKey pub = (HybridSignaturePublicKey) keyPair.getPublic();
        HybridSignaturePrivateKey priv = (HybridSignaturePrivateKey) keyPair.getPrivate();
        Settings s = new Settings();
        s.put(K_NAME, DEFAULT_NAME);
        s.put(K_PUBLIC, StringUtils.toHexString(pub.getEd25519PublicKey()));
        s.put(K_ML_DSA, StringUtils.toHexString(pub.getMlDsaPublicKey()));
        s.put(K_PRIVATE, StringUtils.toHexString(priv.getEd25519PrivateKey()));
        s.put(K_ML_DSA_PRIVATE, StringUtils.toHexString(priv.getMlDsaPrivateKey()));
        // Clears the in-memory private key only after both parts are hex-encoded into s;
        // getLocalPrivateKey later rebuilds it from those strings.
        priv.clear();
        // Written with the transaction the hook was given, so it commits together with the other
        // hooks' writes.
        settingsManager.mergeSettings(txn, s, NAMESPACE);
        LOG.info("Created the local identity");
    }

    @Override
    public LocalAuthor getLocalAuthor(Transaction txn) throws DbException {
        Settings s = settingsManager.getSettings(txn, NAMESPACE);
        // The name is returned as stored, while a missing or malformed public key makes parse
        // throw DbException.
        return new LocalAuthor(s.get(K_NAME), new SignaturePublicKey(parse(s, K_PUBLIC)));
    }

    @Override
    public byte[] getLocalMlDsaSigPublicKey() throws DbException {
        // Reads outside any transaction, unlike getLocalAuthor.
        return parse(settingsManager.getSettings(NAMESPACE), K_ML_DSA);
    }

    @Override
    public HybridSignaturePrivateKey getLocalPrivateKey() throws DbException {
        Settings s = settingsManager.getSettings(NAMESPACE);
        // Builds a new key object from the two stored hex strings, separate from the one cleared
        // at creation.
        return new HybridSignaturePrivateKey(parse(s, K_PRIVATE), parse(s, K_ML_DSA_PRIVATE));
    }

    /**
     * Turns both a missing value and bad hex into DbException, so callers handle absent and
     * corrupt keys the same way.
     */
    private static byte[] parse(Settings s, String key) throws DbException {
        String hex = s.get(key);
        if (hex == null) throw new DbException();
        try {
            return StringUtils.fromHexString(hex);
        } catch (FormatException e) {
            throw new DbException(e);
        }
    }
}
