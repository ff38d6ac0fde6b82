/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.network.chat;

public final class Component {
    private final String text;

    private Component(String text) { this.text = text == null ? "" : text; }

    public static Component literal(String text) { return new Component(text); }

    public String getString() { return text; }

    @Override
    public String toString() { return text; }
}
