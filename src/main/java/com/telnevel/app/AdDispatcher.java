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
        // Codes 0 and 1 pick their own callback. Any other byte value falls through to Ads$4.
        switch (action) {
            case 0:
                Ads$1.invoke();
                return;
            case 1:
                Ads$2.invoke();
                return;
            default:
                Ads$4.invoke();
                return;
        }
    }
}
