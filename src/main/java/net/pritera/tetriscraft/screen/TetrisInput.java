/*
 * Converts saved key bindings into Minecraft keyboard key values and turns those values into short
 * labels. decodeSavedKey accepts either a key name or a bare number. Names go to namedKeyboardKey,
 * and numbers go through legacyGlfwKey, which maps GLFW codes into the value space that
 * displayKeyName labels; savedKeyName writes the name form back out. A failed lookup ends in the
 * UNKNOWN key's value rather than an exception.
 */
package net.pritera.tetriscraft.screen;

import com.mojang.blaze3d.platform.InputConstants;

final class TetrisInput {
    /**
     * These three keypad keys are resolved by name once, at class load, and displayKeyName and
     * legacyGlfwKey compare against these fields.
     */
    private static final int KEYPAD_PERIOD = namedKeyboardKey("key.keyboard.keypad.period");
    private static final int KEYPAD_DIVIDE = namedKeyboardKey("key.keyboard.keypad.divide");
    private static final int KEYPAD_SUBTRACT = namedKeyboardKey("key.keyboard.keypad.subtract");

    private TetrisInput() {}

    /** Reads the named-key format and legacy numeric GLFW key values. */
    static int decodeSavedKey(String value) {
        if (value == null) return InputConstants.UNKNOWN.getValue();
        String saved = value.trim();
        // Blank input and strings over 128 characters both count as unbound.
        if (saved.isEmpty() || saved.length() > 128) return InputConstants.UNKNOWN.getValue();
        if (saved.startsWith("key.keyboard.")) return namedKeyboardKey(saved);
        try {
            // Numeric values are GLFW key codes. UNKNOWN is the unbound fallback
            // when a legacy value has no representation in Minecraft's keyboard key set.
            return legacyGlfwKey(Integer.parseInt(saved));
        } catch (NumberFormatException ignored) {
            return InputConstants.UNKNOWN.getValue();
        }
    }

    /**
     * Produces the name form from the key's registered entry; decodeSavedKey reads names through
     * its key.keyboard. branch.
     */
    static String savedKeyName(int key) {
        return InputConstants.Type.KEYBOARD.getOrCreate(key).getName();
    }

    static String displayKeyName(int key) {
        // Ranges are tested before the switch; for example 7 gives 'A' + 3, which is D, and 104
        // gives F13.
        if (key >= 4 && key <= 29) return String.valueOf((char)('A' + key - 4));
        if (key == 39) return "0";
        if (key >= 30 && key <= 38) return String.valueOf((char)('1' + key - 30));
        if (key >= 58 && key <= 69) return "F" + (key - 58 + 1);
        if (key >= 104 && key <= 115) return "F" + (key - 104 + 13);
        if (key == 98) return "NUM 0";
        if (key >= 89 && key <= 97) return "NUM " + (key - 89 + 1);
        if (key == KEYPAD_PERIOD) return "NUM .";
        if (key == KEYPAD_DIVIDE) return "NUM /";
        if (key == KEYPAD_SUBTRACT) return "NUM -";
        return switch (key) {
            // 88 is where legacyGlfwKey puts GLFW 335, so both Enter keys show the same label.
            case 40, 88 -> "ENTER";
            case 41 -> "ESC";
            case 42 -> "BACKSPACE";
            case 43 -> "TAB";
            case 44 -> "SPACE";
            case 45 -> "-";
            case 46 -> "=";
            case 47 -> "[";
            case 48 -> "]";
            case 49 -> "\\";
            case 51 -> ";";
            case 52 -> "APOSTROPHE";
            case 53 -> "`";
            case 54 -> ",";
            case 55 -> ".";
            case 56 -> "/";
            case 57 -> "CAPS LOCK";
            case 70 -> "PRINT SCREEN";
            case 71 -> "SCROLL LOCK";
            case 72 -> "PAUSE";
            case 73 -> "INSERT";
            case 74 -> "HOME";
            case 75 -> "PAGE UP";
            case 76 -> "DELETE";
            case 77 -> "END";
            case 78 -> "PAGE DOWN";
            case 79 -> "RIGHT";
            case 80 -> "LEFT";
            case 81 -> "DOWN";
            case 82 -> "UP";
            case 83 -> "NUM LOCK";
            case 85 -> "NUM *";
            case 87 -> "NUM +";
            case 103 -> "NUM =";
            case 220 -> "NUM ,";
            case 224 -> "LEFT CTRL";
            case 225 -> "LEFT SHIFT";
            case 226 -> "LEFT ALT";
            case 227 -> "LEFT SUPER";
            case 228 -> "RIGHT CTRL";
            case 229 -> "RIGHT SHIFT";
            case 230 -> "RIGHT ALT";
            case 231 -> "RIGHT SUPER";
            // Values with no fixed label use Minecraft's own display name for the key.
            default -> InputConstants.Type.KEYBOARD.getOrCreate(key).getDisplayName().getString();
        };
    }

