/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    private final Minecraft client;

    public Gui(Minecraft client) { this.client = client; }

    public void setScreen(Screen screen) { client.setScreen(screen); }
}
