/*
 * Paints a vanilla-style button as up to six rectangles through a caller-supplied Fill callback,
 * and textColor picks the matching label colour. Later fills cover earlier ones, so the outline,
 * face and bevels are layered from the outside inward.
 */
package net.pritera.tetriscraft.screen;

/** Draws vanilla-like button bevels through a plain rectangle fill callback. */
public final class MinecraftButtonStyle {
    @FunctionalInterface
    public interface Fill {
        void fill(int left, int top, int right, int bottom, int color);
    }

    private MinecraftButtonStyle() {}

    public static void draw(
            Fill fill,
            int x,
            int y,
            int width,
            int height,
            int borderSize,
            boolean hovered,
            boolean selected,
            boolean pressed,
            boolean enabled
    ) {
        if (width <= 0 || height <= 0) return;
        int right = (int) Math.min(Integer.MAX_VALUE, (long) x + width);
        int bottom = (int) Math.min(Integer.MAX_VALUE, (long) y + height);
        if (right <= x || bottom <= y) return;

        int minimumSize = (int) Math.min((long) right - x, (long) bottom - y);
        int requestedBorder = Math.max(1, borderSize);
        // The border is clamped so the face keeps room. A 20x12 button with borderSize 3 has
        // minimumSize 12 and maximumBorder (12 - 1) / 4 = 2, so border becomes 2.
        int maximumBorder = Math.max(1, (minimumSize - 1) / 4);
        int border = Math.max(1, Math.min(requestedBorder, maximumBorder));

        int backgroundColor = !enabled ? 0xFF484848 : pressed ? 0xFF575757 : hovered ? 0xFF747474 : 0xFF686868;
        int topBevel = enabled ? 0xFFAAAAAA : 0xFF777777;
        int bottomBevel = enabled ? 0xFF2E2E2E : 0xFF292929;
        // Pressing swaps the two bevel colours so the button looks pushed in.
        int topColor = pressed && enabled ? bottomBevel : topBevel;
        int bottomColor = pressed && enabled ? topBevel : bottomBevel;
        int outlineColor = selected && enabled ? 0xFFFFFFFF : 0xFF171717;

        // The outline fills the whole box; the face and bevels are drawn inset by the border.
        fill.fill(x, y, right, bottom, outlineColor);
        // Too small for a face means only the outline is drawn. Likewise, the bevels below need
        // more than four borders of room (12 > 8 in the example).
        if (minimumSize <= border * 2) return;

        int innerLeft = x + border;
        int innerTop = y + border;
        int innerRight = right - border;
        int innerBottom = bottom - border;
        fill.fill(innerLeft, innerTop, innerRight, innerBottom, backgroundColor);
        if (minimumSize <= border * 4) return;

        fill.fill(innerLeft, innerTop, innerRight, innerTop + border, topColor);
        fill.fill(innerLeft, innerTop, innerLeft + border, innerBottom, topColor);
        // The right and bottom bevels are drawn last, so they cover the top-right and bottom-left
        // corners where the bars cross.
        fill.fill(innerRight - border, innerTop, innerRight, innerBottom, bottomColor);
        fill.fill(innerLeft, innerBottom - border, innerRight, innerBottom, bottomColor);
    }

    public static int textColor(boolean enabled) {
        return enabled ? 0xFFF5F5F5 : 0xFFA0A0A0;
    }
}
