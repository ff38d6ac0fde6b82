/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Draws one frame offscreen into an image of physical pixels: GUI coordinates go through the pose
 * and then the GUI scale. Tooltips are drawn last, by {@link #finish()}.
 */
public final class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final int guiScale;
    private final TextureManager textures;
    private final Font font;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Shape> scissors = new ArrayDeque<>();
    private final List<DrawnText> drawnText = new ArrayList<>();
    private Component tooltip;
    private int tooltipX;
    private int tooltipY;

    public GuiGraphicsExtractor(int width, int height, int guiScale, TextureManager textures, Font font) {
        this.image = new BufferedImage(width * guiScale, height * guiScale, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        this.guiScale = guiScale;
        this.textures = textures;
        this.font = font;
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        apply();
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        org.joml.Vector2f center = pose.transformPosition(x + font.width(text) / 2.0F, y + 4.0F, new org.joml.Vector2f());
        drawnText.add(new DrawnText(text, Math.round(center.x), Math.round(center.y)));
        apply();
        graphics.setFont(Font.FACE);
        if (shadow) {
            int dark = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            graphics.setColor(new Color(dark, true));
            graphics.drawString(text, x + 1, y + 8);
        }
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text, x, y + 7);
    }

    /**
     * The pipeline argument is ignored here, so the blending and shader choices of the game's
     * GuiGraphics have no effect; every blit is drawn with source-over alpha.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight,
                0xFFFFFFFF);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int argb) {
        draw(texture, x, y, x + width, y + height, u / textureWidth, (u + regionWidth) / textureWidth,
                v / textureHeight, (v + regionHeight) / textureHeight, argb);
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        draw(texture, x0, y0, x1, y1, u0, u1, v0, v1, 0xFFFFFFFF);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Shape area = transform().createTransformedShape(new Rectangle(x0, y0, x1 - x0, y1 - y0));
        Shape current = scissors.peek();
        if (current != null) {
            Rectangle2D both = area.getBounds2D().createIntersection(current.getBounds2D());
            area = both.isEmpty() ? new Rectangle() : both;
        }
        scissors.push(area);
    }

    /**
     * Popping an empty scissor stack does nothing here, whereas the game's GuiGraphics throws an
     * IllegalStateException for that underflow.
     */
    public void disableScissor() {
        if (!scissors.isEmpty()) scissors.pop();
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        tooltip = text;
        tooltipX = x;
        tooltipY = y;
    }

    /** A text drawn in the frame, with its centre in GUI pixels. */
    public record DrawnText(String text, int x, int y) {}

    /** The text drawn so far, in order, as a reader of the frame would see it. */
    public List<DrawnText> drawnText() { return drawnText; }

    public BufferedImage image() { return image; }

    /** Draws the tooltip over everything and gives the frame. */
    public BufferedImage finish() {
        if (tooltip != null && !tooltip.getString().isEmpty()) {
            pose.identity();
            scissors.clear();
            // The tooltip is drawn as one line on a plain box, clamped at the right edge, while
            // the game's tooltip has a border and moves to the left of the cursor when it would
            // run off the right edge.
            int width = font.width(tooltip.getString()) + 6;
            int x = Math.max(0, Math.min(tooltipX + 12, image.getWidth() / guiScale - width));
            int y = Math.max(0, tooltipY - 12);
            fill(x, y, x + width, y + 13, 0xF0100010);
            text(font, tooltip.getString(), x + 3, y + 3, 0xFFFFFFFF, true);
        }
        graphics.dispose();
        return image;
    }

    private void draw(Identifier id, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1, int argb) {
        AbstractTexture texture = textures.getTexture(id);
        // Only dynamic textures whose pixels are still open are drawn, and any other texture is
        // skipped without a trace, whereas the game draws every registered texture.
        if (!(texture instanceof DynamicTexture dynamic) || dynamic.getPixels().isClosed()) return;
        NativeImage pixels = dynamic.getPixels();
        int left = Math.round(u0 * pixels.getWidth()), right = Math.round(u1 * pixels.getWidth());
        int top = Math.round(v0 * pixels.getHeight()), bottom = Math.round(v1 * pixels.getHeight());
        if (right <= left || bottom <= top) return;
        BufferedImage region = new BufferedImage(right - left, bottom - top, BufferedImage.TYPE_INT_ARGB);
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                region.setRGB(x - left, y - top, tint(pixels.getPixel(x, y), argb));
            }
        }
        apply();
        graphics.drawImage(region, x0, y0, x1 - x0, y1 - y0, null);
    }

    private static int tint(int pixel, int argb) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            result |= (((pixel >>> shift) & 0xFF) * ((argb >>> shift) & 0xFF) / 255) << shift;
        }
        return result;
    }

    private AffineTransform transform() {
        Matrix3x2f m = pose;
        AffineTransform transform = AffineTransform.getScaleInstance(guiScale, guiScale);
        transform.concatenate(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        return transform;
    }

    private void apply() {
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissors.peek());
        graphics.setTransform(transform());
    }
}
