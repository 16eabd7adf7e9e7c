/*
 * Builds the channel stores as singletons over the settings manager, and EagerSingletons injects
 * all four so that each provider runs once when it is injected; later injections of a store get
 * that same instance.
 */
package org.melrano.app.channel;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.data.BdfReaderFactory;
import org.melrano.core.api.data.BdfWriterFactory;
import org.melrano.core.api.settings.SettingsManager;

/** The channels' stores, kept in settings. */
@Module
public class ChannelModule {

    /** Makes the stores at start. */
    public static class EagerSingletons {
        /**
         * These fields are there only to make the stores; no code shown reads them.
         */
        @Inject ChannelAuthorPins authorPins;
        @Inject ChannelOutboxStore outbox;
        @Inject ChannelLinkCandidates linkCandidates;
        @Inject ChannelSyncStatusStore syncStatus;
    }

    @Provides @Singleton
    ChannelAuthorPins provideChannelAuthorPins(SettingsManager settings) {
        return new ChannelAuthorPins(settings);
    }

    @Provides @Singleton
    ChannelOutboxStore provideChannelOutboxStore(SettingsManager settings) {
        return new ChannelOutboxStore(settings);
    }

    @Provides @Singleton
    ChannelLinkCandidates provideChannelLinkCandidates(SettingsManager settings,
            BdfReaderFactory readerFactory, BdfWriterFactory writerFactory) {
        // The only store that also takes the BDF reader and writer factories.
        return new ChannelLinkCandidates(settings, readerFactory, writerFactory);
    }

    @Provides @Singleton
    ChannelSyncStatusStore provideChannelSyncStatusStore(SettingsManager settings) {
        return new ChannelSyncStatusStore(settings);
    }
}
