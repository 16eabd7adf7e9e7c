/*
 * Marker type with no methods, letting KeyPair hold any private key.
 */
package org.melrano.core.api.crypto;

public interface PrivateKey {
}
