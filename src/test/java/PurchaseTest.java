/*
 * Tests the paid content gates with the sms connection replaced: buy() turns Connection.paid on
 * for a single SOFT_LEFT press, then checks that the full message count went out, the purchase
 * screen closed and play resumed. Purchases persist as the jh and fh values in the record store,
 * which the @After method removes so that each test starts unpaid.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class PurchaseTest {
    @After
    public void unpaid() {
        Connection.paid = false;
        GameScreen.saveStore.values.remove("jh");
        GameScreen.saveStore.values.remove("fh");
        GameScreen.saveStore.save();
    }

    private static void buy() {
        Connection.paid = true;
        Connection.sent = 0;
        GameHarness.press(GameHarness.SOFT_LEFT);
        Connection.paid = false;
        assertEquals(SmsConfig.smsCount, SmsConfig.sentCount);
        assertEquals(SmsConfig.smsCount, Connection.sent);
        assertNull(CMidlet.screen);
        assertEquals(7, GameScreen.state);
    }

    /**
     * Level 2 is loaded through state 5; 101 frames let the load finish or stop at the purchase
     * screen.
     */
    private static void loadLevel2() {
        GameScreen.currentLevel = 2;
        CMidlet.gameCanvas.state.changeState(5);
        GameHarness.frames(101);
    }

    @Test
    public void level2WithoutJhNeedsPaidPurchaseAndExitPromptReturns() {
        GameHarness.newGame();
        GameScreen.saveStore.values.remove("jh");
        loadLevel2();
        assertEquals(17, GameScreen.state);
        assertNotNull(CMidlet.screen);
        // Unpaid, the connection opens to null, so sending fails, the screen shows a failure
        // status and no jh is stored.
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals("发送失败,未能开通", CMidlet.screen.status);
        assertEquals(17, GameScreen.state);
        assertNull(RecordStoreMap.open("kf").get("jh"));
        // SOFT_RIGHT goes to the exit prompt, state 16, and a second SOFT_RIGHT returns to the
        // purchase screen.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(16, GameScreen.state);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(17, GameScreen.state);
        buy();
        assertEquals(1, SmsConfig.sentCount);
        assertNotNull(RecordStoreMap.open("kf").get("jh"));
        GameHarness.frames(3);
        assertEquals(7, GameScreen.state);
        // With jh stored, the second load of level 2 goes straight to play.
        loadLevel2();
        assertEquals(7, GameScreen.state);
        assertNull(CMidlet.screen);
    }

    /**
     * With 1 hp the next hit kills; up to 40 frames of play are run, then two more to reach the
     * screen that follows.
     */
    private static void die() {
        GameData.player.hp = 1;
        for (int i = 0; i < 40 && GameScreen.state == 7; i++) GameHarness.frame();
        GameHarness.frames(2);
    }

    @Test
    public void reviveIsBoughtTwiceThenFree() {
        GameHarness.newGame();
        GameScreen.saveStore.values.remove("fh");
        ((Actor) TileMap.enemies.elementAt(0)).setPosition(TileMap.hero.x, TileMap.hero.y + 16);
        die();
        assertEquals(17, GameScreen.state);
        assertNotNull(CMidlet.screen);
        buy();
        // Each bought revive advances fh: 0 after the first, 1 after the second, and the third
        // death revives for free in state 14 with no purchase screen.
        assertEquals("0", RecordStoreMap.open("kf").get("fh"));
        assertEquals(GameData.player.stats[3], GameData.player.hp);
        die();
        assertEquals(17, GameScreen.state);
        buy();
        assertEquals("1", RecordStoreMap.open("kf").get("fh"));
        die();
        assertEquals(14, GameScreen.state);
        assertNull(CMidlet.screen);
    }

    @Test
    public void keyHeldAsHeroDiesIsReleasedOnPurchaseScreen() {
        GameHarness.newGame();
        GameScreen.saveStore.values.remove("fh");
        ((Actor) TileMap.enemies.elementAt(0)).setPosition(TileMap.hero.x, TileMap.hero.y + 16);
        // LEFT is still down when the hero dies and is released only while the purchase screen
        // shows; the hero staying put over ten frames after the buy shows that the release got
        // through.
        CMidlet.gameCanvas.keyPressed(GameHarness.LEFT);
        die();
        assertEquals(17, GameScreen.state);
        CMidlet.gameCanvas.keyReleased(GameHarness.LEFT);
        buy();
        TileMap.enemies.removeAllElements();
        TileMap.hero.setPosition(64, 32);
        GameHarness.frames(10);
        assertEquals(64, TileMap.hero.x);
    }

    @Test
    public void smsConfigTakesOnlyElevenDigitsAndHalvesTheCount() {
        GameHarness.boot();
        // Only the first number, eleven digits all numeric, is taken; the other two are ignored.
        SmsConfig.setPhoneNumber("13800000000");
        SmsConfig.setPhoneNumber("1380000000x");
        SmsConfig.setPhoneNumber("138");
        assertEquals("13800000000", SmsConfig.phoneNumber);
        SmsConfig.getInstance().resetState(0, 5, 0);
        // A count of 5 becomes 2 messages, and a count of 1 becomes 0, which is refused.
        assertEquals(2, SmsConfig.smsCount);
        assertEquals(0, SmsConfig.sentCount);
        try {
            SmsConfig.getInstance().resetState(0, 1, 0);
            fail("a count of 0 messages is refused");
        } catch (NumberFormatException e) {
        }
        SmsConfig.setPhoneNumber(GameData.productCode);
    }

    @Test
    public void recordStoreMapKeepsValuesAcrossOpen() {
        GameHarness.boot();
        RecordStoreMap m = RecordStoreMap.open("ptest");
        m.put("a", "1");
        m.put("b", "二");
        m.save();
        RecordStoreMap n = RecordStoreMap.open("ptest");
        assertEquals("1", n.get("a"));
        assertEquals("二", n.get("b"));
        assertNull(n.get("c"));
    }
}
