/*
 * Holds the per-zone look of a scrolling sky. Static tables indexed by a zone id from 0 to 9 give
 * star colours, density and speed factors, a sky tint, a prop kind and count, and an ambient event
 * type. set picks the zone and view size, clears state and scatters the props. update advances
 * time, moves props down with wrap-around, and runs a timer that alternates idle gaps with one
 * timed ambient event. drawTint, drawProps and drawAmbient then paint that state onto a caller's
 * Canvas and Paint, setting colour and style themselves. A zone outside 0 to 9 gets neutral
 * values, no props and no visible events.
 */
package com.telnevel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * Per-zone sky styling: a star palette, a particle density, a drift speed, a faint sky tint,
 * slow zone props and occasional animated ambient events.
 */
public final class ZoneTheme {

    public static final int NEUTRAL = 10;

    // star palettes (3 tints each)
    private static final int[][] STAR_PAL = {
        {0xFF9FB4D8, 0xFFCDE1FF, 0xFFEAF2E8},
        {0xFF9FE8FF, 0xFFCDEFFF, 0xFFFFFFFF},
        {0xFFA9C4FF, 0xFFD6E4FF, 0xFFFFFFFF},
        {0xFFE8B4FF, 0xFFF4D9FF, 0xFFFFFFFF},
        {0xFFE8D9A0, 0xFFFFF3B0, 0xFFFFFFFF},
        {0xFFE8B08A, 0xFFFFD9B0, 0xFFFFEEDD},
        {0xFFA0E8DC, 0xFFD2FFF5, 0xFFFFFFFF},
        {0xFFC2E89A, 0xFFE2FFC2, 0xFFFFFFFF},
        {0xFFB49FFF, 0xFFD9C2FF, 0xFFFFFFFF},
        {0xFFE8A0A0, 0xFFFFD9A0, 0xFFFFFFFF}
    };
    /**
     * Per-zone multipliers, indexed by zone id; density() and speed() return 1 for any zone
     * outside 0 to 9.
     */
    private static final float[] DENSITY = {0.7f, 1.0f, 1.2f, 1.1f, 1.3f, 1.0f, 1.1f, 1.2f, 1.3f, 1.3f};
    private static final float[] SPEED = {0.7f, 1.0f, 1.1f, 1.4f, 1.0f, 0.9f, 1.2f, 1.0f, 1.8f, 2.0f};
    // sky tint color (alpha baked): zone -> ARGB, 0 none
    private static final int[] TINT = {
        0x3312291A, 0x330E2B36, 0x3312224A, 0x3833112E, 0x4033270C,
        0x38331A06, 0x400E3236, 0x401E3310, 0x401F1038, 0x403A0D14
    };

    // prop kind + count per zone
    static final int P_NONE = 0, P_ASTEROID = 1, P_SAUCER = 2, P_CRYSTAL = 3,
            P_MOON = 4, P_RIBBON = 5, P_HEX = 6, P_STREAK = 7, P_SPIRE = 8;
    /**
     * One prop kind per zone; PROP_COUNT gives how many of that kind set places, and zone 8's
     * falling streaks come from the fixed loop at the end of drawProps instead.
     */
    private static final int[] PROP_KIND = {P_ASTEROID, P_RIBBON, P_SAUCER, P_RIBBON, P_CRYSTAL,
            P_NONE, P_MOON, P_HEX, P_STREAK, P_SPIRE};

    // ambient event per zone: occasional animated phenomena
    static final int A_NONE = 0, A_METEOR = 1, A_AURORA = 2, A_RADAR = 3, A_LIGHTNING = 4,
            A_GLINTS = 5, A_VORTEX = 6, A_ECLIPSE = 7, A_HIVEPULSE = 8, A_RIPPLE = 9, A_GOLDSWEEP = 10;
    /**
     * Zone id to ambient event type, read by nextGap, startEvent and drawAmbient, so all three
     * stay in step.
     */
    private static final int[] AMBIENT = {A_METEOR, A_AURORA, A_RADAR, A_LIGHTNING,
            A_GLINTS, A_VORTEX, A_ECLIPSE, A_HIVEPULSE, A_RIPPLE, A_GOLDSWEEP};
    /**
     * Per-zone prop count; set also stops at MAXP, so a larger entry would be cut to 3.
     */
    private static final int[] PROP_COUNT = {3, 2, 2, 2, 3, 0, 2, 0, 0, 3};
    private static final int MAXP = 3;

