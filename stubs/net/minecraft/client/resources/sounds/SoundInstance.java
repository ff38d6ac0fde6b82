/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    enum Attenuation { NONE }

    Identifier getLocation();

    boolean isLooping();

    static RandomSource createUnseededRandom() { return RandomSource.create(); }
}
