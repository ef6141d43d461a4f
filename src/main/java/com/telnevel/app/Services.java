package com.telnevel.app;

/**
 * What the game view asks of the platform: ads, the in-app store and the privacy options.
 * {@link GameServices} is the app's implementation.
 */
public interface Services {
    boolean adsActive();
    boolean interstitialReady();
    boolean rewardedReady();
    void showInterstitial(Runnable onClosed);
    /**
     * placement names where the ad is offered, like the AdConfig.PL_* values.
     */
    void showRewarded(String placement, Runnable onRewarded, Runnable onClosed);

    boolean storeAvailable();
    boolean ownsRemoveAds();
    String price(String sku);
    void purchase(String sku);
    void restorePurchases(Runnable onDone);
    boolean privacyOptionsAvailable();
    void showPrivacyOptions();

    /**
     * Called as each run ends, with bankrupt as the caller reports it.
     */
    void onRunEnded(boolean bankrupt);
}
