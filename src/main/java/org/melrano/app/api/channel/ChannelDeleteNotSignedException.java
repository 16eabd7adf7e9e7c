package org.melrano.app.api.channel;

import org.melrano.core.api.db.DbException;

/** Thrown if a delete request is not signed. */
public class ChannelDeleteNotSignedException extends DbException {}
