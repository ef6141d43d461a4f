package com.telnevel.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Random;

/**
 * The player's whole progress: wallet, XP, ships, level records, awards, stats, daily quests,
 * the daily reward streak, settings and the ad/purchase bookkeeping. It is kept as one JSON
 * string through a {@link Store}. Nothing stored gives the defaults; a string that cannot be read
 * gives the defaults and raises {@link #corruptSaveDetected}.
 */
public final class SaveData {

    /** Where the save string lives. */
    public interface Store {
        String read();
        void write(String s);
    }

    /** One campaign level's record. */
    public static final class Rec {
        public int clears, best, stars;
    }

    /** One of the day's quests. def indexes Meta.MISSIONS; target is fixed when it is made. */
    public static final class Mission {
        public int def, prog, target;
        public boolean done, claimed;
    }

    /** What one finished run reports to {@link #applyRun}. */
    public static final class RunResult {
        public int score, stars, starsSpawned, near, maxChain, coins, bolts, powerups, seconds,
                levelIndex, bossKills;
        public boolean cleared, revived;
    }

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    private static final long DAY_MS = 86400000L;

    public int best = 0, endlessBest = 0, coins = 0, xp = 0, ship = 0;
    public int[] ships = {0};
    /**
     * Slot n - 1 holds level n; null means never played and is stored as JSON null.
     */
    public final Rec[] levels = new Rec[100];
    public final ArrayList<Integer> ach = new ArrayList<>();
    public final int[] stats = new int[Meta.STAT_COUNT];
    /**
     * -1 means never; any other value is a dayIndex().
     */
    public long dailyDay = -1, misDay = -1;
    public int streak = 0;
    /**
     * A null slot is skipped by the quest code until ensureMissions fills all three.
     */
    public final Mission[] missions = new Mission[3];
    public boolean particles = true, shakeFx = true, vib = true, sound = true, music = true;
    public boolean tut = false, noads = false;
    public int runsSinceAd = 0;
    public long lastAdMs = 0;
    public boolean rewardedSinceAd = false;
    public long capDay = -1;
    public int capBoost = 0, capDoubler = 0;
    public boolean dailyX2 = false;
    public String lastToken = "";
    /** Set by rule code that changed the save; saveIfDirty also writes any direct change. */
    public boolean dirty = false;
    /** Raised when the stored string could not be read; GameView shows it once. */
    public boolean corruptSaveDetected = false;

    private final Store store;
    /**
     * The exact string last read or written; stays null when nothing was loaded, so the first
     * saveIfDirty always writes.
     */
    private String lastWritten;

    public SaveData(Store store) {
        this.store = store;
        String s = store.read();
        // Nothing stored: the field defaults stand.
        if (s == null) return;
        JSONObject o;
        try {
            o = new JSONObject(s);
        } catch (JSONException e) {
            // The defaults are kept, and the next save writes over the unreadable string.
            corruptSaveDetected = true;
            return;
        }
        load(o);
        // Remembered so that reopening with no change does not rewrite it.
        lastWritten = s;
    }

    // ---------------- persistence ----------------

    /** Writes everything. */
    public synchronized void save() {
        String s = serialize();
        store.write(s);
        lastWritten = s;
        dirty = false;
    }

    /** Writes when a rule marked the save dirty or when anything differs from the last write. */
    public synchronized void saveIfDirty() {
        // Comparing the whole serialization also catches direct field edits that never set dirty,
        // at the cost of building the string on every call.
        if (dirty || !serialize().equals(lastWritten)) save();
    }

