/*
 * Records vertical glow trails for the grid columns a hard-dropped piece passes through, and draws
 * them as layered translucent bars that fade over a fixed time. spawn merges the piece's cells
 * into one top-to-bottom span per column and prunes expired trails. It then keeps at most four
 * trails, evicting the oldest. render works out each trail's age from System.nanoTime at draw
 * time, so fading depends on elapsed time rather than frame count. render skips expired trails by
 * itself, while tick and spawn are what actually remove them from the list.
 */
package net.pritera.tetriscraft.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Short-lived, fading column trails drawn behind a hard-dropped piece.
 */
final class HardDropTrailAnimation {
    /**
     * Cap on live trails; when the list is full, spawn drops index 0, so a fifth drop within the
     * lifetime replaces the earliest one.
     */
    private static final int MAX_TRAILS = 4;
    /**
     * 280 ms in nanoseconds; from this age on a trail is skipped by render and removed by tick.
     */
    private static final long LIFETIME_NANOS = 280_000_000L;
    /**
     * Upper bound on horizontal bands per column span; spans shorter than this get one band per
     * pixel.
     */
    private static final int VERTICAL_SEGMENTS = 16;
    /**
     * Paired by index with LAYER_ALPHA: each layer is a centred bar this many cells wide on each
     * side, and narrower layers carry more alpha, so overlapping layers make the centre the most
     * opaque.
     */
    private static final double[] HALF_WIDTHS = {0.68, 0.58, 0.48, 0.37, 0.26, 0.12};
    private static final int[] LAYER_ALPHA = {10, 16, 22, 30, 44, 76};
    private final List<Trail> trails = new ArrayList<>(MAX_TRAILS);

    /**
     * localCells are piece-relative [x, y] offsets; pieceX moves them into grid columns, and fromY
     * and toY are the piece's row before and after the drop, so a drop with no downward travel
     * makes no trail.
     */
    void spawn(int[][] localCells, int pieceX, int fromY, int toY, int rgb,
            int gridWidth, int gridHeight) {
        if (localCells == null || localCells.length == 0 || toY <= fromY
                || gridWidth <= 0 || gridHeight <= 0) {
            return;
        }
        // Sized by cell count as an upper bound on distinct columns; only the first count entries
        // are used.
        int[] columns = new int[localCells.length];
        int[] tops = new int[localCells.length];
        int[] bottoms = new int[localCells.length];
        int count = 0;
        for (int[] cell : localCells) {
            if (cell == null || cell.length < 2) {
                continue;
            }
            // Computed in long so a large pieceX plus offset cannot wrap around into a valid
            // column.
            long column = (long) pieceX + cell[0];
            if (column < 0L || column >= gridWidth) {
                continue;
            }
            // The span runs from the cell's starting row through its landing row inclusive (hence
            // +1), clamped to the grid; fromY 2, toY 10, cell y 1 gives top 3 and bottom 12.
            int cellTop = (int) Math.max(0L, Math.min(gridHeight, (long) fromY + cell[1]));
            int cellBottom = (int) Math.max(
                    0L, Math.min(gridHeight, (long) toY + cell[1] + 1L));
            if (cellBottom <= cellTop) {
                continue;
            }
            // Finds an existing entry for this column so stacked cells widen one span instead of
            // adding a second bar; a vertical four-cell piece with y 0..3, fromY 0, toY 10 merges
            // to top 0 and bottom 14.
            int index = 0;
            while (index < count && columns[index] != (int) column) {
                index++;
            }
            if (index == count) {
                columns[count] = (int) column;
                tops[count] = cellTop;
                bottoms[count] = cellBottom;
                count++;
            } else {
                tops[index] = Math.min(tops[index], cellTop);
                bottoms[index] = Math.max(bottoms[index], cellBottom);
            }
        }
        if (count == 0) {
            return;
        }
        // Pruning first makes the size check count only live trails.
        tick();
        if (trails.size() == MAX_TRAILS) {
            trails.remove(0);
        }
        // Only the low 24 bits are stored so render can OR in its own alpha byte.
        trails.add(new Trail(columns, tops, bottoms, count, rgb & 0xFF_FF_FF, System.nanoTime()));
    }

    void tick() {
        long now = System.nanoTime();
        // Walks backwards so removing an index does not skip the element after it.
        for (int index = trails.size() - 1; index >= 0; index--) {
            if (now - trails.get(index).startsAt >= LIFETIME_NANOS) {
                trails.remove(index);
            }
        }
    }

    void clear() {
        trails.clear();
    }

