/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.input;

/** A key by its USB-HID usage id; modifier bit 1 is Shift, bit 2 Control. */
public record KeyEvent(int key, int modifiers) {
    public static final int SHIFT = 1;
    public static final int CONTROL = 2;

    public boolean hasShiftDown() { return (modifiers & SHIFT) != 0; }

    public boolean hasControlDown() { return (modifiers & CONTROL) != 0; }
}
