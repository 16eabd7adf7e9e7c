/*
 * Builds and checks display handles of the form adjective, noun and two-digit number, such as
 * "Amber Falcon 42". generate picks one word from each public list and a number from the inclusive
 * range; isIncognitoName splits a string back into those three parts and checks each against the
 * same lists and range. The two methods agree because both read the same constants: with 64
 * adjectives, 64 nouns and 90 numbers there are 368,640 distinct names, so collisions are
 * possible.
 */
package org.melrano.app.api.grouptr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Generates and recognises incognito handles for the incognito transmitter
 * mode: "Amber Falcon 42" (adjective, noun, two digits).
 * <p>
 * Names are display-only and may collide.
 */
public final class GroupTrIncognitoNames {

    /** Digits are drawn from this inclusive range (uniform). */
    public static final int MIN_NUMBER = 10;
    /**
     * MIN_NUMBER to MAX_NUMBER gives 90 values, each exactly two digits, which is what the length
     * check in isIncognitoName relies on.
     */
    public static final int MAX_NUMBER = 99;

    public static final List<String> ADJECTIVES = Collections.unmodifiableList(Arrays.asList(
            "Amber", "Ancient", "Bold", "Brave", "Bright", "Brisk", "Calm",
            "Clever", "Cool", "Cosmic", "Crisp", "Curious", "Daring", "Distant",
            "Dusty", "Eager", "Early", "Electric", "Fair", "Fast", "Fearless",
            "Gentle", "Glad", "Golden", "Grand", "Green", "Happy", "Hidden",
            "Honest", "Humble", "Icy", "Jolly", "Keen", "Kind", "Lively",
            "Lucky", "Mellow", "Merry", "Misty", "Modest", "Noble", "Patient",
            "Polar", "Proud", "Quick", "Quiet", "Rapid", "Rare", "Silent",
            "Silver", "Smooth", "Snowy", "Solar", "Steady", "Sunny", "Swift",
            "Tidy", "Tiny", "Velvet", "Vivid", "Wandering", "Warm", "Wild",
            "Wise"
    ));

    public static final List<String> NOUNS = Collections.unmodifiableList(Arrays.asList(
            "Badger", "Bear", "Beaver", "Bison", "Cedar", "Comet", "Condor",
            "Crane", "Delta", "Dolphin", "Dune", "Eagle", "Falcon", "Fern",
            "Finch", "Fox", "Gecko", "Glacier", "Harbor", "Hawk", "Heron",
            "Ibis", "Island", "Jaguar", "Koala", "Lark", "Lemur", "Lynx",
            "Maple", "Meadow", "Meteor", "Moose", "Nebula", "Newt", "Oak",
            "Ocean", "Orca", "Otter", "Owl", "Panda", "Pebble", "Pine",
            "Planet", "Puffin", "Quail", "Raven", "Reef", "River", "Robin",
            "Sparrow", "Spruce", "Stone", "Swan", "Tiger", "Tundra", "Valley",
            "Walrus", "Willow", "Wolf", "Wren", "Yak", "Zebra", "Canyon",
            "Lagoon"
    ));

    private GroupTrIncognitoNames() {
        // not instantiable
    }

    /**
     * Static fields initialise in textual order, so these sets must stay below ADJECTIVES and
     * NOUNS; moved above them, they would be built from null lists and class loading would fail.
     */
    private static final Set<String> ADJECTIVE_SET = new HashSet<>(ADJECTIVES);
    private static final Set<String> NOUN_SET = new HashSet<>(NOUNS);

    /** Generates a display name using the given random source. */
    public static String generate(Random random) {
        String adjective = ADJECTIVES.get(random.nextInt(ADJECTIVES.size()));
        String noun = NOUNS.get(random.nextInt(NOUNS.size()));
        // nextInt(90) yields 0 to 89, so the result is 10 to 99; for example, a draw of 32 gives
        // 42.
        int number = MIN_NUMBER
                + random.nextInt(MAX_NUMBER - MIN_NUMBER + 1);
        // Because the left operand is a String, the char spaces are appended as text rather than
        // added as numbers.
        return adjective + ' ' + noun + ' ' + number;
    }

    /**
     * Whether {@code name} is well-formed in <b>our</b> incognito scheme
     * ("&lt;Adjective&gt; &lt;Noun&gt; &lt;2 digits&gt;"). Display-only and
     * may collide.
     */
    public static boolean isIncognitoName(String name) {
        if (name == null)
            return false;
        // A limit of -1 keeps empty trailing parts, so "Amber Falcon 42 " gives four parts and
        // fails, as does any double space.
        String[] parts = name.split(" ", -1);
        if (parts.length != 3)
            return false;
        if (!ADJECTIVE_SET.contains(parts[0]))
            return false;
        if (!NOUN_SET.contains(parts[1]))
            return false;
        String number = parts[2];
        // Rejects "7" and "042" before parsing.
        if (number.length() != 2)
            return false;
        // Integer.parseInt also accepts signs and non-ASCII Unicode digits; this loop allows only
        // '0' to '9', so the parse below cannot throw.
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }
        int value = Integer.parseInt(number);
        // Only "00" to "09" reach here and fail; for example, "07" parses to 7, which is below
        // MIN_NUMBER.
        return value >= MIN_NUMBER && value <= MAX_NUMBER;
    }
}
