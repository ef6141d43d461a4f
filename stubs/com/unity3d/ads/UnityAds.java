// Stand-in for the Unity Ads service (see README): only the members this game calls.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the ad service. Every answer comes on the main looper, as the service's
 * do: initialization completes, each load fills its placement, and each show starts and then
 * ends COMPLETED. A test's own call may make the next load fail, or the next show end with
 * another state or fail, to reach the error paths of the game's ad code.
 */
public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowError { VIDEO_PLAYER_ERROR }

    public enum UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static boolean failNextLoad = false;
    private static boolean failNextShow = false;
    private static UnityAdsShowCompletionState nextShowState = UnityAdsShowCompletionState.COMPLETED;

    private UnityAds() {}

    /**
     * Always completes, ignoring the game ID and test mode; the real service can fail.
     */
    public static void initialize(Context context, String gameId, boolean testMode,
            IUnityAdsInitializationListener listener) {
        MAIN.post(listener::onInitializationComplete);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        boolean fail = failNextLoad;
        failNextLoad = false;
        MAIN.post(() -> {
            if (fail) listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill");
            else listener.onUnityAdsAdLoaded(placementId);
        });
    }

    /**
     * Plays no ad and leaves the activity unused.
     */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        boolean fail = failNextShow;
        UnityAdsShowCompletionState state = nextShowState;
        failNextShow = false;
        nextShowState = UnityAdsShowCompletionState.COMPLETED;
        MAIN.post(() -> {
            if (fail) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.VIDEO_PLAYER_ERROR, "failed");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, state);
        });
    }

    /** For tests: the next load reports NO_FILL. */
    public static void failNextLoad() {
        failNextLoad = true;
    }

    /** For tests: the next show ends with {@code state} (for example SKIPPED, closed early). */
    public static void endNextShow(UnityAdsShowCompletionState state) {
        nextShowState = state;
    }

    /** For tests: the next show reports a failure instead of starting. */
    public static void failNextShow() {
        failNextShow = true;
    }
}
