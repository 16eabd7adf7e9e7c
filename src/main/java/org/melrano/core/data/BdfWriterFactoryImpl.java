/*
 * Makes BDF writers: each call wraps the given stream in a new BdfWriterImpl writing straight to
 * it.
 */
package org.melrano.core.data;

import java.io.OutputStream;

import javax.inject.Inject;

import org.melrano.core.api.data.BdfWriter;
import org.melrano.core.api.data.BdfWriterFactory;

public class BdfWriterFactoryImpl implements BdfWriterFactory {

    @Inject
    public BdfWriterFactoryImpl() {
    }

    @Override
    public BdfWriter createWriter(OutputStream out) {
        return new BdfWriterImpl(out);
    }
}
