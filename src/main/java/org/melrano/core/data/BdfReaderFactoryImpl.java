/*
 * Makes BDF readers: each call wraps the given stream in a new BdfReaderImpl that holds its own
 * stream state.
 */
package org.melrano.core.data;

import java.io.InputStream;

import javax.inject.Inject;

import org.melrano.core.api.data.BdfReader;
import org.melrano.core.api.data.BdfReaderFactory;

public class BdfReaderFactoryImpl implements BdfReaderFactory {

    @Inject
    public BdfReaderFactoryImpl() {
    }

    @Override
    public BdfReader createReader(InputStream in) {
        return new BdfReaderImpl(in);
    }
}
