/*
 * Callback that takes a message ID together with its dictionary on each visit.
 */
package org.melrano.core.api.client;

import org.melrano.core.api.data.BdfDictionary;
import org.melrano.core.api.sync.MessageId;

public interface MessageDictionaryVisitor {

	void visit(MessageId m, BdfDictionary d);
}
