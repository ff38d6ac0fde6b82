/*
 * Lists, loads, deletes and opens replay files kept in a folder under the working directory, each
 * as a CompletableFuture run on the host's non-critical I/O pool. list() keeps only files with the
 * replay extension, sorts them newest first, and parses each one fully to extract its Meta,
 * silently dropping any that fail. load() and delete() act on an Entry from that listing and fail
 * their future on error. All parsing goes through read() and its strict helpers, which throw
 * IOException on a wrong JSON type, a missing key or an out-of-range number, so one bad field
 * rejects the whole file.
 */
package net.pritera.tetriscraft.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.util.Util;

/**
 * Locally recorded replays: one UTF-8 JSON `.tcr` file each in the replay folder. Every call runs
 * on the host's I/O pool, off the client thread.
 */
public final class LocalGameReplays {
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final Path DIRECTORY = Path.of("tetriscraft-replays");
    private static final String EXTENSION = ".tcr";
    /**
     * A 16 MiB cap on the bytes read from one file.
     */
    private static final int FILE_LIMIT = 16 * 1024 * 1024;

    public record Entry(Path file, Meta meta) {}

    /**
     * The text fields may be null; the numbers and the complete flag are present in every parsed
     * replay.
     */
    public record Meta(String playerName, String mode, String startedAt, long durationMs, boolean complete,
                       long recordValue, long score) {}

    /**
     * One whole snapshot of the game; cells and active cells are row-major width*height, the
     * previews 4x4, and 0 is an empty cell.
     */
    public record Frame(long timeMs, int width, int height, int[] cells, int[] activeCells, int[] nextCells,
                        int[] holdCells, long score, int level, int lines, int combo, boolean paused) {}

    public record Replay(Meta meta, List<Frame> frames) {}

    private LocalGameReplays() {}

    /**
     * The readable replays, newest file first; unreadable files are skipped.
     */
    public static CompletableFuture<List<Entry>> list() {
        return CompletableFuture.supplyAsync(() -> {
            // No folder yet means no replays, not an error.
            if (!Files.isDirectory(DIRECTORY)) return List.of();
            List<Entry> entries = new ArrayList<>();
            List<Path> files;
            try (Stream<Path> stream = Files.list(DIRECTORY)) {
                // Newest modification time first; equal times fall back to path order, so the
                // listing order is stable.
                files = stream.filter(file -> file.getFileName().toString().endsWith(EXTENSION))
                        .sorted(Comparator.comparing(LocalGameReplays::modified).reversed()
                                .thenComparing(Comparator.naturalOrder()))
                        .toList();
            } catch (IOException failure) {
                // Wrapping in CompletionException lets the checked exception fail the future, with
                // the IOException as its cause.
                throw new CompletionException(failure);
            }
            for (Path file : files) {
                try {
                    // Each file is parsed in full, frames included, only to keep its Meta; load()
                    // parses it again later.
                    entries.add(new Entry(file, read(file).meta()));
                } catch (IOException | RuntimeException unreadable) {
                    // Skipped: one bad file must not hide the others.
                }
            }
            // Returned as an unmodifiable copy.
            return List.copyOf(entries);
        }, executor());
    }

