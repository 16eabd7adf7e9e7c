package org.melrano.app.api.channel;

import org.melrano.core.api.db.DbException;

/** Thrown if an application for a channel is not confirmed. */
public class ChannelApplicationUnconfirmedException extends DbException {}