    /**
     * Missing keys fall back to 0, false, "" or the given -1/true; array entries beyond levels,
     * stats or missions are dropped, and shorter arrays leave the rest untouched.
     */
    private void load(JSONObject o) {
        best = o.optInt("best"); endlessBest = o.optInt("endlessBest");
        coins = o.optInt("coins"); xp = o.optInt("xp"); ship = o.optInt("ship");
        JSONArray a = o.optJSONArray("ships");
        // Without a stored array, ships keeps its default {0}.
        if (a != null) {
            ships = new int[a.length()];
            for (int i = 0; i < ships.length; i++) ships[i] = a.optInt(i);
        }
        a = o.optJSONArray("levels");
        for (int i = 0; a != null && i < Math.min(a.length(), levels.length); i++) {
            JSONObject r = a.optJSONObject(i);
            // A JSON null (an unplayed level) or a non-object entry leaves the slot null.
            if (r == null) continue;
            levels[i] = new Rec();
            levels[i].clears = r.optInt("clears");
            levels[i].best = r.optInt("best");
            levels[i].stars = r.optInt("stars");
        }
        a = o.optJSONArray("ach");
        for (int i = 0; a != null && i < a.length(); i++) ach.add(a.optInt(i));
        a = o.optJSONArray("stats");
        for (int i = 0; a != null && i < Math.min(a.length(), stats.length); i++) stats[i] = a.optInt(i);
        // The -1 defaults keep "never" apart from day 0, which ensureMissions would treat as a
        // real day.
        dailyDay = o.optLong("dailyDay", -1); streak = o.optInt("streak");
        misDay = o.optLong("misDay", -1);
        a = o.optJSONArray("missions");
        for (int i = 0; a != null && i < Math.min(a.length(), missions.length); i++) {
            JSONObject m = a.optJSONObject(i);
            if (m == null) continue;
            missions[i] = new Mission();
            missions[i].def = m.optInt("def");
            missions[i].prog = m.optInt("prog");
            missions[i].target = m.optInt("target");
            missions[i].done = m.optBoolean("done");
            missions[i].claimed = m.optBoolean("claimed");
        }
        particles = o.optBoolean("particles", true); shakeFx = o.optBoolean("shakeFx", true);
        vib = o.optBoolean("vib", true); sound = o.optBoolean("sound", true);
        music = o.optBoolean("music", true); tut = o.optBoolean("tut"); noads = o.optBoolean("noads");
        runsSinceAd = o.optInt("runsSinceAd"); lastAdMs = o.optLong("lastAdMs");
        rewardedSinceAd = o.optBoolean("rewardedSinceAd");
        capDay = o.optLong("capDay", -1); capBoost = o.optInt("capBoost");
        capDoubler = o.optInt("capDoubler"); dailyX2 = o.optBoolean("dailyX2");
        lastToken = o.optString("lastToken", "");
    }

    private String serialize() {
        try {
            JSONObject o = new JSONObject();
            o.put("best", best).put("endlessBest", endlessBest).put("coins", coins).put("xp", xp)
                    .put("ship", ship);
            JSONArray a = new JSONArray();
            for (int s : ships) a.put(s);
            o.put("ships", a);
            a = new JSONArray();
            for (Rec r : levels) {
                // Unplayed levels are written as JSON null so that array positions keep their
                // level numbers.
                a.put(r == null ? JSONObject.NULL : new JSONObject().put("clears", r.clears)
                        .put("best", r.best).put("stars", r.stars));
            }
            o.put("levels", a);
            o.put("ach", new JSONArray(ach));
            a = new JSONArray();
            for (int s : stats) a.put(s);
            o.put("stats", a);
            o.put("dailyDay", dailyDay).put("streak", streak).put("misDay", misDay);
            a = new JSONArray();
            for (Mission m : missions) {
                a.put(m == null ? JSONObject.NULL : new JSONObject().put("def", m.def)
                        .put("prog", m.prog).put("target", m.target).put("done", m.done)
                        .put("claimed", m.claimed));
            }
            o.put("missions", a);
            o.put("particles", particles).put("shakeFx", shakeFx).put("vib", vib)
                    .put("sound", sound).put("music", music).put("tut", tut).put("noads", noads);
            o.put("runsSinceAd", runsSinceAd).put("lastAdMs", lastAdMs)
                    .put("rewardedSinceAd", rewardedSinceAd);
            o.put("capDay", capDay).put("capBoost", capBoost).put("capDoubler", capDoubler)
                    .put("dailyX2", dailyX2).put("lastToken", lastToken);
            return o.toString();
        } catch (JSONException e) {
            // Every key is a literal and every value is an int, long, boolean or string, so no put
            // here should throw; the checked exception is wrapped so callers need no handling.
            throw new IllegalStateException(e);
        }
    }

    /** Whole days of the wall clock since the epoch. */
    public long dayIndex() {
        // These are UTC days, so the day turns at UTC midnight. For example, 90000000 ms is day 1.
        return System.currentTimeMillis() / DAY_MS;
    }

    // ---------------- levels ----------------

    /** Never null: a blank record for an unplayed level or an index outside 1..100. */
    public Rec level(int n) {
        // n is 1-based.
        Rec r = n >= 1 && n <= levels.length ? levels[n - 1] : null;
        // The blank Rec is not stored, so changing it changes nothing.
        return r != null ? r : new Rec();
    }

