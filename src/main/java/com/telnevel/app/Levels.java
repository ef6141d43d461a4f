/*
 * Builds the campaign's stage parameters from a level number: get derives zone and tier from the
 * number, turns them into one difficulty value, and derives each speed, interval, hazard weight,
 * score target and reward from that value. It then caches the resulting immutable Level. The
 * per-zone arrays supply names, colors, bosses and taunts, and NAMES supplies one title per level.
 * endless builds a separate fixed Level outside the cache, and zoneFirst and zoneLast map a zone
 * to its range of level numbers.
 */
package com.telnevel.app;

/**
 * Campaign structure: 100 levels in 10 zones. Zone N levels 1-9 are normal stages of a
 * zone-specific hazard mix; level 10 of each zone is a boss. Difficulty scales up with
 * every level.
 */
public final class Levels {
    /**
     * Sets both the size of cache and the clamp range in get; NAMES must hold this many entries
     * because get reads NAMES[n - 1].
     */
    private static final int TOTAL = 100;

    /**
     * Read at zone - 1 in get, so this array and the other per-zone arrays below need one entry
     * per zone, ten in all.
     */
    public static final String[] ZONES = {
            "ASTEROID BELT", "ZIGZAG NEBULA", "SAUCER SECTOR", "PLASMA STORM", "CRYSTAL FIELDS",
            "MINE VORTEX", "TWIN MOONS", "HIVE NEXUS", "VOID CORRIDOR", "EMPEROR'S THRONE"
    };
    public static final int[] ZONE_COLORS = {
            0xFF39FF5A, 0xFF39D8FF, 0xFF7A8CFF, 0xFFFF6AD5, 0xFFFFD242,
            0xFFFF8A3A, 0xFF2FE8C8, 0xFFB8FF3A, 0xFFBE60FF, 0xFFFF5A46
    };
    /**
     * Boss levels set bossIndex to zone - 1, which lines up with this array and with BOSS_TAUNTS.
     */
    public static final String[] BOSS_NAMES = {
            "ROCKZILLA", "QUEEN VEX", "MOTHERSHIP OMNI", "TRACTOR KING", "PRISM SERPENT",
            "MINE LORD GRUBB", "THE TWINS", "HIVE MIND", "VOID WRAITH", "EMPEROR ZORGUL"
    };
    public static final String[] BOSS_TAUNTS = {
            "MY ROCKS CRUSH PILOTS!", "MY SWARM NEVER SLEEPS!", "ASSIMILATE THIS!",
            "YOU BELONG TO ME NOW!", "FACE MY SHARD STORM!", "EVERYTHING EXPLODES!",
            "WE ARE LEGION!", "JOIN THE HIVE!", "THE VOID HUNGERS!", "KNEEL, LITTLE PILOT!"
    };

    /** Per-level flavor names (indexed level-1): zone 1-9 normal, 10 its boss, then the same
     *  for the rest of the campaign. */
    private static final String[] NAMES = {
            "FIRST CONTACT", "ROCKY WELCOME", "DRIFT FIELD", "DUST STORM", "CRATER RUN",
            "GRAVITY WELL", "SHATTERED MOON", "SILENT ECHO", "METEOR RAIN", "ROCKZILLA",
            "NEBULA GATE", "WINGED SWARM", "PHANTOM WINGS", "DOUBLE HELIX", "WAVE RIDER",
            "FRACTURED LIGHT", "ECHO CAVES", "HIVE OUTSKIRTS", "STORM FRONT", "QUEEN VEX",
            "SCOUT PATROL", "ORBITAL WATCH", "CROP CIRCLES", "ABDUCTOR LANE", "TRIANGLE ZONE",
            "STEALTH WINGS", "FLEET AMBUSH", "ZERO GRAV", "ARMADA ROAD", "MOTHERSHIP OMNI",
            "CHARGED FIELDS", "ION ALLEY", "HUNTER MOON", "STATIC CLING", "VOLTAGE GATE",
            "ARC RUNNERS", "TESLA MAZE", "FIREWALL", "OVERLOAD", "TRACTOR KING",
            "GLASS DESERT", "PRISM CANYON", "REFRACT", "SHARD RAIN", "DIAMOND DUST",
            "HALL OF MIRRORS", "KALEIDOSCOPE", "GEMSTORM", "BRILLIANCE", "PRISM SERPENT",
            "TRAP DOOR", "TRIGGER HAPPY", "DETONATION LANE", "FUSE RUNNER", "BLAST CORRIDOR",
            "SHORT FUSE", "DEMOLITION ZONE", "CHAIN REACTION", "GROUND ZERO", "MINE LORD GRUBB",
            "ECLIPSE APPROACH", "BINARY SYSTEM", "TIDAL LOCK", "SHADOW PLAY", "PHASE SHIFT",
            "ECHO TWINS", "MIRROR MASSES", "GRAVITY DUEL", "SYZYGY", "THE TWINS",
            "SWARM GATE", "LARVA LANE", "SPORE CLOUD", "HIVE WALL", "QUEEN'S GUARD",
            "HUNGER SWARM", "INFESTATION", "NERVE CENTER", "HIVE FURY", "HIVE MIND",
            "EVENT HORIZON", "DARK PULSE", "NOTHINGNESS", "SILENT SCREAM", "BLACK VEIL",
            "WRAITH WATCH", "SHADOW GATE", "HOLLOW STAR", "THE ABYSS", "VOID WRAITH",
            "THRONE GATE", "ROYAL GUARD", "CROWN OF THORNS", "GOLDEN CAGE", "IMPERIAL FURY",
            "LAST STAND", "FINAL GAUNTLET", "THRONE ROOM", "ALL OR NOTHING", "EMPEROR ZORGUL"
    };

