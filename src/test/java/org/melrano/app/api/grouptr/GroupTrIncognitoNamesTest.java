/*
 * Checks that every one of 200 names from GroupTrIncognitoNames.generate passes isIncognitoName;
 * seeding Random with 1 makes the run repeatable. It also checks that strings breaking the form of
 * "Amber Falcon 42" one way each, and null, are rejected.
 */
package org.melrano.app.api.grouptr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Random;

public class GroupTrIncognitoNamesTest {

    @Test
    public void generatedNamesAreRecognised() {
        Random random = new Random(1);
        for (int i = 0; i < 200; i++) {
            assertTrue(GroupTrIncognitoNames.isIncognitoName(GroupTrIncognitoNames.generate(random)));
        }
    }

    @Test
    public void wrongPartsAreNotRecognised() {
        // Each case breaks exactly one rule: a leading zero, one or three digits, a lowercase
        // word, a word not in the lists, extra spaces, a sign, or non-ASCII digits.
        for (String name : new String[] {"Amber Falcon 07", "Amber Falcon 7", "Amber Falcon 042",
                "amber Falcon 42", "Amber Unicorn 42", "Amber Falcon 42 ", "Amber  Falcon 42",
                "Amber Falcon +4", "Amber Falcon ٤٢"}) {
            assertFalse(name, GroupTrIncognitoNames.isIncognitoName(name));
        }
        assertFalse(GroupTrIncognitoNames.isIncognitoName(null));
        assertTrue(GroupTrIncognitoNames.isIncognitoName("Amber Falcon 42"));
    }
}