    /** Adds a clear and keeps the highest score and stars. */
    public void recordLevel(int n, int score, int stars) {
        // Levels out of range are ignored and do not mark the save dirty.
        if (n < 1 || n > levels.length) return;
        Rec r = levels[n - 1];
        if (r == null) r = levels[n - 1] = new Rec();
        r.clears++;
        // best and stars only ever rise; a worse replay still counts as a clear.
        r.best = Math.max(r.best, score);
        r.stars = Math.max(r.stars, stars);
        dirty = true;
    }

    /** Level 1 is always open; any other once the level before it has been cleared. */
    public boolean unlocked(int n) {
        // Any clear of n - 1 opens n, whatever its stars; n <= 0 or n > 100 is locked.
        return n == 1 || (n >= 2 && n <= levels.length && level(n - 1).clears > 0);
    }

    public int highestUnlocked() {
        // Scans downward so the first hit is the highest; stops above 1, which is always open.
        for (int n = levels.length; n > 1; n--) if (unlocked(n)) return n;
        return 1;
    }

    public int totalStars() {
        int t = 0;
        for (Rec r : levels) if (r != null) t += r.stars;
        return t;
    }

    public int totalClears() {
        int t = 0;
        // Counts levels cleared at least once, not the total number of clears.
        for (Rec r : levels) if (r != null && r.clears > 0) t++;
        return t;
    }

    // ---------------- ships ----------------

    public boolean ownsShip(int id) {
        for (int s : ships) if (s == id) return true;
        return false;
    }

    public void buyShip(int id) {
        // Ids stay unique, so ships.length is the number of distinct ships, which
        // checkAchievements reads for A_SHIPS.
        if (ownsShip(id)) return;
        int[] n = new int[ships.length + 1];
        System.arraycopy(ships, 0, n, 0, ships.length);
        n[ships.length] = id;
        ships = n;
        dirty = true;
    }

    // ---------------- runs ----------------

    /** Counts one finished run and returns the XP it earned. */
    public int applyRun(RunResult r) {
        // Runs first so that a run crossing midnight counts toward the new day's quests.
        ensureMissions();
        coins += r.coins;
        // XP is the score / 10, rounded down: 1234 gives 123.
        int gained = r.score / 10;
        xp += gained;
        // Only campaign runs (levelIndex >= 1) move best; endlessBest is not touched here.
        if (r.levelIndex >= 1) best = Math.max(best, r.score);
        stats[Meta.STAT_RUNS]++;
        if (!r.cleared) stats[Meta.STAT_DEATHS]++;
        stats[Meta.STAT_NEAR] += r.near;
        stats[Meta.STAT_CHAIN] = Math.max(stats[Meta.STAT_CHAIN], r.maxChain);
        stats[Meta.STAT_BOSS] += r.bossKills;
        stats[Meta.STAT_STARSPICK] += r.stars;
        stats[Meta.STAT_COINS] += r.coins;
        stats[Meta.STAT_BOLTS] += r.bolts;
        stats[Meta.STAT_TIME] += r.seconds;
        stats[Meta.STAT_POWER] += r.powerups;
        if (r.revived) stats[Meta.STAT_REVIVES]++;
        // These stats are recomputed from the level records on each run rather than added up.
        stats[Meta.STAT_LVLSTARS] = totalStars();
        stats[Meta.STAT_CLEARS] = totalClears();
        int three = 0;
        for (Rec l : levels) if (l != null && l.stars >= 3) three++;
        stats[Meta.STAT_3STARS] = three;
        for (Mission m : missions) {
            if (m == null) continue;
            // def must be a valid index into Meta.MISSIONS.
            switch (Meta.MISSIONS[m.def].metric) {
                case Meta.M_STARS: m.prog += r.stars; break;
                case Meta.M_NEAR: m.prog += r.near; break;
                case Meta.M_COINS: m.prog += r.coins; break;
                case Meta.M_CLEARS: if (r.cleared) m.prog++; break;
                // Score and chain quests keep the best single run; the others add up across runs.
                case Meta.M_SCORE: m.prog = Math.max(m.prog, r.score); break;
                case Meta.M_BOSS: m.prog += r.bossKills; break;
                case Meta.M_POWER: m.prog += r.powerups; break;
                case Meta.M_BOLTS: m.prog += r.bolts; break;
                case Meta.M_TIME: m.prog += r.seconds; break;
                case Meta.M_CHAIN: m.prog = Math.max(m.prog, r.maxChain); break;
                default: break; // M_3STARS moves through progressThreeStarMission
            }
            // done is never cleared here, and prog keeps counting past the target.
            if (m.prog >= missionTarget(m)) m.done = true;
        }
        dirty = true;
        return gained;
    }

