package com.telnevel.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * App-side implementation of Services: bridges ads, Play Billing and the local Save
 * into the view.
 */
public final class GameServices implements Services, Iap.Listener {
    /**
     * Billing callbacks may run off the UI thread; posts through this handler run on the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Activity activity;
    /** Save reference read by Iap when granting purchases. */
    static volatile SaveData saveRef;
    /** Optional hook run on the MAIN thread when a grant lands. */
    private final Runnable[] grantHook = new Runnable[1];

    /**
     * saveRef is static, so the most recently constructed instance decides which save Iap grants
     * into.
     */
    public GameServices(Activity activity, SaveData save) {
        this.activity = activity;
        saveRef = save;
    }

    /** Set the callback posted to the main thread when a grant lands. */
    public void setGrantHook(Runnable hook) {
        // The hook is kept in a one-slot array. A later call replaces it, and null clears it.
        grantHook[0] = hook;
    }

    /** Persist the current save on the main thread (called after any coin/noads change). */
    public static void persistSave() {
        SaveData s = saveRef;
        // Saving is queued on the main thread. With no save set, nothing is persisted.
        if (s != null) MAIN.post(s::save);
    }

    /** Initializes ads and starts the billing connection. */
    public void start() {
        Ads.init(activity);
        // The application context is passed because the billing client is held statically and
        // outlives this activity.
        Iap.init(activity.getApplicationContext(), this);
    }

    // ---- Services ----

    @Override public boolean adsActive() { return Ads.adsActive(); }
    @Override public boolean interstitialReady() { return Ads.interstitialReady(); }
    @Override public boolean rewardedReady() { return Ads.rewardedReady(); }
    @Override public void showInterstitial(Runnable onClosed) {
        Ads.showInterstitial(activity, onClosed);
    }
    @Override public void showRewarded(String placement, Runnable onRewarded, Runnable onClosed) {
        Ads.showRewarded(activity, placement, onRewarded, onClosed);
    }

    @Override public boolean storeAvailable() { return Iap.storeAvailable(); }
    @Override public boolean ownsRemoveAds() { return Iap.ownsRemoveAds(); }
    @Override public String price(String sku) { return Iap.price(sku); }
    @Override public void purchase(String sku) { Iap.purchase(activity, sku); }
    @Override public void restorePurchases(Runnable onDone) { Iap.restore(onDone); }
    @Override public boolean privacyOptionsAvailable() { return Ads.privacyOptionsAvailable(); }
    @Override public void showPrivacyOptions() { Ads.showPrivacyOptions(activity); }

    // ---- Iap.Listener ----

    @Override public void onStoreReady() { }

    @Override public void onStoreUnavailable() { }

    @Override
    public void onGranted(String sku, int coins, boolean noAds) {
        Runnable hook = grantHook[0];
        // Only the fact that a grant happened reaches the hook. The sku and amounts are dropped,
        // and Iap has already posted this call to the main thread.
        if (hook != null) MAIN.post(hook);
    }

    @Override public void onRunEnded(boolean bankrupt) { }
}
