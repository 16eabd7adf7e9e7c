package com.landerix.zerion.android.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the platform keystore of an Android device (the "AndroidKeyStore" JCA provider),
 * which Robolectric does not have. Holds its entries in memory; install it with
 * {@code Security.addProvider(new AndroidKeyStoreStandIn())} as the device has it installed.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the platform keystore");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    /** A key store held in memory; like the device's, it loads from no stream. */
    public static final class Spi extends KeyStoreSpi {

        private final Map<String, KeyStore.Entry> entries = new ConcurrentHashMap<>();
        private final Map<String, Date> created = new ConcurrentHashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore loads from no stream");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = entries.get(alias);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = entries.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry
                    ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = entries.get(alias);
            if (entry instanceof KeyStore.TrustedCertificateEntry) {
                return ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
            }
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return created.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (key instanceof javax.crypto.SecretKey) {
                put(alias, new KeyStore.SecretKeyEntry((javax.crypto.SecretKey) key));
            } else if (key instanceof java.security.PrivateKey && chain != null
                    && chain.length > 0) {
                put(alias, new KeyStore.PrivateKeyEntry((java.security.PrivateKey) key, chain));
            } else {
                throw new KeyStoreException("Unsupported key entry");
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Encoded keys cannot be imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            put(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
            created.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            KeyStore.Entry entry = entries.get(alias);
            return entry != null && !(entry instanceof KeyStore.TrustedCertificateEntry);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return entries.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.Entry> e : entries.entrySet()) {
                if (cert.equals(engineGetCertificate(e.getKey()))) {
                    return e.getKey();
                }
            }
            return null;
        }

        private void put(String alias, KeyStore.Entry entry) {
            entries.put(alias, entry);
            created.put(alias, new Date());
        }
    }
}
