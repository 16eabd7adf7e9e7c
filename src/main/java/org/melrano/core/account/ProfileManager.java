package org.melrano.core.account;

import javax.inject.Inject;

/** The profiles of this device; the profile storage is given it. */
public class ProfileManager {

    /**
     * Takes no arguments, so Dagger can build it without other bindings.
     */
    @Inject
    ProfileManager() {
    }
}
