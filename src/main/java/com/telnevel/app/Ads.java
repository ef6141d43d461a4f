package com.telnevel.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thin, defensive wrapper around Unity Ads.
 *
 * Responsibilities:
 *  - Initialize Unity Ads once (a failed initialization may be retried).
 *  - Preload rewarded + interstitial; TRACK readiness ourselves (UnityAds.load callbacks).
 *  - Auto-reload on close / error, with a backoff on load failures.
 */
public final class Ads {

    private Ads() {}

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Set to true once UnityAds.initialize succeeds. */
    static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    /** Guard so init is called at most once. */
    static final AtomicBoolean INIT_STARTED = new AtomicBoolean(false);

    /** Per-format readiness flags. */
    static volatile boolean interstitialLoaded = false;
    static volatile boolean rewardedLoaded = false;

    /** Last Activity passed to init. */
    private static volatile Activity appActivity = null;

    // -------------------------------------------------------------------------
    // Backoff counters
    // -------------------------------------------------------------------------

    /** Consecutive interstitial load failures (resets on success). */
    static int interstitialFails = 0;
    /** Consecutive rewarded load failures (resets on success). */
    static int rewardedFails = 0;

    // -------------------------------------------------------------------------
    // Public accessors
    // -------------------------------------------------------------------------

    /** True once Unity Ads initialized successfully. */
    public static boolean adsActive() {
        return INITIALIZED.get();
    }

    public static boolean rewardedReady() {
        return INITIALIZED.get() && rewardedLoaded;
    }

    public static boolean interstitialReady() {
        return INITIALIZED.get() && interstitialLoaded;
    }

    /** There is no consent form: no options panel ever appears. */
    public static boolean privacyOptionsAvailable() {
        return false;
    }

    /** No-op: no consent form exists. */
    public static void showPrivacyOptions(Activity activity) {}

    // -------------------------------------------------------------------------
    // Init — sole entry point
    // -------------------------------------------------------------------------

    /**
     * Stores the activity and initializes Unity Ads.
     * Idempotent: the initialize call is guarded by INIT_STARTED.
     */
    public static void init(Activity activity) {
        try {
            appActivity = activity;
            // compareAndSet lets only one caller start initialization; a failure clears the flag
            // so a later init() can try again.
            if (INIT_STARTED.compareAndSet(false, true)) {
                UnityAds.initialize(
                        activity.getApplicationContext(),
                        AdConfig.UNITY_GAME_ID,
                        false,
                        new IUnityAdsInitializationListener() {
                            @Override
                            public void onInitializationComplete() {
                                // Set before the loads are posted, because loadInterstitial and
                                // loadRewarded return at once while INITIALIZED is false.
                                INITIALIZED.set(true);
                                // Start loading initial fills for all formats.
                                MAIN.post(() -> {
                                    loadInterstitial();
                                    loadRewarded();
                                });
                            }

                            @Override
                            public void onInitializationFailed(UnityAds.UnityAdsInitializationError err, String msg) {
                                // Allow retry on the next init() call.
                                INIT_STARTED.set(false);
                            }
                        });
            }
        } catch (Throwable t) {
            // Never crash the game.
        }
    }

    // -------------------------------------------------------------------------
    // Backoff pattern
    // -------------------------------------------------------------------------
    // On UnityAds.load() failure:
    //   - wait 30_000 ms (30 s) then retry the same load.
    //   - after 2 consecutive failures, back off to 300_000 ms (5 min) until a
    //     successful load resets the counter.