    /**
     * Shared random source, drawn from at set time and again during update for respawn positions,
     * event seeds and gaps.
     */
    private final Random rng;
    /**
     * Defaults used only until set supplies the real view size.
     */
    private float viewWidth = 480, viewHeight = 854;
    /**
     * -1 until set; every table lookup first checks the 0 to 9 range.
     */
    private int zone = -1;
    /**
     * Seconds since set, in dt units; drives the sine-based motion of props and events.
     */
    private float time = 0;

    // props (parallel arrays)
    private final float[] posX = new float[MAXP], posY = new float[MAXP], size = new float[MAXP],
            velocity = new float[MAXP], rotation = new float[MAXP], phase = new float[MAXP];
    /**
     * Parallel to the float arrays: prop i uses index i everywhere, and only indexes below
     * propCount are live.
     */
    private final int[] kind = new int[MAXP];
    private int propCount = 0;

    // ambient event state
    private float evT = -1f;     // elapsed, -1 idle
    /**
     * Length of the running event, set by startEvent for its type.
     */
    private float evDur = 1f;
    private float eventSeed = 0f;      // per-event random seed
    /**
     * Idle countdown to the next event; it only decreases while evT is negative.
     */
    private float nextEvent = 7f;

    public ZoneTheme(Random rng) {
        this.rng = rng;
    }

    public void set(int zoneId, float w, float h) {
        zone = zoneId;
        viewWidth = w;
        viewHeight = h;
        time = 0;
        propCount = 0;
        evT = -1f;
        // The first gap uses fixed Util.randFloat arguments; later gaps come from nextGap, which
        // varies by event type.
        nextEvent = Util.randFloat(4f, 4f, rng); // first event soon-ish
        // An out-of-range zone keeps zero props, but the event timer still cycles; drawAmbient
        // then draws nothing.
        if (zoneId < 0 || zoneId >= 10) {
            return;
        }
        int count = PROP_COUNT[zoneId];
        for (int i = 0; i < count && i < MAXP; i++) {
            kind[i] = PROP_KIND[zoneId];
            // Keeps a 40 px margin on both sides: at width 480 the x lies between 40 and 440.
            posX[i] = 40 + rng.nextFloat() * (viewWidth - 80);
            posY[i] = rng.nextFloat() * viewHeight;
            // Zone 9's spires take their size from their own randFloat arguments.
            size[i] = zoneId == 9 ? Util.randFloat(50f, 60f, rng) : Util.randFloat(66f, 34f, rng);
            velocity[i] = Util.randFloat(26f, 14f, rng);
            // 6.28 is about one full turn in radians, so angle and phase start anywhere on the
            // circle.
            rotation[i] = rng.nextFloat() * 6.28f;
            phase[i] = rng.nextFloat() * 6.28f;
            propCount++;
        }
    }

    public float density() {
        return zone >= 0 && zone < 10 ? DENSITY[zone] : 1f;
    }

    public float speed() {
        return zone >= 0 && zone < 10 ? SPEED[zone] : 1f;
    }

    public int[] starPalette() {
        // The fallback is a new array each call, while a valid zone returns the table row itself,
        // so a caller writing into it changes that zone's palette.
        return zone >= 0 && zone < 10 ? STAR_PAL[zone] : new int[]{0xFF9FB4D8, 0xFFCDE1FF, 0xFFFFFFFF};
    }

    public int tint() {
        return zone >= 0 && zone < 10 ? TINT[zone] : 0;
    }

