/*
 * Checks the XP title ladder: which title an XP total reaches, progress toward the next, and the
 * XP it needs.
 */
package com.telnevel.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MetaTest {
    @Test
    public void xpClimbsThroughTheTitles() {
        assertEquals(0, Meta.titleIndex(-5));
        assertEquals(0, Meta.titleIndex(999));
        assertEquals(1, Meta.titleIndex(1000));
        // 2500 XP sits halfway between title 1 at 1000 and title 2 at 4000, so progress is 0.5.
        assertEquals(0.5f, Meta.titleProgress(2500), 1e-6);
        assertEquals(4000, Meta.nextTitleXp(1000));
        // 60000 reaches the last title, so progress is capped at 1 and the next threshold is -1.
        assertEquals(5, Meta.titleIndex(60000));
        assertEquals(1f, Meta.titleProgress(70000), 0f);
        assertEquals(-1, Meta.nextTitleXp(60000));
        assertEquals(Meta.XP_TITLES.length, Meta.TITLE_NAMES.length);
    }
}
