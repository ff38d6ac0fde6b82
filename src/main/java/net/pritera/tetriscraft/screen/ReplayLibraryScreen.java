/*
 * Shows the locally stored game replays as a scrollable list of rows, each with a Watch button
 * and, when a delete callback is supplied, a Delete button, plus Refresh, Open replay folder and
 * Back buttons below the list. Each frame, extractRenderState recomputes the whole layout, records
 * clickable row areas in replayHits and registers enabled buttons with the keyboard navigation.
 * The mouse and key handlers then act on the rectangles saved by the most recent frame. Reloads
 * and deletes run as futures whose results are applied on the client thread, and a shared
 * generation counter drops results from requests that are no longer current.
 */
package net.pritera.tetriscraft.screen;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ReplayLibraryScreen extends Screen {
  /**
   * Instant values carry no zone, so the formatter needs one to print wall-clock fields; it uses
   * the machine's default zone.
   */
  private static final DateTimeFormatter DATE =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

  private final Screen parent;
  private final GameReplayScreen.Painter painter;
  private final Consumer<LocalGameReplays.Entry> onWatch;
  private final Supplier<CompletableFuture<List<LocalGameReplays.Entry>>> reload;
  private final Function<LocalGameReplays.Entry, CompletableFuture<Void>> onDelete;
  private final MenuButtonNavigation navigation = new MenuButtonNavigation();
  /**
   * Rebuilt on every frame and cleared whenever scrolling moves the rows, so a click never matches
   * a row position that is no longer on screen.
   */
  private final List<ReplayHit> replayHits = new ArrayList<>();
  private List<LocalGameReplays.Entry> entries;
  private LeaderboardPanel.Bounds listBounds = empty();
  private LeaderboardPanel.Bounds scrollbar = empty();
  private LeaderboardPanel.Bounds thumb = empty();
  private LeaderboardPanel.Bounds refreshButton = empty();
  private LeaderboardPanel.Bounds folderButton = empty();
  private LeaderboardPanel.Bounds backButton = empty();
  private double scroll;
  private double maxScroll;
  private double dragOffset;
  /**
   * Starting value, used only by setEntries before the first frame sets the real height from the
   * window size.
   */
  private int rowHeight = 42;
  /**
   * Key currently latched by an activation press, or -1 when none is held.
   */
  private int activationKey = -1;
  /**
   * Incremented by each refresh or delete; a completion applies its result only if its captured
   * value still equals this counter.
   */
  private int generation;
  private boolean dragging;
  private boolean loading;
  private boolean deleting;
  private boolean openingFolder;
  private boolean folderOpenFailed;
  private String libraryStatus;
  private boolean statusError;
  private boolean loadFailed;
  private String loadError = "Replay unavailable";
  /**
   * init runs again whenever the screen is re-initialised, so this flag limits the automatic
   * reload to the first call.
   */
  private boolean initialReloadStarted;
  private boolean firstFrame = true;
  /**
   * Focus direction requested before any frame has registered buttons; null means no request is
   * pending.
   */
  private Boolean deferredFocus;

  /**
   * painter and onWatch are required, while reload and onDelete may be null, which hides the
   * Refresh button and the per-row Delete buttons respectively.
   */
  public ReplayLibraryScreen(
      Screen parent,
      List<LocalGameReplays.Entry> entries,
      GameReplayScreen.Painter painter,
      Consumer<LocalGameReplays.Entry> onWatch,
      Supplier<CompletableFuture<List<LocalGameReplays.Entry>>> reload,
      Function<LocalGameReplays.Entry, CompletableFuture<Void>> onDelete) {
    super(Component.literal("Replays"));
    this.parent = parent;
    // A null list is treated as empty, and the entries are kept as an unmodifiable copy.
    this.entries = List.copyOf(entries == null ? List.of() : entries);
    this.painter = Objects.requireNonNull(painter, "painter");
    this.onWatch = Objects.requireNonNull(onWatch, "onWatch");
    this.reload = reload; this.onDelete = onDelete;
  }

  /**
   * Same as the full constructor, but without delete support.
   */
  public ReplayLibraryScreen(
      Screen parent,
      List<LocalGameReplays.Entry> entries,
      GameReplayScreen.Painter painter,
      Consumer<LocalGameReplays.Entry> onWatch,
      Supplier<CompletableFuture<List<LocalGameReplays.Entry>>> reload) {
    this(parent, entries, painter, onWatch, reload, null);
  }

  public ReplayLibraryScreen(
      Screen parent,
      List<LocalGameReplays.Entry> entries,
      GameReplayScreen.Painter painter,
      Consumer<LocalGameReplays.Entry> onWatch) {
    this(parent, entries, painter, onWatch, null);
  }

  /**
   * Replaces the list and pulls scroll back within the new content height, so a shorter list never
   * leaves the view past its end; old focus and hit areas refer to the previous rows, so both are
   * dropped.
   */
  public void setEntries(List<LocalGameReplays.Entry> entries) {
    this.entries = List.copyOf(entries == null ? List.of() : entries);
    scroll = Math.min(scroll, Math.max(0, this.entries.size() * rowHeight - listBounds.height()));
    navigation.clearFocus();
    replayHits.clear();
  }

  /**
   * A null or blank message falls back to the default text; either way, the list shows the error
   * while it is empty.
   */
  public void setLoadError(String canonical) {
    loadError = canonical == null || canonical.isBlank() ? "Replay unavailable" : canonical;
    loadFailed = true;
  }

  public Screen parentForPresence() { return parent; }

  @Override
  protected void init() {
    if (!initialReloadStarted && reload != null) { initialReloadStarted = true; refresh(); }
  }

  private String text(String value) { return painter.text(value); }
  /**
   * Translates the template through the painter first, then substitutes the single {0}
   * placeholder; for example, "Score: {0}" with 1,234 becomes "Score: 1,234".
   */
  private String format(String value, Object argument) {
    return text(value).replace("{0}", String.valueOf(argument));
  }

  @Override public boolean isPauseScreen() { return false; }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    // All sizes come from scaled(); at a 480x270 window with GUI scale 2, density is min(0.96,
    // 0.83) = 0.83, so scaled(40) = round(40 * 0.83 / 2) = 17.
    int gutter = scaled(40), reservedBottom = Math.min(height / 3, scaled(156));
    int topLimit = Math.min(height / 4, scaled(112)); float headerScale = physicalTextScale(3);
    // Row height is height / 5 clamped between scaled(100) and scaled(132); in the 480x270 example
    // that gives max(42, min(55, 54)) = 54.
    rowHeight = Math.max(scaled(100), Math.min(scaled(132), height / 5));
    // Hit areas and navigation targets are collected afresh during this frame; the input handlers
    // use whatever the last finished frame left behind.
    navigation.beginFrame("local-replay-library"); replayHits.clear();
    g.fill(0, 0, width, height, 0xEB111111);
    drawCentered(g, text("Replays"), width / 2, gutter, Math.max(1, width - gutter * 2), physicalTextScale(4), 0xFFFFDD88);
    drawCentered(g, text("Replays are stored locally"), width / 2, gutter + scaled(44), Math.max(1, width - gutter * 2), physicalTextScale(2), 0xFFAAAAAA);
    int listTop = Math.max(topLimit, gutter + scaled(64));
    int listLimit = Math.max(listTop, height - reservedBottom);
    int controlWidth = scaled(24);
    // The list takes the full width between the gutters, minus the scrollbar column and an 8-pixel
    // gap, and fills the space from listTop down to the reserved bottom area.
    listBounds = new LeaderboardPanel.Bounds(gutter, listTop, Math.max(0, width - gutter * 2 - controlWidth - scaled(8)), Math.max(0, listLimit - listTop));
    scrollbar = new LeaderboardPanel.Bounds(listBounds.right() + scaled(8), listBounds.y(), controlWidth, listBounds.height());
    // maxScroll is the content height beyond the visible list; 10 rows of 54 in a 100-pixel list
    // give 540 - 100 = 440. scroll is clamped again here because a resize can shrink maxScroll.
    maxScroll = Math.max(0, entries.size() * (double) rowHeight - listBounds.height()); scroll = Math.max(0, Math.min(scroll, maxScroll));
    g.fill(listBounds.x(), listBounds.y(), listBounds.right(), listBounds.bottom(), 0xFF0B0B0B); updateThumb();
    if (listBounds.width() > 0 && listBounds.height() > 0) {
      g.enableScissor(listBounds.x(), listBounds.y(), listBounds.right(), listBounds.bottom());
      try {
        if (entries.isEmpty())
          drawCentered(g, text(loading ? "Loading replay..." : loadFailed ? loadError : "No replays saved"),
              listBounds.x() + listBounds.width() / 2,
              listBounds.y() + Math.max(0, (listBounds.height() - font.lineHeight) / 2),
              Math.max(1, listBounds.width() - 8), headerScale, 0xFFBBBBBB);
        else { int first = Math.max(0, (int) Math.floor(scroll / rowHeight)), last = Math.min(entries.size(), (int) Math.ceil((scroll + listBounds.height()) / rowHeight));
          // Only rows that overlap the view are drawn: with scroll 60, row height 54 and list
          // height 100, first = floor(60/54) = 1 and last = ceil(160/54) = 3, so rows 1 and 2 are
          // drawn, and row 1 starts 6 pixels above the list top.
          for (int index = first; index < last; index++) drawEntry(g, entries.get(index), index, listBounds.y() + (int) Math.round(index * (double) rowHeight - scroll), headerScale, mouseX, mouseY); }
      } finally { g.disableScissor(); }
    }
    drawScrollbar(g, mouseX, mouseY);
    // There are three action buttons when Refresh exists and two otherwise; buttonHeight is at
    // most a third of the reserved bottom area.
    int buttonHeight = Math.max(1, Math.min(scaled(48), reservedBottom / 3)), actionCount = reload == null ? 2 : 3;
    // Gap is capped at the gutter; in the 480-wide example, actionSpace = 446 and gap = min(17,
    // 443 / 2) = 17.
    int actionSpace = Math.max(actionCount, width - gutter * 2), gap = Math.min(gutter, Math.max(0, (actionSpace - actionCount) / (actionCount - 1)));
    // Button width is the equal share of the remaining space, capped at scaled(350); for the
    // example, min(145, (446 - 34) / 3) = 137.
    int buttonWidth = Math.max(1, Math.min(scaled(350), (actionSpace - gap * (actionCount - 1)) / actionCount)), buttonY = Math.min(height - buttonHeight - gutter, listLimit + scaled(12));
    int firstX = Math.max(0, (width - buttonWidth * actionCount - gap * (actionCount - 1)) / 2), x = firstX;
    // Buttons are placed left to right from a centred start; Refresh takes the first slot only
    // when reload exists, otherwise the folder button moves into it.
    refreshButton = reload == null ? empty() : new LeaderboardPanel.Bounds(x, buttonY, buttonWidth, buttonHeight); if (reload != null) x += buttonWidth + gap;
    folderButton = new LeaderboardPanel.Bounds(x, buttonY, buttonWidth, buttonHeight); x += buttonWidth + gap;
    backButton = new LeaderboardPanel.Bounds(x, buttonY, buttonWidth, buttonHeight);
    if (reload != null) drawButton(g, refreshButton, "Refresh", mouseX, mouseY, !loading && !deleting);
    drawButton(g, folderButton, "Open replay folder", mouseX, mouseY, !openingFolder); drawButton(g, backButton, "Back", mouseX, mouseY, true);
    int noteY = buttonY + buttonHeight + scaled(12);
    if (noteY + scaled(20) < height) {
      // Priority of the status line: folder-open failure, then load failure, then any library
      // message from a delete, then the default folder hint. Any error state switches the text to
      // the warning colour.
      String status = folderOpenFailed ? "Could not open replay folder" : loadFailed ? loadError
          : libraryStatus == null ? "Replay files: tetriscraft-replays" : libraryStatus;
      drawCentered(g, text(status), width / 2, noteY, Math.max(1, width - gutter * 2),
          physicalTextScale(2), !loadFailed && !folderOpenFailed && !statusError ? 0xFF999999 : 0xFFE8B878);
      if (noteY + scaled(26) + scaled(18) < height) drawCentered(g, text("Copy .tcr files here to import"), width / 2, noteY + scaled(26), Math.max(1, width - gutter * 2), physicalTextScale(2), 0xFF888888);
    }
    // Buttons are registered with navigation only during a frame, so a focus move requested
    // earlier is applied after endFrame, once targets exist.
    navigation.endFrame(); firstFrame = false;
    if (deferredFocus != null) { navigation.moveFocus(deferredFocus); deferredFocus = null; }
    super.extractRenderState(g, mouseX, mouseY, delta);
  }

  private void drawEntry(GuiGraphicsExtractor g, LocalGameReplays.Entry entry, int index, int y, float scale, int mx, int my) {
    LocalGameReplays.Meta meta = entry.meta(); int padding = scaled(12); int buttonWidth = Math.max(scaled(120), Math.min(scaled(300), listBounds.width() / 3));
    // Without a delete button, the single Watch button may use nearly the whole row. With one, two
    // buttons and a gap share the height inside the padding; at row height 54, padding 5 and gap
    // 2, available = (54 - 10 - 2) / 2 = 21.
    int gap = scaled(6), available = onDelete == null ? rowHeight - scaled(16) : (rowHeight - padding * 2 - gap) / 2;
    int buttonHeight = Math.max(1, Math.min(scaled(48), available)), stackHeight = onDelete == null ? buttonHeight : buttonHeight * 2 + gap;
    // The button stack is centred vertically in the row; two 20-pixel buttons with a 2-pixel gap
    // make 42, so the stack starts at y + (54 - 42) / 2 = y + 6.
    LeaderboardPanel.Bounds actual = new LeaderboardPanel.Bounds(listBounds.right() - padding - buttonWidth, y + (rowHeight - stackHeight) / 2, buttonWidth, buttonHeight);
    LeaderboardPanel.Bounds actualDelete = onDelete == null ? empty()
        : new LeaderboardPanel.Bounds(actual.x(), actual.bottom() + gap, buttonWidth, buttonHeight);
    int visibleTop = Math.max(listBounds.y(), y), visibleBottom = Math.min(listBounds.bottom(), y + rowHeight);
    LeaderboardPanel.Bounds row = new LeaderboardPanel.Bounds(listBounds.x(), visibleTop, listBounds.width(), Math.max(0, visibleBottom - visibleTop));
    // Rows at the list edges are partly scrolled out, so the click areas are cut to the visible
    // part of the list.
    LeaderboardPanel.Bounds clipped = clipToList(actual), clippedDelete = clipToList(actualDelete);
    // A row is recorded for clicks only while some of it is visible and at least one of its
    // buttons still shows.
    if (row.height() > 0 && (clipped.height() > 0 || clippedDelete.height() > 0))
      replayHits.add(new ReplayHit(entry, row, clipped, clippedDelete));
    boolean hover = row.contains(mx, my);
    g.fill(listBounds.x(), y, listBounds.right(), y + rowHeight - 1, hover ? 0xFF303030 : index % 2 == 0 ? 0xFF202020 : 0xFF252525);
    int textX = listBounds.x() + padding, textWidth = Math.max(1, actual.x() - textX - padding), lineHeight = Math.max(1, Math.round(font.lineHeight * scale) + scaled(6));
    drawFitted(g, nonblank(meta.playerName(), "Player"), textX, y + padding, textWidth, scale, 0xFFF0F0F0);
    String mode = switch (meta.mode() == null ? "" : meta.mode()) {
      case "standard" -> text("Standard");
      case "garbage" -> text("Garbage");
      case "lines" -> text("40 Lines");
      case "custom" -> text("Custom");
      default -> nonblank(meta.mode(), text("Standard"));
    };
    // A complete replay with a positive record value shows that value; otherwise it falls back to
    // the recorded duration. Only the "lines" mode prints this as a time, and other modes show the
    // score.
    long result = meta.complete() && meta.recordValue() > 0 ? meta.recordValue() : meta.durationMs();
    String scoreLine = mode + "  |  " + ("lines".equals(meta.mode())
        ? format("Time: {0}", duration(result))
        : format("Score: {0}", String.format(Locale.ROOT, "%,d", meta.score())));
    drawFitted(g, scoreLine, textX, y + padding + lineHeight, textWidth,
        physicalTextScale(2), 0xFFCCCCCC);
    // The date line is drawn only when the row is tall enough for the padding, two scaled lines
    // and one small-text line.
    if (rowHeight >= padding + lineHeight * 2 + Math.ceil(font.lineHeight * physicalTextScale(2)))
      drawFitted(g, date(meta.startedAt()) + (meta.complete() ? "" : "  |  " + text("Partial replay")),
          textX, y + padding + lineHeight * 2, textWidth, physicalTextScale(2), 0xFF999999);
    // A button cut by the list edge is drawn but not offered to keyboard focus, although the
    // visible part stays clickable through replayHits.
    drawButton(g, actual, "Watch replay", mx, my, !deleting, clipped.equals(actual));
    if (onDelete != null) drawButton(g, actualDelete, "Delete clip", mx, my, !loading && !deleting,
        clippedDelete.equals(actualDelete));
  }

  /**
   * Zero-sized input stays empty; otherwise only the vertical extent is cut to the list, and a
   * result with zero height means the area is fully off-screen.
   */
  private LeaderboardPanel.Bounds clipToList(LeaderboardPanel.Bounds bounds) {
    if (bounds.width() <= 0 || bounds.height() <= 0) return empty();
    int top = Math.max(listBounds.y(), bounds.y()), bottom = Math.min(listBounds.bottom(), bounds.bottom());
    return new LeaderboardPanel.Bounds(bounds.x(), top, bounds.width(), Math.max(0, bottom - top));
  }

  private void updateThumb() {
    if (scrollbar.height() <= 0 || scrollbar.width() <= 0) { thumb = empty(); return; }
    // Thumb height is the visible share of the content, at least scaled(24) pixels; with a
    // 100-pixel track and 540 pixels of content, round(100 * 100 / 540) = 19. When nothing
    // scrolls, the thumb fills the whole track.
    int thumbHeight = maxScroll == 0 ? scrollbar.height()
        : Math.min(scrollbar.height(), Math.max(scaled(24), (int) Math.round(
            scrollbar.height() * listBounds.height() / Math.max(1.0, entries.size() * (double) rowHeight))));
    int travel = scrollbar.height() - thumbHeight;
    // The thumb moves over the track length left after its own height, in proportion to scroll /
    // maxScroll; with travel 81 and scroll 220 of 440, it sits 41 pixels down.
    int y = scrollbar.y() + (maxScroll == 0 ? 0 : (int) Math.round(travel * scroll / maxScroll));
    thumb = new LeaderboardPanel.Bounds(scrollbar.x(), y, scrollbar.width(), thumbHeight);
  }

  private void drawScrollbar(GuiGraphicsExtractor g, int mx, int my) {
    if (scrollbar.height() <= 0 || scrollbar.width() <= 0) return;
    g.fill(scrollbar.x(), scrollbar.y(), scrollbar.right(), scrollbar.bottom(), 0xFF0B0B0B);
    g.fill(thumb.x(), thumb.y(), thumb.right(), thumb.bottom(), maxScroll == 0 ? 0xFF3E3E3E
        : dragging || thumb.contains(mx, my) ? 0xFF999999 : 0xFF717171);
    if (thumb.height() > 1) g.fill(thumb.x(), thumb.y(), thumb.right(), thumb.y() + 1, 0xFFBBBBBB);
  }

  private void drawButton(GuiGraphicsExtractor g, LeaderboardPanel.Bounds bounds, String text, int mx, int my, boolean active) {
    drawButton(g, bounds, text, mx, my, active, true);
  }

  private void drawButton(GuiGraphicsExtractor g, LeaderboardPanel.Bounds bounds, String value, int mouseX, int mouseY,
      boolean enabled, boolean mouseEligible) {
    if (bounds.width() <= 0 || bounds.height() <= 0) return;
    // Disabled buttons and buttons cut off by scrolling are drawn but skipped by keyboard focus.
    if (enabled && mouseEligible) navigation.register(bounds.x(), bounds.y(), bounds.width(), bounds.height());
    int border = Math.max(1, Math.min(scaled(4), Math.max(1, bounds.height() / 8)));
    MinecraftButtonStyle.draw(g::fill, bounds.x(), bounds.y(), bounds.width(), bounds.height(), border,
        enabled && bounds.contains(mouseX, mouseY),
        enabled && navigation.isFocused(bounds.x(), bounds.y(), bounds.width(), bounds.height()), false, enabled);
    String label = text(value); float requested = physicalTextScale(3);
    // The label shrinks to fit both the button's inner width and its height, leaving three border
    // widths on each side, and is never enlarged beyond the requested scale.
    float fit = Math.min((float) Math.max(1, bounds.width() - border * 6) / Math.max(1, font.width(label)),
        (float) Math.max(1, bounds.height() - border * 6) / Math.max(1, font.lineHeight));
    float scale = Math.min(requested, fit);
    drawCentered(g, label, bounds.x() + bounds.width() / 2,
        bounds.y() + Math.max(0, (bounds.height() - Math.round(font.lineHeight * scale)) / 2),
        Math.max(1, bounds.width() - border * 6), scale, MinecraftButtonStyle.textColor(enabled));
  }

  private void drawCentered(GuiGraphicsExtractor g, String text, int centerX, int y, int maxWidth, float requested, int color) {
    // The scale only shrinks to fit maxWidth; the scaled width is then halved to find the left
    // edge.
    float scale = Math.min(requested, (float) Math.max(1, maxWidth) / Math.max(1, font.width(text)));
    int drawnWidth = Math.round(font.width(text) * scale);
    drawText(g, text, centerX - drawnWidth / 2, y, scale, color);
  }

  /**
   * Removes one code point at a time and appends "..." until the text fits; if even "..." alone is
   * too wide, nothing is drawn. Stepping by code point keeps surrogate pairs whole.
   */
  private void drawFitted(GuiGraphicsExtractor g, String text, int x, int y, int maxWidth, float scale, int color) {
    if (maxWidth <= 0) return;
    String fitted = text;
    // Drop one code point at a time until the ellipsized text fits.
    for (int end = text.length(); end > 0 && font.width(fitted) * scale > maxWidth; ) {
      end = text.offsetByCodePoints(end, -1);
      fitted = text.substring(0, end) + "...";
    }
    if (font.width(fitted) * scale <= maxWidth) drawText(g, fitted, x, y, scale, color);
  }

  private void drawText(GuiGraphicsExtractor g, String text, int x, int y, float scale, int color) {
    // The scale and translation apply only to this text, and the finally block restores the matrix
    // even if drawing throws.
    g.pose().pushMatrix();
    try {
      g.pose().translate(x, y); g.pose().scale(scale, scale);
      g.text(font, text, 0, 0, color, true);
    } finally { g.pose().popMatrix(); }
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // Only button index 1 is handled; any click also clears keyboard focus.
    if (event.button() != 1) return false; navigation.clearFocus();
    if (maxScroll > 0 && scrollbar.contains(event.x(), event.y())) {
      // Grabbing the thumb keeps the cursor's offset within it. A click elsewhere on the track
      // centres the thumb on the cursor and jumps there immediately.
      dragging = true; dragOffset = thumb.contains(event.x(), event.y()) ? event.y() - thumb.y() : thumb.height() / 2.0;
      dragScrollbar(event.y()); return true;
    }
    return activateAt(event.x(), event.y());
  }

  private boolean activateAt(double x, double y) {
    // Fixed buttons are tested first, then the rows recorded by the last frame, with Delete before
    // Watch.
    if (backButton.contains(x, y)) { onClose(); return true; }
    if (refreshButton.contains(x, y)) { refresh(); return true; }
    if (folderButton.contains(x, y)) { openReplayFolder(); return true; }
    for (ReplayHit hit : replayHits) {
      // Row buttons count only when the point is inside the list, so a recorded area can never be
      // hit from outside the visible list.
      if (listBounds.contains(x, y) && hit.deleteButton().contains(x, y)) { deleteClip(hit.entry()); return true; }
      // Watch clicks are swallowed while a delete is running. The activation latch is reset before
      // handing off, so a later key press is not ignored as a repeat.
      if (listBounds.contains(x, y) && hit.button().contains(x, y)) { if (deleting) return true; activationKey = -1; onWatch.accept(hit.entry()); return true; }
    }
    // Clicks anywhere else inside the list are consumed even when they hit nothing.
    return listBounds.contains(x, y);
  }

  private void refresh() {
    // Only one reload runs at a time, and none starts during a delete; starting one clears earlier
    // failure flags.
    if (loading || deleting || reload == null || minecraft == null) return; loading = true; folderOpenFailed = false;
    loadFailed = false; loadError = "Replay unavailable";
    // Capturing the new generation makes any reload or delete already in flight stale.
    int request = ++generation;
    CompletableFuture<List<LocalGameReplays.Entry>> future;
    try {
      future = reload.get();
    } catch (RuntimeException ignored) {
      loading = false; loadFailed = true; return;
    }
    if (future == null) { loading = false; loadFailed = true; return; }
    future
        .whenComplete(
            (result, failure) ->
                minecraft.execute(
                    () -> {
                      // Results are applied on the client thread; a newer request makes this one
                      // obsolete. On failure the current entries stay and only loadFailed is set.
                      if (request != generation) return;
                      loading = false; loadFailed = failure != null;
                      if (failure == null) setEntries(result);
                    }));
  }

  private void openReplayFolder() {
    // Repeated clicks are ignored while a folder open is pending; its outcome only updates the
    // flags shown in the status line.
    if (openingFolder || minecraft == null) return; openingFolder = true; folderOpenFailed = false;
    Minecraft client = minecraft;
    LocalGameReplays.openDirectory().whenComplete((ignored, failure) -> client.execute(() -> {
      openingFolder = false; folderOpenFailed = failure != null;
    }));
  }

  private void deleteClip(LocalGameReplays.Entry entry) {
    if (loading || deleting || onDelete == null || minecraft == null) return;
    // Deletes are refused while a reload or another delete is running, which keeps the two from
    // changing the list at the same time.
    deleting = true; folderOpenFailed = false; loadFailed = false; statusError = false;
    libraryStatus = "Deleting replay..."; navigation.clearFocus(); int request = ++generation;
    CompletableFuture<Void> future;
    try { future = onDelete.apply(entry); } catch (RuntimeException ignored) { deleteFailed(); return; }
    if (future == null) { deleteFailed(); return; }
    future.whenComplete((ignored, failure) -> minecraft.execute(() -> {
      if (request != generation) return;
      if (failure != null) { deleteFailed(); return; }
      // deleting must be cleared before the refresh below, since refresh returns early while a
      // delete is in progress.
      deleting = false;
      // The deleted entry is removed locally at once, matched by file, so the row disappears
      // before the reload finishes.
      setEntries(entries.stream().filter(candidate -> !Objects.equals(candidate.file(), entry.file())).toList());
      libraryStatus = "Replay deleted"; statusError = false; refresh();
    }));
  }

  private void deleteFailed() { deleting = false; libraryStatus = "Could not delete replay"; statusError = true; }

  @Override
  public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
    if (!dragging || event.button() != 1) return false; dragScrollbar(event.y()); return true;
  }

  /**
   * Maps the cursor to a fraction of the thumb's travel, clamped to 0..1, then to scroll. A track
   * with no room to move pins scroll at 0.
   */
  private void dragScrollbar(double y) {
    int travel = scrollbar.height() - thumb.height();
    scroll = travel <= 0 ? 0
        : Math.max(0, Math.min(1, (y - dragOffset - scrollbar.y()) / travel)) * maxScroll;
    navigation.clearFocus(); replayHits.clear(); updateThumb();
  }

  @Override
  public boolean mouseReleased(MouseButtonEvent event) {
    // Ends a drag only if one is active; other releases go to the default handling.
    if (event.button() == 1 && dragging) { dragging = false; return true; }
    return super.mouseReleased(event);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
    if (!listBounds.contains(mouseX, mouseY) || !Double.isFinite(vertical)) return false;
    // Each wheel step moves three rows: one step up at row height 54 lowers scroll by 162, clamped
    // to 0..maxScroll.
    scroll = Math.max(0, Math.min(maxScroll, scroll - vertical * rowHeight * 3));
    navigation.clearFocus(); replayHits.clear(); return true;
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    int key = event.key();
    // Key 41 closes the screen.
    if (key == 41) { onClose(); return true; }
    if (key == 43) {
      // Key 43 moves focus, passing whether shift is held. Before the first frame there are no
      // registered targets, so the request is stored and applied at the end of that frame.
      if (firstFrame) deferredFocus = event.hasShiftDown(); else navigation.moveFocus(event.hasShiftDown());
      return true;
    }
    // Activation keys fire the focused button once until released.
    if (key == 40 || key == 88 || key == 44) {
      // A held key repeats presses; the latch lets it activate only once until keyReleased clears
      // it.
      if (activationKey == key) return true; activationKey = key;
      MenuButtonNavigation.Bounds focus = navigation.focus();
      if (focus != null) activateAt(focus.centerX(), focus.centerY());
      return true;
    }
    if (key == 75 || key == 78 || key == 74 || key == 77 || key == 81 || key == 82) {
      // Key 74 jumps to the top and 77 to the end. Keys 81 and 82 step one row, and 75 and 78 step
      // a page of max(rowHeight, list height - rowHeight); 75 and 82 move up. A 100-pixel list
      // with 54-pixel rows pages by 54.
      scroll = key == 74 ? 0 : key == 77 ? maxScroll : Math.max(0, Math.min(maxScroll,
          scroll + (key == 75 || key == 82 ? -1 : 1)
              * (key == 81 || key == 82 ? rowHeight : Math.max(rowHeight, listBounds.height() - rowHeight))));
      navigation.clearFocus(); replayHits.clear(); return true;
    }
    return super.keyPressed(event);
  }

  @Override
  public boolean keyReleased(KeyEvent event) {
    // Only the release of the latched key is consumed here; other releases pass to the default
    // handling.
    if (activationKey != event.key()) return super.keyReleased(event); activationKey = -1; return true;
  }

  @Override
  public void onClose() {
    // Clears drag and key state so nothing stays stuck if this screen is shown again.
    dragging = false; activationKey = -1;
    if (minecraft != null) minecraft.gui.setScreen(parent);
  }

  private static String date(String value) {
    // Expects an ISO-8601 instant; null or unparseable values print a dash instead of failing the
    // frame.
    try { return DATE.format(Instant.parse(value)); } catch (RuntimeException ignored) { return "—"; }
  }

  private static String duration(long value) {
    // Formats as minutes:seconds.millis with negatives treated as zero; 83,456 ms gives 1:23.456.
    long ms = Math.max(0, value), totalSeconds = ms / 1_000;
    return String.format(Locale.ROOT, "%d:%02d.%03d", totalSeconds / 60, totalSeconds % 60, ms % 1_000);
  }

  private static String nonblank(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }

  private float guiScale() {
    return minecraft == null ? 1 : Math.max(1, minecraft.getWindow().getGuiScale());
  }

  private float density() {
    float guiScale = guiScale();
    // Density compares the physical window size against a 1000x650 reference, capped at 1 so large
    // windows never enlarge the layout, and floored at 0.35.
    float widthValue = width * guiScale / 1000, heightValue = height * guiScale / 650;
    return Math.max(0.35f, Math.min(1, Math.min(widthValue, heightValue)));
  }

  private int scaled(int physicalPixels) {
    // Converts physical pixels to GUI units, never returning less than 1, so no computed size
    // collapses to zero.
    return Math.max(1, Math.round(physicalPixels * density() / guiScale()));
  }

  private float physicalTextScale(int physicalMultiplier) {
    return Math.max(0.05f, physicalMultiplier * density() / guiScale());
  }

  private static LeaderboardPanel.Bounds empty() { return new LeaderboardPanel.Bounds(0, 0, 0, 0); }

  /**
   * One visible row from the last frame: the whole visible row area and its clipped Watch and
   * Delete areas, with an empty Delete area when deletion is not supported.
   */
  private record ReplayHit(LocalGameReplays.Entry entry, LeaderboardPanel.Bounds row,
      LeaderboardPanel.Bounds button, LeaderboardPanel.Bounds deleteButton) {}
}
