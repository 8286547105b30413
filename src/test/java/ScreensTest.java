/*
 * Drives the menus with GameHarness key presses and checks GameScreen's state number and menu
 * selection after each one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScreensTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE,
            YES = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;

    private static GameScreen screen() {
        return CMidlet.gameCanvas.state;
    }

    /**
     * From the main menu, with the music stopped, its player cleared and no sound chosen, opens
     * the music prompt, state 13.
     */
    private static void musicPrompt() {
        GameHarness.toMainMenu();
        GameScreen.stopSound();
        GameScreen.soundOn = false;
        GameScreen.players[0] = null;
        GameScreen.currentSound = -1;
        screen().changeState(13);
    }

    @Test
    public void musicPromptYesStartsMusicNoLeavesItOff() {
        musicPrompt();
        // YES starts sound 0 on player 0; BACK below leaves the sound off and creates no player.
        GameHarness.press(YES);
        assertEquals(4, GameScreen.state);
        assertTrue(GameScreen.soundOn);
        assertNotNull(GameScreen.players[0]);
        assertEquals(0, GameScreen.currentSound);

        musicPrompt();
        GameHarness.press(BACK);
        assertEquals(4, GameScreen.state);
        assertFalse(GameScreen.soundOn);
        assertNull(GameScreen.players[0]);
    }

    @Test
    public void mainMenuMovesStopsAtEndsAndOpensHelpAboutExit() {
        GameHarness.toMainMenu();
        // The selection runs from 0 to 4 and stops at both ends.
        for (int i = 1; i <= 5; i++) {
            GameHarness.press(DOWN);
            assertEquals(Math.min(i, 4), screen().splashSelection);
        }
        for (int i = 3; i >= -1; i--) {
            GameHarness.press(UP);
            assertEquals(Math.max(i, 0), screen().splashSelection);
        }
        GameHarness.press(DOWN);
        // From selection 1, each DOWN and FIRE opens the next entry's screen: 10 for entry 2, 9
        // for entry 3, 16 for entry 4; BACK returns with the selection kept.
        int[] opens = {10, 9, 16};
        for (int i = 0; i < 3; i++) {
            GameHarness.press(DOWN);
            GameHarness.press(FIRE);
            assertEquals(opens[i], GameScreen.state);
            GameHarness.press(BACK);
            assertEquals(4, GameScreen.state);
            assertEquals(i + 2, screen().splashSelection);
        }
    }

    @Test
    public void newGameScrollsIntroFasterWithFireAndSkipsToLevelLoad() {
        GameHarness.toMainMenu();
        GameHarness.press(FIRE);
        assertEquals(15, GameScreen.state);
        int y = GameScreen.scrollY;
        // The intro scrolls up 2 pixels a frame, or 8 while FIRE is held; the two frames after
        // each key change let the held state settle before measuring.
        GameHarness.frame();
        assertEquals(y - 2, GameScreen.scrollY);
        CMidlet.gameCanvas.keyPressed(FIRE);
        GameHarness.frames(2);
        y = GameScreen.scrollY;
        GameHarness.frame();
        assertEquals(y - 8, GameScreen.scrollY);
        CMidlet.gameCanvas.keyReleased(FIRE);
        GameHarness.frames(2);
        y = GameScreen.scrollY;
        GameHarness.frame();
        assertEquals(y - 2, GameScreen.scrollY);
        assertEquals(15, GameScreen.state);
        // BACK skips the intro and goes straight to the level load, state 5.
        GameHarness.press(BACK);
        assertEquals(5, GameScreen.state);
    }
}
