/*
 * Draws a full-screen player profile overlay with a header, a statistics grid, a sortable and
 * filterable achievement list, and a scroll area with a draggable scrollbar; it also draws a
 * separate achievement toast. render recomputes every rectangle each frame from the screen size
 * and the host's text scale, and stores them in fields. The input methods then test the pointer
 * against those stored rectangles, and all but mouseReleased do nothing until a render has set the
 * panel active. Input only moves targetScrollPixels. render eases the drawn offset toward that
 * target, and selectTab or a new player id resets scrolling to the top.
 */
package net.pritera.tetriscraft.screen;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Keeps layout rectangles, the selected tab and options, and scroll state from one frame to the
 * next. Profile data is not stored: render receives it on every call and only remembers its player
 * id.
 */
public final class PlayerProfilePanel {
    /**
     * STATS and ACHIEVEMENTS switch tabs, and SORT and FILTER cycle the achievement options. hitAt
     * can return BACK, but selectTab ignores it, so closing the panel is left to the caller.
     */
    public enum Action { STATS, ACHIEVEMENTS, SORT, FILTER, BACK }

    /**
     * Callbacks into the enclosing screen for text metrics, translation and drawing. If they are
     * not overridden, guiScale returns 1 and every presence state is UNKNOWN.
     */
    public interface Host {
        float textScale();
        int lineHeight();
        int textWidth(String text);
        String translate(String text);
        void drawText(GuiGraphicsExtractor g, String text, int x, int y, int color, float scale);
        void drawButton(GuiGraphicsExtractor g, LeaderboardPanel.Bounds bounds, String label, boolean selected);
        void drawHead(GuiGraphicsExtractor g, String source, int x, int y, int size);
        default int guiScale() { return 1; }
        default PlayerPresenceClient.State presenceState(String playerId) { return PlayerPresenceClient.State.UNKNOWN; }
    }

    /**
     * Zero-size rectangle used for every control that is not laid out in the current state, such
     * as sort and filter on the statistics tab, or all controls after deactivate.
     */
    private static final LeaderboardPanel.Bounds EMPTY = new LeaderboardPanel.Bounds(0,0,0,0);
    private Action tab = Action.STATS;
    private LeaderboardPanel.Bounds panel = EMPTY;
    private LeaderboardPanel.Bounds statisticsButton = EMPTY, achievementsButton = EMPTY, sortButton = EMPTY, filterButton = EMPTY, backButton = EMPTY;
    private LeaderboardPanel.Bounds body = EMPTY, scrollbar = EMPTY, thumb = EMPTY;
    /**
     * The order labels are translated and measured in render, so the sort button is sized for the
     * longest translated label.
     */
    private DifficultyOrder difficultyOrder = DifficultyOrder.EASY_FIRST;

    private enum DifficultyOrder {
        EASY_FIRST("Difficulty: Easy to hard"), HARD_FIRST("Difficulty: Hard to easy");
        private final String label;
        DifficultyOrder(String label) { this.label = label; }
    }

    /**
     * Each filter has the label for its button and the message shown in the body when it leaves no
     * rows.
     */
    private enum AchievementFilter {
        ALL("Show: All achievements", "No achievements"),
        UNLOCKED_ONLY("Show: Completed achievements", "No completed achievements"),
        LOCKED_ONLY("Show: Incomplete achievements", "No incomplete achievements");
        private final String label;
        private final String emptyMessage;
        AchievementFilter(String label, String emptyMessage) { this.label = label; this.emptyMessage = emptyMessage; }
    }

    private AchievementFilter achievementFilter = AchievementFilter.ALL;
    /**
     * scrollPixels is the offset drawn this frame and targetScrollPixels is where input wants it
     * to go. maxScrollPixels is the content height minus the body height, and it is 0 when
     * everything fits. dragOffset is the distance from the thumb's top to the point the pointer
     * grabbed.
     */
    private double scrollPixels, targetScrollPixels, maxScrollPixels, dragOffset;
    /**
     * Set in render for the current tab. mouseScrolled and keyPressed use the values from the last
     * frame to size their steps.
     */
    private int rowHeight, rowGap;
    /**
     * active is set by a render that has a host and a large enough screen, and it is cleared by
     * deactivate. dragging runs from a scrollbar click until release, a key scroll or a reset.
     */
    private boolean active, dragging;
    /**
     * Id of the last profile rendered with a non-null id. When it changes, scrolling restarts at
     * the top.
     */
    private String displayedPlayerId;
    /**
     * A value of 0 means there is no previous frame, so animateScroll uses a 1/60 s step instead
     * of a measured one.
     */
    private long lastFrameNanos;

    public Action tab() { return tab; }
    public LeaderboardPanel.Bounds bounds() { return panel; }
    public LeaderboardPanel.Bounds statisticsButtonBounds() { return statisticsButton; }
    public LeaderboardPanel.Bounds achievementsButtonBounds() { return achievementsButton; }
    public LeaderboardPanel.Bounds sortButtonBounds() { return sortButton; }
    public LeaderboardPanel.Bounds filterButtonBounds() { return filterButton; }
    public LeaderboardPanel.Bounds backButtonBounds() { return backButton; }
    public LeaderboardPanel.Bounds scrollbarBounds() { return scrollbar; }

    /**
     * Null and BACK are ignored. A tab change happens only when the tab differs, while SORT and
     * FILTER act only on the achievements tab. Every change resets scrolling, because the rows
     * being shown change.
     */
    public void selectTab(Action value) {
        if (value == null || value == Action.BACK) return;
        switch (value) {
            case STATS, ACHIEVEMENTS -> {
                if (value != tab) {
                    tab = value;
                    // Clears the sort and filter rectangles at once, so they stop counting as
                    // interactive even before the next render rebuilds the layout.
                    if (tab == Action.STATS) sortButton = filterButton = EMPTY;
                    stopScrolling();
                }
            }
            case SORT -> {
                if (tab != Action.ACHIEVEMENTS) return;
                // Two-state toggle between easy-first and hard-first.
                difficultyOrder = difficultyOrder == DifficultyOrder.EASY_FIRST
                        ? DifficultyOrder.HARD_FIRST
                        : DifficultyOrder.EASY_FIRST;
                stopScrolling();
            }
            case FILTER -> {
                if (tab != Action.ACHIEVEMENTS) return;
                // Each press cycles ALL to UNLOCKED_ONLY to LOCKED_ONLY and back to ALL.
                achievementFilter = switch (achievementFilter) {
                    case ALL -> AchievementFilter.UNLOCKED_ONLY;
                    case UNLOCKED_ONLY -> AchievementFilter.LOCKED_ONLY;
                    case LOCKED_ONLY -> AchievementFilter.ALL;
                };
                stopScrolling();
            }
        }
    }

