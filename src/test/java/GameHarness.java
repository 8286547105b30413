import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Boots the game once per JVM in headless MicroEmulator and paints it offscreen. */
public class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Image image;
    static Graphics g;
    /** The states the boot frames passed through, opening animation to the music prompt. */
    static StringBuffer openingStates = new StringBuffer();

    public static synchronized void boot() {
        if (image != null) return;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TestMidlet"});
        try {
            for (int i = 0; CMidlet.gameCanvas == null; i++) {
                if (i > 200) throw new IllegalStateException("game canvas not created");
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // The game's 176x208 screen, in an image as large as its 240x320 fade buffers: MicroEmulator's
        // drawRGB ignores the clip and throws past the image's edge.
        image = Image.createImage(240, 320);
        g = image.getGraphics();
        for (int i = 0; i < 300 && GameScreen.state != 13; i++) {
            frame();
            if (openingStates.length() == 0 || openingStates.charAt(openingStates.length() - 1) != (char) ('a' + GameScreen.state))
                openingStates.append((char) ('a' + GameScreen.state));
        }
    }

    /** Puts the game on the main menu from wherever an earlier test left it. */
    public static void toMainMenu() {
        boot();
        CMidlet.screen = null;
        GameData.menuOpen = false;
        GameScreen.returnToGame = false;
        GameScreen.showMessage = false;
        GameCanvas.ready = false;
        GameCanvas2.resetCursor();
        GameCanvas2.inDetail = GameCanvas2.confirmOpen = false;
        GameCanvas2.subIndex = 0;
        GameCanvas.clearKeys();
        CMidlet.gameCanvas.state.splashSelection = 0;
        CMidlet.gameCanvas.state.changeState(4);
        frame();
    }

    /** New game from the main menu, intro skipped, level 0 loaded: returns in play. */
    public static void newGame() {
        toMainMenu();
        press(FIRE);
        press(SOFT_RIGHT);
        for (int i = 0; i < 120 && GameScreen.state != 7; i++) frame();
        if (GameScreen.state != 7) throw new IllegalStateException("no play: state " + GameScreen.state);
    }

    public static Image frame() {
        boot();
        g.setClip(0, 0, 176, 208);
        CMidlet.gameCanvas.paint(g);
        return image;
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    public static int pixel(int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    public static void press(int code) {
        hold(code, 0);
    }

    public static void hold(int code, int n) {
        boot();
        CMidlet.gameCanvas.keyPressed(code);
        frames(n + 1);
        CMidlet.gameCanvas.keyReleased(code);
        frame();
    }
}
