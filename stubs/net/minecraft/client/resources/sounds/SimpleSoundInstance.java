/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier location;
    private final boolean looping;

    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, Attenuation attenuation, double x, double y, double z,
                               boolean relative) {
        // Only the location and looping flag are kept; the real class also stores source, volume,
        // pitch, delay, attenuation and position, which this stub drops.
        this.location = location;
        this.looping = looping;
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return new SimpleSoundInstance(event.location(), SoundSource.MASTER, 0.25F, pitch,
                SoundInstance.createUnseededRandom(), false, 0, Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }

    @Override
    public Identifier getLocation() { return location; }

    @Override
    public boolean isLooping() { return looping; }
}
