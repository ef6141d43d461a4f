/*
 * Checks a Boss inside a World from WorldCase: the order of its attacks, its phase changes, its
 * dash and how its hits count. Each boss gets a Random seeded with 3 and is moved in fixed update
 * steps, so bullet counts and positions come out the same on every run.
 */
package com.telnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Random;

public class BossTest extends WorldCase {
    /**
     * Updates the boss for at most 200 steps (10 s) until it has entered, and fails the test if it
     * never does.
     */
    private Boss boss(int id, World w) {
        Boss b = new Boss(id, w, new Random(3), 480);
        for (int i = 0; i < 200 && !b.entered; i++) b.update(0.05f);
        assertTrue(b.entered);
        return b;
    }

    /** Runs the boss until it fires, and returns what it fired. */
    private int nextVolley(Boss b, World w) {
        // Clearing first means only the new volley is counted.
        w.bullets.clear();
        for (int i = 0; i < 200 && w.bullets.isEmpty(); i++) b.update(0.05f);
        return w.bullets.size();
    }

    @Test
    public void attacksComeInThePatternsOrder() {
        World w = start(Levels.get(10));
        Boss b = boss(0, w);
        assertEquals("rain: phase + 4 from the top", 5, nextVolley(b, w));
        assertEquals(-12f, w.bullets.get(0).y, 0f);
        assertEquals("aimed spread: phase + 2", 3, nextVolley(b, w));
        assertEquals(b.y + 14, w.bullets.get(0).y, 0.01f);
        assertEquals("then rain again", 5, nextVolley(b, w));
    }

    @Test
    public void phasesComeAtSixtyAndThirtyPercentOnce() {
        World w = start(Levels.get(10));
        Boss b = boss(0, w);
        // The second update checks that phase 2 is announced once: sfx22 must appear a single
        // time.
        b.hp = b.maxHp * 0.6f;
        b.update(0.01f);
        b.update(0.01f);
        assertEquals(2, b.phase);
        assertEquals(1, events.stream().filter("sfx22"::equals).count());
        assertEquals("PHASE 2!", lastText(w));
        b.hp = b.maxHp * 0.3f;
        b.update(0.01f);
        assertEquals(3, b.phase);
        assertEquals(4, nextVolley(b, w) - 3);
    }

    @Test
    public void theDashWindsUpLungesAtTheShipAndGlidesBack() {
        World w = start(Levels.get(70));
        w.player.x = 400;
        Boss b = boss(6, w);
        // Waits for a dash to start. After 11 steps (0.55 s) x has not moved; 9 more steps (1 s in
        // all) reach stage 2 at the ship's x of 400; 18 more steps bring it to 240, with the dash
        // over.
        for (int i = 0; i < 100 && b.dashTimer() < 0; i++) b.update(0.05f);
        assertEquals(0, b.dashStage());
        float from = b.x;
        for (int i = 0; i < 11; i++) b.update(0.05f);
        assertEquals(from, b.x, 0.01f);
        for (int i = 0; i < 9; i++) b.update(0.05f);
        assertEquals(2, b.dashStage());
        assertEquals(400f, b.x, 1f);
        for (int i = 0; i < 18; i++) b.update(0.05f);
        assertEquals(240f, b.x, 1f);
        assertTrue(b.dashTimer() < 0);
    }

    @Test
    public void onlyTheKillingHitCounts() {
        World w = start(Levels.get(10));
        Boss b = new Boss(0, w, new Random(3), 480);
        assertEquals(8f, b.maxHp, 0f);
        // With hp 2, the first hit returns false; only the killing hit returns true, and a dead
        // boss returns false after that.
        b.hp = 2;
        assertFalse(b.hit(1));
        assertTrue(b.hit(1));
        assertFalse(b.alive);
        assertFalse(b.hit(1));
        assertEquals(0f, b.hpFrac(), 0f);
    }
}
