package org.melrano.core.api.sync;

/** The name of a client, the part of the program that owns a kind of message. */
public class ClientId {

    private final String id;

    public ClientId(String id) {
        this.id = id;
    }

    public String getString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by string, so a ClientId built anew matches a registered one in maps.
        return o instanceof ClientId && ((ClientId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
