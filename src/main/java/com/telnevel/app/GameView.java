/*
 * Runs the whole game inside one SurfaceView. A dedicated loop thread locks the surface canvas
 * each frame, then advances timers and the World with update and paints the current screen with
 * drawFrame, all while holding the SurfaceHolder's monitor. The UI thread feeds touches, lifecycle
 * calls and Services callbacks into the same fields, and takes that monitor before changing world
 * or button state. A single integer state chooses which screen is updated, which layout method
 * fills the shared button list and which draw routine renders it; transitions such as startPlay,
 * gotoMenu, gotoOver and handleLevelClear set that state, rebuild buttons and persist progress
 * through SaveData. World reports deaths, revive offers, boss events and level completion back
 * through the Listener methods at the bottom, which arm timers that update then counts down.
 */
package com.telnevel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Random;

/**
 * The whole game: a SurfaceView with its own loop thread, plus world,
 * background, menus and input.
 *
 * <p>Gameplay is drag-based: press anywhere and the ship follows the finger.
 * Menu screens use buttons.</p>
 *
 * <p>Everything is laid out in a 480-wide virtual space scaled to the real
 * screen.</p>
 */
public class GameView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable, World.Listener {

    /**
     * Fixed virtual width. Every x coordinate in layouts, drawing and touch handling assumes a
     * 0..480 range, and scale is derived from it in surfaceChanged.
     */
    static final float VW = 480f;
    /**
     * Until the first surfaceChanged, the buttons built in the constructor use this default
     * height; afterwards VH tracks the real aspect ratio, so it is usually not 854.
     */
    private float VH = 854f;            // resolved on surfaceChanged

    /**
     * Screen identifiers held in state. update, relayout, drawFrame and handleBack each switch on
     * them, and each switch lists only the values it acts on; for example, relayout has no case
     * for STATE_PLAYING, and update has none for STATE_STORE.
     */
    static final int STATE_MENU = 0, STATE_HOWTO = 1, STATE_PLAYING = 2, STATE_PAUSED = 3,
            STATE_OVER = 4, STATE_LEVELS = 5, STATE_SETTINGS = 6, STATE_ACH = 7,
            STATE_SHOP = 8, STATE_MISSIONS = 9, STATE_DAILY = 10, STATE_INTRO = 11,
            STATE_END = 12, STATE_STORE = 13;

    /**
     * Read by the loop thread every frame and written from touch dispatch, lifecycle methods and
     * Listener callbacks; transitions started by touch run inside the holder lock via fire.
     */
    private int state = STATE_MENU;
    /**
     * Holds both persistent progress and the flags this view checks before acting, such as sound,
     * vib, shakeFx, particles and noads; changes are written with saveIfDirty at each transition.
     */
    public final SaveData save;
    /**
     * Kept alongside the Store wrapper because resetProgress clears the whole preferences file
     * directly instead of going through SaveData.
     */
    private final SharedPreferences prefs;
    /**
     * Null until setServices is called. Every use is guarded by a null check, so ad, store and
     * privacy buttons are simply left out of layouts until it arrives.
     */
    private Services services;

    private final SoundManager sound;
    /**
     * One generator is shared by the background, the World, the screen-shake jitter, the luck
     * bonus and the random burst positions on the result screens.
     */
    private final Random rng = new Random();
    private final Background bg;
    private final World world;

    // run bookkeeping ----------------------------------------------------
    private float menuT = 0f, hintT = 0f, deathT = -1f, blinkT = 0f;
    /**
     * Milliseconds of actual play in this process, counted only in STATE_PLAYING; along with
     * sessionStartMs it is passed to Monetization.interstitialAllowed when RETRY is tapped after a
     * game over.
     */
    private float sessionPlayMs = 0f;
    private long sessionStartMs = System.currentTimeMillis();

    /**
     * 1-based campaign level number. Endless runs set it to 0, which is why their RunResult gets
     * levelIndex 0 and the drag hint is skipped.
     */
    private int curLevel = 1;
    /**
     * Zone banner timer, in seconds; -1 means no banner. It is set to 1.7 at the start of a tier-0
     * level and counted down only while playing.
     */
    private float bannerT = -1f;
    /**
     * Set once the doubler reward has been credited, so the 2X buttons disappear and the game-over
     * line reports twice the loot. startPlay clears it.
     */
    private boolean lootDoubled = false;
    private boolean reviveIsAd = false;   // current revive offer is an ad continue
    /**
     * Amount of the last daily claim made in this session, -1 when none. The 2X daily button is
     * only built, and watchDaily2X only proceeds, while it is positive.
     */
    private int dailyClaimedAmt = -1;

    /**
     * newBest chooses between the record banner and the best-score line on the game-over screen;
     * endlessMode chooses the level source, the best-score slot and the HUD tag.
     */
    private boolean newBest = false, endlessMode = false;
    /**
     * Last whole second announced by the revive countdown, so the countdown sound plays once when
     * the shown number changes rather than on every frame.
     */
    private int reviveLastSec = -1;
    /**
     * Number of end-screen stars whose pop sound has already played; drawEnd raises it so each
     * earned star sounds exactly once.
     */
    private int endStarSfx = 0;
    /**
     * Progress of the end-screen coin count-up, from 0 to 1. update adds 1.4 per second, so the
     * shown total reaches its final value after about 0.71 s.
     */
    private float endCoinShown = 0f;
    /**
     * Results shown on the END and OVER panels. They are filled by handleLevelClear (stars, both
     * bonuses and XP) or by gotoOver (XP only).
     */
    private int endStars = 0, endCoinsClear = 0, endCoinsLuck = 0, endXp = 0;
    private boolean endFirstClear = false;
    /**
     * Seconds spent on the END screen; drawEnd uses it to stagger the star reveal.
     */
    private float endT = 0f;
    private float reviveT = -1f;            // 2nd-chance countdown
    /**
     * True while a second-chance offer is on screen. While it holds, pausing, back and new drags
     * are blocked, and update counts down reviveT instead of deathT.
     */
    private boolean reviveActive = false;
    /**
     * Boss warning timer, set to 2.4 s by onBossWarning. drawGame blinks the banner while it is
     * positive.
     */
    private float warnBannerT = -1f;
    /**
     * levelsPage is a zone page from 0 to 9, achPage a page of four awards, shopIdx the ship shown
     * in the shop, and howToNext the level that GOT IT opens; 0 or below returns to the menu
     * instead.
     */
    private int levelsPage = 0, achPage = 0, shopIdx = 0, howToNext = 1;
    /**
     * Two-tap guard for resetting: 0 shows the normal reset button, 1 shows the confirmation
     * label. Opening settings and finishing a reset both set it back to 0.
     */
    private int confirmReset = 0;
    /**
     * Lets gotoMenu open the daily reward screen on its own at most once for this view instance.
     */
    private boolean dailyPrompted = false;

    // view metrics -------------------------------------------------------
    private float scale = 1f;
    /**
     * Current shake amplitude in real pixels. shake() raises it, update decays it, and drawFrame
     * jitters the canvas only while it exceeds 0.3.
     */
    private float shakeMag = 0f;

    // touch --------------------------------------------------------------
    private final ArrayList<Btn> buttons = new ArrayList<>();
    /**
     * Queue of two-line messages. Only the head is drawn, and it stays on screen until toastT runs
     * out.
     */
    private final ArrayList<String[]> toasts = new ArrayList<>();
    /**
     * Remaining display time of the head toast. Callers that write "if (toastT <= 0)" leave a
     * toast that is already showing alone; callers that assign directly restart the head's time.
     */
    private float toastT = 0f;
    /**
     * Rebuilt on every game frame by drawGame, because the HUD pause button is not part of the
     * buttons list; it stays null until the first frame of play.
     */
    private Btn pauseBtn;
    /**
     * Single-finger drag state. dragId is the pointer that owns the drag; only that finger moves
     * the ship, and further fingers are ignored until it lifts.
     */
    private boolean dragOn = false;
    private int dragId = -1;
    /**
     * Offset from the finger to the ship captured at touch-down, so the ship keeps its distance
     * from the finger instead of jumping under it.
     */
    private float dragOffX, dragOffY;
    /**
     * Id of the button pressed since the finger went down, or -1 for none. drawButtons lightens
     * that button, and release fires it only if the finger lifts inside the same button.
     */
    private int pressedAct = -1;

    // button actions
    private static final int ACT_PLAY = 0, ACT_LEVELS = 1, ACT_MISSIONS = 2, ACT_SHOP = 3, ACT_ACH = 4,
            ACT_HOWTO = 5, ACT_SETTINGS = 6, ACT_DAILY = 7, ACT_BACK = 8, ACT_LAUNCH = 9,
            ACT_PAUSE = 10, ACT_RESUME = 11, ACT_RESTART = 12, ACT_MENU = 13,
            ACT_SFX = 14, ACT_VIB = 15, ACT_SHAKE = 16, ACT_PART = 17, ACT_RESET = 18,
            ACT_PREV = 19, ACT_NEXT = 20, ACT_BUY = 21, ACT_CLAIM_DAILY = 22,
            ACT_GOTIT = 24, ACT_NEXTLEVEL = 25, ACT_CONTINUE = 26, ACT_GIVEUP = 27,
            ACT_CLAIM_M0 = 28, ACT_CLAIM_M1 = 29, ACT_CLAIM_M2 = 30, ACT_ENDLESS = 31,
            ACT_2XLOOT = 32, ACT_BOOST = 33, ACT_COINPACK = 34,
            ACT_BUYIAP0 = 35, ACT_BUYIAP1 = 36, ACT_BUYIAP2 = 37, ACT_BUYIAP3 = 38,
            ACT_RESTORE = 39, ACT_PRIVACY = 40, ACT_ADREVIVE = 41, ACT_2XDAILY = 42;
    /**
     * Action ids must stay consecutive where offsets are used: ACT_CLAIM_M0 + i in layoutMissions,
     * ACT_BUYIAP0 + i in layoutStore and buyIap. Level cells map back through fire: page 3, cell 4
     * has id 134, which opens level 134 - 100 + 1 = 35.
     */
    private static final int ACT_LEVEL0 = 100; // levels occupy 100..199

    // palette / fills (ARGB) ----------------------------------------------
    private static final int C_GOLD = -11710, C_CYAN = -10032897, C_PURPLE = -6657320,
            C_RED = -42426, C_GREEN = -12976294, C_BLUE = -7362817;
    /**
     * FILL_ constants are used as button fill colours and SHADOW_ constants as title shadow
     * colours; SHADOW_RED also fills the armed reset button. TXT_ constants are used for captions
     * and button labels.
     */
    private static final int FILL_PURPLE_BTN = -15068124, FILL_GREEN_BTN = -15588070;
    private static final int FILL_RED_BTN = -14412768, FILL_BLUE_BTN = -15459784;
    private static final int FILL_GOLD_BTN = -14017016;
    private static final int SHADOW_GOLD = -12965112, SHADOW_GREEN = -16041448;
    private static final int SHADOW_RED = -12973304, SHADOW_PURPLE = -14412744;
    private static final int SHADOW_BLUE = -14996918;
    private static final int TXT_SECONDARY = -6310696, TXT_MUTED = -8747352,
            TXT_LIGHT = -1511937;

    // reused by the loop thread
    private final Paint bp = new Paint();
    /**
     * bp draws bitmaps with filtering and antialiasing off, so scaled pixel art keeps hard edges.
     * tp is shared for shapes and text, so each routine sets its colour and style first and
     * switches back to FILL after drawing strokes.
     */
    private final Paint tp = new Paint();
    /**
     * Scratch rectangle reused by every draw routine, so no rectangle is allocated on each frame.
     */
    private final RectF rf = new RectF();

    // ctor ---------------------------------------------------------------
    public GameView(Context ctx) {
        super(ctx);
        // Only registers for surface callbacks here; the loop thread does not start until
        // surfaceCreated or onActivityResume runs.
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        bp.setFilterBitmap(false);
        bp.setAntiAlias(false);
        tp.setAntiAlias(false);

        PixelArt.init();
        // This one preferences file backs the Store wrapper, which uses the key save2, and is also
        // cleared wholesale by resetProgress.
        prefs = ctx.getSharedPreferences("retro_space", Context.MODE_PRIVATE);
        save = new SaveData(new Store(prefs));
        sound = new SoundManager(ctx);
        // Sound flags are copied from the save once here. After that, toggleSfx and resetProgress
        // keep sound.on in step with save.sound.
        sound.on = save.sound;
        sound.musicOn = save.music;

        // World keeps the skin, its ability and the particle flag in static fields. They are set
        // here and again wherever they change: the shop, settings, reset, IAP grants and the start
        // of each run.
        World.shipSkin = save.ship;
        World.shipAb = Meta.SHIPS[save.ship].ab;
        World.particlesOn = save.particles;
        // Daily ad caps are checked against today's day index when the view is created, and again
        // after every game over.
        Monetization.resetDailyCaps(save, save.dayIndex());

        bg = new Background(46, rng);
        // World gets this view as its Listener, so the Listener methods at the bottom are how it
        // reports back.
        world = new World(this, rng);
        // Built with the default VH; surfaceChanged rebuilds the menu once the real size is known.
        layoutMenu();
    }

    /**
     * Several layouts only add ad, store or privacy buttons when services is set, so the current
     * screen is rebuilt as soon as it arrives.
     */
    public void setServices(Services services) {
        this.services = services;
        relayout();
    }

    // ---- View lifecycle --------------------------------------------------

    @Override public void surfaceCreated(SurfaceHolder h) { startThread(); }

    @Override public void surfaceChanged(SurfaceHolder h, int fmt, int w, int ht) {
        // scale converts real pixels to virtual units, and VH follows from it. For example, a
        // 720x1600 surface gives scale 1.5 and VH of about 1066.7 virtual units.
        scale = w / VW;
        VH = ht / scale;                    // virtual height follows aspect ratio
        // The background is rebuilt for the new virtual size, because its content is laid out
        // against VW and VH.
        bg.init(VW, VH, rng);
        // The player is clamped under the holder lock, since the loop thread may be updating it.
        // The ranges match moveTarget, except that the bottom margin here is 26 rather than 30.
        synchronized (getHolder()) {
            world.player.x = clampF(world.player.x, 26, VW - 26);
            world.player.y = clampF(world.player.y, VH * 0.30f, VH - 26);
        }
        // Every layout places buttons using VH, so the current screen must be rebuilt whenever VH
        // changes.
        relayout();
    }

    @Override public void surfaceDestroyed(SurfaceHolder h) { stopThread(); }

    /**
     * startThread does nothing if the loop is already running, so resume and surfaceCreated can
     * both call it. Music plays only on the menu and during active play.
     */
    public void onActivityResume() {
        startThread();
        sound.setMusicActive(state == STATE_MENU || state == STATE_PLAYING);
    }

    public void onActivityPause() {
        // pause a running game when the app goes to the background
        if (state == STATE_PLAYING && !reviveActive) {
            // During a revive offer the state stays PLAYING with the offer shown. Once stopThread
            // halts the loop, its countdown is frozen until the loop runs again.
            pauseGame();
        }
        sound.setMusicActive(false);
        // Pending save changes are written before the loop thread is stopped.
        save.saveIfDirty();
        // Waits at most 800 ms for the loop to finish its current frame.
        stopThread();
    }

    /**
     * Flushes the save and releases the sound resources. The loop thread is stopped in
     * onActivityPause and surfaceDestroyed, not here.
     */
    public void onActivityDestroy() {
        save.saveIfDirty();
        sound.release();
    }

    /** Returns true if the view consumed the back press. */
    public boolean handleBack() {
        // Back follows the on-screen flow. Sub-screens and result screens return to the menu, play
        // pauses, pause resumes, and the intro returns to the levels page holding curLevel; for
        // example, level 35 gives page (35 - 1) / 10 = 3.
        switch (state) {
            case STATE_MENU: return false;
            case STATE_HOWTO: case STATE_LEVELS: case STATE_SETTINGS: case STATE_ACH:
            case STATE_SHOP: case STATE_MISSIONS: case STATE_DAILY: case STATE_STORE:
                gotoMenu(); return true;
            // Back is swallowed during a revive offer, so the player has to choose between
            // continuing and giving up.
            case STATE_PLAYING: if (reviveActive) return true; pauseGame(); return true;
            case STATE_PAUSED: resumeGame(); return true;
            case STATE_OVER: case STATE_END: gotoMenu(); return true;
            case STATE_INTRO: goLevels((curLevel - 1) / 10); return true;
            default: return true;
        }
    }

    // ---- game loop -------------------------------------------------------

