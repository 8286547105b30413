/**
 * Starts the game only on the first startApp call and ignores exceptions from showGame.
 */
public class TestMidlet extends CMidlet {
    private static boolean started;

    public void startApp() {
        if (started) return;
        started = true;
        new GameCanvas2().run();
        initialize();
        try {
            showGame();
        } catch (Exception e) {
        }
    }
}
