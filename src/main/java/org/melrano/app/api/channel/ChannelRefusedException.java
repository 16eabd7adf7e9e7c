package org.melrano.app.api.channel;

import org.melrano.core.api.db.DbException;

/**
 * Thrown if a request is refused. See also {@link ChannelNoAccessException}.
 */
public class ChannelRefusedException extends DbException {}
