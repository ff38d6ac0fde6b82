/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.sounds;

/** The host's own background music, which plays until something stops it. */
public final class MusicManager {
    private boolean playing = true;

    public void stopPlaying() {
        if (playing) System.out.println("music: vanilla music stopped");
        playing = false;
    }

    public boolean isPlaying() { return playing; }
}
