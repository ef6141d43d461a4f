/*
 * Holds the game's fixed tables: XP title thresholds with their names, achievements, daily mission
 * templates, daily coin amounts and the ship roster, plus the stat, mission-metric, cost-type and
 * ability ids those tables refer to. The title helpers all go through titleIndex, so XP_TITLES
 * must stay in ascending order for the index, progress and next-threshold results to agree.
 */
package com.telnevel.app;

/**
 * Static meta definitions (achievements, daily missions, ships, XP titles).
 */
public final class Meta {
    /**
     * Private constructor so the class is used only through its static members.
     */
    private Meta() {}

    // ---------------- stat keys ----------------
    public static final int STAT_RUNS = 0, STAT_DEATHS = 1, STAT_NEAR = 2, STAT_CHAIN = 3,
            STAT_BOSS = 4, STAT_LVLSTARS = 5, STAT_CLEARS = 6, STAT_COINS = 7, STAT_BOLTS = 8,
            STAT_STREAK = 9, STAT_TIME = 10, STAT_POWER = 11, STAT_REVIVES = 12,
            STAT_3STARS = 13, STAT_STARSPICK = 14, STAT_COUNT = 15;

    // ---------------- mission metrics ----------------
    public static final int M_STARS = 0, M_NEAR = 1, M_COINS = 2, M_CLEARS = 3, M_SCORE = 4,
            M_BOSS = 5, M_POWER = 6, M_3STARS = 7, M_BOLTS = 8, M_TIME = 9, M_CHAIN = 10;

    // ship cost currency
    public static final int COST_STARS = 0, COST_COINS = 1;
    // ship ability ids
    public static final int AB_SCOUT = 0, AB_NEEDLE = 1, AB_GREED = 2, AB_JAMMER = 3,
            AB_SPECTRAL = 4, AB_ROYAL = 5, AB_NOVA = 6, AB_TITAN = 7;

    /**
     * Lies far outside the STAT_ range of 0 to STAT_COUNT - 1, so it can never be confused with an
     * index into a stat array of STAT_COUNT entries.
     */
    public static final int A_SHIPS = 90; // synthetic stat for the ship-count achievements

    /**
     * Template for a daily mission: a name with a '#' placeholder, the metric it tracks as an M_
     * id, and a base number.
     */
    public static final class MissionDef {
        public final String name; public final int metric, base;
        public MissionDef(String name, int metric, int base) { this.name = name; this.metric = metric; this.base = base; }
    }

    /**
     * One achievement: the metric it watches (a STAT_ key or A_SHIPS), the target value and the
     * coin reward.
     */
    public static final class Ach {
        public final String name, desc; public final int coins, metric, target;
        /**
         * Argument order is name, desc, metric, target, coins, which differs from the field
         * declaration order, so check the position of coins when adding entries.
         */
        public Ach(String name, String desc, int metric, int target, int coins) {
            this.name = name; this.desc = desc; this.metric = metric; this.target = target; this.coins = coins;
        }
    }

    public static final class Ship {
        /**
         * costType is COST_STARS or COST_COINS and picks which currency cost is counted in; accent
         * is an ARGB colour int with full alpha.
         */
        public final String name, perk; public final int costType, cost, ab, accent;
        public Ship(String name, String perk, int costType, int cost, int ab, int accent) {
            this.name = name; this.perk = perk; this.costType = costType; this.cost = cost; this.ab = ab; this.accent = accent;
        }
    }

    // ================= XP titles =================
    public static final int[] XP_TITLES = {0, 1000, 4000, 10000, 25000, 60000};
    /**
     * Parallel to XP_TITLES: entry i names the rank reached at XP_TITLES[i], so both arrays need
     * the same length (six here).
     */
    public static final String[] TITLE_NAMES = {
        "SPACE ROOKIE", "CADET PILOT", "STAR PILOT", "ACE PILOT", "CRAZY PILOT", "ALIEN LEGEND"};