    /**
     * startX and startY are the grid's pixel origin and cellSize is the pixels per cell; every
     * fill is clipped to the grid rectangle these define.
     */
    void render(GuiGraphicsExtractor g, int startX, int startY, int cellSize,
            int gridWidth, int gridHeight) {
        if (g == null || cellSize <= 0 || gridWidth <= 0 || gridHeight <= 0
                || trails.isEmpty()) {
            return;
        }
        // Grid edges are computed in long and clamped to int by coordinate, so a huge grid cannot
        // overflow into a negative edge.
        int arenaRight = coordinate(startX + (long) gridWidth * cellSize);
        int arenaBottom = coordinate(startY + (long) gridHeight * cellSize);
        if (arenaRight <= startX || arenaBottom <= startY) {
            return;
        }
        long now = System.nanoTime();
        for (int index = 0; index < trails.size(); index++) {
            Trail trail = trails.get(index);
            long age = Math.max(0L, now - trail.startsAt);
            if (age >= LIFETIME_NANOS) {
                continue;
            }
            // fade is remaining to the power 1.5, so opacity drops faster than linearly; at half
            // the lifetime remaining is 0.5 and fade is about 0.354.
            double remaining = 1.0 - (double) age / LIFETIME_NANOS;
            double fade = remaining * Math.sqrt(remaining);
            for (int columnIndex = 0; columnIndex < trail.count; columnIndex++) {
                int column = trail.columns[columnIndex];
                if (column < 0 || column >= gridWidth) {
                    continue;
                }
                int clampedTop = Math.max(0, Math.min(gridHeight, trail.tops[columnIndex]));
                int clampedBottom = Math.max(
                        0, Math.min(gridHeight, trail.bottoms[columnIndex]));
                if (clampedBottom <= clampedTop) {
                    continue;
                }
                double centerX = startX + (column + 0.5) * cellSize;
                int top = Math.max(startY,
                        coordinate(startY + (long) clampedTop * cellSize));
                int bottom = Math.min(arenaBottom,
                        coordinate(startY + (long) clampedBottom * cellSize));
                long mergedHeight = (long) bottom - top;
                if (mergedHeight <= 0L) {
                    continue;
                }
                // A 160 px span gives 16 bands of 10 px, and a 5 px span gives 5 bands of 1 px.
                int segments = (int) Math.min(VERTICAL_SEGMENTS, mergedHeight);
                for (int segment = 0; segment < segments; segment++) {
                    // Band edges come from integer division of the whole span, so consecutive
                    // bands meet exactly with no gap or overlap.
                    int y0 = Math.max(startY,
                            coordinate(top + mergedHeight * segment / segments));
                    int y1 = Math.min(arenaBottom,
                            coordinate(top + mergedHeight * (segment + 1) / segments));
                    if (y1 <= y0) {
                        continue;
                    }
                    // The gradient runs from about 0.15 in the top band to about 0.97 in the
                    // bottom band of 16, so the trail is strongest where the piece landed.
                    double verticalFade = 0.12 + 0.88 * (segment + 0.5) / segments;
                    for (int layer = 0; layer < HALF_WIDTHS.length; layer++) {
                        // The innermost layer at the bottom band with full fade gives round(76 ×
                        // 0.9725) = 74; layers that round to 0 are skipped.
                        int alpha = (int) Math.round(LAYER_ALPHA[layer] * verticalFade * fade);
                        if (alpha <= 0) {
                            continue;
                        }
                        // At least half a pixel so very small cells still draw; with cellSize 20
                        // the half-widths run from 13.6 down to 2.4 px, so wide layers spill into
                        // neighbouring columns before clipping.
                        double halfWidth = Math.max(0.5, HALF_WIDTHS[layer] * cellSize);
                        int x0 = Math.max(startX,
                                coordinate(Math.round(centerX - halfWidth)));
                        int x1 = Math.min(arenaRight,
                                coordinate(Math.round(centerX + halfWidth)));
                        if (x1 > x0) {
                            g.fill(x0, y0, x1, y1, (alpha << 24) | trail.rgb);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saturating long-to-int conversion used for every pixel coordinate.
     */
    private static int coordinate(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * One recorded drop: the arrays are the ones spawn built, with count valid entries, plus an
     * RGB colour and a start time.
     */
    private static final class Trail {
        private final int[] columns;
        private final int[] tops;
        private final int[] bottoms;
        private final int count;
        private final int rgb;
        private final long startsAt;

        private Trail(int[] columns, int[] tops, int[] bottoms, int count,
                int rgb, long startsAt) {
            this.columns = columns;
            this.tops = tops;
            this.bottoms = bottoms;
            this.count = count;
            this.rgb = rgb;
            this.startsAt = startsAt;
        }
    }
}
