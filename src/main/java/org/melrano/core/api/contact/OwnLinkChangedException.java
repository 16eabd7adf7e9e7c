package org.melrano.core.api.contact;

import org.melrano.core.api.db.DbException;

/**
 * A DbException, so callers that already handle database failures also catch this.
 */
public class OwnLinkChangedException extends DbException {
}
