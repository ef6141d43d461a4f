package com.telnevel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * The host's display surface for GameView: a phone-sized bitmap that lockCanvas draws into,
 * with the SurfaceHolder callbacks called as a device calls them.
 */
@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {
    /**
     * One holder per view, so the game and the Device see the same surface.
     */
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public Holder holder() {
        return holder;
    }

    /** A surface whose frames land in {@link #bitmap}; {@link #frames} counts the posted ones. */
    public static final class Holder extends FakeSurfaceHolder {
        Bitmap bitmap;
        volatile long frames = 0;

        /** The surface appears (created, then changed with its size), as when the window shows. */
        public void create(int w, int h) {
            // The bitmap is made only once. A later create with another size keeps the first
            // bitmap and its last frame.
            if (bitmap == null) bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The callbacks are copied first, so a callback that adds or removes callbacks cannot
            // break the loop.
            for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceCreated(this);
            for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) {
                c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
            }
        }

        /** The surface goes away, as when the window hides. */
        public void destroy() {
            for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) c.surfaceDestroyed(this);
        }

        @Override
        public Canvas lockCanvas() {
            // Null before the first create, as a surface that is not ready gives.
            return bitmap == null ? null : new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Only counts the post: the canvas already drew straight into bitmap.
            frames++;
        }

        /** A copy of the last whole frame: GameView draws while it holds this holder's monitor. */
        public synchronized Bitmap snapshot() {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
