package org.melrano.transport;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.melrano.core.api.lifecycle.LifecycleManager;
import org.melrano.core.api.plugin.TorConstants;
import org.melrano.core.api.plugin.TransportId;

/** The dialer of each transport that has one; made before the services start, so that the
 *  Tor dialer starts with them. */
@Singleton
public class ZtpPollerFactory {

    private final ZtpPoller torPoller;

    @Inject
    ZtpPollerFactory(LifecycleManager lifecycleManager, ZtpPoller torPoller) {
        this.torPoller = torPoller;
        // Done in the constructor, so the dialer is registered exactly once, when this singleton
        // is created.
        lifecycleManager.registerService(torPoller);
    }

    /** The transport's dialer, or null if it has none. */
    public ZtpPoller getPoller(TransportId t) {
        return TorConstants.ID.equals(t) ? torPoller : null;
    }
}
