/*
 * Holds one nickname colour, either a lowercase six-digit hex string or null, in static state
 * shared by every instance. The colour is loaded once at class initialisation from a text file
 * resolved against the working directory. setNameColor validates and normalises the input, then
 * updates the in-memory value. It then chains an asynchronous file write onto the previous one, so
 * saves run in the order they were requested. Read and write errors are swallowed: a failed load
 * leaves null and a failed save keeps the in-memory value. palette exposes the sixteen fixed
 * choices in declaration order.
 */
package net.pritera.tetriscraft.screen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Leaderboard-local visual preferences, persisted to a local text file.
 */
public final class LeaderboardAppearance {
    public enum Palette {
        BLACK("Black", "000000"), DARK_BLUE("Dark Blue", "0000aa"),
        DARK_GREEN("Dark Green", "00aa00"), DARK_AQUA("Dark Aqua", "00aaaa"),
        DARK_RED("Dark Red", "aa0000"), DARK_PURPLE("Dark Purple", "aa00aa"),
        GOLD("Gold", "ffaa00"), GRAY("Gray", "aaaaaa"),
        DARK_GRAY("Dark Gray", "555555"), BLUE("Blue", "5555ff"),
        GREEN("Green", "55ff55"), AQUA("Aqua", "55ffff"), RED("Red", "ff5555"),
        LIGHT_PURPLE("Light Purple", "ff55ff"), YELLOW("Yellow", "ffff55"),
        WHITE("White", "ffffff");

        private final String label;
        private final String hex;

        Palette(String label, String hex) {
            this.label = label;
            this.hex = hex;
        }

        public String label() {
            return label;
        }

        public String hex() {
            return hex;
        }

        /**
         * Adds a fully opaque alpha byte, because each hex entry holds only RGB.
         */
        public int argb() {
            return 0xFF_00_00_00 | Integer.parseInt(hex, 16);
        }
    }

    public record ColorOption(String name, String hex) {}

    private static final Path NAME_COLOR_FILE =
            Path.of("tetrismc-name-color.txt");
    /**
     * Built once from enum order, and the dialog lays out swatches in this order; toList returns
     * an unmodifiable list.
     */
    private static final List<ColorOption> PALETTE = Arrays.stream(Palette.values())
            .map(color -> new ColorOption(color.label(), color.hex()))
            .toList();
    /**
     * Tail of the write chain; it is only replaced inside the synchronized queueSave.
     */
    private static CompletableFuture<Void> pendingWrites =
            CompletableFuture.completedFuture(null);
    /**
     * volatile so getters see the latest value without locking; a missing, unreadable or invalid
     * file yields null, meaning no custom colour.
     */
    private static volatile String nameColor = readNameColor();

    public String getNameColor() {
        return nameColor;
    }

    /**
     * null clears the colour; a non-null value that fails normalisation throws, and an unchanged
     * value skips the save. Assigning and queueing under the class lock keeps saves in the same
     * order as the assignments.
     */
    public void setNameColor(String color) {
        String value = normalizeNameColor(color);
        if (color != null && value == null) {
            throw new IllegalArgumentException(
                    "Nickname color must contain six hexadecimal RGB digits");
        }
        synchronized (LeaderboardAppearance.class) {
            if (Objects.equals(nameColor, value)) {
                return;
            }
            nameColor = value;
            queueSave(value);
        }
    }

    public int getColorArgb(int fallbackArgb) {
        return getColorArgb(nameColor, fallbackArgb);
    }

    public static int getColorArgb(String color, int fallbackArgb) {
        String value = normalizeNameColor(color);
        // " FFAA00 " normalises to "ffaa00" and gives 0xFFFFAA00, while "#ffaa00" has seven
        // characters and returns the fallback.
        return value == null ? fallbackArgb : 0xFF_00_00_00 | Integer.parseInt(value, 16);
    }

    public static List<ColorOption> palette() {
        return PALETTE;
    }

    public static boolean isValidNameColor(String color) {
        return normalizeNameColor(color) != null;
    }

    /**
     * Trims, requires exactly six ASCII hex digits and lowercases; any other input gives null.
     * Checking each character keeps parseInt from accepting a leading sign.
     */
    public static String normalizeNameColor(String color) {
        if (color == null) {
            return null;
        }
        String value = color.trim();
        if (value.length() != 6) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char digit = value.charAt(i);
            boolean hexadecimal =
                    digit >= '0' && digit <= '9'
                    || digit >= 'a' && digit <= 'f'
                    || digit >= 'A' && digit <= 'F';
            if (!hexadecimal) {
                return null;
            }
        }
        return value.toLowerCase(Locale.ROOT);
    }

    private static String readNameColor() {
        try {
            return normalizeNameColor(Files.readString(
                    NAME_COLOR_FILE, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static synchronized void queueSave(String color) {
        // handle turns a failed earlier save into a normal completion so later saves still run;
        // clearing writes an empty file, which reads back as null on the next load.
        pendingWrites = pendingWrites
                .handle((ignored, error) -> null)
                .thenRunAsync(() -> {
                    try {
                        Files.writeString(
                                NAME_COLOR_FILE, color == null ? "" : color,
                                StandardCharsets.UTF_8);
                    } catch (IOException | RuntimeException ignored) {
                    }
                });
    }
}
