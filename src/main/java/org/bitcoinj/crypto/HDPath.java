/*
 * Holds an HD derivation path as a read-only list of ChildNumber plus a flag for a private-key
 * ("m") or public-key ("M") path. The static m and M factories set that flag to true and false,
 * and the constructors wrap the given list read-only. Each extend overload copies the current
 * elements, appends new ones and keeps this path's flag, so the original path never changes.
 * parsePath turns text such as "m/44H/0H" into a path. toString writes the prefix followed by each
 * element's own string form.
 */
package org.bitcoinj.crypto;

import com.google.common.base.Splitter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for representing an HD hierarchical derivation path. A path starting with "m" has a private key,
 * one starting with "M" only a public key; the elements are separated by "/", and an element ending in
 * "H" is hardened.
 * Immutable.
 */
public class HDPath extends AbstractList<ChildNumber> {
    private static final char PREFIX_PRIVATE = 'm';
    private static final char PREFIX_PUBLIC = 'M';
    private static final char SEPARATOR = '/';
    /**
     * Whitespace around each element is trimmed, so "m / 1" splits into "m" and "1".
     */
    private static final Splitter SEPARATOR_SPLITTER = Splitter.on(HDPath.SEPARATOR).trimResults();

    protected final boolean hasPrivateKey;
    
    protected final List<ChildNumber> unmodifiableList;
    
    /**
     * @param hasPrivateKey does this path have a private key?
     * @param list list of the {@link ChildNumber}s
     */
    public HDPath(boolean hasPrivateKey, List<ChildNumber> list) {
        this.hasPrivateKey = hasPrivateKey;
        // The wrapper is a read-only view of the given list, not a copy of it.
        this.unmodifiableList = Collections.unmodifiableList(list);
    }
    
    public static HDPath M(List<ChildNumber> list) {
        return HDPath.of(false, list);
    }
    
    public static HDPath m(List<ChildNumber> list) {
        return HDPath.of(true, list);
    }
    
    public static HDPath M() {
        return HDPath.M(Collections.<ChildNumber>emptyList());
    }
    
    public static HDPath m() {
        return HDPath.m(Collections.<ChildNumber>emptyList());
    }

    @Override
    public ChildNumber get(int i) {
        return unmodifiableList.get(i);
    }

    @Override
    public int size() {
        return unmodifiableList.size();
    }
    
    public static HDPath M(ChildNumber singleton) {
        return HDPath.M(Collections.<ChildNumber>singletonList(singleton));
    }
    
    public static HDPath m(ChildNumber singleton) {
        return HDPath.m(Collections.<ChildNumber>singletonList(singleton));
    }
    
    /**
     * Creates a path without a private key.
     * @param list list of the {@link ChildNumber}s
     */
    public HDPath(List<ChildNumber> list) {
        this(false, list);
    }
    
    public static HDPath M(ChildNumber...childNumbers) {
        // Arrays.asList wraps the varargs array as a fixed-size list.
        return HDPath.M(Arrays.asList(childNumbers));
    }
    
    public static HDPath m(ChildNumber...childNumbers) {
        return HDPath.m(Arrays.asList(childNumbers));
    }
    
    public HDPath extend(ChildNumber first, ChildNumber... rest) {
        // The new path gets its own copy, so extending leaves this path unchanged.
        final List<ChildNumber> newList = new ArrayList<>(unmodifiableList);
        newList.add(first);
        newList.addAll(Arrays.asList(rest));
        return new HDPath(hasPrivateKey, newList);
    }
    
    public HDPath extend(HDPath other) {
        final List<ChildNumber> newList = new ArrayList<>(unmodifiableList);
        newList.addAll(other);
        return new HDPath(hasPrivateKey, newList);
    }
    
    public HDPath extend(List<ChildNumber> other) {
        // The list is wrapped as a public path only to reuse extend(HDPath); its flag is ignored
        // and the result keeps this path's flag.
        return extend(HDPath.M(other));
    }
    
    private static HDPath of(boolean hasPrivateKey, List<ChildNumber> list) {
        return new HDPath(hasPrivateKey, list);
    }
    
    /** Returns the path made of the ChildNumbers contained within the given path string */
    public static HDPath parsePath(String path) {
        // The split result is copied into a mutable list so the prefix element can be removed.
        final List<String> parsedNodes = new LinkedList<>(SEPARATOR_SPLITTER.splitToList(path));
        boolean privateDeriv = false;

        // first path element
        if (!parsedNodes.isEmpty()) {
            final String first = parsedNodes.get(0);

            // Only an exact "m" makes the path private; "M" is removed as well. Any other first
            // element, as in "44H/0", stays and is parsed as a number, giving a public path.
            privateDeriv = first.equals(Character.toString(PREFIX_PRIVATE));

            if (privateDeriv || first.equals(Character.toString(PREFIX_PUBLIC)))
                parsedNodes.remove(0);
        }

        final List<ChildNumber> childNumbers = new ArrayList<>(parsedNodes.size());
        for (String n : parsedNodes) {
            // Empty elements are skipped, so "m/" and "m//1" produce no number for the blank
            // parts, and "" gives an empty public path.
            if (n.isEmpty())
                continue;
            // Only an uppercase "H" marks hardening; the number is trimmed after it is removed, so
            // "1 H" becomes 1. Any other text, such as "1h", makes parseInt throw a
            // NumberFormatException.
            final boolean isHard = n.endsWith("H");
            if (isHard)
                n = n.substring(0, n.length() - 1).trim();
            final int nodeNumber = Integer.parseInt(n);
            // For example, "m/44H/1" gives a private path of 44 hardened followed by 1 not
            // hardened.
            childNumbers.add(new ChildNumber(nodeNumber, isHard));
        }
        return new HDPath(privateDeriv, childNumbers);
    }

    public boolean hasPrivateKey() {
        return hasPrivateKey;
    }

    @Override
    public String toString() {
        final StringBuilder ret = new StringBuilder();
        // An empty path prints as just "m" or "M"; each element is preceded by "/".
        ret.append(hasPrivateKey ? PREFIX_PRIVATE : PREFIX_PUBLIC);
        for (ChildNumber num : unmodifiableList) {
            ret.append(SEPARATOR).append(num.toString());
        }
        return ret.toString();
    }
}
