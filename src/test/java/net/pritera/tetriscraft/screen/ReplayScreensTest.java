/*
 * Runs the replay library and playback screens through a StandInClient test client. Tests write
 * .tcr files into REPLAYS, open the library through TetrisCraftExample.openReplays, drive it with
 * clicks, keys, waits and drags, and check the drawn text and the frame's pixels. Each replay
 * frame is painted in its own solid colour, so the pixels show which frame is on screen. Captured
 * console output shows what the host and the folder action print, and one test calls
 * LocalGameReplays directly to check which files are listed. Every test starts with an empty
 * replay folder and no saved language.
 */
package net.pritera.tetriscraft.screen;

import static net.pritera.tetriscraft.screen.StandInClient.REPLAYS;
import static net.pritera.tetriscraft.screen.StandInClient.writeReplay;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.TetrisCraftExample;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.texture.TextureManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ReplayScreensTest {
    /**
     * One colour per replay frame, so a pixel check tells which frame is shown.
     */
    private static final int RED = 0xFFE01010, GREEN = 0xFF10E010, BLUE = 0xFF1010E0;
    /**
     * JUnit makes a new instance for each test, so each test gets its own client.
     */
    private final StandInClient stand = new StandInClient();

    @BeforeEach
    void emptyLibraryInEnglish() throws Exception {
        StandInClient.clean(REPLAYS);
        Files.deleteIfExists(Path.of("tetrismc-language.txt"));
    }

    /**
     * Opens the library and waits for a row, because the files are listed after the screen opens.
     */
    private void openLibrary(String firstRow) {
        TetrisCraftExample.openReplays(stand.client, new ReplayPainter(new TetrisLocalization()));
        stand.await(firstRow, () -> stand.texts().contains(firstRow));
    }

    @Test
    void theHostLoadsTheMod() throws Throwable {
        // Boots the host with its output captured; the mod's startup lines must appear in it.
        String printed = capture(() -> assertInstanceOf(Minecraft.class, Main.boot()));
        assertTrue(printed.contains("TetrisCraft client initialized"), printed);
        assertTrue(printed.contains("mod: loaded tetriscraft"), printed);
    }

    @Test
    void libraryListsRefreshesDeletesOpensTheFolderAndGoesBack() throws Throwable {
        // Modification times set the order, newest first; the file with cut-off JSON is left out,
        // so only two rows show.
        Files.setLastModifiedTime(writeReplay("older.tcr", "Alex", "standard", 1000, new long[] {0}, RED),
                FileTime.fromMillis(1_000_000));
        Files.setLastModifiedTime(writeReplay("newer.tcr", "Steve", "lines", 2500, new long[] {0}, RED),
                FileTime.fromMillis(2_000_000));
        Files.writeString(REPLAYS.resolve("broken.tcr"), "{\"schema\":1");
        openLibrary("Alex");
        List<String> shown = stand.texts();
        assertTrue(shown.indexOf("Steve") < shown.indexOf("Alex"));
        assertEquals(2, Collections.frequency(shown, "Watch replay"));
        // A "lines" replay shows its 2500 ms duration as a time; a standard replay shows a score.
        assertTrue(shown.contains("40 Lines  |  Time: 0:02.500"));
        assertTrue(shown.contains("Standard  |  Score: 1,200"));

        // The new file gets the current time, so after Refresh it is the top row. The list shows
        // its raw mode string, and playback shows a readable title.
        writeReplay("third.tcr", "Kai", "public:garbage", 1000, new long[] {0}, RED);
        stand.click("Refresh");
        stand.await("the new row", () -> stand.texts().contains("Kai"));
        assertTrue(stand.texts().contains("public:garbage  |  Score: 1,200"));
        // These two keys open the top row's replay.
        stand.run("key 43", "key 40");
        stand.await("the first row's replay", () -> stand.client.screen() instanceof GameReplayScreen);
        assertTrue(stand.texts().stream().anyMatch(text -> text.startsWith("Kai  ·  Public match · Garbage")));
        stand.click("Back");
        // Delete clip acts on the top row: its file and its row both go.
        stand.click("Delete clip");
        stand.await("the row deleted", () -> !stand.texts().contains("Kai") && stand.texts().contains("Replay deleted"));
        assertFalse(Files.exists(REPLAYS.resolve("third.tcr")));
        assertEquals(2, Collections.frequency(stand.texts(), "Watch replay"));

        // Open replay folder prints the folder's path; the wait gives the open time to run before
        // the output is restored.
        String printed = capture(() -> {
            stand.click("Open replay folder");
            stand.run("wait 300");
        });
        assertTrue(printed.contains("open: " + REPLAYS.toAbsolutePath()), printed);
        assertFalse(stand.texts().contains("Could not open replay folder"));
        // Back from the library leaves no screen open.
        stand.click("Back");
        assertNull(stand.client.screen());
    }

    @Test
    void aReplayThatCannotBeLoadedShowsTheLoadError() throws Exception {
        // The file is deleted after it is listed, so loading fails and the library stays open with
        // an error.
        Path file = writeReplay("gone.tcr", "Alex", "standard", 1000, new long[] {0}, RED);
        openLibrary("Alex");
        Files.delete(file);
        stand.click("Watch replay");
        stand.await("the load error", () -> stand.texts().contains("Replay unavailable"));
        assertInstanceOf(ReplayLibraryScreen.class, stand.client.screen());
    }

    @Test
    void playbackPlaysPausesChangesSpeedSeeksAndDrawsSkins() throws Exception {
        // Frames at 0, 1 s and 8 s show red, green and blue; playback starts at once.
        writeReplay("play.tcr", "Alex", "standard", 8000, new long[] {0, 1000, 8000}, RED, GREEN, BLUE);
        openLibrary("Alex");
        stand.click("Watch replay");
        stand.await("playback", () -> stand.client.screen() instanceof GameReplayScreen);
        assertTrue(stand.texts().contains("Playing"));
        assertTrue(shows(RED));
        assertSkinCells(stand.frame().image());

        // After 1.2 s the frame from 1 s is showing.
        stand.run("wait 1200");
        assertTrue(shows(GREEN) && !shows(RED));
        // Key 44 pauses, so the clock does not move over the next 300 ms.
        stand.run("key 44");
        String paused = clock();
        stand.run("wait 300");
        assertEquals(paused, clock());
        assertTrue(stand.texts().contains("Paused"));

        // This key sequence sets the speed to 2x.
        stand.run("key 43", "key 43", "key 43", "key 40");
        assertTrue(stand.texts().contains("Speed: 2x"));
        // The next keys seek: back to the start (red), to 5 s, to 0, and with shift to the end,
        // where the last frame and "Replay finished" show.
        stand.run("key 74");
        assertTrue(shows(RED));
        stand.run("key 79");
        assertEquals("0:05.000 / 0:08.000", clock());
        stand.run("key 80");
        assertEquals("0:00.000 / 0:08.000", clock());
        stand.run("key 79 shift");
        assertTrue(shows(BLUE) && stand.texts().contains("Replay finished"));

        // The rail's left end seeks to 0. Its middle is 4 s, which shows the 1 s frame. A drag 20
        // pixels past its right end reaches the end.
        int[] rail = rail(stand.frame().image());
        stand.run("click " + rail[0] + " " + rail[2]);
        assertTrue(shows(RED));
        stand.run("drag " + rail[0] + " " + rail[2] + " " + (rail[0] + rail[1]) / 2 + " " + rail[2]);
        assertTrue(shows(GREEN));
        stand.run("drag " + rail[0] + " " + rail[2] + " " + (rail[1] + 20) + " " + rail[2]);
        assertTrue(shows(BLUE) && stand.texts().contains("Replay finished"));

        stand.click("Restart replay");
        assertTrue(shows(RED) && stand.texts().contains("Playing"));
        stand.click("Back");
        assertInstanceOf(ReplayLibraryScreen.class, stand.client.screen());
    }

    @Test
    void malformedReplayFilesAreSkipped() throws Exception {
        // Each copy of the valid file breaks one rule: schema 2, frames under another key, a
        // negative frame time, raw bytes, or a name without .tcr. All of them are skipped.
        writeReplay("good.tcr", "Alex", "standard", 1000, new long[] {0, 500}, RED, RED);
        String good = Files.readString(REPLAYS.resolve("good.tcr"));
        Files.writeString(REPLAYS.resolve("schema.tcr"), good.replace("\"schema\":1", "\"schema\":2"));
        Files.writeString(REPLAYS.resolve("frames.tcr"), good.replace("\"frames\"", "\"moves\""));
        Files.writeString(REPLAYS.resolve("order.tcr"), good.replace("\"time_ms\":500", "\"time_ms\":-1"));
        Files.write(REPLAYS.resolve("bytes.tcr"), new byte[] {'{', (byte) 0xC3, '}'});
        Files.writeString(REPLAYS.resolve("other.txt"), good);
        // What the screens handle is kept: no player name, no mode, a negative duration, short cells.
        Files.writeString(REPLAYS.resolve("lenient.tcr"), good.replace("\"player_name\":\"Alex\",\"mode\":\"standard\",", "")
                .replace("\"duration_ms\":1000", "\"duration_ms\":-5")
                .replace("\"width\":10", "\"width\":11"));
        // Only good.tcr and lenient.tcr are listed; sorting the paths makes the check independent
        // of list order.
        List<LocalGameReplays.Entry> entries = LocalGameReplays.list().join();
        assertEquals(List.of(REPLAYS.resolve("good.tcr"), REPLAYS.resolve("lenient.tcr")),
                entries.stream().map(LocalGameReplays.Entry::file).sorted().toList());
        // Whichever entry comes first loads with both of its frames.
        assertEquals(2, LocalGameReplays.load(entries.getFirst()).join().frames().size());
        // The lenient file has no player name, so its row is drawn as "Player"; both rows show the
        // standard mode with a score.
        openLibrary("Player");
        assertEquals(2, Collections.frequency(stand.texts(), "Standard  |  Score: 1,200"));
    }

    /**
     * True as soon as any pixel of the frame has exactly this ARGB value.
     */
    private boolean shows(int color) {
        BufferedImage image = stand.frame().image();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) if (image.getRGB(x, y) == color) return true;
        return false;
    }

    /**
     * The playback clock is the first text shaped like m:ss.mmm followed by " / "; orElseThrow
     * fails the test if none is drawn.
     */
    private String clock() {
        return stand.texts().stream().filter(text -> text.matches("\\d+:\\d\\d\\.\\d{3} / .*")).findFirst().orElseThrow();
    }

    /** The board's first cell is the frame's colour; the next two are skin tokens, drawn as each skin draws them. */
    private static void assertSkinCells(BufferedImage frame) {
        // Scans down to the first row holding RED; the run of red pixels in that row gives the
        // cell width in physical pixels.
        int left = -1, top = -1, right = -1;
        for (int y = 0; y < frame.getHeight() && left < 0; y++)
            for (int x = 0; x < frame.getWidth(); x++)
                if (frame.getRGB(x, y) == RED) {
                    if (left < 0) { left = x; top = y; }
                    right = x;
                } else if (left >= 0) break;
        int cell = right - left + 1;
        // Draws one neon and one retro token at half that size, side by side, at scale 2, then
        // compares those pixels with the two cells right of the red one.
        GuiGraphicsExtractor alone = new GuiGraphicsExtractor(cell, cell, 2, new TextureManager(), new Font());
        NeonBlockSkin.draw(alone, 0, 0, cell / 2, NeonBlockSkin.token(1));
        RetroBlockSkin.draw(alone, cell / 2, 0, cell / 2, RetroBlockSkin.token(2));
        BufferedImage expected = alone.finish();
        assertArrayEquals(expected.getRGB(0, 0, cell * 2, cell, null, 0, cell * 2),
                frame.getRGB(left + cell, top, cell * 2, cell, null, 0, cell * 2));
    }

    /** The timeline rail's left and right ends (less what the knob covers) and its middle row, in GUI pixels. */
    private static int[] rail(BufferedImage frame) {
        // Picks the row with the most pixels in either rail colour and returns its first and last
        // columns and the row, halved to GUI pixels.
        int best = 0, row = 0, left = 0, right = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            int count = 0, first = -1, last = -1;
            for (int x = 0; x < frame.getWidth(); x++) {
                int pixel = frame.getRGB(x, y);
                if (pixel == 0xFF343434 || pixel == 0xFFB8C69C) { count++; if (first < 0) first = x; last = x; }
            }
            if (count > best) { best = count; row = y; left = first; right = last; }
        }
        return new int[] {left / 2, right / 2, row / 2};
    }

    /**
     * Sends System.out and System.err to one UTF-8 buffer while the action runs, and puts the
     * original streams back in finally, even if the action throws.
     */
    private static String capture(Executable action) throws Throwable {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(both);
        System.setErr(both);
        try {
            action.execute();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}
