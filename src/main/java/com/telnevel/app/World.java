/*
 * Runs one play session of a vertical-scrolling arcade level and renders it. `reset` clears every
 * entity list and arms the spawn timers for a `Levels.Level`. `update` is then called once per
 * frame with `dt`. It ages effects, counts down power-ups, spawns hazards and pickups, moves and
 * collides everything, and reports hits, clears and boss events outward through `Listener`. `draw`
 * paints the same shared lists onto a `Canvas` from back to front. `reset` must run before
 * `update` or `draw`, because `level` stays null until then. Once `running` turns false, `update`
 * only ages particles and texts (and the post-boss delay) until `revive` or `reset` restarts it.
 */
package com.telnevel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Random;

/** Pure game simulation: player, obstacles, pickups, particles, spawning,
    collisions.  Renders with PixelArt / Canvas.  Knows nothing about
    screens or the activity — it reports back through Listener so the
    activity can raise events and play audio. */
public final class World {

    /**
     * Callbacks from the world to its host, invoked synchronously from inside `update`, `revive`
     * and the spawn helpers. Each death calls exactly one of `onOfferRevive`, `onOfferAdRevive` or
     * `onPlayerDied`, and `running` is already false when it is called.
     */
    public interface Listener {
        void sfx(int id);
        // Pitch-shifted play.  Default just falls back to plain sfx for
        // listeners that don't care.
        default void playPitch(int id, float pitch) { sfx(id); }
        /**
         * Screen-shake strength in pixels; the world passes values from 3 for a laser firing up to
         * 26 for a boss kill.
         */
        void shake(float px);
        void vibrate(long ms);
        /**
         * Reached only after the free revive is spent and the ad revive is disabled or already
         * used.
         */
        void onPlayerDied();
        /**
         * Raised through `finishClear`, whose `cleared` flag limits it to once per `reset`.
         */
        void onLevelComplete();
        /**
         * Raised on the frame `bossWarnT` drops through zero; the boss is constructed later in
         * that same frame.
         */
        void onBossWarning();
        /**
         * Raised at the start of the 1.5 s pause; `onLevelComplete` follows once `bossDeadT` runs
         * out.
         */
        void onBossDefeated();
        /** First death of the run: offer a revive. */
        void onOfferRevive();
        /** Later death: offer an ad-based revive. */
        default void onOfferAdRevive() {}
    }

    /**
     * Sound ids handed to the listener; the values cover 0 through 27 with each used once, so they
     * can index a table of 28 sounds even though they are not declared in numeric order.
     */
    public static final int SFX_PICKUP=0, SFX_COIN=1, SFX_NEAR=2, SFX_HIT=3,
            SFX_SHIELD=4, SFX_CLICK=5, SFX_OVER=6, SFX_SLOW=7, SFX_BOLT=8,
            SFX_BOSSHIT=9, SFX_BOSSDIE=10, SFX_WARN=11, SFX_WIN=12,
            SFX_REWARD=13, SFX_UNLOCK=14, SFX_DENIED=15, SFX_COMBO=16,
            SFX_STARPOP=17, SFX_SHIELDBRK=18,
            SFX_ZAP=26, SFX_TICK=27,
            SFX_GO=20, SFX_LASER=21, SFX_PHASE=22, SFX_RECORD=23,
            SFX_MISSION=24, SFX_PERFECT=25, SFX_COUNTDOWN=19;

    // obstacle types
    static final int T_AST=0, T_INVADER=1, T_SAUCER=2, T_PLASMA=3,
                     T_MINE=4, T_SPLITTER=5, T_GHOST=6, T_TURRET=7;
    /**
     * Charges needed per volley: near misses during a live boss and stars caught while the boss
     * has entered each add one, and reaching this count resets `cannon` to zero and fires three
     * bolts.
     */
    public static final int CANNON_MAX = 5;

    /** Cannon charge count; a volley fires when it reaches CANNON_MAX. */
    public int cannon = 0;
    /**
     * Counted down only inside the boss-level branch of `update`, where the ship is dragged
     * horizontally toward `boss.x` by at most 64 px/s; with a 100 px gap and dt 0.016 the ship
     * moves about 1 px that frame.
     */
    public float pullT = 0;          // while > 0 the boss pulls the player toward it
    /** true once the player has used their one free revival this run */
    public boolean usedRevive = false;
    /** The armor is stocked and will block the next hit */
    public boolean armorReady = false;
    /**
     * Set to 25 by `absorbArmor`; when a countdown crosses zero `armorReady` becomes true again,
     * and `draw` divides by the same 25 to size the recharge arc.
     */
    public float armorT = 0;          // seconds until the armor recharges

    // per-run counters
    boolean adReviveUsed = false;
    /** total stars collected this run */
    public int starsCollected = 0;
    /** total stars that spawned this run */
    public int starsSpawned = 0;
    /**
     * The per-run counters are zeroed in `reset` and only ever incremented by the simulation, so
     * they describe the run since the last `reset`.
     */
    public int coinsPicked = 0;
    public int nearMisses = 0;
    public int maxChain = 0;
    public int boltsFired = 0;          // cannon bolts fired
    public int powerupsUsed = 0; public int bossKills = 0;

    // palette
    private static final int[] COLORS_EXPLODE = {
            0xFFFF5A46, 0xFFFFB03A, 0xFFF2F7FF, 0xFFFFE066, 0xFF9FB4D8 };

    // ---------------- entities ----------------
    public static final class Player {
        /**
         * Radius of the ship's collision circle; `reset` sets it to 11 for the needle ability and
         * 15 otherwise, and every hit test adds it to the other body's radius.
         */
        float x, y, r = 15f;           // ship footprint (circle)
        /**
         * While positive, obstacles that touch the ship are consumed without harm, and bullets and
         * lasers are ignored; it is set by a shield break (1.2 to 1.4 s), an armor block (1.2 s)
         * and `revive` (3 or 5 s).
         */
        float invT;                     // post-hit invuln
        float shieldT;                  // shield power-up time left
        float slowT;                    // slow-mo time left
        float magnetT;                  // magnet field time left
        /**
         * Phase that grows by 9 per second; it drives the shield-ring wobble and the two-frame
         * engine flame.
         */
        float bob = 0;
    }
    /**
     * One record type serves all eight obstacle kinds; which fields matter depends on `type`, and
     * the rest keep their defaults.
     */
    public static final class Obstacle {
        int type;
        float x, y;
        float r;
        float speed;
        /**
         * Only invaders and ghosts read these fields: `x` is recomputed each frame as `baseX` plus
         * `sin(phase)` times `amp`, and ghosts ignore `freq` and advance at a fixed 1.7 rad/s.
         */
        float amp, freq, phase, baseX;     // sinusoidal drift for invaders
        float rot, rotV;
        Bitmap bmp;
        /**
         * Set once the obstacle has collided, has passed below the ship (whether or not it scored
         * a near miss), or a crystal has split; once set, it is skipped by both the hit test and
         * near-miss scoring.
         */
        boolean counted = false;          // already near-missed
        boolean alive = true;
        int size;                          // asteroid tier 0..2
        /**
         * For turrets, `holdT` of exactly 0 means the turret has not reached its firing row yet, a
         * positive value means it is holding, and a negative value after the hold means it never
         * arms again.
         */
        float holdT = 0, shotT = 0.7f;    // turret: hold position, fire timer
        boolean elite = false;             // glowing elite roll (bigger reward)
        float fuse;                        // mine detonation timer
    }
    public static final class Pickup {
        /**
         * The movement and draw code also depends on these numbers: stars (0) alone are slowed by
         * slow-mo, and coins (4) alone are pulled by the greed ability.
         */
        int kind;          // 0 star, 1 shield, 2 magnet, 3 slow, 4 coin
        float x, y, vy, r;
        float rot;
        boolean alive = true;
    }
    public static final class Bullet {
        float x, y, vx, vy;
        boolean alive = true;
    }
    public static final class Bolt {
        float x, y, vx, vy;
        boolean alive = true;
    }
    /**
     * `life` counts down from `maxLife`; the particle is removed at zero, and the ratio between
     * the two sets its alpha in `draw`.
     */
    public static final class Particle {
        float x, y, vx, vy, life, maxLife, size;
        int color;
        boolean alive = true;
    }
    /**
     * `scale` is handed to `PixelFont` as the glyph size; `addText` gives every text 0.95 s of
     * life.
     */
    public static final class FloatText {
        float x, y, life, maxLife; String text; int color; int scale;
        boolean alive = true;
    }

