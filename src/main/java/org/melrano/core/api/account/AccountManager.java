package org.melrano.core.api.account;

import javax.inject.Inject;

/** The account of this device; the profile storage is given it. */
public class AccountManager {

    /**
     * Takes no arguments, so Dagger can build it without other bindings.
     */
    @Inject
    AccountManager() {
    }
}
