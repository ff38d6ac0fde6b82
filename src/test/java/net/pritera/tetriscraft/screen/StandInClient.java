/*
 * Drives a Minecraft client through the Main command loop and reads the text each rendered frame
 * draws. run feeds commands such as "click x y" and "wait 20" in order. frame runs the client's
 * queued tasks and then renders, so what a test reads already includes work posted since the last
 * read. click and await are built on frame and run. The static helpers clear the replay folder and
 * write JSON replays into it.
 */
package net.pritera.tetriscraft.screen;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

/** Drives the stand-in client as its command loop does, and reads what it draws. */
final class StandInClient {
    /**
     * A relative path, so replays are written under the working directory of the test run;
     * writeReplay creates the folder and clean removes it.
     */
    static final Path REPLAYS = Path.of("tetriscraft-replays");
    final Minecraft client = new Minecraft();
    private final Main main = new Main(client);

    void run(String... commands) {
        try {
            // The first command that fails stops the rest, and its checked exception becomes an
            // AssertionError, so the test fails at that command.
            for (String command : commands) main.command(command);
        } catch (IOException | InterruptedException failure) {
            throw new AssertionError(failure);
        }
    }

    GuiGraphicsExtractor frame() {
        client.runTasks();
        return client.render(-1, -1);
    }

    List<String> texts() {
        return frame().drawnText().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
    }

    /** Clicks the middle of the first text drawn with this label, as a user clicks a button. */
    void click(String label) {
        // Only the first match is clicked, so when labels repeat, drawing order decides which one;
        // no match fails and lists the texts shown.
        GuiGraphicsExtractor.DrawnText text = frame().drawnText().stream()
                .filter(drawn -> drawn.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No " + label + " in " + texts()));
        run("click " + text.x() + " " + text.y());
    }

    void await(String description, BooleanSupplier condition) {
        // The deadline is five seconds on the monotonic nanoTime clock. The condition is checked
        // before each wait, so a condition that is already true returns without running any
        // command.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < deadline) {
            if (condition.getAsBoolean()) return;
            run("wait 20");
        }
        fail("Timed out waiting for " + description + "; shown: " + texts());
    }

    static void clean(Path directory) throws IOException {
        if (!Files.exists(directory)) return;
        try (Stream<Path> files = Files.walk(directory)) {
            // In reverse order every path comes after the paths beneath it, so files and
            // subfolders go before their folder; Files.delete refuses a folder that is not empty.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }

    /**
     * Writes a 10x4 replay whose frame i holds colors[i] in its first cell, then a neon and a retro
     * skin token.
     */
    static Path writeReplay(String file, String player, String mode, long durationMs, long[] times, int... colors)
            throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("player_name", player);
        meta.addProperty("mode", mode);
        meta.addProperty("started_at", "2026-12-01T10:00:00Z");
        meta.addProperty("duration_ms", durationMs);
        meta.addProperty("complete", true);
        meta.addProperty("record_value", durationMs);
        meta.addProperty("score", 1200);
        JsonArray frames = new JsonArray();
        // times and colors pair by index, so colors needs at least times.length entries or
        // colors[i] throws.
        for (int i = 0; i < times.length; i++) {
            JsonObject frame = new JsonObject();
            frame.addProperty("time_ms", times[i]);
            frame.addProperty("width", 10);
            frame.addProperty("height", 4);
            int first = colors[i];
            // 40 is 10 x 4 cells, while next and hold get 16 each; only cells 0 to 2 are nonzero.
            frame.add("cells", cells(40, index -> index == 0 ? first : index == 1 ? NeonBlockSkin.token(1)
                    : index == 2 ? RetroBlockSkin.token(2) : 0));
            frame.add("active_cells", cells(40, index -> 0));
            frame.add("next_cells", cells(16, index -> 0));
            frame.add("hold_cells", cells(16, index -> 0));
            // Score and lines grow with the frame index so frames can be told apart: with times
            // {0, 500, 1000}, the last frame shows score 200 and 2 lines.
            frame.addProperty("score", 100 * i);
            frame.addProperty("level", 1);
            frame.addProperty("lines", i);
            frame.addProperty("combo", 0);
            frame.addProperty("paused", false);
            frames.add(frame);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.add("meta", meta);
        root.add("frames", frames);
        Files.createDirectories(REPLAYS);
        // Files.writeString replaces an existing file of the same name.
        return Files.writeString(REPLAYS.resolve(file), root.toString());
    }

    private static JsonArray cells(int size, java.util.function.IntUnaryOperator value) {
        JsonArray array = new JsonArray();
        IntStream.range(0, size).map(value).forEach(array::add);
        return array;
    }
}
