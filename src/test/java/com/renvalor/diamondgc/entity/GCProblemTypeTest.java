/*
 * Checks that GCProblemType turns a list of problems into comma-joined constant names and parses
 * them back, and maps a display text to its constant. An unknown name, a display text given to
 * parseText, empty text and an empty list each give null rather than an empty result or an
 * exception.
 */
package com.renvalor.diamondgc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

public class GCProblemTypeTest {

    @Test
    public void problemListsTurnIntoTextAndBack() {
        String text = GCProblemType.generateText(Arrays.asList(GCProblemType.MEMORY_LEAK, GCProblemType.ACUTE_MEMORY_LEAK));
        assertEquals("MEMORY_LEAK,ACUTE_MEMORY_LEAK", text);
        assertEquals(Arrays.asList(GCProblemType.MEMORY_LEAK, GCProblemType.ACUTE_MEMORY_LEAK), GCProblemType.parseText(text));
        assertEquals(GCProblemType.LONG_PAUSE, GCProblemType.fromDisplayText("long gc pauses"));
    }

    @Test
    public void unknownOrEmptyTextGivesNull() {
        // One unknown name makes the whole parse null, even though MEMORY_LEAK alone would parse.
        assertNull(GCProblemType.parseText("MEMORY_LEAK, NO_SUCH_PROBLEM"));
        // parseText takes constant names only, not display texts
        assertNull(GCProblemType.parseText("Memory Leak"));
        assertNull(GCProblemType.parseText(""));
        assertNull(GCProblemType.fromDisplayText("No such problem"));
        assertNull(GCProblemType.generateText(Collections.emptyList()));
    }
}
