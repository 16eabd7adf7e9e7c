package org.melrano.core.api;

import java.io.IOException;

/** Thrown when data does not have the expected format. */
public class FormatException extends IOException {

    /**
     * Carries no message or cause; the type alone names the failure.
     */
    public FormatException() {
        super();
    }
}
