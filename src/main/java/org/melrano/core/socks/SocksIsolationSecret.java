package org.melrano.core.socks;

import java.security.SecureRandom;

import org.melrano.core.util.StringUtils;

/**
 * Random secret used for SOCKS stream isolation.
 */
public final class SocksIsolationSecret {

	/**
	 * 16 random bytes, hex-encoded into a 32-character value.
	 */
	private static final int BYTES = 16;
	private final String value;

	/**
	 * Create a random isolation secret using the provided SecureRandom.
	 *
	 * @param random SecureRandom instance
	 */
	public SocksIsolationSecret(SecureRandom random) {
		byte[] b = new byte[BYTES];
		random.nextBytes(b);
		value = StringUtils.toHexString(b);
	}

	/**
	 * Returns a fixed label so that logging this object never prints the secret.
	 */
	@Override
	public String toString() {
		return "SocksIsolationSecret";
	}

	/** Returns the hex-encoded secret value (package-private access). */
	String value() {
		return value;
	}
}
