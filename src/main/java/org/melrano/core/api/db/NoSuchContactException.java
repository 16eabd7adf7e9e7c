package org.melrano.core.api.db;

/** No contact with the given id is in the database. */
public class NoSuchContactException extends DbException {
}
