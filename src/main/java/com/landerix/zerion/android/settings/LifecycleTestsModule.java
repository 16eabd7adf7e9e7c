package com.landerix.zerion.android.settings;

import dagger.Provides;

import org.melrano.core.plugin.tor.auth.OnionAuthDebugHooks;

/**
 * Fallback binding for the {@link OnionAuthDebugHooks} seam, which
 * provides {@link OnionAuthDebugHooks#NONE}.
 */
@dagger.Module
public class LifecycleTestsModule {

    /**
     * No scope, so each injection gets this same shared constant.
     */
    @Provides
    OnionAuthDebugHooks provideOnionAuthDebugHooks() {
        return OnionAuthDebugHooks.NONE;
    }
}
