/*
 * Drives Ads on Robolectric's main looper, with UnityAds told beforehand to fail the next load or
 * show, or how the next show ends. Time moves only through idle, so each retry and callback fires
 * at a known moment. One test checks the interstitial reload backoff; the other checks that a
 * reward comes only from a completed show and that each callback fires once.
 */
package com.telnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Ads' error paths, through the ad stand-in. */
public class AdsTest extends GameCase {
    /**
     * Callback names in firing order; the assertions compare whole sequences.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;

    /**
     * Runs every main-looper task that falls due in that many seconds.
     */
    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void initAds() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ads.init(activity);
        idle(0);
    }

    @Test
    public void aFailedLoadRetriesAfterThirtySecondsThenFiveMinutes() {
        UnityAds.failNextLoad();
        initAds();
        assertTrue(Ads.adsActive());
        assertFalse(Ads.interstitialReady());
        assertTrue(Ads.rewardedReady());
        UnityAds.failNextLoad();
        idle(30);
        UnityAds.failNextLoad();
        idle(30);
        // Loads failed at 0, 30 and 60 s. After the third failure the next try waits 300 s, so at
        // 359 s nothing is loaded, and by 361 s the load has worked and reset the count.
        assertEquals(3, Ads.interstitialFails);
        idle(299);
        assertFalse(Ads.interstitialReady());
        idle(2);
        assertTrue(Ads.interstitialReady());
        assertEquals(0, Ads.interstitialFails);
    }

    @Test
    public void aRewardComesOnlyFromACompletedShowAndEachCallbackOnce() {
        initAds();
        Runnable reward = () -> heard.add("reward"), fail = () -> heard.add("fail");
        UnityAds.endNextShow(UnityAds.UnityAdsShowCompletionState.SKIPPED);
        Ads.showRewarded(activity, AdConfig.PL_REVIVE, reward, fail);
        // This fail arrives before any idle, while the first show is still open.
        Ads.showRewarded(activity, AdConfig.PL_REVIVE, reward, fail);
        assertEquals("a second show while one plays is not ready", List.of("fail"), heard);
        idle(0);
        assertEquals(List.of("fail", "fail"), heard);
        assertTrue("reloaded after close", Ads.rewardedReady());
        UnityAds.failNextShow();
        Ads.showRewarded(activity, AdConfig.PL_REVIVE, reward, fail);
        idle(0);
        assertEquals(3, heard.size());
        Ads.showRewarded(activity, AdConfig.PL_REVIVE, reward, fail);
        idle(0);
        assertEquals(List.of("fail", "fail", "fail", "reward"), heard);
        Ads.showInterstitial(activity, () -> heard.add("closed"));
        idle(0);
        assertEquals("closed", heard.get(4));
        assertTrue(Ads.interstitialReady());
    }
}
