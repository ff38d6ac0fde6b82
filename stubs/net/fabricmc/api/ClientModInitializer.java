/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
