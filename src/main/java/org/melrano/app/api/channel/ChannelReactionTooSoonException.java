package org.melrano.app.api.channel;

import org.melrano.core.api.db.DbException;

/**
 * Thrown if a reaction request is refused because it comes too soon after an earlier reaction.
 */
public class ChannelReactionTooSoonException extends DbException {}
