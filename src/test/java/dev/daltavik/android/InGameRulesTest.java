package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The rules the in-game jobs rest on: pad steps and repeats, panel sizes, player one, companion state. */
public class InGameRulesTest {

    @Test
    public void padDirectionsStepsAndRepeats() {
        assertEquals(1, PadPanel.ofKey(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(4, PadPanel.ofKey(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, PadPanel.ofKey(KeyEvent.KEYCODE_BUTTON_A));
        // A stick presses past 0.5, the stronger axis wins, and a held direction stays until 0.3.
        assertEquals(0, PadPanel.stick(0.4f, 0, 0));
        assertEquals(4, PadPanel.stick(0.6f, 0, 0));
        assertEquals(1, PadPanel.stick(0.2f, -0.7f, 0));
        assertEquals(2, PadPanel.stick(0.6f, 0.6f, 0));
        assertEquals(4, PadPanel.stick(0.4f, 0, 4));
        assertEquals(0, PadPanel.stick(0.2f, 0, 4));
        assertEquals(2, PadPanel.stick(0.4f, 0.6f, 4));
        // The first repeat waits longest, then they quicken to a floor of 80 ms.
        int[] delays = new int[7];
        for (int r = 0; r < delays.length; r++) delays[r] = PadPanel.repeatDelay(r);
        assertArrayEquals(new int[]{400, 160, 140, 120, 100, 80, 80}, delays);
        assertEquals(80, PadPanel.repeatDelay(100));
        // A radio row skips disabled choices and does not wrap.
        boolean[] on = {true, false, true, true};
        assertEquals(2, PadPanel.step(on, 0, 1));
        assertEquals(3, PadPanel.step(on, 0, 2));
        assertEquals(0, PadPanel.step(on, 2, -1));
        assertEquals(3, PadPanel.step(on, 3, 1));
        assertEquals(0, PadPanel.step(on, 0, -1));
        assertEquals(2, PadPanel.step(on, 2, 0));
        // The shoulders wrap around the tabs.
        assertEquals(0, PadPanel.tab(3, 1, 4));
        assertEquals(3, PadPanel.tab(0, -1, 4));
        assertEquals(2, PadPanel.tab(1, 1, 4));
    }

    @Test
    public void panelSizes() {
        assertEquals(640, PanelLook.widthPx(0, 2f, 2000));
        assertEquals(800, PanelLook.widthPx(1, 2f, 2000));
        assertEquals(960, PanelLook.widthPx(2, 2f, 2000));
        // Never more than 90% of the screen; an unknown screen leaves the size's width.
        assertEquals(720, PanelLook.widthPx(2, 2f, 800));
        assertEquals(960, PanelLook.widthPx(2, 2f, 0));
        // Out-of-range choices are clamped.
        assertEquals(640, PanelLook.widthPx(-1, 2f, 2000));
        assertEquals(960, PanelLook.widthPx(7, 2f, 2000));
        assertEquals(80, PanelLook.rowPx(0, 2f));
        assertEquals(96, PanelLook.rowPx(1, 2f));
        assertEquals(112, PanelLook.rowPx(9, 2f));
        assertEquals(0.9f, PanelLook.textScale(0), 0f);
        assertEquals(1f, PanelLook.textScale(1), 0f);
        assertEquals(1.2f, PanelLook.textScale(5), 0f);
    }

    private static int[] ids(List<PadOrder.Pad> pads) {
        return pads.stream().mapToInt(p -> p.id).toArray();
    }

    @Test
    public void playerOneOrder() {
        PadOrder.Pad builtIn = new PadOrder.Pad(3, "Built-in", "in", "g3", false);
        PadOrder.Pad later = new PadOrder.Pad(7, "Pad B", "b", "g7", true);
        PadOrder.Pad first = new PadOrder.Pad(5, "Pad A", "a", "g5", true);
        List<PadOrder.Pad> pads = Arrays.asList(builtIn, later, first);
        // External pads in connection order, the built-in one after them.
        assertArrayEquals(new int[]{5, 7, 3}, ids(PadOrder.order(pads, "")));
        assertArrayEquals(new int[]{5, 7, 3}, ids(PadOrder.order(pads, null)));
        // The pinned pad first while it is connected.
        assertArrayEquals(new int[]{3, 5, 7}, ids(PadOrder.order(pads, "in")));
        assertArrayEquals(new int[]{7, 5, 3}, ids(PadOrder.order(pads, "b")));
        assertArrayEquals(new int[]{5, 7, 3}, ids(PadOrder.order(pads, "gone")));
        assertEquals(5, PadOrder.first(PadOrder.order(pads, "")).id);
        assertNull(PadOrder.first(PadOrder.order(Arrays.asList(), "")));
    }

    @Test
    public void companionStateDecoding() {
        CompanionState s = new CompanionState();
        assertTrue(s.set(new long[]{5, 2, 12, 16, 1, 4, 0, 0}));
        assertTrue(s.inGame);
        assertEquals(12, s.life);
        assertEquals(16, s.maxLife);
        assertTrue(s.menuOpen);
        assertEquals(4, s.page);
        // Title screen; the ocarina bit alone is no open menu.
        assertTrue(s.set(new long[]{6, 3, 12, 16, 2, 0, 0, 0}));
        assertFalse(s.inGame);
        assertFalse(s.menuOpen);
        // No reading yet, too few words or none: out of game with nothing known.
        for (long[] bad : new long[][]{{0, 2, 12, 16, 1, 4, 0, 0}, {5, 2, 12, 16, 1, 4, 0}, null}) {
            s.set(new long[]{5, 2, 12, 16, 1, 4, 0, 0});
            assertFalse(s.set(bad));
            assertFalse(s.inGame);
            assertEquals(-1, s.life);
            assertEquals(-1, s.maxLife);
            assertFalse(s.menuOpen);
            assertEquals(-1, s.page);
        }
    }
}
