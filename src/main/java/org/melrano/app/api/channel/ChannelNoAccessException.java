package org.melrano.app.api.channel;

import org.melrano.core.api.db.DbException;

/**
 * Thrown if a request is refused because we have no access to that channel.
 */
public class ChannelNoAccessException extends DbException {}
