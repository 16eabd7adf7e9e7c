/*
 * Opens a new onion target listener and throws IOException on failure.
 */
package org.melrano.core.api.plugin;

import java.io.IOException;

public interface OnionTargetFactory {

    OnionTargetListener open() throws IOException;
}
