/*
 * libzargon2: the native side of NativeArgon2. Hands the work to the system's libargon2
 * (Argon2id, version 0x13) and returns the raw hash, or null on any failure.
 */
#include <jni.h>
#include <stdlib.h>
#include <argon2.h>

JNIEXPORT jbyteArray JNICALL
Java_com_landerix_zerion_android_vault_crypto_NativeArgon2_deriveRaw(JNIEnv *env, jclass cls,
        jbyteArray password, jbyteArray salt, jint time, jint memKiB, jint parallelism,
        jint hashLen) {
    (void) cls;
    if (password == NULL || salt == NULL || time < 0 || memKiB < 0 || parallelism < 0
            || hashLen < 0) {
        return NULL;
    }
    jsize pwdLen = (*env)->GetArrayLength(env, password);
    jsize saltLen = (*env)->GetArrayLength(env, salt);
    jbyte *pwd = (*env)->GetByteArrayElements(env, password, NULL);
    jbyte *slt = (*env)->GetByteArrayElements(env, salt, NULL);
    unsigned char *hash = malloc(hashLen > 0 ? (size_t) hashLen : 1);
    jbyteArray result = NULL;
    if (pwd != NULL && slt != NULL && hash != NULL
            && argon2id_hash_raw((uint32_t) time, (uint32_t) memKiB, (uint32_t) parallelism,
                    pwd, (size_t) pwdLen, slt, (size_t) saltLen, hash, (size_t) hashLen)
                    == ARGON2_OK) {
        result = (*env)->NewByteArray(env, hashLen);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, hashLen, (const jbyte *) hash);
        }
    }
    free(hash);
    /* JNI_ABORT: the inputs were only read, nothing to copy back. */
    if (pwd != NULL) (*env)->ReleaseByteArrayElements(env, password, pwd, JNI_ABORT);
    if (slt != NULL) (*env)->ReleaseByteArrayElements(env, salt, slt, JNI_ABORT);
    return result;
}
