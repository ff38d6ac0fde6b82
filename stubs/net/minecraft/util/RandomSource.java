/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.util;

public final class RandomSource {
    private RandomSource() {}

    public static RandomSource create() { return new RandomSource(); }
}
