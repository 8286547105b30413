/*
 * Tests TextScroller's wrapping and its three paint modes, counting paint calls as time: paint()
 * clears the image to black and draws the text in white, and ink() reports whether the M-sized
 * cell at a column and row has any non-black pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class TextScrollerTest {
    TextScroller t;
    Font f;
    int h, w;
    Image img;
    Graphics g;

    @Before
    public void setUp() {
        GameHarness.boot();
        t = TextScroller.getInstance();
        f = Font.getDefaultFont();
        h = f.getHeight();
        w = f.charWidth('M');
        img = Image.createImage(176, 208);
        g = img.getGraphics();
    }

    private void paint(int n) {
        for (int i = 0; i < n; i++) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            t.paint(g, 0, 0, 0xffffff, 0);
        }
    }

    private boolean ink(int col, int row) {
        int[] p = new int[w * h];
        img.getRGB(p, 0, w, col * w, row * h, w, h);
        for (int i = 0; i < p.length; i++) if ((p[i] & 0xffffff) != 0) return true;
        return false;
    }

    @Test
    public void wrapsAtNewlineAndWidthAndExpandsTab() {
        t.setContent("", f, 2 * w, h, 0);
        assertArrayEquals(new String[] {"MM", "M", "ab"}, t.wrapText("MMM\nab", f));
        t.setContent("", f, 176, h, 0);
        // The tab expands to spaces, seven here, and the trailing newline yields an empty last
        // line.
        assertArrayEquals(new String[] {"a       b", ""}, t.wrapText("a\tb\n", f));
    }

    @Test
    public void mode0ShowsOnePageFromScrollOffset() {
        t.setContent("M\nMM\nMMM", f, 176, 2 * h, 0);
        paint(1);
        // The page holds two lines, so MMM, the third, is not drawn until scrollBy(2); mode 0
        // never finishes on its own.
        assertTrue(ink(0, 0) && !ink(1, 0) && ink(1, 1) && !ink(2, 1) && !ink(0, 2));
        t.scrollBy(2);
        paint(50);
        assertTrue(ink(2, 0) && !ink(0, 1));
        assertEquals(2, t.getScrollOffset());
        assertFalse(t.isFinished());
    }

    @Test
    public void mode1ScrollsEvery25PaintsThenFinishes40Later() {
        t.setContent("1\n2\n3\n4\n5", f, 176, 2 * h, 1);
        // Mode 1 moves down one line every 25 paints, up to offset 3, where the last two of five
        // lines fill the page, then finishes 40 paints later.
        paint(24);
        assertEquals(0, t.getScrollOffset());
        paint(1);
        assertEquals(1, t.getScrollOffset());
        paint(50);
        assertEquals(3, t.getScrollOffset());
        paint(39);
        assertFalse(t.isFinished());
        paint(1);
        assertTrue(t.isFinished());
        assertEquals(3, t.getScrollOffset());
        // A single line never scrolls and still finishes after 40 paints.
        t.setContent("1", f, 176, 2 * h, 1);
        paint(39);
        assertFalse(t.isFinished());
        paint(1);
        assertTrue(t.isFinished());
    }

    @Test
    public void mode2TypesLinesScrollsFullPageAndFinishes() {
        t.setContent("MM\nMM\nMM", f, 176, 2 * h, 2);
        // Mode 2 types the lines out character by character; once the page is full it jumps a
        // whole page, to offset 2, and types the rest.
        paint(3);
        assertTrue(ink(0, 0) && !ink(1, 0));
        paint(2);
        assertTrue(ink(1, 0));
        paint(2);
        assertTrue(ink(1, 1));
        paint(8);
        assertEquals(0, t.getScrollOffset());
        paint(1);
        assertEquals(2, t.getScrollOffset());
        paint(3);
        assertTrue(ink(0, 0) && !ink(1, 0) && !ink(0, 1));
        paint(10);
        assertFalse(t.isFinished());
        paint(1);
        assertTrue(t.isFinished());
        t.setContent("M\n\nM", f, 176, 3 * h, 2);
        paint(40);
        assertTrue("an empty line is typed out too", t.isFinished());
    }
}
