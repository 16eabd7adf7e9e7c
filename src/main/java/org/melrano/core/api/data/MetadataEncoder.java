package org.melrano.core.api.data;

/** Encodes message metadata; its members come with the client that encodes metadata. */
public interface MetadataEncoder {
}
