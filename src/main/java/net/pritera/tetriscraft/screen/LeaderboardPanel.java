/*
 * Draws a searchable, scrollable leaderboard table inside a rectangle given by the caller, and
 * handles the mouse, wheel and keyboard input aimed at it. Each frame, render takes the rows and a
 * Host. It copies the rows if they changed, filters them by the lowercased search text, lays out
 * the search box, header, body, scrollbar and footer from the host's text metrics, and draws them.
 * The bounds and hit lists stored during render are what the input methods test against, so every
 * click or key is judged against the last rendered frame. The Host does all measuring, translating
 * and drawing, and offers optional profile, replay, clipboard and presence hooks whose defaults do
 * nothing. Search editing keeps a cursor and an anchor as UTF-16 offsets that move by whole code
 * points, and any change to the text scrolls the list back to the top.
 */
package net.pritera.tetriscraft.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Reusable, framework-neutral Minecraft renderer for Tetris leaderboards.
 * <p>The optional keyboard, clipboard, hover and profile actions degrade
 * gracefully in neutral hosts.</p>
 */
public final class LeaderboardPanel {
    /**
     * Upper limit on code points in the search text, enforced by insertSearch, which counts a
     * selected span as free room.
     */
    private static final int MAX_SEARCH_CODEPOINTS = 64;
    /**
     * Rows moved per unit of wheel amount in mouseScrolled; an amount of 1 lowers the scroll
     * target by 3 rows.
     */
    private static final double WHEEL_ROWS = 3.0D;
    /**
     * Key codes that keyPressed compares with the key argument, so the caller must pass codes in
     * this numbering.
     */
    private static final int KEY_ESCAPE = 41;
    private static final int KEY_ENTER = 40;
    private static final int KEY_TAB = 43;
    private static final int KEY_BACKSPACE = 42;
    private static final int KEY_DELETE = 76;
    private static final int KEY_RIGHT = 79;
    private static final int KEY_LEFT = 80;
    private static final int KEY_HOME = 74;
    private static final int KEY_END = 77;
    private static final int KEY_NUMPAD_ENTER = 88;

    /**
     * Half-open screen rectangle: x and y are inside, x + width and y + height are not.
     */
    public record Bounds(int x, int y, int width, int height) {
        public boolean contains(double mouseX, double mouseY) {
            // A rectangle with zero or negative size contains no point; Bounds(10, 10, 5, 5)
            // contains 14.9 but not 15.
            return width > 0 && height > 0
                    && mouseX >= x && mouseX < x + width
                    && mouseY >= y && mouseY < y + height;
        }

        /**
         * Negative sizes count as zero here, so right and bottom never lie left of x or above y.
         */
        public int right() {
            return x + Math.max(0, width);
        }

        public int bottom() {
            return y + Math.max(0, height);
        }
    }

    /**
     * One leaderboard entry. drawRow uses position + 1 when globalRank is not positive and the
     * rank color when nameColor is null. drawRows reports playerKey through visiblePlayerIds, and
     * own gives the row a tint and a side stripe.
     */
    public record Row(
            String playerKey,
            String name,
            int score,
            int level,
            int lines,
            String skinHead,
            Integer nameColor,
            int globalRank,
            boolean own
    ) {
    }

    /**
     * Everything the panel needs from its surroundings. textWidth returns an unscaled width that
     * the panel multiplies by its own scale, and translate is applied to the label keys before
     * they are drawn or measured.
     */
    public interface Host {
        float textScale();

        float headScale();

        int lineHeight();

        int textWidth(String text);

        String translate(String key);

        String formatScore(int score);

        void drawText(GuiGraphicsExtractor graphics, String text, int x, int y, int color, float scale);

        void drawHead(GuiGraphicsExtractor graphics, Row row, int x, int y, float size);

        void drawButton(GuiGraphicsExtractor graphics, Bounds bounds, String label, boolean hovered);

        String clipboard();

        /**
         * Used to snap row positions to the screen-pixel grid and to size the presence dot; values
         * below 1 are treated as 1 where they are used.
         */
        default int guiScale() {
            return 1;
        }

        default String scoreLabel() {
            return "SCORE";
        }

        /**
         * The register methods are called during every render with the current bounds of each
         * focusable region, and the highlight queries let the host mark a region as active beyond
         * plain mouse hover.
         */
        default void registerSearch(Bounds bounds) {
        }

        default boolean isSearchHighlighted(Bounds bounds) {
            return false;
        }

        default boolean canOpenPlayerProfile(Row row) {
            return false;
        }

        default void openPlayerProfile(Row row) {
        }

        default void registerProfileRow(Row row, Bounds visibleBounds) {
        }

        default boolean isProfileRowHighlighted(Row row, Bounds visibleBounds) {
            return false;
        }

        default boolean canWatchReplay(Row row) {
            return false;
        }

        default void watchReplay(Row row) {
        }

        default void registerReplayButton(Row row, Bounds visibleBounds) {
        }

        default boolean isReplayButtonHighlighted(Row row, Bounds visibleBounds) {
            return false;
        }

        /**
         * A null answer is treated as UNKNOWN by drawPresence.
         */
        default PlayerPresenceClient.State presenceState(Row row) {
            return PlayerPresenceClient.State.UNKNOWN;
        }
    }

    /**
     * Holds no point, so hit tests on regions that were not laid out this frame always fail.
     */
    private static final Bounds EMPTY_BOUNDS = new Bounds(0, 0, 0, 0);

    /**
     * sourceRows is an immutable copy of the rows last passed to render. filteredRows is the
     * subset whose names match the search, and it is the same list object while the search is
     * empty.
     */
    private List<Row> sourceRows = List.of();
    private List<Row> filteredRows = List.of();
    private String search = "";
    /**
     * rebuildProjection runs again only when projectionDirty is set or the search differs from
     * this; null before the first rebuild.
     */
    private String lastProjectionSearch;
    private boolean projectionDirty = true;

    private boolean searchFocused;
    /**
     * cursor and anchor are UTF-16 offsets into search, and the selection lies between them.
     * searchViewStart is the first offset drawn when the text is wider than the field.
     */
    private int cursor;
    private int anchor;
    private int searchViewStart;

    /**
     * scrollRows is the current, possibly fractional, scroll in rows, eased toward
     * targetScrollRows each frame. The wheel moves only the target, while a scrollbar drag sets
     * both.
     */
    private double scrollRows;
    private double targetScrollRows;
    /**
     * Zero means no earlier frame, so animateScroll assumes one 60th of a second.
     */
    private long lastFrameNanos;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb top to the grab point, so the thumb does not jump under the pointer
     * while dragged.
     */
    private double thumbDragOffset;

    /**
     * Host of the last render call; it may be null, which makes the host-dependent input paths do
     * nothing.
     */
    private Host currentHost;
    /**
     * Layout computed in render and read by the input methods; clearGeometry sets them back to
     * empty.
     */
    private Bounds panelBounds = EMPTY_BOUNDS;
    private Bounds searchBounds = EMPTY_BOUNDS;
    private Bounds clearBounds = EMPTY_BOUNDS;
    private Bounds bodyBounds = EMPTY_BOUNDS;
    private Bounds scrollbarBounds = EMPTY_BOUNDS;
    private Bounds thumbBounds = EMPTY_BOUNDS;
    /**
     * Recomputed on each render; the initial value only matters before the first one.
     */
    private int rowHeight = 9;
    private double maxScrollRows;
    private float searchTextScale = 0.58f;
    private int searchTextX;
    /**
     * Row hits pair a row with its bounds clipped to the body. They are rebuilt on every render,
     * and the lookups return the first match in draw order.
     */
    private record ProfileRowHit(Row row, Bounds bounds) {}
    private final List<ProfileRowHit> profileRowHits = new ArrayList<>();
    private record ReplayButtonHit(Row row, Bounds bounds) {}
    private final List<ReplayButtonHit> replayButtonHits = new ArrayList<>();
    /**
     * Lowercased player keys of the rows drawn in the last frame, in draw order, with duplicates
     * collapsed.
     */
    private final LinkedHashSet<String> visiblePlayerIds = new LinkedHashSet<>();