    @Override public void run() {
        // uptimeMillis does not jump when the wall clock is changed, so frame deltas stay
        // monotonic.
        long last = SystemClock.uptimeMillis();
        while (threadRunning) {
            long now = SystemClock.uptimeMillis();
            // Deltas are capped at 0.05 s, so a stall or a resume never moves the simulation more
            // than 50 ms in one step. For example, a 300 ms hitch is simulated as 0.05 s.
            float dt = Math.min(0.05f, (now - last) / 1000f);
            last = now;

            // lockCanvas can return null while the surface is not ready. That frame is skipped,
            // but the pacing sleep below still runs.
            Canvas c = null;
            try {
                c = getHolder().lockCanvas();
                if (c != null) {
                    // update and drawFrame run as one unit inside the holder monitor. Touch
                    // dispatch, moveTarget and surfaceChanged take the same monitor, so they never
                    // see a half-updated frame.
                    synchronized (getHolder()) {
                        update(dt);
                        drawFrame(c);
                    }
                }
            } finally {
                // The canvas is posted in finally, so an exception from update or drawFrame still
                // releases the locked canvas. Any exception thrown by the post itself is
                // swallowed.
                if (c != null) {
                    try { getHolder().unlockCanvasAndPost(c); } catch (Exception ignored) {}
                }
            }

            // cap the frame rate to roughly one frame per 14 ms
            long spent = SystemClock.uptimeMillis() - now;
            // For example, a frame that took 5 ms sleeps for 9 ms. Frames of 14 ms or more run
            // back to back, so the loop tops out at about 71 frames per second.
            if (spent < 14) {
                try { Thread.sleep(14 - spent); } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * The current loop thread, or null when stopped; it is replaced on each start.
     */
    private Thread thread;
    /**
     * run checks this flag on every pass; stopThread clears it to end the loop.
     */
    private boolean threadRunning = false;

    private void startThread() {
        // Guards against starting a second loop when surfaceCreated and onActivityResume both run.
        if (threadRunning) return;
        threadRunning = true;
        thread = new Thread(this, "game-loop");
        thread.start();
    }

    private void stopThread() {
        threadRunning = false;
        if (thread != null) {
            // If the loop is still inside a frame after 800 ms, the reference is dropped anyway;
            // the old thread leaves its loop when it next reads the cleared flag.
            try { thread.join(800); } catch (InterruptedException ignored) {}
            thread = null;
        }
    }

    // ---- update ----------------------------------------------------------

    private void update(float dt) {
        // These global clocks advance in every state, including pause, so blinking text and toast
        // timing keep working on overlays.
        blinkT += dt;
        menuT += dt;
        // Exponential decay: the amplitude is multiplied by 0.0025 for each second of dt, so a
        // 0.016 s frame keeps about 91% of it. Below 0.1 it snaps to zero.
        if (shakeMag > 0.1f) shakeMag *= Math.pow(0.0025, dt); else shakeMag = 0f;

        // When the head toast's time runs out it is removed, and the next one, if any, gets 2.2 s;
        // queued toasts therefore show one after another.
        if (toastT > 0) {
            toastT -= dt;
            if (toastT <= 0 && !toasts.isEmpty()) {
                toasts.remove(0);
                if (!toasts.isEmpty()) toastT = 2.2f;
            }
        }
        if (hintT > 0) hintT -= dt;

        // Menu screens only animate the background. Play advances the world, and the OVER and END
        // screens keep updating it so particles and bursts continue behind their overlays.
        switch (state) {
            case STATE_MENU:
            case STATE_HOWTO:
            case STATE_LEVELS:
            case STATE_SETTINGS:
            case STATE_ACH:
            case STATE_SHOP:
            case STATE_MISSIONS:
            case STATE_DAILY:
            case STATE_INTRO:
                bg.update(dt);
                break;
            case STATE_PLAYING:
                bg.update(dt);
                // Only time actually spent playing counts toward the session total used for
                // interstitial timing.
                sessionPlayMs += dt * 1000f;
                if (bannerT > 0) bannerT -= dt;

                world.update(dt, VW, VH);

                // Published to World on every frame from the current rewarded-ad readiness, so
                // World sees an up-to-date value whenever it decides which revive to offer.
                World.offerAdRevive = services != null && services.rewardedReady();
                // Once world.running is false, the outcome depends on what was armed: an open
                // revive offer counts down, otherwise deathT runs out into the game-over screen.
                if (world.running) {
                    world.emitThrust(dt);
                } else if (reviveActive) {
                    reviveT -= dt;
                    // Seconds are rounded up with a floor of 1. For example, reviveT 4.2 shows 5
                    // and 0.3 shows 1, and the countdown sound plays each time that number
                    // changes.
                    int secLeft = Math.max(1, (int) Math.ceil(reviveT));
                    if (secLeft != reviveLastSec) { reviveLastSec = secLeft; sound.play(World.SFX_COUNTDOWN); }
                    // An offer that runs out counts as giving up, with 0.55 s before the game-over
                    // screen.
                    if (reviveT <= 0) {
                        reviveActive = false;
                        deathT = 0.55f;
                    }
                } else if (deathT > 0) {
                    deathT -= dt;
                    // gotoOver only runs after deathT has been armed by onPlayerDied, an expired
                    // revive or GIVE UP; it starts from -1, so nothing happens before then.
                    if (deathT <= 0) gotoOver();
                }
                break;
            case STATE_PAUSED:
                // world frozen: no update
                break;
            case STATE_END:
                bg.update(dt);
                world.update(dt, VW, VH);   // let particles keep drifting
                endT += dt;
                endCoinShown = Math.min(1f, endCoinShown + dt * 1.4f);
                break;
            case STATE_OVER:
                bg.update(dt);
                // keep effects animating
                world.update(dt, VW, VH);
                break;
        }
        // Counted down outside the switch, so the warning also drains during pause and on the
        // other screens.
        if (warnBannerT > 0) warnBannerT -= dt;
    }

    /**
     * The ship goes to the finger position plus the offset, clamped 26 units from each side, to
     * the lower 70% of the screen and 30 units above the bottom. For example, with VH 854 the y
     * range is 256.2 to 824.
     */
    private void moveTarget(float wx, float wy) {
        synchronized (getHolder()) {
            // Runs on the UI thread, so it takes the holder lock that the loop thread holds while
            // updating the world.
            world.player.x = clampF(wx, 26, VW - 26);
            world.player.y = clampF(wy, VH * 0.30f, VH - 30);
        }
    }

    /**
     * Acts only during play. The pause layout replaces the buttons list, music stops, and pending
     * save changes are written.
     */
    private void pauseGame() {
        if (state != STATE_PLAYING) return;
        state = STATE_PAUSED;
        layoutPause();
        sound.setMusicActive(false);
        save.saveIfDirty();
    }

    /**
     * The boss music flag is restored only when a boss has entered and is still alive. pauseGame
     * does not clear the flag; only the menu, game-over, boss-defeat and new-run paths clear it.
     */
    private void resumeGame() {
        // Resumes only from the pause screen, so a stray RESUME action in any other state does
        // nothing.
        if (state != STATE_PAUSED) return;
        state = STATE_PLAYING;
        sound.setMusicActive(true);
        boolean bossAlive;
        // Boss fields are read under the holder lock, as is every other world state the UI thread
        // touches.
        synchronized (getHolder()) {
            bossAlive = world.boss != null && world.boss.alive && world.boss.entered;
        }
        if (bossAlive) sound.setBossActive(true);
    }

    /**
     * Starts a run for curLevel, or an endless run when endlessMode is set. Every per-run flag
     * below is cleared, so nothing from a previous revive, death or result screen carries over.
     */
    private void startPlay() {
        Levels.Level lvl = endlessMode ? Levels.endless() : Levels.get(curLevel);
        synchronized (getHolder()) {
            world.reset(VW, VH, lvl);
        }
        // The level's zone is passed to setZone minus one, so zone 1 selects index 0; endless runs
        // use the neutral theme.
        bg.setZone(endlessMode ? ZoneTheme.NEUTRAL : lvl.zone - 1);
        // The ability is read from the equipped ship at every start, so a ship changed in the shop
        // takes effect on the next run.
        World.shipAb = Meta.SHIPS[save.ship].ab;
        World.offerAdRevive = services != null && services.rewardedReady();
        // Only tier-0 levels open with the 1.7 s zone banner and the phase sound; -1 leaves the
        // banner off.
        bannerT = (!endlessMode && lvl.tier == 0) ? 1.7f : -1f;
        if (bannerT > 0) sound.play(World.SFX_PHASE);
        newBest = false;
        lootDoubled = false;
        reviveT = -1f;
        reviveActive = false;
        reviveIsAd = false;
        warnBannerT = -1f;
        deathT = -1f;
        reviveLastSec = -1;
        endStarSfx = 0;
        endCoinShown = 0f;
        // The "drag to move" hint shows for 2.8 s on level 1 only. Endless runs have curLevel 0,
        // so they never show it.
        hintT = curLevel == 1 ? 2.8f : 0f;
        state = STATE_PLAYING;
        sound.setMusicActive(true);
        sound.setBossActive(false);
    }

    private void gotoMenu() {
        state = STATE_MENU;
        // endlessMode is cleared so that later HUD, intro and result logic treat the next run as
        // campaign play until ENDLESS is chosen again.
        endlessMode = false;
        bg.setZone(ZoneTheme.NEUTRAL);
        layoutMenu();
        sound.setMusicActive(true);
        sound.setBossActive(false);
        save.saveIfDirty();
        // The first return to the menu while a daily reward is claimable jumps straight to the
        // daily screen instead of the menu.
        if (save.dailyReady() && !dailyPrompted) {
            dailyPrompted = true;
            openDaily();
        }
    }

    /**
     * Records a failed run. It updates the best score for the current mode and the ad counters,
     * then builds a RunResult with cleared false, and the XP that applyRun returns is shown on the
     * game-over panel.
     */
    private void gotoOver() {
        state = STATE_OVER;
        sound.setBossActive(false);
        // The score is truncated before comparing, so 1234.9 counts as 1234. The endless and
        // campaign modes each keep their own best.
        int score = (int) world.score;
        if (endlessMode) {
            newBest = score > save.endlessBest;
            if (newBest) save.endlessBest = score;
        } else {
            newBest = score > save.best;
            if (newBest) save.best = score;
        }
        // Counts runs since the last interstitial, which interstitialAllowed receives when RETRY
        // is tapped.
        save.runsSinceAd++;
        Monetization.resetDailyCaps(save, save.dayIndex());

        SaveData.RunResult r = new SaveData.RunResult();
        r.score = score;
        r.stars = world.starsCollected;
        r.starsSpawned = world.starsSpawned;
        r.near = world.nearMisses;
        r.maxChain = world.maxChain;
        r.coins = world.coinsPicked;
        r.bolts = world.boltsFired;
        r.powerups = world.powerupsUsed;
        r.seconds = (int) world.elapsed;
        r.levelIndex = endlessMode ? 0 : curLevel;
        // A failed run credits no boss kills and is never marked cleared, whatever the world
        // counted.
        r.bossKills = 0;
        r.cleared = false;
        r.revived = world.usedRevive;
        // The returned XP is kept for drawOver.
        endXp = save.applyRun(r);
        pushAchToasts(save.checkAchievements());
        save.saveIfDirty();

        layoutOver();
        sound.setMusicActive(false);
        sound.play(World.SFX_OVER);
        if (newBest) sound.play(World.SFX_RECORD);
    }

    /**
     * Reward path for the ad-backed revive. It closes the offer, revives the world and gives 3 s
     * of shield; the free CONTINUE action in fire revives without adding that shield.
     */
    private void grantRevive() {
        reviveActive = false; reviveT = -1f;
        synchronized (getHolder()) {
            world.revive();
            // A 3 s shield fills a third of the shield timer bar, which drawGame scales against 9
            // s.
            world.player.shieldT = 3f;          // breathing room after the 2nd chance
        }
        sound.setMusicActive(true);
    }

    /**
     * Shown when the rewarded ad ends without granting its reward; the revive offer and its
     * countdown stay on screen.
     */
    private void addReviveAdClosedEarlyToast() {
        toasts.add(new String[]{"AD CLOSED EARLY", "WATCH FULLY TO REVIVE"});
        // The timer only starts when no toast is showing, so a toast already on screen keeps its
        // remaining time.
        if (toastT <= 0) toastT = 2.4f;
    }

    /**
     * Completion callback of the retry interstitial. It resets the ad counters, writes them, and
     * only then starts the run that fire held back.
     */
    private void markInterstitialShown() {
        save.runsSinceAd = 0;
        save.lastAdMs = System.currentTimeMillis();
        save.rewardedSinceAd = false;
        save.saveIfDirty();
        startPlay();
    }

    /**
     * Runs when World reports a finished level. It rates stars, works out the clear and luck coin
     * bonuses, records the level and a cleared RunResult, queues unlock and award toasts, and then
     * switches to the END screen.
     */
    private void handleLevelClear() {
        Levels.Level lvl = world.level;
        int stars = computeStars(lvl);
        endStars = stars;
        // Read before recordLevel, so it reflects the clears made before this run.
        endFirstClear = save.level(lvl.index).clears == 0;
        // A first clear pays the level's coinFirst; repeat clears pay 5 plus 3 per star, so 2
        // stars give 11.
        endCoinsClear = endFirstClear ? lvl.coinFirst : 5 + stars * 3;
        // nextInt(16) gives a luck bonus from 0 to 15, inclusive.
        endCoinsLuck = rng.nextInt(16);
        // The RunResult gets loot plus both bonuses, and drawEnd adds the same three values for
        // its animated total.
        int coins = world.coinsPicked + endCoinsClear + endCoinsLuck;

        save.recordLevel(lvl.index, (int) world.score, stars);
        save.progressThreeStarMission(stars);

        SaveData.RunResult r = new SaveData.RunResult();
        r.score = (int) world.score;
        r.stars = world.starsCollected;
        r.starsSpawned = world.starsSpawned;
        r.near = world.nearMisses;
        r.maxChain = world.maxChain;
        r.coins = coins;
        r.bolts = world.boltsFired;
        r.powerups = world.powerupsUsed;
        r.seconds = (int) world.elapsed;
        r.levelIndex = lvl.index;
        r.bossKills = world.bossKills;
        r.cleared = true;
        r.revived = world.usedRevive;
        endXp = save.applyRun(r);
        pushAchToasts(save.checkAchievements());
        // The unlock toast appears only on a first clear below level 100, naming level index + 1
        // and its name from Levels.
        if (endFirstClear && lvl.index < 100) {
            toasts.add(new String[]{"LEVEL " + (lvl.index + 1) + " UNLOCKED!",
                    Levels.get(lvl.index + 1).name});
            if (toastT <= 0) toastT = 2.4f;
        }
        save.saveIfDirty();

        // Resets the reveal clock, the star sound counter and the coin count-up, so the END
        // animation starts from the beginning.
        endT = 0f; endStarSfx = 0; endCoinShown = 0f;
        state = STATE_END;
        layoutEnd();
        sound.play(World.SFX_WIN);
        if (stars >= 3) sound.play(World.SFX_PERFECT);
        if ((int) world.score > save.best) sound.play(World.SFX_RECORD);
    }

    /**
     * Always at least 1 star. Two and three stars each need both the score threshold and a share
     * of the spawned stars; the three-star test runs last, so it wins. With 20 stars spawned and
     * starFrac3 at 0.8, ceil(16) = 16 must be collected; with none spawned, the count is treated
     * as 1.
     */
    private int computeStars(Levels.Level lvl) {
        int need2 = (int) Math.ceil(lvl.starFrac2 * Math.max(1, world.starsSpawned));
        int need3 = (int) Math.ceil(lvl.starFrac3 * Math.max(1, world.starsSpawned));
        int s = 1;
        if (world.score >= lvl.score2 && world.starsCollected >= need2) s = 2;
        if (world.score >= lvl.score3 && world.starsCollected >= need3) s = 3;
        return s;
    }

    // ---- menu fires ------------------------------------------------------

    private void fire(int id) {
        // Dispatches button ids, and is called from onTouchEvent under the holder lock once a
        // press is released on the same button. Level cells are handled before the shared click
        // sound, because onLevelCell plays its own click or denied sound.
        if (id >= ACT_LEVEL0) {
            onLevelCell(id - ACT_LEVEL0 + 1);
            return;
        }
        sound.play(World.SFX_CLICK);
        switch (id) {
            case ACT_PLAY:
                endlessMode = false;
                // PLAY jumps to the highest unlocked level, and shows the how-to screen first
                // until the tutorial flag has been set.
                curLevel = save.highestUnlocked();
                if (!save.tut) {
                    howToNext = curLevel;
                    state = STATE_HOWTO;
                    layoutHowTo();
                } else {
                    goIntro(curLevel);
                }
                break;
            case ACT_LAUNCH:
                endlessMode = false;
                startPlay();
                break;
            case ACT_ENDLESS:
                endlessMode = true; curLevel = 0; startPlay();
                break;
            case ACT_LEVELS:
                // Opens the page that holds the highest unlocked level; for example, level 21
                // gives page (21 - 1) / 10 = 2.
                goLevels((save.highestUnlocked() - 1) / 10);
                break;
            case ACT_MISSIONS:
                save.ensureMissions();
                state = STATE_MISSIONS;
                layoutMissions();
                break;
            case ACT_SHOP:
                state = STATE_SHOP;
                // The shop opens on the ship after the equipped one, or on the last ship if the
                // equipped ship is last.
                shopIdx = Math.min(Meta.SHIPS.length - 1, save.ship + 1);
                layoutShop();
                break;
            case ACT_ACH:
                state = STATE_ACH;
                achPage = 0;
                layoutAch();
                break;
            case ACT_HOWTO:
                howToNext = curLevel;
                state = STATE_HOWTO;
                layoutHowTo();
                break;
            case ACT_SETTINGS:
                confirmReset = 0;
                state = STATE_SETTINGS;
                layoutSettings();
                break;
            case ACT_DAILY:
                openDaily();
                break;
            case ACT_BACK:
                gotoMenu();
                break;
            case ACT_GOTIT:
                save.tut = true;
                save.saveIfDirty();
                // howToNext is set when the how-to screen opens. From the menu it copies curLevel,
                // which is 0 after an endless run, and in that case GOT IT returns to the menu.
                if (howToNext > 0) goIntro(howToNext); else gotoMenu();
                break;
            case ACT_NEXTLEVEL:
                endlessMode = false;
                // After level 100 there is no next level, so the button opens the last page of the
                // level grid instead.
                if (curLevel < 100) goIntro(curLevel + 1); else goLevels(9);
                break;
            case ACT_PAUSE: pauseGame(); break;
            case ACT_RESUME: resumeGame(); break;
            case ACT_RESTART:
                // A retry from the game-over screen may first show an interstitial, when Services
                // has one ready and Monetization allows it. The run then starts in
                // markInterstitialShown, so this path returns without calling startPlay; RESTART
                // from pause or the END screen always starts at once.
                if (state == STATE_OVER) {
                    Services svc = services;
                    if (svc != null && svc.interstitialReady()
                            && Monetization.interstitialAllowed(save.noads, save.runsSinceAd,
                            save.lastAdMs, sessionStartMs, (long)sessionPlayMs, save.stats[Meta.STAT_RUNS],
                            save.rewardedSinceAd, System.currentTimeMillis())) {
                        services.showInterstitial(() -> markInterstitialShown());
                        return;
                    }
                }
                startPlay();
                break;
            case ACT_MENU: gotoMenu(); break;
            case ACT_CONTINUE:
                // The free continue closes the offer and revives the world directly.
                reviveActive = false; reviveT = -1f;
                synchronized (getHolder()) { world.revive(); }
                sound.setMusicActive(true);
                break;
            case ACT_GIVEUP:
                reviveActive = false; reviveT = -1f;
                // Giving up waits 0.35 s before the game-over screen, which is shorter than the
                // 0.55 s used when the countdown runs out.
                deathT = 0.35f;
                break;
            case ACT_PREV:
                // PREV depends on the screen. Level pages are clamped by goLevels, award pages
                // stop at 0, and the shop wraps around.
                if (state == STATE_LEVELS) goLevels(levelsPage - 1);
                else if (state == STATE_ACH) achPage = Math.max(0, achPage - 1);
                else if (state == STATE_SHOP) {
                    // Adding length - 1 before the modulo keeps the index non-negative, so with n
                    // ships index 0 goes back to n - 1.
                    shopIdx = (shopIdx + Meta.SHIPS.length - 1) % Meta.SHIPS.length;
                    layoutShop();
                }
                break;
            case ACT_NEXT:
                if (state == STATE_LEVELS) goLevels(levelsPage + 1);
                else if (state == STATE_ACH) {
                    // The last award page is (length - 1) / 4; 36 awards would give pages 0 to 8.
                    int maxPage = (Meta.ACHS.length - 1) / 4;
                    achPage = Math.min(maxPage, achPage + 1);
                }
                else if (state == STATE_SHOP) {
                    // Moving forward past the last ship wraps back to index 0.
                    shopIdx = (shopIdx + 1) % Meta.SHIPS.length;
                    layoutShop();
                }
                break;
            case ACT_CLAIM_M0: claimMission(0); break;
            case ACT_CLAIM_M1: claimMission(1); break;
            case ACT_CLAIM_M2: claimMission(2); break;
            case ACT_BUY: buyShip(); break;
            case ACT_BOOST: watchBoost(); break;
            case ACT_CLAIM_DAILY: claimDaily(); break;
            case ACT_2XDAILY: watchDaily2X(); break;
            case ACT_2XLOOT: watch2XLoot(); break;
            case ACT_ADREVIVE: watchAdRevive(); break;
            case ACT_COINPACK:
                state = STATE_STORE;
                layoutStore();
                break;
            case ACT_RESTORE: {
                Services svc = services;
                // The toast and relayout run whenever Services invokes the restore callback, not
                // at the moment of the tap.
                if (svc != null) svc.restorePurchases(() -> {
                    toasts.add(new String[]{"PURCHASES RESTORED", "THANKS FOR SUPPORTING US!"});
                    toastT = 2.4f;
                    relayout();
                });
                break;
            }
            case ACT_PRIVACY: {
                Services svc = services;
                if (svc != null) svc.showPrivacyOptions();
                break;
            }
            case ACT_BUYIAP0: case ACT_BUYIAP1: case ACT_BUYIAP2: case ACT_BUYIAP3:
                // The tier is the offset from ACT_BUYIAP0, 0 to 3, and it indexes IapCatalog.SKUS.
                buyIap(id - ACT_BUYIAP0);
                break;
            case ACT_SFX: toggleSfx(); relayout(); break;
            case ACT_VIB: save.vib = !save.vib; save.saveIfDirty(); relayout(); break;
            case ACT_SHAKE: save.shakeFx = !save.shakeFx; save.saveIfDirty(); relayout(); break;
            // Writes the new particle setting to the save and to World's static flag in one
            // assignment.
            case ACT_PART: World.particlesOn = (save.particles = !save.particles);
                save.saveIfDirty(); relayout(); break;
            case ACT_RESET:
                // The first tap arms the confirmation, relabels the button and plays the denied
                // sound; a second tap while confirmReset is still 1 performs the reset.
                if (confirmReset == 0) { confirmReset = 1; relayout(); sound.play(World.SFX_DENIED); }
                else resetProgress();
                break;
        }
    }

    /**
     * Takes a 1-based level number. Locked levels play the denied sound and name the level to
     * clear first; for example, level 12 shows "CLEAR LEVEL 11 FIRST".
     */
    private void onLevelCell(int lvl) {
        Levels.get(lvl);
        if (save.unlocked(lvl)) {
            sound.play(World.SFX_CLICK);
            endlessMode = false;
            goIntro(lvl);
            return;
        }
        sound.play(World.SFX_DENIED);
        toasts.add(new String[]{"LOCKED", "CLEAR LEVEL " + (lvl - 1) + " FIRST"});
        toastT = 2.2f;
    }

    /**
     * Doubling is allowed once a claim has been made in this session and the daily doubler flag is
     * not yet set, and only with a rewarded ad ready.
     */
    private void watchDaily2X() {
        if (dailyClaimedAmt <= 0 || save.dailyX2) { sound.play(World.SFX_DENIED); return; }
        Services svc = services;
        if (svc == null || !svc.rewardedReady()) { sound.play(World.SFX_DENIED); return; }
        // The amount is captured before the ad is shown, so the reward adds exactly what was
        // claimed, even if the field changes while the ad is up.
        int amt = dailyClaimedAmt;
        svc.showRewarded(AdConfig.PL_DAILY2X, () -> {
            save.coins += amt; save.dailyX2 = true; save.rewardedSinceAd = true;
            save.saveIfDirty();
            sound.play(World.SFX_REWARD);
            toasts.add(new String[]{"DAILY DOUBLED!", "+" + amt + " COINS"});
            toastT = 2.4f; layoutDaily();
        }, () -> {
            toasts.add(new String[]{"AD UNAVAILABLE", "NO REWARD - TRY AGAIN LATER"});
            if (toastT <= 0) toastT = 2.4f;
        });
    }

    /**
     * Checks the boost cap through Monetization first. noads players receive the coins at once;
     * everyone else only after a completed rewarded ad.
     */
    private void watchBoost() {
        if (!Monetization.boostAvailable(save)) { sound.play(World.SFX_DENIED); return; }
        Services svc = services;
        if (save.noads) {    // supporters skip the ad
            if (svc != null) svc.rewardedReady();
            grantBoost();
            return;
        }
        if (svc != null && svc.rewardedReady()) {
            svc.showRewarded(AdConfig.PL_BOOST, () -> grantBoost(),
                    () -> {
                        toasts.add(new String[]{"AD UNAVAILABLE", "NO REWARD - TRY AGAIN LATER"});
                        if (toastT <= 0) toastT = 2.4f;
                    });
        } else sound.play(World.SFX_DENIED);
    }

    private void grantBoost() {
        // Counts toward the daily boost cap. rewardedSinceAd is set only when an ad was actually
        // watched, and is cleared for noads players.
        save.coins += Monetization.REWARD_BOOST_COINS; save.capBoost++; save.rewardedSinceAd = !save.noads;
        save.saveIfDirty();
        sound.play(World.SFX_REWARD);
        toasts.add(new String[]{"COIN BOOST!", "+150 COINS"});
        toastT = 2.4f; layoutShop();
    }

    /**
     * Refused when no ad is ready or the loot has already been doubled.
     */
    private void watch2XLoot() {
        Services svc = services;
        if (svc == null || !svc.rewardedReady() || lootDoubled) {
            sound.play(World.SFX_DENIED); return;
        }
        // Adds the run's loot once more, so the total received is twice the coins picked up. With
        // no loot it returns silently, without even the denied sound.
        int amt = world.coinsPicked;
        if (amt <= 0) return;
        svc.showRewarded(AdConfig.PL_DOUBLER, () -> {
            save.coins += amt; save.capDoubler++; save.rewardedSinceAd = true;
            lootDoubled = true;
            save.saveIfDirty();
            sound.play(World.SFX_REWARD);
            toasts.add(new String[]{"LOOT DOUBLED!", "+" + amt + " COINS"});
            toastT = 2.4f; relayout();
        }, () -> {
            toasts.add(new String[]{"AD UNAVAILABLE", "NO REWARD - TRY AGAIN LATER"});
            if (toastT <= 0) toastT = 2.4f;
        });
    }

    private void watchAdRevive() {
        Services svc = services;
        if (svc != null && svc.rewardedReady()) {
            // On success grantRevive continues the run; on an early close the offer and its
            // countdown stay up, and a toast explains why.
            svc.showRewarded(AdConfig.PL_REVIVE, () -> grantRevive(), () -> addReviveAdClosedEarlyToast());
        } else {
            sound.play(World.SFX_DENIED);
            toasts.add(new String[]{"AD UNAVAILABLE", "NO REVIVE THIS TIME"});
            if (toastT <= 0) toastT = 2.4f;
        }
    }

    /**
     * The page is clamped to 0 through 9, so tapping an arrow at either end only redraws the same
     * page.
     */
    private void goLevels(int page) { levelsPage = Math.max(0, Math.min(9, page)); state = STATE_LEVELS; layoutLevels(); }

    /**
     * curLevel is set before the intro is built, because layoutIntro and drawIntro read the level
     * from it.
     */
    private void goIntro(int lvl) { curLevel = lvl; state = STATE_INTRO; layoutIntro(); }

    private boolean affordable(int id) {
        Meta.Ship s = Meta.SHIPS[id];
        // Coin ships compare against the wallet, all others against total level stars. buyShip
        // deducts only coins, so star ships cost nothing to unlock.
        return s.costType == Meta.COST_COINS ? save.coins >= s.cost : save.totalStars() >= s.cost;
    }

    /**
     * The same button equips owned ships and buys or unlocks the rest. shopIdx decides which ship,
     * and the layout is rebuilt after every outcome so the label follows.
     */
    private void buyShip() {
        Meta.Ship s = Meta.SHIPS[shopIdx];
        if (save.ownsShip(shopIdx)) {
            // Tapping the equipped ship does nothing, with no sound.
            if (save.ship == shopIdx) return;  // equipped
            save.ship = shopIdx; World.shipSkin = shopIdx; World.shipAb = s.ab;
            save.saveIfDirty(); sound.play(World.SFX_REWARD); layoutShop();
            return;
        }
        if (!affordable(shopIdx)) {
            sound.play(World.SFX_DENIED);
            toasts.add(new String[]{"NOT ENOUGH " + (s.costType == Meta.COST_COINS ? "COINS" : "STARS"),
                    s.costType == Meta.COST_COINS ? "EARN COINS BY PLAYING!" : "EARN STARS FROM LEVELS!"});
            toastT = 2.4f; return;
        }
        // Star-priced ships are unlocked through buyShip without deducting anything.
        if (s.costType == Meta.COST_COINS) save.coins -= s.cost;
        save.buyShip(shopIdx);
        save.saveIfDirty();
        sound.play(World.SFX_UNLOCK);
        toasts.add(new String[]{"SHIP UNLOCKED!", s.name});
        toastT = 2.4f;
        pushAchToasts(save.checkAchievements());
        save.saveIfDirty();
        layoutShop();
    }

    private void buyIap(int tier) {
        Services svc = services;
        if (svc == null || !svc.storeAvailable()) { sound.play(World.SFX_DENIED); return; }
        // The tier indexes IapCatalog.SKUS; layoutStore builds its buttons from the same array, so
        // the ids and SKUs stay in step.
        String sku = IapCatalog.SKUS[tier];
        if (IapCatalog.SKU_REMOVE_ADS.equals(sku) && save.noads) return;   // already owned
        svc.purchase(sku);
    }

    /**
     * A negative result from save.claimMission means there was nothing to claim; any other value
     * is the coin amount shown in the toast.
     */
    private void claimMission(int i) {
        int c = save.claimMission(i);
        if (c < 0) { sound.play(World.SFX_DENIED); return; }
        sound.play(World.SFX_REWARD);
        toasts.add(new String[]{"MISSION COMPLETE!", "+" + c + " COINS"});
        toastT = 2.4f;
        pushAchToasts(save.checkAchievements());
        save.saveIfDirty();
        layoutMissions();
    }

    private void claimDaily() {
        int a = save.claimDaily();
        if (a < 0) { sound.play(World.SFX_DENIED); layoutDaily(); return; }
        // The claimed amount is remembered so the 2X daily offer can pay exactly the same sum
        // again.
        dailyClaimedAmt = a;
        sound.play(World.SFX_REWARD);
        toasts.add(new String[]{"DAILY REWARD!", "+" + a + " COINS  -  DAY " + save.streak + " STREAK"});
        toastT = 2.6f;
        pushAchToasts(save.checkAchievements());
        save.saveIfDirty();
        layoutDaily();
    }

    /**
     * Queues one toast per newly earned award, but plays the unlock sound only once for the whole
     * batch.
     */
    private void pushAchToasts(ArrayList<Integer> ids) {
        for (int i = 0; i < ids.size(); i++) {
            Meta.Ach a = Meta.ACHS[ids.get(i)];
            toasts.add(new String[]{"AWARD: " + a.name, a.desc + "  +" + a.coins + " COINS"});
        }
        if (!ids.isEmpty()) {
            if (toastT <= 0) toastT = 2.4f;
            sound.play(World.SFX_UNLOCK);
        }
    }

    private void resetProgress() {
        // Clears every stored key in the preferences file, not only the save string, before the
        // in-memory fields are reset one by one.
        prefs.edit().clear().apply();
        save.best = 0; save.coins = 0; save.xp = 0; save.ship = 0; save.endlessBest = 0;
        save.ships = new int[]{0};
        // These limits must match the sizes in SaveData: 100 levels and 3 missions.
        for (int i = 0; i < 100; i++) save.levels[i] = null;
        save.ach.clear();
        for (int i = 0; i < Meta.STAT_COUNT; i++) save.stats[i] = 0;
        save.dailyDay = -1; save.streak = 0; save.misDay = -1;
        for (int i = 0; i < 3; i++) save.missions[i] = null;
        save.particles = true; save.shakeFx = true; save.vib = true; save.sound = true;
        save.tut = false; save.noads = false;
        save.runsSinceAd = 0; save.lastAdMs = 0; save.rewardedSinceAd = false;
        save.capDay = -1; save.capBoost = 0; save.capDoubler = 0; save.dailyX2 = false; save.lastToken = "";
        sound.on = true;
        World.shipSkin = 0; World.shipAb = 0;
        World.particlesOn = true;
        confirmReset = 0;
        curLevel = 1;
        dailyClaimedAmt = -1;
        // Uses save() instead of saveIfDirty, so the cleared state is written whatever the dirty
        // flag says.
        save.save();
        sound.play(World.SFX_REWARD);
        toasts.add(new String[]{"PROGRESS RESET", "A NEW JOURNEY BEGINS!"});
        toastT = 2.4f;
        relayout();
    }

    private void toggleSfx() {
        save.sound = !save.sound; sound.on = save.sound; save.saveIfDirty();
        // The confirming click plays only after sound is turned on; when turning it off, fire's
        // own click has already played before the flag changed.
        if (save.sound) sound.play(World.SFX_CLICK);
    }

    /**
     * Missions are ensured before the daily screen opens.
     */
    private void openDaily() {
        save.ensureMissions();
        state = STATE_DAILY;
        layoutDaily();
    }

    // ---- layout -----------------------------------------------------------

    private void relayout() {
        // Rebuilds the buttons for the current screen after a size, services or save change.
        // STATE_PLAYING has no case, so a revive offer keeps the buttons its Listener callback
        // built.
        switch (state) {
            case STATE_MENU: layoutMenu(); break;
            case STATE_HOWTO: layoutHowTo(); break;
            case STATE_INTRO: layoutIntro(); break;
            case STATE_LEVELS: layoutLevels(); break;
            case STATE_SETTINGS: layoutSettings(); break;
            case STATE_PAUSED: layoutPause(); break;
            case STATE_ACH: layoutAch(); break;
            case STATE_SHOP: layoutShop(); break;
            case STATE_STORE: layoutStore(); break;
            case STATE_MISSIONS: layoutMissions(); break;
            case STATE_DAILY: layoutDaily(); break;
            case STATE_END: layoutEnd(); break;
            case STATE_OVER: layoutOver(); break;
        }
    }

    /**
     * Each layout clears and refills the shared buttons list; Btn takes centre coordinates. Rows
     * are placed by fractions of VH and columns 77 units either side of centre, so at VH 854 the
     * PLAY button is centred at y 375.8.
     */
    private void layoutMenu() {
        buttons.clear();
        buttons.add(new Btn("PLAY", VW / 2f, VH * 0.44f, 260, 62, ACT_PLAY, 4, FILL_GREEN_BTN, C_GREEN, C_GREEN));
        buttons.add(new Btn("LEVELS", VW / 2f, VH * 0.520f, 260, 50, ACT_LEVELS, 3, FILL_BLUE_BTN, C_BLUE, -3284481));
        buttons.add(new Btn("QUESTS", VW / 2f - 77, VH * 0.570f, 140, 46, ACT_MISSIONS, 2, FILL_PURPLE_BTN, C_PURPLE, -2505995));
        buttons.add(new Btn("SHOP", VW / 2f + 77, VH * 0.570f, 140, 46, ACT_SHOP, 2, FILL_GOLD_BTN, C_GOLD, -3152));
        buttons.add(new Btn("AWARDS", VW / 2f - 77, VH * 0.640f, 140, 46, ACT_ACH, 2, FILL_GOLD_BTN, C_GOLD, -3152));
        buttons.add(new Btn("MORE", VW / 2f + 77, VH * 0.640f, 140, 46, ACT_SETTINGS, 2, FILL_BLUE_BTN, C_BLUE, -3284481));
        buttons.add(new Btn("HOW TO PLAY", VW / 2f + 77, VH * 0.710f, 140, 46, ACT_HOWTO, 2, -15723476, -12299910, TXT_SECONDARY));
        buttons.add(new Btn("ENDLESS", VW / 2f - 77, VH * 0.710f, 140, 46, ACT_ENDLESS, 2, -16112608, -13637432, -6294812));
        // An invisible hit area over the gift icon that drawMenu paints at the same point. It has
        // an empty label and transparent fill and border.
        buttons.add(new Btn("", VW - 50, VH * 0.08f, 56, 56, ACT_DAILY, 2, 0, 0, 0)); // daily pad
    }

    private void layoutHowTo() {
        buttons.clear();
        buttons.add(new Btn("GOT IT!", VW / 2f, VH * 0.860f, 230, 52, ACT_GOTIT, 3, FILL_GREEN_BTN, C_GREEN, C_GREEN));
    }

    private void layoutIntro() {
        buttons.clear();
        Levels.Level lvl = Levels.get(curLevel);
        boolean boss = lvl.boss;
        // Boss levels relabel and recolour the launch button but keep the same ACT_LAUNCH action.
        buttons.add(new Btn(boss ? "ATTACK!" : "LAUNCH!", VW / 2f, VH * 0.630f, 250, 58, ACT_LAUNCH, 4,
                boss ? -14021102 : FILL_GREEN_BTN, boss ? C_RED : C_GREEN, boss ? -30070 : C_GREEN));
        buttons.add(new Btn("BACK", VW / 2f, VH - 34, 170, 40, ACT_BACK, 2, FILL_BLUE_BTN, C_BLUE, -3284481));
    }

    /**
     * Ten level cells in a 5x2 grid of 84x112 cells, with gaps of 8 units across and 16 down. The
     * last column ends at x 10 + 4 * 92 + 84 = 462.
     */
    private void layoutLevels() {
        buttons.clear();
        final int CELL_W = 84, CELL_H = 112;
        float y0 = levelsGridY0();
        // The page arrows are centred 38 units below the grid's bottom edge, which is y0 + 240.
        float navY = y0 + 2 * CELL_H + 16 + 38;
        buttons.add(new Btn("<", VW / 2f - 200, navY, 56, 64, ACT_PREV, 3, FILL_BLUE_BTN, C_BLUE, -3284481));
        buttons.add(new Btn(">", VW / 2f + 200, navY, 56, 64, ACT_NEXT, 3, FILL_BLUE_BTN, C_BLUE, -3284481));
        buttons.add(new Btn("BACK", VW / 2f, VH - 34, 170, 40, ACT_BACK, 2, FILL_BLUE_BTN, C_BLUE, -3284481));
        for (int i = 0; i < 10; i++) {
            int lvl = levelsPage * 10 + i;
            int col = i % 5, row = i / 5;
            // Button ids use the 0-based levelsPage * 10 + i, and fire adds 1 back. The x and y
            // here are centres of the same cells that drawLevels draws by their top-left corners.
            float cx = 10 + col * (CELL_W + 8) + CELL_W / 2f;
            float cy = y0 + row * (CELL_H + 16) + CELL_H / 2f;
            buttons.add(new Btn("", cx, cy, CELL_W, CELL_H, ACT_LEVEL0 + lvl, 2, 0, 0, 0));
        }
    }

    /**
     * The award page arrows sit at a fixed y of 636, unlike other screens whose arrows follow VH.
     */
    private void layoutAch() {
        buttons.clear();
        buttons.add(new Btn("<", VW / 2f - 200, 636, 56, 64, ACT_PREV, 3, FILL_BLUE_BTN, C_BLUE, -3284481));
        buttons.add(new Btn(">", VW / 2f + 200, 636, 56, 64, ACT_NEXT, 3, FILL_BLUE_BTN, C_BLUE, -3284481));
        buttons.add(new Btn("BACK", VW / 2f, VH - 34, 170, 40, ACT_BACK, 2, FILL_BLUE_BTN, C_BLUE, -3284481));
    }

    /**
     * The main button's label and colours cover four cases: equipped, owned, buyable with coins,
     * and unlockable with stars. Unaffordable ships get muted colours but keep the same action,
     * which then shows a toast.
     */
    private void layoutShop() {
        buttons.clear();
        Meta.Ship s = Meta.SHIPS[shopIdx];
        boolean owns = save.ownsShip(shopIdx);
        String act = owns ? (save.ship == shopIdx ? "EQUIPPED" : "EQUIP")
                : (s.costType == Meta.COST_COINS ? "BUY " + s.cost + " COINS" : "UNLOCK");
        boolean can = owns || affordable(shopIdx);
        buttons.add(new Btn(act, VW / 2f, VH * 0.600f, 280, 56, ACT_BUY, 3,
                (owns && save.ship == shopIdx) ? FILL_GREEN_BTN : FILL_GOLD_BTN,
                (owns && save.ship == shopIdx) ? C_GREEN : (can ? C_GOLD : -12299910),
                (owns && save.ship == shopIdx) ? C_GREEN : (can ? C_GOLD : TXT_MUTED)));
        // The boost button needs Services, an unused boost cap, and either a ready ad or the noads
        // flag.
        if (services != null && Monetization.boostAvailable(save)
                && (services.rewardedReady() || save.noads)) {
            buttons.add(new Btn(save.noads ? "SUPPORTER +150" : "WATCH AD +150", VW / 2f - 92, VH * 0.720f,
                    170, 46, ACT_BOOST, 2, -16112608, -13637432, -6294812));
        }
        if (services != null && services.storeAvailable()) {
            buttons.add(new Btn("COIN STORE", VW / 2f + 92, VH * 0.720f, 170, 46, ACT_COINPACK,
                    2, FILL_GOLD_BTN, C_GOLD, -3152));
        }
        buttons.add(new Btn("<", VW / 2f - 200, VH * 0.340f, 56, 64, ACT_PREV, 3, FILL_BLUE_BTN, C_BLUE, -3284481));
        buttons.add(new Btn(">", VW / 2f + 200, VH * 0.340f, 56, 64, ACT_NEXT, 3, FILL_BLUE_BTN, C_BLUE, -3284481));
        buttons.add(new Btn("BACK", VW / 2f, VH - 34, 170, 40, ACT_BACK, 2, FILL_BLUE_BTN, C_BLUE, -3284481));
    }

    /**
     * A claim button appears only for missions that are done and not yet claimed, on the same
     * 158-unit row spacing that drawMissions uses.
     */
    private void layoutMissions() {
        buttons.clear();
        for (int i = 0; i < 3; i++) {
            SaveData.Mission m = save.missions[i];
            if (m == null || !m.done || m.claimed) continue;
            // The reward rises by 10 for every ten unlocked levels, with a cap. For example,
            // highestUnlocked 25 gives min(10, 3) * 10 + 40 = 70, and levels 90 and above give
            // 140.
            int reward = Math.min(10, save.highestUnlocked() / 10 + 1) * 10 + 40;
            String lbl = "CLAIM +" + reward;
            buttons.add(new Btn(lbl, VW / 2f + 110, 200 + i * 158, 200, 46, ACT_CLAIM_M0 + i, 3, FILL_GOLD_BTN, C_GOLD, C_GOLD));
        }
        buttons.add(new Btn("BACK", VW / 2f, VH - 34, 170, 40, ACT_BACK, 2, FILL_BLUE_BTN, C_BLUE, -3284481));
    }

    private void layoutDaily() {
        buttons.clear();
        // The 2X button only appears after a claim in this session that has not yet been doubled,
        // and only while an ad is ready.
        if (dailyClaimedAmt > 0 && !save.dailyX2) {
            Services svc = services;
            if (svc != null && svc.rewardedReady())
                buttons.add(new Btn("WATCH AD - 2X TODAY", VW / 2f, VH * 0.580f, 300, 46, ACT_2XDAILY,
                        2, -16112608, -13637432, -6294812));
        }
        // The label previews the reward for the next streak day, cycling every seven days; for
        // example, streak 9 shows DAILY_COINS[2].
        String label = save.dailyReady() ? "CLAIM +" + Meta.DAILY_COINS[save.streak % 7] + " COINS" : "COME BACK TOMORROW";
        buttons.add(new Btn(label, VW / 2f, VH * 0.700f, 300, 56, ACT_CLAIM_DAILY, 3,
                save.dailyReady() ? FILL_GOLD_BTN : FILL_BLUE_BTN, save.dailyReady() ? C_GOLD : -12299910, save.dailyReady() ? C_GOLD : TXT_MUTED));
        buttons.add(new Btn("BACK", VW / 2f, VH - 34, 170, 40, ACT_BACK, 2, FILL_BLUE_BTN, C_BLUE, -3284481));
    }

    /**
     * Settings rows sit 54 units apart from y 88. The store and privacy rows are only added when
     * Services reports them, while the reset button keeps its fixed y of 466 either way.
     */
    private void layoutSettings() {
        buttons.clear();
        buttons.add(new Btn(tog("SOUND FX", save.sound), VW / 2f, 88, 300, 46, ACT_SFX, 3, FILL_PURPLE_BTN, C_PURPLE, -2505995));
        buttons.add(new Btn(tog("VIBRATION", save.vib), VW / 2f, 142, 300, 46, ACT_VIB, 3, FILL_PURPLE_BTN, C_PURPLE, -2505995));
        buttons.add(new Btn(tog("SCREEN SHAKE", save.shakeFx), VW / 2f, 196, 300, 46, ACT_SHAKE, 3, FILL_PURPLE_BTN, C_PURPLE, -2505995));
        buttons.add(new Btn(tog("PARTICLES", save.particles), VW / 2f, 250, 300, 46, ACT_PART, 3, FILL_PURPLE_BTN, C_PURPLE, -2505995));
        Services svc = services;
        if (svc != null && svc.storeAvailable()) {
            boolean noads = save.noads;
            // This button buys IapCatalog.SKUS[3] through buyIap, which does nothing once noads is
            // set.
            buttons.add(new Btn(noads ? "ADS REMOVED" : "REMOVE ADS", VW / 2f, 304, 300, 46,
                    ACT_BUYIAP3, 3, noads ? FILL_BLUE_BTN : FILL_GOLD_BTN,
                    noads ? -12299910 : C_GOLD, noads ? TXT_MUTED : C_GOLD));
            buttons.add(new Btn("RESTORE PURCHASES", VW / 2f, 358, 300, 46,
                    ACT_RESTORE, 2, FILL_BLUE_BTN, C_BLUE, -3284481));
        }
        if (svc != null && svc.privacyOptionsAvailable())
            buttons.add(new Btn("PRIVACY OPTIONS", VW / 2f, 412, 300, 46,
                    ACT_PRIVACY, 3, FILL_BLUE_BTN, C_BLUE, -3284481));
        // Once armed, the reset button switches to the SHADOW_RED fill and the confirmation label.
        buttons.add(new Btn(confirmReset == 0 ? "RESET PROGRESS" : "REALLY RESET? TAP AGAIN", VW / 2f, 466, 300, 46,
                ACT_RESET, 2, confirmReset == 0 ? FILL_RED_BTN : SHADOW_RED, C_RED, -15666));
        buttons.add(new Btn("BACK", VW / 2f, VH - 34, 170, 40, ACT_BACK, 2, FILL_BLUE_BTN, C_BLUE, -3284481));
    }

    /**
     * The pause menu stacks three buttons 62 units apart, starting at 40% of VH.
     */
    private void layoutPause() {
        buttons.clear();
        buttons.add(new Btn("RESUME", VW / 2f, VH * 0.400f, 240, 52, ACT_RESUME, 3, FILL_GREEN_BTN, C_GREEN, C_GREEN));
        buttons.add(new Btn("RESTART", VW / 2f, VH * 0.400f + 62, 240, 48, ACT_RESTART, 3, FILL_BLUE_BTN, C_BLUE, -3284481));
        buttons.add(new Btn("MAIN MENU", VW / 2f, VH * 0.400f + 124, 240, 48, ACT_MENU, 3, FILL_RED_BTN, C_RED, -15666));
    }

    /**
     * The game-over row of RETRY and MENU sits at 66% of VH, with the optional 2X loot button 62
     * units above it.
     */
    private void layoutOver() {
        buttons.clear();
        float y = VH * 0.660f;
        Services svc = services;
        // 2X loot is offered only when an ad is ready, the doubler cap allows it, the loot has not
        // yet been doubled, and at least one coin was picked up.
        if (svc != null && svc.rewardedReady() && Monetization.doublerAvailable(save)
                && !lootDoubled && world.coinsPicked > 0) {
            buttons.add(new Btn("WATCH AD - 2X LOOT", VW / 2f, y - 62, 260, 46, ACT_2XLOOT, 2, -16112608, -13637432, -6294812));
        }
        buttons.add(new Btn("RETRY", VW / 2f - 85, y, 160, 46, ACT_RESTART, 3, FILL_GOLD_BTN, C_GOLD, C_GOLD));
        buttons.add(new Btn("MENU", VW / 2f + 85, y, 160, 46, ACT_MENU, 3, FILL_RED_BTN, C_RED, -15666));
    }

    private void layoutEnd() {
        buttons.clear();
        float y = VH * 0.695f;
        String nextLbl = (curLevel < 100) ? "NEXT LEVEL" : "CAMPAIGN DONE";
        buttons.add(new Btn(nextLbl, VW / 2f, y, 260, 52, ACT_NEXTLEVEL, 3, FILL_GREEN_BTN, C_GREEN, C_GREEN));
        Services svc = services;
        // With the 2X offer, the second row becomes three 150-wide buttons 160 apart instead of
        // two 160-wide buttons.
        if (svc != null && svc.rewardedReady() && Monetization.doublerAvailable(save)
                && !lootDoubled && world.coinsPicked > 0) {
            buttons.add(new Btn("2X LOOT", VW / 2f - 160, y + 66, 150, 46, ACT_2XLOOT, 2, -16112608, -13637432, -6294812));
            buttons.add(new Btn("REPLAY", VW / 2f, y + 66, 150, 46, ACT_RESTART, 3, FILL_GOLD_BTN, C_GOLD, C_GOLD));
            buttons.add(new Btn("MENU", VW / 2f + 160, y + 66, 150, 46, ACT_MENU, 3, FILL_RED_BTN, C_RED, -15666));
        } else {
            buttons.add(new Btn("REPLAY", VW / 2f - 85, y + 66, 160, 46, ACT_RESTART, 3, FILL_GOLD_BTN, C_GOLD, C_GOLD));
            buttons.add(new Btn("MENU", VW / 2f + 85, y + 66, 160, 46, ACT_MENU, 3, FILL_RED_BTN, C_RED, -15666));
        }
    }

    /**
     * One row per SKU, 72 units apart, starting at y 116. drawStore uses the same formula to place
     * each price and coin icon, so both loops must keep the same spacing.
     */
    private void layoutStore() {
        buttons.clear();
        for (int i = 0; i < IapCatalog.SKUS.length; i++) {
            boolean isAds = IapCatalog.SKU_REMOVE_ADS.equals(IapCatalog.SKUS[i]);
            boolean owned = isAds && save.noads;
            buttons.add(new Btn(IapCatalog.label(IapCatalog.SKUS[i]), VW / 2f, 116 + i * 72, 320, 56, ACT_BUYIAP0 + i, 2,
                    owned ? FILL_BLUE_BTN : (isAds ? FILL_RED_BTN : FILL_GOLD_BTN),
                    owned ? -12299910 : (isAds ? C_RED : C_GOLD),
                    owned ? TXT_MUTED : (isAds ? -15666 : C_GOLD)));
        }
        buttons.add(new Btn("BACK", VW / 2f, VH - 34, 170, 40, ACT_BACK, 2, FILL_BLUE_BTN, C_BLUE, -3284481));
    }

    // ---- drawing ----------------------------------------------------------

    private void drawFrame(Canvas c) {
        // Clears in real pixels first, then applies shake and scale inside save and restore, so
        // every draw routine below works in virtual units.
        c.drawColor(0xFF0A0A1A);
        c.save();
        // shake offset
        if (shakeMag > 0.3f) {
            // Translated before scaling, so the jitter is in real pixels, up to half of shakeMag
            // in each direction.
            c.translate((rng.nextFloat() - 0.5f) * shakeMag, (rng.nextFloat() - 0.5f) * shakeMag);
        }
        c.scale(scale, scale);

        bg.draw(c);

        // The corrupt-save flag is consumed here on the next drawn frame and turned into a single
        // toast.
        if (save.corruptSaveDetected) {
            save.corruptSaveDetected = false;
            toasts.add(new String[]{"SAVE CORRUPTED", "Progress reset to defaults"});
            toastT = 3f;
        }

        switch (state) {
            case STATE_MENU: drawMenu(c); break;
            case STATE_HOWTO: drawHowTo(c); break;
            case STATE_INTRO: drawIntro(c); break;
            case STATE_LEVELS: drawLevels(c); break;
            case STATE_SETTINGS: drawSettings(c); break;
            case STATE_ACH: drawAch(c); break;
            case STATE_SHOP: drawShop(c); break;
            case STATE_MISSIONS: drawMissions(c); break;
            case STATE_DAILY: drawDaily(c); break;
            case STATE_STORE: drawStore(c); break;
            // States that come from gameplay draw the world and HUD first, and then their overlay
            // on top.
            case STATE_PLAYING:
                drawGame(c);
                break;
            case STATE_PAUSED:
                drawGame(c);
                drawPause(c);
                break;
            case STATE_OVER:
                drawGame(c);
                drawOver(c);
                break;
            case STATE_END:
                drawGame(c);
                drawEnd(c);
                break;
        }

        drawToasts(c);
        c.restore();
    }

    /**
     * Toasts are drawn last in drawFrame, so they appear above every screen.
     */
    private void drawToasts(Canvas c) {
        if (toasts.isEmpty() || toastT <= 0) return;
        String[] t = toasts.get(0);
        // The box fits the wider of the two lines at scale 2, plus 44 units of margin.
        float tw = Math.max(PixelFont.width(t[0], 2), PixelFont.width(t[1], 2)) + 44;
        float tx = VW / 2f - tw / 2f;
        rf.set(tx, 10, tx + tw, 74);
        tp.setColor(-16249566); tp.setStyle(Paint.Style.FILL); c.drawRect(rf, tp);
        tp.setColor(C_GOLD); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2.5f); c.drawRect(rf, tp);
        tp.setStyle(Paint.Style.FILL);
        PixelFont.drawCentered(c, t[0], VW / 2f, 20, 2, C_GOLD, tp);
        PixelFont.drawCentered(c, t[1], VW / 2f, 46, 2, TXT_LIGHT, tp);
    }

    /**
     * The decor moves on sine waves of menuT with different speeds and phases, so the sprites
     * drift out of step with one another.
     */
    private void drawMenu(Canvas c) {
        // drifting parallax decor
        PixelArt.draw(c, PixelArt.INVADER, 74 + (float)Math.sin(menuT * 1.1) * 22,
                VH * 0.130f + (float)Math.sin(menuT * 1.7) * 12, 56, 40, (float)Math.sin(menuT) * 10, bp);
        PixelArt.draw(c, PixelArt.INVADER2, 406 + (float)Math.sin(menuT * 0.9 + 2) * 22,
                VH * 0.150f + (float)Math.cos(menuT * 1.4) * 12, 56, 40, -(float)Math.sin(menuT) * 10, bp);
        PixelArt.draw(c, PixelArt.SAUCER, VW / 2f + (float)Math.sin(menuT * 0.6) * 120,
                VH * 0.070f + (float)Math.sin(menuT * 2.1) * 8, 60, 28, 0, bp);
        PixelArt.draw(c, PixelArt.ASTEROIDS[4], 428, VH * 0.055f, 34, 34, menuT * 24, bp);

        // info chips
        chip(c, 14, 10, PixelArt.COIN, String.valueOf(save.coins), C_GOLD);
        // Both the menu and the shop reuse the chip helper for these wallet and progress badges.
        chip(c, 14, 48, PixelArt.STAR, save.totalStars() + "/300", C_GOLD);
        chip(c, 14, 86, PixelArt.ICON_TROPHY, save.totalClears() + "/100 LEVELS", -6294812);

        PixelFont.drawCenteredShadow(c, "PIXEL SPACE", VW / 2f, VH * 0.170f, 5, -1, SHADOW_BLUE, tp);
        PixelFont.drawCenteredShadow(c, "DODGE!", VW / 2f, VH * 0.225f, 5, C_GREEN, SHADOW_GREEN, tp);
        PixelFont.drawCentered(c, "100 LEVELS - 10 BOSSES - ONE CRAZY PILOT", VW / 2f, VH * 0.275f, 1, C_BLUE, tp);

        // rank bar
        int rank = Meta.titleIndex(save.xp);
        // The rank title comes from XP, and the bar below fills 220 units toward the next title.
        PixelFont.drawCentered(c, "RANK: " + Meta.TITLE_NAMES[rank], VW / 2f, VH * 0.305f, 2, TXT_LIGHT, tp);
        float bx = VW / 2f - 110, by = VH * 0.328f, bw = 220, bh = 8;
        tp.setColor(-15723476); c.drawRect(bx, by, bx + bw, by + bh, tp);
        tp.setColor(C_GOLD);
        // titleProgress is clamped to 0..1, so the fill never passes the bar's frame.
        c.drawRect(bx, by, bx + bw * clampF(Meta.titleProgress(save.xp), 0, 1), by + bh, tp);
        // A value of 0 or less from nextTitleXp is taken as the top rank.
        int next = Meta.nextTitleXp(save.xp);
        PixelFont.drawCentered(c, next > 0 ? save.xp + " / " + next + " XP" : "MAX RANK!",
                VW / 2f, VH * 0.345f, 1, TXT_MUTED, tp);

        // best score
        String bs = "BEST " + save.best;
        float bw2 = PixelFont.width(bs, 2) + 40;
        rf.set(VW / 2f - bw2 / 2f, VH * 0.365f, VW / 2f + bw2 / 2f, VH * 0.365f + 28);
        tp.setColor(-15723476); c.drawRect(rf, tp);
        tp.setColor(C_GOLD); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2); c.drawRect(rf, tp);
        tp.setStyle(Paint.Style.FILL);
        PixelFont.drawCentered(c, bs, VW / 2f, VH * 0.365f + 6, 2, C_GOLD, tp);
        // The endless best box appears only once an endless run has scored.
        if (save.endlessBest > 0) {
            String eb = "ENDLESS " + save.endlessBest;
            float ew = PixelFont.width(eb, 1) + 36;
            rf.set(VW / 2f - ew / 2f, VH * 0.365f + 36, VW / 2f + ew / 2f, VH * 0.365f + 58);
            tp.setColor(-435679966); tp.setStyle(Paint.Style.FILL); c.drawRect(rf, tp);
            tp.setColor(-13637432); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2); c.drawRect(rf, tp);
            tp.setStyle(Paint.Style.FILL);
            PixelFont.drawCentered(c, eb, VW / 2f, VH * 0.365f + 42, 1, -6294812, tp);
        }

        drawButtons(c);

        // daily gift pad
        if (save.dailyReady()) {
            // The gift icon pulses its size by plus or minus 8% at about 0.8 Hz, over the
            // invisible daily button.
            float gp = 1f + (float)Math.sin(menuT * 5f) * 0.08f;
            PixelArt.draw(c, PixelArt.ICON_GIFT, VW - 50, VH * 0.08f, 28 * gp, 28 * gp, 0, bp);
        }

        // player ship preview
        float shipY = VH * 0.780f;
        PixelArt.draw(c, PixelArt.SHIPS[World.shipSkin], VW / 2f, shipY + (float)Math.sin(menuT * 2.2f) * 8, 52, 48, 0, bp);
        // (int)(menuT * 9) % 2 switches the flame frame every 1/9 s.
        PixelArt.draw(c, ((int)(menuT * 9) % 2 == 0) ? PixelArt.FLAME0 : PixelArt.FLAME1,
                VW / 2f, shipY + (float)Math.sin(menuT * 2.2f) * 8 + 36, 20, 12, 0, bp);

        PixelFont.drawCentered(c, "PIXEL SPACE DODGE - 8 SHIPS - 36 AWARDS", VW / 2f, VH - 30, 1, -12299910, tp);
    }

