/*
 * Checks World's simulation by running update with chosen time steps and objects placed by hand.
 * It covers which hazards each zone spawns, the order in which a hit is absorbed, turrets,
 * revives, near-miss chains, pickups and the end of a timed level. Each test gets a fresh World
 * from WorldCase.start and reads the listener's event log.
 */
package com.telnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class WorldTest extends WorldCase {
    private Set<Integer> hazards(Levels.Level level) {
        World w = start(level);
        // A huge invulnerability time keeps the ship alive for the whole sample.
        w.player.invT = 1e9f;
        Set<Integer> seen = new HashSet<>();
        // 1800 steps of 1/30 s simulate 60 s, and every type seen on the field is recorded.
        for (int i = 0; i < 60 * 30; i++) {
            w.update(1 / 30f, 480, 854);
            for (World.Obstacle o : w.obstacles) seen.add(o.type);
        }
        return seen;
    }

    @Test
    public void eachZoneDropsItsOwnHazards() {
        assertEquals(Set.of(World.T_AST), hazards(Levels.get(1)));
        assertTrue(hazards(Levels.get(6)).contains(World.T_INVADER));
        assertTrue(hazards(Levels.endless()).contains(World.T_SPLITTER));
        Set<Integer> last = hazards(Levels.get(95));
        // Level 95 shows all the late hazards together: saucers, plasma, mines, turrets and
        // ghosts.
        assertTrue(last.containsAll(Set.of(World.T_SAUCER, World.T_PLASMA, World.T_MINE,
                World.T_TURRET, World.T_GHOST)));
    }

    @Test
    public void aHitMeetsInvulnerabilityThenArmorThenShieldThenTheRevives() {
        World w = start(Levels.get(1));
        // While invT runs, an overlapping rock does no harm.
        w.player.invT = 1;
        rock(w, 0, 0, 20);
        tick(w);
        assertTrue(w.running);
        w.player.invT = 0;
        w.armorReady = true;
        w.player.shieldT = 5;
        rock(w, 0, 0, 20);
        tick(w);
        assertFalse("armor goes before the shield", w.armorReady);
        // Armor takes the hit and is spent, then recharges over 25 s, leaving the shield almost
        // untouched.
        assertEquals(25f, w.armorT, 0.01f);
        assertTrue(w.player.shieldT > 4);
        w.player.invT = 0;
        rock(w, 0, 0, 20);
        tick(w);
        // With no armor left, the shield takes the next hit and drops to 0.
        assertEquals(0f, w.player.shieldT, 0f);
        assertTrue(w.running);
        w.player.invT = 0;
        rock(w, 0, 0, 20);
        tick(w);
        // The first real death stops the run and offers a revive, which revive() accepts.
        assertFalse(w.running);
        assertTrue(events.contains("revive"));
        w.revive();
        w.player.invT = 0;
        // With ad revives enabled, the second death offers one. After that revive, a third death
        // ends the game.
        World.offerAdRevive = true;
        rock(w, 0, 0, 20);
        tick(w);
        assertTrue(events.contains("adRevive"));
        w.revive();
        w.player.invT = 0;
        rock(w, 0, 0, 20);
        tick(w);
        assertTrue(events.contains("died"));
    }

    @Test
    public void aTurretSitsAndFiresThroughItsHold() {
        World w = start(Levels.get(1));
        w.player.invT = 1e9f;
        World.Obstacle t = rock(w, 0, 0, 19);
        t.type = World.T_TURRET;
        t.x = 100;
        // The turret is placed at 30% of the screen height, where it stops to hold.
        t.y = 854 * 0.3f;
        t.speed = 200;
        w.update(0.01f, 480, 854);
        assertTrue(t.holdT > 0);
        float y = t.y;
        // Over 3 s of steps the turret moves less than 0.5 px, yet it fires bullets.
        for (int i = 0; i < 60; i++) w.update(0.05f, 480, 854);
        assertEquals(y, t.y, 0.5f);
        assertFalse(w.bullets.isEmpty());
    }

    @Test
    public void aReviveClearsTheShipsSurroundings() {
        World w = start(Levels.get(1));
        // The rock at (100,-150) from the ship is close enough to be cleared by the revive. The
        // one 400 px ahead stays.
        World.Obstacle near = rock(w, 100, -150, 15), far = rock(w, 0, -400, 15);
        w.spawnBullet(10, 10, 0, 0);
        w.running = false;
        w.revive();
        assertFalse(w.obstacles.contains(near));
        assertTrue(w.obstacles.contains(far));
        assertTrue(w.bullets.isEmpty());
        // Revive also clears all bullets and gives 3 s of invulnerability.
        assertEquals(3f, w.player.invT, 0f);
        assertTrue(w.running);
    }

    @Test
    public void nearMissesBuildTheCrazyChain() {
        World w = start(Levels.get(1));
        float score = w.score;
        pass(w, 30);
        tick(w);
        assertEquals(1, w.chain);
        // A near miss pays 25 times the chain: chain 1 gives +25 and chain 2 gives +50.
        assertEquals(score + 25, w.score, 0.1f);
        assertEquals("CRAZY!  +25", lastText(w));
        pass(w, -30);
        tick(w);
        assertEquals("CRAZY X2  +50", lastText(w));
        pass(w, 30).elite = true;
        tick(w);
        // An elite rock doubles the payout: 25*3*2 = 150. The pitch of sound 2 rises 0.07 per
        // chain step.
        assertEquals("ELITE CRAZY X3  +150", lastText(w));
        assertTrue(events.contains("sfx2@" + (1f + 0.07f * 3)));
        // A pass 27 px beyond touching counts for nothing, so the near-miss count stays at 3.
        pass(w, w.player.r + 12 + 27);
        tick(w);
        assertEquals("a wide pass is no near miss", 3, w.nearMisses);
        // Six more passes would reach 9, but the chain is capped at 8.
        for (int i = 0; i < 6; i++) {
            pass(w, 30);
            tick(w);
        }
        assertEquals("the chain stops at 8", 8, w.chain);
        assertEquals(8, w.maxChain);
        w.player.invT = 1e9f;
        // A 3 s step with no passes lets the chain lapse to 0, and the next pass starts again at
        // 1.
        w.update(3f, 480, 854);
        assertEquals(0, w.chain);
        pass(w, 30);
        tick(w);
        assertEquals(1, w.chain);
    }

    @Test
    public void pickupsPayAndPowerTheShip() {
        World w = start(Levels.get(1));
        w.chain = 2;
        w.chainT = 1;
        float score = w.score;
        World.Pickup star = new World.Pickup();
        star.r = 13;
        star.x = w.player.x;
        star.y = w.player.y - 300;
        w.pickups.add(star);
        w.player.magnetT = 5;
        w.update(0.1f, 480, 854);
        // With the magnet on, a star 300 px away moves 62 px closer in a 0.1 s step.
        assertEquals("the magnet pulls stars in", w.player.y - 300 + 62, star.y, 1f);
        star.y = w.player.y;
        tick(w);
        assertEquals(1, w.starsCollected);
        // Collecting the star at chain 2 pays at least 70 points.
        assertTrue(w.score - score >= 70);
        World.Pickup slow = new World.Pickup();
        slow.kind = 3;
        slow.r = 17;
        slow.x = w.player.x;
        slow.y = w.player.y;
        w.pickups.add(slow);
        tick(w);
        // A pickup of kind 3 gives 5.5 s of slow-motion and counts as a power-up, while the star
        // does not.
        assertEquals(5.5f, w.player.slowT, 0.01f);
        assertEquals(1, w.powerupsUsed);
    }

    @Test
    public void aTimedLevelRushesThenClearsOnce() {
        World w = start(Levels.get(1));
        w.player.invT = 1e9f;
        // Level 1 lasts 66 s, so 10.6 s remain. Sound 11 is first heard between 10.55 s and 10.45
        // s left, and the tick sound only once under 10 s.
        w.elapsed = 66 - 10.6f;
        w.update(0.05f, 480, 854);
        assertFalse(events.contains("sfx11"));
        w.update(0.1f, 480, 854);
        assertTrue(events.contains("sfx11"));
        assertFalse("ticks count the last ten seconds", events.contains("sfx27"));
        w.update(0.5f, 480, 854);
        assertTrue(events.contains("sfx27"));
        long rushes = w.texts.stream().filter(t -> t.text.equals("FINAL RUSH!")).count();
        // FINAL RUSH! is shown only once, even across several steps.
        assertEquals(1, rushes);
        w.elapsed = 65.99f;
        float score = w.score;
        w.update(0.05f, 480, 854);
        // Two steps cross 66 s, yet the level clears only once. It stops the run and pays at least
        // 200 points.
        w.update(0.05f, 480, 854);
        assertEquals(1, events.stream().filter("clear"::equals).count());
        assertTrue(w.cleared && !w.running);
        assertTrue(w.score >= score + 200);
    }
}
