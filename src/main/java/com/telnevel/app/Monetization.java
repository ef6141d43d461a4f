package com.telnevel.app;

/**
 * Pure rules for the real-money / ad-revenue layer: caps, purchase idempotency
 * and interstitial pacing.
 */
public final class Monetization {
    private Monetization() {}

    /** Per-run / per-day ad caps. */
    public static final int CAP_ADREVIVE_PER_RUN = 1;
    public static final int CAP_BOOST = 2;
    public static final int CAP_DOUBLER = 3;
    /** Fixed reward for the Coin Boost rewarded ad. */
    public static final int REWARD_BOOST_COINS = 150;

    /** Interstitial frequency guards. */
    public static final int INTER_MIN_RUNS = 3;
    public static final int FIRST_SESSION_GRACE_RUNS = 3;
    public static final long INTER_MIN_MS = 90_000L;
    public static final long SESSION_WARMUP_MS = 120_000L;

    // ---------------- rewarded / revive availability ----------------

    public static boolean adReviveAvailable(SaveData s, boolean inRun, boolean reviveArmed) {
        // Only the run state matters here, so one revive ad is offered per run while no revive is
        // already armed.
        return inRun && !reviveArmed;
    }

    public static boolean boostAvailable(SaveData s) { return s.capBoost < CAP_BOOST; }
    public static boolean doublerAvailable(SaveData s) { return s.capDoubler < CAP_DOUBLER; }
    public static boolean dailyX2Available(SaveData s) { return !s.dailyX2; }

    /**
     * Reset the per-day ad caps and the Daily 2x flag when the day changes.
     */
    public static void resetDailyCaps(SaveData s, long dayNow) {
        // Runs at most once per day value. Calling it again on the same day leaves the counts
        // unchanged.
        if (s.capDay == dayNow) return;
        s.capDay = dayNow;
        s.capBoost = 0;
        s.capDoubler = 0;
        s.dailyX2 = false;
        // Marks the save so the reset values are persisted.
        s.dirty = true;
    }

    // ---------------- interstitial pacing ----------------

    public static boolean interstitialAllowed(boolean noAds, int runsTaken, long lastInterMs,
            long interArmedAtMs, long sessionMs, int runsThisSession, boolean runActive,
            long nowMs) {
        if (noAds) return false;
        // The session grace is checked in addition to the lifetime count below.
        if (runsThisSession < FIRST_SESSION_GRACE_RUNS) return false;
        if (runActive) return false;
        if (runsTaken < INTER_MIN_RUNS) return false;
        // lastInterMs of 0 means no interstitial has been shown yet, so the 90 s spacing is
        // skipped.
        if (lastInterMs > 0 && nowMs - lastInterMs < INTER_MIN_MS) return false;
        // && binds tighter than ||. The call is ready if an ad was shown since arming, or if 120 s
        // of session time has passed.
        boolean ready = lastInterMs > 0 && lastInterMs >= interArmedAtMs
                || sessionMs >= SESSION_WARMUP_MS;
        return ready;
    }

    // ---------------- idempotent purchase apply ----------------

    /**
     * Apply one purchase. Idempotent on the token: the same {@code purchaseToken}
     * is never granted twice. Returns the coins granted this call (0 for the no-ads
     * SKU, an unknown SKU or a duplicate).
     *
     * @param sku   one of the Monetization SKU ids (e.g. removeads / coins_1000)
     * @param token the purchaseToken used as the idempotency key
     */
    public static int applyPurchase(SaveData s, String sku, String token) {
        if (token == null) token = "";
        // An empty token is never looked up and never recorded, so the duplicate guard applies
        // only to non-empty tokens.
        if (token.length() > 0 && tokenSeen(s.lastToken, token)) return 0;
        int granted = 0;
        if (Monetization.SKU_NOADS.equals(sku)) {
            s.noads = true;
        } else if (Monetization.SKU_COINS_1000.equals(sku)) {
            granted = 1000;
        } else if (Monetization.SKU_COINS_6000.equals(sku)) {
            granted = 6000;
        } else if (Monetization.SKU_COINS_12000.equals(sku)) {
            granted = 12000;
        } else {
            // Returns before the token is remembered, so an unknown SKU leaves the ring unchanged.
            return 0; // unknown SKU: never grant
        }
        // The no-ads SKU grants 0 coins but still records its token.
        if (granted > 0) s.coins += granted;
        s.lastToken = rememberToken(s.lastToken, token);
        s.dirty = true;
        return granted;
    }

    /** True if {@code token} is already in the bounded seen-token ring. */
    private static boolean tokenSeen(String csv, String token) {
        if (csv == null || csv.isEmpty() || token.isEmpty()) return false;
        // The value is a comma-separated string, so a token that contains a comma cannot match.
        for (String t : csv.split(","))
            if (token.equals(t)) return true;
        return false;
    }

    /** Push {@code token} to the front of the ring, keeping the newest 8.
     *  Pure: never persists. */
    private static String rememberToken(String csv, String token) {
        // An empty token leaves the ring as it was, with null normalised to "".
        if (token.isEmpty()) return csv == null ? "" : csv;
        java.util.ArrayList<String> ring = new java.util.ArrayList<>();
        if (csv != null && !csv.isEmpty())
            for (String t : csv.split(",")) if (!t.isEmpty() && !t.equals(token)) ring.add(t);
        ring.add(0, token);
        while (ring.size() > 8) ring.remove(ring.size() - 1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ring.size(); i++) { if (i > 0) b.append(','); b.append(ring.get(i)); }
        return b.toString();
    }

    // ---------------- SKU ids ----------------
    private static final String SKU_NOADS = "com.telnevel.app.removeads";
    private static final String SKU_COINS_1000 = "com.telnevel.app.coins_1000";
    private static final String SKU_COINS_6000 = "com.telnevel.app.coins_6000";
    private static final String SKU_COINS_12000 = "com.telnevel.app.coins_12000";
}
