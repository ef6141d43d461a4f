/*
 * Checks rendering helpers pixel by pixel: PixelFont glyph metrics and drawing, opacity inside two
 * boss sprites, and the ZoneTheme ambient layer as it changes with zone and elapsed time.
 */
package com.telnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;

import java.util.Random;

public class DrawingTest extends WorldCase {
    /**
     * Renders t at scale 2 in opaque white onto a transparent 80 by 20 bitmap, so that two strings
     * can be compared with sameAs.
     */
    private static Bitmap text(String t) {
        Bitmap b = Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888);
        PixelFont.draw(new Canvas(b), t, 1, 1, 2, 0xFFFFFFFF, new Paint());
        return b;
    }

    @Test
    public void glyphsAreFiveBySevenCellsWithAOneCellGap() {
        // Two glyphs at scale 2 take 5 + 1 + 5 = 11 cells, which is 22 pixels, so no gap trails
        // the last glyph. Height at scale 3 is 7 * 3 = 21.
        assertEquals(22, PixelFont.width("AB", 2));
        assertEquals(0, PixelFont.width("", 3));
        assertEquals(21, PixelFont.height(3));
        assertTrue("lowercase draws as capitals", text("Play 1").sameAs(text("PLAY 1")));
        assertTrue("unknown characters draw nothing", text("A~").sameAs(text("A ")));
        assertTrue(text(" ").sameAs(Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void bossBodiesHaveNoHoles() {
        // Shifting the pixel right by 24 leaves only its alpha byte, and 0xFF means that point of
        // the sprite is fully opaque.
        assertEquals(0xFF, PixelArt.BOSSES[1].getPixel(24 * 4 + 1, 13 * 4 + 1) >>> 24);
        assertEquals(0xFF, PixelArt.BOSSES[7].getPixel(24 * 4 + 1, 14 * 4 + 1) >>> 24);
    }

    private static int drawn(ZoneTheme theme) {
        Bitmap b = Bitmap.createBitmap(48, 85, Bitmap.Config.ARGB_8888);
        theme.drawAmbient(new Canvas(b), new Paint());
        int n = 0;
        // Counts every pixel that is not fully transparent zero, across all 48 * 85 = 4080 of
        // them.
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) != 0) n++;
        return n;
    }

    @Test
    public void zoneThemesFallBackToAPlainSkyAndRunTheirEvents() {
        ZoneTheme theme = new ZoneTheme(new Random(5));
        theme.set(10, 48, 85);
        assertEquals(1f, theme.density(), 0f);
        assertEquals(0, theme.tint());
        theme.update(30);
        assertEquals("no events outside the ten zones", 0, drawn(theme));
        theme.set(3, 48, 85);
        assertEquals(0x3833112E, theme.tint());
        // With seed 5, nothing is drawn after 3.9 s of updates. After a further 4.2 s, a flash
        // covers over 1000 of the 4080 pixels, and 0.2 s later it is gone.
        theme.update(3.9f);
        assertEquals(0, drawn(theme));
        theme.update(4.2f);
        assertTrue("the lightning flashes", drawn(theme) > 1000);
        theme.update(0.2f);
        assertEquals("and ends", 0, drawn(theme));
    }
}
