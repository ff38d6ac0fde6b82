/*
 * Holds a frozen copy of the board for the brief stop while rows are cleared, and draws crack
 * textures over the clearing rows. start captures deep copies and marks the rows. The caller then
 * invokes update once per frame with the pause state until it returns true. Meanwhile, board,
 * colors and pieceTypes supply the frozen frame, and drawCracks overlays each marked row.
 */
package net.pritera.tetriscraft.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Freezes the board being cleared and overlays vanilla destroy crack frames. */
final class MinecraftLineClearAnimation {
    private static final long DURATION_NANOS = 120_000_000L;
    private static final long MAX_UPDATE_NANOS = 100_000_000L;
    private static final Identifier[] DESTROY_STAGES = createDestroyStages();

    private boolean[][] capturedBoard = new boolean[0][];
    private int[][] capturedColors = new int[0][];
    private int[][] capturedPieceTypes = new int[0][];
    private boolean[] clearingRows = new boolean[0];
    private long elapsedNanos;
    private long lastUpdateNanos;
    private boolean active;
    private boolean paused;

    void start(boolean[][] board, int[][] colors, int[][] pieceTypes, int[] rows) {
        cancel();
        // cancel has already reset every field, so any early return here leaves the animation
        // inactive with empty arrays.
        if (board == null || colors == null || pieceTypes == null || rows == null || board.length == 0 || rows.length == 0) return;

        clearingRows = new boolean[board.length];
        boolean hasRow = false;
        for (int row : rows) {
            if (row < 0 || row >= clearingRows.length) continue;
            clearingRows[row] = true;
            hasRow = true;
        }
        if (!hasRow) return;

        capturedBoard = new boolean[board.length][];
        // Rows are cloned so later changes to the live board do not show in the frozen frame.
        for (int y = 0; y < board.length; y++) capturedBoard[y] = board[y].clone();
        capturedColors = copy(colors);
        capturedPieceTypes = copy(pieceTypes);
        lastUpdateNanos = System.nanoTime();
        active = true;
    }

    boolean isActive() {
        return active;
    }

    void cancel() {
        active = false;
        paused = false;
        elapsedNanos = 0L;
        lastUpdateNanos = 0L;
        capturedBoard = new boolean[0][];
        capturedColors = new int[0][];
        capturedPieceTypes = new int[0][];
        clearingRows = new boolean[0];
    }

    /** Advances the temporary stop and reports when live gameplay may resume. */
    boolean update(boolean nowPaused) {
        long now = System.nanoTime();
        if (!active) {
            lastUpdateNanos = now;
            paused = nowPaused;
            return false;
        }
        if (!nowPaused && !paused) {
            // An interval counts only if the game was unpaused at both of its ends. Negative
            // deltas count as zero, and each step adds at most 100 ms, so one long hitch cannot
            // skip the 120 ms clear outright.
            elapsedNanos += Math.min(MAX_UPDATE_NANOS, Math.max(0L, now - lastUpdateNanos));
        }
        lastUpdateNanos = now;
        paused = nowPaused;
        // Returns true once, at the end; cancel then clears state so later calls return false
        // until the next start.
        if (elapsedNanos < DURATION_NANOS) return false;
        cancel();
        return true;
    }

    /**
     * Returns the captured array itself rather than a copy. After cancel it is an empty array,
     * never null.
     */
    boolean[][] board() {
        return capturedBoard;
    }

    int[][] colors() {
        return capturedColors;
    }

    int[][] pieceTypes() {
        return capturedPieceTypes;
    }

    void drawCracks(GuiGraphicsExtractor g, int x, int y, int cell, int row) {
        if (!active || cell <= 0 || row < 0 || row >= clearingRows.length || !clearingRows[row]) return;
        long renderElapsed = elapsedNanos;
        // Adds the time since the last update so cracks advance between updates. At 60 ms, 60 * 10
        // / 120 gives stage 5 of the 10 destroy textures.
        if (!paused) renderElapsed += Math.min(MAX_UPDATE_NANOS, Math.max(0L, System.nanoTime() - lastUpdateNanos));
        int stage = (int) Math.min(DESTROY_STAGES.length - 1L,
                renderElapsed * DESTROY_STAGES.length / DURATION_NANOS);
        g.blit(RenderPipelines.GUI_TEXTURED, DESTROY_STAGES[stage], x, y, 0, 0, cell, cell, 16, 16, 16, 16);
    }

    private static int[][] copy(int[][] source) {
        int[][] result = new int[source.length][];
        for (int y = 0; y < source.length; y++) result[y] = source[y].clone();
        return result;
    }

    private static Identifier[] createDestroyStages() {
        Identifier[] result = new Identifier[10];
        for (int stage = 0; stage < result.length; stage++) {
            result[stage] = Identifier.withDefaultNamespace("textures/block/destroy_stage_" + stage + ".png");
        }
        return result;
    }
}
