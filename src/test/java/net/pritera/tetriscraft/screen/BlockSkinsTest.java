package net.pritera.tetriscraft.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.TextureManager;
import org.junit.jupiter.api.Test;

class BlockSkinsTest {
    // Retro's palette: D deepest, L light, K dark and O olive green.
    private static final int[] RETRO = {0xFF0F380F, 0xFF9BBC0F, 0xFF306230, 0xFF8BAC0F};

    @Test
    void tokensAreDrawnAsTheirSkinsBlocks() {
        int neon = NeonBlockSkin.token(4);
        int retro = RetroBlockSkin.token(7);
        BufferedImage image = paint(g -> {
            NeonBlockSkin.draw(g, 2, 3, 16, neon);
            RetroBlockSkin.draw(g, 22, 3, 16, retro);
        });
        // Neon, outside in: outer glow, colour, light core, inner and middle glow, a dark centre.
        assertEquals(".ABCDEFFFFFFEDCBA.", across(image, 2, 3, 16, null));
        int[] ring = new int[6];
        for (int i = 0; i < 6; i++) ring[i] = image.getRGB(2 + i, 11);
        assertEquals(NeonBlockSkin.color(neon), ring[1]);
        int[] darkToLight = {ring[5], ring[0], ring[4], ring[3], ring[1], ring[2]};
        for (int i = 1; i < 6; i++) assertTrue(brightness(darkToLight[i - 1]) < brightness(darkToLight[i]), "" + i);
        // Retro: a bevelled border round an olive face with a light top-left edge and pattern 7 % 7 = 0.
        assertEquals(".DLKLOOKOOOKOOKOD.", across(image, 22, 3, 16, RETRO));
        int glyph = 0;
        for (int bit = 0; bit < 16; bit++) {
            if (image.getRGB(22 + 4 + bit % 4 * 2, 3 + 4 + bit / 4 * 2) == RETRO[2]) glyph |= 1 << bit;
        }
        assertEquals(0xAAAA, glyph);
    }

    @Test
    void tokensWrapTheTypeAndOtherValuesAreNotTokens() {
        assertEquals(0x6D000002, NeonBlockSkin.token(9));
        assertEquals(0x6D000006, NeonBlockSkin.token(-1));
        assertEquals(0x6E000002, RetroBlockSkin.token(9));
        assertEquals(0x6E000006, RetroBlockSkin.token(-1));
        for (int value : new int[] {0, 0x6D000007, 0x6E000007, 0x6D010000, 0xFF22E6FF}) {
            assertFalse(NeonBlockSkin.isToken(value) || RetroBlockSkin.isToken(value), Integer.toHexString(value));
        }
        assertFalse(NeonBlockSkin.isToken(RetroBlockSkin.token(1)));
        assertFalse(RetroBlockSkin.isToken(NeonBlockSkin.token(1)));
        assertEquals(0xFFF2E64B, NeonBlockSkin.color(NeonBlockSkin.token(1)));
        assertEquals(0xFF22E6FF, NeonBlockSkin.color(0xFFF2E64B));
        BufferedImage image = paint(g -> {
            NeonBlockSkin.draw(g, 1, 1, 16, RetroBlockSkin.token(1));
            RetroBlockSkin.draw(g, 1, 1, 16, NeonBlockSkin.token(1));
            NeonBlockSkin.draw(g, 1, 1, 0, NeonBlockSkin.token(1));
        });
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) assertEquals(0, image.getRGB(x, y), x + "," + y);
        }
    }

    @Test
    void neonCellsAreSimplerWhenSmallAndKeepADarkCentreWhenLarge() {
        int token = NeonBlockSkin.token(5);
        int color = NeonBlockSkin.color(token);
        BufferedImage image = paint(g -> {
            NeonBlockSkin.draw(g, 4, 1, 2, token);
            NeonBlockSkin.draw(g, 8, 1, 4, token);
            NeonBlockSkin.draw(g, 14, 1, 6, token);
            NeonBlockSkin.draw(g, 22, 1, 9, token);
            NeonBlockSkin.draw(g, 34, 1, 48, token);
        });
        // 2 px: the colour with one lighter pixel at the top left.
        assertEquals(".AA.", across(image, 4, 1, 2, null));
        assertEquals(color, image.getRGB(5, 2));
        assertTrue(brightness(image.getRGB(4, 1)) > brightness(color));
        // 4 px: colour round a dark centre; 6 px: a glow ring outside the colour.
        assertEquals(".ABBA.", across(image, 8, 1, 4, null));
        assertEquals(color, image.getRGB(8, 3));
        assertEquals(".ABCCBA.", across(image, 14, 1, 6, null));
        assertEquals(color, image.getRGB(15, 4));
        // 9 px: no room for a glow band, so the dark centre starts inside the light core.
        assertEquals(".ABCDDDCBA.", across(image, 22, 1, 9, null));
        // 48 px: outer glow 3, colour, light core, inner, middle and faint glow 2 each.
        assertEquals(".AAABBCCDDEEFF" + "G".repeat(22) + "FFEEDDCCBBAAA.", across(image, 34, 1, 48, null));
    }

    @Test
    void retroBlocksKeepBorderFaceAndGlyphWhileTheyFit() {
        int token = RetroBlockSkin.token(0);
        BufferedImage image = paint(g -> {
            RetroBlockSkin.draw(g, 1, 1, 2, token);
            RetroBlockSkin.draw(g, 5, 1, 5, token);
            RetroBlockSkin.draw(g, 12, 1, 6, token);
            RetroBlockSkin.draw(g, 20, 1, 8, token);
        });
        // 2 px: olive with a deepest-green pixel at the bottom right.
        assertEquals(".OO.", across(image, 1, 0, 2, RETRO));
        assertEquals(".OD.", across(image, 1, 1, 2, RETRO));
        // 5 px: border and face, no glyph; 6 px: the glyph's columns 1 and 3 at 1 px.
        assertEquals(".DLOOD.", across(image, 5, 1, 5, RETRO));
        assertEquals(".DLKOKD.", across(image, 12, 1, 6, RETRO));
        // 8 px: the bevelled rim leaves a face of 2 px, too small for a glyph.
        assertEquals(".DLKLOKOD.", across(image, 20, 1, 8, RETRO));
    }

    private static BufferedImage paint(Consumer<GuiGraphicsExtractor> painter) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(90, 52, 1, new TextureManager(), new Font());
        painter.accept(g);
        return g.finish();
    }

    /**
     * The middle row of a cell and one pixel either side: '.' unpainted, else the colour's letter
     * from DLKO for a legend, or without one A, B, ... in order of first appearance.
     */
    private static String across(BufferedImage image, int x, int y, int cell, int[] legend) {
        List<Integer> seen = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int px = x - 1; px <= x + cell; px++) {
            int argb = image.getRGB(px, y + cell / 2);
            if (argb >>> 24 == 0) {
                line.append('.');
            } else if (legend != null) {
                int index = 0;
                while (index < legend.length && legend[index] != argb) index++;
                line.append(index < legend.length ? "DLKO".charAt(index) : '?');
            } else {
                if (!seen.contains(argb)) seen.add(argb);
                line.append((char) ('A' + seen.indexOf(argb)));
            }
        }
        return line.toString();
    }

    private static int brightness(int argb) {
        return (argb >> 16 & 0xFF) + (argb >> 8 & 0xFF) + (argb & 0xFF);
    }
}
