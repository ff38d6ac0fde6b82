/*
 * Shows the locally saved replays as a score-ranked leaderboard and sends input to one of three
 * views: the list, a player's profile, or the avatar dialog drawn over the list. init() loads
 * every replay on the I/O pool and installs the sorted list on the client thread. rows() rebuilds
 * the panel rows from that list on every frame, so a row's rank also serves as its index into
 * replays for watchReplay. The fields profile and profileRow mark the profile view and dialogOpen
 * marks the dialog, and each input handler checks the dialog first, then the profile, then the
 * list. The screen is also the host for all three panels, supplying text measurement, drawing,
 * translation, score formatting and presence.
 */
package example;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.pritera.tetriscraft.online.VerifiedGameClient;
import net.pritera.tetriscraft.screen.GameReplayScreen;
import net.pritera.tetriscraft.screen.LeaderboardAppearance;
import net.pritera.tetriscraft.screen.LeaderboardPanel;
import net.pritera.tetriscraft.screen.LeaderboardProfileDialog;
import net.pritera.tetriscraft.screen.LocalGameReplays;
import net.pritera.tetriscraft.screen.LocalPlayerStatistics;
import net.pritera.tetriscraft.screen.MinecraftButtonStyle;
import net.pritera.tetriscraft.screen.MinecraftPlayerHeads;
import net.pritera.tetriscraft.screen.PlayerPresenceClient;
import net.pritera.tetriscraft.screen.PlayerProfileData;
import net.pritera.tetriscraft.screen.PlayerProfilePanel;
import net.pritera.tetriscraft.screen.ReplayPainter;
import net.pritera.tetriscraft.screen.TetrisLocalization;

/**
 * The mod's missing leaderboard screen, played by the example over the local replays: one row a
 * replay, ranked by score. A row opens the player's profile (the own player's with the local
 * statistics merged in) or plays the replay; F1 opens the own player's avatar dialog; Escape closes
 * the open profile or dialog, then the screen. Input goes to whichever panel is open.
 */
