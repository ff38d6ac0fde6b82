/*
 * Starts and stops a single looping theme sound through the client's sound manager, keeping the
 * instance it started so it can test and stop that same sound later. toggle relies on isPlaying
 * and stop, and only silences vanilla music after the theme has actually started.
 */
package net.pritera.tetriscraft.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** One looping theme on the music channel; starting it stops the vanilla music. */
public final class TetrisThemeMusic {
    private static final Identifier THEME_SOUND =
            Identifier.fromNamespaceAndPath("tetriscraft", "tetris_theme");

    private SimpleSoundInstance playingSound;

    /** Returns whether the theme is now playing. */
    public boolean toggle(Minecraft client) {
        if (client == null) return false;
        if (isPlaying(client)) {
            stop(client);
            return false;
        }

        // Drops the reference to a theme that has ended or been stopped elsewhere before starting
        // a new one.
        stop(client);
        SimpleSoundInstance sound = new SimpleSoundInstance(THEME_SOUND, SoundSource.MUSIC,
                1.0F, 1.0F, SoundInstance.createUnseededRandom(), true, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        // On NOT_STARTED nothing is recorded and vanilla music is left alone.
        if (client.getSoundManager().play(sound) == SoundEngine.PlayResult.NOT_STARTED) return false;
        playingSound = sound;
        client.getMusicManager().stopPlaying();
        return true;
    }

    public boolean isPlaying(Minecraft client) {
        return client != null && playingSound != null && client.getSoundManager().isActive(playingSound);
    }

    public void stop(Minecraft client) {
        if (playingSound == null) return;
        // Without a client the reference is still cleared, but the sound itself is not stopped.
        if (client != null) client.getSoundManager().stop(playingSound);
        playingSound = null;
    }
}
