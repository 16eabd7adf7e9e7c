package org.melrano.core.api.data;

/** Parses message metadata; its members come with the client that parses metadata. */
public interface MetadataParser {
}
