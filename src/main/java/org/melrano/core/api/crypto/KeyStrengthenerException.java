/*
 * Unchecked exception that carries an underlying failure as its cause.
 */
package org.melrano.core.api.crypto;

public class KeyStrengthenerException extends RuntimeException {

	public KeyStrengthenerException(Throwable e) {
		super(e);
	}
}
