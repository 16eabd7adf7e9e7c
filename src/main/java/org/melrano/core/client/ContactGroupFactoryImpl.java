/*
 * Derives the id of the group a client version shares with one contact, so both devices reach the
 * same bytes. Major version 2 goes in as the big-endian bytes 00 00 00 02.
 */
package org.melrano.core.client;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.inject.Inject;

import org.melrano.core.api.client.ContactGroupFactory;
import org.melrano.core.api.contact.Contact;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.sync.ClientId;

/** Hashes the client version with both authors' keys, the lower key first. */
class ContactGroupFactoryImpl implements ContactGroupFactory {

    /**
     * Domain label passed to the hash; changing it changes every contact group id.
     */
    static final String LABEL = "org.melrano.core.client/CONTACT_GROUP_ID";

    private final CryptoComponent crypto;

    @Inject
    ContactGroupFactoryImpl(CryptoComponent crypto) {
        this.crypto = crypto;
    }

    @Override
    public byte[] createContactGroupId(ClientId clientId, int majorVersion, Contact contact) {
        byte[] local = contact.getLocalAuthorKey().getEncoded();
        byte[] remote = contact.getAuthor().getPublicKey().getEncoded();
        // Unsigned byte order makes the result independent of which side is local: a key starting
        // 0x01 leads one starting 0x80 on both devices.
        boolean localFirst = Arrays.compareUnsigned(local, remote) < 0;
        return crypto.hash(LABEL, clientId.getString().getBytes(StandardCharsets.UTF_8),
                ByteBuffer.allocate(4).putInt(majorVersion).array(),
                localFirst ? local : remote, localFirst ? remote : local);
    }
}
