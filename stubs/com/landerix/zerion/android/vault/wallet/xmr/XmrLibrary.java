/*
 * Stand-in for the Monero wallet library (wallet2, reached through JNI) and the Monero network,
 * neither of which can be had here. Wallets are real files: the keys file holds the recovery
 * phrase and the restore height, encrypted under the wallet's password. The phrase is 25 words of
 * the English BIP39 list served in bitcoinj-core: 24 random words and a checksum word, as Monero
 * builds its own. There is no chain and no node: the height is the restore height, the balance
 * stays 0, so every send is refused for want of funds, and a connection never comes up.
 */
package com.landerix.zerion.android.vault.wallet.xmr;

import org.bitcoinj.crypto.MnemonicCode;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class XmrLibrary {

    static final int PHRASE_WORDS = 25;
    /** Letters of each word that count for the checksum; BIP39 words differ in their first four. */
    private static final int PREFIX = 4;
    /** The fee of a transfer, in piconero. */
    static final long FEE = 30_000_000L;
    private static final byte[] MAGIC = "XMRKEYS1".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT = 16, IV = 12, TAG = 16;
    private static final SecureRandom random = new SecureRandom();

    /** The keys file does not open with the given password. */
    static final class WrongPasswordException extends Exception {
    }

    private XmrLibrary() {
    }

    private static List<String> wordList() {
        return MnemonicCode.INSTANCE.getWordList();
    }

    /** A new recovery phrase: 24 random words and their checksum word. */
    static char[] newPhrase() {
        List<String> list = wordList();
        List<String> words = new ArrayList<>();
        for (int i = 0; i < PHRASE_WORDS - 1; i++) words.add(list.get(random.nextInt(list.size())));
        words.add(checksumWord(words));
        return join(words);
    }

    /** Whether the phrase is 25 listed words whose last is the checksum of the others. */
    static boolean isPhraseValid(char[] phrase) {
        List<String> words = split(phrase);
        return words.size() == PHRASE_WORDS && wordList().containsAll(words)
                && checksumWord(words.subList(0, PHRASE_WORDS - 1)).equals(words.get(PHRASE_WORDS - 1));
    }

    /** Writes a wallet for the phrase and restore height under the password; returns it open. */
    static Wallet createWallet(File keys, char[] password, char[] phrase, long restoreHeight) throws IOException {
        char[] normal = join(split(phrase));
        ByteBuffer text = StandardCharsets.UTF_8.encode(CharBuffer.wrap(normal));
        ByteBuffer plain = ByteBuffer.allocate(Long.BYTES + text.limit()).putLong(restoreHeight).put(text);
        Arrays.fill(text.array(), (byte) 0);
        byte[] salt = new byte[SALT], iv = new byte[IV];
        random.nextBytes(salt);
        random.nextBytes(iv);
        try {
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plain.array());
            Arrays.fill(plain.array(), (byte) 0);
            keys.getParentFile().mkdirs();
            Files.write(keys.toPath(), ByteBuffer.allocate(MAGIC.length + SALT + IV + sealed.length)
                    .put(MAGIC).put(salt).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return new Wallet(normal, restoreHeight);
    }

    /** Opens the wallet of the keys file with the password. */
    static Wallet openWallet(File keys, char[] password) throws IOException, WrongPasswordException {
        if (!isSound(keys)) throw new IOException("not a keys file: " + keys.getName());
        byte[] data = Files.readAllBytes(keys.toPath());
        int at = MAGIC.length;
        byte[] salt = Arrays.copyOfRange(data, at, at + SALT);
        byte[] iv = Arrays.copyOfRange(data, at + SALT, at + SALT + IV);
        byte[] plain;
        try {
            plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
                    .doFinal(data, at + SALT + IV, data.length - at - SALT - IV);
        } catch (AEADBadTagException e) {
            throw new WrongPasswordException();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        ByteBuffer buffer = ByteBuffer.wrap(plain);
        long height = buffer.getLong();
        CharBuffer chars = StandardCharsets.UTF_8.decode(buffer);
        char[] phrase = Arrays.copyOf(chars.array(), chars.limit());
        Arrays.fill(chars.array(), '\0');
        Arrays.fill(plain, (byte) 0);
        return new Wallet(phrase, height);
    }

    /** Whether the file is a whole keys file of this library. */
    static boolean isSound(File keys) {
        if (!keys.isFile() || keys.length() < MAGIC.length + SALT + IV + TAG) return false;
        try {
            byte[] data = Files.readAllBytes(keys.toPath());
            return Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC);
        } catch (IOException e) {
            return false;
        }
    }

    /** Connects to a node; there is none to reach. */
    static boolean connect() {
        return false;
    }

    private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, 10_000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG * Byte.SIZE, iv));
        Arrays.fill(key, (byte) 0);
        return cipher;
    }

    /**
     * As in Monero, the checksum is the word among the first 24 at CRC32 of their prefixes modulo
     * 24; Monero's English list is its own and its prefixes are three letters, where here they are
     * four.
     */
    private static String checksumWord(List<String> words) {
        CRC32 crc = new CRC32();
        for (String w : words) crc.update(w.substring(0, Math.min(PREFIX, w.length())).getBytes(StandardCharsets.UTF_8));
        return words.get((int) (crc.getValue() % words.size()));
    }

    private static List<String> split(char[] phrase) {
        List<String> words = new ArrayList<>();
        for (String w : new String(phrase).trim().split("\\s+")) {
            if (!w.isEmpty()) words.add(w.toLowerCase(Locale.ROOT));
        }
        return words;
    }

    private static char[] join(List<String> words) {
        return String.join(" ", words).toCharArray();
    }

    /** An open wallet. */
    static final class Wallet {
        private final char[] seed;
        private final long height;

        private Wallet(char[] seed, long height) {
            this.seed = seed;
            this.height = height;
        }

        /** A copy of the recovery phrase, for the caller to wipe. */
        char[] getSeed() {
            return seed.clone();
        }

        /** The height synced to: with no chain, the restore height. */
        long getHeight() {
            return height;
        }

        /** The balance in piconero: no chain brings funds. */
        long getBalance() {
            return 0L;
        }

        /** Builds a transfer and returns its fee; refused when the balance does not cover it. */
        long createTransaction(String address, long amount) {
            // The fee is fixed here, unlike wallet2, where it depends on the transfer's size and
            // priority.
            if (amount < 0 || amount + FEE > getBalance()) throw new IllegalStateException("not enough money");
            return FEE;
        }

        /** Wipes the phrase. */
        void close() {
            Arrays.fill(seed, '\0');
        }
    }
}
