/*
 * Lays out and draws a scaled appearance editor panel on each render and records the clickable
 * rectangles it drew, so hit tests always match the last layout shown. render empties the control
 * list and picks a scale that fits the fixed base design inside the screen. It then draws a title,
 * a head-and-name preview, a source button, a colour grid of up to four by four, and default and
 * done buttons, registering each button with its Action. All text, buttons and heads are drawn
 * through the caller's Host. hitAt answers from the recorded controls, so it finds nothing until
 * render has run.
 */
package net.pritera.tetriscraft.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Immediate presentation and hit-testing for the local Leaderboard appearance editor.
 */
public final class LeaderboardProfileDialog {
    /**
     * Base design size in unscaled units; every y offset passed to at is in this coordinate space.
     */
    private static final int BASE_WIDTH = 268;
    private static final int BASE_HEIGHT = 252;
    /**
     * Grid width; render also caps shown colours at 4 × 4 = 16.
     */
    private static final int PALETTE_COLUMNS = 4;

    /**
     * Half-open rectangle: the right and bottom edges are excluded, so bordering bounds never both
     * contain a point.
     */
    public record Bounds(int x, int y, int width, int height) {
        public boolean contains(int pointX, int pointY) {
            return pointX >= x && pointX < x + width
                    && pointY >= y && pointY < y + height;
        }
    }

    public enum Type {
        SOURCE, COLOR, DEFAULT, CLOSE
    }

    /**
     * color carries a palette hex only for COLOR actions; render passes null for every other type.
     */
    public record Action(Type type, String color) {}

    public interface Host {
        float textScale();

        int lineHeight();

        String translate(String text);

        int textWidth(String text);

        void drawText(GuiGraphicsExtractor graphics, String text, int x, int y,
                int color, float scale);

        void drawButton(GuiGraphicsExtractor graphics, Bounds bounds,
                String label, boolean hovered);

        void drawHead(GuiGraphicsExtractor graphics, String head,
                int x, int y, int size);
    }

    private record Control(Bounds bounds, Action action) {}

    /**
     * Rebuilt on each render in draw order, and hitAt returns the first match, so where bounds
     * overlap the earlier control wins.
     */
    private final List<Control> controls = new ArrayList<>();
    private Bounds panelBounds = new Bounds(0, 0, 0, 0);

    public Bounds bounds() {
        return panelBounds;
    }

    /**
     * Returns null for points on no control, including empty panel area.
     */
    public Action hitAt(int x, int y) {
        for (Control control : controls) {
            if (control.bounds.contains(x, y)) {
                return control.action;
            }
        }
        return null;
    }

    /**
     * Whether the point lies on one of the controls drawn in the last render.
     */
    public boolean isInteractivePoint(int x, int y) {
        return hitAt(x, y) != null;
    }

