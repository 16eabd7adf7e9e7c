/*
 * Shared key names, default preference values and the transport ID for the I2P plugin.
 */
package org.melrano.core.api.plugin;

public interface I2pConstants {

	String SESSION_ID = "zerion";

	String I2P_PRIVATE_KEY = "i2pPrivKey";
	String PROP_I2P_DEST = "i2pDest";
	String PREF_I2P_DIRECT_RESEED = "directReseed";
	boolean DEFAULT_PREF_I2P_DIRECT_RESEED = false;
        boolean DEFAULT_PREF_PLUGIN_ENABLE = false;

	/**
	 * A single TransportId instance, shared by every reader of this constant.
	 */
	TransportId ID = new TransportId("org.melrano.core.i2p");
}
