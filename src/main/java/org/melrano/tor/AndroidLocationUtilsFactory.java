package org.melrano.tor;

import android.app.Application;

/**
 * Creates the Android implementation of {@link LocationUtils}.
 */
public final class AndroidLocationUtilsFactory {
    private AndroidLocationUtilsFactory() {
    }

    /**
     * Creates a new AndroidLocationUtils for the given application.
     *
     * @param application A reference to the application object.
     */
    public static LocationUtils createAndroidLocationUtils(final Application application) {
        return new AndroidLocationUtils(application);
    }
}
