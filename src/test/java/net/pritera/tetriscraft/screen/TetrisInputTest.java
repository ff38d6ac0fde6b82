/*
 * Checks how TetrisInput reads a saved key binding, names it for saving and labels it on screen. A
 * saved value is either a key.keyboard name or a number in the older GLFW numbering, and both
 * decode to USB-HID usage ids; anything unreadable decodes to the unbound key.
 */
package net.pritera.tetriscraft.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;
import org.junit.jupiter.api.Test;

class TetrisInputTest {
    /**
     * Read from InputConstants rather than written as a literal, so the expectations follow the
     * value the unbound key has.
     */
    private static final int UNKNOWN = InputConstants.UNKNOWN.getValue();

    @Test
    void savedKeysDecodeSaveAndShowTheirLabels() {
        // A settings file holds names, or GLFW numbers from older versions (263 is Left).
        assertEquals(44, TetrisInput.decodeSavedKey("key.keyboard.space"));
        // GLFW 263 decodes to HID id 80, which is saved back under the name key.keyboard.left.
        assertEquals(80, TetrisInput.decodeSavedKey("263"));
        assertEquals("key.keyboard.left", TetrisInput.savedKeyName(80));
        assertEquals("SPACE", TetrisInput.displayKeyName(44));
    }

    @Test
    void legacyGlfwNumbersMapToHidIds() {
        // Each pair is {GLFW number, expected HID id}. The cases take the first and last key of
        // each GLFW range (letters, digits, F keys, keypad), so an error at either end of a range
        // shows up. F25 (314) has no HID id, and 0, -1 and 64 name no key, so all of them expect
        // UNKNOWN.
        int[][] glfwToHid = {
                {65, 4}, {90, 29}, {48, 39}, {49, 30}, {57, 38},         // A, Z, 0, 1, 9
                {290, 58}, {301, 69}, {302, 104}, {313, 115}, {314, UNKNOWN}, // F1, F12, F13, F24, F25
                {320, 98}, {321, 89}, {329, 97},                          // keypad 0, 1, 9
                {330, 99}, {331, 84}, {333, 86}, {335, 88},               // keypad . / - Enter
                {39, 52}, {96, 53}, {256, 41}, {340, 225}, {345, 228},    // ' ` Esc, left Shift, right Ctrl
                {161, 100}, {162, 50}, {348, 101},                        // world 1, world 2, menu: by name
                {0, UNKNOWN}, {-1, UNKNOWN}, {64, UNKNOWN}};
        for (int[] pair : glfwToHid) {
            assertEquals(pair[1], TetrisInput.decodeSavedKey(Integer.toString(pair[0])), "GLFW " + pair[0]);
        }
    }

    @Test
    void emptyOversizedUnknownAndNonKeyboardValuesAreUnbound() {
        // 128 characters are still read; one more is not.
        assertEquals(4, TetrisInput.decodeSavedKey("0".repeat(126) + "65"));
        // Null, empty and blank text, an over-long number, an unknown name, the unbound key's own
        // name, a mouse name, a bare word without the key.keyboard prefix and a number beyond int
        // range.
        String[] unbound = {null, "", "   ", "0".repeat(127) + "65", "key.keyboard.nosuch",
                "key.keyboard.unknown", "key.mouse.left", "space", "99999999999"};
        // String.valueOf keeps the message readable for the null case.
        for (String value : unbound) assertEquals(UNKNOWN, TetrisInput.decodeSavedKey(value), String.valueOf(value));
    }

    @Test
    void labelsCoverLettersDigitsFunctionKeysKeypadAndNamedKeys() {
        // Keys and labels pair by index. Keypad Enter (88) shows as plain ENTER, and 231 shows as
        // RIGHT SUPER, so a label does not always follow the key's saved name.
        int[] keys = {4, 29, 30, 38, 39, 58, 69, 104, 115, 98, 89, 97, 99, 84, 86, 88, 76, 231};
        String[] labels = {"A", "Z", "1", "9", "0", "F1", "F12", "F13", "F24", "NUM 0", "NUM 1", "NUM 9",
                "NUM .", "NUM /", "NUM -", "ENTER", "DELETE", "RIGHT SUPER"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(labels[i], TetrisInput.displayKeyName(keys[i]), "key " + keys[i]);
        }
    }
}
