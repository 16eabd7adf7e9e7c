/*
 * Binds the MessagingManager interface to MessagingManagerImpl, which Dagger builds through its
 * injected constructor.
 */
package org.melrano.app.messaging;

import dagger.Module;
import dagger.Provides;

import org.melrano.app.api.messaging.MessagingManager;

@Module
public class MessagingModule {

    @Provides
    MessagingManager provideMessagingManager(MessagingManagerImpl messagingManager) {
        return messagingManager;
    }
}
