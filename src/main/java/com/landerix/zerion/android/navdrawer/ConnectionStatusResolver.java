package com.landerix.zerion.android.navdrawer;

import androidx.annotation.StringRes;

import com.landerix.zerion.android.R;

import org.melrano.core.api.plugin.Plugin;

/**
 * Resolves the launcher's connection status line with the precedence of the contact diagnostics'
 * Tor status: offline mode, paused, Tor off, clock wrong, entry relay failing, connected (or
 * publishing while the address is not yet published), no internet, starting, bootstrapping.
 */
public final class ConnectionStatusResolver {

    private ConnectionStatusResolver() {}

    /**
     * One status of the line, with its text. Equal statuses are the same instance (one per
     * bootstrap percentage), so they can be compared by reference.
     */
    public static final class Status {

        /**
         * The fixed statuses carry percentage 0. String formatting ignores the extra argument when
         * their text has no placeholder.
         */
        public static final Status OFFLINE_MODE = new Status(R.string.status_offline_mode, 0);
        public static final Status PAUSED = new Status(R.string.status_paused, 0);
        public static final Status TOR_OFF = new Status(R.string.status_tor_off, 0);
        public static final Status CLOCK_WRONG = new Status(R.string.status_clock_wrong, 0);
        public static final Status ENTRY_RELAY_FAILING =
                new Status(R.string.status_entry_relay_failing, 0);
        public static final Status CONNECTED = new Status(R.string.status_connected, 0);
        /** Tor is active, but the address is not published yet. */
        public static final Status PUBLISHING = new Status(R.string.status_publishing, 0);
        public static final Status NO_INTERNET = new Status(R.string.status_no_internet, 0);
        public static final Status STARTING = new Status(R.string.status_starting, 0);

        /**
         * There are 101 slots, one for each percentage from 0 to 100. bootstrapping() never
         * allocates, and equal percentages return the same object.
         */
        private static final Status[] BOOTSTRAPPING = new Status[101];

        static {
            for (int i = 0; i <= 100; i++)
                BOOTSTRAPPING[i] = new Status(R.string.status_bootstrapping, i);
        }

        private final int text;
        private final int percentage;

        private Status(@StringRes int text, int percentage) {
            this.text = text;
            this.percentage = percentage;
        }

        /** Tor bootstrapping at the percentage, which is kept within 0 to 100. */
        public static Status bootstrapping(int percentage) {
            // Out-of-range values are clamped, so -5 gives the 0% status and 120 the 100% one, and
            // the index always stays within the array.
            return BOOTSTRAPPING[Math.max(0, Math.min(100, percentage))];
        }

        /** The line's text, a format taking the percentage. */
        @StringRes
        public int getText() {
            return text;
        }

        /** The bootstrap percentage; 0 for the other statuses. */
        public int getPercentage() {
            return percentage;
        }
    }

    /**
     * The entry relay only counts while Tor is active; a network that is down only while Tor is
     * not (an active Tor is connected whatever the network says).
     */
    static Status resolve(boolean offlineMode, boolean connectionsPaused, Plugin.State torState,
            boolean networkConnected, boolean published, boolean clockWrong,
            boolean entryRelayFailing, int bootstrapPercentage) {
        // The order of these checks is the precedence. Each one applies only when none above it
        // matched.
        if (offlineMode) return Status.OFFLINE_MODE;
        if (connectionsPaused) return Status.PAUSED;
        // A missing Tor plugin (null) counts as Tor off.
        if (torState == null || torState == Plugin.State.DISABLED) return Status.TOR_OFF;
        if (clockWrong) return Status.CLOCK_WRONG;
        // The network state and bootstrap percentage are never looked at while Tor is active.
        if (torState == Plugin.State.ACTIVE) {
            if (entryRelayFailing) return Status.ENTRY_RELAY_FAILING;
            return published ? Status.CONNECTED : Status.PUBLISHING;
        }
        // Only reached while Tor is enabled but not active.
        if (!networkConnected) return Status.NO_INTERNET;
        if (torState == Plugin.State.STARTING_STOPPING) return Status.STARTING;
        // Every other non-active state shows the bootstrap percentage.
        return Status.bootstrapping(bootstrapPercentage);
    }
}
