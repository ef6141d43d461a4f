package com.telnevel.app;

/**
 * Unity Ads configuration: game id, placement ids and the tags of the
 * rewarded placements.
 */
public final class AdConfig {
    private AdConfig() {}

    public static final boolean TEST_MODE = false;

    // === Ad Unit IDs — get these from console.unity.com ===
    public static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";

    /**
     * showRewarded always shows this placement, whatever tag it is given; these ids must match the
     * placements set up for UNITY_GAME_ID.
     */
    public static final String PLACEMENT_REWARDED = "PSD_Rewarded_Android";
    public static final String PLACEMENT_INTERSTITIAL = "PSD_Interstitial_Android";
    public static final String PLACEMENT_BANNER = "PSD_Banner_Android";

    /**
     * Tags callers pass to Ads.showRewarded to say what a reward is for.
     */
    public static final String PL_BOOST = "boost";
    public static final String PL_DOUBLER = "doubler";
    public static final String PL_DAILY2X = "daily2x";
    public static final String PL_REVIVE = "revive";
}
