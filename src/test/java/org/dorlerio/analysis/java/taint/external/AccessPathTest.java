/*
 * Checks AccessPath.parse on the path grammar: ReturnValue, Argument[n], Argument[this] (index -1)
 * and ranges a..b, followed by suffixes that each wrap the path before them. toString is expected
 * to give back the parsed text, and malformed or disallowed forms are expected to throw
 * IllegalArgumentException.
 */
package org.dorlerio.analysis.java.taint.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AccessPathTest {
    @Test
    void parsesReturnValueArgumentsAndSuffixes() {
        assertInstanceOf(AccessPath.ReturnValue.class, AccessPath.parse("ReturnValue"));
        assertEquals(new AccessPath.Argument(2), AccessPath.parse("Argument[2]"));

        AccessPath.Argument receiver = (AccessPath.Argument) AccessPath.parse("Argument[this]");
        assertTrue(receiver.isReceiver());
        // The receiver equals a plain Argument whose index is -1.
        assertEquals(new AccessPath.Argument(-1), receiver);

        AccessPath.Argument range = (AccessPath.Argument) AccessPath.parse("Argument[0..2]");
        assertTrue(range.isRange());
        assertEquals(0, range.getIndex());
        // For "0..2", getIndex is the start (0) and getEndIndex is the end (2).
        assertEquals(2, range.getEndIndex());

        // Each suffix wraps the path before it.
        assertEquals(new AccessPath.Field(new AccessPath.ArrayElement(new AccessPath.Argument(0, 1)), "value"),
                AccessPath.parse("Argument[0..1].ArrayElement.Field[value]"));
        for (String path : new String[]{"Argument[0].Element", "Argument[1].MapKey", "Argument[1].MapValue",
                "Argument[0].SyntheticField[content].Element"}) {
            // Each of these strings must print back exactly as it was parsed.
            assertEquals(path, AccessPath.parse(path).toString());
        }
    }

    @Test
    void rejectsWhatTheGrammarDoesNotAllow() {
        // The rejected forms: a suffix after ReturnValue, an unknown kind, a non-numeric index, an
        // unknown suffix, an empty field name, and a lower-case kind.
        for (String path : new String[]{"ReturnValue.Field[x]", "Parameter[0]", "Argument[x]", "Argument[0].Bogus",
                "Argument[0].Field[]", "argument[0]"}) {
            assertThrows(IllegalArgumentException.class, () -> AccessPath.parse(path), path);
        }
    }
}
