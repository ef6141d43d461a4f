package com.telnevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The device's part, no more: it launches MainActivity, gives GameView a phone-sized surface,
 * moves the clock on in 1/60 s steps (running what Handlers posted on the main looper), and
 * does what a user does: taps, drags, waiting, the back key, leaving and coming back, closing
 * and relaunching the app. It can also save the screen as a PNG and show the stored preferences.
 */
public final class Device {
    /**
     * The size given to the surface at every launch and every return to the foreground.
     */
    public static final int WIDTH = 480, HEIGHT = 854;

    private final PrintStream log;
    private ActivityController<MainActivity> controller;
    MainActivity activity;
    GameView view;
    Screen.Holder screen;
    private boolean shown = false;
    private long downTime;

    public Device(PrintStream log) {
        this.log = log;
    }

    /** Launches the app and shows its window. */
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // GameView is the first child of the content frame.
        view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // step waits on screen.frames, the count of frames drawn into this holder.
        screen = ((Screen) Shadow.extract(view)).holder();
        screen.create(WIDTH, HEIGHT);
        shown = true;
        step(100);
    }

    /** Moves the clock on by {@code ms} in frames of {@code frameMs}, each drawn before the next. */
    public void step(long ms, long frameMs) {
        // Without a surface nothing is drawn, so frames are not awaited.
        boolean drawing = shown;
        for (long t = 0; t < ms; t += frameMs) {
            long before = screen.frames;
            // Runs what Handlers posted during this slice of the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs));
            // Frames are drawn off this thread, so the real clock caps each wait at 300 ms.
            long end = System.currentTimeMillis() + 300;
            while (drawing && screen.frames <= before) {
                // After one timeout, later frames in this call are not awaited either.
                if (System.currentTimeMillis() > end) drawing = false; // the loop has stopped
                try { Thread.sleep(1); } catch (InterruptedException e) { return; }
            }
        }
    }

    public void step(long ms) {
        step(ms, 16);
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Every event of one gesture carries the DOWN's downTime, as MotionEvent expects.
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Held for 48 ms, three frames, so the press is seen before the release.
        step(48);
        touch(MotionEvent.ACTION_UP, x, y);
        // 96 ms afterwards lets the tap's effect be drawn.
        step(96);
    }

    /** Taps the centre of the button now labelled {@code label}. */
    public void tap(String label) {
        GameView.Btn b = button(label);
        if (b == null) throw new IllegalStateException("no button " + label + " on screen");
        tap(b.x + b.w / 2f, b.y + b.h / 2f);
    }

    /** The button now on screen with that label, or null. */
    public GameView.Btn button(String label) {
        synchronized (screen) {
            // Reads GameView's private buttons list; labels must match exactly.
            for (GameView.Btn b : this.<List<GameView.Btn>>field(view, "buttons")) {
                if (b.label.equals(label)) return b;
            }
        }
        return null;
    }

    /** The back key; returns false when it closed the app. */
    public boolean back() {
        activity.onBackPressed();
        step(48);
        // Only a finishing activity counts as closed, and its controller is then torn down.
        if (!activity.isFinishing()) return true;
        close();
        return false;
    }

    /** The app goes to the background: paused, stopped, its surface gone. */
    public void background() {
        // Same order as on a device: paused, surface lost, stopped.
        controller.pause();
        screen.destroy();
        controller.stop();
        shown = false;
        step(48);
    }

    /** The app comes back to the foreground. */
    public void foreground() {
        controller.restart().resume();
        screen.create(WIDTH, HEIGHT);
        shown = true;
        step(100);
    }

    /** Closes the app (its stored preferences stay). */
    public void close() {
        // Already closed, so a second close does nothing.
        if (controller == null) return;
        // A backgrounded app was already paused and stopped, with its surface gone.
        if (shown) {
            controller.pause();
            screen.destroy();
            controller.stop();
        }
        controller.destroy();
        controller = null;
        shown = false;
        // Runs what the teardown posted so it does not spill into the next launch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void relaunch() {
        close();
        launch();
    }

    public Bitmap shot(String file) throws Exception {
        Bitmap b = screen.snapshot();
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return b;
    }

    /** The stored preferences, as the device's shell shows the app's preference file. */
    public String prefs() {
        StringBuilder sb = new StringBuilder("<map>\n");
        Map<String, ?> all = activity.getSharedPreferences("retro_space", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            // Every value is printed as a string element, whatever its stored type.
            sb.append("    <string name=\"").append(e.getKey()).append("\">").append(e.getValue())
                    .append("</string>\n");
        }
        return sb.append("</map>").toString();
    }

    /** Runs one script action, printing it first. */
    public void run(String action) throws Exception {
        String[] a = action.trim().split("\\s+", 2);
        // Blank lines do nothing and are not logged.
        if (a[0].isEmpty()) return;
        log.println("> " + action.trim());
        String arg = a.length > 1 ? a[1] : "";
        String[] xy = arg.split("\\s+");
        switch (a[0]) {
            case "tap":
                // "tap 120 300" taps a point; anything else, such as "tap PLAY", is a button
                // label.
                if (xy.length == 2 && xy[0].matches("[0-9.]+")) {
                    tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                } else {
                    tap(arg);
                }
                break;
            case "press": touch(MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1])); step(16); break;
            case "move": touch(MotionEvent.ACTION_MOVE, Float.parseFloat(xy[0]), Float.parseFloat(xy[1])); step(16); break;
            case "release": touch(MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1])); step(16); break;
            case "wait": {
                // "wait 30 GIVE UP": at most 30 s, until that button shows
                String[] w = arg.split("\\s+", 2);
                // Polls every 96 ms; without a label, for example "wait 2", it simply waits 2 s.
                for (long t = 0; t < Float.parseFloat(w[0]) * 1000; t += 96) {
                    if (w.length > 1 && button(w[1]) != null) break;
                    step(96);
                }
                break;
            }
            case "back": if (!back()) log.println("  app closed"); break;
            case "background": background(); break;
            case "foreground": foreground(); break;
            case "relaunch": relaunch(); break;
            case "shot": shot(arg); log.println("  wrote " + arg); break;
            case "prefs": log.println(prefs()); break;
            default: throw new IllegalArgumentException("unknown action: " + action);
        }
    }

    /** A private field of the game, read as the tests and the script need it. */
    @SuppressWarnings("unchecked")
    <T> T field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared by that exact class, not inherited ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
