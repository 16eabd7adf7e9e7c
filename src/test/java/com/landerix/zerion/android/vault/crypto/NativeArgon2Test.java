/*
 * Checks that NativeArgon2.deriveKey gives the same 32 bytes as BouncyCastle's Argon2id generator
 * (version 1.3) for one password, salt and cost setting. It also checks that asking for a 3-byte
 * hash returns null instead of a key.
 */
package com.landerix.zerion.android.vault.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class NativeArgon2Test {

    @Test
    public void deriveKeyEqualsBouncyCastlesArgon2idAndAWrongHashLengthGivesNull() {
        byte[] password = "correct horse battery".getBytes(StandardCharsets.UTF_8);
        byte[] salt = "sixteen byte slt".getBytes(StandardCharsets.UTF_8);
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        // These settings match the deriveKey call below: 3 iterations, 4096 KiB of memory and 2
        // lanes. The 32-byte output length comes from the size of the expected array.
        generator.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13).withSalt(salt)
                .withIterations(3).withMemoryAsKB(4096).withParallelism(2).build());
        byte[] expected = new byte[32];
        generator.generateBytes(password, expected);

        assertArrayEquals(expected, NativeArgon2.deriveKey(password, salt, 3, 4096, 2, 32));
        assertNull(NativeArgon2.deriveKey(password, salt, 3, 4096, 2, 3));
    }
}
