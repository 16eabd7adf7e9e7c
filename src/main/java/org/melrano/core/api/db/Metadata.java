package org.melrano.core.api.db;

import java.util.TreeMap;

/** A message's metadata: values by key. */
public class Metadata extends TreeMap<String, byte[]> {
}
