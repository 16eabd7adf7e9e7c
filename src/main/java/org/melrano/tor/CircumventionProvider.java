package org.melrano.tor;

import java.util.List;

public interface CircumventionProvider {

    /**
     * These are listed in no order of preference; getSuitableBridgeTypes gives the order.
     */
    enum BridgeType {
        DEFAULT_OBFS4,
        NON_DEFAULT_OBFS4,
        VANILLA
    }

    /** Whether Tor is blocked in the country (ISO 3166 code), so it needs bridges there. */
    boolean needsBridges(String countryCode);

    /** The kinds of bridge that get through in the country, best first. */
    List<BridgeType> getSuitableBridgeTypes(String countryCode);
}
