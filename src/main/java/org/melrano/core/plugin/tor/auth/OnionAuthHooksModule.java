package org.melrano.core.plugin.tor.auth;

import dagger.BindsOptionalOf;

/**
 * Declares the optional binding for the onion auth debug hooks.
 */
@dagger.Module
public interface OnionAuthHooksModule {

	/**
	 * Optional binding for {@link OnionAuthDebugHooks}.
	 */
	@BindsOptionalOf
	OnionAuthDebugHooks optionalDebugHooks();
}
