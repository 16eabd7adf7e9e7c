package org.melrano.transport;

/**
 * Snapshot of a contact's dial state: whether a dial is in progress and when the next dial is due.
 */
public final class ZtpDialDiagnostics {
    private final boolean dialing;
    /**
     * A point in time in milliseconds, not a delay. Callers compare it against the current clock.
     */
    private final long nextDialAtMs;

    public ZtpDialDiagnostics(boolean dialing, long nextDialAtMs) {
        this.dialing = dialing;
        this.nextDialAtMs = nextDialAtMs;
    }

    public long getNextDialAtMs() { return nextDialAtMs; }
    public boolean isDialing() { return dialing; }
}