    public static CompletableFuture<Replay> load(Entry entry) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // RuntimeExceptions from parsing, such as from the JSON parser, are not caught
                // here and fail the future as well.
                return read(entry.file());
            } catch (IOException failure) {
                throw new CompletionException(failure);
            }
        }, executor());
    }

    public static CompletableFuture<Void> delete(Entry entry) {
        return CompletableFuture.runAsync(() -> {
            try {
                // Fails the future if the file is already gone, because Files.delete throws in
                // that case.
                Files.delete(entry.file());
            } catch (IOException failure) {
                throw new CompletionException(failure);
            }
        }, executor());
    }

    /**
     * Creates the folder and asks the host to open it.
     */
    public static CompletableFuture<Void> openDirectory() {
        return CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(DIRECTORY);
            } catch (IOException failure) {
                throw new CompletionException(failure);
            }
            // Opened by absolute path, only after the folder is known to exist.
            Util.getPlatform().openPath(DIRECTORY.toAbsolutePath());
        }, executor());
    }

    private static Executor executor() {
        // Each call takes its executor from the host's non-critical I/O pool under one fixed name.
        return Util.nonCriticalIoPool().forName("tetriscraftReplays");
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException missing) {
            // A file whose time can't be read counts as 0 and so sorts as the oldest.
            return 0L;
        }
    }

    private static Replay read(Path file) throws IOException {
        byte[] bytes;
        try (InputStream input = Files.newInputStream(file)) {
            // Reads one byte past the limit, so a larger file is caught without reading all of it:
            // a 20 MiB file yields 16 MiB + 1 bytes and is refused.
            bytes = input.readNBytes(FILE_LIMIT + 1);
        }
        if (bytes.length > FILE_LIMIT) throw new IOException("Replay file is too large");
        // REPORT makes invalid UTF-8 throw CharacterCodingException, which is an IOException,
        // instead of being replaced with substitute characters.
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        JsonObject root = object(JsonParser.parseString(text));
        // schema must be exactly 1; a missing, different or non-integer value throws.
        if (integer(root.get("schema"), 1, 1) != 1) throw new IOException("Unknown replay schema");
        JsonObject meta = object(root.get("meta"));
        // player_name, mode and started_at may be absent or null; the numbers and complete are
        // required.
        Meta parsedMeta = new Meta(optionalString(meta.get("player_name")), optionalString(meta.get("mode")),
                optionalString(meta.get("started_at")),
                number(meta.get("duration_ms")), bool(meta.get("complete")), number(meta.get("record_value")),
                number(meta.get("score")));
        List<Frame> frames = new ArrayList<>();
        JsonElement frameArray = root.get("frames");
        // frames must be an array but may be empty, which gives a replay with no frames.
        if (frameArray == null || !frameArray.isJsonArray()) throw new IOException("Replay has no frames");
        for (JsonElement element : frameArray.getAsJsonArray()) {
            JsonObject frame = object(element);
            int width = whole(frame.get("width"));
            int height = whole(frame.get("height"));
            long time = number(frame.get("time_ms"));
            // Frames are whole snapshots in time order.
            if (!frames.isEmpty() && time < frames.getLast().timeMs()) throw new IOException("Frames out of order");
            // The screen caps each array at its grid, so any length is drawn.
            frames.add(new Frame(time, width, height, cells(frame.get("cells")), cells(frame.get("active_cells")),
                    cells(frame.get("next_cells")), cells(frame.get("hold_cells")), number(frame.get("score")),
                    whole(frame.get("level")), whole(frame.get("lines")), whole(frame.get("combo")),
                    bool(frame.get("paused"))));
        }
        // The frames are copied into an unmodifiable list.
        return new Replay(parsedMeta, List.copyOf(frames));
    }

    private static JsonObject object(JsonElement value) throws IOException {
        if (value == null || !value.isJsonObject()) throw new IOException("Expected an object");
        return value.getAsJsonObject();
    }

    private static String string(JsonElement value) throws IOException {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new IOException("Expected a string");
        return value.getAsString();
    }

    /**
     * A string, or null when the key is missing or null.
     */
    private static String optionalString(JsonElement value) throws IOException {
        return value == null || value.isJsonNull() ? null : string(value);
    }

    /**
     * Only a JSON true or false passes; a string such as "true" or a number throws.
     */
    private static boolean bool(JsonElement value) throws IOException {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean())
            throw new IOException("Expected a boolean");
        return value.getAsBoolean();
    }

    /**
     * A whole number; the screens clamp negative ones.
     */
    private static long number(JsonElement value) throws IOException {
        // Accepts the full long range; the string check in integer() still limits the value to 19
        // digits.
        return integer(value, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    private static int whole(JsonElement value) throws IOException {
        // The cast is lossless because integer() has already kept the value within the int range.
        return (int) integer(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private static long integer(JsonElement value, long min, long max) throws IOException {
        // Only plain integers pass: an optional minus and 1 to 19 digits, so 1.5, 1.0 or 1e3 are
        // refused even though JSON allows them.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || !value.getAsString().matches("-?[0-9]{1,19}")) throw new IOException("Expected a whole number");
        try {
            // Nineteen digits can still exceed a long, e.g. 9999999999999999999; parseLong then
            // throws, and this is reported as out of range.
            long parsed = Long.parseLong(value.getAsString());
            if (parsed < min || parsed > max) throw new IOException("Number out of range");
            return parsed;
        } catch (NumberFormatException overflow) {
            throw new IOException("Number out of range", overflow);
        }
    }

    private static int[] cells(JsonElement value) throws IOException {
        if (value == null || !value.isJsonArray()) throw new IOException("Expected cells");
        JsonArray array = value.getAsJsonArray();
        int[] cells = new int[array.size()];
        // Cells hold skin tokens or ARGB colours, so any 32-bit value is allowed.
        for (int i = 0; i < cells.length; i++) cells[i] = (int) integer(array.get(i), Integer.MIN_VALUE, 0xFFFFFFFFL);
        return cells;
    }
}
