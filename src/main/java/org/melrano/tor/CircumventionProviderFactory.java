/*
 * Static factory handing out a new CircumventionProviderImpl on each call; never instantiated.
 */
package org.melrano.tor;

public final class CircumventionProviderFactory {
    public static CircumventionProvider createCircumventionProvider() {
        return new CircumventionProviderImpl();
    }

    private CircumventionProviderFactory() {
    }
}
