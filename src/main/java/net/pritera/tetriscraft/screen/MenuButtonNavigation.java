/*
 * Keeps keyboard focus on a menu button even though the caller re-registers every button each
 * frame. A frame runs beginFrame, then register for each visible button, then endFrame. After
 * that, moveFocus, focusAt, buttonAt and isFocused read the sorted list that endFrame leaves.
 * Focus is stored as a Bounds value, and records compare by their four ints, so a button rebuilt
 * with the same geometry stays focused. A changed context or a button that disappears clears it.
 */
package net.pritera.tetriscraft.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Retained keyboard focus for button lists that rebuild themselves every render frame. */
public final class MenuButtonNavigation {
    public record Bounds(int x, int y, int width, int height) {
        public boolean contains(int mouseX, int mouseY) {
            // Half-open test: Bounds(10, 20, 30, 15) contains (39, 34) but not (40, 20). The long
            // casts stop x + width from wrapping past Integer.MAX_VALUE.
            return width > 0 && height > 0
                    && mouseX >= x && mouseX < (long) x + width
                    && mouseY >= y && mouseY < (long) y + height;
        }

        public int centerX() {
            return x + width / 2;
        }

        public int centerY() {
            return y + height / 2;
        }
    }

    private static final Comparator<Bounds> VISUAL_ORDER = Comparator
            .comparingInt(Bounds::y)
            .thenComparingInt(Bounds::x);

    private final List<Bounds> buttons = new ArrayList<>();
    private String context;
    private Bounds focused;

    public void beginFrame(String currentContext) {
        Objects.requireNonNull(currentContext, "currentContext");
        // A different context string drops the old focus, even if a button in the new context has
        // identical bounds.
        if (!currentContext.equals(context)) clearFocus();
        context = currentContext;
        buttons.clear();
    }

    public void register(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        Bounds bounds = new Bounds(x, y, width, height);
        // Zero-size boxes are skipped above and duplicates here, so each geometry appears once and
        // indexOf in moveFocus finds a single position.
        if (!buttons.contains(bounds)) buttons.add(bounds);
    }

    /** Sorts buttons top-to-bottom, buttons on the same row left-to-right, and drops focus from a vanished button. */
    public void endFrame() {
        buttons.sort(VISUAL_ORDER);
        if (focused != null && !buttons.contains(focused)) clearFocus();
    }

    public boolean moveFocus(boolean reverse) {
        if (buttons.isEmpty()) {
            clearFocus();
            return false;
        }

        // No focus, or a focus not in the list, gives -1 and starts at an end. Otherwise focus
        // wraps: with 3 buttons, reverse from index 0 gives floorMod(-1, 3) = 2.
        int index = buttons.indexOf(focused);
        if (index < 0) {
            index = reverse ? buttons.size() - 1 : 0;
        } else {
            index = Math.floorMod(index + (reverse ? -1 : 1), buttons.size());
        }
        focused = buttons.get(index);
        return true;
    }

    public Bounds focus() {
        return focused;
    }

    public boolean isFocused(Bounds bounds) {
        return focused != null && focused.equals(bounds);
    }

    public boolean isFocused(int x, int y, int width, int height) {
        return isFocused(new Bounds(x, y, width, height));
    }

    public void clearFocus() {
        focused = null;
    }

    public Bounds buttonAt(int mouseX, int mouseY) {
        // After endFrame the list is sorted, so overlapping buttons resolve to the one with the
        // smallest y, then the smallest x.
        for (Bounds button : buttons) {
            if (button.contains(mouseX, mouseY)) return button;
        }
        return null;
    }

    public boolean focusAt(int mouseX, int mouseY) {
        Bounds button = buttonAt(mouseX, mouseY);
        if (button == null) return false;
        focused = button;
        return true;
    }

    public boolean hasContext(String currentContext) {
        return context != null && context.equals(currentContext);
    }
}