    /**
     * Entries need not be grouped or sorted by metric; for example "ADDICTED" (100 runs) comes
     * well after the other STAT_RUNS entries.
     */
    public static final Ach[] ACHS = {
        new Ach("FIRST FLIGHT", "Play your first run", STAT_RUNS, 1, 10),
        new Ach("REGULAR PILOT", "Play 10 runs", STAT_RUNS, 10, 20),
        new Ach("CAN'T STOP", "Play 50 runs", STAT_RUNS, 50, 80),
        new Ach("STAR STRUCK", "Collect 100 stars in runs", STAT_STARSPICK, 100, 20),
        new Ach("STAR HOARDER", "Collect 500 stars in runs", STAT_STARSPICK, 500, 60),
        new Ach("STAR GOD", "Collect 2000 stars in runs", STAT_STARSPICK, 2000, 200),
        new Ach("CHAIN X4", "Reach a x4 CRAZY chain", STAT_CHAIN, 4, 20),
        new Ach("CHAIN X6", "Reach a x6 CRAZY chain", STAT_CHAIN, 6, 50),
        new Ach("MAXIMUM CRAZY", "Reach a x8 CRAZY chain", STAT_CHAIN, 8, 120),
        new Ach("ROCK BREAKER", "Defeat your first boss", STAT_BOSS, 1, 40),
        new Ach("BOSS BUSTER", "Defeat 5 bosses", STAT_BOSS, 5, 100),
        new Ach("BOSS SLAYER", "Defeat 15 bosses", STAT_BOSS, 15, 250),
        new Ach("FIRST STARS", "Earn 3 level stars", STAT_LVLSTARS, 3, 15),
        new Ach("STAR COLLECTOR", "Earn 30 level stars", STAT_LVLSTARS, 30, 60),
        new Ach("PERFECTIONIST", "Earn all 300 level stars", STAT_LVLSTARS, 300, 400),
        new Ach("CAMPAIGN HERO", "Clear 25 levels", STAT_CLEARS, 25, 80),
        new Ach("ZONE CONQUEROR", "Clear 50 levels", STAT_CLEARS, 50, 150),
        new Ach("GALAXY SAVIOR", "Clear all 100 levels", STAT_CLEARS, 100, 500),
        new Ach("RICH ALIEN", "Earn 1000 coins total", STAT_COINS, 1000, 60),
        new Ach("MEGA RICH", "Earn 5000 coins total", STAT_COINS, 5000, 200),
        new Ach("CANNON FODDER", "Fire 50 cannon bolts", STAT_BOLTS, 50, 40),
        new Ach("ON A ROLL", "Reach a 3-day streak", STAT_STREAK, 3, 30),
        new Ach("WEEKLY LOYAL", "Reach a 7-day streak", STAT_STREAK, 7, 100),
        new Ach("DRESSED UP", "Own 3 ships", A_SHIPS, 3, 50),
        new Ach("FLEET COMMANDER", "Own all 8 ships", A_SHIPS, 8, 200),
        new Ach("SURVIVOR", "Survive 10 minutes total", STAT_TIME, 600, 40),
        new Ach("TIME LORD", "Survive 1 hour total", STAT_TIME, 3600, 150),
        new Ach("FULL POWER", "Use 25 power-ups", STAT_POWER, 25, 30),
        new Ach("PHOENIX", "Use Second Chance 10 times", STAT_REVIVES, 10, 50),
        new Ach("TRIPLE THREAT", "Get 10 three-star levels", STAT_3STARS, 10, 80),
        new Ach("ADDICTED", "Play 100 runs", STAT_RUNS, 100, 150),
        new Ach("BOSS MASTER", "Defeat 30 bosses", STAT_BOSS, 30, 400),
        new Ach("CHAIN X5", "Reach a x5 CRAZY chain", STAT_CHAIN, 5, 70),
        new Ach("SHARPSHOOTER", "Fire 200 cannon bolts", STAT_BOLTS, 200, 120),
        new Ach("TIME WARP", "Survive 2 hours total", STAT_TIME, 7200, 300),
        new Ach("STAR MILKY WAY", "Collect 5000 stars in runs", STAT_STARSPICK, 5000, 350),
    };

