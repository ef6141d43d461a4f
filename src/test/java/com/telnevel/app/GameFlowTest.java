/*
 * Drives the app end to end as a player would, through taps on labelled buttons, raw touches, the
 * back key and stepped frames, then checks the view's state, the SaveData fields and the queued
 * toasts. Tests that need progress seed a save before launch. World changes go through onLoop, so
 * they happen under the screen lock between frames. Purchase and ad outcomes are arranged through
 * BillingClient and UnityAds directly, so the test chooses each result.
 */
package com.telnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** One short test for each thing a player does, driven as a user drives the game. */
public class GameFlowTest extends GameCase {

    /** A save past the first flight, with today's daily reward taken. */
    private static void returningPlayer(Consumer<SaveData> more) {
        // Runs inside seed, so the edited save is stored before launch reads it. more runs last
        // and may override either field.
        seed(s -> {
            s.tut = true;
            s.dailyDay = s.dayIndex();
            more.accept(s);
        });
    }

    private static void returningPlayer() {
        returningPlayer(s -> { });
    }

    /** The ship, kept safe, reaches the last half second of the level and clears it. */
    private void surviveToTheEnd() {
        // invT is set far beyond any run, so collisions cannot end it. Moving elapsed to half a
        // second before duration and then stepping a full second carries the level past its end.
        safe();
        onLoop(() -> world().elapsed = world().level.duration - 0.5f);
        d.step(1000, 50);
    }

    private void dieAndGiveUp() {
        // hit ends the run and GIVE UP turns down the continue offer. The extra half second lets
        // the over screen take over before the state is checked.
        hit();
        d.tap("GIVE UP");
        d.step(500);
        assertEquals(GameView.STATE_OVER, state());
    }

