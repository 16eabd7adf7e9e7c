/*
 * Binds the validation manager interface to its singleton implementation, so every injection
 * shares one instance.
 */
package org.melrano.core.validation;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.sync.validation.ValidationManager;

@Module
public class ValidationModule {

    @Provides
    ValidationManager provideValidationManager(ValidationManagerImpl validationManager) {
        return validationManager;
    }
}
