/*
 * Keeps a short-lived list of grey smoke puffs for cleared rows and draws them as an animation of
 * explosion particle textures. spawn adds puffs positioned in board cell units, and tick drops
 * expired ones. render converts cell units to screen pixels from an origin and cell size, and
 * picks a texture frame from each puff's age. Timing uses System.nanoTime throughout, so puffs
 * animate by elapsed time regardless of how often render runs.
 */
package net.pritera.tetriscraft.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Cheap grey smoke puffs drawn with vanilla explosion particle frames. */
final class MinecraftExplosionAnimation {
    private static final int MAX_PARTICLES = 80;
    private static final Identifier[] FRAMES = createFrames();
    private final List<Puff> particles = new ArrayList<>();
    private final Random random = new Random();

    void spawn(int[] rows, int width) {
        if (rows == null || width <= 0) return;
        tick();
        long now = System.nanoTime();
        for (int row : rows) {
            if (row < 0) continue;
            // One puff for every second column of each cleared row.
            for (int emitter = 0; emitter < width; emitter += 2) {
                // Puffs are appended in spawn order, so removing index 0 evicts the oldest and
                // keeps the list at no more than 80.
                if (particles.size() >= MAX_PARTICLES) particles.remove(0);
                // Width 10 places puffs near x = 1, 3, 5, 7, 9 cells. For width 9, the last
                // emitter is capped at 8.5 so it stays inside the board. Jitter of up to 0.2 cell
                // is then added.
                float x = Math.min(emitter + 1.0F, width - 0.5F) + (random.nextFloat() - 0.5F) * 0.4F;
                float y = row + 0.5F + (random.nextFloat() - 0.5F) * 0.4F;
                float size = 2.16F + random.nextFloat() * 0.72F;
                // Each puff starts 0 to 40 ms late and lives 6 to 9 steps of 50 ms, that is 300 to
                // 450 ms. Grey runs from 102 to 255 in every channel.
                long startsAt = now + random.nextInt(41) * 1_000_000L;
                long lifetime = (6L + random.nextInt(4)) * 50_000_000L;
                int grey = Math.round((0.4F + random.nextFloat() * 0.6F) * 255.0F);
                particles.add(new Puff(x, y, size, startsAt, lifetime, 0xFF00_0000 | grey << 16 | grey << 8 | grey));
            }
        }
    }

    void tick() {
        long now = System.nanoTime();
        particles.removeIf(particle -> now - particle.startsAt >= particle.lifetime);
    }

    void clear() {
        particles.clear();
    }

    void render(GuiGraphicsExtractor g, int originX, int originY, int cell) {
        if (cell <= 0) return;
        long now = System.nanoTime();
        for (Puff particle : particles) {
            long age = now - particle.startsAt;
            if (age < 0 || age >= particle.lifetime) continue;

            // The frame follows age over lifetime across the 16 textures: at 150 ms of a 300 ms
            // life, 150 * 16 / 300 = 8. The min keeps rounding from reaching index 16.
            int frame = (int) Math.min(FRAMES.length - 1L, age * FRAMES.length / particle.lifetime);
            int size = Math.max(1, Math.round(particle.size * cell));
            int x = originX + Math.round(particle.x * cell - size / 2.0F);
            int y = originY + Math.round(particle.y * cell - size / 2.0F);
            g.blit(RenderPipelines.GUI_TEXTURED, FRAMES[frame], x, y, 0, 0, size, size, 32, 32, 32, 32, particle.color);
        }
    }

    private static Identifier[] createFrames() {
        Identifier[] frames = new Identifier[16];
        for (int frame = 0; frame < frames.length; frame++) {
            frames[frame] = Identifier.withDefaultNamespace("textures/particle/explosion_" + frame + ".png");
        }
        return frames;
    }

    private static final class Puff {
        private final float x;
        private final float y;
        private final float size;
        private final long startsAt;
        private final long lifetime;
        private final int color;

        private Puff(float x, float y, float size, long startsAt, long lifetime, int color) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.startsAt = startsAt;
            this.lifetime = lifetime;
            this.color = color;
        }
    }
}
