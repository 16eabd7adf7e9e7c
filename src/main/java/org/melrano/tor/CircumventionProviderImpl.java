package org.melrano.tor;

import static java.util.Arrays.asList;
import static org.melrano.tor.CircumventionProvider.BridgeType.DEFAULT_OBFS4;
import static org.melrano.tor.CircumventionProvider.BridgeType.NON_DEFAULT_OBFS4;
import static org.melrano.tor.CircumventionProvider.BridgeType.VANILLA;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Where Tor is blocked, and which bridges get through there. */
class CircumventionProviderImpl implements CircumventionProvider {

    /** Countries that block connections to Tor's relays. */
    private static final Set<String> BLOCKED =
            new HashSet<>(asList("BY", "CN", "EG", "IR", "RU", "TM"));

    /** Of those, the ones that also block the widely published obfs4 bridges. */
    private static final Set<String> DEFAULT_BRIDGES_BLOCKED =
            new HashSet<>(asList("CN", "IR", "TM"));

    /**
     * Matching ignores case, and an empty code is never blocked; a null code throws.
     */
    @Override
    public boolean needsBridges(String countryCode) {
        return BLOCKED.contains(countryCode.toUpperCase(Locale.US));
    }

    @Override
    public List<BridgeType> getSuitableBridgeTypes(String countryCode) {
        // DEFAULT_BRIDGES_BLOCKED should stay a subset of BLOCKED. For "CN", only non-default
        // obfs4 bridges are offered; for "RU", or an empty or unknown code, all three kinds are
        // offered, default obfs4 first.
        if (DEFAULT_BRIDGES_BLOCKED.contains(countryCode.toUpperCase(Locale.US))) {
            return asList(NON_DEFAULT_OBFS4);
        }
        return asList(DEFAULT_OBFS4, NON_DEFAULT_OBFS4, VANILLA);
    }
}