    @Test
    public void startInstallsTheReporterDrawsTheMenuAndStartsTheServices() throws Exception {
        // Keeps the handler from before launch, so the assertion can see that launch installed a
        // different one.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        d.launch();
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(GameView.STATE_MENU, state());
        Bitmap screen = d.shot(null);
        // Only exact matches of 0xFF39FF5A count toward the 2000.
        int green = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) if (screen.getPixel(x, y) == 0xFF39FF5A) green++;
        }
        assertTrue("title and PLAY drawn", green > 2000);
        // Ads and the store are already ready right after launch, with no frames stepped.
        assertTrue(Ads.adsActive() && Ads.rewardedReady() && Ads.interstitialReady());
        assertTrue(Iap.storeAvailable());
        assertFalse("back on the menu leaves the app", d.back());
    }

    @Test
    public void firstFlightShowsHowToPlayThenTheIntroThenLevelOne() {
        // No save is seeded, so tut starts false and PLAY routes through the how-to screen. GOT
        // IT! sets tut, which is why returningPlayer sets it to skip this step.
        d.launch();
        d.tap("PLAY");
        assertEquals(GameView.STATE_HOWTO, state());
        d.tap("GOT IT!");
        assertEquals(GameView.STATE_INTRO, state());
        assertTrue(save().tut);
        d.tap("LAUNCH!");
        assertEquals(GameView.STATE_PLAYING, state());
        assertEquals(1, world().level.index);
    }

    @Test
    public void aTimedLevelPlays() {
        returningPlayer();
        d.launch();
        play();
        safe();
        World w = world();
        // Touching down at (240, 700) and moving to (140, 650) is a drag of (-100, -50). The ship
        // moves by that same offset from where it was, not to the finger.
        float x0 = w.player.x, y0 = w.player.y;
        d.touch(MotionEvent.ACTION_DOWN, 240, 700);
        d.touch(MotionEvent.ACTION_MOVE, 140, 650);
        d.step(32);
        assertEquals("the ship follows the finger", x0 - 100, w.player.x, 0.01f);
        assertEquals(y0 - 50, w.player.y, 0.01f);
        d.touch(MotionEvent.ACTION_UP, 140, 650);
        // Four seconds of flight are enough for zone 1 to spawn rocks. The list is read under the
        // screen lock because the loop thread changes it.
        d.step(4000, 50);
        synchronized (d.screen) {
            assertFalse(w.obstacles.isEmpty());
            for (World.Obstacle o : w.obstacles) assertEquals("zone 1 drops rocks", World.T_AST, o.type);
        }
        int stars = w.starsCollected, coins = w.coinsPicked, powerups = w.powerupsUsed;
        // Each of the five pickup kinds lands on the ship in turn. Shield, magnet and slow-mo each
        // count as a powerup, hence at least three more.
        for (int kind = 0; kind <= 4; kind++) pick(kind);
        assertTrue(w.starsCollected > stars);
        assertTrue(w.coinsPicked > coins);
        assertTrue(w.powerupsUsed >= powerups + 3);
        assertTrue(w.player.shieldT > 0 && w.player.magnetT > 0 && w.player.slowT > 0);
        int near = w.nearMisses;
        // The rock's vertical gap alone is 2 px beyond the two radii, and it is 30 px to the side.
        // It passes clear of the ship yet counts as a near miss and starts a chain.
        onLoop(() -> {
            World.Obstacle o = new World.Obstacle();
            o.r = 12;
            o.x = w.player.x + 30;
            o.y = w.player.y + w.player.r + o.r + 2;
            w.obstacles.add(o);
        });
        d.step(32);
        assertTrue("a near miss", w.nearMisses > near && w.chain >= 1);
        // With 10.4 s left, 100 ms brings the clock to about 10.3 s left, by which time FINAL
        // RUSH! has appeared. The 11 s stepped afterwards outlast what remains and end the level.
        onLoop(() -> w.elapsed = w.level.duration - 10.4f);
        d.step(100);
        synchronized (d.screen) {
            assertTrue(w.texts.stream().anyMatch(t -> t.text.equals("FINAL RUSH!")));
        }
        d.step(11000, 50);
        assertEquals(GameView.STATE_END, state());
    }

    @Test
    public void survivingALevelClearsItAndUnlocksTheNext() {
        returningPlayer(s -> {
            for (int i = 0; i < Meta.ACHS.length; i++) s.ach.add(i);
        });
        d.launch();
        play();
        surviveToTheEnd();
        assertEquals(GameView.STATE_END, state());
        assertTrue("the unlock toast shows", toasted("LEVEL 2 UNLOCKED!")
                && d.<Float>field(d.view, "toastT") > 0);
        SaveData s = save();
        // A first clear records one clear and a star count between 1 and 3. It also unlocks level
        // 2 and pays at least the level's coinFirst reward.
        assertEquals(1, s.level(1).clears);
        assertTrue(s.level(1).stars >= 1 && s.level(1).stars <= 3);
        assertTrue(s.unlocked(2));
        assertTrue(s.coins >= Levels.get(1).coinFirst);
        assertTrue(s.xp > 0);
        assertNotNull(d.button("REPLAY"));
        assertNotNull(d.button("MENU"));
        // NEXT LEVEL opens the intro for level 2 rather than starting the run at once.
        d.tap("NEXT LEVEL");
        assertEquals(GameView.STATE_INTRO, state());
        assertEquals(2, (int) d.<Integer>field(d.view, "curLevel"));
    }

    @Test
    public void theFirstDeathOffersAFreeContinueThatRunsOut() {
        returningPlayer();
        d.launch();
        play();
        // Half a second of flight comes before the hit, which stops the run and offers the free
        // continue.
        d.step(500);
        hit();
        assertFalse(world().running);
        assertNotNull(d.button("CONTINUE - FREE"));
        // Six seconds without a tap let the continue offer run out on its own. That ends the run
        // and records both best and a death.
        d.step(6000, 50);
        assertEquals(GameView.STATE_OVER, state());
        assertNotNull(d.button("RETRY"));
        assertNotNull(d.button("MENU"));
        assertEquals((int) world().score, save().best);
        assertEquals(1, save().stats[Meta.STAT_DEATHS]);
    }

    @Test
    public void aLaterDeathRevivesThroughAFullyWatchedAd() {
        returningPlayer();
        d.launch();
        play();
        d.step(300);
        hit();
        // The free continue is spent here, so the next death asks for an ad instead.
        d.tap("CONTINUE - FREE");
        assertTrue(world().running);
        hit();
        // The next ad is made to end SKIPPED, so the first tap is refused with a toast. The second
        // tap's ad is left alone and revives the run with over 2.5 s of shield.
        UnityAds.endNextShow(UnityAds.UnityAdsShowCompletionState.SKIPPED);
        d.tap("WATCH AD - CONTINUE");
        assertTrue(toasted("AD CLOSED EARLY"));
        assertFalse(world().running);
        d.tap("WATCH AD - CONTINUE");
        assertTrue(world().running);
        assertTrue(world().player.shieldT > 2.5f);
    }

    @Test
    public void theBossLevelWarnsThenFallsToTheStarCannon() {
        returningPlayer(s -> {
            // Recording levels 1 to 9 with three stars opens level 10, the boss level, in the
            // level grid.
            for (int n = 1; n <= 9; n++) s.recordLevel(n, 1000, 3);
        });
        d.launch();
        d.tap("LEVELS");
        tapLevelCell(10);
        d.tap("ATTACK!");
        safe();
        // After 2.7 s the warning banner is up and the sound manager has switched to tune 1.
        d.step(2700, 50);
        assertTrue(d.<Float>field(d.view, "warnBannerT") > 0);
        assertEquals(1, d.<SoundManager>field(d.view, "sound").tune);
        World w = world();
        assertEquals(0, w.boss.id);
        // Runs up to 60 one-second steps. Once the boss has entered, five star pickups per step
        // feed the star cannon until the boss dies.
        for (int i = 0; i < 60 && w.boss.alive; i++) {
            if (w.boss.entered) for (int k = 0; k < 5; k++) pick(0);
            d.step(1000, 50);
        }
        assertFalse(w.boss.alive);
        d.step(2000, 50);
        assertEquals(GameView.STATE_END, state());
        assertEquals(1, save().level(10).clears);
        assertEquals(1, save().stats[Meta.STAT_BOSS]);
    }

    @Test
    public void endlessKeepsItsOwnBest() {
        returningPlayer();
        d.launch();
        d.tap("ENDLESS");
        // Endless runs use level index 0. Their score goes to endlessBest while best stays 0.
        assertEquals(0, world().level.index);
        d.step(2000, 50);
        dieAndGiveUp();
        assertTrue(save().endlessBest > 0);
        assertEquals((int) world().score, save().endlessBest);
        assertEquals(0, save().best);
    }

    @Test
    public void levelSelectPagesLocksAndOpens() {
        returningPlayer(s -> {
            // Twelve recorded levels leave 13 open and 24 locked. The grid opens on page 1, which
            // holds 13, and > moves to the page with 24.
            for (int n = 1; n <= 12; n++) s.recordLevel(n, 1000, 2);
        });
        d.launch();
        d.tap("LEVELS");
        assertEquals(1, (int) d.<Integer>field(d.view, "levelsPage"));
        d.tap(">");
        tapLevelCell(24);
        assertTrue(toasted("LOCKED"));
        assertEquals(GameView.STATE_LEVELS, state());
        d.tap("<");
        tapLevelCell(13);
        assertEquals(GameView.STATE_INTRO, state());
        assertEquals(13, (int) d.<Integer>field(d.view, "curLevel"));
    }

    @Test
    public void pauseComesFromTheButtonTheBackKeyAndTheBackground() {
        returningPlayer();
        d.launch();
        play();
        d.step(300);
        float x = world().player.x;
        // Back arrives while a finger is still down. After RESUME, a new drag from x 100 to 120
        // moves the ship by 20, so the old touch is not carried across the pause.
        d.touch(MotionEvent.ACTION_DOWN, 240, 760);
        d.back();
        d.touch(MotionEvent.ACTION_UP, 240, 760);
        d.tap("RESUME");
        d.touch(MotionEvent.ACTION_DOWN, 100, 760);
        d.touch(MotionEvent.ACTION_MOVE, 120, 760);
        assertEquals("a fresh drag after the pause", x + 20, world().player.x, 1f);
        d.touch(MotionEvent.ACTION_UP, 120, 760);
        d.tap(GameView.VW - 44, 34);
        assertEquals(GameView.STATE_PAUSED, state());
        d.tap("RESUME");
        assertEquals(GameView.STATE_PLAYING, state());
        // The back key toggles between playing and paused. Going to the background and returning
        // also leaves the game paused.
        d.back();
        assertEquals(GameView.STATE_PAUSED, state());
        d.back();
        assertEquals(GameView.STATE_PLAYING, state());
        d.background();
        d.foreground();
        assertEquals(GameView.STATE_PAUSED, state());
        // RESTART begins the level again, so elapsed is back under a second.
        d.tap("RESTART");
        assertEquals(GameView.STATE_PLAYING, state());
        assertTrue(world().elapsed < 1);
        d.back();
        d.tap("MAIN MENU");
        assertEquals(GameView.STATE_MENU, state());
        // For a returning player, PLAY from the menu opens the intro, and back from there leads to
        // the level grid.
        d.tap("PLAY");
        d.back();
        assertEquals("back on the intro goes to the levels", GameView.STATE_LEVELS, state());
    }

    @Test
    public void aQuestDoneInARunIsClaimedOnce() {
        returningPlayer(s -> {
            s.misDay = s.dayIndex();
            for (int i = 0; i < 3; i++) {
                s.missions[i] = new SaveData.Mission();
                // Mission 0 (M_TIME) has target 1 while the others need 100, so only mission 0 can
                // be expected to finish in a two-second run.
                s.missions[i].def = new int[] {Meta.M_TIME, Meta.M_STARS, Meta.M_NEAR}[i];
                s.missions[i].target = i == 0 ? 1 : 100;
            }
        });
        d.launch();
        play();
        d.step(2000, 50);
        dieAndGiveUp();
        d.tap("MENU");
        d.tap("QUESTS");
        assertTrue(save().missions[0].done);
        int coins = save().coins;
        // Claiming adds 50 coins once. The button then disappears, and a second claimMission call
        // returns -1.
        d.tap("CLAIM +50");
        assertEquals(coins + 50, save().coins);
        assertNull(d.button("CLAIM +50"));
        assertEquals(-1, save().claimMission(0));
    }

    @Test
    public void theDailyRewardIsTakenOnceAndDoubledByAnAd() {
        // Only tut is seeded, so dailyDay is not today and the reward is claimable. The tap 50 px
        // in from the right at 8% of the screen height opens the daily screen.
        seed(s -> s.tut = true);
        d.launch();
        d.tap(GameView.VW - 50, Device.HEIGHT * 0.08f);
        assertEquals(GameView.STATE_DAILY, state());
        d.tap("CLAIM +20 COINS");
        assertEquals(20, save().coins);
        assertEquals(1, save().streak);
        assertNotNull(d.button("COME BACK TOMORROW"));
        d.tap("WATCH AD - 2X TODAY");
        // The ad doubles the day's 20 coins to 40 and is offered only once.
        assertEquals(40, save().coins);
        assertNull(d.button("WATCH AD - 2X TODAY"));
        onLoop(() -> {
            // Moving dailyDay two days back with a streak of 3 leaves a skipped day. Reopening the
            // daily screen then resets the streak to 0 and offers a fresh claim.
            save().dailyDay -= 2;
            save().streak = 3;
        });
        d.back();
        d.tap(GameView.VW - 50, Device.HEIGHT * 0.08f);
        assertEquals("a missed day resets the streak", 0, save().streak);
        assertNotNull(d.button("CLAIM +20 COINS"));
    }

    @Test
    public void theShopSellsEquipsAndBoostsShips() {
        // The first page's UNLOCK needs stars, not coins. The ship four pages on costs 1500 of the
        // 1600 coins, leaving 100.
        returningPlayer(s -> s.coins = 1600);
        d.launch();
        d.tap("SHOP");
        d.tap("UNLOCK");
        assertTrue(toasted("NOT ENOUGH STARS"));
        for (int i = 0; i < 4; i++) d.tap(">");
        d.tap("BUY 1500 COINS");
        assertEquals(100, save().coins);
        assertTrue(save().ownsShip(5));
        d.tap("EQUIP");
        assertEquals(5, save().ship);
        // Each boost is watched from a fresh visit to the shop. Two boosts add 2 * 150 = 300 for a
        // total of 400, and a third is not offered.
        for (int i = 0; i < 2; i++) {
            d.tap("WATCH AD +150");
            d.back();
            d.tap("SHOP");
        }
        assertEquals(400, save().coins);
        assertNull("two boosts a day", d.button("WATCH AD +150"));
        d.back();
        play();
        assertTrue("the royal ship starts shielded", world().player.shieldT > 5);
    }

    @Test
    public void theCoinStoreListsPricesAndGrantsOnlyWhatTheStoreReports() {
        returningPlayer();
        d.launch();
        d.tap("SHOP");
        d.tap("COIN STORE");
        for (String sku : IapCatalog.SKUS) assertNotNull(d.button(IapCatalog.label(sku)));
        // Prices come from the store's product details. Tapping a pack while no purchase is
        // reported grants nothing.
        assertEquals("$0.99", Iap.price(IapCatalog.SKU_COINS_1000));
        d.tap("1,000 COINS");
        assertEquals("unpaid", 0, save().coins);
        // A PURCHASED purchase with token t1 is then reported. RESTORE PURCHASES grants and
        // consumes it, and the same token reported again adds no coins.
        BillingClient.addPurchase(new Purchase(IapCatalog.SKU_COINS_1000, "t1",
                Purchase.PurchaseState.PURCHASED, false));
        d.back();
        d.tap("MORE");
        d.tap("RESTORE PURCHASES");
        assertEquals(1000, save().coins);
        assertTrue(toasted("COINS ADDED!"));
        assertTrue("consumed", BillingClient.heldPurchases().isEmpty());
        BillingClient.addPurchase(new Purchase(IapCatalog.SKU_COINS_1000, "t1",
                Purchase.PurchaseState.PURCHASED, false));
        d.tap("RESTORE PURCHASES");
        assertEquals("once per token", 1000, save().coins);
    }

    @Test
    public void removeAdsIsBoughtAndRestored() {
        returningPlayer();
        d.launch();
        d.tap("MORE");
        d.tap("REMOVE ADS");
        assertFalse(save().noads);
        // The remove-ads purchase is acknowledged and sets noads, after which the MORE screen
        // shows ADS REMOVED.
        Purchase p = new Purchase(IapCatalog.SKU_REMOVE_ADS, "t2", Purchase.PurchaseState.PURCHASED, false);
        BillingClient.addPurchase(p);
        d.tap("RESTORE PURCHASES");
        assertTrue(save().noads);
        assertTrue(p.isAcknowledged());
        assertTrue(toasted("ADS REMOVED!"));
        assertTrue(toasted("PURCHASES RESTORED"));
        assertNotNull(d.button("ADS REMOVED"));
    }

    @Test
    public void awardsAreWonFromRunsAndPagedFourAtATime() {
        returningPlayer();
        d.launch();
        play();
        d.step(500);
        dieAndGiveUp();
        // Any finished run earns award 0 and pays at least that award's coin reward.
        assertTrue(save().ach.contains(0));
        assertTrue(toasted("AWARD: FIRST FLIGHT"));
        assertTrue(save().coins >= Meta.ACHS[0].coins);
        d.tap("MENU");
        d.tap("AWARDS");
        // Ten taps on > stop at page 8 rather than 10, so paging does not run past the end.
        for (int i = 0; i < 10; i++) d.tap(">");
        assertEquals(8, (int) d.<Integer>field(d.view, "achPage"));
    }

    @Test
    public void settingsToggleAndStayAndResetNeedsTwoTaps() {
        returningPlayer(s -> s.coins = 500);
        d.launch();
        d.tap("MORE");
        d.tap("SOUND FX: ON");
        d.tap("VIBRATION: ON");
        d.tap("SCREEN SHAKE: ON");
        d.tap("PARTICLES: ON");
        // Turning particles off updates World.particlesOn at once, and all four toggles survive a
        // relaunch.
        assertFalse(World.particlesOn);
        d.relaunch();
        SaveData s = save();
        assertFalse(s.sound || s.vib || s.shakeFx || s.particles);
        assertFalse(d.<SoundManager>field(d.view, "sound").on);
        d.tap("MORE");
        // The first RESET tap only asks for confirmation, so coins stay at 500. The second tap
        // wipes progress and returns settings to their defaults, with sound on.
        d.tap("RESET PROGRESS");
        assertEquals(500, save().coins);
        d.tap("REALLY RESET? TAP AGAIN");
        assertEquals(0, save().coins);
        assertTrue(save().sound);
    }

    @Test
    public void progressSurvivesARelaunchAndACorruptSaveStartsFresh() {
        returningPlayer();
        d.launch();
        play();
        surviveToTheEnd();
        int coins = save().coins;
        d.relaunch();
        assertEquals(1, save().level(1).clears);
        assertEquals(coins, save().coins);
        d.close();
        // After closing, text that does not parse is written under key save2. The next launch then
        // toasts SAVE CORRUPTED and starts from empty progress.
        RuntimeEnvironment.getApplication().getSharedPreferences("retro_space", 0).edit()
                .putString("save2", "{not a save").commit();
        d.launch();
        assertTrue(toasted("SAVE CORRUPTED"));
        assertEquals(0, save().coins);
        assertEquals(0, save().level(1).clears);
    }

    @Test
    public void runsEarnXpTowardsTheNextRank() {
        // 999 XP plus what the three-second run earns must reach the rank named CADET PILOT.
        returningPlayer(s -> s.xp = 999);
        d.launch();
        play();
        d.step(3000, 50);
        dieAndGiveUp();
        int endXp = d.field(d.view, "endXp");
        assertTrue(endXp > 0);
        assertEquals(999 + endXp, save().xp);
        assertEquals("CADET PILOT", Meta.TITLE_NAMES[Meta.titleIndex(save().xp)]);
    }

    @Test
    public void theLootDoublerPaysTheRunsCoinsAgain() {
        returningPlayer();
        d.launch();
        play();
        // Three coin pickups make the run's coins 3, so the doubler pays 3 more. capDoubler counts
        // its use and the button goes away.
        for (int i = 0; i < 3; i++) pick(4);
        dieAndGiveUp();
        int coins = save().coins;
        d.tap("WATCH AD - 2X LOOT");
        assertEquals(coins + 3, save().coins);
        assertEquals(1, save().capDoubler);
        assertNull(d.button("WATCH AD - 2X LOOT"));
    }

    @Test
    public void retryShowsAnInterstitialWhenPacingAllowsAndNeverWithAdsRemoved() throws Exception {
        returningPlayer(s -> {
            // Five runs since the last ad and 120000 ms of session play, the latter written by
            // reflection, meet the interstitial pacing. With noads set, RETRY starts a run but
            // lastAdMs stays 0. Without it the ad shows, which stamps lastAdMs and resets
            // runsSinceAd.
            s.stats[Meta.STAT_RUNS] = 5;
            s.runsSinceAd = 5;
        });
        d.launch();
        play();
        dieAndGiveUp();
        java.lang.reflect.Field session = GameView.class.getDeclaredField("sessionPlayMs");
        session.setAccessible(true);
        session.set(d.view, 120000f);
        onLoop(() -> save().noads = true);
        d.tap("RETRY");
        assertEquals(GameView.STATE_PLAYING, state());
        assertEquals("no interstitial with ads removed", 0, save().lastAdMs);
        dieAndGiveUp();
        onLoop(() -> save().noads = false);
        d.tap("RETRY");
        assertEquals(0, save().runsSinceAd);
        assertTrue(save().lastAdMs > 0);
        assertEquals(GameView.STATE_PLAYING, state());
    }

    @Test
    public void soundsFollowTheGameAndSoundFxOffSilencesThem() {
        List<Integer> written = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Collects the length of every audio buffer written by any AudioTrack. resetTest in
        // finally removes the listener before later tests run.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        try {
            returningPlayer();
            d.launch();
            SoundManager sound = d.<SoundManager>field(d.view, "sound");
            assertEquals("menu music", 0, sound.tune);
            written.clear();
            d.tap("MORE");
            // A 30 ms click at 22050 Hz is (int) 661.5 = 661 samples, so its buffer is 2 * 661 =
            // 1322 long.
            assertTrue("the click", written.contains(2 * (int) (22050 * 30 / 1000f)));
            d.tap("SOUND FX: ON");
            written.clear();
            d.tap("BACK");
            assertTrue(written.isEmpty());
            d.tap("MORE");
            d.tap("SOUND FX: OFF");
            d.tap("BACK");
            play();
            // The menu and the run both play tune 0. Pausing stops the music, which shows as tune
            // -1.
            assertEquals("run music", 0, sound.tune);
            d.back();
            assertEquals("paused: no music", -1, sound.tune);
        } finally {
            ShadowAudioTrack.resetTest();
        }
    }

    @Test
    public void aCrashIsWrittenToAReportAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash");
            dir.mkdirs();
            // Six earlier reports already exist in the crash folder before launch.
            for (int i = 0; i < 6; i++) new File(dir, "crash-2020010" + i + "-000000.txt").createNewFile();
            d.launch();
            RuntimeException boom = new RuntimeException("boom");
            // Calling the installed handler directly writes a report and passes the same exception
            // on to the handler that was the default before launch.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, handedOn.get(0));
            String[] names = dir.list();
            // Seven files pruned to five drop the two with the earliest names. The newest report
            // sorts last and holds the exception line.
            assertEquals(5, names.length);
            java.util.Arrays.sort(names);
            assertEquals("crash-20200102-000000.txt", names[0]);
            String report = new String(Files.readAllBytes(new File(dir, names[4]).toPath()));
            assertTrue(report.contains("java.lang.RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
