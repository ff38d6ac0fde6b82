/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.sounds;

public final class SoundEngine {
    public enum PlayResult { STARTED, NOT_STARTED }

    private SoundEngine() {}
}
