/*
 * Checks MenuButtonNavigation, which collects button bounds for each frame between beginFrame and
 * endFrame under a context name, and MinecraftButtonStyle.draw, which splits a button into filled
 * rectangles. Focus moves through the buttons in visual order, top to bottom and then left to
 * right, and wraps at both ends. Focus survives a new frame only if the context is the same and a
 * button with equal bounds is registered again. The pointer lookups return the first button in
 * that order that holds a point, and right and bottom edges count as outside.
 */
package net.pritera.tetriscraft.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.pritera.tetriscraft.screen.MenuButtonNavigation.Bounds;
import org.junit.jupiter.api.Test;

class MenuButtonNavigationTest {
    /**
     * TOP spans the full width above a row holding LEFT and RIGHT, so the visual order is TOP,
     * LEFT, RIGHT.
     */
    private static final Bounds TOP = new Bounds(0, 0, 90, 20);
    private static final Bounds LEFT = new Bounds(0, 30, 40, 20);
    private static final Bounds RIGHT = new Bounds(50, 30, 40, 20);

    @Test
    void focusMovesInVisualOrderAndWrapsBothWays() {
        MenuButtonNavigation navigation = new MenuButtonNavigation();
        // Registered out of order, LEFT twice, and one button with no width.
        frame(navigation, "menu", RIGHT, LEFT, TOP, LEFT, new Bounds(0, 60, 0, 20));
        // With no focus yet, moving backwards wraps to the last button in order.
        assertTrue(navigation.moveFocus(true));
        assertEquals(RIGHT, navigation.focus());
        List<Bounds> visited = new ArrayList<>();
        // Four steps forward visit three distinct buttons and wrap, so neither the second LEFT nor
        // the zero-width button is a stop.
        for (int i = 0; i < 4; i++) {
            navigation.moveFocus(false);
            visited.add(navigation.focus());
        }
        assertEquals(List.of(TOP, LEFT, RIGHT, TOP), visited);
        navigation.moveFocus(true);
        assertEquals(RIGHT, navigation.focus());
    }

    @Test
    void focusIsKeptOnlyWithItsContextAndButton() {
        MenuButtonNavigation navigation = new MenuButtonNavigation();
        frame(navigation, "list", LEFT, TOP);
        // Moving forward from no focus lands on the first button in order, TOP at 0, 0, 90, 20.
        assertTrue(navigation.moveFocus(false));
        assertTrue(navigation.isFocused(0, 0, 90, 20));
        // Focus follows the bounds, not the registration index: reordering keeps TOP, and leaving
        // it out clears the focus.
        frame(navigation, "list", TOP, LEFT);
        assertEquals(TOP, navigation.focus());
        frame(navigation, "list", LEFT);
        assertNull(navigation.focus());
        navigation.moveFocus(false);
        // A new context clears the focus even though LEFT is registered again.
        frame(navigation, "dialog", LEFT);
        assertNull(navigation.focus());
        assertTrue(navigation.hasContext("dialog"));
        // A frame with no buttons: moving finds nothing and drops the focus.
        navigation.moveFocus(false);
        navigation.beginFrame("dialog");
        assertFalse(navigation.moveFocus(false));
        assertNull(navigation.focus());
    }

    @Test
    void pointerFindsTheFirstButtonInVisualOrder() {
        MenuButtonNavigation navigation = new MenuButtonNavigation();
        Bounds lower = new Bounds(0, 10, 40, 20);
        Bounds upper = new Bounds(20, 0, 40, 20);
        frame(navigation, "overlap", lower, upper);
        // 25, 15 lies inside both buttons; upper starts higher, so it comes first.
        assertEquals(upper, navigation.buttonAt(25, 15));
        assertTrue(navigation.focusAt(25, 15));
        assertFalse(navigation.focusAt(100, 100));
        assertEquals(upper, navigation.focus());
        // lower covers y 10 to 29: its bottom edge, 10 + 20 = 30, is outside.
        assertEquals(lower, navigation.buttonAt(5, 29));
        assertNull(navigation.buttonAt(5, 30));
        // Near Integer.MAX_VALUE the right edge does not wrap round.
        Bounds edge = new Bounds(Integer.MAX_VALUE - 5, 0, 10, 10);
        assertTrue(edge.contains(Integer.MAX_VALUE - 1, 5));
        assertFalse(edge.contains(Integer.MAX_VALUE - 6, 5));
    }

    @Test
    void buttonBorderIsCappedSoFaceAndBevelsFit() {
        // 20 px tall: a border of 9 is drawn as (20 - 1) / 4 = 4.
        assertEquals(List.of("10,30,110,50", "14,34,106,46", "14,34,106,38", "14,34,18,46", "102,34,106,46",
                "14,42,106,46"), fills(10, 30, 100, 20, 9));
        // A border under 1 is drawn as 1.
        assertEquals("1,1,19,19", fills(0, 0, 20, 20, 0).get(1));
        // 4 px: outline and face but no bevels; 2 px: the outline alone; an empty box: nothing.
        assertEquals(List.of("0,0,4,4", "1,1,3,3"), fills(0, 0, 4, 4, 3));
        assertEquals(List.of("0,0,2,2"), fills(0, 0, 2, 2, 3));
        assertEquals(List.of(), fills(0, 0, 0, 20, 2));
        // A box running past Integer.MAX_VALUE ends there.
        assertEquals("2147483637,0,2147483647,20", fills(Integer.MAX_VALUE - 10, 0, 100, 20, 2).get(0));
    }

    /**
     * Registers the buttons as one frame in the given context, in the order given.
     */
    private static void frame(MenuButtonNavigation navigation, String context, Bounds... buttons) {
        navigation.beginFrame(context);
        for (Bounds b : buttons) navigation.register(b.x(), b.y(), b.width(), b.height());
        navigation.endFrame();
    }

    /**
     * Records each rectangle passed to the fill callback as "left,top,right,bottom", in draw
     * order: the outline, the face inset by the capped border, then the top, left, right and
     * bottom bevel strips.
     */
    private static List<String> fills(int x, int y, int width, int height, int border) {
        List<String> fills = new ArrayList<>();
        MinecraftButtonStyle.draw((left, top, right, bottom, color) -> fills.add(left + "," + top + "," + right + ","
                + bottom), x, y, width, height, border, false, false, false, true);
        return fills;
    }
}