    /**
     * Immutable bundle of a stage's settings; every field is final and set once by the
     * constructor, which get and endless call with the arguments in declared order.
     */
    public static final class Level {
        public final int index;      // 1..100 (endless: 0)
        public final int zone;       // 1..10
        public final int tier;       // 0..9 (9 = boss level)
        public final float diff;     // absolute difficulty, increases across zones
        public final boolean boss;
        public final int bossIndex;  // 0..9 for boss levels, else -1
        public final int duration;   // 0 for boss levels and endless
        public final float speedMul;
        public final float spawnInt;
        public final float starInt;
        public final float pwrInt;
        public final float coinInt;
        /**
         * Relative hazard weights, where a weight of zero marks a hazard not yet unlocked; their
         * sum is not fixed to any total.
         */
        public final float wAst, wZig, wSaucer, wPlasma, wMine;
        public final int score2, score3;
        public final float starFrac2, starFrac3;
        public final int coinFirst;
        public final int bossHp;
        public final String name;      // level name (boss name on boss levels)
        public final String zoneName;
        public final int zoneColor;

        public Level(int index, int zone, int tier, float diff, boolean boss, int bossIndex, int duration,
                float speedMul, float spawnInt, float starInt, float pwrInt, float coinInt,
                float wAst, float wZig, float wSaucer, float wPlasma, float wMine,
                int score2, int score3, float starFrac2, float starFrac3, int coinFirst, int bossHp,
                String name, String zoneName, int zoneColor) {
            this.index = index; this.zone = zone; this.tier = tier; this.diff = diff;
            this.boss = boss; this.bossIndex = bossIndex; this.duration = duration;
            this.speedMul = speedMul; this.spawnInt = spawnInt; this.starInt = starInt;
            this.pwrInt = pwrInt; this.coinInt = coinInt;
            this.wAst = wAst; this.wZig = wZig; this.wSaucer = wSaucer;
            this.wPlasma = wPlasma; this.wMine = wMine;
            this.score2 = score2; this.score3 = score3;
            this.starFrac2 = starFrac2; this.starFrac3 = starFrac3;
            this.coinFirst = coinFirst; this.bossHp = bossHp;
            this.name = name; this.zoneName = zoneName; this.zoneColor = zoneColor;
        }

        /** 1..10 difficulty pips for the stage select (absolute across the campaign). */
        public int pips() {
            // Rounds diff to the nearest whole number and clamps it to 1..10, so level 25 (diff
            // 3.4) shows 3 pips and level 100 (diff 10.9, which rounds to 11) is capped at 10.
            return Math.max(1, Math.min(10, Math.round(diff)));
        }
    }

    /**
     * Filled lazily by get, one slot per level at index n - 1; a filled slot is returned as is, so
     * repeated calls for the same level share one instance.
     */
    private static final Level[] cache = new Level[TOTAL];

