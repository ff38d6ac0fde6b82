/*
 * Encodes a piece type as a tagged int token for the board and paints such a token as a bevelled
 * green block with a 4x4 dark glyph chosen by the type. draw checks the token with isToken, layers
 * nested fills from the outside in so each paints over the last, and passes the remaining face to
 * drawPattern.
 */
package net.pritera.tetriscraft.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Drawing-only retro skin. Board tokens remain plain ints but share one prefix.
 * The classic tetrimino colour is ignored; every block uses the same olive green palette and a dark 4x4 glyph.
 */
public final class RetroBlockSkin {
    private static final int TOKEN_PREFIX = 0x6E000000;
    private static final int LIGHT_GREEN = 0xFF9BBC0F;
    private static final int OLIVE_GREEN = 0xFF8BAC0F;
    private static final int DARK_GREEN = 0xFF306230;
    private static final int DEEPEST_GREEN = 0xFF0F380F;

    // One 4x4 glyph per piece type; bit (row * 4 + column) marks a dark pixel.
    private static final int[] PATTERNS = {
            0xAAAA,
            0x9669,
            0x6996,
            0x8421,
            0x1248,
            0x5A5A,
            0x33CC,
    };

    private RetroBlockSkin() {}

    public static int token(int pieceType) {
        // floorMod keeps negatives in range, so token(9) equals token(2) and token(-1) carries
        // index 6.
        return TOKEN_PREFIX | Math.floorMod(pieceType, PATTERNS.length);
    }

    public static boolean isToken(int value) {
        // The second check stops a low part of 7 or more from indexing past PATTERNS in draw.
        return (value & 0xFF000000) == TOKEN_PREFIX && (value & 0x00FFFFFF) < PATTERNS.length;
    }

    public static int color(int value) {
        // Every value, token or not, gets this colour.
        return OLIVE_GREEN;
    }

    public static void draw(GuiGraphicsExtractor graphics, int x, int y, int size, int value) {
        if (graphics == null || size <= 0 || !isToken(value)) return;
        // Cells of size 1 or 2 are flat; at size 2 the bottom-right pixel is darkened.
        if (size <= 2) {
            graphics.fill(x, y, x + size, y + size, OLIVE_GREEN);
            if (size == 2) {
                graphics.fill(x + 1, y + 1, x + 2, y + 2, DEEPEST_GREEN);
            }
            return;
        }
        // For size 16, border and rim are both 1. Deepest green fills the square, then light green
        // from inset 1, dark green from inset 2 and the olive face from inset 3, leaving faceSide
        // 10.
        int border = Math.max(1, size / 16);
        int rim = Math.max(1, size / 16);
        graphics.fill(x, y, x + size, y + size, DEEPEST_GREEN);
        fillInset(graphics, x, y, size, border, LIGHT_GREEN);
        int faceInset;
        if (size >= 7) {
            fillInset(graphics, x, y, size, border + rim, DARK_GREEN);
            faceInset = border + rim + border;
            // Close the outer rim along the bottom and right edges.
            fillInset(graphics, x, y, size, faceInset, OLIVE_GREEN);
            // At size 16 these strips recolour row 14 and column 14, which the first inset left
            // light green.
            graphics.fill(x + border, y + size - border - rim, x + size - border, y + size - border, OLIVE_GREEN);
            graphics.fill(x + size - border - rim, y + border, x + size - border, y + size - border - rim, OLIVE_GREEN);
        } else {
            faceInset = border;
            fillInset(graphics, x, y, size, faceInset, OLIVE_GREEN);
        }
        int faceSide = size - faceInset * 2;
        if (faceSide <= 0) return;
        int faceX = x + faceInset;
        int faceY = y + faceInset;
        graphics.fill(faceX, faceY, faceX + faceSide, faceY + border, LIGHT_GREEN);
        if (faceSide > border) {
            graphics.fill(faceX, faceY + border, faceX + border, faceY + faceSide, LIGHT_GREEN);
        }
        // Below four pixels a 4x4 pattern no longer fits.
        if (faceSide >= 4) drawPattern(graphics, faceX, faceY, faceSide, PATTERNS[value & 0x00FFFFFF]);
    }

    private static void drawPattern(GuiGraphicsExtractor graphics, int x, int y,
                                    int size, int pattern) {
        // For a face of 10, pitch is 2, pixel is 1 and padding is 1, so dark pixels sit at offsets
        // 1, 3, 5 and 7. Any remainder left by size / 4 is split between both sides.
        int pitch = size / 4;
        int pixel = Math.max(1, pitch / 2);
        int padding = (size - pitch * 4) / 2 + (pitch - pixel) / 2;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                if ((pattern & (1 << (row * 4 + column))) == 0) continue;
                int pixelX = x + padding + column * pitch;
                int pixelY = y + padding + row * pitch;
                graphics.fill(pixelX, pixelY, pixelX + pixel, pixelY + pixel, DARK_GREEN);
            }
        }
    }

    private static void fillInset(GuiGraphicsExtractor graphics, int x, int y, int size,
                                  int inset, int color) {
        if (inset * 2 < size) {
            graphics.fill(x + inset, y + inset, x + size - inset, y + size - inset, color);
        }
    }
}
