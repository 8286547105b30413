/*
 * Booting must end at canvas stage 2, after states 0, 1 and 2 and then the music prompt, 13.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsDataAndPlaysOpeningIntoMusicPrompt() {
        GameHarness.boot();
        assertEquals(2, CMidlet.gameCanvas.stage);
        assertEquals("abcn", GameHarness.openingStates.toString());
    }
}
