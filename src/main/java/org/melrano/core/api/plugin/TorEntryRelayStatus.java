/*
 * Reports entry relay failure; bridge use defaults to false unless overridden.
 */
package org.melrano.core.api.plugin;

public interface TorEntryRelayStatus {

    boolean isEntryRelayFailing();

    default boolean isUsingBridges() {
        return false;
    }
}
