package com.telnevel.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Single-Activity host for the whole game: owns the {@link GameView}, routes the
 * system back key into the game, keeps the screen on and the bars hidden (immersive),
 * and forwards lifecycle to the view.
 */
public class MainActivity extends Activity {
    /**
     * Created in onCreate and used by every callback after it, so it is never null once the
     * Activity is running.
     */
    private GameView gameView;
    private GameServices services;

    /**
     * Called again in onResume because the system can clear these flags while the app is in the
     * background.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onBackPressed() {
        // If the game does not consume back, the default behaviour runs and the Activity finishes.
        if (!gameView.handleBack()) super.onBackPressed();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first so that failures in the rest of setup are reported too.
        CrashReporter.install(this);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();
        gameView = new GameView(this);
        setContentView(gameView);
        // Built after the view because it takes the view's save object.
        services = new GameServices(this, gameView.save);
        // Grants reported by the services are handed to the game view.
        services.setGrantHook(gameView::onIapGrant);
        // The hook and the view link are set before start(), so grants reported while starting
        // still reach the game.
        gameView.setServices(services);
        services.start();
    }

    @Override public void onDestroy() {
        // The view is torn down while the Activity is still valid, before super runs.
        gameView.onActivityDestroy();
        super.onDestroy();
    }

    @Override public void onPause() {
        super.onPause();
        gameView.onActivityPause();
    }

    @Override public void onResume() {
        super.onResume();
        hideSystemUi();
        gameView.onActivityResume();
    }
}
