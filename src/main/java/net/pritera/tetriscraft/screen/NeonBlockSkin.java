/*
 * Paints a block as nested squares, filling from the edge inward so each smaller square covers the
 * centre of the previous one. A block is identified by a token carrying a tag in the high byte and
 * a type index 0 to 6 below it. token builds one, isToken checks one, and color and draw read the
 * type from it. Shades for each type are mixed once at class load. Cell size picks the style: a
 * flat fill up to 2 pixels, drawSmall up to 8, and the full layered glow above that.
 */
package net.pritera.tetriscraft.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Neon-tube block painting used by the custom Tetris field and previews. */
public final class NeonBlockSkin {
    private static final int TOKEN_PREFIX = 0x6D00_0000;
    private static final int[] COLORS = {
            0xFF22E6FF, 0xFFF2E64B, 0xFFB05CFF, 0xFFFF982F,
            0xFF507BFF, 0xFF43EC78, 0xFFFF4F64
    };

    private static final int DARK = 0;
    private static final int OUTER_GLOW = 1;
    private static final int INNER_GLOW = 2;
    private static final int MIDDLE_GLOW = 3;
    private static final int FAINT_GLOW = 4;
    private static final int LIGHT_CORE = 5;
    private static final int HIGHLIGHT = 6;
    private static final int[][] SHADES = createShades();

    private NeonBlockSkin() {}

    public static int token(int blockType) {
        // floorMod wraps any int into 0..6, so token(9) and token(-1) carry types 2 and 6.
        return TOKEN_PREFIX | Math.floorMod(blockType, COLORS.length);
    }

    public static boolean isToken(int value) {
        return (value & 0xFF00_0000) == TOKEN_PREFIX && (value & 0xFF_FFFF) < COLORS.length;
    }

    public static int color(int token) {
        // Values that are not tokens fall back to the first colour instead of throwing.
        return COLORS[isToken(token) ? token & 0xFF_FFFF : 0];
    }

    public static void draw(GuiGraphicsExtractor g, int x, int y, int cell, int token) {
        if (g == null || cell <= 0 || !isToken(token)) return;

        int type = token & 0xFF_FFFF;
        int color = COLORS[type];
        int[] shades = SHADES[type];
        if (cell <= 2) {
            g.fill(x, y, x + cell, y + cell, color);
            if (cell == 2) g.fill(x, y, x + 1, y + 1, shades[LIGHT_CORE]);
            return;
        }
        if (cell <= 8) {
            drawSmall(g, x, y, cell, color, shades);
            return;
        }

        // At cell 32: darkInset 2, colorInset 1, lightInset 3, blackInset 4, glowFadeInset 8 (cap
        // 14), glowBand 4. So the inner, middle and faint glows start at insets 4, 5 and 6, and
        // the dark centre starts at 8.
        int darkInset = Math.max(1, cell / 16);
        int colorInset = Math.max(1, cell / 24);
        int lightInset = darkInset + colorInset;
        int blackInset = lightInset + colorInset;
        int glowFadeInset = blackInset + Math.max(1, cell / 8);
        // The cap keeps the dark centre at least 3 pixels wide. At cell 9 it lowers 4 to 3,
        // glowBand becomes 0, and no glow layers are drawn.
        glowFadeInset = Math.min(glowFadeInset, (cell - 3) / 2);
        int glowBand = glowFadeInset - blackInset;

        fillInset(g, x, y, cell, 0, shades[OUTER_GLOW]);
        fillInset(g, x, y, cell, darkInset, color);
        fillInset(g, x, y, cell, lightInset, shades[LIGHT_CORE]);
        if (glowBand > 0) {
            fillInset(g, x, y, cell, blackInset, shades[INNER_GLOW]);
            if (glowBand > 1) fillInset(g, x, y, cell, blackInset + Math.max(1, glowBand / 3), shades[MIDDLE_GLOW]);
            if (glowBand > 2) fillInset(g, x, y, cell, blackInset + Math.max(2, glowBand * 2 / 3), shades[FAINT_GLOW]);
        }
        fillInset(g, x, y, cell, glowFadeInset, shades[DARK]);

        int highlight = Math.max(1, (cell - lightInset * 2) / 3);
        // An L-shaped highlight in the top-left: a horizontal bar highlight wide and a shorter
        // vertical leg.
        g.fill(x + lightInset, y + lightInset, x + lightInset + highlight, y + lightInset + colorInset, shades[HIGHLIGHT]);
        g.fill(x + lightInset, y + lightInset + colorInset, x + lightInset + colorInset,
                y + lightInset + colorInset + Math.max(1, highlight / 2), shades[HIGHLIGHT]);
    }

    private static void drawSmall(GuiGraphicsExtractor g, int x, int y, int cell, int color, int[] shades) {
        // Cells of 3 or 4 get no rim: the colour covers the outer glow entirely, and the dark
        // centre starts 1 pixel in.
        int inset = cell >= 5 ? 1 : 0;
        fillInset(g, x, y, cell, 0, shades[OUTER_GLOW]);
        fillInset(g, x, y, cell, inset, color);
        fillInset(g, x, y, cell, inset + 1, shades[DARK]);

        // At cell 6: inset 1, and a light-core bar max(1, 4 / 2) = 2 pixels wide along the top
        // edge of the colour square.
        int highlight = Math.max(1, (cell - inset * 2) / 2);
        g.fill(x + inset, y + inset, x + inset + highlight, y + inset + 1, shades[LIGHT_CORE]);
    }

    private static void fillInset(GuiGraphicsExtractor g, int x, int y, int cell, int inset, int color) {
        // Skips insets that would leave an empty or inverted square.
        if (inset * 2 >= cell) return;
        g.fill(x + inset, y + inset, x + cell - inset, y + cell - inset, color);
    }

    private static int[][] createShades() {
        int[][] result = new int[COLORS.length][7];
        int black = 0xFF05070B;
        for (int type = 0; type < COLORS.length; type++) {
            int color = COLORS[type];
            result[type][DARK] = mix(black, color, 14);
            result[type][OUTER_GLOW] = mix(black, color, 48);
            result[type][INNER_GLOW] = mix(black, color, 145);
            result[type][MIDDLE_GLOW] = mix(black, color, 76);
            result[type][FAINT_GLOW] = mix(black, color, 34);
            result[type][LIGHT_CORE] = mix(color, 0xFFFF_FFFF, 166);
            result[type][HIGHLIGHT] = mix(color, 0xFFFF_FFFF, 211);
        }
        return result;
    }

    private static int mix(int a, int b, int weightB) {
        int weightA = 255 - weightB;
        // This is a per-channel weighted average out of 255, and the result is always opaque. For
        // example, mix(0xFF000000, 0xFFFFFFFF, 51) gives 0xFF333333.
        int red = ((a >>> 16 & 0xFF) * weightA + (b >>> 16 & 0xFF) * weightB) / 255;
        int green = ((a >>> 8 & 0xFF) * weightA + (b >>> 8 & 0xFF) * weightB) / 255;
        int blue = ((a & 0xFF) * weightA + (b & 0xFF) * weightB) / 255;
        return 0xFF00_0000 | red << 16 | green << 8 | blue;
    }
}
