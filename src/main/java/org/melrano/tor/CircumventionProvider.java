package org.melrano.tor;

public interface CircumventionProvider {

    enum BridgeType {
        DEFAULT_OBFS4,
        NON_DEFAULT_OBFS4,
        VANILLA
    }
}
