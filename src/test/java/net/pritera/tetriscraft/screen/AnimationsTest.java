package net.pritera.tetriscraft.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class AnimationsTest {
    // Crack stage n is drawn as the colour 0xFF00000n.
    private static final TextureManager CRACKS =
            textures("textures/block/destroy_stage_", 10, stage -> 0xFF000000 | stage, new AtomicInteger());

    @Test
    void lineClearFreezesTheBoardAndReportsDoneOnceAfterItsDuration() throws Exception {
        boolean[][] board = {{false}, {true}, {true}};
        int[][] colors = {{0}, {2}, {3}};
        MinecraftLineClearAnimation clear = new MinecraftLineClearAnimation();
        long started = System.nanoTime();
        clear.start(board, colors, colors, new int[] {1});
        board[1][0] = false;
        colors[1][0] = 9;
        assertTrue(clear.board()[1][0]);
        assertEquals(2, clear.colors()[1][0]);
        assertEquals(2, clear.pieceTypes()[1][0]);

        List<Long> done = new ArrayList<>();
        while (System.nanoTime() - started < 400_000_000L) {
            if (clear.update(false)) done.add(System.nanoTime() - started);
            Thread.sleep(5);
        }
        assertEquals(1, done.size());
        assertTrue(done.get(0) >= 120_000_000L, done + " ns");
        assertFalse(clear.isActive());
        assertEquals(0, clear.board().length);
    }

    @Test
    void lineClearCountsOnlyUnpausedTimeAtMostAFrameGapAtATime() throws Exception {
        MinecraftLineClearAnimation clear = new MinecraftLineClearAnimation();
        // Rows -1 and 4 are off the 4-row board and ignored; row 2 is cleared.
        clear.start(new boolean[4][3], new int[4][3], new int[4][3], new int[] {-1, 2, 4});
        assertFalse(clear.update(true));
        Thread.sleep(200);
        // Paused at 0 ms: stage 0, drawn on row 2 only.
        assertEquals(List.of(-1, -1, -1, 0, -1, -1), cracks(clear));
        // The interval that ends a pause is dropped, and so is one that ends in a pause.
        assertFalse(clear.update(false));
        Thread.sleep(150);
        // 150 ms count as 100: still short of 120.
        assertFalse(clear.update(false));
        Thread.sleep(30);
        assertFalse(clear.update(true));
        // Paused at 100 ms: stage 100 * 10 / 120 = 8.
        assertEquals(List.of(-1, -1, -1, 8, -1, -1), cracks(clear));
        assertFalse(clear.update(false));
        Thread.sleep(30);
        assertTrue(clear.update(false));
        assertFalse(clear.update(false));
        assertEquals(List.of(-1, -1, -1, -1, -1, -1), cracks(clear));
    }

    @Test
    void lineClearStartsOnlyWithABoardAndARowOnIt() {
        boolean[][] board = new boolean[3][2];
        int[][] cells = new int[3][2];
        MinecraftLineClearAnimation clear = new MinecraftLineClearAnimation();
        clear.start(board, cells, cells, new int[] {0});
        // A new start discards the running clear even when it cannot start itself.
        clear.start(board, cells, cells, new int[] {-1, 3});
        assertFalse(clear.isActive());
        clear.start(board, cells, cells, new int[0]);
        clear.start(new boolean[0][], cells, cells, new int[] {0});
        clear.start(board, null, cells, new int[] {0});
        assertFalse(clear.isActive());
    }

    @Test
    void explosionPuffsAreDrawnGreyAndExpire() throws Exception {
        TextureManager textures = textures("textures/particle/explosion_", 16, f -> 0xFFFFFFFF, new AtomicInteger());
        MinecraftExplosionAnimation explosion = new MinecraftExplosionAnimation();
        // Row -1 is skipped; row 5 gets five puffs.
        explosion.spawn(new int[] {-1, 5}, 10);
        Thread.sleep(60);
        BufferedImage image = puffs(explosion, textures, 40, 4);
        List<Integer> painted = painted(image);
        assertFalse(painted.isEmpty());
        assertTrue(painted.get(0) >= 50, "drawn from y " + painted.get(0));
        int argb = image.getRGB(image.getWidth() / 2, 62);
        int grey = argb & 0xFF;
        assertEquals(grey * 0x010101, argb & 0xFFFFFF);
        assertTrue(grey >= 102, Integer.toHexString(argb));
        Thread.sleep(460);
        assertTrue(painted(puffs(explosion, textures, 40, 4)).isEmpty());
    }

    @Test
    void explosionKeepsTheNewestEightyPuffs() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        TextureManager textures = textures("textures/particle/explosion_", 16, f -> 0xFFFFFFFF, reads);
        MinecraftExplosionAnimation one = new MinecraftExplosionAnimation();
        MinecraftExplosionAnimation many = new MinecraftExplosionAnimation();
        one.spawn(new int[] {0}, 1);
        // 10 rows of 10 puffs: the first 20, in rows 0 and 10, make room for the last.
        many.spawn(new int[] {0, 10, 20, 30, 40, 50, 60, 70, 80, 90}, 20);
        Thread.sleep(60);
        puffs(one, textures, 0, 2);
        int perPuff = reads.getAndSet(0);
        BufferedImage image = puffs(many, textures, 0, 2);
        assertEquals(80 * perPuff, reads.get());
        int first = painted(image).get(0);
        assertTrue(first >= 30 && first < 50, "drawn from y " + first);
    }

    @Test
    void hardDropTrailCoversThePieceColumnsAndFades() throws Exception {
        HardDropTrailAnimation trail = new HardDropTrailAnimation();
        // A T piece dropped from row 0 to 10: columns 3 and 5 span rows 0-10, column 4 rows 0-11.
        // Cells are 4 px, so column c is centred on x = 4c + 2.
        trail.spawn(new int[][] {{0, 0}, {1, 0}, {2, 0}, {1, 1}}, 3, 0, 10, 0xFF3366CC, 10, 20);
        BufferedImage fresh = trails(trail);
        assertTrue(alpha(fresh, 14, 43) > 0);
        assertEquals(0, alpha(fresh, 14, 45));
        assertEquals(0, alpha(fresh, 18, 49));
        assertEquals(0, alpha(fresh, 9, 20));
        int top = alpha(fresh, 18, 2);
        int landing = alpha(fresh, 18, 46);
        assertTrue(top > 0 && landing > top, top + " then " + landing);
        // The trail's own alpha, not the colour's opaque top byte.
        assertTrue(landing < 200, "alpha " + landing);
        Thread.sleep(150);
        assertTrue(alpha(trails(trail), 18, 46) < landing);
        Thread.sleep(150);
        assertTrue(painted(trails(trail)).isEmpty());
    }

    @Test
    void hardDropTrailIsClippedToTheGridItWasSpawnedIn() {
        HardDropTrailAnimation trail = new HardDropTrailAnimation();
        // On a 3 x 5 grid columns -3 and 5 are off it and the drop to row 9 ends at row 4.
        trail.spawn(new int[][] {{0, 0}, {4, 0}, {-4, 0}, null, {1}}, 1, 2, 9, 0x3366CC, 3, 5);
        BufferedImage image = trails(trail);
        assertTrue(alpha(image, 6, 19) > 0);
        assertEquals(0, alpha(image, 6, 21));
        assertEquals(0, alpha(image, 6, 7));
        assertEquals(0, alpha(image, 22, 10));
    }

    @Test
    void hardDropKeepsTheFourNewestTrails() {
        HardDropTrailAnimation trail = new HardDropTrailAnimation();
        for (int column = 0; column < 5; column++) trail.spawn(new int[][] {{0, 0}}, column, 0, 10, 0x3366CC, 10, 20);
        // A piece off the grid and a drop of no rows add nothing and so evict nothing.
        trail.spawn(new int[][] {{0, 0}}, 12, 0, 10, 0x3366CC, 10, 20);
        trail.spawn(new int[][] {{0, 0}}, 6, 5, 5, 0x3366CC, 10, 20);
        BufferedImage image = trails(trail);
        assertEquals(0, alpha(image, 2, 20));
        assertEquals(0, alpha(image, 26, 20));
        for (int column = 1; column < 5; column++) assertTrue(alpha(image, column * 4 + 2, 20) > 0, "column " + column);
    }

    /** The crack stage drawn on rows -1 to 4, each in its own 4 px cell; -1 for none. */
    private static List<Integer> cracks(MinecraftLineClearAnimation clear) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(24, 4, 1, CRACKS, new Font());
        for (int row = -1; row <= 4; row++) clear.drawCracks(g, (row + 1) * 4, 0, 4, row);
        BufferedImage image = g.finish();
        List<Integer> stages = new ArrayList<>();
        for (int x = 1; x < 24; x += 4) stages.add(alpha(image, x, 1) == 0 ? -1 : image.getRGB(x, 1) & 0xFF);
        return stages;
    }

    private static BufferedImage puffs(MinecraftExplosionAnimation puffs, TextureManager textures, int y, int cell) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(48, 220, 1, textures, new Font());
        puffs.render(g, 0, y, cell);
        return g.finish();
    }

    private static BufferedImage trails(HardDropTrailAnimation trail) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(40, 80, 1, new TextureManager(), new Font());
        trail.render(g, 0, 0, 4, 10, 20);
        return g.finish();
    }

    private static int alpha(BufferedImage image, int x, int y) { return image.getRGB(x, y) >>> 24; }

    /** The rows of the image with any painted pixel, top first. */
    private static List<Integer> painted(BufferedImage image) {
        List<Integer> rows = new ArrayList<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (alpha(image, x, y) != 0) {
                    rows.add(y);
                    break;
                }
            }
        }
        return rows;
    }

    /** Frames path0.png... as 1 x 1 textures of the given colours; reads counts their uses. */
    private static TextureManager textures(String path, int count, IntUnaryOperator color, AtomicInteger reads) {
        TextureManager textures = new TextureManager();
        for (int i = 0; i < count; i++) {
            NativeImage pixels = new NativeImage(1, 1, false);
            pixels.setPixel(0, 0, color.applyAsInt(i));
            textures.register(Identifier.withDefaultNamespace(path + i + ".png"), new DynamicTexture(() -> "", pixels) {
                @Override
                public NativeImage getPixels() {
                    reads.incrementAndGet();
                    return super.getPixels();
                }
            });
        }
        return textures;
    }
}
