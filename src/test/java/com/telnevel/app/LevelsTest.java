/*
 * Checks the level table from Levels.get and Levels.endless: the boss and zone rules for levels 1
 * to 100, how hazards join zone by zone, and the clamping of indexes outside 1 to 100.
 */
package com.telnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void everyTenthLevelIsTheZonesBoss() {
        // Ten levels make a zone, so level 10 is zone 1's boss with bossIndex 0, and level 11
        // starts zone 2.
        for (int n = 1; n <= 100; n++) {
            Levels.Level l = Levels.get(n);
            assertEquals(n % 10 == 0, l.boss);
            assertEquals((n - 1) / 10 + 1, l.zone);
            // Boss levels have no timer; other levels run 60 s plus diff*6 rounded, so level 1's
            // 66 s means diff*6 rounds to 6.
            assertEquals(l.boss ? 0 : 60 + Math.round(l.diff * 6f), l.duration);
            assertEquals(l.boss ? l.zone - 1 : -1, l.bossIndex);
        }
        assertEquals("ROCKZILLA", Levels.get(10).name);
        assertEquals(66, Levels.get(1).duration);
        // assertSame shows that indexes outside 1 to 100 clamp to the same stored Level objects,
        // not copies.
        assertSame(Levels.get(1), Levels.get(-5));
        assertSame(Levels.get(100), Levels.get(140));
    }

    @Test
    public void hazardsJoinTheMixZoneByZone() {
        assertEquals(0f, Levels.get(5).wZig, 0f);
        assertEquals(22f, Levels.get(6).wZig, 0f);
        assertEquals(0f, Levels.get(20).wSaucer + Levels.get(30).wPlasma + Levels.get(50).wMine, 0f);
        assertTrue(Levels.get(21).wSaucer > 0 && Levels.get(31).wPlasma > 0 && Levels.get(51).wMine > 0);
        assertTrue(Levels.get(100).speedMul > Levels.get(1).speedMul);
        assertTrue(Levels.get(100).spawnInt < Levels.get(1).spawnInt);
    }

    @Test
    public void endlessHasNoEndAndNoBoss() {
        Levels.Level e = Levels.endless();
        assertEquals(0, e.index);
        assertEquals(0, e.duration);
        assertFalse(e.boss);
    }
}
