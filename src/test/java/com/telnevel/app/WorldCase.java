/*
 * Sets up World tests under Robolectric. Each test builds a World through start, with a seeded
 * Random and a 480 by 854 field, and places rocks around the ship by hand. World then reports to a
 * listener that logs its events as strings, so tests can check what happened and in what order.
 */
package com.telnevel.app;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A World (or a Boss in it) with a listener that records what it hears. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WorldCase {
    /**
     * The log entries are "sfx" plus the id, "sfx" plus id, "@" and pitch, or a word for each game
     * event.
     */
    final List<String> events = new ArrayList<>();
    final World.Listener listener = new World.Listener() {
        @Override public void sfx(int id) { events.add("sfx" + id); }
        @Override public void playPitch(int id, float pitch) { events.add("sfx" + id + "@" + pitch); }
        // Shake and vibrate are ignored, so the log holds only sounds and game events.
        @Override public void shake(float px) { }
        @Override public void vibrate(long ms) { }
        @Override public void onPlayerDied() { events.add("died"); }
        @Override public void onLevelComplete() { events.add("clear"); }
        @Override public void onBossWarning() { events.add("warn"); }
        @Override public void onBossDefeated() { events.add("bossDown"); }
        @Override public void onOfferRevive() { events.add("revive"); }
        @Override public void onOfferAdRevive() { events.add("adRevive"); }
    };

    /**
     * World keeps these flags in static fields, which outlive a single test, so each test starts
     * from the same defaults. PixelArt is set up before rock reads its bitmaps.
     */
    @Before
    public void art() {
        PixelArt.init();
        World.shipAb = 0;
        World.offerAdRevive = false;
        World.particlesOn = true;
    }

    World start(Levels.Level level) {
        // Seed 7 makes spawns repeat from run to run.
        World w = new World(listener, new Random(7));
        w.reset(480, 854, level);
        return w;
    }

    /** A rock at an offset from the ship, standing still. */
    static World.Obstacle rock(World w, float dx, float dy, float r) {
        World.Obstacle o = new World.Obstacle();
        o.type = World.T_AST;
        o.r = r;
        o.x = w.player.x + dx;
        o.y = w.player.y + dy;
        o.bmp = PixelArt.ASTEROIDS[0];
        w.obstacles.add(o);
        return o;
    }

    /** A rock that has just passed the ship {@code dx} to its side. */
    static World.Obstacle pass(World w, float dx) {
        // The rock sits r+14 below the ship's centre, with a radius of 12.
        return rock(w, dx, w.player.r + 14, 12);
    }

    static void tick(World w) {
        // A 1 ms step runs collisions and near-miss checks while barely moving anything.
        w.update(0.001f, 480, 854);
    }

    /**
     * The newest floating text, which is where score popups appear.
     */
    static String lastText(World w) {
        return w.texts.get(w.texts.size() - 1).text;
    }

}