    private float nextGap() {
        // Lightning and eclipse have their own gap ranges; every other type, and an invalid zone,
        // share one.
        int t = zone < 0 || zone >= 10 ? A_NONE : AMBIENT[zone];
        if (t == A_LIGHTNING) {
            return Util.randFloat(6f, 8f, rng);
        }
        if (t == A_ECLIPSE) {
            return Util.randFloat(10f, 20f, rng);
        }
        return Util.randFloat(8f, 6f, rng);
    }

    /** deterministic pseudo-random in [0,1) from an integer seed mixed with the event seed */
    private float seededRandom(int i) {
        // Math.sin gives a value in [-1,1]; the modulo leaves anything strictly inside unchanged
        // and maps ±1 to 0, so the absolute value lands in [0,1). The same i and eventSeed always
        // give the same number.
        double v = Math.sin(i * 17.77 + eventSeed * 97.13);
        return (float) Math.abs(v % 1.0);
    }

    private void startEvent() {
        int t = zone < 0 || zone >= 10 ? A_NONE : AMBIENT[zone];
        // A fresh seed per event, fixed for its whole run, so seeded positions stay still from
        // frame to frame.
        eventSeed = rng.nextFloat();
        switch (t) {
            case A_METEOR: evDur = 0.5f; break;
            case A_AURORA: evDur = 1.6f; break;
            case A_RADAR: evDur = 2.4f; break;
            case A_LIGHTNING: evDur = 0.12f; break;
            case A_GLINTS: evDur = 1.5f; break;
            case A_VORTEX: evDur = 0.8f; break;
            case A_ECLIPSE: evDur = 2.2f; break;
            case A_HIVEPULSE: evDur = 1.2f; break;
            case A_RIPPLE: evDur = 1.4f; break;
            case A_GOLDSWEEP: evDur = 0.9f; break;
            default: evDur = 1f; break;
        }
        // evT of zero marks the event as running; update advances it from here.
        evT = 0f;
    }

    public void update(float dt) {
        time += dt;
        for (int i = 0; i < propCount; i++) {
            posY[i] += velocity[i] * dt;
            rotation[i] += dt * 0.4f;
            // Wraps once the top edge is 40 px below the bottom. With size 60 and height 854 that
            // is at posY 955, and the prop moves to -90, just above the top.
            if (posY[i] - size[i] > viewHeight + 40) {
                posY[i] = -size[i] - 30;
                posX[i] = 40 + rng.nextFloat() * (viewWidth - 80);
            }
            if (kind[i] == P_SAUCER) {
                // Saucers sway sideways at up to 22 px per second, each with its own phase.
                posX[i] += (float) Math.sin(time * 0.5f + phase[i]) * 22f * dt;
            }
        }
        if (evT >= 0f) {
            evT += dt;
            // The event runs until evT passes evDur, then the idle countdown restarts from
            // nextGap.
            if (evT > evDur) {
                evT = -1f;
                nextEvent = nextGap();
            }
        } else {
            nextEvent -= dt;
            if (nextEvent <= 0f) {
                startEvent();
            }
        }
    }

