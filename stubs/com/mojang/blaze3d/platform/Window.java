/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package com.mojang.blaze3d.platform;

/** The window, measured in GUI pixels, and how many physical pixels one GUI pixel takes. */
public final class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;
    private final int guiScale;

    public Window(int guiScaledWidth, int guiScaledHeight, int guiScale) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
        this.guiScale = guiScale;
    }

    public int getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }
}