    /**
     * The badge width is 40 units for padding and icon, plus the text width at scale 2. It
     * overwrites rf and the tp style, like the other draw helpers.
     */
    private void chip(Canvas c, float x, float y, Bitmap pic, String txt, int color) {
        float w = 40 + PixelFont.width(txt, 2);
        rf.set(x, y, x + w, y + 30);
        tp.setColor(-435679966); tp.setStyle(Paint.Style.FILL); c.drawRect(rf, tp);
        tp.setColor(color); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2); c.drawRect(rf, tp);
        tp.setStyle(Paint.Style.FILL);
        PixelArt.draw(c, pic, x + 18, y + 15, 18, 18, 0, bp);
        PixelFont.draw(c, txt, x + 32, y + 8, 2, color, tp);
    }

    private void drawHowTo(Canvas c) {
        tp.setColor(-435878129); tp.setStyle(Paint.Style.FILL); c.drawRect(0, 0, VW, VH, tp);
        PixelFont.drawCenteredShadow(c, "HOW TO PLAY", VW / 2f, 34, 4, C_GREEN, SHADOW_GREEN, tp);

        // The text block is centred when it fits, but never starts above 12% of VH. For example,
        // VH 854 gives max((854 - 552) / 2, 102.5) = 151.
        float by = Math.max((VH - 552) / 2f, VH * 0.12f);
        PixelFont.drawCentered(c, "CONTROLS", VW / 2f, by, 2, C_BLUE, tp); by += 38;
        PixelFont.drawCentered(c, "DRAG ANYWHERE TO MOVE", VW / 2f, by, 2, -1, tp); by += 20;
        PixelFont.drawCentered(c, "DODGE EVERYTHING!", VW / 2f, by, 2, -1, tp); by += 20;
        PixelFont.drawCentered(c, "GRAB STARS +50 & COINS", VW / 2f, by, 2, C_GOLD, tp); by += 20;
        PixelFont.drawCentered(c, "NEAR MISS = CRAZY CHAIN BONUS", VW / 2f, by, 2, C_GOLD, tp); by += 30;

        PixelFont.drawCentered(c, "POWER-UPS", VW / 2f, by, 2, C_BLUE, tp); by += 38;
        PixelArt.draw(c, PixelArt.PWR_SHIELD, 99, by + 4, 22, 22, 0, bp);
        PixelFont.draw(c, "SHIELD", 122, by + 5, 2, C_CYAN, tp);
        PixelArt.draw(c, PixelArt.PWR_MAGNET, 229, by + 4, 22, 22, 0, bp);
        PixelFont.draw(c, "MAGNET", 252, by + 5, 2, C_GOLD, tp);
        PixelArt.draw(c, PixelArt.PWR_TIME, 359, by + 4, 22, 22, 0, bp);
        PixelFont.draw(c, "SLOW-MO", 382, by + 5, 2, -2513153, tp);
        by += 42;

        PixelFont.drawCentered(c, "BOSSES", VW / 2f, by, 2, -30070, tp); by += 38;
        PixelFont.drawCentered(c, "EVERY 10TH LEVEL:", VW / 2f, by, 2, -30070, tp); by += 20;
        PixelFont.drawCentered(c, "STARS CHARGE YOUR STAR CANNON", VW / 2f, by, 2, -1, tp); by += 20;
        PixelFont.drawCentered(c, "BOLTS AUTO-LOCK THE BOSS!", VW / 2f, by, 2, C_CYAN, tp); by += 30;

        PixelFont.drawCentered(c, "SECOND CHANCE", VW / 2f, by, 2, C_GREEN, tp); by += 38;
        PixelFont.drawCentered(c, "SAVES YOU ONCE PER RUN", VW / 2f, by, 2, C_GREEN, tp); by += 20;
        PixelFont.drawCentered(c, "CONTINUE FOR FREE!", VW / 2f, by, 2, C_GREEN, tp); by += 30;

        PixelFont.drawCentered(c, "THREATS", VW / 2f, by, 2, -30150, tp); by += 38;
        PixelFont.drawCentered(c, "SPLITTERS SHATTER", VW / 2f, by, 2, -30150, tp); by += 20;
        PixelFont.drawCentered(c, "TURRETS SNIP  GHOSTS PHASE", VW / 2f, by, 2, -30150, tp); by += 20;
        PixelFont.drawCentered(c, "GOLD ELITES PAY DOUBLE BONUS", VW / 2f, by, 2, C_GOLD, tp); by += 20;
        PixelFont.drawCentered(c, "ENDLESS MODE - SURVIVE FOREVER", VW / 2f, by, 2, -6294812, tp);

        drawButtons(c);
    }

    private void drawIntro(Canvas c) {
        Levels.Level lvl = Levels.get(curLevel);
        SaveData.Rec rec = save.level(curLevel);
        if (lvl.boss) {
            // (int)(blinkT * 4) % 2 switches the warning colour every quarter second.
            int col = ((int)(blinkT * 4)) % 2 == 0 ? C_RED : C_GOLD;
            PixelFont.drawCenteredShadow(c, "WARNING!", VW / 2f, VH * 0.080f, 5, col, SHADOW_RED, tp);
            PixelArt.draw(c, PixelArt.BOSSES[lvl.bossIndex], VW / 2f, VH * 0.240f, 170, 94, (float)Math.sin(menuT * 2) * 3, bp);
            PixelFont.drawCentered(c, Levels.BOSS_NAMES[lvl.bossIndex], VW / 2f, VH * 0.335f, 3, -30070, tp);
            PixelFont.drawCentered(c, "\"" + Levels.BOSS_TAUNTS[lvl.bossIndex] + "\"", VW / 2f, VH * 0.375f, 1, TXT_SECONDARY, tp);
        } else {
            PixelFont.drawCentered(c, "ZONE " + lvl.zone + ": " + lvl.zoneName, VW / 2f, VH * 0.100f, 2, lvl.zoneColor, tp);
            PixelFont.drawCenteredShadow(c, "LEVEL " + curLevel, VW / 2f, VH * 0.160f, 5, -1, SHADOW_BLUE, tp);
            PixelFont.drawCenteredShadow(c, lvl.name, VW / 2f, VH * 0.235f, 3, lvl.zoneColor, SHADOW_BLUE, tp);
        }

        // difficulty pips
        int pips = lvl.pips();
        PixelArt.draw(c, PixelArt.ICON_SKULL, 160, VH * 0.460f, 20, 20, 0, bp);
        PixelFont.draw(c, "DIFFICULTY " + pips + "/10", 178, VH * 0.460f + 4, 2, pipColor(pips), tp);

        PixelFont.drawCentered(c, lvl.boss ? "DEFEAT THE BOSS" : "SURVIVE " + lvl.duration + " SECONDS",
                VW / 2f, VH * 0.500f, 2, TXT_LIGHT, tp);
        PixelFont.drawCentered(c, rec.clears > 0 ? ("BEST " + rec.best + "   STARS " + rec.stars + "/3")
                : "FIRST ATTEMPT!", VW / 2f, VH * 0.535f, 2, C_GOLD, tp);
        // The intro promises coinFirst only while the level has never been cleared, matching the
        // rule in handleLevelClear.
        PixelFont.drawCentered(c, neverCleared() ? "FIRST CLEAR: +" + lvl.coinFirst + " COINS" : "REWARDS: COINS + XP",
                VW / 2f, VH * 0.565f, 1, TXT_SECONDARY, tp);

        Meta.Ship ship = Meta.SHIPS[save.ship];
        PixelFont.drawCentered(c, "ABILITY: " + ship.perk, VW / 2f, VH * 0.595f, 1, ship.accent, tp);

        drawButtons(c);
    }

    /**
     * True until the current level has been cleared at least once.
     */
    private boolean neverCleared() {
        return save.level(curLevel).clears == 0;
    }

    private void drawLevels(Canvas c) {
        PixelFont.drawCenteredShadow(c, "SELECT LEVEL", VW / 2f, 34, 4, -1, SHADOW_BLUE, tp);
        int zc = Levels.ZONE_COLORS[levelsPage];
        PixelFont.drawCentered(c, "ZONE " + (levelsPage + 1) + ": " + Levels.ZONES[levelsPage], VW / 2f, 66, 2, zc, tp);

        // zone pips
        for (int z = 0; z < 10; z++) {
            // Ten zone markers 11 units apart, starting at x 190; the current page gets a
            // highlight box behind it.
            float x = 190 + z * 11;
            boolean sel = z == levelsPage;
            if (sel) { tp.setColor(1429221424); c.drawRect(x - 2, 88, x + 10, 98, tp); }
            tp.setColor(sel ? zc : -14011566);
            c.drawRect(x, 90, x + 8, 98, tp);
        }
        int cleared = 0;
        // Counts cleared levels on this page by their 1-based numbers, levelsPage * 10 + 1 through
        // levelsPage * 10 + 10.
        for (int i = 1; i <= 10; i++) if (save.level(levelsPage * 10 + i).clears > 0) cleared++;
        PixelFont.drawCentered(c, cleared + "/10 CLEARED", VW / 2f, 108, 1, TXT_MUTED, tp);

        final int CELL_W = 84, CELL_H = 112;
        float y0 = levelsGridY0();
        for (int i = 0; i < 10; i++) {
            int lvl = levelsPage * 10 + i + 1;
            int col = i % 5, row = i / 5;
            // Top-left corner of the same cell whose centre layoutLevels uses for the button, so
            // the two formulas must change together.
            float cx = 10 + col * (CELL_W + 8);
            float cy = y0 + row * (CELL_H + 16);
            drawLevelCell(c, lvl, cx, cy, CELL_W, CELL_H);
        }

        PixelFont.drawCentered(c, "EARN STARS TO UNLOCK THE NEXT LEVEL", VW / 2f, VH - 88, 1, TXT_MUTED, tp);
        drawButtons(c);
    }

    private float levelsGridY0() {
        final int CELL_H = 112, GAP = 16;
        // Centres the two rows, 256 units tall, between a 124-unit header and a 96-unit footer,
        // and never starts above 132. For example, VH 854 gives 124 + (854 - 96 - 124 - 256) / 2 =
        // 313.
        return Math.max(132, 124 + (VH - 96 - 124 - (2 * (CELL_H + GAP))) / 2f);
    }

    private void drawLevelCell(Canvas c, int lvl, float cx, float cy, float w, float h) {
        Levels.Level lev = Levels.get(lvl);
        SaveData.Rec rec = save.level(lvl);
        boolean unlocked = save.unlocked(lvl);
        // The border colour is picked in priority order: locked, then three stars, then boss, then
        // the zone colour.
        int stroke = !unlocked ? -14011566 : rec.stars >= 3 ? C_GOLD : lev.boss ? C_RED : lev.zoneColor;
        int fill = !unlocked ? -15987174 : lev.boss ? -14872810 : -15854800;

        rf.set(cx, cy, cx + w, cy + h);
        tp.setColor(fill); tp.setStyle(Paint.Style.FILL); c.drawRect(rf, tp);
        tp.setColor(stroke); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2.5f); c.drawRect(rf, tp);
        tp.setStyle(Paint.Style.FILL);

        if (!unlocked) {
            PixelArt.draw(c, PixelArt.ICON_LOCK, cx + w / 2f, cy + 44, 34, 40, 0, bp);
            PixelFont.drawCentered(c, "CLEAR " + (lvl - 1), cx + w / 2f, cy + 76, 1, -12299910, tp);
            return;
        }
        PixelFont.drawCentered(c, String.valueOf(lvl), cx + w / 2f, cy + 10, 3, -1, tp);
        if (lev.boss) PixelArt.draw(c, PixelArt.ICON_SKULL, cx + w - 14, cy + 16, 18, 18, 0, bp);
        // stars
        for (int s = 0; s < 3; s++) {
            Bitmap st = s < rec.stars ? PixelArt.STAR : PixelArt.STAR_EMPTY;
            PixelArt.draw(c, st, cx + w / 2f + (s - 1) * 20, cy + 56, 16, 16, 0, bp);
        }
        // difficulty pips
        int pips = lev.pips();
        // Pips are 4 units wide on a 6-unit step, centred under the stars.
        float px0 = cx + w / 2f - (pips * 6 - 1) / 2f;
        tp.setColor(pipColor(pips));
        for (int p = 0; p < pips; p++) c.drawRect(px0 + p * 6, cy + 76, px0 + p * 6 + 4, cy + 84, tp);

        PixelFont.drawCentered(c, rec.clears > 0 ? String.valueOf(rec.best) : "NEW", cx + w / 2f, cy + 92, 1,
                rec.clears > 0 ? TXT_SECONDARY : -12299910, tp);
    }

    /**
     * Difficulty bands: up to 4 pips use C_GREEN, 5 and 6 use C_GOLD, 7 and 8 a third colour, and
     * 9 and up C_RED.
     */
    private static int pipColor(int pips) {
        if (pips <= 4) return C_GREEN;
        if (pips <= 6) return C_GOLD;
        if (pips <= 8) return -30150;
        return C_RED;
    }

    /**
     * Shows four awards per page on 128-unit rows, starting at award achPage * 4; the loop stops
     * early on the last page.
     */
    private void drawAch(Canvas c) {
        panel(c, 24, VH - 80);
        PixelFont.drawCenteredShadow(c, "AWARDS", VW / 2f, 34, 4, C_GOLD, SHADOW_GOLD, tp);
        int got = save.ach.size();
        PixelFont.drawCentered(c, got + " / " + Meta.ACHS.length + " UNLOCKED", VW / 2f, 66, 2, TXT_LIGHT, tp);

        final int ROW_H = 128, PER = 4;
        for (int row = 0; row < PER; row++) {
            int id = achPage * PER + row;
            if (id >= Meta.ACHS.length) break;
            Meta.Ach a = Meta.ACHS[id];
            float ry = 96 + row * ROW_H;
            boolean has = save.ach.contains(id);
            rf.set(56, ry, VW - 56, ry + ROW_H - 16);
            tp.setColor(has ? -15064056 : -15854800); c.drawRect(rf, tp);
            tp.setColor(has ? C_GOLD : -14011566); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2); c.drawRect(rf, tp);
            tp.setStyle(Paint.Style.FILL);
            PixelArt.draw(c, PixelArt.ICON_TROPHY, 86, ry + 34, 30, 34, 0, bp);
            PixelFont.draw(c, a.name, 114, ry + 10, 2, has ? C_GOLD : -1, tp);
            PixelFont.draw(c, a.desc, 114, ry + 32, 1, TXT_SECONDARY, tp);
            // The ship-count award measures owned ships; every other award reads the stat slot
            // named by its metric.
            int val = a.metric == Meta.A_SHIPS ? save.ships.length : save.stats[a.metric];
            // The bar fill is the value over the target, clamped to 0..1, so overshooting never
            // overdraws.
            float pc = clampF((float)val / a.target, 0, 1);
            tp.setColor(-15723476); c.drawRect(114, ry + 52, 396, ry + 64, tp);
            tp.setColor(has ? C_GOLD : C_GREEN); c.drawRect(114, ry + 52, 114 + 282 * pc, ry + 64, tp);
            PixelFont.draw(c, has ? "COMPLETE!" : Math.min(val, a.target) + " / " + a.target, 114, ry + 70, 1,
                    has ? C_GOLD : TXT_SECONDARY, tp);
            PixelFont.draw(c, "+" + a.coins, 372, ry + 12, 2, C_GOLD, tp);
            PixelArt.draw(c, PixelArt.COIN, 362, ry + 20, 14, 14, 0, bp);
        }
        // (length + 3) / 4 is a ceiling division, so 36 awards would give 9 pages.
        PixelFont.drawCentered(c, "PAGE " + (achPage + 1) + "/" + ((Meta.ACHS.length + 3) / 4), VW / 2f, VH - 88, 1, TXT_MUTED, tp);
        drawButtons(c);
    }

    private void drawSettings(Canvas c) {
        panel(c, 24, VH - 80);
        PixelFont.drawCenteredShadow(c, "SETTINGS", VW / 2f, 34, 4, -3284481, SHADOW_BLUE, tp);
        drawButtons(c);
        Services svc = services;
        if (svc != null && svc.storeAvailable() && !save.noads) {
            String price = services.price(IapCatalog.SKU_REMOVE_ADS);
            // The remove-ads price is drawn with the platform font via drawPlain; nothing is drawn
            // until Services returns a price.
            if (price != null) drawPlain(c, price, 336, 335, 15, -3152);
        }
        int rank = Meta.titleIndex(save.xp);
        PixelFont.drawCentered(c, "RANK: " + Meta.TITLE_NAMES[rank] + "   RUNS " + save.stats[Meta.STAT_RUNS] + "   STARS "
                + save.totalStars() + "/300", VW / 2f, VH - 88, 1, TXT_MUTED, tp);
        PixelFont.drawCentered(c, "PIXEL SPACE DODGE V2.0.0", VW / 2f, VH - 64, 1, -12299910, tp);
    }

    private void drawShop(Canvas c) {
        panel(c, 24, VH - 80);
        PixelFont.drawCenteredShadow(c, "SHIP SHOP", VW / 2f, 34, 4, C_GOLD, SHADOW_GOLD, tp);
        chip(c, 14, 66, PixelArt.COIN, String.valueOf(save.coins), C_GOLD);
        chip(c, 14, 104, PixelArt.STAR, save.totalStars() + "/300", C_GOLD);

        Meta.Ship s = Meta.SHIPS[shopIdx];
        boolean owns = save.ownsShip(shopIdx);

        float sy = VH * 0.320f;
        PixelArt.draw(c, PixelArt.SHIPS[shopIdx], VW / 2f, sy + (float)Math.sin(menuT * 2.2f) * 6, 120, 112, 0, bp);
        PixelFont.drawCentered(c, s.name, VW / 2f, VH * 0.400f, 3, owns ? -1 : TXT_SECONDARY, tp);

        // ability panel
        float py = VH * 0.400f + 26;
        rf.set(54, py, VW - 54, py + 42);
        tp.setColor(-15854800); c.drawRect(rf, tp);
        tp.setColor(s.accent); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2); c.drawRect(rf, tp);
        tp.setStyle(Paint.Style.FILL);
        PixelFont.drawCentered(c, "ABILITY", VW / 2f, py + 5, 1, s.accent, tp);
        PixelFont.drawCentered(c, s.perk, VW / 2f, py + 18, 2, -1, tp);

        // lane bars
        int[] lanes = Meta.SHIP_LANES[shopIdx];
        // Three rating bars of five pips each, filled up to the ship's SHIP_LANES values and
        // spaced 150 units apart.
        float ly = py + 54;
        final String[] names = {"SCORE", "SURVIVE", "ECON"};
        final int[] cols = {-30150, C_GREEN, C_GOLD};
        for (int t = 0; t < 3; t++) {
            float lx = 96 + t * 150;
            PixelFont.draw(c, names[t], lx - 52, ly + 1, 1, TXT_MUTED, tp);
            for (int p = 0; p < 5; p++) {
                boolean on = p < lanes[t];
                tp.setColor(on ? cols[t] : -15064512);
                c.drawRect(lx + p * 13, ly, lx + p * 13 + 9, ly + 9, tp);
            }
        }

        // The status line reflects the same four cases as the shop button. For star ships it also
        // shows the current star total, since that is the only requirement.
        String costLine = owns ? (save.ship == shopIdx ? "EQUIPPED" : "OWNED - TAP EQUIP")
                : s.costType == Meta.COST_COINS ? "COSTS " + s.cost + " COINS" : "NEEDS " + s.cost + " LEVEL STARS (" + save.totalStars() + ")";
        PixelFont.drawCentered(c, costLine, VW / 2f, ly + 22, 2, owns ? C_GREEN : C_GOLD, tp);

        PixelFont.drawCentered(c, (shopIdx + 1) + " / " + Meta.SHIPS.length, VW / 2f, ly + 44, 1, TXT_MUTED, tp);
        drawButtons(c);
    }

    private void drawStore(Canvas c) {
        panel(c, 24, VH - 80);
        PixelFont.drawCenteredShadow(c, "COIN STORE", VW / 2f, 34, 4, C_GOLD, SHADOW_GOLD, tp);
        Services svc = services;
        if (svc != null && svc.storeAvailable()) {
            for (int i = 0; i < IapCatalog.SKUS.length; i++) {
                float y = 116 + i * 72;
                String price = services.price(IapCatalog.SKUS[i]);
                if (price != null) drawPlain(c, price, 348, y + 36, 15, -3152);
                // coin icon on the first three entries
                if (i < 3) PixelArt.draw(c, PixelArt.COIN, 112, y + 4, 22, 22, 0, bp);
            }
            PixelFont.drawCentered(c, "PAYMENT HANDLED SECURELY BY GOOGLE PLAY", VW / 2f, VH - 118, 1, TXT_MUTED, tp);
            drawButtons(c);
            return;
        }
        // When the store is not available, only this notice and the buttons from layoutStore are
        // drawn, without any prices.
        PixelFont.drawCentered(c, "STORE UNAVAILABLE", VW / 2f, VH * 0.4f, 3, C_RED, tp);
        PixelFont.drawCentered(c, "CHECK YOUR CONNECTION + PLAY STORE", VW / 2f, VH * 0.4f + 32, 1, TXT_MUTED, tp);
        drawButtons(c);
    }

    private void drawMissions(Canvas c) {
        panel(c, 24, VH - 80);
        PixelFont.drawCenteredShadow(c, "DAILY QUESTS", VW / 2f, 34, 4, C_PURPLE, SHADOW_PURPLE, tp);
        // Treats misDay as a count of whole days since the epoch, with the next reset at (misDay +
        // 1) * 86,400,000 ms. For example, 5,400,000 ms left shows "1H 30M".
        long left = Math.max(0, (save.misDay + 1) * 86400000L - System.currentTimeMillis());
        PixelFont.drawCentered(c, "NEW QUESTS IN " + (left / 3600000) + "H " + ((left / 60000) % 60) + "M",
                VW / 2f, 66, 2, TXT_LIGHT, tp);

        final int ROW_H = 158;
        for (int i = 0; i < 3; i++) {
            SaveData.Mission m = save.missions[i];
            if (m == null) continue;
            Meta.MissionDef md = Meta.MISSIONS[m.def];
            int tgt = save.missionTarget(m);
            // Mission names carry a # placeholder, which is replaced by the mission's target
            // value.
            String name = md.name.replaceFirst("#", String.valueOf(tgt));
            float my = 100 + i * ROW_H;
            rf.set(46, my, VW - 46, my + ROW_H - 18);
            tp.setColor(m.claimed ? -15064056 : -15854800); c.drawRect(rf, tp);
            tp.setColor(m.claimed ? -13673937 : C_PURPLE); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2); c.drawRect(rf, tp);
            tp.setStyle(Paint.Style.FILL);
            PixelFont.draw(c, name, 62, my + 12, 2, m.claimed ? -8742278 : -1, tp);
            // The bar fill is progress over target, clamped to 0..1, across 356 units.
            float pc = clampF((float)m.prog / tgt, 0, 1);
            tp.setColor(-15723476); c.drawRect(62, my + 44, VW - 62, my + 58, tp);
            tp.setColor(m.done ? C_GOLD : C_GREEN); c.drawRect(62, my + 44, 62 + 356 * pc, my + 58, tp);
            PixelFont.draw(c, m.claimed ? "CLAIMED!" : m.prog + " / " + tgt + (m.done ? "  - CLAIM!" : ""),
                    62, my + 66, 1, m.claimed ? -8742278 : TXT_SECONDARY, tp);
            // Uses the same reward formula as the claim button in layoutMissions.
            int reward = Math.min(10, save.highestUnlocked() / 10 + 1) * 10 + 40;
            PixelFont.draw(c, "REWARD " + reward + " COINS", 62, my + 86, 1, C_GOLD, tp);
        }
        PixelFont.drawCentered(c, "PLAY ANY LEVEL TO PROGRESS QUESTS", VW / 2f, VH - 88, 1, TXT_MUTED, tp);
        drawButtons(c);
    }

    private void drawDaily(Canvas c) {
        panel(c, 24, VH - 80);
        PixelFont.drawCenteredShadow(c, "DAILY REWARD", VW / 2f, 34, 4, C_GOLD, SHADOW_GOLD, tp);
        PixelFont.drawCentered(c, "STREAK: " + save.streak + " DAY" + (save.streak == 1 ? "" : "S"),
                VW / 2f, 66, 2, TXT_LIGHT, tp);

        // Before claiming, streak % 7 is today's slot and the slots before it are gold. After
        // claiming, (streak + 6) % 7 is the slot just before streak % 7, wrapping without going
        // negative, and the gold run includes it.
        int streakMod = save.dailyReady() ? save.streak % 7 : (save.streak + 6) % 7;
        for (int i = 0; i < 7; i++) {
            float bx = 18 + i * 64;
            boolean got = save.dailyReady() ? i < streakMod : i <= streakMod;
            boolean today = save.dailyReady() && i == streakMod;
            rf.set(bx, 100, bx + 60, 192);
            tp.setColor(got ? FILL_GOLD_BTN : -15854800); c.drawRect(rf, tp);
            tp.setColor(today ? -3152 : got ? C_GOLD : -14011566); tp.setStyle(Paint.Style.STROKE);
            tp.setStrokeWidth(today ? 3.5f : 2); c.drawRect(rf, tp);
            tp.setStyle(Paint.Style.FILL);
            PixelFont.drawCentered(c, "D" + (i + 1), bx + 30, 108, 2, got ? C_GOLD : TXT_SECONDARY, tp);
            PixelArt.draw(c, got ? PixelArt.COIN : PixelArt.STAR_EMPTY, bx + 30, 142, 24, 24, 0, bp);
            PixelFont.drawCentered(c, String.valueOf(Meta.DAILY_COINS[i]), bx + 30, 168, 1,
                    got ? C_GOLD : TXT_MUTED, tp);
        }
        PixelFont.drawCentered(c, "DAY 7 PAYS 200 COINS!", VW / 2f, 208, 2, C_GOLD, tp);
        if (save.streak > 0) PixelFont.drawCentered(c, "MISS A DAY AND THE STREAK RESETS!",
                VW / 2f, 234, 1, -30070, tp);
        drawButtons(c);
    }

    private void drawOver(Canvas c) {
        tp.setColor(-1073412337); tp.setStyle(Paint.Style.FILL); c.drawRect(0, 0, VW, VH, tp);
        PixelFont.drawCenteredShadow(c, "GAME OVER", VW / 2f, VH * 0.220f, 5, C_RED, SHADOW_RED, tp);
        PixelFont.drawCentered(c, "YOUR SHIP WAS DESTROYED!", VW / 2f, VH * 0.220f + 50, 2, TXT_SECONDARY, tp);

        PixelFont.drawCenteredShadow(c, "SCORE " + (int) world.score, VW / 2f, VH * 0.380f, 4, -1, SHADOW_BLUE, tp);
        if (newBest) {
            if (((int)(blinkT * 3)) % 2 == 0)
                PixelFont.drawCenteredShadow(c, "* NEW RECORD! *", VW / 2f, VH * 0.380f + 44, 3, C_GREEN, SHADOW_GREEN, tp);
            // Spawns a small burst on every frame while the record is shown, at a random x from 60
            // to 420.
            world.burst(rng.nextFloat() * 360 + 60, VH * 0.200f, 4, C_GOLD, C_GREEN, C_CYAN);
        } else {
            PixelFont.drawCentered(c, endlessMode ? "ENDLESS BEST " + save.endlessBest : "BEST " + save.best,
                    VW / 2f, VH * 0.380f + 44, 3, C_GOLD, tp);
        }
        // When doubled, the line shows twice the picked coins, since the reward added the same
        // amount again.
        PixelFont.drawCentered(c, lootDoubled ? "LOOT DOUBLED! +" + (world.coinsPicked * 2) + " COINS   XP +" + endXp
                        : "LOOT KEPT: +" + world.coinsPicked + " COINS   XP +" + endXp,
                VW / 2f, VH * 0.380f + 78, 2, lootDoubled ? -13637432 : C_GOLD, tp);

        String tip = endlessMode ? "TIP: NEAR-MISS CHAINS BUILD CRAZY MULTIPLIERS"
                : world.level.boss ? "TIP: STARS CHARGE THE AIM-ASSIST STAR CANNON"
                : "TIP: DODGE CLOSE TO OBSTACLES FOR CRAZY BONUS";
        PixelFont.drawCentered(c, tip, VW / 2f, VH * 0.380f + 104, 1, TXT_MUTED, tp);

        drawButtons(c);
    }

    private void drawEnd(Canvas c) {
        Levels.Level lvl = world.level;
        tp.setColor(-1073412337); tp.setStyle(Paint.Style.FILL); c.drawRect(0, 0, VW, VH, tp);
        PixelFont.drawCenteredShadow(c, "LEVEL CLEAR!", VW / 2f, VH * 0.100f, 5, C_GREEN, SHADOW_GREEN, tp);
        PixelFont.drawCentered(c, "ZONE " + lvl.zone + " - " + lvl.name, VW / 2f, VH * 0.100f + 48, 2, lvl.zoneColor, tp);

        for (int s = 0; s < 3; s++) {
            // Star s appears at 0.25 + 0.35 * s seconds and settles 0.30 s later. Its size grows
            // from 40% of 46 units to full size, with a sine bump of up to 14 extra units midway;
            // star 2, for example, starts at 0.95 s and settles at 1.25 s.
            float t = 0.25f + s * 0.35f;
            if (endT < t) break;
            float u = Math.min(1f, (endT - t) / 0.30f);
            float sz = 46 * (0.4f + u * 0.6f) + (float)Math.sin(u * Math.PI) * 14;
            boolean on = s < endStars;
            Bitmap pic = on ? PixelArt.STAR : PixelArt.STAR_EMPTY;
            float sx = VW / 2f + (s - 1) * 64;
            PixelArt.draw(c, pic, sx, VH * 0.255f, sz, sz, 0, bp);
            // endStarSfx makes each earned star's pop sound play once, on the first frame it has
            // fully settled.
            if (on && u >= 1f && endStarSfx <= s) {
                endStarSfx = s + 1;
                sound.play(World.SFX_STARPOP);
            }
            // For 0.4 s after the last earned star appears, a burst is spawned on every frame.
            if (on && u >= 1f && s == endStars - 1 && (endT - t) < 0.4f) {
                world.burst(sx, VH * 0.255f, 12, C_GOLD, -3152, -21965);
            }
        }
        if (endStars >= 3 && ((int)(blinkT * 3)) % 2 == 0) {
            PixelFont.drawCentered(c, "PERFECT!", VW / 2f, VH * 0.315f, 3, C_GOLD, tp);
        }

        PixelFont.drawCenteredShadow(c, "SCORE " + (int) world.score, VW / 2f, VH * 0.355f, 4, -1, SHADOW_BLUE, tp);
        PixelFont.drawCentered(c, "GOALS  2*:" + lvl.score2 + "   3*:" + lvl.score3 + "   STARS " + world.starsCollected + "/" + world.starsSpawned,
                VW / 2f, VH * 0.355f + 42, 1, TXT_SECONDARY, tp);

        float panelY = VH * 0.420f;
        // The panel is taller on a first clear to fit the bonus and unlock lines.
        float panelH = endFirstClear ? 188 : 126;
        rf.set(70, panelY, VW - 70, panelY + panelH);
        tp.setColor(-15854800); c.drawRect(rf, tp);
        tp.setColor(C_GOLD); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2.5f); c.drawRect(rf, tp);
        tp.setStyle(Paint.Style.FILL);
        int total = world.coinsPicked + endCoinsClear + endCoinsLuck;
        // The total counts up with endCoinShown, so the coin line reaches its full value after
        // about 0.71 s.
        int shown = Math.round(total * clampF(endCoinShown, 0, 1));
        float cx = 90;
        PixelFont.draw(c, "COINS LOOTED     +" + world.coinsPicked, cx, panelY + 12, 2, TXT_LIGHT, tp);
        PixelFont.draw(c, "CLEAR BONUS      +" + endCoinsClear, cx, panelY + 38, 2, TXT_LIGHT, tp);
        PixelFont.draw(c, "LUCK BONUS       +" + endCoinsLuck, cx, panelY + 64, 2, TXT_LIGHT, tp);
        PixelFont.draw(c, "PILOT XP         +" + endXp, cx, panelY + 90, 2, C_CYAN, tp);
        PixelFont.draw(c, "TOTAL            +" + shown, cx, panelY + 116, 2, C_GOLD, tp);
        if (endFirstClear) {
            if (((int)(blinkT * 3)) % 2 == 0)
                PixelFont.drawCentered(c, "FIRST CLEAR BONUS!", VW / 2f, panelY + 134, 2, C_GOLD, tp);
            if (curLevel < 100)
                PixelFont.drawCentered(c, "LEVEL " + (curLevel + 1) + " UNLOCKED!", VW / 2f, panelY + 156, 2, C_GREEN, tp);
        }
        // A perfect rating keeps spawning two bursts per frame near the top of the screen while
        // the END screen is shown.
        if (endStars >= 3) {
            for (int i = 0; i < 2; i++) {
                world.burst(rng.nextFloat() * 400 + 40, VH * 0.150f, 3, C_GOLD, C_GREEN, C_CYAN);
            }
        }
        drawButtons(c);
    }

    private void drawGame(Canvas c) {
        world.draw(c, bp);

        // time-slow tint
        if (world.player.slowT > 0) {
            tp.setColor(-14006072); tp.setAlpha(36); c.drawRect(0, 0, VW, VH, tp); tp.setAlpha(255);
        }

        // HUD top
        Levels.Level lvl = world.level;
        // The HUD tag shows "ENDLESS" or "L-" plus the level number.
        String tag = endlessMode ? "ENDLESS" : "L-" + curLevel;
        PixelFont.drawShadowed(c, tag, 12, 10, 2, endlessMode ? -13637432 : lvl.zoneColor, SHADOW_BLUE, tp);
        // Boss and endless levels have no survival goal, so the progress bar is drawn only for
        // normal levels.
        if (lvl.boss || endlessMode) {
            if (endlessMode) {
                PixelFont.draw(c, "TIME " + (int) world.elapsed + "S", 12, 42, 1, -6294812, tp);
            }
        } else {
            // Progress toward the survival goal; for example, 15 s into a 60 s level fills 27.5 of
            // the bar's 110 units.
            float pc = clampF(world.elapsed / Math.max(1, lvl.duration), 0, 1);
            tp.setColor(-15723476); c.drawRect(12, 30, 122, 38, tp);
            tp.setColor(lvl.zoneColor); c.drawRect(12, 30, 12 + 110 * pc, 38, tp);
            PixelFont.draw(c, "GOAL " + lvl.duration + "S", 12, 42, 1, TXT_SECONDARY, tp);
        }
        PixelFont.drawShadowed(c, "SCORE " + (int) world.score, 130, 10, 3, -1, SHADOW_BLUE, tp);
        // The best line already includes the live score, so it climbs during a record run.
        PixelFont.draw(c, "BEST " + Math.max(save.best, (int) world.score), 130, 36, 2, C_GOLD, tp);

        // coins + stars
        PixelFont.draw(c, String.valueOf(world.coinsPicked), VW - 84, 20, 2, C_GOLD, tp);
        PixelArt.draw(c, PixelArt.COIN, VW - 96, 28, 16, 16, 0, bp);
        PixelFont.draw(c, world.starsCollected + "/" + world.starsSpawned, VW - 84, 46, 2, TXT_LIGHT, tp);
        PixelArt.draw(c, PixelArt.STAR, VW - 96, 54, 16, 16, 0, bp);

        // pause button
        pauseBtn = new Btn("", VW - 44, 34, 56, 56, ACT_PAUSE, 2, FILL_BLUE_BTN, C_BLUE, -3284481);
        // The pause button is drawn by hand rather than by drawButtons, and the touch handler
        // hit-tests the instance just created.
        boolean pd = pressedAct == ACT_PAUSE;
        tp.setColor(pd ? lighten(FILL_BLUE_BTN) : FILL_BLUE_BTN); tp.setStyle(Paint.Style.FILL);
        c.drawRect(pauseBtn.x, pauseBtn.y, pauseBtn.x + pauseBtn.w, pauseBtn.y + pauseBtn.h, tp);
        tp.setColor(pd ? -1 : C_BLUE); tp.setStyle(Paint.Style.STROKE);
        tp.setStrokeWidth(2.5f); c.drawRect(pauseBtn.x, pauseBtn.y, pauseBtn.x + pauseBtn.w, pauseBtn.y + pauseBtn.h, tp);
        tp.setStyle(Paint.Style.FILL);
        tp.setColor(-3284481);
        c.drawRect(pauseBtn.x + 18, pauseBtn.y + 16, pauseBtn.x + 24, pauseBtn.y + 40, tp);
        c.drawRect(pauseBtn.x + 32, pauseBtn.y + 16, pauseBtn.x + 38, pauseBtn.y + 40, tp);

        // boss bar
        Boss b = world.boss;
        // The boss bar appears only once the boss has entered and while it is alive.
        if (b != null && b.alive && b.entered) {
            PixelFont.drawCentered(c, Levels.BOSS_NAMES[b.id], VW / 2f, 50, 2, -30070, tp);
            tp.setColor(-15723476); c.drawRect(90, 66, 390, 84, tp);
            float hf = clampF(world.boss.hpFrac(), 0, 1);
            // The bar colour changes as health drops past 60% and 30%.
            tp.setColor(hf > 0.6f ? C_RED : hf > 0.3f ? -30150 : C_GOLD);
            c.drawRect(92, 68, 92 + 296 * hf, 82, tp);
            tp.setColor(-30070); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2); c.drawRect(90, 66, 390, 84, tp);
            tp.setStyle(Paint.Style.FILL);
            // Three phase markers light up as boss.phase goes past 0, 1 and 2.
            for (int p = 0; p < 3; p++) {
                tp.setColor(world.boss.phase > p ? C_GOLD : -14011566);
                c.drawRect(216 + p * 18, 88, 228 + p * 18, 96, tp);
            }
        }

        // star cannon charge (boss levels)
        if (lvl.boss && world.bossSpawned) {
            // Five charge segments, 39.6 units apart, fill up to world.cannon, which the label
            // shows out of 5.
            tp.setColor(-15723476); c.drawRect(VW / 2f - 100, VH - 40, VW / 2f + 100, VH - 40 + 14, tp);
            for (int g = 0; g < 5; g++) {
                float gx = VW / 2f - 98 + g * 39.6f;
                boolean on = g < world.cannon;
                tp.setColor(on ? C_CYAN : -15064512);
                c.drawRect(gx, VH - 40 + 2, gx + 37.6f, VH - 40 + 12, tp);
            }
            tp.setColor(C_CYAN); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(1.5f);
            c.drawRect(VW / 2f - 100, VH - 40, VW / 2f + 100, VH - 40 + 14, tp);
            tp.setStyle(Paint.Style.FILL);
            PixelFont.drawCentered(c, world.cannon > 0 ? "CANNON " + world.cannon + "/5" : "CANNON READY",
                    VW / 2f, VH - 40 - 14, 1, C_CYAN, tp);
        }

        // power-up timers
        float ty = VH - 30;
        // Timer bars are scaled against 9 s for shield and magnet and 5.5 s for slow-mo, and stack
        // upward 22 units each.
        if (world.player.shieldT > 0) { drawTimer(c, VW - 150, ty, "S", C_CYAN, world.player.shieldT / 9f); ty -= 22; }
        if (world.player.magnetT > 0) { drawTimer(c, VW - 150, ty, "M", C_GOLD, world.player.magnetT / 9f); ty -= 22; }
        if (world.player.slowT > 0) { drawTimer(c, VW - 150, ty, "T", -4300545, world.player.slowT / 5.5f); }

        // The hint fades over its final second; for example, hintT 0.5 gives alpha 100 of 200.
        if (hintT > 0 && world.running) {
            int a = (int)(Math.min(1f, hintT) * 200);
            // Puts the computed alpha into the top byte of an otherwise white colour.
            int col = (a << 24) | 0xFFFFFF;
            PixelFont.drawCentered(c, "DRAG TO MOVE!", VW / 2f, VH * 0.52f, 3, col, tp);
        }

        // zone banner
        if (bannerT > 0 && state == STATE_PLAYING) {
            int zc = lvl.zoneColor;
            // Fades in over the first 0.35 s and out over the last 0.35 s of 1.7 s, peaking at
            // 210. For example, at bannerT 1.6, just 0.1 s in, min(1, 4.57, 0.286) * 210 gives 60.
            int a = (int)(Math.min(1f, Math.min(Math.min(1f, bannerT / 0.35f), (1.7f - bannerT) / 0.35f)) * 210);
            if (a > 0) {
                tp.setColor(-1710748382);
                tp.setStyle(Paint.Style.FILL);
                c.drawRect(0, VH * 0.30f, VW, VH * 0.30f + 130, tp);
                int col = (zc & 0x00FFFFFF) | (a << 24);
                PixelFont.drawCentered(c, roman(lvl.zone), VW / 2f, VH * 0.320f, 2, col, tp);
                PixelFont.drawCenteredShadow(c, "ZONE " + lvl.zone, VW / 2f, VH * 0.360f, 4,
                        (a << 24) | 0xFFFFFF, SHADOW_BLUE, tp);
                PixelFont.drawCentered(c, lvl.zoneName, VW / 2f, VH * 0.440f, 3, col, tp);
                // The side rules grow to 150 units over the first 0.5 s of the banner.
                float wpx = Math.min(1f, (1.7f - bannerT) / 0.5f) * 150;
                tp.setColor(col);
                c.drawRect(VW / 2f - wpx, VH * 0.5f, VW / 2f - 8, VH * 0.5f + 3, tp);
                c.drawRect(VW / 2f + 8, VH * 0.5f, VW / 2f + wpx, VH * 0.5f + 3, tp);
            }
        }

        // combo / chain
        if (world.chain > 1 && world.chainT > 0) {
            PixelFont.drawCentered(c, "X" + world.chain + " CRAZY CHAIN", VW / 2f, VH * 0.600f, 2, C_GOLD, tp);
        }
        // The chain timer bar is scaled against 2.4 s.
        if (world.chainT > 0 && world.chain >= 2) {
            tp.setColor(-2012212180); c.drawRect(VW / 2f - 60, VH * 0.600f + 16, VW / 2f + 60, VH * 0.600f + 21, tp);
            tp.setColor(-30150);
            float cf = clampF(world.chainT / 2.4f, 0, 1);
            c.drawRect(VW / 2f - 60, VH * 0.600f + 16, VW / 2f - 60 + 120 * cf, VH * 0.600f + 21, tp);
        }

        // (int)(warnBannerT * 5) % 2 blinks the warning five times a second.
        if (warnBannerT > 0 && ((int)(warnBannerT * 5)) % 2 == 0) {
            tp.setColor(-2009462008); c.drawRect(0, VH * 0.340f, VW, VH * 0.340f + 90, tp);
            PixelFont.drawCenteredShadow(c, "WARNING!", VW / 2f, VH * 0.355f, 5, C_RED, SHADOW_RED, tp);
            PixelFont.drawCentered(c, Levels.BOSS_NAMES[world.level.bossIndex] + " APPROACHING",
                    VW / 2f, VH * 0.415f, 2, C_GOLD, tp);
        }

        // The revive overlay is drawn last, so it covers the HUD; its buttons come from the
        // buttons list, not from the pause button.
        if (reviveActive) drawRevive(c);
    }

    /**
     * A small coloured square with a one-letter icon, followed by a bar up to 80 units long.
     */
    private void drawTimer(Canvas c, float x, float y, String icon, int color, float frac) {
        tp.setColor(color); c.drawRect(x, y, x + 14, y + 14, tp);
        PixelFont.draw(c, icon, x + 4, y + 1, 1, -15723476, tp);
        tp.setColor(0x88FFFFFF);
        c.drawRect(x + 20, y + 4, x + 20 + 80 * clampF(frac, 0, 1), y + 10, tp);
    }

    /**
     * Uses the platform font on tp instead of PixelFont, with a text size in virtual units because
     * the canvas is already scaled. tp keeps this text size afterwards.
     */
    private void drawPlain(Canvas c, String text, float cx, float y, float size, int color) {
        tp.setTextSize(size);
        tp.setColor(color);
        tp.setStyle(Paint.Style.FILL);
        c.drawText(text, cx - tp.measureText(text) / 2f, y, tp);
    }

    private void drawRevive(Canvas c) {
        tp.setColor(-1207630065); tp.setStyle(Paint.Style.FILL); c.drawRect(0, 0, VW, VH, tp);
        PixelFont.drawCenteredShadow(c, "SECOND CHANCE!", VW / 2f, VH * 0.300f, 4, C_GREEN, SHADOW_GREEN, tp);
        PixelFont.drawCentered(c, reviveIsAd ? "WATCH THE AD TO CONTINUE - ONCE PER RUN" : "CONTINUE FOR FREE - ONCE PER RUN", VW / 2f, VH * 0.300f + 46, 2, TXT_LIGHT, tp);
        // Rounds the countdown the same way update does, so the number shown matches the countdown
        // sounds.
        int n = Math.max(1, (int) Math.ceil(reviveT));
        int col = ((int)(blinkT * 6)) % 2 == 0 ? C_GOLD : -30150;
        PixelFont.drawCenteredShadow(c, String.valueOf(n), VW / 2f, VH * 0.420f, 7, col, SHADOW_RED, tp);
        drawButtons(c);
    }

    /**
     * The pause overlay dims the frozen world and shows the current score over it.
     */
    private void drawPause(Canvas c) {
        tp.setColor(-1073412337); tp.setStyle(Paint.Style.FILL); c.drawRect(0, 0, VW, VH, tp);
        PixelFont.drawCenteredShadow(c, "PAUSED", VW / 2f, VH * 0.200f, 5, -3284481, SHADOW_BLUE, tp);
        PixelFont.drawCentered(c, "SCORE " + (int) world.score, VW / 2f, VH * 0.200f + 52, 3, -1, tp);
        drawButtons(c);
    }

    private void drawButtons(Canvas c) {
        for (int i = 0; i < buttons.size(); i++) {
            Btn b = buttons.get(i);
            // A pressed button is drawn lighter, with a white label, and without the top highlight
            // strip.
            boolean down = pressedAct == b.id;
            tp.setColor(down ? lighten(b.fill) : b.fill); tp.setStyle(Paint.Style.FILL);
            c.drawRect(b.x, b.y, b.x + b.w, b.y + b.h, tp);
            tp.setColor(b.border); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(3);
            c.drawRect(b.x, b.y, b.x + b.w, b.y + b.h, tp);
            tp.setStyle(Paint.Style.FILL);
            if (!down) {
                tp.setColor(0x30FFFFFF);
                c.drawRect(b.x + 3, b.y + 3, b.x + b.w - 3, b.y + 5, tp);
            }
            // Labels are centred vertically using PixelFont's height at the button's label scale;
            // empty labels skip text.
            if (b.label.length() > 0) {
                PixelFont.drawCentered(c, b.label, b.x + b.w / 2f, b.y + b.h / 2f - PixelFont.height(b.labelScale) / 2f,
                        b.labelScale, down ? 0xFFFFFFFF : b.textColor, tp);
            }
        }
    }

    // ---- helpers -----------------------------------------------------------

    private void panel(Canvas c, float y0, float y1) {
        // A framed backdrop 18 units in from each side, which menu pages draw before their
        // content.
        rf.set(18, y0, VW - 18, y1);
        tp.setColor(-670560990); tp.setStyle(Paint.Style.FILL); c.drawRect(rf, tp);
        tp.setColor(-14011566); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2.5f); c.drawRect(rf, tp);
        tp.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds the toggle labels in settings, such as "SOUND FX: ON".
     */
    private static String tog(String label, boolean on) {
        return label + ": " + (on ? "ON" : "OFF");
    }

    /**
     * Adds 36 to each channel, capped at 255, and forces full alpha. For example, 0x102030 becomes
     * 0xFF344454.
     */
    private static int lighten(int c) {
        int r = Math.min(255, ((c >> 16) & 0xFF) + 36);
        int g = Math.min(255, ((c >> 8) & 0xFF) + 36);
        int b = Math.min(255, (c & 0xFF) + 36);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static String roman(int z) {
        String[] r = {"I","II","III","IV","V","VI","VII","VIII","IX","X"};
        return r[(z - 1) % 10];
    }

    /**
     * Returns lo below the range and hi above it.
     */
    private static float clampF(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // -------------------------------------------------------------------
    //  Touch input - drag model
    // -------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touch positions are divided by scale into virtual units, the same space that buttons and
        // the player use.
        float sx = 0, sy = 0;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int idx = e.getActionIndex();
                sx = e.getX(idx) / scale;
                sy = e.getY(idx) / scale;
                // During play, pressing the pause button only arms it. Any other finger starts a
                // drag if none is on, and records its offset from the ship.
                if (state == STATE_PLAYING && !reviveActive) {
                    if (pauseBtn != null && pauseBtn.hit(sx, sy)) {
                        pressedAct = ACT_PAUSE;
                    } else if (!dragOn) {
                        dragOn = true;
                        dragId = e.getPointerId(idx);
                        dragOffX = world.player.x - sx;
                        dragOffY = world.player.y - sy;
                        // The finger plus its offset is exactly where the ship already is, so the
                        // press itself moves nothing beyond re-clamping.
                        if (world.running) moveTarget(sx + dragOffX, sy + dragOffY);
                    }
                } else {
                    // On every other screen, the first button containing the point becomes the
                    // pressed one.
                    pressedAct = -1;
                    for (int i = 0; i < buttons.size(); i++) {
                        if (buttons.get(i).hit(sx, sy)) {
                            pressedAct = buttons.get(i).id;
                            break;
                        }
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (state == STATE_PLAYING && dragOn) {
                    // Only the finger that started the drag moves the ship; findPointerIndex
                    // returns -1 once that finger is gone.
                    int pi = e.findPointerIndex(dragId);
                    if (pi >= 0 && world.running) {
                        sx = e.getX(pi) / scale;
                        sy = e.getY(pi) / scale;
                        moveTarget(sx + dragOffX, sy + dragOffY);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int idx = e.getActionIndex();
                sx = e.getX(idx) / scale;
                sy = e.getY(idx) / scale;
                // The drag pointer is let go on every screen, as the finger may lift on the
                // revive or pause screen, so the next run starts a fresh drag.
                if (e.getPointerId(idx) == dragId) dragOn = false;
                // Button actions rebuild the shared button list, so they run under the holder
                // lock that the loop thread holds while it draws.
                if (state == STATE_PLAYING && !reviveActive) {
                    // Pause fires on release, and only if the finger lifts still inside the pause
                    // button.
                    if (pressedAct == ACT_PAUSE && pauseBtn != null && pauseBtn.hit(sx, sy)) {
                        sound.play(World.SFX_CLICK);
                        synchronized (getHolder()) { pauseGame(); }
                    }
                } else if (pressedAct >= 0) {
                    // Fires only when the finger lifts inside the same button it pressed, so
                    // sliding off a button cancels the press.
                    for (int i = 0; i < buttons.size(); i++) {
                        Btn b = buttons.get(i);
                        if (b.id == pressedAct && b.hit(sx, sy)) {
                            synchronized (getHolder()) { fire(b.id); }
                            break;
                        }
                    }
                }
                // Cleared after every release, whether or not anything fired.
                pressedAct = -1;
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture drops both the drag and the pressed button without firing.
                dragOn = false;
                pressedAct = -1;
                return true;
            }
        }
        return true;
    }

    /**
     * Backs SaveData with a single string stored under the key save2.
     */
    public static final class Store implements SaveData.Store {
        private final SharedPreferences p;

        public Store(SharedPreferences p) {
            this.p = p;
        }

        @Override
        public String read() {
            // Returns null when nothing has been saved yet.
            return p.getString("save2", null);
        }

        @Override
        public void write(String s) {
            // apply() commits to memory at once and writes to disk in the background.
            p.edit().putString("save2", s).apply();
        }
    }

    /**
     * A screen button with a label, colours and an action id; it is stored as a top-left corner
     * plus size.
     */
    public static final class Btn {
        String label;
        float x, y, w, h;
        int id, labelScale, fill, border, textColor;

        public Btn(String label, float cx, float cy, float w, float h, int id, int labelScale,
            int fill, int border, int textColor) {
            this.label = label;
            this.w = w; this.h = h;
            // Built from a centre point and converted to a top-left corner, for both drawing and
            // hit testing.
            this.x = cx - w / 2f;
            this.y = cy - h / 2f;
            this.id = id; this.labelScale = labelScale;
            this.fill = fill; this.border = border; this.textColor = textColor;
        }

        /**
         * Inclusive on all four edges, so a touch exactly on the border counts as a hit.
         */
        public boolean hit(float tx, float ty) {
            return tx >= x && tx <= x + w && ty >= y && ty <= y + h;
        }
    }

    @Override public void sfx(int snd) { sound.play(snd); }
    @Override public void playPitch(int snd, float pitch) { sound.playPitch(snd, pitch); }
    /**
     * Keeps the stronger of the current and new amplitudes, so a weak shake never cuts a strong
     * one short; nothing happens while screen shake is turned off.
     */
    @Override public void shake(float amt) { if (save.shakeFx) shakeMag = Math.max(shakeMag, amt); }
    /**
     * Does nothing when vibration is off in the save.
     */
    @Override public void vibrate(long ms) {
        if (save.vib) {
            try {
                Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null) {
                    // Uses VibrationEffect from API 26 (O) and the older duration call below it.
                    // Exceptions are swallowed, so haptics never stop the frame.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
                    else
                        vib.vibrate(ms);
                }
            } catch (Exception ignored) {}
        }
    }
    /**
     * Opens an ad-backed revive offer with a 6 s countdown, one second longer than the free offer.
     * Its buttons are built directly here because relayout has no case for play, and pressedAct is
     * cleared so an earlier press cannot fire them.
     */
    @Override public void onOfferAdRevive() { reviveActive = true; reviveIsAd = true; reviveT = 6f; sound.setMusicActive(false); buttons.clear(); float y=VH*0.600f; buttons.add(new Btn("WATCH AD - CONTINUE",VW/2f,y,280,58,ACT_ADREVIVE,3,-16112608,-13637432,-6294812)); buttons.add(new Btn("GIVE UP",VW/2f,y+74,240,48,ACT_GIVEUP,2,FILL_RED_BTN,C_RED,-15666)); pressedAct=-1;}

    // World.Listener --------------------------------------------------

    @Override public void onPlayerDied() {
        // Arms the 1.15 s delay before the game-over screen; update counts it down only while no
        // revive offer is open.
        deathT = 1.15f;
    }

    /**
     * Opens a free revive offer with a 5 s countdown, pauses the music and replaces the buttons
     * with CONTINUE and GIVE UP.
     */
    @Override public void onOfferRevive() {
        reviveActive = true; reviveIsAd = false; reviveT = 5f;
        sound.setMusicActive(false);
        buttons.clear(); float y=VH*0.600f;
        buttons.add(new Btn("CONTINUE - FREE",VW/2f,y,280,58,ACT_CONTINUE,3,FILL_GREEN_BTN,C_GREEN,C_GREEN));
        buttons.add(new Btn("GIVE UP",VW/2f,y+74,240,48,ACT_GIVEUP,2,FILL_RED_BTN,C_RED,-15666));
        pressedAct=-1;
    }

    /**
     * Starts the 2.4 s blinking warning, switches to boss music and adds a shake of 6, which still
     * respects the shake setting.
     */
    @Override public void onBossWarning() {
        warnBannerT = 2.4f;
        sound.play(World.SFX_WARN);
        sound.setBossActive(true);
        shake(6f);
    }

    /**
     * Only the boss music is switched off here; the level itself goes on until World reports
     * completion.
     */
    @Override public void onBossDefeated() {
        sound.setBossActive(false);
    }

    /**
     * Level completion from World goes straight to the clear-results flow.
     */
    @Override public void onLevelComplete() { handleLevelClear(); }

    /**
     * Reapplies the equipped ship's ability and reports either ad removal or added coins,
     * depending on noads after the grant. The current screen is rebuilt so store and settings
     * labels reflect ownership.
     */
    public void onIapGrant() {
        World.shipAb = Meta.SHIPS[save.ship].ab;
        if (save.noads) {
            toasts.add(new String[]{"ADS REMOVED!", "THANK YOU, PILOT!"});
        } else {
            toasts.add(new String[]{"COINS ADDED!", "CHECK YOUR WALLET, PILOT!"});
        }
        toastT = 2.6f;
        sound.play(World.SFX_REWARD);
        save.saveIfDirty();
        relayout();
    }
}