    /**
     * Checks the tab buttons first, then sort and filter (only on the achievements tab), then
     * Back. Returns null when the panel is inactive or no button is hit. The scrollbar is handled
     * by mouseClicked instead.
     */
    public Action hitAt(int mouseX, int mouseY) {
        if (!active) return null;
        if (statisticsButton.contains(mouseX, mouseY)) return Action.STATS;
        if (achievementsButton.contains(mouseX, mouseY)) return Action.ACHIEVEMENTS;
        if (tab == Action.ACHIEVEMENTS && sortButton.contains(mouseX, mouseY)) return Action.SORT;
        if (tab == Action.ACHIEVEMENTS && filterButton.contains(mouseX, mouseY)) return Action.FILTER;
        if (backButton.contains(mouseX, mouseY)) return Action.BACK;
        return null;
    }

    /**
     * Covers the same buttons as hitAt plus the scrollbar, but the scrollbar counts only while
     * there is content to scroll.
     */
    public boolean containsInteractivePoint(double mouseX, double mouseY) {
        return active && (statisticsButton.contains(mouseX, mouseY) || achievementsButton.contains(mouseX, mouseY)
                || (tab == Action.ACHIEVEMENTS && (sortButton.contains(mouseX, mouseY) || filterButton.contains(mouseX, mouseY)))
                || backButton.contains(mouseX, mouseY)
                || maxScrollPixels > 0 && scrollbar.contains(mouseX, mouseY));
    }

    /**
     * Returns to the statistics tab and forgets the player, so the next profile starts at the top.
     * The sort order and the achievement filter are kept.
     */
    public void reset() { tab = Action.STATS; displayedPlayerId = null; deactivate(); stopScrolling(); }

    /**
     * Clearing active and every rectangle makes all hit tests fail. The tab and scroll offsets are
     * kept for the next render, which clamps them again. The zeroed frame time makes the first
     * eased step a fixed 1/60 s.
     */
    public void deactivate() {
        active = dragging = false;
        thumb = scrollbar = body = backButton = filterButton = sortButton = achievementsButton = statisticsButton = panel = EMPTY;
        lastFrameNanos = 0;
    }

    /**
     * Jumps to the top without easing. Zeroing the maximum keeps the scrollbar from accepting
     * clicks until render computes a new one.
     */
    private void stopScrolling() {
        dragging = false;
        targetScrollPixels = scrollPixels = maxScrollPixels = 0;
        lastFrameNanos = 0;
    }

