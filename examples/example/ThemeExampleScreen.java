/*
 * Watches typed characters for the word tetris, ignoring case, and toggles the theme music each
 * time it is completed; closing the screen stops the music.
 */
package example;

import java.util.Locale;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.pritera.tetriscraft.screen.TetrisThemeMusic;

/** Plays the game screen's part for the theme: typing "tetris" toggles it; leaving stops it. */
final class ThemeExampleScreen extends Screen {
    private final TetrisThemeMusic music = new TetrisThemeMusic();
    private String typed = "";

    ThemeExampleScreen() {
        super(Component.literal("Theme"));
    }

    @Override
    public boolean charTyped(int codePoint) {
        typed = (typed + Character.toString(codePoint)).toLowerCase(Locale.ROOT);
        // Keeps only the last six characters, so typing "tetetris" still matches on the final s.
        typed = typed.substring(Math.max(0, typed.length() - 6));
        if (typed.equals("tetris")) {
            typed = "";
            music.toggle(minecraft);
        }
        return true;
    }

    @Override
    public void onClose() {
        music.stop(minecraft);
        super.onClose();
    }
}
