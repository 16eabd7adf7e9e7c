/*
 * Makes a BdfReader that reads BDF values from the given stream.
 */
package org.melrano.core.api.data;

import java.io.InputStream;

public interface BdfReaderFactory {

    BdfReader createReader(InputStream in);
}