    // ================= daily missions =================
    public static final MissionDef[] MISSIONS = {
        new MissionDef("Collect # stars", M_STARS, 30),
        new MissionDef("Pull off # near misses", M_NEAR, 12),
        new MissionDef("Grab # bonus coins", M_COINS, 15),
        new MissionDef("Complete # levels", M_CLEARS, 2),
        new MissionDef("Score # in one run", M_SCORE, 1800),
        new MissionDef("Defeat # boss", M_BOSS, 1),
        new MissionDef("Use # power-ups", M_POWER, 3),
        new MissionDef("Earn # three-star levels", M_3STARS, 1),
        new MissionDef("Fire # cannon bolts", M_BOLTS, 12),
        new MissionDef("Survive # seconds total", M_TIME, 180),
        new MissionDef("Reach a x# CRAZY chain", M_CHAIN, 4),
    };

    /**
     * Seven daily coin amounts, one per array slot.
     */
    public static final int[] DAILY_COINS = {20, 30, 40, 60, 80, 120, 200};

    // ================= ships =================
    public static final Ship[] SHIPS = {
        new Ship("GREEN HORNET", "CHAIN HOLDS 0.4S LONGER", COST_STARS, 0, AB_SCOUT, 0xFF39FF5A),
        new Ship("CRIMSON DART", "27% SLIMMER HITBOX", COST_STARS, 20, AB_NEEDLE, 0xFFFF5A46),
        new Ship("GOLD WING", "COINS FLY TO YOU. STARS+20%", COST_STARS, 45, AB_GREED, 0xFFFFD242),
        new Ship("VOID RUNNER", "ENEMIES TRACK 40% SLOWER", COST_COINS, 500, AB_JAMMER, 0xFFBE60FF),
        new Ship("COSMIC GHOST", "STARS DRIFT TO YOU", COST_STARS, 80, AB_SPECTRAL, 0xFF66E8FF),
        new Ship("ROYAL EMPEROR", "SHIELDED AT EVERY START", COST_COINS, 1500, AB_ROYAL, 0xFFFFE066),
        new Ship("NOVA RACER", "CHAIN POINTS DOUBLED", COST_STARS, 120, AB_NOVA, 0xFFFF8A3A),
        new Ship("GALAXY TITAN", "SOAKS 1 HIT. 25S RECHARGE", COST_COINS, 3000, AB_TITAN, 0xFF9FB4D8),
    };

    /**
     * One row of three values per ship, in the same order as SHIPS, so both arrays must keep eight
     * entries in step.
     */
    public static final int[][] SHIP_LANES = {
        {3,1,0}, {2,3,0}, {1,1,5}, {1,4,0}, {0,2,4},
        {1,5,0}, {5,0,0}, {0,5,1},
    };

    /**
     * Returns the fraction of the way from the current title threshold to the next one.
     */
    public static float titleProgress(int xp) {
        int ti = titleIndex(xp);
        // At the top rank there is no next threshold, so progress is full.
        if (ti >= XP_TITLES.length - 1) return 1f;
        int a = XP_TITLES[ti], b = XP_TITLES[ti + 1];
        // For example, xp 2500 gives index 1, a = 1000 and b = 4000, so (2500 - 1000) / 3000 =
        // 0.5.
        return (xp - a) / (float) (b - a);
    }

    /**
     * Scans every threshold and keeps the last index whose threshold xp has reached, so 2500 gives
     * 1 and 60000 or more gives 5.
     */
    public static int titleIndex(int xp) {
        int t = 0;
        // XP below the first threshold of 0 never updates t, so it stays at index 0.
        for (int i = 0; i < XP_TITLES.length; i++) if (xp >= XP_TITLES[i]) t = i;
        return t;
    }

    /** XP threshold of the next title rank, or -1 at max. */
    public static int nextTitleXp(int xp) {
        // For example, xp 2500 sits at index 1, so the next threshold is 4000; from 60000 on there
        // is none and -1 is returned.
        int ti = titleIndex(xp);
        return ti >= XP_TITLES.length - 1 ? -1 : XP_TITLES[ti + 1];
    }
}