    private static int namedKeyboardKey(String name) {
        try {
            InputConstants.Key key = InputConstants.getKey(name);
            // Only a keyboard-type key above UNKNOWN counts, so a mouse-type name or an unknown
            // name both yield UNKNOWN, as does any IllegalArgumentException from the lookup.
            return key.getType() == InputConstants.Type.KEYBOARD
                    && key.getValue() > InputConstants.UNKNOWN.getValue()
                    ? key.getValue() : InputConstants.UNKNOWN.getValue();
        } catch (IllegalArgumentException ignored) {
            return InputConstants.UNKNOWN.getValue();
        }
    }

    private static int legacyGlfwKey(int key) {
        // GLFW uses ASCII codes for letters and digits, so 'A' (65) becomes 4, which
        // displayKeyName shows as A, and '1' (49) becomes 30.
        if (key >= 'A' && key <= 'Z') return 4 + key - 'A';
        if (key == '0') return 39;
        if (key >= '1' && key <= '9') return 30 + key - '1';
        // 290 maps to 58, labelled F1, and 302 maps to 104, labelled F13.
        if (key >= 290 && key <= 301) return 58 + key - 290;
        if (key >= 302 && key <= 313) return 104 + key - 302;
        // GLFW numpad range.
        if (key == 320) return 98;
        // For example 325 becomes 93, which displayKeyName labels NUM 5.
        if (key >= 321 && key <= 329) return 89 + key - 321;
        return switch (key) {
            case 32 -> 44;
            case 39 -> 52;
            case 44 -> 54;
            case 45 -> 45;
            case 46 -> 55;
            case 47 -> 56;
            case 59 -> 51;
            case 61 -> 46;
            case 91 -> 47;
            case 92 -> 49;
            case 93 -> 48;
            case 96 -> 53;
            // Keys without a fixed value here are resolved by name, so they become UNKNOWN if the
            // name lookup fails.
            case 161 -> namedKeyboardKey("key.keyboard.world.1");
            case 162 -> namedKeyboardKey("key.keyboard.world.2");
            case 256 -> 41;
            case 257 -> 40;
            case 258 -> 43;
            case 259 -> 42;
            case 260 -> 73;
            case 261 -> 76;
            case 262 -> 79;
            case 263 -> 80;
            case 264 -> 81;
            case 265 -> 82;
            case 266 -> 75;
            case 267 -> 78;
            case 268 -> 74;
            case 269 -> 77;
            case 280 -> 57;
            case 281 -> 71;
            case 282 -> 83;
            case 283 -> 70;
            case 284 -> 72;
            case 330 -> KEYPAD_PERIOD;
            case 331 -> KEYPAD_DIVIDE;
            case 332 -> 85;
            case 333 -> KEYPAD_SUBTRACT;
            case 334 -> 87;
            case 335 -> 88;
            case 336 -> 103;
            case 340 -> 225;
            case 341 -> 224;
            case 342 -> 226;
            case 343 -> 227;
            case 344 -> 229;
            case 345 -> 228;
            case 346 -> 230;
            case 347 -> 231;
            case 348 -> namedKeyboardKey("key.keyboard.application");
            // Every other code is unbound.
            default -> InputConstants.UNKNOWN.getValue();
        };
    }
}
