/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

/** A plain font: glyphs 8 GUI pixels high on lines of 9; widths are the glyphs' advances. */
public final class Font {
    static final java.awt.Font FACE = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null || text.isEmpty()) return 0;
        return (int) Math.ceil(FACE.getStringBounds(text, CONTEXT).getWidth());
    }
}
