package com.telnevel.app;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;

/**
 * Chunky bitmap-font renderer for the retro UI. Glyphs are 5x7 boolean grids
 * rasterized to filled rects, so text needs no font asset.
 *
 * All text rendered through here should be uppercase ASCII present in {@link #GLYPHS};
 * unknown chars render blank.
 */
public final class PixelFont {
    private PixelFont() {}

    /**
     * Keyed by character. It is filled once in the static block and only read after that.
     */
    private static final HashMap<Character, boolean[][]> GLYPHS = new HashMap<Character, boolean[][]>();

    static {
        // Each entry is the character, then seven rows of five bits, all separated by '|'.
        String[] d = new String[] {
            "A|01110|10001|10001|11111|10001|10001|10001", "B|11110|10001|10001|11110|10001|10001|11110",
            "C|01110|10001|10000|10000|10000|10001|01110", "D|11110|10001|10001|10001|10001|10001|11110",
            "E|11111|10000|10000|11110|10000|10000|11111", "F|11111|10000|10000|11110|10000|10000|10000",
            "G|01110|10001|10000|10111|10001|10001|01111", "H|10001|10001|10001|11111|10001|10001|10001",
            "I|11111|00100|00100|00100|00100|00100|11111", "J|00111|00010|00010|00010|00010|10010|01100",
            "K|10001|10010|10100|11000|10100|10010|10001", "L|10000|10000|10000|10000|10000|10000|11111",
            "M|10001|11011|10101|10101|10001|10001|10001", "N|10001|11001|10101|10011|10001|10001|10001",
            "O|01110|10001|10001|10001|10001|10001|01110", "P|11110|10001|10001|11110|10000|10000|10000",
            "Q|01110|10001|10001|10001|10101|10010|01101", "R|11110|10001|10001|11110|10100|10010|10001",
            "S|01111|10000|10000|01110|00001|00001|11110", "T|11111|00100|00100|00100|00100|00100|00100",
            "U|10001|10001|10001|10001|10001|10001|01110", "V|10001|10001|10001|10001|10001|01010|00100",
            "W|10001|10001|10001|10101|10101|11011|10001", "X|10001|10001|01010|00100|01010|10001|10001",
            "Y|10001|10001|01010|00100|00100|00100|00100", "Z|11111|00001|00010|00100|01000|10000|11111",
            "0|01110|10001|10011|10101|11001|10001|01110", "1|00100|01100|00100|00100|00100|00100|01110",
            "2|01110|10001|00001|00010|00100|01000|11111", "3|11110|00001|00001|01110|00001|00001|11110",
            "4|00010|00110|01010|10010|11111|00010|00010", "5|11111|10000|11110|00001|00001|10001|01110",
            "6|00110|01000|10000|11110|10001|10001|01110", "7|11111|00001|00010|00100|01000|01000|01000",
            "8|01110|10001|10001|01110|10001|10001|01110", "9|01110|10001|10001|01111|00001|00010|01100",
            " |00000|00000|00000|00000|00000|00000|00000", "!|00100|00100|00100|00100|00100|00000|00100",
            "?|01110|10001|00001|00010|00100|00000|00100", ".|00000|00000|00000|00000|00000|01100|01100",
            ":|00000|01100|01100|00000|01100|01100|00000", "+|00000|00100|00100|11111|00100|00100|00000",
            "-|00000|00000|00000|11111|00000|00000|00000", "'|00100|00100|01000|00000|00000|00000|00000",
            "%|10001|00010|00100|01000|10001|00000|00000", "(|00010|00100|01000|01000|01000|00100|00010",
            ")|01000|00100|00010|00010|00010|00100|01000", "/|00001|00010|00010|00100|01000|01000|10000",
            ",|00000|00000|00000|00000|01100|00100|01000", "*|00000|10101|01110|11111|01110|10101|00000",
            "=|00000|00000|11111|00000|11111|00000|00000", ">|01000|00100|00010|00001|00010|00100|01000",
            "<|00010|00100|01000|10000|01000|00100|00010"};
        for (String s : d) {
            // '|' is a regex metacharacter, so it must be escaped for split.
            String[] p = s.split("\\|");
            boolean[][] g = new boolean[7][5];
            for (int r = 0; r < 7; r++) {
                String row = p[r + 1];
                // Cells beyond a short row stay false, so a short row renders partly blank instead
                // of failing.
                for (int c = 0; c < 5 && c < row.length(); c++) g[r][c] = row.charAt(c) == '1';
            }
            GLYPHS.put(p[0].charAt(0), g);
        }
    }

    /** Draw {@code text} with top-left at (x,y), pixel size {@code r} per cell. */
    public static void draw(Canvas g, String text, float x, float y, int r, int color, Paint p) {
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < text.length(); i++) {
            // Lowercase is drawn with the capital glyphs; any character not listed falls back to
            // the space glyph and draws nothing.
            boolean[][] gl = GLYPHS.get(Character.toUpperCase(text.charAt(i)));
            if (gl == null) gl = GLYPHS.get(' ');
            for (int row = 0; row < 7; row++)
                for (int col = 0; col < 5; col++)
                    if (gl[row][col])
                        g.drawRect(x + col * r, y + row * r, x + (col + 1) * r, y + (row + 1) * r, p);
            // The advance is 6 cells, so the last glyph leaves one gap column that width() leaves
            // out.
            x += 6 * r; // 5 cols + 1 gap
        }
    }

    /** Pixel width of {@code text} at pixel size {@code r} (no trailing gap). */
    public static int width(String text, int r) {
        // For "AB" at r=2 the width is 6*2*2 - 2 = 22 px.
        return text.length() == 0 ? 0 : 6 * r * text.length() - r;
    }

    /**
     * Always 7 cells, whatever the text.
     */
    public static int height(int r) { return 7 * r; }

    public static void drawCentered(Canvas g, String t, float cx, float y, int r, int color, Paint p) {
        // Uses float division so odd widths stay centred on half pixels.
        draw(g, t, cx - width(t, r) / 2f, y, r, color, p);
    }

    /** Draw {@code t} with a chunky drop shadow offset by +r,+r in {@code shadow}, then
     *  the text on top. Takes a top-left x to match {@link #draw}; see
     *  {@link #drawCenteredShadow} for the centered form. */
    public static void drawShadowed(Canvas g, String t, float x, float y, int r,
            int color, int shadow, Paint p) {
        // The shadow is drawn first so the text paints over it. Both calls overwrite the Paint's
        // color.
        draw(g, t, x + r, y + r, r, shadow, p);
        draw(g, t, x, y, r, color, p);
    }

    /** Centered variant of {@link #drawShadowed}: {@code cx} is the horizontal center. */
    public static void drawCenteredShadow(Canvas g, String t, float cx, float y, int r,
            int color, int shadow, Paint p) {
        drawShadowed(g, t, cx - width(t, r) / 2f, y, r, color, shadow, p);
    }

    /** The raw 5x7 glyph grid for {@code c} (falls back to blank), [row][col]. */
    public static boolean[][] glyph(char c) {
        boolean[][] gl = GLYPHS.get(Character.valueOf(c));
        // Never returns null. The caller receives the shared grid, so changing it alters every
        // later draw.
        return gl != null ? gl : GLYPHS.get(' ');
    }
}
