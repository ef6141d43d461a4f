package com.telnevel.app;

import android.content.Context;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Consumer;

/** Runs the game as the start command does, each test in a fresh process with fresh services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameCase {
    protected Device d;
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void freshProcess() throws Exception {
        // Launching installs a crash reporter as the default handler. The previous one is kept so
        // it can be put back after each test.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Ads and Iap keep static state that outlives a test. It is cleared here so no test starts
        // with another's loaded ads, billing client or cached product details.
        Ads.INIT_STARTED.set(false);
        Ads.INITIALIZED.set(false);
        Ads.interstitialLoaded = false;
        Ads.rewardedLoaded = false;
        for (String name : new String[] {"client", "listener", "ready", "reportedUnavailable"}) {
            Field f = Iap.class.getDeclaredField(name);
            f.setAccessible(true);
            // Primitive booleans must be set to false, since setting a primitive field to null
            // throws.
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        Field details = Iap.class.getDeclaredField("DETAILS");
        details.setAccessible(true);
        ((Map<?, ?>) details.get(null)).clear();
        // Purchases left by an earlier test would otherwise be granted again.
        BillingClient.heldPurchases().clear();
        d = new Device(System.out);
    }

    @After
    public void closeApp() {
        d.close();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /** Stores a save made by {@code edit} before the app starts. */
    protected static void seed(Consumer<SaveData> edit) {
        // This uses the same preferences file the app reads, so the seeded save is what launch
        // loads.
        SaveData s = new SaveData(new GameView.Store(RuntimeEnvironment.getApplication()
                .getSharedPreferences("retro_space", Context.MODE_PRIVATE)));
        edit.accept(s);
        s.save();
    }

    protected SaveData save() {
        return d.view.save;
    }

    protected World world() {
        return d.field(d.view, "world");
    }

    protected int state() {
        return d.<Integer>field(d.view, "state");
    }

    /** True when a toast with this title has been queued. */
    protected boolean toasted(String title) {
        // The toast and button lists are read under the screen lock, the one the loop holds while
        // it works.
        synchronized (d.screen) {
            for (String[] t : d.<java.util.List<String[]>>field(d.view, "toasts")) {
                if (t[0].equals(title)) return true;
            }
        }
        return false;
    }

    /** Taps the level cell of level {@code n} on the levels screen. */
    protected void tapLevelCell(int n) {
        GameView.Btn cell = null;
        synchronized (d.screen) {
            for (GameView.Btn b : d.<java.util.List<GameView.Btn>>field(d.view, "buttons")) {
                // Level n's cell has id 100 + n - 1, so level 1 is 100. If that level is not on
                // the shown page, cell stays null and the tap throws.
                if (b.id == 100 + n - 1) cell = b;
            }
        }
        d.tap(cell.x + cell.w / 2f, cell.y + cell.h / 2f);
    }

    /** Runs {@code r} between two frames, as the loop thread does its own work. */
    protected void onLoop(Runnable r) {
        synchronized (d.screen) {
            r.run();
        }
    }

    /** From the menu: PLAY, GOT IT! on the first flight, then the intro's launch button. */
    protected void play() {
        d.tap("PLAY");
        // GOT IT! appears only before the first flight.
        if (d.button("GOT IT!") != null) d.tap("GOT IT!");
        // A boss level's intro shows ATTACK! in place of LAUNCH!.
        d.tap(d.button("ATTACK!") != null ? "ATTACK!" : "LAUNCH!");
    }

    /** Something solid lands on the ship. */
    protected void hit() {
        onLoop(() -> {
            World w = world();
            // Invincibility and shield are cleared so the asteroid placed on the ship actually
            // counts as a hit.
            w.player.invT = 0;
            w.player.shieldT = 0;
            World.Obstacle o = new World.Obstacle();
            o.type = World.T_AST;
            o.r = 20;
            o.x = w.player.x;
            o.y = w.player.y;
            o.bmp = PixelArt.ASTEROIDS[0];
            w.obstacles.add(o);
        });
        d.step(64);
    }

    /** A pickup of {@code kind} (0 star, 1 shield, 2 magnet, 3 slow-mo, 4 coin) reaches the ship. */
    protected void pick(int kind) {
        onLoop(() -> {
            World.Pickup p = new World.Pickup();
            p.kind = kind;
            p.r = 13;
            p.x = world().player.x;
            p.y = world().player.y;
            world().pickups.add(p);
        });
        d.step(32);
    }

    /** Keeps the ship out of harm for the rest of the run. */
    protected void safe() {
        // An invincibility of a million seconds never runs out within a test.
        onLoop(() -> world().player.invT = 1e6f);
    }
}
