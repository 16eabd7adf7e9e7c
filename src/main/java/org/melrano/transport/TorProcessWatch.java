package org.melrano.transport;

/**
 * Minimal hook: notified when the Tor control connection dies and forwards the notification to the
 * single registered listener, if any. It detects and notifies only; it performs no recovery itself.
 */
public final class TorProcessWatch {
    private volatile Runnable listener;

    public void controlConnectionLost() {
        // The field is read once into a local, so a concurrent setListener cannot null it between
        // the check and the run.
        final Runnable l = listener;
        if (l != null) l.run();
    }

    /**
     * Replaces any earlier listener, since only one is kept. Passing null turns notifications off.
     */
    public void setListener(Runnable listener) {
        this.listener = listener;
    }
}
