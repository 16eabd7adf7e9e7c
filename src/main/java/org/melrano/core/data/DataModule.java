package org.melrano.core.data;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.data.BdfReaderFactory;
import org.melrano.core.api.data.BdfWriterFactory;

/** Binds the BDF reader and writer factories. */
@Module
public class DataModule {

    @Provides
    BdfReaderFactory provideBdfReaderFactory(BdfReaderFactoryImpl factory) {
        return factory;
    }

    @Provides
    BdfWriterFactory provideBdfWriterFactory(BdfWriterFactoryImpl factory) {
        return factory;
    }
}
