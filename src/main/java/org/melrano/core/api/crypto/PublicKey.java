/*
 * Any public key that can give its bytes through getEncoded.
 */
package org.melrano.core.api.crypto;

public interface PublicKey {

    byte[] getEncoded();
}
