/*
 * Gathers through injection what an update check needs and keeps one shared instance: the
 * application, event bus, plugin manager, a socket factory, an I/O executor and a provider of the
 * secure preferences.
 */
package com.landerix.zerion.android.update;

import android.app.Application;
import android.content.SharedPreferences;

import com.landerix.zerion.android.AppModule.SecurePrefs;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.net.SocketFactory;

import org.melrano.core.api.event.EventBus;
import org.melrano.core.api.lifecycle.IoExecutor;
import org.melrano.core.api.plugin.PluginManager;

/** Checks for updates over Tor's sockets on the I/O executor; its preferences are read late. */
@Singleton
public class UpdateChecker {

    private final Application app;
    private final EventBus eventBus;
    private final PluginManager pluginManager;
    private final SocketFactory torSockets;
    private final Executor ioExecutor;
    /**
     * Kept as a Provider, so the SharedPreferences instance is obtained only when get() is called,
     * not when the checker is built.
     */
    private final Provider<SharedPreferences> prefs;

    /**
     * Called by the injector; it only stores each dependency as given, so building the checker
     * starts no disk or network work.
     */
    @Inject
    UpdateChecker(Application app, EventBus eventBus, PluginManager pluginManager,
            SocketFactory torSockets, @IoExecutor Executor ioExecutor,
            @SecurePrefs Provider<SharedPreferences> prefs) {
        this.app = app;
        this.eventBus = eventBus;
        this.pluginManager = pluginManager;
        this.torSockets = torSockets;
        this.ioExecutor = ioExecutor;
        this.prefs = prefs;
    }
}