    public Bounds searchBounds() { return searchBounds; }
    public Bounds clearButtonBounds() { return clearBounds; }
    public Bounds scrollbarBounds() { return scrollbarBounds; }
    public String searchText() { return search; }
    public boolean isSearchFocused() { return searchFocused; }
    public int filteredCount() { return filteredRows.size(); }
    /**
     * Returns an unmodifiable copy, so callers cannot change the internal set.
     */
    public List<String> visiblePlayerIds() { return List.copyOf(visiblePlayerIds); }

    /**
     * Does nothing until a render has laid out a search field; otherwise puts the caret at the end
     * with no selection.
     */
    public void focusSearch() {
        if (searchBounds.width() <= 0 || searchBounds.height() <= 0) return;
        searchFocused = true;
        cursor = search.length();
        anchor = cursor;
    }

    /**
     * Collapses any selection onto the caret so that no stale highlight appears when focus
     * returns.
     */
    public void blurSearch() {
        searchFocused = false;
        anchor = cursor;
    }

    /**
     * Scroll resets only when the text really changes, because setSearch returns early on equal
     * text.
     */
    public void clearSearch() {
        setSearch("");
        searchViewStart = 0;
        anchor = cursor = 0;
    }

    public void resetScroll() {
        targetScrollRows = scrollRows = 0.0D;
        draggingScrollbar = false;
    }

    /**
     * blurSearch runs last because clearSearch does not change focus. The zeroed frame time makes
     * the next animation step use the default frame length.
     */
    public void reset() {
        clearSearch();
        resetScroll();
        blurSearch();
        lastFrameNanos = 0L;
    }

    public void stopDrag() {
        draggingScrollbar = false;
    }

    /**
     * Keeps the search text and scroll position, but drops focus, the drag and all hit lists, so
     * clicks arriving while the panel is inactive match no row.
     */
    public void deactivate() {
        blurSearch();
        draggingScrollbar = false;
        lastFrameNanos = 0L;
        profileRowHits.clear();
        replayButtonHits.clear();
        visiblePlayerIds.clear();
    }

    /**
     * Tests against the last frame: the clear button counts only while there is text, the
     * scrollbar only when the content overflows, and rows only through their recorded hits.
     */
    public boolean containsInteractivePoint(double mouseX, double mouseY) {
        return searchBounds.contains(mouseX, mouseY)
                || !search.isEmpty() && clearBounds.contains(mouseX, mouseY)
                || maxScrollRows > 0.0D && scrollbarBounds.contains(mouseX, mouseY)
                || replayRowAt(mouseX, mouseY) != null
                || profileRowAt(mouseX, mouseY) != null;
    }

    /**
     * Must run each frame before input is handled, because it sets every bounds and hit list the
     * input methods use. mouseX and mouseY only drive hover states and tooltips.
     */
    public void render(
            GuiGraphicsExtractor graphics,
            Host host,
            Bounds bounds,
            List<Row> rows,
            int mouseX,
            int mouseY,
            String emptyStatus,
            boolean loading
    ) {
        currentHost = host;
        profileRowHits.clear();
        replayButtonHits.clear();
        visiblePlayerIds.clear();
        // Negative sizes from the caller are clamped to zero before any layout.
        panelBounds = new Bounds(
                bounds.x(), bounds.y(), Math.max(0, bounds.width()), Math.max(0, bounds.height()));
        // Without a host, or with a panel under 3 by 3, all geometry is cleared so input finds
        // nothing, and nothing is drawn.
        if (host == null || panelBounds.width() < 3 || panelBounds.height() < 3) {
            clearGeometry();
            return;
        }

        List<Row> incoming = rows == null ? List.of() : rows;
        // The identity check skips equals when the caller passes the same list again. The copy
        // keeps later edits by the caller out of the panel, and only changed content forces a new
        // filter.
        if (incoming != sourceRows && !incoming.equals(sourceRows)) {
            sourceRows = List.copyOf(incoming);
            projectionDirty = true;
        }
        rebuildProjection();

        // The text scale never drops below 0.1, and heads are 8 units times the host's head scale.
        float scale = Math.max(0.1f, host.textScale());
        float headSize = Math.max(1.0f, host.headScale() * 8.0f);
        int textHeight = Math.max(1, (int) Math.ceil(host.lineHeight() * scale));
        // The row fits the text with 4 spare units and the head with 3, and is at least 7. With
        // lineHeight 9, scale 0.58 and headScale 1: textHeight = ceil(5.22) = 6, giving max(7,
        // max(10, 11)) = 11.
        rowHeight = Math.max(7, Math.max(textHeight + 4, (int) Math.ceil(headSize) + 3));
        // Rows with a replay button need room for the button.
        if (filteredRows.stream().anyMatch(host::canWatchReplay)) {
            // With the same metrics, textHeight 6 gives max(11, max(14, 15)) = 15.
            rowHeight = Math.max(rowHeight, Math.max(14, textHeight + 9));
        }
        // Padding is a twelfth of the smaller side, kept between 1 and 4; a 200 by 120 panel gives
        // 120 / 12 = 10, capped to 4.
        int padding = Math.max(1, Math.min(4, Math.min(panelBounds.width(), panelBounds.height()) / 12));
        int gap = panelBounds.height() >= 30 ? 3 : 1;
        int innerWidth = Math.max(0, panelBounds.width() - padding * 2);
        int innerHeight = Math.max(0, panelBounds.height() - padding * 2);
        int preferredSearchHeight = Math.max(12, textHeight + 7);
        // The field gets its preferred height only if one row plus the gap still fits under it. It
        // is dropped entirely if it would be under 8 units high or the inner width is under 20.
        int searchHeight = Math.min(preferredSearchHeight, Math.max(0, innerHeight - rowHeight - gap));
        if (searchHeight < 8 || innerWidth < 20) searchHeight = 0;
        // The clear button is a square as tall as the field and appears only if at least 26 units
        // of field width remain beside it.
        int clearWidth = searchHeight > 0 && innerWidth >= searchHeight + 26 ? searchHeight : 0;
        int clearGap = clearWidth > 0 ? 2 : 0;
        searchBounds = new Bounds(
                panelBounds.x() + padding,
                panelBounds.y() + padding,
                searchHeight == 0 ? 0 : Math.max(0, innerWidth - clearWidth - clearGap),
                searchHeight);
        clearBounds = new Bounds(searchBounds.right() + clearGap, searchBounds.y(), clearWidth, searchHeight);

        int remainingHeight = innerHeight - searchHeight - (searchHeight > 0 ? gap : 0);
        int preferredFooterHeight = Math.max(7, textHeight + 2);
        // The footer appears only if a row and the gap fit as well. The header needs at least two
        // rows' height left after the footer, so a small body is never eaten by the header.
        int footerHeight = remainingHeight >= rowHeight + preferredFooterHeight + gap
                ? preferredFooterHeight : 0;
        int headerHeight = remainingHeight - footerHeight >= rowHeight * 2 ? rowHeight : 0;
        int bodyHeight = Math.max(0, remainingHeight - headerHeight - footerHeight);
        // The scrollbar is ceil(scale * 6) wide, clamped to 5..8, and is dropped when the inner
        // width is under 28; scale 0.58 gives ceil(3.48) = 4, raised to 5.
        int scrollbarWidth = innerWidth >= 28
                ? Math.max(5, Math.min(8, (int) Math.ceil(scale * 6.0f))) : 0;
        int scrollbarGap = scrollbarWidth > 0 ? 2 : 0;
        int bodyY = panelBounds.y() + padding + searchHeight + (searchHeight > 0 ? gap : 0) + headerHeight;
        bodyBounds = new Bounds(
                panelBounds.x() + padding, bodyY,
                Math.max(0, innerWidth - scrollbarWidth - scrollbarGap), bodyHeight);
        scrollbarBounds = new Bounds(bodyBounds.right() + scrollbarGap, bodyY, scrollbarWidth, bodyHeight);
        // Rows that do not fit. With 20 rows, a body 88 high and rows 11 high, 8 fit, so the
        // maximum is 12. It is fractional when the body is not a whole number of rows.
        maxScrollRows = Math.max(0.0D, filteredRows.size() - (double) bodyHeight / rowHeight);
        // The list or the panel may have shrunk since the last frame, so both scroll values are
        // clamped again before use.
        targetScrollRows = clamp(targetScrollRows, 0.0D, maxScrollRows);
        scrollRows = clamp(scrollRows, 0.0D, maxScrollRows);
        // Animating before updateThumb makes the thumb match the scroll drawn in this frame.
        animateScroll();
        updateThumb();

        graphics.fill(panelBounds.x(), panelBounds.y(), panelBounds.right(), panelBounds.bottom(), 0xD00B0B0B);
        border(graphics, panelBounds, 0xFF696969, 0xFF171717);

        // Without a visible field, focus is dropped so keyPressed and charTyped stop consuming
        // keys.
        if (searchHeight > 0) drawSearch(graphics, host, mouseX, mouseY);
        else searchFocused = false;
        // Columns read bodyBounds, so they must be computed after the body is laid out.
        Columns columns = columns(host, scale, headSize);
        if (headerHeight > 0) drawHeader(graphics, host, columns, bodyY - headerHeight, headerHeight, scale);
        if (bodyBounds.width() > 0 && bodyBounds.height() > 0) {
            drawRows(graphics, host, columns, scale, headSize, emptyStatus, mouseX, mouseY);
        }
        drawScrollbar(graphics, mouseX, mouseY);
        if (footerHeight > 0) {
            drawFooter(graphics, host, panelBounds.y() + padding + innerHeight - footerHeight,
                    footerHeight, scale, loading);
        }
    }

