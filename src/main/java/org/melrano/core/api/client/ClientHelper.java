package org.melrano.core.api.client;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.data.BdfList;

/** Encodes and decodes the BDF lists that clients send and store. */
public interface ClientHelper {

    /** Decodes one BDF list that takes up all of {@code b}. */
    BdfList toList(byte[] b) throws FormatException;

    /**
     * Encodes one BDF list to bytes, the form toList decodes.
     */
    byte[] toByteArray(BdfList list) throws FormatException;
}