    /**
     * Position, radius and power-up timers of the single ship; `reset` and `revive` rewrite them,
     * and `update` reads them for every collision.
     */
    public final Player player = new Player();
    /**
     * All entity lists are walked from the end toward index 0, so `remove(i)` never skips an
     * element. Entities appended during a walk (crystal fragments, bullets) land past the current
     * index and are first moved on the next frame.
     */
    final ArrayList<Obstacle> obstacles = new ArrayList<>();
    final ArrayList<Pickup> pickups = new ArrayList<>();
    final ArrayList<Bullet> bullets = new ArrayList<>();
    final ArrayList<Bolt> bolts = new ArrayList<>();
    final ArrayList<Laser> lasers = new ArrayList<>();

    /** The ship skin drawn for the player. */
    public static int shipSkin = 0;

    /** A laser column that warns first, then fires. */
    public static final class Laser {
        /**
         * Horizontal centre; the deadly zone reaches 30 px plus 0.4 of the ship radius on each
         * side, while `draw` paints 26 px on each side.
         */
        float x;             // centre of the column
        float warnT;          // telegraph countdown — no damage yet
        float fireT;          // beam-on time left — deadly
        /**
         * Makes the fire sound and shake play once, on the first frame after the warning ends.
         */
        boolean fired = false;
        /**
         * Limits each laser to one hit, blocked or fatal, during its 0.5 s beam.
         */
        boolean hitDone = false;
        boolean alive = true;
    }

    /** The ability the player flies with this run. */
    public static int shipAb = 0;
    /** When set, a death after the free revive offers an ad revive. */
    public static boolean offerAdRevive = false;
    /** Particle effects on/off (options) — off cuts bursts to a third */
    public static boolean particlesOn = true;

    /**
     * A float, so the 12-per-second passive gain accumulates smoothly between the whole-number
     * bonuses.
     */
    public float score = 0;
    public float elapsed = 0;
    /**
     * Time left in which another near miss extends the chain; when it runs out, `chain` drops to 0
     * and the next near miss restarts at 1.
     */
    public float chainT = 0;
    /**
     * Near-miss combo multiplier, kept between 1 and 8 while active.
     */
    public int chain = 0;
    public boolean running = false;
    /**
     * Guard that keeps `finishClear` from reporting a clear twice.
     */
    public boolean cleared = false;
    /**
     * Field copies set by `reset`; `draw`, `splitCrystal`, `spawnMine` and `spawnMinion` use
     * these, while `update` uses the sizes passed to it that frame.
     */
    public float vw = 480, vh = 854;          // play field virtual size

    /** The boss of a boss level, once spawned. */
    public Boss boss = null;
    /**
     * Starts at 2.6 on boss levels and at -1 otherwise; the boss is constructed once this is at or
     * below zero.
     */
    public float bossWarnT = -1;
    public boolean bossSpawned = false;
    /**
     * Positive only during the pause after a boss kill; the not-running path of `update` counts it
     * down and then finishes the level.
     */
    public float bossDeadT = -1;

    /**
     * The single source of randomness for spawning, particles and the boss, which gets the same
     * instance.
     */
    private final Random rng;
    private final Listener listener;

    // spawn bookkeeping
    private float spawnT = 1.1f;
    private float starT = 1.6f;
    private float pwrT = 7.5f;
    private float coinT = 6f;
    /**
     * Last whole second announced during the final rush; comparing against it makes each countdown
     * tick sound only once.
     */
    private int rushTick = -1; // -1 = no tick sounded this level yet
    private boolean rushAnnounced = false;
    /** seconds until the next bonus Coin Shower */
    private float coinShowerT = 24f;
    /** the level currently being played (its per-level difficulty tuning) */
    public Levels.Level level;

    /**
     * `level` stays null here, so `reset` must come before the first `update` or `draw`.
     */
    public World(Listener l, Random rng) { this.listener = l; this.rng = rng; }

    // ---------------- lifecycle ----------------
    public void reset(float vw, float vh) { reset(vw, vh, Levels.get(1)); }

    /**
     * Starts a run from scratch. It empties every list, zeroes the score and counters, re-arms the
     * spawn timers, centres the ship 190 px above the bottom, and applies the ability perks. The
     * cannon, revive flags and boss are also cleared, so nothing carries over from a previous run.
     */
    public void reset(float vw, float vh, Levels.Level lvl) {
        this.vw = vw; this.vh = vh;
        this.level = lvl;
        obstacles.clear(); pickups.clear(); bullets.clear();
        bolts.clear(); lasers.clear(); particles.clear(); texts.clear();
        score = 0; elapsed = 0; chain = 0; chainT = 0;
        cleared = false; usedRevive = false; adReviveUsed = false;
        boss = null; bossSpawned = false; bossDeadT = -1; cannon = 0;
        pullT = 0; nearMisses = 0; coinsPicked = 0; starsSpawned = 0; starsCollected = 0; bossKills = 0;
        powerupsUsed = 0; boltsFired = 0; maxChain = 0;
        spawnT = 1.2f; starT = 1.0f; pwrT = 6.5f; coinT = 6f; rushAnnounced = false; rushTick = -1;
        // The first coin shower comes at a random time instead of the 24 s field default.
        coinShowerT = Util.randFloat(8f, 20f, rng);
        player.x = vw / 2f; player.y = vh - 190f;
        player.r = shipAb == Meta.AB_NEEDLE ? 11f : 15f;          // narrow hitbox ability
        player.shieldT = shipAb == Meta.AB_ROYAL ? 6f : 0;       // shield ability opens shielded
        player.invT = 0; player.slowT = 0; player.magnetT = 0;
        armorReady = (shipAb == Meta.AB_TITAN);          // armor ability starts stocked
        armorT = 0;
        // Only boss levels get the warning countdown; the -1 elsewhere keeps the boss branch of
        // `update` from ever spawning one.
        bossWarnT = level.boss ? 2.6f : -1f;
        running = true;
    }

    /** Revives the player: clears nearby obstacles and gives a breather. */
    public void revive() {
        // wipe obstacles near the spawn point so it isn't instant death
        for (int i = obstacles.size() - 1; i >= 0; i--) {
            Obstacle o = obstacles.get(i);
            float dx = o.x - player.x, dy = o.y - player.y;
            if (dx * dx + dy * dy < 260f * 260f) obstacles.remove(i);
        }
        // Bullets and lasers are cleared across the whole field, not just near the ship, because a
        // bullet or beam anywhere could otherwise reach the revived ship.
        bullets.clear();
        lasers.clear();
        // Revive invulnerability is longer for the royal ability (5 s against 3 s).
        player.invT = shipAb == Meta.AB_ROYAL ? 5f : 3f;
        pullT = 0; running = true;
        addText(player.x, player.y - 64f, "SECOND CHANCE!",
                0xFF39FF5A, 3);
        listener.sfx(SFX_GO); listener.shake(10f);
    }

    /**
     * Pass-throughs so code holding only the `World` can trigger listener effects.
     */
    public void sfx(int id) { listener.sfx(id); }

    public void shake(float px) { listener.shake(px); }

    public void vibrate(long ms) { listener.vibrate(ms); }