    static void loadInterstitial() {
        try {
            // Before initialization succeeds this does nothing and schedules no retry; the first
            // loads come from onInitializationComplete.
            if (!INITIALIZED.get()) return;
            UnityAds.load(AdConfig.PLACEMENT_INTERSTITIAL, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    interstitialLoaded = true;
                    interstitialFails = 0;
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError err, String msg) {
                    interstitialLoaded = false;
                    interstitialFails++;
                    // Failures 1 and 2 retry after 30 s; the third and later retry every 5 min
                    // until a load succeeds and sets the count back to 0.
                    long delay = interstitialFails <= 2 ? 30_000L : 300_000L;
                    MAIN.postDelayed(() -> loadInterstitial(), delay);
                }
            });
        } catch (Throwable t) {
            // silently ignore — keep game alive
        }
    }

    static void loadRewarded() {
        try {
            if (!INITIALIZED.get()) return;
            UnityAds.load(AdConfig.PLACEMENT_REWARDED, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    rewardedLoaded = true;
                    rewardedFails = 0;
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError err, String msg) {
                    rewardedLoaded = false;
                    rewardedFails++;
                    // Same schedule as interstitials: 30 s for the first two failures, then 300 s.
                    long delay = rewardedFails <= 2 ? 30_000L : 300_000L;
                    MAIN.postDelayed(() -> loadRewarded(), delay);
                }
            });
        } catch (Throwable t) {
            // silently ignore
        }
    }

    // -------------------------------------------------------------------------
    // Show helpers
    // -------------------------------------------------------------------------

    /**
     * Show the rewarded video. onReward fires ONLY on COMPLETED.
     * Calls onFail on skip, error, or not-ready. Automatically reloads after close.
     */
    public static void showRewarded(Activity activity,
                                    String placementTag,
                                    Runnable onReward,
                                    Runnable onFail) {
        try {
            // A null activity or an ad that is not ready reports failure at once, without a show.
            if (!rewardedReady() || activity == null) {
                if (onFail != null) onFail.run();
                return;
            }
            // Cleared before show, so a second call during playback takes the not-ready path
            // instead of showing the same fill twice.
            rewardedLoaded = false; // mark as consumed before show
            final boolean[] rewarded = {false};
            // done makes sure onReward or onFail runs at most once, even if both complete and
            // failure callbacks arrive.
            final boolean[] done = {false};
            UnityAds.show(activity, AdConfig.PLACEMENT_REWARDED, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowStart(String placementId) {}

                @Override
                public void onUnityAdsShowClick(String placementId) {}

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    if (!done[0]) {
                        done[0] = true;
                        // Only a COMPLETED state grants the reward; a skipped state goes to
                        // onFail.
                        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                            rewarded[0] = true;
                            if (onReward != null) onReward.run();
                        } else {
                            if (onFail != null) onFail.run();
                        }
                    }
                    // Auto-reload after close.
                    loadRewarded();
                }

                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError err, String msg) {
                    if (!done[0]) {
                        done[0] = true;
                        if (onFail != null) onFail.run();
                    }
                    loadRewarded();
                }
            });
        } catch (Throwable t) {
            // A throw from show still reports failure, so the caller is never left waiting.
            if (onFail != null) onFail.run();
        }
    }

    /**
     * Show an interstitial. onClosed fires on close/failure, or right away when
     * no interstitial is ready. Automatically reloads after close.
     */
    public static void showInterstitial(Activity activity, Runnable onClosed) {
        try {
            if (!interstitialReady() || activity == null) {
                if (onClosed != null) onClosed.run();
                return;
            }
            // Marked consumed before show, the same way as the rewarded ad.
            interstitialLoaded = false;
            // onClosed runs once per show, whichever callback comes first.
            final boolean[] done = {false};
            UnityAds.show(activity, AdConfig.PLACEMENT_INTERSTITIAL, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowStart(String placementId) {}

                @Override
                public void onUnityAdsShowClick(String placementId) {}

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    if (!done[0]) {
                        done[0] = true;
                        if (onClosed != null) onClosed.run();
                    }
                    loadInterstitial();
                }

                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError err, String msg) {
                    if (!done[0]) {
                        done[0] = true;
                        if (onClosed != null) onClosed.run();
                    }
                    loadInterstitial();
                }
            });
        } catch (Throwable t) {
            // Any exception still resumes the caller through onClosed.
            if (onClosed != null) onClosed.run();
        }
    }
}
