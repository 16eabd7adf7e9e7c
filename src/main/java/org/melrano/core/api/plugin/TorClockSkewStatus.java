/*
 * Gives the current clock skew in seconds, as a long.
 */
package org.melrano.core.api.plugin;

public interface TorClockSkewStatus {

    long getCurrentClockSkewSeconds();
}
