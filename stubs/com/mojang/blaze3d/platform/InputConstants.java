/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.network.chat.Component;

/**
 * Keys by USB-HID usage id, named `key.keyboard.<name>`. Ids with no name get one made of the
 * number; -1 is the unbound key.
 */
public final class InputConstants {
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    private static final Map<Integer, Key> BY_CODE = new HashMap<>();
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1, "key.keyboard.unknown");

    static {
        BY_NAME.put(UNKNOWN.getName(), UNKNOWN);
        for (int code = 4; code <= 29; code++) name(code, String.valueOf((char) ('a' + code - 4)));
        for (int code = 30; code <= 38; code++) name(code, String.valueOf(code - 29));
        name(39, "0");
        String[] named = {"enter", "escape", "backspace", "tab", "space", "minus", "equal", "left.bracket",
                "right.bracket", "backslash", "world.2", "semicolon", "apostrophe", "grave.accent", "comma", "period",
                "slash", "caps.lock"};
        for (int i = 0; i < named.length; i++) name(40 + i, named[i]);
        for (int code = 58; code <= 69; code++) name(code, "f" + (code - 57));
        String[] navigation = {"print.screen", "scroll.lock", "pause", "insert", "home", "page.up", "delete", "end",
                "page.down", "right", "left", "down", "up", "num.lock", "keypad.divide", "keypad.multiply",
                "keypad.subtract", "keypad.add", "keypad.enter"};
        for (int i = 0; i < navigation.length; i++) name(70 + i, navigation[i]);
        for (int code = 89; code <= 97; code++) name(code, "keypad." + (code - 88));
        name(98, "keypad.0");
        name(99, "keypad.period");
        name(100, "world.1");
        name(101, "application");
        name(103, "keypad.equal");
        for (int code = 104; code <= 115; code++) name(code, "f" + (code - 91));
        String[] modifiers = {"left.control", "left.shift", "left.alt", "left.win", "right.control", "right.shift",
                "right.alt", "right.win"};
        for (int i = 0; i < modifiers.length; i++) name(224 + i, modifiers[i]);
    }

    private InputConstants() {}

    private static void name(int code, String name) {
        Key key = new Key(Type.KEYBOARD, code, "key.keyboard." + name);
        BY_NAME.put(key.getName(), key);
        BY_CODE.put(code, key);
    }

    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key == null) throw new IllegalArgumentException("Unknown key name: " + name);
        return key;
    }

    public enum Type {
        KEYBOARD;

        public Key getOrCreate(int code) {
            if (code == UNKNOWN.getValue()) return UNKNOWN;
            return BY_CODE.computeIfAbsent(code, value -> {
                Key key = new Key(this, value, "key.keyboard." + value);
                BY_NAME.putIfAbsent(key.getName(), key);
                return key;
            });
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public int getValue() { return value; }

        public Type getType() { return type; }

        public String getName() { return name; }

        /** The name's last words, capitalised: `key.keyboard.page.up` shows as "Page Up". */
        public Component getDisplayName() {
            // This stub builds the label only from the words of the name, with no translation and
            // no lookup of the keyboard layout. Minecraft's keys get their display text from the
            // key's type, which uses the layout or a translatable component.
            StringBuilder label = new StringBuilder();
            for (String word : name.substring("key.keyboard.".length()).split("\\.")) {
                if (!label.isEmpty()) label.append(' ');
                label.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
            return Component.literal(label.toString());
        }
    }
}