public final class LeaderboardExampleScreen extends Screen
        implements LeaderboardPanel.Host, PlayerProfilePanel.Host, LeaderboardProfileDialog.Host {
    /**
     * Gap in pixels kept between the screen edge and the leaderboard panel on every side.
     */
    private static final int MARGIN = 10;
    private final TetrisLocalization localization = new TetrisLocalization();
    private final LeaderboardAppearance appearance = new LeaderboardAppearance();
    /** The heads this screen draws; closed with the screen. */
    public final MinecraftPlayerHeads heads = new MinecraftPlayerHeads();
    private final LeaderboardPanel leaderboard = new LeaderboardPanel();
    private final PlayerProfilePanel profilePanel = new PlayerProfilePanel();
    private final LeaderboardProfileDialog dialog = new LeaderboardProfileDialog();
    /**
     * Replays sorted by score, highest first. Empty until the first load completes, and left as it
     * is if a later load fails.
     */
    private List<LocalGameReplays.Replay> replays = List.of();
    /**
     * True from the start of init() until the load callback runs, on success and on failure alike;
     * passed to the panel's render.
     */
    private boolean loading;
    /**
     * Verified id of this player, read in init(); used as the row key of own rows and as the id
     * reported online.
     */
    private String ownId;
    private LeaderboardPanel.Row profileRow;
    /**
     * Non-null while the profile view replaces the list; set together with profileRow and cleared
     * with it by closeProfile().
     */
    private PlayerProfileData profile;
    /**
     * While true the dialog draws over the list and takes every click, and the list gets no hover,
     * drag, release, scroll, key or text input.
     */
    private boolean dialogOpen;

    public LeaderboardExampleScreen() { super(Component.literal("Leaderboard")); }

    @Override
    protected void init() {
        // Runs again on the way back from a replay, so the list is read again.
        ownId = VerifiedGameClient.playerId();
        loading = true;
        // Captured so the completion callback, which runs on the I/O pool, can post its update
        // back to this client.
        Minecraft client = minecraft;
        // Lists the entries, then starts a full load of each one; allOf waits for all of them, so
        // the later join calls cannot block. A single failed load fails the whole chain.
        LocalGameReplays.list().thenCompose(entries -> {
            List<CompletableFuture<LocalGameReplays.Replay>> loads =
                    entries.stream().map(LocalGameReplays::load).toList();
            return CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new))
                    .thenApply(done -> loads.stream().map(CompletableFuture::join).toList());
        }).whenComplete((loaded, failure) -> client.execute(() -> {
            // Runs on the client thread through execute, so the fields change between frames
            // rather than during render or input handling.
            loading = false;
            // Only a successful load replaces the list. The stream sort is stable, so equal scores
            // keep the newest-first order from list(): scores 900, 1200, 900 become 1200, 900,
            // 900.
            if (failure == null) replays = loaded.stream().sorted(Comparator.comparingLong(
                    (LocalGameReplays.Replay replay) -> replay.meta().score()).reversed()).toList();
        }));
    }

    /** The rank is the row's place in the whole list, and also its replay's index plus one. */
    private List<LeaderboardPanel.Row> rows() {
        // Own rows are matched by the game profile's name, ignoring case; a replay with no player
        // name never matches.
        String own = minecraft.getGameProfile().name();
        // Only own rows carry a name colour, and only when the player picked one; null leaves the
        // panel's default.
        Integer color = appearance.getNameColor() == null ? null : appearance.getColorArgb(0);
        List<LeaderboardPanel.Row> rows = new ArrayList<>();
        for (int index = 0; index < replays.size(); index++) {
            LocalGameReplays.Replay replay = replays.get(index);
            String name = replay.meta().playerName();
            boolean mine = own.equalsIgnoreCase(name);
            // Level and lines come from the final frame; a replay with no frames shows 0 for both.
            LocalGameReplays.Frame last = replay.frames().isEmpty() ? null : replay.frames().getLast();
            // Own rows are keyed by the verified id and others by their player name. Scores above
            // the int range are clamped: 3,000,000,000 becomes 2,147,483,647. index + 1 is the
            // rank that watchReplay turns back into an index.
            rows.add(new LeaderboardPanel.Row(mine ? ownId : name, name,
                    (int) Math.min(Integer.MAX_VALUE, replay.meta().score()), last == null ? 0 : last.level(),
                    last == null ? 0 : last.lines(), null, mine ? color : null, index + 1, mine));
        }
        return rows;
    }

    private String head(LeaderboardPanel.Row row) {
        // Own rows show the player's selected head; other rows show a head looked up by nickname.
        return row.own() ? heads.getReadySelectedHead(minecraft) : heads.getNicknameHead(minecraft, row.name());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Refreshed first on each frame, so both views below draw with current heads.
        heads.refresh(minecraft);
        // Clears the whole screen to a flat background before either view draws.
        g.fill(0, 0, width, height, 0xFF181818);
        if (profile != null) {
            profilePanel.render(g, this, width, height, profile, null, head(profileRow), null, null, mouseX, mouseY);
            // The profile view takes the whole screen, so the list and the dialog are skipped.
            return;
        }
        // Under the dialog the list shows without hover.
        leaderboard.render(g, this, new LeaderboardPanel.Bounds(MARGIN, MARGIN, width - MARGIN * 2, height - MARGIN * 2),
                rows(), dialogOpen ? -1 : mouseX, dialogOpen ? -1 : mouseY, translate("No replays saved"), loading);
        // Drawn after the list so it sits on top, showing the player's own name, selected head,
        // head source and chosen colour.
        if (dialogOpen) dialog.render(g, this, width, height, minecraft.getGameProfile().name(),
                heads.getReadySelectedHead(minecraft), heads.getSource().label(), appearance.getNameColor(),
                mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Floored to whole pixels for the screen's own hit tests; the panels receive the exact
        // coordinates.
        int x = (int) Math.floor(event.x()), y = (int) Math.floor(event.y());
        if (dialogOpen) {
            // Only button 1 is hit-tested; any other button, or a miss, changes nothing but is
            // still consumed.
            LeaderboardProfileDialog.Action action = event.button() == 1 ? dialog.hitAt(x, y) : null;
            if (action != null) switch (action.type()) {
                // Each action changes state that the next frame picks up: the head source, the
                // name colour read by rows(), or dialogOpen.
                case SOURCE -> heads.cycleSource();
                case COLOR -> appearance.setNameColor(action.color());
                case DEFAULT -> appearance.setNameColor(null);
                case CLOSE -> dialogOpen = false;
            }
            // Consuming every click while the dialog is open keeps the list underneath from
            // reacting.
            return true;
        }
        // With no profile open, the list panel receives the click unchanged.
        if (profile == null) return leaderboard.mouseClicked(event.x(), event.y(), event.button());
        PlayerProfilePanel.Action action = event.button() == 1 ? profilePanel.hitAt(x, y) : null;
        // A button-1 hit on a profile control is handled here; anything else goes to the panel
        // itself.
        if (action == null) return profilePanel.mouseClicked(event.x(), event.y(), event.button());
        // BACK returns to the list, and every other action is treated as a tab to select.
        if (action == PlayerProfilePanel.Action.BACK) closeProfile();
        else profilePanel.selectTab(action);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags, releases and scrolls go to whichever of the profile or the list is showing, and
        // to neither while the dialog is open.
        return !dialogOpen && (profile != null
                ? profilePanel.mouseDragged(event.x(), event.y(), event.button(), dragX, dragY)
                : leaderboard.mouseDragged(event.x(), event.y(), event.button(), dragX, dragY));
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return !dialogOpen && (profile != null ? profilePanel.mouseReleased(event.x(), event.y(), event.button())
                : leaderboard.mouseReleased(event.x(), event.y(), event.button()));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return !dialogOpen && (profile != null ? profilePanel.mouseScrolled(mouseX, mouseY, vertical)
                : leaderboard.mouseScrolled(mouseX, mouseY, vertical));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // The open panel sees the key first and may consume it; no panel sees keys while the
        // dialog is open.
        if (!dialogOpen && (profile != null ? profilePanel.keyPressed(key)
                : leaderboard.keyPressed(key, event.hasControlDown(), event.hasShiftDown()))) return true;
        // Key 58 opens the dialog only from the list view. Key 41 closes the dialog and any
        // profile together. Anything else, including 41 with neither open, goes to the base
        // screen.
        if (key == 58 && profile == null) dialogOpen = true;
        else if (key == 41 && (dialogOpen || profile != null)) {
            dialogOpen = false;
            // Both are reset because at most one of them is open; closeProfile only clears fields,
            // so calling it with no profile open is fine.
            closeProfile();
        } else return super.keyPressed(event);
        return true;
    }

    @Override
    public boolean charTyped(int codePoint) {
        // Typed text reaches only the list, and only when neither the dialog nor a profile is
        // open.
        return !dialogOpen && profile == null && leaderboard.charTyped(codePoint);
    }

    @Override
    public void onClose() {
        // The heads are closed before the base class closes the screen.
        heads.close(minecraft);
        super.onClose();
    }

    private void closeProfile() {
        profile = null;
        profileRow = null;
        profilePanel.reset();
    }

    /**
     * Every row may open a profile and watch its replay.
     */
    @Override public boolean canOpenPlayerProfile(LeaderboardPanel.Row row) { return true; }

    @Override
    public void openPlayerProfile(LeaderboardPanel.Row row) {
        profileRow = row;
        // The profile opens at once with empty statistics and locked achievements; only the own
        // player's profile is filled in later.
        profile = PlayerProfileData.empty(row.playerKey(), row.name(), head(row), row.nameColor());
        if (!row.own()) return;
        // Merged once the saved statistics are read; merge leaves any other player's profile as it is.
        LocalPlayerStatistics statistics = new LocalPlayerStatistics(ownId);
        // thenRunAsync with the client as executor applies the merge on the client thread once the
        // statistics have finished loading.
        statistics.ready().thenRunAsync(() -> profile = statistics.merge(profile), minecraft);
    }

    @Override public boolean canWatchReplay(LeaderboardPanel.Row row) { return true; }

    @Override
    public void watchReplay(LeaderboardPanel.Row row) {
        // Maps the rank back to a replay index, so this depends on replays still matching the rows
        // that were drawn; this screen becomes the replay's parent.
        minecraft.gui.setScreen(new GameReplayScreen(this, replays.get(row.globalRank() - 1),
                new ReplayPainter(localization)));
    }

    @Override
    public PlayerPresenceClient.State presenceState(LeaderboardPanel.Row row) {
        // Only the own player is reported online; no one else's presence is looked up, so other
        // players stay UNKNOWN.
        return row.own() ? PlayerPresenceClient.State.ONLINE : PlayerPresenceClient.State.UNKNOWN;
    }

    @Override
    public PlayerPresenceClient.State presenceState(String playerId) {
        return Objects.equals(playerId, ownId) ? PlayerPresenceClient.State.ONLINE : PlayerPresenceClient.State.UNKNOWN;
    }

    @Override public float textScale() { return 1.0F; }

    @Override public float headScale() { return 1.0F; }

    @Override public int lineHeight() { return font.lineHeight; }

    @Override public int textWidth(String text) { return font.width(text); }

    @Override public String translate(String text) { return localization.text(text); }

    /**
     * Groups thousands with commas whatever the player's locale: 1234567 becomes "1,234,567".
     */
    @Override public String formatScore(int score) { return String.format(Locale.ROOT, "%,d", score); }

    @Override public String clipboard() { return minecraft.getClipboard(); }

    @Override public int guiScale() { return minecraft.getWindow().getGuiScale(); }

    @Override
    public void drawText(GuiGraphicsExtractor g, String text, int x, int y, int color, float scale) {
        // The translation and scale apply only between this push and the pop in finally, so later
        // drawing is not shifted or scaled even if drawing the text throws.
        g.pose().pushMatrix();
        try {
            g.pose().translate(x, y);
            g.pose().scale(scale, scale);
            g.text(font, text, 0, 0, color, true);
        } finally {
            g.pose().popMatrix();
        }
    }

    @Override
    public void drawHead(GuiGraphicsExtractor g, LeaderboardPanel.Row row, int x, int y, float size) {
        // The panel passes a float size, which is rounded to whole pixels for the head.
        heads.draw(g, minecraft, head(row), x, y, Math.round(size));
    }

    @Override
    public void drawHead(GuiGraphicsExtractor g, String head, int x, int y, int size) {
        heads.draw(g, minecraft, head, x, y, size);
    }

    @Override
    public void drawButton(GuiGraphicsExtractor g, LeaderboardPanel.Bounds bounds, String label, boolean hovered) {
        drawButton(g, bounds.x(), bounds.y(), bounds.width(), bounds.height(), label, hovered);
    }

    @Override
    public void drawButton(GuiGraphicsExtractor g, LeaderboardProfileDialog.Bounds bounds, String label, boolean hovered) {
        drawButton(g, bounds.x(), bounds.y(), bounds.width(), bounds.height(), label, hovered);
    }

    /** A button with its translated label centred, shrunk to fit. */
    private void drawButton(GuiGraphicsExtractor g, int x, int y, int width, int height, String label, boolean hovered) {
        // Border thickness is a tenth of the height, at least 1: a 20-pixel-high button gets 2.
        MinecraftButtonStyle.draw(g::fill, x, y, width, height, Math.max(1, height / 10), hovered, false, false, true);
        String text = translate(label);
        // Shrinks the text to leave 2 pixels on each side and 1 above and below, and never
        // enlarges it. For a 40x20 button, 72-pixel-wide text and a line height of 9: min(1,
        // 36/72, 18/9) = 0.5. Math.max(1, …) avoids dividing by zero on empty text.
        float scale = Math.min(1.0F, Math.min((width - 4.0F) / Math.max(1, font.width(text)),
                (height - 2.0F) / font.lineHeight));
        // Centres the scaled text: with the values above, x is offset by (40 - 36) / 2 = 2 and y
        // by round((20 - 4) / 2) = 8.
        drawText(g, text, x + (width - Math.round(font.width(text) * scale)) / 2,
                y + Math.round((height - 8 * scale) / 2), MinecraftButtonStyle.textColor(true), scale);
    }
}
