package org.melrano.core.api.client;

/** Makes the groups a client shares with one contact; its members come with the client. */
public interface ContactGroupFactory {
}
