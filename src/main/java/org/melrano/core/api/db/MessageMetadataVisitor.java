/*
 * Callback that receives a message ID with its metadata on each visit.
 */
package org.melrano.core.api.db;

import org.melrano.core.api.sync.MessageId;

public interface MessageMetadataVisitor<E extends Exception> {
	void visit(MessageId messageId, Metadata metadata);
}