    // ---------------- update ----------------
    public void update(float dt, float vw, float vh) {
        updateParticles(dt);
        updateTexts(dt);
        if (!running) {
            if (bossDeadT > 0) {
                bossDeadT -= dt;
                if (bossDeadT <= 0) finishClear();
            }
            return;
        }
        elapsed += dt;
        // Passive score uses real `dt`, so slow-mo does not slow it.
        score += dt * 12f;                         // passive score
        if (chainT > 0) { chainT -= dt; if (chainT <= 0) chain = 0; }
        if (player.invT > 0) player.invT -= dt;
        if (player.shieldT > 0) player.shieldT -= dt;
        if (player.magnetT > 0) player.magnetT -= dt;
        if (player.slowT > 0) player.slowT -= dt;
        // armor recharge
        if (armorT > 0) {
            armorT -= dt;
            if (armorT <= 0) {
                armorReady = true;
                addText(player.x, player.y - 64f, "ARMOR READY!",
                        0xFF9FB4D8, 2);
            }
        }
        player.bob += dt * 9f;

        // Slow-mo scales the movement of obstacles, bullets and stars by 0.45, but not of bolts,
        // other pickups or particles, and not any countdown timer.
        float speedMul = player.slowT > 0 ? 0.45f : 1f;
        // Difficulty ramp from 0 to 1, used for fall speeds. Boss levels reach 1 after 100 s.
        // Endless levels (`duration` at or below 0) start at 0.18 and reach 1 after about 78 s.
        // Timed levels scale by their length, so 30 s into a 60 s level gives 0.5.
        float progress;
        if (level.boss) progress = Math.min(1f, elapsed / 100f);
        else if (level.duration <= 0) progress = Math.min(1f, 0.18f + elapsed / 95f);
        else progress = Math.min(1f, elapsed / Math.max(1f, level.duration));

        // FINAL RUSH — fixed-length levels get a hot, fast closing stretch
        boolean rush = !level.boss && level.duration > 0 && (level.duration - elapsed) <= 10.5f;
        if (rush && !rushAnnounced) {
            rushAnnounced = true;
            addText(vw / 2f, vh * 0.42f, "FINAL RUSH!", 0xFFFF5A46, 4);
            listener.sfx(SFX_WARN);
            listener.shake(7f);
        }
        // countdown pips for the last seconds of a timed level
        if (rush) {
            // Rounds the remaining time up: 10.5 s left gives 11, which is silent, and each later
            // change from 10 down to 1 plays one tick, while 0 stays silent.
            int secLeft = Math.max(0, (int) Math.ceil(level.duration - elapsed));
            if (secLeft != rushTick) {
                rushTick = secLeft;
                if (secLeft > 0 && secLeft <= 10) listener.sfx(SFX_TICK);
            }
        }

        // ---- boss: warning -> spawn ----
        if (level.boss) {
            // The warning callback and the boss creation both happen on the frame the countdown
            // crosses zero, so the host is told before the boss first moves.
            if (bossWarnT > 0) {
                bossWarnT -= dt;
                if (bossWarnT <= 0) { listener.onBossWarning(); }
            }
            if (bossWarnT <= 0 && !bossSpawned) {
                bossSpawned = true;
                boss = new Boss(level.bossIndex, this, rng, vw);
            }
            // The boss is created at most once per run, guarded by `bossSpawned`, and updated only
            // while `boss.alive`.
            if (boss != null && boss.alive) boss.update(dt);
            // boss tractor: pulls you toward itself
            if (pullT > 0) {
                pullT -= dt;
                float dx = boss.x - player.x;
                player.x += Math.signum(dx) * Math.min(Math.abs(dx), 64f * dt);
            }
        } else if (level.duration > 0 && elapsed >= level.duration) {
            // level clear bonus
            score += 200f;
            finishClear();
            return;
        }

        // ---- meteor spawn engine ----
        spawnT -= dt;
        if (spawnT <= 0) {
            // The next obstacle comes after `spawnInt` times a random 0.8 to 1.2, cut to 62%
            // during the rush, but never sooner than 0.16 s; with `spawnInt` 1.0 and a mid roll,
            // that is 1.0 s, or 0.62 s in the rush.
            float inter = level.spawnInt * (0.8f + 0.4f * rng.nextFloat());
            if (rush) inter *= 0.62f;
            spawnT = Math.max(0.16f, inter);
            spawnObstacle(progress, vw);
        }
        starT -= dt;
        if (starT <= 0) {
            starT = level.starInt * (0.85f + 0.3f * rng.nextFloat());
            Pickup p = new Pickup();
            p.kind = PKIND_STAR;
            p.r = 13;
            // Incrementing at spawn time pairs with `starsCollected` in `collect`, so their ratio
            // gives the share of stars caught.
            starsSpawned++;                       // this star will fall — count it exactly once
            p.x = 30 + (vw - 60) * rng.nextFloat();
            p.y = -30;
            // base speed scales with progress and the level's speed
            float base = (170f + 220f * progress) * (0.8f + 0.35f * level.speedMul);
            p.vy = base * (0.9f + 0.2f * rng.nextFloat());
            p.vy = Math.min(520f, p.vy);           // cap fall speed
            p.rot = 0;
            pickups.add(p);
        }
        // power-ups fall at the level's power cadence
        pwrT -= dt;
        if (pwrT <= 0) {
            pwrT = level.pwrInt * (0.85f + 0.3f * rng.nextFloat());
            Pickup p = new Pickup();
            // Chooses shield, magnet or slow-mo (kinds 1 to 3) with equal chance; these fall at a
            // fixed 135 px/s whatever the difficulty.
            p.kind = 1 + rng.nextInt(3);
            p.r = 17;
            p.x = 40 + (vw - 80) * rng.nextFloat();
            p.y = -30;
            p.vy = 135;
            pickups.add(p);
        }
        // coins trickle in steadily
        coinT -= dt;
        if (coinT <= 0) {
            coinT = level.coinInt * (0.8f + 0.4f * rng.nextFloat());
            Pickup p = new Pickup();
            p.kind = PKIND_COIN;
            p.r = 12;
            p.x = 40 + (vw - 80) * rng.nextFloat();
            p.y = -24;
            p.vy = 150;
            pickups.add(p);
        }

        // periodic bonus coin shower downward
        coinShowerT -= dt;
        if (coinShowerT <= 0) {
            coinShowerT = Util.randFloat(12f, 24f, rng);
            // Chooses a centre at least 80 px in from each side; the `max` keeps the random span
            // non-negative on very narrow fields.
            float sx = 80 + Math.max(1f, vw - 160) * rng.nextFloat();
            for (int k = 0; k < 6; k++) {
                Pickup p = new Pickup();
                p.kind = PKIND_COIN; p.r = 12;
                // Six coins spaced 36 px apart, offset from -90 to +90 px around the centre and
                // clamped 22 px inside the edges.
                p.x = clampRange(22, vw - 22, sx + (k - 2.5f) * 36);
                // The outer coins start higher (the end ones 99 px above the top, the middle pair
                // 39 px), so the shower arrives as a downward-pointing chevron.
                p.y = -24 - Math.abs(k - 2.5f) * 30; p.vy = 150;
                pickups.add(p);
            }
            addText(vw / 2f, vh * 0.30f, "COIN SHOWER!", 0xFFFFD242, 3);
            listener.sfx(SFX_STARPOP);
        }

        // ---- move obstacles ----
        for (int i = obstacles.size() - 1; i >= 0; i--) {
            Obstacle o = obstacles.get(i);
            // Generic fall for every type; turrets below add or undo extra movement on top of it.
            o.y += o.speed * dt * speedMul;
            o.rot += o.rotV * dt * speedMul;
            switch (o.type) {
                case T_INVADER:
                    // sinusoidal zigzag; amplitude keeps it on-screen
                    o.phase += dt * o.freq * speedMul;
                    o.x = o.baseX + (float) Math.sin(o.phase) * o.amp;
                    break;
                case T_GHOST:
                    // zigzag at a fixed rate
                    o.phase += 1.7f * dt * speedMul;
                    o.x = o.baseX + (float) Math.sin(o.phase) * o.amp;
                    break;
                case T_TURRET:
                    // slide into position, then sit and aim-fire
                    if (o.holdT > 0) {
                        // During the hold, this cancels the generic fall so the turret stays at
                        // its row while its timers run.
                        o.y -= o.speed * dt * speedMul;      // sits: undo the generic fall
                        o.holdT -= dt;
                        o.shotT -= dt;
                        if (o.shotT <= 0) {
                            o.shotT = 1.5f;
                            // Aims at the ship's position at the moment of firing; the bullet
                            // starts 12 px below the turret and travels at 150 px/s without
                            // homing.
                            float aim = (float) Math.atan2(player.y - o.y, player.x - o.x);
                            spawnBullet(o.x, o.y + 12, (float) Math.cos(aim) * 150f, (float) Math.sin(aim) * 150f);
                        }
                        // After the hold the turret dives. Because the else branch adds a second
                        // fall step, a turret with speed 300 approaches at 600 px/s and dives at 2
                        // × 660 = 1320 px/s before slow-mo.
                        if (o.holdT <= 0) o.speed *= 2.2f;   // hold over -> dives
                    } else {
                        o.y += o.speed * dt * speedMul;      // double-speed approach
                        // `holdT == 0` arms the hold only once; the first shot comes 0.7 s into
                        // it, or 1.1 s with the jammer ability.
                        if (o.holdT == 0 && o.y >= vh * 0.3f) {
                            o.holdT = 6.5f; o.shotT = shipAb == Meta.AB_JAMMER ? 1.1f : 0.7f;
                        }
                    }
                    o.rot += 40f * dt * speedMul;
                    break;
                case T_PLASMA:
                    // homing: turn pressure scales with the lateral gap,
                    // capped; ability 3 weakens the tracking.
                    float dx = player.x - o.x;
                    float mx = 78f * (shipAb == Meta.AB_JAMMER ? 0.6f : 1f);
                    // Sideways speed is 1.2 times the gap, capped at `mx`: a 40 px gap moves it 48
                    // px/s, and a 100 px gap hits the 78 px/s cap (46.8 with the jammer).
                    o.x += Math.signum(dx) * Math.min(Math.abs(dx) * 1.2f, mx) * dt * speedMul;
                    o.rot += 260f * dt * speedMul;
                    break;
                case T_MINE:
                    // pops on its fuse timer or when it drifts low on screen
                    o.fuse -= dt;
                    // The mine is marked dead here and removed at the end of this iteration; its
                    // shards are added to the bullet list and move from the next bullet pass.
                    if (o.fuse <= 0 || o.y > vh * 0.8f) {
                        explodeMine(o); o.alive = false;
                    }
                    break;
                case T_SPLITTER:
                    // a crystal — shatters into meteors past mid-screen
                    if (!o.counted && o.y > vh * 0.45f) {
                        o.counted = true; o.alive = false;
                        splitCrystal(o);
                    }
                    break;
                case T_SAUCER:
                    break;
            }
            // clamp x
            if (o.x < o.r) { o.x = o.r; }
            if (o.x > vw - o.r) o.x = vw - o.r;

            // collide with player (ghosts only touch while phased in)
            boolean solid = ghostSolid(o);
            float dx = o.x - player.x, dy = o.y - player.y;
            // Takes 5 px off the summed radii; for a medium asteroid (17.6) and the default ship
            // (15) a hit needs centres closer than 27.6 px.
            float cr = o.r + player.r - 5f;     // forgiving hitbox
            // A hit is settled in priority order: invulnerability, then stocked armor, then
            // shield, then death. Armor is checked before the shield, so a shield survives any hit
            // that armor stops. While invulnerable the obstacle keeps falling but is already
            // counted, so it can neither hit again nor score a near miss.
            if (solid && dx*dx + dy*dy < cr*cr && !o.counted) {
                o.counted = true;              // consume
                if (player.invT > 0) {
                    // invulnerable: nothing happens
                } else if (armorReady) {
                    // stocked armor holds the killing blow
                    absorbArmor(o.x, o.y);
                    o.alive = false;
                } else if (player.shieldT > 0) {
                    // shield absorbs
                    player.shieldT = 0;
                    player.invT = 1.3f;
                    explode(o.x, o.y, 22, 0xFF66E8FF, 0xFFBFF7FF, 0xFF3AA8D8);
                    listener.shake(9f);
                    listener.vibrate(55);
                    listener.sfx(SFX_SHIELDBRK);
                    o.alive = false;
                    addText(player.x, player.y - 46f, "SHIELD SAVED YOU!",
                            0xFF66E8FF, 2);
                } else {
                    killPlayer();
                    return;
                }
            }

            // near miss detection: passed the player with a tight gap
            if (!o.counted && o.y - o.r > player.y + player.r) {
                o.counted = true;
                if (solid && Math.abs(o.x - player.x) < o.r + player.r + 26f) {
                    // Continues the chain while the window is open, up to 8; otherwise it starts
                    // again at 1.
                    chain = chainT > 0 ? Math.min(chain + 1, 8) : 1;
                    chainT = shipAb == Meta.AB_SCOUT ? 2.8f : 2.4f;    // ability 0 keeps chains longer
                    nearMisses++;
                    if (chain > maxChain) maxChain = chain;
                    int base = shipAb == Meta.AB_NOVA ? 50 : 25;      // ability 6 doubles near-miss score
                    // With base 25, chain 3 and an elite this gives 150; the nova ability would
                    // make it 300.
                    int points = base * chain * (o.elite ? 2 : 1);
                    score += points;
                    // Charges the player's cannon only while a boss is alive; `fireVolley` then
                    // aims straight up if the boss has not entered yet.
                    if (level.boss && boss != null && boss.alive) chargeCannon(); // boss levels charge YOUR cannon
                    addText(player.x, player.y - 58f,
                            chain > 1 ? (o.elite ? Util.formatPair(chain, points, "ELITE CRAZY X", "  +") : Util.formatPair(chain, points, "CRAZY X", "  +"))
                                      : Util.formatValue(points, o.elite ? "ELITE CRAZY!  +" : "CRAZY!  +"),
                            0xFFFFD242, chain > 1 ? 3 : 2);
                    // The pitch climbs 7% per chain step, from 1.07 at chain 1 to 1.56 at chain 8.
                    listener.playPitch(SFX_NEAR, 1f + 0.07f * chain);
                    if (chain == 4 || chain == 6 || chain == 8) {
                        addText(player.x, player.y - 86f,
                                chain == 8 ? "MAXIMUM CRAZY!"
                                             : chain == 6 ? "UNSTOPPABLE!" : "ON FIRE!",
                                chain == 8 ? 0xFFFF5A46 : 0xFFFF8A3A, 4);
                        listener.sfx(SFX_COMBO);
                        listener.shake(6f);
                        burst(player.x, player.y - 40f, 14, 0xFFFFD242, 0xFFFF8A3A, 0xFFFF5A46);
                    }
                }
            }

            // Drops dead obstacles and those more than 70 px below the bottom edge.
            if (!o.alive || o.y - o.r > vh + 70) obstacles.remove(i);
        }

        // ---- enemy bullets ----
        for (int i = bullets.size() - 1; i >= 0; i--) {
            Bullet b = bullets.get(i);
            b.x += b.vx * dt * speedMul; b.y += b.vy * dt * speedMul;
            // Bullets more than 30 px past either side, or 40 px above or below the field, are
            // discarded before any hit test.
            if (b.x < -30 || b.x > vw + 30 || b.y < -40 || b.y > vh + 40) { bullets.remove(i); continue; }
            float dx = b.x - player.x, dy = b.y - player.y;
            // The hit radius is the ship radius plus 3, so 18 px for the default ship; while
            // invulnerable, bullets pass through and stay alive.
            float cr = player.r + 6 - 3f;
            if (dx*dx + dy*dy < cr*cr && player.invT <= 0) {
                if (armorReady) {
                    b.alive = false;             // armor takes the shot, not you
                    absorbArmor(b.x, b.y);
                } else if (player.shieldT > 0) {
                    player.shieldT = 0; player.invT = 1.2f; b.alive = false;
                    explode(b.x, b.y, 12, 0xFF66E8FF, 0xFFBFF7FF, 0xFF3AA8D8);
                    listener.sfx(SFX_SHIELDBRK);
                    addText(player.x, player.y - 44f, "BLOCKED!", 0xFF66E8FF, 2);
                } else { killPlayer(); return; }
            }
            if (!b.alive) { bullets.remove(i); continue; }
        }

        // ---- lasers ----
        for (int i = lasers.size() - 1; i >= 0; i--) {
            Laser l = lasers.get(i);
            // During the warning the laser only counts down; the beam starts on the next frame
            // after `warnT` reaches zero.
            if (l.warnT > 0) { l.warnT -= dt; continue; }       // telegraph — harmless
            if (!l.fired) {
                l.fired = true; listener.sfx(SFX_LASER); listener.shake(3f);
            }
            l.fireT -= dt;
            float dx = Math.abs(player.x - l.x);
            // The hit test looks only at horizontal distance, because the column spans the full
            // height: with radius 15 the ship dies within 36 px of the centre.
            if (!l.hitDone && dx < 30f + player.r * 0.4f && player.invT <= 0) {
                if (armorReady) {
                    l.hitDone = true;
                    absorbArmor(player.x, player.y - 20f);
                } else if (player.shieldT > 0) {
                    player.shieldT = 0; player.invT = 1.4f; l.hitDone = true;
                    listener.sfx(SFX_SHIELDBRK);
                    addText(player.x, player.y - 44f, "BLOCKED!", 0xFF66E8FF, 2);
                } else { killPlayer(); return; }
            }
            // The beam lasts 0.5 s after the warning, and the laser is removed on the frame
            // `fireT` runs out.
            if (l.fireT <= 0) l.alive = false;
            if (!l.alive) lasers.remove(i);
        }


        // ---- Star Cannon bolts vs the boss ----
        for (int i = bolts.size() - 1; i >= 0; i--) {
            Bolt b = bolts.get(i);
            // bolts home onto the boss
            if (boss != null && boss.alive && boss.entered) {
                float tdx = boss.x - b.x, tdy = boss.y - b.y;
                float td = (float) Math.sqrt(tdx * tdx + tdy * tdy);
                if (td > 1f) {
                    // Each frame blends velocity toward a 760 px/s vector aimed at the boss by
                    // 220·dt/760 (about 0.46% at dt 0.016), then rescales to 760 px/s, so bolts
                    // curve gently without changing speed.
                    float turn = 220f * dt / 760f;
                    b.vx += Math.min(1f, turn) * (tdx / td * 760f - b.vx);
                    b.vy += Math.min(1f, turn) * (tdy / td * 760f - b.vy);
                    float ns = (float) Math.sqrt(b.vx * b.vx + b.vy * b.vy);
                    if (ns > 1f) { b.vx = b.vx / ns * 760f; b.vy = b.vy / ns * 760f; }
                }
            }
            b.x += b.vx * dt; b.y += b.vy * dt;
            boolean struck = false;
            // The boss hit area is a box: within 92% of `boss.r` horizontally and 34 px
            // vertically. `boss.hit(1)` reports whether that hit killed it.
            if (boss != null && boss.alive && boss.entered
                    && Math.abs(b.x - boss.x) < boss.r * 0.92f
                    && Math.abs(b.y - boss.y) < 34f) {
                boolean dead = boss.hit(1);
                bolts.remove(i);
                explode(b.x, boss.y + 24, 14, 0xFFFFD242, 0xFFFFFFFF, 0xFFFF8A3A);
                addText(boss.x + (rng.nextFloat() - 0.5f) * 40,
                        boss.y + 40, "-1", 0xFFFFFFFF, 2);
                listener.sfx(SFX_BOSSHIT); listener.shake(6f); listener.vibrate(25);
                if (dead) defeatBoss();
                continue;
            }
            // it smashes meteors it hits in flight and keeps going
            for (int o = obstacles.size() - 1; o >= 0; o--) {
                Obstacle ob = obstacles.get(o);
                float dx = ob.x - b.x, dy = ob.y - b.y;
                float cr2 = ob.r + 8f;
                if (dx * dx + dy * dy < cr2 * cr2) {
                    explode(ob.x, ob.y, 16, COLORS_EXPLODE[0], COLORS_EXPLODE[1], COLORS_EXPLODE[3]);
                    if (ob.type == T_SPLITTER) { ob.alive = false; splitCrystal(ob); }
                    else obstacles.remove(o);
                    score += ob.elite ? 60 : 25;
                    listener.sfx(SFX_ZAP);
                    struck = true;
                    break;
                }
            }
            // Bolts are dropped only once they are 40 px above the top, and not on a frame they
            // struck something.
            if (!struck && b.y < -40) bolts.remove(i);
        }

        // ---- pickups ----
        for (int i = pickups.size() - 1; i >= 0; i--) {
            Pickup p = pickups.get(i);
            // Only stars slow down in slow-mo; power-ups and coins keep their real speed.
            p.y += p.vy * dt * (p.kind == PKIND_STAR ? speedMul : 1f);
            p.rot += dt * 120f;
            // magnet pulls stars toward the player while active
            if (p.kind == PKIND_STAR && player.magnetT > 0) {
                float dx = player.x - p.x, dy = player.y - p.y;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                float mrange = shipAb == Meta.AB_SPECTRAL ? 560f : 460f;     // ability 4: wider field
                if (d < mrange && d > 1f) {
                    // Moves the star toward the ship at 620 px/s: 300 px away at dt 0.016, the
                    // fraction is about 0.033, a step of roughly 10 px.
                    float pull = 620f * dt / d;
                    p.x += dx * pull; p.y += dy * pull;
                }
            }
            if (p.kind == PKIND_COIN && shipAb == Meta.AB_GREED) {               // ability 2: coin pull
                float dx = player.x - p.x, dy = player.y - p.y;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d < 165f && d > 1f) {
                    // The greed pull is 240 px/s inside 165 px, and capping the fraction at 1
                    // keeps a coin from overshooting the ship.
                    float pull = Math.min(1f, 240f * dt / d);
                    p.x += dx * pull; p.y += dy * pull;
                }
            }
            // ability 4: a constant weak pull on stars while no magnet runs
            if (p.kind == PKIND_STAR && shipAb == Meta.AB_SPECTRAL && player.magnetT <= 0) {
                float dx = player.x - p.x, dy = player.y - p.y;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d < 200f && d > 1f) {
                    float pull = Math.min(1f, 120f * dt / d);
                    p.x += dx * pull; p.y += dy * pull;
                }
            }
            float dx = p.x - player.x, dy = p.y - player.y;
            // Pickups are caught generously: ship radius plus pickup radius plus 4, so 32 px for a
            // star and the default ship.
            float cr = player.r + p.r + 4;
            if (dx*dx + dy*dy < cr*cr) {
                collect(p);
                pickups.remove(i);
            } else if (p.y - p.r > vh + 40) pickups.remove(i);
        }
    }

    /**
     * Only star and coin kinds are named; shield, magnet and slow-mo are written as the literals 1
     * to 3 in `update`, `collect` and `draw`.
     */
    private static final int PKIND_STAR = 0, PKIND_COIN = 4;

    /**
     * Picks a type by weighted roll. `roll` is drawn from [0, total) and each weight is subtracted
     * in a fixed order until it goes negative. With asteroid 50 and invader 20, a roll of 62
     * becomes 12 and then -8, giving an invader. If every weight is zero, the roll stays 0 and
     * falls through to the ghost branch. Each branch sets radius, sprite, column and a speed that
     * grows with `progress` and `level.speedMul`, capped at 900 px/s.
     */
    private void spawnObstacle(float progress, float vw) {
        // weighted choice
        float wAst = level.wAst, wZig = level.wZig, wSas = level.wSaucer,
              wPla = level.wPlasma, wMine = level.wMine;
        // Level index 0 is treated as zone 5, so it gets crystals but no turrets or ghosts.
        int zoneDisp = level.index == 0 ? 5 : level.zone;
        float wSpl = zoneDisp >= 5 ? 13 : 0;              // wall of crystals
        float wTur = zoneDisp >= 7 ? 11 : 0;              // turret strafers
        float wGho = zoneDisp >= 9 ? 11 : 0;              // phase ghosts
        float total = wAst + wZig + wSas + wPla + wMine + wSpl + wTur + wGho;
        float roll = rng.nextFloat() * total;
        Obstacle o = new Obstacle();
        // Only levels with `diff` of 4 or more roll elites, at 10% per obstacle; elites double
        // near-miss points and bolt score.
        o.elite = level.diff >= 4f && rng.nextFloat() < 0.10f;   // high difficulty: glowing elites
        roll -= wAst;
        if (roll < 0) {
            o.type = T_AST;
            // Sizes come out small 32%, medium about 46% and large about 22%, because medium takes
            // 68% of the non-small rolls.
            o.size = rng.nextFloat() < 0.32f ? 0 : (rng.nextFloat() < 0.68f ? 1 : 2);
            float[] radii = { 26, 40, 56 };
            // The hitbox radii are 11.4, 17.6 and 24.6 px, smaller than the drawn sprite, which
            // `draw` sizes at 2.25 times the radius.
            o.r = radii[o.size] * 0.44f;          // hitbox generous
            // Indexes three sprite variants per size tier.
            o.bmp = PixelArt.ASTEROIDS[o.size * 3 + rng.nextInt(3)];
            // At progress 0.5 and `speedMul` 1.2 the base is 320 × 1.2 = 384 px/s, spread by the
            // 0.85 to 1.15 factor to about 326 to 442.
            float sp = 170 + 300 * progress;
            sp *= level.speedMul;
            sp = sp * (0.85f + 0.3f * rng.nextFloat());
            o.speed = Math.min(900f, sp);
            o.rotV = (rng.nextFloat() - 0.5f) * 80f;
            o.x = o.r + 22 + Math.max(1f, vw - (o.r + 22) * 2) * rng.nextFloat();
        } else if ((roll -= wZig) < 0) {
            o.type = T_INVADER;
            o.r = 17f;
            o.amp = Util.randFloat(70f, 45f, rng);
            // `baseX` is clamped so that a full sway of `amp` either way still keeps the invader
            // inside the field.
            o.x = o.baseX = clampRange(o.r + o.amp + 6, vw - o.r - o.amp - 6,
                    rng.nextFloat() * vw);
            o.freq = Util.randFloat(1.2f, 1.5f, rng);  // rad/s
            o.phase = rng.nextFloat() * 6.28f;
            o.bmp = PixelArt.INVADER;
            float sp = 160f + 260f * progress;
            sp *= level.speedMul;
            sp = sp * (0.9f + 0.2f * rng.nextFloat());
            o.speed = Math.min(900f, sp);
        } else if ((roll -= wSas) < 0) {
            o.type = T_SAUCER;
            o.r = 20f;
            o.x = 40 + (vw - 80) * rng.nextFloat();
            o.bmp = PixelArt.SAUCER;
            float sp = 230f + 340f * progress;
            sp *= level.speedMul;
            sp = sp * (0.92f + 0.18f * rng.nextFloat());
            o.speed = Math.min(900f, sp);
            o.rotV = (rng.nextFloat() - 0.5f) * 26f;
        } else if ((roll -= wPla) < 0) {
            o.type = T_PLASMA;
            o.r = 14f;
            o.x = 30 + (vw - 60) * rng.nextFloat();
            o.bmp = PixelArt.PLASMA;
            float sp = 120f + 160f * progress;
            sp *= level.speedMul;
            sp = sp * (0.9f + 0.2f * rng.nextFloat());
            o.speed = Math.min(900f, sp);
        } else if ((roll -= wMine) < 0) {
            o.type = T_MINE;
            o.r = 15f;
            o.bmp = PixelArt.MINE;
            o.x = 40 + (vw - 80) * rng.nextFloat();
            float sp = 70f + 40f * progress;           // drifts down slowly
            sp *= level.speedMul;
            o.speed = Math.min(900f, sp * (0.9f + 0.2f * rng.nextFloat()));
            o.rotV = 14f;
            o.fuse = Util.randFloat(2.5f, 5f, rng);
        } else if ((roll -= wSpl) < 0) {
            o.type = T_SPLITTER;
            o.r = 24f;                                 // big dangerous body
            o.bmp = PixelArt.PLASMA;
            o.x = 50 + (vw - 100) * rng.nextFloat();
            float sp = 120f + 170f * progress;
            sp *= level.speedMul;
            o.speed = Math.min(900f, sp * (0.9f + 0.2f * rng.nextFloat()));
            o.rotV = (rng.nextFloat() - 0.5f) * 40f;
        } else if ((roll -= wTur) < 0) {
            o.type = T_TURRET;
            o.r = 19f;
            o.bmp = PixelArt.TURRET;
            o.x = 50 + (vw - 100) * rng.nextFloat();
            float sp = 210f + 220f * progress;
            sp *= level.speedMul;
            // Turrets get no random speed spread; `holdT` 0 lets `update` arm their hold once they
            // reach 30% of the height.
            o.speed = Math.min(900f, sp);
            o.rotV = 26f;
            o.holdT = 0; o.shotT = 0.7f;
        } else {
            o.type = T_GHOST;
            o.r = 16f;
            o.amp = Util.randFloat(50f, 30f, rng);     // zigzag drift
            o.x = o.baseX = clampRange(o.r + o.amp + 6, vw - o.r - o.amp - 6,
                    rng.nextFloat() * vw);
            o.phase = rng.nextFloat() * 6.28f;
            o.bmp = PixelArt.INVADER;
            float sp = 150f + 220f * progress;
            sp *= level.speedMul;
            o.speed = Math.min(900f, sp * (0.9f + 0.2f * rng.nextFloat()));
        }
        // Elites fall 15% faster, still under the same 900 px/s cap.
        if (o.elite) { o.speed = Math.min(900f, o.speed * 1.15f); }
        // Every obstacle starts just above the top edge, clear of view by 24 px.
        o.y = -o.r - 24f;
        obstacles.add(o);
    }

    // ---------------- collisions / events ----------------
    private void collect(Pickup p) {
        // Applies a caught pickup. A star scores chain × 10 + 50 (60 with greed), so chain 3 gives
        // 80; the same sum appears in the floating text and must change with it. The power-ups set
        // their timer to a fixed length rather than adding to it, so a second shield resets to 9 s
        // instead of stacking. Kind 4 and any unlisted kind fall to the coin branch.
        switch (p.kind) {
            case PKIND_STAR:
                score += chain * 10 + (shipAb == Meta.AB_GREED ? 60 : 50); starsCollected++;   // ability 2: stars +60
                explode(p.x, p.y, 10, 0xFFFFD242, 0xFFFFF3B0, 0xFFFFAA33);
                addText(p.x, p.y - 26f, "+" + (chain * 10 + (shipAb == Meta.AB_GREED ? 60 : 50)), 0xFFFFD242, 2);
                listener.sfx(SFX_COIN);
                // stars charge the cannon during an active boss fight
                if (level.boss && boss != null && boss.alive && boss.entered) chargeCannon();
                break;
            case 1:
                player.shieldT = shipAb == Meta.AB_ROYAL ? 11f : 9f;
                powerupsUsed++; score += 100;
                explode(p.x, p.y, 14, 0xFF66E8FF, 0xFFBFF7FF, 0xFF3AA8D8);
                addText(p.x, p.y - 26f, "SHIELD +100", 0xFF66E8FF, 2);
                listener.sfx(SFX_SHIELD);
                listener.vibrate(30);
                break;
            case 2:
                player.magnetT = shipAb == Meta.AB_ROYAL ? 11f : 9f; powerupsUsed++; score += 100;
                explode(p.x, p.y, 14, 0xFFFFD242, 0xFFFFF3B0, 0xFFC89020);
                addText(p.x, p.y - 26f, "MAGNET +100", 0xFFFFD242, 2);
                listener.sfx(SFX_PICKUP);
                listener.vibrate(30);
                break;
            case 3:
                player.slowT = shipAb == Meta.AB_ROYAL ? 7.5f : 5.5f; powerupsUsed++; score += 100;
                explode(p.x, p.y, 14, 0xFFBE60FF, 0xFFE4BFFF, 0xFF7A2FC8);
                addText(p.x, p.y - 26f, "SLOW-MO +100", 0xFFD9A6FF, 2);
                listener.sfx(SFX_SLOW);
                listener.vibrate(30);
                break;
            default:
                coinsPicked++; score += 25;
                explode(p.x, p.y, 8, 0xFFFFD242, 0xFFFFF3B0, 0xFFC89020);
                addText(p.x, p.y - 24f, "+1 COIN", 0xFFFFD242, 2);
                listener.sfx(SFX_COIN);
                break;
        }
    }

    /** Split the crystal into two small asteroids. */
    private void splitCrystal(Obstacle o) {
        explode(o.x, o.y, 12, 0xFFFFD242, 0xFFB8FF3A, 0xFF7A8CFF);
        for (int d = -1; d <= 1; d += 2) {
            Obstacle frag = new Obstacle();
            frag.type = T_AST; frag.size = 0; frag.r = 11f;
            frag.bmp = PixelArt.ASTEROIDS[rng.nextInt(3)];
            frag.x = clampRange(frag.r + 10, vw - frag.r - 10, o.x + d * 26);
            frag.y = o.y;
            frag.speed = Math.min(900f, o.speed * 1.25f + 60f);
            frag.rotV = (rng.nextFloat() - 0.5f) * 120f;
            obstacles.add(frag);
        }
        listener.sfx(SFX_ZAP);
    }

    /**
     * Turns a mine into six enemy bullets at 135 px/s. Each shard's angle comes from
     * `Util.randFloat` with i·2π/6 as one argument, so the shards fan out around the mine.
     */
    private void explodeMine(Obstacle o) {
        // six radial shards
        for (int i = 0; i < 6; i++) {
            float a = Util.randFloat(0.4f, i * 6.283f / 6f, rng);
            spawnBullet(o.x, o.y, (float) Math.cos(a) * 135f, (float) Math.sin(a) * 135f);
        }
        explode(o.x, o.y, 18, 0xFFFF8A3A, 0xFFFFD242, 0xFFFF5A46);
        listener.sfx(SFX_HIT); listener.shake(6f);
    }

    /** Stocked armor absorbs a hit: brief invulnerability, then it recharges. */
    private void absorbArmor(float x, float y) {
        armorReady = false;
        armorT = 25f;                    // recharge time
        player.invT = 1.2f;
        explode(x, y, 22, 0xFF9FB4D8, 0xFFFFFFFF, 0xFF3A4A5A);
        addText(player.x, player.y - 50f, "ARMOR HELD!", 0xFF9FB4D8, 3);
        listener.shake(10f); listener.vibrate(70);
        listener.sfx(SFX_SHIELDBRK);
    }

    /**
     * Stops the simulation and picks one outcome. The first death of a run offers the free revive.
     * A later death offers the ad revive once, if `offerAdRevive` is set. Any other death ends the
     * run. Each flag is set before its callback, so a later death moves on to the next outcome.
     */
    private void killPlayer() {
        running = false;                   // the listener decides revive or game over
        // huge death blast
        explode(player.x, player.y, 46, COLORS_EXPLODE[0], COLORS_EXPLODE[1], COLORS_EXPLODE[2]);
        explode(player.x, player.y, 20, 0xFFFFE066, 0xFFFF8A3A, 0xFF8A94A8);
        listener.shake(22f);
        listener.vibrate(160);
        listener.sfx(SFX_HIT);
        // first death offers a free revive; a later one may offer an ad
        // revive once; otherwise the run ends.
        if (!usedRevive) { usedRevive = true; listener.onOfferRevive(); return; }
        if (offerAdRevive && !adReviveUsed) { adReviveUsed = true; listener.onOfferAdRevive(); return; }
        listener.onPlayerDied();
    }

    private void defeatBoss() {
        bossKills++;
        // The kill bonus grows with the zone: zone 3 gives 800.
        score += level.zone * 100 + 500;
        for (int i = 0; i < 5; i++) {
            explode(boss.x + (rng.nextFloat() - 0.5f) * 130f, boss.y + (rng.nextFloat() - 0.5f) * 60f, 22,
                    COLORS_EXPLODE[i % 5], 0xFFFFE066, 0xFFFF8A3A);
        }
        addText(boss.x, boss.y, "BOSS DOWN!", 0xFF39FF5A, 4);
        listener.sfx(SFX_BOSSDIE);
        listener.shake(26f);
        listener.vibrate(200);
        listener.onBossDefeated();
        // With `running` false and `bossDeadT` positive, `update` only runs the countdown and then
        // `finishClear`; `draw` also stops drawing the ship during the pause.
        bossDeadT = 1.5f;                 // short pause before the clear
        running = false;
    }

    /** One cannon charge; a full charge fires a volley. */
    private void chargeCannon() {
        cannon++;
        if (cannon >= CANNON_MAX) { cannon = 0; fireVolley(); }
    }

    /** Fires three bolts in a small fan, aimed at the boss when it is
        present, otherwise straight up. */
    private void fireVolley() {
        float ox = player.x;
        float tx, ty;
        boolean  hasBoss = boss != null && boss.alive && boss.entered;
        if (hasBoss) { tx = boss.x; ty = boss.y; }
        else { tx = ox; ty = -200; }
        float dx = tx - ox, dy = ty - (player.y - 24);
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Guards the division when the target sits on the nose, falling back to straight up.
        if (d < 1) { dx = 0; dy = -1; d = 1; }
        float bx = dx / d, by = dy / d;
        for (int side = -1; side <= 1; side++) {
            Bolt b = new Bolt();
            float jx = side * 0.18f;
            float nx = bx + (-by) * jx, ny = by + bx * jx;
            float n = (float) Math.sqrt(nx * nx + ny * ny);
            b.x = player.x + side * 11; b.y = player.y - 24;
            b.vx = nx / n * 760f; b.vy = ny / n * 760f;
            bolts.add(b);
        }
        boltsFired += 3;
        addText(player.x, player.y - 60f,
                hasBoss ? "CANNON LOCKED!" : "STAR CANNON!",
                hasBoss ? 0xFFFFD242 : 0xFF66E8FF, 3);
        listener.sfx(SFX_BOLT);
        listener.shake(5f);
    }

    /**
     * A ghost is solid while `sin(phase)` is above -0.15, which leaves it phased out for about 45%
     * of each cycle. At 1.7 rad/s that is roughly 1.7 s of every 3.7 s cycle.
     */
    private boolean ghostSolid(Obstacle o) {
        if (o.type != T_GHOST) return true;
        return (float) Math.sin(o.phase) > -0.15f;   // shimmer: phased out on part of the cycle
    }

    // ---- particles ----
    final ArrayList<Particle> particles = new ArrayList<>();

    /**
     * Public entry so outside code can trigger the same particle burst as `explode`.
     */
    public void burst(float x, float y, int n, int c1, int c2, int c3) {
        explode(x, y, n, c1, c2, c3);
    }

    /**
     * Sends `n` square sparks in random directions at random speeds, each with one of the three
     * colours at equal odds; `updateParticles` then adds gravity and horizontal drag.
     */
    private void explode(float x, float y, int n, int c1, int c2, int c3) {
        if (!particlesOn) n /= 3;       // low-perf setting: fewer specks
        for (int i = 0; i < n; i++) {
            Particle p = new Particle();
            float a = rng.nextFloat() * 6.283f;
            float sp = Util.randFloat(240f, 60f, rng);
            p.x = x; p.y = y;
            p.vx = (float) Math.cos(a) * sp;
            p.vy = (float) Math.sin(a) * sp;
            p.maxLife = Util.randFloat(0.5f, 0.4f, rng);
            p.life = p.maxLife;
            p.size = Util.randFloat(4.5f, 3f, rng);
            int pick = rng.nextInt(3);
            p.color = pick == 0 ? c1 : (pick == 1 ? c2 : c3);
            particles.add(p);
        }
    }

    /** Light ship-trail thruster sparks. */
    public void emitThrust(float dt) {
        // Sparks spawn only during play, one per call, 26 px below the ship and drifting downward.
        if (!running) return;
        Particle p = new Particle();
        p.x = player.x + (rng.nextFloat() - 0.5f) * 8f;
        p.y = player.y + 26f;
        p.vx = (rng.nextFloat() - 0.5f) * 26f;
        p.vy = Util.randFloat(60f, 130f, rng);
        p.maxLife = Util.randFloat(0.14f, 0.28f, rng);
        p.life = p.maxLife; p.size = Util.randFloat(3f, 3f, rng);
        p.color = rng.nextBoolean() ? 0xFFFFB03A : 0xFFFFE066;
        particles.add(p);
    }

    /** Spawns an enemy bullet. */
    public void spawnBullet(float x, float y, float vx, float vy) {
        Bullet b = new Bullet(); b.x = x; b.y = y; b.vx = vx; b.vy = vy;
        bullets.add(b);
    }

    /**
     * A laser warns for 1.1 s and then fires for 0.5 s, so the column is on screen for 1.6 s; the
     * warning sound plays at spawn.
     */
    public void spawnLaser(float x) {
        Laser l = new Laser();
        l.x = x; l.warnT = 1.1f; l.fireT = 0.5f;   // beam lingers post-warn
        lasers.add(l);
        listener.sfx(SFX_WARN);                     // the warning
    }

    /**
     * Mines spawned this way get no spin and are never elite; they follow the same fuse and
     * low-screen detonation rules as spawned mines.
     */
    public void spawnMine() {
        Obstacle o = new Obstacle();
        o.type = T_MINE;
        o.r = 15f;
        o.bmp = PixelArt.MINE;
        o.x = 40 + (vw - 80) * rng.nextFloat();
        o.y = -20f;
        o.speed = Util.randFloat(40f, 92f, rng);
        o.fuse = Util.randFloat(2f, 5.5f, rng);
        obstacles.add(o);
    }

    /** A boss minion; later zones can send plasma or saucers. */
    public void spawnMinion() {
        Obstacle o = new Obstacle();
        int zone = level.zone;
        if (zone >= 4 && rng.nextBoolean()) {
            o.type = T_PLASMA;
            o.r = 14f;
            o.bmp = PixelArt.PLASMA;
            o.speed = Util.randFloat(60f, 190f, rng);
        } else if (zone >= 3 && rng.nextBoolean()) {
            o.type = T_SAUCER;
            o.r = 20f;
            o.bmp = PixelArt.SAUCER;
            o.speed = Util.randFloat(80f, 300f, rng);
        } else {
            o.type = T_INVADER;
            o.r = 17f;
            o.bmp = PixelArt.INVADER;
            o.amp = Util.randFloat(60f, 40f, rng);
            o.baseX = o.amp + 30 + Math.max(1f, vw - 60f - o.amp * 2f) * rng.nextFloat();
            o.freq = Util.randFloat(1.2f, 1.6f, rng);
            o.speed = Util.randFloat(60f, 170f, rng);
        }
        // For invaders this column is only used until the first `update`, which sets `x` from
        // `baseX` and the phase (0, since it is left unset).
        o.x = 40 + (vw - 80) * rng.nextFloat();
        o.y = -o.r - 24f;
        obstacles.add(o);
    }

    /**
     * Gravity adds 160 px/s² to the vertical speed, and horizontal speed decays by 1.1 per second
     * of `dt`; a particle is removed on the frame its life reaches zero.
     */
    private void updateParticles(float dt) {
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.life -= dt;
            if (p.life <= 0) { particles.remove(i); continue; }
            p.x += p.vx * dt; p.y += p.vy * dt;
            p.vy += 160f * dt;
            p.vx *= (1f - 1.1f * dt);
        }
    }

    // ---- floating text ----
    final ArrayList<FloatText> texts = new ArrayList<>();

    /**
     * Every text lives 0.95 s; `updateTexts` lifts it 34 px/s, and `draw` fades it over the second
     * half of its life.
     */
    public void addText(float x, float y, String s, int color, int scale) {
        FloatText t = new FloatText();
        t.x = x; t.y = y; t.text = s; t.color = color; t.scale = scale;
        t.maxLife = t.life = 0.95f;
        texts.add(t);
    }

    private void updateTexts(float dt) {
        for (int i = texts.size() - 1; i >= 0; i--) {
            FloatText t = texts.get(i);
            t.life -= dt;
            if (t.life <= 0) { texts.remove(i); continue; }
            t.y -= 34f * dt;
        }
    }

    /**
     * Idempotent through `cleared`, so both the timed-level and the post-boss paths can call it
     * without a double report.
     */
    private void finishClear() {
        if (cleared) return;
        cleared = true;
        running = false;
        listener.onLevelComplete();
    }

    // ---------------- drawing ----------------
    public void draw(Canvas c, Paint p) {
        // pickups
        for (int i = 0; i < pickups.size(); i++) {
            Pickup pk = pickups.get(i);
            // The `default` label sits before the coin case but still only catches unlisted kinds,
            // so the slow-mo kind 3 draws the time sprite.
            switch (pk.kind) {
                case PKIND_STAR: PixelArt.draw(c, PixelArt.STAR, pk.x, pk.y, 26, 26, pk.rot * 0.4f, p); break;
                case 1: PixelArt.draw(c, PixelArt.PWR_SHIELD, pk.x + (float) Math.sin(pk.rot * 0.03f) * 6f, pk.y, 34, 34, 0, p); break;
                case 2: PixelArt.draw(c, PixelArt.PWR_MAGNET, pk.x + (float) Math.sin(pk.rot * 0.03f) * 6f, pk.y, 34, 34, 0, p); break;
                default: PixelArt.draw(c, PixelArt.PWR_TIME, pk.x + (float) Math.sin(pk.rot * 0.03f) * 6f, pk.y, 34, 34, 0, p); break;
                case PKIND_COIN: PixelArt.draw(c, PixelArt.COIN, pk.x, pk.y, 22, 22, (float) Math.sin(pk.rot * 0.05f) * 8f, p); break;
            }
        }
        // lasers — flickering warn column, then a white-hot beam
        for (int i = 0; i < lasers.size(); i++) {
            Laser l = lasers.get(i);
            if (l.warnT > 0) {
                // The warning column blinks, showing on every other 0.1 s of `warnT`.
                if ((int) (l.warnT * 10f) % 2 == 0) {
                    p.setColor(0x50FF5A46);
                    c.drawRect(l.x - 26, 0, l.x + 26, vh, p);
                }
            } else {
                // `pulse` falls from 1 to 0 over the beam; in its final quarter (the last 0.125 s)
                // a second faint layer is painted over the beam.
                float pulse = Math.min(1f, l.fireT / 0.5f);
                p.setColor(0xB4FF5A46);                // hot red column
                c.drawRect(l.x - 26, 0, l.x + 26, vh, p);
                p.setColor(0xFFF2F7FF);            // white-hot core
                c.drawRect(l.x - 9, 0, l.x + 9, vh, p);
                if (pulse < 0.25f) { p.setColor(0x50FF5A46); c.drawRect(l.x - 26, 0, l.x + 26, vh, p); }
            }
        }
        // obstacles
        for (int i = 0; i < obstacles.size(); i++) {
            Obstacle o = obstacles.get(i);
            // Sprites are drawn 2.25 times the hitbox radius; saucers use a flat 2.6 × 1.2 box
            // instead.
            float w = o.r * 2.25f, h = o.r * 2.25f;
            if (o.type == T_SAUCER) { w = o.r * 2.6f; h = o.r * 1.2f; }
            if (o.elite) {                     // pulsing reward aura
                p.setColor(0x5CFFD242);
                c.drawCircle(o.x, o.y, o.r + 9 + (float) Math.sin(elapsed * 9) * 2, p);
            }
            if (o.type == T_MINE) {
                // pulsing body
                float scale = 1f + (float) Math.sin(elapsed * 11) * 0.14f;
                PixelArt.draw(c, PixelArt.MINE, o.x, o.y, w * scale, h * scale, o.rot, p);
            } else if (o.type == T_INVADER) {
                // Alternates between the two invader frames every 0.25 rad of `phase`.
                Bitmap bm = ((int) (o.phase * 4) % 2 == 0) ? PixelArt.INVADER : PixelArt.INVADER2;
                PixelArt.draw(c, bm, o.x, o.y, o.r * 2.6f, o.r * 1.9f, (float) Math.sin(o.phase * 2) * 8f, p);
            } else if (o.type == T_GHOST) {
                // Phased-out ghosts draw at alpha 80 using the same `ghostSolid` test as
                // collisions, so what the player sees matches what can hit.
                p.setAlpha(ghostSolid(o) ? 255 : 80);
                PixelArt.draw(c, PixelArt.INVADER2, o.x, o.y, o.r * 2.6f, o.r * 1.9f,
                        (float) Math.sin(o.phase * 3) * 8f, p);
                p.setAlpha(255);
            } else {
                PixelArt.draw(c, o.bmp, o.x, o.y, w, h, o.rot, p);
            }
        }
        // boss
        if (boss != null && boss.alive) {
            PixelArt.draw(c, PixelArt.BOSSES[boss.id], boss.x, boss.y, 182, 100,
                    (float) Math.sin(boss.t * 2) * 3f, p);
            if (boss.flashT > 0) { p.setColor(0x66FFFFFF); c.drawCircle(boss.x, boss.y, 60, p); }
            // A pulsing red halo marks the boss while `dashTimer()` is positive and `dashStage()`
            // is 0.
            if (boss.dashTimer() > 0 && boss.dashStage() == 0) {
                p.setColor(0x40FF5A46);
                c.drawCircle(boss.x, boss.y, 70 + (float) Math.sin(boss.t * 20) * 6, p);
            }
        }
        // bullets
        for (int i = 0; i < bullets.size(); i++) {
            Bullet b = bullets.get(i);
            PixelArt.draw(c, PixelArt.BULLET, b.x, b.y, 14, 14, elapsed * 200, p);
        }
        // shield ring
        if (player.shieldT > 0 || player.invT > 0) {
            // While invulnerable, the ring hides on alternate 0.1 s steps of `invT` so the ship
            // visibly blinks.
            float a = (player.invT > 0 && (int)(player.invT * 10) % 2 == 0) ? 0 : 1;
            if (a > 0) {
                float r = 34 + (float) Math.sin(player.bob * 1.7f) * 2.5f;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(3);
                p.setColor(player.shieldT > 0 ? 0xFF66E8FF : 0xFFFFFFFF);
                // In the last 2 s of a shield, the ring dims to alpha 120 on alternate eighths of
                // a second as a warning.
                p.setAlpha(player.shieldT > 0 && player.shieldT < 2 && (int)(player.shieldT * 8) % 2 == 0 ? 120 : 235);
                c.drawCircle(player.x, player.y, r, p);
                p.setAlpha(255);
                p.setStyle(Paint.Style.FILL);
            }
        }
        // player ship — sprite + engine flame
        if (running) {
            Bitmap sh = PixelArt.SHIPS[shipSkin % PixelArt.SHIPS.length];
            PixelArt.draw(c, sh, player.x, player.y, 39, 36, 0, p);
            PixelArt.draw(c, ((int) (player.bob * 2) % 2 == 0) ? PixelArt.FLAME0 : PixelArt.FLAME1,
                    player.x, player.y + 26, 15, 9, 0, p);
            // armor glow: solid ring when stocked, a thin recharge
            // arc while it builds.
            if (shipAb == Meta.AB_TITAN) {
                // A stocked armor shows as a solid ring plus a pulsing outer ring; otherwise a
                // recharge arc blinks every 0.25 s.
                if (armorReady) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2.5f);
                    p.setColor(0xFF9FB4D8);
                    c.drawCircle(player.x, player.y, 30, p);
                    p.setColor(0x669FB4D8);
                    c.drawCircle(player.x, player.y, 33 + (float) Math.sin(elapsed * 5) * 2, p);
                    p.setStyle(Paint.Style.FILL);
                } else if (armorT > 0 && (int) (armorT * 4) % 2 == 0) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(1.5f);
                    p.setColor(0x559FB4D8);
                    // The arc grows clockwise from the top as `armorT` falls from 25 to 0, so 10 s
                    // left gives 60% of a circle.
                    float prog = 1f - armorT / 25f;
                    c.drawArc(player.x - 30, player.y - 30, player.x + 30, player.y + 30, -90, 360f * prog, false, p);
                    p.setStyle(Paint.Style.FILL);
                }
            }
        }
        // cannon bolts
        for (int i = 0; i < bolts.size(); i++) {
            Bolt b = bolts.get(i);
            // `atan2(vx, -vy)` is 0 for a bolt flying straight up, with positive degrees turning
            // clockwise, which rotates the sprite along its flight.
            float angle = (float) Math.toDegrees(Math.atan2(b.vx, -b.vy));
            PixelArt.draw(c, PixelArt.BOLT, b.x, b.y, 12, 26, angle, p);
        }
        // particles
        for (int i = 0; i < particles.size(); i++) {
            Particle pt = particles.get(i);
            p.setColor(pt.color);
            // Particles stay fully opaque until their life drops below 62.5% of `maxLife`, then
            // fade linearly to zero.
            int a = (int)(Math.min(1f, pt.life / pt.maxLife * 1.6f) * 255);
            p.setAlpha(a);
            c.drawRect(pt.x - pt.size, pt.y - pt.size, pt.x + pt.size, pt.y + pt.size, p);
        }
        p.setAlpha(255);
        // texts
        for (int i = 0; i < texts.size(); i++) {
            FloatText t = texts.get(i);
            // Texts keep full alpha for their first half, then fade; that alpha replaces the top
            // byte of the colour passed to `PixelFont`.
            int a = (int)(Math.min(1f, t.life / (t.maxLife * 0.5f)) * 255);
            PixelFont.drawCentered(c, t.text, t.x, t.y, t.scale, (a << 24) | (t.color & 0x00FFFFFF), p);
        }
    }

    /** Clamps to [0, 1]. */
    private static float clamp(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    /**
     * Returns `lo` below the range and `hi` above it: `clampRange(22, 458, 10)` is 22. If `lo`
     * exceeds `hi`, values under `lo` give `lo` and all others give `hi`.
     */
    private static float clampRange(float lo, float hi, float v) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
    private static float lerp(float a, float b, float t) { return a + (b-a)*t; }

}
