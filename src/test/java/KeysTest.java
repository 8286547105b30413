/*
 * Unit tests for the key state in GameCanvas: presses and releases are queued with setKeyBits,
 * merged by updateKeys once per simulated frame, and read back through isKeyHeld, consumeKey and
 * the tables set with defineLookup. Each test clears the keys at its start and end, so later tests
 * start with nothing held.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeysTest {
    /**
     * One simulated frame: mode 2 queues a press, mode 4 a release, and a zero code queues nothing
     * before the merge.
     */
    private static void frame(int pressed, int released) {
        if (pressed != 0) GameCanvas.setKeyBits(2, pressed);
        if (released != 0) GameCanvas.setKeyBits(4, released);
        GameCanvas.updateKeys();
    }

    @Test
    public void deviceKeysMapThroughPresetFlagsAndLookups() {
        GameHarness.boot();
        GameCanvas.clearKeys();
        // The queried codes add a flag, 16384 or 32768, to an index: FIRE satisfies index 4 under
        // both flags, while '5' below satisfies it only under 32768.
        frame(-5, 0);
        assertTrue(GameCanvas.isKeyHeld(16388));
        assertTrue(GameCanvas.isKeyHeld(32772));
        assertFalse(GameCanvas.isKeyHeld(16389));
        assertFalse(GameCanvas.isKeyHeld(32768));
        frame(0, -5);
        frame('5', 0);
        assertTrue(GameCanvas.isKeyHeld(32772));
        assertFalse(GameCanvas.isKeyHeld(16388));
        frame(-7, '5');
        assertTrue(GameCanvas.isKeyHeld(16390));
        assertFalse(GameCanvas.isKeyHeld(32772));
        GameCanvas.defineLookup(7, new int[] {'9', 16384});
        frame('9', -7);
        assertTrue(GameCanvas.isKeyHeld(32775));
        // Redefining lookup 7 changes the answer with no frame in between, so the lookup is read
        // when queried; the empty table below resets it for later tests.
        GameCanvas.defineLookup(7, new int[] {'7'});
        assertFalse(GameCanvas.isKeyHeld(32775));
        GameCanvas.defineLookup(7, new int[0]);
        GameCanvas.clearKeys();
    }

    @Test
    public void pressesMergeIntoHeldAndAreConsumedOnce() {
        GameHarness.boot();
        GameCanvas.clearKeys();
        GameCanvas.setKeyBits(2, -2);
        assertFalse(GameCanvas.isKeyHeld(32769));
        GameCanvas.updateKeys();
        assertTrue(GameCanvas.isKeyHeld(32769));
        assertTrue(GameCanvas.consumeKey(32769));
        assertFalse(GameCanvas.consumeKey(32769));
        frame(0, 0);
        assertFalse(GameCanvas.isKeyHeld(32769));
        frame(0, -2);
        // Pressed and released in the same frame: nothing is held, and nothing can be consumed.
        frame(-1, -1);
        assertFalse(GameCanvas.isKeyHeld(32768));
        assertFalse(GameCanvas.consumeKey(16384));
        frame(-1, 0);
        frame(0, -1);
        assertFalse(GameCanvas.isKeyHeld(32768));
        GameCanvas.clearKeys();
    }

    @Test
    public void hidingTheCanvasRunsTheStatesHideHook() {
        GameHarness.boot();
        final StringBuffer hooks = new StringBuffer();
        GameScreen state = CMidlet.gameCanvas.state;
        CMidlet.gameCanvas.state = new GameScreen() {
            public void onShow() { hooks.append("show"); }
            public void onHide() { hooks.append("hide"); }
        };
        try {
            CMidlet.gameCanvas.hideNotify();
        } finally {
            CMidlet.gameCanvas.state = state;
            GameCanvas.visible = true;
        }
        assertEquals("hide", hooks.toString());
    }
}
