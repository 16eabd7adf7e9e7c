package com.landerix.zerion.android.vault.crypto;

/**
 * Thin JNI bridge to the native library libzargon2.so. All real work
 * lives in the native code — this class exists only to hand it bytes and
 * get bytes back.
 */
public abstract class NativeArgon2 {
    private static final boolean libraryLoaded;
    static {
        boolean loaded = false;
        // Any load failure, including UnsatisfiedLinkError, leaves libraryLoaded false rather than
        // failing class initialization.
        try {
            System.loadLibrary("zargon2");
            loaded = true;
        } catch (Throwable ignored) {
        }
        libraryLoaded = loaded;
    }

    static native byte[] deriveRaw(byte[] password, byte[] salt,
            int time, int memKiB, int parallelism, int hashLen);

    /**
     * Derives an Argon2 hash. Returns null (rather than throwing) if the
     * native library is unavailable, fails, or returns a result of the
     * wrong length.
     */
    public static byte[] deriveKey(byte[] password, byte[] salt,
            int time, int memKiB, int parallelism, int hashLen) {
        // Checked first so a failed load yields null on every call instead of an
        // UnsatisfiedLinkError from the native method.
        if (!libraryLoaded) return null;
        try {
            byte[] out = deriveRaw(password, salt, time, memKiB, parallelism, hashLen);
            // A null or short result from native code is treated the same as a failure.
            if (out == null || out.length != hashLen) return null;
            return out;
        } catch (Throwable t) {
            return null;
        }
    }
}
