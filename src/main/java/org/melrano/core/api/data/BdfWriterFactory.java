/*
 * Makes a BdfWriter that writes BDF values to the given stream.
 */
package org.melrano.core.api.data;

import java.io.OutputStream;

public interface BdfWriterFactory {

    BdfWriter createWriter(OutputStream out);
}
