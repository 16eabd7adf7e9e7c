package org.melrano.core.api.plugin;

/** The name of a transport, stable across versions: stored state is kept under it. */
public class TransportId {

    private final String id;

    public TransportId(String id) {
        this.id = id;
    }

    public String getString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by string alone, so separately made ids match as map keys. A null id throws here.
        return o instanceof TransportId && ((TransportId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