    public static Level get(int n) {
        // Out-of-range numbers are clamped rather than rejected: 0 or a negative number gives
        // level 1, and 150 gives level 100.
        n = Math.max(1, Math.min(TOTAL, n));
        if (cache[n - 1] != null) {
            return cache[n - 1];
        }
        // Level 25 gives zone 3, tier 4; level 30 gives zone 3, tier 9, which is that zone's boss.
        int zone = (n - 1) / 10 + 1;
        int tier = (n - 1) % 10;
        float diff = zone + tier * 0.1f;          // 1.0 .. 10.9
        boolean boss = tier == 9;
        // For level 25, diff 3.4 gives 60 + round(20.4) = 80 seconds.
        int duration = boss ? 0 : 60 + Math.round(diff * 6f); // boss levels have no duration
        float speedMul = 1f + 0.155f * diff;      // ~1.16x .. 2.69x
        // Linear in diff; for level 25 it is 1.3 - 2.4 / 9 * 0.96 = 1.044.
        float spawnInt = 1.3f - (diff - 1f) / 9f * 0.96f; // 1.30s .. 0.24s
        float starInt = boss ? 1.8f : 2.6f - 0.12f * diff;
        float pwrInt = boss ? 8f : 13f - diff * 0.55f;
        // hazard weights unlock by zone
        float wAst = 60f;
        // Levels 1 to 5 therefore have no zigzag weight, and level 6 onward always has one.
        float wZig = zone == 1 && tier < 5 ? 0f : 22f;   // from zone 1, tier 5
        float wSaucer = zone >= 3 ? 22f : 0f;             // zone 3+
        float wPlasma = zone >= 4 ? 18f : 0f;            // zone 4+
        float wMine = zone >= 6 ? 14f : 0f;              // zone 6+
        // score targets: boss levels have no duration, so their targets scale with the zone
        int score2, score3;
        if (boss) {
            // For level 30 (zone 3), score2 = 900 + 780 = 1680 and score3 = 1300 + 1020 = 2320.
            score2 = 900 + zone * 260;
            score3 = 1300 + zone * 340;
        } else {
            // For level 25, this gives 80 * 34 = 2720 and 80 * 46 = 3680.
            score2 = Math.round(duration * 34f);
            score3 = Math.round(duration * 46f);
        }
        float starFrac2 = boss ? 0.30f : 0.40f;
        float starFrac3 = boss ? 0.55f : 0.65f;
        // Level 25 gets 25 + 45 + 12 = 82; the level 30 boss gets 25 + 45 + 27 = 97.
        int coinFirst = 25 + zone * 15 + tier * 3;
        // A zone 3 boss gets 15; non-boss levels get 0.
        int bossHp = boss ? 9 + zone * 2 : 0;
        // The coin interval is a flat 7 for every campaign level, and bossIndex is zone - 1 only
        // on boss levels.
        Level lvl = new Level(n, zone, tier, diff, boss, boss ? zone - 1 : -1, duration,
                speedMul, spawnInt, starInt, pwrInt, 7f,
                wAst, wZig, wSaucer, wPlasma, wMine,
                score2, score3, starFrac2, starFrac3, coinFirst, bossHp,
                NAMES[n - 1], ZONES[zone - 1], ZONE_COLORS[zone - 1]);
        cache[n - 1] = lvl;
        return lvl;
    }

    /** Endless mode: a fixed Level with no duration and no boss. */
    public static Level endless() {
        // Built fresh on every call and never cached; index 0 keeps it apart from campaign levels
        // 1..100, both score targets are 999999 and both star fractions are 0.
        return new Level(0, 1, 0, /*diff*/5f, false, -1, /*duration*/0,
                /*speed*/1.55f, /*spawn*/1.02f, /*star*/2.2f, /*pwr*/11f, /*coin*/6.5f,
                /*wAst*/60f, 22f, 0f, 0f, 0f,
                /*score*/999999, 999999, 0f, 0f, /*coinFirst*/0, /*bossHp*/0,
                "ENDLESS VOID", "ENDLESS", 0xFF2FE8C8);
    }

    /**
     * Zone 3 spans levels 21 to 30; neither this method nor zoneLast clamps its argument.
     */
    public static int zoneFirst(int zone) { return (zone - 1) * 10 + 1; }

    public static int zoneLast(int zone) { return zone * 10; }

    private Levels() { }
}
