/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.input;

/** A mouse button at a position in GUI pixels; button 1 is the primary one. */
public record MouseButtonEvent(double x, double y, int button) {}
