/* Stand-in for the host (Minecraft client, Fabric loader, Mojang authlib, blaze3d): only what the mod calls, plain behaviour. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** An image in memory; pixels are ARGB. */
public final class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size");
        this.width = width;
        this.height = height;
        // useCalloc is ignored here, and the Java array always starts zeroed, while Minecraft's
        // NativeImage built with false takes native memory that is not cleared.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Format format() { return Format.RGBA; }

    public int getPixel(int x, int y) { return pixels()[index(x, y)]; }

    public void setPixel(int x, int y, int argb) { pixels()[index(x, y)] = argb; }

    public boolean isClosed() { return pixels == null; }

    @Override
    public void close() { pixels = null; }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("Pixel " + x + "," + y + " outside " + width + "x" + height);
        return y * width + x;
    }
}
