package org.melrano.core.api.data;

import java.util.TreeMap;

/** A BDF dictionary: values under string keys, kept in key order. */
public class BdfDictionary extends TreeMap<String, Object> {
}
