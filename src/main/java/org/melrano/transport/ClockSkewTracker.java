package org.melrano.transport;

/**
 * In-memory record of the most recently reported clock skew, in seconds.
 */
final class ClockSkewTracker {
	private long skewSeconds = 0;

	synchronized void clear() {
		skewSeconds = 0;
	}

	synchronized long current() {
		return skewSeconds;
	}

	/* Last reported skew, not an accumulated total */
	synchronized void onSkew(long skewSeconds) {
		this.skewSeconds = skewSeconds;
	}
}