    /** Each Meta.ACHS entry not yet won whose value reaches its target is won and paid once. */
    public ArrayList<Integer> checkAchievements() {
        ArrayList<Integer> won = new ArrayList<>();
        for (int i = 0; i < Meta.ACHS.length; i++) {
            Meta.Ach a = Meta.ACHS[i];
            // ach holds indices into Meta.ACHS; this check keeps each one to a single payout.
            if (ach.contains(i)) continue;
            // A_SHIPS reads the owned-ship count; every other metric indexes stats.
            int value = a.metric == Meta.A_SHIPS ? ships.length : stats[a.metric];
            if (value < a.target) continue;
            ach.add(i);
            coins += a.coins;
            won.add(i);
        }
        if (!won.isEmpty()) dirty = true;
        return won;
    }

    // ---------------- daily quests ----------------

    /**
     * A missed day puts the daily streak back to 0; a new day brings three different quests,
     * their targets grown with the levels unlocked so far.
     */
    public void ensureMissions() {
        long today = dayIndex();
        // A claim yesterday (gap 1) keeps the streak; a gap of 2 or more resets it. For example,
        // dailyDay 100 and today 102 give 0. This check comes before the same-day return, so it
        // runs on every call.
        if (dailyDay >= 0 && today - dailyDay > 1 && streak != 0) {
            streak = 0;
            dirty = true;
        }
        // Quests are rolled once per dayIndex, so progress made today survives later calls.
        if (misDay == today) return;
        misDay = today;
        Random rng = new Random();
        ArrayList<Integer> defs = new ArrayList<>();
        // Needs at least three Meta.MISSIONS entries, or this loop never ends.
        while (defs.size() < missions.length) {
            int d = rng.nextInt(Meta.MISSIONS.length);
            if (!defs.contains(d)) defs.add(d);
        }
        // Each 20 unlocked levels add a quarter of the base, rounded down: highest 41 gives grow
        // 2, so a base of 20 becomes 20 * 6 / 4 = 30.
        int grow = (highestUnlocked() - 1) / 20;
        for (int i = 0; i < missions.length; i++) {
            Mission m = new Mission();
            m.def = defs.get(i);
            m.target = Meta.MISSIONS[m.def].base * (4 + grow) / 4;
            // The new quests replace the old ones, unclaimed rewards included.
            missions[i] = m;
        }
        dirty = true;
    }

    public int missionTarget(Mission m) {
        return m.target;
    }

    /** The coins paid, or -1 unless the quest is done and unclaimed. */
    public int claimMission(int i) {
        Mission m = i >= 0 && i < missions.length ? missions[i] : null;
        if (m == null || !m.done || m.claimed) return -1;
        m.claimed = true;
        // Pays 50 while the highest unlocked level is 1 to 9 and 10 more per ten levels, capped at
        // 140 from level 90. For example, 35 gives 4 * 10 + 40 = 80.
        int reward = Math.min(10, highestUnlocked() / 10 + 1) * 10 + 40;
        coins += reward;
        dirty = true;
        return reward;
    }

    /** One step on today's three-star quests for each three-star clear. */
    public void progressThreeStarMission(int stars) {
        if (stars < 3) return;
        // Runs first so the step lands on today's quests.
        ensureMissions();
        for (Mission m : missions) {
            if (m == null || Meta.MISSIONS[m.def].metric != Meta.M_3STARS) continue;
            m.prog++;
            if (m.prog >= missionTarget(m)) m.done = true;
            // dirty is set only when a three-star quest exists.
            dirty = true;
        }
    }

    // ---------------- daily reward ----------------

    public boolean dailyReady() {
        // Ready on any day other than the last claim, including an earlier day if the clock goes
        // back.
        return dailyDay != dayIndex();
    }

    /** The coins paid, or -1 when today's reward was already claimed. */
    public int claimDaily() {
        if (!dailyReady()) return -1;
        // Runs first so that a missed day zeroes the streak before the payout is chosen.
        ensureMissions();
        // Pays by position in a 7-day cycle, so DAILY_COINS needs at least 7 entries. The first
        // claim pays [0], and streak 9 pays [2].
        int c = Meta.DAILY_COINS[streak % 7];
        coins += c;
        streak++;
        dailyDay = dayIndex();
        stats[Meta.STAT_STREAK] = Math.max(stats[Meta.STAT_STREAK], streak);
        dirty = true;
        return c;
    }
}
