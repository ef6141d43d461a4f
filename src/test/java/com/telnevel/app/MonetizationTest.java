/*
 * Checks the monetization rules over a SaveData kept in memory: the daily caps on boosts, doublers
 * and the daily x2, which reset only when the day number changes; the pacing of interstitial ads;
 * and purchase grants, which are paid once per token. Each test builds a fresh SaveData, so
 * nothing is shared between tests.
 */
package com.telnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonetizationTest {
    private static SaveData save() {
        return new SaveData(new SaveDataTest.Memory());
    }

    @Test
    public void dailyCapsHoldWithinADayAndResetOnTheNext() {
        SaveData s = save();
        // The first call sets day 100, so the second call on the same day must keep the caps set
        // by hand and leave dirty false.
        Monetization.resetDailyCaps(s, 100);
        s.capBoost = Monetization.CAP_BOOST;
        s.capDoubler = Monetization.CAP_DOUBLER - 1;
        s.dailyX2 = true;
        s.dirty = false;
        Monetization.resetDailyCaps(s, 100);
        assertFalse(Monetization.boostAvailable(s));
        assertTrue(Monetization.doublerAvailable(s));
        assertFalse(Monetization.dailyX2Available(s));
        assertFalse(s.dirty);
        // A new day number clears every cap and marks the save dirty so it is written.
        Monetization.resetDailyCaps(s, 101);
        assertTrue(Monetization.boostAvailable(s) && Monetization.dailyX2Available(s));
        assertEquals(0, s.capDoubler);
        assertTrue(s.dirty);
    }

    @Test
    public void interstitialsArePaced() {
        long now = 1_000_000_000L;
        // The cases each change one argument from this allowed baseline: ads not removed, 3 runs,
        // a session of 120000 ms, a session count of 3 and no run active. The third and fourth
        // arguments are the time of the last showing and the time of arming.
        assertTrue("warm session", Monetization.interstitialAllowed(false, 3, 0, now, 120_000, 3, false, now));
        assertFalse("ads removed", Monetization.interstitialAllowed(true, 3, 0, now, 120_000, 3, false, now));
        assertFalse("session grace", Monetization.interstitialAllowed(false, 3, 0, now, 120_000, 2, false, now));
        assertFalse("run active", Monetization.interstitialAllowed(false, 3, 0, now, 120_000, 3, true, now));
        assertFalse("too few runs", Monetization.interstitialAllowed(false, 2, 0, now, 120_000, 3, false, now));
        assertFalse("cold session", Monetization.interstitialAllowed(false, 3, 0, now, 119_999, 3, false, now));
        // Once an ad was shown after arming, a session of 0 ms is enough, but the showing must be
        // at least 90000 ms old: 89000 ms fails.
        assertFalse("90 s apart", Monetization.interstitialAllowed(false, 3, now - 89_000, now - 200_000, 0, 3, false, now));
        assertTrue("shown since arming", Monetization.interstitialAllowed(false, 3, now - 90_000, now - 200_000, 0, 3, false, now));
        // When arming comes after the last showing, the session has to be warm again, and 0 ms is
        // too little.
        assertFalse("armed after the last one", Monetization.interstitialAllowed(false, 3, now - 90_000, now - 50_000, 0, 3, false, now));
    }

    @Test
    public void aPurchaseTokenIsGrantedOnce() {
        SaveData s = save();
        // A second grant for the same token pays nothing and leaves the coins at 6000.
        assertEquals(6000, Monetization.applyPurchase(s, IapCatalog.SKU_COINS_6000, "a"));
        assertEquals(0, Monetization.applyPurchase(s, IapCatalog.SKU_COINS_6000, "a"));
        assertEquals(6000, s.coins);
        assertEquals(0, Monetization.applyPurchase(s, IapCatalog.SKU_REMOVE_ADS, "b"));
        assertTrue(s.noads);
        // An unknown product pays nothing, and its token is not kept: lastToken holds only "b,a",
        // newest first.
        assertEquals(0, Monetization.applyPurchase(s, "com.other.sku", "c"));
        assertEquals("b,a", s.lastToken);
        // A null or empty token is never stored, so the same purchase pays again each time.
        assertEquals("no token is never remembered", 1000, Monetization.applyPurchase(s, IapCatalog.SKU_COINS_1000, null));
        assertEquals(1000, Monetization.applyPurchase(s, IapCatalog.SKU_COINS_1000, ""));
        // Eight more tokens push the list to its cap of eight, so "a" drops out and a later
        // purchase with token "a" is paid again.
        for (int i = 0; i < 8; i++) Monetization.applyPurchase(s, IapCatalog.SKU_COINS_1000, "t" + i);
        assertEquals("the newest eight stay", 8, s.lastToken.split(",").length);
        assertEquals(6000, Monetization.applyPurchase(s, IapCatalog.SKU_COINS_6000, "a"));
    }
}
