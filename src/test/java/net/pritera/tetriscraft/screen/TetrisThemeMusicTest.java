/*
 * Checks that TetrisThemeMusic.toggle starts the theme in place of a client's vanilla music and
 * stops it on the next toggle. When the resources declare no theme, toggle returns false and the
 * vanilla music keeps playing.
 */
package net.pritera.tetriscraft.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import org.junit.jupiter.api.Test;

class TetrisThemeMusicTest {
    @Test
    void togglingStartsTheThemeOverTheVanillaMusicAndStopsIt() {
        Minecraft client = new Minecraft();
        TetrisThemeMusic music = new TetrisThemeMusic();
        assertTrue(music.toggle(client));
        assertTrue(music.isPlaying(client));
        assertFalse(client.getMusicManager().isPlaying());
        assertFalse(music.toggle(client));
        assertFalse(music.isPlaying(client));
    }

    @Test
    void anUndeclaredThemeDoesNotPlayAndTheVanillaMusicGoesOn() {
        // A class loader with no URLs and the bootstrap loader as parent sees none of the mod's
        // assets, so the theme is not declared.
        Minecraft client = new Minecraft(new ResourceManager(new URLClassLoader(new URL[0], null)));
        TetrisThemeMusic music = new TetrisThemeMusic();
        assertFalse(music.toggle(client));
        assertFalse(music.isPlaying(client));
        assertTrue(client.getMusicManager().isPlaying());
    }
}
