/*
 * Checks SaveData against a Store kept in memory. It covers loading and saving, falling back on a
 * corrupt string, when saveIfDirty writes, unlocking levels, daily quests, the rewards of a run,
 * the daily streak and paying for achievements. Each SaveData reads the store when it is
 * constructed, so building a second one on the same Memory reloads what was last written.
 */
package com.telnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class SaveDataTest {
    /** A store in memory that counts its writes. */
    static final class Memory implements SaveData.Store {
        String value;
        /**
         * Counts every write, so tests can tell whether saveIfDirty really wrote.
         */
        int writes;

        @Override public String read() { return value; }

        @Override public void write(String s) { value = s; writes++; }
    }

    @Test
    public void loadsWhatWasSavedAndFallsBackOnNothingOrACorruptString() {
        Memory m = new Memory();
        SaveData fresh = new SaveData(m);
        assertFalse(fresh.corruptSaveDetected);
        // A fresh save starts with music and sound on, the tutorial not done and no daily claim
        // yet (day -1).
        assertTrue(fresh.music && fresh.sound && !fresh.tut);
        assertEquals(-1, fresh.dailyDay);
        fresh.coins = 77;
        fresh.buyShip(3);
        fresh.recordLevel(4, 900, 2);
        fresh.ach.add(5);
        fresh.vib = false;
        fresh.save();
        SaveData back = new SaveData(m);
        assertEquals(77, back.coins);
        assertTrue(back.ownsShip(3));
        assertEquals(900, back.level(4).best);
        assertTrue(back.ach.contains(5));
        assertFalse(back.vib);
        // The JSON is cut off before its closing brace, so loading flags corruption and falls back
        // on every default.
        m.value = "{\"coins\": 12";
        SaveData broken = new SaveData(m);
        assertTrue(broken.corruptSaveDetected);
        assertEquals(0, broken.coins);
        assertFalse(broken.ownsShip(3));
    }

    @Test
    public void saveIfDirtyWritesADirectChangeOnlyOnce() {
        Memory m = new Memory();
        SaveData s = new SaveData(m);
        s.save();
        // The save just written matches the state, so this call writes nothing and the count stays
        // at one.
        s.saveIfDirty();
        assertEquals(1, m.writes);
        // noads is set without setting dirty, yet saveIfDirty still writes, so the method detects
        // a direct change to a field by itself.
        s.noads = true;
        s.saveIfDirty();
        assertEquals(2, m.writes);
        s.saveIfDirty();
        assertEquals(2, m.writes);
        // Setting dirty forces a write even when nothing has changed.
        s.dirty = true;
        s.saveIfDirty();
        assertEquals(3, m.writes);
        assertTrue(new SaveData(m).noads);
    }

    @Test
    public void levelsUnlockOneAfterAnother() {
        SaveData s = new SaveData(new Memory());
        assertTrue(s.unlocked(1));
        assertFalse(s.unlocked(2));
        assertEquals(1, s.highestUnlocked());
        s.recordLevel(1, 500, 1);
        // A worse score with more stars keeps the best score of 500, takes the higher stars and
        // adds a clear.
        s.recordLevel(1, 300, 3);
        s.recordLevel(2, 800, 2);
        assertEquals(2, s.level(1).clears);
        assertEquals(500, s.level(1).best);
        assertEquals(3, s.level(1).stars);
        assertTrue(s.unlocked(3));
        assertFalse(s.unlocked(4));
        // Clearing level 2 unlocks level 3, the highest unlocked. Total stars are 3 from level 1
        // plus 2 from level 2.
        assertEquals(3, s.highestUnlocked());
        assertEquals(5, s.totalStars());
        assertEquals(2, s.totalClears());
        // Indexes outside 1 to 100 give an empty record rather than failing.
        assertEquals(0, s.level(0).clears);
        assertEquals(0, s.level(101).clears);
        assertFalse(s.unlocked(101));
    }

    @Test
    public void runsAdvanceTodaysQuestsAndAClaimPaysOnce() {
        SaveData s = new SaveData(new Memory());
        s.ensureMissions();
        assertEquals(s.dayIndex(), s.misDay);
        HashSet<Integer> defs = new HashSet<>();
        for (SaveData.Mission m : s.missions) defs.add(m.def);
        assertEquals("three different quests", 3, defs.size());
        for (int i = 0; i < 3; i++) {
            // The three quests are overwritten with known kinds and targets so that their progress
            // can be traced.
            s.missions[i].def = new int[] {Meta.M_SCORE, Meta.M_STARS, Meta.M_3STARS}[i];
            s.missions[i].target = new int[] {1000, 10, 1}[i];
        }
        SaveData.RunResult r = new SaveData.RunResult();
        r.score = 700;
        r.stars = 6;
        s.applyRun(r);
        s.applyRun(r);
        // Two runs of 700 points each: the score quest keeps the best single run (700, short of
        // 1000), while the star quest adds them up (6+6=12, which reaches 10).
        assertEquals("best single run", 700, s.missions[0].prog);
        assertEquals("total of the day", 12, s.missions[1].prog);
        assertFalse(s.missions[0].done);
        assertTrue(s.missions[1].done);
        // A quest that is not done cannot be claimed (-1). A done quest pays 50 coins once.
        assertEquals(-1, s.claimMission(0));
        int coins = s.coins;
        assertEquals(50, s.claimMission(1));
        assertEquals(coins + 50, s.coins);
        assertEquals(-1, s.claimMission(1));
        // The argument is a level's star count: only a 3-star result advances this quest, whose
        // target is 1.
        s.progressThreeStarMission(2);
        assertFalse(s.missions[2].done);
        s.progressThreeStarMission(3);
        assertTrue(s.missions[2].done);
        s.ensureMissions();
        assertTrue("same day keeps the quests", s.missions[1].claimed);
    }

    @Test
    public void aRunPaysCoinsXpAndStats() {
        SaveData s = new SaveData(new Memory());
        SaveData.RunResult r = new SaveData.RunResult();
        r.score = 1234;
        r.coins = 9;
        r.maxChain = 4;
        r.levelIndex = 0;
        // The returned gain is a tenth of the score: 1234 gives 123.
        assertEquals(123, s.applyRun(r));
        // The run on index 0 that is not cleared leaves best at 0. The cleared run on level 3 sets
        // it to 1234.
        assertEquals(0, s.best);
        assertEquals(9, s.coins);
        r.levelIndex = 3;
        r.maxChain = 2;
        r.cleared = true;
        s.applyRun(r);
        assertEquals(1234, s.best);
        assertEquals(2, s.stats[Meta.STAT_RUNS]);
        // Only the run that was not cleared counts as a death. The chain stat keeps the highest
        // chain (4), and the coin stat adds both runs (9+9).
        assertEquals(1, s.stats[Meta.STAT_DEATHS]);
        assertEquals(4, s.stats[Meta.STAT_CHAIN]);
        assertEquals(18, s.stats[Meta.STAT_COINS]);
    }

    @Test
    public void theDailyStreakGrowsByDayAndAMissedDayResetsIt() {
        SaveData s = new SaveData(new Memory());
        assertTrue(s.dailyReady());
        // Day 1 of a streak pays 20 and day 2 pays 30. A second claim on the same day gives -1.
        assertEquals(20, s.claimDaily());
        assertEquals(-1, s.claimDaily());
        s.dailyDay = s.dayIndex() - 1;
        assertEquals(30, s.claimDaily());
        assertEquals(2, s.streak);
        s.streak = 7;
        s.dailyDay = s.dayIndex() - 1;
        // The streak goes from 7 to 8, but the reward cycles weekly, so day 8 pays like day 1. The
        // streak stat records 8.
        assertEquals("the week starts over", 20, s.claimDaily());
        assertEquals(8, s.stats[Meta.STAT_STREAK]);
        s.dailyDay = s.dayIndex() - 2;
        // dailyDay two days back means a day was missed, and ensureMissions resets the streak to
        // 0. The stat keeps its best of 8.
        s.ensureMissions();
        assertEquals(0, s.streak);
        assertEquals(20, s.claimDaily());
        assertEquals(8, s.stats[Meta.STAT_STREAK]);
    }

    @Test
    public void awardsAreWonAndPaidOnce() {
        SaveData s = new SaveData(new Memory());
        s.stats[Meta.STAT_RUNS] = 10;
        s.buyShip(1);
        s.buyShip(2);
        // Ten runs and two ships bought win three awards at once, paying 10, 20 and 50 coins. A
        // second check pays nothing more.
        assertEquals(Arrays.asList(0, 1, 23), s.checkAchievements());
        assertEquals(10 + 20 + 50, s.coins);
        assertTrue(s.checkAchievements().isEmpty());
        assertEquals(80, s.coins);
    }
}
