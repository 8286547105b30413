/*
 * Tests TextLayout, which draws digits from 6-pixel cells of an image and other characters with
 * the font, and its line splitting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TextLayoutTest {
    private static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    private static boolean green(Image img, int from, int to) {
        for (int x = from; x < to; x++)
            for (int y = 0; y < 16; y++)
                if (rgb(img, x, y) == 0x00ff00) return true;
        return false;
    }

    @Test
    public void measuresGlyphsByFrameAndOtherCharsByFont() {
        GameHarness.boot();
        TextLayout t = GameScreen.groups[0];
        int z = GameCanvas.font.charWidth('z');
        assertEquals(6, t.measureString("0"));
        assertEquals(6, t.measureString("9"));
        assertEquals(z, t.measureString("z"));
        assertEquals(GameCanvas.font.charWidth(' '), t.measureString(" "));
        // Ten digits at 6 pixels each, plus the font width of z.
        assertEquals(60 + z, t.measureString("01234z56789"));
    }

    @Test
    public void drawsGlyphCellsAndFallbackCharsInGreen() {
        GameHarness.boot();
        int z = GameCanvas.font.charWidth('z');
        Image img = Image.createImage(60 + 2 * z, 16);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60 + 2 * z, 16);
        GameScreen.groups[0].drawString("z9876543210z", g, 0, 0, 0);
        Image cells = GameScreen.images[0];
        for (int k = 0; k < 10; k++)
            assertEquals(rgb(cells, 6 * (9 - k) + 3, 5), rgb(img, z + 6 * k + 3, 5));
        // Both z characters leave green pixels.
        assertTrue(green(img, 0, z));
        assertTrue("fallback char after a glyph", green(img, z + 60, 60 + 2 * z));
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndWidth() {
        GameHarness.boot();
        char[] text = "?xx\r\nxxxxx\nx\n".toCharArray();
        char[] split = new char[16];
        int n = TextLayout.wrapText(GameCanvas.font, 3 * GameCanvas.font.charWidth('x'), text, 1, text.length - 1, split, 0);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 2 * n; i++) b.append(i > 0 ? "," : "").append((int) split[i]);
        // Pairs of start and length: from offset 1, xx ends at the CR LF, five x break into three
        // and two at the width, the last x ends at its newline, and no empty line follows.
        assertEquals("1,2,5,3,8,2,11,1", b.toString());
    }
}