    /**
     * Skips the work when neither the rows nor the search changed. Matching is a case-insensitive
     * substring test on the display name, so blank names match as "Player".
     */
    private void rebuildProjection() {
        if (!projectionDirty && search.equals(lastProjectionSearch)) return;
        String needle = search.toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            // An empty search shares the source list without copying it.
            filteredRows = sourceRows;
        } else {
            List<Row> result = new ArrayList<>();
            for (Row row : sourceRows) {
                if (safeName(row).toLowerCase(Locale.ROOT).contains(needle)) result.add(row);
            }
            filteredRows = List.copyOf(result);
        }
        projectionDirty = false;
        lastProjectionSearch = search;
    }

    /**
     * Eases scrollRows toward the target at a rate independent of frame rate; the time step is
     * clamped to 0..0.1 s, so a long pause does not jump. At 60 fps the step is 1/60, factor = 1 -
     * e^(-1/3) ≈ 0.283, so about 28% of the remaining gap closes per frame.
     */
    private void animateScroll() {
        long now = System.nanoTime();
        double seconds = lastFrameNanos == 0L ? 1.0 / 60.0
                : Math.min(0.1, Math.max(0.0, (now - lastFrameNanos) / 1_000_000_000.0));
        lastFrameNanos = now;
        // While dragging, the list follows the thumb with no easing.
        if (draggingScrollbar) scrollRows = targetScrollRows;
        else {
            double factor = 1.0 - Math.exp(-seconds * 20.0);
            scrollRows += (targetScrollRows - scrollRows) * factor;
            // Snaps once within 0.002 rows, so the exponential approach ends.
            if (Math.abs(targetScrollRows - scrollRows) < 0.002) scrollRows = targetScrollRows;
        }
    }

    /**
     * The thumb height is the visible fraction of all rows, at least 6, and full height when
     * nothing scrolls. With a track 88 high and 20 rows of 11: 88 * 88 / 220 = 35.2, rounded to
     * 35; travel is 53, and at scroll 6 of 12 the thumb sits round(26.5) = 27 below the track top.
     */
    private void updateThumb() {
        if (scrollbarBounds.height() <= 0 || scrollbarBounds.width() <= 0) {
            thumbBounds = EMPTY_BOUNDS;
            return;
        }
        int thumbHeight = maxScrollRows == 0.0D ? scrollbarBounds.height()
                : Math.min(scrollbarBounds.height(), Math.max(6, (int) Math.round(
                scrollbarBounds.height() * Math.min(1.0, (double) bodyBounds.height()
                        / Math.max(1, filteredRows.size() * rowHeight)))));
        int travel = scrollbarBounds.height() - thumbHeight;
        int thumbY = scrollbarBounds.y() + (maxScrollRows == 0.0D
                ? 0 : (int) Math.round(travel * scrollRows / maxScrollRows));
        thumbBounds = new Bounds(scrollbarBounds.x(), thumbY, scrollbarBounds.width(), thumbHeight);
    }

    /**
     * Registers and frames the field, draws the icon when wide enough, then either the text with
     * its selection and caret or the placeholder, and finally the clear button.
     */
    private void drawSearch(GuiGraphicsExtractor graphics, Host host, int mouseX, int mouseY) {
        boolean active = searchFocused || host.isSearchHighlighted(searchBounds);
        host.registerSearch(searchBounds);
        graphics.fill(searchBounds.x(), searchBounds.y(), searchBounds.right(), searchBounds.bottom(), 0xFF111111);
        border(graphics, searchBounds, active ? 0xFFF4F4F4 : 0xFF666666, 0xFF292929);
        // The inset of 12 leaves room for the icon, which is drawn only when this inset is used.
        int inset = searchBounds.width() >= 40 ? 12 : 4;
        searchTextX = searchBounds.x() + inset;
        int availableWidth = Math.max(1, searchBounds.right() - searchTextX - 3);
        // The host's text scale, shrunk so a line fits the field height minus 4. It is kept in a
        // field because clickedSearchCursor maps clicks with the same scale.
        searchTextScale = Math.min(Math.max(0.1f, host.textScale()),
                (float) Math.max(1, searchBounds.height() - 4) / Math.max(1, host.lineHeight()));
        int textY = searchBounds.y() + (searchBounds.height()
                - (int) Math.ceil(host.lineHeight() * searchTextScale)) / 2;
        if (inset == 12) {
            // A small ring with a diagonal handle, drawn from one-unit fills in gray.
            int iconX = searchBounds.x() + 3;
            int iconY = searchBounds.y() + searchBounds.height() / 2 - 3;
            graphics.fill(iconX + 1, iconY, iconX + 4, iconY + 1, 0xFF9A9A9A);
            graphics.fill(iconX, iconY + 1, iconX + 1, iconY + 4, 0xFF9A9A9A);
            graphics.fill(iconX + 4, iconY + 1, iconX + 5, iconY + 4, 0xFF9A9A9A);
            graphics.fill(iconX + 1, iconY + 4, iconX + 4, iconY + 5, 0xFF9A9A9A);
            graphics.fill(iconX + 4, iconY + 5, iconX + 5, iconY + 6, 0xFF9A9A9A);
            graphics.fill(iconX + 5, iconY + 6, iconX + 6, iconY + 7, 0xFF9A9A9A);
        }

        if (!search.isEmpty() || searchFocused) {
            while (searchViewStart > cursor) searchViewStart = previousCodepoint(search, searchViewStart);
            while (searchViewStart < cursor && host.textWidth(search.substring(searchViewStart, cursor))
                    * searchTextScale > availableWidth - 1) {
                searchViewStart = nextCodepoint(search, searchViewStart);
            }
            while (searchViewStart > 0) {
                int previous = previousCodepoint(search, searchViewStart);
                if (host.textWidth(search.substring(previous, cursor)) * searchTextScale > availableWidth - 1) break;
                searchViewStart = previous;
            }
            // Clips text, selection and caret to the field interior.
            graphics.enableScissor(searchTextX, searchBounds.y() + 1, searchBounds.right() - 2, searchBounds.bottom() - 1);
            try {
                // The selection is clamped to the view start, so a part scrolled off to the left
                // is not painted.
                int start = Math.max(searchViewStart, Math.min(cursor, anchor));
                int end = Math.max(searchViewStart, Math.max(cursor, anchor));
                if (searchFocused && start != end) {
                    int selectionX = searchTextX + (int) Math.floor(
                            host.textWidth(search.substring(searchViewStart, start)) * searchTextScale);
                    int selectionRight = searchTextX + (int) Math.ceil(
                            host.textWidth(search.substring(searchViewStart, end)) * searchTextScale);
                    graphics.fill(selectionX, textY - 1, selectionRight,
                            textY + Math.max(2, (int) Math.ceil(host.lineHeight() * searchTextScale)), 0xAA4779B8);
                }
                host.drawText(graphics, search.substring(searchViewStart), searchTextX, textY,
                        0xFFFFFFFF, searchTextScale);
                // The caret blinks by the parity of half-second periods of nanoTime: on for 500
                // ms, then off for 500 ms.
                if (searchFocused && (System.nanoTime() / 500_000_000L & 1L) == 0L) {
                    int caretX = searchTextX + Math.round(host.textWidth(search.substring(searchViewStart, cursor))
                            * searchTextScale);
                    graphics.fill(caretX, textY, caretX + 1,
                            textY + Math.max(2, (int) Math.ceil(host.lineHeight() * searchTextScale)), 0xFFFFFFFF);
                }
            } finally {
                graphics.disableScissor();
            }
        } else {
            // The placeholder shows only when the text is empty and the field unfocused, and it
            // shrinks to fit the width.
            String placeholder = host.translate("Search players...");
            float placeholderScale = fitScale(host, placeholder, availableWidth, searchTextScale);
            host.drawText(graphics, placeholder, searchTextX, searchBounds.y()
                            + (searchBounds.height() - (int) Math.ceil(host.lineHeight() * placeholderScale)) / 2,
                    0xFF969696, placeholderScale);
        }

        if (clearBounds.width() > 0) {
            // The button's hover state and its tooltip both need text to clear, matching
            // mouseClicked, which ignores the button when the text is empty.
            host.drawButton(graphics, clearBounds, "X", !search.isEmpty() && clearBounds.contains(mouseX, mouseY));
            if (!search.isEmpty() && clearBounds.contains(mouseX, mouseY)) {
                graphics.setTooltipForNextFrame(Component.literal(host.translate("Clear")), mouseX, mouseY);
            }
        }
    }

    /**
     * Column positions and widths in GUI units. When detailed is false, the level and lines fields
     * are zero and not drawn; a replayWidth of 0 means no replay buttons this frame.
     */
    private record Columns(
            int rankX, int rankWidth,
            int headX,
            int presenceX,
            int nameX, int nameWidth,
            int scoreX, int scoreWidth,
            int levelX, int levelWidth,
            int linesX, int linesWidth,
            int replayX, int replayWidth,
            boolean detailed
    ) {
    }

    /**
     * Measures the widest of each label and every filtered row's value at the current scale. Rank,
     * head, presence dot and name are placed from the left; in detailed mode score, level and
     * lines are placed from the right, which happens only when everything fits beside a name of
     * minimum width.
     */
    private Columns columns(Host host, float scale, float headSize) {
        int gap = Math.max(1, Math.round(3.0f * scale));
        // Starts at 1, so the rank column is at least one digit wide even for an empty list.
        int maxRank = 1;
        int scoreWidth = scaledWidth(host, host.translate(host.scoreLabel()), scale);
        int levelWidth = scaledWidth(host, host.translate("LV"), scale);
        int linesWidth = scaledWidth(host, host.translate("LN"), scale);
        for (Row row : filteredRows) {
            maxRank = Math.max(maxRank, row.globalRank());
            scoreWidth = Math.max(scoreWidth, scaledWidth(host, host.formatScore(row.score()), scale));
            levelWidth = Math.max(levelWidth, scaledWidth(host, String.valueOf(row.level()), scale));
            linesWidth = Math.max(linesWidth, scaledWidth(host, String.valueOf(row.lines()), scale));
        }
        // At least 7 units of digits plus a gap on each side.
        int rankWidth = Math.max(7, scaledWidth(host, String.valueOf(maxRank), scale)) + gap * 2;
        int headX = bodyBounds.x() + rankWidth;
        int presenceX = headX + (int) Math.ceil(headSize) + gap;
        int nameX = presenceX + presenceDotWidth(host.guiScale()) + gap;
        int minimumNameWidth = Math.max(12, scaledWidth(host, "Player", scale));
        boolean hasReplay = filteredRows.stream().anyMatch(host::canWatchReplay);
        int desiredReplayWidth = hasReplay
                ? Math.max(28, scaledWidth(host, host.translate("Watch replay"), scale) + 8) : 0;
        int replayGap = hasReplay ? gap * 2 : 0;
        // Space needed left of the name, plus the minimum name width, the three number columns,
        // seven gaps and the replay button with its gap.
        int detailedNeeded = nameX - bodyBounds.x() + minimumNameWidth + scoreWidth + levelWidth
                + linesWidth + gap * 7 + desiredReplayWidth + replayGap;
        boolean detailed = bodyBounds.width() >= detailedNeeded;
        if (detailed) {
            // Placed right to left: lines against the right edge, then level, score and replay,
            // with two gaps between each; the name takes what is left.
            int linesX = bodyBounds.right() - linesWidth - gap;
            int levelX = linesX - gap * 2 - levelWidth;
            int scoreX = levelX - gap * 2 - scoreWidth;
            int replayX = scoreX - replayGap - desiredReplayWidth;
            return new Columns(bodyBounds.x() + gap, rankWidth - gap * 2,
                    headX, presenceX, nameX, Math.max(0, replayX - gap * 2 - nameX),
                    scoreX, scoreWidth, levelX, levelWidth, linesX, linesWidth,
                    replayX, desiredReplayWidth, true);
        }
        // Compact mode gives the score at most a third of the body width, and keeps a replay
        // button only if at least 20 units remain after the name keeps its minimum width.
        int scoreBudget = Math.max(1, Math.min(scoreWidth, Math.max(1, bodyBounds.width() / 3)));
        int scoreX = Math.max(bodyBounds.x(), bodyBounds.right() - scoreBudget - gap);
        int replayBudget = hasReplay ? Math.min(desiredReplayWidth,
                Math.max(0, scoreX - nameX - minimumNameWidth - gap * 4)) : 0;
        if (replayBudget < 20) replayBudget = 0;
        int replayX = scoreX - (replayBudget > 0 ? gap * 2 : 0) - replayBudget;
        return new Columns(bodyBounds.x() + gap, rankWidth - gap * 2,
                headX, presenceX, nameX, Math.max(0, replayX - gap * 2 - nameX), scoreX, scoreBudget,
                0, 0, 0, 0, replayX, replayBudget, false);
    }

    private void drawHeader(
            GuiGraphicsExtractor graphics,
            Host host,
            Columns columns,
            int y,
            int height,
            float scale
    ) {
        // The header is clipped to its strip; level and lines labels appear only in detailed mode,
        // and the bottom line separates it from the body.
        if (bodyBounds.width() <= 0) return;
        graphics.enableScissor(bodyBounds.x(), y, bodyBounds.right(), y + height);
        try {
            graphics.fill(bodyBounds.x(), y, bodyBounds.right(), y + height, 0xFF232323);
            int textY = y + (height - (int) Math.ceil(host.lineHeight() * scale)) / 2;
            drawFittedText(graphics, host, "#", columns.rankX(), textY,
                    columns.rankWidth(), 0xFFBBBBBB, scale);
            drawFittedText(graphics, host, host.translate("PLAYER"), columns.nameX(), textY,
                    columns.nameWidth(), 0xFFBBBBBB, scale);
            drawFittedText(graphics, host, host.translate(host.scoreLabel()), columns.scoreX(), textY,
                    columns.scoreWidth(), 0xFFBBBBBB, scale);
            if (columns.detailed()) {
                drawFittedText(graphics, host, host.translate("LV"), columns.levelX(), textY,
                        columns.levelWidth(), 0xFFBBBBBB, scale);
                drawFittedText(graphics, host, host.translate("LN"), columns.linesX(), textY,
                        columns.linesWidth(), 0xFFBBBBBB, scale);
            }
            graphics.fill(bodyBounds.x(), y + height - 1, bodyBounds.right(), y + height, 0xFF484848);
        } finally {
            graphics.disableScissor();
        }
    }

    private void drawRows(
            GuiGraphicsExtractor graphics,
            Host host,
            Columns columns,
            float scale,
            float headSize,
            String emptyStatus,
            int mouseX,
            int mouseY
    ) {
        graphics.enableScissor(bodyBounds.x(), bodyBounds.y(), bodyBounds.right(), bodyBounds.bottom());
        try {
            // A message replaces the rows: emptyStatus (empty if null) when there are no source
            // rows at all, or the "No players found" key when the filter excludes every row.
            if (filteredRows.isEmpty()) {
                String message = sourceRows.isEmpty() ? (emptyStatus == null ? "" : emptyStatus)
                        : host.translate("No players found");
                float messageScale = Math.min(
                        fitScale(host, message, Math.max(1, bodyBounds.width() - 8), scale),
                        (float) Math.max(1, bodyBounds.height() - 4) / Math.max(1, host.lineHeight()));
                int messageWidth = scaledWidth(host, message, messageScale);
                host.drawText(graphics, message, bodyBounds.x() + (bodyBounds.width() - messageWidth) / 2,
                        bodyBounds.y() + Math.max(0, (bodyBounds.height()
                                - (int) Math.ceil(host.lineHeight() * messageScale)) / 2),
                        0xFFA8A8A8, messageScale);
                return;
            }
            // Rows overlapping the view, plus one for a partial row at the bottom. With scrollRows
            // 2.4, a body 88 high and rows 11 high: first = 2 and end = ceil(10.4) + 1 = 12, so
            // rows 2 to 11.
            int first = Math.max(0, (int) Math.floor(scrollRows));
            int end = Math.min(filteredRows.size(),
                    (int) Math.ceil(scrollRows + (double) bodyBounds.height() / rowHeight) + 1);
            int guiScale = Math.max(1, host.guiScale());
            for (int index = first; index < end; index++) {
                Row row = filteredRows.get(index);
                // The row position is snapped down to the screen-pixel grid of 1/guiScale units.
                // The whole part is used for layout and the fraction becomes a translation:
                // guiScale 2 with rawY 30.7 gives 30.5, y 30 and a shift of 0.5.
                double rawY = bodyBounds.y() + (index - scrollRows) * rowHeight;
                float snappedY = (float) (Math.floor(rawY * guiScale) / guiScale);
                int y = (int) Math.floor(snappedY);
                // The row is clipped to the body; rows with nothing visible record no hits and no
                // ids.
                int visibleTop = Math.max(bodyBounds.y(), y);
                int visibleBottom = Math.min(bodyBounds.bottom(), y + rowHeight);
                Bounds rowBounds = new Bounds(bodyBounds.x(), visibleTop, bodyBounds.width(),
                        Math.max(0, visibleBottom - visibleTop));
                if (rowBounds.height() == 0) continue;
                // Keys are trimmed and must be non-empty, at most 96 chars and free of control
                // characters before they are stored in lowercase.
                String playerId = row.playerKey() == null ? "" : row.playerKey().trim();
                if (!playerId.isEmpty() && playerId.length() <= 96 && playerId.codePoints()
                        .noneMatch(Character::isISOControl)) {
                    visiblePlayerIds.add(playerId.toLowerCase(Locale.ROOT));
                }
                boolean selectable = rowBounds.height() > 0 && host.canOpenPlayerProfile(row);
                // When the row has a replay button, the profile region given to the host ends just
                // left of the button, so the two focus regions do not overlap. The click hit keeps
                // the full row, but mouseClicked checks replay hits first.
                Bounds profileFocusBounds = columns.replayWidth() > 0 && host.canWatchReplay(row)
                        ? new Bounds(rowBounds.x(), rowBounds.y(),
                        Math.max(1, columns.replayX() - rowBounds.x() - 1), rowBounds.height())
                        : rowBounds;
                if (selectable) {
                    profileRowHits.add(new ProfileRowHit(row, rowBounds));
                    host.registerProfileRow(row, profileFocusBounds);
                }
                boolean highlighted = selectable
                        && (rowBounds.contains(mouseX, mouseY)
                        || host.isProfileRowHighlighted(row, profileFocusBounds));
                // The fractional shift is applied around the row's drawing and popped in finally,
                // so an exception does not leave the pose shifted.
                graphics.pose().pushMatrix();
                graphics.pose().translate(0.0f, snappedY - y);
                try {
                    drawRow(graphics, host, columns, row, index, y, scale, headSize, highlighted);
                    drawPresence(graphics, host, columns, row, y, mouseX, mouseY);
                    drawReplayButton(graphics, host, columns, row, y, mouseX, mouseY);
                } finally {
                    graphics.pose().popMatrix();
                }
            }
        } finally {
            graphics.disableScissor();
        }
    }

    private void drawRow(
            GuiGraphicsExtractor graphics,
            Host host,
            Columns columns,
            Row row,
            int index,
            int y,
            float scale,
            float headSize,
            boolean highlighted
    ) {
        // Falls back to the list position + 1 when the row has no global rank; ranks 1 to 3 get
        // their own colors, the rest a tint that depends on own.
        int rank = row.globalRank() > 0 ? row.globalRank() : index + 1;
        int rankColor = switch (rank) {
            case 1 -> 0xFFFFD56A;
            case 2 -> 0xFFE0E3E8;
            case 3 -> 0xFFD3A16B;
            default -> row.own() ? 0xFFBBDDFF : 0xFFD4D4D4;
        };
        // The row's RGB is kept and its alpha forced fully opaque.
        int nameColor = row.nameColor() == null ? rankColor
                : 0xFF000000 | (row.nameColor() & 0x00FFFFFF);

        // Background precedence: hover or host highlight, then the own-row tint, then stripes that
        // alternate by index.
        graphics.fill(bodyBounds.x(), y, bodyBounds.right(), y + rowHeight,
                highlighted ? 0xFF303030 : row.own() ? 0xBB182B40
                        : (index % 2 == 0 ? 0xFF151515 : 0xFF1B1B1B));
        if (highlighted) border(graphics, new Bounds(bodyBounds.x(), y, bodyBounds.width(), rowHeight),
                0xFFAAAAAA, 0xFF606060);
        if (row.own()) graphics.fill(bodyBounds.x(), y + 1, bodyBounds.x() + 1, y + rowHeight - 1, 0xFF86BCEB);
        int textY = y + (rowHeight - (int) Math.ceil(host.lineHeight() * scale)) / 2;
        // Top-three ranks get a translucent badge in the rank color at alpha 0x33 behind the
        // number.
        if (rank <= 3) {
            int badgeY = y + Math.max(1, (rowHeight - (int) Math.ceil(host.lineHeight() * scale) - 2) / 2);
            graphics.fill(columns.rankX() - 1, badgeY, columns.rankX() + columns.rankWidth() + 1,
                    Math.min(y + rowHeight - 1, badgeY + (int) Math.ceil(host.lineHeight() * scale) + 2),
                    0x33000000 | (rankColor & 0x00FFFFFF));
        }
        drawFittedText(graphics, host, String.valueOf(rank), columns.rankX(), textY,
                columns.rankWidth(), rankColor, scale);
        // The head is drawn only if it ends before the body's right edge.
        if (columns.headX() + headSize <= bodyBounds.right()) {
            int headY = y + (rowHeight - (int) Math.ceil(headSize)) / 2;
            host.drawHead(graphics, row, columns.headX(), headY, headSize);
        }
        // The name is cut with "..." to fit, while the score shrinks instead and is right-aligned
        // in its column.
        String name = fitName(host, safeName(row), columns.nameWidth(), scale);
        if (!name.isEmpty()) host.drawText(graphics, name, columns.nameX(), textY, nameColor, scale);
        String score = host.formatScore(row.score());
        float scoreScale = fitScale(host, score, columns.scoreWidth(), scale);
        int scoreY = y + (rowHeight - (int) Math.ceil(host.lineHeight() * scoreScale)) / 2;
        host.drawText(graphics, score, columns.scoreX() + columns.scoreWidth()
                        - scaledWidth(host, score, scoreScale), scoreY, 0xFFE4E4E4, scoreScale);
        if (columns.detailed()) {
            drawFittedText(graphics, host, String.valueOf(row.level()), columns.levelX(), textY,
                    columns.levelWidth(), 0xFFA9A9A9, scale);
            drawFittedText(graphics, host, String.valueOf(row.lines()), columns.linesX(), textY,
                    columns.linesWidth(), 0xFFA9A9A9, scale);
        }
    }

    private void drawPresence(
            GuiGraphicsExtractor graphics,
            Host host,
            Columns columns,
            Row row,
            int y,
            int mouseX,
            int mouseY
    ) {
        int size = presenceDotWidth(host.guiScale());
        // Skip the dot when it would overlap the name column or leave the body.
        if (columns.presenceX() + size > columns.nameX()
                || columns.presenceX() + size > bodyBounds.right()) {
            return;
        }
        // Centers the dot vertically in the row, never above its top.
        int dotY = y + Math.max(0, (rowHeight - size) / 2);
        PlayerPresenceClient.State state = host.presenceState(row);
        if (state == null) state = PlayerPresenceClient.State.UNKNOWN;
        drawPresenceDot(graphics, columns.presenceX(), dotY, host.guiScale(), state);
        // The tooltip target is padded around the dot and clipped to the body.
        // About 3 screen pixels of hover padding: guiScale 1 gives 3, 2 gives 2, 3 or more gives
        // 1.
        int hoverPadding = Math.max(1, (int) Math.ceil(3.0 / Math.max(1, host.guiScale())));
        // The hover area is clipped to the body vertically, so a row scrolled partly out cannot
        // show a tooltip from outside the list.
        Bounds hover = new Bounds(
                columns.presenceX() - hoverPadding,
                Math.max(bodyBounds.y(), dotY - hoverPadding),
                size + hoverPadding * 2,
                Math.max(0, Math.min(bodyBounds.bottom(), dotY + size + hoverPadding)
                        - Math.max(bodyBounds.y(), dotY - hoverPadding)));
        if (hover.contains(mouseX, mouseY)) graphics.setTooltipForNextFrame(
                Component.literal(host.translate(presenceLabel(state))), mouseX, mouseY);
    }

    /**
     * Six screen pixels expressed in GUI units, rounded up: guiScale 1 gives 6, 2 gives 3 and 4
     * gives ceil(1.5) = 2.
     */
    static int presenceDotWidth(int guiScale) {
        return Math.max(1, (int) Math.ceil(6.0 / Math.max(1, guiScale)));
    }

    /**
     * The returned strings are keys that drawPresence passes through host.translate.
     */
    static String presenceLabel(PlayerPresenceClient.State state) {
        return switch (state == null ? PlayerPresenceClient.State.UNKNOWN : state) {
            case ONLINE -> "In Tetris";
            case OFFLINE -> "Offline";
            case UNKNOWN -> "Status unavailable";
        };
    }

    static int presenceColor(PlayerPresenceClient.State state) {
        return switch (state == null ? PlayerPresenceClient.State.UNKNOWN : state) {
            case ONLINE -> 0xFF77C65E;
            case OFFLINE -> 0xFF888888;
            case UNKNOWN -> 0xFF5B5B5B;
        };
    }

    /**
     * Draws a small diamond in screen pixels at {@code x}, {@code y}; the pose
     * is scaled by the inverse GUI scale so the art keeps its pixel size.
     */
    static void drawPresenceDot(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int guiScale,
            PlayerPresenceClient.State state
    ) {
        float pixel = 1.0F / Math.max(1, guiScale);
        int color = presenceColor(state);
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(x, y);
            graphics.pose().scale(pixel, pixel);
            // The two overlapping fills make a 6 by 6 shape with the corners cut off, in screen
            // pixels under the scaled pose.
            graphics.fill(1, 0, 5, 6, color);
            graphics.fill(0, 1, 6, 5, color);
            // Online dots also get a lighter 2 by 1 mark near the top left.
            if (state == PlayerPresenceClient.State.ONLINE) {
                graphics.fill(1, 1, 3, 2, 0xFFB6E8A5);
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private void drawReplayButton(
            GuiGraphicsExtractor graphics,
            Host host,
            Columns columns,
            Row row,
            int y,
            int mouseX,
            int mouseY
    ) {
        // The button spans the replay column, one unit inside the row's top and bottom.
        if (columns.replayWidth() <= 0 || !host.canWatchReplay(row)) return;
        Bounds button = new Bounds(columns.replayX(), y + 1, columns.replayWidth(),
                Math.max(1, rowHeight - 2));
        // The visible part is clipped to the body; the hit uses only this part, so a click outside
        // the list cannot hit it.
        int top = Math.max(bodyBounds.y(), button.y());
        int bottom = Math.min(bodyBounds.bottom(), button.bottom());
        Bounds visible = new Bounds(button.x(), top, button.width(), Math.max(0, bottom - top));
        if (visible.height() == 0) return;
        replayButtonHits.add(new ReplayButtonHit(row, visible));
        // The host is told about the button only when it is fully visible, so host focus never
        // lands on a partly hidden button.
        if (visible.equals(button)) host.registerReplayButton(row, button);
        boolean hovered = visible.contains(mouseX, mouseY)
                || host.isReplayButtonHighlighted(row, button);
        // The full button is drawn, and the body scissor set in drawRows hides whatever lies
        // outside it.
        host.drawButton(graphics, button, "Watch replay", hovered);
        if (visible.contains(mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(
                    Component.literal(host.translate("Watch replay")), mouseX, mouseY);
        }
    }

    private void drawScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The track is drawn whenever the scrollbar exists; the thumb is dim when there is nothing
        // to scroll.
        if (scrollbarBounds.width() <= 0 || scrollbarBounds.height() <= 0) return;
        graphics.fill(scrollbarBounds.x(), scrollbarBounds.y(), scrollbarBounds.right(),
                scrollbarBounds.bottom(), 0xFF090909);
        if (thumbBounds.height() <= 0) return;
        boolean active = draggingScrollbar || thumbBounds.contains(mouseX, mouseY);
        int fill = maxScrollRows == 0.0D ? 0xFF3A3A3A : active ? 0xFF919191 : 0xFF6F6F6F;
        graphics.fill(thumbBounds.x(), thumbBounds.y(), thumbBounds.right(), thumbBounds.bottom(), fill);
        border(graphics, thumbBounds, maxScrollRows == 0.0D ? 0xFF505050 : 0xFFB2B2B2, 0xFF292929);
        // Three one-unit grip lines at offsets -2, 0 and +2 from the thumb's center, only when the
        // thumb is large enough to hold them.
        if (maxScrollRows > 0.0D && thumbBounds.width() >= 5 && thumbBounds.height() >= 9) {
            int centerY = thumbBounds.y() + thumbBounds.height() / 2;
            for (int offset = -2; offset <= 2; offset += 2) {
                graphics.fill(thumbBounds.x() + 2, centerY + offset, thumbBounds.right() - 2,
                        centerY + offset + 1, 0xFF494949);
            }
        }
    }

    private void drawFooter(
            GuiGraphicsExtractor graphics,
            Host host,
            int y,
            int height,
            float scale,
            boolean loading
    ) {
        String count;
        // Shows the range of visible rows and the filtered total, the unfiltered total in
        // parentheses while searching, and " ..." while loading. With scrollRows 2.4, a body 88
        // high, rows 11 high and 20 rows: first = 3 and last = ceil(10.4) = 11, giving "3-11 /
        // 20".
        if (filteredRows.isEmpty()) count = "0 / " + sourceRows.size();
        else {
            int first = Math.min(filteredRows.size(), (int) Math.floor(scrollRows) + 1);
            int last = Math.min(filteredRows.size(),
                    (int) Math.ceil(scrollRows + (double) bodyBounds.height() / rowHeight));
            count = first + "-" + last + " / " + filteredRows.size();
            if (!search.isEmpty()) count += " (" + sourceRows.size() + ")";
        }
        if (loading) count += " ...";
        // The scale is limited by the footer height and then by the panel width; the text is
        // right-aligned but never starts left of the panel.
        float footerScale = Math.min(scale, (float) Math.max(1, height - 1) / Math.max(1, host.lineHeight()));
        int inset = Math.max(1, Math.min(4, panelBounds.width() / 4));
        footerScale = fitScale(host, count, Math.max(1, panelBounds.width() - inset * 2), footerScale);
        int countWidth = scaledWidth(host, count, footerScale);
        host.drawText(graphics, count, Math.max(panelBounds.x(), panelBounds.right() - countWidth - inset),
                y + (height - (int) Math.ceil(host.lineHeight() * footerScale)) / 2,
                0xFF999999, footerScale);
    }

    /**
     * Only button 1 is handled. Order: the clear button, then the field, then blurring, then the
     * scrollbar, the replay buttons and the rows; the first match consumes the click.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 1) return false;
        // Focus stays on the field after clearing so typing can go on.
        if (!search.isEmpty() && clearBounds.contains(mouseX, mouseY)) {
            clearSearch();
            searchFocused = true;
            return true;
        }
        if (searchBounds.contains(mouseX, mouseY)) {
            searchFocused = true;
            cursor = clickedSearchCursor(mouseX);
            anchor = cursor;
            return true;
        }
        // Any other click drops focus, even one that nothing below handles.
        blurSearch();
        if (maxScrollRows > 0.0D && scrollbarBounds.contains(mouseX, mouseY)) {
            draggingScrollbar = true;
            // Grabbing the thumb keeps the grab offset; a click on the track centers the thumb on
            // the pointer and jumps there.
            if (thumbBounds.contains(mouseX, mouseY)) thumbDragOffset = mouseY - thumbBounds.y();
            else {
                thumbDragOffset = thumbBounds.height() / 2.0D;
                dragScrollbarTo(mouseY);
            }
            return true;
        }

        // Replay buttons sit inside the row's profile hit, so they are tested first.
        Row replayRow = replayRowAt(mouseX, mouseY);
        if (replayRow != null && currentHost != null) {
            draggingScrollbar = false;
            currentHost.watchReplay(replayRow);
            return true;
        }
        Row profileRow = profileRowAt(mouseX, mouseY);
        if (profileRow != null && currentHost != null) {
            draggingScrollbar = false;
            currentHost.openPlayerProfile(profileRow);
            return true;
        }
        return false;
    }

    private Row replayRowAt(double mouseX, double mouseY) {
        // Needs a host and a point inside the body, and asks canWatchReplay again at click time,
        // so a row the host no longer allows is ignored.
        if (currentHost == null || !bodyBounds.contains(mouseX, mouseY)) return null;
        for (ReplayButtonHit hit : replayButtonHits) {
            if (hit.bounds().contains(mouseX, mouseY) && currentHost.canWatchReplay(hit.row())) {
                return hit.row();
            }
        }
        return null;
    }

    private Row profileRowAt(double mouseX, double mouseY) {
        // Same checks as replayRowAt, with canOpenPlayerProfile asked again at click time.
        if (currentHost == null || !bodyBounds.contains(mouseX, mouseY)) return null;
        for (ProfileRowHit hit : profileRowHits) {
            if (hit.bounds().contains(mouseX, mouseY) && currentHost.canOpenPlayerProfile(hit.row())) {
                return hit.row();
            }
        }
        return null;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only a drag that started on the scrollbar with button 1 is consumed.
        if (!draggingScrollbar || button != 1) return false;
        dragScrollbarTo(mouseY);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 1 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return false;
    }

    private void dragScrollbarTo(double mouseY) {
        // Maps the thumb top to a fraction of the track's travel and sets both scroll values, so
        // the list does not ease behind the thumb. A track at y 50 with travel 53, offset 10 and
        // pointer at 86.5 gives (86.5 - 10 - 50) / 53 = 0.5, which is 6 of 12 rows.
        int travel = scrollbarBounds.height() - thumbBounds.height();
        double fraction = travel <= 0 ? 0.0D
                : (mouseY - thumbDragOffset - scrollbarBounds.y()) / travel;
        targetScrollRows = scrollRows = clamp(fraction, 0.0D, 1.0D) * maxScrollRows;
        updateThumb();
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        // Any point in the panel counts. Non-finite amounts are ignored; positive amounts scroll
        // toward the first row, and animateScroll eases the change.
        if (!panelBounds.contains(mouseX, mouseY) || bodyBounds.height() <= 0 || !Double.isFinite(amount)) {
            return false;
        }
        targetScrollRows = clamp(targetScrollRows - amount * WHEEL_ROWS, 0.0D, maxScrollRows);
        return true;
    }

    public boolean keyPressed(int key, boolean control, boolean shift) {
        // While focused, every key but Tab is consumed even if unused. Tab blurs and returns
        // false, leaving the key to the caller.
        if (!searchFocused) return false;
        if (key == KEY_ESCAPE || key == KEY_ENTER || key == KEY_NUMPAD_ENTER) {
            blurSearch();
            return true;
        }
        if (key == KEY_TAB) {
            blurSearch();
            return false;
        }
        // Ctrl+A selects the whole search text.
        if (control && key == 4) {
            anchor = 0;
            cursor = search.length();
            return true;
        }
        // Ctrl+V pastes from the clipboard.
        if (control && key == 25) {
            if (currentHost != null) {
                try {
                    // The pasted text goes through insertSearch, so control characters such as
                    // line breaks are dropped and the length cap applies.
                    insertSearch(currentHost.clipboard());
                } catch (RuntimeException ignored) {
                    // Clipboard unavailable; keep the search unchanged.
                }
            }
            return true;
        }
        // A selection is deleted whole. Otherwise the anchor moves one code point back or forward
        // and that span is replaced with nothing; at the ends nothing changes.
        if (key == KEY_BACKSPACE || key == KEY_DELETE) {
            if (cursor != anchor) replaceSelection("");
            else if (key == KEY_BACKSPACE && cursor > 0) {
                anchor = previousCodepoint(search, cursor);
                replaceSelection("");
            } else if (key == KEY_DELETE && cursor < search.length()) {
                anchor = nextCodepoint(search, cursor);
                replaceSelection("");
            }
            return true;
        }
        // Without Shift, an existing selection collapses to its left or right end; with Shift the
        // anchor stays put and the selection grows or shrinks.
        if (key == KEY_LEFT || key == KEY_RIGHT || key == KEY_HOME || key == KEY_END) {
            int next;
            if (key == KEY_HOME) next = 0;
            else if (key == KEY_END) next = search.length();
            else if (!shift && cursor != anchor) {
                next = key == KEY_LEFT ? Math.min(cursor, anchor) : Math.max(cursor, anchor);
            } else {
                next = key == KEY_LEFT ? previousCodepoint(search, cursor) : nextCodepoint(search, cursor);
            }
            cursor = next;
            if (!shift) anchor = cursor;
            return true;
        }
        return true;
    }

    public boolean charTyped(int codePoint) {
        if (!searchFocused) return false;
        // Invalid or control code points are consumed without being inserted.
        if (Character.isValidCodePoint(codePoint) && !Character.isISOControl(codePoint)) {
            insertSearch(new String(Character.toChars(codePoint)));
        }
        return true;
    }

    private void insertSearch(String value) {
        if (value == null || value.isEmpty()) return;
        // The selection will be replaced, so its code points count as free room. With 60 code
        // points of which 5 are selected, 9 remain, and a 20-code-point paste keeps only its first
        // 9 allowed code points.
        int selectedCodepoints = search.codePointCount(Math.min(cursor, anchor), Math.max(cursor, anchor));
        int remaining = MAX_SEARCH_CODEPOINTS - search.codePointCount(0, search.length()) + selectedCodepoints;
        if (remaining <= 0) return;
        StringBuilder allowed = new StringBuilder();
        for (int offset = 0; offset < value.length() && remaining > 0; ) {
            int codePoint = value.codePointAt(offset);
            offset += Character.charCount(codePoint);
            // Skipped code points do not use up the remaining room.
            if (Character.isISOControl(codePoint) || codePoint == 0x7F) continue;
            allowed.appendCodePoint(codePoint);
            remaining--;
        }
        if (!allowed.isEmpty()) replaceSelection(allowed.toString());
    }

    private void replaceSelection(String replacement) {
        // The caret lands after the inserted text. The view start is set to 0 and drawSearch works
        // it out again on the next frame.
        int start = Math.min(cursor, anchor);
        int end = Math.max(cursor, anchor);
        String updated = search.substring(0, start) + replacement + search.substring(end);
        setSearch(updated);
        anchor = cursor = start + replacement.length();
        searchViewStart = 0;
    }

    private void setSearch(String value) {
        // Equal text does nothing; otherwise the filter is marked stale and the list scrolls back
        // to the top.
        if (search.equals(value)) return;
        search = value;
        projectionDirty = true;
        resetScroll();
    }

    private int clickedSearchCursor(double mouseX) {
        // Without a host, the caret goes to the end.
        if (currentHost == null) return search.length();
        double relativeX = mouseX - searchTextX;
        // Walks the code points from the view start and returns the boundary before the first one
        // whose midpoint lies right of the click. For a character spanning 10 to 16, a click at
        // 12.9 lands before it and one at 13 lands after it.
        for (int offset = searchViewStart; offset < search.length(); ) {
            int next = nextCodepoint(search, offset);
            double left = currentHost.textWidth(search.substring(searchViewStart, offset)) * searchTextScale;
            double right = currentHost.textWidth(search.substring(searchViewStart, next)) * searchTextScale;
            if (relativeX < (left + right) / 2.0D) return offset;
            offset = next;
        }
        return search.length();
    }

    private void clearGeometry() {
        // Also drops focus and the drag, since none of the regions exist any more.
        thumbBounds = scrollbarBounds = bodyBounds = clearBounds = searchBounds = EMPTY_BOUNDS;
        draggingScrollbar = searchFocused = false;
        maxScrollRows = 0.0D;
        profileRowHits.clear();
        replayButtonHits.clear();
        visiblePlayerIds.clear();
    }

    /**
     * Steps stop at the string ends, and a surrogate pair moves as one code point.
     */
    private static int previousCodepoint(String value, int offset) {
        return offset <= 0 ? 0 : value.offsetByCodePoints(offset, -1);
    }

    private static int nextCodepoint(String value, int offset) {
        return offset >= value.length() ? value.length() : value.offsetByCodePoints(offset, 1);
    }

    /**
     * Null or blank names show, and are matched, as "Player".
     */
    private static String safeName(Row row) {
        return row.name() == null || row.name().isBlank() ? "Player" : row.name();
    }

    private static int scaledWidth(Host host, String text, float scale) {
        return (int) Math.ceil(host.textWidth(text) * scale);
    }

    /**
     * Shrinks the scale so the text fits the width, never enlarges it; unscaled width 100 in 40
     * units at 0.58 gives 0.4.
     */
    private static float fitScale(Host host, String text, int width, float scale) {
        return Math.min(scale, (float) Math.max(1, width) / Math.max(1, host.textWidth(text)));
    }

    /**
     * Removes code points from the end until the text plus "..." fits, and returns an empty string
     * when even "..." alone is too wide; the result may be "..." alone.
     */
    private static String fitName(Host host, String text, int width, float scale) {
        if (width <= 0) return "";
        if (host.textWidth(text) * scale <= width) return text;
        String suffix = "...";
        if (host.textWidth(suffix) * scale > width) return "";
        int end = text.length();
        while (end > 0 && host.textWidth(text.substring(0, end) + suffix) * scale > width) {
            end = previousCodepoint(text, end);
        }
        return text.substring(0, end) + suffix;
    }

    private static void drawFittedText(
            GuiGraphicsExtractor graphics,
            Host host,
            String text,
            int x,
            int y,
            int width,
            int color,
            float scale
    ) {
        if (width <= 0) return;
        host.drawText(graphics, text, x, y, color, fitScale(host, text, width, scale));
    }

    /**
     * One-unit lines inside the bounds: light on top and left, dark on bottom and right.
     */
    private static void border(GuiGraphicsExtractor graphics, Bounds bounds, int light, int dark) {
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.y() + 1, light);
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + 1, bounds.bottom(), light);
        graphics.fill(bounds.x(), bounds.bottom() - 1, bounds.right(), bounds.bottom(), dark);
        graphics.fill(bounds.right() - 1, bounds.y(), bounds.right(), bounds.bottom(), dark);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
