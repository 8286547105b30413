/*
 * Plays the headless game through GameHarness: each test starts a new game on level 0, often
 * clears the enemies, then drives the hero with simulated key presses and checks positions, hit
 * points, items, level changes and screen pixels. The tests share the booted game and its static
 * state, so a test that changes a saved value or a table puts it back in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, LEFT = GameHarness.LEFT, FIRE = GameHarness.FIRE;

    static void press(int code) {
        GameHarness.press(code);
    }

    static Actor enemy(int i) {
        return (Actor) TileMap.enemies.elementAt(i);
    }

    static void framesUntil(int state, int max) {
        for (int i = 0; i < max && GameScreen.state != state; i++) GameHarness.frame();
        assertEquals(state, GameScreen.state);
    }

    @Test
    public void newGameLoadsLevelAndHeroStepsHoldsAndStopsAtWalls() {
        GameHarness.newGame();
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(12, TileMap.cols);
        // Row 8, column 10 of the 12-column map holds tile 2; exitFadesIntoNextLevelKeepingHp
        // steps onto it to leave the level.
        assertEquals(2, TileMap.tiles[8 * 12 + 10]);
        assertEquals(16, TileMap.hero.x);
        assertEquals(16, TileMap.hero.y);
        assertEquals(100, Player.current.hp);
        assertEquals(2, TileMap.enemies.size());
        assertEquals(1, enemy(0).type);
        assertEquals(16, enemy(0).x);
        assertEquals(80, enemy(0).y);
        assertEquals(20, enemy(0).data().hp);
        assertEquals(30, enemy(1).data().hp);
        assertEquals(3, TileMap.items.size());
        assertTrue(TileMap.loaded);
        // The enemies are removed so that none blocks or hits the hero during the moves below.
        TileMap.enemies.removeAllElements();

        press(UP);
        // The step up is refused, so the hero stays on row 1; the step down then reaches y 32.
        assertEquals(1, TileMap.hero.y / 16);
        press(DOWN);
        assertEquals(32, TileMap.hero.y);
        assertEquals(16, TileMap.hero.x);
        // held 12 frames: steps at held frames 0, 4, 8, 10
        GameHarness.hold(RIGHT, 11);
        assertEquals(80, TileMap.hero.x);
        assertEquals(32, TileMap.hero.y);
    }

    @Test
    public void hudBarsShowThroughAndHeroFacingLeftIsDrawnOnHisTile() {
        GameHarness.newGame();
        TileMap.enemies.removeAllElements();
        TileMap.hero.setPosition(64, 32);
        press(LEFT);
        assertEquals(48, TileMap.hero.x);
        assertTrue(TileMap.hero.mirrored);
        assertEquals(0xff0000, GameHarness.pixel(10, 16));
        assertEquals(0x0000ff, GameHarness.pixel(10, 27));
        // The hero at 48,32 covers x 48 to 63 and y 32 to 47, so pixel 56,46 differs from the
        // floor, while 40,46 and 88,46, outside his tile, match it.
        int floor = GameHarness.pixel(88, 46);
        assertEquals(floor, GameHarness.pixel(40, 46));
        assertTrue(floor != GameHarness.pixel(56, 46));
    }

    @Test
    public void heroDiesIntoFreeReviveThenSlaysEnemyByStriking() {
        GameHarness.newGame();
        Player p = Player.current;
        p.stats[8] = 0;
        String fh = GameScreen.saveStore.get("fh");
        try {
            // With fh at 1 the revive is free, so a death leads to state 14 and not to the
            // purchase screen; the finally block restores the old value.
            GameScreen.saveStore.put("fh", "1");
            // Waits for the first enemy hit, which costs 5 hp, then checks the hit flash and that
            // the enemy has moved to row 2, just below the hero.
            for (int i = 0; i < 60 && p.hp == 100; i++) GameHarness.frame();
            assertEquals(100 - (8 - 3), p.hp);
            assertTrue(TileMap.flashing);
            assertEquals(2, enemy(0).y / 16);

            // With 3 hp the next hit is lethal; the one extra frame shows that the game stays in
            // state 14 until a key is pressed.
            p.hp = 3;
            framesUntil(14, 20);
            assertEquals(0, p.hp);
            GameHarness.frame();
            assertEquals(14, GameScreen.state);
            // SOFT_LEFT takes the revive: play resumes with hp and mp refilled from stats 3 and 4.
            press(GameHarness.SOFT_LEFT);
            assertEquals(7, GameScreen.state);
            assertFalse(GameScreen.returnToGame);
            assertEquals(p.stats[3], p.hp);
            assertEquals(p.stats[4], p.mp);
        } finally {
            if (fh == null) GameScreen.saveStore.values.remove("fh");
            else GameScreen.saveStore.put("fh", fh);
        }

        Actor e = enemy(0);
        GameData d = e.data();
        int strikes = 0;
        // Only presses that lower the enemy's hp count as strikes; each takes 9, so its 20 hp fall
        // to 11, then 2, then below zero on the third.
        for (int i = 0; i < 10 && TileMap.enemies.contains(e); i++) {
            int hp = d.hp;
            press(DOWN);
            if (d.hp != hp) {
                assertEquals(hp - (10 - 1), d.hp);
                strikes++;
            }
        }
        assertEquals(3, strikes);
        assertFalse(TileMap.enemies.contains(e));
        assertEquals(1, TileMap.hero.y / 16);
        assertEquals(50, p.stats[7]);
        assertEquals(1, TileMap.kills);
    }

    @Test
    public void itemSelectorLeavesTakesAndRefusesWhenBagFull() {
        GameHarness.newGame();
        TileMap.enemies.removeAllElements();
        short[] weapon = (short[]) TileMap.items.elementAt(0);
        short[] armour = (short[]) TileMap.items.elementAt(1);
        short[] potion = (short[]) TileMap.items.elementAt(2);
        // The first step moves the hero; the second lands on the weapon and opens the item menu
        // with it picked.
        press(RIGHT);
        assertFalse(GameData.menuOpen);
        press(RIGHT);
        assertTrue(GameData.menuOpen);
        assertSame(weapon, TileMap.pickedItem);
        press(GameHarness.SOFT_RIGHT);
        assertFalse(GameData.menuOpen);
        assertEquals(7, GameScreen.state);
        assertTrue(TileMap.items.contains(weapon));
        assertEquals(0, Player.bag.size());

        press(RIGHT);
        assertSame(armour, TileMap.pickedItem);
        // FIRE takes the armour: it leaves the map, and the bag gains a 14-entry short array.
        press(FIRE);
        assertFalse(GameData.menuOpen);
        assertFalse(TileMap.items.contains(armour));
        assertEquals(1, Player.bag.size());
        short[] taken = (short[]) Player.bag.elementAt(0);
        assertEquals(14, taken.length);
        assertEquals(31, taken[1]);
        assertEquals(1, taken[13]);

        while (Player.bag.size() < Player.bagCapacity) Player.bag.addElement(new short[14]);
        press(RIGHT);
        assertSame(potion, TileMap.pickedItem);
        press(FIRE);
        assertFalse(GameData.menuOpen);
        assertTrue(GameScreen.showMessage);
        assertEquals("包裹已满无法拾取!", GameScreen.messageText);
        assertTrue(TileMap.items.contains(potion));
        assertEquals(12, Player.bag.size());
    }

    @Test
    public void exitFadesIntoNextLevelKeepingHp() {
        GameHarness.newGame();
        TileMap.enemies.removeAllElements();
        // Column 10, row 7: one step down reaches the exit tile on row 8.
        TileMap.hero.setPosition(160, 112);
        Player.current.hp = 77;
        press(DOWN);
        assertEquals(8, TileMap.hero.y / 16);
        assertEquals(1, GameScreen.currentLevel);
        assertTrue(GameCanvas.ready);
        // States are logged as letters, 'a' plus the state number, starting from play (h); the
        // loop ends at the first return to play after at least three changes.
        StringBuffer states = new StringBuffer("h");
        for (int i = 0; i < 200 && !(GameScreen.state == 7 && states.length() > 3); i++) {
            GameHarness.frame();
            if (states.charAt(states.length() - 1) != (char) ('a' + GameScreen.state))
                states.append((char) ('a' + GameScreen.state));
        }
        // Play, then state 11, then the level load in state 5, then play again.
        assertEquals("hlfh", states.toString());
        assertFalse(GameCanvas.ready);
        assertEquals(1, GameScreen.currentLevel);
        // The 77 hp set before leaving reach the new level through GameScreen.playerHp.
        assertEquals(77, GameScreen.playerHp);
        assertEquals(77, Player.current.hp);
        assertEquals(1, TileMap.hero.x / 16);
        assertEquals(1, TileMap.enemies.size());
        assertEquals(96, enemy(0).x);
        assertEquals(1, TileMap.items.size());
    }

    @Test
    public void systemMenuSavesThenMainMenuAndLoadGameRestore() {
        GameHarness.newGame();
        // Level 1 is loaded through state 5 with preset hp and mp, then stats, hp and the bag are
        // changed so that the save has values to restore.
        GameScreen.currentLevel = 1;
        GameScreen.playerHp = 100;
        GameScreen.playerMp = 50;
        CMidlet.gameCanvas.state.changeState(5);
        framesUntil(7, 120);
        Player p = Player.current;
        p.stats[5] = 42;
        p.hp = 66;
        short[] item = new short[14];
        item[1] = 34;
        Player.bag.addElement(item);

        // SOFT_RIGHT opens the system menu, state 12; its fourth entry saves, returns to play with
        // a message and sets saveData[8] to 1.
        press(GameHarness.SOFT_RIGHT);
        assertEquals(12, GameScreen.state);
        for (int i = 0; i < 3; i++) press(DOWN);
        press(FIRE);
        assertEquals(7, GameScreen.state);
        assertTrue(GameScreen.showMessage);
        assertEquals(1, GameData.saveData[8]);

        press(GameHarness.SOFT_RIGHT);
        press(UP);
        press(FIRE);
        assertEquals(4, GameScreen.state);

        // The live values are overwritten, so the checks below pass only if Load Game restores the
        // save.
        p.stats[5] = 1;
        p.hp = 5;
        Player.bag.removeAllElements();
        GameScreen.currentLevel = 0;
        press(DOWN);
        press(FIRE);
        assertEquals(5, GameScreen.state);
        framesUntil(7, 120);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(1, TileMap.enemies.size());
        assertEquals(42, Player.current.stats[5]);
        assertEquals(66, Player.current.hp);
        assertEquals(1, Player.bag.size());
        assertEquals(34, ((short[]) Player.bag.elementAt(0))[1]);
    }

    @Test
    public void damageFloorSkillCostAndReachAndLevelUps() {
        GameHarness.newGame();
        Player p = Player.current;
        p.stats[8] = 0;
        Actor near = enemy(0), far = enemy(1);
        // Near is diagonal to the hero at 16,16, and far is two columns to his right; near gets
        // 100 hp so that it survives the skill.
        near.setPosition(32, 32);
        far.setPosition(48, 16);
        near.data().hp = 100;
        // Key 7 casts a skill: mp drop to 30, and near loses 24, written as 10 + 15 - 1, while far
        // is out of reach.
        press('7');
        assertEquals(30, p.mp);
        assertEquals(100 - (10 + 15 - 1), near.data().hp);
        assertEquals(30, far.data().hp);
        p.mp = 10;
        // With 10 mp the skill is refused: neither mp nor near's hp changes.
        press('7');
        assertEquals(10, p.mp);
        assertEquals(76, near.data().hp);

        TileMap.enemies.removeElement(near);
        far.setPosition(32, 16);
        GameData d = far.data();
        // Even with the enemy's stat 6 raised to 50, the strike still takes 1 hp and leaves it
        // alive at 1.
        d.stats[6] = 50;
        d.hp = 2;
        press(RIGHT);
        assertEquals(1, d.hp);
        assertNotNull(TileMap.enemyAt(2, 1));
        p.stats[7] = 450;
        press(RIGHT);
        assertEquals(0, TileMap.enemies.size());
        // 450 + 80 exp: level 2 at 200, level 3 at 300
        assertEquals(3, p.stats[2]);
        // 530 exp less 200 and 300 leaves 30; the raised maximums, stats 3 and 4, also refill hp
        // and mp.
        assertEquals(30, p.stats[7]);
        assertEquals(140, p.stats[3]);
        assertEquals(70, p.stats[4]);
        assertEquals(16, p.stats[5]);
        assertEquals(5, p.stats[6]);
        assertEquals(140, p.hp);
        assertEquals(70, p.mp);
    }

    @Test
    public void forwardFadeStepsThroughItsFramesAndHoldsTheLast() {
        GameHarness.boot();
        GameCanvas.counter = 0;
        // A forward fade from counter 0: twenty frames must leave the counter stopped at 18.
        for (int i = 0; i < 20; i++) GameCanvas.drawFrame(GameHarness.g, true);
        // state 7 reads 18 as the end of the forward fade
        assertEquals(18, GameCanvas.counter);
    }

    @Test
    public void levelLoadFreesTheImagesOfTheLevelLeft() {
        GameHarness.newGame();
        int[] flags = GameScreen.imageFlags;
        assertNotNull(GameScreen.images[4]);
        try {
            // image 4 used by level 0 alone; callers set the level to load before state 5
            GameScreen.imageFlags = new int[] {1 << 12};
            GameScreen.currentLevel = 1;
            // Loading level 1 with only bit 12 flagged frees image 4; the finally block restores
            // the flags and runs command 1 with -1.
            GameScreen.runCommand(1, 5);
            assertNull(GameScreen.images[4]);
        } finally {
            GameScreen.imageFlags = flags;
            GameScreen.runCommand(1, -1);
        }
    }
}