    /**
     * Lays out, then draws in this order: dimmed backdrop, panel, header, tabs, optional sort and
     * filter, Back, the clipped body and the scrollbar. With null data it still draws, using the
     * fallback name, head and colour, plus a status or placeholder message in the body.
     */
    public void render(GuiGraphicsExtractor g, Host host, int screenWidth, int screenHeight,
                       PlayerProfileData data, String fallbackName, String fallbackHead,
                       Integer nameColor, String status, int mouseX, int mouseY) {
        // On a missing host or a screen smaller than 16x24, deactivating stops earlier rectangles
        // from catching clicks while nothing is drawn.
        if (host == null || screenWidth < 16 || screenHeight < 24) { deactivate(); return; }
        String profileId = data == null ? null : data.playerId();
        // Only a non-null id that differs from the last one resets scrolling. A frame with null
        // data keeps the previous id, so coming back to the same player does not jump to the top.
        if (profileId != null && !Objects.equals(displayedPlayerId, profileId)) {
            displayedPlayerId = profileId;
            stopScrolling();
        }
        active = true;

        // The host scale is capped so that 180 scaled units fit the screen height, with a floor of
        // 0.10. Example: height 360 and host scale 3.0 give min(3.0, 2.0) = 2.0.
        float scale = Math.max(0.10F, Math.min(host.textScale(), screenHeight / 180.0F));
        // The margin is 6 scaled pixels, at most a twelfth of the shorter screen side and at least
        // 2. Example: scale 2 on a 400x360 screen gives round(12) = 12, and min(12, 30) = 12.
        int margin = Math.max(2, Math.min(Math.round(6.0F * scale), Math.min(screenWidth, screenHeight) / 12));
        int padding = Math.max(2, Math.round(8.0F * scale));
        int gap = Math.max(2, Math.round(4.0F * scale));
        int width = Math.max(1, screenWidth - margin * 2);
        int height = Math.max(1, screenHeight - margin * 2);
        panel = new LeaderboardPanel.Bounds(margin, margin, width, height);
        int head = Math.max(8, Math.round(30.0F * scale));
        // Takes the larger of the head plus padding and the four stacked header lines (subtitle,
        // name, presence row, tracking date) with three gaps and padding. drawHeader places the
        // lines with the same heights.
        int headerHeight = Math.max(
                head + padding * 2,
                textHeight(host, scale * 0.78F) + textHeight(host, scale * 1.15F)
                        + Math.max(textHeight(host, scale * 0.75F), LeaderboardPanel.presenceDotWidth(host.guiScale()))
                        + textHeight(host, scale * 0.75F) + gap * 3 + padding * 2);
        // Capped at a third of the panel height (minimum 10), so the tabs and body keep space.
        // drawHeader clips to this height, so capped lines are cut off.
        headerHeight = Math.min(headerHeight, Math.max(10, height / 3));
        // 22 scaled pixels, no more than a seventh of the panel height and never below 8.
        int buttonHeight = Math.max(8, Math.min(Math.round(22.0F * scale), Math.max(8, height / 7)));
        int contentWidth = Math.max(1, width - padding * 2);
        // Each tab gets half the content width less one gap. The achievements tab takes whatever
        // is left. Example: content 101 and gap 4 give 48 for statistics and 101 - 48 - 4 = 49 for
        // achievements.
        int tabWidth = Math.max(1, (contentWidth - gap) / 2);
        int buttonsY = panel.y() + headerHeight + gap;
        statisticsButton = new LeaderboardPanel.Bounds(panel.x() + padding, buttonsY, tabWidth, buttonHeight);
        achievementsButton = new LeaderboardPanel.Bounds(statisticsButton.right() + gap, buttonsY,
                Math.max(1, panel.right() - padding - statisticsButton.right() - gap), buttonHeight);
        // 140 scaled pixels, at least 60 but never wider than the content. It is centred on the
        // screen and anchored to the panel's bottom padding.
        int backWidth = Math.max(1, Math.min(contentWidth, Math.max(60, Math.round(140.0F * scale))));
        backButton = new LeaderboardPanel.Bounds((screenWidth - backWidth) / 2, panel.bottom() - padding - buttonHeight,
                backWidth, buttonHeight);
        int bodyY = buttonsY + buttonHeight + gap;
        // Reset every frame so sort and filter exist only while the achievements tab is laid out.
        sortButton = filterButton = EMPTY;
        if (tab == Action.ACHIEVEMENTS) {
            int sortWidth = 0;
            // Sizes the button for the widest translated label of all orders, so its width does
            // not change when toggled. The filter loop below does the same.
            for (DifficultyOrder order : DifficultyOrder.values()) {
                sortWidth = Math.max(sortWidth, (int) Math.ceil(host.textWidth(host.translate(order.label)) * scale)
                        + padding * 2);
            }
            int filterWidth = 0;
            for (AchievementFilter filter : AchievementFilter.values()) {
                filterWidth = Math.max(filterWidth, (int) Math.ceil(host.textWidth(host.translate(filter.label)) * scale)
                        + padding * 2);
            }
            // If both widest labels fit inside the tab columns, sort and filter share one row
            // under the tabs. Otherwise each takes a full-width row, and the body loses two button
            // rows.
            if (statisticsButton.width() >= sortWidth && achievementsButton.width() >= filterWidth) {
                sortButton = new LeaderboardPanel.Bounds(statisticsButton.x(), bodyY, statisticsButton.width(),
                        buttonHeight);
                filterButton = new LeaderboardPanel.Bounds(achievementsButton.x(), bodyY, achievementsButton.width(),
                        buttonHeight);
                bodyY += buttonHeight + gap;
            } else {
                sortButton = new LeaderboardPanel.Bounds(panel.x() + padding, bodyY, contentWidth, buttonHeight);
                filterButton = new LeaderboardPanel.Bounds(panel.x() + padding, sortButton.bottom() + gap,
                        contentWidth, buttonHeight);
                bodyY = filterButton.bottom() + gap;
            }
        }
        // The body fills the space between the controls and the Back button. On very small screens
        // it can be 0, and then it is not drawn and mouseScrolled declines input.
        int bodyHeight = Math.max(0, backButton.y() - gap - bodyY);
        int scrollbarWidth = Math.max(4, Math.round(6.0F * scale));
        body = new LeaderboardPanel.Bounds(panel.x() + padding, bodyY,
                Math.max(1, contentWidth - scrollbarWidth - gap), bodyHeight);
        scrollbar = new LeaderboardPanel.Bounds(body.right() + gap, bodyY, scrollbarWidth, bodyHeight);
        rowGap = Math.max(2, Math.round(3.0F * scale));
        // Statistics rows have a fixed height. Achievement rows are 62 scaled pixels but no taller
        // than the body, with 28 as a floor, so a row fits the visible body unless the body is
        // under 28.
        rowHeight = tab == Action.STATS
                ? Math.max(18, Math.round(34.0F * scale))
                : Math.max(28, Math.min(Math.round(62.0F * scale), Math.max(28, bodyHeight)));
        // Statistics use two columns only when the body is at least max(160, 300 scaled) pixels
        // wide.
        int columns = tab == Action.STATS && body.width() >= Math.max(160, Math.round(300.0F * scale)) ? 2 : 1;
        // Both lists are built every frame even though only the current tab's list is drawn.
        List<StatCell> stats = data == null ? List.of() : statistics(data);
        List<PlayerProfileData.Achievement> visibleAchievements = data == null ? List.of() : visibleAchievements(data);
        int total = tab == Action.STATS ? stats.size() : visibleAchievements.size();
        // Ceiling division. Example: 10 stats in 2 columns give 5 rows, and 7 achievements in 1
        // column give 7.
        int rows = (total + columns - 1) / columns;
        // Rows plus the gaps between them. Example: 5 rows of 34 with a gap of 3 give 170 + 12 =
        // 182.
        int contentHeight = Math.max(0, rows * rowHeight + Math.max(0, rows - 1) * rowGap);
        // Recomputed every frame, so a resize or a filter change clamps both offsets before
        // easing.
        maxScrollPixels = Math.max(0, contentHeight - body.height());
        targetScrollPixels = clamp(targetScrollPixels, 0, maxScrollPixels);
        scrollPixels = clamp(scrollPixels, 0, maxScrollPixels);
        // Easing has to come after clamping and before updateThumb, because the thumb position
        // reads the eased offset.
        animateScroll();
        updateThumb(contentHeight);

        g.fill(0, 0, screenWidth, screenHeight, 0xD0000000);
        g.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), 0xFF171717);
        border(g, panel, 0xFF696969, 0xFF070707);
        g.fill(panel.x() + 1, panel.y() + 1, panel.right() - 1, panel.y() + headerHeight, 0xFF262626);
        drawHeader(g, host, data, fallbackName, fallbackHead, nameColor, status,
                padding, gap, head, headerHeight, scale, mouseX, mouseY);
        host.drawButton(g, statisticsButton, "Statistics", statisticsButton.contains(mouseX, mouseY));
        host.drawButton(g, achievementsButton, "Achievements", achievementsButton.contains(mouseX, mouseY));
        // The selected tab gets a thin underline strip just below its button.
        LeaderboardPanel.Bounds activeTab = tab == Action.STATS ? statisticsButton : achievementsButton;
        g.fill(activeTab.x() + 2, activeTab.bottom() + 1, activeTab.right() - 2, activeTab.bottom() + 2, 0xFFB7CB9E);
        if (tab == Action.ACHIEVEMENTS) {
            host.drawButton(g, sortButton, difficultyOrder.label, sortButton.contains(mouseX, mouseY));
            host.drawButton(g, filterButton, achievementFilter.label, filterButton.contains(mouseX, mouseY));
        }
        host.drawButton(g, backButton, "Back", backButton.contains(mouseX, mouseY));
        if (body.height() > 0) {
            g.fill(body.x(), body.y(), body.right(), body.bottom(), 0xFF0D0D0D);
            // Clipping to the body cuts off rows that are partly scrolled out. The finally block
            // always removes the scissor, even if drawing throws.
            g.enableScissor(body.x(), body.y(), body.right(), body.bottom());
            try {
                if (data == null || total == 0) {
                    // Without data, a non-blank status is shown, or "No profile data" if there is
                    // none. With data and no rows, the achievements tab shows its filter's empty
                    // message.
                    String message = data == null && status != null && !status.isBlank()
                            ? host.translate(status)
                            : host.translate(data == null ? "No profile data"
                            : tab == Action.ACHIEVEMENTS ? achievementFilter.emptyMessage : "No achievements");
                    drawCentered(g, host, message, body, 0xFFAAAAAA, scale);
                } else if (tab == Action.STATS) {
                    drawStatistics(g, host, stats, columns, scale);
                } else {
                    drawAchievements(g, host, visibleAchievements, scale);
                }
            } finally {
                g.disableScissor();
            }
        }
        // The scrollbar is drawn outside the body scissor, beside the body.
        drawScrollbar(g, mouseX, mouseY);
    }

    /**
     * Keeps the achievements the current filter allows, then sorts by difficulty ordinal, reversed
     * for hard-first. List.sort is stable, so ties keep their order from the data. A null
     * achievement list yields an empty result.
     */
    private List<PlayerProfileData.Achievement> visibleAchievements(PlayerProfileData data) {
        List<PlayerProfileData.Achievement> result = new ArrayList<>();
        if (data.achievements() != null) {
            for (PlayerProfileData.Achievement achievement : data.achievements()) {
                boolean visible = switch (achievementFilter) {
                    case ALL -> true;
                    case UNLOCKED_ONLY -> achievement.unlocked();
                    case LOCKED_ONLY -> !achievement.unlocked();
                };
                if (visible) result.add(achievement);
            }
        }
        Comparator<PlayerProfileData.Achievement> byDifficulty =
                Comparator.comparingInt(achievement -> difficulty(achievement.id()).ordinal());
        result.sort(difficultyOrder == DifficultyOrder.EASY_FIRST ? byDifficulty : byDifficulty.reversed());
        return result;
    }

    /**
     * Data fields win over the fallbacks. The name falls back again to "Player", the head falls
     * back only when the data value is null, and the colour falls back only when there is no data
     * at all. Line positions repeat the sum used for headerHeight in render.
     */
    private void drawHeader(GuiGraphicsExtractor g, Host host, PlayerProfileData data, String fallbackName,
                            String fallbackHead, Integer fallbackColor, String status,
                            int padding, int gap, int head, int headerHeight, float scale, int mouseX, int mouseY) {
        String name = data != null && data.name() != null && !data.name().isBlank() ? data.name() : fallbackName;
        if (name == null || name.isBlank()) name = "Player";
        String source = data != null && data.skinHead() != null ? data.skinHead() : fallbackHead;
        Integer color = data == null ? fallbackColor : data.nameColor();
        int x = panel.x() + padding;
        int y = panel.y() + padding;
        int headSize = Math.max(1, Math.min(head, headerHeight - padding * 2));
        int textX = x + headSize + gap * 2;
        int textWidth = Math.max(1, panel.right() - padding - textX);
        // Clipping to the header band stops lines that overflow a capped header from drawing over
        // the tabs.
        g.enableScissor(panel.x() + 1, panel.y() + 1, panel.right() - 1, panel.y() + headerHeight);
        try {
            host.drawHead(g, source, x, y, headSize);
            String subtitle = host.translate("Player profile");
            // The cached marker takes precedence over the status. Without data, the status is not
            // added here but appears in the body instead.
            if (data != null && data.cached()) {
                subtitle += "  •  " + host.translate("Cached data");
            } else if (data != null && status != null && !status.isBlank()) {
                subtitle += "  •  " + host.translate(status);
            }
            drawFitted(g, host, subtitle, textX, y, textWidth, 0xFFB7B7B7, scale * 0.78F);
            int nameY = y + textHeight(host, scale * 0.78F) + gap;
            drawFitted(g, host, name, textX, nameY, textWidth,
                    color == null ? 0xFFF0F0F0 : (0xFF000000 | (color & 0x00FFFFFF)), scale * 1.15F);
            int presenceY = nameY + textHeight(host, scale * 1.15F) + gap;
            int dotSize = LeaderboardPanel.presenceDotWidth(host.guiScale());
            // The row is as tall as the larger of the dot and the small text, and both are centred
            // vertically within it.
            int presenceHeight = Math.max(dotSize, textHeight(host, scale * 0.75F));
            PlayerPresenceClient.State presenceState = host.presenceState(data == null ? null : data.playerId());
            // A null answer from the host is treated like an unknown presence.
            if (presenceState == null) presenceState = PlayerPresenceClient.State.UNKNOWN;
            LeaderboardPanel.drawPresenceDot(
                    g, textX, presenceY + (presenceHeight - dotSize) / 2, host.guiScale(), presenceState);
            String presence = host.translate(LeaderboardPanel.presenceLabel(presenceState));
            int presenceTextX = textX + dotSize + gap;
            drawFitted(g, host, presence, presenceTextX,
                    presenceY + (presenceHeight - textHeight(host, scale * 0.75F)) / 2,
                    Math.max(1, textWidth - dotSize - gap),
                    presenceState == PlayerPresenceClient.State.ONLINE ? 0xFF92D17D : 0xFFABABAB, scale * 0.75F);
            // The tooltip area spans the whole presence row, so the full label can be read even
            // when drawFitted has shrunk it.
            LeaderboardPanel.Bounds presenceBounds =
                    new LeaderboardPanel.Bounds(textX, presenceY, textWidth, presenceHeight);
            if (presenceBounds.contains(mouseX, mouseY)) {
                g.setTooltipForNextFrame(Component.literal(presence), mouseX, mouseY);
            }
            int dateY = presenceY + presenceHeight + gap;
            String since = data == null ? "—" : date(data.startedAt());
            drawFitted(g, host, host.translate("Tracking since") + ": " + since, textX, dateY, textWidth,
                    0xFF969696, scale * 0.75F);
        } finally {
            g.disableScissor();
        }
    }

    /**
     * The label is translated when drawn, while the value is already formatted.
     */
    private record StatCell(String label, String value) {}

    /**
     * Always yields the same ten cells in this order. The win rate is wins over wins plus losses
     * plus draws, with negative counts taken as 0. Example: 3 wins, 1 loss and 0 draws give
     * "75.0%". With no public games the rate is "—".
     */
    private static List<StatCell> statistics(PlayerProfileData data) {
        double total = Math.max(0, data.stat("public_wins"))
                + Math.max(0, data.stat("public_losses"))
                + Math.max(0, data.stat("public_draws"));
        String rate = total == 0 ? "—" : String.format(Locale.ROOT, "%.1f%%",
                100.0 * Math.max(0, data.stat("public_wins")) / total);
        return List.of(
                new StatCell("Solo games", grouped(data.stat("solo_games"))),
                new StatCell("Playtime", duration(data.stat("play_time_ms"))),
                new StatCell("Lines cleared", grouped(data.stat("total_lines"))),
                new StatCell("Tetrises", grouped(data.stat("tetris_total"))),
                new StatCell("Public wins", grouped(data.stat("public_wins"))),
                new StatCell("Public losses", grouped(data.stat("public_losses"))),
                new StatCell("Win rate", rate),
                new StatCell("Best Standard", grouped(data.stat("best_standard"))),
                new StatCell("Best Garbage", grouped(data.stat("best_garbage"))),
                new StatCell("Best 40 lines", sprintTime(data.stat("best_40_lines_ms")))
        );
    }

    /**
     * Lays the cells out row by row across the columns, with the label at the top of each cell and
     * the value at the bottom.
     */
    private void drawStatistics(GuiGraphicsExtractor g, Host host, List<StatCell> stats, int columns, float scale) {
        // Body width less the gaps between columns, split evenly. Example: width 301, gap 3 and
        // two columns give (301 - 3) / 2 = 149.
        int cellWidth = Math.max(1, (body.width() - rowGap * (columns - 1)) / columns);
        int padding = Math.max(2, Math.round(4.0F * scale));
        for (int i = 0; i < stats.size(); i++) {
            int column = i % columns;
            int row = i / columns;
            int x = body.x() + column * (cellWidth + rowGap);
            // Uses the same row and gap pitch as contentHeight in render, so the last row ends
            // exactly at the maximum scroll.
            int y = body.y() + row * (rowHeight + rowGap) - (int) Math.round(scrollPixels);
            // Skips rows that lie wholly above or below the body. The scissor trims rows that are
            // partly visible.
            if (y + rowHeight <= body.y() || y >= body.bottom()) continue;
            g.fill(x, y, x + cellWidth, y + rowHeight, 0xFF232323);
            StatCell cell = stats.get(i);
            drawFitted(g, host, host.translate(cell.label()), x + padding, y + padding,
                    cellWidth - padding * 2, 0xFFABABAB, scale * 0.82F);
            int valueY = y + rowHeight - padding - textHeight(host, scale);
            drawFitted(g, host, cell.value(), x + padding, valueY, cellWidth - padding * 2,
                    0xFFF1F1F1, scale);
        }
    }

    /**
     * Draws one row per achievement. Each row has a tinted background, a left stripe, a medal
     * icon, the title with an optional difficulty badge, up to two description lines, a progress
     * bar and a caption.
     */
    private void drawAchievements(GuiGraphicsExtractor g, Host host, List<PlayerProfileData.Achievement> achievements, float scale) {
        int padding = Math.max(2, Math.round(4.0F * scale));
        int gap = Math.max(1, Math.round(2.0F * scale));
        int icon = Math.max(16, Math.round(18.0F * scale));
        int barHeight = Math.max(2, Math.round(3.0F * scale));
        float smallScale = scale * 0.72F;
        for (int i = 0; i < achievements.size(); i++) {
            int y = body.y() + i * (rowHeight + rowGap) - (int) Math.round(scrollPixels);
            if (y + rowHeight <= body.y() || y >= body.bottom()) continue;
            PlayerProfileData.Achievement achievement = achievements.get(i);
            PlayerAchievements.Difficulty difficulty = difficulty(achievement.id());
            g.fill(body.x(), y, body.right(), y + rowHeight, achievement.unlocked() ? 0xFF202B1D : 0xFF202020);
            g.fill(body.x(), y, body.x() + 1, y + rowHeight, achievement.unlocked() ? 0xFF83AF66 : 0xFF555555);
            drawAchievementIcon(g, achievement.id(), body.x() + padding, y + (rowHeight - icon) / 2, icon, achievement.unlocked());
            int textX = body.x() + padding + icon + padding;
            int textWidth = Math.max(1, body.right() - padding - textX);
            int titleY = y + padding;
            String difficultyLabel = host.translate(difficulty.label());
            float badgeScale = scale * 0.72F;
            int badgeWidth = (int) Math.ceil(host.textWidth(difficultyLabel) * badgeScale) + padding * 2;
            int titleWidth = textWidth;
            // The badge is drawn only when the title keeps at least 72 scaled pixels beside it.
            // Otherwise the title uses the full width.
            if (textWidth >= badgeWidth + Math.round(72.0F * scale)) {
                int badgeX = textX + textWidth - badgeWidth;
                int badgeHeight = Math.max(textHeight(host, scale), textHeight(host, badgeScale) + gap * 2);
                int baseColor = medalColor(difficulty);
                g.fill(badgeX, titleY, badgeX + badgeWidth, titleY + badgeHeight, 0xFF30302D);
                g.fill(badgeX, titleY, badgeX + badgeWidth, titleY + 1,
                        achievement.unlocked() ? baseColor : mutedMedalColor(baseColor));
                host.drawText(g, difficultyLabel,
                        badgeX + padding, titleY + (badgeHeight - textHeight(host, badgeScale)) / 2,
                        achievement.unlocked() ? baseColor : mutedMedalColor(baseColor), badgeScale);
                titleWidth -= badgeWidth + padding;
            }
            drawFitted(g, host, host.translate(achievement.title()), textX, titleY, titleWidth,
                    achievement.unlocked() ? 0xFFD4EDBF : 0xFFBABABA, scale);
            // Laid out bottom-up: the caption sits at the row bottom and the bar just above it,
            // and the description fills the space between the title and the bar.
            int progressY = y + rowHeight - padding - textHeight(host, smallScale);
            int barY = progressY - gap - barHeight;
            int descriptionY = titleY + textHeight(host, scale) + gap;
            float descriptionScale = scale * 0.82F;
            // Counts how many description lines fit between the title and the bar, capped at 2. It
            // can be 0 in short rows, and then wrap returns nothing.
            int descriptionLines = Math.max(0, Math.min(2, (barY - gap - descriptionY)
                    / Math.max(1, textHeight(host, descriptionScale))));
            List<String> wrapped = wrap(host, host.translate(achievement.description()), textWidth, descriptionScale, descriptionLines);
            for (int line = 0; line < wrapped.size(); line++) {
                host.drawText(g, wrapped.get(line), textX, descriptionY + line * textHeight(host, descriptionScale),
                        0xFF929292, descriptionScale);
            }
            boolean shortSprint = "sprint_120".equals(achievement.id());
            boolean longSprint = "sprint_300".equals(achievement.id());
            // For sprint_120 a lower time is better, so its progress ratio is inverted.
            double fraction = achievement.unlocked()
                    ? 1.0
                    : achievement.target() <= 0L
                    ? 0.0
                    : shortSprint
                    ? (achievement.progress() <= 0L ? 0.0 : clamp((double) achievement.target() / achievement.progress(), 0.0, 1.0))
                    : clamp((double) achievement.progress() / achievement.target(), 0.0, 1.0);
            // The track spans the text width and the fill is textWidth × fraction, rounded.
            // Example: width 200, progress 30 and target 120 give 0.25, so 50 px. For sprint_120,
            // target 120 and progress 150 give 0.8, so 160 px.
            g.fill(textX, barY, textX + textWidth, barY + barHeight, 0xFF101010);
            g.fill(textX, barY, textX + (int) Math.round(textWidth * fraction), barY + barHeight,
                    achievement.unlocked() ? 0xFF83AF66 : 0xFF707070);
            // Unlocked rows show the unlock date. Locked rows show progress against the target:
            // sprint_120 as sprint times, sprint_300 as minutes and seconds against fixed text,
            // and everything else as grouped counts.
            String caption;
            if (achievement.unlocked()) {
                caption = host.translate("Unlocked") + ": " + date(achievement.unlockedAt());
            } else {
                caption = host.translate("Locked") + "  "
                        + (shortSprint ? sprintTime(achievement.progress())
                        : longSprint ? minutesAndSeconds(achievement.progress())
                        : grouped(achievement.progress()))
                        + " / "
                        + (shortSprint ? sprintTime(achievement.target())
                        : longSprint ? "> 5:00"
                        : grouped(achievement.target()));
            }
            // When both flags are set, the local marker wins over the imported one.
            if (achievement.local()) {
                caption += "  •  " + host.translate("Saved locally");
            } else if (achievement.imported()) {
                caption += "  •  " + host.translate("Imported");
            }
            drawFitted(g, host, caption, textX, progressY, textWidth, 0xFF9A9A9A, smallScale);
        }
    }

    /**
     * Works anywhere over the panel. Each unit of amount moves two rows, and a positive amount
     * moves toward the top. Example: rowHeight 62 and rowGap 6 give 136 px per unit. Only the
     * target changes, and render eases toward it. Non-finite amounts are refused so the target
     * stays a finite number.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (!active || !panel.contains(mouseX, mouseY) || body.height() <= 0 || !Double.isFinite(amount)) return false;
        targetScrollPixels = clamp(targetScrollPixels - amount * (rowHeight + rowGap) * 2,
                0, maxScrollPixels);
        return true;
    }

    /**
     * Handles six key codes: two step by one row, two step by a page, and two jump to the start or
     * end. Any other key returns false so the caller can use it. A handled key cancels a drag and
     * clamps to the last rendered maximum.
     */
    public boolean keyPressed(int key) {
        if (!active) return false;
        double rowStep = Math.max(1, rowHeight + rowGap);
        // A page is the body height minus one row, at least one row, so one row from the previous
        // view stays visible. Example: body 300 and row step 68 give 232.
        double pageStep = Math.max(rowStep, body.height() - rowStep);
        switch (key) {
            case 82 -> targetScrollPixels -= rowStep;
            case 81 -> targetScrollPixels += rowStep;
            case 75 -> targetScrollPixels -= pageStep;
            case 78 -> targetScrollPixels += pageStep;
            case 74 -> targetScrollPixels = 0;
            case 77 -> targetScrollPixels = maxScrollPixels;
            default -> { return false; }
        }
        dragging = false;
        targetScrollPixels = clamp(targetScrollPixels, 0, maxScrollPixels);
        return true;
    }

    /**
     * Only button 1 over the scrollbar counts, and only while there is something to scroll. A
     * click on the thumb keeps its grab point. A click on the track centres the thumb on the
     * pointer and jumps there at once.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || button != 1 || maxScrollPixels <= 0 || !scrollbar.contains(mouseX, mouseY)) return false;
        dragging = true;
        dragOffset = thumb.contains(mouseX, mouseY) ? mouseY - thumb.y() : thumb.height() / 2.0;
        dragTo(mouseY);
        return true;
    }

    /**
     * Keeps following the pointer only while a drag started by mouseClicked is in progress.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double horizontal, double vertical) {
        if (!active || !dragging || button != 1) return false;
        dragTo(mouseY);
        return true;
    }

    /**
     * Consumes the release only when it ends a drag.
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != 1 || !dragging) return false;
        dragging = false;
        return true;
    }

    /**
     * Maps the thumb's top over the track's free travel to a 0..1 share of the maximum scroll.
     * Example: track at y 100, height 200 and thumb 50 give travel 150. Pointer 190 with offset 15
     * gives (190 - 15 - 100) / 150 = 0.5. Both offsets are set, so there is no easing lag.
     */
    private void dragTo(double mouseY) {
        int travel = scrollbar.height() - thumb.height();
        double value = travel <= 0 ? 0 : (mouseY - dragOffset - scrollbar.y()) / travel;
        targetScrollPixels = scrollPixels = clamp(value, 0, 1) * maxScrollPixels;
        // Content height is not stored, so it is rebuilt as body plus maximum scroll, rounded up.
        updateThumb((int) Math.ceil(body.height() + maxScrollPixels));
    }

    /**
     * Exponential easing: each frame closes a share of 1 - e^(-20·dt) of the remaining distance.
     * At dt = 1/60 that is about 28.3%. The step is capped at 0.1 s, or about 86.5%, and a
     * negative step is treated as 0.
     */
    private void animateScroll() {
        long now = System.nanoTime();
        double elapsed = lastFrameNanos == 0 ? 1.0 / 60.0 : Math.min(0.10, Math.max(0.0, (now - lastFrameNanos) / 1_000_000_000.0));
        lastFrameNanos = now;
        scrollPixels = dragging ? targetScrollPixels
                : scrollPixels + (targetScrollPixels - scrollPixels) * (1.0 - Math.exp(-elapsed * 20.0));
        // Snapping once within 0.05 px lets the offset settle exactly on the target instead of
        // approaching it forever.
        if (Math.abs(scrollPixels - targetScrollPixels) < 0.05) scrollPixels = targetScrollPixels;
    }

    /**
     * Thumb height is the visible fraction of the track, between 6 and the full track, and it
     * fills the track when nothing scrolls. Example: track 200, body 200 and content 800 give 50.
     * Its top is travel × scrollPixels / max.
     */
    private void updateThumb(int contentHeight) {
        if (scrollbar.height() <= 0) { thumb = EMPTY; return; }
        int height = maxScrollPixels <= 0 ? scrollbar.height()
                : Math.min(scrollbar.height(), Math.max(6,
                (int) Math.round((double) (scrollbar.height() * body.height()) / Math.max(1, contentHeight))));
        int travel = scrollbar.height() - height;
        int y = scrollbar.y() + (maxScrollPixels <= 0 ? 0
                : (int) Math.round(travel * scrollPixels / maxScrollPixels));
        thumb = new LeaderboardPanel.Bounds(scrollbar.x(), y, scrollbar.width(), height);
    }

    private void drawScrollbar(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (scrollbar.height() <= 0) return;
        g.fill(scrollbar.x(), scrollbar.y(), scrollbar.right(), scrollbar.bottom(), 0xFF0A0A0A);
        // The thumb is dimmest when nothing scrolls and brightest while dragged or under the
        // pointer.
        int color = maxScrollPixels <= 0 ? 0xFF333333 : dragging || thumb.contains(mouseX, mouseY) ? 0xFF999999 : 0xFF666666;
        g.fill(thumb.x(), thumb.y(), thumb.right(), thumb.bottom(), color);
        border(g, thumb, 0xFFAAAAAA, 0xFF252525);
    }

    /**
     * Draws on its own, using none of the panel's stored layout, in the bottom-right corner. It
     * draws nothing when alpha is not positive or the screen is under 16 in either direction.
     */
    public void renderToast(GuiGraphicsExtractor g, Host host, int screenWidth, int screenHeight,
                            PlayerProfileData.Achievement achievement, float alpha) {
        if (host == null || achievement == null || alpha <= 0 || screenWidth < 16 || screenHeight < 16) return;
        // The scale is the host scale capped so that 140 units fit the height and 280 units fit
        // the width less 4. Example: a 560x280 screen with host scale 3 gives min(3, min(2,
        // 1.986)) ≈ 1.986.
        float scale = Math.max(0.10F, Math.min(host.textScale(), Math.min(screenHeight / 140.0F, (screenWidth - 4) / 280.0F)));
        int margin = Math.max(2, Math.round(6.0F * scale));
        // 260 scaled pixels, at least 80 but never wider than the screen less its margins.
        int width = Math.min(screenWidth - margin * 2, Math.max(80, Math.round(260.0F * scale)));
        int padding = Math.max(2, Math.round(5.0F * scale));
        // Padding is limited to a sixth of the width so narrow toasts still have room for text.
        padding = Math.min(padding, Math.max(1, width / 6));
        int gap = Math.max(1, Math.round(3.0F * scale));
        int captionHeight = textHeight(host, scale * 0.78F);
        int titleHeight = textHeight(host, scale);
        int contentHeight = captionHeight + gap + titleHeight;
        // At least 36 scaled pixels or the text plus padding, whichever is larger, and capped by
        // the screen height less margins.
        int height = Math.min(screenHeight - margin * 2,
                Math.max(Math.round(36.0F * scale), contentHeight + padding * 2));
        LeaderboardPanel.Bounds bounds = new LeaderboardPanel.Bounds(
                screenWidth - margin - width, screenHeight - margin - height, width, height);
        g.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0xFA202020);
        border(g, bounds, 0xFF898989, 0xFF080808);
        // The icon is at most a quarter of the width and the inner height, at most 20 scaled
        // pixels (never below 8 for that cap), and at least 1.
        int iconSize = Math.min(height - padding * 2, width / 4);
        iconSize = Math.max(1, Math.min(iconSize, Math.max(8, Math.round(20.0F * scale))));
        drawAchievementIcon(g, achievement.id(), bounds.x() + padding, bounds.y() + (height - iconSize) / 2, iconSize, true);
        int textX = bounds.x() + padding * 2 + iconSize;
        int textWidth = Math.max(1, bounds.right() - padding - textX);
        // Centres the caption and title block vertically, keeping it at least 1 px below the top.
        int contentY = bounds.y() + Math.max(1, (height - contentHeight) / 2);
        g.enableScissor(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.bottom() - 1);
        try {
            drawFitted(g, host, host.translate("Achievement unlocked"), textX, contentY, textWidth, 0xFFCCE5AD, scale * 0.78F);
            drawFitted(g, host, host.translate(achievement.title()), textX, contentY + captionHeight + gap, textWidth, 0xFFE8E8E8, scale);
        } finally {
            g.disableScissor();
        }
    }
    // 16x16 medal sprite: '0' transparent, 'R'/'r' ribbon, '1'-'4' difficulty-tinted medal shades.
    private static final String[] MEDAL_PIXELS = {
            "00rrr000000rrr00",
            "00rRrr0000rrRr00",
            "000rRrr00rrRr000",
            "000rRRrrrrRRr000",
            "0000rRRRRRRr0000",
            "00000rRRRRr00000",
            "0000001111000000",
            "0000112222110000",
            "0001222332221000",
            "0012232222222100",
            "0012232222222100",
            "0012222222242100",
            "0012222222442100",
            "0001222222221000",
            "0000112222110000",
            "0000001111000000"
    };

    /**
     * Each grid cell's edges come from column × size / 16 in integer maths, so neighbouring cells
     * share edges without gaps for any size. Example: size 20 makes column 3 span 60/16 = 3 to
     * 80/16 = 5. Locked icons pass every colour through mutedMedalColor.
     */
    private static void drawAchievementIcon(GuiGraphicsExtractor g, String id, int x, int y, int size, boolean unlocked) {
        PlayerAchievements.Difficulty difficulty = difficulty(id);
        int outline, base, light, shadow;
        switch (difficulty) {
            case EASY -> {
                outline = 0xFF704222;
                base = 0xFFCC8850;
                light = 0xFFFFC38B;
                shadow = 0xFF9F5E34;
            }
            case MEDIUM -> {
                outline = 0xFF535E62;
                base = 0xFFC7D0D0;
                light = 0xFFF5F7F5;
                shadow = 0xFF8C9A9D;
            }
            case HARD -> {
                outline = 0xFF936A1F;
                base = 0xFFEFC34B;
                light = 0xFFFFEE97;
                shadow = 0xFFC6972F;
            }
            // Reached only if a difficulty other than the three handled ones appears.
            default -> throw new IllegalStateException("Unknown achievement difficulty");
        }
        for (int row = 0; row < MEDAL_PIXELS.length; row++) {
            String line = MEDAL_PIXELS[row];
            for (int column = 0; column < line.length(); column++) {
                char pixel = line.charAt(column);
                if (pixel == '0') continue;
                int color = switch (pixel) {
                    case 'R' -> 0xFFC45147;
                    case 'r' -> 0xFF612F2A;
                    case '1' -> outline;
                    case '2' -> base;
                    case '3' -> light;
                    case '4' -> shadow;
                    // Any sprite character not listed is drawn in the outline colour.
                    default -> outline;
                };
                if (!unlocked) color = mutedMedalColor(color);
                int left = x + column * size / 16;
                int top = y + row * size / 16;
                int right = x + (column + 1) * size / 16;
                int bottom = y + (row + 1) * size / 16;
                g.fill(left, top, right, bottom, color);
            }
        }
    }

    /**
     * Ids that PlayerAchievements.find does not resolve count as EASY. They therefore sort with
     * the easy group and get its medal colours.
     */
    private static PlayerAchievements.Difficulty difficulty(String id) {
        PlayerAchievements.Definition definition = PlayerAchievements.find(id);
        return definition == null ? PlayerAchievements.Difficulty.EASY : definition.difficulty();
    }

    private static int medalColor(PlayerAchievements.Difficulty difficulty) {
        return switch (difficulty) {
            case EASY -> 0xFFE6A676;
            case MEDIUM -> 0xFFD1DADA;
            case HARD -> 0xFFF4D16A;
        };
    }

    /**
     * Takes a weighted brightness (3, 6 and 1 tenths of red, green and blue). Each channel becomes
     * a quarter of itself plus twice that brightness plus 64, which flattens the colour toward a
     * mid grey. Example: 0xFFF4D16A gives a brightness of 209 and channels 181, 172 and 147.
     */
    private static int mutedMedalColor(int color) {
        int red = color >>> 16 & 0xFF;
        int green = color >>> 8 & 0xFF;
        int blue = color & 0xFF;
        int average = (red * 3 + green * 6 + blue) / 10;
        red = (red + average * 2 + 64) / 4;
        green = (green + average * 2 + 64) / 4;
        blue = (blue + average * 2 + 64) / 4;
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }
    /**
     * Fills lines greedily. If the rest fits, it becomes the last line. Otherwise the prefix is
     * cut back one code point at a time until it fits, then broken at the last space if there is
     * one, or else mid-word. The last allowed line is ellipsized. It returns nothing for blank
     * text or no lines, and stops if not even one code point fits.
     */
    private static List<String> wrap(Host host, String text, int width, float scale, int maxLines) {
        if (text == null || text.isBlank() || maxLines <= 0) return List.of();
        List<String> result = new ArrayList<>();
        String remaining = text.trim();
        while (!remaining.isEmpty() && result.size() < maxLines) {
            if (host.textWidth(remaining) * scale <= width) {
                result.add(remaining);
                break;
            }
            if (result.size() == maxLines - 1) {
                result.add(ellipsize(host, remaining, width, scale));
                break;
            }
            int end = remaining.length();
            while (end > 0 && host.textWidth(remaining.substring(0, end)) * scale > width) {
                end = remaining.offsetByCodePoints(end, -1);
            }
            if (end <= 0) break;
            int boundary = remaining.lastIndexOf(' ', end);
            if (boundary > 0) end = boundary;
            result.add(remaining.substring(0, end));
            remaining = remaining.substring(end).trim();
        }
        return result;
    }

    /**
     * Drops code points from the end until the text plus "..." fits. It returns an empty string
     * when even "..." alone is too wide.
     */
    private static String ellipsize(Host host, String text, int width, float scale) {
        int end = text.length();
        while (end > 0 && host.textWidth(text.substring(0, end) + "...") * scale > width) {
            end = text.offsetByCodePoints(end, -1);
        }
        return host.textWidth("...") * scale <= width ? text.substring(0, end) + "..." : "";
    }

    /**
     * Shrinks the requested scale until the text fits the width less 6 and one line fits the
     * height less 4, then centres the text in both directions.
     */
    private static void drawCentered(GuiGraphicsExtractor g, Host host, String text, LeaderboardPanel.Bounds bounds, int color, float scale) {
        float textScale = Math.min(scale, (float) Math.max(1, bounds.width() - 6) / Math.max(1, host.textWidth(text)));
        textScale = Math.min(textScale, (float) Math.max(1, bounds.height() - 4) / Math.max(1, host.lineHeight()));
        int x = bounds.x() + (bounds.width() - (int) Math.ceil(host.textWidth(text) * textScale)) / 2;
        int y = bounds.y() + (bounds.height() - textHeight(host, textScale)) / 2;
        host.drawText(g, text, x, y, color, textScale);
    }

    /**
     * Only ever shrinks the text to fit, never enlarges it, and never wraps. Example: width 100,
     * text 200 units wide and preferred scale 1.0 give 0.5.
     */
    private static void drawFitted(GuiGraphicsExtractor g, Host host, String text, int x, int y, int width, int color, float preferred) {
        if (width <= 0 || text == null) return;
        float scale = Math.min(preferred, (float) width / Math.max(1, host.textWidth(text)));
        host.drawText(g, text, x, y, color, scale);
    }

    /**
     * Rounds up and never goes below 1, so text stacked with these heights does not overlap
     * through rounding.
     */
    private static int textHeight(Host host, float scale) { return Math.max(1, (int) Math.ceil(host.lineHeight() * scale)); }

    /**
     * Negative values show as 0, and thousands separators become spaces. Example: 1234567 becomes
     * "1 234 567".
     */
    private static String grouped(long value) {
        return String.format(Locale.ROOT, "%,d", Math.max(0, value)).replace(',', ' ');
    }

    /**
     * Formats as hours:minutes:seconds with no limit on the hours. Example: 3,725,000 ms is 3725
     * s, giving "1:02:05".
     */
    private static String duration(long milliseconds) {
        long total = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
    }

    /**
     * Formats as minutes:seconds.milliseconds, and shows "—" for non-positive values. Example:
     * 83,456 gives "1:23.456".
     */
    private static String sprintTime(long milliseconds) {
        if (milliseconds <= 0) return "—";
        return String.format(Locale.ROOT, "%d:%02d.%03d",
                milliseconds / 60000, milliseconds / 1000 % 60, milliseconds % 1000);
    }

    /**
     * Whole minutes and seconds, with negatives taken as 0. Example: 305,000 ms gives "5:05".
     */
    private static String minutesAndSeconds(long milliseconds) {
        long total = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /**
     * Tries an ISO date-time with an offset, then an ISO instant, each shown as the local date in
     * the system time zone. If neither parses, it returns the first ten characters, or the whole
     * text if shorter.
     */
    private static String date(String text) {
        if (text == null || text.isBlank()) return "—";
        try {
            return OffsetDateTime.parse(text).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString();
        } catch (DateTimeParseException ignored) {
            try {
                return DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.parse(text).atZone(ZoneId.systemDefault()));
            } catch (DateTimeParseException ignoredAgain) {
                return text.length() >= 10 ? text.substring(0, 10) : text;
            }
        }
    }

    /**
     * One-pixel edges, light on the top and left and dark on the bottom and right. Empty bounds
     * such as EMPTY draw nothing.
     */
    private static void border(GuiGraphicsExtractor g, LeaderboardPanel.Bounds bounds, int lightColor, int darkColor) {
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        g.fill(bounds.x(), bounds.y(), bounds.right(), bounds.y() + 1, lightColor);
        g.fill(bounds.x(), bounds.y(), bounds.x() + 1, bounds.bottom(), lightColor);
        g.fill(bounds.x(), bounds.bottom() - 1, bounds.right(), bounds.bottom(), darkColor);
        g.fill(bounds.right() - 1, bounds.y(), bounds.right(), bounds.bottom(), darkColor);
    }

    /**
     * If min is greater than max, the result is min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
