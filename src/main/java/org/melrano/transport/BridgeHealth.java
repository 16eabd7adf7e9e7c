package org.melrano.transport;

/** How the bridges in use are doing, and for whom they are kept. */
public final class BridgeHealth {

    /** The one using the bridges; its use of the built-in bridges is recorded under its id. */
    public interface Owner {

        String id();
    }

    /**
     * Never instantiated; it only holds the nested interface.
     */
    private BridgeHealth() {
    }
}