    /** draws the running ambient event, if any */
    public void drawAmbient(Canvas c, Paint p) {
        if (evT < 0f || zone < 0 || zone >= 10) {
            return;
        }
        int e = AMBIENT[zone];
        // Progress from 0 to 1, because update turns evT back to -1 once it passes evDur.
        float u = evT / evDur;
        switch (e) {
            case A_METEOR: { // diagonal streak crossing the sky
                // Meteor example: at u 0.5 and height 854 the streak top is at y 344.3 and x is 80
                // plus a seeded offset between 0.2 and 0.8 of the width.
                float sx = 160f * u + (eventSeed * 0.6f + 0.2f) * viewWidth, sy = -40f + viewHeight * 0.9f * u;
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xCCFFFFFF);
                c.drawRect(sx, sy, sx + 2.5f, sy + 34f, p);
                p.setColor(0x66FFFFFF);
                c.drawRect(sx - 2f, sy + 30f, sx + 6f, sy + 52f, p);
                break;
            }
            case A_AURORA: { // sinusoidal curtain bands
                // Alpha rises and falls as a sine over the event, peaking at 25 (0.1 of 255) at
                // mid-event, then shifts into the colour's top byte.
                int a = (int) (255f * (0.1f * (float) Math.sin(Math.min(1f, u) * Math.PI)));
                p.setStyle(Paint.Style.FILL);
                p.setColor((a << 24) | 0x39D8FF);
                for (int b = 0; b < 3; b++) {
                    float by = viewHeight * (0.18f + b * 0.12f)
                            + (float) Math.sin(time * 0.7f + b) * 18f;
                    c.drawRect(0, by, viewWidth, by + 26f, p);
                }
                break;
            }
            case A_RADAR: { // rotating sweep wedge with range rings
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x1439D8FF);
                float cx = viewWidth / 2f;
                // The wedge is 52 degrees wide, centred on evT times 150 degrees; at 2.4 seconds
                // that is 360, so one event sweeps a full turn around the top-centre point.
                c.drawArc(cx - 260f, -260f, cx + 260f, 260f, evT * 150f - 26f, 52f, true, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1.5f);
                p.setColor(0x3339D8FF);
                c.drawCircle(viewWidth / 2f, 0, 180f, p);
                c.drawCircle(viewWidth / 2f, 0, 260f, p);
                p.setStyle(Paint.Style.FILL);
                break;
            }
            case A_LIGHTNING: { // faint full flash + jagged stroke
                // The flash fades from alpha 30 at the start to 0 at the end.
                int a = (int) ((1f - u) * 0.12f * 255f);
                p.setStyle(Paint.Style.FILL);
                p.setColor((a << 24) | 0xFFE8F5);
                c.drawRect(0, 0, viewWidth, viewHeight, p);
                p.setColor(0xEEFFE8F5);
                float x = viewWidth * (0.25f + 0.5f * eventSeed), y = 0;
                for (int k = 0; k < 8; k++) {
                    // Eight segments, each dropping 0.06 of the height (0.48 in all) and shifting
                    // sideways by a seeded amount within ±22 px.
                    float nx = x + (seededRandom(k) - 0.5f) * 44f, ny = y + viewHeight * 0.06f;
                    c.drawRect(Math.min(x, nx), Math.min(y, ny), Math.max(x, nx) + 2.5f, Math.max(y, ny) + 2.5f, p);
                    x = nx;
                    y = ny;
                }
                break;
            }
            case A_GLINTS: { // 6 twinkling sparkles
                p.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 6; i++) {
                    // Seeded x: with width 480 and seed 0.5, glint 1 gives (173 + 250) % 480 =
                    // 423, plus 12, so x is 435.
                    float bx = 12 + ((i * 173 + (int) (eventSeed * 500)) % (int) viewWidth);
                    float by = viewHeight * (0.1f + ((i * 0.17f + eventSeed) % 0.7f));
                    float s = 5f + 4f * (float) Math.sin(time * 9f + i);
                    p.setColor(0xCCE8D9A0);
                    c.drawRect(bx - 1.5f, by - s, bx + 1.5f, by + s, p);
                    c.drawRect(bx - s, by - 1.5f, bx + s, by + 1.5f, p);
                }
                break;
            }
            case A_VORTEX: { // contracting swirl arcs
                // Each of the three arcs, radii 160, 230 and 300, shrinks by up to 60 px over the
                // event while its start angle turns 40 degrees per second.
                float shrink = u * 60f;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2f);
                p.setColor(0x46FF8A3A);
                for (int i = 0; i < 3; i++) {
                    float ring = i * 70;
                    c.drawArc(viewWidth / 2f - 160f - ring + shrink, viewHeight * 0.18f - 160f - ring + shrink,
                            viewWidth / 2f + 160f + ring - shrink, viewHeight * 0.18f + 160f + ring - shrink,
                            time * 40f + 40f, 120f, false, p);
                }
                p.setStyle(Paint.Style.FILL);
                break;
            }
            case A_ECLIPSE: { // two dark discs drifting closer
                // The moon disc slides from 0.7 of the width plus 40 to 0.7 of the width; the sun
                // disc stays at 0.3 of the width.
                float sunX = viewWidth * 0.3f, moonX = (1f - u) * 40f + viewWidth * 0.7f, sy = viewHeight * 0.16f;
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF0A1220);
                c.drawCircle(sunX, sy, 74f, p);
                c.drawCircle(moonX, sy, 96f, p);
                // glow ring when they come close
                float align = 1f - Math.abs(sunX - moonX) / 170f;
                align = Math.max(0f, align);
                // The ring shows only when the disc centres are under 85 px apart, with alpha up
                // to 120 as the gap closes.
                if (align > 0.5f) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2.5f);
                    p.setColor((((int) (align * 120f)) << 24) | 0x2F8A80);
                    c.drawCircle(moonX, sy, 100f, p);
                }
                p.setStyle(Paint.Style.FILL);
                break;
            }
            case A_HIVEPULSE: { // pulsing staggered grid
                // Alpha pulses from 15 at the ends of the event to 28 at mid-event.
                int a = (int) (255f * (0.06f + 0.05f * (float) Math.sin(Math.min(1f, u) * Math.PI)));
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1f);
                p.setColor((a << 24) | 0xC2E89A);
                float hex = 42f;
                // row and col step by 42 through int compound assignment, covering the view in
                // cells.
                for (int row = 0; row < viewHeight; row += hex) {
                    for (int col = 0; col < viewWidth; col += hex) {
                        // Odd rows shift right by half a cell (21 px), giving the staggered
                        // layout.
                        float cx = col + ((row / (int) hex) % 2) * (hex / 2), cy = row;
                        c.drawRect(cx, cy, cx + 16f, cy + 16f, p);
                    }
                }
                p.setStyle(Paint.Style.FILL);
                break;
            }
            case A_RIPPLE: { // expanding gravity ring from center
                // The ring grows to 340 px radius while its alpha fades from 35 to 0.
                float r = 340f * u;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2f);
                p.setColor((((int) ((1f - u) * 0.14f * 255f)) << 24) | 0xD9C2FF);
                c.drawCircle(viewWidth / 2f, viewHeight / 2f, r, p);
                p.setStyle(Paint.Style.FILL);
                break;
            }
            case A_GOLDSWEEP: { // horizontal beam sweeping down with rising motes
                // The beam centre runs from 60 px above the top to 60 px below the bottom, so its
                // 100 px glow band starts and ends partly off screen.
                float sy = -60 + (viewHeight + 120) * u;
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x2EFFD242);
                c.drawRect(0, sy - 50f, viewWidth, sy + 50f, p);
                p.setColor(0x50FFF3B0);
                c.drawRect(0, sy - 12f, viewWidth, sy + 12f, p);
                for (int i = 0; i < 6; i++) { // rising motes
                    // Mote x is fixed per index; y climbs at 60 px per second and wraps to the
                    // bottom every view height.
                    float mx = (30 + i * 89) % (int) viewWidth;
                    float my = viewHeight - ((time * 60f + i * 140) % (int) viewHeight);
                    p.setColor(0x78FFD242);
                    c.drawRect(mx, my, mx + 3f, my + 3f, p);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * ast must have at least five entries, since asteroids use indexes 2 to 4.
     */
    public void drawProps(Canvas c, Paint p, Bitmap[] ast, Bitmap saucer, Bitmap crystal) {
        for (int i = 0; i < propCount; i++) {
            switch (kind[i]) {
                case P_ASTEROID:
                    p.setAlpha(70);
                    // Alpha is lowered for a faint prop and put back to 255 afterwards, so later
                    // users of the shared paint get full opacity.
                    PixelArt.draw(c, ast[i % 3 + 2], posX[i], posY[i], size[i], size[i], rotation[i] * 20f, p);
                    p.setAlpha(255);
                    break;
                case P_SAUCER:
                    p.setAlpha(55);
                    PixelArt.draw(c, saucer, posX[i], posY[i], size[i] * 1.6f, size[i] * 0.5f, 0, p);
                    p.setAlpha(255);
                    break;
                case P_CRYSTAL:
                    p.setAlpha(80);
                    PixelArt.draw(c, crystal, posX[i], posY[i], size[i] * 0.5f, size[i] * 0.8f,
                            (float) Math.sin(rotation[i]) * 14f, p);
                    p.setAlpha(255);
                    break;
                case P_MOON: { // dark planet with an outline and four spots
                    float pr = size[i];
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0xFF0A1220);
                    c.drawCircle(posX[i], posY[i], pr, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2f);
                    // Zone 6 gets its own outline colour; any other zone with moons uses the
                    // default.
                    p.setColor(zone == 6 ? 0xFF2F8A80 : 0xFF4A5A8A);
                    c.drawCircle(posX[i], posY[i], pr, p);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0xFF16233A);
                    for (int d = 0; d < 4; d++) {
                        // Spot d turns at d times the prop's rotation, so the later spots orbit
                        // as the prop rotates and the first stays put.
                        float a = rotation[i] * d + i;
                        c.drawCircle(posX[i] + (float) Math.cos(a) * pr * 0.5f,
                                posY[i] + (float) Math.sin(a) * pr * 0.5f, pr * 0.1f, p);
                    }
                    break;
                }
                case P_RIBBON: { // soft wavy dust bands
                    p.setStyle(Paint.Style.FILL);
                    // Each ribbon prop draws two wavy bands, near 0.22 and 0.6 of the height, in
                    // 14 px columns spaced 16 px apart, offset by the prop's phase.
                    for (int x = 0; x < viewWidth; x += 16) {
                        float by = viewHeight * 0.22f + (float) Math.sin(time * 0.6f + x * 0.02f + phase[i] * 3f) * 34f;
                        p.setColor(zone == 3 ? 0x28FFE8F5 : 0x2839D8FF);
                        c.drawRect(x, by, x + 14, by + 10f, p);
                        by = viewHeight * 0.6f + (float) Math.sin(x * 0.016f - time * 0.45f + phase[i]) * 44f;
                        c.drawRect(x, by, x + 14, by + 8f, p);
                    }
                    break;
                }
                case P_SPIRE: { // dark spire with an outlined cap
                    float len = size[i];
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0x660E0508);
                    float sx = posX[i], sy = posY[i];
                    // The body is len wide and 1.6 len tall below posY; the cap sits above it, a
                    // third as wide and 0.55 len tall, filled and then outlined.
                    c.drawRect(sx - len / 2f, sy, sx + len / 2f, sy + len * 1.6f, p);
                    c.drawRect(posX[i] - len / 6f, posY[i] - len * 0.55f,
                            posX[i] + len / 6f, posY[i], p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(1.5f);
                    p.setColor(0x66FFD242);
                    c.drawRect(posX[i] - len / 6f, posY[i] - len * 0.55f,
                            posX[i] + len / 6f, posY[i], p);
                    p.setStyle(Paint.Style.FILL);
                    break;
                }
                default:
                    break;
            }
        }
        // zone 8: constant falling streak rain
        if (zone == 8) {
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 10; i++) {
                // Ten streaks move right at 420 px per second and down at 680, each wrapping by
                // the view size from its own fixed offset.
                float bx = (97 * i + (int) (time * 420)) % (int) viewWidth;
                float by = (211 * i + (int) (time * 680)) % (int) viewHeight;
                p.setColor(0x3FB49FFF);
                c.drawRect(bx, by, bx + 2.5f, by + 16f + (i % 3) * 8f, p);
            }
            p.setStyle(Paint.Style.FILL);
        }
    }

    /** sky tint overlay */
    public void drawTint(Canvas c, Paint p) {
        // Tint alpha is part of the colour, and 0 means the zone has no tint.
        int t = tint();
        if (t == 0) {
            return;
        }
        p.setColor(t);
        p.setStyle(Paint.Style.FILL);
        c.drawRect(0, 0, viewWidth, viewHeight, p);
    }

    /**
     * -1 until set is first called, otherwise the last id passed, even if it is out of range.
     */
    public int zone() {
        return zone;
    }
}