    public void render(GuiGraphicsExtractor graphics, Host host, int screenWidth,
            int screenHeight, String name, String head, String sourceCanonicalLabel,
            String nameColor, int mouseX, int mouseY) {
        // Cleared before the size check so a zero-sized screen leaves no stale controls behind.
        controls.clear();
        if (screenWidth <= 0 || screenHeight <= 0) {
            panelBounds = new Bounds(0, 0, 0, 0);
            return;
        }

        // Scale the 268x252 base layout down so it fits inside the screen margins.
        int safeHorizontal = Math.min(8, Math.max(0, screenWidth / 8));
        int safeVertical = Math.min(6, Math.max(0, screenHeight / 8));
        // The host scale is clamped to 0.75–2.0 and then shrunk to fit; a 200 px wide screen gives
        // (200 − 16) / 268 ≈ 0.687, below that floor, so the panel is about 184 px wide.
        float desiredScale = Math.max(0.75F, Math.min(2.0F, host.textScale()));
        float fitScale = Math.min(desiredScale,
                Math.min((screenWidth - safeHorizontal * 2) / (float) BASE_WIDTH,
                        (screenHeight - safeVertical * 2) / (float) BASE_HEIGHT));
        // Each dimension is kept between 1 and the screen size, and the panel is centred.
        int width = Math.max(1, Math.min(screenWidth,
                Math.round(BASE_WIDTH * fitScale)));
        int height = Math.max(1, Math.min(screenHeight,
                Math.round(BASE_HEIGHT * fitScale)));
        int panelX = (screenWidth - width) / 2;
        int panelY = (screenHeight - height) / 2;
        panelBounds = new Bounds(panelX, panelY, width, height);

        int stroke = Math.max(1, Math.round(fitScale));
        // Padding is at least one pixel wider than the border so content never sits on the frame.
        int padding = Math.max(stroke + 1, Math.round(10F * fitScale));
        int contentX = panelX + padding;
        int contentWidth = Math.max(1, width - padding * 2);
        drawPanel(graphics, panelBounds, stroke);
        drawCentered(graphics, host, host.translate("AVATAR SETTINGS"), contentX,
                at(panelY, 10, fitScale), contentWidth, 0xFFE7DCAB, fitScale);

        int previewY = at(panelY, 28, fitScale);
        int previewHeight = Math.max(1, Math.round(28F * fitScale));
        graphics.fill(contentX, previewY, contentX + contentWidth,
                previewY + previewHeight, 0xFF353535);
        int headSize = Math.max(1, Math.round(24F * fitScale));
        int inset = Math.max(1, Math.round(3F * fitScale));
        int headX = contentX + inset;
        int headY = previewY + (previewHeight - headSize) / 2;
        host.drawHead(graphics, head, headX, headY, headSize);

        // A null or blank name previews as "Player".
        String previewName = name == null || name.isBlank() ? "Player" : name;
        int textX = headX + headSize + Math.max(2, Math.round(6F * fitScale));
        int textWidth = Math.max(1, contentX + contentWidth - inset - textX);
        // The name shrinks below the panel scale only if it would overflow the space right of the
        // head.
        float textScale = fitTextScale(host, previewName, textWidth, fitScale);
        int textY = previewY + (previewHeight - textHeight(host, textScale)) / 2;
        host.drawText(graphics, previewName, textX, textY,
                LeaderboardAppearance.getColorArgb(nameColor, 0xFFEEEEEE), textScale);

        drawControl(graphics, host, new Bounds(contentX, at(panelY, 64, fitScale),
                        contentWidth, Math.max(1, Math.round(20F * fitScale))),
                sourceCanonicalLabel, new Action(Type.SOURCE, null), mouseX, mouseY);

        List<LeaderboardAppearance.ColorOption> palette = LeaderboardAppearance.palette();
        int swatchGap = Math.max(1, Math.round(4F * fitScale));
        int controlHeight = Math.max(1, Math.round(18F * fitScale));
        // Normalised so a stored value that differs in case or whitespace still marks its swatch
        // as selected.
        String selectedColor = LeaderboardAppearance.normalizeNameColor(nameColor);
        String hoveredName = null;
        int visibleColors = Math.min(PALETTE_COLUMNS * PALETTE_COLUMNS, palette.size());
        for (int index = 0; index < visibleColors; index++) {
            LeaderboardAppearance.ColorOption option = palette.get(index);
            int column = index % PALETTE_COLUMNS;
            int row = index / PALETTE_COLUMNS;
            // Four columns share the width left after three gaps by integer division; contentWidth
            // 248 and gap 4 give usable 236 and edges 0, 59, 118, 177, 236, so the last swatch
            // starts at 189 and ends exactly at 248.
            int usableWidth = Math.max(PALETTE_COLUMNS,
                    contentWidth - swatchGap * (PALETTE_COLUMNS - 1));
            int leftEdge = usableWidth * column / PALETTE_COLUMNS;
            int rightEdge = usableWidth * (column + 1) / PALETTE_COLUMNS;
            // Rows sit at base y 110, 132, 154 and 176.
            Bounds swatch = new Bounds(contentX + leftEdge + column * swatchGap,
                    at(panelY, 110 + row * 22, fitScale),
                    Math.max(1, rightEdge - leftEdge), controlHeight);
            boolean swatchHovered = swatch.contains(mouseX, mouseY);
            // Registered as an unlabelled button first, then the colour square is painted on top
            // of it.
            drawControl(graphics, host, swatch, "", new Action(Type.COLOR, option.hex()),
                    mouseX, mouseY);
            drawSwatch(graphics, swatch, option.hex(),
                    Objects.equals(selectedColor, option.hex()), fitScale);
            if (swatchHovered) {
                hoveredName = host.translate(option.name());
            }
        }
        // Drawn after the grid because the title needs the hovered colour name found in the loop.
        String colorTitle = host.translate("Nickname color");
        if (hoveredName != null) {
            colorTitle = colorTitle + ": " + hoveredName;
        }
        drawCentered(graphics, host, colorTitle, contentX, at(panelY, 92, fitScale),
                contentWidth, 0xFFDDDDDD, fitScale);

        drawControl(graphics, host, new Bounds(contentX, at(panelY, 202, fitScale),
                        contentWidth, controlHeight),
                "Default color", new Action(Type.DEFAULT, null), mouseX, mouseY);
        drawControl(graphics, host, new Bounds(contentX, at(panelY, 226, fitScale),
                        contentWidth, controlHeight),
                "Done", new Action(Type.CLOSE, null), mouseX, mouseY);
    }

