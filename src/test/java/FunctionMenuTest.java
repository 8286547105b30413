/*
 * Drives the function menu with GameHarness key presses and checks the static state left in
 * GameScreen, GameCanvas2 and Player. The tests cover opening and closing the menu, moving between
 * tabs, equipping, using and discarding bag items through the detail popup, and taking equipment
 * off from the stats tab. Each test begins with GameHarness.newGame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FunctionMenuTest {
    /**
     * Items use the 14-short layout with the type at 13: SWORD and IRON are type 0, CLOTH is type
     * 1 and POTION is type 3.
     */
    static final short[] SWORD = {0, 30, 0, 0, 0, 5, 2, 0, 0, 0, 5, 0, 0, 0};
    static final short[] IRON = {7, 34, 0, 0, 0, 9, 3, 0, 0, 0, 8, 5, 5, 0};
    static final short[] CLOTH = {1, 31, 0, 0, 0, 4, 0, 1, 0, 0, 0, 0, 0, 1};
    static final short[] POTION = {2, 33, 0, 50, 0, 30, 0, 0, 0, 0, 0, 0, 0, 3};

    private static void keys(int... codes) {
        for (int c : codes) GameHarness.press(c);
    }

    private static short[] bag(int i) {
        return (short[]) Player.bag.elementAt(i);
    }

    @Test
    public void menuOpensSwitchesTabsBothWaysAndCloses() {
        GameHarness.newGame();
        keys(GameHarness.SOFT_LEFT);
        assertEquals(8, GameScreen.state);
        assertEquals(0, GameCanvas2.screenState);
        int[] seq = {1, 2, 0};
        for (int s : seq) {
            keys(GameHarness.RIGHT);
            assertEquals(s, GameCanvas2.screenState);
        }
        keys(GameHarness.LEFT);
        assertEquals(2, GameCanvas2.screenState);
        keys(GameHarness.LEFT);
        assertEquals(1, GameCanvas2.screenState);
        keys(GameHarness.DOWN, GameHarness.RIGHT);
        assertTrue(GameCanvas2.cursorActive);
        assertEquals(1, GameCanvas2.screenState);
        assertEquals(1, GameCanvas2.cursorCol);
        keys(GameHarness.SOFT_RIGHT);
        assertFalse(GameCanvas2.cursorActive);
        assertEquals(8, GameScreen.state);
        keys(GameHarness.SOFT_RIGHT);
        assertEquals(7, GameScreen.state);
    }

    @Test
    public void bagEquipsUsesAndDiscardsThroughDetailMenu() {
        GameHarness.newGame();
        Player p = Player.current;
        p.equip(0, SWORD);
        p.addToBag(IRON.clone());
        p.addToBag(POTION.clone());
        p.addToBag(CLOTH.clone());
        // Base attack 10, plus SWORD's value 6 (2), plus its value 5 (5) as a weapon, gives 17.
        assertEquals(17, p.stats[5]);
        keys(GameHarness.SOFT_LEFT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.FIRE);
        assertTrue(GameCanvas2.inDetail);
        assertTrue(GameCanvas2.equipMode);
        keys(GameHarness.FIRE);
        assertFalse(GameCanvas2.inDetail);
        // With SWORD's bonus taken off and IRON's added, attack is 10 + 9 + 3 and crit is the base
        // 5 plus IRON's 8. IRON's value 11 gives kill 5.
        assertEquals(10 + 9 + 3, p.stats[5]);
        assertEquals(5 + 8, p.stats[8]);
        assertEquals(5, p.getStat(11));
        assertEquals(7, Player.equipped[0]);
        assertEquals(3, Player.bag.size());
        assertEquals(33, bag(0)[1]);
        // IRON leaves the front of the bag, and the swapped-out SWORD is added at the end.
        assertArrayEquals(SWORD, bag(2));

        p.hp = 30;
        p.mp = 40;
        keys(GameHarness.FIRE);
        assertFalse(GameCanvas2.equipMode);
        keys(GameHarness.FIRE);
        // hp rises from 30 to 80, while mp from 40 stops at the 50 maximum.
        assertEquals(80, p.hp);
        assertEquals(50, p.mp);
        assertEquals(2, Player.bag.size());
        assertEquals(31, bag(0)[1]);

        keys(GameHarness.FIRE, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(2, Player.bag.size());
        keys(GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(1, Player.bag.size());
        assertArrayEquals(SWORD, bag(0));
        // CLOTH was discarded without ever being equipped, so defence stays at the base 3 and the
        // armour slot stays empty.
        assertEquals(3, p.stats[6]);
        assertEquals(-1, Player.equipped[13]);
    }

    // the pixels across the detail popup's entry i, checking that something is drawn on the panel
    private static String entry(int i) {
        StringBuffer b = new StringBuffer();
        boolean drawn = false;
        // Samples 24 pixels across the entry's row; 0x034553 is the panel colour.
        for (int x = 76; x < 100; x++) {
            int p = GameHarness.pixel(x, 90 + 20 * i);
            drawn |= p != 0x034553;
            b.append(p).append(',');
        }
        assertTrue("entry " + i + " is drawn", drawn);
        return b.toString();
    }

    @Test
    public void bagDetailPopupDrawsEachEntryAndMarksTheSelected() {
        GameHarness.newGame();
        Player.current.addToBag(SWORD.clone());
        keys(GameHarness.SOFT_LEFT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.FIRE);
        assertTrue(GameCanvas2.inDetail);
        String[] first = {entry(0), entry(1), entry(2)};
        keys(GameHarness.DOWN);
        // Moving the selection changes the first two entries, where the mark leaves and arrives,
        // and leaves the third untouched.
        assertFalse(first[0].equals(entry(0)));
        assertFalse(first[1].equals(entry(1)));
        assertEquals(first[2], entry(2));
    }

    @Test
    public void statsTabTakesOffIntoBagUnlessBagIsFull() {
        GameHarness.newGame();
        Player p = Player.current;
        p.equip(0, SWORD);
        p.equip(1, CLOTH);
        // Base defence 3, plus CLOTH's value 7 (1), plus its value 5 (4) as armour, gives 8.
        assertEquals(8, p.stats[6]);
        keys(GameHarness.SOFT_LEFT, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.FIRE);
        assertTrue(GameCanvas2.confirmOpen);
        keys(GameHarness.FIRE);
        assertFalse(GameCanvas2.confirmOpen);
        assertEquals(3, p.stats[6]);
        assertEquals(-1, Player.equipped[13]);
        assertEquals(1, Player.bag.size());
        assertArrayEquals(CLOTH, bag(0));
        keys(GameHarness.FIRE);
        assertFalse(GameCanvas2.confirmOpen);

        while (Player.bag.size() < Player.bagCapacity) p.addToBag(POTION.clone());
        keys(GameHarness.LEFT, GameHarness.FIRE, GameHarness.FIRE);
        assertTrue(GameScreen.showMessage);
        assertNotNull(GameScreen.messageText);
        GameHarness.frames(2);
        // SWORD's icon value is 0, so equipped[0] reading 0 rather than -1 shows it is still worn
        // with a full bag.
        assertEquals(0, Player.equipped[0]);
        assertEquals(17, p.stats[5]);
        assertEquals(12, Player.bag.size());
    }
}
