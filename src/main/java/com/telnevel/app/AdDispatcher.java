package com.telnevel.app;

/**
 * Runs one of the Ads callbacks, selected by a byte code.
 */
public final class AdDispatcher implements Runnable {
    public final byte action;

    public AdDispatcher(byte action) {
        this.action = action;
    }

    @Override
    public final void run() {
        // Codes 0 and 1 pick their own callback. Any other byte value falls through to the
        // rewarded reload.
        switch (action) {
            case 0:
                Ads.loadInterstitial();
                Ads.loadRewarded();
                return;
            case 1:
                Ads.loadInterstitial();
                return;
            default:
                Ads.loadRewarded();
                return;
        }
    }
}
