/*
 * Each provider hands back the injected implementation unchanged. None is scoped, so Dagger may
 * build a new object on each injection; the factories keep no state, and the encoder and parser
 * hold only the client helper.
 */
package org.melrano.core.data;

import dagger.Module;
import dagger.Provides;

import org.melrano.core.api.data.BdfReaderFactory;
import org.melrano.core.api.data.BdfWriterFactory;
import org.melrano.core.api.data.MetadataEncoder;
import org.melrano.core.api.data.MetadataParser;

/** Binds the BDF reader and writer factories and the metadata encoder and parser. */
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

    @Provides
    MetadataEncoder provideMetadataEncoder(MetadataEncoderImpl encoder) {
        return encoder;
    }

    @Provides
    MetadataParser provideMetadataParser(MetadataParserImpl parser) {
        return parser;
    }
}
