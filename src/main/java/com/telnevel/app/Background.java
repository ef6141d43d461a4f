/*
 * Keeps three layers of star positions and moves them down the view at speeds that grow with layer
 * depth, wrapping each star to the top once it passes the bottom. Each frame, draw paints the
 * ZoneTheme tint, then the stars, then the theme's props and ambient layer, so the stars sit
 * between them. The theme supplies a speed factor, a density share and a three-colour palette.
 * init must run before setZone, because setZone hands the stored view size to the theme.
 */
package com.telnevel.app;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * Parallax starfield + zone backdrop. Star density and tint come from {@link ZoneTheme},
 * which also draws the tint, the drifting pixel props and the ambient layer.
 */
public final class Background {
    /**
     * Indexed by layer, so layer 2 gets the largest and most opaque squares.
     */
    private final int[] sizes = new int[]{2, 3, 5};
    private final int[] alphas = new int[]{110, 170, 255};
    private final Paint p;
    private final float[][] x;
    private final float[][] y;
    private final float[][] speeds;
    /**
     * These are the layer colours until setZone swaps in the theme palette; draw reads entries 0
     * to 2.
     */
    private int[] tints = new int[]{-6310696, -3284481, -1};
    private final ZoneTheme theme;
    private float viewWidth;
    private float viewHeight;

    /**
     * perLayer sets the star count of each layer; positions stay zero until init.
     */
    public Background(int perLayer, Random rng) {
        this.x = new float[3][perLayer];
        this.y = new float[3][perLayer];
        this.speeds = new float[3][perLayer];
        this.p = new Paint();
        this.p.setStyle(Paint.Style.FILL);
        this.theme = new ZoneTheme(rng);
    }

    public void init(float w, float h, Random rng) {
        this.viewWidth = w;
        this.viewHeight = h;

        for(int layer = 0; layer < 3; ++layer) {
            for(int i = 0; i < this.x[layer].length; ++i) {
                this.x[layer][i] = rng.nextFloat() * w;
                this.y[layer][i] = rng.nextFloat() * h;
                // depth squared gives factors 1, 4 and 9; a base value of 20 yields 11, 44 and 99
                // px/s.
                float depth = layer + 1;
                this.speeds[layer][i] = Util.randFloat(30.0F, 18.0F, rng) * depth * depth * 0.55F;
            }
        }

    }

    public void setZone(int zone) {
        this.theme.set(zone, this.viewWidth, this.viewHeight);
        this.tints = this.theme.starPalette();
    }

    /** Advances the star layers and the theme. */
    public void update(float dt) {
        float k = this.theme.speed();

        for(int layer = 0; layer < 3; ++layer) {
            for(int i = 0; i < this.x[layer].length; ++i) {
                this.y[layer][i] += k * this.speeds[layer][i] * dt;
                // Stars wrap 4 px past the bottom and respawn just above the top at a fresh x,
                // which comes from Math.random rather than the seeded rng.
                if (this.y[layer][i] > this.viewHeight + 4.0F) {
                    this.y[layer][i] = -4.0F;
                    this.x[layer][i] = (float)Math.random() * this.viewWidth;
                }
            }
        }

        this.theme.update(dt);
    }

    public void draw(Canvas canvas) {
        this.theme.drawTint(canvas, this.p);

        int layer;
        for(layer = 0; layer < 3; ++layer) {
            this.p.setColor(this.tints[layer]);
            this.p.setAlpha(this.alphas[layer]);
            float size = this.sizes[layer];

            // Only the first density-scaled share of each layer's stars is drawn.
            int count = (int)(this.theme.density() * this.x[layer].length);
            // For example, a density of 0.5 with 60 stars per layer draws the first 30; the hidden
            // stars keep moving in update.
            for(int i = 0; i < count; ++i) {
                canvas.drawRect(this.x[layer][i], this.y[layer][i], this.x[layer][i] + size, this.y[layer][i] + size, this.p);
            }
        }

        // Restores full opacity after the star loop, before the props are drawn.
        this.p.setAlpha(255);
        this.theme.drawProps(canvas, this.p, PixelArt.ASTEROIDS, PixelArt.SAUCER, PixelArt.PLASMA);
        this.theme.drawAmbient(canvas, this.p);
    }

    public ZoneTheme theme() {
        return this.theme;
    }
}
