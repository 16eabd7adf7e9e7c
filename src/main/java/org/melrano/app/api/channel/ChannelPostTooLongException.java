package org.melrano.app.api.channel;

import org.melrano.core.api.db.DbException;

/** Thrown if a post request is refused because the message is too long. */
public class ChannelPostTooLongException extends DbException {}