    /**
     * Registering and drawing happen together so every drawn button is also hittable.
     */
    private void drawControl(GuiGraphicsExtractor graphics, Host host, Bounds bounds,
            String label, Action action, int mouseX, int mouseY) {
        controls.add(new Control(bounds, action));
        host.drawButton(graphics, bounds, label == null ? "" : label,
                bounds.contains(mouseX, mouseY));
    }

    /**
     * Converts a base-layout offset to a screen y relative to the panel top.
     */
    private static int at(int origin, int localY, float scale) {
        return origin + Math.round(localY * scale);
    }

    private static int textHeight(Host host, float scale) {
        return Math.max(1, (int) Math.ceil(host.lineHeight() * scale));
    }

    /**
     * Only ever shrinks: text 120 units wide in 60 px with preferred scale 1.0 gives 0.5.
     */
    private static float fitTextScale(Host host, String text, int width,
            float preferredScale) {
        return Math.min(preferredScale, width / (float) Math.max(
                1, host.textWidth(text)));
    }

    private static void drawCentered(GuiGraphicsExtractor graphics, Host host,
            String text, int x, int y, int width, int color, float preferredScale) {
        float scale = fitTextScale(host, text, width, preferredScale);
        int renderedWidth = (int) Math.ceil(host.textWidth(text) * scale);
        host.drawText(graphics, text, x + (width - renderedWidth) / 2, y, color, scale);
    }

    /**
     * Three nested fills make a dark edge, a grey ring and a dark interior; the inner fills are
     * skipped when the panel is too small for them to keep a positive size.
     */
    private static void drawPanel(GuiGraphicsExtractor graphics, Bounds bounds,
            int stroke) {
        int right = bounds.x + bounds.width;
        int bottom = bounds.y + bounds.height;
        graphics.fill(bounds.x, bounds.y, right, bottom, 0xFF111111);
        if (bounds.width > stroke * 2 && bounds.height > stroke * 2) {
            graphics.fill(bounds.x + stroke, bounds.y + stroke,
                    right - stroke, bottom - stroke, 0xFF737373);
        }
        if (bounds.width > stroke * 4 && bounds.height > stroke * 4) {
            graphics.fill(bounds.x + stroke * 2, bounds.y + stroke * 2,
                    right - stroke * 2, bottom - stroke * 2, 0xFF242424);
        }
    }

    private static void drawSwatch(GuiGraphicsExtractor graphics, Bounds bounds,
            String hex, boolean selected, float scale) {
        // A 4 px tall swatch clamps the gap from 2 to (4 − 1) / 2 = 1, leaving a 2 px interior.
        int gap = Math.max(2, Math.round(3F * scale));
        // Tiny utility scales must still leave a drawable interior; a two-pixel
        // swatch cannot support both the selection frame and its actual color.
        int available = Math.min(bounds.width, bounds.height);
        gap = Math.min(gap, Math.max(0, (available - 1) / 2));
        int x = bounds.x + gap;
        int y = bounds.y + gap;
        int right = bounds.x + bounds.width - gap;
        int bottom = bounds.y + bounds.height - gap;
        // The light frame is filled first and the colour is inset by one pixel, leaving a
        // one-pixel border; this only happens when more than 2 px remain so the colour stays
        // visible.
        if (selected && right - x > 2 && bottom - y > 2) {
            graphics.fill(x, y, right, bottom, 0xFFEEEEEE);
            x++;
            y++;
            right--;
            bottom--;
        }
        graphics.fill(x, y, right, bottom, LeaderboardAppearance.getColorArgb(hex, 0xFFEEEEEE));
    }
}
